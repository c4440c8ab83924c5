/*
 * Walks the map part of the real game through Phone, with the CALM seed keeping random battles
 * away. It covers the new game's story and curtain, steps, walls and scrolling, talking, the exit
 * to map 2 and back, and a hero joining. Tests assert GameCanvas's public fields and, after
 * waiting a frame, pixels of the painted screen.
 */
import java.util.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 6, 7, 8 and 9: a new game, walking, talking, stepping on events, party changes. */
public class MapTest {
    @After
    public void backToMenu() {
        Phone.toMenu();
    }

    @Test
    public void newGameShowsStoryThenMapOneBehindCurtain() {
        GameCanvas c = Phone.start();
        // A leftover flag value, which starting a new game is expected to clear back to 0.
        c.flagTable[5] = 9;
        Phone.press(Phone.FIRE, "the story page", () -> c.phase2 == 6);
        // One more frame, so the page is painted before its pixel is read.
        Phone.frames(1);
        assertEquals(0xF2E9C0, Phone.pixel(120, 290));
        // Caught while the curtain is still part open and the map's name shows; mapNames starts at
        // map 1, hence mapIndex - 1.
        Phone.press(Phone.RIGHT_SOFT, "the curtain", () -> c.phase == 2 && c.phase2 == 4 && c.curtainStep > 2);
        assertEquals("太和城", c.mapNames[c.mapIndex - 1]);
        assertEquals(0xF0E5D1, Phone.pixel(70, 90));
        Phone.waitFor("the map", () -> c.phase2 == 0);
        assertEquals(1, c.mapIndex);
        assertEquals(1, c.cursorCol);
        assertEquals(9, c.cursorRow);
        assertEquals(20, c.mapWidth);
        // cells beyond the edge of map 1 take its filler tile
        assertEquals(30, c.getDefaultTile());
        assertEquals(0, c.flagTable[5]);
        assertEquals(10, c.unitStats[0][2]);
    }

    @Test
    public void walkingMovesOneTileAStepWallsBlockAndTheViewScrolls() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        // Pressing toward a wall turns the player without moving: row 9 and column 1 stay.
        Phone.face(Phone.UP, 2);
        assertEquals(9, c.cursorRow);
        Phone.face(Phone.LEFT, 4);
        assertEquals(1, c.cursorCol);
        int top = c.viewRow;
        // A step down moves one row, scrolls the view one row and leaves the player facing down
        // (1).
        Phone.step(Phone.DOWN);
        assertEquals(10, c.cursorRow);
        assertEquals(1, c.facing);
        assertEquals(top + 1, c.viewRow);
        for (int col = 2; col <= 4; col++) {
            Phone.step(Phone.RIGHT);
            assertEquals(col, c.cursorCol);
        }
        Phone.step(Phone.DOWN);
        int left = c.viewCol;
        // Of the two steps right to column 6, only one scrolls the view.
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.RIGHT);
        assertEquals(6, c.cursorCol);
        assertEquals(left + 1, c.viewCol);
    }

    @Test
    public void talkingGivesMessagesItemsAndFlagsOnce() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        Phone.step(Phone.DOWN);
        short pills = c.enemyStats[0][0];
        Phone.press(Phone.FIRE, "the talk", () -> c.active);
        List<String> said = Phone.finishEvent();
        assertEquals(3, said.size());
        assertEquals("老人：前面的林间道很危险，路上要小心那些虫子。", said.get(0));
        assertEquals("得到止血丹X2\n益气丹X1\n", said.get(2));
        // The talk gives two of item 0, sets flag 1 and clears blockMap[1][11], the cell the
        // player later walks into.
        assertEquals(pills + 2, c.enemyStats[0][0]);
        assertEquals(1, c.flagTable[1]);
        assertEquals(0, c.blockMap[1][11]);
        // A second FIRE starts no script and adds no items.
        Phone.hold(Phone.FIRE, 3);
        assertFalse(c.active);
        assertEquals(pills + 2, c.enemyStats[0][0]);
        Phone.step(Phone.DOWN);
        assertEquals(11, c.cursorRow);
    }

    @Test
    public void steppingOnTheExitGoesToMapTwoAndBack() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        Phone.walkToTheExit();
        // Animation kind 10 on the active entity is the exit's closing animation, seen before the
        // map changes.
        Phone.waitFor("the closing animation", () -> c.entities != null && c.activeEntity >= 0 && c.entities[c.activeEntity].animKind == 10);
        Phone.waitFor("map 2", () -> c.mapIndex == 2 && c.phase2 == 0 && c.mapWidth == 16);
        assertEquals(2, c.cursorCol);
        assertEquals(9, c.cursorRow);
        assertEquals(15, c.tableWidth);
        Phone.step(Phone.LEFT);
        Phone.waitFor("map 1", () -> c.mapIndex == 1 && c.phase2 == 0 && c.mapWidth == 20);
        // Back on map 1, the player stands at column 4 of row 10, beside the exit tile at column
        // 5.
        assertEquals(4, c.cursorCol);
        assertEquals(10, c.cursorRow);
    }

    @Test
    public void aHeroJoinsAtTheLeadersLevel() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        assertEquals(0, c.unitStats[2][0]);
        Phone.face(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE, "the talk", () -> c.active);
        assertEquals(1, Phone.finishEvent().size());
        Phone.waitFor("the script", () -> !c.active);
        // Slot 2's column 0 turns from 0 to 1 when the third hero joins, at the leader's level and
        // with hit points at their maximum in column 4. The cell the talk faced becomes walkable.
        assertEquals(1, c.unitStats[2][0]);
        assertEquals(c.unitStats[0][1], c.unitStats[2][1]);
        assertEquals(c.unitStats[2][4], c.unitStats[2][2]);
        assertTrue(c.isWalkable(2, 9));
    }
}
