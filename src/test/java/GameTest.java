/*
 * Drives the started MIDlet from the test thread: it places the player, holds keys or presses the
 * pointer, waits on Game.tickCount or on conditions, and checks positions and the pixels of a
 * painted frame against the layout of level 0 and level 1. All tests share one game, so each first
 * reaches a level and a stable stand.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The real MIDlet, started headless: the level, the player and its moves.
public class GameTest {
    private static final int TILE = 0xE08020;
    private static final int PLAYER = 0xffffff;
    private static final int GROUND_Y = 160; // the player's top when it stands on the ground

    @BeforeClass
    public static void start() {
        Host.startGame();
    }

    /**
     * A key or pointer left held by a failed test would otherwise move the player in the next one.
     */
    @After
    public void releaseKeys() {
        InputHandler.resetKeys();
        InputHandler.reset();
    }

    private static void goToLevel(int level) {
        while (Game.level != level) {
            int from = Game.level;
            // One pixel past maxX + viewWidth, as tick needs the left edge strictly beyond it;
            // levels wrap, so the loop may pass through several.
            Host.placePlayer(TileMap.maxX + Game.viewWidth + 1, GROUND_Y);
            Host.waitFor(() -> Game.level != from, "the next level");
        }
    }

    private static void standAt(int level, int x, int y) {
        goToLevel(level);
        Host.placePlayer(x, y);
        waitTicks(25); // a jump of the test before ends
        // Placed again after the wait; the position then holds between ticks only once each tick's
        // fall of 2 is pushed back.
        Host.placePlayer(x, y);
        Host.waitFor(() -> Host.playerY() == y && Host.playerX() == x, "the player to stand");
    }

    // Holds the key of a game action until the condition holds, and returns the least top the player had.
    private static int hold(int gameAction, java.util.function.BooleanSupplier until) {
        // Gives up after 20 seconds without failing; callers assert on the result.
        int top = Host.playerY();
        long end = System.currentTimeMillis() + 20000;
        Host.key(gameAction, true);
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            top = Math.min(top, Host.playerY());
            try {
                Thread.sleep(5); // several samples a tick, and the cores left to the game
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        Host.key(gameAction, false);
        return top;
    }

    private static void waitTicks(int ticks) {
        // The end tick is fixed before waiting, so the count runs from now.
        int end = Game.tickCount + ticks;
        Host.waitFor(() -> Game.tickCount >= end, ticks + " ticks");
    }

    @Test
    public void drawsTheFirstLevelWithItsStripsFillsAndTiles() {
        standAt(0, 48, GROUND_Y);
        Host.waitFor(() -> TileMap.cameraX == 0 && TileMap.cameraY == 0, "the camera at the start");
        int[] frame = Host.frame();
        int width = Game.viewWidth;
        assertEquals(176, width);
        assertEquals(0xA0C8F0, frame[5 * width + 100]);    // top colour
        assertEquals(0x80A0D0, frame[80 * width + 100]);   // strip 3 (60..99 at 25%)
        assertEquals(0x6080B0, frame[105 * width + 100]);  // its colour, down to strip 2
        assertEquals(0x3070A0, frame[120 * width + 100]);  // strip 2 (110..141 at 50%)
        assertEquals(0x205080, frame[160 * width + 100]);  // its colour, down to strip 0's line
        assertEquals(TILE, frame[200 * width + 100]);      // the ground
        assertEquals(TILE, frame[100 * width + 10]);       // the left wall
        assertEquals(PLAYER, frame[170 * width + 55]);
    }

    @Test
    public void walksBothWaysAndIsStoppedByAWall() {
        standAt(0, 300, GROUND_Y);
        hold(Canvas.LEFT, () -> Host.playerX() < 250);
        hold(Canvas.RIGHT, () -> Host.playerX() > 320);
        // The wall keeps x at 464 or less, so this hold never meets its condition and ends on the
        // 20-second timeout; the assertions below check where the player stopped.
        hold(Canvas.RIGHT, () -> Host.playerX() > 470);
        waitTicks(5);
        assertTrue("stopped before the wall at 480: " + Host.playerX(), Host.playerX() + 16 <= 480 && Host.playerX() >= 460);
        assertEquals(GROUND_Y, Host.playerY());
    }

    @Test
    public void walksUpAndDownASlope() {
        standAt(0, 560, GROUND_Y);
        int top = hold(Canvas.RIGHT, () -> Host.playerX() > 830);
        // 143 - 31 is the top when the player's 32-row box ends on row 143, within 3 pixels.
        assertEquals("stood on the peak at 143", 143 - 31, top, 3);
        Host.waitFor(() -> Host.playerY() == GROUND_Y, "the ground after the slope");
    }

    @Test
    public void jumpsUpThroughASlopeAndLandsOnIt() {
        standAt(0, 972, GROUND_Y);
        // UP held for two ticks starts one jump; the landing top 88 is 119 - 31, and the walk up
        // the slope reaches 95 - 31 = 64.
        Host.key(Canvas.UP, true);
        waitTicks(2);
        Host.key(Canvas.UP, false);
        Host.waitFor(() -> Host.playerY() == 119 - 31, "the landing on the slope");
        waitTicks(5);
        assertEquals(119 - 31, Host.playerY());
        hold(Canvas.RIGHT, () -> Host.playerX() > 1070);
        Host.waitFor(() -> Host.playerY() == 95 - 31, "the walk up the slope");
    }

    @Test
    public void aBlockAboveStopsAJump() {
        standAt(0, 1280, GROUND_Y);
        long end = System.currentTimeMillis() + 1500;
        // FIRE is held for 1.5 seconds so jumps repeat; an unblocked 72-pixel rise from 160 would
        // reach 88, above the block's bottom at 119.
        int top = hold(Canvas.FIRE, () -> System.currentTimeMillis() > end);
        assertTrue("jumped", top < GROUND_Y - 20);
        assertTrue("stayed below the block's bottom at 119: " + top, top > 119);
    }

    @Test
    public void theRightEndLoadsTheNextLevelWhichScrolls() {
        standAt(0, 1420, GROUND_Y);
        hold(Canvas.RIGHT, () -> Game.level == 1);
        assertEquals(2, TileMap.mode);
        assertEquals(48, Host.playerX());
        Host.waitFor(() -> Host.playerY() == GROUND_Y, "the player on the ground");
        hold(Canvas.RIGHT, () -> TileMap.cameraX > 100);
        waitTicks(2);
        int[] frame = Host.frame();
        int width = Game.viewWidth;
        // The screen row of world y 100 under the scrolled camera.
        int strip = 100 - TileMap.cameraY;
        assertEquals(0x202040, frame[(strip - 2) * width + 10]);
        assertEquals(0x707070, frame[(strip + 2) * width + 10]);
        assertEquals(0x404040, frame[(strip + 45) * width + 10]);
        assertEquals(TILE, frame[(200 - TileMap.cameraY) * width + 10]);
        assertEquals(PLAYER, frame[(Host.playerY() - TileMap.cameraY + 2) * width + Host.playerX() - TileMap.cameraX + 2]);
    }

    @Test
    public void thePointerWalksAndATapAboveThePlayerJumps() {
        standAt(0, 300, GROUND_Y);
        int screenX = 300 - TileMap.cameraX;
        // A press 60 pixels right of the player's left on screen walks right without jumping.
        Main.screen.pointerPressed(screenX + 60, 200);
        Host.waitFor(() -> Host.playerX() > 330, "a walk towards the pointer");
        assertEquals(GROUND_Y, Host.playerY());
        Main.screen.pointerReleased(screenX + 60, 200);
        Host.waitFor(() -> InputHandler.pointerState == 0, "the release to be taken");
        int x = Host.playerX();
        // Once the release has been taken, the player must not drift for three ticks.
        waitTicks(3);
        assertEquals(x, Host.playerX());
        // A tap at screen y 20, above the player's top, jumps.
        Main.screen.pointerPressed(x - TileMap.cameraX, 20);
        Main.screen.pointerReleased(x - TileMap.cameraX, 20);
        Host.waitFor(() -> Host.playerY() < GROUND_Y - 30, "a jump");
    }
}
