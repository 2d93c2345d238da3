/*
 * Sets up a bare 4 by 4 grid by hand before each test, adds entities through setPosition, and
 * checks the side and depth nextCandidate reports, where tryMove stops, and removal from the
 * buckets.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// PathFinder's rules on a small grid of 128-pixel cells, as TileMap.load sets it up.
public class PathFinderTest {
    private Entity mover;

    @Before
    public void emptyGrid() {
        // Cells of 128 pixels from the origin cover x and y from 0 to 511; buckets holds one list
        // per cell.
        PathFinder.originX = 0;
        PathFinder.originY = 0;
        PathFinder.gridWidth = 4;
        PathFinder.gridHeight = 4;
        PathFinder.buckets = new Tile[16];
        PathFinder.stamp = 0;
        mover = add(0, 0, 16, 32, 0);
    }

    private static Entity add(int x, int y, int width, int height, int collisionType) {
        Entity entity = new Entity(width, height, collisionType);
        entity.setPosition(x, y);
        return entity;
    }

    private Entity search(int x, int y) {
        // Searches a box of the mover's size at x, y without moving the mover.
        PathFinder.startSearch(mover, x, y, mover.getWidth(), mover.getHeight());
        return PathFinder.nextCandidate();
    }

    private static void assertFound(int side, int distance) {
        assertEquals(side, PathFinder.found);
        assertEquals(distance, PathFinder.minDist);
    }

    @Test
    public void nextCandidateTakesTheBlocksSideOfLeastOverlap() {
        Entity block = add(100, 100, 48, 48, 0);
        // Sides: -1 is the block's top, 1 its bottom, 2 its left, -2 its right, and minDist is the
        // overlap counted inclusively, 104 - 100 + 1 = 5; at x 148 the boxes no longer touch.
        assertSame(block, search(110, 73));  // bottom 104: 5 into its top
        assertFound(-1, 5);
        assertNull(PathFinder.nextCandidate());
        assertSame(block, search(110, 144)); // top 144: 4 into its bottom, 147
        assertFound(1, 4);
        assertSame(block, search(87, 110));  // right 102: 3 into its left
        assertFound(2, 3);
        assertSame(block, search(145, 110)); // left 145: 3 into its right
        assertFound(-2, 3);
        assertNull(search(148, 110));
    }

    @Test
    public void nextCandidateMeasuresASlopeUnderTheMoversBottomCentre() {
        Entity slope = add(96, 100, 96, 72, 1);
        slope.slopeHeights = new int[] { 24, 0, 24 }; // a peak at x 144, y 100
        assertSame(slope, search(112, 86));  // centre x 119: surface 124 - 24 * 23 / 48 = 113, bottom 117
        assertFound(-1, 4);
        assertSame(slope, search(160, 86));  // centre x 167: surface 100 + 24 * 23 / 48 = 111
        assertFound(-1, 6);
        assertNull(search(112, 80));         // bottom 111, above the surface
        assertNull(search(112, 150));        // bottom 181, below the slope's box
    }

    @Test
    public void tryMoveStopsAtBlocksAndPassesSlopesExceptDownwards() {
        add(100, 100, 48, 48, 0);
        mover.setPosition(60, 110);
        // At x 60 the mover's right is 75; 30 more gives 105, inside the block's left at 100, so
        // the move is refused and x is kept; 20 gives 95.
        assertFalse(PathFinder.tryMove(mover, 2, 30, false));
        assertEquals(60, mover.posX);
        assertTrue(PathFinder.tryMove(mover, 2, 20, false));
        assertEquals(80, mover.posX);

        add(300, 100, 96, 72, 1).slopeHeights = new int[] { 0, 0, 0 };
        mover.setPosition(330, 120);
        // In a flat slope with its surface at y 100, direction 1 moves up through it to 90, and a
        // move down into it fails, leaving y at 90.
        assertTrue(PathFinder.tryMove(mover, 1, 30, false));
        assertEquals(90, mover.posY);
        assertTrue(PathFinder.tryMove(mover, -2, 10, false));
        assertFalse(PathFinder.tryMove(mover, -1, 20, false));
        assertEquals(90, mover.posY);
    }

    @Test
    public void anEntityThatLeavesTheGridIsFoundNoMore() {
        Entity block = add(100, 100, 300, 48, 0);
        // Removal must still clear every bucket, though posX no longer matches the cells the block
        // was filed in.
        block.posX = 0; // moved without being put in its new cells
        PathFinder.removeFromBuckets(block);
        assertEquals(-1, block.cellMinX);
        for (int cell = 0; cell < PathFinder.buckets.length; cell++)
            for (Tile tile = PathFinder.buckets[cell]; tile != null; tile = tile.next) assertNotSame(block, tile.entity);
        assertNull(search(300, 73));
        block.setPosition(100, 100);
        assertSame(block, search(300, 73));
    }
}
