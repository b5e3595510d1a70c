/*
 * Covers SpriteSheet loading and AnimSprite stepping. A fresh sprite is built from testsheet
 * before each test, so no stepping state carries over. Tests compare the sheet's arrays and
 * getters with the known file, then call update() and read frame, finished and stepCount. In these
 * tests frame holds the step index within the sequence, not the frame number. The last test starts
 * the emulator and checks the colours of the loaded image.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SpriteSheet.load of testsheet.bin and AnimSprite's stepping through it. The sheet has two
 * regions, two frames (the first with its optional shorts) and three sequences of (frame, delay)
 * steps: 0 = (0,0) (1,2) (0,1); 1 = (1,0) after its optional ints; 2 = (0,0) (1,0). Last, the
 * recolouring of testsheet.png.
 */
public class SpriteTest {

    private AnimSprite sprite;

    @Before
    public void load() {
        // The third argument is -1 here; only the last test passes 0 and checks recoloured pixels.
        sprite = new AnimSprite(null, "testsheet", (byte) -1);
    }

    @Test
    public void loadReadsRegionsFramesAndSequences() {
        SpriteSheet sheet = sprite.animData;
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6, 7, 8}, sheet.regions);
        assertArrayEquals(new short[] {9, 10, 11, 12}, sheet.frameShorts[0]);
        assertArrayEquals(new short[] {0, 1, 0, 0, 1, 0, 3, 4}, sheet.frames[1]);
        // counts holds each sequence's number of steps: 3, 1 and 2.
        assertArrayEquals(new short[] {3, 1, 2}, sheet.counts);
        assertEquals(1, sheet.getFrame(0, 1));
        assertEquals(2, sheet.getDelay(0, 1));
        assertEquals(1, sheet.getFrame(1, 0));
        assertEquals(400, sheet.frameInts[1][3]);
        // A sequence past the last, a step past a sequence's count and a negative sequence each
        // give -1.
        assertEquals(-1, sheet.getDelay(3, 0));
        assertEquals(-1, sheet.getFrame(0, 3));
        assertEquals(-1, sheet.getFrame(-1, 0));
    }

    @Test
    public void eachStepLastsItsDelayPlusOneAndTheSequenceWraps() {
        sprite.setAnim(0, 0);
        int[] frames = new int[7];
        boolean[] finished = new boolean[7];
        for (int i = 0; i < frames.length; i++) {
            sprite.update();
            frames[i] = sprite.frame;
            finished[i] = sprite.finished;
        }
        // Trace of sequence 0: step 1 (delay 2) lasts updates 1 to 3, step 2 (delay 1) lasts
        // updates 4 and 5, update 6 wraps to step 0 and sets finished, and because step 0 has
        // delay 0, update 7 is at step 1 again.
        assertArrayEquals(new int[] {1, 1, 1, 2, 2, 0, 1}, frames);
        assertArrayEquals(new boolean[] {false, false, false, false, false, true, false}, finished);
        // stepCount counts every update, 7 here.
        assertEquals(7, sprite.stepCount);
    }

    @Test
    public void firstStepMinusOneShowsStepZeroOnTheNextUpdate() {
        sprite.setAnim(2, -1);
        sprite.update();
        assertEquals(0, sprite.frame);
        assertFalse(sprite.finished);
    }

    @Test
    public void stoppedFreezesUntilTheNextSetAnim() {
        sprite.setAnim(2, 0);
        // While stopped, update changes neither frame nor stepCount.
        sprite.stopped = true;
        sprite.update();
        assertEquals(0, sprite.frame);
        assertEquals(0, sprite.stepCount);
        sprite.setAnim(2, 0);
        assertFalse(sprite.stopped);
        sprite.update();
        assertEquals(1, sprite.frame);
    }

    @Test
    public void holdKeepsTheLastStepAndStaysFinished() {
        // With moving set, sequence 2 stops at its last step, step 1, and stays finished on later
        // updates instead of wrapping.
        sprite.moving = true;
        sprite.setAnim(2, 0);
        sprite.update();
        sprite.update();
        assertEquals(1, sprite.frame);
        assertTrue(sprite.finished);
        sprite.update();
        assertEquals(1, sprite.frame);
        assertTrue(sprite.finished);
    }

    @Test
    public void applyFrameShowsTheFrameSetByTheCallerForItsWholeDelay() {
        sprite.setAnim(0, 0);
        sprite.update();
        sprite.update();
        // applyFrame counts as the first tick of step 1 (delay 2), so two more updates keep it and
        // the third moves to step 2.
        sprite.frame = 1;
        sprite.applyFrame();
        sprite.update();
        sprite.update();
        assertEquals(1, sprite.frame);
        sprite.update();
        assertEquals(2, sprite.frame);
    }

    @Test
    public void recolouringReplacesBothKeyColoursInAPaletteOfMoreThan42Colours() throws Exception {
        Emulator.start();
        // testsheet.png: 50 palette entries (a PLTE length of 150), pixels at the two key colours.
        SpriteSheet sheet = new AnimSprite(null, "testsheet", (byte) 0).animData;
        int[] rgb = new int[4];
        sheet.image.getRGB(rgb, 0, 4, 0, 0, 4, 1);
        // Alpha is masked off, so only the RGB of the first two pixels is compared.
        assertEquals(0xa38ecd, rgb[0] & 0xFFFFFF);
        assertEquals(0x7e64b1, rgb[1] & 0xFFFFFF);
    }
}
