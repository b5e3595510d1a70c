/*
 * Starts the hurdles event and plays it by pressing fire; startRace, runToFinish and playerX are
 * shared with CareerTest, InterruptTest and ItemBarTest. The test takes item 10's gamble at the
 * finish and checks the rankings, the medal points and the mode map that follows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A hurdles race from the loading bar to the result screen, with the score gamble of item 10
 * taken at the finish, and the result left for the mode select.
 */
public class HurdlesTest {

    /**
     * Values of the race's subState field.
     */
    static final int RACE = 1, ITEMS = 2, RESULT = 3, PAUSE_MENU = 4, HELP = 5, GAMBLE = 6, PROMPT = 7;

    /** Loads the race and waits for the start. */
    static HurdleScene startRace(boolean sound) throws Exception {
        HurdleScene race = (HurdleScene) Emulator.toEvent(0, sound);
        Emulator.waitFor("the race is loaded", () -> Emulator.num(race, "subState") == RACE, 20000);
        Emulator.waitFor("the start", () -> (Boolean) Emulator.get(race, "raceStarted"), 10000);
        return race;
    }

    /** Jumps with fire until every lane is through: the prompt for item 10, or the result recorded. */
    static void runToFinish(HurdleScene race) throws Exception {
        // Fire is pressed until subState leaves RACE, allowing 150 s for every lane to finish.
        Emulator.pressUntil("every lane is through", Emulator.FIRE, () -> Emulator.num(race, "subState") != RACE, 150000);
        Emulator.waitFor("the prompt or the result", () -> Emulator.num(race, "subState") == PROMPT
                || !Emulator.canvas.rankChanged, 2000);
    }

    static int playerX(HurdleScene race) throws Exception {
        // Lane 1 is the player; entry 4 is its x, shifted right by 8 to whole units.
        return ((int[][]) Emulator.get(race, "laneState"))[1][4] >> 8;
    }

    @Test
    public void aRaceWithItsGambleRunsToTheResultScreen() throws Exception {
        HurdleScene race = startRace(true);
        SportsCanvas canvas = Emulator.canvas;
        Emulator.waitFor("music 2 plays in the event", () -> Emulator.music() == 2, 5000);
        Emulator.press(Emulator.FIRE);
        // laneState[1][8] reads 1 after fire, the player's jump.
        assertEquals("fire jumps", 1, ((int[][]) Emulator.get(race, "laneState"))[1][8]);

        // Only slot 0 holds item 10; 11 is the value a spent slot reads, as the check after the
        // gamble shows.
        canvas.medalSlots = new int[][] {{10, 1}, {11, 1}, {11, 1}};
        runToFinish(race);
        assertEquals(PROMPT, Emulator.num(race, "subState"));
        int score = ((int[]) Emulator.get(race, "laneScore"))[1];
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the gamble", () -> Emulator.num(race, "subState") == GAMBLE, 10000);
        assertEquals(11, canvas.medalSlots[0][0]);
        Emulator.waitFor("the result screen", () -> Emulator.num(race, "subState") == RESULT, 15000);
        int[] scores = (int[]) Emulator.get(race, "laneScore");
        // false: the lowest laneScore must rank first.
        Emulator.assertRanked(0, scores, false);
        int medals = 0;
        for (int player = 0; player < 4; player++) {
            medals += canvas.medals[0][player];
        }
        assertEquals(4 + 3 + 2 + 1, medals);
        // The gamble may move the player's score, but by less than 500.
        assertTrue(Math.abs(scores[1] - score) < 500);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the mode select", () -> canvas.sceneId == SportsCanvas.MENU_SCENE, 5000);
        MenuScreen menu = (MenuScreen) Emulator.scene();
        // State 1 of the menu is the mode map.
        Emulator.waitFor("the map", () -> Emulator.num(menu, "state") == 1, 20000);
    }
}
