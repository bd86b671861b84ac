package display;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.Townsmen;

/**
 * Holds the running MIDlet and puts its screens on the handset's display.
 */
public class DisplayManager {
    public static Townsmen midlet;

    public static DisplayManager runner = new DisplayManager();

    /**
     * Called by startApp: starts the game, which builds its first screen once.
     */
    public void resume() {
        midlet.onStart();
    }

    /**
     * Event 4, the only one the MIDlet sends, tells that it has been destroyed.
     */
    public static void signal(int event) {
        midlet.notifyDestroyed();
    }

    public static void showDisplayable(Displayable displayable) {
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    public static void showAlert(Alert alert, Displayable next) {
        Display.getDisplay(midlet).setCurrent(alert, next);
    }
}
