/*
 * Runs one scripted scene event: builder methods fill fixed-size tables of requirements, flag
 * updates, messages, actions, tile edits, a target map and battle slots, and runStep plays them
 * back one call at a time as a state machine. The states run in the order 0 (start), 1 and 2 (show
 * each message and then an item summary, waiting for the canvas to dismiss each), 3 (wait out any
 * battle), 5 (write flags, actions and tiles into the canvas), 4 (transition animation) and 6 (map
 * change, chaining to another entity, back to 0). meetsRequirements decides whether the event may
 * fire, and applyTiles re-applies the tile edits when the canvas flags already hold this event's
 * updates. The loop counters are fields shared by every method, so they carry no meaning from one
 * call to the next.
 */
import javax.microedition.lcdui.Graphics;

// 现在完全用脚本来定制场景事件
public class EventScript {
    public int id = -1;
    public byte kind = 0;
    public int row = 0;
    public int col = 0;
    /**
     * Loop counters kept as fields and reused by nearly every method; t_am and statIndex serve
     * only the level-matching loop in state 5.
     */
    public int index;
    public int index2;
    public int t_am;
    public int statIndex;

    /**
     * Target map and cell for state 6; the map loads only when mapId is above 0, so the default -1
     * keeps the current map.
     */
    public byte mapId = -1;
    public byte x;
    public byte y;

    /**
     * Rows of [flag, value] allocated by the caller; a row whose flag is 0 counts as empty, and
     * the add methods fill the first empty row.
     */
    public short[][] requirements;
    public short[][] flagUpdates;

    /**
     * Each row is [dialogData value, first index, second index, animData value, blockMap value]:
     * columns 1 and 2 index the three canvas map arrays, whatever the addTile parameter names say.
     */
    public byte[][] tiles;
    public byte tileCount = 0;

    /**
     * When 0 or more, state 6 runs one step of the canvas entity with this id.
     */
    public int eventId = -1;
    /**
     * Battle slots: values of 3 or more are spawned as opponents, anything lower (the -1 default
     * included) is ignored.
     */
    public byte[] slots = new byte[3];
    /**
     * animKind picks the state 4 transition (10, 11 or 12, anything else skips it); animFrame
     * counts its frames, and a value above 64 makes state 6 clear the map data.
     */
    public byte animKind = 0;
    public byte animFrame = 0;

    // 校验值，与 IntegrityTable.guardValues 对应项比较，不一致时方法直接返回
    public static int tileGuard = 59349;
    public static int targetGuard = 20569;
    public static int requirementGuard = 20282;
    public static int scriptGuard = 52460;
    public static int flagGuard = 40705;
    public static int reserveGuard = 24262;

//   剧情执行机
   public String[] messages;
   public byte[] messageTypes;
   /**
    * Parallel arrays where a value of 0 marks a free slot, so an action stored with value 0 is
    * skipped by state 5 and overwritten by the next addAction.
    */
   public short[] actions;
   public short[] actionValues;

   public byte messageIndex = 0;
   public byte state = 0;
   /**
    * Set once the item summary has been shown; nothing here resets it, so later runs of this
    * script skip the summary.
    */
   public byte itemsShown = 0;

   //状态
    // 0 准备
    // 1 说话
    // 2 等待说话
    // 4 过渡动画
    // 5 改地图


  public EventScript(){
      slots[0] = -1;
      slots[1] = -1;
      slots[2] = -1;
  }

    public void addRequirement(int flag, int value) {
        if (requirementGuard != IntegrityTable.guardValues[10]) {
            return;
        }
        // When every row is taken the pair is silently dropped; a pair with flag 0 leaves its row
        // looking empty, so it is never checked.
        index = 0;
        while(index < this.requirements.length) {
            if(this.requirements[index][0] == 0) {
                this.requirements[index][0] = (short)flag;
                this.requirements[index][1] = (short)value;
                return;
            }

            ++index;
        }

    }


    public void addFlagUpdate(int flag, int value) {
        if (flagGuard != IntegrityTable.guardValues[12]) {
            return;
        }
        // Same first-empty-row rule as addRequirement; state 5 later writes these values into
        // canvas.flagTable, cast to byte.
        index = 0;
        while(index < this.flagUpdates.length) {
            if(this.flagUpdates[index][0] == 0) {
                this.flagUpdates[index][0] = (short)flag;
                this.flagUpdates[index][1] = (short)value;
                return;
            }

            ++index;
        }

    }

