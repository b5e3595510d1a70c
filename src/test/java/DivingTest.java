/*
 * Plays a five-dive event, then tests pressButton's row rules on scenes built by hand. On each
 * pass the event loop reads state and currentCell: while a row is active it presses the key for
 * the first cell not yet hit, using item 6 once the diver is underwater; it takes item 4 at the
 * first prompt, declines later prompts and skips replays with fire. The row tests fill bubbles
 * with cells of hit flag, direction code and a third value, and call pressButton directly so no
 * frame loop runs.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A diving event of five dives, played by matching the arrow cells, with item 6 slowing a fall,
 * item 4 taken to dive again, the replays skipped and the result recorded; then the row rules.
 */
public class DivingTest {

    static final int PLAYING = 1, REPLAY = 3, RESULT = 4, PROMPT = 5;
    /** Keys for the direction codes of the cells: right, left, up, down. */
    static final int[] KEYS = {Emulator.RIGHT, Emulator.LEFT, Emulator.UP, Emulator.DOWN};

    @Test
    public void fiveDivesRunToTheResultScreen() throws Exception {
        DivingScene pool = (DivingScene) Emulator.toEvent(3, false);
        SportsCanvas canvas = Emulator.canvas;
        // Slot 0 holds item 6, slot 1 item 4 and slot 2 item 10.
        canvas.medalSlots = new int[][] {{6, 1}, {4, 1}, {10, 1}};
        Emulator.waitFor("the first dive", () -> Emulator.num(pool, "state") == PLAYING, 20000);
        // Waits until the last stars entry reads -1 so nothing left standing from before counts.
        Emulator.waitFor("no stars left standing from before", () -> ((int[][]) Emulator.get(pool, "stars"))[19][0] == -1, 1000);

        boolean slowed = false;
        boolean retried = false;
        int declined = 0;
        long end = System.currentTimeMillis() + 300000;
        while (canvas.rankChanged) {
            assertTrue("the event ends", System.currentTimeMillis() < end);
            int state = Emulator.num(pool, "state");
            int row = Emulator.num(pool, "currentCell");
            // Gravity is read before the item: afterwards it must be at most a fifth plus 256, so
            // 1280 may become at most 512.
            if (state == PLAYING && row >= 0 && !slowed && (Boolean) Emulator.get(pool, "underwater")) {
                int gravity = Emulator.num(pool, "gravity");
                Emulator.press(Emulator.STAR);
                Emulator.press(Emulator.FIRE);
                Emulator.waitFor("item 6 slows the fall", () -> (Boolean) Emulator.get(pool, "awardActive"), 5000);
                assertTrue(Emulator.num(pool, "gravity") <= gravity / 5 + 256);
                slowed = true;
            } else if (state == PLAYING && row >= 0) {
                short[][] cells = ((short[][][]) Emulator.get(pool, "bubbles"))[row];
                for (short[] cell : cells) {
                    // cell[0] is 0 until the cell is hit, so the first 0 is the next cell due;
                    // cell[1] indexes KEYS.
                    if (cell[0] == 0) {
                        Emulator.press(KEYS[cell[1]]);
                        break;
                    }
                }
            } else if (state == PROMPT && !retried) {
                // The dive is kept to show item 4 repeats the same one with its score set back to
                // 0.
                int dive = Emulator.num(pool, "diverIndex");
                Emulator.press(Emulator.LEFT_SOFT);
                Emulator.waitFor("the dive starts again", () -> Emulator.num(pool, "state") == PLAYING, 10000);
                assertEquals(dive, Emulator.num(pool, "diverIndex"));
                assertEquals(0, ((int[]) Emulator.get(pool, "scores"))[dive]);
                retried = true;
            } else if (state == PROMPT) {
                Emulator.press(Emulator.RIGHT_SOFT);
                declined++;
            } else if (state == REPLAY) {
                Emulator.press(Emulator.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals("the result screen", RESULT, Emulator.num(pool, "state"));
        assertTrue(slowed && retried);
        assertEquals("the gamble of item 10 is offered after five dives", 1, declined);
        // diverIndex counts finished dives, 5 at the end.
        assertEquals(5, Emulator.num(pool, "diverIndex"));
        int[] scores = (int[]) Emulator.get(pool, "scores");
        int sum = 0;
        for (int score : scores) {
            assertTrue(score > 0);
            sum += score;
        }
        int[] sides = (int[]) Emulator.get(pool, "sideScores");
        // Side 1 is the player's, the sum of the five dive scores.
        assertEquals(sum, sides[1]);
        // Row 1 of the rankings must put the highest sideScores first.
        Emulator.assertRanked(1, sides, true);
    }

    /** A scene on a stopped canvas, its first row made of the given direction codes. */
    private static DivingScene rows(int... first) throws Exception {
        // The canvas is reopened and keyCode preset to fire before the scene is built on it.
        SportsCanvas canvas = RecordsTest.reopen();
        canvas.keyCode = Emulator.FIRE;
        DivingScene pool = new DivingScene(canvas);
        short[][][] bubbles = new short[2][][];
        bubbles[0] = new short[first.length][];
        for (int i = 0; i < first.length; i++) {
            // Each first-row cell starts unhit with its direction code; the second row gives
            // currentCell a row to move on to.
            bubbles[0][i] = new short[] {0, (short) first[i], 208};
        }
        bubbles[1] = new short[][] {{0, 0, 300}};
        Emulator.set(pool, "bubbles", bubbles);
        // currentCell is a byte field, so the value is passed as a Byte for the reflective set.
        Emulator.set(pool, "currentCell", (byte) 0);
        return pool;
    }

    private static short[][] row(DivingScene pool) throws Exception {
        return ((short[][][]) Emulator.get(pool, "bubbles"))[0];
    }

    @Test
    public void theRightKeyClearsAOneCellRowAndScores() throws Exception {
        DivingScene pool = rows(2);
        // Key 2 matches the only cell: it is marked 1, currentCell moves to the next row and the
        // dive earns 6.
        Emulator.call(pool, "pressButton", (short) 2);
        assertEquals(1, row(pool)[0][0]);
        assertEquals(1, Emulator.num(pool, "currentCell"));
        assertEquals(6, ((int[]) Emulator.get(pool, "scores"))[0]);
    }

    @Test
    public void aWrongKeyOnAOneCellRowMissesAndFreezesInput() throws Exception {
        DivingScene pool = rows(2);
        // Key 3 against code 2: the cell stays 0, the row stays current, paused is set and nothing
        // is scored.
        Emulator.call(pool, "pressButton", (short) 3);
        assertEquals(0, row(pool)[0][0]);
        assertEquals(0, Emulator.num(pool, "currentCell"));
        assertTrue((Boolean) Emulator.get(pool, "paused"));
        assertEquals(0, ((int[]) Emulator.get(pool, "scores"))[0]);
    }

    @Test
    public void aWrongKeyOnAMultiCellRowResetsItsHitsAndTheRowIsDoneLeftToRight() throws Exception {
        DivingScene pool = rows(0, 1, 2);
        // Hitting cell 0 then pressing a wrong key clears that hit too, and unlike the one-cell
        // row input stays unpaused.
        Emulator.call(pool, "pressButton", (short) 0);
        Emulator.call(pool, "pressButton", (short) 3);
        assertArrayEquals(new short[] {0, 0, 0}, new short[] {row(pool)[0][0], row(pool)[1][0], row(pool)[2][0]});
        assertFalse((Boolean) Emulator.get(pool, "paused"));
        // Codes 0, 1 and 2 in order finish the row; the three-cell row pays 5 + 3 = 8 against the
        // one-cell row's 6.
        for (short key = 0; key < 3; key++) {
            Emulator.call(pool, "pressButton", key);
        }
        assertEquals(1, Emulator.num(pool, "currentCell"));
        assertEquals(5 + 3, ((int[]) Emulator.get(pool, "scores"))[0]);
    }
}
