import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one lcdui font and colour. Anchors are MIDP's Graphics anchors.
 */
public final class TextRenderer {
    private final Font font;
    private final int color;

    /**
     * The third argument is accepted for the callers' signature; every caller passes -1.
     */
    public TextRenderer(Font font, int color, int unused) {
        this.font = font;
        this.color = color;
    }

    /**
     * Font and colour are set on every call because the Graphics is shared with other drawing.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawChar(c, x, y, anchor);
    }

    /**
     * Text is measured with the same font it is drawn with, so widths match drawString.
     */
    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
