import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 5: 退出游戏 ends the loop and the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() {
        GameCanvas c = Phone.start();
        Phone.press(Phone.LEFT, "退出游戏", () -> c.mainMenuIndex == 4);
        // The instance is cleared only once the MIDlet is destroyed; running being false shows the
        // loop stopped as well.
        Phone.press(Phone.FIRE, "the end", () -> MainMidlet.instance == null);
        assertFalse(GameCanvas.running);
        assertNull(MainMidlet.instance);
    }
}
