/*
 * Opens Help and then About from the title's menu, checks each text, and checks that Back returns
 * to the title both times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturnsToTheTitle() throws Exception {
        GameMIDlet midlet = Phone.start();
        TitleScreen title = (TitleScreen) Phone.current(midlet);

        title.commandAction(BaseCanvas.cmdInfo, title);
        Form form = (Form) Phone.shows(midlet, Form.class);
        assertEquals("Help", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().contains("0: turbo"));
        title.commandAction(BaseCanvas.cmdBack, form);
        Phone.shows(midlet, TitleScreen.class);

        // The About checks read the Form kept from the Help step, so they hold only while the game
        // shows both texts in one Form, with its single item replaced.
        title.commandAction(BaseCanvas.cmdAbout, title);
        Phone.shows(midlet, Form.class);
        assertEquals("About", form.getTitle());
        assertEquals(1, form.size());
        assertTrue(((StringItem) form.get(0)).getText().contains("v1.0.5"));
        title.commandAction(BaseCanvas.cmdBack, form);
        Phone.shows(midlet, TitleScreen.class);
    }
}
