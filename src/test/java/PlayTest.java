/*
 * Plays level 1 of a single game started once, in name order. A miss comes first, at the cursor's
 * starting point. Then come a hit near a box edge and the remaining finds with the time bonus.
 * After that the game moves to level 2, holds it through the menu with *, and quits with #. The
 * cursor, score, level and elapsed time carry over from each test to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play, miss, pause and quit on level 1 (differences at 95,101 148,111 120,73 157,73 106,164), the hit box and the time bonus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startLevelOne() {
        Phone.start();
        Phone.play();
    }

    private static int elapsed() {
        return Phone.number(Phone.game(), "elapsedTime");
    }

    @Test
    public void a_missSixteenPxAwayCostsTimeAndLeavesAMark() {
        // A full timer bar is 74 px wide before any time passes.
        assertEquals(74, Phone.number(Phone.game(), "timerBarWidth"));
        int before = elapsed();
        Phone.action(Canvas.FIRE); // the cursor starts at 132,110: 16 px left of 148,111
        Phone.await("the miss", () -> Phone.number(Phone.game(), "missCount") == 2);
        // missPositions keeps x,y pairs; the first pair is the spot of the miss.
        assertArrayEquals(new int[] {132, 110}, Arrays.copyOf((int[]) Phone.read(Phone.game(), "missPositions"), 2));
        assertTrue("level 1 penalty of 2.5 s", elapsed() - before >= 2500);
        assertTrue("shorter timer bar", Phone.number(Phone.game(), "timerBarWidth") <= 71);
        // The player at index 2 starts with the miss.
        assertEquals(Player.STARTED, Phone.midlet.players[2].getState());
        assertEquals(0, Phone.game().getScore());
    }

    @Test
    public void b_hitThirteenPxAwayMarksTheDifferenceForTenPoints() {
        // 146,124 lies two 7-px steps right and down from the start, 2 px left of 148,111 and 13
        // px below it; this is inside the box, which takes gaps under 14 px on each axis.
        Phone.moveTo(146, 124);
        Phone.action(Canvas.FIRE);
        Phone.await("the hit", () -> Phone.game().getScore() == 10);
        // foundMarks holds an x,y pair per difference; difference 1 is marked at its own centre,
        // 148,111, not at the cursor, and pair 0 is still empty.
        assertArrayEquals(new int[] {0, 0, 148, 111}, Arrays.copyOf(Phone.foundMarks(), 4));
        assertEquals(1, Phone.number(Phone.game(), "foundCount"));
        assertEquals(Player.STARTED, Phone.midlet.players[3].getState());
    }

    @Test
    public void c_fifthDifferenceAddsTheWholeSecondsLeftThenTheNextLevel() {
        Phone.find(0);
        Phone.find(2);
        Phone.find(3);
        // Aiming is kept apart from firing so that elapsed time is read close around the final
        // shot.
        Phone.aim(4);
        int early = elapsed();
        Phone.action(Canvas.FIRE);
        Phone.await("the level-complete picture", () -> Phone.flag(Phone.game(), "levelComplete"));
        int late = elapsed();
        // Five hits at 10 points each make 50; the rest is the bonus. With 20400 ms used before
        // the shot and 20600 after, both limits give 39, so the bonus must be exactly 39.
        int bonus = Phone.game().getScore() - 50;
        assertTrue(bonus + " s for " + early + ".." + late + " ms used",
                (60000 - late) / 1000 <= bonus && bonus <= (60000 - early) / 1000);
        assertEquals(Player.STARTED, Phone.midlet.players[1].getState());
        Phone.nextLevel();
        assertEquals(2, Phone.number(Phone.game(), "level"));
        // The level-complete player stops back to PREFETCHED once level 2 starts.
        assertEquals(Player.PREFETCHED, Phone.midlet.players[1].getState());
    }

    @Test
    public void d_starHoldsTheLevelAndItsTimeWhilePlayGoesBack() {
        Phone.pause(500);
        Phone.toMenu(Canvas.KEY_STAR);
        int held = elapsed();
        Phone.pause(1000);
        // Elapsed time stays the same while the menu shows, so the level's clock is paused rather
        // than running.
        assertEquals(held, elapsed());
        Phone.play();
        assertEquals(2, Phone.number(Phone.game(), "level"));
        // Play resumes level 2 instead of restarting, losing at most 200 ms.
        assertTrue(elapsed() - held <= 200);
    }

    @Test
    public void e_poundQuitsToTheMenuWithTheLevelBackToOne() {
        Phone.toMenu(Canvas.KEY_POUND);
        // # sets the level after the menu is shown
        Phone.await("level 1", () -> Phone.number(Phone.game(), "level") == 1);
    }
}
