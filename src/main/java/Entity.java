// A box in the level's collision grid (PathFinder): the player, a solid block or a slope.
public final class Entity {
    /**
     * posX and posY are the top left corner. Set both through setPosition, since a direct write
     * leaves the entity filed in its old grid cells.
     */
    public int posX; // left
    public int posY; // top
    private int width;
    private int height;
    public int collisionType; // 0: a solid block, 1: a slope
    public int[] slopeHeights; // a slope's height from its top at each 48-pixel cell edge
    public int layer;
    public boolean collidable = true;
    public int searchStamp;
    public int cellMinX = -1, cellMaxX = -1, cellMinY = -1, cellMaxY = -1; // -1: in no cell

    public Entity(int width, int height, int collisionType) {
        this.width = width;
        this.height = height;
        this.collisionType = collisionType;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        // Files the entity again under every grid cell its new box covers, so searches near the
        // new place find it.
        PathFinder.addToBuckets(this);
    }

    public final int getLeft() {
        return posX;
    }

    public final int getTop() {
        return posY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Right and bottom are inclusive: posX 100 with width 48 gives 147.
     */
    public final int getRight() {
        return posX + width - 1;
    }

    public final int getBottom() {
        return posY + height - 1;
    }
}
