/*
 * Drives the main menu of one MIDlet through key presses, in name order. Each test leaves the menu
 * showing with * so the next one starts there, and the cursor position carries over from test to
 * test. Test g destroys the MIDlet, so it has to sort last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, the main menu and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    @Test
    public void a_startShowsTheMenuWithItsMusic() {
        assertTrue(Phone.showing(Phone.menu()));
        assertTrue(Phone.flag(Phone.menu(), "menuShown"));
        // Player 0 is the menu music; it is already playing once start returns.
        assertEquals(Player.STARTED, Phone.midlet.players[0].getState());
    }

    @Test
    public void b_cursorWrapsRoundTheSixItems() {
        // UP from item 0 wraps to 5 and DOWN from 5 wraps back to 0, so the menu has six items, 0
        // to 5.
        Phone.action(Canvas.UP);
        assertEquals(5, Phone.number(Phone.menu(), "menuIndex"));
        Phone.action(Canvas.DOWN);
        assertEquals(0, Phone.number(Phone.menu(), "menuIndex"));
        Phone.action(Canvas.DOWN);
        assertEquals(1, Phone.number(Phone.menu(), "menuIndex"));
    }

    @Test
    public void c_instructionsAndBack() {
        // The cursor is left on item 1 by b, so choose only fires.
        Phone.choose(1);
        assertTrue(Phone.flag(Phone.menu(), "instructionsShown"));
        Phone.toMenu(Canvas.KEY_STAR);
    }

    @Test
    public void d_creditsAndBack() {
        Phone.choose(3);
        assertTrue(Phone.flag(Phone.menu(), "creditsShown"));
        Phone.toMenu(Canvas.KEY_STAR);
    }

    @Test
    public void e_rankingShowsTheSavedScoresHighestFirst() throws Exception {
        // Six records P0 to P5, one more than the five a game keeps, to show that the ranking
        // screen lists them all.
        Phone.saveRecords(30, 50, 10, 70, 20, 40);
        Phone.choose(2);
        assertTrue(Phone.flag(Phone.menu(), "rankingShown"));
        // The list alternates name and score: 70 belongs to P3, the fourth record seeded.
        assertEquals(Arrays.asList("P3", 70, "P1", 50, "P5", 40, "P0", 30, "P4", 20, "P2", 10),
                Phone.read(Phone.menu(), "scores"));
        Phone.toMenu(Canvas.KEY_STAR);
    }

    @Test
    public void f_soundTogglesTheMenuMusic() {
        Phone.choose(4);
        assertTrue(!Phone.menu().isSoundEnabled());
        // Turning sound off stops the music back to PREFETCHED instead of closing the player.
        assertEquals(Player.PREFETCHED, Phone.midlet.players[0].getState());
        // A trip to the instructions and back checks that returning to the menu does not restart
        // the music while sound is off.
        Phone.choose(1);
        Phone.toMenu(Canvas.KEY_STAR);
        assertEquals("no player starts with sound off", Player.PREFETCHED, Phone.midlet.players[0].getState());
        Phone.choose(4);
        assertTrue(Phone.menu().isSoundEnabled());
        assertEquals(Player.STARTED, Phone.midlet.players[0].getState());
    }

    @Test
    public void g_exitDestroysTheMidlet() {
        // point only moves DOWN, so from item 4, left by f, it takes one step to Exit.
        Phone.point(5);
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
