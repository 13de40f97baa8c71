import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Best scores per category, kept in record 1 of a record store. Each category holds a fixed
 * number of places, filled with the empty name and score until real scores push them out.
 */
public class HighScoreTable {

    private String storeName;
    private boolean higherIsBetter;
    private String[][] names;
    private int[][] scores;

    /**
     * Reads the table saved earlier in the store, if there is one.
     */
    public HighScoreTable(String storeName, String emptyName, int emptyScore, int categories,
            int places, boolean higherIsBetter) throws Exception {
        this.storeName = storeName;
        this.higherIsBetter = higherIsBetter;
        names = new String[categories][places];
        scores = new int[categories][places];
        for (int cat = 0; cat < categories; cat++) {
            for (int i = 0; i < places; i++) {
                names[cat][i] = emptyName;
                scores[cat][i] = emptyScore;
            }
        }

        // Creating the store on first open leaves it with no records, so every place keeps the
        // empty name and score.
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        try {
            if (rs.getNumRecords() > 0) {
                // Reads categories times places name-score pairs in the order save writes them; a
                // shorter record makes readUTF or readInt throw EOFException.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int cat = 0; cat < categories; cat++) {
                    for (int i = 0; i < places; i++) {
                        names[cat][i] = in.readUTF();
                        scores[cat][i] = in.readInt();
                    }
                }
            }
        } finally {
            // Closed in finally so a failed read does not leave the store open.
            rs.closeRecordStore();
        }
    }

    public int getCount() {
        // All categories share one size, taken from category 0; with zero categories this throws.
        return scores[0].length;
    }

    public String getName(int cat, int i) {
        return names[cat][i];
    }

    public int getScore(int cat, int i) {
        return scores[cat][i];
    }

    /**
     * An equal score does not beat a place, so it neither ranks nor pushes an earlier one down.
     */
    private boolean beats(int score, int other) {
        return higherIsBetter ? score > other : score < other;
    }

    public boolean isHighScore(int cat, int score) {
        // Only the last place is compared: with higher scores better and a last place of 0, a
        // score of 0 does not rank.
        return beats(score, scores[cat][getCount() - 1]);
    }

    /**
     * Puts the score in its rank; the places below move down and the last one drops out.
     */
    public void addScore(int cat, String name, int score) {
        // The first place the score beats is its rank, so it goes below any equal scores already
        // there.
        for (int i = 0; i < getCount(); i++) {
            if (beats(score, scores[cat][i])) {
                // Copies from the bottom up so no entry is overwritten before it moves; the old
                // last entry is lost.
                for (int j = getCount() - 1; j > i; j--) {
                    names[cat][j] = names[cat][j - 1];
                    scores[cat][j] = scores[cat][j - 1];
                }
                names[cat][i] = name;
                scores[cat][i] = score;
                // A score that beats no place leaves the table as it was.
                return;
            }
        }
    }

    public void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int cat = 0; cat < names.length; cat++) {
            for (int i = 0; i < getCount(); i++) {
                out.writeUTF(names[cat][i]);
                out.writeInt(scores[cat][i]);
            }
        }
        byte[] data = bytes.toByteArray();

        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        try {
            // A new store gives its first record id 1, which is the record the constructor reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
}
