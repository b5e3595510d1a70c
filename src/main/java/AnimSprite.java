import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame-animated sprite. Its SpriteSheet holds the pictures and the sequences: each step of a
 * sequence shows one frame of the sheet for a given delay.
 */
public class AnimSprite {

    /**
     * Left at its defaults when loading fails; the constructor only prints the error.
     */
    SpriteSheet animData = new SpriteSheet();

    /** Current sequence. */
    int animId = 0;

    /** Current step in the sequence; -1 means the next update shows step 0. */
    int frame = 0;

    /** Updates since the last setAnim. */
    int stepCount = 0;

    /** The sequence has just completed. */
    boolean finished = false;

    /** Frozen where it is: update does nothing. */
    boolean stopped = false;

    /** Hold flag: play the sequence once and keep its last step. */
    boolean moving = false;

    /** Updates the current step has been shown for. */
    private int ticks = 0;

    public AnimSprite(Image image, String name, byte palind) {
        try {
            // Any exception from load is caught, so a bad image or name still gives a sprite and
            // never a failed construction.
            animData.load(image, name, palind);
        } catch (Exception e) {
            System.out.println("AnimSprite " + name + " error: " + e);
        }
    }

    public void setAnim(int sequence, int firstStep) {
        animId = sequence;
        frame = firstStep;
        ticks = 0;
        stepCount = 0;
        finished = false;
        stopped = false;
    }

    /** Advances one tick: a step lasts its delay + 1 ticks. */
    public void update() {
        if (stopped) {
            return;
        }
        // Counted even while a held sequence waits at its last step, so stepCount keeps growing
        // after finished.
        stepCount++;
        if (moving && finished) {
            return;
        }
        finished = false;
        // A frame of -1 skips the delay check, so the next update goes straight to step 0. A delay
        // of 2 shows a step for 3 updates.
        if (frame >= 0 && ticks < animData.getDelay(animId, frame)) {
            ticks++;
            return;
        }
        ticks = 0;
        frame++;
        if (frame >= animData.counts[animId]) {
            finished = true;
            // With moving set, the last step stays and the early return above holds it. Otherwise
            // it wraps to step 0 and finished lasts one update.
            frame = moving ? animData.counts[animId] - 1 : 0;
        }
    }

    /** Shows frame as the caller has just set it, from the start of its delay. */
    public void applyFrame() {
        ticks = 0;
    }

    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY) {
        // A frame of -1 draws step 0 until the first update.
        animData.drawFrame(g, x, y, animData.getFrame(animId, Math.max(frame, 0)), flipX, flipY);
    }
}
