/*
 * Exercises the three video-poker entries of the menu: deck makeup, replace marks, draws, the
 * double-up, the gamble run, the pay-table scroll limits and the debug card keys. The deal helper
 * opens entry 3 plus the mode with 1000 credits and fixes the bet at 5. It then stacks the deck so
 * the first five cards form the hand and the rest are the replacements. marked reads a pixel of a
 * painted 176 × 220 image, so it depends on the hold screen's layout around BaseScreen.centerX and
 * centerY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Video poker: mode 0 jokers wild, mode 1 the gamble run, mode 2 two draws; the double-up, the
 * pay table and the debug keys.
 */
public class PokerTest {
    /**
     * Rig.c never yields 0, since ranks start at 1, so 0 is free for the joker.
     */
    static final int JOKER = 0;

    /** Opens poker mode with 1000 credits and a bet of 5, and deals the cards given. */
    private static void deal(int mode, int... cards) {
        Rig.open(3 + mode, 1000);
        BaseScreen.setBet(5, true);
        Rig.deal(cards);
        // Key 5 deals the stacked hand at the stake of 5.
        Rig.press(5);
        Rig.wait(100);
    }

    private static int jokers() {
        int n = 0;
        // Counts over the whole deck, not only the cards dealt so far.
        for (int i = 0; i < BaseScreen.deckSize; i++) {
            n += BaseScreen.isJoker(BaseScreen.getCard(i)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void modeZeroShufflesTwoJokersIntoOneDeckAndTheOtherModesNone() {
        Rig.open(3, 1000);
        // With no cards, Rig.deal only waits for the shuffle, so the deck is built before it is
        // counted.
        Rig.deal();
        assertEquals(54, BaseScreen.deckSize);
        assertEquals(2, jokers());
        Rig.open(5, 1000);
        Rig.deal();
        assertEquals(52, BaseScreen.deckSize);
        assertEquals(0, jokers());
    }

    /** Whether the hold screen shows the replace mark above card k. */
    private static boolean marked(int k) {
        Image image = Image.createImage(176, 220);
        Rig.canvas.paint(image.getGraphics());
        int[] pixel = new int[1];
        // Card slots sit 15 pixels apart starting 37 left of centre; the sample is 7 pixels into
        // slot k and 11 above centre, and white there means the mark is shown.
        image.getRGB(pixel, 0, 1, BaseScreen.centerX - 37 + 15 * k + 7, BaseScreen.centerY - 11, 1, 1);
        return (pixel[0] & 0xffffff) == 0xffffff;
    }

    @Test
    public void aJokerIsWildAndHeldCardsStayThroughTheDraw() {
        deal(0, Rig.c(5, 3), Rig.c(5, 2), JOKER, Rig.c(9, 0), Rig.c(13, 1),
                Rig.c(2, 0), Rig.c(3, 1), Rig.c(4, 2), Rig.c(6, 3), Rig.c(9, 1));
        assertEquals(1000 - 5, Rig.chips());
        // With the pair and the joker, only the 9 and king come marked for replacement.
        assertTrue(!marked(0) && !marked(1) && !marked(2) && marked(3) && marked(4));
        Rig.press(2, 2, 2, 3, 5);
        Rig.wait(3500);
        // The key sequence ends with 5 to draw, and the result pays 35, seven times the stake of
        // 5.
        assertEquals("You win 35! Double up?", Rig.notice());
        // Key 4 declines the double-up and banks the 35.
        Rig.press(4);
        assertEquals(1000 - 5 + 35, Rig.chips());
        // Key 5 deals a new hand and takes the stake of 5 again.
        Rig.press(5);
        Rig.wait(300);
        Rig.press(5);
        assertEquals(1000 - 5 + 35 - 5, Rig.chips());
    }

    @Test
    public void theBetMenuChangesTheStake() {
        Rig.open(3, 1000);
        BaseScreen.setBet(5, true);
        Rig.wait(200);
        // Keys 4, 4 and 3 in the bet menu leave a stake of 16, charged when key 5 deals.
        Rig.press(4, 4, 3, 5, 5);
        assertEquals(1000 - 16, Rig.chips());
    }

    @Test
    public void doubleUpOnTheRightColourDoublesTheWin() {
        deal(0, Rig.c(5, 3), Rig.c(5, 2), Rig.c(5, 0), Rig.c(9, 0), Rig.c(13, 1),
                Rig.c(2, 0), Rig.c(3, 1), Rig.c(4, 2), Rig.c(6, 3), Rig.c(8, 1), Rig.c(7, 2));
        // Three fives with no joker pay 10, twice the stake.
        Rig.press(5);
        Rig.wait(3500);
        assertEquals("You win 10! Double up?", Rig.notice());
        // Key 3 accepts the double-up; key 1 names the colour that wins here, doubling 10 to 20.
        Rig.press(3);
        assertEquals("Red or black?", Rig.notice());
        Rig.press(1);
        assertEquals("You win 20! Double up?", Rig.notice());
        // A second double-up answered with key 2 loses and takes the whole win, so only the stake
        // of 5 is gone.
        Rig.press(3, 2);
        Rig.wait(2500);
        assertEquals(1000 - 5, Rig.chips());
    }

    @Test
    public void theGambleRunMultipliesEachWinUpToEightAndPaysTheTotal() {
        deal(1, Rig.c(11, 3), Rig.c(11, 2), Rig.c(3, 0), Rig.c(6, 1), Rig.c(9, 3),
                Rig.c(2, 0), Rig.c(3, 1), Rig.c(2, 1), Rig.c(4, 1), Rig.c(8, 3));
        for (int hand = 1; hand <= 4; hand++) {
            if (hand > 1) {
                // Each hand of the run gets the same stacked cards, with a pair of jacks.
                Rig.deal(Rig.c(11, 3), Rig.c(11, 2), Rig.c(3, 0), Rig.c(6, 1), Rig.c(9, 3),
                        Rig.c(2, 0), Rig.c(3, 1), Rig.c(2, 1), Rig.c(4, 1), Rig.c(8, 3));
                Rig.wait(200);
            }
            Rig.press(5);
            Rig.wait(3500);
        }
        // Wins stay in the run instead of being paid, so the credits show only the stake taken.
        assertEquals(1000 - 5, Rig.chips());
        assertEquals(20, Rig.label(4));
        Rig.press(4);
        // The total of 75 matches four wins of 5 at multipliers 1, 2, 4 and 8: 5 + 10 + 20 + 40.
        assertEquals(1000 - 5 + 75, Rig.chips());
    }

    @Test
    public void modeTwoDrawsTwice() {
        // Mode 2 needs replacements for two draws, so ten cards follow the hand.
        deal(2, Rig.c(2, 3), Rig.c(5, 2), Rig.c(8, 0), Rig.c(10, 1), Rig.c(13, 3),
                Rig.c(1, 0), Rig.c(1, 1), Rig.c(3, 3), Rig.c(7, 2), Rig.c(9, 0),
                Rig.c(2, 0), Rig.c(3, 1), Rig.c(1, 2), Rig.c(4, 3), Rig.c(6, 1));
        Rig.press(5);
        Rig.wait(200);
        // The second key 5 makes the second draw, and only then does the hand pay.
        Rig.press(5);
        Rig.wait(3500);
        assertEquals("You win 10! Double up?", Rig.notice());
    }

    @Test
    public void thePayTableScrollsWithinItsLength() {
        Rig.open(3, 1000);
        Rig.key(Canvas.KEY_NUM0);
        int panelHeight = BaseScreen.panelHeight;
        // A panel of 60 pixels for this one paint makes the table overflow, so maxScroll becomes
        // positive. Restoring it right after keeps later paints at the normal size.
        BaseScreen.panelHeight = 60;
        Rig.canvas.paint(Image.createImage(176, 220).getGraphics());
        BaseScreen.panelHeight = panelHeight;
        assertTrue(BaseScreen.maxScroll > 0);
        // Thirty DOWN presses are more than the table needs, so the offset must stop at maxScroll.
        for (int i = 0; i < 30; i++) {
            Rig.key(Rig.canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals(BaseScreen.maxScroll, BaseScreen.scrollOffset);
        Rig.key(Rig.canvas.getKeyCode(Canvas.UP));
        assertTrue(BaseScreen.scrollOffset < BaseScreen.maxScroll);
    }

    @Test
    public void outOfCreditsLeavesToTheMenu() {
        Rig.open(3, 0);
        Rig.wait(100);
        // With no credits, poker leaves to the menu within 100 ms.
        assertEquals(MainCanvas.MENU, Rig.canvas.scene);
    }

    @Test
    public void debugKeysChangeTheCursorCardOnlyInDebugMode() {
        deal(0, Rig.c(2, 3), Rig.c(5, 2), Rig.c(8, 0), Rig.c(10, 1), Rig.c(13, 3));
        Rig.press(6);
        // Outside debug mode, key 6 leaves the cursor card as dealt.
        assertEquals(Rig.c(2, 3), BaseScreen.getCard(0));
        BaseScreen.debugMode = true;
        try {
            Rig.press(6);
            // In debug mode, key 6 raises the rank of the cursor card from 2 to 3, keeping suit 3.
            assertEquals(Rig.c(3, 3), BaseScreen.getCard(0));
            Rig.press(7, 8, 9);
            // Keys 7, 8 and 9 change only the suit, ending at suit 0.
            assertEquals(Rig.c(3, 0), BaseScreen.getCard(0));
        } finally {
            // Turning debug mode off in finally keeps later tests, such as the menu check in
            // StartTest, from seeing it on.
            BaseScreen.debugMode = false;
        }
    }
}
