import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound channels that play through javax.microedition.media. Sound id n is the resource
 * "/snd" + n + ".wav"; a sound whose file is absent, or that the device cannot play, stays silent.
 */
public final class SoundManager {
    /**
     * There are four channels; a channel outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final Player[] players = new Player[4];

    /** Plays sound id on channel, replacing what the channel played, loops times at volume 0..100. */
    static void play(int channel, int id, int loops, int volume, int priority) {
        // The channel is stopped first, so a missing file or a failed player still leaves it
        // silent.
        stopChannel(channel);
        InputStream in = "".getClass().getResourceAsStream("/snd" + id + ".wav");
        if (in == null) {
            return;
        }
        try {
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            // The player loops forever on a count of -1 and refuses 0 with
            // IllegalArgumentException. The catch turns that into a silent channel.
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            // The player is stored before start, so a start that throws is closed by stopChannel
            // in the catch.
            players[channel] = player;
            player.start();
        } catch (Exception e) {
            stopChannel(channel);
        }
    }

    static boolean isPlaying(int channel) {
        Player player = players[channel];
        return player != null && player.getState() == Player.STARTED;
    }

    static void cancelSound(int channel) {
        stopChannel(channel);
    }

    /** Stops and frees the channel's player. */
    static void stopChannel(int channel) {
        Player player = players[channel];
        // The slot is cleared first, so the channel reads empty even when stop throws. close runs
        // either way.
        players[channel] = null;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
    }

    /** The number of sounds the channel holds: its playing sound, if any. */
    static int countQueued(int channel) {
        return isPlaying(channel) ? 1 : 0;
    }

    /** Called as the game is hidden: every channel falls silent until the next play request. */
    static void stopAll() {
        for (int i = 0; i < players.length; ++i) {
            stopChannel(i);
        }
    }
}
