/*
 * Runs a hurdles race to the finish with the item slots set, then works the prompt: fire pages
 * forward and wraps to the first page without leaving the prompt. Right soft declines, which leads
 * to RESULT, keeps slot 2 as {10, 1} and leaves lane 1's score as it was before the prompt.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The prompt to use an item at the finish: fire turns its pages, right soft declines. */
public class PromptTest {

    @Test
    public void firePagesThePromptAndRightSoftDeclinesTheItem() throws Exception {
        HurdleScene race = HurdlesTest.startRace(false);
        SportsCanvas canvas = Emulator.canvas;
        // Slot 2 holds item 10, and the scene must select that slot when it offers the prompt.
        canvas.medalSlots = new int[][] {{11, 1}, {11, 1}, {10, 1}};
        HurdlesTest.runToFinish(race);
        assertEquals(HurdlesTest.PROMPT, Emulator.num(race, "subState"));
        assertEquals(2, canvas.selectedSlot);
        // Lane 1's score is taken before declining, for the comparison once the result is
        // recorded.
        int score = ((int[]) Emulator.get(race, "laneScore"))[1];

        assertFalse("the prompt has more than one page", GraphicsUtil.isLastPage());
        Emulator.pressUntil("the last page", Emulator.FIRE, GraphicsUtil::isLastPage, 10000);
        Emulator.press(Emulator.FIRE);
        assertFalse("fire on the last page goes back to the first", GraphicsUtil.isLastPage());
        assertEquals(HurdlesTest.PROMPT, Emulator.num(race, "subState"));

        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(HurdlesTest.RESULT, Emulator.num(race, "subState"));
        assertEquals(10, canvas.medalSlots[2][0]);
        assertEquals(1, canvas.medalSlots[2][1]);
        // The score check waits until rankChanged clears, so it reads the value after the result
        // is recorded.
        Emulator.waitFor("the result is recorded", () -> !canvas.rankChanged, 2000);
        assertEquals(score, ((int[]) Emulator.get(race, "laneScore"))[1]);
    }
}
