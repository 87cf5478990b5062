import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** FindIt started once in MicroEmulator without a window, played through its keys as a player does. */
final class Phone {
    /**
     * Each test class calls start, which replaces this MIDlet with a newly started one.
     */
    static FindIt midlet;

    /** Starts the MIDlet; returns once startApp is through the splash screens and shows the menu. */
    static FindIt start() {
        // With the system class loader, the MIDlet is the same FindIt class the tests see, so the
        // cast below works. The memory store begins empty on each run.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "FindIt"});
        midlet = (FindIt) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static GameScreen game() {
        return midlet.getGameScreen();
    }

    static MainMenuCanvas menu() {
        return midlet.getMenuScreen();
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    static int code(int gameAction) {
        return menu().getKeyCode(gameAction);
    }

    /** Presses the key of a game action and waits for the event queue to take it. */
    static void action(int gameAction) {
        key(code(gameAction));
        pause(150);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // Waits at most 15 s. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    /** Reads a screen's state; nothing is written this way. */
    static Object read(Object screen, String field) {
        try {
            // getDeclaredField finds only fields declared on the screen's own class, not inherited
            // ones.
            Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int number(Object screen, String field) {
        return ((Integer) read(screen, field)).intValue();
    }

    static boolean flag(Object screen, String field) {
        return ((Boolean) read(screen, field)).booleanValue();
    }

    static boolean showing(Canvas screen) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() == screen;
    }

    /** A key that leads back to the main menu: * from a screen of the menu or a level, # from a level. */
    static void toMenu(int keyCode) {
        key(keyCode);
        // The key is handled on the event thread, so this waits for both the display and the menu
        // flag to change.
        await("the main menu", () -> showing(menu()) && flag(menu(), "menuShown"));
    }

    /** Moves the menu cursor to an item with DOWN. */
    static void point(int item) {
        while (number(menu(), "menuIndex") != item) {
            action(Canvas.DOWN);
        }
    }

    static void choose(int item) {
        point(item);
        action(Canvas.FIRE);
    }

    /** Plays from the menu and waits until the level takes keys. */
    static void play() {
        choose(0);
        await("the level to start", () -> showing(game()) && flag(game(), "canInput") && flag(game(), "running"));
    }

    /** Holds an arrow until the game's tick has moved the cursor one step of 7 px. */
    static void step(int gameAction, String axis) {
        int before = number(game(), axis);
        int[] moved = new int[1];
        press(code(gameAction));
        // The value that ended the wait is kept. The tick can move the cursor again before the
        // release below, so the assertion checks that exactly one step of 7 px was taken.
        await("the cursor to move", () -> (moved[0] = number(game(), axis)) != before);
        release(code(gameAction));
        assertEquals("one tick's step", 7, Math.abs(moved[0] - before));
        // Lets the release be taken before the next press.
        pause(20);
    }

    static void moveTo(int x, int y) {
        // 60 tries is far more than the 13 steps the grid spans on an axis. The assertion below
        // catches a cursor that never arrives.
        for (int tries = 0; tries < 60 && number(game(), "cursorX") != x; tries++) {
            step(number(game(), "cursorX") < x ? Canvas.RIGHT : Canvas.LEFT, "cursorX");
        }
        for (int tries = 0; tries < 60 && number(game(), "cursorY") != y; tries++) {
            step(number(game(), "cursorY") < y ? Canvas.DOWN : Canvas.UP, "cursorY");
        }
        assertTrue("cursor at " + x + "," + y, number(game(), "cursorX") == x && number(game(), "cursorY") == y);
    }

    private static boolean inBox(int[] t, int i, int x, int y) {
        // A point hits when it is within 13 px on both axes. For example, 146,124 against 148,111
        // is off by 2 and 13, a hit. 132,110 is off by 16, a miss.
        return Math.abs(t[2 * i] - x) < 14 && Math.abs(t[2 * i + 1] - y) < 14;
    }

    /**
     * Moves the cursor to the nearest point of its grid (7 px steps from 132,110, inside 90..181 by
     * 33..166) that the game's hit box gives to difference i and to none listed before it; for
     * i = -1, to a point that hits no difference.
     */
    static void aim(int i) {
        int[] t = (int[]) read(game(), "targetPositions");
        int cx = number(game(), "cursorX");
        int cy = number(game(), "cursorY");
        int bestX = 0;
        int bestY = 0;
        int best = Integer.MAX_VALUE;
        // The grid covers 132 ± whole steps: 132 - 6*7 = 90 and 132 + 7*7 = 181. For y it covers
        // 110 - 11*7 = 33 and 110 + 8*7 = 166.
        for (int x = 90; x <= 181; x += 7) {
            for (int y = 33; y <= 166; y += 7) {
                boolean wanted = i < 0 || inBox(t, i, x, y);
                // For i = -1 all five boxes are excluded. Otherwise only the boxes listed before i
                // are excluded.
                for (int j = 0; j < (i < 0 ? 5 : i); j++) {
                    wanted &= !inBox(t, j, x, y);
                }
                // The cursor moves one axis at a time, so the cost of a move is the sum of both
                // axis distances.
                int distance = Math.abs(x - cx) + Math.abs(y - cy);
                // Because of the strict comparison, a tie keeps the point found first: the lowest
                // x, then the lowest y.
                if (wanted && distance < best) {
                    best = distance;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        assertTrue("a grid point for difference " + i, best < Integer.MAX_VALUE);
        moveTo(bestX, bestY);
    }

    static int[] foundMarks() {
        return (int[]) read(game(), "foundMarks");
    }

    static void find(int i) {
        aim(i);
        action(Canvas.FIRE);
        // Difference i's mark is the pair at 2i and 2i+1. Its x stays 0 until the difference is
        // found.
        await("difference " + i + " marked", () -> foundMarks()[2 * i] != 0);
    }

    /** Finds the differences of the current level still unmarked. */
    static void clearLevel() {
        for (int i = 0; i < 5; i++) {
            if (foundMarks()[2 * i] == 0) {
                find(i);
            }
        }
        await("the level-complete picture", () -> flag(game(), "levelComplete"));
    }

    /** Any key after the level-complete picture: the next level's intro, then the level. */
    static void nextLevel() {
        pause(300);
        key('5');
        await("the next level to start", () -> !flag(game(), "levelComplete") && flag(game(), "canInput")
                && flag(game(), "running"));
    }

    static byte[] record(String name, int score) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout of a record is a UTF name followed by an int score, the same layout savedRecords
        // reads.
        out.writeUTF(name);
        out.writeInt(score);
        return bytes.toByteArray();
    }

    /** Replaces record store findit with one record a score, named P0, P1, ... */
    static void saveRecords(int... scores) throws Exception {
        try {
            // The store is deleted so the new one gives the records ids from 1, the ids
            // savedRecords walks.
            RecordStore.deleteRecordStore("findit");
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        }
        RecordStore store = RecordStore.openRecordStore("findit", true);
        for (int i = 0; i < scores.length; i++) {
            byte[] data = record("P" + i, scores[i]);
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** The saved table, "name=score" a record, in record id order. */
    static List<String> savedRecords() throws Exception {
        List<String> rows = new ArrayList<>();
        // Opening with create set gives an empty list when nothing has been saved yet.
        RecordStore store = RecordStore.openRecordStore("findit", true);
        // The ids must have no gaps, since getRecord throws on an id that was deleted.
        for (int id = 1; id < store.getNextRecordID(); id++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            // trim drops spaces only at the ends of the name, so an inner space, as in SA DDW,
            // stays.
            rows.add(in.readUTF().trim() + "=" + in.readInt());
        }
        store.closeRecordStore();
        return rows;
    }
}
