/*
 * Plays battles on the real game through Phone. A fixed seed makes the first step down on map 1
 * start a fight, and each test then writes values straight into GameCanvas's public arrays so the
 * outcome is certain before any key is pressed. The helpers turn the command dial, act for the
 * hero whose turn it is, undo a choice, and keep attacking until the result message, each waiting
 * on a field to change before the next key. Any damageTable value a test changes is put back, and
 * @After walks back to the main menu, because every test drives the one MIDlet the JVM boots.
 */
import java.util.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 10, 11 and 12, then the rules a battle rests on. */
public class BattleTest {
    /** With this seed the first step down on map 1 meets one enemy of type 3. */
    static final long ONE_ENEMY = 82;
    /**
     * Dial positions as read from cutsceneStep. The phase2 screen each one opens is passed to
     * command separately: 4 for the attack's target, 2 for items, 3 for skills, 8 for equipment,
     * and 1, the dial again, for undo.
     */
    static final int ATTACK = 0, ITEM = 1, SKILL = 2, EQUIP = 3, UNDO = 4;

    /**
     * Runs after failed tests too, so a battle left open does not stop the next test's Phone.start
     * from seeing the main menu.
     */
    @After
    public void backToMenu() {
        Phone.toMenu();
    }

    /**
     * With ONE_ENEMY as the seed, this single step rolls the encounter; phase 3 with phase2 1 is
     * the battle's command dial. Returning c lets it wrap Phone.newGame directly.
     */
    static GameCanvas encounter(GameCanvas c) {
        Phone.step(Phone.DOWN);
        Phone.waitFor("the command dial", () -> c.phase == 3 && c.phase2 == 1);
        return c;
    }

    /** Turns the dial to a command and chooses it. */
    static void command(GameCanvas c, int command, int nextPhase2) {
        // One LEFT press per notch, each waiting for cutsceneStep to move, so a key held over
        // several frames cannot turn past the wanted command.
        while (c.cutsceneStep != command) {
            int at = c.cutsceneStep;
            Phone.press(Phone.LEFT, "the dial", () -> c.cutsceneStep != at);
        }
        // The expected phase2 is the screen the chosen command opens, so reaching it shows the
        // choice was taken.
        Phone.press(Phone.FIRE, "command " + command, () -> c.phase2 == nextPhase2);
    }

    /** 击 on the first live enemy for the hero whose turn it is. */
    static void attack(GameCanvas c) {
        // Read before acting, since choosing passes activeSlot on to the next hero.
        int hero = c.activeSlot;
        command(c, ATTACK, 4);
        Phone.press(Phone.FIRE, "the target", () -> c.phase2 != 4);
        // partStates[hero][1] holds the entry the hero chose: -1 marks a plain attack, while the
        // skill test finds 23 there after choosing skill 23.
        assertEquals(-1, c.partStates[hero][1]);
    }

    /** 辛 picks a command's first entry and its first target; then it is 丹's turn. */
    static void choose(GameCanvas c, int command, int screen) {
        // Only for 辛's turn. The command's list opens, the first FIRE takes its first entry and
        // opens target choice (phase2 4), and the second takes the first target and hands the turn
        // to 丹 in slot 1.
        command(c, command, screen);
        Phone.press(Phone.FIRE, "the target", () -> c.phase2 == 4);
        Phone.press(Phone.FIRE, "丹's turn", () -> c.activeSlot == 1);
    }

    /** 悔 on 丹's turn goes back to 辛's. */
    static void undo(GameCanvas c) {
        // Undo returns phase2 to the dial, and the turn goes back one hero.
        command(c, UNDO, 1);
        Phone.waitFor("辛's turn again", () -> c.activeSlot == 0);
    }

    /**
     * Ends when the next round's dial is up or the battle has reached phase2 6 or beyond, after
     * the round's actions have played out on phase2 5.
     */
    static void finishRound(GameCanvas c) {
        Phone.waitFor("the round", () -> c.phase2 == 1 || c.phase2 >= 6);
    }

