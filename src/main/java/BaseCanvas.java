/*
 * Provides the shared canvas base for the game's screens. It loads the sound setting from a record
 * store, builds the menu commands once, drives each frame through tick, and routes key events and
 * drawing to overridable hooks. The game loop calls tick repeatedly. tick measures the real time
 * since the last call, smooths it over five frames, passes that average and a running total to
 * update, then repaints if the canvas is on screen. start, pause, resume and stop set the flags
 * that tick and paint read, and hideNotify and showNotify call pause and resume automatically once
 * started.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends Canvas implements CommandListener {

    /**
     * Starts true, so tick does nothing until start or resume clears it.
     */
    private boolean paused = true;
    /**
     * Off-screen image that frames are drawn into only when the platform does not double-buffer
     * the canvas; otherwise it stays null.
     */
    private Image backBuffer;
    /**
     * Must be set through setMidlet before init, which reads menu labels from it.
     */
    protected GameMIDlet midlet;
    /**
     * Set by start and resume and cleared by stop. While it is false, paint shows only a blank
     * fill and the notify handlers neither pause nor resume.
     */
    boolean started = false;

    /**
     * Five running sums. Each slot collects every frame time for five frames, so the slot about to
     * be read holds the last five frame times.
     */
    private int[] frameTimes = new int[5];
    /**
     * Smoothed frame time in milliseconds that is passed to update. It starts at 20 until
     * resetFrames sets it to targetFrame.
     */
    private int averageFrame = 20;
    private int frameIndex;
    /**
     * Nominal frame length, 1000 / 50 = 20 ms, used to seed the sums on each start.
     */
    private int targetFrame;
    /**
     * Upper clamp on one measured frame, so a long stall counts as at most 500 ms.
     */
    private int maxFrame = 500;
    /**
     * Sum of the clamped frame times since start, passed to update as the total.
     */
    private int elapsedTotal;

    /**
     * The commands are static. The first canvas to run init creates them, and every canvas then
     * adds the same objects, so a handler can compare any command by reference.
     */
    static Command cmdNewGame;
    static Command cmdContinue;
    static Command cmdInfo;
    static Command cmdExit;
    static Command cmdBack;
    static Command cmdAbout;
    static Command cmdSoundOn;
    static Command cmdSoundOff;
    static Command cmdHighScores;
    static Command cmdSubmit;

    /**
     * Written as record 1 of the store on first launch and replaced by the stored record
     * afterwards; saveRecords writes the whole array back.
     */
    static byte[] saveData = {1, 1, 1}; // index 1 holds the sound setting (1 = on)

    /**
     * Last sound setting this canvas reflected in its commands. syncCommands compares it with
     * saveData[1] to know whether to swap cmdSoundOn and cmdSoundOff.
     */
    byte soundState;
    /**
     * Whether Continue is offered.
     */
    static boolean continueOffered = false;

    /**
     * Time of the previous tick. It is reset on start and resume so the paused gap is not measured
     * as one frame.
     */
    private long lastTimeMillis;

    public BaseCanvas() {

        targetFrame = 1000 / 50;
        // When the platform double-buffers, painting goes straight to the screen and backBuffer
        // stays null.
        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }
    }

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Ignores its argument; labels come from the midlet given to setMidlet. Only the first call,
     * while cmdNewGame is still null, reads the store and builds the commands, but every call adds
     * the shared commands to this canvas.
     */
    public void init(Object midlet) throws Exception {

        if (cmdNewGame == null) {
            try {
                // Opens the store, creating it if absent. An empty store receives the defaults as
                // record 1; otherwise record 1 replaces saveData. A failure is printed and the
                // defaults are kept.
                RecordStore rs = RecordStore.openRecordStore("AppData", true);
                // The store is closed even when a read or write fails.
                try {
                    if (rs.getNumRecords() == 0) {
                        rs.addRecord(saveData, 0, saveData.length);
                    } else {
                        saveData = rs.getRecord(1);
                    }
                } finally {
                    rs.closeRecordStore();
                }
                rs = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Applies the loaded setting to sound playback before any sound is played.
            SoundManager.setEnabled(saveData[1] == 1);
            soundState = saveData[1];

            cmdSubmit = new Command(this.midlet.getString(4), Command.OK, 1);
            cmdBack = new Command(this.midlet.getString(5), Command.BACK, 2);

            cmdContinue = new Command(this.midlet.getString(0), Command.SCREEN, 1);
            cmdNewGame = new Command(this.midlet.getString(10), Command.SCREEN, 2);

            cmdHighScores = new Command(this.midlet.getString(2), Command.SCREEN, 5);
            cmdInfo = new Command(this.midlet.getString(1), Command.SCREEN, 6);
            // Each sound label joins two strings: the prefix at index 14 with the state at index
            // 12 or 13.
            cmdSoundOn = new Command(this.midlet.getString(14) + this.midlet.getString(12), Command.SCREEN, 3);
            cmdSoundOff = new Command(this.midlet.getString(14) + this.midlet.getString(13), Command.SCREEN, 3);
            cmdAbout = new Command(this.midlet.getString(11), Command.SCREEN, 7);

            cmdExit = new Command(this.midlet.getString(3), Command.EXIT, 8);
        }

        addCommand(cmdNewGame);
        addCommand(cmdInfo);
        addCommand(cmdHighScores);
        // Only one of the two sound commands is attached, matching the stored setting, and
        // soundState records which one so syncCommands can swap it later.
        if (saveData[1] == 1) {
            addCommand(cmdSoundOn);
        } else {
            addCommand(cmdSoundOff);
        }
        soundState = saveData[1];

        if (cmdAbout != null) {
            addCommand(cmdAbout);
        }
        addCommand(cmdExit);
    }

    /**
     * Hook for subclasses to draw a frame. paint passes either the back buffer's Graphics or the
     * screen's.
     */
    public void drawContent(Graphics g) {
    }

    /**
     * Key hooks receive the raw key code together with its game action from getGameAction.
     */
    public void onKeyPress(int keyCode, int actionCode) {
    }

    public void onKeyRelease(int keyCode, int actionCode) {
    }

    public void onKeyRepeat(int keyCode, int actionCode) {
    }

    /**
     * init does not add Continue; syncCommands here adds it when continueOffered is set.
     */
    public void start() {
        syncCommands();
        started = true;
        paused = false;

        resetFrames();
        lastTimeMillis = System.currentTimeMillis();
    }

    private void resetFrames() {
        elapsedTotal = 0;
        frameIndex = 0;
        // A restart seeds the sums afresh rather than on what the last run left in them.
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] = 0;
        }
        // Slot j receives targetFrame (5 - j) times, which staggers the sums; for example, slot 0
        // starts at 100 when the target is 20.
        for (int i = frameTimes.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                frameTimes[j] += targetFrame;
            }
        }
        // The first average equals the target, 20 ms.
        averageFrame = targetFrame;
    }

    /**
     * Adds the clamped time to every slot, then reads the slot at frameIndex, which by now holds
     * the last five frames, and zeroes it for reuse. With a 20 ms target, a first frame of 30 ms
     * makes slot 0 hold 130, an average of 26. A next frame of 10 ms turns slot 1 from 80 + 30
     * into 120, an average of 24.
     */
    private void recordFrame(int millis) {
        if (millis > maxFrame) {
            millis = maxFrame;
        }
        elapsedTotal += millis;
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += millis;
        }

        int avg = frameTimes[frameIndex] / frameTimes.length;
        frameTimes[frameIndex] = 0;
        // Advances the index cyclically through 0 to 4.
        frameIndex = ++frameIndex % frameTimes.length;
        averageFrame = avg;
    }

    /**
     * Only sets the flag; tick stops measuring and updating while it is set.
     */
    public void pause() {
        if (!paused) {
            paused = true;
        }
    }

    /**
     * Also refreshes the commands, since the sound or Continue state may have changed while this
     * canvas was away.
     */
    public void resume() {
        paused = false;
        started = true;
        syncCommands();

        lastTimeMillis = System.currentTimeMillis();
    }

    /**
     * Clearing started makes paint show the blank fill and stops the notify handlers from pausing
     * and resuming.
     */
    public void stop() {
        started = false;
        paused = false;
    }

    public void cleanup() {
    }

    /**
     * Opens the existing store without creating it and overwrites record 1 with saveData; a
     * failure is only printed.
     */
    public void saveRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("AppData", false);
            try {
                rs.setRecord(1, saveData, 0, saveData.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook called by tick with the smoothed frame time in ms and the total elapsed ms.
     */
    public void update(int elapsed, int total) {
    }

    public void onReset() {
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Base canvases report true; the game loop reads a subclass's isActive to decide when to
     * switch screens.
     */
    public boolean isActive() {
        return true;
    }

    public void commandAction(Command c, Displayable d) {
    }

    public void paint(Graphics g) {
        if (started) {
            if (backBuffer != null) {
                drawContent(backBuffer.getGraphics());
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                drawContent(g);
            }
        } else {
            // Before start, the canvas is cleared to black on colour displays and to white on
            // monochrome ones.
            Display display = Display.getDisplay(midlet);
            if (display.isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    protected void keyPressed(int keyCode) {
        onKeyPress(keyCode, getGameAction(keyCode));
    }


    protected void keyReleased(int keyCode) {
        onKeyRelease(keyCode, getGameAction(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        onKeyRepeat(keyCode, getGameAction(keyCode));
    }

    /**
     * Pauses automatically when the canvas leaves the screen, but only once started.
     */
    public void hideNotify() {
        if (started && !isPaused()) {
            pause();
        }
    }

    public void showNotify() {
        if (started && isPaused()) {
            resume();
        }
    }

    /**
     * Called repeatedly by the game loop. Exceptions are printed, so one bad frame does not end
     * the loop.
     */
    public void tick() {
        try {
            if (!isPaused()) {
                long tempMillis = System.currentTimeMillis();
                recordFrame((int) (tempMillis - lastTimeMillis));
                lastTimeMillis = tempMillis;
                update(averageFrame, elapsedTotal);
                // Repainting is skipped while another displayable, such as a form, is current.
                // serviceRepaints waits for the paint to finish before tick goes on.
                if (Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                }
            }

            // Yields on every call, paused or not, so other threads get to run.
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the sound command only when the setting changed, then re-adds Continue depending on
     * continueOffered.
     */
    void syncCommands() {
        if (soundState != saveData[1]) {
            if (soundState == 1) {
                removeCommand(cmdSoundOn);
            } else {
                removeCommand(cmdSoundOff);
            }
            if (saveData[1] == 1) {
                addCommand(cmdSoundOn);
            } else {
                addCommand(cmdSoundOff);
            }
            soundState = saveData[1];
        }

        // Removing first keeps at most one copy; removing a command that is not attached has no
        // effect.
        removeCommand(cmdContinue);
        if (continueOffered) {
            addCommand(cmdContinue);
        }
    }

    /**
     * The flag is static, so the new value applies to every canvas the next time it syncs its
     * commands.
     */
    public static void setContinueOffered(boolean on) {
        BaseCanvas.continueOffered = on;
    }

    public void onEvent() {
    }

}
