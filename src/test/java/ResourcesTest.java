import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    private static GameMIDlet midlet;

    /** A phone set to a language that has no string table of its own. */
    @BeforeClass
    public static void startThePhone() throws Exception {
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
        Method load = RoadScene.class.getDeclaredMethod("loadSprites", String.class);
        load.setAccessible(true);
        Image[] frames = (Image[]) load.invoke(new RoadScene(), pack);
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
}
