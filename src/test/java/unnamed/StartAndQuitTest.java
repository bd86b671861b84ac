/*
 * Checks the splash screens that lead to the menu and the Quit row that ends the MIDlet.
 * NAME_ASCENDING runs job01 before job18, so job01 sees the splash of a freshly started MIDlet and
 * the quit comes last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndQuitTest {
    /**
     * Paints the current screen into an off-screen 240x260 image and returns its top-left pixel
     * without alpha: 0xFFFFFF on the first splash, 0 on the second.
     */
    private static int pixel(Townsmen game) {
        Image image = Image.createImage(240, 260);
        game.paintScreen(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void job01_splashScreensLeadToTheMenu() throws Exception {
        Townsmen game = Handset.start();
        assertEquals(1, game.currentScreen);
        assertNotNull(Handset.get("splashImage"));
        assertEquals(0xFFFFFF, pixel(game));
        assertEquals(2, Handset.soundState(0));
        Handset.waitFor(2);
        assertEquals(0, pixel(game));
        assertNotNull(Handset.get("splashImage"));
        long shown = System.currentTimeMillis();
        Handset.waitFor(4);
        // Screen 2 stays for its 5 s unless a key ends it.
        long waited = System.currentTimeMillis() - shown;
        // Measured from the first poll that saw screen 2, so more than 4000 ms means no key ended
        // it early.
        assertEquals("screen 2 lasted " + waited + " ms", true, waited > 4000);
        assertEquals("New game|Tutorial|High score|Options|Help|About|Quit|", Handset.text());
    }

    @Test
    public void job18_quitEndsTheMidlet() throws Exception {
        Townsmen game = Handset.menu();
        Handset.choose("Quit");
        // Polls up to 100 times 50 ms until the emulator no longer reports this MIDlet as current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(50);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
