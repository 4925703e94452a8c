package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Sound through javax.microedition.media on three channels (0-2); formats 100-105
public final class Audio {
    public static int volume = 100;
    public static int activeCount;
    private static Player[] players = new Player[3];
    private static final String[] formats = {
            "audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg", "audio/x-tone-seq", "audio/basic"
    };

    public static void play(int channel, byte[] data, int format, boolean loop) {
        stop(channel);
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), formats[format - 100]);
            player.realize();
            if (loop) player.setLoopCount(-1);
            setVolume(player);
            player.start();
            players[channel] = player;
            activeCount++;
        } catch (Exception e) {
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

    public static void pauseAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null && players[i].getState() == Player.STARTED) players[i].stop();
            } catch (Exception e) {
            }
        }
    }

    // Stops the channels that are no longer playing (ended or paused) and sets the volume of the others
    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) continue;
            if (players[i].getState() != Player.STARTED) stop(i);
            else setVolume(players[i]);
        }
        activeCount = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) activeCount++;
        }
    }

    private static void setVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) control.setLevel(volume);
    }
}
