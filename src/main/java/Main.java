/*
 * MIDlet entry point that builds the canvas and Game engine on first start and then drives them
 * from its own thread at about one frame per 40 ms. pauseApp clears input, stops sound and pauses
 * play; destroyApp clears running to end the loop and tears the engine down. Each frame run ticks
 * the game, repaints, and in idle stretches collects garbage and restarts background sound outside
 * a set of game states. getResourceStream reads bundled resources through the stored instance, so
 * it needs the constructor to have run. checkLicense, when EnableMRC is "ON", queries a configured
 * URL and exits unless the reply is "valid".
 */
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
    private static boolean running;
    public static Main instance;
    public static Game engine;
    public static Thread mainThread;
    public static GameCanvas screen;
    private static long lastFrameTime;
    private static boolean firstStart = true;
    public static boolean redrawPending = false;
    private static boolean gcPending = false;
    public static int idleTicks = 0;
    private boolean mrcEnabled = false;
    private boolean licensed = false;
    /**
     * Created with the MIDlet but only started at the top of run, before Game.init.
     */
    private Thread startupThread = new Thread(new StartupTask(this));
    public static String appVersion;
    public static boolean destroyed;

    public Main() {
        instance = this;
    }

    public static final InputStream getResourceStream(String name) {
        return instance.getClass().getResourceAsStream(name);
    }

    protected final void startApp() {
        // On a resume with sound enabled, the loop is asked to collect garbage and restart the
        // music once idle.
        if (!firstStart && Settings.soundOn) gcPending = true;
        running = true;
        if (firstStart) {
            if ((appVersion = getAppProperty("MIDlet-Version")) == null) appVersion = "1.0";
            
            firstStart = false;
            screen = new GameCanvas();
            engine = new Game();
            mainThread = new Thread(this);
            mainThread.start();
        }
        // Runs on every start and resume so the canvas is shown again after a pause.
        Display.getDisplay(this).setCurrent(screen);
    }

    protected final void pauseApp() {
        InputHandler.reset();
        InputHandler.keyStates = 0;
        Game.sound.stop();
        if (Game.state == Game.PLAYING) Game.pauseGame();
    }

    protected final void destroyApp(boolean unconditional) {
        running = false;
        destroyed = true;
        Display.getDisplay(this).setCurrent(null);
        // Game.destroy is only called when startApp has created the engine.
        if (engine != null) Game.destroy();
        mainThread = null;
        System.gc();
        notifyDestroyed();
    }

    public final void run() {
        startupThread.start();
        // Any Exception or Error escaping the loop ends the thread without a report.
        try {
        // A failed init is printed, and the loop still starts.
        try { Game.init(); } catch (Exception ex) { ex.printStackTrace(); }
        
        lastFrameTime = System.currentTimeMillis();
        
        while (running) {
            Game.tick();
            Thread.yield();
            screen.repaintNow();

            // After this frame's repaint, waits 50 ms, stops sound and waits 100 ms more, skipping
            // idle handling for the frame.
            if (redrawPending) {
                redrawPending = false;
                try { Thread.sleep(50L); } catch (InterruptedException ex) {}
                Game.sound.stop();
                try { Thread.sleep(100L); } catch (InterruptedException ex) {}
            } else if (Game.mode == 0) {
                // idleTicks counts down one per frame; idle actions only run once it is zero.
                if (idleTicks == 0) {
                    if (gcPending) {
                        gcPending = false;
                        System.gc();
                        try { Thread.sleep(1000L); } catch (InterruptedException ex) {}
                        // The one-time gcPending restart happens only when the game is outside all
                        // of the listed states.
                        if (Game.state != 93 && Game.state != Game.PLAYING && Game.state != 41 && Game.state != 11 && Game.state != 59 && Game.state != 94 && Game.state != 42 && Game.state != Game.PAUSED) {
                            try { Game.sound.play(0, -1); } catch (Exception ex) {}
                        }
                    }
                } else {
                    idleTicks--;
                }
            } else if (Game.mode == 1) {
                if (idleTicks == 0) {
                    // Mode 1 retries every 50th tick while sound is enabled but not playing,
                    // outside the same states.
                    if (Settings.soundOn && !Game.sound.isPlaying() && Game.tickCount % 50 == 0 && Game.state != Game.PLAYING && Game.state != 93 && Game.state != 41 && Game.state != 11 && Game.state != 59 && Game.state != 94 && Game.state != 42 && Game.state != Game.PAUSED) {
                        System.gc();
                        try { Thread.sleep(1000L); } catch (InterruptedException ex) {}
                        try { Game.sound.play(0, -1); } catch (Exception ex) {
                        }
                    }
                } else {
                    idleTicks--;
                }
            }

            // Pads each frame to 40 ms: if the frame's work took 15 ms, it sleeps 25 ms; at 40 ms
            // or more there is no sleep.
            long frameDelay = 40L - (System.currentTimeMillis() - lastFrameTime);
            if (frameDelay > 0L) {
                try { Thread.sleep(frameDelay); } catch (InterruptedException ex) {}
            }
            lastFrameTime = System.currentTimeMillis();
        }
        } catch (Exception ex) {
        } catch (Error ex) {
        }
    }

    public final void checkLicense() {
        mrcEnabled = "ON".equals(getAppProperty("EnableMRC"));
        if (!licensed && mrcEnabled) {
            int granted = 0;
            // The request URL is the MRC-URL property plus "&subNo=" and the CarrierDeviceID
            // property.
            String url = new StringBuffer().append(getAppProperty("MRC-URL")).append("&subNo=").append(getAppProperty("CarrierDeviceID")).toString();
            try {
                HttpConnection connection = (HttpConnection) Connector.open(url);
                Connection conn = connection;
                InputStream input = connection.openInputStream();
                byte[] buffer = new byte[10];
                int count;
                int value;
                // At most 10 bytes of the reply are kept; the trimmed text is compared with
                // "valid".
                for (count = 0; (value = input.read()) != -1 && count < 10; count++) {
                    buffer[count] = (byte) value;
                }
                String response = new String(buffer, 0, count);
                System.out.println(response);
                if (response.trim().equals("valid")) {
                    licensed = true;
                    granted = 1;
                }
                Alert alert = new Alert(new StringBuffer().append("License: ").append(response).toString());
                Display.getDisplay(this).setCurrent(alert);
                // The reply stays on screen in an alert for 5 seconds before the connection is
                // closed.
                Thread.sleep(5000L);
                conn.close();
                input.close();
            } catch (Exception ex) {
            }
            // Any exception, or a reply other than "valid", leaves granted at 0 and ends the
            // application.
            if (granted == 0) notifyDestroyed();
        }
    }
}
