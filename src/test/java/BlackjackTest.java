/*
 * Plays mode-0 blackjack hands on a stacked deck and checks chip totals, notices, action labels
 * and the draw position. It covers blackjack, hit and stand, push, split, double, insurance, five
 * cards, help and an empty wallet. Most tests start with betEleven, so each payout below is worked
 * from a stake of 11 against 1000 chips. Keys are pressed as numbers: 5 deals or hits, 3 stands, 1
 * splits, 2 doubles or takes insurance, 4 opens the bet selector.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Blackjack, mode 0: the selector's bet is staked, cards are dealt player, dealer, player,
 * dealer, and the settlement pays into the chips.
 */
public class BlackjackTest {
    /**
     * Suit numbers for Rig.c, which puts the suit above the four rank bits.
     */
    static final int SPADES = 3, HEARTS = 2, CLUBS = 0, DIAMONDS = 1;

    /** Opens blackjack with 1000 chips and bets 1 + 10 = 11 with the selector. */
    private static void betEleven() {
        Rig.open(0, 1000);
        Rig.wait(200);
        // While the selector is open key 5 shows this label; keys 4 and 5 add 10 to the opening
        // bet of 1 and deal.
        assertEquals(21, Rig.label(5));
        Rig.press(4, 5);
    }

    @Test
    public void blackjackPaysThreeToTwoRoundingUpAndDealRebetsTheStake() {
        betEleven();
        // Player ace and king, dealer nine and seven.
        Rig.deal(Rig.c(1, SPADES), Rig.c(9, HEARTS), Rig.c(13, SPADES), Rig.c(7, CLUBS));
        Rig.wait(2000);
        // Blackjack pays 3:2 rounded up, 11 × 1.5 = 16.5 becoming 17, and the stake comes back:
        // 1000 - 11 + 11 + 17 = 1017.
        assertEquals(1000 - 11 + 11 + 17, Rig.chips());
        assertEquals("Blackjack! Won 17", Rig.notice());
        // Key 5 after a settlement deals again at the same stake of 11.
        Rig.press(5);
        // Player 10 + 6 = 16 hits the fifth card, a 10, and busts at 26, so the stake is not
        // returned.
        Rig.deal(Rig.c(10, SPADES), Rig.c(10, HEARTS), Rig.c(6, SPADES), Rig.c(9, CLUBS), Rig.c(10, DIAMONDS));
        Rig.wait(2000);
        assertEquals(1017 - 11, Rig.chips());
        Rig.press(5);
        Rig.wait(2000);
        assertEquals("Bust!", Rig.notice());
        assertEquals(1017 - 11, Rig.chips());
    }

    @Test
    public void hitStandAndTheDealerDrawsToSeventeen() {
        betEleven();
        // The player's 10 + 5 takes the 3 for 18; the dealer's 2 + 4 draws the 5 and 6 to reach 17
        // and stops, leaving the 9 undrawn, so drawIndex ends at 7.
        Rig.deal(Rig.c(10, SPADES), Rig.c(2, HEARTS), Rig.c(5, SPADES), Rig.c(4, CLUBS),
                Rig.c(3, DIAMONDS), Rig.c(5, CLUBS), Rig.c(6, CLUBS), Rig.c(9, CLUBS));
        Rig.wait(2000);
        assertEquals(6, Rig.label(5));
        Rig.press(5);
        Rig.wait(2000);
        Rig.press(3);
        Rig.wait(2000);
        assertEquals(7, BaseScreen.drawIndex);
        // 18 beats 17 and pays even money: 1000 - 11 + 22 = 1011.
        assertEquals(1000 + 11, Rig.chips());
        assertEquals("You win! Won 11", Rig.notice());
    }

    @Test
    public void pushReturnsTheStakeAndBetOpensTheSelector() {
        betEleven();
        // 17 against 17 is a push and the stake of 11 comes back.
        Rig.deal(Rig.c(10, SPADES), Rig.c(10, HEARTS), Rig.c(7, SPADES), Rig.c(7, CLUBS));
        Rig.wait(2000);
        Rig.press(3);
        Rig.wait(3000);
        assertEquals("Push", Rig.notice());
        assertEquals(1000, Rig.chips());
        // Key 4 reopens the selector; keys 2 and 5 there leave a stake of 10, as the final loss of
        // 10 shows.
        Rig.press(4);
        Rig.wait(200);
        assertEquals(21, Rig.label(5));
        Rig.press(2, 5);
        Rig.deal(Rig.c(10, SPADES), Rig.c(10, HEARTS), Rig.c(7, SPADES), Rig.c(10, CLUBS));
        Rig.wait(2000);
        Rig.press(3);
        Rig.wait(3000);
        assertEquals("Dealer wins", Rig.notice());
        assertEquals(1000 - 10, Rig.chips());
    }

