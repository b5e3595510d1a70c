/*
 * Pauses the MIDlet mid-race through MicroEmulator's pauseApp and checks that the music stops and
 * the player's x stands still. Fire leaves the game paused while '*' unpauses it at once, and then
 * the music and the race both go on.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pausing the MIDlet shows the interrupt screen; '*' resumes the game and its music. */
public class InterruptTest {

    @Test
    public void pauseAppInterruptsAndStarResumes() throws Exception {
        HurdleScene race = HurdlesTest.startRace(true);
        SportsCanvas canvas = Emulator.canvas;
        Emulator.waitFor("music 2 plays", () -> Emulator.music() == 2, 5000);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue(canvas.paused);
        assertEquals(-1, Emulator.music());
        // 300 ms with no change in x shows the race is no longer advancing.
        int x = HurdlesTest.playerX(race);
        Thread.sleep(300);
        assertEquals("the race stands still", x, HurdlesTest.playerX(race));

        canvas.keyPressed(Emulator.FIRE);
        assertTrue(canvas.paused);
        canvas.keyPressed(Emulator.STAR);
        assertFalse(canvas.paused);
        Emulator.waitFor("music 2 plays again", () -> Emulator.music() == 2, 5000);
        Emulator.waitFor("the race goes on", () -> HurdlesTest.playerX(race) > x, 2000);
    }
}
