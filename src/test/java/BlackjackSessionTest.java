/*
 * Drives blackjack session modes 1 and 2 through Rig and checks entry fees, per-round stakes,
 * notices and the prize paid into the chips. Each test starts with Rig.open, which goes back to
 * the menu and sets the wallet, so each one begins from a known chip count. Rig.deal stacks the
 * deck after the game's shuffle. Every key press is followed by frames of waiting so the timed
 * deal and settlement finish before anything is asserted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Blackjack modes 1 (ten rounds at a fixed stake) and 2 (double or nothing): an entry fee from
 * the chips, a session bankroll, and a prize paid into the chips.
 */
public class BlackjackSessionTest {
    /** Plays a round the player wins with a blackjack and waits for its settlement. */
    private static void blackjackRound() {
        // Dealing alternates player and dealer, so the player gets the ace and king and the dealer
        // nine and seven; Rig.c packs the suit above the four rank bits.
        Rig.deal(Rig.c(1, 3), Rig.c(9, 2), Rig.c(13, 3), Rig.c(7, 0));
        // Two seconds of 50 ms frames lets the deal and its settlement finish before the caller
        // goes on.
        Rig.wait(2000);
    }

    @Test
    public void tenRoundsPayThePrizeIntoTheChips() {
        Rig.open(1, 1000);
        Rig.wait(200);
        assertEquals("Round 1", Rig.notice());
        // Mode 1 takes its entry fee of 100 from the chips as soon as the session opens.
        assertEquals(1000 - 100, Rig.chips());
        for (int round = 1; round <= 10; round++) {
            if (round > 1) {
                // Key 5 starts each later round; the first round begins without it.
                Rig.press(5);
            }
            blackjackRound();
            // The stake stays at 50 in every round of mode 1, win or lose.
            assertEquals(50, BaseScreen.getBet(true));
        }
        Rig.wait(3000);
        // After the tenth round the session ends and the prize goes into the chips: 900 + 500 =
        // 1400.
        assertEquals("Won 500", Rig.notice());
        assertEquals(900 + 500, Rig.chips());
        Rig.press(1);
        assertEquals(MainCanvas.MENU, Rig.canvas.scene);
    }

    @Test
    public void aSpentBankrollEndsTheSessionAndPlayAgainPaysTheFeeAgain() {
        Rig.open(1, 1000);
        for (int round = 1; round <= 2; round++) {
            if (round > 1) {
                Rig.press(5);
            }
            // Player 10 + 7 = 17 against dealer 10 + 9 = 19; key 3 stands and the dealer wins.
            Rig.deal(Rig.c(10, 3), Rig.c(10, 2), Rig.c(7, 3), Rig.c(9, 0));
            Rig.wait(2000);
            Rig.press(3);
            Rig.wait(2000);
            assertEquals("Dealer wins", Rig.notice());
        }
        Rig.wait(3000);
        // Two lost rounds spend the bankroll, so the session ends with no prize and the chips stay
        // at 900.
        assertEquals(900, Rig.chips());
        // Key 2 plays again and charges the fee a second time, 900 - 100 = 800, and the canvas
        // stays on scene 1 rather than the menu.
        Rig.press(2);
        Rig.wait(200);
        assertEquals(800, Rig.chips());
        assertEquals(1, Rig.canvas.scene);
    }

    @Test
    public void doubleOrNothingDoublesTheStakeAndATieWins() {
        Rig.open(2, 1000);
        // Player 10 + 8 ties the dealer's 10 + 8; mode 2 takes a 50 fee and starts the stake at
        // 10.
        Rig.deal(Rig.c(10, 3), Rig.c(10, 2), Rig.c(8, 3), Rig.c(8, 0));
        Rig.wait(2000);
        assertEquals(1000 - 50, Rig.chips());
        assertEquals(10, BaseScreen.getBet(true));
        Rig.press(3);
        Rig.wait(2000);
        // In this mode the tie counts as a win worth the stake of 10.
        assertEquals("You win! Won 10", Rig.notice());
        Rig.press(5);
        Rig.deal(Rig.c(10, 3), Rig.c(10, 2), Rig.c(7, 3), Rig.c(9, 0));
        Rig.wait(2000);
        // After that win the stake doubles from 10 to 20.
        assertEquals(20, BaseScreen.getBet(true));
        Rig.press(3);
        Rig.wait(2000);
        // The loss costs a life, not the session, and the retry below keeps the stake at 20.
        assertEquals("You lose. Lives left: 2", Rig.notice());
        Rig.deal(Rig.c(10, 3), Rig.c(10, 2), Rig.c(7, 3), Rig.c(9, 0));
        Rig.wait(2000);
        assertEquals(20, BaseScreen.getBet(true));
        assertEquals(14, Rig.label(4));
        Rig.press(4);
        // Key 4 cashes out the current stake into the chips: 950 + 20 = 970.
        assertEquals(950 + 20, Rig.chips());
        Rig.press(1);
        assertEquals(MainCanvas.MENU, Rig.canvas.scene);
    }

    @Test
    public void sevenWinsPayThePrize() {
        Rig.open(2, 1000);
        for (int round = 1; round <= 7; round++) {
            if (round > 1) {
                Rig.press(5);
            }
            blackjackRound();
        }
        // Seven straight blackjacks starting from 10 give 640 on the seventh round, 10 doubled six
        // times.
        assertEquals(640, BaseScreen.getBet(true));
        Rig.wait(3000);
        // The seventh win ends the session and pays 1280, twice that last stake, on top of the 950
        // left after the fee.
        assertEquals(950 + 1280, Rig.chips());
    }
}
