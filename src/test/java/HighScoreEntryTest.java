/*
 * With key 2 held, the race runs until its time ends and the name form appears; submitting a name
 * must both save it to the table and show it first in the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class HighScoreEntryTest {

    @Test
    public void aRankingScoreAsksForANameAndListsIt() throws Exception {
        GameMIDlet midlet = Phone.start();
        TitleScreen title = (TitleScreen) Phone.current(midlet);
        RoadScene race = Phone.race(midlet);
        race.keyPressed('2');

        Phone.waitUntil("the name form", 40000, () -> Phone.current(midlet) instanceof Form);
        Form nameForm = (Form) Phone.current(midlet);
        int score = race.getScore();
        assertTrue(score > 0);
        ((TextField) nameForm.get(0)).setString("ACE");
        title.commandAction(BaseCanvas.cmdSubmit, nameForm);

        // A new table with the game's shape (one category of ten places, empty name aaa with 0,
        // higher is better) reads the store, so the submit has already saved by this point.
        HighScoreTable stored = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
        assertEquals("ACE", stored.getName(0, 0));
        assertEquals(score, stored.getScore(0, 0));
        Phone.waitUntil("the list", 5000, () -> Phone.current(midlet) != nameForm);
        Form list = (Form) Phone.current(midlet);
        assertEquals("High scores", list.getTitle());
        // Each line reads rank, name and score, as in "1. ACE - score", and place 2 still holds
        // the empty name with 0.
        assertTrue(((StringItem) list.get(0)).getText().startsWith("1. ACE - " + score + "\n2. aaa - 0\n"));

        title.commandAction(BaseCanvas.cmdBack, list);
        Phone.shows(midlet, TitleScreen.class);
    }
}
