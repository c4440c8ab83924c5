/*
 * Pauses the MIDlet through MicroEmulator's MIDletAccess and shows another Form as a call would.
 * It then starts the MIDlet again and checks that the same GameCanvas returns to the display and
 * still takes keys.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertSame;

/** Job 17: the phone pauses the MIDlet and starts it again; the game's screen comes back. */
public class PauseTest {
    @Test
    public void theScreenShownAtPauseComesBackOnStart() throws Exception {
        GameCanvas c = Phone.start();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        Form call = new Form("call");
        Display.getDisplay(MainMidlet.instance).setCurrent(call);
        Phone.waitFor("another screen", () -> Phone.display().getCurrent() == call);
        midlet.startApp();
        Phone.waitFor("the game again", () -> Phone.display().getCurrent() == c);
        assertSame(c, GameCanvas.instance);
        // The menu moving on a key press shows the game loop runs again after the restart.
        Phone.press(Phone.RIGHT, "the menu to answer", () -> c.mainMenuIndex == 1);
    }
}
