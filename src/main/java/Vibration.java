/**
 * Vibrates the phone through the host's Display.
 */
public final class Vibration {
    /**
     * The duration goes straight to MIDP's Display.vibrate, where 0 stops vibration.
     */
    public static void vibrate(int ms) {
        Platform.display.vibrate(ms);
    }
}
