import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts MicroEmulator without a window in the test's own JVM, and reads what the game draws.
final class Host {
    // Starts the real MIDlet as MicroEmulator does, loaded by this JVM's class loader.
    static void startMidlet(String... arguments) {
        // The system class loader makes the MIDlet use these same classes, so Game's static fields
        // read here are the running game's.
        String[] all = new String[arguments.length + 3];
        all[0] = "--appclassloader";
        all[1] = "system";
        all[2] = "Main";
        System.arraycopy(arguments, 0, all, 3, arguments.length);
        Headless.main(all);
    }

    // The device alone, with a MIDlet that is not started, for the game's resources.
    static void startDevice() {
        Headless.main(new String[0]);
        new Main();
    }

    static void startGame() {
        startMidlet();
        waitFor(() -> Game.state == Game.PLAYING, "the game to play");
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Fails with an AssertionError naming what it waited for once 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    static int playerX() {
        // Game.class is the lock of Game's synchronized tick and paint, so a read never falls in
        // mid-tick.
        synchronized (Game.class) {
            return Game.player.posX;
        }
    }

    static int playerY() {
        synchronized (Game.class) {
            return Game.player.posY;
        }
    }

    static void placePlayer(int x, int y) {
        synchronized (Game.class) {
            // The player is filed in its new cells under the tick's lock.
            Game.player.setPosition(x, y);
        }
    }

    static void key(int gameAction, boolean pressed) {
        // The emulated screen's key code goes through handleKey, as a real key press would.
        InputHandler.handleKey(Main.screen.getKeyCode(gameAction), pressed, Main.screen);
    }

    // One frame of Game.paint, as 0xRRGGBB pixels row by row.
    static int[] frame() {
        Image image = Image.createImage(Game.viewWidth, Game.viewHeight);
        // Paints into an offscreen image the size of the view.
        Game.paint(image.getGraphics());
        int[] pixels = new int[Game.viewWidth * Game.viewHeight];
        image.getRGB(pixels, 0, Game.viewWidth, 0, 0, Game.viewWidth, Game.viewHeight);
        // Alpha is dropped so pixels compare with 0xRRGGBB values.
        for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xffffff;
        return pixels;
    }
}
