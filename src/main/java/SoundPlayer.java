/*
 * Plays one MIDI track at a time from /musicN.mid: play first closes any current Player, then
 * creates, realizes, sets the loop count (-1 repeats without end) and starts a new one. A failure
 * at any step prints the trace and closes what was made. play and stop lock the instance, so they
 * do not interleave.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music: track N is the MIDI file /musicN.mid.
public final class SoundPlayer {
    private Player player;

    public final synchronized void play(int id, int loops) {
        stop();
        try {
            player = Manager.createPlayer(Main.getResourceStream(new StringBuffer().append("/music").append(id).append(".mid").toString()), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            stop();
        }
    }

    public final synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
