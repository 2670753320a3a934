import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: wraps its text to its width and shows the lines that fit, scrolled with up and
 * down.
 */
public final class Painter {
    private boolean frame;
    private int margin;
    private boolean fill;
    private int alignment;
    private TextRenderer[] fonts = new TextRenderer[3];
    private int fontIndex;
    private TextRenderer font;
    private String text = "";
    private int width;
    private int height;
    /** The wrapped text; null until layout runs. */
    private String[] lines;
    /**
     * Index of the first line shown.
     */
    int top;

    /**
     * Nonzero frame draws a border, margin is the inner space in pixels, nonzero fill paints
     * the box.
     */
    public void setStyle(int frame, int margin, int fill) {
        this.frame = frame != 0;
        this.margin = margin;
        this.fill = fill != 0;
    }

    /**
     * Graphics.LEFT (4) aligns lines left; any other value centres them.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setFonts(TextRenderer a, TextRenderer b, TextRenderer c) {
        fonts[0] = a;
        fonts[1] = b;
        fonts[2] = c;
        // null makes the next update wrap the text again.
        lines = null;
    }

    /**
     * Shows text in fonts[fontIndex], with its placeholders filled from params when given. The
     * first and last arguments are accepted for the callers' signature.
     */
    public void setText(int unused, int fontIndex, String text, String[] params, int unused2) {
        this.fontIndex = fontIndex;
        // Without params, the text is used as it is.
        this.text = params == null ? text : Platform.format(text, params);
        lines = null;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        lines = null;
    }

    public void layout() {
        font = fonts[fontIndex];
        // Leaves the margin on both sides plus 2 px each side; width 100 with margin 4 wraps at
        // 88.
        lines = wrapText(text, font, width - 2 * margin - 4);
        // A new layout scrolls back to the top.
        top = 0;
    }

    /**
     * Lays out text changed since the last layout.
     */
    public void update(int ms) {
        if (lines == null) {
            layout();
        }
    }

    public void paint(Graphics g, int x, int y) {
        if (fill) {
            g.setColor(0x202040);
            g.fillRect(x, y, width, height);
        }
        if (frame) {
            g.setColor(0xffffff);
            g.drawRect(x, y, width - 1, height - 1);
        }
        // Before the first update, only the box is drawn.
        if (lines == null) {
            return;
        }
        int lineHeight = font.getHeight();
        int textX = alignment == Graphics.LEFT ? x + margin + 2 : x + width / 2;
        int anchor = alignment == Graphics.LEFT ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER;
        // Only whole lines are drawn: height 60, margin 4 and 13 px lines fit 52 / 13 = 4 lines.
        for (int i = top; i < lines.length && (i - top + 1) * lineHeight <= height - 2 * margin; i++) {
            font.drawString(g, lines[i], textX, y + margin + 1 + (i - top) * lineHeight, anchor);
        }
    }

    /**
     * Scrolls a line up or down on the up and down game actions.
     */
    public void handleInput(int code, int param) {
        if (lines == null) {
            return;
        }
        // The same count paint uses, so scrolling stops once the last line shows.
        int visible = (height - 2 * margin) / font.getHeight();
        if (param == Canvas.UP && top > 0) {
            top--;
        } else if (param == Canvas.DOWN && top + visible < lines.length) {
            top++;
        }
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at line breaks.
     */
    public static String[] wrapText(String text, TextRenderer font, int width) {
        Vector out = new Vector();
        int start = 0;
        // The <= makes empty text give one empty line and a trailing newline give a final empty
        // line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int i = start;
            while (i < end) {
                int space = text.indexOf(' ', i);
                // A space past the line break doesn't count; the word ends at the break.
                int wordEnd = space < 0 || space > end ? end : space;
                String word = text.substring(i, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                // The first word on a line is always taken, so a word wider than the box overflows
                // instead of being split.
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                i = wordEnd + 1;
            }
            out.addElement(line);
            start = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /**
     * Paints the rectangle in color. The last two arguments are accepted for the caller's
     * signature.
     */
    public static void fillBackground(Graphics g, int x, int y, int w, int h, int color, int unused, int unused2) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
}
