import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The phone as the screens see it: canvas size, the text table, sounds and the pending key.
 */
public final class Platform {
    /** Canvas size, set by the canvas before any screen class loads. */
    static int width;
    static int height;
    /**
     * Set by the MIDlet before the canvas is built.
     */
    static Display display;
    /** The last key the canvas received and has not yet handed to BaseScreen, 0 for none. */
    static int pendingKey;
    /**
     * Filled once, on the first getText.
     */
    private static Hashtable texts;
    private static Player player;

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static int getScreenWidth() {
        return getWidth();
    }

    public static int getScreenHeight() {
        return getHeight();
    }

    /**
     * Reads a resource of this suite as UTF-8 text.
     */
    static String readResource(String name) throws IOException {
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        // Decodes the resource as UTF-8, one char at a time.
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            sb.append((char) c);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Text id from /texts.txt, where each line is "id=text" and '|' breaks a line.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            // If the file can't be read, the table stays empty and isn't read again; every id then
            // gives "".
            try {
                String all = readResource("/texts.txt");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    int eq = line.indexOf('=');
                    // Lines with no '=' or starting with '=' are skipped. The part before '=' must
                    // be a decimal number, or Integer.valueOf throws, and only IOException is
                    // caught.
                    if (eq > 0) {
                        // '|' becomes a newline, which wrapText breaks on.
                        texts.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1).replace('|', '\n'));
                    }
                    start = end + 1;
                }
            } catch (IOException e) {
            }
        }
        String text = (String) texts.get(new Integer(id));
        // An unknown id gives "", never null.
        return text == null ? "" : text;
    }

    /**
     * Replaces {0}, {1}, ... with the params in order.
     */
    public static String format(String text, String[] params) {
        StringBuffer sb = new StringBuffer(text);
        for (int i = 0; i < params.length; i++) {
            String key = "{" + i + "}";
            // Only the first occurrence of each placeholder is replaced, in order:
            // format("{0}+{0}", {"a"}) gives "a+{0}". A param that contains a later placeholder
            // gets that placeholder filled too.
            int at = sb.toString().indexOf(key);
            if (at >= 0) {
                sb.delete(at, at + key.length()).insert(at, params[i]);
            }
        }
        return sb.toString();
    }

    public static String formatText(String text, String[] params) {
        return format(text, params);
    }

    /**
     * Plays /sounds/id.wav, ending the sound before it. A host without audio plays nothing.
     */
    public static void playSound(int id) {
        // Only one sound at a time; the previous one ends even if the new one fails.
        endSession();
        try {
            player = Manager.createPlayer(Platform.class.getResourceAsStream("/sounds/" + id + ".wav"), "audio/x-wav");
            player.start();
        } catch (Exception e) {
            // A missing file or any player error leaves no sound playing.
            player = null;
        }
    }

    /**
     * Ends the hand's sound.
     */
    public static void endSession() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Drops a key pressed but not yet handed to the screen.
     */
    public static void resetKeys() {
        pendingKey = 0;
    }
}
