import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: /txt.png over the midlet's background. A moment after it is shown it opens
 * the main menu, unless another screen has become current by then.
 */
public final class SplashScreen extends Canvas implements Runnable {

    private final MainClass midlet;
    private Image image;

    public SplashScreen(MainClass midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        try {
            image = Image.createImage("/txt.png");
        } catch (Exception e) {
        }
    }

    protected final void showNotify() {
        new Thread(this).start();
    }

    public final void run() {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        if (midlet.display.getCurrent() == this) {
            midlet.navigate(1);
        }
    }

    protected final void paint(Graphics g) {
        midlet.paintBackground(g, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
