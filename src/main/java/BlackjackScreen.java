/*
 * Runs a blackjack table as a state machine that advances one step per updateGame call. Each call
 * deals cards into handCards and handCounts, charges and pays stakes through the chip helpers, and
 * moves card animations through a fixed table of 33 slots. paint draws the table, the chip stacks
 * with their amounts, the slots in layer order, the hand values and, in mode 2, the remaining
 * lives. loadStage stages 1 to 8 must run before play so that the sprites, the coordinate table
 * and the texts exist, and startRound then resets the session. All state is static, so every
 * instance shares one table. The mode value 0, 1 or 2 picks a row of layouts and layoutFlags. Mode
 * 0 bets the global chips, while modes 1 and 2 bet a session bankroll.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BlackjackScreen extends BaseScreen {
    private static int[][] layoutEasy = {
            { 0, 0, 1, 100, -1, 0, -1 }
    };
    private static int[][] layoutMedium = {
            { 100, 100, 50, 50, 10, 500, -1 }
    };
    private static int[][] layoutHard = {
            { 50, 10, 10, 655360, 7, 1280, -1 }
    };
    /**
     * Only layouts[mode][0] is ever read, and mode indexes this array directly, so mode must be 0,
     * 1 or 2 before state 0 runs.
     */
    public static final int[][][] layouts = {
            layoutEasy, layoutMedium, layoutHard
    };
    /**
     * Captured once, when the class is initialized. paint adds it to the x of slots whose code
     * kind is 4 or 5, and drawHandCount adds it for hands 3 and 4, so those hands are shifted
     * right by one full screen width.
     */
    private static int scrollOffset = Platform.getWidth();
    private static int[] layoutFlagsEasy = { 1, 0, 3, 3, 1, 1, 0, 4, 5 };
    private static int[] layoutFlagsMedium = { 1, 1, 1, 3, 1, 1, 0, 4, 5 };
    private static int[] layoutFlagsHard = { 1, 1, 1, 3, 1, 1, 0, 4, 5 };
    /**
     * State 0 reads index 1 into blackjackKind, 2 into charlieKind, 3 into insuranceKind and 7
     * into tableKind. The first three kinds key the payout table in factorFor, bonusFor and
     * divisorFor. For example, the first row's blackjackKind 0 pays (3*10+1)/2 = 15 on a stake of
     * 10.
     */
    private static int[][] layoutFlags = { layoutFlagsEasy, layoutFlagsMedium, layoutFlagsHard };
    /**
     * Current step of updateGame's machine. paint also reads it to decide when hand values are
     * drawn.
     */
    private static int state = 0;
    /**
     * returnState and nextState are the targets of state 31 for action key 1 and action key 2.
     */
    private static int returnState = 0;
    private static int nextState = 0;
    /**
     * The state seen at the start of the previous dispatch. A difference from the current state
     * zeroes counter, so every state begins its wait at 0.
     */
    private static int lastState = 0;
    /**
     * Target of the waiting states 32, 33 and 34. Some of them reset it to -1 once they leave.
     */
    private static int afterState = 0;
    /**
     * State that states 35 and 36 return to after they replace the moving card's slot: 7 while
     * dealing, 16 after a hit and 17 while the dealer draws.
     */
    private static int resumeState = 0;
    /**
     * counter grows by elapsedMs on each call but never passes maxCounter. While maxCounter is 0,
     * counter stays 0. State 19 sets maxCounter to 2500 before its timed waits in state 33.
     */
    private static int maxCounter;
    private static int counter;
    private static boolean hasSplit;
    private static boolean playerDoubled;
    /**
     * The same as playerDoubled, for hand 2.
     */
    private static boolean splitDoubled;
    /**
     * Set in state 16 when hand 1 or hand 2 passes 21. States 37 and 18 read them to skip the
     * dealer's draw and to withhold insurance.
     */
    private static boolean hasPlayerBust;
    private static boolean hasSplitBust;
    /**
     * The results below are all recomputed at the start of state 18. A total holds the stake plus
     * the winnings, so crediting it returns the stake as well.
     */
    private static boolean playerWon;
    private static boolean splitWon;
    private static boolean playerTied;
    private static boolean splitTied;
    private static int playerTotal;
    private static int splitTotal;
    /**
     * Session chips for modes 1 and 2. State 1 sets it to startBet, and the chip helpers read and
     * change it whenever useGlobal is false.
     */
    private static int bankroll;
    /**
     * These four are copied from layouts in state 0. minBet is the entry fee of modes 1 and 2, and
     * maxRounds ends a session in state 19.
     */
    private static int minBet;
    private static int startBet;
    private static int maxBet;
    private static int maxRounds;
    private static int prize;
    private static int blackjackKind;
    private static int charlieKind;
    private static int tableKind;
    /**
     * -1 means no bet has been chosen. In mode 0, state 2 opens betting only while it is -1, and
     * state 3 keeps the chosen amount so later rounds reuse it. Action key 4 in state 19 resets it
     * to -1.
     */
    private static int pendingBet;
    /**
     * Stake of hand 1. It is taken from the chips in state 4 and doubled in state 13.
     */
    private static int roundBet;
    private static int splitBet;
    /**
     * Insurance stake: half of roundBet, rounded up. For example, roundBet 25 gives 13.
     */
    private static int sideBet;
    private static int sidePayout;
    private static boolean insured;
    private static int insuranceKind;
    /**
     * Number of rounds completed in the session. State 4 and getRequiredBet use it to double the
     * mode-2 stake.
     */
    private static int roundCount;
    /**
     * Mode-2 retries. State 19 spends one on a loss, and paint draws one star per life left.
     */
    private static int lives;
    /**
     * Set when the dealer starts drawing in state 17. paint draws the dealer's value only after
     * that.
     */
    private static boolean dealerRevealed;
    /**
     * The card most recently drawn. State 35 uses it for the face frame, and state 37 sets it to
     * the dealer's second card before turning that card over.
     */
    private static int drawnCard;
    /**
     * 1 or 2 while a player hand is acting, and 0 while the dealer plays. The deal code after the
     * switch adds its card to this hand.
     */
    private static int activeHand;
    /**
     * Packed code (kind in the high half, card position in the low half) of the card being dealt.
     * States 35 and 36 stamp it onto the slots that replace the moving card.
     */
    private static int packedFrame;
    /**
     * Slot of the card currently in flight, or -1 after startRound.
     */
    private static int slotIndex;
    private static int mode = 0;
    /**
     * Modal box filled by showMessage. While showingMessage is set, updateGame runs no game state.
     */
    private static Painter messageBox = new Painter();
    /**
     * Filled by loadStage(8). State 18 picks index 0 for a blackjack, 1 for a five-card charlie, 2
     * for a bust, 4 for a tie, 5 for a plain loss and 6 for a win. State 7 shows index 3 when it
     * offers insurance.
     */
    private static String[][] helpTexts;
    private static final int[] textIds = { 296, 297, 298, 311, 295, 308, 299 };
    /**
     * labels[0] formats the round-number notice, labels[1] the amount won, labels[2] the help text
     * and labels[5] the lives-left message.
     */
    private static String[] labels;
    private static final int[] labelIds = { 312, 304, 228, 229, 230, 305 };
    private static int actionCount;
    private static boolean showingMessage;
    /**
     * When true, action key 1 or 2 closes the message. When false, only action key 5 closes it.
     */
    private static boolean messageCenter;
    private static boolean messageClosed;
    private static int messageX;
    private static int messageY;
    /**
     * Resource ids, one sprite frame per entry. loadSprites reads each array in its own loadStage
     * stage.
     */
    private static final int[] pointsIds = { 65573, -1 };
    private static final int[] playerCardIds = { 65578, 65567, 65562, 65579, 65569 };
    private static final int[] splitCardIds = { 65564, 65565, 65581, 65570, 65560 };
    private static final int[] dealerCardIds = { 65574, 65575, 65563, 65571, 65584 };
    private static final int[] cardFaceIds = { 65576 };
    private static final int[] holeCardIds = { 65561 };
    private static final int[] standIds = { 65582 };
    private static final int[] panelIds = { 65566 };
    private static final int[] chipStackIds = { 65583 };
    /**
     * getSlotSprite maps slot sprite kinds 1, 2, 4, 5, 6, 7 and 8 to these objects. Every slot of
     * a kind shares one Sprite, so its animation and frame are whatever was last set on it.
     */
    private static Sprite pointsSprite, playerCardSprite, splitCardSprite, dealerCardSprite, cardFaceSprite, panelSprite, holeCardSprite, standSprite, chipStackSprite;
    /**
     * Animation numbers for the card at position n. Each array maps n to n.
     */
    private static final int[] cardSlotsA = { 0, 1, 2, 3, 4, 5, 6 };
    private static final int[] cardSlotsB = { 0, 1, 2, 3, 4, 5, 6 };
    private static final int[] cardSlotsC = { 0, 1, 2, 3, 4, 5, 6 };

    // Per slot: [0] state, [1] animation, [2] frame, [3] x, [4] y, [5] elapsed time, [6] duration,
    // [7] sprite kind, [8] play mode, [9] repeats left, [10] timed, [11] keep after finish,
    // [12] slot code, [13] layer, [14] first frame
    private static int[][] slots = new int[33][15];
    /**
     * Bit i of the Low words, or bit i-32 of the High words, stands for slot i. A mask bit is set
     * while a slot is allocated and cleared on release or when its animation finishes. A busy bit
     * marks a blocking slot. State 34 waits until no slot is both masked and busy.
     */
    private static int slotMaskLow;
    private static int slotMaskHigh;
    private static int slotBusyLow;
    private static int slotBusyHigh;
    private static boolean dealerShowsTen = false;
    /**
     * Cursor for findSlot. Callers set it to 0 before a search loop, and each hit moves it past
     * the found slot, so repeated calls return each matching slot once.
     */
    private static int searchIndex;
    /**
     * 33 pairs of (layer, slot index), refilled and sorted by paint on every frame.
     */
    private static int[] slotOrder = new int[66];

    // handCounts[hand][0] - number of cards in that hand
    private static int[][] handCounts = new int[5][1];

    // handCards[hand][card] - card at index 'card' in that hand
    private static int[][] handCards = new int[5][5];
    /**
     * 18 (x, y) pairs built in loadStage(7). Pairs 0 to 2 are the chip stack points, and pairs 3
     * to 17 are card points read by getFrameCoord. Pair 13, at indices 26 and 27, is where state
     * 12 moves the split card.
     */
    private static int[] spriteCoords;
    /**
     * Maps the i-th reference point of the points sprite to its pair index in spriteCoords.
     */
    private static int[] coordIndex;

    // Chip amounts shown on the table: main bet, split bet, insurance
    private static int[] handTotals = new int[3];
    /**
     * Written only by setHandTotal calls with local false.
     */
    private static int[] otherTotals = new int[3];
    /**
     * Created on the first showHelpScreen call. paintHelp and updateHelp use it without a null
     * check.
     */
    public static Painter helpBox;

    /**
     * Sends the machine back to state 0, so the next updateGame call reloads the mode's limits. It
     * also frees every slot, which must happen before allocSlot can find one, and clears the
     * displayed chip amounts.
     */
    public final void startRound() {
        state = 0;
        afterState = 0;
        counter = 0;
        BaseScreen.offsetY = 0;
        lives = 3;
        slotIndex = -1;
        slotMaskHigh = 0;
        slotMaskLow = 0;
        slotBusyHigh = 0;
        slotBusyLow = 0;
        clearAllSlots();
        clearHandTotals();
        messageBox.setStyle(1, 1, 1);
        messageBox.setAlignment(4);
        messageBox.setFonts(Fonts.mainFont, Fonts.menuFont, Fonts.menuFont);
        showingMessage = false;
        // Centres a 176-pixel-wide table. For example, a width of 240 gives (240-176)>>1 = 32, and
        // a narrower screen gives 0.
        BaseScreen.offsetX = Math.max(Platform.getWidth() - 176 >> 1, 0);
        BaseScreen.offsetY = 0;
    }

    /**
     * Drops every sprite and table. paint, the dealing states and showHelpScreen dereference
     * these, so loadStage stages 1 to 8 must run again before any of them is used.
     */
    public final void releaseResources() {
        BaseScreen.releaseSprite(pointsSprite);
        BaseScreen.releaseSprite(dealerCardSprite);
        BaseScreen.releaseSprite(playerCardSprite);
        BaseScreen.releaseSprite(splitCardSprite);
        BaseScreen.releaseSprite(cardFaceSprite);
        BaseScreen.releaseSprite(panelSprite);
        BaseScreen.releaseSprite(holeCardSprite);
        BaseScreen.releaseSprite(standSprite);
        BaseScreen.releaseSprite(chipStackSprite);
        pointsSprite = null;
        dealerCardSprite = null;
        playerCardSprite = null;
        splitCardSprite = null;
        cardFaceSprite = null;
        panelSprite = null;
        holeCardSprite = null;
        standSprite = null;
        chipStackSprite = null;
        spriteCoords = null;
        coordIndex = null;
        helpTexts = null;
        labels = null;
    }

    /**
     * The bet limits change only when state 0 next runs. getAvailableChips, addChipsTo and
     * removeChipsFrom read mode on every call, however, so which chip pool they use follows at
     * once.
     */
    public final void setMode(int val) {
        mode = val;
    }

    /**
     * Returns 0 normally. It returns 1 when mode 0 runs short of chips in state 2 or when state 58
     * completes, and 3 while in state 20 or 42. The slot animation loop at the end runs on every
     * call, even while a message is shown.
     */
    public final int updateGame(int elapsedMs) {
        // This exit comes before anything else, so neither the message box nor the slot animations
        // advance on this call.
        if (BaseScreen.getChips(true) < BaseScreen.minChips && mode == 0 && state == 2) {
            return 1;
        }
        // In modes 1 and 2, the session bankroll is shown in place of the global chips.
        if (mode == 2 || mode == 1) {
            BaseScreen.setDisplayedChips(bankroll);
        }
        int result = 0;
        // A key event that does not close the box is passed to it. Because showingMessage is
        // checked again below, the game states can resume on the same call that closes the box.
        if (showingMessage) {
            if (BaseScreen.keyEvent) {
                if (messageCenter && (BaseScreen.actionKey1 || BaseScreen.actionKey2)) {
                    showingMessage = false;
                } else if (!messageCenter && BaseScreen.actionKey5) {
                    showingMessage = false;
                } else {
                    messageBox.handleInput(BaseScreen.inputCode, BaseScreen.inputParam);
                }
            }
            messageBox.update(elapsedMs);
        }
        if (!showingMessage) {
            int status = 0;
            // The clamp runs before the state-change check, so a state entered on the previous
            // call starts this call with counter at 0.
            counter = Math.min(maxCounter, counter + elapsedMs);
            if (state != lastState) {
                counter = 0;
            }
            lastState = state;
            // break dispatch skips the dealing code after the switch. Only states 13 and 14 use a
            // plain break, which reaches that code.
            dispatch: {
                switch (state) {
                    case 0:
                        // Column 0 is minBet, 1 startBet, 2 maxBet, 4 maxRounds and 5 the prize;
                        // columns 3 and 6 are not read here.
                        minBet = layouts[mode][0][0];
                        startBet = layouts[mode][0][1];
                        maxBet = layouts[mode][0][2];
                        maxRounds = layouts[mode][0][4];
                        prize = layouts[mode][0][5];
                        // In mode 1 the table minimum becomes column 2 of the row (50 for the
                        // middle row) before applyTableMinimum is called.
                        if (mode == 1) {
                            BaseScreen.minChips = layouts[mode][0][2];
                        }
                        blackjackKind = layoutFlags[mode][1];
                        charlieKind = layoutFlags[mode][2];
                        insuranceKind = layoutFlags[mode][3];
                        tableKind = layoutFlags[mode][7];
                        BaseScreen.applyTableMinimum(BaseScreen.minChips);
                        BaseScreen.setBet(maxBet, true);
                        BaseScreen.setBet(maxBet, false);
                        state = 1;
                        break dispatch;

                    // Starts a session. Modes 1 and 2 first need minBet in global chips as an
                    // entry fee, which state 40 then takes.
                    case 1: {
                        roundCount = 0;
                        pendingBet = -1;
                        bankroll = startBet;
                        lives = 3;
                        state = 2;
                        clearHandTotals();
                        // Message boxes start 5% from the left and 10% from the top, and are 90%
                        // wide and 80% high. For example, a 240x320 screen gives 12, 32, 216, 256.
                        int screenWidth = Platform.getWidth();
                        int screenHeight = Platform.getHeight();
                        if (mode != 1 && mode != 2) {
                            break dispatch;
                        }
                        // With too few global chips, message 174 is shown. Key 5 in state 32 then
                        // leads to state 20, which returns 3.
                        if (getAvailableChips(true) < minBet) {
                            showMessage(174, null,
                                    screenWidth * 5 / 100,
                                    screenHeight * 10 / 100,
                                    screenWidth * 90 / 100,
                                    screenHeight * 80 / 100,
                                    false);
                            BaseScreen.setActionLabels(30, 30, 30, 30, 21);
                            BaseScreen.showActionBar(true);
                            BaseScreen.setActionsEnabled(true);
                            state = 32;
                            afterState = 20;
                            BaseScreen.enableBetting(false);
                            break dispatch;
                        }
                        state = 40;
                        break dispatch;
                    }

                    // Clears the previous round's slots, flags and stakes before a new bet.
                    case 2:
                        clearAllSlots();
                        insured = false;
                        roundBet = 0;
                        splitBet = 0;
                        playerWon = false;
                        splitWon = false;
                        playerTied = false;
                        splitTied = false;
                        hasPlayerBust = false;
                        hasSplitBust = false;
                        playerDoubled = false;
                        splitDoubled = false;
                        dealerRevealed = false;
                        BaseScreen.localPlayer = true;
                        // A remembered mode-0 bet larger than the chips is cut to the chips, and
                        // pendingBet is reset so the player picks again. For example, bet 50 with
                        // 30 chips gives bet 30 and then state 3.
                        if (mode == 0) {
                            int availCash = BaseScreen.getChips(true);
                            if (BaseScreen.getBet(true) > availCash) {
                                BaseScreen.setBet(availCash, true);
                                setHandTotal(true, 0, availCash);
                                pendingBet = -1;
                            }
                        }
                        actionCount++;
                        // In modes 1 and 2, pendingBet is still -1 from state 1, so the else
                        // branch stores -1 as the displayed amount. paint draws only positive
                        // totals, and state 4 then overwrites the value.
                        if (mode == 0 && pendingBet == -1) {
                            BaseScreen.setActionLabels(9, 8, 3, 2, 21);
                            BaseScreen.showActionBar(true);
                            BaseScreen.setActionsEnabled(true);
                            state = 3;
                        } else {
                            setHandTotal(true, 0, pendingBet);
                            Platform.playSound(65539);
                            state = 4;
                        }
                        if (mode != 1 && mode != 2) {
                            break dispatch;
                        }
                        // The notice counts rounds from 1, so roundCount 0 shows 1.
                        BaseScreen.showNotice(BaseScreen.splitLines(Platform.format(labels[0],
                                new String[] { Integer.toString(roundCount + 1) })), 2500);
                        break dispatch;

                    case 3:
                        // Polled every call until the bet is confirmed, so the chip stack follows
                        // the bet as it changes.
                        roundBet = pendingBet = BaseScreen.getBet(true);
                        if (BaseScreen.isBetConfirmed()) {
                            state = 4;
                        }
                        setHandTotal(true, 0, roundBet);
                        break dispatch;

                    case 4: {
                        BaseScreen.setActionLabels(30, 30, 30, 30, 30);
                        BaseScreen.showActionBar(true);
                        BaseScreen.setActionsEnabled(false);
                        // Mode 0 uses the remembered bet or maxBet, mode 1 always uses maxBet, and
                        // mode 2 doubles the stake each round. With startBet 10, rounds 0, 1 and 2
                        // stake 10, 20 and 40.
                        int stake = 0;
                        switch (mode) {
                            case 0:
                                stake = pendingBet == -1
                                        ? maxBet
                                        : pendingBet;
                                break;
                            case 1:
                                stake = maxBet;
                                break;
                            case 2:
                                stake = (1 << roundCount) * startBet;
                                break;
                            default:
                                break;
                        }
                        BaseScreen.setBet(stake, true);
                        // The stake is read back from getBet, so any change setBet makes to the
                        // amount is what gets charged.
                        roundBet = BaseScreen.getBet(true);
                        if (mode != 0) {
                            setHandTotal(true, 0, roundBet);
                            Platform.playSound(65539);
                        }
                        // The stake leaves the bankroll (modes 1 and 2) or the global chips (mode
                        // 0) before any card is dealt. Settlement later credits the stake back
                        // plus any winnings.
                        removeChipsFrom(roundBet, false);
                        state = 5;
                        break dispatch;
                    }

                    case 5:
                        state = 6;
                        break dispatch;

                    // Empties all five hands. Hand 0 is the one the dealing code draws for the
                    // dealer, hands 1 and 2 are the local player's, and hands 3 and 4 are the
                    // other player's.
                    case 6:
                        activeHand = 1;
                        hasSplit = false;
                        playerDoubled = false;
                        splitDoubled = false;
                        hasPlayerBust = false;
                        hasSplitBust = false;
                        for (int hand = 0; hand < 5; hand++) {
                            for (int count = 0; count < 1; count++) {
                                handCounts[hand][count] = 0;
                            }
                            for (int card = 0; card < 5; card++) {
                                handCards[hand][card] = 0;
                            }
                        }
                        BaseScreen.resetDeck(0, tableKind);
                        BaseScreen.shuffleDeck();
                        Platform.playSound(65540);
                        state = 7;
                        break dispatch;

                    // Deals alternately until every hand has two cards. Each card allocates a
                    // moving blocking slot, waits in state 34 for it, is replaced in state 35 or
                    // 36, and returns here. With one player the counts go (0,0) player, (1,0)
                    // dealer, (1,1) player, (2,1) dealer, (2,2) done.
                    case 7: {
                        int firstCount = handCounts[1][0];
                        int dealerCount = handCounts[0][0];
                        int secondCount = handCounts[3][0];
                        // With two players, the dealer's card waits until the second player has
                        // matched the dealer. The first player deals next whenever both players
                        // hold the same count.
                        boolean playerNext = BaseScreen.twoPlayers && secondCount == dealerCount
                                || !BaseScreen.twoPlayers && firstCount == dealerCount;
                        boolean firstPlayerNext = BaseScreen.twoPlayers && firstCount == secondCount
                                || !BaseScreen.twoPlayers;
                        if (playerNext && (secondCount < 2 && BaseScreen.twoPlayers
                                || !BaseScreen.twoPlayers && firstCount < 2)) {
                            int cardPos = firstPlayerNext ? firstCount : secondCount;
                            addCardToHand(firstPlayerNext ? 1 : 3, drawnCard = BaseScreen.drawCard());
                            packedFrame = packSlot(firstPlayerNext ? 2 : 4, cardPos);
                            // Arguments: slot state 1, layer 1536 plus the position, that
                            // position's animation, frame 0, point (0,0), sprite kind 2, play mode
                            // 1, one repeat, no duration, the card's code, not timed, and
                            // blocking, so state 34 waits for it.
                            slotIndex = allocSlot(1, 1536 + cardPos, cardSlotsB[cardPos],
                                    0, 0, 0, 2, 1, 1, 0,
                                    packedFrame, 0, false, true, true);
                            state = 34;
                            afterState = 35;
                            resumeState = 7;
                            break dispatch;
                        }
                        if (!playerNext && dealerCount < 2) {
                            addCardToHand(0, drawnCard = BaseScreen.drawCard());
                            // dealerShowsTen is set only by the dealer's first card, from a fixed
                            // set of four card codes. It chooses the x value used in state 36.
                            if (dealerCount == 0) {
                                if (drawnCard != 10 && drawnCard != 26 && drawnCard != 42 && drawnCard != 58) {
                                    dealerShowsTen = false;
                                } else {
                                    dealerShowsTen = true;
                                }
                            }
                            packedFrame = packSlot(1, dealerCount);
                            slotIndex = allocSlot(1, dealerCount + 1536, cardSlotsA[dealerCount],
                                    0, 0, 0, 1, 1, 1, 0,
                                    packedFrame, 0, false, true, true);
                            state = 34;
                            // The first dealer card goes through state 35 and is shown face up.
                            // The second goes through state 36 and stays face down until state 37.
                            afterState = dealerCount < 1
                                    ? 35
                                    : 36;
                            resumeState = 7;
                            break dispatch;
                        }
                        // A two-card 21 for hand 1 settles at once. In mode 0, an ace showing for
                        // the dealer offers insurance when half the stake, rounded up, is still
                        // available. Otherwise play begins at state 10.
                        if (isBlackjack(1)) {
                            state = 18;
                        } else if (BaseScreen.isAce(handCards[0][0])) {
                            boolean offerInsurance = false;
                            if ((roundBet + 1) / 2 <= getAvailableChips(false) && mode == 0) {
                                offerInsurance = true;
                            }
                            if (offerInsurance) {
                                BaseScreen.showNotice(helpTexts[3], -1);
                                BaseScreen.setActionLabels(20, 22, 30, 30, 30);
                                BaseScreen.showActionBar(true);
                                BaseScreen.setActionsEnabled(true);
                                state = 8;
                            } else {
                                state = 10;
                            }
                        } else {
                            state = 10;
                        }
                        // Clears the wait targets, so no stale value is reused by states 34 or 35.
                        resumeState = -1;
                        afterState = -1;
                        break dispatch;
                    }

                    case 8:
                        if (BaseScreen.keyEvent) {
                            if (BaseScreen.actionKey2) {
                                insured = true;
                                // For example, roundBet 25 charges an insurance stake of 13 and
                                // shows it on chip stack 2.
                                removeChipsFrom(sideBet = (roundBet + 1) / 2, false);
                                setHandTotal(true, 2, sideBet);
                                Platform.playSound(65539);
                                state = 9;
                                BaseScreen.setSideValue(0, false);
                            } else if (BaseScreen.actionKey1) {
                                insured = false;
                                sideBet = 0;
                                state = 10;
                                BaseScreen.setSideValue(0, false);
                            }
                        }
                        break dispatch;

                    case 9:
                        state = 10;
                        break dispatch;

                    case 10:
                        // The five labels line up with action keys 1 to 5 as state 11 reads them:
                        // split, double, stand, cash-out and hit. Label 30 appears in place of an
                        // action that is not allowed.
                        BaseScreen.setActionLabels(canSplit(1)
                                ? 4
                                : 30, canDouble(activeHand)
                                        ? 5
                                        : 30, 24,
                                mode == 2
                                        && canCashOut(activeHand)
                                                ? 14
                                                : 30,
                                6);
                        BaseScreen.showActionBar(true);
                        BaseScreen.setActionsEnabled(true);
                        state = 11;
                        break dispatch;

                    case 11:
                        BaseScreen.localPlayer = true;
                        // Sets the active hand's panels to frame 0 and the other player hand's
                        // panels to frame 1.
                        setPanelFrames(1, false);
                        setPanelFrames(2, false);
                        setPanelFrames(activeHand, true);
                        // A hand holding a single card, which is each hand right after a split,
                        // gets its second card automatically through the hit path.
                        if (handCounts[activeHand][0] == 1) {
                            state = 14;
                            break dispatch;
                        }
                        if (BaseScreen.keyEvent && (BaseScreen.actionKey5 || BaseScreen.actionKey1
                                || BaseScreen.actionKey2 || BaseScreen.actionKey3 || BaseScreen.actionKey4)) {
                            // Keys are checked in this priority order. A key whose action is not
                            // allowed leaves the state at 11.
                            if (BaseScreen.actionKey2 && canDouble(activeHand)) {
                                state = 13;
                            } else if (BaseScreen.actionKey1 && canSplit(1)) {
                                state = 12;
                            } else if (BaseScreen.actionKey3) {
                                state = 15;
                            } else if (BaseScreen.actionKey4 && canCashOut(activeHand)) {
                                state = 41;
                            } else if (BaseScreen.actionKey5) {
                                state = 14;
                            }
                        }
                        break dispatch;

                    // Moves hand 1's second card into hand 2 and charges a second stake equal to
                    // roundBet. From here on, hasSplit means hand 2 is in play.
                    case 12: {
                        if (BaseScreen.localPlayer) {
                            hasSplit = true;
                            splitBet = roundBet;
                            actionCount++;
                            removeChipsFrom(splitBet, false);
                            // Takes hand 1's last card off by decrementing its count, then appends
                            // that card to hand 2.
                            addCardToHand(2, handCards[1][--handCounts[1][0]]);
                        }
                        setHandTotal(BaseScreen.localPlayer, 1,
                                BaseScreen.localPlayer ? splitBet : 0);
                        Platform.playSound(65539);
                        int movedCode = packSlot(BaseScreen.localPlayer
                                ? 2
                                : 4, 1);
                        // Every slot still showing hand 1's second card is moved to hand 2's
                        // first-card point, recoded as hand 2 position 0, and given layer 1548,
                        // the same layer the deal code uses for hand 2.
                        searchIndex = 0;
                        int slotFound;
                        while ((slotFound = findSlot(movedCode)) != -1) {
                            slots[slotFound][3] = spriteCoords[26];
                            slots[slotFound][4] = spriteCoords[27];
                            slots[slotFound][12] = packSlot(BaseScreen.localPlayer
                                    ? 3
                                    : 5, 0);
                            slots[slotFound][13] = 1548;
                        }
                        state = BaseScreen.localPlayer
                                ? 10
                                : 53;
                        break dispatch;
                    }

                    // Charges the active hand's stake again and doubles it: roundBet 20 costs
                    // another 20 and becomes 40. playerDoubled or splitDoubled then ends that hand
                    // after one card in state 16.
                    case 13:
                        if (BaseScreen.localPlayer) {
                            if (activeHand == 1) {
                                removeChipsFrom(roundBet, false);
                                playerDoubled = true;
                                roundBet <<= 1;
                                clearHandTotal(BaseScreen.localPlayer, 0);
                                setHandTotal(BaseScreen.localPlayer, 0, roundBet);
                                Platform.playSound(65539);
                                // A plain break, not break dispatch, so the deal code after the
                                // switch gives the doubled hand its card. The larger stake is
                                // already on display while that card is in flight.
                                break;
                            }
                            removeChipsFrom(splitBet, false);
                            splitDoubled = true;
                            splitBet <<= 1;
                            clearHandTotal(BaseScreen.localPlayer, 1);
                            setHandTotal(BaseScreen.localPlayer, 1, splitBet);
                            Platform.playSound(65539);
                        }
                        break;

                    case 14:
                        break;

                    // Stand. After hand 1 of a split, play moves to hand 2. Otherwise the dealer's
                    // turn starts in state 37.
                    case 15:
                        if (BaseScreen.localPlayer) {
                            if (hasSplit && activeHand == 1) {
                                activeHand = 2;
                                state = 10;
                            } else {
                                activeHand = 0;
                                state = 37;
                            }
                        }
                        break dispatch;

                    // Judges the active hand after each card dealt to it, since resumeState 16
                    // brings every hit and double here. The hand busts, ends (doubled or at 21),
                    // or returns to state 10 for another choice.
                    case 16: {
                        afterState = -1;
                        resumeState = -1;
                        boolean playerSplit = false;
                        if (BaseScreen.localPlayer) {
                            playerSplit = hasSplit;
                        }
                        if (!isBlackjack(activeHand) && !isFiveCardCharlie(activeHand)) {
                            // On a split, a bust on hand 1 moves play to hand 2 with the bust
                            // notice. A bust on hand 2 settles at once if hand 1 also busted, and
                            // otherwise lets the dealer play.
                            if (getHandValue(activeHand) > 21) {
                                if (playerSplit) {
                                    if (activeHand == 1) {
                                        activeHand = 2;
                                        if (BaseScreen.localPlayer) {
                                            hasPlayerBust = true;
                                            state = 10;
                                            BaseScreen.showNotice(helpTexts[2], 2500);
                                        }
                                        break dispatch;
                                    }
                                    if (BaseScreen.localPlayer) {
                                        // hasSplitBust records that hand 2 busted.
                                        hasSplitBust = true;
                                        if (hasPlayerBust && hasSplitBust) {
                                            state = 18;
                                        } else {
                                            activeHand = 0;
                                            state = 37;
                                        }
                                    }
                                    break dispatch;
                                }
                                // A single busted hand settles at once, and the dealer draws
                                // nothing.
                                if (BaseScreen.localPlayer) {
                                    hasPlayerBust = true;
                                    state = 18;
                                }
                                break dispatch;
                            }
                            // After a split, a doubled hand or one at 21 finishes that hand. For
                            // example, hand 1 reaching 21 with three cards passes play to hand 2.
                            if (playerSplit) {
                                if (BaseScreen.localPlayer) {
                                    if (activeHand == 1
                                            && (playerDoubled
                                                    || getHandValue(activeHand) == 21)) {
                                        activeHand = 2;
                                        state = 10;
                                    } else if (activeHand == 2
                                            && (splitDoubled
                                                    || getHandValue(activeHand) == 21)) {
                                        activeHand = 0;
                                        state = 37;
                                    } else {
                                        state = 10;
                                    }
                                }
                                break dispatch;
                            }
                            // A single hand continues unless it was doubled or reached 21, so a
                            // double always receives exactly one card.
                            if (!playerDoubled && getHandValue(activeHand) != 21) {
                                if (BaseScreen.localPlayer) {
                                    state = 10;
                                }
                                break dispatch;
                            }
                            activeHand = 0;
                            state = 37;
                            break dispatch;
                        }
                        // Blackjack or charlie on a split hand. Hand 1 passes play to hand 2.
                        // After hand 2, the dealer plays only if some hand still needs comparing
                        // against the dealer. If none does, settlement comes directly with no
                        // notice.
                        if (playerSplit) {
                            boolean allBlackjack = true;
                            boolean playerBust = BaseScreen.localPlayer
                                    ? hasPlayerBust
                                    : false;
                            boolean splitBust = BaseScreen.localPlayer
                                    ? hasSplitBust
                                    : false;
                            // Read before activeHand changes, so the notice can still tell that
                            // hand 1 was the blackjack.
                            boolean playerBlackjack = activeHand == 1
                                    && isBlackjack(activeHand);
                            if (activeHand == 1) {
                                activeHand = 2;
                                if (BaseScreen.localPlayer) {
                                    state = 10;
                                }
                            } else if (!isBlackjack(1) && !isFiveCardCharlie(1) && !playerBust
                                    || !isBlackjack(2) && !isFiveCardCharlie(2) && !splitBust) {
                                state = 37;
                            } else {
                                state = 18;
                                allBlackjack = false;
                            }
                            if (allBlackjack) {
                                if (!isBlackjack(activeHand) && !playerBlackjack) {
                                    BaseScreen.showNotice(helpTexts[1], 2500);
                                } else {
                                    BaseScreen.showNotice(helpTexts[0], 2500);
                                }
                            }
                            break dispatch;
                        }
                        // A single blackjack or charlie settles without the dealer drawing.
                        if (!isBlackjack(activeHand)
                                && !isFiveCardCharlie(activeHand)) {
                            state = 37;
                            break dispatch;
                        }
                        state = 18;
                        break dispatch;
                    }

                    // The dealer draws one card per pass. Each card waits in states 34 and 35 and
                    // then returns here.
                    case 17: {
                        boolean playerBust = BaseScreen.localPlayer
                                ? hasPlayerBust
                                : false;
                        boolean splitBust = BaseScreen.localPlayer
                                ? hasSplitBust
                                : false;
                        dealerRevealed = true;
                        int dealerCardCount = handCounts[0][0];
                        int dealerHand = getHandValue(0);
                        boolean playerBlackjack = playerBust
                                || isBlackjack(1)
                                || isFiveCardCharlie(1);
                        boolean splitBj = splitBust
                                || isBlackjack(2)
                                || isFiveCardCharlie(2);
                        // The dealer stops when every player hand is already decided (bust,
                        // blackjack or charlie), when it holds five cards, or at 17 or more. An
                        // ace counts as 11 where it fits, so ace and six stands at 17.
                        if ((playerBlackjack && (!hasSplit || splitBj))
                                || dealerCardCount >= 5
                                || dealerHand >= 17) {
                            afterState = -1;
                            resumeState = -1;
                            state = 18;
                            break dispatch;
                        }
                        addCardToHand(0,
                                drawnCard = BaseScreen.drawCard());
                        packedFrame = packSlot(1, dealerCardCount);
                        slotIndex = allocSlot(1,
                                dealerCardCount + 1536,
                                cardSlotsA[dealerCardCount],
                                0, 0, 0, 1, 1, 1, 0,
                                packedFrame, 0, false, true, true);
                        Platform.playSound(65540);
                        resumeState = 17;
                        afterState = 35;
                        state = 34;
                        break dispatch;
                    }

                    // Settles both hands and the insurance, credits the chips, and picks the
                    // notice and the sound.
                    case 18: {
                        playerWon = false;
                        splitWon = false;
                        playerTied = false;
                        splitTied = false;
                        playerTotal = 0;
                        splitTotal = 0;
                        sidePayout = 0;
                        setPanelFrames(1, true);
                        setPanelFrames(2, true);
                        setPanelFrames(0, true);
                        playerTied = isTied(1);
                        // playerTotal is the winnings plus the stake. With blackjackKind 0 and
                        // roundBet 10, the winnings are (3*10+1)/2 = 15 and the total is 25. A
                        // plain win on 10 gives 20.
                        if (playerWon = isWinning(1)) {
                            if (isBlackjack(1)) {
                                playerTotal = (factorFor(blackjackKind)
                                        * roundBet + bonusFor(blackjackKind))
                                        / divisorFor(blackjackKind);
                            } else if (isFiveCardCharlie(1)) {
                                playerTotal = (factorFor(charlieKind)
                                        * roundBet + bonusFor(charlieKind))
                                        / divisorFor(charlieKind);
                            } else {
                                playerTotal = roundBet;
                            }
                            playerTotal += roundBet;
                        }
                        if (hasSplit) {
                            splitTied = isTied(2);
                            if (splitWon = isWinning(2)) {
                                if (isBlackjack(2)) {
                                    splitTotal = (factorFor(blackjackKind)
                                            * splitBet + bonusFor(blackjackKind))
                                            / divisorFor(blackjackKind);
                                } else if (isFiveCardCharlie(2)) {
                                    splitTotal = (factorFor(charlieKind)
                                            * splitBet + bonusFor(charlieKind))
                                            / divisorFor(charlieKind);
                                } else {
                                    splitTotal = splitBet;
                                }
                                splitTotal += splitBet;
                            }
                        }
                        // Insurance is paid only when the dealer has a blackjack and some player
                        // hand is not busted. insuranceKind 3 with sideBet 5 credits 10 through
                        // sidePayout.
                        if (isBlackjack(0)
                                && (!hasPlayerBust
                                        || (hasSplit && !hasSplitBust))) {
                            if (insured) {
                                sidePayout = (factorFor(insuranceKind)
                                        * sideBet + bonusFor(insuranceKind))
                                        / divisorFor(insuranceKind);
                                setHandTotal(true, 5, sideBet);
                                Platform.playSound(65539);
                            } else {
                                clearHandTotal(true, 2);
                            }
                        }
                        // A win credits stake plus winnings, and a tie credits the stake. A loss
                        // credits nothing, since the stake was already taken in state 4, 12 or 13.
                        if (playerWon) {
                            addChipsTo(playerTotal, false);
                        } else if (playerTied) {
                            addChipsTo(roundBet, false);
                        }
                        if (splitWon) {
                            addChipsTo(splitTotal, false);
                        } else if (splitTied) {
                            addChipsTo(splitBet, false);
                        }
                        addChipsTo(sidePayout, false);
                        if (playerWon) {
                            setHandTotal(true, 3,
                                    playerTotal - roundBet);
                            Platform.playSound(65539);
                        } else if (!playerTied) {
                            clearHandTotal(true, 0);
                        }
                        clearHandTotal(false, 0);
                        if (hasSplit) {
                            if (splitWon) {
                                setHandTotal(true, 4,
                                        splitTotal - splitBet);
                                Platform.playSound(65539);
                            } else if (!splitTied) {
                                clearHandTotal(true, 1);
                            }
                        }
                        if (mode == 0) {
                            BaseScreen.setActionLabels(30, 30, 30, 15, 10);
                        } else {
                            BaseScreen.setActionLabels(30, 30, 30, 30, 10);
                        }
                        BaseScreen.showActionBar(true);
                        BaseScreen.setActionsEnabled(true);
                        boolean blackjack = isBlackjack(1)
                                || (hasSplit && isBlackjack(2));
                        boolean charlie = isFiveCardCharlie(1)
                                || (hasSplit && isFiveCardCharlie(2));
                        boolean bust = hasPlayerBust
                                || (hasSplit && hasSplitBust);
                        boolean tie = playerTied
                                || (hasSplit && splitTied);
                        boolean win = playerWon
                                || (hasSplit && splitWon);
                        int winnings = 0;
                        if (playerWon) {
                            winnings += playerTotal - roundBet;
                        }
                        if (hasSplit && splitWon) {
                            winnings += splitTotal - splitBet;
                        }
                        String wonText = Platform.format(
                                labels[1],
                                new String[] { Integer.toString(winnings) });
                        String[] text;
                        // The notice is chosen in this priority: blackjack, charlie, win, tie,
                        // bust, then a plain loss. In mode 2 with a life left, a loss shows the
                        // lives-left text with lives minus one.
                        if (blackjack) {
                            text = helpTexts[0];
                        } else if (charlie) {
                            text = helpTexts[1];
                        } else if (win) {
                            text = helpTexts[6];
                        } else if (tie) {
                            text = helpTexts[4];
                        } else if (bust) {
                            if (mode == 2 && lives >= 1) {
                                text = BaseScreen.splitLines(Platform.format(labels[5],
                                        new String[] { Integer.toString(lives - 1) }));
                            } else {
                                text = helpTexts[2];
                            }
                        } else if (mode == 2 && lives >= 1) {
                            text = BaseScreen.splitLines(Platform.format(labels[5],
                                    new String[] { Integer.toString(lives - 1) }));
                        } else {
                            text = helpTexts[5];
                        }
                        // A win in the last round of a mode-2 session always shows the win text.
                        if (mode == 2 && roundCount + 1 == maxRounds
                                && (playerWon || (hasSplit && splitWon))) {
                            text = helpTexts[6];
                        }
                        // Appends one line holding the amount won. For example, a blackjack paying
                        // 15 adds the labels[1] text formatted with 15.
                        if (win || blackjack || charlie) {
                            String[] s = new String[text.length + 1];
                            for (int i = 0; i < text.length; i++) {
                                s[i] = text[i];
                            }
                            s[s.length - 1] = wonText;
                            text = s;
                        }
                        BaseScreen.showNotice(text, 2500);
                        // The sound follows the same priority: blackjack or charlie, then a win,
                        // then a tie, then a loss.
                        if (isBlackjack(1)
                                || (hasSplit && isBlackjack(2))
                                || isFiveCardCharlie(1)
                                || (hasSplit && isFiveCardCharlie(2))) {
                            Platform.playSound(65549);
                        } else if (playerWon
                                || (hasSplit && splitWon)) {
                            Platform.playSound(65548);
                        } else if (playerTied
                                || (hasSplit && splitTied)) {
                            Platform.playSound(65539);
                        } else {
                            Platform.playSound(65551);
                        }
                        // roundCount counts completed rounds, and in mode 2 it sets the next
                        // stake.
                        roundCount++;
                        state = 19;
                        break dispatch;
                    }

                    // Mode 0 waits for action key 5 to play again with the same bet, or action key
                    // 4 to choose a new bet. Modes 1 and 2 also wait for key 5, unless one of the
                    // three session checks below moves to the timed state 33 at once.
                    case 19: {
                        boolean shouldContinue = false;
                        boolean noTimedState = true;
                        BaseScreen.localPlayer = true;
                        switch (mode) {
                            case 0:
                                if (BaseScreen.keyEvent && (BaseScreen.actionKey5 || BaseScreen.actionKey4)) {
                                    if (BaseScreen.actionKey4) {
                                        pendingBet = -1;
                                    }
                                }
                                break;
                            case 1:
                            case 2:
                                shouldContinue = true;
                                // A mode-2 loss with a life left undoes the roundCount++ from
                                // state 18, spends a life, and resets the bankroll to that round's
                                // stake. startBet 10 and roundCount back at 2 set the bankroll to
                                // 40.
                                if (mode == 2 && (!playerWon
                                        || hasSplit && !playerWon && !splitWon)
                                        && lives > 0
                                        && !isTied(1)) {
                                    roundCount--;
                                    lives--;
                                    bankroll = getRequiredBet();
                                    state = 33;
                                    afterState = 38;
                                    counter = 0;
                                    maxCounter = 2500;
                                    noTimedState = false;
                                    break;
                                }
                                // The bankroll must cover the next stake. In mode 1 that is
                                // maxBet, so the middle row needs at least 50 left.
                                if (getAvailableChips(false) < getRequiredBet()) {
                                    state = 33;
                                    afterState = 21;
                                    counter = 0;
                                    maxCounter = 2500;
                                    noTimedState = false;
                                    break;
                                }
                                // Reaching maxRounds ends the session with the prize in state 22.
                                if (roundCount == maxRounds) {
                                    state = 33;
                                    afterState = 22;
                                    counter = 0;
                                    maxCounter = 2500;
                                    noTimedState = false;
                                    break;
                                }
                                shouldContinue = false;
                                break;
                            default:
                                break;
                        }
                        // Clears the chip stacks that settlement left on the table before the next
                        // round starts.
                        if (BaseScreen.keyEvent && (BaseScreen.actionKey5 || (mode == 0 && BaseScreen.actionKey4))
                                || shouldContinue) {
                            BaseScreen.setActionLabels(30, 30, 30, 30, 30);
                            BaseScreen.showActionBar(true);
                            BaseScreen.setActionsEnabled(true);
                            if (playerWon || playerTied) {
                                clearHandTotal(true, 0);
                                clearHandTotal(true, 3);
                            }
                            if (hasSplit && (splitWon || splitTied)) {
                                clearHandTotal(true, 1);
                                clearHandTotal(true, 4);
                            }
                            if (insured) {
                                if (sidePayout > 0) {
                                    clearHandTotal(true, 2);
                                    clearHandTotal(true, 5);
                                } else {
                                    clearHandTotal(true, 2);
                                }
                            }
                            // When noTimedState is false, state 33 is already set above and must not
                            // be overwritten.
                            if (noTimedState) {
                                state = 38;
                            }
                        }
                        break dispatch;
                    }

                    // The caller receives 3 on every call made while in either state.
                    case 20:
                    case 42:
                        status = 3;
                        break dispatch;

                    // The session ended for lack of bankroll. If global chips still cover minBet,
                    // a replay (key 2, which goes to state 1) or quit (key 1, which goes to state
                    // 20) choice is offered. Otherwise a notice leads to state 20.
                    case 21: {
                        int screenWidth = Platform.getWidth();
                        int screenHeight = Platform.getHeight();
                        switch (mode) {
                            case 1:
                            case 2:
                                if (getAvailableChips(true) >= minBet) {
                                    showMessage(222, null,
                                            screenWidth * 5 / 100,
                                            screenHeight * 10 / 100,
                                            screenWidth * 90 / 100,
                                            screenHeight * 80 / 100,
                                            true);
                                    BaseScreen.setActionLabels(20, 22, 30, 30, 30);
                                    BaseScreen.showActionBar(true);
                                    BaseScreen.setActionsEnabled(true);
                                    state = 31;
                                    nextState = 1;
                                    returnState = 20;
                                } else {
                                    showMessage(174, null,
                                            screenWidth * 5 / 100,
                                            screenHeight * 10 / 100,
                                            screenWidth * 90 / 100,
                                            screenHeight * 80 / 100,
                                            false);
                                    BaseScreen.setActionLabels(30, 30, 30, 30, 21);
                                    BaseScreen.showActionBar(true);
                                    BaseScreen.setActionsEnabled(true);
                                    state = 32;
                                    afterState = 20;
                                }
                                clearHandTotal(true, 2);
                                break;
                            default:
                                break;
                        }
                        break dispatch;
                    }

                    // The session reached maxRounds. The prize goes to the global chips, followed
                    // by the same replay or quit choice. Modes 1 and 2 differ only in the message
                    // shown.
                    case 22: {
                        int screenWidth = Platform.getWidth();
                        int screenHeight = Platform.getHeight();
                        switch (mode) {
                            case 1:
                                addChipsTo(prize, true);
                                BaseScreen.showNotice(BaseScreen.splitLines(Platform.format(labels[1],
                                        new String[] { Integer.toString(prize) })), 2500);
                                showMessage(225, new String[] {
                                        Integer.toString(prize)
                                }, screenWidth * 5 / 100, screenHeight * 10 / 100,
                                        screenWidth * 90 / 100, screenHeight * 80 / 100, true);
                                BaseScreen.setActionLabels(20, 22, 30, 30, 30);
                                BaseScreen.showActionBar(true);
                                BaseScreen.setActionsEnabled(true);
                                state = 31;
                                nextState = 1;
                                returnState = 20;
                                break;
                            case 2:
                                addChipsTo(prize, true);
                                BaseScreen.showNotice(BaseScreen.splitLines(Platform.format(labels[1],
                                        new String[] { Integer.toString(prize) })), 2500);
                                showMessage(224, new String[] {
                                        Integer.toString(prize)
                                }, screenWidth * 5 / 100, screenHeight * 10 / 100,
                                        screenWidth * 90 / 100, screenHeight * 80 / 100, true);
                                BaseScreen.setActionLabels(20, 22, 30, 30, 30);
                                BaseScreen.showActionBar(true);
                                BaseScreen.setActionsEnabled(true);
                                state = 31;
                                nextState = 1;
                                returnState = 20;
                                break;
                            default:
                                break;
                        }
                        Platform.playSound(65550);
                        break dispatch;
                    }

                    // Action key 1 goes to returnState and action key 2 goes to nextState.
                    case 31:
                        if (BaseScreen.keyEvent && (BaseScreen.actionKey1 || BaseScreen.actionKey2)) {
                            if (BaseScreen.actionKey1) {
                                state = returnState;
                            } else {
                                state = nextState;
                            }
                        }
                        break dispatch;

                    case 32:
                        if (BaseScreen.keyEvent && BaseScreen.actionKey5) {
                            state = afterState;
                        }
                        break dispatch;

                    // Leaves on action key 5 or once counter reaches maxCounter, so a state 19
                    // wait ends after 2500 ms.
                    case 33:
                        if (BaseScreen.keyEvent && BaseScreen.actionKey5 || counter == maxCounter) {
                            state = afterState;
                            afterState = -1;
                        }
                        break dispatch;

                    // Waits until every blocking slot has finished or been released.
                    case 34: {
                        boolean animating = false;
                        if ((slotMaskLow & slotBusyLow) != 0
                                || (slotMaskHigh & slotBusyHigh) != 0) {
                            animating = true;
                        }
                        if (!animating) {
                            state = afterState;
                            afterState = -1;
                        }
                        break dispatch;
                    }

                    // The dealt card's moving slot is replaced by two timed, non-blocking slots at
                    // the card's final point: sprite kind 4 at frame 0 and sprite kind 5 at the
                    // card's face frame. The code and layer must be read before releaseSlot,
                    // because getSlotLayer falls back to 1536 on a freed slot.
                    case 35: {
                        int coordType = 0;
                        // Code kind n gives coordinate type n-1. For example, packSlot(2, 1) gives
                        // type 1 and card position 1, which getFrameCoord reads from pair 9 of
                        // spriteCoords.
                        switch (getSlotCode(slotIndex) >> 16 & 0xffff) {
                            case 1:
                                coordType = 0;
                                break;
                            case 2:
                                coordType = 1;
                                break;
                            case 3:
                                coordType = 2;
                                break;
                            case 4:
                                coordType = 3;
                                break;
                            case 5:
                                coordType = 4;
                                break;
                            default:
                                break;
                        }
                        int cardPos = getSlotCode(slotIndex) & 0xffff;
                        int x = getFrameCoord(coordType, cardPos, true);
                        int y = getFrameCoord(coordType, cardPos, false);
                        allocSlot(1, getSlotLayer(slotIndex),
                                0, 0, x, y, 4, 4, 0, 0,
                                packedFrame, 0, true, true, false);
                        // The face frame is suit*13 + rank - 1, so suit 1 and rank 1 give frame
                        // 13.
                        allocSlot(2, getSlotLayer(slotIndex),
                                0, BaseScreen.cardSuit(drawnCard)
                                        * 13 + BaseScreen.cardRank(drawnCard) - 1,
                                x, y, 5, 4, 0, 0,
                                packedFrame, 0, true, true, false);
                        releaseSlot(slotIndex);
                        state = resumeState;
                        break dispatch;
                    }

                    // Replaces the dealer's second card with a hole-card slot, sprite kind 8, at x
                    // 8 when dealerShowsTen is set and 0 otherwise. The animation loop advances
                    // only slots in state 1, and paint draws a state-2 slot at its stored frame,
                    // so this card stays still until state 37 sets it to state 1.
                    case 36: {
                        int frameX = dealerShowsTen ? 8 : 0;
                        allocSlot(2, getSlotLayer(slotIndex),
                                0, 0, frameX, 0, 8, 1, 1, 500,
                                packedFrame, 0, true, true, false);
                        releaseSlot(slotIndex);
                        state = resumeState;
                        break dispatch;
                    }

                    // With one player and every hand busted, the dealer skips its turn.
                    case 37: {
                        if (!BaseScreen.twoPlayers && hasPlayerBust && (!hasSplit || hasSplitBust)) {
                            state = 18;
                            break dispatch;
                        }
                        setPanelFrames(1, false);
                        setPanelFrames(2, false);
                        setPanelFrames(0, true);
                        // Turns over the dealer's second card. Its slots are made blocking and set
                        // to state 1, so the 500 ms hole-card run plays once. When the run ends,
                        // the animation loop clears the mask bit and state 34 moves on to state
                        // 35, which draws this card's face.
                        drawnCard = handCards[0][1];
                        packedFrame = packSlot(1, 1);
                        searchIndex = 0;
                        slotIndex = findSlot(packedFrame);
                        for (int i = 0; i < 33; i++) {
                            if (!isSlotFree(i) && getSlotCode(i) == packedFrame) {
                                setSlotBusy(i);
                            }
                        }
                        for (int i = 0; i < 33; i++) {
                            if (!isSlotFree(i) && getSlotCode(i) == packedFrame) {
                                setSlotState(i, 1);
                            }
                        }
                        BaseScreen.setActionLabels(30, 30, 30, 30, 30);
                        BaseScreen.showActionBar(true);
                        BaseScreen.setActionsEnabled(true);
                        state = 34;
                        afterState = 35;
                        resumeState = 17;
                        break dispatch;
                    }

                    case 38:
                        state = 2;
                        break dispatch;

                    case 39:
                        state = 2;
                        break dispatch;

                    // Takes the mode 1 or mode 2 entry fee from the global chips, then starts the
                    // first round.
                    case 40:
                        removeChipsFrom(minBet, true);
                        state = 2;
                        break dispatch;

                    // Mode-2 cash-out. The stakes on the table go back to the global chips, and
                    // the message shows roundBet before the replay or quit choice.
                    case 41: {
                        addChipsTo(roundBet + (hasSplit ? splitBet : 0), true);
                        int screenWidth = Platform.getWidth();
                        int screenHeight = Platform.getHeight();
                        showMessage(223, new String[] { Integer.toString(roundBet) },
                                screenWidth * 5 / 100, screenHeight * 10 / 100,
                                screenWidth * 90 / 100, screenHeight * 80 / 100, true);
                        BaseScreen.setActionLabels(20, 22, 30, 30, 30);
                        BaseScreen.showActionBar(true);
                        BaseScreen.setActionsEnabled(true);
                        state = 31;
                        nextState = 1;
                        returnState = 20;
                        break dispatch;
                    }

                    // Ends with status 1 once counter reaches maxCounter, or on action key 5 after
                    // more than 1000 ms.
                    case 58:
                        if (counter < maxCounter && (counter <= 1000 || !BaseScreen.keyEvent || !BaseScreen.actionKey5)) {
                            break dispatch;
                        }
                        status = 1;
                        break dispatch;

                    default:
                        break dispatch;
                }
                // Double down (13) and hit (14) leave the switch here to deal one card to the active hand
                int cardCount;
                // A hand never exceeds five cards, because handCards holds five per hand and
                // addCardToHand has no bound check.
                if ((cardCount = handCounts[activeHand][0]) < 5) {
                    // paint draws lower layers first, so hand 2's cards, at layer 1548 and up,
                    // cover hand 1's, at 1536 and up.
                    int layerBase = activeHand == 1 ? 0 : 12;
                    int drawSlotKind;
                    // Local hands 1 and 2 use code kinds 2 and 3. The other player's hand 3 uses
                    // kind 4, and any other hand uses kind 5. State 35 maps each kind to its
                    // coordinate type.
                    if (BaseScreen.localPlayer) {
                        drawSlotKind = activeHand == 1 ? 2 : 3;
                    } else {
                        drawSlotKind = activeHand == 3 ? 4 : 5;
                    }
                    addCardToHand(activeHand,
                            drawnCard = BaseScreen.drawCard());
                    packedFrame = packSlot(drawSlotKind, cardCount);
                    // Code kinds 2 and 4 fly with sprite kind 2 and cardSlotsB, and the others
                    // with sprite kind 6 and cardSlotsC. Every path then waits in 34, is replaced
                    // in 35 and is judged in 16.
                    slotIndex = allocSlot(1,
                            layerBase + 1536 + cardCount,
                            drawSlotKind != 2 && drawSlotKind != 4
                                    ? cardSlotsC[cardCount]
                                    : cardSlotsB[cardCount],
                            0, 0, 0, drawSlotKind != 2 && drawSlotKind != 4
                                    ? 6
                                    : 2, 1, 1, 0,
                            packedFrame, 0, false, true, true);
                    Platform.playSound(65540);
                    state = 34;
                    afterState = 35;
                    resumeState = 16;
                }
            }
            result = status;
        }
        // Advances every slot in state 1. A timed slot counts elapsed time up to its duration. At
        // the end, repeats of -1 loop forever, and otherwise one repeat is spent. When the repeats
        // reach 0, the slot moves to state 4 and is either released or unmasked. For example, 500
        // ms with one repeat ends after 500 ms.
        int slot = 0;
        while (slot < 33) {
            int[] entry = slots[slot];
            if (slots[slot][0] == 1) {
                if (isSlotTimed(slot)) {
                    setSlotElapsed(slot, Math.min(getSlotDuration(slot), slots[slot][5] + elapsedMs));
                    if (slots[slot][5] == getSlotDuration(slot)) {
                        if (entry[9] == -1) {
                            setSlotElapsed(slot, 0);
                            resetSlotSprite(slot);
                        } else {
                            entry[9] = Math.max(0, entry[9] - 1);
                            if (entry[9] == 0) {
                                setSlotState(slot, 4);
                                if (!isSlotKept(slot)) {
                                    releaseSlot(slot);
                                } else {
                                    clearSlotMask(slot);
                                }
                            } else {
                                setSlotElapsed(slot, 0);
                                resetSlotSprite(slot);
                            }
                        }
                    }
                } else {
                    // An untimed slot steps the shared sprite of its kind, and the end is taken
                    // from that sprite's isFinished.
                    Sprite sprite;
                    (sprite = getSlotSprite(getSlotKind(slot))).update(elapsedMs);
                    if (sprite.isFinished()) {
                        if (entry[9] == -1) {
                            resetSlotSprite(slot);
                        } else {
                            setSlotState(slot, 4);
                            if (!isSlotKept(slot)) {
                                releaseSlot(slot);
                            } else {
                                clearSlotMask(slot);
                            }
                        }
                    }
                }
            }
            slot++;
        }
        return result;
    }

    /**
     * factorFor, bonusFor and divisorFor together form one payout table keyed by a layoutFlags
     * kind. Kind 0 gives (3b+1)/2, kind 1 gives b, kind 2 gives (6b+3)/5 (b = 10 gives 12), kind 3
     * gives 2b, and any other kind gives b+1. The three switches must be changed together.
     */
    private static int factorFor(int kind) {
        // Factor 1 is also the fallback, which with bonus 1 and divisor 1 gives b+1 for an
        // unlisted kind.
        int factor = 1;
        switch (kind) {
            case 0:
                factor = 3;
                break;
            case 1:
                factor = 1;
                break;
            case 2:
                factor = 6;
                break;
            case 3:
                factor = 2;
                break;
            default:
                break;
        }
        return factor;
    }

    private static int divisorFor(int kind) {
        int divisor = 1;
        switch (kind) {
            case 0:
                divisor = 2;
                break;
            case 1:
                divisor = 1;
                break;
            case 2:
                divisor = 5;
                break;
            case 3:
                divisor = 1;
                break;
            default:
                break;
        }
        return divisor;
    }

    private static int bonusFor(int kind) {
        int bonus = 1;
        switch (kind) {
            case 0:
                bonus = 1;
                break;
            case 1:
                bonus = 0;
                break;
            case 2:
                bonus = 3;
                break;
            case 3:
                bonus = 0;
                break;
            default:
                break;
        }
        return bonus;
    }

    /**
     * Finds the panel-kind slots of each card in the hand and sets them to frame 0 when active is
     * true, or frame 1 otherwise. Hand 1 uses code kind 2, hand 2 kind 3, and any other hand kind
     * 1.
     */
    private static void setPanelFrames(int hand, boolean active) {
        int cardCount = handCounts[hand][0];
        int slotKind;
        if (hand == 1) {
            slotKind = 2;
        } else if (hand == 2) {
            slotKind = 3;
        } else {
            slotKind = 1;
        }
        for (int n = 0; n < cardCount; n++) {
            int code = packSlot(slotKind, n);
            searchIndex = 0;
            int found;
            // findSlot moves searchIndex past each hit, so continue does not revisit a slot. Only
            // panel slots, sprite kind 4, change frame. The kind-5 face slot with the same code
            // keeps its frame.
            while ((found = findSlot(code)) != -1) {
                if (getSlotKind(found) == 4) {
                    if (active) {
                        setSlotFrame(found, 0);
                        continue;
                    }
                    setSlotFrame(found, 1);
                }
            }
        }
    }

    /**
     * Keeps the box at least two font lines below the top, and shrinks it by the same amount. With
     * a 12-pixel font and y 10, y becomes 24 and h loses 14.
     */
    private void showMessage(int key, String[] params, int x, int y, int w, int h, boolean flag) {
        TextRenderer font = Fonts.mainFont;
        if (y < font.getHeight() << 1) {
            h -= (font.getHeight() << 1) - y;
            y = font.getHeight() << 1;
        }
        // Keys are reset before the layout and input is cleared after it, so the box opens with no
        // pending key event.
        Platform.resetKeys();
        if (params == null) {
            messageBox.setText(0, 1, Platform.getText(key), null, 0);
        } else {
            messageBox.setText(0, 1,
                    Platform.format(Platform.getText(key), params), null, 0);
        }
        messageBox.setSize(w, h);
        messageBox.layout();
        BaseScreen.clearInput();
        messageX = x;
        messageY = y;
        messageCenter = flag;
        messageClosed = false;
        showingMessage = true;
    }

    /**
     * Requires a mode other than 2, no earlier split, exactly two cards of equal cardRank in hand
     * 1, and chips for a second roundBet. Two cards worth 10 each split only if their ranks match.
     */
    private static boolean canSplit(int hand) {
        boolean allowed = false;
        if (mode != 2) {
            int stake = roundBet;
            if (!hasSplit && (handCounts[1][0] == 2
                    && BaseScreen.cardRank(handCards[1][0]) == BaseScreen.cardRank(handCards[1][1]))
                    && (BaseScreen.twoPlayers && stake <= BaseScreen.getChips(true)
                            || !BaseScreen.twoPlayers && stake <= getAvailableChips(false))) {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * Requires a mode other than 2, a hand not yet doubled, two cards totalling 9 to 11, and chips
     * for that hand's stake. For example, 5 and 6 with roundBet 20 and a bankroll of 20 may
     * double.
     */
    private static boolean canDouble(int hand) {
        boolean allowed = false;
        if (mode != 2 && (hand == 1 && !playerDoubled || hand == 2 && !splitDoubled)) {
            int handVal = getHandValue(hand);
            if (handCounts[hand][0] == 2 && (handVal == 9 || handVal == 10 || handVal == 11)
                    && (hand == 1 ? roundBet : splitBet) <= getAvailableChips(false)) {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * Cash-out is offered only in mode 2, and only while the hand holds exactly two cards.
     */
    private static boolean canCashOut(int hand) {
        if (mode == 2 && handCounts[hand][0] == 2) {
            return true;
        }
        return false;
    }

    /**
     * These three helpers use the session bankroll in modes 1 and 2 when useGlobal is false.
     * Otherwise they use the global chips.
     */
    private static final int getAvailableChips(boolean useGlobal) {
        int chips;
        if (mode != 0 && !useGlobal) {
            chips = bankroll;
        } else {
            chips = BaseScreen.getChips(true);
        }
        return chips;
    }

    private static final void addChipsTo(int amount, boolean useGlobal) {
        if (mode != 0 && !useGlobal) {
            bankroll += amount;
            return;
        }
        BaseScreen.addChips(amount, true);
    }

    private static final void removeChipsFrom(int amount, boolean useGlobal) {
        if (mode != 0 && !useGlobal) {
            bankroll -= amount;
            return;
        }
        BaseScreen.removeChips(amount);
    }

    /**
     * In mode 2 the stake doubles each round: startBet 10 with roundCount 3 needs 80.
     */
    private static int getRequiredBet() {
        if (mode == 2) {
            return (1 << roundCount) * startBet;
        }
        return maxBet;
    }

    /**
     * A blackjack or charlie wins even against a dealer blackjack. Otherwise a dealer blackjack
     * wins, and a player bust loses before a dealer bust is checked, so 22 against 23 loses. In
     * mode 2, a tie counts as a win.
     */
    private static boolean isWinning(int hand) {
        boolean isWinning = false;
        if (!isBlackjack(hand) && !isFiveCardCharlie(hand)) {
            if (isBlackjack(0)) {
                isWinning = false;
            } else if (getHandValue(hand) > 21) {
                isWinning = false;
            } else if (getHandValue(0) > 21) {
                isWinning = true;
            } else if (getHandValue(hand) > getHandValue(0)) {
                isWinning = true;
            } else if (isTied(hand) && mode == 2) {
                isWinning = true;
            }
        } else {
            isWinning = true;
        }
        return isWinning;
    }

    /**
     * A tie needs equal values of 21 or less with neither hand a blackjack. For example, 20
     * against 20 ties, while three cards making 21 against a dealer blackjack do not.
     */
    private static boolean isTied(int hand) {
        boolean isTied = false;
        if (isBlackjack(hand)) {
            return false;
        }
        if (isBlackjack(0)) {
            return false;
        }
        if (getHandValue(hand) <= 21 && getHandValue(hand) == getHandValue(0)) {
            isTied = true;
        }
        return isTied;
    }

    /**
     * Packs the kind into the high 16 bits and the index into the low 16. For example, packSlot(2,
     * 3) gives 0x20003. paint and state 35 unpack it by shifting right 16.
     */
    private static int packSlot(int kind, int index) {
        return kind << 16 & -65536 | index & 65535;
    }

    private static final int getSlotCode(int index) {
        return slots[index][12];
    }

    private static final int getSlotKind(int index) {
        return slots[index][7];
    }

    private static final int getSlotDuration(int index) {
        return slots[index][6];
    }

    private static final void setSlotState(int index, int value) {
        slots[index][0] = value;
    }

    /**
     * Negative values are stored as 0.
     */
    private static final void setSlotElapsed(int index, int value) {
        slots[index][5] = Math.max(0, value);
    }

    /**
     * Clamps the frame into the range of the kind's sprite frames.
     */
    private static final void setSlotFrame(int slotIndex, int frame) {
        slots[slotIndex][2] = Math.max(0, Math.min(frame, getSlotSprite(slots[slotIndex][7]).getFrameCount() - 1));
    }

    /**
     * State 5 marks a free slot. A new array has every slot at state 0, which counts as in use, so
     * clearAllSlots must run before allocSlot can find a slot.
     */
    private static final boolean isSlotFree(int index) {
        if (slots[index][0] == 5) {
            return true;
        }
        return false;
    }

    private static final boolean isSlotTimed(int index) {
        if (slots[index][10] == 1) {
            return true;
        }
        return false;
    }

    private static final boolean isSlotKept(int index) {
        if (slots[index][11] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Kinds 1, 2, 4, 5, 6, 7 and 8 map to loaded sprites, and any other kind yields null.
     */
    private static Sprite getSlotSprite(int kind) {
        Sprite sprite = null;
        switch (kind) {
            case 1:
                sprite = dealerCardSprite;
                break;
            case 2:
                sprite = playerCardSprite;
                break;
            case 4:
                sprite = panelSprite;
                break;
            case 5:
                sprite = cardFaceSprite;
                break;
            case 6:
                sprite = splitCardSprite;
                break;
            case 7:
                sprite = standSprite;
                break;
            case 8:
                sprite = holeCardSprite;
                break;
            default:
                break;
        }
        return sprite;
    }

    /**
     * Slots 0 to 31 use slotBusyLow, and slot 32 uses bit 0 of slotBusyHigh.
     */
    private static final void setSlotBusy(int slotIndex) {
        if (slotIndex < 32) {
            slotBusyLow |= 1 << slotIndex;
            return;
        }
        slotBusyHigh |= 1 << slotIndex - 32;
    }

    /**
     * Clears only the mask bit. The busy bit stays, but state 34 tests mask AND busy, so this is
     * enough to end a wait.
     */
    private static final void clearSlotMask(int slotIndex) {
        if (slotIndex < 32) {
            slotMaskLow &= ~(1 << slotIndex);
            return;
        }
        slotMaskHigh &= ~(1 << slotIndex - 32);
    }

    /**
     * Scans forward from searchIndex and returns -1 once the cursor reaches 33.
     */
    private static final int findSlot(int code) {
        int found;
        for (found = -1; searchIndex < 33; searchIndex++) {
            if (!isSlotFree(searchIndex) && getSlotCode(searchIndex) == code) {
                found = searchIndex++;
                break;
            }
        }
        return found;
    }

    /**
     * Play mode 2 runs in reverse and starts from the last frame. Other modes start from frame 0.
     */
    private static final void resetSlotSprite(int index) {
        int kind = slots[index][7];
        if (slots[index][8] == 2) {
            getSlotSprite(kind).setFrame(getSlotSprite(kind).getFrameCount() - 1);
            return;
        }
        getSlotSprite(kind).setFrame(0);
    }

    /**
     * Takes the lowest free slot and returns its index, or returns -1 with nothing changed when
     * all 33 are in use.
     */
    private static final int allocSlot(int slotState, int layer, int animation, int frame, int x, int y, int spriteKind,
            int playMode, int repeats, int duration, int code, int reserved, boolean timed, boolean visible,
            boolean blocking) {
        int freeIndex = -1;
        int index;
        for (index = 0; index < slots.length; index++) {
            if (isSlotFree(index)) {
                freeIndex = index;
                break;
            }
        }
        if (freeIndex != -1) {
            slots[index][13] = layer;
            slots[index][0] = slotState;
            slots[index][1] = animation;
            slots[index][2] = frame;
            slots[index][3] = x;
            slots[index][4] = y;
            slots[index][5] = 0;
            slots[index][6] = duration;
            slots[index][7] = spriteKind;
            slots[index][8] = playMode;
            slots[index][9] = repeats;
            slots[index][10] = timed ? 1 : 0;
            slots[index][11] = 1;
            slots[index][12] = code;
            slots[index][14] = 0;
            // Marks the slot as allocated. Non-blocking slots also have any leftover busy bit
            // cleared, so state 34 does not wait on them.
            if (index < 32) {
                slotMaskLow |= 1 << index;
            } else {
                slotMaskHigh |= 1 << index - 32;
            }
            if (blocking) {
                setSlotBusy(index);
            } else {
                if (index < 32) {
                    slotBusyLow &= ~(1 << index);
                } else {
                    slotBusyHigh &= ~(1 << index - 32);
                }
            }
            // A timed slot passes 0 repeats to the sprite, because paint sets its frame from
            // elapsed time. An untimed slot with negative repeats passes 1.
            if (timed) {
                getSlotSprite(spriteKind).setAnimation(animation, 0, false);
            } else if (repeats > -1) {
                getSlotSprite(spriteKind).setAnimation(animation, repeats, false);
            } else {
                getSlotSprite(spriteKind).setAnimation(animation, 1, false);
            }
            if (frame != 0) {
                getSlotSprite(spriteKind).setFrame(Math.min(Math.max(0, frame), getSlotSprite(spriteKind).getFrameCount() - 1));
            } else {
                resetSlotSprite(index);
            }
        }
        return freeIndex;
    }

    /**
     * Releasing each slot clears its mask bit. The busy words are zeroed separately, because
     * releaseSlot leaves them set.
     */
    private static void clearAllSlots() {
        int index = 0;
        while (index < 33) {
            releaseSlot(index);
            index++;
        }
        slotBusyHigh = 0;
        slotBusyLow = 0;
    }

    /**
     * Does nothing for a slot that is already free.
     */
    private static final void releaseSlot(int index) {
        if (!isSlotFree(index)) {
            setSlotState(index, 5);
            clearSlotMask(index);
        }
    }

    private static final int getSlotLayer(int index) {
        int frameCode = 1536;
        if (!isSlotFree(index)) {
            frameCode = slots[index][13];
        }
        return frameCode;
    }

    /**
     * Type 0 reads pairs 3 to 7, types 2 and 4 read pairs 13 to 17, and any other type reads pairs
     * 8 to 12, offset by the card position. For example, type 2 and card 1 read spriteCoords[28]
     * and [29].
     */
    private static final int getFrameCoord(int type, int slotCode, boolean isX) {
        int coordBase;
        switch (type) {
            case 0:
                coordBase = 3;
                break;
            case 2:
            case 4:
                coordBase = 13;
                break;
            default:
                coordBase = 8;
                break;
        }
        if (isX) {
            coordBase = spriteCoords[2 * (coordBase + slotCode)];
        } else {
            coordBase = spriteCoords[2 * (coordBase + slotCode) + 1];
        }
        return coordBase;
    }

    /**
     * Drawing order: background, chip stacks and their amounts, slots by ascending layer, hand
     * values, then either the message box or the lives stars.
     */
    public final void paint(Graphics graphics) {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        graphics.setColor(5333305);
        graphics.fillRect(0, 0, screenW, screenH);
        int stack = 0;
        while (stack <= 2) {
            if (handTotals[stack] > 0) {
                // A stack is drawn only for a positive amount, so the -1 and 0 values left between
                // states are skipped.
                chipStackSprite.paint(graphics, spriteCoords[2 * stack] + BaseScreen.offsetX, spriteCoords[2 * stack + 1] + BaseScreen.offsetY);
            }
            stack++;
        }
        int label = 0;
        while (label <= 2) {
            if (handTotals[label] > 0) {
                // The label sits at the stack point's y or higher, clamped above the lower stacks,
                // plus 8. With screenBottom 200 and a 20-pixel stack, stack 0 is at most 160 + 8.
                int labelY = Math.min(spriteCoords[2 * label + 1], BaseScreen.screenBottom - (2 - label) * chipStackSprite.getHeight()) + 8 + BaseScreen.offsetY;
                try {
                    // In MIDP, face 0, style 0 and size 8 are the system face, plain style and
                    // small size. Anchor 17 is HCENTER | TOP. Any exception while drawing the
                    // amount skips only that label.
                    Font font = Font.getFont(0, 0, 8);
                    TextRenderer renderer;
                    (renderer = new TextRenderer(font, 16777215, -1)).drawString(graphics, Integer.toString(handTotals[label]),
                            Math.max(renderer.stringWidth(Integer.toString(handTotals[label])) >> 1, spriteCoords[2 * label] + BaseScreen.offsetX), labelY, 17);
                } catch (Exception ignored) {
                }
            }
            label++;
        }
        // Includes free slots, which are filtered out later. The sort swaps only on strictly
        // greater layers, so slots with equal layers stay in index order.
        int orderIdx = 0;
        int slotIdx = 0;
        while (orderIdx < slotOrder.length) {
            slotOrder[orderIdx] = slots[slotIdx][13];
            slotOrder[orderIdx + 1] = slotIdx;
            orderIdx += 2;
            slotIdx++;
        }
        // Bubble sort of (layer, slot) pairs by layer
        int[] order;
        int end = (order = slotOrder).length - 2;
        while (end >= 0) {
            int i = 2;
            while (i <= end) {
                if (order[i - 2] > order[i]) {
                    int layer = order[i - 2];
                    int slot = order[i - 2 + 1];
                    order[i - 2] = order[i];
                    order[i - 2 + 1] = order[i + 1];
                    order[i] = layer;
                    order[i + 1] = slot;
                }
                i += 2;
            }
            end -= 2;
        }
        int index = 0;
        while (index < 33) {
            int slot = slotOrder[(index << 1) + 1];
            int[] entry = slots[slot];
            if (!isSlotFree(slot)) {
                Sprite sprite = getSlotSprite(getSlotKind(slot));
                int codeKind = entry[12] >> 16;
                boolean scale = codeKind == 2 || codeKind == 3;
                boolean onPanel = codeKind == 4 || codeKind == 5;
                boolean onCard = !scale && !onPanel;
                // A timed slot's frame follows elapsed time. For example, 10 frames starting at 0,
                // 250 ms into 500, gives frame 5. Play mode 2 runs the same range backwards. Play
                // mode 4, or slot state 2, keeps the stored frame.
                if (isSlotTimed(slot)) {
                    sprite.setAnimation(entry[1], 0, false);
                    int amount;
                    if (entry[8] == 4 || entry[0] == 2) {
                        amount = entry[2];
                    } else {
                        int elapsed = slots[slot][5];
                        int animRange = sprite.getFrameCount() - entry[14];
                        if (getSlotDuration(slot) > 0) {
                            if (entry[8] == 2) {
                                amount = entry[2] = Math.max(-(animRange - 1) * elapsed / getSlotDuration(slot) + animRange - 1, 0);
                            } else {
                                amount = entry[2] = Math.min(animRange * elapsed / getSlotDuration(slot) + entry[14],
                                        animRange - 1);
                            }
                        } else if (entry[8] == 2) {
                            amount = 0;
                        } else {
                            amount = animRange - 1;
                        }
                    }
                    sprite.setFrame(amount);
                }
                int x = entry[3] + BaseScreen.offsetX;
                int y = entry[4] + BaseScreen.offsetY;
                int kind;
                // Sprite kinds 2 and 6 are drawn 10 pixels higher than their slot point.
                if ((kind = entry[7]) == 2 || kind == 6) {
                    y -= 10;
                }
                if (onPanel) {
                    x += scrollOffset;
                }
                sprite.paint(graphics, x, y);
            }
            index++;
        }
        // While a card is in flight (states 34 and 35), a hand's value is hidden until the card
        // lands. It stays visible while the dealer draws (resumeState 17), and for a split hand
        // that is not active.
        switch (state) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 35:
            case 37:
            case 53:
                for (int player = 0; player <= (BaseScreen.twoPlayers ? 1 : 0); player++) {
                    boolean first = player == 0;
                    int handBase = first ? 0 : 2;
                    boolean split = first ? hasSplit : false;
                    if (handCounts[1][0] > 1
                            && (state != 35 && state != 34
                                    || resumeState == 17
                                    || split && activeHand != handBase + 1 && afterState != 39
                                            && afterState != 2)) {
                        drawHandCount(graphics, handBase + 1, handCounts[0][0] - 1);
                    }
                    if (split && handCounts[2][0] > 1 && (state != 35 && state != 34 || resumeState == 17)) {
                        drawHandCount(graphics, handBase + 2, handCounts[0][0] - 1);
                    }
                }
                break;
            default:
                break;
        }
        // The dealer's value appears only after state 17 has set dealerRevealed.
        switch (state) {
            case 17:
            case 18:
            case 19:
                if (dealerRevealed) {
                    drawHandCount(graphics, 0, handCounts[0][0] - 1);
                }
                break;
            default:
                break;
        }
        // An open message is drawn last, and the lives stars are left out while it shows.
        if (showingMessage) {
            messageBox.paint(graphics, messageX, messageY);
            return;
        }
        if (mode == 2) {
            // Stars run leftward from the right edge, each 5/4 of the glyph width apart. A width
            // of 8 spaces them 10 apart.
            int starWidth = Fonts.iconFont.charWidth('*') * 5 / 4;
            for (int star = 0; star < lives; star++) {
                Fonts.iconFont.drawChar(graphics, '*', screenW - starWidth - star * starWidth, 2, 20);
            }
        }
    }

    /**
     * Draws the value 27 pixels right of the hand's last card point. Hands 3 and 4 are shifted by
     * scrollOffset and moved up one font line. For hand 0 the caller supplies the card index.
     */
    private static void drawHandCount(Graphics graphics, int hand, int dealerCardIndex) {
        int value = 0;
        int xShift = 0;
        int yShift = 0;
        int cardIndex = 0;
        switch (hand) {
            case 0:
                value = getHandValue(0);
                cardIndex = dealerCardIndex;
                break;
            case 1:
                value = getHandValue(1);
                cardIndex = handCounts[1][0] - 1;
                xShift = 0;
                break;
            case 2:
                value = getHandValue(2);
                cardIndex = handCounts[2][0] - 1;
                xShift = 0;
                break;
            case 3:
                value = getHandValue(3);
                cardIndex = handCounts[3][0] - 1;
                xShift = 0 + scrollOffset;
                yShift = Fonts.mainFont.getHeight();
                break;
            case 4:
                value = getHandValue(4);
                cardIndex = handCounts[4][0] - 1;
                xShift = 0 + scrollOffset;
                yShift = Fonts.mainFont.getHeight();
                break;
            default:
                break;
        }
        int x = getFrameCoord(hand, cardIndex, true) + xShift + BaseScreen.offsetX;
        int y = getFrameCoord(hand, cardIndex, false) + BaseScreen.offsetY - yShift;
        Fonts.mainFont.drawString(graphics, Integer.toString(value), x + 27, y, 20);
    }

    /**
     * Has no bound check. Callers keep each hand at five cards: the deal code checks for fewer
     * than 5, and state 17 stops at 5.
     */
    private static void addCardToHand(int hand, int card) {
        handCards[hand][handCounts[hand][0]++] = card;
    }

    /**
     * Needs exactly two cards, at least one of them an ace, and a value of 21. This also holds for
     * a split hand that reaches ace and ten.
     */
    private static boolean isBlackjack(int hand) {
        boolean isBlackjack = false;
        if (handCounts[hand][0] == 2) {
            int num = 0;
            int count = handCounts[hand][0];
            for (int i = 0; i < count; i++) {
                if (BaseScreen.isAce(handCards[hand][i])) {
                    ++num;
                }
            }
            if (num > 0) {
                isBlackjack = true;
            }
        }
        if (isBlackjack && getHandValue(hand) == 21) {
            return true;
        }
        return false;
    }

    /**
     * Five cards totalling exactly 21 are not a charlie.
     */
    private static boolean isFiveCardCharlie(int hand) {
        if (handCounts[hand][0] == 5 && getHandValue(hand) < 21) {
            return true;
        }
        return false;
    }

    /**
     * Non-aces count their rank, capped at 10. One ace counts 11 when that keeps the hand at 21 or
     * less, and the rest count 1. A, A, 9 gives 9+1+11 = 21, while A, 7, 5 gives 13.
     */
    private static int getHandValue(int hand) {
        int total = 0;
        int aceCount = 0;
        int count = handCounts[hand][0];
        for (int i = 0; i < count; i++) {
            int card = handCards[hand][i];
            if (!BaseScreen.isAce(card)) {
                total += Math.min(BaseScreen.cardRank(card), 10);
                continue;
            }
            ++aceCount;
        }
        if (aceCount != 0) {
            if (total + (aceCount - 1) < 11) {
                total = total + (aceCount - 1) + 11;
            } else {
                total += aceCount;
            }
        }
        return total;
    }

    public final int getNextScreen() {
        return 9;
    }

    /**
     * An IOException from any id propagates to loadStage, which ignores it and leaves that stage's
     * sprite unset.
     */
    private static SpriteFrame[] loadSprites(int[] ids) throws IOException {
        SpriteFrame[] sprites = new SpriteFrame[ids.length];
        for (int i = 0; i < ids.length; i++) {
            sprites[i] = new SpriteFrame(ids[i], false);
        }
        return sprites;
    }

    /**
     * Stages must run in order: stage 7 reads pointsSprite from stage 1, and stage 8 fills the
     * texts that updateGame and showHelpScreen index.
     */
    public final void loadStage(int stage) {
        try {
            switch (stage) {
                case 0:
                    return;
                case 1:
                    pointsSprite = new Sprite(loadSprites(pointsIds), false);
                    return;
                case 2:
                    dealerCardSprite = new Sprite(loadSprites(dealerCardIds), false);
                    return;
                case 3:
                    playerCardSprite = new Sprite(loadSprites(playerCardIds), false);
                    return;
                case 4:
                    splitCardSprite = new Sprite(loadSprites(splitCardIds), false);
                    return;
                case 5:
                    cardFaceSprite = new Sprite(loadSprites(cardFaceIds), false);
                    return;
                case 6:
                    panelSprite = new Sprite(loadSprites(panelIds), false);
                    return;
                case 7:
                    holeCardSprite = new Sprite(loadSprites(holeCardIds), false);
                    standSprite = new Sprite(loadSprites(standIds), false);
                    chipStackSprite = new Sprite(loadSprites(chipStackIds), false);
                    // 18 (x, y) points taken from the points sprite's reference points.
                    spriteCoords = new int[36];
                    coordIndex = new int[] {
                            0, 2, 1, 12, 3, 4, 5, 6, 7, 17, 9, 10, 11, 8, 13, 14, 15, 16
                    };
                    // Reads the 18 reference points of animation 0 and stores point i at pair
                    // coordIndex[i]. For example, point 9 becomes pair 17.
                    pointsSprite.setAnimation(0, 0, false);
                    Point[] frameCenters = pointsSprite.getReferencePoints();
                    for (int i = 0; i < 18; i++) {
                        Point center = frameCenters[i];
                        spriteCoords[2 * coordIndex[i]] = center.x;
                        spriteCoords[2 * coordIndex[i] + 1] = center.y;
                    }
                    return;
                case 8:
                    helpTexts = new String[textIds.length][];
                    labels = new String[labelIds.length];
                    for (int i = 0; i < textIds.length; i++) {
                        helpTexts[i] = BaseScreen.splitLines(Platform.getText(textIds[i]));
                    }
                    for (int i = 0; i < labelIds.length; i++) {
                        labels[i] = Platform.getText(labelIds[i]);
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * local true writes handTotals, the values paint draws. Only indices 0..2 are stored; larger
     * indices leave both arrays unchanged.
     */
    private static final void setHandTotal(boolean local, int handIndex, int amount) {
        int[] totals = local ? handTotals : otherTotals;
        if (handIndex <= 2) {
            totals[handIndex] = amount;
        }
    }

    /**
     * Like setHandTotal, it ignores indices above 2.
     */
    private static final void clearHandTotal(boolean local, int handIndex) {
        int[] totals = local ? handTotals : otherTotals;
        if (handIndex <= 2) {
            totals[handIndex] = 0;
        }
    }

    /**
     * Clears only the locally drawn amounts. otherTotals is left as it is.
     */
    private static final void clearHandTotals() {
        handTotals[0] = 0;
        handTotals[2] = 0;
        handTotals[1] = 0;
    }

    /**
     * Needs labels from loadStage(8). It must run before paintHelp or updateHelp, because they use
     * helpBox without a null check.
     */
    public final void showHelpScreen() {
        BaseScreen.helpScrollX = 0;
        BaseScreen.helpScrollY = 0;
        if (helpBox == null) {
            helpBox = new Painter();
        }
        String infoText = labels[2];
        helpBox.setStyle(1, 1, 0);
        helpBox.setText(0, 1, infoText, null, 0);
        BaseScreen.layoutHelpArea(false);
        helpBox.setSize(BaseScreen.helpWidth, BaseScreen.helpHeight);
        helpBox.setAlignment(2);
        helpBox.setFonts(Fonts.menuFont, Fonts.menuFont, Fonts.menuFont);
    }

    public final void paintHelp(Graphics graphics) {
        BaseScreen.paintHelpBackground(graphics);
        int centeredX = BaseScreen.helpX;
        helpBox.paint(graphics, centeredX, BaseScreen.helpY);
    }

    public final void updateHelp(int elapsedMs) {
        helpBox.update(elapsedMs);
    }
}
