import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator, and reads what it shows. MicroEmulator
 * keeps its state in statics, so Surefire gives each test class, and so each start, its own JVM.
 */
class Phone {

    /**
     * Values of RoadScene.gameState as these tests read them.
     */
    static final int DEMO = 0, LIGHTS = 2, RACE = 3, LEVEL = 8;

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameMIDlet start(String... options) throws Exception {
        // The MIDlet class name goes last, after --usesystemclassloader and the caller's options,
        // so the MIDlet is built from the same classes the tests cast to.
        String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "GameMIDlet";
        Headless.main(args);
        // A one-element array, since the lambda cannot assign a local variable.
        final GameMIDlet[] midlet = new GameMIDlet[1];
        waitUntil("the title screen", 10000, () -> {
            midlet[0] = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            // The MIDlet can exist before its title is shown, so both are checked.
            return midlet[0] != null && current(midlet[0]) instanceof TitleScreen;
        });
        return midlet[0];
    }

    static Displayable current(GameMIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Display.setCurrent takes effect on MicroEmulator's own thread, so a test waits for it. */
    static Displayable shows(GameMIDlet midlet, Class type) throws Exception {
        waitUntil(type.getName(), 5000, () -> type.isInstance(current(midlet)));
        return current(midlet);
    }

    /**
     * Polls every 10 ms and fails only after a check past the deadline; exceptions from the
     * condition pass straight through.
     */
    static void waitUntil(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static String labels(Displayable d) throws Exception {
        // getCommands is not public, so it is reached by reflection; labels come out as [a][b] in
        // the Vector's order.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        String text = "";
        for (int i = 0; i < commands.size(); i++) {
            text += "[" + ((Command) commands.elementAt(i)).getLabel() + "]";
        }
        return text;
    }

    /** Reads one of the race's own fields, such as its state or the car's position. */
    static Object value(RoadScene race, String name) throws Exception {
        Field f = RoadScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(race);
    }

    static int field(RoadScene race, String name) throws Exception {
        // A field that is not an int throws ClassCastException.
        return ((Integer) value(race, name)).intValue();
    }

    static int state(RoadScene race) throws Exception {
        return field(race, "gameState");
    }

    /** New game from the title's menu, up to the moment the race is on screen. */
    static RoadScene newGame(GameMIDlet midlet) throws Exception {
        TitleScreen title = (TitleScreen) current(midlet);
        title.commandAction(BaseCanvas.cmdNewGame, title);
        return (RoadScene) shows(midlet, RoadScene.class);
    }

    /** New game from the title's menu, up to the moment the lights turn green. */
    static RoadScene race(GameMIDlet midlet) throws Exception {
        RoadScene race = newGame(midlet);
        // 20 s covers the select screen and the lights.
        waitUntil("the green light", 20000, () -> state(race) == RACE);
        return race;
    }
}
