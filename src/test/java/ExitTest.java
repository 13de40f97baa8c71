/*
 * Exit from the title's menu must end the MIDlet within five seconds, which shows as MicroEmulator
 * no longer holding a context for it.
 */
import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameMIDlet midlet = Phone.start();
        TitleScreen title = (TitleScreen) Phone.current(midlet);
        title.commandAction(BaseCanvas.cmdExit, title);
        Phone.waitUntil("the MIDlet to end", 5000, () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
