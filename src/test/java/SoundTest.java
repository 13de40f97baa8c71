/*
 * Turns sound on during a race and checks that the label swaps to Sound off on both the race and
 * the title and that the setting reaches the AppData store. It then starts the game again in a
 * second JVM on the same store files to see the setting read back, and finally turns sound off
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Scanner;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The next start, in a JVM of its own on the same record stores: prints the title's menu. */
    public static void main(String[] args) throws Exception {
        // The parent passes its temporary home folder, so with file record stores this start reads
        // what the parent saved.
        System.setProperty("user.home", args[0]);
        System.out.println(Phone.labels(Phone.current(Phone.start("--rms", "file"))));
        // Exiting ends the child's output stream, which the parent reads to its end.
        System.exit(0);
    }

    @Test
    public void soundOffAndOnSwapTheLabelOnBothCanvasesAndTheNextStartReadsTheSetting() throws Exception {
        File home = folder.newFolder();
        System.setProperty("user.home", home.getPath());
        GameMIDlet midlet = Phone.start("--rms", "file");
        TitleScreen title = (TitleScreen) Phone.current(midlet);
        RoadScene race = Phone.race(midlet);

        title.commandAction(BaseCanvas.cmdSoundOn, race);
        assertTrue(Phone.labels(race).contains("[Sound off]"));
        assertTrue(Phone.labels(title).contains("[Sound off]"));
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        assertEquals(0, store.getRecord(1)[1]);
        store.closeRecordStore();

        // Uses the same Java and class path with a headless AWT, and runs this class's main
        // instead of a test.
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "SoundTest", home.getPath()).redirectErrorStream(true).start();
        String shown = new Scanner(next.getInputStream()).useDelimiter("\\A").next();
        assertTrue(shown, shown.contains("[New game][Sound off]"));

        title.commandAction(BaseCanvas.cmdSoundOff, race);
        assertTrue(Phone.labels(race).contains("[Sound on]"));
        assertTrue(Phone.labels(title).contains("[Sound on]"));
    }
}
