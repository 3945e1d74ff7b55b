import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The MMAPI player behind Device's sound calls. There is one channel; every channel index
 * addresses it. Every failure is swallowed, since a phone or test JVM may have no audio; a player
 * that comes back closed (the host has no audio) turns sound off for the run.
 */
public final class SoundBank {
    private static Player player;
    private static int playingId;
    private static boolean noAudio;

    private SoundBank() {
    }

    /** Plays resource id at the given level (0 plays nothing); the same id still playing is left. */
    static synchronized void play(int id, int loops, int level) {
        // noAudio is never reset, so a closed player silences the rest of the run.
        if (id <= 0 || level == 0 || noAudio) return;
        try {
            // A failure here falls through and the sound is started again.
            if (id == playingId && player != null && player.getState() == Player.STARTED) return;
        } catch (Throwable e) {
        }
        byte[] b = Device.readBytes(id);
        if (b == null) return;
        // Only one player ever exists, so the old one is freed before a new one is made.
        close();
        try {
            // A RIFF header means WAV. Anything else is handed over as MIDI.
            String type = b.length > 3 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                ? "audio/x-wav" : "audio/midi";
            Player p = Manager.createPlayer(new ByteArrayInputStream(b), type);
            player = p;
            noAudio = p.getState() == Player.CLOSED;
            if (noAudio) return;
            p.realize();
            // A loop count of 0 plays once.
            p.setLoopCount(loops == 0 ? 1 : loops);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            // Levels map 1→34, 2→68 and 3→100 (102 is capped).
            if (vc != null) vc.setLevel(Math.min(100, level * 34));
            p.start();
            playingId = id;
        } catch (Throwable e) {
            close();
        }
    }

    /** Stops the sound on channel i (the one channel). */
    public static synchronized void stop(int i) {
        // Cleared even if stop fails, so the next play of the same id starts again.
        playingId = 0;
        try {
            if (player != null) player.stop();
        } catch (Throwable e) {
        }
    }

    /** Stops and frees the player. */
    static synchronized void close() {
        stop(0);
        try {
            if (player != null) player.close();
        } catch (Throwable e) {
        }
        player = null;
    }
}