    public boolean flagsMatch(GameCanvas canvas) {
        if (flagGuard != IntegrityTable.guardValues[12]) {
            return false;
        }
        // No flag updates means no match, while a table whose rows are all empty matches, because
        // the loop below only fails on a set flag with a different value.
        if(this.flagUpdates == null || this.flagUpdates.length == 0) {
            return false;
        } else {
            index = 0;

            while(true) {
                if(index >= this.flagUpdates.length) {
                    return true;
                }

                // Example: row (12, 1) fails unless canvas.flagTable[12] is 1.
                if(this.flagUpdates[index][0] != 0 && canvas.flagTable[this.flagUpdates[index][0]] != this.flagUpdates[index][1]) {
                    break;
                }

                ++index;
            }

            return false;
        }
    }

    public void addMessage(String text, int type) {
        if (scriptGuard != IntegrityTable.guardValues[11]) {
            return;
        }
        index = 0;
        // Fills the first null slot, so messages play in the order added; messageTypes must be at
        // least as long as messages.
        while(index < this.messages.length) {
            if(this.messages[index] == null) {
                this.messages[index] = text;
                this.messageTypes[index] = (byte)type;
                return;
            }

            ++index;
        }

    }

    // 行动
    public void addAction(int action, int value) {
        if (flagGuard != IntegrityTable.guardValues[12]) {
            return;
        }
        index = 0;
        while(index < this.actions.length) {
            // A slot is free when its value is 0, not its action code.
            if(this.actionValues[index] == 0) {
                this.actions[index] = (short)action;
                this.actionValues[index] = (short)value;
                return;
            }

            ++index;
        }

    }

    public void setTarget(int mapId,int x, int y) {
        if (targetGuard != IntegrityTable.guardValues[9]) {
            return;
        }
        this.mapId = (byte)mapId;
        this.x = (byte)x;
        this.y = (byte)y;
    }

    public void addTile(int id,int layer, int row, int  col,int leyer2) {
        if (tileGuard != IntegrityTable.guardValues[8]) {
            return;
        }
        // No capacity check: tiles needs a row for every call, and tileCount counts the rows
        // written.
        this.tiles[this.tileCount][0] = (byte)id;
        this.tiles[this.tileCount][1] = (byte)layer;
        this.tiles[this.tileCount][2] = (byte)row;
        this.tiles[this.tileCount][3] = (byte)col;
        this.tiles[this.tileCount][4] = (byte)leyer2;
        this.tileCount++;
    }

    public void setEventId(int eventId) {
        if (scriptGuard != IntegrityTable.guardValues[11]) {
            return;
        }
        this.eventId = eventId;
    }

    public void setSlots(int first, int second, int third) {
        if (tileGuard != IntegrityTable.guardValues[8]) {
            return;
        }
        // The three slots are spawned together in state 1 after the messages.
        this.slots[0] = (byte)first;
        this.slots[1] = (byte)second;
        this.slots[2] = (byte)third;
    }

    public boolean meetsRequirements(GameCanvas canvas) {
        if (scriptGuard != IntegrityTable.guardValues[11]) {
            return false;
        }
        if(this.requirements == null) {
            // A null table means the event has no conditions; rows with flag 0 are skipped.
            return true;
        } else {
            index = 0;

            while(true) {
                if(index >= this.requirements.length) {
                    return true;
                }

                if(this.requirements[index][0] != 0) {
                    // The thousands digit picks the test: under 1000, flagTable[flag] must equal
                    // the value; 1000 to 1999, enemyStats[flag - 1000][0] must be at least the
                    // value (row (1005, 3) needs enemyStats[5][0] >= 3); any other range always
                    // passes.
                    switch(this.requirements[index][0] / 1000) {
                        case 0:
                            if(canvas.flagTable[this.requirements[index][0]] != this.requirements[index][1]) {
                                return false;
                            }
                            break;
                        case 1:
                            if(canvas.enemyStats[this.requirements[index][0] - 1000][0] < this.requirements[index][1]) {
                                return false;
                            }
                    }
                }

                ++index;
            }
        }
    }

