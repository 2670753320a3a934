/*
 * Runs the chosen game full screen on a thread that loops about every 40 ms. Each pass takes the
 * last pressed key and routes it to the help view or to BaseScreen. It then updates the game by
 * the elapsed milliseconds, ticks BaseScreen's notice timer, clears the input flags and repaints
 * synchronously. keyPressed only records the key, so at most one key per frame reaches the game,
 * and a later press before the frame replaces an earlier one. Painting draws the game, then
 * BaseScreen's overlay, then the help panel on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Plays the chosen game full screen. Each frame hands the key to BaseScreen, updates the game,
 * advances BaseScreen's timer and repaints: the game, then what BaseScreen draws over it.
 * Key 0 opens and closes the help, * goes back to the menu.
 */
public class MainCanvas extends Canvas implements Runnable {
    /** The menu's screen number: the one blackjack hands on to. */
    static final int MENU = 9;
    static final int BLACKJACK = 1;
    private final CasinoMIDlet midlet;
    final BlackjackScreen blackjack;
    final GameScene poker;
    /** The screen shown: MENU, BLACKJACK or poker's own number. */
    int scene = MENU;
    boolean help;
    volatile boolean running = true;

    MainCanvas(CasinoMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Platform's size must be set before the screens are built, since BaseScreen's static
        // initialiser reads it for its layout.
        Platform.width = getWidth();
        Platform.height = getHeight();
        blackjack = new BlackjackScreen();
        poker = new GameScene();
    }

    /**
     * Game 0-2: blackjack in that mode; 3-5: video poker in mode game - 3.
     */
    void start(int game) {
        if (game < 3) {
            blackjack.setMode(game);
            for (int stage = 0; stage <= 8; stage++) {
                blackjack.loadStage(stage);
            }
            blackjack.startRound();
            scene = BLACKJACK;
        } else {
            poker.setMode(game - 3);
            for (int step = 0; step <= 4; step++) {
                poker.prepare(step);
            }
            poker.resetGame();
            scene = poker.getSceneId();
        }
        help = false;
        // Clearing the pending key and the input flags means a key left over from before starts no
        // action in the new game.
        Platform.resetKeys();
        BaseScreen.clearInput();
    }

    private void leave(BaseScreen screen, int next) {
        screen.onHide();
        screen.releaseResources();
        scene = next;
        midlet.showMenu();
    }

    protected void keyPressed(int keyCode) {
        Platform.pendingKey = keyCode;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // The gap since the last frame, not the 40 ms sleep, is passed on, so the games'
            // timers follow the wall clock even when a frame runs long.
            frame((int) (now - last));
            repaint();
            serviceRepaints();
            last = now;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    void frame(int ms) {
        if (scene == MENU) {
            return;
        }
        int key = Platform.pendingKey;
        Platform.resetKeys();
        boolean onPoker = scene == poker.getSceneId();
        if (key == KEY_STAR) {
            leave(onPoker ? (BaseScreen) poker : blackjack, MENU);
            return;
        }
        if (key == KEY_NUM0) {
            help = !help;
            BaseScreen.scrollOffset = 0;
            if (help && !onPoker) {
                blackjack.showHelpScreen();
            }
            // Key 0 only toggles help; setting key to 0 keeps it from also being handed on as a
            // game key.
            key = 0;
        }
        int action = key == 0 ? 0 : getGameAction(key);
        if (help && onPoker) {
            int step = action == UP ? -1 : action == DOWN ? 1 : 0;
            // Example: up, with scrollOffset 10 and a valueFont height of 12, gives max(0,
            // min(maxScroll, -2)) = 0.
            BaseScreen.scrollOffset = Math.max(0, Math.min(BaseScreen.maxScroll,
                    BaseScreen.scrollOffset + step * Fonts.valueFont.getHeight()));
        } else if (help) {
            if (key != 0) {
                BlackjackScreen.helpBox.handleInput(key, action);
            }
            blackjack.updateHelp(ms);
        } else {
            if (key != 0) {
                BaseScreen.pressKey(key, action);
            }
            if (onPoker) {
                int result = poker.update(ms);
                // Poker's result 1 leaves for the menu, and its result 2 starts a fresh game on
                // the same screen.
                if (result == 1) {
                    leave(poker, MENU);
                    return;
                }
                if (result == 2) {
                    poker.resetGame();
                }
            } else {
                int result = blackjack.updateGame(ms);
                // Blackjack's results 1 and 3 both leave, going to the screen that getNextScreen
                // names.
                if (result == 1 || result == 3) {
                    leave(blackjack, blackjack.getNextScreen());
                    return;
                }
            }
        }
        // This also runs while help is open, so a timed notice keeps counting down behind the
        // help.
        BaseScreen.tick(ms);
        BaseScreen.clearInput();
    }

    protected void paint(Graphics g) {
        if (scene == MENU) {
            return;
        }
        boolean onPoker = scene == poker.getSceneId();
        if (onPoker) {
            poker.drawScene(g);
        } else {
            blackjack.paint(g);
        }
        BaseScreen.paintOverlay(g);
        // Help is painted after the overlay, so it lies over the notice and the bet selector.
        if (help && onPoker) {
            poker.drawPayTable(g);
        } else if (help) {
            blackjack.paintHelp(g);
        }
    }
}
