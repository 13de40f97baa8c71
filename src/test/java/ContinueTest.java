/*
 * Holds key 2 until the race scores above 50, then sends Continue to the title screen's handler
 * with the race as the source, and checks that the same race stays on screen, still racing, with
 * its score still rising.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueDuringARaceGoesOnWithThatRace() throws Exception {
        GameMIDlet midlet = Phone.start();
        TitleScreen title = (TitleScreen) Phone.current(midlet);
        RoadScene race = Phone.race(midlet);
        race.keyPressed('2');
        Phone.waitUntil("a score", 5000, () -> race.getScore() > 50);
        int score = race.getScore();

        title.commandAction(BaseCanvas.cmdContinue, race);
        Thread.sleep(500);
        assertEquals(race, Phone.current(midlet));
        assertEquals(Phone.RACE, Phone.state(race));
        assertTrue(race.getScore() > score);
    }
}
