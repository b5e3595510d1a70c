/*
 * Plays one MIDI track at a time from a resource named after a numeric id, such as /3.mid, and
 * remembers which id is playing so a repeat request for it is ignored. Turning it off with
 * setEnabled stops and closes the player, and stop clears the remembered id so that track can
 * start again.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class RecordManager implements PlayerListener {

    private Player player = null;
    private boolean enabled = false;
    private boolean playing = false;
    private int currentId = -1;
    private int loopCount = -1;

    public RecordManager() {
        player = null;
        enabled = true;
        playing = false;
    }

    public void onTrackSelected(int trackIndex) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            stop();
        }
    }

    /**
     * Closes any previous player before opening the new one, so only one is held.
     */
    public void play(int id, int loop) {
        if (enabled && id != -1) {
            if (currentId != id) {
                if (player != null) {
                    closePlayer();
                }
                playing = true;
                startPlayer(id, loop);
            }
        }
    }

    public void stop() {
        playing = false;
        currentId = -1;
        loopCount = -1;
        if (player != null) {
            closePlayer();
        }
    }

    private void startPlayer(int id, int loop) {
        try {
            currentId = id;
            loopCount = loop;
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
            player.addPlayerListener(this);
            // Prefetch comes first and the loop count is set before start, since a started Player
            // rejects setLoopCount; -1 loops without end.
            player.prefetch();

            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(150);
            }

            player.setLoopCount(loop);
            player.start();
        } catch (Exception ea) {
            System.out.println("play sound " + id + " error: " + ea);
            if (player != null) {
                closePlayer();
            }
        }
    }

    private void closePlayer() {
        player.close();
        player = null;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
