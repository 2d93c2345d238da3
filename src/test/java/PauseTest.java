import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The real MIDlet, started headless: pause and resume, screen changes, music and the paused text.
public class PauseTest {
    @BeforeClass
    public static void start() {
        // The game starts once for the whole class, so each test must leave it playing for the
        // next.
        Host.startGame();
    }

    @Before
    public void playing() {
        assertEquals(Game.PLAYING, Game.state);
        // Waiting for the music first means the later check that a pause stops it can actually
        // fail.
        Host.waitFor(() -> Game.sound.isPlaying(), "the music");
    }

    private static void assertPaused() {
        Host.waitFor(() -> Game.state == Game.PAUSED, "the pause");
        assertFalse(Game.sound.isPlaying());
    }

    private static void resumeWithOk() {
        InputHandler.handleKey(InputHandler.okKey, true, Main.screen);
        Host.waitFor(() -> Game.state == Game.PLAYING && Game.sound.isPlaying(), "play and music again");
        // The OK press that resumes must be cleared from keyStates rather than left as a held key.
        assertEquals(0, InputHandler.keyStates & InputHandler.OK);
    }

    @Test
    public void pauseAppPausesAndStartAppWaitsForOk() throws Exception {
        Main.instance.pauseApp();
        assertPaused();
        Main.instance.startApp();
        Thread.sleep(2500); // Main's loop plays no music while the game is paused
        // startApp alone doesn't resume: the game stays paused until OK.
        assertEquals(Game.PAUSED, Game.state);
        assertFalse(Game.sound.isPlaying());
        resumeWithOk();
    }

    @Test
    public void backPausesAndTheLevelStaysStillUnderTheMessage() throws Exception {
        Host.placePlayer(300, 160);
        Host.key(Canvas.RIGHT, true);
        InputHandler.handleKey(InputHandler.backKey, true, Main.screen);
        assertPaused();
        // Pausing drops every held key, so the RIGHT pressed above doesn't keep moving the player.
        assertEquals(0, InputHandler.keyStates);
        int x = Host.playerX();
        Thread.sleep(1000); // the camera settles on the player
        int[] before = Host.frame();
        Thread.sleep(300);
        assertEquals(x, Host.playerX());
        int[] after = Host.frame();
        assertArrayEquals(before, after);
        // the message's two lines, centred: glyph boxes (white) at the middle of the view
        int width = Game.viewWidth;
        int middle = Game.viewHeight / 2;
        assertEquals(0xffffff, after[(middle - 6) * width + width / 2 - 24]);   // "PAUSED", 48 wide
        assertEquals(0xffffff, after[(middle + 6) * width + width / 2 - 58]);   // "PRESS OK TO PLAY", 116 wide
        // At width 176, "PAUSED" starts at 88 - 24 = 64, so pixel 62 must not be white; the text
        // sits exactly centred.
        assertNotEquals(0xffffff, after[(middle - 6) * width + width / 2 - 26]);
        Host.key(Canvas.FIRE, true);
        Host.waitFor(() -> Game.state == Game.PLAYING, "fire to resume");
        // Release fire so it isn't still held in the next test.
        Host.key(Canvas.FIRE, false);
    }

    @Test
    public void hideNotifyPausesAndShowNotifyWaitsForOk() throws Exception {
        Main.screen.hideNotify();
        assertPaused();
        Main.screen.showNotify();
        Thread.sleep(500);
        assertEquals(Game.PAUSED, Game.state);
        resumeWithOk();
    }

    @Test
    public void aNewScreenSizePausesAndTheViewTakesIt() throws Exception {
        Host.placePlayer(400, 160);
        Main.screen.sizeChanged(240, 160);
        assertPaused();
        Host.waitFor(() -> Game.viewWidth == 240 && !Game.screenResized, "the new size");
        assertEquals(160, Game.viewHeight);
        assertEquals(400, Host.playerX());
        assertEquals(160, Host.playerY());
        Thread.sleep(1000); // the camera settles on the player
        int[] frame = Host.frame();
        assertEquals(0xE08020, frame[155 * 240 + 230]);  // the ground, at the new bottom right
        resumeWithOk();
        Main.screen.sizeChanged(176, 220);
        assertPaused();
        resumeWithOk();
    }
}
