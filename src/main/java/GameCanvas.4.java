import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布类，继承Canvas并实现Runnable接口
public class GameCanvas extends Canvas implements Runnable {

    // ================= 静态常量与实例 =================
    public static GameCanvas instance; // 单例模式实例

    public static int screenWidth = 0;  // 屏幕宽度
    public static int screenHeight = 0; // 屏幕高度
    public static int bonusFlag = 0;

    // ================= 状态与数据结构 =================
    public int index;                // 通用索引
    public int phase = 0;            // 游戏阶段
    public int phase2 = 0;           // 子阶段
    public int keyCode = 0;          // 当前按键

    public byte layerCount;
    public int tilesPerRow;

    public short[][] unitStats = new short[3][32]; // 英雄属性表（3行32列）
    public int[] heroExp = new int[3];             // 英雄经验
    public String[] characterNames = new String[3]; // 英雄名字
    public String[] characterInfos = new String[3]; // 英雄信息
    public short[][] enemyStats = new short[70][2]; // 物品数量与数值表
    public String[][] itemNames = new String[46][2]; // 物品表（名称、说明）

    public byte dialogStage;         // 当前菜单页
    public byte animStep = 0;
    public short drawY = 0;
    public short activeSlot = 0;     // 当前选中英雄槽位
    public short equipSlot = 0;      // 当前功能选项（装备/物品/法术）
    public byte cursorColumn = 0;    // 装备部位光标
    public byte shieldLevel = 0;
    public byte mode = 0;            // 当前模式
    public byte armorLevel = 0;      // 装备列表滚动位置
    public byte actionFlag = 0;      // 装备列表光标
    public int actor;                // 当前物品编号
    public int activeUnit;           // 待装备物品编号

    public String[] bodyPartNames = {"身", "手", "足"}; // 装备部位名称
    public int skillSlot;            // 附加属性下标
    public byte itemScrollTop = 0;   // 物品滚动顶部
    public byte cursorRow2 = 0;      // 物品列表光标
    public byte deathCount = 0;      // 选中的物品编号

    // 图像与画面相关
    public Image bgImage2;   // 物品图标图集
    public Image bugImage;   // 英雄头像
    public Image backgroundImage; // 装备页图片
    public Image backImage;  // 右下角图片

    // ================= 完整性校验门 =================
    public static int gateScreen0 = 34572;     // 屏幕0完整性校验码
    public static int gateEffect = 24262;      // 特效完整性校验码
    public static int gateBattleState = 47694; // 战斗状态完整性校验码
    public static int gateScreen7 = 41121;     // 屏幕7完整性校验码

