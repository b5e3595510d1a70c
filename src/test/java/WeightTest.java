import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Weightlifting: three weights lifted to the result with items 7 and 9. */
public class WeightTest {

    static final int PLAYING = 1, TIP = 2, OUTCOME = 3, RESULT = 4, PROMPT = 9;

    static WeightScreen lift;

    private static int num(String field) throws Exception {
        return Emulator.num(lift, field);
    }

    /** A press as quick as a player's thumb: fire is seen on the next frame. */
    private static void tap(int key) throws Exception {
        Emulator.canvas.keyPressed(key);
        Thread.sleep(70);
        Emulator.canvas.keyReleased(key);
    }

    /** Uses the item in slot from the item bar and waits until the curtain has played. */
    private static void use(int slot) throws Exception {
        Emulator.press(Emulator.STAR);
        for (int i = 0; i < slot; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the curtain has played", () -> !Emulator.canvas.animating && num("state") == PLAYING, 10000);
    }

    /**
     * Plays until the result screen: fire when the cursor is at the line, the arrows of the
     * targets, fire to hold the bar unless hold is false; tips and outcomes are paged with fire.
     * With items, item 7 (slot 0) is used in the first stage one and item 9 (slot 1) in the first
     * stage two. Returns how many prompts were declined.
     */
    static int play(boolean hold, boolean items) throws Exception {
        int declined = 0;
        // With items false both flags start true, so the item branches never run.
        boolean lineLowered = !items;
        boolean targetsSlowed = !items;
        long end = System.currentTimeMillis() + 400000;
        // Runs while rankChanged stays true; the state is checked against RESULT once it drops.
        while (Emulator.canvas.rankChanged) {
            assertTrue("the event ends", System.currentTimeMillis() < end);
            int state = num("state");
            int phase = num("roundPhase");
            if (state == PLAYING && phase == 1 && !lineLowered) {
                use(0);
                // liftHeight has eight fraction bits: 48 << 8 = 12288.
                Emulator.waitFor("item 7 lowers the line to 48 px", () -> num("liftHeight") == 48 << 8, 5000);
                lineLowered = true;
            } else if (state == PLAYING && phase == 2 && !targetsSlowed) {
                use(1);
                assertEquals("item 9 slows the targets", 2, num("scrollStep"));
                targetsSlowed = true;
            } else if (state == PLAYING && phase == 1) {
                // The pressPending check keeps one crossing from drawing a second tap before the
                // first is handled.
                if (num("liftPos") >= num("liftHeight") && !(Boolean) Emulator.get(lift, "pressPending")) {
                    tap(Emulator.FIRE);
                } else {
                    // The short sleep keeps the cursor from passing the line between polls.
                    Thread.sleep(2);
                }
            } else if (state == PLAYING && phase == 2) {
                short[][] targets = (short[][]) Emulator.get(lift, "targets");
                int next = num("targetHit");
                if (next < targets.length) {
                    // Column 1 of a target indexes the shared arrow key table.
                    Emulator.press(DivingTest.KEYS[targets[next][1]]);
                } else {
                    Thread.sleep(20);
                }
            } else if (state == PLAYING && phase == 3 && hold) {
                tap(Emulator.FIRE);
            } else if (state == TIP || state == OUTCOME) {
                Emulator.press(Emulator.FIRE);
            } else if (state == PROMPT) {
                Emulator.press(Emulator.RIGHT_SOFT);
                declined++;
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals("the result screen", RESULT, num("state"));
        return declined;
    }

    @Test
    public void threeWeightsAreLiftedToTheResultScreen() throws Exception {
        lift = (WeightScreen) Emulator.toEvent(2, false);
        Emulator.waitFor("the event is loaded", () -> num("state") == PLAYING, 20000);
        SportsCanvas canvas = Emulator.canvas;
        // Slot order matches use(0) for item 7 and use(1) for item 9; item 10 brings the prompt.
        canvas.medalSlots = new int[][] {{7, 1}, {9, 1}, {10, 1}};
        assertEquals("the gamble of item 10 is offered after three weights", 1, play(true, true));
        assertEquals(3, num("roundIndex"));
        assertTrue(num("failCount") < 3);
        for (String tip : new String[] {"firstRun", "secondRun", "thirdRun"}) {
            // A tip flag reads false once its tip has been shown.
            assertEquals(tip + " was shown", false, Emulator.get(lift, tip));
        }
        int[] bars = (int[]) Emulator.get(lift, "barValues");
        // 3 × 40 = 120.
        assertTrue("three weights score 40 and more each", bars[1] >= 3 * 40);
        Emulator.assertRanked(2, bars, true);
    }
}
