/*
 * Checks the pieces the games rest on: sprite timing from loaded animations, Painter's wrapping
 * and scrolling, bet clamping, and BaseScreen's notice timers. host opens blackjack once and
 * leaves to the menu, so the MIDlet, fonts and a wallet of 1000 chips exist before any test. The
 * tests call these classes directly rather than through keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the games rest on: sprite timing, the text box, texts, bets and notices.
 */
public class RulesTest {
    @BeforeClass
    public static void host() {
        // The 1000 chips set here are the ceiling the bet test expects.
        Rig.open(0, 1000);
        Rig.key(Canvas.KEY_STAR);
    }

    @Test
    public void aSpritePlaysItsRepeatsAndALoopNeverEnds() throws IOException {
        // Played once, this animation is still running at 150 ms and done at 200 ms.
        Sprite deal = new Sprite(new SpriteFrame(65578, false), false);
        deal.update(150);
        assertFalse(deal.isFinished());
        deal.update(50);
        assertTrue(deal.isFinished());
        Sprite cursor = new Sprite(new SpriteFrame(65597, false), true);
        // The looping animation is not finished even after 6000 ms, while the empty id -1 counts
        // as finished at once.
        cursor.update(6000);
        assertFalse(cursor.isFinished());
        assertTrue(new Sprite(new SpriteFrame(-1, false), false).isFinished());
    }

    @Test(expected = IOException.class)
    public void aMissingAnimationFailsToLoad() throws IOException {
        // Loading id 1 must throw IOException from the resource read.
        new SpriteFrame(1, false);
    }

    @Test
    public void wrapBreaksAtSpacesWithinTheWidthAndAtLineBreaks() {
        TextRenderer font = Fonts.textFont;
        // A width one pixel over "one two" keeps those words together and moves "three" to its own
        // line, and the newline starts "four" either way.
        String[] lines = Painter.wrapText("one two three\nfour", font, font.stringWidth("one two") + 1);
        assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
    }

    @Test
    public void theTextBoxScrollsNoFurtherThanItsLastLine() {
        Painter box = new Painter();
        box.setStyle(1, 1, 0);
        box.setFonts(Fonts.menuFont, Fonts.menuFont, Fonts.menuFont);
        box.setText(0, 1, "a\nb\nc\nd", null, 0);
        box.setSize(100, 2 * Fonts.menuFont.getHeight() + 2);
        box.update(0);
        for (int i = 0; i < 5; i++) {
            box.handleInput(0, Canvas.DOWN);
        }
        assertEquals(2, box.top);
        for (int i = 0; i < 5; i++) {
            box.handleInput(0, Canvas.UP);
        }
        assertEquals(0, box.top);
    }

    @Test
    public void aBetStaysWithinTheTableMinimumAndTheChips() {
        BaseScreen.setBet(5000, true);
        // The bet is clamped to the 1000 chips above and to the minimum of 1 below.
        assertEquals(1000, BaseScreen.getBet(true));
        BaseScreen.setBet(0, true);
        assertEquals(1, BaseScreen.getBet(true));
    }

    @Test
    public void aNoticeGoesAfterItsTimeAndAHintStaysUntilHidden() {
        BaseScreen.showNotice(new String[] { "x" }, 100);
        // A 100 ms notice survives the first 50 ms tick and is gone after the second.
        BaseScreen.tick(50);
        assertEquals("x", Rig.notice());
        BaseScreen.tick(50);
        assertEquals("", Rig.notice());
        // A hint given time -1 outlasts a 10000 ms tick and stays until hideMessage clears it, so
        // later tests start with no message.
        BaseScreen.showHint(new String[] { "y" }, -1);
        BaseScreen.tick(10000);
        assertEquals("y", Rig.notice());
        BaseScreen.hideMessage(0, false);
    }
}
