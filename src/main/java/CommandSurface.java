import java.io.InputStream;
import java.util.Hashtable;

/**
 * A screen that builds its menu from a server answer: its header fields, content type, length and
 * body.
 */
public interface CommandSurface {

    void loadMenu(Hashtable data, String contentType, long contentSize, InputStream in);

    void onShow();

    void onHide();
}
