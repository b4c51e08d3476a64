package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time from /sound/<name>.mid. Every failure is swallowed: the game
 * simply stays silent.
 */
public final class MusicPlayer {

    private Player player;
    private String track;

    /** The volume argument is accepted but not used. */
    public void play(String name, boolean loop, int volume) {
        // Stopping first means at most one Player is open at a time.
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + name + ".mid"),
                    "audio/midi");
            player.realize();
            player.prefetch();
            if (loop) {
                // A loop count of -1 repeats the track until the player is stopped or closed.
                player.setLoopCount(-1);
            }
            player.start();
            // track is set only after start succeeds. After a failure it stays null, so the next
            // switchTo tries again.
            track = name;
        } catch (Exception e) {
            // This closes a half-built player and clears track.
            stop();
        }
    }

    /** Does nothing while the same track is still playing. */
    public void switchTo(String name, boolean loop, int volume) {
        // A different name, no player, or a track that has ended or stopped all restart playback.
        if (player == null || !name.equals(track) || player.getState() != Player.STARTED) {
            play(name, loop, volume);
        }
    }

    /** Safe when nothing is playing. */
    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
        player = null;
        track = null;
    }
}
