import java.io.IOException;

/**
 * One animation, read from /sprites/id.txt: whitespace-separated integers, first the frame
 * count and per frame "width height x y ms" (size, offset from the drawing point, duration),
 * then the point count and per point "x y". The art itself is missing: each frame is drawn as
 * a blank placeholder of its size. Id -1 is an empty animation.
 */
public final class SpriteFrame {
    /** Per frame: width, height, x offset, y offset, duration in ms. */
    int[][] frames = new int[0][];
    Point[] points = new Point[0];

    /**
     * The second argument is accepted for the callers' signature; every caller passes false.
     */
    public SpriteFrame(int id, boolean unused) throws IOException {
        // Id -1 keeps the empty arrays set above and reads no resource.
        if (id == -1) {
            return;
        }
        String data = Platform.readResource("/sprites/" + id + ".txt");
        int[] pos = { 0 };
        // The frame count comes first, then exactly five integers per frame, in the order width,
        // height, x, y, ms.
        frames = new int[nextInt(data, pos)][5];
        for (int f = 0; f < frames.length; f++) {
            for (int i = 0; i < 5; i++) {
                frames[f][i] = nextInt(data, pos);
            }
        }
        points = new Point[nextInt(data, pos)];
        for (int p = 0; p < points.length; p++) {
            points[p] = new Point(nextInt(data, pos), nextInt(data, pos));
        }
    }

    private static int nextInt(String data, int[] pos) {
        int i = pos[0];
        // Any character at or below space counts as a separator. Data that ends before the
        // expected count of numbers throws from charAt.
        while (data.charAt(i) <= ' ') {
            i++;
        }
        int start = i;
        while (i < data.length() && data.charAt(i) > ' ') {
            i++;
        }
        // The cursor lives in a one-element array so successive calls continue where the last one
        // stopped.
        pos[0] = i;
        return Integer.parseInt(data.substring(start, i));
    }
}
