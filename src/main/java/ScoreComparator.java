/*
 * Sorts record-store records by score, highest first: each byte array is read as a UTF name
 * followed by an int score, and only the two scores decide the order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

public final class ScoreComparator implements RecordComparator {

    // Records hold a name followed by a score; higher scores sort first.
    public final int compare(byte[] rec1, byte[] rec2) {
        try {
            int score1 = 0;
            int score2 = 0;

            ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
            DataInputStream dis1 = new DataInputStream(bais1);
            // The name is read only to move the stream past it to the score.
            dis1.readUTF();
            score1 = dis1.readInt();

            ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
            DataInputStream dis2 = new DataInputStream(bais2);
            dis2.readUTF();
            score2 = dis2.readInt();

            // Example: scores 5 and 9 give FOLLOWS, so the record scoring 9 comes first.
            if (score2 > score1) {
                return RecordComparator.FOLLOWS;
            } else if (score2 < score1) {
                return RecordComparator.PRECEDES;
            } else {
                return RecordComparator.EQUIVALENT;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A record too short or malformed to parse counts as tied.
            return RecordComparator.EQUIVALENT;
        }
    }
}
