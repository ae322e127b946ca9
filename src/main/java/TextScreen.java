/*
 * Shows scrollable text with soft-key labels and sends its commands to a listener. setText stores
 * the text and clears lines; the next paint wraps the text to the screen width and works out how
 * many lines fit. keyPressed then scrolls within those counts. backCommand is always Back, while
 * okCommand is set by the caller and may stay null, in which case no left label is drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full screen text page: the title and the text wrapped to the screen, keeping line breaks. Up/2
 * and down/8 scroll a line at a time; -6 sends okCommand and -7 backCommand.
 */
public final class TextScreen extends Canvas {

    Command okCommand;
    Command backCommand = new Command("Back", Command.BACK, 1);
    private final MainClass midlet;
    private final CommandListener listener;
    private String title;
    private String text;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // The wrapped lines, rebuilt by paint after setText; topLine is the first one shown.
    Vector lines;
    int topLine;
    /**
     * Set by paint and 0 until the first paint; the down key uses it to stop at the last page.
     */
    int visibleLines;

    public TextScreen(MainClass midlet, String text, CommandListener listener) {
        this.midlet = midlet;
        this.listener = listener;
        setFullScreenMode(true);
        setText(text);
    }

    public final void setTitle(String title) {
        this.title = title;
        repaint();
    }

    public final void setText(String text) {
        this.text = text;
        // Dropping the lines makes the next paint wrap the text again, and topLine goes back to
        // the first line.
        lines = null;
        topLine = 0;
        repaint();
    }

    /**
     * Splits the text at each newline, then fills lines word by word up to maxWidth. For "ab
     * cd\nef", where "ab cd" is too wide, the result is "ab", "cd", "ef".
     */
    private Vector wrap(String text, int maxWidth) {
        Vector result = new Vector();
        int start = 0;
        // Uses <= so that a trailing newline, or an empty text, still yields one empty last line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = null;
            int wordStart = start;
            while (wordStart <= end) {
                int wordEnd = text.indexOf(' ', wordStart);
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(wordStart, wordEnd);
                String candidate = line == null ? word : line + " " + word;
                // A word is never split: a single word wider than maxWidth gets a line to itself.
                // Consecutive spaces produce empty words, which keep their spacing.
                if (line != null && font.stringWidth(candidate) > maxWidth) {
                    result.addElement(line);
                    line = word;
                } else {
                    line = candidate;
                }
                wordStart = wordEnd + 1;
            }
            result.addElement(line);
            start = end + 1;
        }
        return result;
    }

    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                if (topLine > 0) {
                    topLine--;
                }
                break;
            case -2:
            case KEY_NUM8:
                // Stops once the last line is at the bottom: with 40 lines and 18 visible, topLine
                // goes no higher than 22.
                if (lines != null && topLine < lines.size() - visibleLines) {
                    topLine++;
                }
                break;
            case -6:
                listener.commandAction(okCommand, this);
                break;
            case -7:
                listener.commandAction(backCommand, this);
                break;
        }
        repaint();
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int lineHeight = font.getHeight();
        int top = lineHeight + 10;
        g.setFont(font);
        midlet.paintBackground(g, width, height);
        g.setColor(0x000080);
        if (title != null) {
            g.drawString(title, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (lines == null) {
            // Wrapped here because the width is known once the canvas paints; leaves a 6-pixel
            // margin on each side.
            lines = wrap(text, width - 12);
        }
        // Leaves room for the title row above and the soft-label row below. For a height of 320
        // and a 15-pixel font, top is 25 and (320-25-15-6)/15 gives 18 lines.
        visibleLines = (height - top - lineHeight - 6) / lineHeight;
        g.setColor(0x000000);
        for (int i = 0; i < visibleLines && topLine + i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(topLine + i), 6, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (okCommand != null) {
            g.drawString(okCommand.getLabel(), 6, height - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawString(backCommand.getLabel(), width - 6, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
