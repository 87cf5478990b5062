/*
 * Checks the ranking rules and the name entry by calling game methods directly, without playing
 * levels. The tests have no fixed order, so each one reseeds the store before it reads it.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordComparator;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the ranking and the name entry. */
public class RulesTest {

    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    /** A name typed on the name entry after a game of the given score, saved with #. */
    private static void enterName(int score, String keys) {
        // Setting the score and opening the name entry directly skips a whole game.
        Phone.game().setScore(score);
        Phone.midlet.showNameEntry();
        for (char c : keys.toCharArray()) {
            if (c == '.') {
                // A pause longer than the multi-tap window makes the next press of the same key
                // start a new letter instead of cycling.
                Phone.pause(2500);
            } else {
                Phone.key(c);
            }
        }
        Phone.key(Canvas.KEY_POUND);
        Phone.await("the ranking", () -> Phone.flag(Phone.menu(), "rankingShown"));
    }

    @Test
    public void scoreComparatorPutsTheHigherScoreFirst() throws Exception {
        ScoreComparator comparator = new ScoreComparator();
        byte[] high = Phone.record("ANA", 50);
        byte[] low = Phone.record("LUIS", 20);
        assertEquals(RecordComparator.PRECEDES, comparator.compare(high, low));
        assertEquals(RecordComparator.FOLLOWS, comparator.compare(low, high));
        // Equal scores compare as equivalent whatever the names are.
        assertEquals(RecordComparator.EQUIVALENT, comparator.compare(low, Phone.record("MARTA", 20)));
    }

    @Test
    public void lowestRankedScoreIsTheLowestOfFiveAndZeroWhileFewer() throws Exception {
        Phone.saveRecords(40, 10, 30, 20);
        Phone.game().loadLowestRankedScore();
        // With four records the table isn't full, so the lowest ranked score is 0 and any score
        // qualifies.
        assertEquals(0, Phone.number(Phone.game(), "lowestRankedScore"));
        Phone.saveRecords(40, 20, 30, 15, 50);
        Phone.game().loadLowestRankedScore();
        // With five records it is their minimum, 15, wherever that record sits in the store.
        assertEquals(15, Phone.number(Phone.game(), "lowestRankedScore"));
    }

    @Test
    public void savedTableKeepsTheFiveBestAndTakesAnyScoreWhileFewer() throws Exception {
        Phone.saveRecords(50, 40, 30, 20, 10);
        enterName(45, "2");
        // 45 goes in between 50 and 40, and the sixth score, 10, drops out; the table is written
        // back highest first.
        assertEquals(Arrays.asList("P0=50", "A=45", "P1=40", "P2=30", "P3=20"), Phone.savedRecords());
        Phone.saveRecords(50, 40);
        enterName(5, "3");
        // With two records saved, even 5 is kept; the test expects it first in record id order.
        assertEquals(Arrays.asList("D=5", "P0=50", "P1=40"), Phone.savedRecords());
    }

    @Test
    public void multiTapCyclesLettersWithinASecondAndStarDeletes() throws Exception {
        // Empty store, so the score of 10 is kept whatever it is.
        Phone.saveRecords();
        // 7777 S, 2 A, 1 space, 22 B deleted by *, 3 D, a pause, 3 a new D, 99999 W after Z
        enterName(10, "77772122*3.399999");
        assertEquals(Arrays.asList("SA DDW=10"), Phone.savedRecords());
    }
}
