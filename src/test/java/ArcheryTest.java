/*
 * Plays a whole archery event through the headless emulator, then checks isqrt against Math.sqrt
 * and computeScore against the ring radii. On each pass the event loop reads the running
 * ArcheryGame's fields and answers with at most one action: fire at a dotTimer of 20, item 8 once
 * in the first round, a shot whenever a target is just past the aim, item 4 at the first prompt
 * and a decline at any later one. Positions are held shifted left by 8 bits, so 120 << 8 is 120
 * whole units.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Archery: six rounds shot at the passing targets, item 8 locking a round onto the centre and
 * item 4 shooting a round again, to the result screen; then the scoring rule.
 */
public class ArcheryTest {

    static final int PLAYING = 1, PROMPT = 2, RESULT = 4;

    @Test
    public void sixRoundsRunToTheResultScreen() throws Exception {
        ArcheryGame range = (ArcheryGame) Emulator.toEvent(1, false);
        SportsCanvas canvas = Emulator.canvas;
        // Slot 0 holds item 8, slot 1 item 4 and slot 2 item 10; '*' followed straight by fire
        // uses slot 0.
        canvas.medalSlots = new int[][] {{8, 1}, {4, 1}, {10, 1}};
        Emulator.waitFor("the event is loaded", () -> Emulator.num(range, "state") == PLAYING, 20000);

        boolean locked = false;
        boolean retried = false;
        int shots = 0;
        int declined = 0;
        long end = System.currentTimeMillis() + 400000;
        // The loop ends once canvas.rankChanged drops, which Emulator.assertRanked waits for as
        // the result being recorded; the deadline turns a stuck event into a failure.
        while (canvas.rankChanged) {
            assertTrue("the event ends", System.currentTimeMillis() < end);
            int state = Emulator.num(range, "state");
            int board = Emulator.num(range, "dotTimer");
            // A target is only shot at while dotTimer and archerState both read -1 and the targets
            // are scrolling.
            boolean live = board == -1 && Emulator.num(range, "archerState") == -1 && range.scrollActive;
            if (state == PLAYING && board == 20) {
                Emulator.press(Emulator.FIRE);
            } else if (state == PLAYING && live && !locked && range.arrowCount == 1 && range.readyToShoot) {
                Emulator.press(Emulator.STAR);
                Emulator.press(Emulator.FIRE);
                Emulator.waitFor("item 8 locks the shots", () -> range.targetLocked, 10000);
                locked = true;
            } else if (state == PLAYING && live && range.spawnTarget
                    && range.targetIndex < 6 && range.targets[range.targetIndex][0] - range.aimTargetX >= 0
                    && range.targets[range.targetIndex][0] - range.aimTargetX < 12 << 8) {
                // The shot goes when the current target's x is from 0 up to just under 12 << 8
                // (3072) past aimTargetX; centred is read before the key so it records the lock
                // the shot was taken under.
                boolean centred = range.targetLocked;
                // The key is held directly rather than through Emulator.press, until spawnTarget
                // clears, so the shot registers however long it takes, up to 2 s.
                canvas.keyPressed(Emulator.FIRE);
                Emulator.waitFor("the shot", () -> !range.spawnTarget, 2000);
                canvas.keyReleased(Emulator.FIRE);
                shots++;
                if (centred) {
                    assertEquals("a locked shot hits the centre", 10, range.lastScore);
                }
            } else if (state == PROMPT && !retried) {
                // The round is kept to show that item 4 replays it rather than moving on.
                int round = range.arrowCount;
                Emulator.press(Emulator.LEFT_SOFT);
                Emulator.waitFor("the round again", () -> range.awardActive, 10000);
                assertEquals(round, range.arrowCount);
                retried = true;
            } else if (state == PROMPT) {
                Emulator.press(Emulator.RIGHT_SOFT);
                declined++;
            } else {
                Thread.sleep(2);
            }
        }
        assertEquals("the result screen", RESULT, Emulator.num(range, "state"));
        assertTrue(locked && retried);
        assertEquals("the gamble of item 10 is offered after six rounds", 1, declined);
        // Six rounds plus the one replayed by item 4 make seven, at six targets each: at most 42.
        assertTrue("one shot per target, at most six a round", shots <= 7 * 6);
        assertEquals(6, range.arrowCount);
        int sum = 0;
        for (int score : range.arrowScores) {
            sum += score;
        }
        assertTrue(sum > 0);
        // Row 3 of the rankings must put the highest shotAngles first.
        Emulator.assertRanked(3, range.shotAngles, true);
    }

    @Test
    public void isqrtIsTheWholeSquareRoot() {
        // Perfect squares sit beside their neighbours, as 168, 169, 170, so an off-by-one at a
        // root shows; 26214400 is 5120 squared.
        int[] numbers = {0, 1, 4, 8, 9, 10, 49, 50, 99, 100, 121, 144, 168, 169, 170, 2025, 9801, 9999, 10000,
            123456, 998001, 999999, 26214400};
        for (int n : numbers) {
            int root = (int) Math.floor(Math.sqrt(n));
            assertEquals("isqrt(" + n + ")", root, ArcheryGame.isqrt(n));
        }
    }

    @Test
    public void eachRingScoresTenDownToZeroByTheDistanceToTheCentre() throws Exception {
        // The game is built on the shared canvas but never becomes current, so computeScore runs
        // only on fields the test sets.
        ArcheryGame range = new ArcheryGame(Emulator.start());
        range.targetIndex = 0;
        range.targets[0][0] = 120 << 8;
        int[] radii = range.scoreRadii;
        for (int ring = 0; ring < radii.length; ring++) {
            // One fixed-point unit inside a ring's radius scores 10 - ring; a distance exactly
            // equal to the radius, taken on the left side, falls to the next ring, 9 - ring, or 0
            // past the last. For ring 0 that is 10, then 9.
            range.arrowX = (120 << 8) + (radii[ring] << 8) - 1;
            assertEquals("just inside ring " + ring, 10 - ring, Emulator.call(range, "computeScore"));
            range.arrowX = (120 << 8) - (radii[ring] << 8);
            assertEquals("on ring " + ring, ring + 1 < radii.length ? 9 - ring : 0, Emulator.call(range, "computeScore"));
        }
    }
}
