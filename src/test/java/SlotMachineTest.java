/*
 * Checks the slot machine in two ways. The first test goes through Competition, spins, waits until
 * LeftCount reaches 0, and checks that each result is one of event 0's symbols (row 0 of
 * levelMEDAL), copied into medalSlots with count 1. The other tests build a MenuScreen and call
 * its private methods through Emulator.call after setting fields by reflection. In gameLastTime,
 * -2 marks a reel still turning and 0 a stopped one; "end" is the reel being stopped next, and
 * stopSeed is set to 1 before each stopReels call.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The slot machine, entered from Competition: fire spins, the reels stop one after the other on
 * that event's symbols, the symbols become the item slots, and the next fire starts the event.
 */
public class SlotMachineTest {

    @Test
    public void competitionSpinsTheSlotMachineAndStartsTheChosenEvent() throws Exception {
        MenuScreen menu = Emulator.toMainMenu(true);
        SportsCanvas canvas = Emulator.canvas;
        Emulator.choose(menu, MenuEntriesTest.COMPETITION);
        Emulator.press(Emulator.FIRE);
        // The first fire on the map opens the machine (state 2) for hurdles.
        assertEquals(2, Emulator.num(menu, "state"));
        assertEquals(SportsCanvas.HURDLE_SCENE, Emulator.num(menu, "nLevel"));

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the three reels stop", () -> Emulator.num(menu, "LeftCount") == 0, 30000);
        byte[] symbols = ((byte[][]) Emulator.get(menu, "levelMEDAL"))[0];
        List<Integer> row = new ArrayList<>();
        for (byte symbol : symbols) {
            row.add((int) symbol);
        }
        int[] results = (int[]) Emulator.get(menu, "checkResult");
        for (int i = 0; i < 3; i++) {
            // The message lists all three results, so a failure shows which one was off.
            assertTrue(Arrays.toString(results), row.contains(results[i]));
            assertEquals(results[i], canvas.medalSlots[i][0]);
            assertEquals(1, canvas.medalSlots[i][1]);
        }

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the event starts", () -> canvas.sceneId == SportsCanvas.HURDLE_SCENE, 2000);
        assertTrue(Emulator.scene() instanceof HurdleScene);
    }

    /** A machine for event 0 (symbols 0, 1, 2, 5, 10, 11) whose reels settle on their last step. */
    private static MenuScreen stoppingMachine(int random) throws Exception {
        MenuScreen machine = new MenuScreen(Emulator.start());
        // Event 0, reel 0 stops first, the draw comes from the caller, and all three reels are
        // marked as turning.
        Emulator.call(machine, "buildReels", (byte) 0);
        Emulator.set(machine, "end", (short) 0);
        Emulator.set(machine, "stopSeed", 1);
        Emulator.set(machine, "myRandom", random);
        Emulator.set(machine, "gameLastTime", new int[] {-2, -2, -2});
        return machine;
    }

    /** Puts symbol on reel's row in the stop band, at y. */
    private static void showInBand(MenuScreen machine, int reel, int symbol, int y) throws Exception {
        short[][][] reels = (short[][][]) Emulator.get(machine, "myReel");
        // Rows are spaced 46 px apart as buildReels spaces them, with row 0 at y; only row 0's
        // symbol is replaced.
        for (int row = 0; row < reels[reel].length; row++) {
            reels[reel][row][1] = (short) (y - 46 * row);
        }
        reels[reel][0][0] = (short) symbol;
    }

    @Test
    public void reelsHoldTheEventsSymbolsStackedFromTheStopLine() throws Exception {
        MenuScreen machine = new MenuScreen(Emulator.start());
        // Event 4 gives each reel symbols 4, 10 and 11 twice, with row 0 at y 178 and each next
        // row 46 px higher.
        Emulator.call(machine, "buildReels", (byte) 4);
        short[][][] reels = (short[][][]) Emulator.get(machine, "myReel");
        assertEquals(3, reels.length);
        for (short[][] reel : reels) {
            assertEquals("a three-symbol row is repeated twice", 6, reel.length);
            int[] seen = new int[12];
            for (int row = 0; row < reel.length; row++) {
                assertEquals(178 - 46 * row, reel[row][1]);
                seen[reel[row][0]]++;
            }
            assertEquals(2, seen[4]);
            assertEquals(2, seen[10]);
            assertEquals(2, seen[11]);
        }
    }

