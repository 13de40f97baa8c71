/*
 * Holds the game's seven tone sounds as static fields. loadAll reads each resource once at
 * startup. The play methods start a sound only when sound is enabled and remember it in
 * currentSound. setEnabled(false) and stopSound stop just that remembered sound.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {

    /**
     * Starts true; BaseCanvas.init replaces it with the stored setting.
     */
    private static boolean soundEnabled = true;

    private static Sound titleMusic;
    private static Sound startLightsSound;
    private static Sound checkpointSound;
    private static Sound winnerSound;
    private static Sound loserSound;
    private static Sound turboSound;
    private static Sound timeBonusSound;
    /**
     * The last sound started: each play method overwrites it and stopSound clears it.
     */
    private static Sound currentSound = null;

    /**
     * Reads into the shared buffer until the file ends, as one read may deliver only part of it;
     * a file over 1000 bytes is cut short. The buffer is reused across calls.
     */
    public static Sound loadSound(MIDlet midlet, String url, byte[] buf) throws Exception {

        // A missing resource gives a null stream, and the first read then throws; loadAll catches
        // the exception.
        DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(url));
        int length = 0;
        int n;
        // read returns -1 at the end of the file, which stops the loop, as does a full buffer.
        while (length < buf.length && (n = dis.read(buf, length, buf.length - length)) > 0) {
            length += n;
        }
        // Copies out exactly the bytes read, since buf is refilled for the next file.
        byte[] data = new byte[length];
        System.arraycopy(buf, 0, data, 0, data.length);
        Sound sound = new Sound(data, 1);
        dis.close();
        return sound;
    }

    public static void loadAll(MIDlet midlet) {
        try {
            // One 1000-byte buffer serves all seven loads. An exception on one file is printed,
            // and the loads after it are not run.
            byte[] buf = new byte[1000];
            titleMusic = loadSound(midlet, "/title.ott", buf);
            startLightsSound = loadSound(midlet, "/startlights.ott", buf);
            checkpointSound = loadSound(midlet, "/checkpoint.ott", buf);
            winnerSound = loadSound(midlet, "/winner.ott", buf);
            loserSound = loadSound(midlet, "/loser.ott", buf);
            timeBonusSound = loadSound(midlet, "/timebonus.ott", buf);
            turboSound = loadSound(midlet, "/turbo.ott", buf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setEnabled(boolean enabled) {
        SoundManager.soundEnabled = enabled;
        if (!enabled && currentSound != null) {
            currentSound.stop();
        }
    }

    public static void playTitle() {
        if (soundEnabled) {
            // The title plays with a loop count of 2; the effects below play once.
            titleMusic.play(2);
            currentSound = titleMusic;
        }
    }

    /**
     * Used when the title screen stops, whether or not sound is enabled.
     */
    public static void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
    }

    public static void playStartLights() {
        if (soundEnabled) {
            startLightsSound.play(1);
            currentSound = startLightsSound;
        }
    }

    public static void playCheckpoint() {
        if (soundEnabled) {
            checkpointSound.play(1);
            currentSound = checkpointSound;
        }
    }

    public static void playWinner() {
        if (soundEnabled) {
            winnerSound.play(1);
            currentSound = winnerSound;
        }
    }

    public static void playLoser() {
        if (soundEnabled) {
            loserSound.play(1);
            currentSound = loserSound;
        }
    }

    public static void playTurbo() {
        if (soundEnabled) {
            turboSound.play(1);
            currentSound = turboSound;
        }
    }

    public static void playTimeBonus() {
        if (soundEnabled) {
            timeBonusSound.play(1);
            currentSound = timeBonusSound;
        }
    }

}
