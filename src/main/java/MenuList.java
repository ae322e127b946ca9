/*
 * Draws a vertical list over the midlet's background and passes the user's choices to a listener
 * instead of acting on them itself. addItem appends to items, setSoftCommand fills a soft-key
 * slot, and every change repaints. keyPressed moves the selection with wrap-around, or sends
 * SELECT_COMMAND or a soft command. items, itemCount and selectedIndex are package-visible, and
 * Emulator reads them to drive the list.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Full screen menu list drawn over the midlet's background. Up/2 and down/8 move the selection,
 * fire or 5 sends List.SELECT_COMMAND, and -6 and -7 send the left and right soft commands.
 */
public final class MenuList extends Canvas {

    private final MainClass midlet;
    private final CommandListener listener;
    // One slot more than the longest list, because removing an item shifts items[itemCount] down.
    String items[] = new String[6];
    /**
     * Number of used slots in items; paint and the key handler never look past it.
     */
    int itemCount;
    /**
     * Index of the highlighted row in items. It starts at 0, and addItem leaves it unchanged.
     */
    int selectedIndex;
    private String title;
    private Command softCommands[] = new Command[2];
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public MenuList(MainClass midlet, CommandListener listener) {
        this.midlet = midlet;
        this.listener = listener;
        setFullScreenMode(true);
    }

    public final void addItem(String item) {
        items[itemCount] = item;
        itemCount++;
        repaint();
    }

    public final void setTitle(String title) {
        this.title = title;
        repaint();
    }

    /**
     * Slot 0 is the left soft key and slot 1 the right.
     */
    public final void setSoftCommand(Command command, int slot) {
        softCommands[slot] = command;
        repaint();
    }

    /**
     * Clears every slot that holds this command, so a command set in both slots is removed from
     * both.
     */
    public final void removeCommand(Command command) {
        for (int i = 0; i < 2; i++) {
            if (softCommands[i] == command) {
                softCommands[i] = null;
            }
        }
        repaint();
    }

    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                // Wraps around: with three items, up from 0 goes to 2, and down from 2 goes back
                // to 0.
                selectedIndex = selectedIndex <= 0 ? itemCount - 1 : selectedIndex - 1;
                break;
            case -2:
            case KEY_NUM8:
                selectedIndex = selectedIndex >= itemCount - 1 ? 0 : selectedIndex + 1;
                break;
            case -5:
            case KEY_NUM5:
                // The listener reads selectedIndex itself to decide what the selection means.
                listener.commandAction(List.SELECT_COMMAND, this);
                break;
            case -6:
            case -7:
                // -6 maps to the left slot 0 and -7 to the right slot 1; a key whose slot is empty
                // does nothing.
                Command command = softCommands[keyCode == -6 ? 0 : 1];
                if (command != null) {
                    listener.commandAction(command, this);
                }
                break;
        }
        // Every key repaints, whether it was handled or not.
        repaint();
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // Each row gets 8 pixels of padding, and the highlight starts 4 pixels above the text,
        // which centres the text in it.
        int lineHeight = font.getHeight() + 8;
        g.setFont(font);
        midlet.paintBackground(g, width, height);
        g.setColor(0x000080);
        if (title != null) {
            g.drawString(title, width / 2, 10, Graphics.TOP | Graphics.HCENTER);
        }
        // Rows start one row below the title. With a 20-pixel font, lineHeight is 28, so the first
        // row is at y 48 and the next at 76.
        int y = 20 + lineHeight;
        for (int i = 0; i < itemCount; i++) {
            if (i == selectedIndex) {
                g.setColor(0x0000C8);
                g.fillRect(20, y - 4, width - 40, lineHeight);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
            g.drawString(items[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        g.setColor(0x000000);
        // Soft labels sit in the bottom corners, left-aligned and right-aligned, 6 pixels in from
        // the edges.
        if (softCommands[0] != null) {
            g.drawString(softCommands[0].getLabel(), 6, height - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softCommands[1] != null) {
            g.drawString(softCommands[1].getLabel(), width - 6, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
