/*
 * Runs one hurdles race from HurdlesTest.startRace through the pause menu's entries in order,
 * reading the scene's private subState after each press. The cursor is moved only by DOWN presses,
 * so the sequence relies on it keeping its place: after help, one DOWN reaches sound and one more
 * reaches quit. In the second race a single DOWN reaches main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pause menu on right soft: continue, help, sound, quit and main menu. */
public class PauseMenuTest {

    @Test
    public void pauseMenuContinuesHelpsTogglesSoundQuitsAndLeavesForTheMainMenu() throws Exception {
        HurdleScene race = HurdlesTest.startRace(true);
        SportsCanvas canvas = Emulator.canvas;
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(HurdlesTest.PAUSE_MENU, Emulator.num(race, "subState"));
        Emulator.press(Emulator.FIRE);
        assertEquals("continue", HurdlesTest.RACE, Emulator.num(race, "subState"));

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("help", HurdlesTest.HELP, Emulator.num(race, "subState"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(HurdlesTest.PAUSE_MENU, Emulator.num(race, "subState"));

        // Music 2 must be playing before sound is toggled, so the -1 that follows shows the toggle
        // stopped it.
        Emulator.waitFor("music 2 plays", () -> Emulator.music() == 2, 5000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse(canvas.soundOn);
        assertEquals(-1, Emulator.music());
        // Fire on the same entry toggles sound back on, and music 2 starts again.
        Emulator.press(Emulator.FIRE);
        assertTrue(canvas.soundOn);
        Emulator.waitFor("music 2 plays again", () -> Emulator.music() == 2, 5000);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("quit leads to the mode select", () -> canvas.sceneId == SportsCanvas.MENU_SCENE, 5000);
        MenuScreen menu = (MenuScreen) Emulator.scene();
        // Quit goes to the menu scene, whose state 1 is the map of modes.
        Emulator.waitFor("the map", () -> Emulator.num(menu, "state") == 1, 20000);

        Emulator.press(Emulator.FIRE);
        // Fire on the map starts a new hurdles race, and spin returns that new scene.
        HurdleScene again = (HurdleScene) Emulator.spin(menu);
        Emulator.waitFor("the race is loaded", () -> Emulator.num(again, "subState") == HurdlesTest.RACE, 20000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> canvas.sceneId == SportsCanvas.MENU_SCENE, 5000);
        MenuScreen main = (MenuScreen) Emulator.scene();
        // State 5 lasts while the menu loads; once it ends, state 0 is the main menu.
        Emulator.waitFor("the menu's loading", () -> Emulator.num(main, "state") != 5, 20000);
        assertEquals(0, Emulator.num(main, "state"));
    }
}
