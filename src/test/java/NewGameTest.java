/*
 * Follows a new game from the title: the select screen (phase 3) in demo state on track 0, then
 * the lights, then the race, where the score stays 0 until key 2 is held and then keeps rising.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameShowsTheFirstTrackThenLightsThenARaceThatSpeedsUpOnTwo() throws Exception {
        GameMIDlet midlet = Phone.start();
        RoadScene race = Phone.newGame(midlet);

        Phone.waitUntil("the select screen", 5000, () -> Phone.field(race, "phase") == 3);
        assertEquals(Phone.DEMO, Phone.state(race));
        assertEquals(0, Phone.field(race, "trackId"));
        Phone.waitUntil("the lights", 10000, () -> Phone.state(race) == Phone.LIGHTS);
        Phone.waitUntil("the green light", 5000, () -> Phone.state(race) == Phone.RACE);

        // A score of 0 after half a second of racing with no key held shows that the green light
        // alone adds nothing.
        Thread.sleep(500);
        assertEquals(0, race.getScore());
        race.keyPressed('2');
        Thread.sleep(1500);
        int score = race.getScore();
        assertTrue(score > 0);
        Thread.sleep(500);
        assertTrue(race.getScore() > score);
    }
}
