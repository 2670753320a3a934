import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * What the game screens share: the deck, the players' chips and bets, the bet selector, the five
 * action keys, the action bar, the notice and the help panel. The canvas hands it the keys
 * (pressKey), advances its timer (tick) and lets it draw over the screen (paintOverlay).
 */
public abstract class BaseScreen {
    /**
     * Each wallet starts at 1000; chips is static, so the amount carries over from game to game
     * and is never reset.
     */
    private static final int START_CHIPS = 1000;
    private static final int DEFAULT_MINIMUM = 1;
    /** The label id of an empty action key. */
    private static final int NO_LABEL = 30;

    /** Up to four decks and two jokers. A card is suit << 4 | rank; a joker has rank 0. */
    static int[] deck = new int[4 * 52 + 2];
    /**
     * Count of cards resetDeck filled; shuffleDeck only reorders positions below it.
     */
    public static int deckSize;
    /** Position of the next card drawCard gives. */
    static int drawIndex;
    /**
     * Shared by every shuffle.
     */
    private static Random random = new Random();

    /** One wallet per player, index 0 the human, kept for the life of the program. */
    private static int[] chips = { START_CHIPS, START_CHIPS };
    private static int[] bets = { 10, 10 };
    private static int[] sideValues = new int[2];
    public static int minChips = DEFAULT_MINIMUM;
    public static int minimumBet = DEFAULT_MINIMUM;
    /** Shown in the chips line instead of the chips when not -1. */
    private static int displayedChips = -1;
    private static boolean scoreVisible = true;
    private static boolean betting;

    public static boolean keyEvent;
    public static boolean actionKey1;
    public static boolean actionKey2;
    public static boolean actionKey3;
    public static boolean actionKey4;
    public static boolean actionKey5;
    public static boolean inputReady;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean selectPressed;
    public static boolean menuPressed;
    public static boolean confirmPressed;
    public static int inputCode;
    public static int inputParam;
    public static boolean debugMode;
    public static boolean rankCheatPressed;
    public static boolean suitCheatPressed;
    public static boolean peekTogglePressed;
    public static boolean vibratePressed;
    private static boolean inputEnabled = true;
    public static boolean localPlayer = true;
    public static boolean playerTurn = true;
    public static boolean twoPlayers;
    public static boolean versusMode;
    public static int startState;

    static int[] actionLabels = { NO_LABEL, NO_LABEL, NO_LABEL, NO_LABEL, NO_LABEL };
    private static boolean actionBarVisible = true;

    /** Message 0, the only one: its lines, position (x -1 centres it) and ms left (-1 for ever). */
    static String[] messageLines;
    private static int messageX;
    private static int messageY;
    private static int messageTime;

    public static int offsetX;
    public static int offsetY;
    public static int centerX;
    public static int centerY;
    /** Bottom of the play area, where the action bar starts. */
    public static int screenBottom;
    public static int helpX;
    public static int helpY;
    public static int helpWidth;
    public static int helpHeight;
    public static int helpScrollX;
    public static int helpScrollY;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int scrollOffset;
    public static int maxScroll;

    static {
        // Runs when BaseScreen is first used, so Platform.width and height must already be set;
        // MainCanvas sets them before it builds the screens.
        centerX = Platform.getWidth() >> 1;
        // Reserves the label font's height plus 4 px at the bottom for the action bar.
        screenBottom = Platform.getHeight() - Fonts.labelFont.getHeight() - 4;
        layoutHelpArea(false);
    }

    public abstract void releaseResources();

    /**
     * Clears what the screen left on show: the notice, the action bar labels, the bet selector,
     * the chips shown in place of the wallet and the table minimum.
     */
    public void onHide() {
        hideMessage(0, false);
        setActionLabels(NO_LABEL, NO_LABEL, NO_LABEL, NO_LABEL, NO_LABEL);
        enableBetting(false);
        setDisplayedChips(-1);
        // Puts the minimum back to 1 so the next game's bets aren't held to this table's floor.
        applyTableMinimum(DEFAULT_MINIMUM);
    }

    public static void releaseSprite(Sprite sprite) {
        if (sprite != null) {
            // Only the animation list is dropped; the current animation stays, so paint still
            // works but setAnimation would fail.
            sprite.animations = null;
        }
    }

