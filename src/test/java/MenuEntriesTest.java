/*
 * Opens the main menu once for the whole class with sound on, then each test chooses an entry
 * through Emulator.choose and reads the menu's private state and index fields by reflection.
 * Because every test shares that one menu, each must end where it began: back() returns to
 * SUB_MENU, and the Sound test toggles twice so sound is on again.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main menu's entries that come back to it: Competition's map, Sound, Records, Help, About. */
public class MenuEntriesTest {

    /**
     * Entry numbers passed to Emulator.choose; SlotMachineTest reuses COMPETITION.
     */
    static final int COMPETITION = 1, SOUND = 2, RECORDS = 3, HELP = 4, ABOUT = 5;
    /**
     * Values of the menu's private "state" field for each submenu.
     */
    static final int SUB_MENU = 0, SUB_MODES = 1, SUB_TEXTS_HELP = 6, SUB_TEXTS_ABOUT = 7, SUB_RECORDS = 8;

    private static MenuScreen menu;

    @BeforeClass
    public static void toMenu() throws Exception {
        menu = Emulator.toMainMenu(true);
        Emulator.waitFor("music 1 plays", () -> Emulator.music() == 1, 15000);
    }

    private static int state() throws Exception {
        return Emulator.num(menu, "state");
    }

    /**
     * Right soft leaves the submenu, and the assert makes a test fail at once if the shared menu
     * is not back at SUB_MENU for the next test.
     */
    private static void back() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(SUB_MENU, state());
    }

    @Test
    public void competitionMapChoosesAmongSixModes() throws Exception {
        Emulator.choose(menu, COMPETITION);
        assertEquals(SUB_MODES, state());
        assertEquals(0, Emulator.num(menu, "indexgamelike"));
        // The six modes wrap: LEFT from 0 gives 5, and two RIGHTs from 5 give 0 and then 1.
        Emulator.press(Emulator.LEFT);
        assertEquals(5, Emulator.num(menu, "indexgamelike"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.num(menu, "indexgamelike"));
        back();
    }

    @Test
    public void soundTogglesTheMenuMusic() throws Exception {
        Emulator.choose(menu, SOUND);
        assertFalse(Emulator.canvas.soundOn);
        // Music id -1 means nothing plays while sound is off.
        assertEquals(-1, Emulator.music());
        Emulator.choose(menu, SOUND);
        assertTrue(Emulator.canvas.soundOn);
        Emulator.waitFor("music 1 plays again", () -> Emulator.music() == 1, 5000);
    }

    @Test
    public void recordsShowTheSixTablesInTurn() throws Exception {
        Emulator.choose(menu, RECORDS);
        assertEquals(SUB_RECORDS, state());
        // The record tables wrap the same way as the modes: 0 to 5 on LEFT, then 0 and 1 on RIGHT.
        Emulator.press(Emulator.LEFT);
        assertEquals(5, Emulator.num(menu, "indexranklike"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.num(menu, "indexranklike"));
        back();
    }

    @Test
    public void helpAndAboutPageUpAndDown() throws Exception {
        for (int entry : new int[] {HELP, ABOUT}) {
            Emulator.choose(menu, entry);
            assertEquals(entry == HELP ? SUB_TEXTS_HELP : SUB_TEXTS_ABOUT, state());
            // Both texts must span more than one page, or the paging below would prove nothing.
            assertFalse(GraphicsUtil.isLastPage());
            Emulator.pressUntil("the last page", Emulator.DOWN, GraphicsUtil::isLastPage, 10000);
            Emulator.press(Emulator.UP);
            assertFalse(GraphicsUtil.isLastPage());
            back();
        }
    }
}
