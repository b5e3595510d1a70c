import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. SportsCanvas drives the current scene every frame: handleInput, then
 * update (unless paused), then enter, which switches scenes once sceneChanged is set; reset runs
 * once when a scene has just become current, and render draws it.
 */
public interface Scene {

    void handleInput();

    /**
     * Skipped while the canvas is paused; handleInput still runs every frame.
     */
    void update();

    void enter();

    void reset();

    void render(Graphics g);

    /** Answer from the pause menu or a prompt. */
    void onInput(int action);
}
