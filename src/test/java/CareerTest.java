import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** New game: the career's dialogue for the stage kept in the store, then its event's slot machine. */
public class CareerTest {

    @Test
    public void aNewGameAfterAnEndingStartsOverAtStageZeroWithTheMedalsCleared() throws Exception {
        MenuScreen menu = Emulator.toMainMenu(false);
        SportsCanvas canvas = Emulator.canvas;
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
        assertEquals(0, store.getRecord(3)[2 * 4 + 1]);
        store.closeRecordStore();

        Emulator.pressUntil("the dialogue's pages lead to the slot machine", Emulator.DOWN,
                () -> Emulator.num(menu, "state") == 2, 20000);
        assertEquals(SportsCanvas.HURDLE_SCENE, Emulator.num(menu, "nLevel"));
    }
}
