/*
 * Covers the rowing event in two ways. The first test runs a whole race, polling the scene: once
 * the slider level reaches 5 it boosts with STAR then FIRE, it strokes whenever the slider is in
 * the sign's zone, and it declines each prompt, then checks the result, the rivals' progress and
 * the ranks. The second test calls handleInput directly on a canvas whose loop is stopped, placing
 * sliderX by hand.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rowing: a race stroked in the sign's zone, with item 5's boost, to the result; then the stroke rule. */
public class RowingTest {

    static final int RACING = 1, RESULT = 4, PROMPT = 9;

    /**
     * Positions are fixed point with 8 fraction bits: 11008 is 43 << 8, and the right edge is the
     * sign background's width shifted the same way.
     */
    private static boolean inZone(RowingScene boat, int x) {
        return x >= boat.sliderStartX + 11008 && x <= boat.sliderStartX + (boat.signBackground.getWidth() << 8);
    }

    @Test
    public void aRaceRunsToTheResultScreen() throws Exception {
        RowingScene boat = (RowingScene) Emulator.toEvent(5, false);
        SportsCanvas canvas = Emulator.canvas;
        canvas.medalSlots = new int[][] {{5, 1}, {11, 1}, {10, 1}};
        Emulator.waitFor("the lamps count down", () -> boat.countdownActive, 30000);
        Emulator.waitFor("the start", () -> boat.raceStarted, 10000);
        // Rival progress is copied at the start so the end can show the other boats moved by
        // themselves.
        int[] rivals = boat.laneProgress.clone();

        boolean boosted = false;
        int best = 0;
        int declined = 0;
        long end = System.currentTimeMillis() + 300000;
        while (canvas.rankChanged) {
            assertTrue("the race ends", System.currentTimeMillis() < end);
            int state = Emulator.num(boat, "state");
            // The boost is tried only once, at level 5, and only while the scene's private
            // awaitingInput flag is true.
            if (state == RACING && boat.sliderLevel == 5 && !boosted && (Boolean) Emulator.get(boat, "awaitingInput")) {
                Emulator.press(Emulator.STAR);
                Emulator.press(Emulator.FIRE);
                Emulator.waitFor("item 5 boosts the boat half as fast again", () -> boat.boosting
                        && boat.laneSpeed[1] == boat.boostSpeed && boat.boostSpeed == boat.maxSpeed * 15 / 10, 10000);
                boosted = true;
            } else if (state == RACING && boat.showSign && inZone(boat, boat.sliderX)) {
                // The slider position is noted and fire held until it changes, since a stroke
                // sends the slider back to its start.
                int x = boat.sliderX;
                canvas.keyPressed(Emulator.FIRE);
                Emulator.waitFor("the stroke", () -> boat.sliderX != x, 2000);
                canvas.keyReleased(Emulator.FIRE);
                best = Math.max(best, boat.sliderLevel);
            } else if (state == PROMPT) {
                Emulator.press(Emulator.RIGHT_SOFT);
                declined++;
            } else {
                Thread.sleep(1);
            }
        }
        assertEquals("the result screen", RESULT, Emulator.num(boat, "state"));
        assertTrue(boosted);
        assertEquals("the gamble of item 10 is offered at the finish", 1, declined);
        // The best level seen must reach 5, the cap on the level.
        assertEquals(5, best);
        assertTrue("the other boats rowed by themselves", boat.laneProgress[0] > rivals[0] && boat.laneProgress[2] > rivals[2]);
        for (int lane = 0; lane < 3; lane++) {
            assertTrue("every boat is through", boat.laneRank[lane] > 0);
        }
        Emulator.assertRanked(5, boat.laneRank, false);
    }

    @Test
    public void aStrokeInTheZoneRaisesTheLevelUpToFiveAndOutsideLowersIt() throws Exception {
        SportsCanvas canvas = RecordsTest.reopen();
        canvas.keyCode = Emulator.FIRE;
        RowingScene boat = new RowingScene(canvas);
        boat.signBackground = javax.microedition.lcdui.Image.createImage("/rowing/signbg.png");
        boat.raceStarted = true;
        int zone = boat.sliderStartX + 11008;
        // Six strokes on the zone's left edge raise the level 1, 2, 3, 4, 5 and then hold it at 5,
        // each time resetting sliderX.
        for (int stroke = 1; stroke <= 6; stroke++) {
            boat.sliderX = zone;
            boat.handleInput();
            assertEquals(Math.min(stroke, 5), boat.sliderLevel);
            assertEquals("the slider starts again", boat.sliderStartX, boat.sliderX);
        }
        // One pixel (256) before the zone lowers the level from 5 to 4.
        boat.sliderX = zone - 256;
        boat.handleInput();
        assertEquals(4, boat.sliderLevel);
        boat.sliderLevel = 0;
        // One pixel past the zone's right edge, starting from level 0, leaves it at 0.
        boat.sliderX = boat.sliderStartX + (boat.signBackground.getWidth() << 8) + 256;
        boat.handleInput();
        assertEquals(0, boat.sliderLevel);
    }
}
