/*
 * Walks the main menu through Handset. Each test starts on the menu list (screen 4), picks rows or
 * presses commands by their labels, and waits for the screen number that should follow. It then
 * checks the shown text, the record stores, device flags, sound states or the screen stack. One
 * MIDlet is shared by every test in the JVM, so every test ends with the menu shown or with a Back
 * on its way there, leaving the next @Before a menu to wait for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private Townsmen game;

    /**
     * menu() starts the MIDlet only on its first call; later it just waits for screen 4 and fails
     * after about ten seconds if another screen was left showing.
     */
    @Before
    public void toMenu() throws Exception {
        this.game = Handset.menu();
    }

    @Test
    public void job02_menuReopensOnTheRowLastChosen() throws Exception {
        Handset.choose("High score");
        Handset.waitFor(5);
        Handset.command("Back");
        Handset.waitFor(4);
        // Row 2 is "High score" in the menu order checked in StartAndQuitTest, so the menu comes
        // back with that row still selected rather than row 0.
        assertEquals(2, ((List) Handset.current()).getSelectedIndex());
    }

    @Test
    public void job14_highScoreIsShownAndReset() throws Exception {
        // The score is written by reflection; screen 5 is a form of string items, which text()
        // joins with a '|' after each.
        Handset.set("highScore", Integer.valueOf(1234));
        Handset.choose("High score");
        Handset.waitFor(5);
        assertEquals("Score: 1234|", Handset.text());
        // Reset asks on screen 11; No returns to screen 5 with the score untouched, and Yes zeroes
        // it.
        Handset.command("Reset");
        Handset.waitFor(11);
        assertEquals("Are you sure?|", Handset.text());
        Handset.command("No");
        Handset.waitFor(5);
        assertEquals("Score: 1234|", Handset.text());
        Handset.command("Reset");
        Handset.waitFor(11);
        Handset.command("Yes");
        Handset.waitFor(5);
        assertEquals("Score: 0|", Handset.text());
        // Record 2 keeps the score low byte first (see the quit test in TownTest), so a zero score
        // is four zero bytes.
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, Handset.record("ByteStorage2", 2));
        Handset.command("Back");
    }

    @Test
    public void job15_optionsAreStoredInvertedAndApplied() throws Exception {
        Handset.choose("Options");
        Handset.waitFor(6);
        List options = (List) Handset.current();
        assertEquals("Sound|Backlight|Vibration|Autosave|", Handset.text());
        // Rows are Sound, Backlight, Vibration, Autosave; clearing rows 0 and 1 stores a 1 for
        // each, so a stored 1 means the option is off.
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(1, false);
        Handset.command("Back");
        Handset.waitFor(4);
        assertArrayEquals(new byte[] { 1, 1, 0, 0 }, Handset.record("BooleanStorage1", 1));
        assertFalse(Handset.deviceOn(5));
        // Sound off stops the sound still playing from the splash screen.
        assertEquals(0, Handset.soundState(0));
        this.game.playSound(0);
        // State 0 is a stopped player and 2 the state seen while the splash sound plays, so
        // playSound does nothing while Sound is off.
        assertEquals(0, Handset.soundState(0));

        Handset.choose("Options");
        Handset.waitFor(6);
        options = (List) Handset.current();
        // Reopening reads the stored flags back: row 0 stays cleared and row 2, never changed,
        // stays checked.
        assertFalse(options.isSelected(0));
        assertTrue(options.isSelected(2));
        // Checking both rows again stores four zeros, switches device 5 back on and lets playSound
        // reach state 2.
        options.setSelectedIndex(0, true);
        options.setSelectedIndex(1, true);
        Handset.command("Back");
        Handset.waitFor(4);
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, Handset.record("BooleanStorage1", 1));
        assertTrue(Handset.deviceOn(5));
        this.game.playSound(0);
        assertEquals(2, Handset.soundState(0));
    }

    @Test
    public void job16_helpShowsTheWrappedHelpText() throws Exception {
        Handset.choose("Help");
        Handset.waitFor(7);
        String help = Handset.text();
        // Screen 7 is a form holding the help text wrapped with '\n'; the substring drops the '|'
        // that text() adds at the end.
        assertTrue(help, help.startsWith("Grow a town"));
        String[] lines = help.substring(0, help.length() - 1).split("\n");
        assertTrue(lines.length > 3);
        for (int i = 0; i < lines.length; i++) {
            // Every wrapped line must measure under 238 pixels in the default font.
            assertTrue(lines[i], Font.getDefaultFont().stringWidth(lines[i]) < 238);
        }
        // With line breaks turned into spaces on both sides, the shown text equals text 22, so the
        // wrapping moves only where lines break.
        assertEquals(help.replace('\n', ' '), Townsmen.getText(22) .replace('\n', ' ') + "|");
        Handset.command("Back");
    }

    @Test
    public void job17_aboutOverlaysTheMenuWithTheVersion() throws Exception {
        // A push command keeps the screen it leaves on the stack; an overlay keeps the screen.
        Vector stack = (Vector) Handset.get("screenStack");
        int pushed = stack.size();
        Handset.choose("Options");
        Handset.waitFor(6);
        assertEquals(pushed + 1, stack.size());
        // Options pushes the menu's screen number 4 onto screenStack before showing screen 6.
        assertEquals(Integer.valueOf(4), stack.lastElement());
        Handset.command("Back");
        Handset.waitFor(4);
        pushed = stack.size();
        Handset.choose("About");
        // About needs no waitFor because currentScreen never changes; this polls up to 100 times
        // 50 ms for the alert.
        for (int i = 0; i < 100 && !(Handset.current() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        assertTrue(Handset.text(), Handset.text().endsWith("Version\n1.0.0"));
        assertEquals(4, this.game.currentScreen);
        assertEquals(pushed, stack.size());
        // waitFor(4) in the next test needs the display to show currentDisplayable, so the menu is
        // put back by hand.
        Display.getDisplay(this.game).setCurrent((Displayable) Handset.get("currentDisplayable"));
    }
}
