/**
 * Called once by GameMIDlet.startApp on the first start. The game needs nothing set up on the
 * device beyond what the screens do themselves, so this does nothing.
 */
public class DeviceSetup {

    /**
     * Has no body, so calling it again changes nothing.
     */
    public static void init() {
    }
}
