/*
 * Starts the phone with a locale that has no string table and checks the English texts and menu it
 * falls back to. It then loads the shipped sprite packs through RoadScene's own loadSprites and
 * checks their frame counts and the sizes drawScene relies on, including when a pack arrives a few
 * bytes per read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    private static GameMIDlet midlet;

    /** A phone set to a language that has no string table of its own. */
    @BeforeClass
    public static void startThePhone() throws Exception {
        // The property is set before the start so that the game sees this locale when it picks its
        // strings.
        System.setProperty("microedition.locale", "xx-YY");
        midlet = Phone.start();
    }

    @Test
    public void aLocaleWithoutATableFallsBackToEnglish() throws Exception {
        assertEquals("xx-YY", System.getProperty("microedition.locale"));
        assertEquals("New game", midlet.getString(10));
        assertEquals("Egypt", GameMIDlet.getExtraString(5));
        assertEquals("[New game][Sound on][High scores][Help][About][Exit]",
                Phone.labels(Phone.current(midlet)));
    }

    private static Image[] frames(String pack, int count) throws Exception {
        // A RoadScene built here, outside the game's flow, is what loadSprites runs on.
        return frames(new RoadScene(), pack, count);
    }

    /**
     * Calls the private loadSprites through reflection on whatever class the object has, so it
     * also works on a RoadScene defined by ShortReads, which is a different class from the test's
     * own; the count must be exact and each frame present.
     */
    private static Image[] frames(Object race, String pack, int count) throws Exception {
        Method load = race.getClass().getDeclaredMethod("loadSprites", String.class);
        load.setAccessible(true);
        Image[] frames = (Image[]) load.invoke(race, pack);
        assertEquals(pack, count, frames.length);
        for (int i = 0; i < count; i++) {
            assertNotNull(pack + " frame " + i, frames[i]);
        }
        return frames;
    }

    @Test
    public void theShippedSpritePacksHoldEveryFrameTheRaceDraws() throws Exception {
        frames("/items.sum", 32);
        frames("/statusbar.sum", 24);
        String[] tracks = {"/track1.sum", "/track2.sum"};
        for (int t = 0; t < tracks.length; t++) {
            Image[] frames = frames(tracks[t], 45);
            // drawScene tiles the sky, far and hill layers at 256 pixels.
            for (int layer = 0; layer < 3; layer++) {
                assertEquals(256, frames[layer].getWidth());
            }
            // The road tile fills the frame from the hill line (84) to its bottom (139).
            assertEquals(55, frames[3].getHeight());
        }
    }

    /** Loads RoadScene itself, so its resources come through here a few bytes per read. */
    private static class ShortReads extends ClassLoader {
        ShortReads() {
            super(ResourcesTest.class.getClassLoader());
        }

        protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Every other class still comes from the parent loader, so only RoadScene is defined
            // twice, and its own resource lookups then go through this loader.
            if (!name.equals("RoadScene")) return super.loadClass(name, resolve);
            try {
                byte[] code = Files.readAllBytes(Paths.get(getResource("RoadScene.class").toURI()));
                return defineClass(name, code, 0, code.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        public InputStream getResourceAsStream(String name) {
            return new FilterInputStream(super.getResourceAsStream(name)) {
                public int read(byte[] b, int off, int len) throws IOException {
                    // Caps each array read at 7 bytes; FilterInputStream's read of a whole array
                    // calls this method too, so both forms come short.
                    return super.read(b, off, Math.min(len, 7));
                }
            };
        }
    }

    @Test
    public void aPackThatComesAFewBytesPerReadStillGivesEveryFrame() throws Exception {
        // The instance is typed Object because its class is not the RoadScene the test was
        // compiled against.
        Object race = new ShortReads().loadClass("RoadScene").getConstructor().newInstance();
        frames(race, "/track1.sum", 45);
    }
}
