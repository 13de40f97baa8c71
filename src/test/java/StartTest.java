/*
 * A fresh start must show the title screen with its six commands in this order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheTitleWithItsMenu() throws Exception {
        GameMIDlet midlet = Phone.start();
        assertEquals("[New game][Sound on][High scores][Help][About][Exit]",
                Phone.labels(Phone.current(midlet)));
    }
}
