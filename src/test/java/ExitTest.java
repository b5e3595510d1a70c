/*
 * Chooses entry 6 of the main menu and checks that MicroEmulator's current MIDlet changes, the old
 * MIDlet's gameCanvas is null and the canvas's running flag is false.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Exit ends the MIDlet, and the emulator goes back to its launcher. */
public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        MenuScreen menu = Emulator.toMainMenu(false);
        SportsMIDlet midlet = (SportsMIDlet) MIDletBridge.getCurrentMIDlet();
        Emulator.choose(menu, 6);
        Emulator.waitFor("the emulator reports the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNull(midlet.gameCanvas);
        assertEquals(false, Emulator.get(Emulator.canvas, "running"));
    }
}
