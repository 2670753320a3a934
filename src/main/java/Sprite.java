import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of its SpriteFrames, one at a time.
 */
public final class Sprite {
    SpriteFrame[] animations;
    private SpriteFrame current;
    private int frame;
    /**
     * ms spent in the current frame.
     */
    private int time;
    /** Plays left of the current animation; -1 loops. */
    private int repeats;

    /**
     * loop true plays the first animation forever, false once.
     */
    public Sprite(SpriteFrame[] animations, boolean loop) {
        this.animations = animations;
        setAnimation(0, loop ? -1 : 1, false);
    }

    public Sprite(SpriteFrame animation, boolean loop) {
        this(new SpriteFrame[] { animation }, loop);
    }

    /**
     * Starts animation a from its first frame; it plays repeats times, -1 for ever. The third
     * argument is accepted for the callers' signature.
     */
    public void setAnimation(int a, int repeats, boolean unused) {
        // Each frame row is width, height, x offset, y offset and duration in ms.
        current = animations[a];
        this.repeats = repeats;
        frame = 0;
        time = 0;
    }

    public void setSequence(int a, int repeats, boolean flag) {
        setAnimation(a, repeats, flag);
    }

    /**
     * No range check; paint draws nothing for a frame out of range.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        time = 0;
    }

    public int getFrameCount() {
        return current.frames.length;
    }

    public boolean isFinished() {
        // -1 never reaches 0, so a looping animation never finishes.
        return repeats == 0 || current.frames.length == 0;
    }

    /**
     * Advances by the frame durations. After its last play the animation stays on its last frame.
     */
    public void update(int ms) {
        time += ms;
        // One large ms can advance several frames. A looping animation whose durations are all 0
        // would never leave this loop.
        while (!isFinished() && time >= current.frames[frame][4]) {
            time -= current.frames[frame][4];
            if (++frame == current.frames.length) {
                // With 3 frames and repeats 1, the end of frame 2 brings repeats to 0 and frame
                // back to 2, so the last frame stays. A loop's -1 fails the > 0 test and wraps to
                // frame 0.
                if (repeats > 0 && --repeats == 0) {
                    frame--;
                } else {
                    frame = 0;
                }
            }
        }
    }

    public void animate(int ms) {
        update(ms);
    }

    /**
     * Draws the current frame at its offset from (x, y): a blank placeholder of the frame's size.
     */
    public void paint(Graphics g, int x, int y) {
        if (frame < current.frames.length) {
            int[] f = current.frames[frame];
            g.setColor(0xffffff);
            // The -1 keeps the outline within the frame's size.
            g.drawRect(x + f[2], y + f[3], f[0] - 1, f[1] - 1);
        }
    }

    public void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    public int getHeight() {
        return current.frames.length == 0 ? 0 : current.frames[frame][1];
    }

    public Point[] getReferencePoints() {
        return current.points;
    }

    public Point[] getAnchors() {
        return getReferencePoints();
    }

    public Point getAnchor(int i) {
        return current.points[i];
    }
}
