import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int bonusFlag;
    public int index;
    public int cursor;
    public int activeUnit;
    public int actor;
    public int length;
    public Image bgImage;
    public Image backdropImage;
    public int phase2 = 0;
    public boolean active = false;
    public int keyCode = 0;
    public byte phase;
    public short[][] unitStats = new short[3][32];
    public short[][] enemyStats = new short[70][2];
    public String[][] itemNames = new String[46][2];
    public short[][] damageTable = new short[26][11];
    public short col;
    public short drawRow;
    public short activeSlot = 0;
    public int skillSlot;
    public byte[] equipmentSlots = new byte[6];
    public byte[][] partStates = new byte[3][2];
    public byte rank = 0;
    public byte quality = 0;
    public byte elementType = 0;
    public short[][] activeSpawns1 = new short[3][6];
    // 0-2 我方位置, 3-5 敌方位置
    public short[][] menuPositions = {{121, 93}, {141, 129}, {130, 170}, {15, 91}, {30, 127}, {16, 165}};
    public byte battleResult = 0;
    public byte ammo;
    public short damageVal;
    public byte selectedTarget = -1;
    public byte battleOver = 0;
    public static Random random;
    // 完整性校验值
    public static int gateValue1 = 24262;
    public static int gateValue2 = 63676;
    public static int gateValue5 = 53439;
    public static int gateValue7 = 41121;

    /**
     * Draws one frame of the battle turn and advances it. quality is the position in the turn
     * order equipmentSlots and rank is the number of turns in the round. Each call moves the
     * current turn's animation on by one frame.
     */
    public void renderTurn(Graphics param1) {
        // If the gate value does not match its checksum entry, nothing is drawn and no battle
        // state changes.
        if (gateValue2 != IntegrityTable.checksums[2]) {
            return;
        }

        // The round is over once every turn in it has been used. Reset the turn state and check
        // whether the battle has ended before starting another round.
        if (quality >= rank) {
            keyCode = 8888;
            quality = 0;

            phase2 = 0;
            activeSlot = 0;
            battleResult = checkBattleOutcome();

            // Outcomes 1 and 2 end the battle, so phase2 moves on to 6 and the end-of-round
            // regeneration below is skipped.
            if (battleResult == 1 || battleResult == 2) {
                phase2 = 6;
                return;
            }

            // When unit 0's slot 20 holds 33, it regains HP once per round. The gain is the
            // product of two enemyStats values, capped at max HP (slot 4).
            if (unitStats[0][20] == 33) {
                unitStats[0][2] += (enemyStats[33][1]) * enemyStats[51][1];
                if (unitStats[0][2] > (unitStats[0][4]))
                    unitStats[0][2] = (unitStats[0][4]);
            }
            return;
        }
        // Turn entries below 3 are party members. Enemies are stored as 10 plus their spawn index.
        actor = equipmentSlots[quality];

        if (actor < 3) {

            // partStates[actor][0] keeps the chosen target as spawn index plus 10. Subtracting 10
            // gives the spawn row, and a negative result means the target is not an enemy.
            cursor = partStates[actor][0] - 10;

            // A dead member, or one with status 2, loses this turn and is set to status 1, so
            // status 2 costs exactly one turn.
            if (unitStats[actor][2] <= 0 || unitStats[actor][0] == 2) {
                unitStats[actor][0] = 1;
                quality += 1;
                return;
            }

            // 检查当前目标，不行则查找存活目标
            if (battleOver == 0 && cursor >= 0) {
                // If the chosen enemy is already dead, retarget to the first living spawn and
                // store it back. If none is alive, cursor stays -1 and the turn is skipped.
                if (activeSpawns1[cursor][1] <= 0) {
                    index = 0;
                    cursor = -1;
                    while (index < 3) {
                        if (activeSpawns1[index][1] > 0) {
                            cursor = index;
                            partStates[actor][0] = (byte) (cursor + 10);
                            break;
                        }
                        ++index;
                    }
                }

                if (cursor == -1) {
                    ammo = 0;
                    quality += 1;
                    return;
                }
            }

        } else {
            cursor = -1;
            // An enemy whose HP has reached 0 loses its turn. While battleOver is 1, the strike
            // animation still needs to finish, so the turn is not skipped.
            if (battleOver == 0 && activeSpawns1[actor - 10][1] <= 0) {
                // 进入下一行动
                quality += 1;
                return;
            }
        }

        /////////////////////////////
        //绘制界面
        /////////////////////////////

        drawTileMap2(param1);
        drawStatusPanel(param1);

        // 绘制双方
        index = 0;
        // The acting unit and the targeted units are left out here because the action branches
        // below draw them at shifted positions.
        while (index < 3) {
            if (unitStats[index][0] > 0) {
                if (actor != index && selectedTarget != index) {
                    drawUnit(param1, menuPositions[index][0], menuPositions[index][1], index, 0, 0,0);
                }
            }
            ++index;
        }
        index = 0;
        while (index < 3) {
            if (activeSpawns1[index][1] > 0) {
                if (index != cursor && actor - 10 != index) {
                    drawUnit(param1, menuPositions[index + 3][0], menuPositions[index + 3][1], activeSpawns1[index][0], 0, 0,0);
                }
            }
            ++index;
        }


        setSmallFont(param1);

        // battleOver 1 means a unit has just been knocked out. The knock-out animation plays
        // before any other action.
        if (battleOver == 1) {
            animateStrike(actor, (cursor == -1) ? selectedTarget : cursor, param1);
        } else if (actor < 3) {

            // 普通攻击，单体攻击
            ammo += 1;
            // partStates[actor][1] selects the action: -1 is a normal attack, 0 to 19 is an item,
            // and 23 or more is a skill.
            if (partStates[actor][1] == -1) {
                switch (ammo) {
                    case 1:
                        // Damage is attack (slot 6) minus the enemy's defense (column 3), with a
                        // minimum of 1. For example, 30 - 12 gives 18, and 5 - 12 gives 1.
                        damageVal = (short) (unitStats[actor][6] - activeSpawns1[cursor][3]);
                        if (damageVal <= 0)
                            damageVal = 1;

                        activeSlot = (short) actor;
                        drawUnit(param1, menuPositions[cursor + 3][0], menuPositions[cursor + 3][1], activeSpawns1[cursor][0], 0, 0,0);
                        drawUnit(param1, menuPositions[cursor + 3][0] + 30, menuPositions[cursor + 3][1], actor, 1, 0,0);
                        break;
                    case 2:
                        drawUnit(param1, menuPositions[cursor + 3][0] - 7, menuPositions[cursor + 3][1], activeSpawns1[cursor][0], 0, 0,0);
                        drawUnit(param1, menuPositions[cursor + 3][0] + 30, menuPositions[cursor + 3][1], actor, 1, 0,0);
                        param1.setColor(16711680);
                        param1.drawString(String.valueOf(damageVal), menuPositions[cursor + 3][0] + 10, menuPositions[cursor + 3][1] - 28, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        drawUnit(param1, menuPositions[cursor + 3][0], menuPositions[cursor + 3][1], activeSpawns1[cursor][0], 0, 0,0);
                        drawUnit(param1, menuPositions[actor][0], menuPositions[actor][1], actor, 0, 0,0);
                        param1.setColor(16711680);
                        param1.drawString(damageVal + "", menuPositions[cursor + 3][0] + 10, menuPositions[cursor + 3][1] - 32, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        drawUnit(param1, menuPositions[cursor + 3][0], menuPositions[cursor + 3][1], activeSpawns1[cursor][0], 0, 0,0);
                        drawUnit(param1, menuPositions[actor][0], menuPositions[actor][1], actor, 0, 0,0);
                        param1.setColor(16711680);
                        param1.drawString(damageVal + "", menuPositions[cursor + 3][0] + 10, menuPositions[cursor + 3][1] - 36, Graphics.TOP | Graphics.LEFT);
                        // Damage is applied on frame 4 only, after the number has been shown
                        // rising over three frames.
                        applyAction(actor, cursor, -1);
                }
            }

            // 物品
            if (partStates[actor][1] >= 0 && partStates[actor][1] <= 19) {
                drawUnit(param1, menuPositions[actor][0], menuPositions[actor][1], actor, 2, 0,0);

                if (ammo % 2 == 0) {
                    param1.setColor(16777215);
                    param1.fillArc(menuPositions[actor][0] - 8, menuPositions[actor][1] - 20, 8, 8, 0, 360);
                }

                switch (ammo) {
                    case 1:
                        // For items, the value shown is enemyStats[item][1], and the target is the
                        // member whose index is stored in partStates[actor][0].
                        damageVal = enemyStats[partStates[actor][1]][1];
                        drawEffect(param1, 1, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        break;
                    case 2:
                        drawEffect(param1, 1, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        drawEffect(param1, 2, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        break;
                    case 3:
                        drawEffect(param1, 1, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        drawEffect(param1, 2, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        drawEffect(param1, 3, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        break;
                    case 4:
                        drawEffect(param1, 2, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        drawEffect(param1, 3, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        drawEffect(param1, 4, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        break;
                    case 5:
                        drawEffect(param1, 3, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        drawEffect(param1, 4, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        drawEffect(param1, 5, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        break;
                    case 6:
                        drawEffect(param1, 4, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        drawEffect(param1, 5, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                        break;
                    case 7:
                        drawEffect(param1, 5, menuPositions[partStates[actor][0]][0] - 7, menuPositions[partStates[actor][0]][1] + 8,0);
                }

                if (ammo > 4) {
                    param1.setColor(16711935);
                    param1.drawString(damageVal + "", menuPositions[partStates[actor][0]][0] + 10, menuPositions[partStates[actor][0]][1] - 32 - ((ammo - 4) << 1), Graphics.TOP | Graphics.LEFT);

                    // The item takes effect on frame 7, once the last effect frame has been drawn.
                    if (ammo >= 7) {
                        applyAction(actor, partStates[actor][0], partStates[actor][1]);
                    }
                }
            }

            // 技能
            if (partStates[actor][1] >= 23) {
                if (ammo == 1) {
                    // Skill damage is the skill's stat times slot 9, divided by 20, minus half the
                    // enemy defense, with a minimum of 4. For example, 40 * 10 / 20 = 20, and 20 -
                    // 10/2 gives 15. It is computed only on frame 1 and kept for the later frames.
                    damageVal = (short) (unitStats[actor][partStates[actor][1] + 6] * unitStats[actor][9] / 20);
                    damageVal -= (short) (activeSpawns1[cursor][3] >> 1);
                    if (damageVal < 4) {
                        damageVal = 4;
                    }
                }

                drawUnit(param1, menuPositions[actor][0], menuPositions[actor][1], actor, 2, 0,0);
                if (ammo % 2 == 1) {
                    param1.setColor(16777215);
                    param1.fillArc(menuPositions[actor][0] - 8, menuPositions[actor][1] - 20, 8, 8, 0, 360);
                }

                index = 4;
                if (ammo == index) {
                    drawUnit(param1, menuPositions[cursor + 3][0] - 7, menuPositions[cursor + 3][1], activeSpawns1[cursor][0], 0, 0,0);
                } else {
                    drawUnit(param1, menuPositions[cursor + 3][0], menuPositions[cursor + 3][1], activeSpawns1[cursor][0], 0, 0,0);
                }
                if (ammo >= index) {
                    param1.setColor(16711680);
                    param1.drawString(damageVal + "", menuPositions[cursor + 3][0] + 10, menuPositions[cursor + 3][1] - 32 - ((ammo - (index - 1)) << 1), Graphics.TOP | Graphics.LEFT);
                }
                if (ammo <= index) {
                    if ((actor == 0 || actor == 2) && ammo < index) {
                        // The projectile moves a quarter of the distance per frame. A step of 0 is
                        // raised to 1 so the effect still moves when two positions line up.
                        col = (short) ((menuPositions[actor][0] - 25 - menuPositions[cursor + 3][0]) / index);
                        drawRow = (short) ((menuPositions[actor][1] - menuPositions[cursor + 3][1]) / index);
                        if (col == 0)
                            col += 1;
                        if (drawRow == 0) {
                            drawRow += 1;
                        }
                        drawEffect(param1, partStates[actor][1] - 23 + 1, menuPositions[actor][0] - (ammo) * (col) - 25, menuPositions[actor][1] - (ammo) * (drawRow),1);
                    }

                    if (actor == 1) {
                        drawEffect(param1, ammo, menuPositions[cursor + 3][0] - 4, menuPositions[cursor + 3][1],3);
                    }
                }
                // A skill resolves two frames after the hit frame, on frame 6.
                if (ammo >= index + 2) {
                    applyAction(actor, cursor, partStates[actor][1]);
                }
            }
        } else {
            // 敌方行动
            actor += (-10);

            // An enemy turn picks its target on frame 1, shows the hit on frames 2 and 3, and
            // applies damage on frame 4.
            ammo += 1;
            switch (ammo) {
                case 1:
                    index = 0;
                    activeUnit = 0;
                    while (index < 3) {
                        if (unitStats[index][0] > 0) {
                            if (unitStats[index][2] > 0) {
                                ++activeUnit;
                            }
                        }
                        ++index;
                    }

                    // If no member is alive, the enemy loses its turn instead of taking a modulo
                    // by zero.
                    if (activeUnit == 0) {
                        selectedTarget = -1;
                        ammo = 0;
                        quality += 1;
                        break;
                    }

                    index = 0;
                    // Pick the k-th living member at random. For example, with members 0 and 2
                    // alive and k = 1, the loop stops after index 2, and index - 1 gives member 2.
                    activeUnit = Math.abs(random.nextInt()) % activeUnit;
                    selectedTarget = -1;
                    while (selectedTarget < activeUnit) {
                        if (unitStats[index][0] > 0) {
                            if (unitStats[index][2] > 0) {
                                ++selectedTarget;
                            }
                        }
                        ++index;
                    }
                    selectedTarget = (byte) (index - 1);

                    // Enemy damage is its attack (column 2) minus the member's defense (slot 7).
                    // The damageTable column 9 of the enemy's type is a floor, not a cap.
                    damageVal = (short) (activeSpawns1[actor][2] - unitStats[selectedTarget][7]);
                    if (damageVal <= damageTable[activeSpawns1[actor][0]][9]) {
                        damageVal = damageTable[activeSpawns1[actor][0]][9];
                    }
                    activeSlot = (short) selectedTarget;
                    drawUnit(param1, menuPositions[selectedTarget][0], menuPositions[selectedTarget][1], selectedTarget, 0, 0,0);
                    drawUnit(param1, menuPositions[selectedTarget][0] - 30, menuPositions[selectedTarget][1], activeSpawns1[actor][0], 1, 0,0);
                    break;
                case 2:
                    drawUnit(param1, menuPositions[selectedTarget][0] + 7, menuPositions[selectedTarget][1], selectedTarget, 0, 0,0);
                    drawUnit(param1, menuPositions[selectedTarget][0] - 30, menuPositions[selectedTarget][1], activeSpawns1[actor][0], 1, 0,0);
                    param1.setColor(16711680);
                    param1.drawString(String.valueOf(damageVal), menuPositions[selectedTarget][0] + 7, menuPositions[selectedTarget][1] - 30, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    drawUnit(param1, menuPositions[selectedTarget][0], menuPositions[selectedTarget][1], selectedTarget, 0, 0,0);
                    drawUnit(param1, menuPositions[actor + 3][0], menuPositions[actor + 3][1], activeSpawns1[actor][0], 0, 0,0);
                    param1.setColor(16711680);
                    param1.drawString(String.valueOf(damageVal), menuPositions[selectedTarget][0] + 7, menuPositions[selectedTarget][1] - 34, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    drawUnit(param1, menuPositions[selectedTarget][0], menuPositions[selectedTarget][1], selectedTarget, 0, 0,0);
                    drawUnit(param1, menuPositions[actor + 3][0], menuPositions[actor + 3][1], activeSpawns1[actor][0], 0, 0,0);
                    param1.setColor(16711680);
                    param1.drawString(String.valueOf(damageVal), menuPositions[selectedTarget][0] + 7, menuPositions[selectedTarget][1] - 38, Graphics.TOP | Graphics.LEFT);
                    applyAction(actor, selectedTarget, -2);
            }
        }
    }

    /**
     * Applies a finished action. param1 is the actor and param2 the target. param3 is -2 for an
     * enemy hit on a party member, -1 for a normal attack, 0 to 19 for an item on member param2,
     * and 23 or more for a skill.
     */
    public void applyAction(int param1, int param2, int param3) {
        if (gateValue7 != IntegrityTable.checksums[7]) {
            return;
        }

        if (param3 >= -1) {

            if (param3 == -1) {
                activeSpawns1[param2][1] -= (damageVal);
            }

            // 技能
            if (param3 >= 23) {
                switch (param1) {
                    case 0:
                        activeSpawns1[param2][1] -= (damageVal);
                        break;
                    case 1:
                        switch (param3) {
                            case 23:
                                // Skills 23 to 25 for member 1 lower the target's column 4, 3 or
                                // 2, never below 0. Lowering column 4 re-sorts the turns after the
                                // current one.
                                activeSpawns1[param2][4] -= (damageVal);
                                if (activeSpawns1[param2][4] < 0) {
                                    activeSpawns1[param2][4] = 0;
                                }
                                sortActors(quality + 1);
                                break;
                            case 24:
                                activeSpawns1[param2][3] -= (damageVal);
                                if (activeSpawns1[param2][3] < 0) {
                                    activeSpawns1[param2][3] = 0;
                                }
                                break;
                            case 25:
                                activeSpawns1[param2][2] -= (damageVal);
                                if (activeSpawns1[param2][2] < 0) {
                                    activeSpawns1[param2][2] = 0;
                                }
                        }
                        break;
                    case 2:
                        if (param3 > 23) {

                            // Member 2 regains a quarter of the damage dealt, but never more than
                            // a quarter of the HP the enemy had left. For example, 40 damage gives
                            // 10, and an enemy with 20 HP left gives 5. The result is capped at
                            // max HP.
                            if (activeSpawns1[param2][1] - (damageVal) >= 0) {
                                unitStats[param1][2] += (damageVal >> 2);
                            } else {
                                unitStats[param1][2] += (activeSpawns1[param2][1] >> 2);
                            }

                            if (unitStats[param1][2] > unitStats[param1][4]) {
                                unitStats[param1][2] = unitStats[param1][4];
                            }
                        }
                        activeSpawns1[param2][1] -= (damageVal);

                }

                // The skill's cost is taken from slot 3, read from slot param3 + 3.
                unitStats[param1][3] -= unitStats[param1][param3 + 3];
            }

            // 物品
            if (param3 >= 0 && param3 <= 19) {
                length = 0;
                // A member who was at 0 HP and is raised above 0 by the item gets status 2.
                // renderTurn then skips that member's next turn.
                if (unitStats[param2][2] == 0) {
                    length = 1;
                }

                applyItemStat((byte) param3, (byte) param2);

                if (unitStats[param2][2] > 0 && length == 1) {
                    unitStats[param2][0] = 2;
                }

            }

            // A knocked-out enemy starts the knock-out animation. Items never trigger it, because
            // for items param2 is a member index, not a spawn.
            if ((activeSpawns1[param2][1] <= 0) && (param3 < 0 || param3 > 19)) {
                activeSpawns1[param2][1] = 0;
                battleOver = 1;
            } else {

                if (param3 == -1) {

                    index = 0;
                    switch (unitStats[param1][22]) {
                        case 27:
                            index = 250;
                            break;
                        case 34:
                            index += (enemyStats[52][1]) * (enemyStats[34][1]);
                            break;
                    }

                    // The chance of an extra action is capped at 800. On success quality is not
                    // advanced, so the same actor acts again.
                    if ((index) > 800) {
                        index = 800;
                    }

                    if (rollChance(index)) {
                        elementType = 0;
                    } else {
                        quality += 1;
                    }
                } else {
                    quality += 1;
                }
            }
        } else {
            unitStats[param2][2] -= (damageVal);
            if (unitStats[param2][2] <= 0) {
                unitStats[param2][2] = 0;
                battleOver = 1;
            } else {
                // An enemy's chance to act again comes from column 10 of its type row in
                // damageTable.
                if (rollChance(damageTable[activeSpawns1[param2][0]][10])) {
                    elementType = 0;
                } else {
                    quality += 1;
                }
                selectedTarget = -1;
            }
        }
        ammo = 0;
    }

    /**
     * Adds param3 experience to the skill held in unitStats[param1][param2], using code 28 + n
     * with its record in enemyStats[46 + n]. Returns null if the gate check fails, an empty string
     * if there is no level-up, and otherwise a level-up message.
     */
    public String advanceSkill(int param1, int param2, int param3) {
        if(gateValue1 != IntegrityTable.checksums[1]) return null;
        length = unitStats[param1][param2] - 28;
        System.out.println(param1 + ":" + param2 + ":" + length + ":" + enemyStats[46 + length][0] + ":");
        enemyStats[46 + length][0] += param3;
        // Every 20 points the skill gains a level and the experience is reset to 0, so any amount
        // beyond 20 is lost. Skills 28 to 31 then raise stat slots 6 to 9, and skill 32 raises
        // slot 4.
        if (enemyStats[46 + length][0] >= 20) {
            enemyStats[46 + length][1] += 1;
            enemyStats[46 + length][0] = 0;
            skillSlot = -1;
            switch ((28 + length)) {
                case 28:
                case 29:
                case 30:
                case 31:
                    skillSlot = 6 + length;
                    break;
                case 32:
                    skillSlot = 4;
                    break;
            }

            if (skillSlot >= 0) {
                unitStats[param1][skillSlot] += (enemyStats[28 + length][1]);
            }
            return (itemNames[28 + length][0] + "升级！");
        }
        return "";
    }

    /**
     * Plays the three-frame knock-out effect on the defeated side. On frame 3 it clears battleOver
     * and ends the current turn.
     */
    public void animateStrike(int param1, int param2, Graphics param3) {
        if (gateValue5 != IntegrityTable.checksums[5]) {
            return;
        }

        if (param1 < 3) {

            drawUnit(param3, menuPositions[param1][0], menuPositions[param1][1], actor, 0, 0, 0);
            // Party targets are spawn indexes. Adding 3 turns them into menuPositions rows, and
            // subtracting 3 again gives the spawn row.
            param2 += 3;
            if (ammo == 0) {
                drawUnit(param3, menuPositions[param2][0], menuPositions[param2][1], activeSpawns1[param2 - 3][0], 0, 0, 0);
            }
        } else {

            // Enemy actors are stored as 10 plus the spawn index. This becomes the menuPositions
            // row spawn + 3.
            param1 += (-10);

            param1 += 3;
            drawUnit(param3, menuPositions[param1][0], menuPositions[param1][1], activeSpawns1[param1 - 3][0], 0, 0, 0);
            if (ammo == 0) {
                drawUnit(param3, menuPositions[param2][0], menuPositions[param2][1], param2, 0, 0, -1);
            }
        }

        ammo += 1;
        switch (ammo) {
            case 1:
                drawEffect(param3, 1, menuPositions[param2][0] + 7, menuPositions[param2][1] + 10, 2);
                break;
            case 2:
                drawEffect(param3, 2, menuPositions[param2][0] + 7, menuPositions[param2][1] - 20, 2);
                break;
            case 3:
                drawEffect(param3, 2, menuPositions[param2][0] + 7, menuPositions[param2][1] - 40, 2);
                battleOver = 0;
                ammo = 0;
                quality += 1;
                selectedTarget = -1;
        }
    }
}
