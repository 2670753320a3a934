/*
 * Runs one poker-style card round on a deck held by BaseScreen. prepare loads text and sprites in
 * steps, resetGame clears the totals, and each update call reads the input flags, moves a numbered
 * phase forward through setPhase, and returns 0 to continue or 1 or 2 from its ending states.
 * setPhase does each phase's entry work (dealing, hold suggestions, card replacement, payout, the
 * suit-guess card), while update decides when to move on using stateTime, timer and nextPhase;
 * phase 6 is a one-frame hop to nextPhase. evaluateHand turns the five hand cards into the
 * handStats summary and a levelTable row, whose mode column times the bet and the multiplier gives
 * the win. drawScene and drawPayTable only read this shared static state.
 */
import java.io.IOException;

public final class GameScene extends BaseScreen
{
        /**
         * Current step of the round. Only setPhase writes it, and only after that phase's entry
         * work has run, so code inside setPhase still sees the previous value; phase 13's entry
         * relies on this to detect phase 14.
         */
        private static int phase;
        
        /**
         * Selects the levelTable and startOptions column and the rule variant: 0 enables the
         * rank-0 wild count in evaluateHand, 1 turns on gambleMode and the running-total panel,
         * and 2 allows a second hold-and-replace round. prepare step 3 and resetGame both read it,
         * so setMode must come first.
         */
        private static int mode;
        
        /**
         * Lines of each textIds entry, split in prepare step 3; entry 3 is shown as the hint when
         * the guess card is dealt.
         */
        private static String[][] texts;
        
        private static final int[] textIds = 
        {
                317, 322, 321, 255
        };
        
        /**
         * Entry 0 titles the mode-1 total panel; entry 1 is the win message, filled with one
         * number in setPhase.
         */
        private static String[] labels;
        
        private static final int[] labelIds = 
        {
                116, 310
        };
        
        /**
         * Payout multiple per hand row (the 16 combo indexes that evaluateHand tests) and per mode
         * column. A 0 means the row is not tested and not listed in the pay table for that mode.
         * Example: mode 0, row 4 pays 2, so a bet of 5 at multiplier 1 wins 10.
         */
        private static int[][] levelTable =
        {
                {
                        0, 0, 0
                }
                ,
                {
                        0, 1, 1
                }
                ,
                {
                        1, 0, 0
                }
                ,
                {
                        1, 2, 1
                }
                ,
                {
                        2, 3, 2
                }
                ,
                {
                        3, 4, 3
                }
                ,
                {
                        5, 6, 5
                }
                ,
                {
                        7, 9, 7
                }
                ,
                {
                        17, 25, 17
                }
                ,
                {
                        50, 50, 50
                }
                ,
                {
                        0, 0, 0
                }
                ,
                {
                        0, 0, 0
                }
                ,
                {
                        100, 0, 0
                }
                ,
                {
                        500, 0, 0
                }
                ,
                {
                        0, 0, 0
                }
                ,
                {
                        750, 250, 750
                }
        };
        
        /**
         * First argument to BaseScreen.shuffleDeck for each mode, read on every deal: 2 for mode
         * 0, 0 for modes 1 and 2.
         */
        private static int[][] startOptions =
        {
                {
                        2
                }
                ,
                {
                        0
                }
                ,
                {
                        0
                }
        };
        
        /**
         * Pay-table row descriptions, index-aligned with the levelTable rows and wrapped to the
         * panel width in prepare step 3.
         */
        private static String[][] wrappedTexts;
        
        /**
         * Text ids of the 16 pay-table rows, in levelTable row order.
         */
        private static int[] textKeys = 
        {
                234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 247, 248, 244, 245, 246, 249
        };
        
        /**
         * Bit i set means card i is kept; isReplaced is true for clear bits.
         */
        private static int holdMask;
        
        /**
         * Hand position 0 to 4 under the selection marker in phase 5; the left and right keys wrap
         * around at both ends.
         */
        private static int cursor;
        
        /**
         * Last result of evaluateHand: the winning levelTable row, or -1 for no paying hand. A
         * lost guess forces it to -1 so that computeWin returns 0.
         */
        private static int handType;
        
        /**
         * Win from the current hand or guess that has not been paid yet; collectWin pays it and
         * sets it back to 0.
         */
        private static int winAmount;
        
        /**
         * Running sum of wins, shown on the mode-1 panel and risked by the guess. A lost guess
         * clears it, and takeGamble pays it out.
         */
        private static int totalWin;
        
        /**
         * Set once the player may cash in or risk totalWin: after a gamble-mode loss, after a win
         * at multiplier 8, and by takeGamble. While set, the menu key calls takeGamble instead of
         * collectWin, and win messages show totalWin.
         */
        private static boolean doubling;
        
        /**
         * The player's guess in phase 10: 0 from the left key, 1 from the right key. Each value
         * covers two of the four suits in setPhase 12.
         */
        private static int drawKind;
        
        /**
         * Counts the guess cards dealt since the last entry into phase 2.
         */
        private static int actionCount;
        
        /**
         * Next deck position for a guess card. Each deal resets it to 10, past positions 0 to 9
         * used by the hand and its first replacements.
         */
        private static int deckIndex;
        
        /**
         * Debug-only toggle that draws the upcoming replacement cards and the guess card face up.
         */
        private static boolean peeking;
        
        /**
         * Countdown in milliseconds. update floors it at 0 and every setPhase clears it; phases 8,
         * 12 and 14 wait on it, and confirm in phases 8 and 12 cuts it to 0.
         */
        private static int timer;
        
        /**
         * Milliseconds accumulated by update since resetGame.
         */
        private static int elapsed;
        
        /**
         * Extra factor in computeWin. Only gamble mode raises it, doubling on each paying hand up
         * to 8; outside gamble mode doubleBet keeps it at 1, and takeGamble resets it.
         */
        private static int multiplier = 1;
        
        /**
         * Copied from mode == 1 in resetGame. While set, new hands keep being dealt after wins,
         * and the multiplier grows with each win.
         */
        private static boolean gambleMode;
        
        /**
         * While true, drawScene paints nothing and phase 5 goes on as if confirm were pressed. It
         * is set when confirm comes during the other side's turn, and cleared by collectWin and by
         * losses in phases 8 and 12.
         */
        private static boolean waiting;
        
        /**
         * Picks the replacement round after phase 5: true leads to phase 7 (deck positions 5 to
         * 9), false to phase 16 (positions 10 to 14). Phase 4 sets it, and mode 2 clears it after
         * the first round.
         */
        private static boolean canRedraw = true;
        
        /**
         * The totalWin value that winText was built for; the initial -1 forces a build on the
         * first mode-1 draw.
         */
        private static int lastShownWin = -1;
        
        private static String winText;
        
        /**
         * Makes the first update after resetGame only schedule phase 0, so the deal happens on the
         * call after that.
         */
        private boolean firstFrame = true;
        
