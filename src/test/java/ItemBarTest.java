/*
 * Opens and cancels the item bar with '*', then spends four items in turn through use and checks
 * each one's effect on the race's laneState. use waits for the last shot and jump effects to end
 * before opening the bar, so each item acts on its own.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The item bar on '*': choosing a slot, cancelling, and items 5, 2, 0 and 1 acting in the race. */
public class ItemBarTest {

    private HurdleScene race;

    private int[][] lanes() throws Exception {
        return (int[][]) Emulator.get(race, "laneState");
    }

    /** Uses the item in slot through the bar and waits until the curtain has played. */
    private void use(int slot) throws Exception {
        Emulator.waitFor("the last effect is over", () -> Emulator.num(race, "shotTimer") < 0
                && Emulator.num(race, "jumpPhase") < 0, 20000);
        Emulator.press(Emulator.STAR);
        for (int i = 0; i < slot; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        // The spent slot reads 11.
        assertEquals(11, Emulator.canvas.medalSlots[slot][0]);
        Emulator.waitFor("the curtain has played", () -> !Emulator.canvas.animating, 5000);
    }

    @Test
    public void itemsAreChosenOnTheBarAndActAfterTheCurtain() throws Exception {
        race = HurdlesTest.startRace(false);
        SportsCanvas canvas = Emulator.canvas;
        Emulator.press(Emulator.STAR);
        assertEquals(HurdlesTest.ITEMS, Emulator.num(race, "subState"));
        assertTrue(canvas.showMedals);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, canvas.selectedSlot);
        Emulator.press(Emulator.LEFT);
        // From slot 1, two lefts give 2: left from slot 0 wraps to the last slot.
        Emulator.press(Emulator.LEFT);
        assertEquals(2, canvas.selectedSlot);
        Emulator.press(Emulator.STAR);
        assertEquals("'*' cancels", HurdlesTest.RACE, Emulator.num(race, "subState"));
        assertFalse(canvas.showMedals);

        // Slots in order hold items 5, 2, 0 and 1, each used once.
        canvas.medalSlots = new int[][] {{5, 1}, {2, 1}, {0, 1}, {1, 1}};
        use(0);
        // Item 5 sets the player's speed to baseSpeed * 15 / 10, so a base of 200 gives 300.
        Emulator.waitFor("the boost: half as fast again", () -> ((boolean[]) Emulator.get(race, "hitArmed"))[1]
                && lanes()[1][0] == ((int[]) Emulator.get(race, "baseSpeed"))[1] * 15 / 10, 5000);

        use(1);
        int rival = Emulator.num(race, "focusLane");
        // Item 2 gives the rival in focusLane a negative speed.
        Emulator.waitFor("the leading rival runs backwards", () -> lanes()[rival][0] < 0, 5000);

        int before = HurdlesTest.playerX(race);
        use(2);
        // Item 0 must carry the player more than 416 units ahead.
        Emulator.waitFor("the super jump lands far ahead", () -> HurdlesTest.playerX(race) > before + 416, 10000);

        use(3);
        int target = Emulator.num(race, "focusLane");
        // Item 1 brings the targeted lane's speed to 0 with hitArmed set.
        Emulator.waitFor("the shot stops the rival", () -> ((boolean[]) Emulator.get(race, "hitArmed"))[target]
                && lanes()[target][0] == 0, 20000);
    }
}
