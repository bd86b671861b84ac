package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Headless;

import display.DisplayManager;

/**
 * Test helper: starts the MIDlet once per JVM in MicroEmulator without a window, on the handset
 * stand-in, and drives it the way the handset and the runtime do.
 */
final class Handset {
    static Townsmen game;

    private Handset() {
    }

    /** Starts the MIDlet; the splash screens run by themselves. */
    static Townsmen start() throws Exception {
        if (game == null) {
            Headless.main(new String[] { "--classpath", new File("stubs/device").toURI().toString(), "--device",
                    "townsmen/device.xml", "--appclassloader", "system", "--propertiesjad",
                    "target/classes/META-INF/MANIFEST.MF", "unnamed.Townsmen" });
            for (int i = 0; i < 100 && (DisplayManager.midlet == null || DisplayManager.midlet.currentScreen < 1
                    || Display.getDisplay(DisplayManager.midlet).getCurrent() == null); i++) {
                Thread.sleep(50);
            }
            game = DisplayManager.midlet;
        }
        return game;
    }

    /** Starts the MIDlet and skips the splash screens with a key, as a player may. */
    static Townsmen menu() throws Exception {
        start();
        if (game.currentScreen == 1 || game.currentScreen == 2) {
            ((GameCanvas) current()).keyReleased(8);
        }
        waitFor(4);
        return game;
    }

    /**
     * Waits until the game is on this screen and the display shows it, on two polls in a row: the
     * loader thread sets currentScreen before it builds the screen and shows it.
     */
    static void waitFor(int screen) throws Exception {
        int seen = 0;
        for (int i = 0; i < 200 && seen < 2; i++) {
            Thread.sleep(50);
            seen = game.currentScreen == screen && current() == get("currentDisplayable") ? seen + 1 : 0;
        }
        if (seen < 2) {
            throw new AssertionError("screen " + game.currentScreen + " instead of " + screen);
        }
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    /** Presses the command with this label on the current screen. */
    static void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                game.commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on screen " + game.currentScreen);
    }

    /** Selects the row with this label on the current list. */
    static void choose(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** The text a person reads on the current list, form or alert. */
    static String text() {
        Displayable d = current();
        StringBuffer b = new StringBuffer();
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append(((List) d).getString(i)).append('|');
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                b.append(((StringItem) ((Form) d).get(i)).getText()).append('|');
            }
        } else if (d instanceof Alert) {
            b.append(((Alert) d).getString());
        }
        return b.toString();
    }

    /** Starts a new town from the menu and stops its frame loop, so the test runs the ticks. */
    static Townsmen newTown() throws Exception {
        menu();
        choose("New game");
        waitFor(18);
        command("Yes");
        waitFor(12);
        freeze();
        return game;
    }

    /** Ends the frame loop of the town's canvas; keys still reach the game. */
    static void freeze() throws InterruptedException {
        Townsmen.getGameCanvas(game).running = false;
        Thread.sleep(250);
    }

    static void key(int... codes) {
        for (int code : codes) {
            GameCanvas canvas = Townsmen.getGameCanvas(game);
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
    }

    /** A held key, which the handset repeats. */
    static void hold(int code) {
        Townsmen.getGameCanvas(game).keyRepeated(code);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    /** Runs ticks until the input lock of a mode switch has ended. */
    static void settle() {
        tick(3);
    }

    static Object get(String name) throws Exception {
        Field f = Townsmen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = Townsmen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static int[] store() throws Exception {
        return ((int[][]) get("stock"))[4];
    }

    /** The record, or null when the store does not exist. */
    static byte[] record(String store, int id) throws Exception {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static boolean deviceOn(int device) throws Exception {
        Object control = com.vodafone.v10.system.device.DeviceControl.getDefaultDeviceControl();
        Field f = control.getClass().getDeclaredField("active");
        f.setAccessible(true);
        return ((boolean[]) f.get(control))[device];
    }

    static int soundState(int id) {
        Object player = game.soundManager.players[id];
        return player == null ? -1 : ((com.vodafone.v10.system.media.MediaPlayer) player).getState();
    }
}