        /**
         * -1 when nothing is scheduled; otherwise the next update applies it through setPhase
         * before its timed section.
         */
        private int pendingPhase = -1;
        
        private static Sprite backdrop;
        
        /**
         * Mode-1 panel with two sequences: 0 is the frame that carries the text anchors, 1 holds
         * one frame per multiplier tier. It is only loaded in mode 1.
         */
        private static Sprite paytableSprite = null;
        
        /**
         * Card faces: frame (rank - 1) + suit * 13 for ranks 1 to 13, and frame 52 for a joker.
         */
        private static Sprite cardSprite;
        
        static
        {
                int[][] slotPairs = new int[][]
                {
                        {
                                -1, -1
                        }
                        ,
                        {
                                -1, -1
                        }
                        ,
                        {
                                -1, -1
                        }
                };
        }
        
        /**
         * Marker 0 draws a card back, marker 1 the animated cursor, and marker 2 the mark over
         * cards that will be replaced.
         */
        private static Sprite[] markers = new Sprite[3];
        
        /**
         * Resource id for each marker; an entry of -1 is skipped both when loading and when
         * releasing.
         */
        private static final int[] markerIds = new int[]
        {
                65586, 65597, 65596
        };
        
        /**
         * Card background; its sequence 0 is drawn under each face-up card.
         */
        private static Sprite holdSprite;
        
        /**
         * Milliseconds since the last setPhase. It drives the 3000 ms pause after replacement and
         * the 1000 ms face-down delay for new cards.
         */
        private static int stateTime;
        
        /**
         * Target of phase 6, which update enters on the frame after phase 6 was set.
         */
        private static int nextPhase;
        
        /**
         * Scratch array that evaluateHand fills with the five hand cards and then sorts by rank
         * value.
         */
        private static int[] handCards = new int[5];
        
        /**
         * Summary from evaluateHand: [0] size and [1] rank value of the larger equal-rank group,
         * [2] and [3] the same for the other group (size 0 and rank -1 when absent), [4] flush
         * suit or -1, [5] wild count, [6] straight high value or 0, [7] highest rank value.
         */
        private static int[] handStats = new int[8];
        
        /**
         * Rounds played per mode, counted when the bet is placed and phase 4 is entered.
         */
        private static int[] playCounts = new int[3];
        
        /**
         * "x" plus each row's multiple in the current mode, drawn right-aligned in the pay table.
         */
        private static String[] payoutLabels;
        
        /**
         * Clears the round totals and puts the phase at 0. The actual deal waits for the first and
         * second update calls, through firstFrame and pendingPhase.
         */
        public final void resetGame()
        {
                if(BaseScreen.startState == 0)
                {
                        BaseScreen.startState = 1;
                }
                totalWin = 0;
                multiplier = 1;
                winAmount = 0;
                elapsed = 0;
                firstFrame = true;
                if(mode == 1)
                {
                        gambleMode = true;
                }
                else
                {
                        gambleMode = false;
                }
                // The nested assignment leaves centerY at half the screen height plus 8, for
                // example 168 on a 320-pixel screen.
                BaseScreen.centerY = (BaseScreen.centerY = Platform.getScreenHeight() >> 1) + 8;
                BaseScreen.setScoreVisible(true);
                BaseScreen.setInputEnabled(true);
                // Clamps the stored bet to the player's credits, so a bet kept from an earlier
                // game cannot exceed what can be paid.
                BaseScreen.setBet(Math.min(BaseScreen.getCredits(true), BaseScreen.getBet(true)), true);
                // Starting at phase 0 means the next update runs the out-of-credits check before
                // anything is dealt.
                phase = 0;
        }
        
