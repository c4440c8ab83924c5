import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int bonusFlag;
    public int index;
    public int cursor;
    public int activeUnit;
    public int actor;
    public Image extraImage;
    public Image bgImage;
    public Image fontImage;
    public Image bgImage2;
    public Image bugImage;
    public Image miscImage;
    public Image bloodImage;
    public int phase = 0;
    public int phase2 = 0;
    public boolean active = false;
    public boolean isSaving = false;
    public int mapIndex;
    public byte direction = 0;
    public byte animFrame = 0;
    public byte[][] mapData;
    public byte[][] collisionMap;
    public byte layerCount;
    public int tilesPerRow;
    /**
     * Width and height per animState for heroes. The width also sizes the shadow ellipse drawn
     * under the unit.
     */
    public byte[][] arrowOffsets = { { 19, 6 }, { 26, 7 }, { 19, 6 }, { 26, 7 } };
    /**
     * Six-byte sprite records per animState * 3 + hero. Entries 3..8 are empty, so those poses
     * draw no overlay layer.
     */
    public byte[][] jumpTable = { { 2, -29, 2, -29, 16, 24 }, { -13, -28, 3, -28, 16, 26 },
            { -30, -29, 2, -29, 16, 20 }, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0] };
    public byte arrowFrame = 0;
    public int[] expTable = new int[50];
    public short[][] unitStats = new short[3][32];
    public int[] heroExp = new int[3];
    public String[] characterNames = new String[3];
    public String[][] partyLabels = new String[3][6];
    public short[][] enemyStats = new short[70][2];
    public String[][] itemNames = new String[46][2];
    public short[][] damageTable = new short[26][11];
    public short col;
    public short drawRow;
    public short drawX = 0;
    public short drawY = 0;
    public int damage;
    public int exp;
    public short activeSlot = 0;
    public byte[][] partStates = new byte[3][2];
    public byte quality = 0;
    public short[][] activeSpawns = new short[3][6];
    /**
     * First three entries are party positions and the last three are enemy positions, in that
     * order.
     */
    public short[][] menuPositions = { { 121, 93 }, { 141, 129 }, { 130, 170 }, { 15, 91 }, { 30, 127 }, { 16, 165 } };
    public byte battleResult = 0;
    public byte ammo;
    public byte selectedTarget = -1;
    public byte battleOver = 0;
    public static Random random;
    public int animTick = 0;
    public int spawnCount;
    public byte cutsceneStep = 0;
    public Image fightImage;
    /**
     * Each method below returns at once, doing nothing, unless its gate value equals the matching
     * IntegrityTable entry.
     */
    public static int gateScreen0 = 34572;
    public static int gateStatusPanel = 63676;
    public static int gateEffect = 24262;
    public static int gateBattleState = 47694;
    public static int gateScene = 38740;
    public static int gateScreen7 = 41121;

    /**
     * Returns without drawing when gateEffect does not match IntegrityTable entry 3.
     */
    public void drawEffect(Graphics g, int begin, int x, int y, int flag) {
        if (gateEffect != IntegrityTable.values[3]) {
            return;
        }
        // Flag selects the effect family and begin selects its frame or level. Values outside the
        // listed cases draw nothing.
        if (flag == 0) {
            switch (begin) {
                case 1:
                    g.setColor(216, 255, 0);
                    g.drawArc(x + 10, (y - 39), 10, 3, 0, 360);
                    g.drawArc(x + 11, (y - 39), 9, 2, 0, 360);
                    break;
                case 2:
                    g.setColor(132, 255, 0);
                    g.drawArc(x + 5, (y - 34), 20, 7, 120, 300);
                    g.drawArc(x + 6, (y - 34), 18, 6, 120, 300);
                    g.drawArc(x + 7, (y - 34), 16, 5, 120, 300);
                    break;
                case 3:
                    g.setColor(2, 240, 2);
                    g.drawArc(x + 3, (y - 26), 24, 7, 120, 300);
                    g.drawArc(x + 4, (y - 26), 22, 6, 120, 300);
                    g.drawArc(x + 5, (y - 26), 20, 5, 120, 300);
                    break;
                case 4:
                    g.setColor(2, 240, 2);
                    g.drawArc(x + 1, (y - 17), 29, 8, 120, 300);
                    g.drawArc(x + 2, (y - 17), 27, 7, 120, 300);
                    g.drawArc(x + 3, (y - 17), 25, 6, 120, 300);
                    break;
                case 5:
                    g.setColor(29, 152, 0);
                    g.drawArc(x, (y - 8), 31, 8, 120, 300);
                    g.drawArc(x + 1, (y - 8), 29, 7, 120, 300);
                    g.drawArc(x + 2, (y - 7), 27, 5, 120, 300);
                    break;
            }
        }
        // Levels 1 and 2 are first lowered by 8 and 4 pixels. Their stacked layers then sit near
        // the same baseline that level 3's bottom layer uses.
        if (flag == 1) {
            switch (begin) {
                case 1:
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
            }
            // Higher levels stack more layers: level 3 draws all three, level 1 only the top one
            switch (begin) {
                case 3:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, (y - 6), 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc((x + 2), (y - 4), 24, 3, 0, 360);
                    g.setColor(0xFFFFFF);
                    g.drawLine((x + 3), (y - 3), ((x + 3) + 16), (y - 3));
                case 2:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, ((y - 6) - 8), 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc((x - 6), ((y - 4) - 8), 24, 3, 0, 360);
                    g.setColor(0xFFFFFF);
                    g.drawLine((x + 3), ((y - 3) - 8), ((x + 3) + 16), ((y - 3) - 8));
                case 1:
                    g.setColor(0, 128, 216);
                    g.fillArc(x, ((y - 6) - 16), 27, 6, 0, 290);
                    g.setColor(123, 200, 254);
                    g.fillArc((x + 2), ((y - 4) - 16), 24, 3, 0, 360);
                    g.setColor(0xFFFFFF);
                    g.drawLine((x + 3), ((y - 3) - 16), ((x + 3) + 16), ((y - 3) - 16));
                    break;
            }
        }
        if (flag == 2) {
            switch (begin) {
                case 1:
                    // This frame is drawn 4 pixels higher.
                    y -= 4;
                    g.setColor(0xFF0000);
                    g.drawArc(x + 1, (y - 34), 10, 35, 260, 190);
                    g.drawArc(x + 1, (y - 35), 9, 35, 260, 190);
                    g.drawArc(x, (y - 35), 9, 34, 260, 190);
                    g.setColor(118, 0, 0);
                    g.drawArc(x, (y - 34), 8, 32, 240, 190);
                    g.drawArc(x, (y - 34), 7, 31, 240, 190);
                    g.drawArc(x, (y - 34), 7, 30, 240, 190);
                    g.drawArc(x, (y - 34), 7, 29, 240, 190);
                    break;
                case 2:
                    g.setColor(0xFF0000);
                    g.drawLine(x, (y - 21), x, (y - 3));
                    g.drawLine(x + 1, (y - 25), x + 1, y);
                    g.drawLine(x + 2, (y - 21), x + 2, (y - 3));
                    g.fillArc(x, (y - 24), 3, 24, 0, 360);
                    g.setColor(118, 0, 0);
                    g.drawLine(x + 1, (y - 21), x + 1, (y - 4));
                    break;
            }
        }
        if (flag == 3) {
            g.setColor(0xFFFFFF);
            switch (begin) {
                case 1:
                    g.drawArc(x + 19, (y - 13), 7, 7, 0, 360);
                    break;
                case 2:
                    g.drawArc(x + 16, (y - 16), 14, 14, 0, 360);
                    g.drawArc(x + 7, (y - 16), 7, 7, 0, 360);
                    break;
                case 3:
                    g.drawArc(x + 4, (y - 19), 14, 14, 0, 360);
                    g.drawArc(x + 25, (y - 19), 7, 7, 0, 360);
                    break;
                case 4:
                    g.drawArc(x + 22, (y - 22), 14, 14, 0, 360);
                    break;
            }
        }
    }

    /**
     * Returns 2 when no hero is both present (slot 0 > 0) and alive (HP slot 2 > 0), 1 when no
     * spawn has HP left, and 0 otherwise. The party is checked first, so a mutual wipe counts as a
     * loss.
     */
    public byte checkBattleOutcome() {
        if (gateBattleState != IntegrityTable.values[4]) {
            return 0;
        }
        activeUnit = -1;
        for (index = 0; index < 3; index++) {
            if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
                activeUnit = index;
                break;
            }
        }
        if (activeUnit == -1) {
            return 2;
        }
        activeUnit = -1;
        for (index = 0; index < 3; index++) {
            if (activeSpawns[index][1] > 0) {
                activeUnit = index;
                break;
            }
        }
        if (activeUnit == -1) {
            return 1;
        }
        return 0;
    }

    // perMille is a chance out of 1000
    public static boolean rollChance(int perMille) {
        if (gateEffect != IntegrityTable.values[3]) {
            return false;
        }
        // Math.abs of nextInt() % 1000 falls in 0..999. A perMille of 1000 or more always
        // succeeds, and 0 or less never does.
        if (Math.abs(random.nextInt() % 1000) < perMille) {
            return true;
        }
        return false;
    }

    public void showBattleResult(Graphics g) {
        if (gateScene != IntegrityTable.values[6]) {
            return;
        }
        String s = "";
        // A result other than 1 or 2 shows an empty message.
        switch (battleResult) {
            case 2:
                s = s + "一切都结束了。";
                break;
            case 1:
                s = s + "战斗获胜！";
                actor = 0;
                // Each live spawn adds its damageTable[4] experience. Then it rolls once for drop
                // [5] with chance [6]. Only if that fails does it roll for drop [7] with chance
                // [8], so at most one item per spawn. enemyStats[item][0] serves as the owned
                // count.
                for (index = 0, cursor = 0; index < 3; index++, cursor++) {
                    if (activeSpawns[index][0] > 0) {
                        actor += (damageTable[activeSpawns[index][0]][4]);
                        if (rollChance(damageTable[activeSpawns[index][0]][6])) {
                            s += "获得" + itemNames[damageTable[activeSpawns[index][0]][5]][0] + "，";
                            enemyStats[damageTable[activeSpawns[index][0]][5]][0]++;
                        } else if (rollChance(damageTable[activeSpawns[index][0]][8])) {
                            s += "获得" + itemNames[damageTable[activeSpawns[index][0]][7]][0] + "，";
                            enemyStats[damageTable[activeSpawns[index][0]][7]][0]++;
                        }
                    }
                }

                s += "得到" + actor + "点经验值！";

                for (index = 0; index < 3; index++) {
                    if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
                        // Surviving heroes have slot 0 reset to exactly 1.
                        unitStats[index][0] = 1;
                        heroExp[index] += actor;
                        // expTable is indexed by the current level minus one, so a living hero's
                        // level must be at least 1. The level cap of 50 matches expTable's length.
                        // Only one level can be gained per battle, however much experience is
                        // added.
                        if (unitStats[index][1] < 50 && heroExp[index] >= expTable[unitStats[index][1] - 1]) {
                            unitStats[index][1]++;
                            // On level-up, each of stats 4..9 grows by the value six slots later
                            // (10..15).
                            for (cursor = 4; cursor < 10; cursor++) {
                                unitStats[index][cursor] += unitStats[index][cursor + 6];
                            }
                            s += characterNames[index] + "等级上升至" + unitStats[index][1] + "级！";
                            // Skill flags live in slots 23 to 25 and are set at levels 5, 14 and
                            // 23. For example, level 14 gives 14 % 9 == 5 and 23 + 14 / 9 = 24.
                            if (unitStats[index][1] % 9 == 5 && unitStats[index][1] < 24) {
                                unitStats[index][23 + unitStats[index][1] / 9] = 1;
                                s += characterNames[index] + "学会"
                                        + partyLabels[index][(unitStats[index][1] / 5 - 1) << 1] + "！";
                            }
                        }
                    }
                }
                for (index = 20; index < 23; index++) {
                    if (unitStats[0][index] >= 28) {
                        s += advanceSkill(0, index, cursor);
                    }
                }
                break;
        }
        // Phase2 7 is set for both win and loss before the message is shown.
        phase2 = 7;
        showMessage(s, -1);
    }

    public void paintBattle(Graphics g) {
        if (gateScene != IntegrityTable.values[6]) {
            return;
        }
        drawTileMap2(g);
        drawStatusPanel(g);
        // Heroes use menuPositions 0..2 and spawns use 3..5. The hero at activeSlot gets highlight
        // colour 1.
        for (index = 0; index < 3; index++) {
            if (unitStats[index][0] > 0) {
                drawUnit(g, menuPositions[index][0], menuPositions[index][1], index, 0, 0,
                        index == activeSlot ? 1 : 0);
            }
        }

        for (index = 0; index < 3; index++) {
            if (activeSpawns[index][1] > 0) {
                drawUnit(g, menuPositions[index + 3][0], menuPositions[index + 3][1], activeSpawns[index][0], 0, 0, 0);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // State changes are held back while saving. A win moves to phase 2, and a loss clears the
        // map and returns to phase 1 with the game inactive.
        if (!isSaving)
            switch (battleResult) {
                case 1:
                    phase = 2;
                    phase2 = 0;
                    break;
                case 2:
                    clearMapData();
                    phase = 1;
                    phase2 = 0;
                    active = false;
                    break;
            }
    }

    public void advanceTurn(byte battleResult, byte selectedTarget, byte attacker) {
        if (gateScreen7 != IntegrityTable.values[7]) {
            return;
        }
        int i;
        if (battleResult >= 0) {
            phase2 = 1;
            partStates[battleResult][0] = attacker;
            partStates[battleResult][1] = selectedTarget;
        } else {
            battleResult = -1;
        }

        // Finds the first living hero after the one that just acted. A negative battleResult was
        // forced to -1 above, so the scan starts at hero 0.
        for (i = battleResult + 1; (i < 3) && (unitStats[i][0] <= 0 || unitStats[i][2] <= 0); i++)
            ;

        activeSlot = (short) i;

        // Running past the last hero ends the party's input round. Control moves to phase2 5 with
        // the per-round selection state cleared.
        if (activeSlot >= 3) {
            activeSlot = 0;
            phase2 = 5;
            quality = 0;
            ammo = 0;
            this.selectedTarget = -1;
            battleOver = 0;
        }

        // Only targets 0..19 consume one from the item count in enemyStats.
        if (selectedTarget >= 0 && selectedTarget < 20)
            enemyStats[selectedTarget][0]--;
    }

    public void drawStatusPanel(Graphics g) {
        if (gateStatusPanel != IntegrityTable.values[2]) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        setSmallFont(g);
        g.setColor(157, 113, 68);
        g.fillRect(0, 11, screenWidth - 1, 49);
        g.setColor(253, 241, 217);
        g.fillRect(4, 15, screenWidth - 9, 41);
        g.setColor(114, 59, 2);
        g.drawRect(0, 11, screenWidth - 1, 49);
        g.drawRect(4, 15, screenWidth - 9, 41);

        g.setColor(158, 111, 67);
        g.drawLine(5, 17, screenWidth - 6, 17);
        g.drawLine(5, 54, screenWidth - 6, 54);
        g.drawLine(6, 16, 6, 55);
        g.drawLine(screenWidth - 7, 16, screenWidth - 7, 55);

        g.drawLine(8, 16, 8, 19);
        g.drawLine(5, 19, 8, 19);
        g.drawLine(5, 52, 8, 52);
        g.drawLine(8, 52, 8, 55);

        g.drawLine(screenWidth - 9, 16, screenWidth - 9, 19);
        g.drawLine(screenWidth - 9, 19, screenWidth - 6, 19);
        g.drawLine(screenWidth - 9, 52, screenWidth - 6, 52);
        g.drawLine(screenWidth - 9, 52, screenWidth - 9, 55);

        g.drawLine(5, 17, screenWidth - 6, 17);
        g.drawLine(5, 17, screenWidth - 6, 17);

        // The 30x40 clip shows one portrait from bugImage. Each slot shifts the image so a
        // different part lands in the window.
        g.setClip(10, 16, 30, 40);
        switch (activeSlot) {
            case 0:
                g.drawImage(bugImage, 10, 20, 20);
                break;
            case 1:
                g.drawImage(bugImage, -50, 20, 20);
                break;
            case 2:
                g.drawImage(bugImage, -20, 20, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Slot 2 is current HP over max HP in slot 4, and slot 3 is current MP over max MP in slot
        // 5.
        g.drawString("体力      " + String.valueOf(unitStats[activeSlot][2]) + "/" + String.valueOf(unitStats[activeSlot][4]),
                43, 19, 20);
        g.drawString("法力      " + String.valueOf(unitStats[activeSlot][3]) + "/" + String.valueOf(unitStats[activeSlot][5]),
                43, 37, 20);
    }

    public void drawTileMap2(Graphics g) {
        if (gateScene != IntegrityTable.values[6]) {
            return;
        }
        drawX = 0;
        drawY = 0;
        g.drawImage(fightImage, 0, 0, 0);
        // animFrame is used as the row count and direction as the column count, and both arrays
        // are indexed [column][row].
        for (drawRow = 0; drawRow < animFrame; drawRow++) {
            for (col = 0; col < direction; col++) {
                g.setClip(drawX, drawY, 16, 16);
                // A tile number splits into a sheet row and column, and each tile is 16 pixels.
                // For example, with tilesPerRow 8, tile 19 is row 2, column 3, so the sheet is
                // drawn at offset (-48, -32) inside the 16x16 clip.
                exp = mapData[col][drawRow] / tilesPerRow;
                damage = mapData[col][drawRow] - exp * tilesPerRow;
                // A negative collisionMap entry leaves that cell showing only the fightImage
                // background.
                if (collisionMap[col][drawRow] >= 0) {
                    exp = collisionMap[col][drawRow] / tilesPerRow;
                    damage = collisionMap[col][drawRow] - exp * tilesPerRow;
                    g.drawImage(bgImage2, drawX - (damage << 4), drawY - (exp << 4), 20);
                }

                drawX += 16;
            }
            drawX = 0;
            drawY += 16;
        }
    }

    public void drawUnit(Graphics g, int x, int y, int index, int animState, int target, int active) {
        if (gateScreen0 != IntegrityTable.values[0]) {
            return;
        }

        byte w = 0, h = 0;
        if (index < 3) {
            w = arrowOffsets[animState][0];
            h = arrowOffsets[animState][1];

            // Hero 2 in animState 2 borrows the state-1 size, so its shadow matches that pose.
            if (index == 2 && animState == 2) {
                w = arrowOffsets[1][0];
                h = arrowOffsets[1][1];
            }
        } else {
            w = frameTable[index][0];
            h = frameTable[index][1];
        }

        // Units 7, 12 and 13 get their shadow and highlight 7 pixels lower than the sprite
        // position.
        if (index != 7 && index != 12 && index != 13)
            drawUnitBase(g, x, y, index, target, active, w);
        else
            drawUnitBase(g, x, y + 7, index, target, active, w);

        if (index < 3) {

            // A downed hero is drawn with the shared pose 9 and no overlay, unless active is -1.
            if (unitStats[index][2] <= 0 && active != -1)
                drawSprites(g, fontImage, poseTable[9], null, x, y);
            else
                drawSprites(g, fontImage, poseTable[animState * 3 + index], jumpTable[animState * 3 + index], x, y);
        } else {
            drawSprites(g, bgImage, hitboxTable[index], attackTable[index], x, y);
            // Any non-zero animState on a monster is shown with the blood overlay.
            if (animState > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // Anchor 36 is HCENTER | BOTTOM, which centres the blood image over the unit's
                // width.
                g.drawImage(bloodImage, x + (w >> 1), y + 2, 36);
            }

        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawSprites(Graphics g, Image image, byte[] paletteIndicesBuffer, byte[] animationBuffer, int baseX, int baseY) {
        if (gateScreen7 != IntegrityTable.values[7]) {
            return;
        }
        if (paletteIndicesBuffer != null)
            for (spawnCount = 0; spawnCount + 6 <= paletteIndicesBuffer.length; spawnCount += 6) {
                g.setClip(baseX + paletteIndicesBuffer[spawnCount + 2], baseY + paletteIndicesBuffer[spawnCount + 3],
                        paletteIndicesBuffer[spawnCount + 4], paletteIndicesBuffer[spawnCount + 5]);
                g.drawImage(image, baseX + paletteIndicesBuffer[spawnCount], baseY + paletteIndicesBuffer[spawnCount + 1], 20);
            }

        if (animationBuffer != null)
            for (spawnCount = 0; spawnCount + 6 <= animationBuffer.length; spawnCount += 6) {
                // The second buffer's parts shift down by animTick / 3 pixels. For example,
                // animTick 7 moves them 2 pixels, which gives the bobbing layer.
                g.setClip(baseX + animationBuffer[spawnCount + 2], baseY + animationBuffer[spawnCount + 3] + animTick / 3,
                        animationBuffer[spawnCount + 4], animationBuffer[spawnCount + 5]);
                g.drawImage(image, baseX + animationBuffer[spawnCount], baseY + animationBuffer[spawnCount + 1] + animTick / 3, 20);
            }
    }

    public void drawUnitBase(Graphics g, int x, int y, int index, int active, int color, int width) {
        if (gateBattleState != IntegrityTable.values[4]) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (color) {
            case 1:
                g.setColor(0xffff00);
                break;
            case 2:
                g.setColor(255, 90, 0);
                break;
            case 3:
                g.setColor(100, 180, 255);
                break;
            // Color 4 skips both the highlight and the ground shadow.
            case 4:
                return;
        }
        if (color > 0) {
            g.fillArc(x - 5, y - 4, width + 10, 13, 0, 360);
        }
        // The shadow colour depends on the map. Maps not listed keep whatever colour the highlight
        // switch left set.
        switch (mapIndex) {
            default:
                break;
            case 4:
            case 5:
            case 12:
            case 13:
                g.setColor(0);
                break;
            case 2:
            case 3:
            case 8:
            case 11:
            case 14:
                g.setColor(0x46544F);
                break;
            case 6:
            case 7:
                g.setColor(0x56482B);
                break;
        }
        if (index < 3) {
            g.fillArc(x, y, width, 7, 0, 360);
        } else if (index <= 10) {
            g.fillArc(x, y, width, 7, 0, 360);
        } else {
            g.fillArc(x, y, width, 7, 0, 360);
        }
    }

    public void drawCommandMenu(Graphics g, int x, int y, boolean expanded) {
        if (gateScreen0 != IntegrityTable.values[0]) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(238, 231, 213);
        g.fillArc(x, y, 36, 36, 90, 180);
        g.setColor(153, 114, 71);
        g.fillArc(x, y, 36, 36, 270, 180);
        g.fillArc(x + 9, y, 20, 20, 90, 180);
        g.setColor(238, 231, 213);
        g.fillArc(x + 3, y + 19, 20, 20, 315, 100);
        g.fillArc(x + 20, y + 8, 4, 4, 0, 360);
        g.setColor(153, 114, 71);
        g.fillArc(x + 12, y + 26, 5, 5, 0, 360);
        if (expanded == true) {
            setSmallFont(g);
            // Offsets of the five buttons around the dial, relative to x, y.
            byte[][] xy = new byte[][] {
                    new byte[] { 8, -16 }, new byte[] { -18, 6 }, new byte[] { -11, 30 }, new byte[] { 26, 30 }, new byte[] { 34, 6 }
            };
            String[] button = new String[] { "击", "物", "术", "装", "悔" };
            for (index = 0; index < 5; index++) {
                g.setColor(153, 114, 71);
                g.drawRect(x + xy[index][0], y + xy[index][1], 19, 19);
                g.setColor(0xffffff);
                g.fillRect(x + xy[index][0] + 1, y + xy[index][1] + 1, 18, 18);
                g.setColor(0);
                // Labels rotate by cutsceneStep, and the red frame always marks position 0. The
                // highlighted command is therefore label cutsceneStep % 5.
                g.drawString(button[(index + cutsceneStep) % 5], x + xy[index][0] + 2, y + xy[index][1] + 2, 20);
            }
            g.setColor(0xFF0011);
            g.drawRect(x + xy[0][0] - 1, y + xy[0][1] - 1, 21, 21);
        }
    }

}
