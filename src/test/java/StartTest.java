import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/** Job 1: the first start builds the table, shows GameCanvas, loads the sheets and reaches the menu. */
public class StartTest {
    @Test
    public void startReachesMainMenu() {
        GameCanvas c = Phone.start();
        assertSame(c, Phone.display().getCurrent());
        // The last table value is in place once the thread has run; registering and showing the
        // game depend on it.
        assertEquals(35377, IntegrityTable.guardValues[17]);
        assertNotNull(c.roleImage);
        assertNotNull(c.headImage);
        assertNotNull(c.heroImage);
        assertEquals(0, c.mainMenuIndex);
        // The experience table has 50 entries.
        assertEquals(50, c.expTable.length);
        assertEquals(17, c.expTable[1]);
    }
}
