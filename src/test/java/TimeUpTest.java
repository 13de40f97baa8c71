/*
 * With no key held, the race's time runs out with a score of 0 and the title returns within 40
 * seconds; Continue, offered during the race, is then gone from the title's menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUpTest {

    @Test
    public void withNoKeyHeldTimeRunsOutAndTheTitleComesBackWithoutContinue() throws Exception {
        GameMIDlet midlet = Phone.start();
        RoadScene race = Phone.race(midlet);
        assertTrue(Phone.labels(race).contains("[Continue]"));

        Phone.waitUntil("the title", 40000, () -> Phone.current(midlet) instanceof TitleScreen);
        assertEquals(0, race.getScore());
        assertTrue(race.isActive());
        assertFalse(Phone.labels(Phone.current(midlet)).contains("[Continue]"));
    }
}
