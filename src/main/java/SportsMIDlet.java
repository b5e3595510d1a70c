/*
 * Runs the application life cycle: the first start builds the game canvas and every start shows
 * it, a pause passes hideNotify to the canvas, and exitGame drops the canvas before telling the
 * platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SportsMIDlet extends MIDlet {

    public SportsCanvas gameCanvas = null;
    public Display display = null;

    public SportsMIDlet() {
        display = Display.getDisplay(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        if (gameCanvas == null) {
            gameCanvas = new SportsCanvas(this);
        }
        this.display.setCurrent(this.gameCanvas);
    }

    protected void pauseApp() {
        if (this.gameCanvas != null) {
            this.gameCanvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public void exitGame() {
        this.gameCanvas = null;
        System.gc();
        this.destroyApp(true);
    }
}
