/*
 * Checks ranking on one category of three places where higher is better: an equal score never
 * ranks, a better score pushes the places below it down, and save writes what a new table on the
 * same store reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTableTest {

    /** The record stores come with the phone, so it is started once; each test has its own store. */
    @BeforeClass
    public static void startThePhone() throws Exception {
        Phone.start();
    }

    /**
     * Each test passes its own store name, so no test sees places another one saved.
     */
    private static HighScoreTable table(String store) throws Exception {
        return new HighScoreTable(store, "aaa", 0, 1, 3, true);
    }

    /**
     * Renders category 0 as "name score;" for each place, in rank order.
     */
    private static String places(HighScoreTable table) {
        String text = "";
        for (int i = 0; i < table.getCount(); i++) {
            text += table.getName(0, i) + " " + table.getScore(0, i) + ";";
        }
        return text;
    }

    @Test
    public void aScoreEqualToTheLastPlaceDoesNotRank() throws Exception {
        HighScoreTable table = table("Equal");
        assertFalse(table.isHighScore(0, 0));
        table.addScore(0, "bob", 0);
        assertEquals("aaa 0;aaa 0;aaa 0;", places(table));
        assertTrue(table.isHighScore(0, 1));
    }

    @Test
    public void aFullTableRanksEachScoreAndDropsItsLastPlace() throws Exception {
        HighScoreTable table = table("Full");
        table.addScore(0, "ann", 30);
        table.addScore(0, "bob", 10);
        table.addScore(0, "cid", 20);
        assertFalse(table.isHighScore(0, 10));
        // 20 does not beat cid's 20, only bob's 10, so dan takes third place and bob drops out.
        table.addScore(0, "dan", 20);
        assertEquals("ann 30;cid 20;dan 20;", places(table));
    }

    @Test
    public void theOrderSurvivesSaveAndIsReadBackByANewTable() throws Exception {
        HighScoreTable table = table("Saved");
        table.addScore(0, "bob", 5);
        table.addScore(0, "ann", 9);
        table.save();
        table.addScore(0, "cid", 7);
        // cid's 7 was added after the save, so a new table reading the store still shows the saved
        // order, with the empty place last.
        assertEquals("ann 9;bob 5;aaa 0;", places(table("Saved")));
        table.save();
        assertEquals("ann 9;cid 7;bob 5;", places(table("Saved")));
    }
}
