import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Weightlifting: a bar that is never held fails the third stage, and three fails end the event. */
public class WeightFailTest {

    @Test
    public void threeFailsEndTheEvent() throws Exception {
        WeightTest.lift = (WeightScreen) Emulator.toEvent(2, false);
        Emulator.waitFor("the event is loaded", () -> Emulator.num(WeightTest.lift, "state") == WeightTest.PLAYING, 20000);
        // Without items or holding, every attempt fails stage three, so play returns once
        // rankChanged drops after the third fail.
        WeightTest.play(false, false);
        assertEquals(3, Emulator.num(WeightTest.lift, "failCount"));
        // roundIndex counts lifted weights.
        assertEquals("the first weight is never lifted", 0, Emulator.num(WeightTest.lift, "roundIndex"));
        Emulator.waitFor("the result is recorded", () -> !Emulator.canvas.rankChanged, 5000);
    }
}
