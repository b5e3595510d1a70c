/*
 * Drives the jumping event and checks what it scores. The first test polls the scene's private
 * state, the jumper's pose and the angle and sign flags, pressing the key that fits each case
 * until canvas.rankChanged goes false, then checks its counters and the recorded scores. The other
 * two tests build a JumpScene on a reopened canvas through running(). They call handleInput twice
 * to show that a second press after a lock or a hit adds nothing.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jumping: three rounds run, with the angle locked at 45 degrees and the sign hit in flight, one
 * round jumped again with item 4, to the result screen; then the locked angle and sign.
 */
public class JumpTest {

    /**
     * Values of the scene's private "state" field, which Emulator.num reads by reflection.
     */
    static final int PLAYING = 1, TIP = 2, RESULT = 4, PROMPT = 9;

    @Test
    public void threeRoundsRunToTheResultScreen() throws Exception {
        JumpScene jump = (JumpScene) Emulator.toEvent(4, false);
        SportsCanvas canvas = Emulator.canvas;
        // Three {item, 1} slots, with item 4 in slot 0, so a prompt can be answered by jumping a
        // round again.
        canvas.medalSlots = new int[][] {{4, 1}, {11, 1}, {10, 1}};
        Emulator.waitFor("the event is loaded", () -> Emulator.num(jump, "state") == PLAYING, 20000);

        boolean retried = false;
        int declined = 0;
        int angles = 0;
        int signs = 0;
        long end = System.currentTimeMillis() + 400000;
        // The loop runs while canvas.rankChanged stays true, and the 400-second deadline turns a
        // stuck event into a failed assert instead of a hang.
        while (canvas.rankChanged) {
            assertTrue("the event ends", System.currentTimeMillis() < end);
            int state = Emulator.num(jump, "state");
            int pose = jump.jumper == null ? -1 : jump.jumper.animId;
            // jumperX is fixed point with 8 fraction bits, so >> 8 gives the pixel column compared
            // with finishX; running() sets 1000 << 8, which is x = 1000.
            if (state == PLAYING && pose == 0 && jump.jumperX >> 8 < jump.finishX) {
                Emulator.press(Emulator.FIRE);
            } else if (state == PLAYING && pose == 2 && jump.angleState == 1) {
                // Only an angle of exactly 45 is locked; any other angle sleeps 1 ms and polls
                // again until the swing reaches 45.
                if (jump.angle == 45) {
                    // The score of the current round (levelIndex) is read before the press, so the
                    // assert after it proves the lock added exactly 30.
                    int score = ((int[]) jump.scores)[Emulator.num(jump, "levelIndex")];
                    // keyPressed and keyReleased are called directly so fire stays held until
                    // angleState turns 2.
                    canvas.keyPressed(Emulator.FIRE);
                    Emulator.waitFor("the angle locks", () -> jump.angleState == 2, 2000);
                    canvas.keyReleased(Emulator.FIRE);
                    assertEquals("45 degrees scores 30", score + 30, jump.scores[Emulator.num(jump, "levelIndex")]);
                    angles++;
                } else {
                    Thread.sleep(1);
                }
            } else if (state == PLAYING && pose == 6 && jump.signState == 1 && jump.inTargetZone) {
                canvas.keyPressed(Emulator.FIRE);
                Emulator.waitFor("the sign is hit", () -> jump.signState == 2, 2000);
                canvas.keyReleased(Emulator.FIRE);
                signs++;
            } else if (state == TIP) {
                Emulator.press(Emulator.FIRE);
            } else if (state == PROMPT && !retried) {
                int round = Emulator.num(jump, "levelIndex");
                Emulator.press(Emulator.LEFT_SOFT);
                Emulator.waitFor("the round again", () -> Emulator.num(jump, "levelIndex") == round - 1, 10000);
                retried = true;
            } else if (state == PROMPT) {
                Emulator.press(Emulator.RIGHT_SOFT);
                declined++;
            } else {
                Thread.sleep(1);
            }
        }
        assertEquals("the result screen", RESULT, Emulator.num(jump, "state"));
        assertTrue(retried);
        assertEquals("the gamble of item 10 is offered after three rounds", 1, declined);
        assertTrue("the angle was locked at 45 degrees", angles > 0);
        assertTrue(signs > 0);
        for (boolean shown : jump.tipShown) {
            assertTrue(shown);
        }
        int sum = 0;
        for (int score : jump.scores) {
            sum += score;
        }
        // numberValues[1] must be the integer mean of the three round scores, e.g. 90, 60 and 45
        // sum to 195, and 195 / 3 = 65.
        assertEquals(sum / 3, jump.numberValues[1]);
        Emulator.assertRanked(4, jump.numberValues, true);
    }

    /** A run past the platforms on a stopped canvas whose fire key stays down. */
    private static JumpScene running() throws Exception {
        // The canvas's loop is stopped, so handleInput runs only when a test calls it, and keyCode
        // = FIRE makes it see fire held down.
        SportsCanvas canvas = RecordsTest.reopen();
        canvas.keyCode = Emulator.FIRE;
        JumpScene jump = new JumpScene(canvas);
        Emulator.call(jump, "createJumper");
        jump.jumper.setAnim(2, 0);
        jump.jumperX = 1000 << 8;
        return jump;
    }

    @Test
    public void aPressAfterTheAngleIsLockedDoesNotScoreAgain() throws Exception {
        JumpScene jump = running();
        jump.angleState = 1;
        jump.angle = 45;
        // jumpTicks is set again before the second call too, so only angleState 2 can keep the
        // score at 30.
        jump.jumpTicks = 4;
        jump.handleInput();
        assertEquals(30, jump.scores[0]);
        assertEquals(2, jump.angleState);
        jump.jumpTicks = 4;
        jump.handleInput();
        assertEquals(30, jump.scores[0]);
    }

    @Test
    public void aPressAfterTheSignIsHitDoesNotScoreAgain() throws Exception {
        JumpScene jump = running();
        jump.signState = 1;
        jump.targetX = jump.targetBaseX + (60 << 8);
        jump.signBg = javax.microedition.lcdui.Image.createImage("/rowing/signbg.png");
        jump.handleInput();
        // Any positive score is accepted here; the point is that the second call leaves it
        // unchanged and signState stays 2.
        int score = jump.scores[0];
        assertTrue(score > 0);
        assertEquals(2, jump.signState);
        jump.handleInput();
        assertEquals(score, jump.scores[0]);
    }
}
