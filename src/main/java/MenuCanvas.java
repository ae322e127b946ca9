/*
 * Draws a full-screen menu page: a black background, an optional centred image, a title bar and a
 * popup list of LinkCommands that loadMenu builds from a header table. Keys drive the popup. UP
 * and DOWN move a clamped selection, FIRE or a digit picks an entry, and other non-digit keys
 * toggle the popup. activateItem passes the chosen command to the listener kept by
 * setCommandListener, then closes the popup.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements CommandSurface {

    private CommandListener listener;
    private Vector commands = new Vector();
    private Image menuImage;
    /**
     * While true, paint draws the command list and keys can activate entries; while false, only
     * the Menu tab is drawn.
     */
    private boolean menuOpen;
    private int selectedIndex; // 0-based
    private String menuTitle;

    public MenuCanvas(LicenseChecker resp) {
        setFullScreenMode(true);
    }

    // permits only LinkCommands to be added via a generic API
    public final void addCommand(Command cmd) {
        // Other commands are dropped and never reach Canvas.addCommand. A new entry goes before
        // the first one with strictly higher priority, so equal priorities keep arrival order,
        // e.g. [1,3] plus a 3 gives [1,3,3] with the new one last.
        if (cmd instanceof LinkCommand) {
            LinkCommand lc = (LinkCommand) cmd;
            // insert sorted by priority
            for (int i = 0; i < commands.size(); i++) {
                LinkCommand cmp = (LinkCommand) commands.elementAt(i);
                if (cmp.getPriority() > lc.getPriority()) {
                    commands.insertElementAt(lc, i);
                    return;
                }
            }
            commands.addElement(lc);
        }
    }

    private void activateItem(int index) {
        // Acts only while the popup is open, a listener is set and the index is in range;
        // otherwise nothing happens.
        if (menuOpen && listener != null && index >= 0 && index < commands.size()) {
            LinkCommand selected = (LinkCommand) commands.elementAt(index);
            listener.commandAction(selected, this);
            menuOpen = false;
            repaint();
        }
    }

    // from CommandSurface	
    public final void loadMenu(Hashtable data, String contentType, long contentSize, InputStream in) {
        // Only image content is handled; other types leave the commands, title and image as they
        // were.
        if (contentType.startsWith("image"))
        {
            // Reads keys Text0/Uri0 up to Text9/Uri9, at most ten entries, stopping at the first
            // index missing either key, e.g. Text1 without Uri1 leaves one command.
            for (int i = 0; i < 10; i++) {
                String value = (String) data.get(new StringBuffer("Text").append(i).toString());
                String uri = (String) data.get(new StringBuffer("Uri").append(i).toString());
                if (value == null || uri == null) {
                    break;
                }
                int type = LicenseChecker.parseInt((String) data.get(new StringBuffer("Type").append(i).toString()), -1);
                // MIDP command types run from 1 to 8, so any other value falls back to
                // Command.ITEM.
                if (type <= 0 || type > 8) {
                    type = Command.ITEM;
                }
                addCommand(new LinkCommand(null, type, LicenseChecker.parseInt((String) data.get(new StringBuffer("Priority").append(i).toString()), 0), uri, (String) data.get(new StringBuffer("Target").append(i).toString()), value));
            }
            setTitle((String) data.get("Title"));
            try {
                menuImage = Image.createImage(in);
            } catch (Exception ex) {
            }
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    protected final void keyPressed(int keyCode) {
        // While open, digit 1 activates entry 0 up to digit 9 for entry 8; a digit past the list
        // falls through to the checks below.
        if (menuOpen && keyCode >= '1' && keyCode <= '9') {
            int n = keyCode - '1';
            if (n >= 0 && n < commands.size()) {
                activateItem(n);
                return;
            }
        }
        switch (getGameAction(keyCode)) {
            // The selection is clamped, not wrapped; with no commands, DOWN sets it to -1, which
            // activateItem rejects.
            case UP:
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                repaint();
                return;
            case DOWN:
                ++selectedIndex;
                if (selectedIndex >= commands.size()) {
                    selectedIndex = commands.size() - 1;
                }
                repaint();
                return;
            case FIRE:
                activateItem(selectedIndex);
                return;
            case LEFT:
                return;
            case RIGHT:
                return;
        }
        switch (keyCode) {
            // just ignore these, they're used for item navigation				
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '0':
                return;
        }
        // any other key toggles menu
        menuOpen = !menuOpen;
        repaint();
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = g.getFont();
        // The title bar and the closed-menu tab share this height: font height plus 3 pixels of
        // padding above and below.
        int controlsHeight = font.getHeight() + 6;
        // clear screen	
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        int y = 0;
        if (menuImage != null) {
            g.drawImage(menuImage, (width - menuImage.getWidth()) / 2, (height - menuImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (menuTitle != null) {
            g.setColor(0x333333);
            g.fillRect(0, 0, width, controlsHeight);
            int textWidth = font.stringWidth(menuTitle);
            g.setColor(0xFFFFFF);
            g.drawString(menuTitle, (width - textWidth) / 2, 3, Graphics.TOP | Graphics.LEFT);
        }
        if (menuOpen) {
            int maxLen = 0;
            int itemHeight = font.getHeight() + 6;
            for (int i = 0; i < commands.size(); ++i) {
                LinkCommand lc = (LinkCommand) commands.elementAt(i);
                String text = new StringBuffer().append(i + 1).append(".  ").append(lc.getLabel()).toString();
                int strLen = font.stringWidth(text);
                if (strLen > maxLen) {
                    maxLen = strLen;
                }
            }
            // Entries stack upward from the bottom edge, e.g. three entries of height 20 on a
            // 320-pixel screen start at y 260.
            y = height - commands.size() * itemHeight;
            for (int i = 0; i < commands.size(); ++i) {
                LinkCommand lc = (LinkCommand) commands.elementAt(i);
                String text = new StringBuffer().append(i + 1).append(".  ").append(lc.getLabel()).toString();
                g.setColor(selectedIndex == i ? 0xDDDDDD : 0xFFFFFF);
                // Every box is as wide as the widest numbered label plus 10, so the column lines
                // up.
                g.fillRect(0, y, maxLen + 10, itemHeight);
                g.setColor((selectedIndex == i) ? 0xFF0000 : 0x888888);
                g.drawRect(0, y, maxLen + 10, itemHeight - 1);
                g.setColor((selectedIndex == i) ? 0xFF000000 : 0x000000);
                g.drawString(text, 5, y + 3, Graphics.TOP | Graphics.LEFT);
                y += itemHeight;
            }
        } else // Draw controls
        {
            g.setColor(0x000000);
            g.fillRect(0, height - controlsHeight, width, controlsHeight);
            String label = "Menu";
            int strlen = font.stringWidth(label);
            g.setColor(0x333333);
            g.fillRect(0, height - controlsHeight, strlen + 10, controlsHeight);
            g.fillTriangle(strlen + 10, height - controlsHeight, strlen + 10, height, strlen + 30, height);
            g.setColor(0xFFFFFF);
            g.drawString(label, 5, height - controlsHeight + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setCommandListener(CommandListener resp) {
        super.setCommandListener(resp);
        // Displayable has no getter for its listener, so this copy is what activateItem uses.
        this.listener = resp;
    }

    public final void setTitle(String title) {
        this.menuTitle = title;
        // The title is kept for paint to draw in its own bar, and the platform title is cleared.
        super.setTitle(null);
    }
}
