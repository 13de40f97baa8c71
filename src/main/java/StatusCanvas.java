/**
 * Base for the race canvas. When it is hidden while running, onEvent is also fired.
 */
public class StatusCanvas extends BaseCanvas {

    public void applyDelta(int result) {
    }

    public String formatValue(int value) {
        return "" + value;
    }

    public boolean isEnabled() {
        return true;
    }

    public void hideNotify() {
        // Read before super.hideNotify, because that call pauses the canvas.
        boolean paused = started && !isPaused();
        super.hideNotify();
        if (paused) onEvent();
    }
}
