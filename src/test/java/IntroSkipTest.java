import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Sound off at the prompt, and the left soft key skipping the intro's dialogue. */
public class IntroSkipTest {

    @Test
    public void soundOffPlaysNoMusicAndLeftSoftSkipsTheIntro() throws Exception {
        SportsCanvas canvas = Emulator.start();
        Emulator.waitFor("the logo has slid in", () -> canvas.canAdvance, 10000);
        Emulator.pressUntil("fire skips the logo", Emulator.FIRE, () -> canvas.resultView != null, 5000);

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the intro starts", () -> canvas.sceneId == SportsCanvas.FACE_SCENE, 2000);
        assertFalse(canvas.soundOn);

        FaceScreen intro = (FaceScreen) Emulator.scene();
        Emulator.waitFor("the first dialogue", () -> intro.state == 4 && intro.subState == 1, 15000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the title", () -> intro.state == 5, 5000);
        assertEquals(-1, Emulator.music());

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> canvas.sceneId == SportsCanvas.MENU_SCENE, 2000);
        Object menu = Emulator.scene();
        Emulator.waitFor("the menu answers", () -> (Boolean) Emulator.get(menu, "FlagDLMScene"), 15000);
        assertEquals(-1, Emulator.music());
    }
}