    // ================= 状态页渲染 =================
    public void drawStatusPage(Graphics g) {
        // Drawing and key handling are skipped entirely unless the stored code matches
        // Constants.checksums[3].
        if (gateEffect != Constants.checksums[3]) return; // 校验，防止篡改
        g.setClip(0, 0, screenWidth, screenHeight); // 设置裁剪区域
        g.setColor(240, 229, 209); // 设置背景色
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1); // 填充背景
        g.setColor(117, 58, 0); // 设置边框色
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1); // 绘制外框
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        g.setColor(156, 113, 68); // 设置内框色
        g.drawRect(7, 7, screenWidth - 14, screenHeight - 40);
        g.drawRect(8, 8, screenWidth - 16, screenHeight - 42);
        short rowY = 14; // 每个英雄状态的Y坐标
        for (index = 0; index < 3; index++) { // 遍历3个英雄
            if (activeSlot == index) { // 当前选中英雄高亮
                g.setColor(254, 199, 134);
                g.fillRect(12, rowY, screenWidth - 24, 65);
            }
            g.setColor(156, 113, 68);
            g.drawRect(12, rowY, screenWidth - 24, 65);
            g.drawRect(13, rowY + 1, screenWidth - 26, 63);
            g.drawRect(13, rowY + 1, 31, 31);
            if (unitStats[index][0] == 1) { // 英雄在队中则显示详细属性
                g.setClip(14, rowY + 2, 30, 30);
                switch (index) {
                    case 0:
                        // All three portraits share one image; the x offset inside the 30x30 clip
                        // picks each hero's face.
                        g.drawImage(bugImage, 14, rowY + 2, 20);
                        break;
                    case 1:
                        g.drawImage(bugImage, -46, rowY + 2, 20);
                        break;
                    case 2:
                        g.drawImage(bugImage, -16, rowY + 2, 20);
                        break;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("体力     " + String.valueOf(unitStats[index][2]) + "/" + String.valueOf(unitStats[index][4]), 48, rowY + 2, 20);
                g.drawString("法力     " + String.valueOf(unitStats[index][3]) + "/" + String.valueOf(unitStats[index][5]), 48, rowY + 20, 20);
                g.drawString(characterInfos[index], 17, rowY + 40, 20);
            } else { // 否则显示灰色
                g.setColor(183, 173, 163);
                g.fillRect(14, rowY + 2, screenWidth - 27, 62);
                g.setColor(156, 113, 68);
                g.drawRect(13, rowY + 1, 31, 31);
            }
            rowY += 89;
        }
        // 按键处理，切换英雄或返回
        switch (keyCode) {
            case -7:
                phase2 = 0;
                break;
            case -6:
            case 53:
                dialogStage = 1;
                break;
            case -2:
                switch (activeSlot) {
                    case 0:
                        // Moving down skips heroes not in the party and wraps to slot 0; slot 0 is
                        // taken to always be present.
                        if (unitStats[1][0] == 1) activeSlot = 1;
                        else if (unitStats[2][0] == 1) activeSlot = 2;
                        break;
                    case 1:
                        if (unitStats[2][0] == 1) activeSlot = 2;
                        else activeSlot = 0;
                        break;
                    case 2:
                        activeSlot = 0;
                        break;
                }
                break;
            case -1:
                switch (activeSlot) {
                    case 0:
                        // Moving up from slot 0 wraps to the last hero in the party.
                        if (unitStats[2][0] == 1) activeSlot = 2;
                        else if (unitStats[1][0] == 1) activeSlot = 1;
                        break;
                    case 1:
                        activeSlot = 0;
                        break;
                    case 2:
                        if (unitStats[1][0] == 1) activeSlot = 1;
                        else activeSlot = 0;
                        break;
                }
                break;
        }
        // 8888 matches no case, so a key acts once and is cleared until the next press.
        keyCode = 8888;
    }

    // ================= 装备页渲染 =================
    public void drawEquipPage(Graphics g) {
        if (gateEffect != Constants.checksums[3]) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        // 32|8 is BOTTOM|RIGHT, anchoring the image at the lower right corner.
        g.drawImage(backImage, screenWidth - 1, screenHeight - 1, 32 | 8);
        g.setColor(117, 58, 0);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        g.setColor(156, 113, 68);
        g.drawRect(7, 7, screenWidth - 16, screenHeight - 40);
        g.drawRect(8, 8, screenWidth - 18, screenHeight - 42);
        // 绘制三个功能选项框（装备、物品、法术）
        int slotY = 79;
        for (index = 0; index < 3; index++) {
            if (index == equipSlot) {
                g.setColor(255, 199, 134);
                g.fillRect(18 + 58 * index, slotY, 44, 27);
                g.setColor(156, 113, 68);
            }
            g.drawRect(18 + 58 * index, slotY, 44, 27);
            drawCornerFrame(g, 18 + 58 * index + 1, slotY + 1, 42, 25);
        }
        // 绘制英雄信息区域
        int headerY = 14;
        g.drawRect(12, headerY, screenWidth - 28, 55);
        drawCornerFrame(g, 13, headerY + 1, screenWidth - 30, 53);
        g.drawRect(13, headerY + 1, 31, 31);
        int infoY = 73;
        g.drawRect(12, infoY, screenWidth - 28, 38);
        drawCornerFrame(g, 13, infoY + 1, screenWidth - 30, 36);
        int bodyY = 120;
        g.drawRect(12, bodyY, screenWidth - 28, 97);
        drawCornerFrame(g, 13, bodyY + 1, screenWidth - 30, 95);
        // 绘制英雄头像
        g.setClip(14, 16, 30, 30);
        switch (activeSlot) {
            case 0:
                g.drawImage(bugImage, 14, 16, 20);
                break;
            case 1:
                g.drawImage(bugImage, -46, 16, 20);
                break;
            case 2:
                g.drawImage(bugImage, -16, 16, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // 绘制属性信息
        g.drawString("等级  " + String.valueOf(unitStats[activeSlot][1]), 55, 17, 20);
        g.drawString("经验  " + String.valueOf(heroExp[activeSlot]), 55, 34, 20);
        g.drawString(characterInfos[activeSlot], 17, 51, 20);
        int tabY = 83;
        g.drawString("装备", 23, tabY, 20);
        g.drawString("物品", 81, tabY, 20);
        g.drawString("法术", 139, tabY, 20);
        int statY = 123;
        g.drawString("攻击  " + String.valueOf(unitStats[activeSlot][6]), 30, statY, 20);
        g.drawString("防御  " + String.valueOf(unitStats[activeSlot][7]), 30, statY + 20, 20);
        g.drawString("敏捷  " + String.valueOf(unitStats[activeSlot][8]), 30, statY + 40, 20);
        g.drawString("道术  " + String.valueOf(unitStats[activeSlot][9]), 30, statY + 60, 20);
        // 按键处理，切换选项或返回
        switch (keyCode) {
            case -7:
                dialogStage = 0;
                break;
            case -6:
            case 53:
                switch (equipSlot) {
                    case 0:
                        dialogStage = 2;
                        break;
                    case 1:
                        dialogStage = 3;
                        break;
                    case 2:
                        dialogStage = 5;
                        break;
                }
                break;
            case -4:
                switch (equipSlot) {
                    case 0:
                        equipSlot = 1;
                        break;
                    case 1:
                        equipSlot = 2;
                        break;
                    case 2:
                        equipSlot = 0;
                        break;
                }
                break;
            case -3:
                switch (equipSlot) {
                    case 0:
                        equipSlot = 2;
                        break;
                    case 1:
                        equipSlot = 0;
                        break;
                    case 2:
                        equipSlot = 1;
                        break;
                }
                break;
        }
        keyCode = 8888;
    }

    // ================= 物品图标绘制 =================
    public void drawItemIcon(Graphics g, int posX, int posY, int tileId) {
        if (gateBattleState != Constants.checksums[4]) return;
        g.setClip(posX, posY, 8, 8);
        int offset = 0;
        if (tileId >= 12 && tileId <= 18) {
            offset = 8;
        }
        if (tileId >= 19 && tileId <= 23) {
            offset = 0;
        }
        if (tileId >= 24 && tileId <= 27) {
            offset = 16;
        }
        if (tileId >= 28 && tileId <= 34) {
            offset = 24;
        }
        // Icons are 8x8 cells in bgImage2; offset picks the cell (0, 8, 16 or 24) and the atlas is
        // shifted by -96 and -32 so that cell lands at posX,posY. Example: tileId 30 gives offset
        // 24, so x shift is 24%16=8 and y shift is (24/16)<<3=8, drawing at posX-104, posY-40.
        g.drawImage(bgImage2, posX - offset % 16 - 96, posY - 32 - (offset / 16 << 3), 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ================= 装备更换页渲染 =================
    public void drawItemPage(Graphics g) {
        if (gateBattleState != Constants.checksums[4]) return;
        setSmallFont(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawImage(backImage, screenWidth - 1, screenHeight - 1, 32 | 8);
        g.setColor(117, 58, 0);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        g.drawImage(backgroundImage, 20, 14, 20);
        g.setColor(117, 58, 0);
        g.drawRect(79, 9, screenWidth - 86, 85);
        g.drawRect(80, 10, screenWidth - 88, 83);
        g.drawRect(9, 100, screenWidth - 18, 106);
        g.drawRect(10, 101, screenWidth - 20, 104);
        // 绘制装备部位图标
        byte[] barX = new byte[6];
        byte[] barY = new byte[6];
        barX[0] = 40;
        barY[0] = 32;
        barX[1] = 18;
        barY[1] = 49;
        barX[2] = 38;
        barY[2] = 78;
        for (index = 0; index < 3; index++) {
            if (unitStats[activeSlot][20 + index] > 0) {
                g.setColor(255, 255, 255);
                g.fillRect(barX[index], barY[index], 10, 10);
                if (index == cursorColumn) {
                    g.setColor(255, 0, 0);
                    g.drawRect(barX[index] - 1, barY[index] - 1, 11, 11);
                }
                drawItemIcon(g, barX[index] + 1, barY[index] + 1, unitStats[activeSlot][20 + index]);
            } else {
                g.setColor(255, 255, 255);
                g.fillRect(barX[index], barY[index], 16, 16);
                if (index == cursorColumn) {
                    g.setColor(255, 150, 0);
                    g.fillRect(barX[index], barY[index], 16, 16);
                }
                g.setColor(0);
                g.drawString(bodyPartNames[index], barX[index], barY[index], 20);
            }
        }
        // 绘制当前选中物品信息
        g.setColor(16711680);
        if (mode == 0) {
            actor = unitStats[activeSlot][20 + cursorColumn];
        } else {
            // Equip list lookups search ids 12-45; any result past 34 is folded into the single 45
            // entry so it shows once at the end.
            actor = findNthTileInRange(armorLevel + actionFlag, 12, 45);
            if (actor > 34) {
                actor = 45;
            }
        }
        if (actor <= 0) {
            g.drawString("无", 94, 16, 20);
        } else {
            if (actor != 45) {
                drawItemIcon(g, 85, 18, actor);
            }
            g.drawString(itemNames[actor][0], 95, 16, 20);
            g.setColor(0);
            drawWrappedText(g, itemNames[actor][1], 85, 45, 0, 5, 6);
            if (actor >= 28 && actor <= 34) {
                // Ids 28-34 keep a label and value in rows 46-52 of the same table, shown under
                // the description.
                g.drawString(enemyStats[46 + (actor - 28)][1] + "：" + enemyStats[46 + (actor - 28)][0], 85, 63, 20);
            }
        }
        // 绘制当前列表物品
        int textX = 16;
        short textY = 107;
        for (index = 0; index < 4; index++) {
            g.setColor(0);
            actor = findNthTileInRange(armorLevel + index, 12, 45);
            if (actor < 0) {
                break;
            }
            if (actor > 34) {
                actor = 45;
            }
            if (index == actionFlag && mode == 1) {
                g.setColor(250, 0, 10);
            }
            g.drawString(itemNames[actor][0], textX, textY, 20);
            // The 45 entry ends the list and has no count to show.
            if (actor == 45) {
                break;
            }
            g.drawString(String.valueOf(enemyStats[actor][0]), textX + 130, textY + 1, 16 | 8);
            textY += 18;
        }
        // 按键处理，切换装备/物品、选择、确认
        switch (keyCode) {
            // Back returns to the menu in phase 2, otherwise to phase2 1, and resets all equip
            // cursors so the next visit starts clean.
            case -7:
                if (phase == 2) {
                    dialogStage = 1;
                } else {
                    phase2 = 1;
                }
                cursorColumn = 0;
                shieldLevel = 0;
                mode = 0;
                armorLevel = 0;
                actionFlag = 0;
                break;
            case -6:
            case 53:
                switch (mode) {
                    case 0:
                        mode = 1;
                        break;
                    case 1:
                        String message = characterNames[activeSlot];
                        actor = unitStats[activeSlot][20 + cursorColumn];
                        // The confirmed choice searches only 12-34, so a missing item becomes 45,
                        // meaning unequip.
                        activeUnit = findNthTileInRange(armorLevel + actionFlag, 12, 34);
                        if (activeUnit < 0) {
                            activeUnit = 45;
                        }
                        // Per-slot weapon and item restrictions: slot 0 cannot take 13-18, slot 1
                        // cannot take 16-18, slot 2 cannot take 13-15, and slots 1 and 2 cannot
                        // take anything from 28 up. 45 is the "remove" entry and is never rejected
                        // here.
                        if (activeSlot == 0 && activeUnit >= 13 && activeUnit <= 18 || activeSlot == 1 && activeUnit >= 16 && activeUnit <= 18 || activeSlot == 2 && activeUnit >= 13 && activeUnit <= 15 || (activeSlot == 1 || activeSlot == 2) && activeUnit >= 28) {
                            if (activeUnit != 45) {
                                message = message + "不能装备" + itemNames[activeUnit][0];
                                activeUnit = -1;
                                actor = -1;
                            }
                        } else if ((activeUnit < 19 || activeUnit > 23) && activeUnit != 29 && activeUnit != 32 && activeUnit != 33 || cursorColumn != 0) {
                            if ((activeUnit < 12 || activeUnit > 18) && activeUnit != 28 && activeUnit != 31 || cursorColumn != 1) {
                                if ((activeUnit < 24 || activeUnit > 27) && activeUnit != 30 && activeUnit != 34 || cursorColumn != 2) {
                                    if (activeUnit != 45) {
                                        message = itemNames[activeUnit][0] + "不能装在此位置！";
                                        activeUnit = -1;
                                        actor = -1;
                                    }
                                }
                            }
                        }
                        // The old item is taken off first, its bonus subtracted and its count
                        // returned to the stock, so a swap never double-counts stats. A rejected
                        // choice sets actor to -1, which skips this and leaves the part unchanged.
                        if (actor >= 12) {
                            this.applyEquipBonus((byte)activeSlot, (byte)unitStats[activeSlot][20 + cursorColumn], (byte)-1);
                            enemyStats[unitStats[activeSlot][20 + cursorColumn]][0]++;
                            message = message + "卸下" + itemNames[unitStats[activeSlot][20 + cursorColumn]][0] + "\n";
                            unitStats[activeSlot][20 + cursorColumn] = 0;
                        }
                        // Choosing 45 only clears the part; any other valid id adds its bonus,
                        // takes one from stock and fills the part.
                        if (activeUnit >= 12 && activeUnit != 45) {
                            this.applyEquipBonus((byte)activeSlot, (byte)activeUnit, (byte)1);
                            enemyStats[activeUnit][0]--;
                            unitStats[activeSlot][20 + cursorColumn] = (short)activeUnit;
                            message = message + "装备上" + itemNames[activeUnit][0];
                        }
                        // message starts as the hero name, so a length over 2 is used as the sign
                        // that text was appended; with a name longer than two characters the bare
                        // name is shown as well.
                        if (message.length() > 2) {
                            showMessage(message, -1);
                        }
                        cursorColumn = 0;
                        shieldLevel = 0;
                        mode = 0;
                        armorLevel = 0;
                        actionFlag = 0;
                }
                break;
            case -2:
                switch (mode) {
                    case 0:
                        if (cursorColumn < 2) {
                            ++cursorColumn;
                        }
                        break;
                    case 1:
                        // Only two rows can hold the cursor in this list; moving further scrolls
                        // armorLevel while another entry exists.
                        if (actionFlag < 1 && findNthTileInRange(armorLevel + actionFlag + 1, 12, 34) >= 0) {
                            ++actionFlag;
                        } else if (findNthTileInRange(armorLevel + actionFlag, 12, 34) >= 0) {
                            ++armorLevel;
                        }
                }
                break;
            case -1:
                switch (mode) {
                    case 0:
                        if (cursorColumn > 0) {
                            --cursorColumn;
                        }
                        break;
                    case 1:
                        if (actionFlag > 0) {
                            --actionFlag;
                        } else if (findNthTileInRange(armorLevel - 1, 12, 34) >= 0) {
                            --armorLevel;
                        }
                }
                break;
        }
        keyCode = 8888;
    }

    // ================= 应用装备属性加成 =================
    public void applyEquipBonus(byte slot, byte itemId, byte sign) {
        if (gateScreen7 != Constants.checksums[7]) return;
        if (itemId >= 12 && itemId <= 18) {
            unitStats[slot][6] += enemyStats[itemId][1] * sign;
        }
        if (itemId >= 19 && itemId <= 23) {
            unitStats[slot][7] += enemyStats[itemId][1] * sign;
        }
        if (itemId >= 24 && itemId <= 27) {
            unitStats[slot][8] += enemyStats[itemId][1] * sign;
        }
        skillSlot = -1;
        switch (itemId) {
            case 13:
            case 14:
            case 15:
            case 22:
            case 26:
                skillSlot = 9;
                break;
            case 16:
            case 17:
            case 18:
            case 23:
                skillSlot = 8;
                break;
            case 25:
                skillSlot = 7;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                // Ids 28-31 add to stats 6-9 in order (28 to attack, 31 to stat 9), scaled by the
                // extra value stored at enemyStats[46 + id - 28]. Example: id 29 with value 3 and
                // extra 4 adds 12 to stat 7 when sign is 1.
                unitStats[slot][6 + itemId - 28] += enemyStats[itemId][1] * enemyStats[46 + itemId - 28][1] * sign;
                break;
            case 32:
                // Id 32 raises the max value in column 4 the same way; ids 33 and 34 give no bonus
                // here.
                unitStats[slot][4] += enemyStats[itemId][1] * enemyStats[46 + itemId - 28][1] * sign;
        }
        if (skillSlot >= 0) {
            // Secondary bonus is half the item value plus one, rounded down. Example: value 5
            // gives 5/2+1 = 3. Calling with sign -1 undoes exactly what sign 1 added, as long as
            // enemyStats is unchanged between the calls.
            unitStats[slot][skillSlot] += (enemyStats[itemId][1] / 2 + 1) * sign;
        }
    }

    // ================= 物品使用页渲染 =================
    public void drawSkillPage(Graphics g) {
        if (gateScreen0 != Constants.checksums[0]) return;
        setSmallFont(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawImage(backImage, screenWidth - 1, screenHeight - 1, 32 | 8);
        g.setColor(117, 58, 0);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        g.setColor(156, 113, 68);
        g.drawRect(9, 9, screenWidth - 18, 131);
        g.drawRect(10, 10, screenWidth - 20, 129);
        g.drawRect(9, 143, screenWidth - 18, 72);
        g.drawRect(10, 144, screenWidth - 20, 70);
        short rowY = 15;
        int textX = 22;
        // 绘制物品列表
        for (index = 0; index < 6; index++) {
            g.setColor(0);
            actor = findNthTileInRange(itemScrollTop + index, 0, 11);
            if (actor < 0) {
                // The list shows ids 0-11 first, then continues into ids 35-39; the row index is
                // shifted back by the count of the first group to find its place in the second.
                actor = itemScrollTop + index - countTilesInRange(0, 11);
                actor = findNthTileInRange(actor, 35, 39);
                if (actor < 0) {
                    break;
                }
            }
            if (index == cursorRow2) {
                drawWrappedText(g, itemNames[actor][1], 22, 156, 0, 2, 14);
                g.setColor(250, 0, 10);
            }
            g.drawString(itemNames[actor][0], textX, rowY, 20);
            g.drawString(String.valueOf(enemyStats[actor][0]), textX + 120, rowY, 16 | 8);
            rowY += 18;
        }
        // 按键处理，选择、使用物品、滚动列表
        switch (keyCode) {
            case -7:
                if (phase == 2) {
                    dialogStage = 1;
                } else {
                    phase2 = 1;
                }
                itemScrollTop = 0;
                cursorRow2 = 0;
                break;
            case -6:
            case 53:
                // Only ids 0-11 can be used; a row in the 35-39 group returns -1 and the key is
                // ignored.
                deathCount = (byte)findNthTileInRange(itemScrollTop + cursorRow2, 0, 11);
                if (deathCount < 0) {
                    return;
                }
                if (phase == 2) {
                    this.applyItemStat(deathCount, (byte)activeSlot);
                    enemyStats[deathCount][0]--;
                    showMessage(characterNames[activeSlot] + "使用了一个" + itemNames[deathCount][0], -1);
                } else {
                    phase2 = 4;
                    // Outside phase 2 the use is deferred to phase2 4; the scroll is reset ahead
                    // if this was the last one so the list does not point past its end.
                    if (enemyStats[deathCount][0] - 1 <= 0) {
                        itemScrollTop = 0;
                        cursorRow2 = 0;
                    }
                }
                // After the count reaches zero the item drops from the list, so the cursor goes
                // back to the top.
                if (enemyStats[deathCount][0] <= 0) {
                    itemScrollTop = 0;
                    cursorRow2 = 0;
                }
                break;
            case -2:
                // The cursor moves within at most 5 visible rows; past that the list scrolls, but
                // only while another entry exists in either group.
                if (cursorRow2 < 4 && findNthTileInRange(itemScrollTop + cursorRow2 + 1, 0, 11) >= 0) {
                    ++cursorRow2;
                    break;
                }
                if (findNthTileInRange(itemScrollTop + cursorRow2 + 1, 0, 11) < 0) {
                    actor = itemScrollTop + cursorRow2 + 1 - countTilesInRange(0, 11);
                    actor = findNthTileInRange(actor, 35, 39);
                    if (actor < 0) {
                        break;
                    }
                }
                ++itemScrollTop;
                break;
            case -1:
                if (cursorRow2 > 0) {
                    --cursorRow2;
                    break;
                }
                if (findNthTileInRange(itemScrollTop - 1, 0, 11) < 0) {
                    actor = itemScrollTop - 1 - countTilesInRange(0, 11);
                    actor = findNthTileInRange(actor, 35, 39);
                    if (actor < 0) {
                        break;
                    }
                }
                --itemScrollTop;
        }
        keyCode = 8888;
    }

    // ================= 应用物品属性加成 =================
    public void applyItemStat(byte itemId, byte slot) {
        if (gateScreen0 != Constants.checksums[0]) return;
        if (itemId >= 0 && itemId <= 2) {
            unitStats[slot][2] += enemyStats[itemId][1];
        }
        if (itemId >= 3 && itemId <= 5) {
            unitStats[slot][3] += enemyStats[itemId][1];
        }
        // Current values (2 and 3) are capped at their maxima (4 and 5) after healing items, so a
        // potion never overfills.
        if (unitStats[slot][2] > unitStats[slot][4]) {
            unitStats[slot][2] = unitStats[slot][4];
        }
        if (unitStats[slot][3] > unitStats[slot][5]) {
            unitStats[slot][3] = unitStats[slot][5];
        }
        if (itemId >= 6 && itemId <= 11) {
            // Ids 6-11 raise columns 4-9 directly. They run after the cap, so a raised maximum
            // does not refill the current value.
            unitStats[slot][itemId - 2] += enemyStats[itemId][1];
        }
    }

}