    /** Every hero standing attacks, round after round, until the result shows. */
    static String fightOn(GameCanvas c) {
        // Phase2 7 is the result message. Any other phase2 except the dial is the round playing
        // out, so the loop only waits there, and the returned text is the whole result message.
        while (c.phase2 != 7) {
            if (c.phase2 == 1) {
                attack(c);
            } else {
                Phone.waitFor("a choice or the result", () -> c.phase2 == 1 || c.phase2 == 7);
            }
        }
        return Phone.closeMessage();
    }

    @Test
    public void aRandomEncounterStartsABattleWhereTurnsGoBySpeedAndAttacksHurt() {
        GameCanvas c = Phone.newGame(ONE_ENEMY);
        // Column 8 is set far apart for the two heroes, 9 against 1, which fixes the order this
        // round runs in.
        c.unitStats[0][8] = 9;
        c.unitStats[1][8] = 1;
        encounter(c);
        // Counts enemy slots whose hit points, column 1 of activeSpawns, are above zero; a battle
        // holds one to three.
        int enemies = 0;
        for (int i = 0; i < 3; i++) {
            enemies += c.activeSpawns[i][1] > 0 ? 1 : 0;
        }
        assertTrue(enemies >= 1 && enemies <= 3);
        assertEquals(3, c.activeSpawns[0][0]);
        assertEquals(3, c.rank);
        assertArrayEquals(new byte[] {0, 10, 1}, new byte[] {c.equipmentSlots[0], c.equipmentSlots[1], c.equipmentSlots[2]});
        // 30 hit points survive one round of these attacks, so the damage can be read from what is
        // left.
        c.activeSpawns[0][1] = 30;
        // Column 6 is 辛's attack, used in the damage sum below.
        c.unitStats[0][6] = 7;
        attack(c);
        assertEquals(1, c.activeSlot);
        attack(c);
        // Once both heroes have chosen, phase2 5 plays the round out.
        assertEquals(5, c.phase2);
        finishRound(c);
        assertEquals(1, c.phase2);
        // 辛 hits for attack less defence, 7 - 1; 丹's 1 - 1 is raised to the minimum of 1
        assertEquals(30 - 6 - 1, c.activeSpawns[0][1]);
        // One hit point left, so the next round's first blow knocks the enemy out; battleOver
        // turns 1 before the result shows.
        c.activeSpawns[0][1] = 1;
        attack(c);
        attack(c);
        Phone.waitFor("the knock-out", () -> c.battleOver == 1);
        Phone.waitFor("the result", () -> c.phase2 == 7);
        Phone.closeMessage();
        Phone.waitFor("the map", () -> c.phase == 2);
    }

    @Test
    public void aWinGivesExperienceLevelsSkillsAndDropsThenTheMap() {
        GameCanvas c = Phone.newGame(ONE_ENEMY);
        // Column 6 of enemy type 3's row is raised to 1000 so the expected message can count on
        // the drop. The old value is put back after the fight, since later tests in this JVM read
        // the same table.
        short chance = c.damageTable[3][6];
        c.damageTable[3][6] = 1000;
        // Column 1 is the level, and expTable[level - 1] is what a hero needs for the next one.
        // Each hero is set one point short, so the fight's 1 point takes 辛 from 4 to 5 and 丹 from
        // 22 to 23 (expTable[21]).
        c.unitStats[0][1] = 4;
        c.heroExp[0] = c.expTable[3] - 1;
        c.unitStats[1][1] = 22;
        c.heroExp[1] = c.expTable[21] - 1;
        // Count of item 11 before the fight, which the drop raises by one.
        short herbs = c.enemyStats[11][0];
        encounter(c);
        // One hit point, so the first attack ends the fight.
        c.activeSpawns[0][1] = 1;
        String result = fightOn(c);
        c.damageTable[3][6] = chance;
        // The result lists the win, the drop, the experience, then each hero's new level and the
        // skill it learned.
        assertEquals("战斗获胜！获得鼠儿果，得到1点经验值！辛等级上升至5级！辛学会初级虫术！丹等级上升至23级！丹学会迷魂术！", result);
        Phone.waitFor("the map", () -> c.phase == 2 && c.phase2 == 0);
        assertEquals(5, c.unitStats[0][1]);
        assertEquals(13, c.unitStats[0][4]);
        // Columns 23 for 辛 and 25 for 丹 mark the skills just learned; the skill test sets 辛's
        // column 23 the same way to give him skill 23.
        assertEquals(1, c.unitStats[0][23]);
        assertEquals(c.expTable[3], c.heroExp[0]);
        assertEquals(herbs + 1, c.enemyStats[11][0]);
        assertEquals(c.expTable[21], c.heroExp[1]);
        assertEquals(1, c.unitStats[1][25]);
    }

