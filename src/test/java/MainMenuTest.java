/*
 * Walks a freshly started game from the logo to the main menu, waiting on canvas and scene fields
 * between key presses, each wait with its own timeout and message. Along the way it checks that
 * sound is on after the prompt, that music 0 plays in the intro and music 1 in the menu, and where
 * the menu's index ends after three presses.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The way from the logo to the main menu, with sound on. */
public class MainMenuTest {

    @Test
    public void logoSoundPromptIntroAndTitleLeadToTheMainMenu() throws Exception {
        SportsCanvas canvas = Emulator.start();
        Emulator.waitFor("the logo has slid in", () -> canvas.canAdvance, 10000);
        // pressUntil repeats fire until resultView is set, as a single press may come before the
        // logo takes input.
        Emulator.pressUntil("fire skips the logo", Emulator.FIRE, () -> canvas.resultView != null, 5000);

        // This fire answers the sound prompt, which is why soundOn must be true once the intro
        // starts.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the intro starts", () -> canvas.sceneId == SportsCanvas.FACE_SCENE, 2000);
        assertTrue(canvas.soundOn);
        Emulator.waitFor("music 0 plays in the intro", () -> Emulator.music() == 0, 15000);

        FaceScreen intro = (FaceScreen) Emulator.scene();
        Emulator.waitFor("the first dialogue", () -> intro.state == 4 && intro.subState == 1, 10000);
        // DOWN turns the dialogue pages until the intro reaches state 5, the title.
        Emulator.pressUntil("the pages lead to the title", Emulator.DOWN, () -> intro.state == 5, 60000);

        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("the main menu", () -> canvas.sceneId == SportsCanvas.MENU_SCENE, 2000);
        Object menu = Emulator.scene();
        Emulator.waitFor("music 1 plays in the menu", () -> Emulator.music() == 1, 15000);
        Emulator.waitFor("the menu's opening animation has run", () -> (Boolean) Emulator.get(menu, "FlagDLMScene"), 10000);
        // One RIGHT and two LEFTs move the index one step left in all, and it must end on 6.
        for (int key : new int[] {Emulator.RIGHT, Emulator.LEFT, Emulator.LEFT}) {
            Emulator.press(key);
        }
        assertEquals(6, Emulator.num(menu, "indexmenu"));
    }
}
