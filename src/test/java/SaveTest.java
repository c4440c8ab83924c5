/*
 * Tests the pause menu, saving and loading through the sunx_nirvana record store, continuing from
 * the main menu, an unreadable save and a long message. Headless keeps record stores in memory, so
 * a save lasts as long as the test JVM, and one test can read a save another wrote. pause and save
 * drive the pause menu by key, and @After brings each test back to the main menu.
 */
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Jobs 14, 15 and 16: the pause menu, saving and continuing, the message box. */
public class SaveTest {
    @After
    public void backToMenu() {
        Phone.toMenu();
    }

    /** Opens the pause menu on the map and moves its cursor to an entry. */
    static void pause(GameCanvas c, int entry) {
        // Opens the menu from the map. DOWN then moves one entry at a time from wherever the
        // cursor rests.
        Phone.press(Phone.LEFT_SOFT, "the pause menu", () -> c.phase2 == 2);
        while (c.pauseIndex != entry) {
            int at = c.pauseIndex;
            Phone.press(Phone.DOWN, "the next entry", () -> c.pauseIndex != at);
        }
    }

    static void save(GameCanvas c) {
        // Entry 1 saves; RIGHT_SOFT then leaves the pause menu for the map.
        pause(c, 1);
        Phone.press(Phone.FIRE, "a message", () -> c.messageShown);
        assertEquals("保存成功", Phone.closeMessage());
        Phone.press(Phone.RIGHT_SOFT, "the map", () -> c.phase2 == 0);
    }

    static void talkToTheOldMan(GameCanvas c) {
        Phone.step(Phone.DOWN);
        Phone.press(Phone.FIRE, "the talk", () -> c.active);
        Phone.finishEvent();
    }

