/*
 * Checks that the MIDlet's six-entry menu opens blackjack on a 176-pixel-wide screen, that the
 * star key leads back to the menu, and that leaving a table restores the minimum bet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The MIDlet's menu opens each screen and the back key returns to it.
 */
public class StartTest {
    @Test
    public void theMenuOpensAGameAndTheBackKeyReturns() {
        Rig.open(0, 1000);
        assertEquals(6, Rig.midlet.menu.size());
        assertFalse(BaseScreen.debugMode);
        assertEquals(176, Platform.getWidth());
        assertEquals(MainCanvas.BLACKJACK, Rig.canvas.scene);
        Rig.wait(200);
        assertEquals(21, Rig.label(5));
        Rig.key(Canvas.KEY_STAR);
        assertEquals(MainCanvas.MENU, Rig.canvas.scene);
        // Key 5's label differs between the menu, 30, and the blackjack bet selector, 21.
        assertEquals(30, Rig.label(5));
    }

    @Test
    public void leavingATableRestoresTheDefaultMinimumAndTheChipsLine() {
        Rig.open(1, 1000);
        Rig.wait(200);
        // Mode 1 raises the minimum bet to 50; back at the menu it is 1 again, so a bet of 1
        // holds.
        assertEquals(50, BaseScreen.minimumBet);
        Rig.key(Canvas.KEY_STAR);
        assertEquals(1, BaseScreen.minimumBet);
        BaseScreen.setBet(1, true);
        assertEquals(1, BaseScreen.getBet(true));
    }
}
