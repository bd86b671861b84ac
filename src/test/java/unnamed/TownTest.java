/*
 * Plays the town itself. Each test gets a new town on screen 12 whose frame loop is stopped, so
 * only Handset.tick moves time. A timer can therefore be set just short of its limit and one tick
 * made to cross it. The fields levels, workers and store hold the game's own arrays, fetched in
 * @Before, so writing them changes the game directly. Keys, explicit ticks and paints then drive
 * production, upkeep, events, trading, workers, saving, scoring, sounds and the input lock.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class TownTest {
    private Townsmen game;

    private int[] levels;

    private int[] workers;

    private int[] store;

    /**
     * The MIDlet is shared: a test that ends in the town (12) or on the save question (13) must be
     * closed first, because Handset.newTown only skips splash screens and then expects the menu.
     */
    @Before
    public void newTown() throws Exception {
        Handset.start();
        if (Handset.game.currentScreen == 12 || Handset.game.currentScreen == 13) {
            // The quit screen's No: back to the menu without saving.
            Handset.game.handleCommand(9, false);
        }
        this.game = Handset.newTown();
        this.levels = Handset.ints("levels");
        this.workers = Handset.ints("workers");
        this.store = Handset.store();
    }

    /** Leaves mode 1 and comes back, which loads the sprites of the levels set. */
    private void reenter() {
        // Key 53 switches to mode 2 and 22 back to mode 1; settle() after each lets the mode
        // switch's input lock run out, or the next key may not act.
        Handset.key(53);
        Handset.settle();
        Handset.key(22);
        Handset.settle();
    }

    /**
     * Painting also fills costSlots and unloads expired icons, so some checks need a paint before
     * they read those fields.
     */
    private void paint() {
        this.game.paintScreen(Image.createImage(240, 260).getGraphics());
    }

    @Test
    public void job03_newGameStartsTheTownOrTheTutorials() throws Exception {
        assertEquals(1, this.game.gameMode);
        assertEquals(0, Handset.num("day"));
        assertEquals("Day", this.game.title);
        assertEquals(500, Handset.num("gold"));
        // A new town has buildings only in slots 4 and 6 at level 0, one worker in slot 4, one
        // idle worker and 10 units in store column 3.
        assertArrayEquals(new int[] { -1, -1, -1, -1, 0, -1, 0, -1, -1 }, this.levels);
        assertEquals(1, this.workers[4]);
        assertEquals(1, Handset.num("idleWorkers"));
        assertArrayEquals(new int[] { 0, 0, 0, 10, 0, 0, 0, 0 }, this.store);

        // Command 9 returns to the menu; New game then asks on screen 18, and No opens screen 16,
        // a list starting with "Building".
        this.game.handleCommand(9, false);
        Handset.waitFor(4);
        Handset.choose("New game");
        Handset.waitFor(18);
        assertTrue(Handset.text().startsWith("Start a new town"));
        Handset.command("No");
        Handset.waitFor(16);
        assertTrue(Handset.text().startsWith("Building|"));
        Handset.command("Back");
    }

    @Test
    public void job04_staffedBuildingsProduceAndTheStorehouseCollects() throws Exception {
        this.levels[8] = 0;
        this.workers[8] = 2;
        this.levels[1] = 0;
        this.workers[1] = 1;
        // Slots 8 and 1 get level 0 and staff, and reenter() loads their sprites; timer 300 in
        // slot 8 makes the next tick produce.
        reenter();
        int[] timers = Handset.ints("productionTimers");
        timers[8] = 300;
        Handset.tick(1);
        int[][] stock = (int[][]) Handset.get("stock");
        assertTrue(stock[8][0] >= 2 && stock[8][0] <= 6);
        // Production flashes the slot green for 10 ticks.
        assertEquals(10, Handset.ints("flashTicks")[8]);
        assertEquals(0x00FF00, Handset.num("flashColor"));
        // Walker 0 starts with workers in slot 1; animation 0 always runs.
        assertEquals(1, ((int[][]) Handset.get("walkers"))[0][0]);
        assertEquals(1, ((int[][]) Handset.get("animations"))[0][0]);

        // Pickup: (8 + 0..1) x 1 worker / 2 active slots, from each slot into its column.
        stock[8][0] = 50;
        stock[1][0] = 3;
        // Timer 200 in the storehouse slot 4 makes one tick collect. Worked: (8 or 9) x 1 / 2 is 4
        // in integer division, so slot 8 goes from 50 to 46 and column 0 gets 4, while slot 1 has
        // only 3 and gives all of them.
        timers[4] = 200;
        Handset.tick(1);
        assertTrue(this.store[0] == 4 && stock[8][0] == 46);
        assertTrue(this.store[1] == 3 && stock[1][0] == 0);
        paint();
    }

    @Test
    public void job04_upkeepWarnsThenTakesALevelOrStarvesWorkers() throws Exception {
        int[] timers = Handset.ints("upkeepTimers");
        int[] flash = Handset.ints("flashTicks");
        timers[6] = 949;
        // Slot 6's upkeep timer warns on its way to 1000: one tick from 949 sets a yellow flash of
        // 20 ticks.
        Handset.tick(1);
        assertEquals(0xFFFF00, Handset.num("flashColor"));
        assertEquals(20, flash[6]);
        flash[6] = 0;
        this.store[3] = 0;
        // With column 3 empty and the flash cleared, one tick from 959 sets a red flash of 60
        // ticks.
        timers[6] = 959;
        Handset.tick(1);
        assertEquals(0xFF0000, Handset.num("flashColor"));
        assertEquals(60, flash[6]);

        // Starvation: one worker lost per missing unit, idle ones first.
        this.store[3] = 1;
        timers[6] = 1000;
        // Worked: slot 6 needs 2 of column 3 but only 1 is there, so that unit is used and one
        // worker is lost, the idle one, leaving slot 4's worker.
        Handset.tick(1);
        assertEquals(0, Handset.num("idleWorkers"));
        assertEquals(1, this.workers[4]);
        assertEquals(0, this.store[3]);

        // Unpaid upkeep: slot 8 at level 1 needs 3 of column 2 and loses a level without it.
        this.levels[8] = 1;
        this.workers[8] = 6;
        reenter();
        // Worked: gold 100 and column 6 at 5 pay down to 50 and 3, but column 2 has 2 of the 3
        // needed. Column 2 is emptied anyway and slot 8 drops to level 0, going from 6 workers to
        // 4; the 2 removed become idle. Afterwards sprite 24 is loaded and sprite 25 is empty.
        Handset.set("gold", Integer.valueOf(100));
        this.store[2] = 2;
        this.store[6] = 5;
        timers[8] = 1000;
        Handset.tick(1);
        assertEquals(0, this.levels[8]);
        assertEquals(0, this.store[2]);
        assertEquals(3, this.store[6]);
        assertEquals(50, Handset.num("gold"));
        assertEquals(4, this.workers[8]);
        assertEquals(2, Handset.num("idleWorkers"));
        assertNotNull(((AnimatedSprite[]) Handset.get("sprites"))[24]);
        assertNull(((AnimatedSprite[]) Handset.get("sprites"))[25]);
    }

    @Test
    public void job04_eventsAreWarnedAndFire() throws Exception {
        int warned = 0;
        for (int i = 0; i < 300 && warned <= 0; i++) {
            // Puts the event timer 49 ticks short of eventDelay and ticks, up to 300 times, until
            // eventWarningTicks turns positive; the warning loads icon 36 plus the event type.
            Handset.set("eventTimer", Integer.valueOf(Handset.num("eventDelay") - 49));
            Handset.tick(1);
            warned = Handset.num("eventWarningTicks");
        }
        int type = Handset.num("eventType");
        assertTrue(type >= 0 && type < 5);
        AnimatedSprite[] sprites = (AnimatedSprite[]) Handset.get("sprites");
        assertNotNull(sprites[36 + type]);
        Handset.set("eventType", Integer.valueOf(2));
        // Forcing type 2 and moving the timer past eventDelay fires the event: a 300-tick freeze,
        // and a new delay between 3000 and 4500.
        Handset.set("eventTimer", Integer.valueOf(Handset.num("eventDelay") + 1));
        Handset.tick(1);
        assertEquals(300, Handset.num("freezeTicks"));
        int delay = Handset.num("eventDelay");
        assertTrue(delay >= 3000 && delay <= 4500);
        // The warning icon is unloaded once its count ends.
        Handset.set("eventWarningTicks", Integer.valueOf(1));
        // No tick runs here, so painting is what counts the warning down: two paints from 1 leave
        // the icon sprite empty.
        paint();
        paint();
        assertNull(sprites[36 + type]);
    }

    @Test
    public void job04_poundPausesAndTheNextKeyResumes() throws Exception {
        // Key 35 (Canvas.KEY_POUND) pauses, sets the title "Paused" and leaves no repaint pending.
        Handset.key(35);
        assertTrue(((Boolean) Handset.get("paused")).booleanValue());
        assertEquals("Paused", this.game.title);
        assertFalse(Townsmen.getGameCanvas(this.game).repaintPending);
        // The next key only resumes: 53 would otherwise switch to mode 2, yet the mode stays 1.
        Handset.key(53);
        assertTrue(Townsmen.getGameCanvas(this.game).repaintPending);
        assertEquals(1, this.game.gameMode);
        assertEquals("Day", this.game.title);
    }

    @Test
    public void job05_upgradePaysOrIsRefusedWhenShort() throws Exception {
        // Key 21 opens mode 5, and key 8 there opens mode 6, the upgrade of slot 0; the paint
        // fills costSlots with the store columns it charges, ended by -1.
        Handset.key(21);
        assertEquals(5, this.game.gameMode);
        Handset.settle();
        Handset.key(8);
        assertEquals(6, this.game.gameMode);
        Handset.settle();
        paint();
        assertArrayEquals(new int[] { 0, 1, 7, -1 }, Handset.ints("costSlots"));
        // With an empty store, select is refused and neither level nor gold change.
        Handset.key(8);
        assertEquals(-1, this.levels[0]);
        assertEquals(500, Handset.num("gold"));
        this.store[0] = 2;
        this.store[1] = 12;
        // Worked: the upgrade takes 150 gold (500 to 350), 2 of column 0 and 10 of column 1 (12 to
        // 2), and raises slot 0 from -1 to 0.
        Handset.key(8);
        assertEquals(0, this.levels[0]);
        assertEquals(350, Handset.num("gold"));
        assertArrayEquals(new int[] { 0, 2, 0, 10, 0, 0, 0, 0 }, this.store);
        // Level 2 is the highest: select charges nothing, not even the next slot's row.
        this.levels[0] = 2;
        Handset.key(8);
        assertEquals(350, Handset.num("gold"));
        this.levels[0] = 0;
        // Two backs, each with its input lock waited out, return to mode 1, where sprite 0 of the
        // new building is loaded.
        Handset.key(22);
        Handset.settle();
        Handset.key(22);
        Handset.settle();
        assertEquals(1, this.game.gameMode);
        assertNotNull(((AnimatedSprite[]) Handset.get("sprites"))[0]);
    }

    @Test
    public void job06_marketTradesWithinGoldAndStorehouseSpace() throws Exception {
        // 53 opens the market, mode 2; keys 6 then 8 pick resource 1 and open mode 3 to trade it.
        Handset.key(53);
        assertEquals(2, this.game.gameMode);
        Handset.settle();
        Handset.key(6, 8);
        assertEquals(3, this.game.gameMode);
        Handset.settle();
        // Resource 1 buys at 5 and sells at 2; a held key trades ten.
        Handset.key(1);
        Handset.hold(1);
        // Worked: one press buys 1 for 5 and the repeat buys 10 for 50, so 11 is shown and 500 -
        // 55 = 445 gold; key 6 then sells one for 2, giving 447.
        assertEquals(11, Handset.num("tradeAmount"));
        assertEquals(445, Handset.num("tradeGold"));
        Handset.key(6);
        assertEquals(447, Handset.num("tradeGold"));
        // Back drops the pending trade: column 1 is still 0.
        Handset.key(22);
        Handset.settle();
        assertEquals(0, this.store[1]);
        Handset.key(8);
        Handset.settle();
        Handset.hold(1);
        // Select commits a held buy of 10: column 1 becomes 10 and gold 500 - 50 = 450, back in
        // mode 2.
        Handset.key(8);
        assertEquals(2, this.game.gameMode);
        assertEquals(10, this.store[1]);
        assertEquals(450, Handset.num("gold"));
        Handset.settle();

        // Short of gold for ten, a held key buys one; no gold, nothing.
        Handset.set("gold", Integer.valueOf(7));
        Handset.key(8);
        Handset.settle();
        Handset.hold(1);
        assertEquals(11, Handset.num("tradeAmount"));
        Handset.key(1);
        assertEquals(11, Handset.num("tradeAmount"));
        // Worked: with 7 gold, ten would cost 50, so the repeat buys one, showing 10 + 1 = 11 and
        // leaving 7 - 5 = 2, too little for key 1's next unit.
        assertEquals(2, Handset.num("tradeGold"));
        // A full storehouse (500 at level 0) takes nothing more.
        Handset.key(22);
        Handset.settle();
        Handset.set("gold", Integer.valueOf(500));
        this.store[0] = 480;
        Handset.key(8);
        Handset.settle();
        Handset.key(1);
        // Worked: 480 + 10 + 10 in columns 0, 1 and 3 fills the 500 a level-0 storehouse holds, so
        // key 1 buys nothing.
        assertEquals(10, Handset.num("tradeAmount"));
        assertEquals(500, Handset.num("tradeGold"));
    }

    @Test
    public void job07_workersMoveAndAreHiredUpToTheHousing() throws Exception {
        // Key 55 opens mode 7; select at the starting position keeps mode 7, and keys 6, 5, 8 open
        // mode 8, where 1 then 8 moves the idle worker into slot 4.
        Handset.key(55);
        assertEquals(7, this.game.gameMode);
        Handset.settle();
        Handset.key(8);
        assertEquals(7, this.game.gameMode);
        Handset.key(6, 5, 8);
        assertEquals(8, this.game.gameMode);
        Handset.settle();
        Handset.key(1, 8);
        assertEquals(7, this.game.gameMode);
        assertEquals(2, Handset.ints("workers")[4]);
        assertEquals(0, Handset.num("idleWorkers"));

        // Up on the housing tile hires one for 1 of column 3 and 10 gold; back cancels.
        Handset.settle();
        Handset.key(6, 2, 8);
        Handset.settle();
        // Back after key 1 drops the hire, so the idle count stays 0.
        Handset.key(1, 22);
        Handset.settle();
        assertEquals(0, Handset.num("idleWorkers"));
        Handset.key(8);
        Handset.settle();
        Handset.key(1, 8);
        // Worked: the hire costs 10 gold (500 to 490) and 1 of column 3 (10 to 9).
        assertEquals(1, Handset.num("idleWorkers"));
        assertEquals(490, Handset.num("gold"));
        assertEquals(9, this.store[3]);
        Handset.set("idleWorkers", Integer.valueOf(28));
        Handset.settle();
        Handset.key(8);
        Handset.settle();
        Handset.key(1, 8);
        // With 28 idle, the town's housing is full and the same keys add no worker.
        assertEquals(28, Handset.num("idleWorkers"));
    }

    @Test
    public void job08_detailsUpkeepAndTotalUpkeep() throws Exception {
        Handset.key(57);
        // Key 57 leaves mode 1 unchanged until slot 8 has a level and its sprites are loaded.
        assertEquals(1, this.game.gameMode);
        this.levels[8] = 0;
        reenter();
        Handset.key(57);
        assertEquals(9, this.game.gameMode);
        Handset.settle();
        Handset.key(8);
        assertEquals(11, this.game.gameMode);
        paint();
        // Mode 11 shows the chosen building's details; the paint lists the charged columns 1 and
        // 7, with -1 filling the rest.
        assertArrayEquals(new int[] { 1, 7, -1, -1 }, Handset.ints("costSlots"));
        Handset.settle();
        Handset.key(8);
        assertEquals(9, this.game.gameMode);
        Handset.settle();
        Handset.key(22);
        Handset.settle();
        Handset.key(48);
        assertEquals(12, this.game.gameMode);
        // Key 48 in mode 1 opens mode 12, whose totalUpkeep adds every building's upkeep per
        // column; key 5 leaves it.
        assertArrayEquals(new int[] { 0, 1, 0, 2, 0, 0, 0, 10 }, Handset.ints("totalUpkeep"));
        paint();
        Handset.settle();
        Handset.key(5);
        assertEquals(1, this.game.gameMode);
    }

    /**
     * Every slot but 4, whose stock row is the store, and 6.
     */
    private static final int[] SLOTS = { 0, 1, 2, 3, 5, 7, 8 };

    /** A town with a distinct value in every saved field. */
    private void setSavedFields() throws Exception {
        // Each saved field gets a value of its own, so fields swapped or dropped on save and load
        // fail the checks.
        Handset.set("day", Integer.valueOf(41));
        Handset.set("ticks", Integer.valueOf(1234));
        Handset.set("gold", Integer.valueOf(777));
        int[][] stock = (int[][]) Handset.get("stock");
        for (int i = 0; i < SLOTS.length; i++) {
            stock[SLOTS[i]][0] = 300 + i;
            this.levels[SLOTS[i]] = i % 3;
            this.workers[SLOTS[i]] = i + 1;
        }
        stock[5][1] = 99;
        for (int i = 0; i < 7; i++) {
            this.store[i] = 20 + i;
        }
        Handset.set("idleWorkers", Integer.valueOf(3));
        Handset.ints("upkeepTimers")[3] = 456;
        Handset.ints("productionTimers")[5] = 123;
        Handset.ints("flashTicks")[2] = 7;
        Handset.set("flashColor", Integer.valueOf(0xFFFF00));
        Handset.set("eventTimer", Integer.valueOf(321));
        Handset.set("eventDelay", Integer.valueOf(3333));
        Handset.set("eventWarningTicks", Integer.valueOf(-1));
        Handset.set("eventType", Integer.valueOf(-1));
        Handset.set("difficulty", Integer.valueOf(1));
    }

    @Test
    public void job09_job10_quitSavesAndContinueRestoresEveryField() throws Exception {
        setSavedFields();
        Handset.key(22);
        Handset.waitFor(13);
        // Score: 10 a worker, 100 x (level + 1) a building, stock, gold and days up to 500.
        int score = (1 + 28 + 3) * 10 + 100 * (1 + 2 + 3 + 1 + 1 + 2 + 1 + 3 + 1) + (20 + 21 + 22 + 23 + 24 + 25 + 26) + 777 + 41;
        assertEquals("Score: " + score + "\n|Save the game?|", Handset.text());
        // Worked: 320 for workers, 1500 for buildings, 161 for store columns 0..6, plus 777 and
        // 41, gives 2799; the 300-plus stock rows of the slots do not count. Record 2 gets the
        // score low byte first as soon as screen 13 shows, before any answer.
        assertArrayEquals(new byte[] { (byte) score, (byte) (score >> 8), 0, 0 }, Handset.record("ByteStorage2", 2));
        byte[] before = Handset.record("ByteStorage1", 1);
        Handset.command("No");
        Handset.waitFor(4);
        // No leaves the saved game untouched.
        assertArrayEquals(before, Handset.record("ByteStorage1", 1));
        // This class's newTown, so the fields point at the new town's arrays before they are
        // filled again.
        newTown();
        setSavedFields();
        Handset.key(22);
        Handset.waitFor(13);
        Handset.command("Yes");
        Handset.waitFor(4);
        // Yes writes a 116-byte save, and the menu then offers Continue first.
        assertEquals(116, Handset.record("ByteStorage1", 1).length);
        assertTrue(Handset.text().startsWith("Continue|New game|"));

        Handset.choose("Continue");
        Handset.waitFor(12);
        // The frame loop runs a few ticks between loading and freeze(), hence ticks >= 1234 and a
        // delta of 3 on the timers.
        Handset.freeze();
        assertEquals(41, Handset.num("day"));
        assertTrue(Handset.num("ticks") >= 1234);
        assertEquals(777, Handset.num("gold"));
        assertEquals(3, Handset.num("idleWorkers"));
        assertEquals(456, Handset.ints("upkeepTimers")[3], 3);
        assertEquals(123, Handset.ints("productionTimers")[5], 3);
        assertEquals(0xFFFF00, Handset.num("flashColor"));
        assertEquals(321, Handset.num("eventTimer"), 3);
        assertEquals(3333, Handset.num("eventDelay"));
        assertEquals(-1, Handset.num("eventType"));
        assertEquals(1, Handset.num("difficulty"));
        int[][] stock = (int[][]) Handset.get("stock");
        int[] levels = Handset.ints("levels");
        int[] workers = Handset.ints("workers");
        for (int i = 0; i < SLOTS.length; i++) {
            assertEquals(300 + i, stock[SLOTS[i]][0]);
            assertEquals(i % 3, levels[SLOTS[i]]);
            assertEquals(i + 1, workers[SLOTS[i]]);
        }
        assertEquals(99, stock[5][1]);
        for (int i = 0; i < 7; i++) {
            assertEquals(20 + i, stock[4][i]);
        }
        // Days count up to 500.
        Handset.set("day", Integer.valueOf(600));
        Handset.key(22);
        Handset.waitFor(13);
        // Worked: day 600 counts as 500, so the score grows by 500 - 41.
        assertEquals("Score: " + (score + 500 - 41) + "\n|Save the game?|", Handset.text());
    }

    @Test
    public void job11_autosaveEvery1500Ticks() throws Exception {
        if (Handset.record("ByteStorage1", 1) != null) {
            // Deleting the store first means any save found after the tick comes from the
            // autosave.
            RecordStore.deleteRecordStore("ByteStorage1");
        }
        Handset.set("ticks", Integer.valueOf(1500));
        Handset.set("gold", Integer.valueOf(4321));
        Handset.tick(1);
        byte[] saved = Handset.record("ByteStorage1", 1);
        // Worked: 4321 is 0x10E1, stored low byte first at bytes 39 and 40.
        assertEquals(4321, (saved[40] & 0xFF) << 8 | (saved[39] & 0xFF));
        assertEquals(20, Handset.num("saveIconTicks"));
        assertNotNull(((AnimatedSprite[]) Handset.get("sprites"))[31]);
        // The save also shows icon sprite 31 for 20 ticks.
        assertEquals(1501, Handset.num("ticks"), 1);
        assertEquals(1, this.game.gameMode);
    }

    @Test
    public void job12_gameOverWhenNoWorkerIsLeft() throws Exception {
        // Command 10 returns to the menu with the game saved, as Continue shows.
        this.game.handleCommand(10, false);
        Handset.waitFor(4);
        assertTrue(Handset.text().startsWith("Continue|"));
        Handset.newTown();
        this.workers = Handset.ints("workers");
        this.workers[4] = 0;
        Handset.set("idleWorkers", Integer.valueOf(0));
        Handset.ints("upkeepTimers")[6] = 1000;
        // With no worker left, slot 6's upkeep ends the game: mode 4, and the saved game is
        // deleted.
        Handset.tick(1);
        assertEquals(4, Handset.game.gameMode);
        assertNull(Handset.record("ByteStorage1", 1));
        paint();
        Handset.tick(40);
        // A key after 40 ticks is still ignored; after 51 ticks, the next key leads to a menu
        // without Continue.
        Handset.key(8);
        assertEquals(12, Handset.game.currentScreen);
        Handset.tick(11);
        Handset.key(8);
        Handset.waitFor(4);
        assertFalse(Handset.text().startsWith("Continue|"));
    }

    @Test
    public void job19_soundsPlayOnlyWithSoundOn() throws Exception {
        assertEquals(2, Handset.soundState(1));
        // settings is static and shared, so Sound is switched back on in finally even when a check
        // fails.
        Townsmen.settings[0] = false;
        try {
            this.store[3] = 0;
            Handset.ints("upkeepTimers")[6] = 959;
            // Sound off: the red warning tick stops sound 1 (state 0) and does not start sound 2.
            Handset.tick(1);
            assertEquals(0, Handset.soundState(1));
            assertTrue(Handset.soundState(2) != 2);
        } finally {
            Townsmen.settings[0] = true;
        }
        // With the flash cleared and column 3 still empty, the next warning tick plays sound 2 now
        // that Sound is on.
        Handset.ints("flashTicks")[6] = 0;
        Handset.ints("upkeepTimers")[6] = 969;
        Handset.tick(1);
        assertEquals(2, Handset.soundState(2));
        assertEquals(0, Handset.soundState(1));
        // Releasing a sound stops and drops its player; an id with no row does nothing.
        this.game.soundManager.release(55);
        assertEquals(2, Handset.soundState(2));
        this.game.soundManager.release(2);
        assertEquals(-1, Handset.soundState(2));
    }

    @Test
    public void job20_job21_codeAddsGoldAndVibrates() throws Exception {
        Handset.key(21);
        Handset.settle();
        Handset.key(54, 50, 57, 55, 52, 54);
        // Gold is set before the last key of the sequence, so the code's 500 takes 9800 past 9999
        // and stops there, and device 4 is switched on.
        Handset.set("gold", Integer.valueOf(9800));
        Handset.key(50);
        for (int i = 0; i < 25 && !Handset.deviceOn(4); i++) {
            Thread.sleep(10);
        }
        assertTrue(Handset.deviceOn(4));
        assertEquals(9999, Handset.num("gold"));
        // The device is off again within 400 ms of being switched on.
        Thread.sleep(400);
        assertFalse(Handset.deviceOn(4));
        // A wrong key starts the code again; with vibration off the device stays off.
        Townsmen.settings[2] = false;
        try {
            Handset.key(54, 50, 57, 55, 52, 54, 51, 54, 50, 57, 55, 52, 54, 50);
            Handset.set("gold", Integer.valueOf(100));
            Handset.key(54, 50, 57, 55, 52, 54, 50);
            Thread.sleep(100);
            assertFalse(Handset.deviceOn(4));
            // Worked: the 51 breaks the first try, the full sequence after it completes one, and
            // the last run adds 500 to 100, giving 600.
            assertEquals(600, Handset.num("gold"));
        } finally {
            Townsmen.settings[2] = true;
        }
    }

    @Test
    public void job22_showNotifyUnlocksInputInTheTown() throws Exception {
        GameCanvas canvas = Townsmen.getGameCanvas(this.game);
        Handset.key(21);
        // Key 21 has just switched modes, so the lock is on, and showNotify outside the town
        // leaves it on.
        canvas.showNotify();
        assertTrue(this.game.inputLocked);
        Handset.settle();
        Handset.key(22);
        assertTrue(this.game.inputLocked);
        // Back to mode 1 sets the lock again, and showNotify in the town clears it.
        canvas.showNotify();
        assertFalse(this.game.inputLocked);
    }
}
