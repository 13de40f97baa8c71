/*
 * Runs the title screen and handles the menu commands of both screens, since GameMIDlet makes it
 * their listener. It shows an optional splash for four seconds of frame time, then the title
 * image, and fires onEvent once five seconds later. New Game and Continue mark it finished, which
 * the game loop reads through isActive to start the race. Info, About and High Scores fill one
 * shared form whose Back returns to the previous screen. After a qualifying race, setResult shows
 * a name entry form whose Submit saves the score and lists the table.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TitleScreen extends BaseCanvas {

    private HighScoreTable highScores;
    /**
     * drawContent clears and draws only while this is set; start, showNotify and every
     * splash-phase update set it.
     */
    private boolean redraw = true;
    private Image img;

    private Form form;
    private TextField inputFld;
    private Form inputForm;
    /**
     * Score and category kept from setResult until Submit stores them.
     */
    private int value;
    private int slot;
    private StatusCanvas valFormatter;

    private String helpText;

    /**
     * Makes the title music start on the first update only.
     */
    private boolean firstPaint = true;
    /**
     * Set by ok and read through isActive; start clears it.
     */
    private boolean finished;
    /**
     * The screen that Back on the shared form returns to.
     */
    private Displayable prevDisplayable;
    /**
     * 0 idle, 1 new game, 2 continue, set just before ok.
     */
    private int state;
    /**
     * Frame time since the splash ended or since a reset, built from update's smoothed values;
     * 100000 puts it past every threshold.
     */
    private int elapsedTime = 0;
    private Image splash;
    private int sec;
    /**
     * Sums frame time. Each time it exceeds 20, it resets and sec counts one.
     */
    private int counter;

    public void setInfoText(String helpText) {
        this.helpText = helpText;
    }

    public void setFormatter(StatusCanvas formatter) {
        valFormatter = formatter;
    }

    /**
     * state 1 (new game) makes the next race start afresh; state 2 (continue) resumes it. finished
     * tells the game loop to start the race.
     */
    private void ok() {
        midlet.setNewGame(state == 1);
        finished = true;
        state = 0;
    }

    public void onReset() {
        elapsedTime = 0;
    }

    public synchronized void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);

        if (c == cmdExit) {
            midlet.requestQuit();
        } else if (d == form && c == cmdBack) {
            Display display = Display.getDisplay(midlet);
            // Returning to the title restarts its five-second onEvent timer.
            if (prevDisplayable == this) {
                elapsedTime = 0;
            }
            display.setCurrent(prevDisplayable);
            prevDisplayable = null;

            // Emptying the form lets the next Info, About or High Scores start from a blank form.
            while (form.size() > 0) {
                form.delete(0);
            }
            return;

        } else if (c == cmdNewGame) {
            state = 1;
            ok();
        } else if (c == cmdContinue) {
            state = 2;
            ok();
        } else if (c == cmdInfo) {
            form.setTitle(midlet.getString(1));
            form.append(helpText);

            Display display = Display.getDisplay(midlet);
            prevDisplayable = display.getCurrent();
            display.setCurrent(form);

        } else if (c == cmdHighScores) {
            showHighScores(Display.getDisplay(midlet).getCurrent());

        } else if (c == cmdAbout) {
            form.setTitle(midlet.getString(11));
            form.append("Racing Fever Deluxe v1.0.5\nCopyright 2002 Northwind Games\nwww.northwind-games.example");

            Display display = Display.getDisplay(midlet);
            prevDisplayable = display.getCurrent();
            display.setCurrent(form);

        } else if (c == cmdSoundOn || c == cmdSoundOff) {
            // Flips the setting between 1 and 0: 1 + 1 = 2 and 2 % 2 = 0, while 0 + 1 = 1.
            saveData[1]++;
            saveData[1] %= 2;
            // Both screens swap their sound command, and the new setting then reaches playback and
            // the store.
            syncCommands();
            valFormatter.syncCommands();

            SoundManager.setEnabled(saveData[1] == 1);
            saveRecords();

        } else if (c == cmdSubmit) {
            if (highScores != null) {
                // Skipped when there is no table, but the list is still shown.
                highScores.addScore(slot, inputFld.getString(), value);
                try {
                    highScores.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Passing this makes Back return to the title and reset its timer.
            showHighScores(this);
        }
    }

    /**
     * Lists each category-0 entry as rank, name and the race screen's formatting of the score, one
     * per line. With no table, the form gets an empty string.
     */
    private void showHighScores(Displayable prev) {
        form.setTitle(midlet.getString(2));

        String text = "";
        if (highScores != null) {
            final int cat = 0;
            for (int i = 0; i < highScores.getCount(); i++) {
                text += "" + (i + 1) + ". ";
                text += highScores.getName(cat, i);
                text += " - ";
                text += valFormatter.formatValue(highScores.getScore(cat, i));
                text += "\n";
            }
        }

        form.append(text);
        prevDisplayable = prev;
        Display.getDisplay(midlet).setCurrent(form);
    }

    public void init(Object m) throws Exception {
        super.init(m);

        // The splash is optional; without it, the title image shows straight away.
        try {
            splash = Image.createImage("/splash.png");
        } catch (Exception e) {
            splash = null;
        }
        // One form serves Info, About and High Scores, with only Back on it.
        form = new Form("");
        form.addCommand(cmdBack);
        form.setCommandListener(this);

        // Name entry takes at most 8 characters.
        inputFld = new TextField(midlet.getString(8), "", 8, TextField.ANY);
        inputFld.setMaxSize(8);
        inputForm = new Form(midlet.getString(7));
        inputForm.addCommand(cmdSubmit);
        inputForm.setCommandListener(this);

        inputForm.append(inputFld);
    }

    public void setHighScores(HighScoreTable highScores) {
        this.highScores = highScores;
    }

    /**
     * A missing title.png leaves img null, and drawTitle then draws nothing over the clear.
     */
    public void start() {
        try {
            img = Image.createImage("/title.png");
        } catch (Exception e) {
        }

        state = 0;
        finished = false;
        redraw = true;
        super.start();
    }

    public void resetElapsed() {
        elapsedTime = 0;
    }

    public void update(int elapsed, int total) {

        try {

            counter += elapsed;
            if (counter > 20) {
                counter = 0;
                sec++;
            }

            elapsedTime += elapsed;

            // While a splash exists, every update forces a redraw. At 4000 ms the splash is
            // dropped and the timer restarts for the title.
            if (splash != null) {
                redraw = true;
                if (elapsedTime < 4000) return;
                splash = null;
                elapsedTime = 0;
            }

            final int paintTime = 5000;
            // Fires once as elapsedTime crosses 5000: with 20 ms frames, the update that moves it
            // from 4990 to 5010 triggers it, and later updates do not.
            if (elapsedTime >= paintTime && elapsedTime - elapsed < paintTime) onEvent();

            if (firstPaint) {
                firstPaint = false;
                SoundManager.playTitle();
            }

            // Sleeps 10 ms on each idle update to slow the loop; after New Game or Continue it
            // returns at once.
            switch (state) {
                case 1:
                case 2:
                    break;
                default:
                    Thread.sleep(10);
            }
        } catch (Exception e) {
        }
    }

    public void drawContent(Graphics g) {

        if (redraw) {
            Display display = Display.getDisplay(midlet);
            if (display.isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        if (redraw) {
            redraw = false;
            drawTitle(g);
        }
    }

    private void drawTitle(Graphics g) {
        if (img == null) return;

        // Centres a 176 by 144 area on the canvas; on a 176 by 208 screen, offset is 0 and base is
        // 32.
        int offset = (getWidth() - 176) / 2;
        int base = (getHeight() - 144) / 2;

        if (splash != null) {
            // Splash timeline: blank until 1000 ms, the splash until 3000 ms, then a clear fill
            // until update removes the splash at 4000 ms.
            if (elapsedTime >= 3000) {
                Display display = Display.getDisplay(midlet);
                if (display.isColor()) {
                    g.setColor(0, 0, 0);
                } else {
                    g.setColor(0xffffff);
                }
                g.fillRect(0, 0, getWidth(), getHeight());
            } else if (elapsedTime >= 1000) {
                int dx = (176 - splash.getWidth()) / 2;
                int dy = (144 - splash.getHeight()) / 2;
                g.drawImage(splash, offset + dx, base + dy, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int x = offset + (176 - img.getWidth()) / 2;
            int y = base + (144 - img.getHeight()) / 2;
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Any key press triggers onEvent.
     */
    public void onKeyPress(int keyCode, int actionCode) {
        onEvent();
    }

    /**
     * Redraws when the screen returns, since drawing happens only while redraw is set.
     */
    public void showNotify() {
        super.showNotify();
        redraw = true;
    }

    public void stop() {
        super.stop();

        SoundManager.stopSound();

        // Putting elapsedTime far past 5000 keeps onEvent from firing.
        elapsedTime = 100000;

        // Releases the images; start loads the title image again.
        img = null;
        splash = null;
    }

    /**
     * Shows the name entry form; its Submit stores value under cat.
     */
    public void setResult(int cat, int value) {
        this.value = value;
        this.slot = cat;

        Display display = Display.getDisplay(midlet);
        display.setCurrent(inputForm);

        elapsedTime = 100000;
    }

    public boolean isActive() {
        return finished;
    }

}