    /**
     * Needs decks <= 4 and jokers <= 2, or the 210-slot array overflows.
     */
    public static void resetDeck(int jokers, int decks) {
        deckSize = 0;
        for (int d = 0; d < decks; d++) {
            for (int suit = 0; suit < 4; suit++) {
                for (int rank = 1; rank <= 13; rank++) {
                    // Rank takes the low four bits, suit the bits above: suit 2, rank 13 gives 2
                    // << 4 | 13 = 45.
                    deck[deckSize++] = suit << 4 | rank;
                }
            }
        }
        for (int j = 0; j < jokers; j++) {
            // Rank 0 marks a joker; the joker number goes in the suit bits, so the two jokers are
            // 0 and 16.
            deck[deckSize++] = j << 4;
        }
        drawIndex = 0;
    }

    public static void shuffleDeck() {
        // Each position swaps with a random one at or below it, so every order of the first
        // deckSize cards is equally likely.
        for (int i = deckSize - 1; i > 0; i--) {
            swapCards(i, random.nextInt(i + 1));
        }
        drawIndex = 0;
    }

    public static void shuffleDeck(int jokers, int decks) {
        resetDeck(jokers, decks);
        shuffleDeck();
    }

    public static int drawCard() {
        // Nothing here checks drawIndex against deckSize; callers keep it in range.
        return deck[drawIndex++];
    }

    /**
     * Positions 0-4 are the poker hand; drawing goes on after them.
     */
    public static void dealHand() {
        // Skips the five hand cards without reading them; callers read those with getCard.
        drawIndex = 5;
    }

    public static int getCard(int index) {
        return deck[index];
    }

    public static void swapCards(int i, int j) {
        int card = deck[i];
        deck[i] = deck[j];
        deck[j] = card;
    }

    public static int cardRank(int card) {
        // Low four bits: 45 & 15 = 13.
        return card & 15;
    }

    public static int cardSuit(int card) {
        // 45 >> 4 = 2; joker 16 gives 1.
        return card >> 4;
    }

    public static int getRank(int card) {
        return cardRank(card);
    }

    public static int getSuit(int card) {
        return cardSuit(card);
    }

    public static boolean isAce(int card) {
        return cardRank(card) == 1;
    }

    public static boolean isJoker(int card) {
        return cardRank(card) == 0;
    }

    /**
     * Poker value: joker 0, ace 14, otherwise the rank.
     */
    public static int getRankValue(int card) {
        // Ace counts 14 so it ranks above the king's 13.
        return isAce(card) ? 14 : cardRank(card);
    }

    private static int player(boolean human) {
        return human ? 0 : 1;
    }

    public static int getChips(boolean human) {
        return chips[player(human)];
    }

    public static void addChips(int amount, boolean human) {
        chips[player(human)] += amount;
    }

    public static void removeChips(int amount) {
        // Always the human's wallet, and it can go below zero.
        chips[0] -= amount;
    }

    public static int getCredits(boolean human) {
        return getChips(human);
    }

    public static void addCredits(int amount, boolean human) {
        addChips(amount, human);
    }

    public static void deductCredits(int amount) {
        removeChips(amount);
    }

    public static void applyTableMinimum(int minimum) {
        // Both minimum fields always hold the same value.
        minChips = minimumBet = minimum;
    }

    /**
     * Keeps the bet at or above the table minimum and within the player's chips.
     */
    public static void setBet(int bet, boolean human) {
        // The minimum is applied first and the chips cap last, so the cap wins. With a minimum of
        // 5 and 30 chips, 40 becomes 30 and 2 becomes 5. With 3 chips, the bet is 3.
        bets[player(human)] = Math.min(Math.max(bet, minChips), getChips(human));
    }

    public static int getBet(boolean human) {
        return bets[player(human)];
    }

    public static void setDisplayedChips(int amount) {
        displayedChips = amount;
    }

    public static void setScoreVisible(boolean visible) {
        scoreVisible = visible;
    }

    public static void setSideValue(int amount, boolean human) {
        sideValues[player(human)] = amount;
    }

