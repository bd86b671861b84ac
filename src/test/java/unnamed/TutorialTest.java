/*
 * JUnit tests that drive the game through the Handset helper into its tutorial list, start
 * tutorials and check how the tutorial script interpreter runs, pauses and ends. Each test begins
 * on screen 16, the tutorial list, which the @Before method reaches. The start helper moves from
 * there through the intro screen 17 to play on screen 12 with tutorialMode set. Handset reads and
 * writes game fields by name, so the tests depend on those field names.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class TutorialTest {
    /**
     * A fresh game from Handset.start() for each test, set by toTutorials before every test
     * method.
     */
    private Townsmen game;

    @Before
    public void toTutorials() throws Exception {
        this.game = Handset.start();
        // The game may open on screen 12 or 15, inside a tutorial, so the tutorial is quit first
        // and the menu can then reach the list.
        if (this.game.currentScreen == 12 || this.game.currentScreen == 15) {
            // The tutorial's quit command.
            this.game.handleCommand(12, false);
        }
        if (this.game.currentScreen != 16) {
            Handset.menu();
            Handset.choose("Tutorial");
        }
        Handset.waitFor(16);
        assertEquals("Building|Storehouse and market|Workers|Upkeep|Events|Food|", Handset.text());
    }

    /** Picks a tutorial, checks its intro and starts it. */
    private void start(String name, int intro) throws Exception {
        Handset.choose(name);
        Handset.waitFor(17);
        // The text Handset shows ends each item with "|", so the intro alone gives one trailing
        // bar.
        assertEquals(Townsmen.getText(intro) + "|", Handset.text());
        Handset.command("Start");
        Handset.waitFor(12);
        assertTrue(this.game.tutorialMode);
    }

    @Test
    public void job13_tutorialRunsItsScriptPausesAndReturnsToTheList() throws Exception {
        start("Upkeep", 15);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data/3.tut"));
        // The first two bytes of the resource are skipped; only the remaining bytes must match the
        // script the game loaded.
        byte[] script = new byte[in.available() - 2];
        in.skipBytes(2);
        in.readFully(script);
        assertArrayEquals(script, (byte[]) Handset.get("script"));

        boolean paused = false;
        String modes = "";
        // Polls every 50 ms, for at most 600 rounds, until the list returns. A mode is appended
        // only when it differs from the last one recorded, so modes keeps the order of mode
        // changes.
        for (int i = 0; i < 600 && this.game.currentScreen != 16; i++) {
            int mode = this.game.gameMode;
            if (!modes.endsWith("," + mode)) {
                modes += "," + mode;
            }
            // Pauses only once, the first time mode 9 accepts input. While paused, scriptPos must
            // not move during 300 ms, and "No" resumes play on screen 12.
            if (mode == 9 && !this.game.inputLocked && !paused) {
                paused = true;
                Handset.key(22);
                Handset.waitFor(15);
                assertTrue(this.game.scriptPaused);
                int pos = Handset.num("scriptPos");
                Thread.sleep(300);
                assertEquals(pos, Handset.num("scriptPos"));
                Handset.command("No");
                Handset.waitFor(12);
            }
            Thread.sleep(50);
        }
        Handset.waitFor(16);
        assertFalse(this.game.tutorialMode);
        assertEquals(",-1,1,9,11,1,12,1", modes);
    }

    @Test
    public void job13_everyRowHasAnIntroAndAScript() throws Exception {
        for (int n = 0; n < 6; n++) {
            // Intro indices run 9, 11 … 19 for rows 0 to 5, matching start("Building", 9),
            // "Upkeep" 15 and "Events" 17.
            assertTrue(Townsmen.getText(9 + 2 * n).length() > 0);
            // The fallback for a missing script is the one opcode {9}.
            assertTrue(Townsmen.readData(this.game, n).length > 1);
        }
    }

    @Test
    public void job13_quittingThePausedTutorialReturnsToTheList() throws Exception {
        start("Events", 17);
        Handset.key(22);
        Handset.waitFor(15);
        assertEquals("Are you sure?|", Handset.text());
        Handset.command("Yes");
        Handset.waitFor(16);
        assertFalse(this.game.tutorialMode);
    }

    @Test
    public void interpreterRunsEveryOpcode() throws Exception {
        start("Building", 9);
        // Freezing stops the game's own ticking, so the script advances only on Handset.tick
        // calls, one checked step at a time.
        Handset.freeze();
        Handset.set("script", new byte[] { 3, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 1, 0, 4, 0, -1, 1, -1, 0, -1, 0,
                -1, 2, 5, 1, 0, 2, 0, 1, 0, 3, 0, 4, 6, 0, (byte) 200, 0, 5, 2, 10, 0, 5, 1, 3, 7, 5, 7, 21, 8, 3, 60, 8,
                9 });
        Handset.set("scriptPos", Integer.valueOf(0));
        Handset.tick(1);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 0 }, Handset.store());
        assertEquals(256, Handset.num("gold"));
        Handset.tick(1);
        assertArrayEquals(new int[] { 0, -1, 1, -1, 0, -1, 0, -1, 2 }, Handset.ints("levels"));
        Handset.tick(1);
        assertArrayEquals(new int[] { 1, 0, 2, 0, 1, 0, 0, 0, 4 }, Handset.ints("workers"));
        assertEquals(3, Handset.num("idleWorkers"));
        Handset.tick(1);
        assertEquals(200, Handset.num("ticks"), 1);
        assertEquals(4, Handset.num("day"));
        Handset.tick(1);
        int[][] blink = (int[][]) Handset.get("blinkStates");
        assertEquals(1, blink[10][2]);
        Handset.tick(1);
        assertEquals(5, this.game.gameMode);
        assertEquals(0, blink[10][2]);
        // Opcode 1 waits for three of the ticker's counts; the test counts them itself.
        Handset.set("scriptTicks", Integer.valueOf(-1000));
        Handset.tick(2);
        assertEquals(46, Handset.num("scriptPos"));
        Handset.set("scriptTicks", Integer.valueOf(-997));
        Handset.tick(1);
        assertEquals(48, Handset.num("scriptPos"));
        Handset.tick(1);
        assertEquals(1, Handset.num("cursor"));
        Handset.tick(1);
        assertEquals(6, this.game.gameMode);
        Handset.tick(1);
        assertEquals(3, Handset.num("eventType"));
        assertEquals(60, Handset.num("eventDelay"));
        assertEquals(8, Handset.num("eventTarget"));
        Handset.tick(1);
        // The last opcode ends the tutorial and returns to the list.
        Handset.waitFor(16);
        assertFalse(this.game.tutorialMode);
    }
}
