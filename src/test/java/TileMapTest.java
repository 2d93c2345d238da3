/*
 * Builds a small level in memory, loads it through a stream that returns at most eight bytes per
 * read, and checks TileMap's camera and drawing against it. Before each test the view is set to
 * 176 x 220, the level is loaded again and a new Target becomes the focus. The helper follow sets
 * a camera mode and focus point, then runs sixty updates so the camera can settle before
 * assertCamera checks it. The drawing test compares what render shows after scrolling with a full
 * refreshView at the same camera position.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// TileMap's camera and its wrap-around buffer, on a level that the test builds: mode 2, 40 x 30 tiles.
public class TileMapTest {
    @BeforeClass
    public static void device() {
        Host.startDevice();
    }

    @Before
    public void load() throws IOException {
        // The view is sized before load runs, and every expected camera value below is worked out
        // from 176 and 220.
        Game.viewWidth = 176;
        Game.viewHeight = 220;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(0);
        // 960 and 720 fit the right and bottom limits of 959 and 719 that
        // theCameraStaysInsideTheTiles expects.
        out.writeInt(960);
        out.writeInt(720);
        out.writeByte(2);     // mode
        out.writeByte(1);     // one tile layer at 0, 0 of tile set 0
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(40);
        out.writeShort(30);
        out.writeShort(0);
        out.writeByte(0);
        for (int row = 0; row < 30; row++)
            for (int column = 0; column < 40; column++) out.writeByte((row * 7 + column * 3) % 5 == 0 ? 1 : 0);
        for (int layer = 0; layer < 6; layer++) out.writeShort(100);
        out.writeShort(2);    // strip set
        out.writeByte(0);
        // This 300 comes after all the tile rows, so it reaches layerY[0] only if every earlier
        // field was read in full.
        out.writeShort(300);  // strip y
        out.writeInt(0x404040);
        out.writeInt(0x202040);
        out.writeShort(0);    // no points
        out.writeByte(0);
        // a stream that hands on at most 8 bytes a read, as a slow one may
        TileMap.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
            // Capping each read at 8 bytes means a loader that takes one read for a whole block
            // gets only part of it, and every field after that block is read out of step.
            public synchronized int read(byte[] buffer, int offset, int length) {
                return super.read(buffer, offset, Math.min(length, 8));
            }
        }));
        Target.focus = new Target();
    }

    @Test
    public void whatFollowsTheTileRowsIsReadInStepFromAStreamThatHandsOnLess() {
        assertEquals(2, TileMap.levelId);
        assertEquals(300, TileMap.layerY[0]);
        assertEquals(0, TileMap.sprites.length);
    }

    private static void follow(int mode, int x, int y) {
        TileMap.cameraMode = mode;
        Target.focus.x = x;
        Target.focus.y = y;
        // Sixty updates give a smoothed camera time to reach its goal.
        for (int i = 0; i < 60; i++) TileMap.update();
    }

    private static void assertCamera(int x, int y) {
        assertEquals(x, TileMap.cameraX);
        assertEquals(y, TileMap.cameraY);
    }

    @Test
    public void eachCameraModeSettlesOnItsGoal() {
        follow(0, 400, 300);
        // Mode 0 keeps the focus 33 percent across and four fifths down: 400 - 5808 / 100 = 342
        // and 300 - 176 = 124.
        assertCamera(400 - 176 * 33 / 100, 300 - 220 * 4 / 5);
        follow(1, 400, 300);
        assertCamera(400 - 176 / 3, 300 - 220 / 3);
        // Mode 2 does not follow the moved focus, so the camera stays where mode 1 left it.
        follow(2, 100, 100);
        assertCamera(400 - 176 / 3, 300 - 220 / 3);
        follow(3, 400, 300);
        assertCamera(400, 300);
        // In mode 4 the camera's x comes from targetX, not from the focus.
        TileMap.targetX = 200;
        follow(4, 400, 300);
        assertCamera(200, 300 - 220 * 4 / 5); // smooth scrolling keeps the focus in the top four fifths
        follow(5, 400, 300);
        assertCamera(200, 300 - 220 / 10);
    }

    @Test
    public void theCameraStaysInsideTheTiles() {
        follow(3, 5000, 5000);
        assertCamera(959 - 176, 719 - 220);
        // In mode 2 the camera is kept off the left edge but may go above the top.
        follow(3, -500, -500);
        assertCamera(0, -500);
        TileMap.mode = 1; // mode 1 keeps it below the top too
        follow(3, -500, -500);
        assertCamera(0, 0);
    }

    @Test
    public void aShakeMovesTheCameraForItsTicks() {
        follow(3, 400, 300);
        TileMap.shakeTimer = 3;
        boolean moved = false;
        for (int i = 0; i < 3; i++) {
            TileMap.update();
            moved |= TileMap.cameraX != 400 || TileMap.cameraY != 300;
            assertTrue(Math.abs(TileMap.cameraX - 400) <= 40 && Math.abs(TileMap.cameraY - 300) <= 40);
        }
        assertTrue(moved);
        assertEquals(0, TileMap.shakeTimer);
        follow(3, 400, 300);
        assertCamera(400, 300);
    }

    private static int[] pixels(Image image) {
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    // The view that refreshView draws whole at the camera (x, y).
    private static int[] refreshed(Image image, int x, int y) {
        follow(3, x, y);
        TileMap.refreshView();
        TileMap.render(image.getGraphics());
        return pixels(image);
    }

    @Test
    public void renderAfterAScrollInEachDirectionDrawsWhatRefreshViewDraws() {
        Image image = Image.createImage(176, 220);
        int[][] steps = { { 37, 23 }, { 37, -23 }, { -37, 23 }, { -37, -23 }, { 0, 50 }, { 60, 0 } };
        for (int i = 0; i < steps.length; i++) {
            refreshed(image, 300, 250);
            for (int step = 0; step < 3; step++) {
                TileMap.cameraX += steps[i][0];
                TileMap.cameraY += steps[i][1];
                TileMap.render(image.getGraphics());
            }
            int[] scrolled = pixels(image);
            // scrolled is read before this call because refreshed redraws the same image.
            assertArrayEquals("step " + i, refreshed(image, 300 + 3 * steps[i][0], 250 + 3 * steps[i][1]), scrolled);
        }
    }
}