    public static void enableBetting(boolean on) {
        betting = on;
    }

    public static void openBetMenu() {
        enableBetting(true);
        // Label ids for keys 1-5, in the order updateBetMenu reads them.
        setActionLabels(9, 8, 3, 2, 21);
    }

    /**
     * Runs the bet selector for one frame: keys 1-4 change the bet by -10, -1, +1 and +10, key 5
     * confirms and closes it. True once confirmed.
     */
    public static boolean updateBetMenu() {
        // Turned on at every call, so calling this reopens the selector even after
        // enableBetting(false).
        betting = true;
        // One step per frame; if several flags are set, the first in this order wins. The clamp
        // runs even on step 0, so a change in chips re-limits the bet.
        int step = actionKey1 ? -10 : actionKey2 ? -1 : actionKey3 ? 1 : actionKey4 ? 10 : 0;
        setBet(getBet(true) + step, true);
        if (actionKey5) {
            betting = false;
        }
        // clearInput clears actionKey5 at the end of the frame, so this is true only in the frame
        // key 5 arrived.
        return actionKey5;
    }

    public static boolean isBetConfirmed() {
        // Also moves the bet, because it runs the selector.
        return updateBetMenu();
    }

    /**
     * Hands a key to the screen while input is on: keys 1-5 are the action keys, 6-9 the debug
     * keys, and every key reaches the message box as inputCode and inputParam.
     */
    static void pressKey(int code, int gameAction) {
        // A key that arrives while input is off is dropped, not kept for later.
        if (!inputEnabled) {
            return;
        }
        // Set for every key, including keys with no case below.
        keyEvent = inputReady = true;
        inputCode = code;
        inputParam = gameAction;
        switch (code) {
            // Each action key sets two flags; clearInput must clear both.
            case Canvas.KEY_NUM1:
                actionKey1 = leftPressed = true;
                break;
            case Canvas.KEY_NUM2:
                actionKey2 = rightPressed = true;
                break;
            case Canvas.KEY_NUM3:
                actionKey3 = selectPressed = true;
                break;
            case Canvas.KEY_NUM4:
                actionKey4 = menuPressed = true;
                break;
            case Canvas.KEY_NUM5:
                actionKey5 = confirmPressed = true;
                break;
            case Canvas.KEY_NUM6:
                rankCheatPressed = true;
                break;
            case Canvas.KEY_NUM7:
                suitCheatPressed = true;
                break;
            case Canvas.KEY_NUM8:
                peekTogglePressed = true;
                break;
            case Canvas.KEY_NUM9:
                vibratePressed = true;
                break;
            default:
                break;
        }
    }

    public static void clearInput() {
        // Must clear every flag pressKey can set.
        keyEvent = inputReady = false;
        actionKey1 = leftPressed = false;
        actionKey2 = rightPressed = false;
        actionKey3 = selectPressed = false;
        actionKey4 = menuPressed = false;
        actionKey5 = confirmPressed = false;
        rankCheatPressed = suitCheatPressed = peekTogglePressed = vibratePressed = false;
        inputCode = inputParam = 0;
    }

    public static void setActionsEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public static void setInputEnabled(boolean enabled) {
        setActionsEnabled(enabled);
    }

    /**
     * The text ids shown over keys 1-5.
     */
    public static void setActionLabels(int key1, int key2, int key3, int key4, int key5) {
        // paintOverlay reads all five entries.
        actionLabels = new int[] { key1, key2, key3, key4, key5 };
    }

    public static void setKeyIcons(int key1, int key2, int key3, int key4, int key5) {
        setActionLabels(key1, key2, key3, key4, key5);
    }

    public static void showActionBar(boolean visible) {
        actionBarVisible = visible;
    }

    /**
     * Shows lines as message 0 at (x, y), x -1 for centred, until hidden. The last argument is
     * accepted for the callers' signature.
     */
    public static void showMessage(String[] lines, int id, int x, int y, boolean unused) {
        // The id is ignored: there is only message 0, and a new message replaces the old one.
        messageLines = lines;
        messageX = x;
        messageY = y;
        // -1 makes tick leave the message up; showNotice sets its own time afterwards.
        messageTime = -1;
    }

