/*
 * Opens the high score list during a race: all ten places show the empty entry, the race pauses
 * while the list is up, and Back brings the race back and lets it go on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void highScoresFromTheRaceMenuGoBackToTheRace() throws Exception {
        GameMIDlet midlet = Phone.start();
        TitleScreen title = (TitleScreen) Phone.current(midlet);
        RoadScene race = Phone.race(midlet);

        title.commandAction(BaseCanvas.cmdHighScores, race);
        Form list = (Form) Phone.shows(midlet, Form.class);
        assertEquals("High scores", list.getTitle());
        String text = ((StringItem) list.get(0)).getText();
        assertTrue(text.startsWith("1. aaa - 0\n"));
        assertTrue(text.endsWith("10. aaa - 0\n"));
        Phone.waitUntil("the race to pause", 2000, race::isPaused);

        title.commandAction(BaseCanvas.cmdBack, list);
        Phone.shows(midlet, RoadScene.class);
        // Leaving the list also empties the Form's items.
        assertEquals(0, list.size());
        Phone.waitUntil("the race to go on", 2000, () -> !race.isPaused());
    }
}
