/*
 * Tests share one canvas, built by reopen() on the running MIDlet's store with its loop stopped,
 * so only the tests call recordResults. sceneId selects the event's row and the boolean selects
 * the order. The expected arrays show that ranking lists lanes from best to worst and that a
 * lane's medal value is 5 minus its place.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** recordResults' rules, and the records read back when the game opens the store again. */
public class RecordsTest {

    private static SportsCanvas results;

    /** A second canvas on the running MIDlet's store, as a restart makes it; its loop is stopped. */
    static SportsCanvas reopen() throws Exception {
        // start() makes sure a MIDlet is running, whose store the new canvas opens.
        Emulator.start();
        SportsCanvas canvas = new SportsCanvas((SportsMIDlet) MIDletBridge.getCurrentMIDlet());
        Emulator.set(canvas, "running", false);
        Thread.sleep(200);
        return canvas;
    }

    @BeforeClass
    public static void openStore() throws Exception {
        results = reopen();
    }

    private static byte[] ranking(int event) throws Exception {
        return ((byte[][]) Emulator.get(results, "rankings"))[event];
    }

    private static boolean newRecord() throws Exception {
        return (Boolean) Emulator.get(results, "newRecord");
    }

    @Test
    public void lowestWinsWhenNotAscendingAndANewBestIsKept() throws Exception {
        results.sceneId = SportsCanvas.HURDLE_SCENE;
        // With lowest winning, 1000 (lane 1) comes first, then 2000 (lane 3), 3000 (lane 0) and
        // 4000 (lane 2); lane 1 gets medal 4 and lane 2 gets 1.
        results.recordResults(new int[] {3000, 1000, 4000, 2000}, false);
        assertArrayEquals(new byte[] {1, 3, 0, 2}, ranking(0));
        assertArrayEquals(new byte[] {2, 4, 1, 3}, results.medals[0]);
        assertEquals(1000, results.bestTimes[0]);
        assertTrue(newRecord());

        results.recordResults(new int[] {3000, 1000, 4000, 2000}, false);
        assertFalse("a tie is no new record", newRecord());
    }

    @Test
    public void highestWinsWhenAscendingAndMedalsGoToTheEventsRow() throws Exception {
        results.sceneId = SportsCanvas.JUMP_SCENE;
        // The stored jumping best is read first, because the store keeps results across tests and
        // runs; the test relies on it being at least 40.
        int best = results.bestTimes[4];
        results.recordResults(new int[] {10, 40, 30, 20}, true);
        // Highest first: 40 (lane 1), 30 (lane 2), 20 (lane 3), 10 (lane 0), so the medals are {1,
        // 4, 3, 2}; ranking and bestTimes use index 4 while medals use row 5.
        assertArrayEquals(new byte[] {1, 2, 3, 0}, ranking(4));
        assertArrayEquals("jumping's medals stand in row 5", new byte[] {1, 4, 3, 2}, results.medals[5]);
        assertEquals(best, results.bestTimes[4]);
        assertFalse(newRecord());

        // best + 1 in lane 1 beats the stored best by one and becomes the new best.
        results.recordResults(new int[] {10, best + 1, 30, 20}, true);
        assertEquals(best + 1, results.bestTimes[4]);
        assertTrue(newRecord());
    }

    @Test
    public void recordsWrittenByAResultAreThereWhenTheStoreIsOpenedAgain() throws Exception {
        results.sceneId = SportsCanvas.ROWING_SCENE;
        results.recordResults(new int[] {900, 700, 800, 600}, false);
        // A second canvas reads the store afresh, so equal arrays show that the result was written
        // and read back.
        SportsCanvas restarted = reopen();
        assertArrayEquals(results.bestTimes, restarted.bestTimes);
        assertArrayEquals(results.medals, restarted.medals);
        assertArrayEquals((byte[][]) Emulator.get(results, "rankings"), (byte[][]) Emulator.get(restarted, "rankings"));
        assertArrayEquals((int[][]) Emulator.get(results, "bestScores"), (int[][]) Emulator.get(restarted, "bestScores"));
        // Rowing's best sits at index 5, and 600 is the lowest of the four times.
        assertEquals(600, restarted.bestTimes[5]);
    }
}
