/*
 * The game's sound manager. It holds up to a fixed number of sounds and plays one at a time, as
 * the phones did: playing a sound ends the one before. A Player that reaches its end is closed
 * and cannot start again, so only the bytes are kept and each play makes a new Player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private final String[] paths;

    private final byte[][] sounds;

    private int soundCount;

    private Player current;

    /**
     * 0..100; at 0 nothing plays, whatever the volume control of the device does.
     */
    private int volume = 100;

    private boolean enabled = true;

    public SoundPlayer(int capacity) {
        paths = new String[capacity];
        sounds = new byte[capacity][];
    }

    /**
     * Returns the id of the sound, or -1 when it cannot be loaded; a path loaded again keeps its
     * first id.
     */
    public synchronized int loadSound(String path) {
        for (int i = 0; i < soundCount; i++) {
            if (paths[i].equals(path)) {
                return i;
            }
        }
        if (soundCount == sounds.length) {
            return -1;
        }
        byte[] data = GameApp.assets.readBytes(path);
        if (data == null) {
            return -1;
        }
        paths[soundCount] = path;
        sounds[soundCount] = data;
        return soundCount++;
    }

    public void play(int id) {
        playTimes(id, 1);
    }

    /**
     * Ends what plays, then plays the sound the given number of times; 0 repeats it until
     * something else plays or it is stopped.
     */
    public synchronized void playTimes(int id, int times) {
        stop(0);
        if (!enabled || volume == 0 || id < 0 || id >= soundCount) {
            return;
        }
        try {
            current = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            current.setLoopCount(times == 0 ? -1 : times);
            applyVolume();
            current.start();
        } catch (Exception ignored) {
        }
    }

    public synchronized void stop(int channel) {
        if (current != null) {
            try {
                current.close();
            } catch (Exception ignored) {
            }
            current = null;
        }
    }

    public synchronized void setVolume(int level) {
        volume = level;
        if (volume == 0) {
            stop(0);
        } else {
            applyVolume();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop(0);
        }
    }

    private void applyVolume() {
        if (current == null) {
            return;
        }
        VolumeControl control = (VolumeControl) current.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }
}