    @Test
    public void aLossReturnsToTheMainMenu() {
        GameCanvas c = Phone.newGame(ONE_ENEMY);
        // Both heroes on 1 hit point (column 2) against an enemy on 99, so the fight can only be
        // lost.
        c.unitStats[0][2] = 1;
        c.unitStats[1][2] = 1;
        encounter(c);
        c.activeSpawns[0][1] = 99;
        assertEquals("一切都结束了。", fightOn(c));
        // A loss returns to the main menu with the map's entities released.
        Phone.waitFor("the main menu", () -> c.phase == 1 && c.phase2 == 0);
        assertNull(c.entities);
    }

    @Test
    public void anEnemyActsAgainAtItsOwnTypesRateWhoeverItHits() {
        GameCanvas c = Phone.newGame(ONE_ENEMY);
        // Column 10 of type 3's row is its rate of acting again, raised to 1000 and put back
        // afterwards. 辛 starts on 0 hit points, so 丹 makes the only choice and the enemy keeps
        // hitting him.
        short again = c.damageTable[3][10];
        c.damageTable[3][10] = 1000;
        c.unitStats[0][2] = 0;
        encounter(c);
        c.activeSpawns[0][1] = 99;
        attack(c);
        Phone.waitFor("a choice or the result", () -> c.phase2 == 1 || c.phase2 == 7);
        c.damageTable[3][10] = again;
        // it hits 丹, the one left standing, again and again until he is down
        assertEquals(7, c.phase2);
        assertEquals("一切都结束了。", Phone.closeMessage());
    }

    @Test
    public void theEventBattleLetsTheScriptHealAndChainToTheEnding() {
        // CALM keeps encounters away on the walk, so the only battle is the guard's, two steps
        // down on map 2.
        GameCanvas c = Phone.newGame(Phone.CALM);
        Phone.walkToTheExit();
        Phone.waitFor("map 2", () -> c.mapIndex == 2 && c.phase2 == 0 && c.mapWidth == 16);
        Phone.step(Phone.DOWN);
        Phone.step(Phone.DOWN);
        // Both heroes' attack at 99 makes the fight short, and 辛 on 4 hit points lets the script's
        // heal be seen.
        c.unitStats[0][6] = 99;
        c.unitStats[1][6] = 99;
        c.unitStats[0][2] = 4;
        Phone.press(Phone.FIRE, "the guard", () -> c.active);
        assertEquals("守卫：站住！", Phone.closeMessage());
        Phone.waitFor("the event battle", () -> c.phase == 3 && c.phase2 == 1);
        // Both enemy slots 0 and 1 are alive at the start.
        assertEquals(2, c.activeSpawns[0][1] > 0 && c.activeSpawns[1][1] > 0 ? 2 : 0);
        assertTrue(fightOn(c).startsWith("战斗获胜！"));
        List<String> after = Phone.finishEvent();
        // After the win, the script has healed 辛 from 4 to his maximum in column 4 and set flag 3.
        // Its message then chains to the ending, which goes back to the main menu.
        assertEquals(c.unitStats[0][4], c.unitStats[0][2]);
        assertEquals(1, c.flagTable[3]);
        assertEquals("一切都过去了。", after.get(0));
        Phone.waitFor("the ending", () -> c.phase == 1 && c.phase2 == 0);
        assertNull(c.entities);
    }