    @Test
    public void thePauseMenuReturnsShowsHelpAndLeavesForTheMainMenu() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        pause(c, 0);
        // Entry 0 returns to the map.
        Phone.press(Phone.FIRE, "the map", () -> c.phase2 == 0);
        pause(c, 3);
        Phone.press(Phone.FIRE, "the help page", () -> c.phase2 == 5);
        // RIGHT_SOFT on the help page goes back to the pause menu, where UP moves from entry 3 to
        // 2.
        Phone.press(Phone.RIGHT_SOFT, "the pause menu", () -> c.phase2 == 2);
        Phone.press(Phone.UP, "游戏帮助 again", () -> c.pauseIndex == 2);
        // Already in the pause menu, pause's wait for phase2 2 holds at once, so it only moves the
        // cursor to entry 4.
        pause(c, 4);
        // DOWN from the last entry wraps to the first, and UP wraps back.
        Phone.press(Phone.DOWN, "the first entry", () -> c.pauseIndex == 0);
        Phone.press(Phone.UP, "the last entry", () -> c.pauseIndex == 4);
        Phone.press(Phone.FIRE, "the main menu", () -> c.phase == 1);
        assertEquals(0, c.phase2);
    }

    @Test
    public void aSaveKeepsMapPlaceHeroesItemsAndFlagsForContinueAndLoad() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        // The talk sets flag 1, adds two of item 0 and opens the old man's cell before the save.
        talkToTheOldMan(c);
        c.unitStats[0][2] = 7;
        c.heroExp[0] = 5;
        save(c);
        // A step right leaves column 1, and loading the save (entry 2) puts the player back there.
        Phone.step(Phone.RIGHT);
        pause(c, 2);
        Phone.press(Phone.FIRE, "the saved map", () -> c.phase2 == 3 || c.phase2 == 4);
        Phone.waitFor("the map", () -> c.phase2 == 0);
        assertEquals(1, c.cursorCol);
        Phone.toMenu();
        // A fresh game clears flag 1, so finding it set after 继续游戏 proves it came from the save.
        Phone.newGame(Phone.CALM);
        assertEquals(0, c.flagTable[1]);
        Phone.toMenu();
        Phone.press(Phone.RIGHT, "继续游戏", () -> c.mainMenuIndex == 1);
        Phone.press(Phone.FIRE, "the saved game", () -> c.phase == 2);
        Phone.waitFor("the map", () -> c.phase2 == 0 && c.mapWidth > 0);
        assertEquals(1, c.mapIndex);
        assertEquals(1, c.cursorCol);
        assertEquals(10, c.cursorRow);
        assertEquals(7, c.unitStats[0][2]);
        assertEquals(5, c.heroExp[0]);
        // 22 is the new game's 20 plus the two from the talk.
        assertEquals(22, c.enemyStats[0][0]);
        assertEquals(1, c.flagTable[1]);
        assertEquals(0, c.blockMap[1][11]);
    }

    @Test
    public void theSaveWritesAndReadsBackEveryField() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        // Each field gets a distinct value. Stats start at 300 to stay clear of zero, and
        // experience above 65535 needs more than 16 bits. Item column 1 is filled only for rows 46
        // to 69, and flags 128 to 199 become negative bytes (199 gives -57). Flags 0 and 1 are
        // left as they are.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 32; j++) {
                c.unitStats[i][j] = (short) (i * 32 + j + 300);
            }
            c.heroExp[i] = 70000 + i;
        }
        for (int i = 0; i < 70; i++) {
            c.enemyStats[i][0] = (short) (i + 1);
            if (i > 45) {
                c.enemyStats[i][1] = (short) (i + 2);
            }
        }
        for (int i = 2; i < 200; i++) {
            c.flagTable[i] = (byte) i;
        }
        // Copies taken before the save, since the live arrays are zeroed next.
        short[][] stats = copy(c.unitStats);
        int[] exp = c.heroExp.clone();
        short[][] items = copy(c.enemyStats);
        byte[] flags = c.flagTable.clone();
        save(c);
        for (int i = 0; i < 3; i++) {
            java.util.Arrays.fill(c.unitStats[i], (short) 0);
        }
        java.util.Arrays.fill(c.heroExp, 0);
        for (short[] row : c.enemyStats) {
            java.util.Arrays.fill(row, (short) 0);
        }
        java.util.Arrays.fill(c.flagTable, (byte) 0);
        // Loading is the only way the zeroed arrays get their values back.
        pause(c, 2);
        Phone.press(Phone.FIRE, "the saved map", () -> c.phase2 == 3 || c.phase2 == 4);
        Phone.waitFor("the map", () -> c.phase2 == 0);
        assertArrayEquals(stats, c.unitStats);
        assertArrayEquals(exp, c.heroExp);
        for (int i = 0; i < 70; i++) {
            assertEquals(items[i][0], c.enemyStats[i][0]);
            // Column 1 of rows 0 to 45 is expected to read back as 0 after loading.
            assertEquals(i > 45 ? items[i][1] : 0, c.enemyStats[i][1]);
        }
        assertArrayEquals(flags, c.flagTable);
    }

    @Test
    public void aSaveThatCannotBeReadLeavesContinueOnTheMainMenu() throws Exception {
        GameCanvas c = Phone.start();
        RecordStore store = RecordStore.openRecordStore("sunx_nirvana", true);
        // Three bytes go into record 1, or are added as the first record if the store is empty,
        // before 继续游戏 reads them.
        byte[] cut = {1, 1, 9};
        if (store.getNumRecords() > 0) {
            store.setRecord(1, cut, 0, cut.length);
        } else {
            store.addRecord(cut, 0, cut.length);
        }
        store.closeRecordStore();
        Phone.press(Phone.RIGHT, "继续游戏", () -> c.mainMenuIndex == 1);
        // Uses hold rather than press, since FIRE here should leave the game on the main menu with
        // no map loaded.
        Phone.hold(Phone.FIRE, 3);
        Phone.waitFor("the main menu", () -> c.phase == 1 && c.phase2 == 0);
        assertNull(c.entities);
    }

    /**
     * Clones each row; cloning only the outer array would share the rows the test zeroes.
     */
    static short[][] copy(short[][] table) {
        short[][] out = new short[table.length][];
        for (int i = 0; i < table.length; i++) {
            out[i] = table[i].clone();
        }
        return out;
    }

    @Test
    public void aLongMessagePagesOnAndBackWhileTheMapWaits() {
        GameCanvas c = Phone.newGame(Phone.CALM);
        Phone.step(Phone.DOWN);
        Phone.press(Phone.FIRE, "the talk", () -> c.messageShown);
        // DOWN and UP page within the open message.
        Phone.press(Phone.DOWN, "page 2", () -> c.messagePage == 1);
        Phone.press(Phone.UP, "page 1", () -> c.messagePage == 0);
        // Arrows while a message is open neither move nor turn the player: column 1 and facing 1
        // stay.
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(1, c.cursorCol);
        assertEquals(1, c.facing);
        Phone.press(Phone.FIRE, "page 2", () -> c.messagePage == 1);
        String first = c.dialogText;
        // FIRE on the last page opens the talk's next message, and the player has still not moved.
        Phone.press(Phone.FIRE, "the next message", () -> c.dialogText != first);
        assertEquals(1, c.cursorCol);
        Phone.finishEvent();
    }
}
