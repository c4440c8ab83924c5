/*
 * Drives a fresh GameCanvas through simulated key presses and checks its fields, its message texts
 * and its screen pixels. open walks from the map to one hero's status page and one of its tabs.
 * equip picks a body part and a list entry on the equipment page and returns the message that
 * follows. redTextIn scans a screen rectangle for strongly red pixels. Each Phone.press call takes
 * a label and a condition to wait for, and the @After hook returns to the menu so every test
 * starts from the same place.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 13: the status screens; then the equipment slot rules, bonuses and the heal cap of items. */
public class StatusTest {
    /**
     * Tab numbers follow the order of equipSlot and also index the pages array in open, so they
     * must stay 0 to 2.
     */
    static final int EQUIPMENT = 0, ITEMS = 1, SKILLS = 2;

    @After
    public void backToMenu() {
        Phone.toMenu();
    }

    /** From the map: the status screens, a hero's page and one of its three tabs. */
    static void open(GameCanvas c, int hero, int tab) {
        Phone.press(Phone.RIGHT_SOFT, "the heroes", () -> c.phase2 == 1 && c.statusPage == 0);
        while (c.activeSlot != hero) {
            // The slot is copied into at before the press, so the wait condition compares against
            // the value from before the key.
            int at = c.activeSlot;
            Phone.press(Phone.DOWN, "the next hero", () -> c.activeSlot != at);
        }
        Phone.press(Phone.FIRE, "the hero's page", () -> c.statusPage == 1);
        while (c.equipSlot != tab) {
            int at = c.equipSlot;
            Phone.press(Phone.RIGHT, "the next tab", () -> c.equipSlot != at);
        }
        // The statusPage reached from each tab: EQUIPMENT gives 2, ITEMS gives 3, SKILLS gives 5.
        int[] pages = {2, 3, 5};
        Phone.press(Phone.FIRE, "the tab", () -> c.statusPage == pages[tab]);
    }

    /** On the equipment page: a body part, then entry n of the list, then fire. */
    static String equip(GameCanvas c, int part, int n) {
        while (c.cursorColumn != part) {
            int at = c.cursorColumn;
            // The direction comes from comparing the target with the current column; for part 2
            // from column 0 it presses DOWN.
            Phone.press(part > at ? Phone.DOWN : Phone.UP, "the part", () -> c.cursorColumn != at);
        }
        Phone.press(Phone.FIRE, "the list", () -> c.mode == 1);
        // The list position is the sum armorLevel + actionFlag, so entry 4 is reached when that
        // sum is 4, whatever the split.
        while (c.armorLevel + c.actionFlag != n) {
            int at = c.armorLevel + c.actionFlag;
            Phone.press(Phone.DOWN, "the next entry", () -> c.armorLevel + c.actionFlag != at);
        }
        Phone.press(Phone.FIRE, "the change", () -> c.mode == 0);
        // Returns the closed message's text, or an empty string when the change showed no message.
        return c.messageShown ? Phone.closeMessage() : "";
    }