    @Test
    public void anItemIsUsedOnTheChosenHeroCappedAndItsUndoGivesItBack() {
        GameCanvas c = Phone.newGame(ONE_ENEMY);
        // 辛 on 2 hit points, so the heal shows.
        c.unitStats[0][2] = 2;
        encounter(c);
        c.activeSpawns[0][1] = 30;
        // The item is taken as soon as it is chosen: the first item's count falls from 20 to 19,
        // and undo returns it.
        choose(c, ITEM, 2);
        assertEquals(19, c.enemyStats[0][0]);
        undo(c);
        assertEquals(20, c.enemyStats[0][0]);
        choose(c, ITEM, 2);
        attack(c);
        finishRound(c);
        // 辛 ends on 10, the value a new game starts him with. The count stays at 19, so the item
        // was spent once.
        assertEquals(10, c.unitStats[0][2]);
        assertEquals(19, c.enemyStats[0][0]);
    }

    @Test
    public void aSkillNeedsEnoughManaCostsItAndItsUndoGivesNoItem() {
        GameCanvas c = Phone.newGame(ONE_ENEMY);
        // Column 23 gives 辛 skill 23; 9 mana (column 3) is one short of its cost of 10.
        c.unitStats[0][23] = 1;
        c.unitStats[0][3] = 9;
        encounter(c);
        c.activeSpawns[0][1] = 30;
        command(c, SKILL, 3);
        // FIRE on the skill with too little mana shows 法力不足 and keeps the skill screen open
        // (phase2 3).
        Phone.press(Phone.FIRE, "a message", () -> c.messageShown);
        assertEquals("法力不足", Phone.closeMessage());
        assertEquals(3, c.phase2);
        c.unitStats[0][3] = 10;
        Phone.press(Phone.FIRE, "the skill's target", () -> c.phase2 == 4);
        Phone.press(Phone.FIRE, "丹's turn", () -> c.activeSlot == 1);
        assertEquals(23, c.partStates[0][1]);
        undo(c);
        // Undoing the skill credits nothing to row 23 of the item counts, unlike an item's undo.
        assertEquals(0, c.enemyStats[23][0]);
        choose(c, SKILL, 3);
        attack(c);
        finishRound(c);
        // Mana ends at 0 although the skill was chosen twice, so its cost of 10 is taken once in
        // all.
        assertEquals(0, c.unitStats[0][3]);
        // 25 * 1 / 20 less half the defence is raised to the skill's minimum of 4; 丹 hits for 1
        assertEquals(30 - 4 - 1, c.activeSpawns[0][1]);
    }

    @Test
    public void equipmentChangesMidBattle() {
        // Equip opens phase2 8. DOWN moves to the hand slot (cursorColumn 1), FIRE opens its list
        // (mode 1), and FIRE again puts on the first entry.
        GameCanvas c = encounter(Phone.newGame(ONE_ENEMY));
        command(c, EQUIP, 8);
        Phone.press(Phone.DOWN, "the hand slot", () -> c.cursorColumn == 1);
        Phone.press(Phone.FIRE, "the list", () -> c.mode == 1);
        Phone.press(Phone.FIRE, "the change", () -> c.messageShown);
        assertEquals("辛装备上户撒刀", Phone.closeMessage());
        // Column 21 now holds item 12, attack in column 6 becomes 3, and item 12's count drops to
        // 0.
        assertEquals(12, c.unitStats[0][21]);
        assertEquals(3, c.unitStats[0][6]);
        assertEquals(0, c.enemyStats[12][0]);
        // Leaving the equipment screen returns to the dial with 辛 still to choose, so changing
        // equipment did not use his turn.
        Phone.press(Phone.RIGHT_SOFT, "the dial", () -> c.phase2 == 1);
        assertEquals(0, c.activeSlot);
        // One hit point lets fightOn win, ending the battle before @After runs.
        c.activeSpawns[0][1] = 1;
        fightOn(c);
    }
}
