/*
 * Pauses a scoring race through pauseApp and checks that the score stands still, then startApp
 * resumes it; a pause and a start back to back must still leave exactly one game loop running.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseStopsTheLoopAndStartGoesOnWithTheRace() throws Exception {
        GameMIDlet midlet = Phone.start();
        RoadScene race = Phone.race(midlet);
        race.keyPressed('2');
        Phone.waitUntil("a score", 5000, () -> race.getScore() > 50);

        midlet.pauseApp();
        Phone.waitUntil("the race to pause", 2000, race::isPaused);
        int score = race.getScore();
        Thread.sleep(500);
        assertEquals(score, race.getScore());

        midlet.startApp();
        Phone.waitUntil("the race to go on", 2000, () -> race.getScore() > score);
        assertEquals(Phone.RACE, Phone.state(race));

        // Paused and started again before the loop has seen the pause: still one loop.
        midlet.pauseApp();
        midlet.startApp();
        Thread.sleep(500);
        assertEquals(1, loops());
    }

    /**
     * Counts stack frames of GameMIDlet.run across all live threads; each running loop has one, so
     * a second loop thread would make the count 2.
     */
    private static int loops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameMIDlet") && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        return loops;
    }
}
