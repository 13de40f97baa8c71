import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

public class SecondTrackTest {

    private RoadScene race;
    /**
     * Tracks held digits so each press and release is sent only once.
     */
    private final boolean[] held = new boolean[10];

    private void hold(int digit, boolean on) {
        if (on != held[digit]) {
            if (on) race.keyPressed('0' + digit); else race.keyReleased('0' + digit);
            held[digit] = on;
        }
    }

    /**
     * Drives the first track as a player would: heads for the next clock or turbo on the road,
     * fires a turbo once it has one, steers against the curve's push a few frames ahead, and lifts
     * off where the curve pushes harder than the steering can hold at that speed. The phone's loop
     * is paused on the select screen and the test hands the race its 40 ms frames itself, with the
     * traffic's random numbers seeded, so neither a slow machine nor chance changes the drive.
     */
    @Test
    public void finishingTheFirstTrackBringsTheSecondTracksSelectScreen() throws Exception {
        GameMIDlet midlet = Phone.start();
        race = Phone.newGame(midlet);
        // With the phone's loop paused, only the test's update calls move the race.
        midlet.pauseApp();
        Phone.waitUntil("the race to pause", 2000, race::isPaused);
        Field random = RoadScene.class.getDeclaredField("random");
        random.setAccessible(true);
        // Seeded so the traffic comes out the same on every run.
        random.set(race, new Random(1));
        // Frames count on from the race's own last frame time.
        int time = Phone.field(race, "lastFrameTime");
        // There is no frame limit, so the loop runs until trackId leaves 0 or the state reaches
        // LEVEL.
        while (Phone.field(race, "trackId") == 0 && Phone.state(race) != Phone.LEVEL) {
            time += 40;
            race.update(40, time);
            if (Phone.state(race) != Phone.RACE) {
                continue;
            }
            int[] events = (int[]) Phone.value(race, "activeEvents");
            int[] grip = (int[]) Phone.value(race, "speedTable");
            int offset = Phone.field(race, "lateralOffset");
            int curve = Phone.field(race, "currentCurveX");
            int speed = Phone.field(race, "speed");
            int row = Phone.field(race, "roadDistance") / 40;
            int target = 0;
            // Events come in threes; the first one whose second value is at most 2, from 18 rows
            // behind to 20 ahead, gives the target offset.
            for (int i = 0; i < events.length; i += 3) {
                if (events[i + 1] <= 2 && events[i] > row - 18 && events[i] < row + 20) {
                    target = events[i + 2];
                    break;
                }
            }
            int[] cars = (int[]) Phone.value(race, "carDistances");
            int[] lanes = (int[]) Phone.value(race, "carOffsets");
            for (int i = 0; i < cars.length; i++) {
                // Car distances are ten times the row scale: row 100 compares with 1000.
                int gap = cars[i] - row * 10;
                if (gap > 0 && gap < 80 && Math.abs(lanes[i] - offset) < 500) {
                    // A car within 500 of the player's offset is passed 600 to its far side.
                    target = lanes[i] > offset ? lanes[i] - 600 : lanes[i] + 600;
                }
            }
            // Looks about 8 frames ahead: curve 10 at speed 35 moves the aim by 8*10*35/70 = 40.
            int ahead = offset - 8 * curve * speed / 70;
            // A 150 band around the target leaves both steering keys up when near it.
            hold(6, ahead < target - 150);
            hold(4, ahead > target + 150);
            // Holds 2 only while the curve's push at the next speed is within 1.5 times that
            // speed's grip less 2; the table index stops at 45.
            hold(2, Math.abs(curve) * (speed + 1) / 70 <= grip[Math.min(speed + 1, 45)] * 6 / 4 - 2);
            hold(0, ((Boolean) Phone.value(race, "boostReady")).booleanValue());
        }
        assertEquals(Phone.DEMO, Phone.state(race));
        assertEquals(1, Phone.field(race, "trackId"));
    }
}
