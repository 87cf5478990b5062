/*
 * Plays a whole ten-level game twice on one MIDlet that is started once, and checks the saved
 * record table after each game. Because the tests run in name order, each one picks up where the
 * one before it stopped. Test a saves a first score into the empty store through the multi-tap
 * name entry. Test b then seeds five records and starts a new game. Test c plays that same game to
 * the end and expects its score to stay off the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The high score after all ten levels, each level's miss penalty, and the timer bar of the game after. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    /**
     * Miss penalty in ms for levels 1 to 10, indexed by level - 1; levels come in pairs, so levels
     * 3 and 4 both cost 2090.
     */
    private static final int[] PENALTY = {2500, 2500, 2090, 2090, 1600, 1600, 1250, 1250, 820, 820};

    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    /** Plays levels 1 to 10 with one miss on each. */
    private static void playTenLevels() {
        Phone.play();
        for (int level = 1; level <= 10; level++) {
            // The level counter must follow the loop, so a game that skipped or repeated a level
            // fails here.
            assertEquals(level, Phone.number(Phone.game(), "level"));
            Phone.aim(-1);
            int before = Phone.number(Phone.game(), "elapsedTime");
            Phone.action(Canvas.FIRE);
            // Every level waits for the same value 2, so this relies on missCount starting afresh
            // on each level.
            Phone.await("the miss", () -> Phone.number(Phone.game(), "missCount") == 2);
            // the game's ticks add whole 100 ms beside the penalty
            int extra = Phone.number(Phone.game(), "elapsedTime") - before - PENALTY[level - 1];
            // Level 5 as an example: its penalty is 1600, so a rise of 1800 ms leaves 200 and
            // passes, while a rise of 1650 ms leaves 50 and fails.
            assertTrue("level " + level + ": " + extra + " ms more than its penalty",
                    extra % 100 == 0 && extra >= 0 && extra <= 300);
            Phone.clearLevel();
            // The tenth level is followed by name entry or the ranking instead of another level.
            if (level < 10) {
                Phone.nextLevel();
            }
        }
    }

    @Test
    public void a_scoreOverTheTableEntersANameAndSavesIt() throws Exception {
        playTenLevels();
        // The name entry is a state of the menu canvas, so the menu must be the screen showing.
        Phone.await("the name entry", () -> Phone.flag(Phone.menu(), "enteringName"));
        assertTrue(Phone.showing(Phone.menu()));
        for (char c : "33344466".toCharArray()) {
            Phone.key(c);
        }
        Phone.key(Canvas.KEY_POUND);
        Phone.await("the ranking", () -> Phone.flag(Phone.menu(), "rankingShown"));
        // The store held nothing before, so this single record shows that a score enters the table
        // whenever fewer than five are saved.
        assertEquals(Arrays.asList("FIN=" + Phone.game().getScore()), Phone.savedRecords());
    }

    @Test
    public void b_theNextGameStartsAtLevelOneWithItsTimerBar() throws Exception {
        Phone.toMenu(Canvas.KEY_STAR);
        // b only seeds the store and checks the fresh game; c plays it out.
        Phone.saveRecords(5000, 4000, 3000, 2000, 1000); // read as the game starts, for c
        Phone.play();
        assertEquals(1, Phone.number(Phone.game(), "level"));
        assertEquals(0, Phone.game().getScore());
        Phone.pause(1000);
        // The bar starts at 74 px, so after a second of play it must be narrower.
        assertTrue(Phone.number(Phone.game(), "timerBarWidth") < 74);
        int[] pixel = new int[1];
        ((Image) Phone.read(Phone.game(), "buffer")).getRGB(pixel, 0, 1, 10, 190, 1, 1);
        // The mask drops the alpha byte, so only the RGB value is compared.
        assertEquals("yellow timer bar", 0xFFF000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void c_scoreUnderTheLowestOfFiveOpensTheRanking() throws Exception {
        Phone.toMenu(Canvas.KEY_STAR); // held, to go on with the game of b
        playTenLevels();
        Phone.await("the ranking", () -> Phone.flag(Phone.menu(), "rankingShown"));
        // The test expects this game's score to be under 1000, the lowest of the five seeded
        // scores, so no name entry opens and the table stays as it was.
        assertTrue(!Phone.flag(Phone.menu(), "enteringName"));
        assertEquals(Arrays.asList("P0=5000", "P1=4000", "P2=3000", "P3=2000", "P4=1000"), Phone.savedRecords());
    }
}