    static boolean redTextIn(int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = Phone.pixel(x, y);
                // Red above 180 with green and blue below 80; for example 0xC83232 gives 200, 50,
                // 50 and counts.
                if ((rgb >> 16) > 180 && (rgb >> 8 & 0xff) < 80 && (rgb & 0xff) < 80) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theStatusScreensShowHeroesTabsAndKnownSkills() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        // The red text expected below is on hero 1's skills tab once this stat is set to 1.
        c.unitStats[1][23] = 1;
        open(c, 1, SKILLS);
        Phone.frames(2);
        assertTrue(redTextIn(15, 50, 120, 72));
        Phone.hold(Phone.DOWN, 3);
        assertEquals(0, c.combo);
        Phone.press(Phone.RIGHT_SOFT, "the hero's page", () -> c.statusPage == 1);
        Phone.press(Phone.LEFT, "物品", () -> c.equipSlot == ITEMS);
        Phone.press(Phone.FIRE, "the items", () -> c.statusPage == 3);
        Phone.press(Phone.RIGHT_SOFT, "the hero's page", () -> c.statusPage == 1);
        Phone.press(Phone.RIGHT_SOFT, "the heroes", () -> c.statusPage == 0);
        Phone.press(Phone.UP, "辛", () -> c.activeSlot == 0);
        Phone.press(Phone.FIRE, "辛's page", () -> c.statusPage == 1);
        Phone.press(Phone.LEFT, "装备", () -> c.equipSlot == EQUIPMENT);
        Phone.press(Phone.FIRE, "the equipment", () -> c.statusPage == 2);
        Phone.frames(2);
        // The same rectangle on hero 0's equipment page must hold no red text.
        assertFalse(redTextIn(15, 50, 120, 72));
        Phone.press(Phone.RIGHT_SOFT, "辛's page", () -> c.statusPage == 1);
        Phone.press(Phone.RIGHT_SOFT, "the heroes", () -> c.statusPage == 0);
        Phone.press(Phone.RIGHT_SOFT, "the map", () -> c.phase2 == 0);
    }

    @Test
    public void equipmentKeepsEachSlotsRulesAndMovesItsBonusOnAndOff() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        open(c, 0, EQUIPMENT);
        // the list: 户撒刀 12, 拂尘 13, 羽扇 16, 布衣 19, 布鞋 24, 目虫 31, then 卸下装备
        assertEquals("辛不能装备拂尘", equip(c, 1, 1));
        assertEquals("布衣不能装在此位置！", equip(c, 1, 3));
        assertEquals(0, c.unitStats[0][21]);
        assertEquals("辛装备上户撒刀", equip(c, 1, 0));
        assertEquals(3, c.unitStats[0][6]);
        assertEquals(0, c.enemyStats[12][0]);
        // The swap takes the old item off first, so the stat at index 6 drops from 3 to 2 and the
        // count under index 12 goes back from 0 to 1.
        assertEquals("辛卸下户撒刀\n装备上目虫(手)", equip(c, 1, 4));
        assertEquals(2, c.unitStats[0][6]);
        assertEquals(1 + 2, c.unitStats[0][9]);
        assertEquals(1, c.enemyStats[12][0]);
        assertEquals("辛装备上布鞋", equip(c, 2, 4));
        assertEquals(1 + 1, c.unitStats[0][8]);
        assertEquals("辛卸下布鞋\n", equip(c, 2, 5));
        assertEquals(1, c.unitStats[0][8]);
        assertEquals(0, c.unitStats[0][22]);
        assertEquals(3, c.enemyStats[24][0]);
        // With a count of 1 under index 22, entry 4 of part 0 becomes 咒文符衣, which adds 35 to the
        // stat at index 7.
        c.enemyStats[22][0] = 1;
        int defence = c.unitStats[0][7];
        assertEquals("辛装备上咒文符衣", equip(c, 0, 4));
        assertEquals(defence + 35, c.unitStats[0][7]);
    }

    @Test
    public void anItemUsedOnTheMapHealsUpToTheMaximumAndLeavesTheStock() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        // Starting at 2, the value is expected to end at 8 after one item, and the stock under
        // index 0 at 19.
        c.unitStats[1][2] = 2;
        open(c, 1, ITEMS);
        Phone.press(Phone.FIRE, "a message", () -> c.messageShown);
        assertEquals("丹使用了一个止血丹", Phone.closeMessage());
        assertEquals(8, c.unitStats[1][2]);
        assertEquals(19, c.enemyStats[0][0]);
        Phone.press(Phone.DOWN, "益气丹", () -> c.cursorRow2 == 1);
        Phone.press(Phone.FIRE, "a message", () -> c.messageShown);
        assertEquals("丹使用了一个益气丹", Phone.closeMessage());
        assertEquals(6, c.unitStats[1][3]);
        assertEquals(9, c.enemyStats[3][0]);
    }
}
