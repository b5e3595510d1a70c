import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Sound off at the prompt, and the left soft key skipping the intro's dialogue (in toMainMenu). */
public class IntroSkipTest {

    @Test
    public void soundOffPlaysNoMusicAndLeftSoftSkipsTheIntro() throws Exception {
        Emulator.toMainMenu(false);
        // With sound off no player is started, so music() reports -1.
        assertFalse(Emulator.canvas.soundOn);
        assertEquals(-1, Emulator.music());
    }
}
