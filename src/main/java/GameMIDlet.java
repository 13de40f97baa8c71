/*
 * Owns the application lifecycle. The constructor loads the localized strings and help text,
 * builds the title and race screens and loads the sounds; startApp then shows the title and starts
 * a loop thread running run. The loop ticks the screen that state selects (0 title, 1 race). A
 * screen reporting isActive, or a request from setNewGame, sets pendingAction, which
 * processPendingAction turns into startRace or finishRace. pauseApp and destroyApp only set flags
 * that make the loop exit, after which the loop pauses or stops the current screen and, on quit,
 * cleans up.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    private Display display;
    private RoadScene raceScreen;
    private TitleScreen titleScreen;
    /**
     * True until the first race starts. While it holds, startApp shows the title afresh;
     * afterwards it resumes the screen that state names.
     */
    private boolean firstRun = true;

    /**
     * -1 before the first startApp, 0 while the title is ticked, 1 while the race is.
     */
    private int state = -1;
    private boolean quitting = false;
    private boolean finished = false;
    private boolean newGame;

    private Thread gameThread;
    private HighScoreTable highScoreTable;
    private static String[] strings;

    /**
     * -1 for none, 0 to finish the race, 1 to start it; processPendingAction resets it after
     * acting.
     */
    private int pendingAction = -1;
    /**
     * Set by destroyApp so that run does not also call notifyDestroyed.
     */
    private boolean exitRequested = false;
    private boolean paused = false;

    /**
     * Strings after the first 20 form a separate list, read by index from 0.
     */
    public static int getExtraStringCount() {
        return strings.length - 20;
    }

    public static String getExtraString(int index) {
        return strings[20 + index];
    }

    public String getString(int index) {
        return strings[index];
    }

    public GameMIDlet() {
        try {
            String locale = null;
            try {
                // Without the property, getProperty returns null and length throws; the catch
                // leaves locale null, which selects /en. A tag such as en-US is cut to its first
                // two letters.
                locale = System.getProperty("microedition.locale");
                if (locale.length() > 2) {
                    locale = locale.substring(0, 2);
                }
            } catch (Exception e) {
            }

            String resPath = (locale != null)
                    ? "/" + locale.toLowerCase()
                    : "/en";

            // Falls back to /en when no resource exists for the locale.
            InputStream stream = getClass().getResourceAsStream(resPath);
            if (stream == null) {
                stream = getClass().getResourceAsStream("/en");
            }

            // The resource holds a count byte, then that many UTF strings.
            DataInputStream dataStream = new DataInputStream(stream);
            int count = dataStream.readByte();
            strings = new String[count];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dataStream.readUTF();
            }
            stream.close();
            stream = null;

            // The help text is one UTF string in a parallel .hlp resource, with the same fallback.
            stream = getClass().getResourceAsStream(resPath + ".hlp");
            if (stream == null) {
                stream = getClass().getResourceAsStream("/en.hlp");
            }

            dataStream = new DataInputStream(stream);
            String helpText = dataStream.readUTF();
            stream.close();
            stream = null;

            try {
                // Any failure building the table leaves it null; the rest of the code then skips
                // high scores and uses 0 as the top score.
                highScoreTable = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
            } catch (Throwable e) {
                highScoreTable = null;
            }

            display = Display.getDisplay(this);

            // setMidlet must come before init, which reads labels from the midlet.
            titleScreen = new TitleScreen();
            titleScreen.setMidlet(this);
            titleScreen.setInfoText(helpText);
            titleScreen.setHighScores(highScoreTable);
            titleScreen.init(null);
            titleScreen.setCommandListener(titleScreen);

            GameConfig config = new GameConfig();
            raceScreen = new RoadScene();
            raceScreen.setMidlet(this);
            raceScreen.init(config);
            // Both screens send their commands to the title screen, which handles the menu for
            // both.
            raceScreen.setCommandListener(titleScreen);

            SoundManager.loadAll(this);

            // The race screen also formats the score values in the high-score list.
            titleScreen.setFormatter(raceScreen);
            BaseCanvas.setContinueOffered(raceScreen.isResumable());
        } catch (Exception e) {
            e.printStackTrace();
            this.notifyDestroyed();
        }
    }

    public void startApp() {
        try {
            // A loop that has not yet seen the last pause ends first, so only one loop runs.
            if (paused && gameThread != null) {
                gameThread.join();
                gameThread = null;
            }
            exitRequested = false;
            paused = false;
            finished = false;
            // The first launch shows the title; a later startApp resumes whichever screen the loop
            // was on when it paused.
            if (firstRun) {
                titleScreen.start();
                DeviceSetup.init();
                display.setCurrent(titleScreen);
                pendingAction = -1;
                state = 0;
            } else {
                if (state == 0) {
                    titleScreen.resume();
                } else {
                    raceScreen.resume();
                }
            }

            // The loop ended by a pause is cleared above, so a resume starts a fresh loop thread.
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.notifyDestroyed();
        }
    }

    public void pauseApp() {
        paused = true;
    }

    /**
     * Sets flags only. Joining waits for the loop to stop the current screen and clean up before
     * returning.
     */
    public void destroyApp(boolean unconditional) {

        exitRequested = true;
        quitting = true;

        try {
            if (gameThread != null) {
                gameThread.join();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Called from the title's menu; pendingAction 1 makes the loop start the race on its next
     * pass.
     */
    public void setNewGame(boolean newGame) {
        this.newGame = newGame;
        pendingAction = 1;
    }

    private void finishRace() {
        // A repeated request while the title is already running is ignored.
        if (state == 0) return;
        state = 0; // title state

        boolean showResult = false;
        // A race that is active but no longer resumable counts as finished; its score is checked
        // against the table.
        if (raceScreen.isActive() && !raceScreen.isResumable()) {
            raceScreen.stop();
            BaseCanvas.setContinueOffered(raceScreen.isResumable());
            // A score that qualifies in category 0 sends the player to the name entry form instead
            // of the title.
            if (highScoreTable != null && highScoreTable.isHighScore(0, raceScreen.getScore())) {
                showResult = true;
            }
        } else if (!raceScreen.isPaused()) {
            raceScreen.pause();
            BaseCanvas.setContinueOffered(raceScreen.isResumable());
        } else {
            BaseCanvas.setContinueOffered(raceScreen.isResumable());
        }

        // start clears the title's finished flag, so the loop does not treat it as active at once,
        // and resetElapsed restarts its timing.
        titleScreen.start();
        titleScreen.resetElapsed();

        if (showResult) {
            titleScreen.setResult(0, raceScreen.getScore());
        } else {
            display.setCurrent(titleScreen);
        }
    }

    private void processPendingAction() {
        switch (pendingAction) {
            case 0: // race is finished
                finishRace();
                break;
            case 1: // start race
                startRace();
                break;
        }
        // Cleared after acting, so the next pass sees no request.
        pendingAction = -1;
    }

    public void requestQuit() {
        quitting = true;
    }

    /**
     * A new game starts the race afresh, handing it the top stored score, or 0
     * without a table. Otherwise the existing race is started or resumed.
     */
    private void startRace() {
        // Continue is offered once a race has begun.
        BaseCanvas.setContinueOffered(true);
        titleScreen.stop();
        state = 1; // race state

        if (newGame) {
            if (!raceScreen.isActive() && !firstRun) {
                raceScreen.stop();
            }
            raceScreen.repaint();
            if (highScoreTable != null) {
                raceScreen.setTopScore(highScoreTable.getScore(0, 0));
            } else {
                raceScreen.setTopScore(0);
            }
            raceScreen.start();
        } else {
            if (raceScreen.isActive()) {
                raceScreen.start();
            } else {
                raceScreen.resume();
            }
        }
        // From the race's own menu the race is already current; MicroEmulator would still send it
        // a late hideNotify, which pauses the race again.
        if (display.getCurrent() != raceScreen) {
            display.setCurrent(raceScreen);
        }
        // After this, startApp resumes the current screen instead of showing the title afresh.
        firstRun = false;

    }

    /**
     * Main loop: ticks the current screen, turns an isActive result into a queued screen switch,
     * and mirrors raceScreen.isResumable into the shared Continue flag. It runs until quit or
     * pause.
     */
    public void run() {
        // Local copy of the last Continue state pushed, so the shared flag is set only when
        // isResumable changes.
        boolean offerContinue = raceScreen.isResumable();
        boolean activeChanged = true;

        while (!finished && !paused) {
            activeChanged = false;

            if (state == 0) { // title screen
                titleScreen.tick();
                activeChanged = titleScreen.isActive();
                // Keeps a request already set by setNewGame.
                if (activeChanged && pendingAction == -1) {
                    pendingAction = 1; // start race
                }
            } else if (state == 1) {
                // game
                raceScreen.tick();
                activeChanged = raceScreen.isActive();
                if (activeChanged && pendingAction == -1) {
                    pendingAction = 0; // finish race
                }
            }

            // A screen switch and the Continue-flag sync never happen in the same pass.
            if (activeChanged || pendingAction != -1) {
                processPendingAction();
            } else if (offerContinue != raceScreen.isResumable()) {
                offerContinue = raceScreen.isResumable();
                BaseCanvas.setContinueOffered(offerContinue);
            }

            // quitting is checked after the pass, so the current screen is stopped before the loop
            // ends.
            if (quitting) {
                if (state == 0) {
                    titleScreen.stop();
                } else {
                    raceScreen.stop();
                }
                finished = true;
            }
        }

        // Only a quit cleans up; a pause leaves both screens intact for startApp.
        if (finished) {
            raceScreen.cleanup();
            titleScreen.cleanup();
            // Skipped after destroyApp, so notifyDestroyed is called only for a quit from the
            // menu.
            if (!exitRequested) {
                notifyDestroyed();
            }
        }

        // The current screen is paused here, on the loop thread, after its last tick.
        if (paused) {
            if (state == 0) {
                titleScreen.pause();
            } else {
                raceScreen.pause();
            }
        }
    }

}
