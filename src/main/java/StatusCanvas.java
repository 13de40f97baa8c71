/**
 * Adds a decimal value formatter, a no-op top-score hook, and an onEvent call whenever hiding
 * pauses a running canvas.
 */
public class StatusCanvas extends BaseCanvas {

    public void setTopScore(int score) {
    }

    public String formatValue(int value) {
        return "" + value;
    }

    public boolean isEnabled() {
        return true;
    }

    public void hideNotify() {
        boolean paused = started && !isPaused();
        super.hideNotify();
        if (paused) onEvent();
    }
}
