/*
 * Runs a play session from static state: init loads level 0 and starts the music, tick applies
 * input, walking, gravity and collision once a frame, and paint draws the level, the player as a
 * white rectangle and any pause text. loadLevel turns TileMap.sprites into PathFinder entities.
 * tick, paint and pauseGame lock the class, as Host does to read or place the player between
 * ticks.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game: loads the levels (/levelN.dat), moves the player through them and draws them.
public final class Game {
    public static final int PLAYING = 6;
    public static final int PAUSED = 9;
    private static final int LEVEL_COUNT = 2;
    private static final int WALK_SPEED = 3;
    private static final int GRAVITY = 2;
    private static final int MAX_FALL_SPEED = 12;
    /**
     * From -18, gravity makes the first move -16, so a jump rises 16 + 14 + ... + 2 = 72 pixels
     * over eight ticks.
     */
    private static final int JUMP_SPEED = 18;
    private static final String PAUSED_TEXT = "PAUSED^PRESS OK TO PLAY";

    public static int state;
    public static int mode;
    public static int tickCount;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean screenResized;
    public static SoundPlayer sound = new SoundPlayer();

    public static int level;
    public static Entity player;
    /**
     * Negative while rising; it grows only while below 12, so a fall steps 2, 4, ... up to 12 and
     * stays there.
     */
    private static int fallSpeed;
    /**
     * Set only when the last push-out found a surface underneath; jumps need it.
     */
    private static boolean standing;
    private static BitmapFont font;

    public static void init() {
        viewWidth = Main.screen.getWidth();
        viewHeight = Main.screen.getHeight();
        Main.screen.addCommands();
        font = new BitmapFont("/font", 32, 90);
        // Both must exist before loadLevel, which reads the player's position and moves the focus.
        Target.focus = new Target();
        player = new Entity(16, 32, 0);
        loadLevel(0, false);
        if (Settings.soundOn) sound.play(0, -1);
        state = PLAYING;
    }

    // Loads level 'index' and puts the player at its start point, or where it was when keepPlace is set.
    private static void loadLevel(int index, boolean keepPlace) {
        int x = player.posX;
        int y = player.posY;
        // Clears the player's cell range; the setPosition below files it in the new level's grid.
        PathFinder.removeFromBuckets(player);
        level = index;
        TileMap.load(new DataInputStream(Main.getResourceStream(new StringBuffer().append("/level").append(index).append(".dat").toString())));
        for (int i = 0; i < TileMap.sprites.length; i++) {
            short[][] points = TileMap.sprites[i];
            int last = points.length - 1;
            if (points.length == 1) {
                if (!keepPlace) {
                    x = points[0][0];
                    y = points[0][1];
                }
            } else if (points.length == 2) {
                // The points are inclusive corners: (100, 100) and (147, 147) give a 48 by 48
                // block at (100, 100).
                new Entity(points[1][0] - points[0][0] + 1, points[1][1] - points[0][1] + 1, 0).setPosition(points[0][0], points[0][1]);
            } else {
                // The slope's box runs from the first to the last point's x, and from its highest
                // point to 48 below its lowest: points (96, 124), (144, 100), (192, 124) give a 96
                // by 72 box at (96, 100) with heights 24, 0, 24.
                int top = points[0][1];
                int bottom = top;
                for (int point = 1; point <= last; point++) {
                    top = Math.min(top, points[point][1]);
                    bottom = Math.max(bottom, points[point][1]);
                }
                Entity slope = new Entity(points[last][0] - points[0][0], bottom + 48 - top, 1);
                slope.slopeHeights = new int[points.length];
                for (int point = 0; point <= last; point++)
                    slope.slopeHeights[point] = points[point][1] - top;
                slope.setPosition(points[0][0], top);
            }
        }
        player.setPosition(x, y);
        followPlayer();
        if (TileMap.mode != 0) TileMap.refreshView();
    }

    private static void followPlayer() {
        Target.focus.x = player.posX + player.getWidth() / 2;
        Target.focus.y = player.posY + player.getHeight() / 2;
    }

    public static synchronized void tick() {
        tickCount++;
        if (screenResized) {
            screenResized = false;
            viewWidth = GameCanvas.screenWidth;
            viewHeight = GameCanvas.screenHeight;
            if (state != 0) loadLevel(level, true);
        }
        if (state == PLAYING) {
            // Returns before moving and before TileMap.update; pauseGame clears the keys, so BACK
            // is not seen again.
            if ((InputHandler.keyStates & InputHandler.BACK) != 0) {
                pauseGame();
                return;
            }
            movePlayer();
            // The player's left must pass maxX + viewWidth; the index wraps, so level 1 leads back
            // to 0, and the player goes to the new level's start point.
            if (player.posX > TileMap.maxX + viewWidth) loadLevel((level + 1) % LEVEL_COUNT, false);
            followPlayer();
        } else if (state == PAUSED && ((InputHandler.keyStates & (InputHandler.OK | 1 << Canvas.FIRE)) != 0 || InputHandler.tapPending)) {
            // Keys and pointer are cleared so the press that resumes, FIRE or a tap, is not also
            // taken as a jump on the next tick.
            InputHandler.resetKeys();
            InputHandler.reset();
            state = PLAYING;
            if (Settings.soundOn) sound.play(0, -1);
        }
        if (state != 0) TileMap.update();
    }

    private static void movePlayer() {
        int keys = InputHandler.keyStates;
        boolean left = (keys & 1 << Canvas.LEFT) != 0;
        boolean right = (keys & 1 << Canvas.RIGHT) != 0;
        boolean jump = (keys & (1 << Canvas.UP | 1 << Canvas.FIRE)) != 0;
        // Walks towards the pointer's side of the player's box on screen: with the box at screen x
        // 100 and 16 wide, x 90 walks left, 116 right, and 100 to 115 neither.
        if (InputHandler.pointerState == 1 || InputHandler.pointerState == 2) {
            int screenX = player.posX - TileMap.cameraX;
            left |= InputHandler.pointerX < screenX;
            right |= InputHandler.pointerX >= screenX + player.getWidth();
        } else if (InputHandler.pointerState == -1) {
            InputHandler.pointerState = 0;
        }
        if (InputHandler.tapPending) {
            InputHandler.tapPending = false;
            // A tap counts once, and it jumps only when pressed above the player's top on screen.
            jump |= InputHandler.pressY < player.posY - TileMap.cameraY;
        }
        if (left != right) PathFinder.tryMove(player, right ? 2 : -2, WALK_SPEED, false);

        if (jump && standing) fallSpeed = -JUMP_SPEED;
        if (fallSpeed < MAX_FALL_SPEED) fallSpeed += GRAVITY;
        standing = false;
        if (fallSpeed < 0) {
            // rises through slopes, stopped by blocks
            if (!PathFinder.tryMove(player, 1, -fallSpeed, false)) fallSpeed = 0;
        } else {
            // falls, then is pushed back out of what it overlaps
            PathFinder.tryMove(player, -1, fallSpeed, true);
            PathFinder.startSearch(player, player.getLeft(), player.getTop(), player.getWidth(), player.getHeight());
            // Found -1 means the player's bottom went least into the other's top, so the player
            // rests on it; while standing on ground, each tick's fall of 2 is undone here.
            for (Entity other = PathFinder.nextCandidate(); other != null; other = PathFinder.nextCandidate()) {
                if (PathFinder.found == -1) {
                    standing = true;
                    fallSpeed = 0;
                }
                PathFinder.nudge(player, other, PathFinder.found, PathFinder.minDist);
            }
        }
    }

    public static synchronized void paint(Graphics g) {
        if (state == 0) return;
        if (TileMap.mode == 0) {
            TileMap.drawBottomLayer(g);
            TileMap.drawMidLayer(g, 0);
            TileMap.drawTileLayers(g, 0, 0, TileMap.cameraX, TileMap.cameraY, viewWidth, viewHeight);
        } else {
            TileMap.render(g);
        }
        g.setColor(0xffffff);
        g.fillRect(player.posX - TileMap.cameraX, player.posY - TileMap.cameraY, player.getWidth(), player.getHeight());
        if (state == PAUSED) {
            Vector lines = font.wrapText(PAUSED_TEXT, viewWidth);
            // Centres the lines as one block: two lines of a font 11 high in a view 200 high start
            // at y (200 - 22) / 2 = 89.
            int y = (viewHeight - lines.size() * font.getHeight()) / 2;
            for (int i = 0; i < lines.size(); i++) {
                font.drawText(g, (String) lines.elementAt(i), viewWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += font.getHeight();
            }
        }
    }

    public static synchronized void pauseGame() {
        // Cleared keys do not act on resume; tick restarts the music on resume only when sound is
        // on.
        state = PAUSED;
        InputHandler.resetKeys();
        sound.stop();
    }

    public static void onDisplayChanged() {
        pauseGame();
    }

    public static void destroy() {
        state = 0;
        sound.stop();
        TileMap.reset();
    }
}