    @Test
    public void splitPlaysTwoHandsEachWithItsStake() {
        betEleven();
        // A pair of eights against the dealer's 10 + 7; the king and queen go one to each split
        // hand, making two 18s.
        Rig.deal(Rig.c(8, SPADES), Rig.c(10, HEARTS), Rig.c(8, DIAMONDS), Rig.c(7, CLUBS),
                Rig.c(13, CLUBS), Rig.c(12, CLUBS));
        Rig.wait(2000);
        assertEquals(4, Rig.label(1));
        Rig.press(1);
        Rig.wait(2000);
        // Splitting charges a second stake of 11, so 22 is out.
        assertEquals(1000 - 22, Rig.chips());
        Rig.press(3);
        Rig.wait(2000);
        Rig.press(3);
        Rig.wait(4000);
        // Key 3 stands on each hand in turn, and both 18s beat 17, so each stake comes back
        // doubled: 1000 - 22 + 44.
        assertEquals(1000 + 22, Rig.chips());
    }

    @Test
    public void doubleChargesTheStakeAgainAndEndsAfterOneCard() {
        betEleven();
        // Player 6 + 5 = 11 doubles to a stake of 22 and gets one card, the 10, for 21 against the
        // dealer's 17.
        Rig.deal(Rig.c(6, SPADES), Rig.c(10, HEARTS), Rig.c(5, SPADES), Rig.c(7, CLUBS), Rig.c(10, CLUBS));
        Rig.wait(2000);
        assertEquals(5, Rig.label(2));
        Rig.press(2);
        Rig.wait(4000);
        assertEquals(1000 + 22, Rig.chips());
    }

    @Test
    public void insuranceAgainstAnAcePaysTwiceTheSideBetOnADealerBlackjack() {
        betEleven();
        // The dealer's face-up card, the second dealt, is an ace, so the game offers insurance.
        Rig.deal(Rig.c(10, SPADES), Rig.c(1, HEARTS), Rig.c(9, SPADES), Rig.c(13, CLUBS));
        Rig.wait(2000);
        assertEquals("Insurance?", Rig.notice());
        Rig.press(2);
        // Insurance costs 6 against a stake of 11, half of it rounded up.
        assertEquals(1000 - 11 - 6, Rig.chips());
        Rig.wait(2000);
        Rig.press(3);
        Rig.wait(3000);
        // The dealer's ace and king make blackjack: the player's 19 loses the 11, and insurance
        // pays 12, twice the side bet.
        assertEquals(1000 - 11 - 6 + 12, Rig.chips());
    }

    @Test
    public void fiveCardsUnderTwentyOneWinTwoToOne() {
        betEleven();
        // Player 2 + 3 takes three hits, 2, 4 and 5, for five cards totalling 16; the dealer holds
        // 19.
        Rig.deal(Rig.c(2, SPADES), Rig.c(10, HEARTS), Rig.c(3, SPADES), Rig.c(9, CLUBS),
                Rig.c(2, CLUBS), Rig.c(4, CLUBS), Rig.c(5, CLUBS));
        Rig.wait(2000);
        for (int i = 0; i < 3; i++) {
            Rig.press(5);
            Rig.wait(2000);
        }
        // Five cards under 21 win 2:1, 22 on a stake of 11, even though the dealer's 19 is higher.
        assertEquals("Five card charlie! Won 22", Rig.notice());
        assertEquals(1000 + 22, Rig.chips());
    }

    @Test
    public void helpPausesTheGameUntilItCloses() {
        Rig.open(0, 1000);
        Rig.wait(200);
        Rig.key(javax.microedition.lcdui.Canvas.KEY_NUM0);
        // KEY_NUM0 opens help, and while it is open key 5 deals nothing, so the chips stay at
        // 1000.
        assertTrue(Rig.canvas.help);
        Rig.press(5);
        assertEquals(1000, Rig.chips());
        Rig.key(javax.microedition.lcdui.Canvas.KEY_NUM0);
        Rig.press(5);
        // With help closed, key 5 deals at the opening bet of 1.
        assertEquals(1000 - 1, Rig.chips());
    }

    @Test
    public void outOfChipsLeavesToTheMenu() {
        Rig.open(0, 0);
        Rig.wait(200);
        // With no chips, blackjack gives up and the canvas is back at the menu within 200 ms.
        assertEquals(MainCanvas.MENU, Rig.canvas.scene);
    }
}
