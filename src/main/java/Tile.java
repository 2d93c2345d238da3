// A node of a PathFinder bucket: one entity that stands in the bucket's cell, and the next node.
public final class Tile {
    public Entity entity;
    /**
     * next is null at a bucket's last node.
     */
    public Tile next;

    public Tile(Entity entity, Tile next) {
        this.entity = entity;
        this.next = next;
    }
}
