/*
 * Holds one level's tile layers and background strips in static state, moves a camera over them
 * and draws them. load reads the level stream: tile grids, parallax percentages, background strip
 * data and point lists; it also sets up PathFinder's grid and an off-screen buffer. update runs
 * per tick to move the camera toward the goal of the current cameraMode, clamp it and derive
 * per-layer parallax offsets. render then redraws only the newly exposed parts of a wrap-around
 * buffer and blits it in four parts. drawMidLayer and drawBottomLayer paint the parallax
 * backgrounds from update's offsets, and refreshView redraws the whole view at once.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Scene
{
    public static int levelId;
    /**
     * Screen y of the first three background layers, recomputed by update from layerBaseY and the
     * parallax offsets.
     */
    public static int[] layerScreenY;
    /**
     * Fixed camera x used by camera modes 4 and 5.
     */
    public static int targetX;
    /**
     * Vertical goal of camera mode 0, moved only when the focus leaves the band between one fifth
     * and four fifths of the view.
     */
    public static int targetY;
    /**
     * Selects how update picks the camera goal, 0 to 5; any other value leaves the goal at 0, 0.
     */
    public static int cameraMode;
    public static int shakeTimer;
    /**
     * Per background layer: 0 makes the layer bound the visible band from below, any other value
     * bounds it from above.
     */
    private static byte[] layerFlags;
    public static int maxY;
    /**
     * Set when the farthest parallax offset changes; tells drawBottomLayer to redraw its cached
     * strip.
     */
    private static boolean dirty;
    private static int lastLayerX;
    private static int lastLayerY;
    public static byte flags;
    public static int cameraX;
    public static int cameraY;
    public static int maxX;
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Camera position at the last render or refreshView, used to work out how far the view
     * scrolled.
     */
    private static int lastCameraX;
    /**
     * Buffer position that maps to the screen's top-left, kept between 0 and the view size minus
     * 1.
     */
    private static int offsetX;
    /**
     * Tile ids per [layer][row][column], read as unsigned bytes where 0 means no tile.
     */
    private static byte[][][] tileData;
    private static int offsetY;
    private static int lastCameraY;
    public static int minX;
    /**
     * Smallest layer top; it bounds the camera only in mode 1.
     */
    private static int minY;
    /**
     * Read per layer in load along with tileFlag and tileScale, so the last layer's values are the
     * ones drawTileLayers uses for every layer.
     */
    private static short tilesetId;
    /**
     * Six parallax percentages: 100 moves with the camera, lower values move slower; entries 2 to
     * 5 drive the background layers.
     */
    private static int[] layerPercents;
    /**
     * Four ints per layer: left, top, and inclusive right and bottom in world units.
     */
    public static int[] tileBounds;
    public static int[] layerOffsetX;
    public static int[] layerOffsetY;
    private static int tileFlag;
    /**
     * Point lists from the level, indexed [list][point][0 for x, 1 for y].
     */
    public static short[][][] sprites;
    /**
     * Level type: 0 uses four parallax background layers, 2 one strip drawn behind the tiles, and
     * other values a black tile background.
     */
    public static int mode;
    public static int tileScale;
    /**
     * Frame width and height of each of the four background layers, as pairs.
     */
    private static int[] layerSizes;
    private static int[] layerColors;
    private static int spriteSet;
    /**
     * World y of each background layer; 9999 marks a layer absent from the level.
     */
    public static int[] layerY;
    private static boolean smoothScroll;
    private static int[] layerBaseY;
    private static int topColor;

    static
    {
        cameraX = 0;
        cameraY = 0;
        cameraMode = 0;
        minX = 0;
        maxX = 0;
        maxY = 0;
        lastCameraX = 0;
        lastCameraY = 0;
        offsetX = 0;
        offsetY = 0;
        targetX = 0;
        layerPercents = new int[6];
        layerOffsetX = new int[6];
        layerOffsetY = new int[6];
        layerY = new int[4];
        layerSizes = new int[8];
        layerColors = new int[4];
        layerBaseY = new int[3];
        layerScreenY = new int[3];
        layerFlags = new byte[4];
        topColor = 0;
        shakeTimer = 0;
    }

    public static void load(DataInputStream dataInputStream)
    {
        try
        {
            smoothScroll = true;
            reset();
            // PathFinder's grid uses 128-unit cells rounded up, so a width of 300 gives (300 +
            // 127) / 128 = 3 columns.
            int originX = dataInputStream.readInt();
            int originY = dataInputStream.readInt();
            int width = dataInputStream.readInt();
            int height = dataInputStream.readInt();
            PathFinder.originX = originX;
            PathFinder.originY = originY;
            PathFinder.gridWidth = (width + 128 - 1) / 128;
            PathFinder.gridHeight = (height + 128 - 1) / 128;
            PathFinder.buckets = null;
            PathFinder.buckets = new Tile[PathFinder.gridWidth * PathFinder.gridHeight];
            PathFinder.stamp = 0;
            mode = dataInputStream.readByte();
            int layerCount = dataInputStream.readByte();
            tileData = new byte[layerCount][][];
            tileBounds = new int[layerCount << 2];
            // Bounds start at the opposite extremes so the first layer always replaces them.
            minY = Integer.MAX_VALUE;
            minX = Integer.MAX_VALUE;
            maxY = Integer.MIN_VALUE;
            maxX = Integer.MIN_VALUE;
            for(int layer = 0; layer < layerCount; layer++)
            {
                int left = dataInputStream.readInt();
                int top = dataInputStream.readInt();
                if(left < minX)
                    minX = left;
                if(top < minY)
                    minY = top;
                short columns = dataInputStream.readShort();
                short rows = dataInputStream.readShort();
                tilesetId = dataInputStream.readShort();
                tileFlag = dataInputStream.readByte();
                tileScale = TileRenderer.getTileSize(tilesetId, 0);
                tileData[layer] = new byte[rows][columns];
                tileBounds[layer << 2] = left;
                tileBounds[(layer << 2) + 1] = top;
                // Right and bottom are inclusive: a layer at left 0 with 10 columns of 16-unit
                // tiles ends at 159.
                tileBounds[(layer << 2) + 2] = left + columns * tileScale - 1;
                tileBounds[(layer << 2) + 3] = top + rows * tileScale - 1;
                // maxX and maxY limit the camera to the farthest layer edge minus the view size.
                if(tileBounds[(layer << 2) + 2] - Game.viewWidth > maxX)
                    maxX = tileBounds[(layer << 2) + 2] - Game.viewWidth;
                if(tileBounds[(layer << 2) + 3] - Game.viewHeight > maxY)
                    maxY = tileBounds[(layer << 2) + 3] - Game.viewHeight;
                for(int row = 0; row < rows; row++)
                    dataInputStream.readFully(tileData[layer][row]);

            }

            cameraMode = 0;
            for(int index = 0; index < layerPercents.length; index++)
                layerPercents[index] = dataInputStream.readShort();

            if(mode == 0)
            {
                levelId = dataInputStream.readShort();
                spriteSet = dataInputStream.readByte();
                // For a layer whose y is 9999 the stream holds no color, size, base y or flag, so
                // none are read.
                for(int index = 0; index < 4; index++)
                {
                    layerY[index] = dataInputStream.readShort();
                    if(layerY[index] != 9999)
                    {
                        layerColors[index] = dataInputStream.readInt();
                        int frame[] = TileRenderer.getFrameInfo(levelId, index);
                        layerSizes[index << 1] = frame[2];
                        layerSizes[(index << 1) + 1] = frame[3];
                        // Only the first three layers carry a base y; the fourth is placed by
                        // layerY and its own offset in drawBottomLayer.
                        if(index < 3)
                            layerBaseY[index] = dataInputStream.readShort();
                        layerFlags[index] = dataInputStream.readByte();
                    } else
                    {
                        layerScreenY[index] = Game.viewHeight;
                        layerFlags[index] = 0;
                    }
                }

                topColor = dataInputStream.readInt();
                // A trailing short is read and discarded to stay aligned with the stream.
                dataInputStream.readShort();
            } else
            if(mode == 2)
            {
                levelId = dataInputStream.readShort();
                spriteSet = dataInputStream.readByte();
                layerY[0] = dataInputStream.readShort();
                layerColors[0] = dataInputStream.readInt();
                int frame[] = TileRenderer.getFrameInfo(levelId, 0);
                layerSizes[0] = frame[2];
                layerSizes[1] = frame[3];
                topColor = dataInputStream.readInt();
            }
            // In mode 0 the buffer only caches the bottom layer strip, so it is as tall as that
            // layer's frame; other modes get a full view buffer for render.
            if(mode == 0)
                buffer = Image.createImage(Game.viewWidth, layerSizes[7]);
            else
                buffer = Image.createImage(Game.viewWidth, Game.viewHeight);
            bufferGraphics = buffer.getGraphics();
            // Each list has a byte count of points, then x and y as shorts.
            short spriteCount = dataInputStream.readShort();
            sprites = new short[spriteCount][][];
            for(int index = 0; index < spriteCount; index++)
            {
                byte pointCount = dataInputStream.readByte();
                sprites[index] = new short[pointCount][2];
                for(int point = 0; point < pointCount; point++)
                {
                    sprites[index][point][0] = dataInputStream.readShort();
                    sprites[index][point][1] = dataInputStream.readShort();
                }

            }

            flags = dataInputStream.readByte();
        }
        catch(Throwable throwable)
        {
            // Checked I/O errors leave through rethrow as unchecked throwables, so load needs no
            // throws clause; fields read before the error keep their new values.
            throw rethrow(throwable);
        }
    }

    // Draws a world area into the wrap-around buffer, splitting it where it crosses the buffer edges.
    private static void drawTiled(int bufferX, int bufferY, int worldX, int worldY, int width,
            int height)
    {
        // Java's % keeps the sign, so negative buffer coordinates are moved into range: -10 with a
        // 240-wide view becomes 230.
        int x;
        if((x = bufferX % Game.viewWidth) < 0)
            x += Game.viewWidth;
        int y;
        if((y = bufferY % Game.viewHeight) < 0)
            y += Game.viewHeight;
        int overflowX = (x + width) - Game.viewWidth;
        int overflowY = (y + height) - Game.viewHeight;
        // A piece past the right edge is split: with a 240-wide view, x 200 and width 100 give a
        // 40-wide piece at 200 and a 60-wide piece passed as 240, which wraps to 0, with worldX
        // advanced by 40. Splitting x first, then y, cuts a region over the corner into four
        // pieces.
        if(overflowX > 0)
        {
            drawTiled(x, y, worldX, worldY, width - overflowX, height);
            drawTiled(Game.viewWidth, y, (worldX + width) - overflowX, worldY, overflowX, height);
            return;
        }
        if(overflowY > 0)
        {
            drawTiled(x, y, worldX, worldY, width, height - overflowY);
            drawTiled(x, Game.viewHeight, worldX, (worldY + height) - overflowY, width, overflowY);
            return;
        }
        // The clip keeps strip frames and tiles inside this piece, so neighbouring buffer content
        // is not overwritten.
        bufferGraphics.setClip(x, y, width, height);
        if(mode == 2)
        {
            // stripY is the buffer y of the strip whose world top is layerY[0].
            int stripY = y + layerY[0] - worldY;
            if(stripY <= y + height && stripY + layerSizes[1] >= y)
            {
                // Frames start on multiples of the frame width in world space: for a 64-wide frame
                // and worldX 100, startX is x - 36. For negative worldX the remainder is negative,
                // so one more width is subtracted: worldX -10 gives x + 10 - 64, the frame at
                // world -64.
                int startX = x - worldX % layerSizes[0];
                if(worldX < 0)
                    startX -= layerSizes[0];
                for(int drawX = startX; drawX < x + width; drawX += layerSizes[0])
                    TileRenderer.drawFrame(bufferGraphics, drawX, stripY, levelId, 0, spriteSet);

            }
            // Above the strip the piece is filled with topColor and below it with layerColors[0],
            // each limited to the piece.
            if(stripY > y)
            {
                int fillHeight;
                if((fillHeight = stripY - y) > height)
                    fillHeight = height;
                bufferGraphics.setColor(topColor);
                bufferGraphics.fillRect(x, y, width, fillHeight);
            }
            if(stripY + layerSizes[1] < y + height)
            {
                int fillY;
                if((fillY = stripY + layerSizes[1]) < y)
                    fillY = y;
                bufferGraphics.setColor(layerColors[0]);
                bufferGraphics.fillRect(x, fillY, width, (y + height) - fillY);
            }
        } else
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(x, y, width, height);
        }
        // Tiles are drawn after the background so they cover it.
        drawTileLayers(bufferGraphics, x, y, worldX, worldY, width, height);
    }

    public static void drawTileLayers(Graphics g, int x, int y, int worldX, int worldY,  int width, int height)
    {
        int right = (worldX + width) - 1;
        int bottom = (worldY + height) - 1;
        for(int layer = 0; layer < tileData.length; layer++)
        {
            int left = tileBounds[layer << 2];
            int top = tileBounds[(layer << 2) + 1];
            int layerRight = tileBounds[(layer << 2) + 2];
            int layerBottom = tileBounds[(layer << 2) + 3];
            // Only overlapping layers are drawn, which keeps the column and row ranges non-empty
            // as the do-while below needs.
            if(worldX > layerRight || right < left || worldY > layerBottom || bottom < top)
                continue;
            int firstColumn;
            // Columns and rows are clamped to the layer: with left 0, 16-unit tiles and worldX 40,
            // drawing starts at column 2, at (0 + 32) - 40 + x, eight pixels left of x.
            if(worldX < left)
                firstColumn = 0;
            else
                firstColumn = (worldX - left) / tileScale;
            int lastColumn;
            if(right > layerRight)
                lastColumn = tileData[layer][0].length - 1;
            else
                lastColumn = (right - left) / tileScale;
            int firstRow;
            if(worldY < top)
                firstRow = 0;
            else
                firstRow = (worldY - top) / tileScale;
            int lastRow;
            if(bottom > layerBottom)
                lastRow = tileData[layer].length - 1;
            else
                lastRow = (bottom - top) / tileScale;
            int startX = (left + firstColumn * tileScale) - worldX + x;
            int drawY = (top + firstRow * tileScale) - worldY + y;
            int drawX = startX;
            int column = firstColumn;
            int row = firstRow;
            do
            {
                int tile;
                // Tile bytes are unsigned, so -1 reads as 255; 0 is empty and any other value n
                // draws frame n - 1, so 255 draws frame 254.
                if((tile = tileData[layer][row][column]) < 0)
                    tile += 256;
                if(--tile >= 0)
                    TileRenderer.drawFrame(g, drawX, drawY, tilesetId, tile, tileFlag);
                column++;
                drawX += tileScale;
                // At the end of a row, x returns to startX and y steps one tile down, stopping
                // after lastRow.
                if(column > lastColumn)
                {
                    column = firstColumn;
                    drawX = startX;
                    row++;
                    drawY += tileScale;
                    if(row > lastRow)
                        break;
                }
            } while(true);
        }

    }

    public static void update()
    {
        // Without a focus target the goal step is skipped, but shaking, clamping and layer offsets
        // still run.
        if(Target.focus != null)
        {
            int focusX = Target.focus.x;
            int focusY = Target.focus.y;
            int goalX = 0;
            int goalY = 0;
            switch(cameraMode)
            {
            // Mode 0 keeps the focus a third of the way across; targetY stays put while the focus
            // is one fifth to four fifths of the view below it, and otherwise is reset so the
            // focus sits four fifths down.
            case 0:
                goalX = focusX - (Game.viewWidth * 33) / 100;
                if(focusY < targetY + Game.viewHeight / 5)
                    targetY = focusY - (Game.viewHeight * 4) / 5;
                else
                if(focusY > targetY + (Game.viewHeight * 4) / 5)
                    targetY = focusY - (Game.viewHeight * 4) / 5;
                goalY = targetY;
                break;

            // Mode 1 puts the focus a third across and a third down; mode 2 holds the current
            // position; mode 3 puts the focus at the top-left; modes 4 and 5 fix x at targetX with
            // the focus nine tenths or one tenth down.
            case 1:
                goalX = focusX - Game.viewWidth / 3;
                goalY = focusY - Game.viewHeight / 3;
                break;

            case 2:
                goalX = cameraX;
                goalY = cameraY;
                break;

            case 3:
                goalX = focusX;
                goalY = focusY;
                break;

            case 4:
                goalY = focusY - (Game.viewHeight * 9) / 10;
                goalX = targetX;
                break;

            case 5:
                goalY = focusY - Game.viewHeight / 10;
                goalX = targetX;
                break;
            }
            if(smoothScroll)
            {
                // x closes half the gap per update and y a sixth, at least one unit, so the camera
                // always arrives: an x gap of 10 gives 5, a y gap of 5 gives 1. The >> 1 rounds
                // toward negative infinity, so an x gap of -1 gives -1 directly.
                if(cameraX != goalX)
                {
                    int step;
                    if((step = goalX - cameraX >> 1) == 0)
                        step = (goalX - cameraX) / Math.abs(goalX - cameraX);
                    cameraX += step;
                }
                if(cameraY != goalY)
                {
                    int step;
                    if((step = (goalY - cameraY) / 6) == 0)
                        step = (goalY - cameraY) / Math.abs(goalY - cameraY);
                    cameraY += step;
                }
                // Even while easing, the camera snaps so the focus is never lower than four fifths
                // down, and targetY moves with it.
                if(focusY > cameraY + (Game.viewHeight * 4) / 5)
                    targetY = cameraY = focusY - (Game.viewHeight * 4) / 5;
            } else
            {
                cameraX = goalX;
                cameraY = goalY;
            }
        }
        // Shake is added before clamping, so it cannot push the camera past the limits.
        if(shakeTimer > 0)
        {
            shakeTimer--;
            cameraX += RandomUtil.range(-20, 20);
            cameraY += RandomUtil.range(-20, 20);
        }
        // x is clamped only when maxX is at least minX, otherwise it is left free; y is bounded
        // below only in mode 1 but always above by maxY.
        if(maxX >= minX)
            if(cameraX < minX)
                cameraX = minX;
            else
            if(cameraX > maxX)
                cameraX = maxX;
        if(mode == 1 && maxY >= minY && cameraY < minY)
            cameraY = minY;
        if(cameraY > maxY)
            cameraY = maxY;
        for(int layer = 0; layer < layerOffsetX.length; layer++)
        {
            // x scales the camera by the layer percent; y scales the view's bottom edge so layers
            // line up there. With 50 percent, cameraY 100 and a 200-high view, y is (300 * 50) /
            // 100 - 200 = -50.
            layerOffsetX[layer] = (cameraX * layerPercents[layer]) / 100;
            layerOffsetY[layer] = ((cameraY + Game.viewHeight) * layerPercents[layer]) / 100 - Game.viewHeight;
        }

        // A change in the last layer's offsets marks the cached bottom strip for redraw.
        if(lastLayerX != layerOffsetX[layerOffsetX.length - 1] || lastLayerY != layerOffsetY[layerOffsetX.length - 1])
        {
            dirty = true;
            lastLayerX = layerOffsetX[layerOffsetX.length - 1];
            lastLayerY = layerOffsetY[layerOffsetX.length - 1];
        }
        // The first three background layers use the offsets of entries 2 to 4.
        for(int layer = 0; layer < 3; layer++)
            if(layerY[layer] != 9999)
                layerScreenY[layer] = layerBaseY[layer] - layerOffsetY[layer + 2];

    }

    // Redraws only the strips of the wrap-around buffer that scrolled into view, then draws the buffer in four parts.
    public static void render(Graphics g)
    {
        int rowWorldX = 0;
        int rowWorldY = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int rowBufferX = 0;
        int rowBufferY = 0;
        int cornerWorldX = 0;
        int cornerWorldY = 0;
        int cornerWidth = 0;
        int cornerHeight = 0;
        int cornerBufferX = 0;
        int cornerBufferY = 0;
        // Scroll since the last frame; the buffer is reused, so only what came into view is drawn.
        int newX = cameraX;
        int oldX = lastCameraX;
        int dx = newX - oldX;
        int dy = cameraY - lastCameraY;
        if(dx != 0 || dy != 0)
        {
            int columnBufferY;
            int columnBufferX;
            int columnWidth;
            int columnHeight;
            int columnWorldX;
            int columnWorldY;
            // For moves smaller than the view, the offsets advance with the camera modulo the view
            // size, and up to three areas are drawn: a column |dx| wide on the side the view moved
            // toward, a row |dy| high at the top or bottom, and the corner where they meet.
            if(Math.abs(dx) < Game.viewWidth && Math.abs(dy) < Game.viewHeight)
            {
                if((offsetX = (offsetX + dx) % Game.viewWidth) < 0)
                    offsetX += Game.viewWidth;
                if((offsetY = (offsetY + dy) % Game.viewHeight) < 0)
                    offsetY += Game.viewHeight;
                // Moving right 8 and down 4 on a 240 by 320 view: the column is 8 by 316 at world
                // x oldX + 240, the row 232 by 4 at world y cameraY + 316, and the corner 8 by 4.
                if(dx >= 0 && dy >= 0)
                {
                    int keptWidth = Game.viewWidth - dx;
                    int keptHeight = Game.viewHeight - dy;
                    columnWorldX = newX + keptWidth;
                    columnWorldY = cameraY;
                    columnWidth = dx;
                    columnHeight = keptHeight;
                    columnBufferX = offsetX - dx;
                    columnBufferY = offsetY;
                    rowWorldX = newX;
                    rowWorldY = cameraY + keptHeight;
                    rowWidth = keptWidth;
                    rowHeight = Game.viewHeight - keptHeight;
                    rowBufferX = offsetX;
                    rowBufferY = offsetY - rowHeight;
                    cornerWorldX = columnWorldX;
                    cornerWorldY = cameraY + keptHeight;
                    cornerWidth = Game.viewWidth - keptWidth;
                    cornerHeight = Game.viewHeight - keptHeight;
                    cornerBufferX = offsetX - cornerWidth;
                    cornerBufferY = offsetY - cornerHeight;
                } else
                if(dx >= 0 && dy < 0)
                {
                    int keptWidth = Game.viewWidth - dx;
                    int keptHeight = Game.viewHeight + dy;
                    columnWorldX = newX + keptWidth;
                    columnWorldY = lastCameraY;
                    columnWidth = dx;
                    columnHeight = keptHeight;
                    columnBufferX = offsetX - dx;
                    columnBufferY = offsetY - keptHeight;
                    rowWorldX = newX;
                    rowWorldY = cameraY;
                    rowWidth = keptWidth;
                    rowHeight = -dy;
                    rowBufferX = offsetX;
                    rowBufferY = offsetY;
                    cornerWorldX = columnWorldX;
                    cornerWorldY = cameraY;
                    cornerWidth = dx;
                    cornerHeight = rowHeight;
                    cornerBufferX = offsetX - columnWidth;
                    cornerBufferY = offsetY;
                } else
                if(dx < 0 && dy >= 0)
                {
                    int keptWidth = Game.viewWidth + dx;
                    int keptHeight = Game.viewHeight - dy;
                    columnWorldX = newX;
                    columnWorldY = cameraY;
                    columnWidth = -dx;
                    columnHeight = keptHeight;
                    columnBufferX = offsetX;
                    columnBufferY = offsetY;
                    // Moving left, the row covers the columns already on screen, which start at
                    // the old camera x.
                    rowWorldX = oldX;
                    rowWorldY = cameraY + keptHeight;
                    rowWidth = keptWidth;
                    rowHeight = dy;
                    rowBufferX = offsetX - keptWidth;
                    rowBufferY = offsetY - dy;
                    cornerWorldX = columnWorldX;
                    cornerWorldY = cameraY + keptHeight;
                    cornerWidth = columnWidth;
                    cornerHeight = dy;
                    cornerBufferX = offsetX;
                    cornerBufferY = offsetY - rowHeight;
                } else
                {
                    int keptWidth = Game.viewWidth + dx;
                    int keptHeight = Game.viewHeight + dy;
                    columnWorldX = newX;
                    columnWorldY = lastCameraY;
                    columnWidth = -dx;
                    columnHeight = keptHeight;
                    columnBufferX = offsetX;
                    columnBufferY = offsetY - keptHeight;
                    rowWorldX = oldX;
                    rowWorldY = cameraY;
                    rowWidth = keptWidth;
                    rowHeight = -dy;
                    rowBufferX = offsetX - keptWidth;
                    rowBufferY = offsetY;
                    cornerWorldX = columnWorldX;
                    cornerWorldY = cameraY;
                    cornerWidth = columnWidth;
                    cornerHeight = rowHeight;
                    cornerBufferX = offsetX;
                    cornerBufferY = offsetY;
                }
            } else
            {
                // A jump of a full view or more leaves nothing reusable, so the whole buffer is
                // redrawn with the offsets reset; the row and corner stay empty and are skipped.
                columnBufferY = 0;
                columnBufferX = 0;
                offsetY = 0;
                offsetX = 0;
                columnWidth = Game.viewWidth;
                columnHeight = Game.viewHeight;
                columnWorldX = cameraX;
                columnWorldY = cameraY;
            }
            // Empty areas are skipped, as when only one axis moved.
            if(columnWidth != 0 && columnHeight != 0)
                drawTiled(columnBufferX, columnBufferY, columnWorldX, columnWorldY, columnWidth, columnHeight);
            if(rowWidth != 0 && rowHeight != 0)
                drawTiled(rowBufferX, rowBufferY, rowWorldX, rowWorldY, rowWidth, rowHeight);
            if(cornerWidth != 0 && cornerHeight != 0)
                drawTiled(cornerBufferX, cornerBufferY, cornerWorldX, cornerWorldY, cornerWidth, cornerHeight);
        }
        // The buffer is drawn four times so its position offsetX, offsetY lands at the screen's
        // top-left and the wrapped parts fill the rest.
        g.drawImage(buffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, Game.viewWidth - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, -offsetX, Game.viewHeight - offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(buffer, Game.viewWidth - offsetX, Game.viewHeight - offsetY, Graphics.TOP | Graphics.LEFT);
        // Recorded after drawing, so the next call measures scroll from this frame.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    public static void refreshView()
    {
        boolean savedSmoothScroll = smoothScroll;
        // Smooth scrolling is off for one update so the camera jumps straight to its goal, then
        // restored.
        smoothScroll = false;
        update();
        smoothScroll = savedSmoothScroll;
        // With the whole view drawn from buffer origin 0, 0 and the last camera matching the
        // current one, the next render redraws nothing unless the camera moves again.
        drawTiled(0, 0, cameraX, cameraY, Game.viewWidth, Game.viewHeight);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        offsetX = offsetY = 0;
    }

    /**
     * Draws background layer 2 in mode 0: its frame repeated across the view at parallax entry 4,
     * then a color fill on one side of it, within the band left by layers 0 and 1. The second
     * parameter is not read.
     */
    public static void drawMidLayer(Graphics g, int ignored)
    {
        if(layerY[2] == 9999)
            return;
        int tileWidth = layerSizes[4];
        // drawX is the screen x of the first frame, never above 0: for a 100-wide frame, an offset
        // of 250 gives -50 and an offset of -30 gives -70.
        int drawX = layerOffsetX[4] < 0 ? (-(tileWidth + layerOffsetX[4] % tileWidth)) : (-layerOffsetX[4] % tileWidth);
        int scroll = layerOffsetY[4];
        int top = layerY[2] - scroll;
        int bottom = top + layerSizes[5];
        int clipTop = 0;
        int clipBottom = Game.viewHeight;
        // A present layer with flag 0 lowers clipBottom to its screen y, any other flag raises
        // clipTop; if no band is left, nothing is drawn.
        for(int layer = 1; layer >= 0; layer--)
        {
            int screenY;
            if(layerY[layer] != 9999)
                if(layerFlags[layer] == 0)
                {
                    if((screenY = layerScreenY[layer]) < clipBottom)
                        clipBottom = screenY;
                } else
                if((screenY = layerScreenY[layer]) > clipTop)
                    clipTop = screenY;
        }

        if(clipTop > clipBottom)
            return;
        int fillY = 0;
        int fillHeight = 0;
        boolean drawStrip = top <= clipBottom && bottom >= clipTop;
        boolean drawFill = true;
        // With flag 0 the fill runs from the strip's bottom, or clipTop, down to clipBottom, and
        // is dropped if the strip reaches below clipBottom; otherwise it runs from clipTop to the
        // strip's top, or the whole band if the strip is below it, and is dropped if the strip
        // starts above clipTop.
        if(layerFlags[2] == 0)
        {
            if(bottom > clipBottom)
            {
                drawFill = false;
            } else
            {
                if(bottom < clipTop)
                    fillY = clipTop;
                else
                    fillY = bottom;
                fillHeight = clipBottom - fillY;
            }
        } else
        if(top < clipTop)
        {
            drawFill = false;
        } else
        {
            if(top > clipBottom)
                fillHeight = clipBottom - clipTop;
            else
                fillHeight = top - clipTop;
            fillY = clipTop;
        }
        // The strip is drawn whole, repeating until it passes the right edge.
        if(drawStrip)
        {
            do
                TileRenderer.drawFrame(g, drawX, top, levelId, 2, spriteSet);
            while((drawX += tileWidth) < Game.viewWidth);
        }
        if(drawFill)
        {
            g.setColor(layerColors[2]);
            g.fillRect(0, fillY, Game.viewWidth, fillHeight);
        }
    }

    public static void reset()
    {
        // load calls this before reading a new level.
        buffer = null;
        sprites = null;
        tileData = null;
        cameraMode = 0;
        shakeTimer = 0;
        // The offsets start at -99999 so update sets dirty unless they happen to equal it.
        lastLayerY = lastLayerX = -99999;
        dirty = true;
    }

    public static void drawBottomLayer(Graphics g)
    {
        // Layer 3 uses parallax entry 5 and is bounded by layers 0 to 2 in the same way
        // drawMidLayer uses 0 and 1.
        int scroll = layerOffsetY[5];
        int top = layerY[3] - scroll;
        int bottom = top + layerSizes[7];
        int clipTop = 0;
        int clipBottom = Game.viewHeight;
        for(int layer = 2; layer >= 0; layer--)
        {
            int screenY;
            if(layerY[layer] != 9999)
                if(layerFlags[layer] == 0)
                {
                    if((screenY = layerScreenY[layer]) < clipBottom)
                        clipBottom = screenY;
                } else
                if((screenY = layerScreenY[layer]) > clipTop)
                    clipTop = screenY;
        }

        if(clipTop > clipBottom)
            return;
        // Above the strip the band is filled with topColor, down to the strip's top or the band
        // bottom.
        if(top > clipTop)
        {
            int fillHeight;
            if(top < clipBottom)
                fillHeight = top - clipTop;
            else
                fillHeight = clipBottom - clipTop;
            g.setColor(topColor);
            g.fillRect(0, clipTop, Game.viewWidth, fillHeight);
        }
        if(top <= clipBottom && bottom >= clipTop)
        {
            // The frame row is rendered into the buffer only when update saw the offsets change;
            // otherwise the cached strip is drawn as is.
            if(dirty)
            {
                int tileWidth = layerSizes[6];
                int drawX = layerOffsetX[5] < 0 ? (-(tileWidth + layerOffsetX[5] % tileWidth)) : (-layerOffsetX[5] % tileWidth);
                do
                    TileRenderer.drawFrame(bufferGraphics, drawX, 0, levelId, 3, spriteSet);
                while((drawX += tileWidth) < Game.viewWidth);
                dirty = false;
            }
            g.drawImage(buffer, 0, top, Graphics.TOP | Graphics.LEFT);
        }
        // Below the strip the band is filled with layerColors[3].
        if(bottom < clipBottom)
        {
            int fillY;
            if(bottom < clipTop)
                fillY = clipTop;
            else
                fillY = bottom;
            g.setColor(layerColors[3]);
            g.fillRect(0, fillY, Game.viewWidth, clipBottom - fillY);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the throwable itself is thrown; at the call
        // the compiler infers T as RuntimeException, so no throws clause is needed. The method
        // never returns; its return type only lets callers write throw rethrow(...).
        throw (T)throwable;
    }
}