    public static void hideMessage(int id, boolean unused) {
        messageLines = null;
    }

    /**
     * Shows lines centred in the play area for ms milliseconds, -1 until hidden.
     */
    public static void showNotice(String[] lines, int ms) {
        showMessage(lines, 0, -1, (screenBottom - lines.length * Fonts.mainFont.getHeight()) / 2, false);
        // tick counts down only a positive time, so 0 stays up like -1.
        messageTime = ms;
    }

    public static void showHint(String[] lines, int ms) {
        showNotice(lines, ms);
    }

    /**
     * The text's lines, wrapped to the screen's width.
     */
    public static String[] splitLines(String text) {
        // 6 px of margin on each side.
        return Painter.wrapText(text, Fonts.mainFont, Platform.getWidth() - 12);
    }

    /**
     * Places the help and pay-table panel between the chips line and the action bar.
     */
    public static void layoutHelpArea(boolean unused) {
        helpX = panelX = 4;
        // Starts just below the chips line.
        helpY = panelY = Fonts.mainFont.getHeight() + 4;
        helpWidth = panelWidth = Platform.getWidth() - 2 * panelX;
        // Leaves 2 px above the action bar.
        helpHeight = panelHeight = screenBottom - panelY - 2;
    }

    public static void paintHelpBackground(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(helpX, helpY, helpWidth, helpHeight);
        g.setColor(0xffffff);
        // The -1 keeps the border inside the filled area.
        g.drawRect(helpX, helpY, helpWidth - 1, helpHeight - 1);
    }

    public static void drawPanel(Graphics g) {
        paintHelpBackground(g);
    }

    /**
     * Counts the notice's time down and hides it when it runs out.
     */
    static void tick(int ms) {
        // Any overshoot below zero still hides the message.
        if (messageTime > 0 && (messageTime -= ms) <= 0) {
            hideMessage(0, false);
        }
    }

    /**
     * Draws over the screen: the chips line, message 0, the bet selector and the action bar.
     */
    static void paintOverlay(Graphics g) {
        int width = Platform.getWidth();
        TextRenderer font = Fonts.mainFont;
        int lineHeight = font.getHeight();
        String bet = Platform.getText(15) + " " + getBet(true);
        if (scoreVisible) {
            // Anchor 20 is TOP | LEFT.
            font.drawString(g, "$" + (displayedChips == -1 ? getChips(true) : displayedChips) + "  " + bet, 2, 2, 20);
        }
        if (messageLines != null) {
            int boxWidth = 0;
            for (int i = 0; i < messageLines.length; i++) {
                boxWidth = Math.max(boxWidth, font.stringWidth(messageLines[i]) + 8);
            }
            // A set messageX is the box's left edge; x becomes its centre. With messageX 10 and a
            // box 80 wide, x is 50.
            int x = messageX == -1 ? width / 2 : messageX + boxWidth / 2;
            g.setColor(0x000000);
            // 2 px of padding above and below the text; anchor 17 below is TOP | HCENTER.
            g.fillRect(x - boxWidth / 2, messageY - 2, boxWidth, messageLines.length * lineHeight + 4);
            for (int i = 0; i < messageLines.length; i++) {
                font.drawString(g, messageLines[i], x, messageY + i * lineHeight, 17);
            }
        }
        if (betting) {
            int boxWidth = font.stringWidth(bet) + 16;
            g.setColor(0x000000);
            // Drawn two line heights above the action bar, so it stays clear of it.
            g.fillRect((width - boxWidth) / 2, screenBottom - 2 * lineHeight - 4, boxWidth, lineHeight + 4);
            font.drawString(g, bet, width / 2, screenBottom - 2 * lineHeight - 2, 17);
        }
        if (actionBarVisible) {
            g.setColor(0x000000);
            g.fillRect(0, screenBottom, width, Platform.getHeight() - screenBottom);
            for (int i = 0; i < 5; i++) {
                // Centres of five equal columns: at width 240, x is 24, 72, 120, 168 and 216.
                Fonts.labelFont.drawString(g, Platform.getText(actionLabels[i]), (2 * i + 1) * width / 10, screenBottom + 2, 17);
            }
        }
    }
}