    public void runStep(GameCanvas canvas,Graphics g)
    {
        if (scriptGuard != IntegrityTable.guardValues[11]) {
            return;
        }
        switch (state)
        {
            case 0:
                // Marks the canvas as busy with a script and overwrites any pending keyCode before
                // the first message.
                canvas.active = true;
                messageIndex = 0;
                state = 1;
                canvas.keyCode = 8888;
                break;

            case 1:
                // State is set to 2 before showing, so the next call waits in state 2 until the
                // canvas clears messageShown; null entries are stepped over without a wait.
                while (messageIndex < messages.length) {
                    state =2;
                     if (messages[messageIndex] != null) {
                         canvas.showMessage(messages[messageIndex],messageTypes[messageIndex]);
                         messageIndex++;
                         return ;
                     }
                    messageIndex++;
                }
                //是否显示得到的物品
                if (itemsShown == 0) {
                    // Lists each action coded 1000 to 1044 with a positive value as a line "name X
                    // count", e.g. code 1003 value 2 gives itemNames[3][0] followed by X2; code
                    // 1069 falls outside this range and is never listed.
                    String str = "得到";
                    for (index = 0; index < actionValues.length; index++) {
                        if (actionValues[index] > 0) {
                            if (actions[index] - 1000 >= 0 && actions[index] - 1000 < 45) {
                                str += canvas.itemNames[actions[index] - 1000][0] + 'X' + actionValues[index] + '\n';
                            }
                        }
                    }
                    // The prefix is two characters long, so a longer string means at least one
                    // item line was added.
                    if (str.length() > 2) {
                        state = 2;
                        canvas.showMessage(str,-1);
                        itemsShown = 1;
                        return;
                    }
                }

                // A battle starts only if some slot holds 3 or more; the spawn tables are reset
                // first so spawns from earlier battles do not carry over.
                if (slots[0] < 3 && slots[1] < 3 && slots[2] < 3) {
                } else {
                    canvas.resetSpawnTables();
                    for (index = 0; index < 3; index++) {
                        if (slots[index] >= 3) {
                            canvas.addSpawn(slots[index]);
                        }
                    }
                    canvas.startBattle();
                }
                // State 3 is entered with or without a battle; without one it passes straight on
                // unless phase already equals 3.
                state = 3;
                break;

            case 2:
                // Returns to state 1 once messageShown clears, then shows the next message.
                if (!canvas.messageShown) {
                    state = 1;
                }
                break;

            case 3:
                // 等待战斗结束
                if(canvas.phase == 3)
                {
                    return;
                }
                state =5;
                break;

            case 4:

                // Resets the clip each frame because the kind 11 draws below narrow it to a single
                // cell.
                g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
                switch(animKind) {
                    // Kind 12 ends at once but sets animFrame to 65, which makes state 6 clear the
                    // map data and set phase to 1.
                    case 12:
                        state = 6;
                        animFrame = 65;
                        break;
                    case 11:
                        animFrame +=1;
                        // Kind 11 runs frames 1 to 14 (7*2+1 = 15 ends it). On exit, viewCol
                        // gets back the 2 subtracted at frame 1.
                        if (animFrame < 7*2+1) {
                            switch(animFrame)
                        {
                            case 1:
                                canvas.viewCol  -= 2;
                                break;
                            case 4:
                                canvas.animData[11][7] = -1;
                                canvas.animData[11][8] = -1;
                                canvas.animData[8][10] = -1;
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                // A << 4 turns a cell offset from the view into pixels (16 per
                                // cell); the 16x32 strip slides down 8 pixels per frame, e.g. with
                                // viewRow 3 its top is at 64 on frame 5 and 88 on frame 8.
                                index = (11 - canvas.viewCol - 1) << 4;
                                index2 = (8 - canvas.viewRow) << 4;
                                index2 += 8 * (animFrame - 3);
                                index2 -= 32;
                                g.setClip(index, index2, 16, 32);
                                g.drawImage(canvas.bgImage2, index, index2, g.TOP | g.LEFT);
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:

                                // The 16x16 cell moves left 8 pixels per frame from frame 9 (8
                                // pixels) to frame 12 (32 pixels) and holds there on frames 13 and
                                // 14.
                                index = (11 - canvas.viewCol - 1) << 4;
                                index2 = (10 - canvas.viewRow) << 4;
                                index2 -= 16;
                                index -= 8 * (((animFrame > 12) ? 12 : animFrame) - 8);
                                g.setClip(index, index2, 16, 16);
                                g.drawImage(canvas.bgImage2, index - 48, index2 - 48,
                                        g.TOP | g.LEFT);
                                break;

                        }
                            // From frame 2 on, a second cell is redrawn 2 pixels higher on odd
                            // frames, so it bobs while the rest moves.
                            if (animFrame > 1) {
                                index = (8 - canvas.viewCol - 1) << 4;
                                index2 = (10 - canvas.viewRow) << 4;
                                index2 -= (animFrame % 2) << 1;
                                index2 -= 16;
                                g.setClip(index, index2, 16, 16);
                                g.drawImage(canvas.bgImage2, index - 48, index2 - 16,
                                        g.TOP | g.LEFT);
                            }
                        }else{
                            canvas.viewCol += 2;
                             state = 6;
                        }
                        break;
                    case 10:
                        // For a 240-pixel screenWidth, frames 0 to 14 draw a black bar widening by
                        // 16 pixels per frame, frames 15 to 30 shrink it from 240 to 0, and frame
                        // 31 moves to state 6.
                        g.setColor(0);
                        if (animFrame < (GameCanvas.screenWidth >> 4)) {
                            g.fillRect(0, 0, (animFrame) * 16,
                                    GameCanvas.screenHeight);
                        }
                        if ((animFrame >= (GameCanvas.screenWidth >> 4)) &&
                            (animFrame <= (GameCanvas.screenWidth >> 3))) {
                            g.fillRect(0, 0,
                                       ((GameCanvas.screenWidth >> 3) - animFrame) *
                                       16, GameCanvas.screenHeight);
                        }
                        animFrame += 1;
                        if (animFrame > (GameCanvas.screenWidth >> 3)) {
                            state = 6;
                        }
                        break;
                    // Any other kind, including the default 0, skips the transition.
                    default:
                        state = 6;
                        break;
                }

                break;
            case 5:
                //开始设置标志
                for (index = 0; index < flagUpdates.length; index++) {
                    if (flagUpdates[index][0] != 0) {
                        canvas.flagTable[flagUpdates[index][0]] =
                                (byte) (flagUpdates[index][1]);
                    }
                }
                // 开始设置行动
                for (index = 0; index < actionValues.length; index++) {
                    if (actionValues[index] == 0) {
                        continue;
                    }

                    // Action codes are grouped by their thousands digit; codes outside 1000 to
                    // 2999 do nothing.
                    switch (actions[index] / 1000) {
                        case 1:
                            //敌人
                            if (actions[index] - 1000 == 69) {
                                switch (actionValues[index]) {
                                    case 1:
                                    case 2:
                                        // 加入队伍
                                        canvas.unitStats[actionValues[index]][0] = 1;
                                        //匹配等级
                                        t_am = canvas.unitStats[0][1] -
                                               canvas.unitStats[actionValues[index]][1] -
                                               1;
                                        // Levels the joining unit up to one below unit 0: with
                                        // unit 0 at level 10 and the unit at level 3, t_am is 6
                                        // and the unit ends at level 9; t_am of 0 or less skips
                                        // the loop.
                                        for (index2 = 0; index2 < t_am; index2++) {
                                            canvas.unitStats[actionValues[index]][1]++;
                                            // Each level-up adds columns 10 to 15 (the growth
                                            // values) onto columns 4 to 9.
                                            for (statIndex = 4; statIndex < 10; statIndex++) {
                                                canvas.unitStats[actionValues[index]][statIndex] +=
                                                        canvas.unitStats[actionValues[
                                                        index]][statIndex + 6];
                                            }
                                            // Levels 5, 14 and 23 set column 23, 24 and 25
                                            // respectively (23 + level / 9).
                                            if ((canvas.unitStats[actionValues[
                                                    index]][1] % 9 == 5) &&
                                                (canvas.unitStats[actionValues[
                                                        index]][1] <= 24)) {
                                                canvas.unitStats[actionValues[
                                                        index]][23 +
                                                        (canvas.unitStats[
                                                        actionValues[index]][1] / 9)] =
                                                        1;
                                            }
                                        }
                                        // Level 1 has no table entry, so heroExp is left alone
                                        // there.
                                        if (canvas.unitStats[actionValues[index]][1] -
                                            2 >= 0) {
                                            canvas.heroExp[actionValues[index]] =
                                                    canvas.expTable[canvas.
                                                    unitStats[actionValues[index]][1] -
                                                    2];
                                        }
                                        // Copies columns 4 and 5 into 2 and 3, as case 88 does for
                                        // units 0 to 2.
                                        canvas.unitStats[actionValues[index]][2] =
                                                canvas.unitStats[actionValues[index]][4];
                                        canvas.unitStats[actionValues[index]][3] =
                                                canvas.unitStats[actionValues[index]][5];
                                        break;
                                    case 3:
                                        //移除己方唯一的一员
                                        canvas.unitStats[1][0] = 0;
                                        break;
                                    case 88:
                                        // 恢复
                                        for (index2 = 0; index2 < 3; index2++) {
                                            canvas.unitStats[index2][2] =
                                                    canvas.unitStats[index2][4];
                                            canvas.unitStats[index2][3] =
                                                    canvas.unitStats[index2][5];
                                        }
                                        break;
                                    case 10:
                                    case 11:
                                    case 12:
                                        // 开始退出过程动画
                                        animKind = (byte) (actionValues[index]);
                                        // Starting at 0 lets kind 11 increment to frame 1 on its
                                        // first step in state 4.
                                        animFrame = 0;
                                        break;
                                }
                            } else //加入某敌人接口
                            {
                                // Any other 1xxx code adds its value to the counter that 1xxx
                                // requirements in meetsRequirements test.
                                canvas.enemyStats[actions[index] - 1000][0] +=
                                        actionValues[index];
                            }
                            break;
                        case 2:
                            // 2000 to 2002 set enemyTypes, 2010 sets enemyTypeCount, 2011 sets
                            // encounterChance to the value ×10.
                            switch (actions[index] - 2000) {
                                case 0:
                                case 1:
                                case 2:
                                    canvas.enemyTypes[actions[index] - 2000] =
                                            (byte) (actionValues[index]);
                                    break;
                                case 10:
                                    canvas.enemyTypeCount =
                                            (byte) (actionValues[index]);
                                    break;
                                case 11:
                                    canvas.encounterChance =
                                            (short) (actionValues[index] * 10);
                                    break;
                            }
                            break;
                    }
                }

                // 地图块更新
                for (index = 0; index < tileCount; index++) {
                    // Same writes as applyTiles, done here when the event runs.
                    canvas.dialogData[tiles[index][1]][tiles[index][2]] =
                            tiles[index][0];
                    canvas.animData[tiles[index][1]][tiles[index][2]] =
                            tiles[index][3];
                    canvas.blockMap[tiles[index][1]][tiles[index][2]] =
                            tiles[index][4];
                }
                // The transition runs after all changes are written, so the animation plays over
                // the updated map.
                state = 4;
                break;
            case 6:
                // The cursor is placed before loadMap, so the new map starts at the target cell.
                if (mapId > 0) {
                    canvas.cursorCol = (short) (x);
                    canvas.cursorRow = (short) (y);
                    canvas.loadMap(mapId);
                }
                // The script returns to state 0 and releases the canvas before any chained entity
                // runs, so the entity starts from a free canvas.
                state = 0;
                canvas.active = false;
                if (eventId >= 0) {
                    // Finds the first entity with the chained id, makes it the active entity and
                    // runs one step of it; no match leaves activeEntity unchanged.
                    for (index = 0; index < canvas.entityCount; index++) {
                        if (canvas.entities[index].id == eventId) {
                            canvas.activeEntity = (byte) (index);

                            canvas.entities[index].runStep(canvas, g);
                            break;
                        }
                    }
                }
                if (animFrame > 64) {
                    canvas.clearMapData();
                    canvas.phase = 1;
                    canvas.phase2 = 0;
                }
                break;
        }
    }

    public void applyTiles(GameCanvas canvas) {
        if (flagGuard != IntegrityTable.guardValues[12]) {
            return;
        }

        // Re-applies the tile edits only when flagTable already holds every flag value state 5
        // would write.
        if (flagsMatch(canvas)) {
            for (index = 0; index < tileCount; index++) {

                canvas.dialogData[tiles[index][1]][tiles[index][2]] =
                        tiles[index][0];
                canvas.animData[tiles[index][1]][tiles[index][2]] =
                        tiles[index][3];
                canvas.blockMap[tiles[index][1]][tiles[index][2]] =
                        tiles[index][4];
            }
        }
    }
}
