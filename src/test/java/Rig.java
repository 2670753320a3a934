import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

/**
 * Runs the real MIDlet headless and plays it through its menu and canvas, 50 ms a frame.
 */
class Rig {
    static CasinoMIDlet midlet;
    static MainCanvas canvas;

    /** Back to the menu with a wallet of chips, then chooses game 0-5 there. */
    static void open(int game, int chips) {
        // One headless host and MIDlet are started once and shared by every test.
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[0]);
            midlet = new CasinoMIDlet();
            midlet.startApp();
            canvas = midlet.canvas;
            canvas.running = false;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        if (canvas.scene != MainCanvas.MENU) {
            // The star key returns to the menu.
            key(Canvas.KEY_STAR);
        }
        // Adding the difference sets the wallet to exactly chips, whether higher or lower.
        BaseScreen.addChips(chips - BaseScreen.getChips(true), true);
        midlet.menu.setSelectedIndex(game, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
    }

    static void key(int code) {
        canvas.keyPressed(code);
        // Every key is followed by one 50 ms frame.
        canvas.frame(50);
    }

    /** Number keys, each followed by a short wait. */
    static void press(int... keys) {
        for (int k : keys) {
            // press(k) sends KEY_NUM0 + k, so the keys run 0 to 9.
            key(Canvas.KEY_NUM0 + k);
            wait(100);
        }
    }

    static void wait(int ms) {
        // Waits round up to whole frames: wait(120) runs three.
        for (int t = 0; t < ms; t += 50) {
            canvas.frame(50);
        }
    }

    /** Plays on until the game shuffles, then stacks the deck from its top by swapping. */
    static void deal(int... cards) {
        // -1 marks that no shuffle has happened yet. The game sets drawIndex again when it
        // shuffles.
        BaseScreen.drawIndex = -1;
        for (int i = 0; BaseScreen.drawIndex < 0; i++) {
            // The wait gives up after about 200 frames, roughly ten seconds.
            if (i > 200) {
                throw new AssertionError("no shuffle");
            }
            canvas.frame(50);
        }
        for (int i = 0; i < cards.length; i++) {
            int j = i;
            // The search starts at i so cards already placed stay. The card must be in the deck.
            while (BaseScreen.getCard(j) != cards[i]) {
                j++;
            }
            BaseScreen.swapCards(i, j);
        }
    }

    /** rank 1-13 (ace 1) of suit 0-3. */
    static int c(int rank, int suit) {
        // The suit goes in bits 4 and up, the rank in the low four bits: c(13, 3) = 48 | 13 = 61.
        return suit << 4 | rank;
    }

    static int chips() {
        return BaseScreen.getChips(true);
    }

    static int label(int key) {
        // Labels are indexed from key 1.
        return BaseScreen.actionLabels[key - 1];
    }

    /** The notice on show, its lines joined by spaces; "" for none. */
    static String notice() {
        String[] lines = BaseScreen.messageLines;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            sb.append(i > 0 ? " " : "").append(lines[i]);
        }
        return sb.toString();
    }
}
