import javax.microedition.lcdui.Canvas;

// The keys and the pointer of the GameCanvas. keyStates holds the bit 1 << action of each game action
// whose key is down, and OK and BACK for the soft keys, which the game clears when it acts on them.
public final class InputHandler {
    public static final int okKey = -6;
    public static final int backKey = -7;
    /**
     * Bits 13 and 14 lie above those of the Canvas game actions, 1 to 12, so the soft keys never
     * clash with them.
     */
    public static final int OK = 1 << 13;
    public static final int BACK = 1 << 14;

    public static int keyStates;
    public static int pointerState; // 1 down, 2 dragged, -1 released, 0 none
    public static int pointerX, pointerY;
    public static int pressX, pressY;
    public static boolean tapPending;

    public static void handleKey(int keyCode, boolean pressed, Canvas canvas) {
        int bit;
        // A key with no game action gets action 0 and sets bit 1.
        if (keyCode == okKey) bit = OK;
        else if (keyCode == backKey) bit = BACK;
        else bit = 1 << canvas.getGameAction(keyCode);
        if (pressed) keyStates |= bit;
        else keyStates &= ~bit;
    }

    public static void resetKeys() {
        keyStates = 0;
    }

    /**
     * This clears only the pointer. resetKeys clears the keys.
     */
    public static void reset() {
        pointerState = 0;
        tapPending = false;
    }
}
