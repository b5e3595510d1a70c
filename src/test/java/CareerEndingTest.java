/*
 * Plays the career's last stage, jumping, from a new game, then checks that fire on the team table
 * picks ending 7 when team 1 has at least every other team's medal total and ending 6 otherwise.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The career's last stage: jumping, then the team table shows one of the two endings. */
public class CareerEndingTest {

    @Test
    public void theLastEventLeadsToTheEndingOfTheTeamWithTheMostPoints() throws Exception {
        MenuScreen menu = Emulator.toMainMenu(false);
        SportsCanvas canvas = Emulator.canvas;
        // soundSetting holds the career stage here; 5 makes the new game's dialogue lead to
        // jumping.
        canvas.soundSetting = 5;
        Emulator.choose(menu, 0);
        Emulator.pressUntil("the dialogue's pages lead to the slot machine", Emulator.DOWN,
                () -> Emulator.num(menu, "state") == 2, 20000);
        assertEquals("the last stage is jumping", SportsCanvas.JUMP_SCENE, Emulator.num(menu, "nLevel"));
        JumpScene jump = (JumpScene) Emulator.spin(menu);
        long end = System.currentTimeMillis() + 300000;
        // The deadline carries no assertion of its own; running out only shows as the result-state
        // check below failing.
        while (canvas.rankChanged && System.currentTimeMillis() < end) {
            int state = Emulator.num(jump, "state");
            // Fire goes while the jumper's animId is 0 and its whole-unit x is short of finishX,
            // or on a tip; the prompt is declined.
            if (state == JumpTest.PLAYING && jump.jumper != null && jump.jumper.animId == 0 && jump.jumperX >> 8 < jump.finishX
                    || state == JumpTest.TIP) {
                Emulator.press(Emulator.FIRE);
            } else if (state == JumpTest.PROMPT) {
                Emulator.press(Emulator.RIGHT_SOFT);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals("the result screen", JumpTest.RESULT, Emulator.num(jump, "state"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("back in the menu", () -> canvas.sceneId == SportsCanvas.MENU_SCENE, 5000);
        MenuScreen table = (MenuScreen) Emulator.scene();
        Emulator.waitFor("the team table", () -> Emulator.num(table, "state") == 4, 20000);

        int[] totals = new int[4];
        for (byte[] event : canvas.medals) {
            for (int team = 0; team < 4; team++) {
                totals[team] += event[team];
            }
        }
        // Ties go to team 1: totals of 10, 10, 8 and 6 count as won.
        boolean won = totals[0] <= totals[1] && totals[2] <= totals[1] && totals[3] <= totals[1];
        Emulator.press(Emulator.FIRE);
        assertEquals("the ending", won ? 7 : 6, canvas.soundSetting);
        assertEquals(3, Emulator.num(table, "state"));
        // From the ending's dialogue, state 3, down pages on to state 0, the main menu.
        Emulator.pressUntil("the ending's pages lead to the main menu", Emulator.DOWN,
                () -> Emulator.num(table, "state") == 0, 20000);
    }
}