        public final void drawScene(javax.microedition.lcdui.Graphics g)
        {
                // Returns before any painting, including the background.
                if(waiting)
                {
                        return;
                }
                Painter.fillBackground(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), 8786092, 0, 4);
                backdrop.draw(g, BaseScreen.centerX, BaseScreen.centerY);
                if(mode == 1)
                {
                        int tier = 0;
                        // tier counts the halvings of multiplier down to 1: 1 gives 0, 2 gives 1,
                        // 4 gives 2, and 8 gives 3. It selects the frame drawn from sequence 1
                        // below.
                        for(int index = multiplier; index >= 2; index /= 2)
                        {
                                tier++;
                        }
                        paytableSprite.setSequence(0, 0, false);
                        paytableSprite.draw(g, BaseScreen.centerX, BaseScreen.centerY - 10);
                        Point anchor = paytableSprite.getAnchor(0);
                        Fonts.labelFont.drawString(g, labels[0], anchor.x + BaseScreen.centerX, anchor.y + BaseScreen.centerY - 10, 20);
                        // Rebuilds the dollar string only when totalWin has changed, instead of
                        // building a new string every frame.
                        if(lastShownWin != totalWin)
                        {
                                winText = new StringBuffer().append("$").append(totalWin).toString();
                                lastShownWin = totalWin;
                        }
                        // Draws the amount at the sprite's second anchor when it has one;
                        // otherwise 13 pixels below the label.
                        if(paytableSprite.getAnchors().length >= 2)
                        {
                                Point anchor2 = paytableSprite.getAnchor(1);
                                Fonts.valueFont.drawString(g, winText, anchor2.x + BaseScreen.centerX, anchor2.y + BaseScreen.centerY - 10, 20);
                        }
                        else
                        {
                                Fonts.valueFont.drawString(g, winText, anchor.x + BaseScreen.centerX, anchor.y + BaseScreen.centerY - 10 + 13, 20);
                        }
                        paytableSprite.setSequence(1, 0, false);
                        paytableSprite.setFrame(tier);
                        paytableSprite.draw(g, BaseScreen.centerX, BaseScreen.centerY - 10);
                }
                // In mode 1 the cards move down 8 pixels to leave room for the panel.
                int yOffset = 0;
                if(mode == 1)
                {
                        yOffset = 8;
                }
                switch(phase)
                {
                case 0: // '\0'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 13: // '\r'
                    // Five cards 15 pixels apart, from centerX - 37 to centerX + 23. These phases
                    // show card backs only.
                    for(int card = 0; card < 5; card++)
                    {
                        drawCard(g, (card * 15 + BaseScreen.centerX) - 37, (BaseScreen.centerY - 5) + yOffset, 0, false, false);
                    }
                    break;

                case 5: // '\005'
                case 7: // '\007'
                case 8: // '\b'
                case 16: // '\020'
                    for(int card = 0; card < 5; card++)
                    {
                        int gameCard = BaseScreen.getCard(card);
                        // A card is hidden only in phases 7 and 16, only if it is being replaced,
                        // and only during the first 1000 ms. New cards therefore appear after a
                        // delay while held cards stay visible.
                        boolean faceUp = phase != 7 && phase != 16 || !isReplaced(card) || stateTime > 1000;
                        drawCard(g, (card * 15 + BaseScreen.centerX) - 37, (BaseScreen.centerY - 5) + yOffset, gameCard, faceUp, false);
                    }
                    break;

                // The guess card is drawn alone at the center: face down while the player guesses,
                // then hand position 2 face up with the result in phase 12.
                case 10: // '\n'
                    drawCard(g, BaseScreen.centerX - 7, (BaseScreen.centerY - 5) + yOffset, 0, false, false);
                    break;

                case 12: // '\f'
                    drawCard(g, BaseScreen.centerX - 7, (BaseScreen.centerY - 5) + yOffset, BaseScreen.getCard(2), true, false);
                    break;
                }
                // In the hold phase, marker 2 covers every position whose hold bit is clear, and
                // the cursor marker is drawn over the selected card.
                if(phase == 5)
                {
                        for(int k = 0; k < 5; k++)
                        {
                                if(isReplaced(k))
                                {
                                        markers[2].draw(g, (k * 15 + BaseScreen.centerX) - 37, (BaseScreen.centerY - 5) + yOffset);
                                }
                        }

                        markers[1].draw(g, (cursor * 15 + BaseScreen.centerX) - 37, (BaseScreen.centerY - 5) + yOffset);
                }
                // Debug peek: shows the first-round replacements (deck positions 5 to 9) one row
                // lower, or the guess card before it is revealed.
                if(BaseScreen.debugMode && peeking)
                {
                        if(phase == 5)
                        {
                                for(int k = 5; k < 10; k++)
                                {
                                        int gameCard = BaseScreen.getCard(k);
                                        drawCard(g, ((k - 5) * 15 + BaseScreen.centerX) - 37, BaseScreen.centerY + 5 + yOffset, gameCard, true, false);
                                }
                        }
                        if(phase == 10)
                        {
                                drawCard(g, BaseScreen.centerX - 7, BaseScreen.centerY + 5 + yOffset, BaseScreen.getCard(2), true, false);
                        }
                }
        }
        
        /**
         * Input is handled first, from the flags set by BaseScreen; then the timed section moves
         * phases on. It returns 1 when credits run out at phase 0 or when phase 14 finishes, 2
         * from phase 13, and 0 otherwise.
         */
        public final int update(int elapsedTime)
        {
                // True only at phase 0, when the player, or in versus mode either side, has less
                // than minimumBet. For example, 3 credits against a minimum of 5 ends the scene
                // before a deal.
                boolean outOfCredits = (BaseScreen.getCredits(true) >= BaseScreen.minimumBet && (!BaseScreen.versusMode || BaseScreen.getCredits(false) >= BaseScreen.minimumBet) || phase != 0 ? false : true);
                // A gambling streak with a multiplier above 1 continues without a new bet, so low
                // credits do not stop it.
                if(gambleMode && multiplier > 1)
                {
                        outOfCredits = false;
                }
                if(outOfCredits)
                {
                        return 1;
                }
                // Phase 3 is polled even when inputReady is false, so updateBetMenu runs on every
                // frame while the bet menu is open.
                if(BaseScreen.inputReady || phase == 3)
                {
                        switch(phase)
                        {
                        case 2: // '\002'
                            if(BaseScreen.confirmPressed)
                            {
                                    // The bet is paid when the deal is confirmed. The gamble-mode
                                    // path from phase 2 to phase 4 in the timed section does not
                                    // call deductCredits.
                                    BaseScreen.deductCredits(BaseScreen.getBet(BaseScreen.playerTurn));
                                    setPhase(4);
                                    break;
                            }
                            // The bet can only be changed on the player's turn and while no
                            // multiplier has built up.
                            if(BaseScreen.menuPressed && BaseScreen.playerTurn && multiplier <= 1)
                            {
                                    setPhase(3);
                            }
                            break;

                        case 3: // '\003'
                            if(BaseScreen.updateBetMenu())
                            {
                                    setPhase(2);
                            }
                            break;

                        case 4: // '\004'
                        case 7: // '\007'
                            // Confirm during the other side's turn sets waiting, which later makes
                            // phase 5 continue as though confirmed.
                            if(BaseScreen.confirmPressed && !BaseScreen.playerTurn)
                            {
                                    waiting = true;
                            }
                            break;

                        case 5: // '\005'
                            if(BaseScreen.confirmPressed || waiting)
                            {
                                    // Phase 6 delays the change by one frame; canRedraw decides
                                    // which replacement round comes next.
                                    nextPhase = canRedraw ? 7 : 16;
                                    setPhase(6);
                                    if(!BaseScreen.playerTurn)
                                    {
                                            waiting = true;
                                    }
                            }
                            if(BaseScreen.playerTurn)
                            {
                                    if(BaseScreen.selectPressed)
                                    {
                                            // Toggles the hold bit under the cursor. selectPressed
                                            // is cleared so that one press toggles only once.
                                            holdMask ^= 1 << cursor;
                                            BaseScreen.selectPressed = false;
                                            Platform.playSound(65543);
                                    }
                                    if(BaseScreen.rightPressed && ++cursor >= 5)
                                    {
                                            cursor = 0;
                                    }
                                    if(BaseScreen.leftPressed && --cursor < 0)
                                    {
                                            cursor = 4;
                                    }
                                    // Debug cheat: steps the rank (13 wraps to 1) or the suit
                                    // (modulo 4) of the card under the cursor, then swaps in the
                                    // first deck card with that rank and suit. If no such card
                                    // exists the hand is unchanged. Holds are cleared and phase 5
                                    // is entered again, which recomputes the hand type and the
                                    // suggestion.
                                    if(BaseScreen.debugMode && (BaseScreen.rankCheatPressed || BaseScreen.suitCheatPressed))
                                    {

                                            int current = BaseScreen.getCard(cursor);
                                            int rank = BaseScreen.getRank(current);
                                            int suit = BaseScreen.getSuit(current);
                                            int newSuit = suit;
                                            if(BaseScreen.rankCheatPressed)
                                            {
                                                    if(++rank > 13)
                                                    {
                                                            rank = 1;
                                                    }
                                            }
                                            else
                                            {
                                                    newSuit = (suit + 1) % 4;
                                            }
                                            int card = 0;
                                            for(; card < BaseScreen.deckSize; card++)
                                            {
                                                    int candidate = BaseScreen.getCard(card);
                                                    if(BaseScreen.getRank(candidate) != rank || BaseScreen.getSuit(candidate) != newSuit)
                                                    {
                                                            continue;
                                                    }
                                                    BaseScreen.swapCards(cursor, card);
                                                    break;
                                            }

                                            holdMask = 0;
                                            setPhase(5);
                                            BaseScreen.suitCheatPressed = false;
                                            BaseScreen.rankCheatPressed = false;
                                    }
                            }
                            break;

                        case 8: // '\b'
                        case 12: // '\f'
                            // The collect-or-gamble choice exists only for a pending non-gamble
                            // win or, while doubling, a positive totalWin, and only on the
                            // player's turn. Otherwise confirm just ends the wait by setting timer
                            // to 0.
                            if((winAmount > 0 && !gambleMode || totalWin > 0 && doubling) && BaseScreen.playerTurn)
                            {
                                    if(BaseScreen.menuPressed)
                                    {
                                            if(doubling)
                                            {
                                                    // While doubling, the menu key pays out the whole
                                                    // totalWin through takeGamble; otherwise collectWin
                                                    // pays winAmount.
                                                    takeGamble();
                                            } else
                                            {
                                                    collectWin();
                                            }
                                    }
                                    else if(BaseScreen.selectPressed)
                                    {
                                            // Select risks the win on a suit guess: phase 9 leads
                                            // on to phase 10, which deals the guess card.
                                            nextPhase = 9;
                                            setPhase(6);
                                    }
                            }
                            else if(BaseScreen.confirmPressed)
                            {
                                    timer = 0;
                            }
                            break;

                        case 10: // '\n'
                            if(BaseScreen.playerTurn)
                            {
                                    // The left or right key records the guess and hides the hint;
                                    // phase 11 then reveals the result through phase 12.
                                    if(BaseScreen.leftPressed)
                                    {
                                            BaseScreen.hideMessage(0, false);
                                            drawKind = 0;
                                            setPhase(11);
                                    } else
                                    if(BaseScreen.rightPressed)
                                    {
                                            BaseScreen.hideMessage(0, false);
                                            drawKind = 1;
                                            setPhase(11);
                                    }
                            }
                            break;
                        }
                        // Debug keys are cleared after use so that one press acts only once.
                        if(BaseScreen.debugMode)
                        {
                                if(BaseScreen.peekTogglePressed)
                                {
                                        peeking = !peeking;
                                        BaseScreen.peekTogglePressed = false;
                                }
                                if(BaseScreen.vibratePressed)
                                {
                                        Vibration.vibrate(1000);
                                        BaseScreen.vibratePressed = false;
                                }
                        }
                }

                // First call after resetGame: input has been read, but nothing is dealt until the
                // next call applies pendingPhase 0.
                if(firstFrame)
                {
                        pendingPhase = 0;
                        firstFrame = false;
                        return 0;
                }

                if(pendingPhase != -1)
                {
                        setPhase(pendingPhase);
                        pendingPhase = -1;
                }

                // Only the cursor marker is animated.
                markers[1].animate(elapsedTime);
                stateTime += elapsedTime;
                elapsed += elapsedTime;
                // timer never goes below 0, so checks for timer == 0 mean the wait is over.
                timer = Math.max(0, timer - elapsedTime);
                switch(phase)
                {
                // Entering phase 0 already dealt the hand, so the next frame moves on to the
                // betting phase.
                case 0: // '\0'
                    setPhase(2);
                    break;

                case 2: // '\002'
                    // In gamble mode, once the multiplier is above 1, the next hand starts without
                    // waiting for confirm.
                    if(gambleMode && multiplier > 1)
                    {
                            setPhase(4);
                    }
                    break;

                case 4: // '\004'
                case 7: // '\007'
                case 16: // '\020'
                    // Phase 4, and phase 7 in mode 2, go straight to the hold phase. Phase 16, and
                    // phase 7 in the other modes, show the new cards for 3000 ms before scoring.
                    // Mode 2 therefore runs 4, 5, 7, 5, 16, 8, with two hold rounds.
                    if(phase != 4 && (phase != 7 || mode != 2))
                    {
                        if(stateTime > 3000)
                        {
                            setPhase(8);
                        }
                        break;
                    }
                    setPhase(5);
                    break;

                case 6: // '\006'
                    setPhase(nextPhase);
                    break;

                case 8: // '\b'
                case 12: // '\f'
                    // In gamble mode, once timer reaches 0: without doubling a new hand is dealt;
                    // while doubling with nothing left, doubling is cleared and the session ends;
                    // otherwise the other side takes the total at once, and the player keeps the
                    // choice keys.
                    if(gambleMode)
                    {
                        if(timer == 0)
                        {
                            BaseScreen.hideMessage(0, false);
                            if(!doubling)
                            {
                                nextPhase = 0;
                                setPhase(6);
                                break;
                            }
                            if(totalWin <= 0)
                            {
                                doubling = false;
                                nextPhase = 13;
                                setPhase(6);
                                break;
                            }
                            if(!BaseScreen.playerTurn)
                            {
                                takeGamble();
                            }
                        }
                        break;
                    }
                    // Outside gamble mode the round ends when nothing is left to collect and timer
                    // has run out. After collectWin, this is its 4000 or 6000 ms wait.
                    if(winAmount <= 0 && timer == 0)
                    {
                        BaseScreen.hideMessage(0, false);
                        nextPhase = 13;
                        setPhase(6);
                    }
                    break;

                case 9: // '\t'
                    // Phases 9 and 11 are one-frame steps into the guess deal and the guess
                    // result.
                    setPhase(10);
                    break;

                case 11: // '\013'
                    setPhase(12);
                    break;

                case 13: // '\r'
                    return 2;

                case 14: // '\016'
                    // Phase 14 ends the scene when timer reaches 0, or earlier on confirm once at
                    // most 4000 ms are left.
                    if(timer > 0 && (timer > 4000 || !BaseScreen.inputReady || !BaseScreen.confirmPressed))
                    {
                        break;
                    }
                    return 1;

                default:
                    break;
                }
                return 0;
        }
        
        /**
         * Set before prepare step 3 and resetGame, because both read mode.
         */
        public final void setMode(int newMode)
        {
                mode = newMode;
        }
        
        public final int getSceneId()
        {
                return 6;
        }
        
        /**
         * Each call does one loading step: steps 0 and 2 do nothing, step 1 loads the mode-1
         * panel, step 3 builds the text, and step 4 loads the sprites.
         */
        public final void prepare(int step)
        {
                switch (step) {
            case 1:
                if(mode == 1)
                {
                    try
                    {
                        paytableSprite = new Sprite(new SpriteFrame[]
                                {
                            new SpriteFrame(65587, false),
                                    new SpriteFrame(65588, false)
                                }, false);
                    }
                    catch(IOException ex)
                    {
                        paytableSprite = null;
                    }
                }
                // Every preparation starts the multiplier at 1, whatever the mode.
                multiplier = 1;
                return;

            case 4:
                try
                    {
                        backdrop = new Sprite(new SpriteFrame(65595, false), false);
                    }
                    catch(IOException ex)
                    {
                    }
                    loadSprites();
                    return;

                case 0:
                        return;

                case 2:
                        return;

                case 3:
                    {
                        int modeTextId = 0;
                        switch (mode) {
                        case 0:
                            modeTextId = 102;
                            break;
                        case 1:
                            modeTextId = 103;
                            break;
                        case 2:
                            modeTextId = 104;
                            break;
                        }

                        Platform.getText(modeTextId);
                        texts = new String[textIds.length][];
                        labels = new String[labelIds.length];
                        wrappedTexts = new String[textKeys.length][];
                        payoutLabels = new String[16];
                        // Labels read the current mode's column; for example, row 15 in mode 1
                        // gives "x250".
                        for(int i = 0; i < 16; i++)
                        {
                                payoutLabels[i] = new StringBuffer().append("x").append(levelTable[i][mode]).toString();
                        }
                        for(int i = 0; i < textIds.length; i++)
                        {
                            texts[i] = BaseScreen.splitLines(Platform.getText(textIds[i]));
                        }
                        for(int i = 0; i < labelIds.length; i++)
                        {
                                labels[i] = Platform.getText(labelIds[i]);
                        }
                        for(int i = 0; i < 16; i++)
                        {
                                // The wrap width is the screen width minus panelX + 3 on each
                                // side. Since + binds before <<, a 176-pixel screen with panelX 4
                                // gives 162.
                                wrappedTexts[i] = Painter.wrapText(Platform.getText(textKeys[i]), Fonts.textFont, Platform.getScreenWidth() - (BaseScreen.panelX + 3 << 1));
                        }
                        return;
                    }
                }
        }
        
        /**
         * Drops the sprites and text built by prepare, so prepare steps 3 and 4 must run again
         * before the next draw.
         */
        public final void releaseResources()
        {
                BaseScreen.releaseSprite(backdrop);
                backdrop = null;
                wrappedTexts = null;
                payoutLabels = null;
                texts = null;
                labels = null;
                BaseScreen.releaseSprite(paytableSprite);
                BaseScreen.releaseSprite(cardSprite);
                cardSprite = null;
                BaseScreen.releaseSprite(holdSprite);
                holdSprite = null;
                for(int index = 0; index < 3; index++)
                {
                        // Markers whose id is -1 were never loaded, so they are left alone.
                        if(markerIds[index] != -1)
                        {
                                BaseScreen.releaseSprite(markers[index]);
                                markers[index] = null;
                        }
                }
        }
        /**
         * If a load fails, the card and background sprites are left null; markers loaded before
         * the failure are kept.
         */
        private static void loadSprites()
        {
                try
                {
                    cardSprite = new Sprite(new SpriteFrame(65576, false), false);
                    holdSprite = new Sprite(new SpriteFrame[]
                            {
                        new SpriteFrame(65559, false),
                                new SpriteFrame(65580, false)
                    }, false);
                    for(int i = 0; i < 3; i++)
                    {
                        if(markerIds[i] != -1)
                        {
                            markers[i] = new Sprite(new SpriteFrame(markerIds[i], false), true);
                        }
                    }

                }
                catch(IOException err)
                {
                    cardSprite = null;
                    holdSprite = null;
                }
        }
        /**
         * Face-up cards draw the background and then the face frame; face-down cards draw marker
         * 0.
         */
        private static void drawCard(javax.microedition.lcdui.Graphics g, int dx, int dy, int card, boolean reveal, boolean highlight)
        {
            if(reveal)
            {
                holdSprite.setSequence(0, -1, true);
                holdSprite.draw(g, dx, dy);
                if(BaseScreen.isJoker(card))
                {
                    cardSprite.setFrame(52);
                    cardSprite.draw(g, dx, dy);
                } else
                {
                    // Frame examples: rank 1 of suit 2 gives 0 + 26 = 26, and rank 13 of suit 3
                    // gives 12 + 39 = 51, which leaves 52 for the joker.
                    cardSprite.setFrame((BaseScreen.getRank(card) - 1) + BaseScreen.getSuit(card) * 13);
                    cardSprite.draw(g, dx, dy);
                }
            } else
            {
                markers[0].draw(g, dx, dy);
            }
        }

        /**
         * Pays out totalWin. doubling is set first so that collectWin credits the amount even in
         * mode 1; then the streak state is cleared, and play restarts at multiplier 1.
         */
        private static void takeGamble()
        {
                doubling = true;
                winAmount = totalWin;
                collectWin();
                totalWin = 0;
                winAmount = 0;
                multiplier = 1;
        }

        private static void collectWin()
        {
                BaseScreen.hideMessage(0, false);
                // When there is nothing to collect, hiding the message is all that happens.
                if(winAmount <= 0)
                {
                        return;
                }
                waiting = false;
                // In mode 1 without doubling, wins only add to totalWin; they are paid later
                // through takeGamble.
                if(mode != 1 || doubling)
                {
                        BaseScreen.addCredits(winAmount, BaseScreen.playerTurn);
                }
                int credits = BaseScreen.getCredits(BaseScreen.playerTurn);
                // Sound and wait length come from comparing winAmount with the credits read after
                // payment: at least 11 times gives 6000 ms, at least 6 times gives 4000 ms with
                // another sound, and anything less gives 4000 ms.
                if(winAmount >= credits * 11)
                {
                        timer = 6000;
                        Platform.playSound(65550);
                } else
                {
                        if(winAmount >= credits * 6)
                        {
                                timer = 4000;
                                Platform.playSound(65549);
                        } else
                        {
                                timer = 4000;
                                Platform.playSound(65548);
                        }
                }
                BaseScreen.setKeyIcons(30, 30, 30, 30, 26);
                winAmount = 0;
        }

        /**
         * Scores the five hand positions. It copies them into src, sorts src by rank value, and
         * fills dst with the handStats layout. It returns the highest levelTable row that pays in
         * this mode and whose test matches, or -1.
         */
        private static int evaluateHand(int aces[], int src[], int dst[])
        {
                // ace keeps the highest rank value, stored in dst[7] for the high-card tests of
                // rows 1 and 2.
                int ace = -1;
                for(int card = 0; card < 5; card++)
                {
                        int gameCard = BaseScreen.getCard(card);
                        int rank;
                        if((rank = BaseScreen.getRankValue(gameCard)) > ace)
                        {
                                ace = rank;
                        }
                        src[card] = gameCard;
                }

                dst[7] = ace;
                int tmpCards[] = src;
                // Bubble sort into ascending rank value, in place. src is left sorted, so
                // handCards does not keep the deal order.
                for(int card = 0; card < tmpCards.length - 1; card++)
                {
                        for(int k = tmpCards.length - 1; k > card; k--)
                        {
                                if(BaseScreen.getRankValue(tmpCards[k - 1]) > BaseScreen.getRankValue(tmpCards[k]))
                                {
                                        int l = tmpCards[k - 1];
                                        tmpCards[k - 1] = tmpCards[k];
                                        tmpCards[k] = l;
                                }
                        }

                }

                // Group scan: a counter grows for each card equal to the one before it. When a run
                // ends, its size and rank are stored and the next slot pair is used. For ranks
                // 3,3,7,7,9, dst[0..3] becomes 2,3,2,7; for 3,3,7,7,7 it becomes 2,3,3,7 before
                // the swap below.
                int homeRank = BaseScreen.getRankValue(tmpCards[0]);
                int curGroup = 0;
                // sizes and ranks of up to two groups of equal rank
                dst[0] = 0;
                dst[1] = -1;
                dst[2] = 0;
                dst[3] = -1;
                for(int card = 1; card < 5; card++)
                {
                        int rank;
                        if((rank = BaseScreen.getRankValue(tmpCards[card])) == homeRank)
                        {
                                dst[curGroup]++;
                        }
                        else
                        {
                                homeRank = rank;
                        }
                        // A run closes when the next card differs or the hand ends; the extra
                        // increment turns the number of matches into the group size.
                        if(dst[curGroup] > 0 && (card == 4 || BaseScreen.getRankValue(tmpCards[card + 1]) != rank))
                        {
                                dst[curGroup]++;
                                dst[curGroup + 1] = homeRank;
                                curGroup += 2;
                                // At most two groups fit in dst[0] to dst[3].
                                if(curGroup == 4)
                                {
                                        break;
                                }
                        }
                }

                // Mode 0 only: rank value 0 sorts first. If the first group has rank value 0, its
                // size becomes the wild count and it leaves dst[0]; a single leading rank-0 card
                // gives a count of 1. Example: 0,0,8,8,K gives dst[5] = 2, and the pair of 8s is
                // moved up by the swap below.
                if(mode == 0)
                {
                        if(dst[1] == 0)
                        {
                                dst[5] = dst[0];
                                dst[0] = 0;
                        } else
                        if(BaseScreen.getRank(tmpCards[0]) == 0)
                        {
                                dst[5] = 1;
                        } else
                        {
                                dst[5] = 0;
                        }
                } else
                {
                        dst[5] = 0;
                }
                // Puts the larger group in dst[0] and dst[1]. Equal sizes keep scan order, so with
                // two pairs the lower-ranked pair stays first.
                if(dst[2] > dst[0])
                {
                        int swap = dst[0];
                        dst[0] = dst[2];
                        dst[2] = swap;
                        swap = dst[1];
                        dst[1] = dst[3];
                        dst[3] = swap;
                }
                // Flush test against the suit of the highest card. Rank-0 cards are skipped, so
                // they never break a flush.
                int pivotSuit = BaseScreen.getSuit(tmpCards[4]);
                int suitFlush = pivotSuit;
                for(int k = 0; k < 4; k++)
                {
                        if(BaseScreen.getRank(tmpCards[k]) != 0 && BaseScreen.getSuit(tmpCards[k]) != pivotSuit)
                        {
                                suitFlush = -1;
                                break;
                        }
                }

                dst[4] = suitFlush;
                int straightHigh;
                // Five wilds count as a straight to 14; any group rules a straight out.
                if(dst[5] == 5)
                {
                        straightHigh = 14;
                } else
                if(dst[0] > 0)
                {
                        straightHigh = 0;
                } else
                {
                        // lo skips the wilds, which sorted to the front, so wilds can fill gaps.
                        // For example, 5,6,8,9 plus one wild gives hi - lo = 4 and a high of 9.
                        int lo = BaseScreen.getRankValue(tmpCards[dst[5]]);
                        int hi = BaseScreen.getRankValue(tmpCards[4]);
                        int second;
                        // Ace-low case: an ace on top, with the next card from 2 to 5, is counted
                        // as 1. A,2,3,4,5 gives lo 1, hi 5, and a high of 5.
                        if(hi == 14 && (second = BaseScreen.getRankValue(tmpCards[3])) <= 5 && second > 1)
                        {
                                hi = second;
                                lo = 1;
                        }
                        if(hi - lo < 5)
                        {
                                // Capped at 14 so that wilds above an ace-high run still give 14;
                                // one wild with J,Q,K,A gives 15, capped to 14.
                                straightHigh = Math.min(lo + 4, 14);
                        } else
                        {
                                straightHigh = 0;
                        }
                }
                dst[6] = straightHigh;
                int bestCombo = -1;
                // Rows are tested in increasing order and each later match replaces an earlier
                // one, so the highest matching row is returned.
                for(int combo = 0; combo < 16; combo++)
                {
                        if(levelTable[combo][mode] == 0)
                        {
                                continue;
                        }
                        boolean matches;
                        switch(combo)
                        {
                        case 0: // '\0'
                            // Rows 0 to 2 accept a pair or one wild; rows 1 and 2 also need the
                            // pair's rank, or the high card when a wild is present, to be at least
                            // 11 or 13.
                            matches = (dst[0] == 2) | (dst[5] == 1);
                            break;

                        case 1: // '\001'
                            matches = (dst[0] == 2 && dst[1] >= 11) | ((dst[5] == 1) && dst[7] >= 11);
                            break;

                        case 2: // '\002'
                            matches = (dst[0] == 2 && dst[1] >= 13) | ((dst[5] == 1) && dst[7] >= 13);
                            break;

                        case 3: // '\003'
                            // Row 3 needs two groups of exactly two.
                            matches = (dst[0] == 2) && dst[2] == 2;
                            break;

                        case 4: // '\004'
                            // Row 4 accepts three of a rank, with wilds counted toward the larger
                            // group.
                            matches = (dst[5] == 2) | (dst[5] + dst[0] == 3);
                            break;

                        case 5: // '\005'
                            matches = dst[6] > 0;
                            break;

                        case 6: // '\006'
                            matches = dst[4] != -1;
                            break;

                        case 7: // '\007'
                            // Row 7 matches when group sizes plus wilds total 5, such as two pairs
                            // plus a wild. Anything the second form matches also has dst[5] +
                            // dst[0] == 4, so row 8 replaces it.
                            matches = (dst[0] + dst[2] + dst[5] == 5) | (dst[2] == 0 && dst[0] + dst[5] == 4);
                            break;

                        case 8: // '\b'
                            // Row 8 accepts four of a rank with wilds, or three wilds.
                            matches = (dst[5] == 3) | (dst[5] + dst[0] == 4);
                            break;

                        case 9: // '\t'
                            matches = (dst[6] > 0) && dst[4] != -1;
                            break;

                        case 10: // '\n'
                            matches = (dst[0] == 4) && dst[1] < 11;
                            break;

                        case 11: // '\013'
                            matches = (dst[0] == 4) && dst[1] >= 11;
                            break;

                        case 12: // '\f'
                            // Rows 12 and 15 need an ace-high straight in one suit; row 15 also
                            // needs no wilds.
                            matches = (dst[6] == 14) && dst[4] != -1;
                            break;

                        case 13: // '\r'
                            // Row 13 accepts five of a rank once wilds are added, or four or more
                            // wilds.
                            matches = (dst[5] + dst[0] == 5) | (dst[5] >= 4);
                            break;

                        case 14: // '\016'
                            matches = dst[5] == 4;
                            break;

                        case 15: // '\017'
                            matches = (dst[6] == 14) && dst[4] != -1 && dst[5] == 0;
                            break;

                        default:
                            matches = false;
                            break;
                        }
                        if(matches)
                        {
                                bestCombo = combo;
                        }
                }
                return bestCombo;
        }

        /**
         * Swaps every unheld hand position i with deck position i + 5 * round. With cards 0 and 2
         * held, round 1 exchanges positions 1, 3 and 4 with 6, 8 and 9.
         */
        private static final void replaceUnheld(int round)
        {
                for(int index = 0; index < 5; index++)
                {
                        if(isReplaced(index))
                        {
                                BaseScreen.swapCards(index, index + round * 5);
                        }
                }
        }

        private static final boolean isReplaced(int index)
        {
                if((holdMask & 1 << index) == 0)
                {
                        return true;
                } else
                {
                        return false;
                }
        }

        /**
         * Bet times the row's multiple in this mode times the multiplier; a bet of 5 in mode 1,
         * row 7 (multiple 9), at multiplier 2 gives 90.
         */
        private static final int computeWin()
        {
                if(handType == -1)
                {
                        return 0;
                }
                return BaseScreen.getBet(BaseScreen.playerTurn) * levelTable[handType][mode] * multiplier;
        }

        /**
         * Runs the entry work of newPhase and only then stores it, so each case can still read the
         * old phase. stateTime and timer restart on every change.
         */
        private static void setPhase(int newPhase)
        {
                stateTime = 0;
                timer = 0;
                switch(newPhase)
                {
                case 0: // '\0'
                case 4: // '\004'
                case 6: // '\006'
                case 7: // '\007'
                case 9: // '\t'
                case 11: // '\013'
                case 13: // '\r'
                case 16: // '\020'
                    // Phases that move on without a key press turn input off; all others wait for
                    // keys.
                    BaseScreen.setInputEnabled(false);
                    break;

                default:
                    BaseScreen.setInputEnabled(true);
                    break;
                }
                switch(newPhase)
                {
                case 0: // '\0'
                    holdMask = 0;
                    winAmount = 0;
                    // Guess cards start at deck position 10, after the hand and the first
                    // replacement round.
                    deckIndex = 10;
                    int option = startOptions[mode][0];
                    // Each pass through phase 0 shuffles and deals again, including between
                    // gamble-mode hands.
                    BaseScreen.shuffleDeck(option, 1);
                    BaseScreen.dealHand();
                    Platform.playSound(65541);
                    break;

                case 2: // '\002'
                    BaseScreen.setKeyIcons(30, 30, 30, multiplier > 1 ? 30 : 15, 10);
                    cursor = 0;
                    actionCount = 0;
                    if(BaseScreen.versusMode || gambleMode)
                    {
                            timer = 1000;
                    }
                    break;

                case 3: // '\003'
                    BaseScreen.openBetMenu();
                    break;

                case 4: // '\004'
                    playCounts[mode]++;
                    canRedraw = true;
                    break;

                case 5: // '\005'
                    // Evaluates the dealt hand and pre-holds a suggestion. For weak or no hands it
                    // holds rank-0 cards, the cards of any scored group, and, for rows 1 and 2
                    // with a single wild, the high card that qualified; complete hands hold all
                    // five (31 sets bits 0 to 4). A pair of 5s scores -1 in every mode, so only
                    // rank-0 cards are held. Bits are only ever added here.
                    handType = evaluateHand(null, handCards, handStats);
                    BaseScreen.setKeyIcons(12, 11, 16, 30, 10);
                    switch(handType)
                    {
                    case -1: 
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 8: // '\b'
                    case 10: // '\n'
                    case 11: // '\013'
                    case 14: // '\016'
                        for(int card = 0; card < 5; card++)
                        {
                            int value = BaseScreen.getRankValue(BaseScreen.getCard(card));
                            boolean keepHighForJacks = (handType == 1 && handStats[5] == 1 && value == handStats[7]);
                            boolean keepHighForKings = (handType == 2 && handStats[5] == 1 && value == handStats[7]);
                            if(value == 0 || handType != -1 && handStats[0] > 0 && value == handStats[1] || handType != -1 && handStats[2] > 0 && value == handStats[3] || keepHighForJacks || keepHighForKings)
                            {
                                    holdMask |= 1 << card;
                            }
                        }

                        break;

                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 9: // '\t'
                    case 12: // '\f'
                    case 13: // '\r'
                    case 15: // '\017'
                        holdMask = 31;
                        break;
                    }
                    break;

                case 7: // '\007'
                    // The first replacement uses deck positions 5 to 9. Mode 2 then returns to
                    // phase 5 with canRedraw off, so the next round uses 10 to 14.
                    replaceUnheld(1);
                    handType = evaluateHand(null, handCards, handStats);
                    if(mode == 2)
                    {
                            canRedraw = false;
                    }
                    break;

                // Scores the final hand into winAmount and totalWin. In gamble mode a win doubles
                // the multiplier for the next hand. A loss in gamble mode sets doubling, so update
                // either offers the total or ends the session when the total is 0.
                case 8: // '\b'
                    holdMask = 0;
                    winAmount = computeWin();
                    totalWin += winAmount;
                    if(winAmount > 0)
                    {
                        doubleBet();
                        if(gambleMode && BaseScreen.playerTurn && multiplier < 8)
                        {
                        }
                    } else
                    {
                        if(gambleMode)
                        {
                            if(totalWin > 0)
                            {
                                doubling = true;
                                if(BaseScreen.playerTurn)
                                {
                                }
                            } else
                            {
                                doubling = true;
                            }
                        }
                        waiting = false;
                    }
                    // The win message appears for a non-gamble win, or while doubling with a
                    // positive total, in which case it shows totalWin.
                    if(winAmount <= 0 || gambleMode)
                    {
                        if(doubling && totalWin > 0)
                        {
                            int winOrTotal = winAmount;
                            if(doubling)
                            {
                                winOrTotal = totalWin;
                            }
                            BaseScreen.showMessage(BaseScreen.splitLines(Platform.formatText(labels[1], new String[]
                            {
                                Integer.toString(winOrTotal)
                            })), 0, -1, BaseScreen.centerY - 5 >> 1, false);
                        }
                    } else
                    {
                        int winOrTotal = winAmount;
                        if(doubling)
                        {
                            winOrTotal = totalWin;
                        }
                        BaseScreen.showMessage(BaseScreen.splitLines(Platform.formatText(labels[1], new String[]
                        {
                            Integer.toString(winOrTotal)
                        })), 0, -1, BaseScreen.centerY - 5 >> 1, false);
                    }
                    break;

                case 10: // '\n'
                    // Skips jokers from deckIndex onward, then moves that card into hand position
                    // 2, where phases 10 and 12 draw it.
                    actionCount++;
                    while(BaseScreen.isJoker(BaseScreen.getCard(deckIndex)))
                    {
                        deckIndex++;
                    }
                    BaseScreen.swapCards(deckIndex++, 2);
                    BaseScreen.setKeyIcons(17, 18, 30, 30, 30);
                    BaseScreen.showHint(texts[3], -1);
                    break;

                case 12: // '\f'
                    int suit = BaseScreen.getSuit(BaseScreen.getCard(2));
                    // drawKind 0 wins on suits 1 and 2, and drawKind 1 on suits 0 and 3. A correct
                    // guess doubles both amounts, so 40 becomes 80; a wrong guess sets them to 0
                    // through handType -1.
                    if(drawKind == 0 && (suit == 1 || suit == 2) || drawKind == 1 && (suit == 3 || suit == 0))
                    {
                        winAmount <<= 1;
                        totalWin <<= 1;
                        doubleBet();
                    } else
                    {
                        handType = -1;
                        winAmount = computeWin();
                        totalWin = 0;
                        waiting = false;
                    }
                    // Uses the same message rule as phase 8.
                    if(winAmount <= 0 || gambleMode)
                    {
                        if(doubling && totalWin > 0)
                        {
                            int winOrTotal = winAmount;
                            if(doubling)
                            {
                                winOrTotal = totalWin;
                            }
                            BaseScreen.showMessage(BaseScreen.splitLines(Platform.formatText(labels[1], new String[]
                            {
                                Integer.toString(winOrTotal)
                            })), 0, -1, BaseScreen.centerY - 5 >> 1, false);
                        }
                    } else
                    {
                        int winOrTotal = winAmount;
                        if(doubling)
                        {
                            winOrTotal = totalWin;
                        }
                        BaseScreen.showMessage(BaseScreen.splitLines(Platform.formatText(labels[1], new String[]
                        {
                            Integer.toString(winOrTotal)
                        })), 0, -1, BaseScreen.centerY - 5 >> 1, false);
                    }
                    break;

                case 13: // '\r'
                    // Ends the session. If phase 13 is entered from phase 14, the phase stays at
                    // 14, so update keeps running phase 14's wait instead of returning 2.
                    Platform.endSession();
                    BaseScreen.hideMessage(0, false);
                    if(phase == 14)
                    {
                            return;
                    }
                    break;

                case 16: // '\020'
                    replaceUnheld(2);
                    handType = evaluateHand(null, handCards, handStats);
                    break;
                }
                // Shared result feedback for phases 8 and 12. An amount that can be collected
                // shows the collect and gamble keys. Otherwise a loss sound plays, chosen by mode
                // and phase, and a 2000 ms timer lets update move on.
                if(newPhase == 8 || newPhase == 12)
                {
                    if(winAmount <= 0 || gambleMode)
                    {
                        if(winAmount > 0 && !gambleMode || totalWin > 0 && doubling)
                        {
                            Platform.playSound(65549);
                            BaseScreen.setKeyIcons(30, 30, 22, 20, 30);
                        } else
                        {
                            int sound = 65551;
                            if(mode == 1 && !doubling)
                            {
                                sound = 65548;
                            } else
                            if(newPhase == 8)
                            {
                                sound = 65551;
                            } else
                            {
                                sound = 65552;
                            }
                            Platform.playSound(sound);
                            timer = 2000;
                            int lastKey = 26;
                            if(mode == 1)
                            {
                                lastKey = 21;
                            }
                            BaseScreen.setKeyIcons(30, 30, 30, 30, lastKey);
                        }
                    } else
                    {
                        Platform.playSound(65549);
                        BaseScreen.setKeyIcons(30, 30, 22, 20, 30);
                    }
                }
                phase = newPhase;
        }

        /**
         * Gamble mode only: doubles the multiplier up to 8, and a win already at 8 also sets
         * doubling, giving 1, 2, 4, 8, then 8 with doubling on. In the other modes the multiplier
         * stays at 1.
         */
        private static final void doubleBet()
        {
                if(gambleMode) {
                    if (multiplier >= 8) {
                        doubling = true;
                    }
                    multiplier = Math.min(multiplier << 1, 8);
                }
                else
                {
                    multiplier = 1;
                }
        }

        public final void onHide()
        {
                super.onHide();
        }

        /**
         * Returns true when start ≤ val ≤ base + length. Callers pass panelY + panelHeight as
         * length, so a line is drawn while its baseline lies between the panel top and one line
         * below the panel bottom.
         */
        private static boolean inRange(int val, int base, int start, int length)
        {
                if(val - base > length)
                {
                        return false;
                }
                if(val < start)
                {
                        return false;
                } else
                {
                        return true;
                }
        }

        /**
         * Lists each row that pays in this mode: its wrapped description left-aligned, and its "x"
         * label right-aligned on the last line, or on a line of its own when both do not fit.
         * Lines outside the panel are counted but not drawn, and the clip keeps partly visible
         * lines inside the panel.
         */
        public final void drawPayTable(javax.microedition.lcdui.Graphics g)
        {
                int screenW = Platform.getScreenWidth();
                int screenH = Platform.getScreenHeight();
                BaseScreen.drawPanel(g);
                int row = 0;
                int lineHeight = Fonts.valueFont.getHeight();
                // curY is the baseline of the next line; it starts one line below the panel top
                // and moves up by scrollOffset.
                int curY = lineHeight + BaseScreen.panelY - BaseScreen.scrollOffset;
                g.setClip(BaseScreen.panelX, BaseScreen.panelY, BaseScreen.panelWidth, BaseScreen.panelHeight);
                for(int i = 0; i < 16; i++)
                {
                        int level = levelTable[i][mode];
                        if(level <= 0)
                        {
                                continue;
                        }
                        // row counts every line the table needs, drawn or not, including the extra
                        // line for a label that does not fit.
                        row++;
                        String lines[] = wrappedTexts[i];
                        for(int k = 0; k < lines.length - 1; k++)
                        {
                                if(inRange(curY, lineHeight, BaseScreen.panelY, BaseScreen.panelY + BaseScreen.panelHeight))
                                {
                                    Fonts.textFont.drawString(g, lines[k], BaseScreen.panelX + 3, curY, 36);
                                }
                                row++;
                                curY += lineHeight;
                        }

                        String s = lines[lines.length - 1];
                        int textWidth = Fonts.textFont.stringWidth(s);
                        if(inRange(curY, lineHeight, BaseScreen.panelY, BaseScreen.panelY + BaseScreen.panelHeight))
                        {
                            Fonts.textFont.drawString(g, s, BaseScreen.panelX + 3, curY, 36);
                        }
                        s = payoutLabels[i];
                        // Uses the same available width as the wrapping in prepare step 3.
                        if(textWidth + Fonts.valueFont.stringWidth(s) > screenW - (BaseScreen.panelX + 3 << 1))
                        {
                                row++;
                                curY += lineHeight;
                        }
                        if(inRange(curY, lineHeight, BaseScreen.panelY, BaseScreen.panelY + BaseScreen.panelHeight))
                        {
                                Fonts.valueFont.drawString(g, s, screenW - BaseScreen.panelX - 3, curY, 40);
                        }
                        curY += lineHeight;
                }

                // Largest scroll offset: 12 lines of 10 pixels in a 100-pixel panel gives 22, and
                // a table shorter than the panel gives 0.
                BaseScreen.maxScroll = Math.max(0, row * lineHeight - BaseScreen.panelHeight + 2);
                // Restores the full-screen clip for whatever is drawn afterwards.
                g.setClip(0, 0, screenW, screenH);
        }
}
