/*
 * Checks the main menu through real key presses. LEFT and RIGHT cycle its five entries both ways
 * and wrap around, 继续游戏 without a save shows a message and stays on the menu, the help and about
 * pages open and close by soft key, and 开始游戏 leads through the story to map 1. turnTo presses
 * RIGHT one entry at a time, waiting for each change.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Jobs 2 and 4: the main menu's five entries, the help and about pages. */
public class MenuTest {
    @After
    public void backToMenu() {
        Phone.toMenu();
    }

    static void turnTo(GameCanvas c, int entry) {
        while (c.mainMenuIndex != entry) {
            int at = c.mainMenuIndex;
            Phone.press(Phone.RIGHT, "the next entry", () -> c.mainMenuIndex != at);
        }
    }

    @Test
    public void theMainMenuCyclesBothWaysAndOpensEachEntry() {
        GameCanvas c = Phone.start();
        // From entry 0, LEFT wraps to the last entry, and RIGHT from there wraps back to 0.
        Phone.press(Phone.LEFT, "the last entry", () -> c.mainMenuIndex == 4);
        assertEquals("退出游戏", c.mainMenuItems[c.mainMenuIndex]);
        Phone.press(Phone.RIGHT, "the first entry", () -> c.mainMenuIndex == 0);
        Phone.press(Phone.RIGHT, "继续游戏", () -> c.mainMenuIndex == 1);
        Phone.press(Phone.FIRE, "a message", () -> c.messageShown);
        assertEquals("没有进度", Phone.closeMessage());
        assertEquals(1, c.phase);
        assertEquals(0, c.phase2);
        turnTo(c, 2);
        // LEFT_SOFT opens the help page, as FIRE does in the next test.
        Phone.press(Phone.LEFT_SOFT, "the help page", () -> c.phase2 == 3);
        Phone.press(Phone.RIGHT_SOFT, "the menu", () -> c.phase2 == 0);
        turnTo(c, 3);
        Phone.press(Phone.FIRE, "the about page", () -> c.phase2 == 4);
        Phone.press(Phone.RIGHT_SOFT, "the menu", () -> c.phase2 == 0);
        turnTo(c, 0);
        Phone.press(Phone.FIRE, "the story page", () -> c.phase2 == 6);
        Phone.press(Phone.RIGHT_SOFT, "map 1", () -> c.phase == 2);
    }

    @Test
    public void helpPagesOnAndBackAndAboutShowsItsPage() {
        GameCanvas c = Phone.start();
        turnTo(c, 2);
        Phone.press(Phone.FIRE, "the help page", () -> c.phase2 == 3);
        Phone.frames(1);
        // The first help page's pixel, checked only after the page has been left.
        int first = Phone.pixel(120, 290);
        Phone.press(Phone.DOWN, "page 2", () -> c.pageIndex == 1);
        Phone.frames(2);
        assertEquals(1, c.pageIndex);
        Phone.press(Phone.UP, "page 1", () -> c.pageIndex == 0);
        // FIRE also turns the page forward.
        Phone.press(Phone.FIRE, "page 2", () -> c.pageIndex == 1);
        Phone.press(Phone.RIGHT_SOFT, "the menu", () -> c.phase2 == 0);
        assertEquals(0xF2E9C0, first);
        turnTo(c, 3);
        Phone.press(Phone.FIRE, "the about page", () -> c.phase2 == 4);
        Phone.frames(1);
        assertEquals(0xF2E9C0, Phone.pixel(120, 290));
        Phone.press(Phone.RIGHT_SOFT, "the menu", () -> c.phase2 == 0);
        assertEquals(1, c.phase);
    }
}
