/*
 * Plays sound data through the Mobile Media API, one player per channel in players, with playing
 * marking the channels that have not ended or been stopped. The shared listener clears playing on
 * end, stop or close, and stopAll then closes those channels and recounts activeCount from the
 * players left.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Sound through javax.microedition.media on three channels (0-2); formats 100-105.
// A channel plays from its start until its player reports the end or a stop, or until pauseAll.
public final class Audio implements PlayerListener {
    public static int volume = 100;
    public static int activeCount;
    private static Player[] players = new Player[3];
    private static boolean[] playing = new boolean[3];
    private static final Audio listener = new Audio();
    private static final String[] formats = {
            "audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg", "audio/x-tone-seq", "audio/basic"
    };

    /**
     * Format is 100-105 and indexes formats; any earlier player on the channel is closed first.
     */
    public static void play(int channel, byte[] data, int format, boolean loop) {
        stop(channel);
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), formats[format - 100]);
            player.realize();
            // A loop count of -1 repeats until the player is stopped.
            if (loop) player.setLoopCount(-1);
            setVolume(player);
            player.addPlayerListener(listener);
            players[channel] = player;
            playing[channel] = true;
            player.start();
            // Counted only once start has returned; a failure closes the half-made player and
            // empties the channel.
            activeCount++;
        } catch (Exception e) {
            if (player != null) player.close();
            players[channel] = null;
            e.printStackTrace();
        }
    }

    public static void stop(int channel) {
        Player player = players[channel];
        if (player == null) return;
        players[channel] = null;
        player.close();
        activeCount--;
    }

    /**
     * Stops players without closing them, so they stay in players until stop or stopAll closes
     * them; an error on one channel does not skip the others.
     */
    public static void pauseAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null && playing[i]) {
                    playing[i] = false;
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    // Stops the channels that are no longer playing (ended or paused) and sets the volume of the others
    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) continue;
            if (!playing[i]) stop(i);
            else setVolume(players[i]);
        }
        // Recounted from the channels that still hold a player.
        activeCount = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) activeCount++;
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        // Other player events, such as volume changes, are ignored.
        if (!END_OF_MEDIA.equals(event) && !STOPPED.equals(event) && !CLOSED.equals(event)) return;
        for (int i = 0; i < players.length; i++) {
            if (players[i] == player) playing[i] = false;
        }
    }

    private static void setVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        // Players without a volume control keep their own level.
        if (control != null) control.setLevel(volume);
    }
}
