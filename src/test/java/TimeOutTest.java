import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The timer runs out, game over, and the next play starts a new game. */
public class TimeOutTest {

    @Test
    public void timeOutShowsGameOverThenTheMenuAndTheNextPlayStartsAtLevelOne() {
        // This class starts its own MIDlet, apart from the other classes.
        Phone.start();
        Phone.play();
        Phone.clearLevel();
        Phone.nextLevel();
        int score = Phone.game().getScore();
        // Misses do not move the cursor, so aiming once is enough.
        Phone.aim(-1);
        // each miss costs level 2 its 2.5 s penalty, until the 60 s run out
        while (Phone.flag(Phone.game(), "canInput")) {
            Phone.action(Canvas.FIRE);
        }
        assertTrue(Phone.showing(Phone.game()));
        // Misses never change the score.
        assertEquals(score, Phone.game().getScore());
        // the game thread shows the menu first, then marks the game over
        Phone.await("the main menu, the game over", () -> Phone.showing(Phone.menu()) && Phone.game().isGameOver());
        Phone.play();
        assertEquals(1, Phone.number(Phone.game(), "level"));
        assertEquals(0, Phone.game().getScore());
        // Under 1 s shows the new game's clock started again.
        assertTrue(Phone.number(Phone.game(), "elapsedTime") < 1000);
    }
}
