/*
 * Binds a fixed URL and data string to an item so that a command on that item calls openLink on
 * the shared LicenseChecker.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener {
    
    private final String url;
    private final String data;
    private final LicenseChecker connection;
    
    public LinkCommandListener(LicenseChecker connection, String url, String data){
        this.connection = connection;
        this.url = url;
        this.data = data;
    }
    
    /**
     * The command and item are ignored; each activation opens the same link.
     */
    public final void commandAction(Command command, Item item) {
        connection.openLink(url, data);
    }
}
