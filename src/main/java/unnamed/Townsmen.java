/*
 * Runs a town-building game as a MIDlet. initialize fills the game tables and loads text, images,
 * sounds, option flags and the high score. Screens are then built from the packed screenTable and
 * driven by commandAction, handleCommand and a stack of screen ids. Screen 12 is a GameCanvas on
 * which tick advances production, upkeep, walkers, animations, random events, autosave and the
 * tutorial script, while onKey and onNumberKey switch between gameMode sub-screens that drawScene
 * renders into an off-screen buffer for paintScreen. Slot levels index every building table as row
 * slot*3+level, and stock[4] is the shared storehouse whose column 7 briefly holds gold during
 * cost checks.
 */
package unnamed;

import display.DisplayManager;

import com.vodafone.v10.system.device.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Townsmen extends MIDlet implements CommandListener
{
	/**
	 * Id of the screen on show, compared with the low ten bits of screenTable keys. It is -1 until
	 * onStart first calls changeScreen(1), and 12 is the game canvas on which tick, onKey and
	 * drawScene act.
	 */
	public int currentScreen;

	/**
	 * List built for the current screen by buildDisplayable; leaveScreen sets it to null, so it is
	 * only valid while a list screen is current.
	 */
	private List menuList;

	/**
	 * Form built for the current screen; leaveScreen releases it, and element entries append to it
	 * only while it is non-null.
	 */
	private Form form;

	/**
	 * Loaded sprites. Entries 0..26 hold building art for row slot*3+level, 28 is drawn with one
	 * frame per storehouse column, 36+eventType shows an event warning and 42 draws walkers. An
	 * entry stays null until getSprite loads it, and unloadSprite clears it again.
	 */
	private AnimatedSprite[] sprites;

	/**
	 * Splash picture shown by screens 1 and 2; leaving screen 1 drops it.
	 */
	private Image splashImage;

	/**
	 * Filled once by initialize from /images/<index>.png. An image that fails to load stays null,
	 * and getSprite still builds a sprite from it.
	 */
	public static Image[] images = new Image[51];

	/**
	 * Command ids parallel to the rows of menuList; commandAction looks up the selected row here.
	 */
	private Vector listCommands;

	/**
	 * Remembered list rows, each stored as screenId << 8 | row, with at most one entry per screen.
	 */
	private Vector selections;

	/**
	 * Screens to return to. handleCommand pushes the current screen for 0x400 commands and pops on
	 * the back command 6.
	 */
	private Vector screenStack;

	/**
	 * Entry word of the last Form, List or canvas that buildDisplayable built. leaveScreen reads
	 * its low four bits to release the container, and bits 4..7 to see whether the list was
	 * implicit.
	 */
	private int screenFlags;

	// Packed screen descriptions: pairs of (entry, key)
	private int[] screenTable;

	/**
	 * Language file body after its two-byte length header. Byte 0 selects the text encoding and is
	 * followed by a table of 16-bit little-endian offsets that getText reads.
	 */
	public static byte[] languageData;

	/**
	 * Blocks onKey on screen 12 while a mode change settles. tick clears it once lockTicks drops
	 * below zero.
	 */
	public boolean inputLocked;

	/**
	 * True after handleCommand starts a fresh game or mode 4 is entered. Screens 4 and 17 then
	 * stop and drop the game canvas so the next visit builds a new one.
	 */
	private boolean gameActive;

	/**
	 * Game canvas kept across menu trips, so screen 12 resumes it. null means the next visit to
	 * screen 12 builds, resets and starts a new one.
	 */
	private GameCanvas gameCanvas;

	/**
	 * 240x260 off-screen image that drawScene fills and paintScreen copies to the display in one
	 * drawImage call.
	 */
	private Image bufferImage;

	private Graphics buffer;

	/**
	 * alertTitle and alertText are set only for the duration of showAlertScreen's refreshScreen
	 * call, which shows them in an Alert in front of the new screen.
	 */
	private String alertTitle;

	private String alertText;

	/**
	 * When set, refreshScreen shows loading screen 14 and starts a TownsmenStateThread in place of
	 * the requested screen. refreshScreen does not clear it.
	 */
	private boolean showLoader;

	/**
	 * Screen id requested through showAlertScreen, kept for getPendingScreen after the loading
	 * screen took currentScreen.
	 */
	private int pendingScreen;

	/**
	 * Sub-mode of the game canvas: 1 town view, 2 storehouse, 3 buy and sell, 4 game over, 5 and 7
	 * building grids, 6 upgrade, 8 worker editing, 9 building detail, 10 during autosave, 11
	 * upkeep of one building, 12 total upkeep.
	 */
	public int gameMode;

	/**
	 * Four option flags read from BooleanStorage1. Index 0 false stops sounds 0..4, 1 drives
	 * device 5 through DeviceControl, 2 enables the VibrationTask threads and 3 enables
	 * checkAutosave.
	 */
	public static boolean[] settings;

	/**
	 * Set by the # key in the town view so slot numbers are drawn over buildings; the next key or
	 * a return to screen 12 clears it.
	 */
	private boolean paused;

	/**
	 * True when a saved game store exists; screen 4 then gets a continue row with command 5 at the
	 * top.
	 */
	private boolean hasSave;

	/**
	 * Tells prepareGame whether to overlay the record in ByteStorage1 on the reset state.
	 */
	private boolean continueGame;

	public SoundManager soundManager;

	/**
	 * Ticks before checkUpkeep may play warning sound 4 again. It is set to 60 and counted down
	 * once per tick in mode 1, never below 0.
	 */
	private int warningCooldown;

	/**
	 * Level per building slot 0..8: -1 not built, 0..2 built. Row slot*3+level indexes
	 * buildingStats, upkeepCosts and the building sprites.
	 */
	private int[] levels;

	/**
	 * Levels the upgrade screen compares against. Mode 6 makes it the same array as levels, so
	 * later upgrades show at once.
	 */
	private int[] displayLevels;

	private Random random;

	/**
	 * x,y pairs indexed by building row, so row r is drawn at (slotPositions[2r],
	 * slotPositions[2r+1]).
	 */
	private int[] slotPositions;

	/**
	 * x,y pairs for the eight resource icons of modes 2 and 12, with column i at index 2i.
	 */
	private int[] resourcePositions;

	/**
	 * x,y pairs for the nine cells of the 3x3 grid in mode 5, in cursor order.
	 */
	private int[] buildingGridPositions;

	/**
	 * Seven x,y pairs. The first three place the level icons of modes 6 and 11, and the last four
	 * place the cost rows.
	 */
	private int[] upgradePositions;

	/**
	 * x,y pairs for the nine cells of the grid in modes 7 and 8; the worker count labels are also
	 * placed from these.
	 */
	private int[] workerGridPositions;

	/**
	 * Storehouse columns chosen for the cost list of modes 6 and 11. A -1 ends the list, and
	 * entering those modes resets all four to -1.
	 */
	private int[] costSlots;

	/**
	 * Set to 300 by event 2. While it is positive, tick skips production, walkers and animations,
	 * though upkeep and events still run.
	 */
	private int freezeTicks;

	/**
	 * Cost to reach row slot*3+level, so row slot*3 is the build price. Columns 0..6 are
	 * storehouse columns and 7 is gold. For example, row 13 (slot 4, level 1) takes 15, 25 and 5
	 * of columns 0, 2 and 6 plus 300 gold.
	 */
	public int[][] upgradeCosts;

	/**
	 * Per row: [0] worker capacity, [1] stock capacity, [2] and [3] the low and high output per
	 * worker, [4] ticks between production rounds. For slot 6, [0] is the housing limit.
	 */
	public int[][] buildingStats;

	/**
	 * Per slot, storehouse units used for each unit produced, by storehouse column 0..6.
	 */
	public int[][] productionInputs;

	/**
	 * Per row, amounts taken from storehouse columns 0..7 (7 is gold) each time the slot's upkeep
	 * timer passes column 8.
	 */
	public int[][] upkeepCosts;

	/**
	 * Per storehouse column 0..6, buy and sell prices for storehouse levels 0, 1 and 2: buy at
	 * [level*2] and sell at [level*2+1].
	 */
	public int[][] marketPrices;

	/**
	 * Price of one hired worker, by storehouse column with gold at index 7.
	 */
	public int[] workerCost;

	/**
	 * Days played; the town title shows day+1, and computeScore and the difficulty steps read it.
	 */
	private int day;

	/**
	 * Game ticks. checkAutosave saves when it is a positive multiple of 1500.
	 */
	private int ticks;

	public String title;

	private Font smallFont;

	private Font boldFont;

	/**
	 * Selected slot or storehouse column, depending on gameMode. It carries over between modes, so
	 * mode 9 shows the slot picked in mode 1 and mode 3 trades the column picked in mode 2.
	 */
	private int cursor;

	/**
	 * Ticks spent in game-over mode 4; onKey ignores keys until it passes 50.
	 */
	private int gameOverTicks;

	/**
	 * stock[slot][0] is output held at a building, and slot 5 also uses [1]. stock[4] is the
	 * storehouse: columns 0..6 are goods, and column 7 gets gold copied in for a cost check and is
	 * set back to 0 afterwards.
	 */
	private int[][] stock;

	private int gold;

	/**
	 * tradeGold and tradeAmount are working copies of gold and the selected storehouse column
	 * while trading; only the confirm key in mode 3 writes them back.
	 */
	private int tradeGold;

	private int tradeAmount;

	/**
	 * Units bought so far in this trade session, measured against the stored amount, and passed to
	 * wouldExceedCap.
	 */
	private int tradeDelta;

	/**
	 * Workers not placed in a building. They count in totalWorkers, and the hire and dismiss rules
	 * compare them with the housing limit.
	 */
	private int idleWorkers;

	/**
	 * Ticks since the last event; runEvents fires once it exceeds eventDelay.
	 */
	private int eventTimer;

	private int eventDelay;

	/**
	 * Ticks left to show the event warning icon. drawScene sets it to -1 once it unloads the
	 * warning sprites.
	 */
	private int eventWarningTicks;

	/**
	 * Pending event 0..4, or -1 for none.
	 */
	private int eventType;

	/**
	 * Event frequency level 0..2. runEvents raises it after day 500 and day 1000, and the tutorial
	 * starts at 2.
	 */
	private int difficulty;

	/**
	 * Slot that events 1 and 3 hit in the tutorial, in place of a random one.
	 */
	private int eventTarget;

	/**
	 * Summed upkeep per storehouse column, shown by mode 12.
	 */
	private int[] totalUpkeep;

	/**
	 * Ticks since each slot last paid upkeep.
	 */
	private int[] upkeepTimers;

	/**
	 * Ticks since each slot last produced.
	 */
	private int[] productionTimers;

	/**
	 * Workers per slot. Idle workers are kept in idleWorkers, and mode 7 drawing puts them in
	 * index 6 only while writing its labels.
	 */
	private int[] workers;

	/**
	 * Copies edited in mode 8. The back key drops them and the confirm key commits them to
	 * workers, idleWorkers, stock[4] and gold.
	 */
	private int[] editWorkers;

	private int editIdleWorkers;

	private int[] editStock;

	/**
	 * Ticks left to draw a "!" over each slot in flashColor.
	 */
	private int[] flashTicks;

	/**
	 * Thirteen rows of {y, drawn flag}. Rows 0..8 are buildings at fixed y, rows 9..12 are walkers
	 * whose y updateWalkers copies in, and drawSprites paints rows in rising y.
	 */
	private int[][] depthOrder;

	/**
	 * Waypoint x,y lists per walker; the first pair is where it starts and restarts.
	 */
	private int[][] walkerPaths;

	/**
	 * Per walker: [0] state (0 idle, 1 outbound, 2 pause at the end, 3 returning, 4 pause at the
	 * start), [1],[2] position, [3] waypoint index, [5] direction row in walkSteps, [6] pause
	 * ticks, [7] step phase 0..3, [8] frame of sprite 41 carried on the way back.
	 */
	private int[][] walkers;

	/**
	 * Per direction, four dx,dy steps used in turn by the step phase. Row 0 adds up to +6,+3 per
	 * cycle (right and down), row 1 to -6,+3, row 2 to +6,-3 and row 3 to -6,-3.
	 */
	private byte[][] walkSteps;

	/**
	 * Per animation: [0] state (0 idle, 1 running, 2 running with item icon), [1] ticks in state,
	 * [2] frame, [3] frame timer, [4] frame count, [5] item frame, [6],[7] position, and for some
	 * rows [8],[9] extra values.
	 */
	private int[][] animations;

	private int scriptPos;

	private int scriptTicks;

	/**
	 * Twelve rows of {counter, hidden phase, enabled}. Script opcode 2 enables a row, and
	 * clearBlink disables all. Rows 0..8 are slot numbers, 9 is sprite 45, and 10 and 11 are the
	 * bottom left and right icons.
	 */
	private int[][] blinkStates;

	/**
	 * Index of the chosen tutorial; readDataFile loads /data/<index>.tut.
	 */
	private int tutorial;

	/**
	 * True while a tutorial script drives the game; it disables autosave, random events and
	 * several key paths.
	 */
	public boolean tutorialMode;

	/**
	 * Stops runScript. The tutorial pause key sets it, and initLevelSprites clears it in tutorial
	 * mode after every mode change.
	 */
	public boolean scriptPaused;

	/**
	 * Ticks before the tutorial pause key is accepted again; only runScript counts it down.
	 */
	private int keyDelay;

	/**
	 * Ticks left before tick clears inputLocked.
	 */
	private int lockTicks;

	/**
	 * waitUntil and waiting hold the state of a running wait opcode, compared against scriptTicks.
	 */
	private int waitUntil;

	private boolean waiting;

	private byte[] script;

	/**
	 * Colour of the "!" marks: 65280 (green) for production, 16711680 (red) for an upkeep
	 * shortfall, 16776960 (yellow) for upkeep coming due.
	 */
	private int flashColor;

	/**
	 * Ticks until sound 1 is restarted after an upkeep alarm; -1 means none pending.
	 */
	private int alarmDelay;

	/**
	 * Ticks left to show the save icon; at 0 the icon is unloaded and the value becomes -1.
	 */
	private int saveIconTicks;

	private int highScore;

	/**
	 * Key codes that must arrive in order in mode 5; a full match adds 500 gold.
	 */
	private int[] cheatCode;

	private int cheatPos;

	/**
	 * Text appended to form screens 7 and 17, and used in place of the form's table texts. Leaving
	 * either screen clears it.
	 */
	private String extraText;

	/**
	 * commandAction ignores commands coming from any other displayable.
	 */
	private Displayable currentDisplayable;

	private boolean initialized;

	public void playSound(int soundId)
	{
		this.soundManager.play(soundId);
	}

	public void stopSound(int soundId)
	{
		this.soundManager.stop(soundId);
	}

	/**
	 * Builds every table and the starting values, then loads text, images, sounds, option flags
	 * and the high score. Order matters: loadLanguage must run before getText(7) sets title, and
	 * bufferImage must exist before its Graphics is taken.
	 */
	public void initialize()
	{
		// Each pair is an entry word and a key word. buildDisplayable matches the key's low ten
		// bits against a screen id and takes the element kind from the entry's low four bits.
		this.screenTable = new int[] { 49152032, 1025, 81920064, 1026, 274, 4, -16481755, 1028, -16514507, 1028, -16694923, 1028, -16678491, 1028, -16531115, 4, -16646139, 2052, -16760347, 4, -16743899, 9, -16694923, 1033, -16678491, 1033, -16662187, 1033, -16646139, 2057, -16760347, 9, 369, 5, 16957523, 1029, 33620035, 1029, 81, 11, -16777179, 11, 33636755, 1035, 16908931, 11, 6706, 6, -16776683, 6, -16776827, 6, -16776603, 6, -16777163, 6, 16842819, 1030, 337, 7, -16776859, 7, 16842819, 1031, 606214, 8, 0, 4108, 481, 13, -16776715, 13, 16925075, 13, -972914045, 13, 481, 15, -16777179, 15, 229779, 15, -956104061, 15, 0, 4110, 8978, 16, -16564091, 16, -16564059, 16, -16564027, 16, -16563995, 16, -16563963, 16, -16563931, 16, 16842819, 1040, 561, 17, 16958067, 17, 33816643, 1041, 561, 18, -16776635, 18, 16810627, 18, 33816979, 1042 };

		this.inputLocked = false;

		this.gameActive = false;

		this.paused = false;

		this.hasSave = false;

		this.continueGame = false;

		this.levels = new int[9];

		this.displayLevels = new int[9];

		this.slotPositions = new int[] { 40, 130, 37, 127, 37, 125, 70, 120, 68, 115, 68, 115, 95, 105, 100, 102, 100, 102, 51, 163, 55, 155, 45, 157, 108, 145, 105, 138, 99, 140, 126, 120, 127, 118, 125, 120, 95, 175, 95, 170, 98, 169, 125, 155, 130, 150, 125, 155, 165, 155, 165, 150, 165, 150 };

		this.resourcePositions = new int[] { 64, 71, 64, 97, 64, 123, 64, 149, 126, 71, 126, 97, 126, 123, 126, 149 };

		this.buildingGridPositions = new int[] { 84, 92, 110, 92, 136, 92, 84, 118, 110, 118, 136, 118, 84, 144, 110, 144, 136, 144 };

		this.upgradePositions = new int[] { 82, 72, 108, 72, 134, 72, 82, 96, 82, 117, 82, 138, 82, 159 };

		this.workerGridPositions = new int[] { 71, 66, 110, 66, 149, 66, 71, 107, 110, 107, 149, 107, 71, 148, 110, 148, 149, 148 };

		this.costSlots = new int[4];

		this.freezeTicks = 0;

		this.upgradeCosts = new int[][] { { 2, 10, 0, 0, 0, 0, 0, 150 }, { 50, 0, 50, 0, 0, 0, 35, 450 }, { 120, 0, 120, 0, 0, 0, 75, 1800 }, { 0, 0, 0, 0, 0, 0, 0, 100 }, { 35, 0, 40, 0, 0, 0, 20, 400 }, { 70, 0, 80, 0, 0, 0, 50, 1200 }, { 10, 0, 10, 0, 0, 0, 0, 200 }, { 75, 0, 75, 0, 0, 0, 55, 850 }, { 175, 0, 165, 0, 0, 0, 100, 2500 }, { 0, 5, 0, 0, 0, 0, 0, 50 }, { 30, 0, 30, 0, 0, 0, 20, 450 }, { 80, 0, 60, 0, 0, 0, 40, 1250 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 15, 0, 25, 0, 0, 0, 5, 300 }, { 75, 0, 70, 0, 0, 0, 45, 900 }, { 10, 0, 10, 0, 0, 0, 0, 200 }, { 70, 0, 80, 0, 0, 0, 45, 850 }, { 130, 0, 120, 0, 0, 0, 85, 2250 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 40, 0, 40, 0, 0, 0, 20, 500 }, { 85, 0, 85, 0, 0, 0, 50, 1000 }, { 25, 0, 30, 0, 0, 0, 0, 350 }, { 75, 0, 85, 0, 0, 0, 45, 1000 }, { 140, 0, 150, 0, 0, 0, 120, 2500 }, { 0, 20, 0, 0, 0, 0, 0, 200 }, { 60, 0, 60, 0, 0, 0, 30, 550 }, { 115, 0, 120, 0, 0, 0, 85, 1800 } };

		// Example: row 12 (storehouse level 0) has 500 in column 1, the storage limit that
		// wouldExceedCap checks.
		this.buildingStats = new int[][] { { 3, 60, 1, 3, 300 }, { 6, 120, 1, 5, 250 }, { 9, 240, 1, 7, 250 }, { 4, 40, 2, 4, 300 }, { 7, 100, 1, 7, 250 }, { 10, 160, 2, 9, 200 }, { 4, 80, 1, 4, 300 }, { 7, 160, 1, 6, 250 }, { 12, 240, 1, 8, 250 }, { 3, 50, 1, 4, 300 }, { 6, 100, 1, 6, 300 }, { 10, 200, 1, 10, 300 }, { 5, 500, 8, 10, 200 }, { 10, 1000, 10, 15, 150 }, { 18, 2500, 15, 30, 100 }, { 4, 80, 1, 4, 350 }, { 8, 160, 1, 6, 300 }, { 12, 240, 1, 8, 300 }, { 30, 250, 0, 0, 600 }, { 60, 600, 0, 0, 600 }, { 99, 1500, 0, 0, 600 }, { 6, 100, 1, 8, 600 }, { 10, 200, 1, 12, 600 }, { 15, 250, 1, 14, 600 }, { 4, 80, 1, 3, 300 }, { 8, 160, 1, 4, 250 }, { 12, 240, 1, 6, 250 } };

		// Only slots 0, 2 and 5 consume inputs, and the rows for slots 0 and 2 need 1 unit of
		// column 1 per unit produced.
		this.productionInputs = new int[][] { { 0, 1, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 0, 1, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 1, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } };

		// Column 8 is 1000 in every row, so each built slot pays upkeep once its timer passes 1000
		// ticks.
		this.upkeepCosts = new int[][] { { 0, 1, 0, 0, 0, 0, 0, 5, 1000 }, { 5, 0, 5, 0, 0, 0, 1, 50, 1000 }, { 12, 0, 12, 0, 0, 0, 5, 130, 1000 }, { 0, 0, 0, 0, 0, 0, 0, 5, 1000 }, { 0, 0, 3, 0, 0, 0, 1, 30, 1000 }, { 5, 0, 9, 0, 0, 0, 6, 130, 1000 }, { 1, 0, 0, 0, 0, 0, 0, 10, 1000 }, { 5, 0, 0, 0, 0, 0, 2, 75, 1000 }, { 15, 0, 13, 0, 0, 0, 8, 220, 1000 }, { 0, 1, 0, 0, 0, 0, 0, 5, 1000 }, { 0, 0, 2, 0, 0, 0, 1, 30, 1000 }, { 4, 0, 4, 0, 0, 0, 4, 100, 1000 }, { 0, 0, 0, 0, 0, 0, 0, 0, 1000 }, { 0, 0, 1, 0, 0, 0, 1, 15, 1000 }, { 0, 0, 2, 0, 0, 0, 2, 40, 1000 }, { 1, 0, 0, 0, 0, 0, 0, 10, 1000 }, { 5, 0, 4, 0, 0, 0, 2, 55, 1000 }, { 14, 0, 12, 0, 0, 0, 8, 200, 1000 }, { 0, 0, 0, 0, 0, 0, 0, 0, 1000 }, { 0, 0, 1, 0, 0, 0, 1, 25, 1000 }, { 0, 0, 2, 0, 0, 0, 2, 50, 1000 }, { 1, 0, 1, 0, 0, 0, 0, 10, 1000 }, { 6, 0, 6, 0, 0, 0, 2, 60, 1000 }, { 15, 0, 10, 0, 0, 0, 15, 200, 1000 }, { 0, 1, 0, 0, 0, 0, 0, 10, 1000 }, { 0, 0, 3, 0, 0, 0, 2, 50, 1000 }, { 0, 0, 8, 0, 0, 0, 8, 130, 1000 } };

		// Example: column 0 buys at 7 and sells at 3 with storehouse level 0, and buys at 8 and
		// sells at 4 at level 1.
		this.marketPrices = new int[][] { { 7, 3, 8, 4, 9, 5 }, { 5, 2, 6, 3, 7, 4 }, { 8, 4, 9, 5, 10, 6 }, { 3, 1, 5, 2, 6, 3 }, { 4, 2, 6, 3, 7, 4 }, { 7, 3, 8, 4, 9, 5 }, { 15, 9, 17, 11, 20, 14 } };

		// A hired worker costs 1 of column 3 and 10 gold.
		this.workerCost = new int[] { 0, 0, 0, 1, 0, 0, 0, 10 };

		this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		this.stock = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 } };

		this.eventTimer = 0;

		this.eventDelay = 0;

		this.eventWarningTicks = 0;

		this.eventType = -1;

		this.difficulty = 0;

		this.eventTarget = 0;

		this.totalUpkeep = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

		this.upkeepTimers = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		this.productionTimers = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		this.workers = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		this.editWorkers = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		this.flashTicks = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		// Starting y for each building row. Walker rows start at 0 until updateWalkers writes
		// their position.
		this.depthOrder = new int[][] { { 150, 0 }, { 140, 0 }, { 115, 0 }, { 183, 0 }, { 165, 0 }, { 140, 0 }, { 195, 0 }, { 165, 0 }, { 160, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

		this.walkerPaths = new int[][] { { 68, 121, 74, 118, 44, 97 }, { 165, 132, 171, 129, 159, 123, 171, 117 }, { 166, 177, 148, 186, 208, 222 }, { 0, 0 } };

		// The last value of each row is the item frame shown over that walker on its way back.
		this.walkers = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 4 }, { 0, 0, 0, 0, 0, 0, 0, 0, 2 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

		this.walkSteps = new byte[][] { { 2, 0, -1, 2, 4, 0, 1, 1 }, { -2, 0, 1, 2, -4, 0, -1, 1 }, { 1, -1, 1, -1, 2, -1, 2, 0 }, { -1, -1, -1, -1, -2, -1, -2, 0 } };

		// Rows 2 and 3 have extra room: row 2 uses [8] as its position flip state, and row 3 uses
		// [8],[9] as its second position.
		this.animations = new int[][] { { 1, 0, 0, 0, 3, -1, 149, 67 }, { 0, 0, 0, 0, 2, 3, 51, 183 }, { 0, 0, 0, 0, 1, 3, 50, 195, 0 }, { 0, 0, 0, 0, 2, 1, 175, 160, 179, 160 }, { 0, 0, 0, 0, 3, -1, 99, 99 }, { 0, 0, 0, 0, 3, -1, 126, 120 } };

		this.scriptPos = 0;

		this.scriptTicks = 0;

		this.blinkStates = new int[12][3];

		this.tutorial = 0;

		this.tutorialMode = false;

		this.scriptPaused = false;

		this.keyDelay = 0;

		this.lockTicks = 0;

		this.waitUntil = 0;

		this.waiting = false;

		this.flashColor = 0;

		// -1 means no sound restart is pending.
		this.alarmDelay = -1;

		this.saveIconTicks = -1;

		this.highScore = 0;

		this.cheatCode = new int[] { 54, 50, 57, 55, 52, 54, 50 };

		this.cheatPos = 0;

		System.out.println("Compiled on 12/03/04 13:12:24");

		// Must precede any getText call, because getText reads languageData.
		loadLanguage("EN".toLowerCase());

		this.currentScreen = -1;
		this.gameMode = -1;
		this.screenStack = new Vector();
		this.selections = new Vector();
		this.sprites = new AnimatedSprite[51];
		// One attempt per image; a missing file leaves its entry null and is not retried.
		for (int j = 0; j < 51; j++)
		{
			try
			{
				images[j] = Image.createImage("/images/" + j + ".png");
			}
			catch (Exception e)
			{
			}
		}
		this.soundManager = new SoundManager();
		releaseSound(55);
		// A missing store gives all four flags true; see loadFlags.
		settings = loadFlags(1, 4);
		// Applies the stored device flag at start-up; leaving screen 6 does the same with the
		// edited value.
		if (settings[1])
			DeviceControl.getDefaultDeviceControl().setDeviceActive(5, true);
		else {
			DeviceControl.getDefaultDeviceControl().setDeviceActive(5, false);
		}
		try
		{
			this.bufferImage = Image.createImage(240, 260);
		}
		catch (Exception e)
		{
		}
		this.buffer = this.bufferImage.getGraphics();
		// Seeded from the clock, so event timing and production rolls differ on each run.
		this.random = new Random(System.currentTimeMillis());

		this.title = getText(7);

		try
		{
			// hasSave only records that the store opens. prepareGame later checks that the record
			// is long enough to load.
			RecordStore recordStore = RecordStore.openRecordStore("ByteStorage1", false);
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
				this.hasSave = true;
			}
		}
		catch (Exception e)
		{
			this.hasSave = false;
		}

		// The high score is four bytes, least significant first. A missing store gives a one-byte
		// array, so the score stays 0.
		byte[] data = loadBytes(2);
		if (data.length >= 3)
			this.highScore = ((data[3] + 256) % 256 << 24 | (data[2] + 256) % 256 << 16 | (data[1] + 256) % 256 << 8 | (data[0] + 256) % 256);
		else
			this.highScore = 0;
	}

	/**
	 * The first call runs initialize. changeScreen(1) runs only while no screen has been shown, so
	 * a later call keeps the current screen.
	 */
	public void onStart()
	{
		if (!this.initialized)
		{
			this.initialized = true;

			initialize();
		}

		if (this.currentScreen == -1)
		{
			changeScreen(1);
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		DisplayManager.signal(4);
		DisplayManager.signal(4);
	}

	/**
	 * Events from an older displayable are dropped. The 0x3FFF mask keeps a target screen and its
	 * push and overlay flags and drops the upper bits.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (displayable != this.currentDisplayable)
		{
			return;
		}

		if (command == List.SELECT_COMMAND)
		{
			handleCommand(((Integer)this.listCommands.elementAt(this.menuList.getSelectedIndex())).intValue() & 0x3FFF, false);
		}
		else
		{
			// Other commands carry their id in the priority, and a BACK type is passed on as the
			// back flag.
			handleCommand(command.getPriority() & 0x3FFF, command.getCommandType() == Command.BACK);
		}
	}

	/**
	 * Linear search by the screen id in the upper bits; -1 when the screen has no stored row.
	 */
	private int findSelection(int screenId)
	{
		for (int i = 0; i < this.selections.size(); i++)
		{
			if (((Integer)this.selections.elementAt(i)).intValue() >>> 8 == screenId)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Example: screen 4, row 2 is stored as 4 << 8 | 2 = 1026, and a later call for screen 4
	 * overwrites it.
	 */
	private void setSelection(int screenId, int row)
	{
		int packed = screenId << 8 | row;
		int index = findSelection(screenId);

		if (index == -1)
		{
			this.selections.addElement(new Integer(packed));
		}
		else {
			this.selections.setElementAt(new Integer(packed), index);
		}
	}

	/**
	 * Screens never visited start on row 0.
	 */
	private int getSelection(int screenId)
	{
		int index = findSelection(screenId);

		if (index == -1)
		{
			return 0;
		}

		return ((Integer)this.selections.elementAt(index)).intValue() & 0xFF;
	}

	/**
	 * Paired with popStack in handleCommand's back path; each push must be matched before a pop,
	 * since Vector.lastElement throws on an empty stack.
	 */
	public void pushStack(int screenId)
	{
		this.screenStack.addElement(new Integer(screenId));
	}

	private int popStack()
	{
		int i = ((Integer)this.screenStack.lastElement()).intValue();
		this.screenStack.removeElementAt(this.screenStack.size() - 1);
		return i;
	}

	/**
	 * Order matters: prepareMode must still see the old gameMode to release its sprites before
	 * initLevelSprites loads for the new one. lockTicks 2 keeps keys blocked for three ticks: 2,
	 * 1, 0, then below zero.
	 */
	public void setGameMode(int mode)
	{
		this.inputLocked = true;
		prepareMode();
		this.gameMode = mode;
		initLevelSprites();
		this.lockTicks = 2;
	}

	/**
	 * leaveScreen must run first, because it reads the old currentScreen and screenFlags to save
	 * settings and list rows.
	 */
	public void changeScreen(int screenId)
	{
		leaveScreen();
		this.currentScreen = screenId;
		refreshScreen();
	}

	/**
	 * showLoader=true routes through loading screen 14, with pendingScreen keeping screenId for
	 * the loader thread.
	 */
	public void showAlertScreen(int screenId, String title, String text, boolean showLoader)
	{
		leaveScreen();
		this.alertTitle = title;
		this.alertText = text;
		this.showLoader = showLoader;
		this.pendingScreen = screenId;
		this.currentScreen = screenId;
		refreshScreen();
		// Clearing both stops the alert from appearing again on the next refreshScreen.
		this.alertTitle = (this.alertText = null);
	}

	/**
	 * Element entries (kinds 3 and 5) attach to the container built most recently, so a screen's
	 * table order must put its container pair before its commands and items.
	 */
	private Displayable buildDisplayable(int screenId)
	{
		Displayable displayable = null;

		// The whole table is scanned, so every pair whose key matches screenId is applied in table
		// order. The last container built is the one returned.
		for (int i = 0; i < this.screenTable.length; i += 2)
		{
			int entry = this.screenTable[i];
			int key = this.screenTable[(i + 1)];

			if (screenId != (key & 0x3FF))
			{
				continue;
			}

			// low four bits of the entry select the kind of element
			switch (entry & 0xF)
			{
			// Kind 0 builds a canvas and records entry in screenFlags so leaveScreen treats it as
			// neither Form nor List.
			case 0:
				displayable = new GameCanvas(this, entry >>> 14, key & 0x3C00 | entry >> 4 & 0x3FF);
				displayable.setCommandListener(this);
				this.screenFlags = entry;
				break;
			// Kind 1 builds a Form titled by text id bits 4..13, replacing any earlier form.
			case 1:
				this.form = new Form(getText(entry >> 4 & 0x3FF));
				displayable = this.form;
				displayable.setCommandListener(this);
				this.screenFlags = entry;
				break;
			// Kind 2 builds a List whose type is in entry bits 4..7 and whose title text id is in
			// bits 8..17; any other type value passes 0.
			case 2:
			{
				int listType;
				switch (entry >> 4 & 0xF)
				{
				case 1:
					listType = List.IMPLICIT;
					break;
				case 2:
					listType = List.EXCLUSIVE;
					break;
				case 3:
					listType = List.MULTIPLE;
					break;
				default:
					listType = 0;
					break;
				}

				this.menuList = new List(getText(entry >> 8 & 0x3FF), listType);
				this.listCommands = new Vector();
				displayable = this.menuList;
				displayable.setCommandListener(this);
				this.screenFlags = entry;
				break;
			}
			case 3:
				// The command priority carries the command id: target screen in bits 0..9, the
				// key's flag bits 0x3C00 (0x400 push, 0x800 overlay, see handleCommand), and entry
				// bits 25 and up moved to bit 13. Entry bit 24 chooses Command.BACK over
				// Command.SCREEN.
				displayable.addCommand(new Command(getText(entry >> 4 & 0x3FF), (entry >> 24 & 0x1) == 1 ? Command.BACK : Command.SCREEN, (entry >>> 25) << 13 | key & 0x3C00 | entry >> 14 & 0x3FF));
				break;
			// Kind 5 adds an item. A form gets extraText when it is set, otherwise the table text.
			// A list row also records its target screen and key flags for commandAction.
			case 5:
				if (this.form != null)
				{
					if (this.extraText != null)
					{
						this.form.append(this.extraText);
						break;
					}
					this.form.append(getText(entry >> 4 & 0x3FF));
					break;
				}

				if (this.menuList != null)
				{
					this.menuList.append(getText(entry >> 4 & 0x3FF), null);

					this.listCommands.addElement(new Integer(entry >> 14 & 0x3FF | key & 0x3C00));
				}
				break;
			// Kind 6 builds an Alert without a command listener and leaves screenFlags unchanged,
			// so leaveScreen still sees the previous container kind.
			case 6:
			{
				Alert alert = new Alert(getText(entry >> 4 & 0x3FF));
				// Screen 8 adds the MIDlet-Version attribute from the application descriptor under
				// its text.
				if (screenId == 8)
				{
					alert.setString(getText(entry >> 14 & 0x3FF) + "\n" + getAppProperty("MIDlet-Version"));
				}
				else
				{
					alert.setString(getText(entry >> 14 & 0x3FF));
				}
				// The timeout is the entry's top byte times 50 ms, and 0 gives Alert.FOREVER.
				// Example: 40 in the top byte shows the alert for 2000 ms.
				int timeout = (entry >>> 24) * 50;
				alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
				displayable = alert;
				break;
			}
			default:
				break;
			}
		}

		return displayable;
	}

	/**
	 * Overlay path for 0x800 commands: currentScreen and currentDisplayable stay unchanged, so
	 * commandAction ignores commands from what this shows.
	 */
	private void showScreen(int screenId)
	{
		DisplayManager.showDisplayable(buildDisplayable(screenId));
	}

	private void refreshScreen()
	{
		Displayable displayable = null;

		Thread loader = null;

		// With showLoader set, the loading canvas (screen 14) replaces the requested screen, while
		// pendingScreen keeps the requested id. The TownsmenStateThread is started only at the end,
		// after currentDisplayable has been set.
		if (this.showLoader)
		{
			loader = new TownsmenStateThread(this);

			this.currentScreen = 14;
			displayable = buildDisplayable(this.currentScreen);
			((GameCanvas)displayable).startLoop(false, true);
		}
		else if (this.currentScreen != 12)
		{
			displayable = buildDisplayable(this.currentScreen);
		}

		switch (this.currentScreen)
		{
		// Splash screen: both splash screens start the canvas loop with the same flags; this one
		// also plays sound 0.
		case 1:
			try
			{
				this.splashImage = Image.createImage("/images/hg_logo.png");
			}
			catch (Exception e)
			{
			}
			playSound(0);
			((GameCanvas)displayable).startLoop(true, true);
			break;
		case 2:
			try
			{
				this.splashImage = Image.createImage("/images/43.png");
			}
			catch (Exception e)
			{
			}
			((GameCanvas)displayable).startLoop(true, true);
			break;
		// Returning to menu 4 from a finished game stops and drops the canvas. With a save
		// present, a row is inserted at the top that sends command 5 to continue.
		case 4:
			if (this.gameActive)
			{
				this.gameActive = false;
				this.gameCanvas.running = false;
				this.gameCanvas.repaintPending = false;
				this.gameCanvas = null;
			}

			if (this.hasSave)
			{
				this.menuList.insert(0, getText(6), null);
				this.listCommands.insertElementAt(new Integer(5), 0);
			}
			break;
		// Appends the stored high score line to screen 5's form.
		case 5:
			this.form.append(getText(29) + " " + this.highScore);
			break;
		case 6:
			this.menuList.setSelectedFlags(settings);
			break;
		// Screen 12 is not built by the first step of this method. The canvas is made once, reset
		// and started; later visits only turn repainting back on.
		case 12:
			if (this.gameCanvas == null)
			{
				this.gameCanvas = ((GameCanvas)buildDisplayable(this.currentScreen));

				prepareGame();

				// A tutorial loads its script, and runScript then sets levels and modes; a normal
				// game loads building sprites from levels at once.
				if (this.tutorialMode)
				{
					this.script = readDataFile(this.tutorial);
				}
				else
				{
					initLevels(this.levels);
				}

				startTicker();

				this.gameCanvas.startLoop(true, true);
			}
			else
			{
				this.gameCanvas.repaintPending = true;
			}

			playSound(1);
			this.title = getText(7);
			this.paused = false;

			// Outside the tutorial, entering screen 12 always reopens the town view; in the
			// tutorial the script chooses the mode.
			if (!this.tutorialMode)
			{
				setGameMode(1);
			}

			displayable = this.gameCanvas;

			this.lockTicks = 2;

			break;
		// Ending screen: computes the score, stores it as the new high score when larger (four
		// bytes, least significant first) and puts the line at the top of the form.
		case 13:
		{
			int score = computeScore();
			StringItem item;
			if (score > this.highScore)
			{
				this.highScore = score;
				item = new StringItem(null, getText(29) + " " + this.highScore + "\n");

				byte[] data = new byte[4];
				data[0] = ((byte)(this.highScore & 0xFF));
				data[1] = ((byte)(this.highScore >>> 8 & 0xFF));
				data[2] = ((byte)(this.highScore >>> 16 & 0xFF));
				data[3] = ((byte)(this.highScore >>> 24 & 0xFF));
				saveBytes(data, 2);
			}
			else
			{
				item = new StringItem(null, getText(29) + " " + score + "\n");
			}
			this.form.insert(0, item);
		}
		// Screen 13 falls through here, so both 13 and 15 stop sound 1.
		case 15:
			stopSound(1);
			break;
		// The tutorial result screen appends extraText and drops the running game like screen 4.
		case 17:
			if (this.extraText != null)
			{
				this.form.append(this.extraText);
			}

			if (this.gameActive)
			{
				this.title = getText(7);
				this.gameActive = false;
				this.gameCanvas.running = false;
				this.gameCanvas.repaintPending = false;
				this.gameCanvas = null;
			}

			break;
		default:
			break;
		}

		if (displayable != null)
		{
			// Restores the remembered row only for implicit lists. A row past the end is clamped,
			// so a stored row 5 on a three-row list selects row 2.
			if (((displayable instanceof List)) && ((this.screenFlags >> 4 & 0xF) == 1) && (((List)displayable).size() > 0))
			{
				int selected = getSelection(this.currentScreen);
				if (selected >= ((List)displayable).size())
				{
					selected = ((List)displayable).size() - 1;
				}

				try
				{
					((List)displayable).setSelectedIndex(selected, true);
				}
				catch (Exception e)
				{
				}
			}

			// Alert and screen are shown together, and the alert stays until dismissed.
			if ((this.alertTitle != null) && (this.alertText != null))
			{
				Alert alert = new Alert(this.alertTitle);
				alert.setString(this.alertText);
				alert.setTimeout(Alert.FOREVER);
				DisplayManager.showAlert(alert, displayable);
			}
			else
			{
				DisplayManager.showDisplayable(displayable);
			}

			// Set before the loader starts, so commands from the new screen are accepted.
			this.currentDisplayable = displayable;
		}

		if (loader != null)
		{
			loader.start();
		}
	}

	/**
	 * Releases what the outgoing screen held, first by screen id and then by container kind from
	 * screenFlags.
	 */
	private void leaveScreen()
	{
		switch (this.currentScreen)
		{
		case 1:
			this.splashImage = null;
			break;
		case 2:
			unloadAll();
			break;
		// Leaving options screen 6 reads the checkboxes back into settings, applies the device and
		// sound flags and stores them.
		case 6:
			this.menuList.getSelectedFlags(settings);
			if (settings[1])
				DeviceControl.getDefaultDeviceControl().setDeviceActive(5, true);
			else {
				DeviceControl.getDefaultDeviceControl().setDeviceActive(5, false);
			}
			if (!settings[0])
			{
				for (int i = 0; i < 5; i++)
				{
					stopSound(i);
				}
			}
			saveFlags(settings, 1);
			break;
		case 7:
		case 17:
			this.extraText = null;
			break;
		default:
			break;
		}

		switch (this.screenFlags & 0xF)
		{
		case 1:
			this.form = null;
			break;
		case 2:
			// Only implicit lists remember their row, keyed by the screen being left.
			if ((this.screenFlags >> 4 & 0xF) == 1)
			{
				setSelection(this.currentScreen, this.menuList.getSelectedIndex());
			}

			this.menuList = null;
			this.listCommands = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Bit 0x400 pushes the current screen and goes to the target, and bit 0x800 shows the target
	 * as an overlay. Otherwise the low ten bits pick an action, and command 6 with back set
	 * returns to the stacked screen.
	 */
	public void handleCommand(int command, boolean back)
	{
		if ((command & 0x400) != 0)
		{
			pushStack(this.currentScreen);
			changeScreen(command & 0x3FF);
			return;
		}

		if ((command & 0x800) != 0)
		{
			showScreen(command & 0x3FF);
			return;
		}

		if ((back) && (command == 6))
		{
			// Row 0 is stored and the list-type bits are cleared so that leaveScreen does not
			// overwrite the reset row on the way out.
			setSelection(this.currentScreen, 0);
			this.screenFlags &= ~0xF0;
			changeScreen(popStack());
			return;
		}

		switch (command & 0x3FF)
		{
		case 1:
			destroyApp(true);
			break;
		case 2:
			this.continueGame = false;
			changeScreen(12);
			break;
		case 5:
			this.continueGame = true;
			changeScreen(12);
			break;
		// Resets the stored high score to 0 and reopens score screen 5.
		case 8:
		{
			this.highScore = 0;
			byte[] data = new byte[4];
			data[0] = ((byte)(this.highScore & 0xFF));
			data[1] = ((byte)(this.highScore >>> 8 & 0xFF));
			data[2] = ((byte)(this.highScore >>> 16 & 0xFF));
			data[3] = ((byte)(this.highScore >>> 24 & 0xFF));
			saveBytes(data, 2);
			changeScreen(5);
			break;
		}
		// Command 10 saves the game and falls through; 10 and 12 leave tutorial mode, and 10, 12
		// and 9 all reset the game. Only 12 ends on screen 16, the others on menu 4.
		case 10:
			this.hasSave |= saveBytes(serializeState(), 1);
		case 12:
			this.tutorialMode = false;
		case 9:
			resetGame();
			this.gameActive = true;
			if ((command & 0x3FF) == 12)
			{
				changeScreen(16);
			}
			else
			{
				changeScreen(4);
			}
			break;
		case 11:
			this.continueGame = false;
			this.tutorialMode = true;
			this.scriptPaused = false;
			this.scriptPos = 0;
			this.waitUntil = 0;
			this.waiting = false;
			this.scriptTicks = 0;
			changeScreen(12);
			break;
		// Picks the tutorial from the list row and shows screen 17 through the loading path.
		case 13:
			this.tutorial = this.menuList.getSelectedIndex();
			showAlertScreen(17, null, null, true);
			break;
		// Resumes a paused tutorial on the existing canvas.
		case 14:
			this.tutorialMode = true;
			this.scriptPaused = false;
			this.gameCanvas.repaintPending = true;
			changeScreen(12);
			break;
		case 15:
			showAlertScreen(7, null, null, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads sprites for the mode just entered. Modes 2 and 12 leave the switch normally to the
	 * shared block below, and every other mode jumps past it.
	 */
	private void initLevelSprites()
	{
		loadSprites:
		{
			switch (this.gameMode)
			{
			case 1:
				unloadSprite(32);
				unloadSprite(33);
				unloadSprite(34);
				unloadSprite(35);
				unloadSprite(29);
				unloadSprite(28);

				this.sprites[27] = getSprite(27, 1);
				initLevels(this.levels);

				this.sprites[31] = getSprite(31, 1);

				this.sprites[42] = getSprite(42, 16);

				this.sprites[41] = getSprite(41, 5);

				this.sprites[45] = getSprite(45, 1);
				this.sprites[46] = getSprite(46, 2);

				this.cursor = 0;

				if (this.tutorialMode)
				{
					this.inputLocked = false;
				}
				break loadSprites;
			case 2:
				break;
			// A trade session starts from the current gold and the stored amount of the selected
			// column.
			case 3:
				this.tradeGold = this.gold;
				this.tradeAmount = this.stock[4][this.cursor];

				this.sprites[34] = getSprite(34, 1);

				this.sprites[35] = getSprite(35, 1);

				this.sprites[32] = getSprite(32, 1);

				this.sprites[33] = getSprite(33, 1);
				break loadSprites;
			// Game over deletes the saved game, so continue is no longer offered.
			case 4:
				this.hasSave = false;
				deleteSave();
				this.gameActive = true;
				this.gameOverTicks = 0;
				break loadSprites;
			case 5:
				this.cheatPos = 0;
				this.sprites[29] = getSprite(29, 9);

				this.sprites[32] = getSprite(32, 1);

				this.sprites[33] = getSprite(33, 1);
				break loadSprites;
			// Mode 6 also points displayLevels at levels, then falls into mode 11's loads and the
			// cost list reset.
			case 6:
				this.displayLevels = this.levels;

				this.sprites[32] = getSprite(32, 1);
			case 11:
				this.sprites[29] = getSprite(29, 9);

				this.sprites[30] = getSprite(30, 9);

				this.sprites[28] = getSprite(28, 8);

				this.sprites[33] = getSprite(33, 1);

				for (int i = 0; i < this.costSlots.length; i++)
				{
					this.costSlots[i] = -1;
				}
				break loadSprites;
			case 7:
				this.sprites[29] = getSprite(29, 9);

				this.sprites[32] = getSprite(32, 1);

				this.sprites[33] = getSprite(33, 1);
				break loadSprites;
			// Copies of workers, idle workers, stock[4] and gold (into index 7) let mode 8 edit
			// without touching the live game until confirmed.
			case 8:
				this.sprites[34] = getSprite(34, 1);

				this.sprites[35] = getSprite(35, 1);

				this.sprites[32] = getSprite(32, 1);

				this.sprites[33] = getSprite(33, 1);

				this.editWorkers = new int[this.workers.length];
				System.arraycopy(this.workers, 0, this.editWorkers, 0, this.editWorkers.length);
				this.editIdleWorkers = this.idleWorkers;
				this.editStock = new int[this.stock[4].length];
				for (int column = 0; column < this.editStock.length; column++)
				{
					this.editStock[column] = this.stock[4][column];
				}
				this.editStock[7] = this.gold;
				break loadSprites;
			case 9:
				this.sprites[28] = getSprite(28, 8);

				this.sprites[29] = getSprite(29, 9);

				this.sprites[33] = getSprite(33, 1);

				this.sprites[45] = getSprite(45, 1);
				break loadSprites;
			// Sums upkeep of every built row per column. At the start only rows 12 and 18 are
			// built and both cost 0, so every total is 0 except column 3.
			case 12:
				for (int i = 0; i < this.totalUpkeep.length; i++)
				{
					this.totalUpkeep[i] = 0;
				}

				for (int i = 0; i < this.totalUpkeep.length; i++)
				{
					for (int slot = 0; slot < this.levels.length; slot++)
					{
						if (this.levels[slot] > -1)
						{
							int row = slot * 3 + this.levels[slot];

							this.totalUpkeep[i] += this.upkeepCosts[row][i];
						}
					}
				}

				// Column 3 also carries one unit per worker, as payUpkeep charges for slot 6. The
				// starting two workers show as 2.
				this.totalUpkeep[3] += totalWorkers();
				break;
			default:
				break loadSprites;
			}

			// shared by the resource overview screens (modes 2 and 12)
			this.sprites[28] = getSprite(28, 8);

			this.sprites[32] = getSprite(32, 1);

			this.sprites[33] = getSprite(33, 1);

			this.tradeDelta = 0;
		}

		if (this.tutorialMode)
		{
			this.scriptPaused = false;
		}
	}

	/**
	 * Frees sprites of the mode being left: the town view drops building and animation sprites,
	 * and mode 6 drops the resource icons.
	 */
	private void prepareMode()
	{
		switch (this.gameMode)
		{
		case 1:
			unloadMenuSprites();
			break;
		case 6:
			unloadSprite(28);
			break;
		default:
			break;
		}
	}

	/**
	 * Advances one game step; only screen 12 does anything. The simulation runs only in mode 1, so
	 * the town stands still in every menu mode apart from lock and script counting.
	 */
	public void tick()
	{
		switch (this.currentScreen)
		{
		case 12:
			runScript();

			// This counts down the lock set by setGameMode and checkAutosave.
			this.lockTicks -= 1;

			if (this.lockTicks < 0)
			{
				this.inputLocked = false;
				this.lockTicks = 0;
			}

			switch (this.gameMode)
			{
			case 1:
				if (this.alarmDelay > 0)
				{
					this.alarmDelay -= 1;
				}
				else if (this.alarmDelay == 0)
				{
					this.alarmDelay = -1;
					playSound(1);
				}
				// Event 2's freeze stops production, walkers and animations but not upkeep or
				// events.
				if (this.freezeTicks <= 0)
				{
					updateProduction();
					updateWalkers();

					updateAnimations();
				}
				else
				{
					this.freezeTicks -= 1;
				}
				updateTimers();

				runEvents();

				// Autosave is skipped in the tutorial; see checkAutosave for the 1500-tick rule.
				if (!this.tutorialMode)
				{
					checkAutosave();
				}
				this.warningCooldown -= 1;

				if (this.warningCooldown < 0)
				{
					this.warningCooldown = 0;
				}
				return;
			case 4:
				this.gameOverTicks++;
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Handles keys that the canvas passes separately. In mode 3 they trade ten units, and in mode
	 * 8 they go to onKey.
	 */
	public void onNumberKey(int keyCode)
	{
		if ((this.currentScreen == 12) && (this.gameMode == 3))
		{
			int price;
			switch (keyCode)
			{
			case 1:
			case Canvas.KEY_NUM2:
				// Keys 1/KEY_NUM2 and 6/KEY_NUM8 trade ten units at once. Example: resource 0
				// with storehouse level 0 buys at 7, so ten units cost 70 gold. If the ten-unit
				// step is refused, onKey retries it as a single unit.
				price = this.marketPrices[this.cursor][(this.levels[4] * 2)] * 10;
				this.tradeDelta = (this.tradeAmount - this.stock[4][this.cursor] + 10);
				if ((this.tradeGold >= price) && (!wouldExceedCap(this.tradeDelta)))
				{
					this.tradeGold -= price;
					this.tradeAmount += 10;
				}
				else
				{
					onKey(keyCode);
				}

				break;
			case 6:
			case Canvas.KEY_NUM8:
				price = this.marketPrices[this.cursor][(this.levels[4] * 2 + 1)] * 10;
				this.tradeDelta = (this.tradeAmount - this.stock[4][this.cursor] + 10);
				// Selling ten needs more than ten units and must keep gold under 10000; otherwise
				// onKey tries a single unit.
				if ((this.tradeAmount > 10) && (this.tradeGold + price < 10000))
				{
					this.tradeGold += price;
					this.tradeAmount -= 10;
				}
				else
				{
					onKey(keyCode);
				}
				break;
			default:
				break;
			}
			return;
		}
		if (this.gameMode == 8)
		{
			onKey(keyCode);
		}
	}

	/**
	 * Key codes -11 and 22 leave the current mode, and 8 and 21 confirm. Paths that break
	 * keyHandling skip the grid navigation at the end, which modes 5 and 7 reach.
	 */
	public void onKey(int keyCode)
	{
		keyHandling:
		switch (this.currentScreen)
		{
		case 12:
			// Keys pressed during a mode change's lock are dropped, not queued.
			if (this.inputLocked)
			{
				return;
			}

			// The tutorial pause key is taken at most once per 5 script ticks and opens screen 15,
			// which stops sound 1.
			if ((this.tutorialMode) && ((keyCode == 22) || (keyCode == -11)))
			{
				if (this.keyDelay <= 0)
				{
					this.keyDelay = 5;
					this.scriptPaused = true;
					this.gameCanvas.repaintPending = false;
					changeScreen(15);
				}
				return;
			}

			// While repainting is stopped by the pause key (#), the next key resumes the game and
			// is used up by doing so.
			if ((!this.gameCanvas.repaintPending) && (!this.tutorialMode))
			{
				this.title = getText(7);

				this.paused = false;
				this.gameCanvas.repaintPending = true;
				playSound(1);
				return;
			}

			switch (this.gameMode)
			{
			// In the town view the leave key stops repainting and opens screen 13, which records
			// the score.
			case 1:
				switch (keyCode)
				{
				case -11:
				case 22:
					this.gameCanvas.repaintPending = false;
					changeScreen(13);
					return;
				// Number keys 1..9 pick slots 0..8 and open detail mode 9 only for built slots.
				// 5 opens the storehouse overview (2), 7 opens worker assignment (7) and 0 opens
				// the upkeep overview (12).
				case 8:
				case 21:
					setGameMode(5);
					break;
				// # pauses: the title switches to text 27 and slot numbers are drawn. The canvas
				// is repainted once while repainting is stopped, and the next key resumes.
				case Canvas.KEY_POUND:
					this.title = getText(27);

					this.paused = true;

					this.gameCanvas.repaintPending = false;

					this.gameCanvas.repaint();

					stopSound(1);
					break;
				case Canvas.KEY_NUM0:
					setGameMode(12);
					break;
				case Canvas.KEY_NUM1:
					if (this.levels[0] > -1)
					{
						this.cursor = 0;
						setGameMode(9);
					}
					break;
				case Canvas.KEY_NUM2:
					if (this.levels[1] > -1)
					{
						this.cursor = 1;
						setGameMode(9);
					}
					break;
				case Canvas.KEY_NUM3:
					if (this.levels[2] > -1)
					{
						this.cursor = 2;
						setGameMode(9);
					}
					break;
				case Canvas.KEY_NUM4:
					if (this.levels[3] > -1)
					{
						this.cursor = 3;
						setGameMode(9);
					}
					break;
				case Canvas.KEY_NUM5:
					setGameMode(2);
					break;
				case Canvas.KEY_NUM6:
					if (this.levels[5] > -1)
					{
						this.cursor = 5;
						setGameMode(9);
					}
					break;
				case Canvas.KEY_NUM7:
					setGameMode(7);
					break;
				case Canvas.KEY_NUM8:
					if (this.levels[7] > -1)
					{
						this.cursor = 7;
						setGameMode(9);
					}
					break;
				case Canvas.KEY_NUM9:
					if (this.levels[8] > -1)
					{
						this.cursor = 8;
						setGameMode(9);
					}
					break;
				default:
					break;
				}
				break keyHandling;
			// Storehouse view: cursor 0..3 is the left column and 4..6 the right. Up and down wrap
			// within a column, and left or right jumps by 4 except from 3, which has no partner.
			// For example, cursor 5 left gives 1.
			case 2:
				switch (keyCode)
				{
				case -11:
				case 22:
					setGameMode(1);
					break;
				case 1:
				case Canvas.KEY_NUM2:
					if (this.cursor == 0)
					{
						this.cursor = 3;
					}
					else if (this.cursor == 4)
					{
						this.cursor = 6;
					}
					else
					{
						this.cursor -= 1;
					}
					break;
				case 2:
				case Canvas.KEY_NUM4:
					if (this.cursor != 3)
					{
						if (this.cursor > 3)
						{
							this.cursor -= 4;
						}
						else
						{
							this.cursor += 4;
						}
					}
					break;
				case 5:
				case Canvas.KEY_NUM6:
					if (this.cursor != 3)
					{
						if (this.cursor < 3)
						{
							this.cursor += 4;
						}
						else
						{
							this.cursor -= 4;
						}
					}
					break;
				case 6:
				case Canvas.KEY_NUM8:
					if (this.cursor == 3)
					{
						this.cursor = 0;
					}
					else if (this.cursor == 6)
					{
						this.cursor = 4;
					}
					else
					{
						this.cursor += 1;
					}
					break;
				case 8:
				case 21:
				case Canvas.KEY_NUM5:
					setGameMode(3);
					break;
				default:
					break;
				}
				break keyHandling;
			// Trading one unit at a time. A purchase is refused without the gold or when the
			// storehouse would pass its limit. A sale needs a unit left and must keep gold below
			// 10000.
			case 3:
				switch (keyCode)
				{
				case -11:
				case 22:
					setGameMode(2);
					break;
				case 1:
				case Canvas.KEY_NUM2:
				{
					int price = this.marketPrices[this.cursor][(this.levels[4] * 2)];
					this.tradeDelta = (this.tradeAmount - this.stock[4][this.cursor]);
					if ((this.tradeGold >= price) && (!wouldExceedCap(this.tradeDelta + 1)))
					{
						this.tradeGold -= price;
						this.tradeAmount += 1;
					}
					break;
				}
				case 6:
				case Canvas.KEY_NUM8:
				{
					int price = this.marketPrices[this.cursor][(this.levels[4] * 2 + 1)];
					this.tradeDelta = (this.tradeAmount - this.stock[4][this.cursor]);
					if ((this.tradeAmount > 0) && (this.tradeGold + price < 10000))
					{
						this.tradeGold += price;
						this.tradeAmount -= 1;
					}
					break;
				}
				// Only confirming writes the session back; leaving with -11 or 22 drops it.
				case 8:
				case 21:
					this.gold = this.tradeGold;
					this.stock[4][this.cursor] = this.tradeAmount;
					setGameMode(2);
					break;
				default:
					break;
				}
				break keyHandling;
			// Any key restarts the game after 50 ticks of the game-over text.
			case 4:
				if (this.gameOverTicks > 50)
				{
					resetGame();
					changeScreen(4);
				}
				break keyHandling;
			// Each matching key advances the position, and a wrong key restarts at 0 without
			// counting as a first key. This path breaks only the inner switch, so mode 5 also runs
			// the grid navigation below.
			case 5:
				if (keyCode == this.cheatCode[this.cheatPos])
				{
					this.cheatPos += 1;

					if (this.cheatPos >= this.cheatCode.length)
					{
						this.cheatPos = 0;

						if (settings[2])
						{
							new Thread(new VibrationTask(this, 300)).start();
						}

						this.gold += 500;
						if (this.gold > 9999)
						{
							this.gold = 9999;
						}
					}
					break;
				}
				this.cheatPos = 0;
				break;
			case 6:
				switch (keyCode)
				{
				case -11:
				case 22:
					setGameMode(5);
					break;
				case 8:
				case 21:
				{
					// A slot at level 2, the highest, has no cost row and is not upgraded.
					boolean affordable = this.levels[this.cursor] < 2;
					int row = this.cursor * 3 + this.levels[this.cursor] + 1;

					// Gold is copied into column 7 so the gold cost in upgradeCosts column 7 is
					// checked with the goods, then zeroed so wouldExceedCap does not count it.
					this.stock[4][7] = this.gold;

					for (int column = 0; affordable && column < this.upgradeCosts[row].length; column++)
					{
						if (this.stock[4][column] < this.upgradeCosts[row][column])
						{
							affordable = false;
						}
					}

					// Reloads mode 6's sprites so the new level shows at once.
					this.stock[4][7] = 0;

					if (affordable)
					{
						this.stock[4][7] = this.gold;

						for (int column = 0; column < this.upgradeCosts[row].length; column++)
						{
							this.stock[4][column] -= this.upgradeCosts[row][column];
						}

						this.gold = this.stock[4][7];
						this.stock[4][7] = 0;

						upgradeSlot(this.cursor);

						initLevelSprites();
					}

					break;
				}
				default:
					break;
				}
				break keyHandling;
			case 7:
				break;
			case 8:
				switch (keyCode)
				{
				case -11:
				case 22:
					this.editIdleWorkers = this.idleWorkers;
					this.editWorkers = this.workers;
					this.stock[4][7] = 0;
					setGameMode(7);
					break;
				case 1:
				case Canvas.KEY_NUM2:
				{
					// Cursor 6 hires: the new worker starts idle and is paid from the edited
					// stock.
					if (this.cursor == 6)
					{
						int assigned = 0;
						for (int i = 0; i < this.editWorkers.length; i++)
						{
							if (i != 6)
							{
								assigned += this.editWorkers[i];
							}
						}
						// The limit is slot 6's row column 0, e.g. 30 at level 0. With 20
						// assigned, a ninth idle worker (29) may be hired but not a tenth.
						if (this.editIdleWorkers < this.buildingStats[this.cursor * 3 + this.levels[this.cursor]][0] && assigned + this.editIdleWorkers < this.buildingStats[this.cursor * 3 + this.levels[this.cursor]][0])
						{
							boolean affordable = true;
							for (int i = 0; i < this.workerCost.length; i++)
							{
								if (this.editStock[i] < this.workerCost[i])
								{
									affordable = false;
								}
							}
							if (affordable)
							{
								for (int i = 0; i < this.workerCost.length; i++)
								{
									this.editStock[i] -= this.workerCost[i];
								}
								this.editIdleWorkers++;
							}
						}
						break;
					}
					// housed counts the worker being placed, so with a limit of 30 and 29 already
					// placed one more fits and the next does not.
					int housed = 1;
					int capacity = this.buildingStats[18 + this.levels[6]][0];
					for (int i = 0; i < this.editWorkers.length; i++)
					{
						if (i != 6)
						{
							housed += this.editWorkers[i];
						}
					}
					if (this.editIdleWorkers > 0 && this.editWorkers[this.cursor] < this.buildingStats[this.cursor * 3 + this.levels[this.cursor]][0] && housed <= capacity)
					{
						this.editIdleWorkers--;
						this.editWorkers[this.cursor]++;
					}
					break;
				}
				case 6:
				case Canvas.KEY_NUM8:
					// Cursor 6 can only dismiss workers hired in this session, refunding their
					// cost.
					if (this.cursor == 6)
					{
						if (this.editIdleWorkers > this.idleWorkers)
						{
							for (int i = 0; i < this.workerCost.length; i++)
							{
								this.editStock[i] += this.workerCost[i];
							}
							this.editIdleWorkers--;
						}
						break;
					}
					// Taking a worker out needs room among the idle ones under the housing limit.
					if (this.editWorkers[this.cursor] > 0 && this.editIdleWorkers < this.buildingStats[18 + this.levels[6]][0])
					{
						this.editWorkers[this.cursor]--;
						this.editIdleWorkers++;
					}
					break;
				// Commits the edit. Column 7 carried gold during the edit and is zeroed again.
				case 8:
				case 21:
					this.workers = this.editWorkers;
					this.idleWorkers = this.editIdleWorkers;
					for (int i = 0; i < this.editStock.length; i++)
					{
						this.stock[4][i] = this.editStock[i];
					}
					this.stock[4][7] = 0;
					this.gold = this.editStock[7];
					setGameMode(7);
					break;
				default:
					break;
				}
				break keyHandling;
			case 9:
				switch (keyCode)
				{
				case -11:
				case 22:
					setGameMode(1);
					break;
				case 8:
				case 21:
					setGameMode(11);
					break;
				default:
					break;
				}
				break keyHandling;
			case 11:
				setGameMode(9);
				break keyHandling;
			case 12:
				setGameMode(1);
				break keyHandling;
			default:
				break keyHandling;
			}

			// grid navigation shared by the building screens (modes 5 and 7)
			switch (keyCode)
			{
			case -11:
			case 22:
				setGameMode(1);
				break;
			// Grid navigation wraps on a 3x3 layout: up from the top row goes to the bottom row,
			// and down from the bottom goes to the top. For example, cursor 7 down gives 1.
			case 1:
			case Canvas.KEY_NUM2:
				if (this.cursor < 3)
				{
					this.cursor = 6 + this.cursor;
				}
				else
				{
					this.cursor -= 3;
				}
				break;
			// Left from the first column wraps to the last: cursor 3 gives 5, and right from 5
			// gives 3.
			case 2:
			case Canvas.KEY_NUM4:
				if (this.cursor % 3 == 0)
				{
					this.cursor += 2;
				}
				else
				{
					this.cursor -= 1;
				}
				break;
			case 5:
			case Canvas.KEY_NUM6:
				if ((this.cursor + 1) % 3 == 0)
				{
					this.cursor -= 2;
				}
				else
				{
					this.cursor += 1;
				}
				break;
			case 6:
			case Canvas.KEY_NUM8:
				if (this.cursor > 5)
				{
					this.cursor -= 6;
				}
				else
				{
					this.cursor += 3;
				}
				break;
			// Confirming in mode 5 opens the upgrade screen for the chosen slot, and in mode 7
			// opens worker editing only for built slots.
			case 8:
			case 21:
			case Canvas.KEY_NUM5:
				if (this.gameMode == 5)
				{
					setGameMode(6);
					break;
				}
				if (this.levels[this.cursor] > -1)
				{
					setGameMode(8);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public void onKeyReleased(int keyCode)
	{
	}

	/**
	 * Paints sprite 32 for row 10, otherwise sprite 33. For an enabled tutorial row the phase
	 * flips on every third call, and phase 1 hides the icon.
	 */
	private void drawBlinking(int row)
	{
		if (this.tutorialMode)
		{
			if ((this.blinkStates[row][0] > 2) && (this.blinkStates[row][2] == 1))
			{
				this.blinkStates[row][0] = 0;

				if (this.blinkStates[row][1] == 0)
				{
					this.blinkStates[row][1] = 1;
				}
				else
				{
					this.blinkStates[row][1] = 0;
				}
			}

			if ((this.blinkStates[row][1] == 0) || (this.blinkStates[row][2] == 0))
			{
				if (row == 10)
				{
					this.sprites[32].paint(this.buffer);
				}
				else
				{
					this.sprites[33].paint(this.buffer);
				}
			}

			this.blinkStates[row][0] += 1;
		}
		else if (row == 10)
		{
			this.sprites[32].paint(this.buffer);
		}
		else
		{
			this.sprites[33].paint(this.buffer);
		}
	}

	/**
	 * Redraws the off-screen buffer for the current mode, starting from black. Some modes change
	 * stock[4][7], workers[6] and the blink counters while drawing and restore them afterwards.
	 */
	private void drawScene()
	{
		this.buffer.setColor(0);
		this.buffer.fillRect(0, 0, 240, 260);

		switch (this.currentScreen)
		{
		case 12:
			switch (this.gameMode)
			{
			case 1:
			case 10:
				if (this.sprites[27] != null)
				{
					this.sprites[27].paint(this.buffer);

					drawSprites();

					this.buffer.setFont(this.boldFont);

					this.buffer.setColor(0);
					// While paused, the title is drawn without the day; otherwise the day number
					// is added. Each text is drawn twice, black offset by one pixel under white.
					if ((!this.gameCanvas.repaintPending) && (!this.tutorialMode))
					{
						this.buffer.drawString(this.title, 2, 2, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						this.buffer.drawString(this.title + " " + (this.day + 1), 2, 2, Graphics.TOP | Graphics.LEFT);
					}
					this.buffer.setColor(16777215);
					if ((!this.gameCanvas.repaintPending) && (!this.tutorialMode))
					{
						this.buffer.drawString(this.title, 1, 1, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						this.buffer.drawString(this.title + " " + (this.day + 1), 1, 1, Graphics.TOP | Graphics.LEFT);
					}

					this.buffer.setColor(0);

					for (int i = 0; i < this.levels.length; i++)
					{
						int row = i * 3 + this.levels[i];

						if (this.levels[i] > -1)
						{
							// A "!" is drawn beside the building while its flash lasts; drawing
							// counts flashTicks down, so the mark lasts that many frames.
							if (this.flashTicks[i] > 0)
							{
								int x = this.slotPositions[(row * 2)] + this.sprites[row].frameWidth / 2;
								int y = this.slotPositions[(row * 2 + 1)] - this.sprites[row].frameHeight / 2;

								this.buffer.setFont(Font.getDefaultFont());

								this.buffer.setColor(0);
								this.buffer.drawString("!", x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

								this.buffer.setColor(this.flashColor);
								this.buffer.drawString("!", x, y, Graphics.TOP | Graphics.LEFT);

								this.flashTicks[i] -= 1;
							}

							// Tutorial slot numbers use the same three-frame blink, but they show
							// in phase 1, opposite to the icons.
							if (this.tutorialMode)
							{
								if ((this.blinkStates[i][0] > 2) && (this.blinkStates[i][2] == 1))
								{
									this.blinkStates[i][0] = 0;

									if (this.blinkStates[i][1] == 0)
									{
										this.blinkStates[i][1] = 1;
									}
									else
									{
										this.blinkStates[i][1] = 0;
									}
								}

								if (this.blinkStates[i][1] == 1)
								{
									String text = "" + (i + 1);

									this.buffer.setFont(this.smallFont);

									this.buffer.setColor(0);
									this.buffer.drawString(text, this.slotPositions[(row * 2)] + this.smallFont.stringWidth(text) + 1, this.slotPositions[(row * 2 + 1)] + 1, Graphics.TOP | Graphics.LEFT);

									this.buffer.setColor(16777215);
									this.buffer.drawString(text, this.slotPositions[(row * 2)] + this.smallFont.stringWidth(text), this.slotPositions[(row * 2 + 1)], Graphics.TOP | Graphics.LEFT);
								}

								this.blinkStates[i][0] += 1;
							}
							else if (this.paused)
							{
								String text = "" + (i + 1);

								this.buffer.setFont(this.smallFont);

								this.buffer.setColor(0);

								if (this.sprites[row] != null)
								{
									this.buffer.drawString(text, this.slotPositions[(row * 2)] + this.sprites[row].frameWidth / 2 - this.smallFont.stringWidth(text) / 2 + 1, this.slotPositions[(row * 2 + 1)] + 1, Graphics.TOP | Graphics.LEFT);

									this.buffer.setColor(16777215);

									this.buffer.drawString(text, this.slotPositions[(row * 2)] + this.sprites[row].frameWidth / 2 - this.smallFont.stringWidth(text) / 2, this.slotPositions[(row * 2 + 1)], Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}

					// The warning icon counts down per frame. At 0 the event sprites are unloaded
					// and the count becomes -1, so the unload happens once.
					if ((this.eventWarningTicks > 0) && (this.eventType >= 0))
					{
						if (this.sprites[(36 + this.eventType)] != null)
						{
							this.sprites[(36 + this.eventType)].setPosition(200, 220);

							this.sprites[(36 + this.eventType)].paint(this.buffer);
						}

						this.eventWarningTicks -= 1;
					}
					else if (this.eventWarningTicks == 0)
					{
						this.eventWarningTicks = -1;

						unloadEventSprites();
					}

					// The save icon shows for saveIconTicks frames and is then unloaded once.
					if (this.saveIconTicks > 0)
					{
						if (this.sprites[31] != null)
						{
							this.sprites[31].paint(this.buffer);
						}

						this.saveIconTicks -= 1;
					}
					else if (this.saveIconTicks == 0)
					{
						this.saveIconTicks -= 1;

						unloadSprite(31);
					}

					if (this.sprites[45] != null)
					{
						if (this.tutorialMode)
						{
							if ((this.blinkStates[9][0] > 2) && (this.blinkStates[9][2] == 1))
							{
								this.blinkStates[9][0] = 0;

								if (this.blinkStates[9][1] == 0)
								{
									this.blinkStates[9][1] = 1;
								}
								else
								{
									this.blinkStates[9][1] = 0;
								}
							}

							if ((this.blinkStates[9][1] == 0) || (this.blinkStates[9][2] == 0))
							{
								this.sprites[45].setPosition(0, 230);

								this.sprites[45].paint(this.buffer);
							}

							this.blinkStates[9][0] += 1;
						}
						else
						{
							this.sprites[45].setPosition(0, 230);

							this.sprites[45].paint(this.buffer);
						}
					}
				}

				break;
			// Mode 2 shows stored amounts and gold; mode 12 shows total upkeep, in red for a
			// column whose stock would not cover it.
			case 2:
			case 12:
				this.buffer.setColor(0);
				this.buffer.fillRect(0, 0, 240, 260);

				if (this.sprites[28] != null)
				{
					for (int i = 0; i < 8; i++)
					{
						int x = this.resourcePositions[(i * 2)];
						int y = this.resourcePositions[(i * 2 + 1)];

						this.sprites[28].setFrame(i);

						this.sprites[28].setPosition(x, y);

						this.sprites[28].paint(this.buffer);
					}

					int x = this.resourcePositions[(this.cursor * 2)];
					int y = this.resourcePositions[(this.cursor * 2 + 1)];

					if (this.gameMode == 2)
					{
						this.buffer.setColor(16711680);
						this.buffer.drawRoundRect(x - 3, y - 3, this.sprites[28].frameWidth + 5, this.sprites[28].frameHeight + 5, 10, 10);
					}

					this.buffer.setColor(16777215);

					this.buffer.setFont(this.smallFont);

					for (int i = 0; i < 8; i++)
					{
						if (this.gameMode == 2)
						{
							if (i == 7)
							{
								this.buffer.drawString("" + this.gold, this.resourcePositions[(i * 2)] + this.sprites[28].frameWidth + 32, this.resourcePositions[(i * 2 + 1)] + this.sprites[28].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
							}
							else
							{
								this.buffer.drawString("" + this.stock[4][i], this.resourcePositions[(i * 2)] + this.sprites[28].frameWidth + 32, this.resourcePositions[(i * 2 + 1)] + this.sprites[28].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
							}
						}
						else
						{
							// Gold is moved into column 7 only for the comparison, so the gold
							// column is checked too.
							this.stock[4][7] = this.gold;
							if (this.totalUpkeep[i] > this.stock[4][i])
							{
								this.buffer.setColor(16711680);
							}
							else
							{
								this.buffer.setColor(16777215);
							}
							this.stock[4][7] = 0;

							this.buffer.drawString("" + this.totalUpkeep[i], this.resourcePositions[(i * 2)] + this.sprites[28].frameWidth + 32, this.resourcePositions[(i * 2 + 1)] + this.sprites[28].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
						}
					}
				}

				if ((this.gameMode == 2) && (this.sprites[32] != null))
				{
					this.sprites[32].setPosition(3, 246);

					drawBlinking(10);
				}

				if (this.sprites[33] != null)
				{
					this.sprites[33].setPosition(226, 246);

					drawBlinking(11);
				}

				break;
			// Trade view: the chosen resource and gold icons with the session's amount and gold
			// beside them.
			case 3:
				if (this.sprites[28] != null)
				{
					this.sprites[28].setFrame(this.cursor);

					this.sprites[28].setPosition(91, 93);

					this.sprites[28].paint(this.buffer);

					this.sprites[28].setFrame(7);

					this.sprites[28].setPosition(91, 139);

					this.sprites[28].paint(this.buffer);
				}

				if (this.sprites[34] != null)
				{
					this.sprites[34].setPosition(124, 116);

					this.sprites[34].paint(this.buffer);
				}

				if (this.sprites[35] != null)
				{
					this.sprites[35].setPosition(124, 128);

					this.sprites[35].paint(this.buffer);
				}

				this.buffer.setColor(16777215);

				this.buffer.setFont(this.smallFont);

				if (this.sprites[28] != null)
				{
					this.buffer.drawString("" + this.tradeAmount, 149, 93 + this.sprites[28].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);

					this.buffer.drawString("" + this.tradeGold, 149, 139 + this.sprites[28].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
				}

				if (this.sprites[32] != null)
				{
					this.sprites[32].setPosition(3, 246);

					drawBlinking(10);
				}

				if (this.sprites[33] != null)
				{
					this.sprites[33].setPosition(226, 246);

					drawBlinking(11);
				}

				break;
			case 4:
			{
				this.buffer.setColor(16777215);

				this.buffer.setFont(Font.getDefaultFont());

				String text = getText(20);

				this.buffer.drawString(text, 120 - Font.getDefaultFont().stringWidth(text) / 2, 130 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);

				break;
			}
			// Grid of nine building icons with a red frame on the cursor. Modes 7 and 8 also label
			// each built slot with workers over capacity, e.g. "2/3".
			case 5:
			case 7:
			case 8:
				this.buffer.setColor(0);
				this.buffer.fillRect(0, 0, 240, 260);

				if (this.sprites[29] != null)
				{
					for (int i = 0; i < 9; i++)
					{
						int x;
						int y;
						if (this.gameMode == 5)
						{
							x = this.buildingGridPositions[(i * 2)];
							y = this.buildingGridPositions[(i * 2 + 1)];
						}
						else
						{
							x = this.workerGridPositions[(i * 2)];
							y = this.workerGridPositions[(i * 2 + 1)];
						}

						this.sprites[29].setFrame(i);

						this.sprites[29].setPosition(x, y);

						this.sprites[29].paint(this.buffer);
					}

					int x;
					int y;
					if (this.gameMode == 5)
					{
						x = this.buildingGridPositions[(this.cursor * 2)];
						y = this.buildingGridPositions[(this.cursor * 2 + 1)];
					}
					else
					{
						x = this.workerGridPositions[(this.cursor * 2)];
						y = this.workerGridPositions[(this.cursor * 2 + 1)];
					}

					this.buffer.setColor(16711680);
					this.buffer.drawRoundRect(x - 3, y - 3, this.sprites[29].frameWidth + 5, this.sprites[29].frameHeight + 5, 10, 10);

					if ((this.gameMode == 8) && (this.sprites[34] != null) && (this.sprites[35] != null))
					{
						this.sprites[34].setPosition(x - 11, y + 0);

						this.sprites[35].setPosition(x - 11, y + 12);

						this.sprites[34].paint(this.buffer);

						this.sprites[35].paint(this.buffer);
					}

					String label = "";

					this.buffer.setColor(16777215);

					this.buffer.setFont(this.smallFont);

					for (int i = 0; i < 9; i++)
					{
						if (this.sprites[29] != null)
						{
							int row = i * 3 + this.levels[i];

							if (this.levels[i] > -1)
							{
								// Mode 7 shows the live counts, with idle workers in the slot 6
								// cell; mode 8 shows the edited counts.
								if (this.gameMode == 7)
								{
									this.workers[6] = this.idleWorkers;

									label = "" + this.workers[i] + "/" + this.buildingStats[row][0];
								}
								else if (this.gameMode == 8)
								{
									this.editWorkers[6] = this.editIdleWorkers;

									label = "" + this.editWorkers[i] + "/" + this.buildingStats[row][0];
								}

								this.buffer.drawString(label, this.workerGridPositions[(i * 2)] + this.sprites[29].frameWidth / 2 - this.smallFont.stringWidth(label) / 2, this.workerGridPositions[(i * 2 + 1)] + this.sprites[29].frameHeight + 3, Graphics.TOP | Graphics.LEFT);

								this.workers[6] = 0;
							}
						}
					}
				}

				if (this.sprites[32] != null)
				{
					this.sprites[32].setPosition(3, 246);

					drawBlinking(10);
				}

				if (this.sprites[33] != null)
				{
					this.sprites[33].setPosition(226, 246);

					drawBlinking(11);
				}

				break;
			// Upgrade (6) and upkeep (11) detail for the slot under the cursor: level icons, then
			// up to four cost rows.
			case 6:
			case 11:
			{
				if (this.sprites[29] != null)
				{
					boolean highlighted = false;
					// Mode 6 draws icons for levels -1..1 and mode 11 for -1..0. Reached levels
					// use sprite 29, and the first unreached one gets the red frame. For example,
					// level 0 lights the first icon and frames the second.
					for (int lvl = -1; lvl < (this.gameMode == 6 ? 2 : 1); lvl++)
					{
						int x;
						int y;
						if (this.gameMode == 6)
						{
							x = this.upgradePositions[(lvl + 1) * 2];
							y = this.upgradePositions[(lvl + 1) * 2 + 1];
						}
						else
						{
							x = 120 - this.sprites[29].frameWidth / 2;
							y = this.upgradePositions[(lvl + 1) * 2 + 1];
						}
						if (lvl < this.displayLevels[this.cursor])
						{
							this.sprites[29].setFrame(this.cursor);
							this.sprites[29].setPosition(x, y);
							this.sprites[29].paint(this.buffer);
						}
						else
						{
							if (this.gameMode == 6)
							{
								this.sprites[30].setFrame(this.cursor);
								this.sprites[30].setPosition(x, y);
								this.sprites[30].paint(this.buffer);
							}
							if (this.gameMode == 6 && !highlighted)
							{
								this.buffer.setColor(16711680);
								this.buffer.drawRoundRect(x - 3, y - 3, this.sprites[30].frameWidth + 5, this.sprites[30].frameHeight + 5, 10, 10);
								highlighted = true;
							}
						}
					}
				}

				// pick up to four non-zero cost entries for the cost list
				int resource = 0;
				int shown = 0;
				for (int row = 0; row < 4; row++)
				{
					int x = this.upgradePositions[(row + 3) * 2];
					int y = this.upgradePositions[(row + 3) * 2 + 1];
					// Mode 6 lists the price of the next level, clamped to the last table row;
					// mode 11 lists upkeep of the current level.
					int building = this.cursor * 3 + this.levels[this.cursor];
					if (this.gameMode == 6)
					{
						building++;
					}
					if (building >= this.upgradeCosts.length)
					{
						building = this.upgradeCosts.length - 1;
					}
					// Each cost row scans on from where the previous one stopped to the next
					// non-zero column. Mode 11 stops before column 8, the timer limit, and mode 6
					// lists nothing once the slot is at level 2.
					while (resource < (this.gameMode == 6 ? this.upgradeCosts[building].length : this.upkeepCosts[building].length - 1)
							&& this.levels[this.cursor] < (this.gameMode == 6 ? 2 : 3))
					{
						if ((this.gameMode == 6 ? this.upgradeCosts[building][resource] : this.upkeepCosts[building][resource]) <= 0 || this.sprites[28] == null)
						{
							resource++;
							continue;
						}
						this.costSlots[shown] = resource;
						shown++;
						this.sprites[28].setFrame(resource);
						this.sprites[28].setPosition(x, y);
						this.sprites[28].paint(this.buffer);
						resource++;
						break;
					}
				}

				this.buffer.setFont(this.smallFont);
				if (this.sprites[28] != null)
				{
					// Labels read cost over stock, e.g. "15/40", and turn red when the cost
					// exceeds the stock; gold sits in column 7 only while drawing.
					for (int row = 0; row < this.costSlots.length && this.costSlots[row] > -1; row++)
					{
						this.stock[4][7] = this.gold;
						this.buffer.setColor(16777215);
						String label;
						if (this.gameMode == 6)
						{
							label = "" + this.upgradeCosts[this.cursor * 3 + this.levels[this.cursor] + 1][this.costSlots[row]] + "/" + this.stock[4][this.costSlots[row]];
							if (this.upgradeCosts[this.cursor * 3 + this.levels[this.cursor] + 1][this.costSlots[row]] > this.stock[4][this.costSlots[row]])
							{
								this.buffer.setColor(16711680);
							}
						}
						else
						{
							label = "" + this.upkeepCosts[this.cursor * 3 + this.levels[this.cursor]][this.costSlots[row]] + "/" + this.stock[4][this.costSlots[row]];
							if (this.upkeepCosts[this.cursor * 3 + this.levels[this.cursor]][this.costSlots[row]] > this.stock[4][this.costSlots[row]])
							{
								this.buffer.setColor(16711680);
							}
						}
						this.buffer.drawString(label, 159, this.upgradePositions[(3 + row) * 2 + 1] + this.sprites[28].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
						this.stock[4][7] = 0;
					}
				}

				if ((this.gameMode == 6) && (this.sprites[32] != null))
				{
					this.sprites[32].setPosition(3, 246);

					drawBlinking(10);
				}

				if (this.sprites[33] != null)
				{
					this.sprites[33].setPosition(226, 246);

					drawBlinking(11);
				}

				break;
			}
			// Detail of one building: its icon, a workers row and the icon of the column it
			// produces, plus a second output row for slot 5.
			case 9:
				if ((this.sprites[28] != null) && (this.sprites[29] != null))
				{
					this.sprites[29].setFrame(this.cursor);

					this.sprites[29].setPosition(120 - this.sprites[29].frameWidth / 2, 72);

					this.sprites[29].paint(this.buffer);

					this.sprites[29].setFrame(6);

					this.sprites[29].setPosition(93, 106);

					this.sprites[29].paint(this.buffer);

					this.sprites[28].setPosition(93, 132);

					switch (this.cursor)
					{
					case 0:
						this.sprites[28].setFrame(2);

						this.sprites[28].paint(this.buffer);

						break;
					case 1:
						this.sprites[28].setFrame(1);

						this.sprites[28].paint(this.buffer);

						break;
					case 2:
						this.sprites[28].setFrame(6);

						this.sprites[28].paint(this.buffer);

						break;
					case 3:
						this.sprites[28].setFrame(3);

						this.sprites[28].paint(this.buffer);

						break;
					case 5:
						this.sprites[28].setFrame(5);

						this.sprites[28].paint(this.buffer);

						this.sprites[28].setFrame(4);

						this.sprites[28].setPosition(93, 158);

						this.sprites[28].paint(this.buffer);

						break;
					case 7:
						this.sprites[28].setFrame(3);

						this.sprites[28].paint(this.buffer);

						break;
					case 8:
						this.sprites[28].setFrame(0);

						this.sprites[28].paint(this.buffer);

						break;
					default:
						break;
					}

					if (this.sprites[33] != null)
					{
						this.sprites[33].setPosition(226, 246);

						drawBlinking(11);
					}

					if (this.sprites[29] != null)
					{
						this.sprites[29].setPosition(0, 260 - this.sprites[29].frameHeight);

						this.sprites[29].setFrame(4);

						// Sprite 29 frame 4 in the corner blinks with row 10 in the tutorial,
						// showing in phase 1.
						if (this.tutorialMode)
						{
							if ((this.blinkStates[10][0] > 2) && (this.blinkStates[10][2] == 1))
							{
								this.blinkStates[10][0] = 0;

								if (this.blinkStates[10][1] == 0)
								{
									this.blinkStates[10][1] = 1;
								}
								else
								{
									this.blinkStates[10][1] = 0;
								}
							}

							if ((this.blinkStates[10][1] == 1) || (this.blinkStates[10][2] == 0))
							{
								this.sprites[29].paint(this.buffer);
							}

							this.blinkStates[10][0] += 1;
						}
						else
						{
							this.sprites[29].paint(this.buffer);
						}
					}
				}

				if ((this.sprites[28] != null) && (this.sprites[29] != null))
				{
					this.buffer.setColor(16777215);

					this.buffer.setFont(this.smallFont);

					// Shows workers over capacity, then the held output over the building's stock
					// capacity.
					String text = "" + this.workers[this.cursor] + "/" + this.buildingStats[(this.cursor * 3 + this.levels[this.cursor])][0];

					this.buffer.drawString(text, 158, 106 + this.sprites[29].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);

					this.buffer.drawString("" + this.stock[this.cursor][0] + "/" + this.buildingStats[(this.cursor * 3 + this.levels[this.cursor])][1], 158, 132 + this.sprites[28].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);

					if (this.cursor == 5)
					{
						this.buffer.drawString("" + this.stock[this.cursor][1] + "/" + this.buildingStats[(this.cursor * 3 + this.levels[this.cursor])][1], 158, 158 + this.sprites[28].frameHeight / 2 - this.smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
					}
				}
				break;
			default:
				break;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Splash screens draw their image centred on white (1) or black (2). Screen 12 copies the
	 * buffer, adding centred text 27 while the tutorial is paused, and screen 14 shows loading
	 * text 28.
	 */
	public void paintScreen(Graphics g)
	{
		switch (this.currentScreen)
		{
		case 1:
			g.setColor(16777215);

			g.fillRect(0, 0, 240, 260);

			if (this.splashImage != null)
			{
				g.drawImage(this.splashImage, 120, 130, Graphics.HCENTER | Graphics.VCENTER);
			}

			break;
		case 2:
			g.setColor(0);

			g.fillRect(0, 0, 240, 260);

			if (this.splashImage != null)
			{
				g.drawImage(this.splashImage, 120, 130, Graphics.HCENTER | Graphics.VCENTER);
			}

			break;
		case 12:
			drawScene();
			g.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (this.tutorialMode && this.scriptPaused)
			{
				String text = getText(27);

				g.setColor(0);

				g.setFont(Font.getDefaultFont());

				g.drawString(text, 120 - Font.getDefaultFont().stringWidth(text) / 2 + 1, 130 - Font.getDefaultFont().getHeight() / 2 + 1, Graphics.TOP | Graphics.LEFT);

				g.setColor(16777215);

				g.drawString(text, 120 - Font.getDefaultFont().stringWidth(text) / 2, 130 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}

			return;
		case 14:
		{
			String text = getText(28);

			g.setColor(0);

			g.fillRect(0, 0, 240, 260);

			g.setColor(16777215);

			g.drawString(text, 120 - Font.getDefaultFont().stringWidth(text) / 2, 130 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);

			break;
		}
		default:
			break;
		}
	}

	private void releaseSound(int soundId)
	{
		this.soundManager.release(soundId);
	}

	/**
	 * The record id equals the store number, e.g. store 2 reads record 2 of ByteStorage2. A
	 * missing store or record yields a single zero byte.
	 */
	private byte[] loadBytes(int store)
	{
		byte[] data;
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + store, false);
			data = recordStore.getRecord(store);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			data = new byte[1];
			data[0] = 0;
		}
		return data;
	}

	/**
	 * The result is ORed into hasSave after saving a game, so a failed save does not clear it.
	 */
	private boolean saveBytes(byte[] data, int store)
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + store, true);

			// Record ids start at 1, so one-byte placeholders are added until record id store
			// exists, and then setRecord overwrites it.
			while (recordStore.getNumRecords() < store)
			{
				recordStore.addRecord(data, 0, 1);
			}

			recordStore.setRecord(store, data, 0, data.length);

			recordStore.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private boolean[] loadFlags(int store, int count)
	{
		boolean[] flags = new boolean[count];
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("BooleanStorage" + store, false);
			byte[] data = recordStore.getRecord(store);

			for (int i = 0; i < count; i++)
			{
				// Flags are stored inverted, with byte 0 meaning true. A missing store, or a
				// record too short for count flags, yields all true.
				if (data[i] == 0)
				{
					flags[i] = true;
				}
			}

			recordStore.closeRecordStore();
			return flags;
		}
		catch (Exception e)
		{
			for (int i = 0; i < count; i++)
			{
				flags[i] = true;
			}
			return flags;
		}
	}

	/**
	 * Writes flags inverted, true as 0 and false as 1, to record id store of
	 * BooleanStorage<store>, padding with one-byte records first.
	 */
	private void saveFlags(boolean[] flags, int store)
	{
		byte[] data = new byte[flags.length];
		for (int i = 0; i < flags.length; i++)
		{
			data[i] = (flags[i] ? (byte)0 : (byte)1);
		}
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("BooleanStorage" + store, true);

			while (recordStore.getNumRecords() < store)
			{
				recordStore.addRecord(data, 0, 1);
			}

			recordStore.setRecord(store, data, 0, data.length);

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Stops the walker or animation tied to a slot so it restarts from its idle state with the new
	 * level's positions.
	 */
	private void resetAnimation(int slot)
	{
		switch (slot)
		{
		case 1:
			this.walkers[0][0] = 0;
			this.walkers[0][3] = 0;
			this.walkers[0][6] = 0;

			break;
		case 2:
			this.animations[4][0] = 0;

			break;
		case 3:
			this.animations[1][0] = 0;

			this.animations[2][0] = 0;

			break;
		case 5:
			this.walkers[1][0] = 0;
			this.walkers[1][3] = 0;
			this.walkers[1][6] = 0;

			this.animations[5][0] = 0;

			break;
		case 7:
			this.walkers[2][0] = 0;
			this.walkers[2][3] = 0;
			this.walkers[2][6] = 0;

			break;
		case 8:
			this.animations[3][0] = 0;

			break;
		default:
			break;
		}
	}

	/**
	 * Raises a slot one level, at most to 2; a level of -1 becomes 0, which builds it.
	 */
	private void upgradeSlot(int slot)
	{
		if (this.levels[slot] < 2)
		{
			unloadSprite(slot * 3 + this.levels[slot] + 1);

			this.levels[slot] += 1;

			resetAnimation(slot);
		}
	}

	/**
	 * Lowers a slot one level and trims stock and workers to the new row's limits. For example,
	 * slot 0 at level 1 with 5 workers drops to capacity 3, so 2 become idle. At -1 the slot's
	 * stock is cleared and all its workers go idle.
	 */
	private void demolish(int slot)
	{
		if (this.levels[slot] <= -1)
		{
			return;
		}

		unloadSprite(slot * 3 + this.levels[slot]);

		this.levels[slot] -= 1;

		if (this.levels[slot] > -1)
		{
			getSprite(slot * 3 + this.levels[slot], 1);
		}
		if (this.levels[slot] > -1)
		{
			for (int i = 0; i < this.stock[slot].length; i++)
			{
				if (this.stock[slot][i] > this.buildingStats[(slot * 3 + this.levels[slot])][1])
				{
					this.stock[slot][i] = this.buildingStats[(slot * 3 + this.levels[slot])][1];
				}
			}

			// Losing a slot 6 level moves every assigned worker to idle, and the cap below may
			// then drop the excess.
			if (slot == 6)
			{
				for (int i = 0; i < this.workers.length; i++)
				{
					this.idleWorkers += this.workers[i];

					this.workers[i] = 0;
				}
			}
			else if (this.workers[slot] > this.buildingStats[(slot * 3 + this.levels[slot])][0])
			{
				int excess = this.workers[slot] - this.buildingStats[(slot * 3 + this.levels[slot])][0];
				this.workers[slot] = this.buildingStats[(slot * 3 + this.levels[slot])][0];

				this.idleWorkers += excess;
			}
		}
		else
		{
			for (int i = 0; i < this.stock[slot].length; i++)
			{
				this.stock[slot][i] = 0;
			}

			this.idleWorkers += this.workers[slot];
			this.workers[slot] = 0;
		}

		// Idle workers above slot 6's housing limit are removed.
		if (this.idleWorkers > this.buildingStats[(18 + this.levels[6])][0])
		{
			this.idleWorkers = this.buildingStats[(18 + this.levels[6])][0];
		}

		// Timers restart so the slot does not pay or produce at once at its new level.
		this.productionTimers[slot] = 0;
		this.upkeepTimers[slot] = 0;

		resetAnimation(slot);

		if (this.gameMode == 1)
		{
			initLevelSprites();
		}
	}

	/**
	 * Counts built slots other than 4 and 6, which updateProduction divides collection by.
	 */
	private int countActiveSlots()
	{
		int count = 0;
		for (int slot = 0; slot < this.levels.length; slot++)
		{
			if ((this.levels[slot] > -1) && (slot != 6) && (slot != 4))
			{
				count++;
			}
		}

		// Returns at least 1 so the division never divides by zero.
		return (count <= 0) ? 1 : count;
	}

	private int totalWorkers()
	{
		int total = this.idleWorkers;

		for (int slot = 0; slot < this.workers.length; slot++)
		{
			total += this.workers[slot];
		}

		return total;
	}

	/**
	 * Disables every blink row and resets its counter and phase.
	 */
	private void clearBlink()
	{
		for (int j = 0; j < this.blinkStates.length; j++)
		{
			this.blinkStates[j][0] = 0;
			this.blinkStates[j][1] = 0;
			this.blinkStates[j][2] = 0;
		}
	}

	// Executes one opcode of the tutorial script
	private void runScript()
	{
		// keyDelay only counts down here, so the tutorial pause key waits on script ticks.
		if ((!this.tutorialMode) || (this.scriptPaused))
		{
			return;
		}

		this.keyDelay--;
		if (this.keyDelay < 0)
		{
			this.keyDelay = 0;
		}

		// Running past the end sends command 12, which leaves tutorial mode, resets and shows
		// screen 16.
		if (this.scriptPos >= this.script.length)
		{
			handleCommand(12, false);
			return;
		}

		switch (this.script[this.scriptPos])
		{
		// Opcode 0 takes one byte, the mode to enter. scriptPaused is set first, but
		// initLevelSprites clears it again in tutorial mode.
		case 0:
			this.scriptPaused = true;
			clearBlink();
			this.scriptPos += 1;
			setGameMode(this.script[this.scriptPos]);
			this.scriptPos += 1;
			break;
		// Opcode 1 waits: the first visit fixes the end time, later visits return until
		// scriptTicks reaches it, then clear blinks and skip the two bytes. For example, byte -56
		// reads as 200 ticks.
		case 1:
			if ((this.waiting) && (this.scriptTicks < this.waitUntil))
			{
				break;
			}
			if (!this.waiting)
			{
				// scriptTicks only moves through incScriptTicks.
				this.waitUntil = (this.scriptTicks + (this.script[(this.scriptPos + 1)] + 256) % 256);

				this.waiting = true;

				break;
			}

			clearBlink();

			this.waiting = false;

			this.scriptPos += 2;

			break;
		// Opcode 2 enables blinking for the row named by the next byte, starting visible.
		case 2:
			this.scriptPos += 1;

			this.blinkStates[this.script[this.scriptPos]][0] = 0;
			this.blinkStates[this.script[this.scriptPos]][1] = 0;
			this.blinkStates[this.script[this.scriptPos]][2] = 1;
			this.scriptPos += 1;

			break;
		// Opcode 3 sets storehouse columns 0..6 and then gold from 16-bit values, most significant
		// byte first, e.g. bytes 1, 44 give 300.
		case 3:
			this.scriptPos += 1;

			for (int i = 0; i < this.stock[4].length - 1; i++)
			{
				this.stock[4][i] = ((this.script[this.scriptPos] + 256) % 256 << 8 | (this.script[(this.scriptPos + 1)] + 256) % 256);

				this.scriptPos += 2;
			}

			this.gold = ((this.script[this.scriptPos] + 256) % 256 << 8 | (this.script[(this.scriptPos + 1)] + 256) % 256);

			this.scriptPos += 2;

			break;
		// Opcode 4 sets all nine levels from signed bytes, so -1 leaves a slot empty.
		case 4:
			this.scriptPos += 1;

			for (int i = 0; i < this.levels.length; i++)
			{
				this.levels[i] = this.script[this.scriptPos];
				this.scriptPos += 1;
			}

			break;
		// Opcode 5 sets nine worker counts; the value for index 6 becomes idleWorkers and index 6
		// is zeroed.
		case 5:
			this.scriptPos += 1;

			for (int i = 0; i < this.workers.length; i++)
			{
				this.workers[i] = this.script[this.scriptPos];
				this.scriptPos += 1;
			}

			this.idleWorkers = this.workers[6];

			this.workers[6] = 0;

			break;
		// Opcode 6 sets ticks and day from 16-bit values, most significant byte first.
		case 6:
			this.scriptPos += 1;

			this.ticks = ((this.script[this.scriptPos] + 256) % 256 << 8 | (this.script[(this.scriptPos + 1)] + 256) % 256);

			this.scriptPos += 2;

			// Day is stored one lower because the title shows day+1, so value 5 displays as 5.
			this.day = ((this.script[this.scriptPos] + 256) % 256 << 8 | (this.script[(this.scriptPos + 1)] + 256) % 256);

			this.day -= 1;

			this.scriptPos += 2;

			break;
		// Opcode 7 feeds a key to onKey; key 21 also pauses the script until a mode change resumes
		// it.
		case 7:
			this.scriptPos += 1;

			if (this.script[this.scriptPos] == 21)
			{
				this.scriptPaused = true;
			}

			onKey(this.script[this.scriptPos]);

			this.scriptPos += 1;

			break;
		// Opcode 8 schedules an event: type, then delay and target slot as unsigned bytes.
		// runEvents warns 50 ticks before and fires once eventTimer passes the delay.
		case 8:
			this.scriptPos += 1;

			this.eventType = this.script[this.scriptPos];

			this.scriptPos += 1;

			this.eventTimer = 0;

			this.eventDelay = ((this.script[this.scriptPos] + 256) % 256);

			this.scriptPos += 1;

			this.eventTarget = ((this.script[this.scriptPos] + 256) % 256);

			this.scriptPos += 1;
			break;
		// Any unknown opcode ends the tutorial the same way as running off the end.
		default:
			handleCommand(12, false);
			break;
		}
	}

	/**
	 * Saves when autosave is on and ticks is a positive multiple of 1500, showing the save icon
	 * for 20 frames and locking keys for three ticks.
	 */
	private void checkAutosave()
	{
		if ((settings[3]) && (this.ticks % 1500 == 0) && (this.ticks > 0))
		{
			this.inputLocked = true;

			// ticks moves past the multiple so the same value cannot trigger a second save.
			this.ticks += 1;

			// Mode 10 is set only while serializing and is back to 1 before the method returns.
			this.gameMode = 10;

			this.sprites[31] = getSprite(31, 1);

			this.sprites[31].setPosition(224, 0);

			this.saveIconTicks = 20;

			this.gameCanvas.repaintPending = false;

			this.hasSave |= saveBytes(serializeState(), 1);

			this.gameMode = 1;
			this.gameCanvas.repaintPending = true;

			this.lockTicks = 2;
		}
	}

	/**
	 * Runs a production round for each built slot whose timer reaches buildingStats column 4. The
	 * storehouse collects from the other buildings, and the others make goods from workers and
	 * inputs.
	 */
	private void updateProduction()
	{
		for (int slot = 0; slot < this.levels.length; slot++)
		{
			if (this.levels[slot] <= -1)
			{
				continue;
			}

			int row = slot * 3 + this.levels[slot];

			if (this.productionTimers[slot] < this.buildingStats[row][4])
			{
				this.productionTimers[slot] += 1;
			}
			else
			{
				this.productionTimers[slot] = 0;

				if (slot == 4)
				{
					// the storehouse collects goods from the other buildings
					if (this.workers[slot] > 0)
					{
						// Example: storehouse level 0 rolls 8 + randomInt(2), so with 1 worker and
						// 2 active slots, 8*1/2 gives 4 from each source; a result of 0 is raised
						// to 1.
						int amount = (this.buildingStats[row][2] + randomInt(this.buildingStats[row][3] - this.buildingStats[row][2])) * this.workers[slot] / countActiveSlots();

						if (amount <= 0)
						{
							amount = 1;
						}

						// Slots 4 and 6 are never collected from.
						for (int source = 0; source < this.levels.length; source++)
						{
							if ((source == 4) || (source == 6))
							{
								continue;
							}

							int taken = 0;

							boolean fromSecondStock = false;

							// A source with less than the amount gives all of its first stock, or
							// if that is empty all of its second stock, as long as the storehouse
							// is below its limit.
							if (this.stock[source][0] < amount)
							{
								if (!wouldExceedCap(0))
								{
									if (this.stock[source][0] > 0)
									{
										taken = this.stock[source][0];

										this.stock[source][0] = 0;
									}
									else if (this.stock[source][1] > 0)
									{
										taken = this.stock[source][1];

										this.stock[source][1] = 0;

										fromSecondStock = true;
									}
								}
							}
							else
							{
								taken = amount;

								if (!wouldExceedCap(0))
								{
									if (this.stock[source][0] > 0)
									{
										this.stock[source][0] -= taken;
									}
									else if (this.stock[source][1] > 0)
									{
										this.stock[source][1] -= taken;

										fromSecondStock = true;
									}
								}
							}

							// Each source feeds one storehouse column. Slot 5's second stock goes
							// to column 4 and its first to column 5, and slots 3 and 7 share
							// column 3.
							if (!wouldExceedCap(0))
							{
								switch (source)
								{
								case 0:
									this.stock[4][2] += taken;

									break;
								case 1:
									this.stock[4][1] += taken;

									break;
								case 2:
									this.stock[4][6] += taken;

									break;
								case 3:
								case 7:
									this.stock[4][3] += taken;

									break;
								case 5:
									if (!fromSecondStock)
									{
										this.stock[4][5] += taken;
									}
									else
									{
										this.stock[4][4] += taken;
									}
									break;
								case 8:
									this.stock[4][0] += taken;

									break;
								default:
									break;
								}
							}

							this.flashColor = 65280;

							this.flashTicks[slot] = 10;
						}
					}
				}
				else if ((slot != 6) && (this.workers[slot] > 0) && (this.stock[slot][0] < this.buildingStats[row][1]))
				{
					// Each worker rolls low..high inclusive; e.g. row 0 with 2 workers gives 2
					// rolls of 1..3.
					boolean enough = true;

					int count = this.workers[slot];

					this.stock[4][7] = this.gold;

					int amount = 0;

					for (int i = 0; i < count; i++)
					{
						amount += this.buildingStats[row][2] + randomInt(this.buildingStats[row][3] - this.buildingStats[row][2] + 1);
					}

					// amount is lowered until the storehouse covers productionInputs times amount
					// in every column. Example: slot 0 needs 1 of column 1 per unit, so a roll of
					// 5 with 3 in stock produces 3. If no amount fits, enough ends false.
					for (int i = 0; i < this.productionInputs[slot].length; i++)
					{
						for (; amount > 0; amount--)
						{
							if (this.stock[4][i] >= this.productionInputs[slot][i] * amount)
							{
								enough = true;

								break;
							}

							enough = false;
						}
					}

					if (enough)
					{
						for (int i = 0; i < this.productionInputs[slot].length; i++)
						{
							this.stock[4][i] -= this.productionInputs[slot][i] * amount;
						}

						this.stock[slot][0] += amount;

						if (this.stock[slot][0] > this.buildingStats[row][1])
						{
							this.stock[slot][0] = this.buildingStats[row][1];
						}

						this.flashColor = 65280;

						this.flashTicks[slot] = 10;
					}
					else if (slot == 5)
					{
						// When slot 5's inputs fall short it fills its second stock in place of
						// the first, with a fresh roll and no stock cap.
						int secondAmount = 0;

						for (int worker = 0; worker < this.workers[slot]; worker++)
						{
							secondAmount += this.buildingStats[row][2] + randomInt(this.buildingStats[row][3] - this.buildingStats[row][2] + 1);
						}

						this.stock[slot][1] += secondAmount;

						this.flashColor = 65280;

						this.flashTicks[slot] = 10;
					}

					this.gold = this.stock[4][7];

					this.stock[4][7] = 0;
				}
			}
		}
	}

	/**
	 * Warns from 50 ticks before upkeep is due, every 10 ticks while no mark is showing. With the
	 * limit at 1000 the checks are at ticks 950, 960 and so on.
	 */
	private void checkUpkeep(int slot)
	{
		if ((this.upkeepTimers[slot] + 50 >= this.upkeepCosts[(slot * 3 + this.levels[slot])][8]) && (this.flashTicks[slot] <= 0) && (this.upkeepTimers[slot] % 10 == 0))
		{
			boolean shortfall = false;

			// Slot 6 is also short when the workers outnumber column 3, the amount payUpkeep takes
			// per worker.
			if ((slot == 6) && (totalWorkers() > this.stock[4][3]))
			{
				shortfall = true;
			}

			this.stock[4][7] = this.gold;

			for (int column = 0; column < this.stock[slot].length; column++)
			{
				if (this.stock[4][column] - this.upkeepCosts[(slot * 3 + this.levels[slot])][column] < 0)
				{
					shortfall = true;
				}
			}

			this.stock[4][7] = 0;

			if (shortfall)
			{
				this.flashColor = 16711680;
				this.flashTicks[slot] = 60;

				stopSound(1);
				playSound(2);
				this.alarmDelay = 20;
				return;
			}
			// With no shortfall a yellow mark shows that upkeep is near, with sound 4 at most once
			// per 60 ticks.
			if (this.flashTicks[slot] <= 0)
			{
				this.flashColor = 16776960;
				this.flashTicks[slot] = 20;

				if (this.warningCooldown <= 0)
				{
					this.warningCooldown = 60;

					stopSound(1);

					playSound(4);
				}
				this.alarmDelay = 20;
			}
		}
	}

	/**
	 * Pays when the timer passes column 8, i.e. after 1001 ticks. Slot 6 first takes one column-3
	 * unit per worker, then every slot pays its row, and a shortfall removes one level.
	 */
	private void payUpkeep(int slot)
	{
		if (this.upkeepTimers[slot] > this.upkeepCosts[(slot * 3 + this.levels[slot])][8])
		{
			this.upkeepTimers[slot] = 0;

			// Example: 12 workers and 9 units take all 9 and remove 3 workers, idle ones first,
			// then from random slots with up to 100 tries each.
			if (slot == 6)
			{
				int eaten = totalWorkers();

				this.stock[4][3] -= eaten;

				if (this.stock[4][3] < 0)
				{
					int missing = this.stock[4][3] * -1;

					this.stock[4][3] = 0;

					// starvation: remove one worker per missing food unit
					for (int i = 0; i < missing; i++)
					{
						if (this.idleWorkers > 0)
						{
							this.idleWorkers--;
						}
						else {
							boolean removed = false;
							for (int tries = 0; (!removed) && (tries < 100); tries++)
							{
								int victim = randomInt(9);

								if (this.workers[victim] > 0)
								{
									this.workers[victim] -= 1;

									removed = true;
								}
							}
						}
					}
				}

				int remaining = this.idleWorkers;

				for (int i = 0; i < this.workers.length; i++)
				{
					remaining += this.workers[i];
				}

				// With no worker left the game ends in mode 4 with sound 3, and the slot's row
				// costs are skipped.
				if (remaining <= 0)
				{
					stopSound(1);
					playSound(3);

					setGameMode(4);

					return;
				}
			}

			// Gold is charged through column 7 with the goods. Any column that goes negative is
			// set to 0 and counts as a shortfall.
			boolean shortfall = false;

			this.stock[4][7] = this.gold;

			for (int column = 0; column < this.stock[slot].length; column++)
			{
				this.stock[4][column] -= this.upkeepCosts[(slot * 3 + this.levels[slot])][column];

				if (this.stock[4][column] < 0)
				{
					this.stock[4][column] = 0;

					shortfall = true;
				}
			}

			this.gold = this.stock[4][7];

			this.stock[4][7] = 0;

			// A shortfall costs the slot one level through demolish, with a vibration when that
			// option is on.
			if (shortfall)
			{
				if (settings[2])
				{
					new Thread(new VibrationTask(this, 300)).start();
				}

				demolish(slot);
			}
		}
	}

	/**
	 * Advances each built slot's upkeep timer, then warns and pays in that order for the same
	 * tick.
	 */
	private void updateTimers()
	{
		for (int slot = 0; slot < this.upkeepTimers.length; slot++)
		{
			if (this.levels[slot] <= -1)
			{
				continue;
			}

			this.upkeepTimers[slot] += 1;

			checkUpkeep(slot);

			payUpkeep(slot);
		}
	}

	/**
	 * Counts toward eventDelay. In the last 50 ticks it decides whether an event comes and shows
	 * its warning, and past the delay it fires the event and draws a new delay.
	 */
	private void runEvents()
	{
		if (this.eventTimer > this.eventDelay)
		{
			switch (this.eventType)
			{
			// Event 0 removes 0..60% of one column, gold included. It tries up to 100 times for a
			// column holding more than 1. For example, 200 gold and a roll of 30 lose 60.
			case 0:
			{
				if (settings[2])
				{
					new Thread(new VibrationTask(this, 300)).start();
				}

				this.stock[4][7] = this.gold;

				int column = randomInt(this.stock[4].length);

				for (int tries = 0; (this.stock[4][column] <= 1) && (tries < 100); tries++)
				{
					column = randomInt(this.stock[4].length);
				}

				int loss = this.stock[4][column] * randomInt(61) / 100;

				this.stock[4][column] -= loss;

				this.gold = this.stock[4][7];

				this.stock[4][7] = 0;

				break;
			}
			// Event 1 knocks a slot down level by level until it is gone; slots 4 and 6 only go
			// back to level 0 and are spared at level 0 or below.
			case 1:
			{
				if (settings[2])
				{
					new Thread(new VibrationTask(this, 700)).start();
				}

				int target = randomInt(9);

				int lowest = -1;

				if (this.tutorialMode)
				{
					target = this.eventTarget;
				}

				if ((target == 6) || (target == 4))
				{
					lowest = 0;
					if (this.levels[target] <= 0)
					{
						break;
					}
				}

				while (this.levels[target] > lowest)
				{
					demolish(target);
				}

				break;
			}
			// Event 2 freezes production, walkers and animations for 300 ticks.
			case 2:
				if (settings[2])
				{
					new Thread(new VibrationTask(this, 300)).start();
				}

				this.freezeTicks = 300;

				break;
			// Event 3 picks a built slot, within 100 tries, and removes one level; slots 4 and 6
			// are only hit above level 0.
			case 3:
			{
				if (settings[2])
				{
					new Thread(new VibrationTask(this, 500)).start();
				}

				int target = randomInt(9);

				int tries = 0;

				if (this.tutorialMode)
				{
					target = this.eventTarget;
				}
				else
				{
					while ((this.levels[target] <= -1) && (tries < 100))
					{
						target = randomInt(9);

						tries++;
					}
				}

				if (((target != 6) && (target != 4)) || (this.levels[target] > 0))
				{
					demolish(target);
				}

				break;
			}
			// Event 4 removes 0..60% of all workers, drawing from idle workers or random slots for
			// up to 200 tries. For example, 40 workers and a roll of 25 lose 10.
			case 4:
			{
				if (settings[2])
				{
					new Thread(new VibrationTask(this, 600)).start();
				}

				int losses = totalWorkers() * randomInt(61) / 100;

				for (int tries = 0; (losses > 0) && (tries < 200); tries++)
				{
					int victim = randomInt(10);

					if (victim >= 9)
					{
						if (this.idleWorkers > 0)
						{
							this.idleWorkers -= 1;
							losses--;
						}
					}
					else if (this.workers[victim] > 0)
					{
						this.workers[victim] -= 1;
						losses--;
					}
				}
				break;
			}
			default:
				break;
			}

			this.eventTimer = 0;

			// The next gap grows shorter with difficulty: 3000..4500, 2000..4000 or 1500..4000
			// ticks.
			if (!this.tutorialMode)
			{
				switch (this.difficulty)
				{
				case 0:
					this.eventDelay = (3000 + randomInt(1501));

					break;
				case 1:
					this.eventDelay = (2000 + randomInt(2001));

					break;
				case 2:
					this.eventDelay = (1500 + randomInt(2501));

					break;
				default:
					break;
				}
			}
			else
			{
				// The tutorial allows one event per opcode 8; at start resetState sets the delay
				// to -1, so an empty event fires on the first tick and parks the delay here.
				this.eventDelay = Integer.MAX_VALUE;
			}
		}
		else if ((this.eventTimer > this.eventDelay - 50) && (this.eventWarningTicks <= 0))
		{
			// The tutorial always warns for its scheduled event and keeps its type.
			if (this.tutorialMode)
			{
				this.eventWarningTicks = 100;

				this.sprites[(36 + this.eventType)] = getSprite(36 + this.eventType, 1);

				this.eventTimer += 1;

				return;
			}

			// Outside the tutorial, level 0 passes to 1 after day 500 and level 1 to 2 after day
			// 1000. An event comes with 15, 25 or 40 chances in 101.
			switch (this.difficulty)
			{
			case 0:
				if (this.day > 500)
				{
					this.difficulty += 1;
				}

				if (randomInt(101) < 15)
				{
					this.eventType = randomInt(5);

					this.eventWarningTicks = 100;

					break;
				}

				// No event this time: the type is cleared and a new gap starts without firing.
				this.eventType = -1;

				this.eventDelay = (3000 + randomInt(1501));

				this.eventTimer = 0;

				return;
			case 1:
				if (this.day > 1000)
				{
					this.difficulty += 1;
				}

				if (randomInt(101) < 25)
				{
					this.eventType = randomInt(5);

					this.eventWarningTicks = 100;

					break;
				}

				this.eventType = -1;

				this.eventDelay = (2000 + randomInt(2001));

				this.eventTimer = 0;

				return;
			case 2:
				if (randomInt(101) < 40)
				{
					this.eventType = randomInt(5);

					this.eventWarningTicks = 100;

					break;
				}

				this.eventType = -1;

				this.eventDelay = (1500 + randomInt(2501));

				this.eventTimer = 0;

				return;
			default:
				break;
			}

			this.sprites[(36 + this.eventType)] = getSprite(36 + this.eventType, 1);

			this.eventTimer += 1;
		}
		else
		{
			this.eventTimer += 1;
		}
	}

	/**
	 * Unloads the five warning sprites 36..40 whatever the event was.
	 */
	private void unloadEventSprites()
	{
		for (int j = 0; j < 5; j++)
		{
			unloadSprite(36 + j);
		}
	}

	/**
	 * Sums the storehouse columns and returns true once the sum plus extra exceeds capacity:
	 * row 12 + storehouse level, column 1 (500, 1000 or 2500). Column 7 must be 0 here, or gold
	 * would count as stock.
	 */
	private boolean wouldExceedCap(int extra)
	{
		int total = 0;

		for (int column = 0; column < this.stock[4].length; column++)
		{
			total += this.stock[4][column];

			if (total + extra > this.buildingStats[(12 + this.levels[4])][1])
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The ticker thread calls back into the game; refreshScreen starts it once per new canvas.
	 */
	private void startTicker()
	{
		new TownsmenTicker(this).start();
	}

	/**
	 * Frees building art rows 0..25 and the animation sprites that the town view loads.
	 */
	private void unloadMenuSprites()
	{
		for (int j = 0; j < 26; j++)
		{
			unloadSprite(j);
		}

		unloadSprite(44);

		for (int j = 46; j <= 50; j++)
		{
			unloadSprite(j);
		}
	}

	/**
	 * Loads and places the sprite for each built row, plus the side sprites some rows need, and
	 * reloads the warning of a pending event.
	 */
	private void initLevels(int[] buildingLevels)
	{
		for (int slot = 0; slot < buildingLevels.length; slot++)
		{
			if (buildingLevels[slot] < 0)
			{
				continue;
			}

			int row = slot * 3 + buildingLevels[slot];

			if (this.sprites[row] == null)
			{
				this.sprites[row] = getSprite(row, 1);
			}

			// Some rows need extra sprites for their animations, and rows 9..11 swap between two
			// sets, so changing the slot 3 level replaces the old set.
			switch (row)
			{
			case 6:
			case 7:
			case 8:
			case 16:
			case 17:
				this.sprites[50] = getSprite(50, 3);

				break;
			case 9:
			case 10:
				this.sprites[47] = getSprite(47, 1);

				this.sprites[48] = getSprite(48, 2);

				unloadSprite(44);

				break;
			case 11:
				unloadSprite(47);

				unloadSprite(48);

				this.sprites[44] = getSprite(44, 1);

				break;
			case 24:
			case 25:
			case 26:
				this.sprites[49] = getSprite(49, 2);
				break;
			default:
				break;
			}

			// Positions are reapplied on every call, so a sprite kept in the array still moves to
			// its row's spot.
			if (this.sprites[row] != null)
			{
				this.sprites[row].setPosition(this.slotPositions[(row * 2)], this.slotPositions[(row * 2 + 1)]);
			}
		}

		// A pending event's warning sprite is reloaded because the town view drops it.
		if (this.eventType >= 0)
		{
			this.sprites[(36 + this.eventType)] = getSprite(36 + this.eventType, 1);
		}
	}

	/**
	 * Returns 0..bound-1. The mask keeps the value non-negative, and bound must be positive.
	 */
	private int randomInt(int bound)
	{
		return (this.random.nextInt() & 0x7FFFFF) % bound;
	}

	private void unloadAll()
	{
		for (int j = 0; j < this.sprites.length; j++)
		{
			unloadSprite(j);
		}
	}

	/**
	 * Returns the loaded sprite when present; otherwise a new one that the caller must store, as
	 * this does not put it into sprites.
	 */
	private AnimatedSprite getSprite(int index, int frameCount)
	{
		if (this.sprites[index] != null)
		{
			return this.sprites[index];
		}

		return new AnimatedSprite(images[index], frameCount);
	}

	private void prepareGame()
	{
		this.inputLocked = true;

		this.gameMode = -1;

		// Continuing starts from the reset state and then overlays the saved fields, when the
		// record holds all 116 bytes of them.
		if (this.continueGame)
		{
			resetState();

			byte[] data = loadBytes(1);

			if (data.length >= 116)
			{
				updateGameState(data);
			}
		}
		else
		{
			resetState();
		}
	}

	/**
	 * Unloads all sprites, stops the loop sound, idles walkers and animations, stores the options
	 * and resets the game state. The buffer is cleared so no old frame shows.
	 */
	private void resetGame()
	{
		unloadAll();
		stopSound(1);

		for (int j = 0; j < this.walkers.length; j++)
		{
			this.walkers[j][0] = 0;
			this.walkers[j][3] = 0;
			this.walkers[j][6] = 0;
		}

		for (int j = 0; j < this.animations.length; j++)
		{
			this.animations[j][0] = 0;
			this.animations[j][1] = 0;
			this.animations[j][2] = 0;
		}

		// Options are stored again here so a change is kept even if screen 6 was not left
		// normally.
		saveFlags(settings, 1);
		resetState();

		this.buffer.setColor(0);
		this.buffer.fillRect(0, 0, 240, 260);
	}

	/**
	 * Starts animation index only when its building has workers, placing it by the building's
	 * level; otherwise it stays idle and is tried again each tick.
	 */
	private void setupAnimation(int index)
	{
		switch (index)
		{
		case 0:
			this.animations[index][0] = 1;

			break;
		// Animation 1 covers slot 3 levels 0 and 1, and animation 2 covers level 2, so only one of
		// them runs.
		case 1:
			if ((this.workers[3] > 0) && (this.levels[3] <= 0))
			{
				this.animations[index][0] = 1;

				this.animations[index][1] = 0;

				this.animations[index][2] = 0;

				this.animations[index][3] = 0;

				this.animations[index][6] = 51;

				this.animations[index][7] = 183;
			}
			else if ((this.workers[3] > 0) && (this.levels[3] == 1))
			{
				this.animations[index][0] = 1;

				this.animations[index][1] = 0;

				this.animations[index][2] = 0;

				this.animations[index][3] = 0;

				this.animations[index][6] = 52;

				this.animations[index][7] = 182;
			}

			break;
		case 2:
			if ((this.workers[3] > 0) && (this.levels[3] >= 2))
			{
				this.animations[index][0] = 1;

				this.animations[index][1] = 0;

				this.animations[index][2] = 0;

				this.animations[index][3] = 0;

				this.animations[index][8] = 0;

				this.animations[index][6] = 50;

				this.animations[index][7] = 195;
			}

			break;
		case 3:
			if (this.workers[8] > 0)
			{
				this.animations[index][0] = 1;

				this.animations[index][1] = 0;

				this.animations[index][2] = 0;

				this.animations[index][3] = 0;

				if (this.levels[8] == 0)
				{
					this.animations[index][6] = 175;

					this.animations[index][7] = 160;

					this.animations[index][8] = 179;

					this.animations[index][9] = 160;
				}
				else if (this.levels[8] == 1)
				{
					this.animations[index][6] = 170;

					this.animations[index][7] = 160;

					this.animations[index][8] = 174;

					this.animations[index][9] = 160;
				}
				else
				{
					this.animations[index][6] = 172;

					this.animations[index][7] = 160;

					this.animations[index][8] = 176;

					this.animations[index][9] = 160;
				}
			}

			break;
		case 4:
			if (this.workers[2] > 0)
			{
				this.animations[index][0] = 1;

				this.animations[index][1] = 0;

				this.animations[index][2] = 0;

				this.animations[index][3] = 0;

				if (this.levels[2] == 0)
				{
					this.animations[index][6] = 99;

					this.animations[index][7] = 99;
				}
				else if (this.levels[2] == 1)
				{
					this.animations[index][6] = 103;

					this.animations[index][7] = 98;
				}
				else
				{
					this.animations[index][6] = 131;

					this.animations[index][7] = 99;
				}
			}

			break;
		case 5:
			if (this.workers[5] > 0)
			{
				if (this.levels[5] == 1)
				{
					this.animations[index][6] = 153;

					this.animations[index][7] = 123;

					this.animations[index][0] = 1;

					this.animations[index][1] = 0;

					this.animations[index][2] = 0;

					this.animations[index][3] = 0;
				}
				else if (this.levels[5] == 2)
				{
					this.animations[index][6] = 148;

					this.animations[index][7] = 109;

					this.animations[index][0] = 1;

					this.animations[index][1] = 0;

					this.animations[index][2] = 0;

					this.animations[index][3] = 0;
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Idle animations try to start. Running ones step a frame every 6 ticks and change state after
	 * 51 ticks: 1 goes to 2, and 2 restarts through setupAnimation, so an animation stops once its
	 * workers leave.
	 */
	private void updateAnimations()
	{
		for (int j = 0; j < this.animations.length; j++)
		{
			switch (this.animations[j][0])
			{
			case 0:
				setupAnimation(j);

				break;
			case 1:
			case 2:
				this.animations[j][3] += 1;

				this.animations[j][1] += 1;

				// Animation 2 does not step frames; it shifts its position by 2 pixels back and
				// forth at random gaps of 21..70 ticks.
				if (j == 2)
				{
					if (this.animations[j][3] > 20 + randomInt(51))
					{
						this.animations[j][3] = 0;

						if (this.animations[j][8] == 0)
						{
							this.animations[j][8] = 1;

							this.animations[j][6] -= 2;

							this.animations[j][7] -= 2;
						}
						else
						{
							this.animations[j][8] = 0;

							this.animations[j][6] += 2;

							this.animations[j][7] += 2;
						}
					}
				}
				else if (this.animations[j][3] > 5)
				{
					this.animations[j][3] = 0;

					this.animations[j][2] += 1;

					this.animations[j][2] %= this.animations[j][4];
				}

				// Animation 0 has no worker check and cycles between states 1 and 2 indefinitely.
				if (this.animations[j][0] == 1)
				{
					if (this.animations[j][1] > 50)
					{
						this.animations[j][1] = 0;

						this.animations[j][0] = 2;
					}
				}
				else if (this.animations[j][1] > 50)
				{
					this.animations[j][1] = 0;

					if (j == 0)
					{
						this.animations[j][0] = 1;
					}
					else
					{
						setupAnimation(j);
					}
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Moves walkers 0..2, each tied to the workers of slots 1, 5 and 7. A walker goes out along
	 * its path, pauses 50 ticks, comes back, pauses again and then waits for workers before
	 * starting over.
	 */
	private void updateWalkers()
	{
		for (int j = 0; j < this.walkers.length; j++)
		{
			switch (this.walkers[j][0])
			{
			case 0:
				switch (j)
				{
				case 0:
					if (this.workers[1] > 0)
					{
						this.walkers[j][0] = 1;

						this.walkers[j][7] = 0;

						this.walkers[j][6] = 0;

						this.walkers[j][1] = this.walkerPaths[j][0];

						this.walkers[j][2] = this.walkerPaths[j][1];
					}

					break;
				case 1:
					if (this.workers[5] > 0)
					{
						this.walkers[j][0] = 1;

						this.walkers[j][7] = 0;

						this.walkers[j][6] = 0;

						this.walkers[j][1] = this.walkerPaths[j][0];

						this.walkers[j][2] = this.walkerPaths[j][1];
					}

					break;
				case 2:
					if (this.workers[7] > 0)
					{
						this.walkers[j][0] = 1;

						this.walkers[j][7] = 0;

						this.walkers[j][6] = 0;

						this.walkers[j][1] = this.walkerPaths[j][0];

						this.walkers[j][2] = this.walkerPaths[j][1];
					}

					break;
				default:
					break;
				}

				break;
			case 1:
			case 3:
				// A walker keeps stepping while neither coordinate equals the waypoint's, so it
				// counts as arrived when either one matches.
				if ((this.walkers[j][1] != this.walkerPaths[j][(this.walkers[j][3] * 2)]) && (this.walkers[j][2] != this.walkerPaths[j][(this.walkers[j][3] * 2 + 1)]))
				{
					this.walkers[j][1] += this.walkSteps[this.walkers[j][5]][(this.walkers[j][7] * 2)];

					this.walkers[j][2] += this.walkSteps[this.walkers[j][5]][(this.walkers[j][7] * 2 + 1)];

					this.walkers[j][7] += 1;

					this.walkers[j][7] %= 4;

					if (this.sprites[42] != null)
					{
						this.depthOrder[(9 + j)][0] = this.walkers[j][2];
					}
				}
				else
				{
					if (this.walkers[j][0] == 1)
					{
						this.walkers[j][3] += 1;
					}
					else
					{
						this.walkers[j][3]--;
					}

					// Past the last waypoint it turns around; before the first it resets to the
					// start position.
					if ((this.walkers[j][3] >= this.walkerPaths[j].length / 2) && (this.walkers[j][0] == 1) || (this.walkers[j][3] < 0) && (this.walkers[j][0] == 3))
					{
						if (this.walkers[j][0] == 1)
						{
							this.walkers[j][0] = 2;

							this.walkers[j][6] = 50;

							this.walkers[j][3]--;

							this.walkers[j][7] = 0;
						}
						else
						{
							this.walkers[j][0] = 4;

							this.walkers[j][6] = 50;

							this.walkers[j][3] += 1;

							this.walkers[j][1] = this.walkerPaths[j][0];

							this.walkers[j][2] = this.walkerPaths[j][1];

							this.walkers[j][7] = 0;
						}
					}
					else
					{
						// The direction row is picked from the signs of the next waypoint's
						// offset. If the waypoint lies on the same row or column the previous
						// direction stays.
						this.walkers[j][7] = 0;

						if ((this.walkerPaths[j][(this.walkers[j][3] * 2)] > this.walkers[j][1]) && (this.walkerPaths[j][(this.walkers[j][3] * 2 + 1)] > this.walkers[j][2]))
						{
							this.walkers[j][5] = 0;
						}
						else if ((this.walkerPaths[j][(this.walkers[j][3] * 2)] < this.walkers[j][1]) && (this.walkerPaths[j][(this.walkers[j][3] * 2 + 1)] > this.walkers[j][2]))
						{
							this.walkers[j][5] = 1;
						}
						else if ((this.walkerPaths[j][(this.walkers[j][3] * 2)] > this.walkers[j][1]) && (this.walkerPaths[j][(this.walkers[j][3] * 2 + 1)] < this.walkers[j][2]))
						{
							this.walkers[j][5] = 2;
						}
						else if ((this.walkerPaths[j][(this.walkers[j][3] * 2)] < this.walkers[j][1]) && (this.walkerPaths[j][(this.walkers[j][3] * 2 + 1)] < this.walkers[j][2]))
						{
							this.walkers[j][5] = 3;
						}
					}
				}

				break;
			// After the pause an outbound walker starts back (state 3), and a returned one goes
			// idle (state 0).
			case 2:
			case 4:
				if (this.walkers[j][6] > 0)
				{
					this.walkers[j][6]--;
				}
				else if (this.walkers[j][0] == 2)
				{
					this.walkers[j][0] = 3;
				}
				else
				{
					this.walkers[j][0] = 0;
				}

				break;
			default:
				break;
			}
		}
	}

	// Draws buildings and walkers ordered by their y position
	private void drawSprites()
	{
		// Paints depth rows in rising y by choosing the lowest undrawn y each pass, then draws
		// animations on top.
		int row = 0;

		for (int j = 0; j < this.depthOrder.length; j++)
		{
			int minY = 260;

			// Only y values below 260 are chosen, and the strict comparison keeps the earliest row
			// on a tie.
			for (int candidate = 0; candidate < this.depthOrder.length; candidate++)
			{
				if ((this.depthOrder[candidate][0] >= minY) || (this.depthOrder[candidate][1] > 0))
				{
					continue;
				}

				minY = this.depthOrder[candidate][0];

				row = candidate;
			}

			this.depthOrder[row][1] = 1;

			if (row < this.levels.length)
			{
				if ((this.levels[row] >= 0) && (this.sprites[(row * 3 + this.levels[row])] != null))
				{
					this.sprites[(row * 3 + this.levels[row])].paint(this.buffer);
				}
			}
			else if ((row >= this.levels.length) && (this.sprites[42] != null))
			{
				// Depth rows 9 and up are walkers 0..3; only moving walkers are drawn, with the
				// carried item above them on the way back.
				int walker = row - 9;

				if ((this.walkers[walker][0] == 1) || (this.walkers[walker][0] == 3))
				{
					this.sprites[42].setFrame(this.walkers[walker][7] + this.walkers[walker][5] * 4);

					this.sprites[42].setPosition(this.walkers[walker][1], this.walkers[walker][2]);

					this.sprites[42].paint(this.buffer);

					if ((this.walkers[walker][0] == 3) && (this.sprites[41] != null))
					{
						this.sprites[41].setFrame(this.walkers[walker][8]);

						this.sprites[41].setPosition(this.walkers[walker][1], this.walkers[walker][2] - this.sprites[41].frameHeight);

						this.sprites[41].paint(this.buffer);
					}
				}
			}
		}

		// Clears the drawn flags so the next frame sorts again from scratch.
		for (int j = 0; j < this.depthOrder.length; j++)
		{
			this.depthOrder[j][1] = 0;
		}

		// Animation sprites are painted after all buildings and walkers, so they are never hidden
		// by them.
		for (int j = 0; j < this.animations.length; j++)
		{
			switch (this.animations[j][0])
			{
			case 1:
			case 2:
				switch (j)
				{
				case 0:
					if ((this.sprites[46] != null) && (this.animations[j][2] < this.animations[j][4] - 1))
					{
						this.sprites[46].setFrame(this.animations[j][2]);

						this.sprites[46].setPosition(this.animations[j][6], this.animations[j][7]);

						this.sprites[46].paint(this.buffer);
					}

					break;
				case 1:
					if ((this.sprites[47] == null) || (this.sprites[48] == null)) {
						break;
					}

					this.sprites[47].setPosition(this.animations[j][6], this.animations[j][7]);

					this.sprites[47].paint(this.buffer);

					this.sprites[48].setFrame(this.animations[j][2]);

					this.sprites[48].setPosition(this.animations[j][6] - 10, this.animations[j][7] - 2);

					this.sprites[48].paint(this.buffer);

					if ((this.animations[j][0] != 2) || (this.sprites[41] == null)) {
						break;
					}

					this.sprites[41].setFrame(this.animations[j][5]);

					this.sprites[41].setPosition(this.animations[j][6] + this.sprites[41].frameWidth / 2, this.animations[j][7] - this.sprites[41].frameHeight);

					this.sprites[41].paint(this.buffer);

					break;
				case 2:
					if (this.sprites[44] != null)
					{
						this.sprites[44].setPosition(this.animations[j][6], this.animations[j][7]);

						this.sprites[44].paint(this.buffer);

						if ((this.animations[j][0] == 2) && (this.sprites[41] != null))
						{
							this.sprites[41].setFrame(this.animations[j][5]);

							this.sprites[41].setPosition(this.animations[j][6] + this.sprites[41].frameWidth / 2, this.animations[j][7] - this.sprites[41].frameHeight);

							this.sprites[41].paint(this.buffer);
						}
					}

					break;
				case 3:
					if (this.sprites[49] != null)
					{
						this.sprites[49].setFrame(this.animations[j][2]);

						if (this.animations[j][2] == 0)
						{
							this.sprites[49].setPosition(this.animations[j][6], this.animations[j][7]);
						}
						else
						{
							this.sprites[49].setPosition(this.animations[j][8], this.animations[j][9]);
						}

						this.sprites[49].paint(this.buffer);
					}

					if ((this.animations[j][0] == 2) && (this.sprites[41] != null))
					{
						this.sprites[41].setFrame(this.animations[j][5]);

						this.sprites[41].setPosition(this.animations[j][6] + this.sprites[41].frameWidth / 2, this.animations[j][7] - this.sprites[41].frameHeight);

						this.sprites[41].paint(this.buffer);
					}

					break;
				case 4:
				case 5:
					if (this.sprites[50] != null)
					{
						this.sprites[50].setFrame(this.animations[j][2]);

						this.sprites[50].setPosition(this.animations[j][6], this.animations[j][7]);

						this.sprites[50].paint(this.buffer);
					}

					break;
				default:
					break;
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * The starting town: slots 4 and 6 at level 0, one worker at slot 4 and one idle, 500 gold and
	 * 10 units of column 3; the tutorial starts at difficulty 2 with its events held back.
	 */
	private void resetState()
	{
		this.day = 0;

		this.ticks = 0;

		this.gold = 500;

		for (int j = 0; j < this.stock.length; j++)
		{
			for (int k = 0; k < this.stock[j].length; k++)
			{
				this.stock[j][k] = 0;
			}
		}

		for (int j = 0; j < this.upkeepTimers.length; j++)
		{
			this.upkeepTimers[j] = 0;
		}

		for (int j = 0; j < this.productionTimers.length; j++)
		{
			this.productionTimers[j] = 0;
		}

		for (int j = 0; j < this.workers.length; j++)
		{
			this.workers[j] = 0;
		}

		for (int j = 0; j < this.flashTicks.length; j++)
		{
			this.flashTicks[j] = 0;
		}

		this.flashColor = 0;

		this.levels[0] = -1;
		this.levels[1] = -1;
		this.levels[2] = -1;

		this.levels[3] = -1;
		this.levels[4] = 0;

		this.levels[5] = -1;
		this.levels[6] = 0;

		this.levels[7] = -1;
		this.levels[8] = -1;

		this.workers[0] = 0;
		this.workers[1] = 0;
		this.workers[2] = 0;

		this.workers[3] = 0;

		this.workers[4] = 1;

		this.workers[5] = 0;
		this.idleWorkers = 1;

		this.workers[7] = 0;

		this.workers[8] = 0;

		this.stock[4][0] = 0;
		this.stock[4][1] = 0;
		this.stock[4][2] = 0;

		this.stock[4][3] = 10;

		this.stock[4][4] = 0;
		this.stock[4][5] = 0;

		this.stock[4][6] = 0;

		this.eventTimer = 0;

		this.difficulty = 0;

		// A delay of -1 makes runEvents fire an empty event on the first tick, which parks the
		// delay until the script schedules one.
		if (this.tutorialMode)
		{
			this.eventDelay = -1;

			this.difficulty = 2;
		}
		else
		{
			this.eventDelay = (3000 + randomInt(1501));
		}

		this.eventWarningTicks = 0;

		this.eventType = -1;

		for (int j = 0; j < this.walkers.length; j++)
		{
			this.walkers[j][0] = 0;
			this.walkers[j][3] = 0;
			this.walkers[j][6] = 0;
		}

		for (int j = 0; j < this.animations.length; j++)
		{
			this.animations[j][0] = 0;
			this.animations[j][1] = 0;
			this.animations[j][2] = 0;
		}
	}

	private void unloadSprite(int index)
	{
		this.sprites[index] = null;
	}

	/**
	 * Reads a file with a two-byte little-endian length that counts itself, so a value of 10 gives
	 * an 8-byte body.
	 */
	private byte[] readDataFile(int tutorial)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data/" + tutorial + ".tut"));

			byte[] header = new byte[2];

			in.readFully(header, 0, 2);

			// two-byte little-endian length header that includes itself
			int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;

			byte[] body = new byte[length];

			// The body may come in several reads; a file shorter than its header throws.
			in.readFully(body);

			in.close();

			return body;
		}
		catch (Exception e)
		{
			// The fallback script is a single byte 9, an unknown opcode, so a tutorial without its
			// file ends on its first step.
			byte[] fallback = new byte[1];
			fallback[0] = 9;
			return fallback;
		}
	}

	/**
	 * Reads the 116-byte layout written by serializeState, least significant byte first. Levels,
	 * warning ticks and event type are signed bytes so -1 survives, and other fields are unsigned.
	 */
	private void updateGameState(byte[] data)
	{
		this.day = ((data[3] + 256) % 256 << 24 | (data[2] + 256) % 256 << 16 | (data[1] + 256) % 256 << 8 | (data[0] + 256) % 256);

		this.ticks = ((data[7] + 256) % 256 << 24 | (data[6] + 256) % 256 << 16 | (data[5] + 256) % 256 << 8 | (data[4] + 256) % 256);

		this.stock[0][0] = ((data[9] + 256) % 256 << 8 | (data[8] + 256) % 256);

		this.stock[1][0] = ((data[11] + 256) % 256 << 8 | (data[10] + 256) % 256);

		this.stock[2][0] = ((data[13] + 256) % 256 << 8 | (data[12] + 256) % 256);

		this.stock[3][0] = ((data[15] + 256) % 256 << 8 | (data[14] + 256) % 256);

		// Only storehouse columns 0..6 are restored; gold comes from bytes 39 and 40.
		for (int j = 0; j < 7; j++)
		{
			this.stock[4][j] = ((data[(16 + j * 2 + 1)] + 256) % 256 << 8 | (data[(16 + j * 2)] + 256) % 256);
		}

		this.stock[5][0] = ((data[32] + 256) % 256 << 8 | (data[31] + 256) % 256);

		this.stock[5][1] = ((data[34] + 256) % 256 << 8 | (data[33] + 256) % 256);

		this.stock[7][0] = ((data[36] + 256) % 256 << 8 | (data[35] + 256) % 256);

		this.stock[8][0] = ((data[38] + 256) % 256 << 8 | (data[37] + 256) % 256);

		this.gold = ((data[40] + 256) % 256 << 8 | (data[39] + 256) % 256);

		this.idleWorkers = ((data[41] + 256) % 256);

		for (int j = 0; j < this.upkeepTimers.length; j++)
		{
			this.upkeepTimers[j] = ((data[(42 + j * 2 + 1)] + 256) % 256 << 8 | (data[(42 + j * 2)] + 256) % 256);
		}

		for (int j = 0; j < this.productionTimers.length; j++)
		{
			this.productionTimers[j] = ((data[(60 + j * 2 + 1)] + 256) % 256 << 8 | (data[(60 + j * 2)] + 256) % 256);
		}

		for (int j = 0; j < this.workers.length; j++)
		{
			this.workers[j] = ((data[(78 + j)] + 256) % 256);
		}

		for (int j = 0; j < this.flashTicks.length; j++)
		{
			this.flashTicks[j] = ((data[(87 + j)] + 256) % 256);
		}

		this.flashColor = ((data[99] + 256) % 256 << 24 | (data[98] + 256) % 256 << 16 | (data[97] + 256) % 256 << 8 | (data[96] + 256) % 256);

		for (int j = 0; j < this.levels.length; j++)
		{
			this.levels[j] = data[(100 + j)];
		}

		// 16-bit fields keep only the low 16 bits, so a saved 70000 comes back as 4464.
		this.eventTimer = ((data[110] + 256) % 256 << 8 | (data[109] + 256) % 256);

		this.eventDelay = ((data[112] + 256) % 256 << 8 | (data[111] + 256) % 256);

		this.eventWarningTicks = data[113];

		this.eventType = data[114];

		this.difficulty = ((data[115] + 256) % 256);
	}

	private void deleteSave()
	{
		try
		{
			RecordStore.deleteRecordStore("ByteStorage1");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Packs the game state into 116 bytes, least significant byte first: day and ticks in 4 bytes
	 * each, stocks, gold and timers in 2, counts and levels in 1, and flashColor in 4.
	 */
	private byte[] serializeState()
	{
		byte[] data = new byte[116];
		data[0] = ((byte)(this.day & 0xFF));
		data[1] = ((byte)(this.day >>> 8 & 0xFF));

		data[2] = ((byte)(this.day >>> 16 & 0xFF));

		data[3] = ((byte)(this.day >>> 24 & 0xFF));

		data[4] = ((byte)(this.ticks & 0xFF));

		data[5] = ((byte)(this.ticks >>> 8 & 0xFF));

		data[6] = ((byte)(this.ticks >>> 16 & 0xFF));

		data[7] = ((byte)(this.ticks >>> 24 & 0xFF));

		data[8] = ((byte)(this.stock[0][0] & 0xFF));

		data[9] = ((byte)(this.stock[0][0] >>> 8 & 0xFF));

		data[10] = ((byte)(this.stock[1][0] & 0xFF));

		data[11] = ((byte)(this.stock[1][0] >>> 8 & 0xFF));

		data[12] = ((byte)(this.stock[2][0] & 0xFF));

		data[13] = ((byte)(this.stock[2][0] >>> 8 & 0xFF));

		data[14] = ((byte)(this.stock[3][0] & 0xFF));

		data[15] = ((byte)(this.stock[3][0] >>> 8 & 0xFF));

		for (int j = 0; j < this.stock[4].length; j++)
		{
			data[(16 + j * 2)] = ((byte)(this.stock[4][j] & 0xFF));

			data[(16 + j * 2 + 1)] = ((byte)(this.stock[4][j] >>> 8 & 0xFF));
		}

		data[31] = ((byte)(this.stock[5][0] & 0xFF));

		data[32] = ((byte)(this.stock[5][0] >>> 8 & 0xFF));

		data[33] = ((byte)(this.stock[5][1] & 0xFF));

		data[34] = ((byte)(this.stock[5][1] >>> 8 & 0xFF));

		data[35] = ((byte)(this.stock[7][0] & 0xFF));

		data[36] = ((byte)(this.stock[7][0] >>> 8 & 0xFF));

		data[37] = ((byte)(this.stock[8][0] & 0xFF));

		data[38] = ((byte)(this.stock[8][0] >>> 8 & 0xFF));

		data[39] = ((byte)(this.gold & 0xFF));

		data[40] = ((byte)(this.gold >>> 8 & 0xFF));

		data[41] = ((byte)(this.idleWorkers & 0xFF));

		for (int j = 0; j < this.upkeepTimers.length; j++)
		{
			data[(42 + j * 2)] = ((byte)(this.upkeepTimers[j] & 0xFF));

			data[(42 + j * 2 + 1)] = ((byte)(this.upkeepTimers[j] >>> 8 & 0xFF));
		}

		for (int j = 0; j < this.productionTimers.length; j++)
		{
			data[(60 + j * 2)] = ((byte)(this.productionTimers[j] & 0xFF));

			data[(60 + j * 2 + 1)] = ((byte)(this.productionTimers[j] >>> 8 & 0xFF));
		}

		for (int j = 0; j < this.workers.length; j++)
		{
			data[(78 + j)] = ((byte)(this.workers[j] & 0xFF));
		}

		for (int j = 0; j < this.flashTicks.length; j++)
		{
			data[(87 + j)] = ((byte)(this.flashTicks[j] & 0xFF));
		}

		data[96] = ((byte)(this.flashColor & 0xFF));

		data[97] = ((byte)(this.flashColor >>> 8 & 0xFF));

		data[98] = ((byte)(this.flashColor >>> 16 & 0xFF));

		data[99] = ((byte)(this.flashColor >>> 24 & 0xFF));

		for (int j = 0; j < this.levels.length; j++)
		{
			data[(100 + j)] = ((byte)(this.levels[j] & 0xFF));
		}

		data[109] = ((byte)(this.eventTimer & 0xFF));

		data[110] = ((byte)(this.eventTimer >>> 8 & 0xFF));

		data[111] = ((byte)(this.eventDelay & 0xFF));

		data[112] = ((byte)(this.eventDelay >>> 8 & 0xFF));

		data[113] = ((byte)(this.eventWarningTicks & 0xFF));

		data[114] = ((byte)(this.eventType & 0xFF));

		data[115] = ((byte)(this.difficulty & 0xFF));

		return data;
	}

	/**
	 * Score: 10 per worker, 100*(level+1) per built slot, every storehouse column, gold and the
	 * day count up to 500. The starting town scores 20+200+10+500+0 = 730.
	 */
	private int computeScore()
	{
		int score = totalWorkers() * 10;

		for (int j = 0; j < this.levels.length; j++)
		{
			if (this.levels[j] < 0)
			{
				continue;
			}

			score += 100 * (this.levels[j] + 1);
		}

		for (int j = 0; j < this.stock[4].length; j++)
		{
			score += this.stock[4][j];
		}

		score += this.gold;

		// Days past 500 add a flat 500.
		if (this.day > 500)
		{
			score += 500;
		}
		else {
			score += this.day;
		}

		return score;
	}

	/**
	 * Loads /lang/<language>.lng. On failure languageData keeps its old value.
	 */
	private void loadLanguage(String language)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lang/" + language + ".lng"));

			byte[] header = new byte[2];

			in.readFully(header, 0, 2);

			int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;

			byte[] body = new byte[length];

			in.readFully(body);

			languageData = body;

			in.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Looks up text id in the table after the encoding byte, then decodes it; a few ids also get
	 * line breaks to fit the screen.
	 */
	public static String getText(int id)
	{
		String text = null;

		// The offset pair for id sits right after its table position. For id 0, offset 2 takes the
		// start from bytes 3,4 and the end from bytes 5,6, both least significant first.
		int offset = (id + 1) * 2;

		if ((offset < 0) || (offset >= languageData.length))
		{
			return "";
		}

		int textEnd = (languageData[(offset + 4)] + 256) % 256 << 8 | (languageData[(offset + 3)] + 256) % 256;
		int textStart = (languageData[(offset + 2)] + 256) % 256 << 8 | (languageData[(offset + 1)] + 256) % 256;

		byte[] bytes = new byte[textEnd - textStart];
		System.arraycopy(languageData, textStart, bytes, 0, bytes.length);

		// first byte of the language file selects the text encoding
		switch (languageData[0])
		{
		// Encoding 0 uses the platform default charset; each carriage return becomes a newline in
		// every encoding.
		case 0:
			text = new String(bytes, 0, bytes.length).replace('\r', '\n');

			break;
		// Encoding 1 reads two-byte characters with the low byte first; an odd trailing byte is
		// ignored.
		case 1:
		{
			StringBuffer chars = new StringBuffer(bytes.length / 2);

			for (int i = 0; i < bytes.length - 1; i += 2)
			{
				chars.append((char)((bytes[(i + 1)] + 256) % 256 << 8 | (bytes[i] + 256) % 256));
			}

			text = chars.toString().replace('\r', '\n');

			break;
		}
		// Encoding 2 puts the byte count in front, most significant byte first, so readUTF can
		// decode modified UTF-8; bad data leaves text null.
		case 2:
		{
			byte[] utf = new byte[bytes.length + 2];

			utf[0] = ((byte)(bytes.length >>> 8));

			utf[1] = ((byte)bytes.length);

			System.arraycopy(bytes, 0, utf, 2, bytes.length);
			try
			{
				text = new DataInputStream(new ByteArrayInputStream(utf)).readUTF().replace('\r', '\n');
			}
			catch (Exception e)
			{
			}
			break;
		}
		default:
			break;
		}

		// long texts get line breaks inserted to fit the screen width
		if ((id == 37) || (id == 22) || (id == 9) || (id == 11) || (id == 13) || (id == 15) || (id == 17) || (id == 19) || (id == 36))
		{
			// Greedy wrap: words are added while the default font width of the line stays under
			// 238. At a word that does not fit, or an explicit newline, the space before it is
			// replaced by a newline and a new line starts.
			String word = "";
			String line = "";

			int wordEnd = 0;

			int newline = text.indexOf("\n");

			boolean last = false;

			boolean lineBreak = false;

			while (true)
			{
				int wordStart;
				if (last)
				{
					word = "";
					wordEnd = 0;
					wordStart = -1;
				}
				else
				{
					line = line + word;

					wordStart = wordEnd;

					if (wordEnd > -1)
					{
						wordEnd = text.indexOf(" ", wordEnd + 1);
					}

					if (((wordEnd > newline) && (newline != -1)) || (wordEnd == -1))
					{
						wordEnd = newline;

						if (newline > -1)
						{
							newline = text.indexOf("\n", newline + 1);
						}
					}

					if ((wordEnd == -1) && (newline == -1))
					{
						wordEnd = text.length();

						last = true;
					}

					if ((wordEnd > -1) && (wordStart > -1))
					{
						word = text.substring(wordStart, wordEnd);
					}

					// A word that is just "=" is widened by the next two characters, so it stays
					// on one line with what follows.
					if (word.compareTo(" =") == 0)
					{
						wordEnd += 2;

						word = text.substring(wordStart, wordEnd);
					}

					if ((!last) && (text.charAt(wordStart) == '\n'))
					{
						lineBreak = true;
					}

					if ((Font.getDefaultFont().stringWidth(line + word) < 238) && (!lineBreak))
					{
						continue;
					}
				}

				String head;

				// The character at wordStart, a space or newline, is dropped and a newline is put
				// in its place.
				if (wordStart > 0)
				{
					head = text.substring(0, wordStart) + "\n";
				}
				else
				{
					head = "";
				}

				String tail = text.substring(wordStart + 1, text.length());

				text = head + tail;

				line = "";

				lineBreak = false;

				if (last)
				{
					return text;
				}
			}
		}

		return text;
	}

	/**
	 * Static helpers expose private state to other classes. incTicks, incDay and incScriptTicks
	 * advance ticks, day and scriptTicks and return the value from before the increment.
	 */
	public static int getPendingScreen(Townsmen game)
	{
		return game.pendingScreen;
	}

	public static void restoreGame(Townsmen game)
	{
		game.prepareGame();
	}

	/**
	 * Each setter returns the value it stored.
	 */
	public static byte[] setScript(Townsmen game, byte[] script)
	{
		game.script = script;
		return script;
	}

	public static int getTutorial(Townsmen game)
	{
		return game.tutorial;
	}

	public static byte[] readData(Townsmen game, int tutorial)
	{
		return game.readDataFile(tutorial);
	}

	public static int setKeyDelay(Townsmen game, int keyDelay)
	{
		game.keyDelay = keyDelay;
		return keyDelay;
	}

	public static int[] getLevels(Townsmen game)
	{
		return game.levels;
	}

	public static void applyLevels(Townsmen game, int[] levels)
	{
		game.initLevels(levels);
	}

	public static String setExtraText(Townsmen game, String extraText)
	{
		game.extraText = extraText;
		return extraText;
	}

	public static boolean setShowLoader(Townsmen game, boolean showLoader)
	{
		game.showLoader = showLoader;
		return showLoader;
	}

	public static int setPendingScreen(Townsmen game, int pendingScreen)
	{
		game.pendingScreen = pendingScreen;
		return pendingScreen;
	}

	public static GameCanvas getGameCanvas(Townsmen game)
	{
		return game.gameCanvas;
	}

	/**
	 * Post-increment. Example: with ticks at 1499 it returns 1499 and leaves 1500, the value that
	 * checkAutosave saves at.
	 */
	public static int incTicks(Townsmen game)
	{
		return game.ticks++;
	}

	public static int getTicks(Townsmen game)
	{
		return game.ticks;
	}

	/**
	 * Returns the day before the increment, which the title shows plus one.
	 */
	public static int incDay(Townsmen game)
	{
		return game.day++;
	}

	public static int incScriptTicks(Townsmen game)
	{
		return game.scriptTicks++;
	}

	/**
	 * Start is handed to DisplayManager's runner to resume.
	 */
	public void startApp()
	{
		DisplayManager.runner.resume();
	}

	/**
	 * Registers this MIDlet with DisplayManager, so the instance is known before the platform
	 * calls startApp.
	 */
	public Townsmen()
	{
		DisplayManager.midlet = this;
	}
}
