import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Shown while a game is dealt or resumed: startGame returns at once, and its own thread loads the
 * game at the midlet's level, shows the game screen and clears the midlet's busy flag.
 */
public final class PlayCanvas extends Canvas implements Runnable {

    private final MainClass midlet;

    public PlayCanvas(MainClass midlet, CommandListener listener) {
        this.midlet = midlet;
        setFullScreenMode(true);
        setCommandListener(listener);
    }

    public final void startGame() {
        new Thread(this).start();
    }

    public final void run() {
        // navigate makes this canvas current right after startGame, so the game screen follows it.
        while (midlet.display.getCurrent() != this) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        midlet.gameScreen.loadState(midlet.level);
        midlet.display.setCurrent(midlet.gameScreen);
        midlet.busy = false;
    }

    protected final void paint(Graphics g) {
        midlet.paintBackground(g, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString("Loading...", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
