/*
 * Builds six TextRenderers once, when the class loads, over small or medium system fonts, each
 * with its own colour. The screens draw their text through these shared instances.
 */
import javax.microedition.lcdui.Font;

/**
 * The text styles the screens draw with.
 */
public final class Fonts {
    public static TextRenderer mainFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, -1);
    public static TextRenderer menuFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, -1);
    public static TextRenderer iconFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffcc00, -1);
    /**
     * labelFont's height also fixes where BaseScreen's action bar starts, read in BaseScreen's
     * static initialiser.
     */
    public static TextRenderer labelFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffff99, -1);
    public static TextRenderer valueFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, -1);
    public static TextRenderer textFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, -1);
}
