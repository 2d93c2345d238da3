/*
 * Full-screen MIDP canvas that turns key presses, soft-key commands and touch events into updates
 * of InputHandler's static state, and hands drawing to Game.paint once Main.engine is set. The
 * static screen size starts at a 1024 marker and is filled in on the first paint or by
 * sizeChanged. Hiding the canvas clears input and raises Main.redrawPending. While Game.state is
 * PLAYING, both hiding and resizing call Game.onDisplayChanged.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener
{
    public static int screenWidth;
    public static int screenHeight;
    private static Command okCommand;
    private static Command backCommand;

    static 
    {
        okCommand = new Command(" ", Command.OK, 1);
        backCommand = new Command(" ", Command.SCREEN, 2);
        screenWidth = 0;
        screenHeight = 0;
    }

    public GameCanvas()
    {
        setFullScreenMode(true);
        // 1024 marks the real size as unknown; the first paint clears the area white and then
        // reads getWidth and getHeight.
        screenHeight = screenWidth = 1024;
    }

    public final void repaintNow()
    {
        repaint();
        // serviceRepaints blocks until the queued paint has run.
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        if(screenWidth == 1024)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            screenWidth = getWidth();
            screenHeight = getHeight();
        }
        if(Main.engine != null)
            Game.paint(g);
    }

    public final void addCommands()
    {
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    protected final void keyPressed(int keyCode)
    {
        InputHandler.handleKey(keyCode, true, this);
    }

    protected final void keyReleased(int keyCode)
    {
        InputHandler.handleKey(keyCode, false, this);
    }

    public final void commandAction(Command c, Displayable displayable)
    {
        if(c == okCommand)
        {
            // Soft keys act as presses of the matching game keys; no release is sent for them.
            InputHandler.handleKey(InputHandler.okKey, true, this);
            return;
        }
        if(c == backCommand)
            InputHandler.handleKey(InputHandler.backKey, true, this);
    }

    protected final void hideNotify()
    {
        InputHandler.resetKeys();
        InputHandler.pointerState = 0;
        Main.redrawPending = true;
        if(Game.state == Game.PLAYING)
            Game.onDisplayChanged();
    }

    protected final void showNotify()
    {
        Main.idleTicks = 15;
    }

    protected final void pointerPressed(int x, int y) {
        // pointerState is 1 on press, 2 on drag, -1 on release and 0 after hiding; pressX and
        // pressY keep where the press began.
        InputHandler.pointerState = 1;
        InputHandler.pointerX = x;
        InputHandler.pressX = x;
        InputHandler.pointerY = y;
        InputHandler.pressY = y;
        InputHandler.tapPending = true;
    }

    protected final void pointerReleased( int x, int y) {
        InputHandler.pointerState = -1;
        InputHandler.pointerX = x;
        InputHandler.pointerY = y;
    }

    protected final void pointerDragged(int x, int y) {
        // While tapPending is set, drags do not overwrite the press state or its position.
        if (InputHandler.tapPending) {
            return;
        }
        InputHandler.pointerState = 2;
        InputHandler.pointerX = x;
        InputHandler.pointerY = y;
    }



    public final void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
        Game.screenResized = true;
        if(Game.state == Game.PLAYING)
            Game.onDisplayChanged();
    }
}
