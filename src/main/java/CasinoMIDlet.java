/*
 * Sets up the casino on the first startApp: the shared Display, one MainCanvas whose game loop
 * runs on its own thread, and an implicit list of the games. Choosing a list entry starts that
 * game on the canvas and shows it. Exit stops the canvas loop and ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the casino: a menu of the six games and the canvas that plays the chosen one. The
 * application property Debug-Mode: true turns the debug keys on.
 */
public class CasinoMIDlet extends MIDlet implements CommandListener {
    private static final String[] GAMES = {
            "Blackjack", "Blackjack: ten rounds", "Blackjack: double or nothing",
            "Video poker: jokers wild", "Video poker: gamble", "Video poker: two draws"
    };
    List menu;
    MainCanvas canvas;
    private final Command exit = new Command("Exit", Command.EXIT, 1);

    protected void startApp() {
        // startApp can run again after a pause, so the null check builds the menu and starts the
        // canvas thread only once. Every call then shows the menu.
        if (menu == null) {
            Platform.display = Display.getDisplay(this);
            canvas = new MainCanvas(this);
            BaseScreen.debugMode = "true".equals(getAppProperty("Debug-Mode"));
            menu = new List("Casino", List.IMPLICIT, GAMES, null);
            menu.addCommand(exit);
            menu.setCommandListener(this);
            // The canvas loop keeps running while the menu is on show; its frame and paint return
            // at once until a game is started.
            new Thread(canvas).start();
        }
        showMenu();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    void showMenu() {
        Platform.display.setCurrent(menu);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            destroyApp(true);
            notifyDestroyed();
        } else {
            // The list index 0-5 is the game number that MainCanvas.start maps to a blackjack or
            // video poker mode.
            canvas.start(menu.getSelectedIndex());
            Platform.display.setCurrent(canvas);
        }
    }
}
