/*
 * Starts a new game from a finished career and follows it through the first stage. A stage of 7
 * and a medal set before the choice must both be cleared, in memory and in the record store; the
 * dialogue leads to the hurdles slot machine, and after the race fire on the team table moves the
 * stage to 1 and saves it.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * New game: the career's dialogue for the stage kept in the store, its event's slot machine, the
 * event, and the team table that moves the career on.
 */
public class CareerTest {

    @Test
    public void aNewGameAfterAnEndingStartsOverAndTheTeamTableMovesItOn() throws Exception {
        MenuScreen menu = Emulator.toMainMenu(false);
        SportsCanvas canvas = Emulator.canvas;
        // Stage 7 is one of the two values CareerEndingTest expects an ending to leave.
        canvas.soundSetting = 7;
        canvas.medals[2][1] = 4;

        Emulator.choose(menu, 0);
        assertEquals(3, Emulator.num(menu, "state"));
        assertTrue(canvas.newBest);
        assertEquals(0, Emulator.num(menu, "indexdialog"));
        assertEquals(0, canvas.soundSetting);
        assertEquals(0, canvas.medals[2][1]);
        RecordStore store = RecordStore.openRecordStore(canvas.recordName, false);
        assertEquals(0, store.getRecord(1)[0]);
        // Record 3 keeps four bytes per event, so medals[2][1] sits at byte 2 * 4 + 1 = 9.
        assertEquals(0, store.getRecord(3)[2 * 4 + 1]);
        store.closeRecordStore();

        Emulator.pressUntil("the dialogue's pages lead to the slot machine", Emulator.DOWN,
                () -> Emulator.num(menu, "state") == 2, 20000);
        assertEquals(SportsCanvas.HURDLE_SCENE, Emulator.num(menu, "nLevel"));

        HurdleScene race = (HurdleScene) Emulator.spin(menu);
        Emulator.waitFor("the start", () -> (Boolean) Emulator.get(race, "raceStarted"), 30000);
        HurdlesTest.runToFinish(race);
        // A prompt at the finish is declined so the race result stands as run.
        if (Emulator.num(race, "subState") == HurdlesTest.PROMPT) {
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        // rankChanged clearing marks the result as recorded, so the fire that follows leaves the
        // result screen.
        Emulator.waitFor("the result is recorded", () -> !canvas.rankChanged, 5000);
        Emulator.press(Emulator.FIRE);

        Emulator.waitFor("back in the menu", () -> canvas.sceneId == SportsCanvas.MENU_SCENE, 5000);
        MenuScreen table = (MenuScreen) Emulator.scene();
        Emulator.waitFor("the team table", () -> Emulator.num(table, "state") == 4, 20000);
        int points = 0;
        for (byte medal : canvas.medals[0]) {
            points += medal;
        }
        // The four places give 4, 3, 2 and 1 points, so the event's row sums to 10 whatever the
        // order.
        assertEquals(4 + 3 + 2 + 1, points);
        Emulator.press(Emulator.FIRE);
        assertEquals("the career moves on", 1, canvas.soundSetting);
        store = RecordStore.openRecordStore(canvas.recordName, false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertEquals("the next stage's dialogue", 3, Emulator.num(table, "state"));
    }
}