    @Test
    public void aReelStopsOnlyOnASymbolThatPassesTheFilterAndOnTheStep() throws Exception {
        MenuScreen machine = stoppingMachine(50);
        // y 132 is where a reel stops.
        showInBand(machine, 0, 11, 132);
        Emulator.call(machine, "stopReels");
        assertEquals("a draw above 20 passes over symbol 11", -1, ((int[]) Emulator.get(machine, "checkResult"))[0]);

        machine = stoppingMachine(50);
        // Any value other than -2 counts as a stopped reel, so reel 0 is set running again by the
        // crawl rather than left as it was.
        Emulator.set(machine, "gameLastTime", new int[] {12, 15, 18});
        // y 140 is 8 px past the stop line at 132.
        showInBand(machine, 0, 5, 140);
        Emulator.call(machine, "stopReels");
        assertEquals("8 px off the step the reel is pulled back to 10 px and crawls", -2,
                ((int[]) Emulator.get(machine, "gameLastTime"))[0]);
        assertEquals(-1, ((int[]) Emulator.get(machine, "checkResult"))[0]);

        // Right on the stop line, symbol 5 stops the reel: its result is 5, its mark becomes 0 and
        // end moves on to reel 1.
        showInBand(machine, 0, 5, 132);
        Emulator.set(machine, "stopSeed", 1);
        Emulator.call(machine, "stopReels");
        assertEquals(5, ((int[]) Emulator.get(machine, "checkResult"))[0]);
        assertEquals(0, ((int[]) Emulator.get(machine, "gameLastTime"))[0]);
        assertEquals(1, Emulator.num(machine, "end"));
    }

    @Test
    public void aLowDrawSeeksSymbol11UnlessTheFirstTwoReelsShowIt() throws Exception {
        // A draw of 10 is not above 20, so symbol 5 is passed over and only symbol 11 stops the
        // reel.
        MenuScreen machine = stoppingMachine(10);
        showInBand(machine, 0, 5, 132);
        Emulator.call(machine, "stopReels");
        assertEquals(-1, ((int[]) Emulator.get(machine, "checkResult"))[0]);
        showInBand(machine, 0, 11, 132);
        Emulator.set(machine, "stopSeed", 1);
        Emulator.call(machine, "stopReels");
        assertEquals(11, ((int[]) Emulator.get(machine, "checkResult"))[0]);

        machine = stoppingMachine(10);
        // Reels 0 and 1 already show 11, so reel 2 passes over 11 and stops on symbol 2.
        Emulator.set(machine, "end", (short) 2);
        Emulator.set(machine, "checkResult", new int[] {11, 11, -1});
        showInBand(machine, 2, 11, 132);
        Emulator.call(machine, "stopReels");
        assertEquals(-1, ((int[]) Emulator.get(machine, "checkResult"))[2]);
        showInBand(machine, 2, 2, 132);
        Emulator.set(machine, "stopSeed", 1);
        Emulator.call(machine, "stopReels");
        assertEquals(2, ((int[]) Emulator.get(machine, "checkResult"))[2]);
    }

    @Test
    public void theSpinIsCompleteOnlyWhenEveryReelHasStopped() throws Exception {
        MenuScreen machine = new MenuScreen(Emulator.start());
        // A single reel still marked -2 makes allcheck false.
        Emulator.set(machine, "gameLastTime", new int[] {0, 0, -2});
        assertEquals(false, Emulator.call(machine, "allcheck"));
        Emulator.set(machine, "gameLastTime", new int[] {0, 0, 0});
        assertEquals(true, Emulator.call(machine, "allcheck"));
    }
}
