/*
 * Runs a tile-map role-playing game on a full-screen MIDP canvas: a thread started by the
 * constructor paints one frame roughly every 139 ms, and draw dispatches on phase (loading, main
 * menu, walking on a map, battle) while phase2 picks the screen inside each. Key events only store
 * a code in keyCode; the drawing methods read it and reset it to 8888 once handled, so input is
 * processed during painting and draw can hide it from the screen below an open popup. Shared
 * fields carry the game state between methods: unitStats for heroes, enemyStats for item counts
 * and item levels, activeSpawns, equipmentSlots and partStates for a battle round, and scratch
 * counters such as index and cursor that many methods reuse. Maps and battle tables are decoded
 * from run-length resource files, images come from named-entry archives, and progress lives in a
 * single record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{

    /**
     * Set to the canvas by the constructor, giving static access to the most recently created
     * game.
     */
    public static GameCanvas instance = null;
    /**
     * Fixed at 240 by 320 in the constructor rather than read from the device, and every layout in
     * this class is computed from these two values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * At 16 pixels per cell, 240 / 16 gives 15 columns and 320 / 16 gives 20 rows; the map view
     * draws two more of each, so a partly scrolled edge cell is still covered.
     */
    public static int tileCols;
    public static int tileRows;
    public static int gameState;
    public static int subState;
    public static boolean globalFlag;
    /**
     * Shared scratch fields: many methods use index, cursor, actor and activeUnit as loop counters
     * or temporaries. Their values do not survive a call into another method that also writes
     * them; for example, sortActors overwrites index and cursor.
     */
    public int index;
    public int cursor;
    public int activeUnit;
    public int actor;
    public int length;
    public Image backdropImage;
    public Image bgImage;
    public Image heroImage;
    public Image roleImage;
    public Image bgImage2;
    public Image bannerImage;
    public Image frameImage;
    public Image headImage;
    public Image backgroundImage;
    public Image buttonImage;
    public Image bloodImage;
    public Image backImage;
    /**
     * Top-level screen chosen in draw: 0 loading, 1 main menu, 2 walking on a map, 3 battle;
     * phase2 selects the sub-screen within each.
     */
    public int phase = 0;
    public int lineY = 0;
    /**
     * When true, draw calls runStep on entities[activeEntity] every frame after the screen has
     * been drawn, and drawGame stops reading movement keys.
     */
    public boolean active = false;
    /**
     * True while the popup box is open. draw hides the key from the screen underneath and hands it
     * to updateMessage instead, and drawMessageBox clears the flag once the last page has been
     * passed.
     */
    public boolean messageShown = false;
    /**
     * Last key pressed, as mapped by keyPressed; 8888 means no key. Screens act on it while
     * painting and reset it to 8888 once handled, so each press is acted on once.
     */
    public int keyCode = 0;
    /**
     * Help text for drawTextPage: each '\n' ends a line, lines wrap at 12 characters, and a page
     * holds 14 lines.
     */
    public String introText = "\u6e38\u620f\u7b80\u4ecb\n\u6e38\u620f\u5267\u60c5\u7d27\u63a5\u524d\u4f5c\uff0c\u5728\u7ecf\u5386\u4e86\u9082\u9005\u4e4b\u7ae0\u540e\uff0c\u80cc\u53db\u4e4b\u7ae0\u628a\u6545\u4e8b\u518d\u5ea6\u63a8\u5411\u9ad8\u6f6e\u3002\u6267\u884c\u4efb\u52a1\u4e2d\u7684\u4e3b\u89d2\u88ab\u51e4\u7684\u5584\u826f\u611f\u52a8\u51b3\u5fc3\u80cc\u53db\u7ec4\u7ec7\u5f00\u59cb\u5bfb\u627e\u81ea\u7531\u7684\u65c5\u7a0b\u3002\n\u89c4\u5219\u4ecb\u7ecd\n\u672c\u4f5c\u4e2d\u52a0\u5165\u4e86\u5177\u6709\u9644\u52a0\u5c5e\u6027\u7684\u88c5\u5907\u548c\u4efb\u52a1\u7269\u54c1\uff0c\u548c\u5404\u5177\u7279\u8272\u7684\u866b\uff0c\u5927\u5927\u589e\u52a0\u4e86\u6e38\u620f\u53ef\u73a9\u6027\n\u64cd\u4f5c\u8bf4\u660e\n\u5de6\u8f6f\u952e \u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e \u6e38\u620f\u83dc\u5355\n\u6570\u5b57\u952e5 \u786e\u5b9a";
    public String aboutText = "\u6e38\u620f\u5173\u4e8e\n\u793a\u4f8b\u6e38\u620f\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd\n010-55550100\n13800000000\n\u5ba2\u670d\u4fe1\u7bb1\nsupport@publisher.example\n\u5404\u5730\u5ba2\u670d\u7535\u8bdd\n95000000\n\u516c\u53f8\u7f51\u5740\nwww.publisher.example";
    public String storyText = "\u5267\u60c5\u56de\u987e\n\u6210\u4e3a\u6b63\u5f0f\u866b\u5e08\u7684\u8f9b\u5728\u6267\u884c\u4efb\u52a1\u4e2d\u9047\u5230\u4e86\u4e39\u548c\u6797\uff0c\u4e00\u884c\u4eba\u6253\u8d25\u4e86\u80cc\u53db\u8005\u7532\u5df3\u540e\uff0c\u906d\u5230\u5176\u4e34\u6b7b\u524d\u7684\u6697\u7b97\uff0c\u6797\u4e3a\u4e86\u6551\u8f9b\uff0c\u727a\u7272\u4e86\u81ea\u5df1\u4e4b\u540e\u8df3\u4e0b\u4e86\u65e0\u5e95\u6d1e\u3002\u65e0\u5948\u7684\u8f9b\u548c\u4e39\u56de\u5230\u4e86\u592a\u548c\u57ce\u3002\n\u672c\u4f5c\u6545\u4e8b\u7531\u6b64\u5f00\u59cb\u3002";
    /**
     * One-based map id. The map file name, tile table choice, filler tile and shadow colour all
     * key off it, and mapNames[mapIndex - 1] is its title.
     */
    public int mapIndex;
    public byte direction = 0;
    public byte animFrame = 0;
    public byte[][] mapData;
    public byte[][] collisionMap;
    /**
     * Size of the loaded map in cells. loadMap reads each as a byte and adds 256 when it is
     * negative, so both range from 0 to 255.
     */
    public short mapWidth = 0;
    public short mapHeight = 0;
    /**
     * Base tile per cell, indexed [column][row] and filled by loadMap; the value indexes
     * backdropImage, and a negative value is drawn black.
     */
    public byte[][] dialogData = null;
    /**
     * Per-cell flag: 1 blocks walking in isWalkable, and 2 makes the cell's overlay tile draw
     * after the player in drawMap, so it covers the sprite.
     */
    public byte[][] blockMap = null;
    /**
     * Overlay tile per cell, indexing bgImage2; a negative value means no overlay.
     */
    public byte[][] animData = null;
    /**
     * Five enemy type ids read from the map file. A random encounter draws only from the first
     * enemyTypeCount of them, and enemyTypes[0] also chooses which enemy sprite sheet loads.
     */
    public byte[] enemyTypes = new byte[5];
    /**
     * Number of the five enemyTypes that are 3 or more, i.e. real enemy ids; when it is zero,
     * loadMap loads no enemy sheet.
     */
    public byte hardCount;
    /**
     * Chance per thousand of starting a random battle, rolled after each completed step that
     * triggers no event.
     */
    public short encounterChance = 0;
    public byte enemyTypeCount;
    /**
     * How many 16-pixel tiles fit across backdropImage; tile index t lies at sheet row t /
     * tilesPerRow and column t % tilesPerRow.
     */
    public int tilesPerRow;
    /**
     * Event scripts of the current map in file order. findEventAt scans all entityCount of them
     * and keeps the last match; activeEntity is -1 when none is selected.
     */
    public EventScript[] entities = null;
    public byte activeEntity = -1;
    public byte entityCount = 0;
    /**
     * Shadow width and height per enemy type id, read by drawUnit for ids 3 and up. Rows 0 to 2
     * stay empty because heroes use heroSizes.
     */
    public byte[][] frameTable = {
        new byte[0], new byte[0], new byte[0], new byte[]
        {
            23, 7
        }, new byte[]
        {
            23, 7
        }, new byte[]
        {
            32, 11
        }, new byte[]
        {
            32, 11
        }, new byte[]
        {
            24, 7
        }, new byte[]
        {
            23, 7
        }, new byte[]
        {
            23, 7
        }, new byte[]
        {
            21, 7
        }, new byte[]
        {
            21, 7
        }, new byte[]
        {
            28, 6
        }, new byte[]
        {
            28, 6
        }, new byte[]
        {
            32, 11
        }, new byte[]
        {
            32, 11
        }, new byte[]
        {
            51, 9
        }, new byte[]
        {
            28, 6
        }, new byte[]
        {
            28, 6
        }, new byte[]
        {
            24, 6
        }, new byte[]
        {
            24, 6
        }, new byte[]
        {
            29, 8
        }, new byte[]
        {
            23, 8
        }, new byte[]
        {
            33, 8
        }, new byte[]
        {
            70, 7
        }
    };
    /**
     * Fixed sprite pieces per enemy type for drawSprites, six bytes per piece: image offset x and
     * y, then clip x, y, width and height, all relative to the unit's anchor point. An empty row
     * draws nothing from this layer.
     */
    public byte[][] hitboxTable = {
        new byte[0], new byte[0], new byte[0], new byte[]
        {
            -30, -44, 0, -3, 24, 7
        }, new byte[]
        {
            -30, -44, 0, -3, 24, 7
        }, new byte[]
        {
            1, -22, 1, -1, 30, 8
        }, new byte[]
        {
            1, -22, 1, -1, 30, 8
        }, new byte[0], new byte[]
        {
            -15, -5, 0, -5, 17, 10
        }, new byte[]
        {
            -15, -5, 0, -5, 17, 10
        }, new byte[]
        {
            -14, -15, 2, -5, 16, 9
        }, new byte[]
        {
            -14, -15, 2, -5, 16, 9
        }, new byte[0], new byte[0], new byte[]
        {
            -41, -8, 2, -8, 30, 15
        }, new byte[]
        {
            -41, -8, 2, -8, 30, 15
        }, new byte[]
        {
            -7, -19, 36, -3, 13, 8, -51, -19, 9, -3, 10, 8
        }, new byte[]
        {
            -37, -23, 0, -7, 28, 10
        }, new byte[]
        {
            -37, -23, 0, -7, 28, 10
        }, new byte[]
        {
            -39, -41, -2, -14, 27, 18
        }, new byte[]
        {
            -39, -41, -2, -14, 27, 18
        }, new byte[]
        {
            -7, -35, 3, -9, 26, 13
        }, new byte[0], new byte[]
        {
            -6, -47, 4, -8, 26, 13
        }, new byte[]
        {
            -23, -24, 7, -24, 12, 26, -3, -50, -3, -24, 10, 26, -41, -23, -11, -23, 12, 26, -20, -50, -20, -24, 10, 26, 
            -58, -28, -28, -28, 12, 26, -38, -54, -38, -28, 10, 26
        }
    };
    /**
     * Second layer of pieces per enemy type, in the same six-byte format. drawSprites moves these
     * down by animTick / 3, so they bob by one pixel while the fixed layer stays still.
     */
    public byte[][] attackTable = {
        new byte[0], new byte[0], new byte[0], new byte[]
        {
            -30, -44, 0, -23, 24, 20
        }, new byte[]
        {
            -30, -24, 0, -24, 24, 21
        }, new byte[]
        {
            7, -49, 7, -20, 26, 19
        }, new byte[]
        {
            6, -22, 6, -22, 30, 21
        }, new byte[]
        {
            -55, -27, -1, -27, 14, 23, -41, -50, 13, -27, 14, 23
        }, new byte[]
        {
            1, -26, 1, -26, 16, 21, -4, -40, 15, -21, 13, 13
        }, new byte[]
        {
            1, -26, 1, -26, 16, 21, 14, -38, 14, -17, 16, 11
        }, new byte[]
        {
            -28, -28, 4, -28, 14, 24
        }, new byte[]
        {
            -28, -28, 4, -28, 14, 24, -22, -38, 10, -15, 14, 9
        }, new byte[]
        {
            -44, -49, -2, -24, 33, 8, 3, -49, 3, -16, 23, 13
        }, new byte[]
        {
            -25, -62, -2, -29, 33, 13, 3, -49, 3, -16, 23, 13
        }, new byte[]
        {
            10, -41, 10, -24, 18, 16
        }, new byte[]
        {
            -11, -41, 7, -24, 24, 16
        }, new byte[]
        {
            12, -20, 12, -20, 43, 17, -59, -38, -2, -10, 14, 7
        }, new byte[]
        {
            -8, -52, 13, -28, 16, 21
        }, new byte[]
        {
            13, -52, 13, -33, 21, 26
        }, new byte[]
        {
            1, -33, 1, -33, 37, 19
        }, new byte[]
        {
            -36, -30, 1, -30, 27, 16
        }, new byte[]
        {
            -18, -46, 18, -20, 6, 11, -12, -56, 24, -19, 6, 10
        }, new byte[]
        {
            -8, -31, 10, -31, 12, 26, 0, -57, 0, -31, 10, 26
        }, new byte[]
        {
            8, -34, 8, -34, 18, 26
        }, new byte[]
        {
            20, -41, 38, -41, 12, 26, 28, -67, 28, -41, 10, 26, -5, -28, 25, -28, 12, 26, 15, -54, 15, -28, 10, 26
        }
    };
    /**
     * Width and height of a hero in each of the four animStates that drawUnit is given.
     */
    public byte[][] heroSizes = {
        new byte[]
        {
            19, 6
        }, new byte[]
        {
            26, 7
        }, new byte[]
        {
            19, 6
        }, new byte[]
        {
            26, 7
        }
    };
    /**
     * Hero pieces for the fixed layer, indexed by animState * 3 + hero. The row at index 9 is the
     * fallen pose that drawUnit uses for a hero at zero HP.
     */
    public byte[][] poseTable = {
        new byte[]
        {
            2, -29, 2, -5, 16, 8
        }, new byte[]
        {
            -13, -28, 3, -2, 16, 6
        }, new byte[]
        {
            -30, -29, 2, -9, 16, 12
        }, new byte[]
        {
            -37, -62, -2, -28, 27, 28, -13, -71, -13, -16, 11, 6
        }, new byte[]
        {
            -13, -59, -13, -27, 35, 30
        }, new byte[]
        {
            -58, -28, -10, -28, 37, 32
        }, new byte[]
        {
            2, -29, 2, -29, 16, 32, -79, -48, -2, -16, 7, 11
        }, new byte[]
        {
            -13, -28, 4, -28, 16, 32, -78, -59, -1, -16, 8, 6
        }, new byte[]
        {
            -23, -28, 9, -28, 16, 32, -65, -51, -3, -19, 14, 17
        }, new byte[]
        {
            -62, -58, 2, -9, 21, 13
        }
    };
    /**
     * Bobbing hero pieces in the same layout. Only the three rows for animState 0 carry data, so
     * heroes in other animStates draw nothing from this layer.
     */
    public byte[][] jumpTable = {
        new byte[]
        {
            2, -29, 2, -29, 16, 24
        }, new byte[]
        {
            -13, -28, 3, -28, 16, 26
        }, new byte[]
        {
            -30, -29, 2, -29, 16, 20
        },
        new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]
    };
    /**
     * Player's cell on the map. updateMovement changes it by one when a step finishes, and loadMap
     * places the view around it.
     */
    public short cursorCol = 0;
    public short cursorRow = 0;
    /**
     * Pixel offset of the step in progress: it changes by 4 per frame and returns to 0 when the
     * 16-pixel step completes, so a byte is enough.
     */
    public byte cameraX = 0;
    public byte cameraY = 0;
    /**
     * walkState is 1 standing and 2 walking; facing is 1 down, 2 up, 3 right, 4 left.
     */
    public byte walkState = 1;
    public byte facing = 4;
    /**
     * Frame within a step, 0 to 3. New movement keys are read only at 0, and drawMap picks the
     * walking frame from it.
     */
    public byte walkFrame = 0;
    /**
     * Experience needed to leave each level; showBattleResult compares heroExp with expTable[level
     * - 1].
     */
    public int[] expTable = new int[50];
    /**
     * 200 story flags, cleared for a new game and saved and loaded whole with the progress record.
     */
    public byte[] flagTable = new byte[200];
    /**
     * 32 values per hero: [0] party state (0 absent, 1 present, 2 revived this round), [1] level,
     * [2] HP, [3] MP, [4] max HP, [5] max MP, [6] attack, [7] defence, [8] agility, [9] magic,
     * [10] to [15] gains added to [4] to [9] on each level, [20] to [22] equipped item per body
     * slot, [23] to [25] learned-skill flags, [26] to [28] skill MP costs, [29] to [31] skill
     * power.
     */
    public short[][] unitStats = new short[3][32];
    /**
     * Total experience per hero. It only grows, and levels are checked against expTable.
     */
    public int[] heroExp = new int[3];
    public String[] characterNames = new String[3];
    public String[] characterInfos = new String[3];
    /**
     * Per hero, three skills stored as name and description pairs: index 2k names skill k and
     * index 2k + 1 describes it.
     */
    public String[][] partyLabels = new String[3][6];
    /**
     * Per item id, [0] is how many the party holds and [1] is the item's effect value. Rows 46 to
     * 52 instead track the equipable items 28 to 34, with [0] as progress toward the next level
     * and [1] as the level.
     */
    public short[][] enemyStats = new short[70][2];
    /**
     * Name and description per item id; id 45 is the pseudo item that the equipment list shows for
     * taking an item off.
     */
    public String[][] itemNames = new String[46][2];
    /**
     * Per enemy type (rows 3 to 24): [0] HP, [1] attack, [2] defence and [3] agility, which
     * addSpawn copies; [4] experience reward; [5] and [7] drop items, with chances per thousand in
     * [6] and [8]; [9] minimum damage dealt; [10] chance per thousand of acting again.
     */
    public short[][] damageTable = new short[26][11];
    public long lastFrameTime;
    public long frameDelay = 0L;
    public boolean dirty = false;
    public int gold;
    public long loadStartTime;
    /**
     * Main menu choice 0 to 4; left and right wrap around.
     */
    public byte mainMenuIndex = 0;
    public String mainMenuItems[] = {
        "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
        "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
    };
    public int menuScroll = 0;
    /**
     * Which page drawStatus shows: 0 party status, 1 hero overview, 2 equipment change, 3 and 4
     * item use, 5 skills.
     */
    public byte statusPage;
    public byte animStep = 0;
    /**
     * Titles shown in the transition banner, indexed by mapIndex - 1.
     */
    public String mapNames[] = {
        "\u592a\u548c\u57ce", "\u6797\u95f4\u90531", "\u62d3\u4e1c\u57ce",
        "\u5730\u4e0b\u8ff7\u5bab\u4e00\u5c42", "\u5730\u4e0b\u8ff7\u5bab\u4e8c\u5c42",
        "\u866b\u5e08\u603b\u90e8\u4e00\u5c42", "\u866b\u5e08\u603b\u90e8\u4e8c\u5c42", "\u6797\u95f4\u90532",
        "\u5510\u5c01\u5ddd", "\u51e4\u658b", "\u6797\u95f4\u90533", "\u5c71\u6d1e\u4e00\u5c42",
        "\u5c71\u6d1e\u4e8c\u5c42", "\u5bc6\u5ba4"
    };
    /**
     * Highlighted pause menu row, 0 to 4.
     */
    public byte pauseIndex = 0;
    public String pauseMenuItems[] = {
        "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6",
        "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"
    };
    /**
     * Map cell drawn in the view's first column and row, which sit one cell off-screen to the left
     * and top; it can be -1 when the view reaches the map edge.
     */
    public int viewCol = 0;
    public int viewRow = 0;
    /**
     * Shared draw loop counters; renderTurn also reuses them as per-frame step sizes for a
     * travelling skill effect.
     */
    public short col;
    public short drawRow;
    /**
     * Screen position of the cell being drawn; both tile loops start from drawStartX and
     * drawStartY.
     */
    public short drawX = 0;
    public short drawY = 0;
    /**
     * Scratch pair for splitting a tile index: exp holds the sheet row and damage the sheet
     * column.
     */
    public int damage;
    public int exp;
    public short hp;
    public short mp;
    /**
     * Exclusive right and bottom cell bounds of the view for this frame: firstCol + tileCols + 2
     * and firstRow + tileRows + 2.
     */
    public short viewRight;
    public short viewBottom;
    /**
     * Left and top pixel of the first drawn cell, normally -16 minus the step offset, so the extra
     * cell fills the edge during scrolling.
     */
    public short drawStartX;
    public short drawStartY;
    public byte equipSlot2 = 0;
    /**
     * Hero whose data the menus show and, in battle, the hero choosing a command.
     */
    public short activeSlot = 0;
    public short targetIndex = 0;
    /**
     * Highlighted body slot 0 to 2 on the equipment page; slot k is stored in unitStats[hero][20 +
     * k].
     */
    public byte cursorColumn = 0;
    public byte shieldLevel = 0;
    /**
     * Equipment page input mode: 0 moves between body slots, 1 moves through the list of owned
     * items.
     */
    public byte mode = 0;
    /**
     * First list entry shown on the equipment page. actionFlag is the highlight's offset from it,
     * so the chosen entry is armorLevel + actionFlag.
     */
    public byte armorLevel = 0;
    public byte actionFlag = 0;
    /**
     * Labels drawn in empty body slots, in slot order 0 to 2.
     */
    public String bodyPartNames[] = {
        "\u8eab", "\u624b", "\u8db3"
    };
    /**
     * unitStats index picked by applyEquipBonus or advanceSkill for a secondary bonus; -1 means
     * none.
     */
    public int skillSlot;
    public byte hitPart = 0;
    /**
     * Highlighted row on the item page, counted from itemScrollTop.
     */
    public byte cursorRow2 = 0;
    /**
     * Holds the chosen item id on the item page, or the skill action 23 to 25 on the skill page,
     * until advanceTurn records it.
     */
    public byte deathCount = 0;
    /**
     * Highlighted skill 0 to 2 on the skill page.
     */
    public byte combo = 0;
    /**
     * Turn order for one round: hero codes 0 to 2 and enemy codes 10 to 12, sorted by agility,
     * with rank entries in use.
     */
    public byte equipmentSlots[] = new byte[6];
    /**
     * Command each hero chose this round: [0] is the target code (10 to 12 for an enemy, 0 to 2
     * for a hero) and [1] is the action (-1 attack, 0 to 19 an item, 23 to 25 a skill).
     */
    public byte partStates[][] = new byte[3][2];
    public byte rank = 0;
    /**
     * Position in equipmentSlots of the combatant now acting; the round ends when it reaches rank.
     */
    public byte quality = 0;
    public byte elementType = 0;
    /**
     * Up to three enemies: [0] type id (below 3 marks an empty slot), [1] HP, [2] attack, [3]
     * defence, [4] agility.
     */
    public short activeSpawns[][] = new short[3][6];
    /**
     * Anchor points of the six battle positions: rows 0 to 2 for heroes, 3 to 5 for enemies in
     * slots 0 to 2.
     */
    public short menuPositions[][] = {
        {
            121, 93
        }, {
            141, 129
        }, {
            130, 170
        }, {
            15, 91
        }, {
            30, 127
        }, {
            16, 165
        }
    };
    /**
     * Outcome of the last round check: 0 still fighting, 1 won, 2 lost.
     */
    public byte battleResult = 0;
    /**
     * Frames of the battle slide-in; the scene is offset by (8 - introStep) * 16 pixels until the
     * counter passes 8.
     */
    public byte introStep;
    /**
     * Target on the selection screen: 0 to 2 is a hero, 10 to 12 an enemy slot.
     */
    public byte menuSelection = 0;
    /**
     * Command being targeted: 0 attack, 1 item, 2 skill.
     */
    public byte menuPage = 0;
    /**
     * Frame counter of the action being animated. renderTurn and animateStrike advance it, and
     * applyAction resets it to 0.
     */
    public byte ammo;
    public short damageValue;
    /**
     * Hero being struck by an enemy, -1 when none. It also keeps that hero out of the normal
     * drawing loop.
     */
    public byte selectedTarget = -1;
    /**
     * 1 while a kill animation plays; animateStrike clears it and passes the turn on.
     */
    public byte battleOver = 0;
    public static Random random;
    /**
     * Runs 0 to 5 once per battle frame; animTick / 3 gives the one-pixel bob that drawSprites
     * uses.
     */
    public int animTick = 0;
    public int spawnCount;
    /**
     * Rotation of the command ring, 0 to 4. The top slot shows command number cutsceneStep, which
     * is the one the confirm key runs.
     */
    public byte cutsceneStep = 0;
    public int cameraTargetX;
    public int cameraTargetY;
    public int arrowOffset;
    /**
     * Battle background, drawn first by drawTileMap2.
     */
    public Image fightImage;
    public short dialogIndex = 0;
    /**
     * Layer bytes of the last decoded cell. They are kept between cells, so a run-length repeat
     * copies the previous values.
     */
    public byte rgbBuffer[] = new byte[3];
    /**
     * Queued popup text; drawMessageBox pages through it and empties it when done.
     */
    public String dialogText = "";
    /**
     * Popup page shown, two lines per page.
     */
    public int messagePage;
    /**
     * Portrait 0 to 11 is cut from headImage for the popup; any other value shows backgroundImage.
     */
    public int dialogIcon;
    /**
     * Characters per popup line.
     */
    public static int charsPerLine;
    public static int gateScreen0 = 34572;
    public static int gateValue1 = 24262;
    public static int gateStatusPanel = 63676;
    public static int gateEffect = 24262;
    public static int gateBattleState = 47694;
    public static int gateValue5 = 53439;
    public static int gateScene = 38740;
    public static int gateScreen7 = 41121;

	/**
	 * Cells kept between the player and the view edge; loadMap starts the view marginCols + 1
	 * columns left of and marginRows + 1 rows above the player.
	 */
	public static int marginRows;

	public static int marginCols;
	/**
	 * Keeps run looping; once it is false the loop ends and the midlet is destroyed.
	 */
	public static boolean running;
	public int loopIndex;
	public int scratch;
	public Image imgObjects;
	public Image imgLogo;
	public Image imgTitle;
	public Image imgEffects;
	/**
	 * Sub-state within phase; its meaning depends on the phase, so see each screen's switch.
	 */
	public int phase2=0;
	public short worldW=0;
	public short worldH=0;
	public byte[][] sceneMap=null;
	public byte[][] sceneExt=null;
	public byte[][] sceneMeta=null;
	public byte layers;
	/**
	 * Time at which the previous frame began, used by run to space frames about 139 ms apart.
	 */
	public long transStartTime;
	public long sleepTime=0L;
	/**
	 * When true, run sleeps a fixed 80 ms instead of the computed time.
	 */
	public boolean inputLocked=false;
	/**
	 * Holds keyCode while a popup hides it from the screen below.
	 */
	public int savedKey;
	/**
	 * When the current logo appeared, so drawLoading can keep it up for a minimum time.
	 */
	public long logoStartTime;
	/**
	 * Page of drawTextPage on show; reset to 0 when the page is left.
	 */
	public int pageIndex=0;
	/**
	 * Frames of the curtain opening after a map loads, 0 to 10.
	 */
	public byte curtainStep=0;
	/**
	 * Copies of viewCol and viewRow taken at the start of drawWorld, so the whole frame draws with
	 * one view.
	 */
	public short firstCol;
	public short firstRow;
	
	//Each guarded method runs only while its value matches the integrity table
	public static int guard0=34572;
	public static int guard1=24262;
	public static int guard2=63676;
	public static int guard4=47694;
	public static int guard5=53439;
	public static int guard6=38740;
	public static int guard7=41121;

    public short equipSlot = 0;      // 当前功能选项（装备/物品/法术）
    public byte itemScrollTop = 0;   // 物品滚动顶部

	public static boolean paused;

    /**
     * Damage or healing of the action in progress, computed on its first frame and applied on its
     * last.
     */
    public short damageVal;
    public static int gateValue2 = 63676;
    public static int gateValue7 = 41121;

    public Image extraImage;
    public Image miscImage;


    /**
     * Inner loop counter shared by the file readers and the save code.
     */
    public int innerIndex;

    public int textLength;

    public Image bgImage3;

    public Image bgImage4;

    public Image bgImage5;

    public boolean isFlying = false;

    /**
     * Grid size of the battle backdrop table: tableWidth columns by tableHeight rows.
     */
    public byte tableWidth = 0;

    public byte tableHeight = 0;

    /**
     * Base layer of the battle backdrop, indexed [column][row].
     */
    public byte[][] tableTiles;

    /**
     * Overlay layer drawn from bgImage2 over fightImage; negative cells draw nothing.
     */
    public byte[][] tableOverlay;

    public int tileCol;

    public int tileRow;

    /**
     * Player's pixel position this frame, set by drawMap.
     */
    public int roleX;

    public int roleY;

    /**
     * Horizontal start of the current facing's frames in roleImage, which holds three 17-pixel
     * frames per facing.
     */
    public int sheetOffset;

    /**
     * 0 when loadMap should start a transition, 1 when the next call should read the map; it is
     * reset to 0 once the read is done.
     */
    public short stepCounter = 0;

    public int arrayLength;


    /**
     * Static initialisers run in source order, so this block runs after the static field
     * initialisers above. It sets instance to null again, creates the shared Random, and fixes
     * charsPerLine at 9 before any instance exists.
     */
    static 
    {

        instance = null;
        random = new Random();
        charsPerLine = 9;

    }


	/**
	 * Fills the static text and value tables: hero names and info, skill labels, item names with
	 * their effect values in enemyStats[i][1], enemy type stats in damageTable, and the experience
	 * curve. run calls it once before the first frame; counts and hero stats for a new game come
	 * from initTables instead.
	 */
	public void initGameData() {
		// skip initialisation unless the check value matches the shared table
		if (gateScreen7 != IntegrityTable.checkValues[7]) {
			return;
		}
		int i = 0;
		characterNames[i] = "\u8f9b";
		characterInfos[i] = "\u8f9b    \u5e74\u9f84\uff1a17   \u866b\u5e08";
		partyLabels[i][0] = "\u521d\u7ea7\u866b\u672f";
		partyLabels[i][1] = "\u521d\u7ea7\u866b\u5e08\u53d1\u6325\u7684\u866b\u672f\uff0c\u5177\u6709\u4e00\u5b9a\u7684\u6740\u4f24\u529b";
		partyLabels[i][2] = "\u4e2d\u6781\u866b\u672f";
		partyLabels[i][3] = "\u4e2d\u7ea7\u9ad8\u624b\u4f7f\u7528\u7684\u866b\u672f\uff0c\u80fd\u7ed9\u654c\u4eba\u9020\u6210\u91cd\u521b";
		partyLabels[i][4] = "\u9ad8\u7ea7\u866b\u672f";
		partyLabels[i][5] = "\u53ea\u6709\u5927\u5e08\u624d\u80fd\u7ec3\u6210\u7684\u866b\u672f\uff0c\u6740\u4f24\u529b\u6781\u9ad8\uff0c\u5f88\u8017\u6cd5\u529b";
		int i2 = 1;
		characterNames[i2] = "\u4e39";
		characterInfos[i2] = "\u4e39   \u5e74\u9f84\uff1a16   \u672f\u58eb";
		partyLabels[i2][0] = "\u8fdf\u7f13\u672f";
		partyLabels[i2][1] = "\u964d\u4f4e\u654c\u4eba\u654f\u6377\uff0c\u5bf9\u884c\u52a8\u5feb\u6377\u7684\u654c\u4eba\u5f88\u6709\u6548";
		partyLabels[i2][2] = "\u5438\u529f\u5927\u6cd5";
		partyLabels[i2][3] = "\u5438\u53d6\u654c\u4eba\u529f\u6cd5\uff0c\u964d\u4f4e\u5bf9\u624b\u9632\u5fa1\u529b";
		partyLabels[i2][4] = "\u8ff7\u9b42\u672f";
		partyLabels[i2][5] = "\u5e72\u6270\u654c\u4eba\u6ce8\u610f\u529b\uff0c\u6709\u6548\u964d\u4f4e\u5bf9\u624b\u653b\u51fb\u529b";
		int i3 = 2;
		characterNames[i3] = "\u51e4";
		characterInfos[i3] = "\u51e4   \u5e74\u9f84\uff1a\uff1f  \uff1f";
		partyLabels[i3][0] = "\u706b\u5492";
		partyLabels[i3][1] = "\u706b\u7130\u6cd5\u672f";
		partyLabels[i3][2] = "\u8840\u796d";
		partyLabels[i3][3] = "\u53ef\u62bd\u53d6\u654c\u4eba\u4f53\u529b";
		partyLabels[i3][4] = "\u566c\u8840";
		partyLabels[i3][5] = "\u5927\u91cf\u62bd\u53d6\u654c\u4eba\u4f53\u529b";
		// Items 0 to 11 are consumables: 0 to 2 restore HP by their value, 3 to 5 restore MP, and
		// 6 to 11 raise a stat permanently (see applyItemStat).
		int i4 = 0;
		itemNames[i4][0] = "\u6b62\u8840\u4e39";
		itemNames[i4][1] = "\u4f53\u529b+15";
		enemyStats[i4][1] = 15;
		int i5 = 1;
		itemNames[i5][0] = "\u8865\u8840\u4e39";
		itemNames[i5][1] = "\u4f53\u529b+40";
		enemyStats[i5][1] = 40;
		int i6 = 2;
		itemNames[i6][0] = "\u8840\u7075\u4e39";
		itemNames[i6][1] = "\u4f53\u529b+99";
		enemyStats[i6][1] = 99;
		int i7 = 3;
		itemNames[i7][0] = "\u76ca\u6c14\u4e39";
		itemNames[i7][1] = "\u6cd5\u529b+10";
		enemyStats[i7][1] = 10;
		int i8 = 4;
		itemNames[i8][0] = "\u5143\u6c14\u4e39";
		itemNames[i8][1] = "\u6cd5\u529b+30";
		enemyStats[i8][1] = 30;
		int i9 = 5;
		itemNames[i9][0] = "\u5929\u5143\u4e39";
		itemNames[i9][1] = "\u6cd5\u529b+70";
		enemyStats[i9][1] = 70;
		int i10 = 6;
		itemNames[i10][0] = "\u9e7f\u8338";
		itemNames[i10][1] = "\u4f53\u529b\u4e0a\u9650+4";
		enemyStats[i10][1] = 4;
		int i11 = 7;
		itemNames[i11][0] = "\u51ac\u866b\u590f\u8349";
		itemNames[i11][1] = "\u6cd5\u529b\u4e0a\u9650+4";
		enemyStats[i11][1] = 4;
		int i12 = 8;
		itemNames[i12][0] = "\u4e94\u6bd2\u86c7\u9152";
		itemNames[i12][1] = "\u653b\u51fb\u529b+2";
		enemyStats[i12][1] = 2;
		int i13 = 9;
		itemNames[i13][0] = "\u7cbe\u6c14\u8349";
		itemNames[i13][1] = "\u9632\u5fa1\u529b+2";
		enemyStats[i13][1] = 2;
		int i14 = 10;
		itemNames[i14][0] = "\u75be\u98ce\u8349";
		itemNames[i14][1] = "\u654f\u6377+2";
		enemyStats[i14][1] = 2;
		int i15 = 11;
		itemNames[i15][0] = "\u9f20\u513f\u679c";
		itemNames[i15][1] = "\u9053\u672f+2";
		enemyStats[i15][1] = 2;
		// Items 12 to 18 go in the hand slot and add their value to attack; some also give a
		// secondary bonus in applyEquipBonus.
		int i16 = 12;
		itemNames[i16][0] = "\u6237\u6492\u5200";
		itemNames[i16][1] = "\u653b\u51fb\u529b1";
		enemyStats[i16][1] = 1;
		int i17 = 13;
		itemNames[i17][0] = "\u62c2\u5c18";
		itemNames[i17][1] = "\u653b\u51fb\u529b6\n\u52a0\u9053\u672f";
		enemyStats[i17][1] = 6;
		int i18 = 14;
		itemNames[i18][0] = "\u9f99\u987b";
		itemNames[i18][1] = "\u653b\u51fb\u529b15\n\u52a0\u9053\u672f";
		enemyStats[i18][1] = 15;
		int i19 = 15;
		itemNames[i19][0] = "\u4ed9\u9b03";
		itemNames[i19][1] = "\u653b\u51fb\u529b40\n\u52a0\u9053\u672f";
		enemyStats[i19][1] = 40;
		int i20 = 16;
		itemNames[i20][0] = "\u7fbd\u6247";
		itemNames[i20][1] = "\u653b\u51fb\u529b8\n\u52a0\u654f\u6377";
		enemyStats[i20][1] = 8;
		int i21 = 17;
		itemNames[i21][0] = "\u5b54\u96c0\u7fbd";
		itemNames[i21][1] = "\u653b\u51fb\u529b20\n\u52a0\u654f\u6377";
		enemyStats[i21][1] = 20;
		int i22 = 18;
		itemNames[i22][0] = "\u706b\u9e1f\u4f36\u7fbd";
		itemNames[i22][1] = "\u653b\u51fb\u529b50\n\u52a0\u654f\u6377";
		enemyStats[i22][1] = 50;
		// Items 19 to 23 go in the body slot and add their value to defence.
		int i23 = 19;
		itemNames[i23][0] = "\u5e03\u8863";
		itemNames[i23][1] = "\u653b\u51fb\u529b1";
		enemyStats[i23][1] = 1;
		int i24 = 20;
		itemNames[i24][0] = "\u85e4\u7532";
		itemNames[i24][1] = "\u9632\u5fa15";
		enemyStats[i24][1] = 5;
		int i25 = 21;
		itemNames[i25][0] = "\u9f99\u9cde\u7532";
		itemNames[i25][1] = "\u9632\u5fa1\u529b14";
		enemyStats[i25][1] = 14;
		int i26 = 22;
		itemNames[i26][0] = "\u5492\u6587\u7b26\u8863";
		itemNames[i26][1] = "\u9632\u5fa1\u529b35\n\u52a0\u9053\u672f";
		enemyStats[i26][1] = 35;
		int i27 = 23;
		itemNames[i27][0] = "\u6731\u96c0\u9713\u886b";
		itemNames[i27][1] = "\u9632\u5fa1\u529b48\n\u52a0\u654f\u6377";
		enemyStats[i27][1] = 48;
		// Items 24 to 27 go in the foot slot and add their value to agility; wearing 27 also gives
		// a 250 per-thousand chance of acting again after an attack.
		int i28 = 24;
		itemNames[i28][0] = "\u5e03\u978b";
		itemNames[i28][1] = "\u654f\u63771";
		enemyStats[i28][1] = 1;
		int i29 = 25;
		itemNames[i29][0] = "\u517d\u76ae\u9774";
		itemNames[i29][1] = "\u654f\u63776\n\u52a0\u9632\u5fa1";
		enemyStats[i29][1] = 6;
		int i30 = 26;
		itemNames[i30][0] = "\u4ed9\u5c65";
		itemNames[i30][1] = "\u654f\u637716\n\u52a0\u9053\u672f";
		enemyStats[i30][1] = 16;
		int i31 = 27;
		itemNames[i31][0] = "\u795e\u5947\u62d6\u978b";
		itemNames[i31][1] = "\u654f\u637732\n\u8fde\u7eed\u653b\u51fb";
		enemyStats[i31][1] = 32;
		// Items 28 to 34 gain levels through rows 46 to 52; where the value set here applies, it
		// is multiplied by the item's level.
		int i32 = 28;
		itemNames[i32][0] = "\u5203\u866b(\u624b)";
		itemNames[i32][1] = "\u653b\u51fb\u5c5e\u6027";
		enemyStats[i32][1] = 3;
		int i33 = 29;
		itemNames[i33][0] = "\u76fe\u866b(\u8eab)";
		itemNames[i33][1] = "\u9632\u5fa1\u5c5e\u6027";
		enemyStats[i33][1] = 2;
		int i34 = 30;
		itemNames[i34][0] = "\u67ab\u866b(\u8db3)";
		itemNames[i34][1] = "\u654f\u6377\u5c5e\u6027";
		enemyStats[i34][1] = 2;
		int i35 = 31;
		itemNames[i35][0] = "\u76ee\u866b(\u624b)";
		itemNames[i35][1] = "\u9053\u672f\u5c5e\u6027";
		enemyStats[i35][1] = 2;
		int i36 = 32;
		itemNames[i36][0] = "\u8679\u866b(\u8eab)";
		itemNames[i36][1] = "\u751f\u547d\u5c5e\u6027";
		enemyStats[i36][1] = 2;
		int i37 = 33;
		itemNames[i37][0] = "\u8840\u866b(\u8eab)";
		itemNames[i37][1] = "\u6bcf\u56de\u5408\u8865\u8840";
		enemyStats[i37][1] = 1;
		int i38 = 34;
		itemNames[i38][0] = "\u706b\u866b(\u8db3)";
		itemNames[i38][1] = "\u8fde\u7eed\u653b\u51fb";
		enemyStats[i38][1] = 20;
		// Items 35 to 39 only appear in the item list and carry no value; entry 45 only labels the
		// unequip choice.
		int i39 = 35;
		itemNames[i39][0] = "\u7ea2\u8272\u94a5\u5319";
		itemNames[i39][1] = "\u7279\u6b8a\u7269\u54c1";
		int i40 = 36;
		itemNames[i40][0] = "\u84dd\u8272\u94a5\u5319";
		itemNames[i40][1] = itemNames[35][1];
		int i41 = 37;
		itemNames[i41][0] = "\u77f3\u5934";
		itemNames[i41][1] = itemNames[35][1];
		int i42 = 38;
		itemNames[i42][0] = "\u864e\u76ae";
		itemNames[i42][1] = itemNames[35][1];
		int i43 = 39;
		itemNames[i43][0] = "\u773c\u955c\u86c7";
		itemNames[i43][1] = itemNames[35][1];
		int i44 = 45;
		itemNames[i44][0] = "\u5378\u8f7d\u88c5\u5907";
		itemNames[i44][1] = itemNames[i44][0];
		// Enemy types start at 3 because activeSpawns treats ids 0 to 2 as an empty slot and
		// drawUnit treats them as heroes.
		int i45 = 3;
		damageTable[i45][0] = 3;
		damageTable[i45][1] = 3;
		damageTable[i45][2] = 1;
		damageTable[i45][3] = 2;
		damageTable[i45][4] = 1;
		damageTable[i45][5] = 11;
		damageTable[i45][6] = 20;
		damageTable[i45][7] = 0;
		damageTable[i45][8] = 400;
		damageTable[i45][9] = 1;
		damageTable[i45][10] = 120;
		int i46 = 4;
		damageTable[i46][0] = 10;
		damageTable[i46][1] = 8;
		damageTable[i46][2] = 6;
		damageTable[i46][3] = 6;
		damageTable[i46][4] = 3;
		damageTable[i46][5] = 3;
		damageTable[i46][6] = 250;
		damageTable[i46][7] = 0;
		damageTable[i46][8] = 350;
		damageTable[i46][9] = 2;
		damageTable[i46][10] = 120;
		int i47 = 5;
		damageTable[i47][0] = 5;
		damageTable[i47][1] = 5;
		damageTable[i47][2] = 2;
		damageTable[i47][3] = 4;
		damageTable[i47][4] = 2;
		damageTable[i47][7] = 3;
		damageTable[i47][8] = 250;
		damageTable[i47][5] = 10;
		damageTable[i47][6] = 20;
		damageTable[i47][9] = 1;
		damageTable[i47][10] = 122;
		int i48 = 6;
		damageTable[i48][0] = 19;
		damageTable[i48][1] = 10;
		damageTable[i48][2] = 8;
		damageTable[i48][3] = 8;
		damageTable[i48][4] = 4;
		damageTable[i48][5] = 6;
		damageTable[i48][6] = 15;
		damageTable[i48][7] = 3;
		damageTable[i48][8] = 400;
		damageTable[i48][9] = 2;
		damageTable[i48][10] = 124;
		int i49 = 7;
		damageTable[i49][0] = 26;
		damageTable[i49][1] = 15;
		damageTable[i49][2] = 9;
		damageTable[i49][3] = 12;
		damageTable[i49][4] = 5;
		damageTable[i49][5] = 7;
		damageTable[i49][6] = 15;
		damageTable[i49][7] = 0;
		damageTable[i49][8] = 450;
		damageTable[i49][9] = 2;
		damageTable[i49][10] = 300;
		int i50 = 8;
		damageTable[i50][0] = 30;
		damageTable[i50][1] = 18;
		damageTable[i50][2] = 13;
		damageTable[i50][3] = 14;
		damageTable[i50][4] = 6;
		damageTable[i50][5] = 7;
		damageTable[i50][6] = 20;
		damageTable[i50][7] = 1;
		damageTable[i50][8] = 400;
		damageTable[i50][9] = 3;
		damageTable[i50][10] = 126;
		int i51 = 9;
		damageTable[i51][0] = 15;
		damageTable[i51][1] = 11;
		damageTable[i51][2] = 8;
		damageTable[i51][3] = 7;
		damageTable[i51][4] = 4;
		damageTable[i51][5] = 2;
		damageTable[i51][6] = 350;
		damageTable[i51][7] = 4;
		damageTable[i51][8] = 350;
		damageTable[i51][9] = 5;
		damageTable[i51][10] = 128;
		int i52 = 10;
		damageTable[i52][0] = 40;
		damageTable[i52][1] = 23;
		damageTable[i52][2] = 16;
		damageTable[i52][3] = 18;
		damageTable[i52][4] = 7;
		damageTable[i52][5] = 8;
		damageTable[i52][6] = 15;
		damageTable[i52][7] = 1;
		damageTable[i52][8] = 300;
		damageTable[i52][9] = 3;
		damageTable[i52][10] = 130;
		int i53 = 11;
		damageTable[i53][0] = 50;
		damageTable[i53][1] = 29;
		damageTable[i53][2] = 19;
		damageTable[i53][3] = 22;
		damageTable[i53][4] = 8;
		damageTable[i53][5] = 9;
		damageTable[i53][6] = 15;
		damageTable[i53][7] = 2;
		damageTable[i53][8] = 300;
		damageTable[i53][9] = 4;
		damageTable[i53][10] = 134;
		int i54 = 12;
		damageTable[i54][0] = 65;
		damageTable[i54][1] = 36;
		damageTable[i54][2] = 25;
		damageTable[i54][3] = 28;
		damageTable[i54][4] = 9;
		damageTable[i54][5] = 1;
		damageTable[i54][6] = 350;
		damageTable[i54][7] = 4;
		damageTable[i54][8] = 350;
		damageTable[i54][9] = 4;
		damageTable[i54][10] = 140;
		int i55 = 13;
		damageTable[i55][0] = 79;
		damageTable[i55][1] = 45;
		damageTable[i55][2] = 30;
		damageTable[i55][3] = 28;
		damageTable[i55][4] = 11;
		damageTable[i55][5] = 18;
		damageTable[i55][6] = 20;
		damageTable[i55][7] = 2;
		damageTable[i55][8] = 400;
		damageTable[i55][9] = 5;
		damageTable[i55][10] = 100;
		int i56 = 14;
		damageTable[i56][0] = 70;
		damageTable[i56][1] = 40;
		damageTable[i56][2] = 25;
		damageTable[i56][3] = 28;
		damageTable[i56][4] = 10;
		damageTable[i56][7] = 3;
		damageTable[i56][8] = 400;
		damageTable[i56][5] = 10;
		damageTable[i56][6] = 15;
		damageTable[i56][9] = 4;
		damageTable[i56][10] = 100;
		int i57 = 15;
		damageTable[i57][0] = 100;
		damageTable[i57][1] = 60;
		damageTable[i57][2] = 40;
		damageTable[i57][3] = 35;
		damageTable[i57][4] = 13;
		damageTable[i57][5] = 39;
		damageTable[i57][6] = 500;
		damageTable[i57][7] = 4;
		damageTable[i57][8] = 300;
		damageTable[i57][9] = 6;
		damageTable[i57][10] = 100;
		int i58 = 16;
		damageTable[i58][0] = 90;
		damageTable[i58][1] = 52;
		damageTable[i58][2] = 38;
		damageTable[i58][3] = 34;
		damageTable[i58][4] = 12;
		damageTable[i58][5] = 18;
		damageTable[i58][7] = 38;
		damageTable[i58][8] = 500;
		damageTable[i58][5] = 12;
		damageTable[i58][6] = 15;
		damageTable[i58][9] = 5;
		damageTable[i58][10] = 100;
		int i59 = 17;
		damageTable[i59][0] = 125;
		damageTable[i59][1] = 75;
		damageTable[i59][2] = 45;
		damageTable[i59][3] = 40;
		damageTable[i59][4] = 14;
		damageTable[i59][5] = 3;
		damageTable[i59][6] = 300;
		damageTable[i59][7] = 5;
		damageTable[i59][8] = 400;
		damageTable[i59][9] = 6;
		damageTable[i59][10] = 100;
		int i60 = 18;
		damageTable[i60][0] = 160;
		damageTable[i60][1] = 110;
		damageTable[i60][2] = 53;
		damageTable[i60][3] = 45;
		damageTable[i60][4] = 16;
		damageTable[i60][5] = 3;
		damageTable[i60][6] = 400;
		damageTable[i60][7] = 4;
		damageTable[i60][8] = 400;
		damageTable[i60][9] = 7;
		damageTable[i60][10] = 100;
		int i61 = 19;
		damageTable[i61][0] = 140;
		damageTable[i61][1] = 90;
		damageTable[i61][2] = 48;
		damageTable[i61][3] = 44;
		damageTable[i61][4] = 15;
		damageTable[i61][5] = 3;
		damageTable[i61][6] = 350;
		damageTable[i61][7] = 11;
		damageTable[i61][8] = 15;
		damageTable[i61][9] = 7;
		damageTable[i61][10] = 100;
		int i62 = 20;
		damageTable[i62][0] = 189;
		damageTable[i62][1] = 120;
		damageTable[i62][2] = 58;
		damageTable[i62][3] = 49;
		damageTable[i62][4] = 17;
		damageTable[i62][5] = 24;
		damageTable[i62][6] = 30;
		damageTable[i62][7] = 3;
		damageTable[i62][8] = 400;
		damageTable[i62][9] = 8;
		damageTable[i62][10] = 100;
		int i63 = 21;
		damageTable[i63][0] = 220;
		damageTable[i63][1] = 145;
		damageTable[i63][2] = 65;
		damageTable[i63][3] = 53;
		damageTable[i63][4] = 18;
		damageTable[i63][5] = 3;
		damageTable[i63][6] = 400;
		damageTable[i63][7] = 5;
		damageTable[i63][8] = 200;
		damageTable[i63][9] = 10;
		damageTable[i63][10] = 100;
		int i64 = 22;
		damageTable[i64][0] = 250;
		damageTable[i64][1] = 178;
		damageTable[i64][2] = 70;
		damageTable[i64][3] = 60;
		damageTable[i64][4] = 20;
		damageTable[i64][5] = 23;
		damageTable[i64][6] = 40;
		damageTable[i64][7] = 3;
		damageTable[i64][8] = 300;
		damageTable[i64][9] = 12;
		damageTable[i64][10] = 100;
		int i65 = 23;
		damageTable[i65][0] = 1500;
		damageTable[i65][1] = 220;
		damageTable[i65][2] = 70;
		damageTable[i65][3] = 90;
		damageTable[i65][4] = 30;
		damageTable[i65][5] = 3;
		damageTable[i65][6] = 100;
		damageTable[i65][7] = 5;
		damageTable[i65][8] = 800;
		damageTable[i65][9] = 10;
		damageTable[i65][10] = 100;
		// Type 24 has 9999 HP, no drops and a 1000-point experience reward.
		int i66 = 24;
		damageTable[i66][0] = 9999;
		damageTable[i66][1] = 300;
		damageTable[i66][2] = 80;
		damageTable[i66][3] = 100;
		damageTable[i66][4] = 1000;
		damageTable[i66][5] = 0;
		damageTable[i66][6] = 0;
		damageTable[i66][7] = 0;
		damageTable[i66][8] = 0;
		damageTable[i66][9] = 15;
		damageTable[i66][10] = 100;
		// each level's step grows by 20% over the previous step
		expTable[0] = 8;
		// actor carries the growing step. Example: step 8 grows to 8 + 8 * 2 / 10 = 9, so
		// expTable[1] = 17; then steps of 10 and 12 give 27 and 39. Integer division keeps early
		// growth below 20%.
		actor = expTable[0];
		index = 1;
		while (index < 50) {
			actor += actor * 2 / 10;
			expTable[index] = expTable[index - 1] + actor;
			index++;
		}
	}

	
	/**
	 * Sets the state for a new game: the three heroes' starting stats, zero experience, starting
	 * item counts and cleared flags. It is called when the story page is left after New Game;
	 * loadGame overwrites the same tables instead.
	 */
	public void initTables(){
		if(guard6!=IntegrityTable.values[6])return;
		
		// Hero 0 starts in the party ([0] = 1) at level 1 with 10/10 HP and 4/4 MP.
		unitStats[0][0]=1;
		unitStats[0][1]=1;
		unitStats[0][2]=10;
		unitStats[0][3]=4;
		unitStats[0][4]=10;
		unitStats[0][5]=4;
		unitStats[0][6]=2;
		unitStats[0][7]=2;
		unitStats[0][8]=1;
		unitStats[0][9]=1;
		unitStats[0][10]=3;
		unitStats[0][11]=2;
		unitStats[0][12]=3;
		unitStats[0][13]=2;
		unitStats[0][14]=1;
		unitStats[0][15]=1;
		unitStats[0][16]=0;
		unitStats[0][17]=0;
		unitStats[0][18]=0;
		unitStats[0][19]=0;
		unitStats[0][20]=0;
		unitStats[0][21]=0;
		unitStats[0][22]=0;
		unitStats[0][23]=0;
		unitStats[0][24]=0;
		unitStats[0][25]=0;
		unitStats[0][26]=10;
		unitStats[0][27]=20;
		unitStats[0][28]=30;
		unitStats[0][29]=25;
		unitStats[0][30]=40;
		unitStats[0][31]=60;
		
		unitStats[1][0]=1;
		unitStats[1][1]=1;
		unitStats[1][2]=8;
		unitStats[1][3]=6;
		unitStats[1][4]=8;
		unitStats[1][5]=6;
		unitStats[1][6]=1;
		unitStats[1][7]=1;
		unitStats[1][8]=2;
		unitStats[1][9]=2;
		unitStats[1][10]=2;
		unitStats[1][11]=3;
		unitStats[1][12]=1;
		unitStats[1][13]=1;
		unitStats[1][14]=2;
		unitStats[1][15]=2;
		unitStats[1][16]=0;
		unitStats[1][17]=0;
		unitStats[1][18]=0;
		unitStats[1][19]=0;
		unitStats[1][20]=0;
		unitStats[1][21]=0;
		unitStats[1][22]=0;
		unitStats[1][23]=0;
		unitStats[1][24]=0;
		unitStats[1][25]=0;
		unitStats[1][26]=8;
		unitStats[1][27]=15;
		unitStats[1][28]=18;
		unitStats[1][29]=4;
		unitStats[1][30]=5;
		unitStats[1][31]=6;
		
		// Hero 2 starts outside the party ([0] = 0); every party screen skips heroes whose [0] is
		// 0.
		unitStats[2][0]=0;
		unitStats[2][1]=1;
		unitStats[2][2]=12;
		unitStats[2][3]=5;
		unitStats[2][4]=12;
		unitStats[2][5]=5;
		unitStats[2][6]=1;
		unitStats[2][7]=1;
		unitStats[2][8]=1;
		unitStats[2][9]=1;
		unitStats[2][10]=2;
		unitStats[2][11]=2;
		unitStats[2][12]=2;
		unitStats[2][13]=2;
		unitStats[2][14]=2;
		unitStats[2][15]=2;
		unitStats[2][16]=0;
		unitStats[2][17]=0;
		unitStats[2][18]=0;
		unitStats[2][19]=0;
		unitStats[2][20]=0;
		unitStats[2][21]=0;
		unitStats[2][22]=0;
		unitStats[2][23]=0;
		unitStats[2][24]=0;
		unitStats[2][25]=0;
		unitStats[2][26]=10;
		unitStats[2][27]=15;
		unitStats[2][28]=20;
		unitStats[2][29]=30;
		unitStats[2][30]=50;
		unitStats[2][31]=75;
		
		heroExp[0]=0;
		heroExp[1]=0;
		heroExp[2]=0;
		
		// Clears every item count. Rows above 45 are the level rows, which start at level 1, so
		// items 28 to 34 give their base bonus.
		loopIndex=0;
		while(loopIndex<enemyStats.length){
			enemyStats[loopIndex][0]=0;
			if(loopIndex>45){
				enemyStats[loopIndex][0]=0;
				enemyStats[loopIndex][0]=0;
				enemyStats[loopIndex][0]=0;
				enemyStats[loopIndex][1]=1;
			}
			loopIndex++;
		}
		
		// Item 45 needs a count above 0, or findNthTileInRange would never return it and the
		// unequip entry would vanish from the equipment list.
		enemyStats[45][0]=1;
		
		loopIndex=0;
		while(loopIndex<200){
			flagTable[loopIndex]=0;
			loopIndex++;
		}
		
		// Starting inventory: 20 of item 0, 10 of item 3, one each of 12, 13, 16 and 31, two of 19
		// and three of 24.
		enemyStats[0][0]=20;
		enemyStats[3][0]=10;
		
		enemyStats[12][0]=1;
		enemyStats[13][0]=1;
		enemyStats[16][0]=1;
		
		enemyStats[19][0]=2;
		
		enemyStats[24][0]=3;
		
		enemyStats[31][0]=1;
	}
	
	/**
	 * Sets fixed screen and map defaults, takes the full screen and starts the game thread; the
	 * thread starts last, so run sees every field assigned here.
	 */
	public GameCanvas(){
		instance = this;
		setFullScreenMode(true);
		running=true;
		backdropImage=null;
		imgObjects=null;
		roleImage=null;
		headImage=null;
		backgroundImage=null;
		imgEffects=null;
		// 8888 is the "no key" value used throughout.
		keyCode=8888;
		worldW=0;
		worldH=0;
		sceneMap=null;
		sceneExt=null;
		sceneMeta=null;
		// Placeholder start position; a new game and loadGame both set mapIndex and the cursor
		// before any map is read.
		mapIndex=2;
		cursorRow=3;
		cursorCol=3;
		cameraX=0;
		cameraY=0;
		walkState=1;
		facing=1;
		walkFrame=0;
		// The layout always assumes 240 by 320, whatever the canvas size.
		screenHeight=320;
		screenWidth=240;
		tileRows=screenHeight/16;
		tileCols=screenWidth/16;
		marginCols=5;
		marginRows=6;

		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Only delegates; all drawing and input handling happen in draw.
	 */
	protected void paint(Graphics g){
		if(guard4 != IntegrityTable.values[4]){
			return;
		}

		draw(g);
	}
	
	/**
	 * Game loop on its own thread: builds the static tables, then paints one frame and sleeps,
	 * until running becomes false.
	 */
	public void run(){
		if(guard2 != IntegrityTable.values[2]){
			return;
		}

		initGameData();
		phase=0;
		phase2=0;
		while (running){
			try{
				flushFrame();
				// Aims for one frame every 139 ms: after 100 ms of work it sleeps 39 ms. A frame
				// that took longer sleeps 20 ms instead, as does the very first frame, when
				// transStartTime is still 0.
				sleepTime = 139L-(System.currentTimeMillis()-transStartTime);
				if(sleepTime<=0L){
					sleepTime = 20L;
				}
				if (inputLocked){
					Thread.sleep(80L);
				}else{
					Thread.sleep(sleepTime);			
				}
				// Taken after the sleep, so the next difference measures only the painting.
				transStartTime = System.currentTimeMillis();	
				
			}catch (Exception e){e.printStackTrace();}
		}
		
		// Once the loop ends the midlet is destroyed, which ends the application.
		if (MainMidlet.instance != null){
			MainMidlet.instance.destroyApp(true);
		}
	}
	
	/***called when the application disappears*/
	protected void hideNotify(){
		if(guard2 != IntegrityTable.values[2]){
			return;
		}
	}
	
	/***Repaints and waits until the frame is drawn*/
	private void flushFrame(){
		// serviceRepaints blocks until paint has run, so each pass of the loop in run draws
		// exactly one frame before it sleeps.
		if(guard6 != IntegrityTable.values[6]){
			return;
		}

		repaint();
		serviceRepaints();
	}
	
	/**
	 * Paints one frame: the screen for phase, then any active event script, then the popup on top.
	 * Because input is read inside the drawing methods, this order also decides which of them sees
	 * a key.
	 */
	private void draw(Graphics g){
		if(guard7 != IntegrityTable.values[7]){
			return;
		}

		//The popup takes the key, so the screen below sees none
		if (messageShown){
			savedKey=keyCode;
			keyCode=8888;
		}
		
		// A phase outside 0 to 3 draws nothing.
		switch(phase){
			case 0:
				drawLoading(g);
				break;
			case 1:
				drawMainMenu(g);
				break;
			case 2:
				drawGame(g);
				break;
			case 3:
				drawScene(g);
				break;
			default:
				break;
		}
		
		if (active){
			// activeEntity starts at -1, so active must only be set after entities and activeEntity
			// are filled in.
			entities[activeEntity].runStep(this,g);
		}
		
		// The popup gets back the key that the screen did not see, turns its pages with it and
		// draws over everything; savedKey is then cleared.
		if (messageShown){
			keyCode=savedKey;
			updateMessage();
			drawMessageBox(g);
			savedKey=8888;
		}
	}
	
	/**
	 * Loading sequence spread over three frames. Each step catches its own exception and simply
	 * ends, so a failed load still moves on to the next step.
	 */
	private void drawLoading(Graphics g){
		if(guard5 != IntegrityTable.values[5]){
			return;
		}

		// phase2 advances on every call, so each loading step runs once per frame: 0 shows the first
		// logo, 1 loads sprites and the second logo, 2 loads the rest and moves to the menu.
		switch(phase2++){
			case 0:
				try{
					g.setClip(0,0,screenWidth,screenHeight);
					g.setColor(16777215);
					g.fillRect(0,0,screenWidth,screenHeight);
					imgLogo=Image.createImage("/logo1.png");
					// The shift binds after the subtraction, so this is (screenWidth - width) >>
					// 1: a 100-pixel logo on 240 pixels lands at x 70. Anchor 20 is TOP | LEFT.
					g.drawImage(imgLogo,screenWidth-imgLogo.getWidth()>>1,screenHeight-imgLogo.getHeight()>>1,20);
					logoStartTime=System.currentTimeMillis();
					break;
				}catch (Exception e){
					break;
				}
			case 1:
				try{
					imgLogo=null;
					roleImage=loadImageFromArchive("role.png","/c.d");
					bgImage2=loadImageFromArchive("npc.png","/c.d");
					headImage=loadImageFromArchive("head.png","/c.d");
					backgroundImage=loadImageFromArchive("equipment.png","/c.d");
					try{
						// Keeps the first logo up for at least 2.5 s from when it was drawn, so
						// the time spent loading images is not added on top.
						if(2500L-(System.currentTimeMillis()-logoStartTime)>0L){
							Thread.sleep(2500L-(System.currentTimeMillis()-logoStartTime));
						}
					}catch (Exception e){}
					g.setColor(16777215);
					g.fillRect(0,0,screenWidth,screenHeight);
					imgLogo=Image.createImage("/logo2.png");
					g.drawImage(imgLogo,screenWidth-imgLogo.getWidth()>>1,screenHeight-imgLogo.getHeight()>>1,20);
					logoStartTime=System.currentTimeMillis();
					System.gc();
					break;
				}catch (Exception e){
					break;
				}
			case 2:
				try{
					imgLogo=null;
					System.gc();
					backImage=loadImageFromArchive("back.png","/c.d");
					bloodImage=loadImageFromArchive("blood.png","/c.d");
					heroImage=loadImageFromArchive("5.png","/c.d");
					System.gc();
					// Switches to the main menu before the final wait, so the menu appears only
					// after at least 2 s have passed since the second logo was drawn.
					phase=1;
					phase2=0;
					mainMenuIndex=0;
					if(2000L-(System.currentTimeMillis()-logoStartTime)>0L){
						Thread.sleep(2000L-(System.currentTimeMillis()-logoStartTime));
					}
					break;
				}catch (Exception e){
					break;
				}
			default:
				break;
		}
	}
	
	/**
	 * Main menu and what it leads to: phase2 0 draws the menu, phase2 1 to 5 run menu entry phase2
	 * - 1, and phase2 6 is the story page of a new game.
	 */
	private void drawMainMenu(Graphics g){
		if(guard1 != IntegrityTable.values[1]){
			return;
		}

		switch(phase2){
			case 0:{
			g.setClip(0,0,screenWidth,screenHeight);		
			
			g.setColor(16777215);
			g.fillRect(0,0,screenWidth,screenHeight);
			
			g.setColor(0);
			
			// The title image is loaded on first use and kept afterwards.
			if (imgTitle==null){
				try { 
					imgTitle=Image.createImage("/title.png");
				}
				catch (Exception e) { 
					
				}
			}
			g.drawImage(imgTitle,0,0,20);
			
			g.setClip(0,0,screenWidth,screenHeight);
		
			setSmallFont(g);
			int x;
			int y;
			
			// The two arrows sit 60 pixels either side of centre, 50 pixels above the bottom, with
			// the current entry drawn between them.
			x=screenWidth/2-60;
			y=screenHeight-50;
			
			g.setColor(250,208,67);
			
			//left arrow
			g.drawLine(x + 2, y	 ,x	+ 2,y + 4);
			g.drawLine(x + 1, y + 1,x	 + 1,y + 3);
			g.drawLine(x  , y + 2  ,x	  ,y + 2);
			g.drawString(mainMenuItems[mainMenuIndex], screenWidth>>1, y - 5 , 17);

			x = screenWidth/2+60;			
			
			//right arrow
			g.drawLine(x     ,y     ,x      ,y + 4);
			g.drawLine(x + 1 ,y + 1 ,x + 1  ,y + 3);
			g.drawLine(x + 2 ,y + 2 ,x + 2  ,y + 2);
			
			// Confirm sets phase2 to the entry number plus one, so entry 0 goes to case 1 and
			// entry 4 to case 5. Left and right wrap through the five entries.
			switch (keyCode){
				case -6:
				case 53:
					phase2=mainMenuIndex+1;
					keyCode=8888;
					return;
				case -4: 
					if (mainMenuIndex<4){
						mainMenuIndex++;
					}else{
						mainMenuIndex=0;
					}
					keyCode=8888;
					return;
				case -3: 
					if (mainMenuIndex>0){
						mainMenuIndex--;
					}else{
						mainMenuIndex=4;
					}
					keyCode=8888;
					return;
				default:
					return;	
			} 
		}
			case 1:{
				// New game goes through the intro text (phase2 6) before any map is loaded.
				phase2=6;
				break;
			}
			case 2:{
				// loadGame returns 1 after its loadMap call has already moved phase to 2; on 0 the
				// menu comes back.
				if (loadGame()==0){
					phase2=0;
				}
				break;
			}
			case 3:{
				if(drawTextPage(g,introText)!=0){
					phase2=0;
				}				
				break;
			}
			case 4:{
				if(drawTextPage(g,aboutText)!=0){
					phase2=0;
				}				
				break;
			}
			case 5:
				// Ends the loop in run, which then destroys the midlet.
				running = false;
				break;
			case 6:
				// Leaving the story page sets up a new game at column 1, row 9 of map 1. This
				// first loadMap call only starts the transition; drawGame's phase2 4 reads the
				// file itself.
				if(drawTextPage(g,storyText)!=0){
					initTables();
					cursorRow=9;
					cursorCol=1;
					loadMap(1);
					facing=1;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Draws one page of text and handles paging; it returns 1 when the back key leaves the page,
	 * otherwise 0. The page number lives in pageIndex, so it persists across frames.
	 */
	public byte drawTextPage(Graphics g,String text){
		if(guard1 != IntegrityTable.values[1]){
			return 0;
		}

		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(242,233,192);
		g.fillRect(0,0,screenWidth,screenHeight);
		g.setColor(0);
		drawCornerFrame(g,0,0,screenWidth-1,screenHeight-1);
		// A page holds 14 lines of at most 12 characters, drawn 18 pixels apart.
		int linesPerPage=14;
		int top=4;
		int left=7;
		g.setClip(0,0,screenWidth,screenHeight);
		setSmallFont(g);
		int lineCount=0;
		int column=0;
		int pos;
		//Skip the lines of the pages before the current one
		for(pos=0;pos<text.length()&&lineCount/linesPerPage<pageIndex;pos++){
			if(text.charAt(pos)=='&'){
				column=0;
			}
			if(++column>=12||text.charAt(pos)=='\n'){
				lineCount++;
				column=0;
			}
		}
		if(pos<text.length()){
			drawWrappedText(g,text,left,top,pos,linesPerPage,12);
		}else{
			pageIndex--;
		}
		// Back (-7) resets the page and returns 1. The forward keys advance only while text
		// remains, up goes back one page, and every key is consumed.
		switch(keyCode){
			case -7:
				keyCode=8888;
				pageIndex=0;
				return 1;
			case -6:
			case -5:
			case -2:
			case 53:
				if(pos<text.length()){
					pageIndex++;
				}
				break;
			case -1:
				if(pageIndex>0){
					pageIndex--;
				}
				break;
			default:
				break;
		}
		keyCode=8888;
		// Compares references, which works because callers pass these exact fields: the story and
		// about pages show only the back label.
		if(text!=storyText&&text!=aboutText){
			drawSoftKeys(g,"\u7ffb\u9875","\u8fd4\u56de",1);
		}else{
			drawSoftKeys(g,"","\u8fd4\u56de",0);
		}
		return 0;
	}
	
	/**
	 * Draws 40 by 22 soft-key boxes in the bottom corners: mode 0 draws only the right one, mode 1
	 * draws both, and any other mode draws nothing.
	 */
	public void drawSoftKeys(Graphics g,String leftLabel,String rightLabel,int mode){
		if(guard4 != IntegrityTable.values[4]){
			return;
		}

		if(mode==0){
			g.setColor(117,58,0);
			g.drawRect(screenWidth-40,screenHeight-22,40,22);
			g.setColor(240,229,209);
			g.fillRect(screenWidth-39,screenHeight-21,39,21);
			g.setColor(0);
			setSmallFont(g);
			g.drawString(rightLabel,screenWidth-38,screenHeight-20,20);
		}else if(mode==1){
			g.setColor(117,58,0);
			g.drawRect(0,screenHeight-22,40,22);
			g.drawRect(screenWidth-40,screenHeight-22,40,22);
			g.setColor(240,229,209);
			g.fillRect(1,screenHeight-21,39,21);
			g.fillRect(screenWidth-39,screenHeight-21,39,21);
			g.setColor(0);
			setSmallFont(g);
			g.drawString(leftLabel,1,screenHeight-20,20);
			g.drawString(rightLabel,screenWidth-38,screenHeight-20,20);
		}
	}
	
	/**
	 * Map screen: phase2 0 is walking, 1 the status menus, 2 the pause menu over the map, 3 and 4
	 * the map transition, and 5 help opened from the pause menu.
	 */
	private void drawGame(Graphics g){
		if(guard4 != IntegrityTable.values[4]){
			return;
		}

		switch(phase2){
			case 0:
				// Walking and menu keys are ignored while a popup is open or an event script runs.
				if(!messageShown&&!active){
					updateMovement();
					// The menus open only between steps, when walkState is 1.
					if(walkState==1){
						switch(keyCode){
							case -7:
								phase2=1;
								statusPage=0;
								keyCode=8888;
								activeSlot=0;
								break;
							case -6:
								phase2=2;
								statusPage=0;
								keyCode=8888;
								break;
							default:
								break;
						}
					}
				}
				drawWorld(g);
				break;
			case 1:
				drawStatus(g);
				break;
			case 2:
				drawWorld(g);
				drawPauseMenu(g);
				break;
			case 3:
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0);
				g.fillRect(0,0,screenWidth,screenHeight);
				// One black frame, then phase2 4 loads the map and opens the curtain.
				phase2=4;
				curtainStep=0;
				break;
			case 4:
				// The map is read only on the curtain's first frame; the next nine frames just
				// open the curtain.
				if(curtainStep==0){
					loadMap(mapIndex);
				}
				drawWorld(g);
				g.setClip(0,0,screenWidth,screenHeight);
				g.setColor(0);
				//Two black halves slide apart to show the new map
				g.fillRect(0-screenWidth/20*curtainStep,0,screenWidth>>1,screenHeight);
				g.fillRect((screenWidth>>1)+screenWidth/20*curtainStep,0,screenWidth>>1,screenHeight);
				// Each half moves screenWidth / 20 = 12 pixels per frame, so after 10 frames it
				// has moved 120 pixels, half the screen, and walking resumes.
				curtainStep++;
				if(curtainStep>=10){
					phase2=0;
				}
				break;
			case 5:
				if(drawTextPage(g,introText)!=0){
					phase2=2;
				}
				break;
			default:
				break;
		}
		// The map-name banner shows during both transition states.
		if(phase2==3||phase2==4){
			g.setColor(240,229,209);
			g.fillRect((screenWidth>>1)-52-2,75,105,26);
			g.setColor(156,113,68);
			drawCornerFrame(g,(screenWidth>>1)-52-2,75,105,26);
			g.setColor(0);
			setSmallFont(g);
			// Map ids start at 1, so id 1 shows mapNames[0]; id 0 would index out of range.
			g.drawString(mapNames[mapIndex-1],screenWidth>>1,80,0x10|1);
		}
	}
	
	/**
	 * Pause menu drawn over the map; it handles its own keys and always consumes the key.
	 */
	public void drawPauseMenu(Graphics g){
		if(guard4 != IntegrityTable.values[4]){
			return;
		}

		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(240,229,209);
		g.fillRect(69,68,90,113);
		g.setColor(156,113,68);
		drawCornerFrame(g,69,68,90,113);
		setSmallFont(g);
		loopIndex=0;
		while(loopIndex<5){
			g.setColor(0);
			if(loopIndex==pauseIndex){
				g.setColor(16711680);
			}
			// Five rows 20 pixels apart starting at y 73, with the selected row in red.
			g.drawString(pauseMenuItems[loopIndex],73,18+loopIndex*20+55,20);
			loopIndex++;
		}
		switch(keyCode){
			case -7:
				phase2=0;
				break;
			case -6:
			case 53:
				switch(pauseIndex){
					case 0:
						phase2=0;
						break;
					// Saving and loading report through the popup; loading also starts a
					// transition to the saved map.
					case 1:
						saveGame();
						break;
					case 2:
						loadGame();
						break;
					case 3:
						// Help returns to the pause menu (phase2 2) when it is closed.
						phase2=5;
						break;
					case 4:
						// Frees the map before returning to the main menu.
						clearMapData();
						phase=1;
						phase2=0;
						break;
					default:
						break;
				}
				break;
			case -2:
				// Down and up wrap through the five entries.
				pauseIndex=(byte)((pauseIndex+1)%5);
				break;
			case -1:
				pauseIndex=pauseIndex==0?(byte)4:(byte)(pauseIndex-1);
				break;
			default:
				break;
		}
		keyCode=8888;
	}
	
	/**
	 * Sets up the view for this frame, draws the map layers, and then draws the player and the
	 * overlays that cover it.
	 */
	public void drawWorld(Graphics g){
		if(guard0 != IntegrityTable.values[0]){
			return;
		}

		// drawStartX is -16 minus the step offset, so the map moves opposite to the step: walking
		// right with cameraX at 8 starts drawing at -24.
		drawStartX=(short)(byte)(-cameraX-16);
		drawStartY=(short)(byte)(-cameraY-16);
		drawX=drawStartX;
		drawY=drawStartY;
		firstCol=(short)viewCol;
		firstRow=(short)viewRow;
		// Two extra cells: one for the off-screen column at viewCol, and one for the cell that
		// slides in during a step.
		viewRight=(short)(firstCol+tileCols+2);
		viewBottom=(short)(firstRow+tileRows+2);
		drawTileMap(g);
		drawMap(g);
	}
	
	/**
	 * Draws the status page chosen by statusPage, with the confirm and back soft keys on top.
	 */
	public void drawStatus(Graphics g){
		if(guard7 != IntegrityTable.values[7]){
			return;
		}

		setSmallFont(g);
		switch(statusPage){
			case 0:
				drawStatusPage(g);
				break;
			case 1:
				drawEquipPage(g);
				break;
			case 2:
				drawItemPage(g);
				break;
			case 3:
			case 4:
				drawSkillPage(g);
				break;
			case 5:
				drawCharacterPanel(g);
				break;
			default:
				break;
		}
		drawSoftKeys(g,"\u786e\u5b9a","\u8fd4\u56de",1);
	}

    // 游戏画布类，继承Canvas并实现Runnable接口

    // ================= 状态页渲染 =================
    public void drawStatusPage(Graphics g) {
        // Drawing and key handling are skipped entirely unless the stored code matches
        // IntegrityTable.checksums[3].
        if (gateEffect != IntegrityTable.checksums[3]) return; // 校验，防止篡改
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
                // headImage holds the portraits side by side. Under a 30 by 30 clip, shifting it
                // 0, 60 or 30 pixels to the left shows hero 0, 1 or 2.
                switch (index) {
                    case 0:
                        g.drawImage(headImage, 14, rowY + 2, 20);
                        break;
                    case 1:
                        g.drawImage(headImage, -46, rowY + 2, 20);
                        break;
                    case 2:
                        g.drawImage(headImage, -16, rowY + 2, 20);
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
            // Rows are 89 pixels apart, at y 14, 103 and 192.
            rowY += 89;
        }
        // 按键处理，切换英雄或返回
        switch (keyCode) {
            case -7:
                phase2 = 0;
                break;
            case -6:
            case 53:
                statusPage = 1;
                break;
            // Down moves to the next hero in the party, skipping absent ones and wrapping to hero
            // 0; up does the reverse.
            case -2:
                switch (activeSlot) {
                    case 0:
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
        keyCode = 8888;
    }

    // ================= 装备页渲染 =================
    public void drawEquipPage(Graphics g) {
        // Hero overview showing the level, experience and stats of activeSlot, with three tabs
        // leading to the equipment, item and skill pages.
        if (gateEffect != IntegrityTable.checksums[3]) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(240, 229, 209);
        g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
        // Anchor 32 | 8 is BOTTOM | RIGHT, so the decoration sits in the bottom right corner.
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
        // Tabs are 58 pixels apart starting at x 18; the selected tab is filled.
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
                g.drawImage(headImage, 14, 16, 20);
                break;
            case 1:
                g.drawImage(headImage, -46, 16, 20);
                break;
            case 2:
                g.drawImage(headImage, -16, 16, 20);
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
                statusPage = 0;
                break;
            // Confirm opens the tab's page: tab 0 equipment (statusPage 2), tab 1 items (3), tab 2
            // skills (5). Left and right cycle the tab, and back returns to the party page.
            case -6:
            case 53:
                switch (equipSlot) {
                    case 0:
                        statusPage = 2;
                        break;
                    case 1:
                        statusPage = 3;
                        break;
                    case 2:
                        statusPage = 5;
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
        // Draws an 8 by 8 icon from bgImage2, chosen by item group.
        if (gateBattleState != IntegrityTable.checksums[4]) return;
        g.setClip(posX, posY, 8, 8);
        int offset = 0;
        // Group offsets: 12 to 18 use 8, 19 to 23 use 0, 24 to 27 use 16, 28 to 34 use 24, and any
        // other id keeps 0. The icon sits at x 96 + offset % 16, y 32 + (offset / 16) * 8, so item
        // 28 (offset 24) is at x 104, y 40.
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
        g.drawImage(bgImage2, posX - offset % 16 - 96, posY - 32 - (offset / 16 << 3), 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ================= 装备更换页渲染 =================
    public void drawItemPage(Graphics g) {
        // Equipment change page: on the left a body figure with three slots, on the right the
        // details of the slot's item or of the highlighted list entry, and below it the list of
        // owned equipment.
        if (gateBattleState != IntegrityTable.checksums[4]) return;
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
        // Positions of the three slots on the figure; only the first three entries of each array
        // are set.
        barX[0] = 40;
        barY[0] = 32;
        barX[1] = 18;
        barY[1] = 49;
        barX[2] = 38;
        barY[2] = 78;
        for (index = 0; index < 3; index++) {
            // A filled slot shows the item's icon and an empty slot its body-part label; the
            // highlighted slot is outlined or filled.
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
        // Mode 0 describes what the highlighted slot holds; mode 1 describes the highlighted list
        // entry.
        if (mode == 0) {
            actor = unitStats[activeSlot][20 + cursorColumn];
        } else {
            // The list covers owned ids 12 to 45, and any id above 34 is shown as entry 45, the
            // unequip choice.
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
                // Items 28 to 34 also show their level row, level then progress; for item 30 that
                // row is enemyStats[48].
                g.drawString(enemyStats[46 + (actor - 28)][1] + "：" + enemyStats[46 + (actor - 28)][0], 85, 63, 20);
            }
        }
        // 绘制当前列表物品
        int textX = 16;
        short textY = 107;
        // Draws up to four rows from armorLevel; the loop stops at the first missing entry or
        // after the unequip entry, which shows no count.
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
            if (actor == 45) {
                break;
            }
            // The count is right-aligned at textX + 130 (anchor TOP | RIGHT).
            g.drawString(String.valueOf(enemyStats[actor][0]), textX + 130, textY + 1, 16 | 8);
            textY += 18;
        }
        // 按键处理，切换装备/物品、选择、确认
        switch (keyCode) {
            // Back goes to the hero overview while walking, or to the battle command ring (phase2
            // 1) in battle, and clears the page state.
            case -7:
                if (phase == 2) {
                    statusPage = 1;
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
                        // message starts as the hero's name; the popup shows only when more text
                        // was appended, which the length test above 2 detects.
                        String message = characterNames[activeSlot];
                        actor = unitStats[activeSlot][20 + cursorColumn];
                        // The candidate comes from ids 12 to 34 only, so choosing the unequip
                        // entry, or having no entry, gives 45.
                        activeUnit = findNthTileInRange(armorLevel + actionFlag, 12, 34);
                        if (activeUnit < 0) {
                            activeUnit = 45;
                        }
                        // Per-hero limits: hero 0 cannot take 13 to 18, hero 1 cannot take 16 to
                        // 18, hero 2 cannot take 13 to 15, and heroes 1 and 2 cannot take 28 or
                        // above. A refused item sets both ids to -1, so nothing changes.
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
                        // Removal comes first: the old item's bonus is subtracted and the item
                        // returns to the inventory.
                        if (actor >= 12) {
                            this.applyEquipBonus((byte)activeSlot, (byte)unitStats[activeSlot][20 + cursorColumn], (byte)-1);
                            enemyStats[unitStats[activeSlot][20 + cursorColumn]][0]++;
                            message = message + "卸下" + itemNames[unitStats[activeSlot][20 + cursorColumn]][0] + "\n";
                            unitStats[activeSlot][20 + cursorColumn] = 0;
                        }
                        // Then the new item's bonus is added, one is taken from the inventory, and
                        // the slot records it.
                        if (activeUnit >= 12 && activeUnit != 45) {
                            this.applyEquipBonus((byte)activeSlot, (byte)activeUnit, (byte)1);
                            enemyStats[activeUnit][0]--;
                            unitStats[activeSlot][20 + cursorColumn] = (short)activeUnit;
                            message = message + "装备上" + itemNames[activeUnit][0];
                        }
                        if (message.length() > 2) {
                            showMessage(message, -1);
                        }
                        // Every confirm in mode 1 returns to mode 0 at the first slot.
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
                        // In the list, the highlight moves to the second row first and then the
                        // window scrolls, as long as a next entry exists.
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
        // Adds (sign 1) or removes (sign -1) an item's bonuses on a hero, so equipping and
        // unequipping must pass the same item id.
        if (gateScreen7 != IntegrityTable.checksums[7]) return;
        // Main stat by group: 12 to 18 raise attack, 19 to 23 defence and 24 to 27 agility, each
        // by the item's value.
        if (itemId >= 12 && itemId <= 18) {
            unitStats[slot][6] += enemyStats[itemId][1] * sign;
        }
        if (itemId >= 19 && itemId <= 23) {
            unitStats[slot][7] += enemyStats[itemId][1] * sign;
        }
        if (itemId >= 24 && itemId <= 27) {
            unitStats[slot][8] += enemyStats[itemId][1] * sign;
        }
        // Secondary bonus of value / 2 + 1: item 14 (value 15) adds 8 to magic, item 17 (value 20)
        // adds 11 to agility, and item 25 (value 6) adds 4 to defence.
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
                // Items 28 to 31 add value times level to stats 6 to 9 in order, so item 29 at
                // value 2 and level 1 adds 2 to defence; item 32 adds value times level to max HP.
                // Items 33 and 34 change no stat here, because renderTurn and applyAction read
                // them directly.
                unitStats[slot][6 + itemId - 28] += enemyStats[itemId][1] * enemyStats[46 + itemId - 28][1] * sign;
                break;
            case 32:
                unitStats[slot][4] += enemyStats[itemId][1] * enemyStats[46 + itemId - 28][1] * sign;
        }
        if (skillSlot >= 0) {
            unitStats[slot][skillSlot] += (enemyStats[itemId][1] / 2 + 1) * sign;
        }
    }

    // ================= 物品使用页渲染 =================
    public void drawSkillPage(Graphics g) {
        // Item page: consumables 0 to 11 first, then key items 35 to 39, six rows from
        // itemScrollTop. It is used from the walking menus and, in battle, to pick an item before
        // choosing its target.
        if (gateScreen0 != IntegrityTable.checksums[0]) return;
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
                // Past the owned consumables, the rows continue into the key items: with three
                // consumables owned, row 4 is key item number 4 - 3 = 1, the second one owned.
                actor = itemScrollTop + index - countTilesInRange(0, 11);
                actor = findNthTileInRange(actor, 35, 39);
                if (actor < 0) {
                    break;
                }
            }
            // The selected row's description shows in the lower box.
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
                    statusPage = 1;
                } else {
                    phase2 = 1;
                }
                itemScrollTop = 0;
                cursorRow2 = 0;
                break;
            case -6:
            case 53:
                // Only consumables can be chosen; a key item gives -1, and the method returns
                // before the key is consumed.
                deathCount = (byte)findNthTileInRange(itemScrollTop + cursorRow2, 0, 11);
                if (deathCount < 0) {
                    return;
                }
                // While walking, the item works at once on activeSlot. In battle only the target
                // screen opens; the count drops later in advanceTurn, and the effect comes in
                // renderTurn.
                if (phase == 2) {
                    this.applyItemStat(deathCount, (byte)activeSlot);
                    enemyStats[deathCount][0]--;
                    showMessage(characterNames[activeSlot] + "使用了一个" + itemNames[deathCount][0], -1);
                } else {
                    phase2 = 4;
                    if (enemyStats[deathCount][0] - 1 <= 0) {
                        itemScrollTop = 0;
                        cursorRow2 = 0;
                    }
                }
                // The list restarts at the top once the used item has run out.
                if (enemyStats[deathCount][0] <= 0) {
                    itemScrollTop = 0;
                    cursorRow2 = 0;
                }
                break;
            case -2:
                // Down moves the cursor while it is below 4 and a next consumable exists;
                // otherwise the list scrolls, provided a next entry exists in either range.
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
                // Up moves the cursor first, then scrolls back while an earlier entry exists.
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
        // Applies a consumable to a hero: 0 to 2 add HP and 3 to 5 add MP, both capped at the
        // maximum; 6 to 11 raise unitStats[itemId - 2], i.e. max HP, max MP, attack, defence,
        // agility or magic.
        if (gateScreen0 != IntegrityTable.checksums[0]) return;
        if (itemId >= 0 && itemId <= 2) {
            unitStats[slot][2] += enemyStats[itemId][1];
        }
        if (itemId >= 3 && itemId <= 5) {
            unitStats[slot][3] += enemyStats[itemId][1];
        }
        // The caps run before the permanent raise, so a max-HP item does not also heal.
        if (unitStats[slot][2] > unitStats[slot][4]) {
            unitStats[slot][2] = unitStats[slot][4];
        }
        if (unitStats[slot][3] > unitStats[slot][5]) {
            unitStats[slot][3] = unitStats[slot][5];
        }
        if (itemId >= 6 && itemId <= 11) {
            unitStats[slot][itemId - 2] += enemyStats[itemId][1];
        }
    }


	/**
	 * Battle screen chosen by phase2: 0 slide-in, 1 command ring, 2 item choice, 3 skill choice, 4
	 * target choice, 5 resolving the round, 6 result text, 7 waiting for the result popup, 8
	 * equipment.
	 */
	private void drawScene(Graphics graphics) {
		if (gateValue5 != IntegrityTable.expected[5]) {
			return;
		}
		animTick = (animTick + 1) % 6;
		switch (phase2) {
			case 0:
				// The slide-in starts the scene 128 pixels low and raises it 16 pixels a frame
				// while ignoring keys, then asks advanceTurn for the first hero able to act.
				if (introStep <= 8) {
					keyCode = 8888;
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.translate(0, (8 - introStep) * 16);
					drawMenuScreen(graphics);
					introStep++;
				} else {
					advanceTurn((byte) -1, (byte) -1, (byte) 0);
					phase2 = 1;
				}
				break;
			case 1:
				drawMenuScreen(graphics);
				break;
			case 2:
				drawResultScreen(graphics);
				break;
			case 3:
				drawCharacterScreen(graphics);
				break;
			case 4:
				drawSelectionMenu(graphics);
				break;
			case 5:
				renderTurn(graphics);
				break;
			case 6:
				showBattleResult(graphics);
				break;
			case 7:
				paintBattle(graphics);
				break;
			case 8:
				drawItemPage(graphics);
				drawSoftKeys(graphics, "确定", "返回", 1);
				break;
		}
	}

	/**
	 * Command ring for activeSlot with both sides drawn; confirm runs the command in the ring's
	 * top slot.
	 */
	public void drawMenuScreen(Graphics graphics) {
		if (gateValue5 != IntegrityTable.expected[5]) {
			return;
		}
		drawTileMap2(graphics);
		drawStatusPanel(graphics);
		for (index = 0; index < 3; index++) {
			if (unitStats[index][0] > 0) {
				drawUnit(graphics, menuPositions[index][0], menuPositions[index][1], index, 0, 0,
						index == activeSlot ? 1 : 0);
			}
		}
		for (index = 0; index < 3; index++) {
			if (activeSpawns[index][1] > 0) {
				drawUnit(graphics, menuPositions[index + 3][0], menuPositions[index + 3][1], activeSpawns[index][0], 0,
						0, 0);
			}
		}
		drawCommandMenu(graphics, 69, 150, true);
		switch (keyCode) {
			case 53:
			case -6:
				// 0 attack: target screen with the first living enemy preset (10 + slot). 1 item:
				// item page, with the target preset to the first party hero. 2 skill: skill page.
				// 3 equipment. 4 undo.
				switch (cutsceneStep) {
					case 0:
						phase2 = 4;
						menuPage = 0;
						menuSelection = 10;
						for (index = 0; index < 3; index++) {
							if (activeSpawns[index][1] > 0) {
								menuSelection = (byte) (index + 10);
								break;
							}
						}
						break;
					case 1:
						phase2 = 2;
						menuPage = 1;
						menuSelection = 0;
						for (index = 0; index < 3; index++) {
							if (unitStats[index][0] > 0) {
								menuSelection = (byte) index;
								break;
							}
						}
						break;
					case 2:
						phase2 = 3;
						menuPage = 2;
						menuSelection = 10;
						for (index = 0; index < 3; index++) {
							if (activeSpawns[index][1] > 0) {
								menuSelection = (byte) (index + 10);
								break;
							}
						}
						break;
					case 3:
						phase2 = 8;
						break;
					case 4:
						// Undo moves back to the previous hero who is present with HP left; if
						// that hero had picked an item, the count that advanceTurn took is given
						// back.
						actor = activeSlot;
						switch (activeSlot) {
							case 1:
								if (unitStats[0][0] > 0 && unitStats[0][2] > 0) {
									activeSlot--;
								}
								break;
							case 2:
								if (unitStats[1][0] > 0 && unitStats[1][2] > 0) {
									activeSlot--;
								} else if (unitStats[0][0] > 0 && unitStats[0][2] > 0) {
									activeSlot -= 2;
								}
								break;
						}
						if (actor != activeSlot && partStates[activeSlot][1] >= 0 && partStates[activeSlot][1] < 20) {
							enemyStats[partStates[activeSlot][1]][0]++;
						}
						break;
				}
				break;
			// Left and right rotate the ring, wrapping between 0 and 4.
			case -3:
				cutsceneStep++;
				if (cutsceneStep > 4) {
					cutsceneStep = 0;
				}
				break;
			case -4:
				cutsceneStep--;
				if (cutsceneStep < 0) {
					cutsceneStep = 4;
				}
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Battle item choice: the item page plus soft keys; confirming a consumable moves to target
	 * choice.
	 */
	public void drawResultScreen(Graphics graphics) {
		if (gateScene != IntegrityTable.expected[6]) {
			return;
		}
		drawSkillPage(graphics);
		drawSoftKeys(graphics, "确定", "返回", 1);
	}

	/**
	 * Battle skill choice: the skill panel plus soft keys; confirming an affordable skill moves to
	 * target choice.
	 */
	public void drawCharacterScreen(Graphics graphics) {
		if (gateScene != IntegrityTable.expected[6]) {
			return;
		}
		drawCharacterPanel(graphics);
		drawSoftKeys(graphics, "确定", "返回", 1);
	}

	/**
	 * Target choice: highlights the target of the pending command and records it through
	 * advanceTurn on confirm.
	 */
	public void drawSelectionMenu(Graphics graphics) {
		if (gateValue1 != IntegrityTable.expected[1]) {
			return;
		}
		drawTileMap2(graphics);
		drawStatusPanel(graphics);
		for (index = 0; index < 3; index++) {
			if (unitStats[index][0] > 0) {
				// For items (menuPage 1) the chosen hero gets the blue ring; for attacks and
				// skills the acting hero gets the yellow ring and the chosen enemy the orange one.
				switch (menuPage) {
					case 1:
						drawUnit(graphics, menuPositions[index][0], menuPositions[index][1], index, 0, 0,
								index == menuSelection ? 3 : 0);
						break;
					case 0:
					case 2:
						drawUnit(graphics, menuPositions[index][0], menuPositions[index][1], index, 0, 0,
								index == activeSlot ? 1 : 0);
						break;
				}
			}
		}
		for (index = 0; index < 3; index++) {
			if (activeSpawns[index][0] > 0 && activeSpawns[index][1] > 0) {
				switch (menuPage) {
					case 1:
						drawUnit(graphics, menuPositions[index + 3][0], menuPositions[index + 3][1],
								activeSpawns[index][0], 0, 0, 0);
						break;
					case 0:
					case 2:
						drawUnit(graphics, menuPositions[index + 3][0], menuPositions[index + 3][1],
								activeSpawns[index][0], 0, 0, index == menuSelection - 10 ? 2 : 0);
						break;
				}
			}
		}
		switch (keyCode) {
			case -7:
				phase2 = 1;
				break;
			// Attacks record action -1; items and skills record the id held in deathCount.
			case 53:
			case -6:
				switch (menuPage) {
					case 0:
						actor = -1;
						break;
					case 1:
					case 2:
						actor = deathCount;
						break;
				}
				advanceTurn((byte) activeSlot, (byte) actor, menuSelection);
				break;
			// Up and down move between present targets on the same side, stepping over one missing
			// neighbour, without wrapping.
			case -1:
				switch (menuSelection) {
					case 1:
						if (unitStats[0][0] > 0) {
							menuSelection--;
						}
						break;
					case 2:
						if (unitStats[1][0] > 0) {
							menuSelection--;
						} else if (unitStats[0][0] > 0) {
							menuSelection -= 2;
						}
						break;
					case 11:
						if (activeSpawns[0][1] > 0) {
							menuSelection--;
						}
						break;
					case 12:
						if (activeSpawns[1][1] > 0) {
							menuSelection--;
						} else if (activeSpawns[0][1] > 0) {
							menuSelection -= 2;
						}
						break;
				}
				break;
			case -2:
				switch (menuSelection) {
					case 0:
						if (unitStats[1][0] > 0) {
							menuSelection++;
						} else if (unitStats[2][0] > 0) {
							menuSelection += 2;
						}
						break;
					case 1:
						if (unitStats[2][0] > 0) {
							menuSelection++;
						}
						break;
					case 10:
						if (activeSpawns[1][1] > 0) {
							menuSelection++;
						} else if (activeSpawns[2][1] > 0) {
							menuSelection += 2;
						}
						break;
					case 11:
						if (activeSpawns[2][1] > 0) {
							menuSelection++;
						}
						break;
				}
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Skill panel for activeSlot: lists the learned skills with the selected one's description; in
	 * battle, confirm checks the MP cost and moves to target choice.
	 */
	public void drawCharacterPanel(Graphics graphics) {
		if (gateEffect != IntegrityTable.expected[3]) {
			return;
		}
		setSmallFont(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(240, 229, 209);
		graphics.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
		graphics.drawImage(backImage, screenWidth - 1, screenHeight - 1, 8 | 32);
		graphics.setColor(117, 58, 0);
		graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
		graphics.setColor(156, 113, 68);
		graphics.drawRect(9, 9, screenWidth - 18, 39);
		graphics.drawRect(10, 10, screenWidth - 20, 37);
		graphics.drawRect(9, 50, screenWidth - 80, 60);
		graphics.drawRect(10, 51, screenWidth - 82, 58);
		graphics.drawRect(9, 113, screenWidth - 18, 82);
		graphics.drawRect(10, 114, screenWidth - 20, 80);
		graphics.setClip(11, 11, 30, 30);
		switch (activeSlot) {
			case 0:
				graphics.drawImage(headImage, 11, 11, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString("辛  职业：虫师", 54, 12, 20);
				break;
			case 1:
				graphics.drawImage(headImage, -49, 11, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString("丹  职业：术士", 54, 12, 20);
				break;
			case 2:
				graphics.drawImage(headImage, -19, 11, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString("凤  职业：？？", 54, 12, 20);
				break;
		}
		// Draws the hero's sprite inside a small window at the panel's right.
		graphics.setClip(134, 70, 19, 32);
		drawUnit(graphics, screenWidth - 42, 85, activeSlot, 0, 1, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawString(
				new StringBuffer().append("法力   ").append(String.valueOf(unitStats[activeSlot][3])).append("/")
						.append(String.valueOf(unitStats[activeSlot][5])).toString(),
				54, 30, 20);
		graphics.setColor(0);
		short textY = 54;
		// Only skills whose flag is set in [23 + k] are listed.
		for (index = 0; index < 3; index++) {
			if (unitStats[activeSlot][23 + index] > 0) {
				if (combo == index) {
					drawWrappedText(graphics, partyLabels[activeSlot][(combo << 1) + 1], 17, 120, 0, 4, 9);
					graphics.setColor(255, 0, 10);
				}
				graphics.drawString(partyLabels[activeSlot][index << 1], 19, textY, 20);
				textY += 18;
				graphics.setColor(0);
			}
		}
		switch (keyCode) {
			case -7:
				combo = 0;
				if (phase == 2) {
					statusPage = 1;
					break;
				} else {
					phase2 = 1;
				}
				break;
			case 53:
			case -6:
				// Skill k is recorded as action 23 + k, and its MP cost sits at unitStats[hero][26
				// + k].
				deathCount = (byte) (23 + combo);
				// Outside battle, or on an unlearned skill, confirm returns before the key is
				// consumed; too little MP shows a popup instead.
				if (phase != 2 && unitStats[activeSlot][deathCount] > 0) {
					if (unitStats[activeSlot][3] < unitStats[activeSlot][deathCount + 3]) {
						showMessage("法力不足", -1);
						return;
					} else {
						phase2 = 4;
						combo = 0;
					}
				} else {
					return;
				}
				break;
			case -1:
				if (combo > 0) {
					combo--;
				}
				break;
			case -2:
				// Down moves only onto a learned skill.
				if (combo < 2 && unitStats[activeSlot][23 + combo + 1] > 0) {
					combo++;
				}
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Returns the id of the n-th item (counting from 0) in start..end whose count is above 0, or
	 * -1 when fewer exist or n is negative. Example: counts 1, 0 and 2 at ids 12, 13 and 14 give
	 * 12 for n 0 and 14 for n 1. The lists use it to map row numbers to ids.
	 */
	public int findNthTileInRange(int n, int start, int end) {
		if (gateScene != IntegrityTable.expected[6]) {
			return 0;
		}
		int count = 0;
		if (n < 0) {
			return -1;
		}
		cursor = start;
		while (cursor <= end) {
			if (count == n && enemyStats[cursor][0] > 0) {
				return cursor;
			}
			if (enemyStats[cursor][0] > 0) {
				count++;
			}
			cursor++;
		}
		return -1;
	}

	/**
	 * Number of ids in start..end with a count above 0; the item page uses it to continue row
	 * numbers from the consumables into the key items.
	 */
	public int countTilesInRange(int start, int end) {
		if (gateBattleState != IntegrityTable.expected[4]) {
			return 0;
		}
		int count = 0;
		cursor = start;
		while (cursor <= end) {
			if (enemyStats[cursor][0] > 0) {
				count++;
			}
			cursor++;
		}
		return count;
	}

	/**
	 * A rectangle with 2 by 2 squares marking its four corners.
	 */
	public void drawCornerFrame(Graphics graphics, int left, int top, int width, int height) {
		if (gateValue1 != IntegrityTable.expected[1]) {
			return;
		}
		graphics.drawRect(left, top, width, height);
		graphics.drawRect(left, top, 2, 2);
		graphics.drawRect(left + width - 2, top, 2, 2);
		graphics.drawRect(left, top + height - 2, 2, 2);
		graphics.drawRect(left + width - 2, top + height - 2, 2, 2);
	}

	/**
	 * Encodes how the view reacts to a step in direction facing: 1 down, 2 up, 3 right, 4
	 * left. It returns 3 or 1 when the scroll offset (viewRow or viewCol) should follow the
	 * step, 2 or 0 when it should not, and -1 for an unknown direction.
	 */
	public int getTileStatus() {
		if (gateEffect != IntegrityTable.expected[3]) {
			return 0;
		}
		// Called with the view and cursor before the step is committed, so it decides whether this
		// step scrolls the map or only moves the player sprite.
		switch (facing) {
			case 1:
				if (viewBottom <= mapHeight && (viewRow >= 0 || cursorRow - viewRow >= marginRows + 1)) {
					return 3;
				} else {
					return 2;
				}
			case 2:
				if (viewRow < 0 || cursorRow - viewRow > marginRows + 1) {
					return 2;
				} else {
					return 3;
				}
			case 3:
				if (viewCol < 0 && cursorCol - viewCol < marginCols + 1 || viewRight > mapWidth) {
					return 0;
				} else {
					return 1;
				}
			case 4:
				if (viewCol < 0 || cursorCol - viewCol > marginCols + 1) {
					return 0;
				} else {
					return 1;
				}
			default:
				return -1;
		}
	}

	/**
	 * Draws the base layer, plus the overlays that go under the player, for every cell in the
	 * view; cells outside the map use the filler tile.
	 */
	public void drawTileMap(Graphics graphics) {
		if (gateScreen0 != IntegrityTable.expected[0]) {
			return;
		}
		// When the view does not follow the step, the map is drawn at a fixed -16, and drawMap
		// moves the player by the step offset instead.
		if (getTileStatus() == 0) {
			drawStartX = -16;
		}
		if (getTileStatus() == 2) {
			drawStartY = -16;
		}
		drawX = drawStartX;
		drawY = drawStartY;
		drawRow = firstRow;
		while (drawRow < viewBottom) {
			for (col = firstCol; col < viewRight; col++) {
				graphics.setClip(drawX, drawY, 16, 16);
				if (col >= 0 && drawRow >= 0 && col < mapWidth && drawRow < mapHeight) {
					// Splits a tile index by tilesPerRow: with 8 per row, tile 19 is row 2, column
					// 3, so the sheet is drawn at drawX - 48, drawY - 32 and the 16 by 16 clip
					// shows that tile.
					exp = dialogData[col][drawRow] / tilesPerRow;
					damage = dialogData[col][drawRow] - exp * tilesPerRow;
					if (dialogData[col][drawRow] >= 0) {
						graphics.drawImage(backdropImage, drawX - (damage << 4), drawY - (exp << 4), 20);
					} else {
						graphics.setColor(0);
						graphics.fillRect(drawX, drawY, 16, 16);
					}
					// Overlays on cells flagged 2 are left for drawMap, which draws them after the
					// player.
					if (animData[col][drawRow] >= 0 && blockMap[col][drawRow] != 2) {
						exp = animData[col][drawRow] / tilesPerRow;
						damage = animData[col][drawRow] - exp * tilesPerRow;
						graphics.drawImage(bgImage2, drawX - (damage << 4), drawY - (exp << 4), 20);
					}
					drawX += 16;
				} else {
					// Cells outside the map use the map's filler tile; maps without one (-1) paint
					// them black.
					actor = getDefaultTile();
					if (actor >= 0) {
						exp = actor / tilesPerRow;
						damage = actor - exp * tilesPerRow;
						graphics.drawImage(backdropImage, drawX - (damage << 4), drawY - (exp << 4), 20);
						drawX += 16;
					} else {
						graphics.setColor(0);
						graphics.fillRect(drawX, drawY, 16, 16);
						drawX += 16;
					}
				}
			}
			drawX = drawStartX;
			drawY += 16;
			drawRow++;
		}
	}

	/**
	 * Filler tile for cells outside the map: 30 on maps 1, 2 and 4, 76 on map 3, and -1 elsewhere,
	 * which drawTileMap paints black.
	 */
	public byte getDefaultTile() {
		if (gateStatusPanel != IntegrityTable.expected[2]) {
			return 0;
		}
		int slot = -1;
		switch (mapIndex) {
			case 1:
			case 2:
			case 4: {
				slot = 30;
				break;
			}
			case 3: {
				slot = 76;
				break;
			}
		}
		return (byte) slot;
	}

	/**
	 * Moves the player one cell over four frames of 4 pixels each, then commits the cell and runs
	 * step-on events or rolls for an encounter; between steps it reads the direction and action
	 * keys.
	 */
	public void updateMovement() {
		if (gateBattleState != IntegrityTable.expected[4]) {
			return;
		}
		if (walkState == 2) {
			walkFrame++;
			switch (facing) {
				case 1:
					cameraY += 4;
					break;
				case 2:
					cameraY -= 4;
					break;
				case 3:
					cameraX += 4;
					break;
				case 4:
					cameraX -= 4;
					break;
			}
			// After the fourth frame the step is committed; getTileStatus is asked before
			// cursorRow or cursorCol changes.
			if (walkFrame >= 4) {
				walkFrame = 0;
				walkState = 1;
				cameraX = 0;
				switch (facing) {
					case 1:
						if (getTileStatus() == 3) {
							viewRow++;
						}
						cursorRow++;
						cameraY = 0;
						break;
					case 2:
						if (getTileStatus() == 3) {
							viewRow--;
						}
						cursorRow--;
						cameraY = 0;
						break;
					case 3:
						if (getTileStatus() == 1) {
							viewCol++;
						}
						cursorCol++;
						cameraX = 0;
						break;
					case 4:
						if (getTileStatus() == 1) {
							viewCol--;
						}
						cursorCol--;
						cameraX = 0;
						break;
				}
				// Events of kind 1 fire when the player steps onto their cell; a random battle is
				// rolled only when none fires.
				activeEntity = findEventAt(cursorCol, cursorRow, 1);
				if (activeEntity != -1) {
					entities[activeEntity].runStep(this, null);
				} else if (rollChance(encounterChance)) {
					// Between 1 and 3 enemies are drawn, each picked at random from
					// enemyTypes[0..enemyTypeCount-1]. The spawn tables are cleared first, so addSpawn
					// fills the rows from 0.
					activeUnit = Math.abs(random.nextInt()) % 3 + 1;
					resetSpawnTables();
					for (index = 0; index < activeUnit; index++) {
						actor = Math.abs(random.nextInt()) % enemyTypeCount;
						addSpawn(enemyTypes[actor]);
					}
					startBattle();
					return;
				}
			}
		}
		// Input is only read between steps. Facing (facing) changes even when the target tile
		// is blocked. The fire key checks the faced tile for an entity of kind 0.
		if (walkFrame == 0) {
			switch (keyCode) {
				case -1:
					if (isWalkable(cursorCol, cursorRow - 1)) {
						cameraY = 0;
						walkState = 2;
					}
					facing = 2;
					break;
				case -2:
					if (isWalkable(cursorCol, cursorRow + 1)) {
						cameraY = 0;
						walkState = 2;
					}
					facing = 1;
					break;
				case -3:
					if (isWalkable(cursorCol - 1, cursorRow)) {
						cameraX = 0;
						walkState = 2;
					}
					facing = 4;
					break;
				case -4:
					if (isWalkable(cursorCol + 1, cursorRow)) {
						cameraX = 0;
						walkState = 2;
					}
					facing = 3;
					break;
				case 53:
					short checkCol = cursorCol;
					short checkRow = cursorRow;
					switch (facing) {
						case 1:
							checkRow++;
							break;
						case 2:
							checkRow--;
							break;
						case 3:
							checkCol++;
							break;
						case 4:
							checkCol--;
							break;
					}
					activeEntity = findEventAt(checkCol, checkRow, 0);
					if (activeEntity != -1) {
						entities[activeEntity].runStep(this, null);
					}
					keyCode = 8888;
					break;
			}
		}
	}

	/**
	 * Clears the turn order, the recorded hero commands and all three enemy slots before new
	 * enemies are added.
	 */
	public void resetSpawnTables() {
		if (gateValue1 != IntegrityTable.expected[1]) {
			return;
		}
		for (index = 0; index < 6; index++)
			equipmentSlots[index] = 0;
		for (index = 0; index < 3; index++) {
			for (cursor = 0; cursor < 2; cursor++)
				partStates[index][cursor] = 0;
		}
		for (index = 0; index < 3; index++) {
			for (cursor = 0; cursor < 6; cursor++)
				activeSpawns[index][cursor] = 0;
		}
	}

	/**
	 * Puts an enemy type into the first empty slot (type below 3) and copies HP, attack, defence
	 * and agility from damageTable; when all three slots are full, nothing changes. Example: type
	 * 5 gets 5 HP, 5 attack, 2 defence and 4 agility.
	 */
	public void addSpawn(int tileId) {
		if (gateStatusPanel != IntegrityTable.expected[2]) {
			return;
		}
		for (index = 0; index < 3; index++) {
			if (activeSpawns[index][0] < 3) {
				activeSpawns[index][0] = (short) tileId;
				for (cursor = 1; cursor < 5; cursor++)
					activeSpawns[index][cursor] = damageTable[tileId][cursor - 1];
				return;
			}
		}
	}

	/**
	 * Builds the turn order (when start is 0) and sorts positions start to rank - 1 by agility,
	 * highest first.
	 */
	public void sortActors(int start) {
		if (gateEffect != IntegrityTable.expected[3]) {
			return;
		}
		// Heroes present in the party come first, then enemies with HP as codes 10 to 12; rank
		// counts them all.
		if (start == 0) {
			cursor = 0;
			for (index = 0; index < 3; index++) {
				if (unitStats[index][0] > 0) {
					equipmentSlots[cursor++] = (byte) index;
				}
			}
			for (index = 0; index < 3; index++) {
				if (activeSpawns[index][1] > 0) {
					equipmentSlots[cursor++] = (byte) (index + 10);
				}
			}
			rank = (byte) cursor;
		}
		// Both loops run over the whole range and swap when the entry at cursor is slower than the
		// one at index, which ends in descending order: agilities 3, 1, 2 become 3, 2, 1.
		// applyAction passes quality + 1, so only combatants who have not yet acted are reordered.
		for (index = start; index < rank; index++) {
			for (cursor = start; cursor < rank; cursor++) {
				short keyA;
				if (equipmentSlots[index] < 3) {
					keyA = unitStats[equipmentSlots[index]][8];
				} else {
					keyA = activeSpawns[equipmentSlots[index] - 10][4];
				}
				short keyB;
				if (equipmentSlots[cursor] < 3) {
					keyB = unitStats[equipmentSlots[cursor]][8];
				} else {
					keyB = activeSpawns[equipmentSlots[cursor] - 10][4];
				}
				if (keyB < keyA) {
					short tmp = (short) equipmentSlots[index];
					equipmentSlots[index] = equipmentSlots[cursor];
					equipmentSlots[cursor] = (byte) tmp;
				}
			}
		}
	}

	/**
	 * Starts a battle with the current spawns: builds the turn order and enters the battle
	 * slide-in.
	 */
	public void startBattle() {
		if (gateValue5 != IntegrityTable.expected[5]) {
			return;
		}
		sortActors(0);
		activeSlot = 0;
		phase = 3;
		phase2 = 0;
		introStep = 0;
	}


    /**
     * Runs one frame of the round: finds the combatant at quality, skips one who cannot act, draws
     * the scene and advances that combatant's animation. applyAction ends each action and moves
     * quality on.
     */
    public void renderTurn(Graphics param1) {
        if (gateValue2 != IntegrityTable.checksums[2]) {
            return;
        }

        // Past the last combatant the round ends: a win or a loss goes to the result screen;
        // otherwise phase2 0 leads straight to command input, because introStep already exceeds 8.
        if (quality >= rank) {
            keyCode = 8888;
            quality = 0;

            phase2 = 0;
            activeSlot = 0;
            battleResult = checkBattleOutcome();

            if (battleResult == 1 || battleResult == 2) {
                phase2 = 6;
                return;
            }

            // Hero 0 wearing item 33 regains its value times its level (enemyStats[51]) at the end
            // of each round, capped at max HP.
            if (unitStats[0][20] == 33) {
                unitStats[0][2] += (enemyStats[33][1]) * enemyStats[51][1];
                if (unitStats[0][2] > (unitStats[0][4]))
                    unitStats[0][2] = (unitStats[0][4]);
            }
            return;
        }
        actor = equipmentSlots[quality];

        if (actor < 3) {

            // Target slot of the hero's command; it is negative when the target is a hero.
            cursor = partStates[actor][0] - 10;

            // A fallen hero skips their turn, and so does a hero revived this round, who is set
            // back to state 1.
            if (unitStats[actor][2] <= 0 || unitStats[actor][0] == 2) {
                unitStats[actor][0] = 1;
                quality += 1;
                return;
            }

            // 检查当前目标，不行则查找存活目标
            if (battleOver == 0 && cursor >= 0) {
                // If the chosen enemy has died, the first living enemy becomes the target; with
                // none left, the hero's turn is skipped.
                if (activeSpawns[cursor][1] <= 0) {
                    index = 0;
                    cursor = -1;
                    while (index < 3) {
                        if (activeSpawns[index][1] > 0) {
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
            if (battleOver == 0 && activeSpawns[actor - 10][1] <= 0) {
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
        // Units taking part in the action are left out here and drawn by the action code instead.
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
            if (activeSpawns[index][1] > 0) {
                if (index != cursor && actor - 10 != index) {
                    drawUnit(param1, menuPositions[index + 3][0], menuPositions[index + 3][1], activeSpawns[index][0], 0, 0,0);
                }
            }
            ++index;
        }


        setSmallFont(param1);

        // A kill plays animateStrike before anything else.
        if (battleOver == 1) {
            animateStrike(actor, (cursor == -1) ? selectedTarget : cursor, param1);
        } else if (actor < 3) {

            // 普通攻击，单体攻击
            ammo += 1;
            // A plain attack runs four frames: damage is attack minus the enemy's defence, at
            // least 1 (attack 6 against defence 2 deals 4); the enemy recoils on frame 2, the
            // number rises, and the damage is applied on frame 4.
            if (partStates[actor][1] == -1) {
                switch (ammo) {
                    case 1:
                        damageVal = (short) (unitStats[actor][6] - activeSpawns[cursor][3]);
                        if (damageVal <= 0)
                            damageVal = 1;

                        activeSlot = (short) actor;
                        drawUnit(param1, menuPositions[cursor + 3][0], menuPositions[cursor + 3][1], activeSpawns[cursor][0], 0, 0,0);
                        drawUnit(param1, menuPositions[cursor + 3][0] + 30, menuPositions[cursor + 3][1], actor, 1, 0,0);
                        break;
                    case 2:
                        drawUnit(param1, menuPositions[cursor + 3][0] - 7, menuPositions[cursor + 3][1], activeSpawns[cursor][0], 0, 0,0);
                        drawUnit(param1, menuPositions[cursor + 3][0] + 30, menuPositions[cursor + 3][1], actor, 1, 0,0);
                        param1.setColor(16711680);
                        param1.drawString(String.valueOf(damageVal), menuPositions[cursor + 3][0] + 10, menuPositions[cursor + 3][1] - 28, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        drawUnit(param1, menuPositions[cursor + 3][0], menuPositions[cursor + 3][1], activeSpawns[cursor][0], 0, 0,0);
                        drawUnit(param1, menuPositions[actor][0], menuPositions[actor][1], actor, 0, 0,0);
                        param1.setColor(16711680);
                        param1.drawString(damageVal + "", menuPositions[cursor + 3][0] + 10, menuPositions[cursor + 3][1] - 32, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        drawUnit(param1, menuPositions[cursor + 3][0], menuPositions[cursor + 3][1], activeSpawns[cursor][0], 0, 0,0);
                        drawUnit(param1, menuPositions[actor][0], menuPositions[actor][1], actor, 0, 0,0);
                        param1.setColor(16711680);
                        param1.drawString(damageVal + "", menuPositions[cursor + 3][0] + 10, menuPositions[cursor + 3][1] - 36, Graphics.TOP | Graphics.LEFT);
                        applyAction(actor, cursor, -1);
                }
            }

            // 物品
            if (partStates[actor][1] >= 0 && partStates[actor][1] <= 19) {
                // An item on a hero runs seven frames of rings on the target, shows the value from
                // frame 5 and applies it on frame 7.
                drawUnit(param1, menuPositions[actor][0], menuPositions[actor][1], actor, 2, 0,0);

                if (ammo % 2 == 0) {
                    param1.setColor(16777215);
                    param1.fillArc(menuPositions[actor][0] - 8, menuPositions[actor][1] - 20, 8, 8, 0, 360);
                }

                switch (ammo) {
                    case 1:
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

                    if (ammo >= 7) {
                        applyAction(actor, partStates[actor][0], partStates[actor][1]);
                    }
                }
            }

            // 技能
            if (partStates[actor][1] >= 23) {
                if (ammo == 1) {
                    // Skill damage is power times magic / 20, minus half the enemy's defence, at
                    // least 4. Power 25, magic 1 and defence 2 give 1 - 1 = 0, which is raised to
                    // 4.
                    damageVal = (short) (unitStats[actor][partStates[actor][1] + 6] * unitStats[actor][9] / 20);
                    damageVal -= (short) (activeSpawns[cursor][3] >> 1);
                    if (damageVal < 4) {
                        damageVal = 4;
                    }
                }

                drawUnit(param1, menuPositions[actor][0], menuPositions[actor][1], actor, 2, 0,0);
                if (ammo % 2 == 1) {
                    param1.setColor(16777215);
                    param1.fillArc(menuPositions[actor][0] - 8, menuPositions[actor][1] - 20, 8, 8, 0, 360);
                }

                // The skill's number shows from frame 4, the enemy recoils on frame 4, and the
                // damage lands on frame 6.
                index = 4;
                if (ammo == index) {
                    drawUnit(param1, menuPositions[cursor + 3][0] - 7, menuPositions[cursor + 3][1], activeSpawns[cursor][0], 0, 0,0);
                } else {
                    drawUnit(param1, menuPositions[cursor + 3][0], menuPositions[cursor + 3][1], activeSpawns[cursor][0], 0, 0,0);
                }
                if (ammo >= index) {
                    param1.setColor(16711680);
                    param1.drawString(damageVal + "", menuPositions[cursor + 3][0] + 10, menuPositions[cursor + 3][1] - 32 - ((ammo - (index - 1)) << 1), Graphics.TOP | Graphics.LEFT);
                }
                if (ammo <= index) {
                    if ((actor == 0 || actor == 2) && ammo < index) {
                        // Heroes 0 and 2 send the effect from themselves to the enemy in four
                        // steps; each step covers a quarter of the distance and is at least 1
                        // pixel.
                        col = (short) ((menuPositions[actor][0] - 25 - menuPositions[cursor + 3][0]) / index);
                        drawRow = (short) ((menuPositions[actor][1] - menuPositions[cursor + 3][1]) / index);
                        if (col == 0)
                            col += 1;
                        if (drawRow == 0) {
                            drawRow += 1;
                        }
                        drawEffect(param1, partStates[actor][1] - 23 + 1, menuPositions[actor][0] - (ammo) * (col) - 25, menuPositions[actor][1] - (ammo) * (drawRow),1);
                    }

                    // Hero 1's effect is a set of circles drawn at the enemy.
                    if (actor == 1) {
                        drawEffect(param1, ammo, menuPositions[cursor + 3][0] - 4, menuPositions[cursor + 3][1],3);
                    }
                }
                if (ammo >= index + 2) {
                    applyAction(actor, cursor, partStates[actor][1]);
                }
            }
        } else {
            // 敌方行动
            actor += (-10);

            // Enemy turn: frame 1 picks a random hero who is present with HP, frames 2 to 4 show
            // the hit, and frame 4 applies it.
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

                    if (activeUnit == 0) {
                        selectedTarget = -1;
                        ammo = 0;
                        quality += 1;
                        break;
                    }

                    index = 0;
                    // Picks the k-th hero with HP: with heroes 0 and 2 standing and k = 1, the
                    // walk ends with index at 3, so the target is hero 2.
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

                    // Damage is the enemy's attack minus the hero's defence, at least the type's
                    // minimum in damageTable[type][9].
                    damageVal = (short) (activeSpawns[actor][2] - unitStats[selectedTarget][7]);
                    if (damageVal <= damageTable[activeSpawns[actor][0]][9]) {
                        damageVal = damageTable[activeSpawns[actor][0]][9];
                    }
                    activeSlot = (short) selectedTarget;
                    drawUnit(param1, menuPositions[selectedTarget][0], menuPositions[selectedTarget][1], selectedTarget, 0, 0,0);
                    drawUnit(param1, menuPositions[selectedTarget][0] - 30, menuPositions[selectedTarget][1], activeSpawns[actor][0], 1, 0,0);
                    break;
                case 2:
                    drawUnit(param1, menuPositions[selectedTarget][0] + 7, menuPositions[selectedTarget][1], selectedTarget, 0, 0,0);
                    drawUnit(param1, menuPositions[selectedTarget][0] - 30, menuPositions[selectedTarget][1], activeSpawns[actor][0], 1, 0,0);
                    param1.setColor(16711680);
                    param1.drawString(String.valueOf(damageVal), menuPositions[selectedTarget][0] + 7, menuPositions[selectedTarget][1] - 30, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    drawUnit(param1, menuPositions[selectedTarget][0], menuPositions[selectedTarget][1], selectedTarget, 0, 0,0);
                    drawUnit(param1, menuPositions[actor + 3][0], menuPositions[actor + 3][1], activeSpawns[actor][0], 0, 0,0);
                    param1.setColor(16711680);
                    param1.drawString(String.valueOf(damageVal), menuPositions[selectedTarget][0] + 7, menuPositions[selectedTarget][1] - 34, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    drawUnit(param1, menuPositions[selectedTarget][0], menuPositions[selectedTarget][1], selectedTarget, 0, 0,0);
                    drawUnit(param1, menuPositions[actor + 3][0], menuPositions[actor + 3][1], activeSpawns[actor][0], 0, 0,0);
                    param1.setColor(16711680);
                    param1.drawString(String.valueOf(damageVal), menuPositions[selectedTarget][0] + 7, menuPositions[selectedTarget][1] - 38, Graphics.TOP | Graphics.LEFT);
                    applyAction(actor, selectedTarget, -2);
            }
        }
    }

    /**
     * Applies the finished action. param1 is the actor (hero 0 to 2, or an enemy slot), param2 the
     * target (an enemy slot or a hero), and param3 the action: -2 enemy attack, -1 hero attack, 0
     * to 19 item, 23 to 25 skill. It decides whether the kill animation runs, the actor acts again
     * or quality moves on, then resets ammo.
     */
    public void applyAction(int param1, int param2, int param3) {
        if (gateValue7 != IntegrityTable.checksums[7]) {
            return;
        }

        if (param3 >= -1) {

            if (param3 == -1) {
                activeSpawns[param2][1] -= (damageVal);
            }

            // 技能
            if (param3 >= 23) {
                // Hero 0's skills deal damage. Hero 1's lower the enemy's agility (23, which
                // reorders those yet to act), defence (24) or attack (25), never below 0. Hero 2's
                // deal damage and, for 24 and 25, also heal.
                switch (param1) {
                    case 0:
                        activeSpawns[param2][1] -= (damageVal);
                        break;
                    case 1:
                        switch (param3) {
                            case 23:
                                activeSpawns[param2][4] -= (damageVal);
                                if (activeSpawns[param2][4] < 0) {
                                    activeSpawns[param2][4] = 0;
                                }
                                sortActors(quality + 1);
                                break;
                            case 24:
                                activeSpawns[param2][3] -= (damageVal);
                                if (activeSpawns[param2][3] < 0) {
                                    activeSpawns[param2][3] = 0;
                                }
                                break;
                            case 25:
                                activeSpawns[param2][2] -= (damageVal);
                                if (activeSpawns[param2][2] < 0) {
                                    activeSpawns[param2][2] = 0;
                                }
                        }
                        break;
                    case 2:
                        if (param3 > 23) {

                            // The heal is a quarter of the damage, or a quarter of the HP the
                            // enemy had when the damage exceeds it: 20 damage against 12 HP heals
                            // 3.
                            if (activeSpawns[param2][1] - (damageVal) >= 0) {
                                unitStats[param1][2] += (damageVal >> 2);
                            } else {
                                unitStats[param1][2] += (activeSpawns[param2][1] >> 2);
                            }

                            if (unitStats[param1][2] > unitStats[param1][4]) {
                                unitStats[param1][2] = unitStats[param1][4];
                            }
                        }
                        activeSpawns[param2][1] -= (damageVal);

                }

                // The skill's MP cost is paid after the skill takes effect.
                unitStats[param1][3] -= unitStats[param1][param3 + 3];
            }

            // 物品
            if (param3 >= 0 && param3 <= 19) {
                // length records that the target was at 0 HP; if the item brings it above 0, the
                // hero is marked revived (state 2) and skips this round's turn.
                length = 0;
                if (unitStats[param2][2] == 0) {
                    length = 1;
                }

                applyItemStat((byte) param3, (byte) param2);

                if (unitStats[param2][2] > 0 && length == 1) {
                    unitStats[param2][0] = 2;
                }

            }

            // An enemy at 0 HP after a hero's attack or skill starts the kill animation, which
            // moves quality on by itself.
            if ((activeSpawns[param2][1] <= 0) && (param3 < 0 || param3 > 19)) {
                activeSpawns[param2][1] = 0;
                battleOver = 1;
            } else {

                // A plain attack may repeat: foot item 27 gives a 250 per-thousand chance, and
                // item 34 gives its value times its level (20 at level 1), capped at 800. On
                // success quality stays, so the same hero acts again.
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
            // An enemy attack that drops the hero to 0 starts the kill animation; otherwise the
            // enemy may act again at its type's chance in damageTable[type][10].
            unitStats[param2][2] -= (damageVal);
            if (unitStats[param2][2] <= 0) {
                unitStats[param2][2] = 0;
                battleOver = 1;
            } else {
                if (rollChance(damageTable[activeSpawns[param1][0]][10])) {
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
     * Adds param3 progress to the level row of the item in unitStats[param1][param2], an id from
     * 28 to 34. At 20 the level rises by one, progress restarts at 0, and items 28 to 32 add their
     * value once to the matching stat. Returns the level-up text, "" when no level was gained, or
     * null when the gate check fails.
     */
    public String advanceSkill(int param1, int param2, int param3) {
        if(gateValue1 != IntegrityTable.checksums[1]) return null;
        length = unitStats[param1][param2] - 28;
        System.out.println(param1 + ":" + param2 + ":" + length + ":" + enemyStats[46 + length][0] + ":");
        enemyStats[46 + length][0] += param3;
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
     * Kill animation over three frames: draws the actor and, on the first frame, the target, then
     * blood at the target; frame 3 ends the animation and passes the turn on.
     */
    public void animateStrike(int param1, int param2, Graphics param3) {
        if (gateValue5 != IntegrityTable.checksums[5]) {
            return;
        }

        if (param1 < 3) {

            drawUnit(param3, menuPositions[param1][0], menuPositions[param1][1], actor, 0, 0, 0);
            // For a hero actor, the enemy target's slot becomes menuPositions row 3 to 5; for an
            // enemy actor, its own slot becomes row 3 to 5 and the hero target keeps its row.
            param2 += 3;
            if (ammo == 0) {
                drawUnit(param3, menuPositions[param2][0], menuPositions[param2][1], activeSpawns[param2 - 3][0], 0, 0, 0);
            }
        } else {

            param1 += (-10);

            param1 += 3;
            drawUnit(param3, menuPositions[param1][0], menuPositions[param1][1], activeSpawns[param1 - 3][0], 0, 0, 0);
            if (ammo == 0) {
                // Active -1 draws the struck hero in the normal pose rather than the fallen one.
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


    /**
     * Draws frame begin of an effect at (x, y); flag picks the kind: 0 green rings for items, 1
     * stacked blue discs for skills, 2 blood, 3 white circles.
     */
    public void drawEffect(Graphics g, int begin, int x, int y, int flag) {
        if (gateEffect != IntegrityTable.values[3]) {
            return;
        }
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
        if (flag == 1) {
            // Lower levels shift down so the stack ends nearer the target: level 1 by 8 pixels,
            // level 2 by 4.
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
                    g.fillArc((x + 2), ((y - 4) - 8), 24, 3, 0, 360);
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
     * Returns 2 when no party member has HP, else 1 when no enemy has HP, else 0. Defeat is
     * checked first, so when both sides are down it counts as a loss.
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
        // The remainder is -999 to 999, so its absolute value is 0 to 999: 0 never succeeds, 1000
        // or more always does, and 250 succeeds a quarter of the time.
        if (Math.abs(random.nextInt() % 1000) < perMille) {
            return true;
        }
        return false;
    }

    /**
     * Builds the result text once. On a win it adds drops and experience and applies level-ups and
     * item progress; then it moves to phase2 7 and shows the text in the popup.
     */
    public void showBattleResult(Graphics g) {
        if (gateScene != IntegrityTable.values[6]) {
            return;
        }
        String s = "";
        switch (battleResult) {
            case 2:
                s = s + "一切都结束了。";
                break;
            case 1:
                s = s + "战斗获胜！";
                actor = 0;
                // Each enemy gives its experience and at most one drop: the first item at its
                // chance, otherwise the second at its own. Type 3 has 20 per thousand for item 11,
                // else 400 per thousand for item 0.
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

                // Every hero still standing gains the whole total, and at most one level per
                // battle: level 1 needs expTable[0], which is 8.
                for (index = 0; index < 3; index++) {
                    if (unitStats[index][0] > 0 && unitStats[index][2] > 0) {
                        unitStats[index][0] = 1;
                        heroExp[index] += actor;
                        if (unitStats[index][1] < 50 && heroExp[index] >= expTable[unitStats[index][1] - 1]) {
                            unitStats[index][1]++;
                            // A level adds [10] to [15] to max HP, max MP, attack, defence,
                            // agility and magic.
                            for (cursor = 4; cursor < 10; cursor++) {
                                unitStats[index][cursor] += unitStats[index][cursor + 6];
                            }
                            s += characterNames[index] + "等级上升至" + unitStats[index][1] + "级！";
                            // Skills come at levels 5, 14 and 23: level 14 sets flag 23 + 14 / 9 =
                            // 24 and names partyLabels[2].
                            if (unitStats[index][1] % 9 == 5 && unitStats[index][1] < 24) {
                                unitStats[index][23 + unitStats[index][1] / 9] = 1;
                                s += characterNames[index] + "学会"
                                        + partyLabels[index][(unitStats[index][1] / 9) << 1] + "！";
                            }
                        }
                    }
                }
                // Equipable items 28 and up on hero 0 gain progress equal to cursor, which is 3
                // after the drop loop, or 10 if a level-up loop ran.
                for (index = 20; index < 23; index++) {
                    if (unitStats[0][index] >= 28) {
                        s += advanceSkill(0, index, cursor);
                    }
                }
                break;
        }
        phase2 = 7;
        showMessage(s, -1);
    }

    /**
     * Final battle scene shown under the result popup. Once the popup closes, a win returns to the
     * map, and a loss frees the map and goes to the main menu.
     */
    public void paintBattle(Graphics g) {
        if (gateScene != IntegrityTable.values[6]) {
            return;
        }
        drawTileMap2(g);
        drawStatusPanel(g);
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
        if (!messageShown)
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

    /**
     * Records the command of hero battleResult (target attacker, action selectedTarget), then
     * moves activeSlot to the next present hero with HP; -1 starts the search at hero 0. The
     * parameters shadow the fields of the same names. When no hero is left, the round's resolution
     * starts.
     */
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

        // Empty loop body: i stops at the first hero after the recorded one who is present with HP
        // left.
        for (i = battleResult + 1; (i < 3) && (unitStats[i][0] <= 0 || unitStats[i][2] <= 0); i++)
            ;

        activeSlot = (short) i;

        if (activeSlot >= 3) {
            activeSlot = 0;
            phase2 = 5;
            quality = 0;
            ammo = 0;
            this.selectedTarget = -1;
            battleOver = 0;
        }

        // An item choice takes one from the inventory now; undo in drawMenuScreen gives it back.
        if (selectedTarget >= 0 && selectedTarget < 20)
            enemyStats[selectedTarget][0]--;
    }

    /**
     * Header bar with the active hero's portrait, HP and MP.
     */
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

        // The 30x40 clip shows one portrait from headImage. Each slot shifts the image so a
        // different part lands in the window.
        g.setClip(10, 16, 30, 40);
        switch (activeSlot) {
            case 0:
                g.drawImage(headImage, 10, 20, 20);
                break;
            case 1:
                g.drawImage(headImage, -50, 20, 20);
                break;
            case 2:
                g.drawImage(headImage, -20, 20, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("体力      " + String.valueOf(unitStats[activeSlot][2]) + "/" + String.valueOf(unitStats[activeSlot][4]),
                43, 19, 20);
        g.drawString("法力      " + String.valueOf(unitStats[activeSlot][3]) + "/" + String.valueOf(unitStats[activeSlot][5]),
                43, 37, 20);
    }

    /**
     * Battle backdrop: fightImage first, then overlay tiles from the loaded table in 16-pixel
     * cells.
     */
    public void drawTileMap2(Graphics g) {
        if (gateScene != IntegrityTable.values[6]) {
            return;
        }
        drawX = 0;
        drawY = 0;
        g.drawImage(fightImage, 0, 0, 0);
        // tableHeight is used as the row count and tableWidth as the column count, and both arrays
        // are indexed [column][row].
        for (drawRow = 0; drawRow < tableHeight; drawRow++) {
            for (col = 0; col < tableWidth; col++) {
                g.setClip(drawX, drawY, 16, 16);
                exp = tableTiles[col][drawRow] / tilesPerRow;
                damage = tableTiles[col][drawRow] - exp * tilesPerRow;
                // A negative tableOverlay entry leaves that cell showing only the fightImage
                // background.
                if (tableOverlay[col][drawRow] >= 0) {
                    exp = tableOverlay[col][drawRow] / tilesPerRow;
                    damage = tableOverlay[col][drawRow] - exp * tilesPerRow;
                    g.drawImage(bgImage2, drawX - (damage << 4), drawY - (exp << 4), 20);
                }

                drawX += 16;
            }
            drawX = 0;
            drawY += 16;
        }
    }

    /**
     * Draws a battle unit at (x, y): index 0 to 2 is a hero, and higher values are enemy types.
     * animState picks the pose row, target goes to drawUnitBase's fifth argument, and active is
     * the ring colour (1 yellow, 2 orange, 3 blue, 0 none); -1 also draws a fallen hero standing.
     */
    public void drawUnit(Graphics g, int x, int y, int index, int animState, int target, int active) {
        if (gateScreen0 != IntegrityTable.values[0]) {
            return;
        }

        byte w = 0, h = 0;
        if (index < 3) {
            w = heroSizes[animState][0];
            h = heroSizes[animState][1];

            // Hero 2 uses the state 1 size when in state 2.
            if (index == 2 && animState == 2) {
                w = heroSizes[1][0];
                h = heroSizes[1][1];
            }
        } else {
            w = frameTable[index][0];
            h = frameTable[index][1];
        }

        // Enemy types 7, 12 and 13 get their shadow 7 pixels lower.
        if (index != 7 && index != 12 && index != 13)
            drawUnitBase(g, x, y, index, target, active, w);
        else
            drawUnitBase(g, x, y + 7, index, target, active, w);

        if (index < 3) {

            if (unitStats[index][2] <= 0 && active != -1)
                drawSprites(g, heroImage, poseTable[9], null, x, y);
            else
                drawSprites(g, heroImage, poseTable[animState * 3 + index], jumpTable[animState * 3 + index], x, y);
        } else {
            // Enemies in an animState above 0 also get the blood image.
            drawSprites(g, bgImage, hitboxTable[index], attackTable[index], x, y);
            if (animState > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // Anchor 33 is HCENTER | BOTTOM, which centres the blood image over the unit's
                // width.
                g.drawImage(bloodImage, x + (w >> 1), y + 2, 33);
            }

        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws each six-byte piece by clipping to (x + b[2], y + b[3], b[4], b[5]) and drawing the
     * sheet at (x + b[0], y + b[1]). For {1, -22, 1, -1, 30, 8}, the 30 by 8 window shows sheet
     * pixels from (0, 21). The second list is moved down by animTick / 3.
     */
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
                g.setClip(baseX + animationBuffer[spawnCount + 2], baseY + animationBuffer[spawnCount + 3] + animTick / 3,
                        animationBuffer[spawnCount + 4], animationBuffer[spawnCount + 5]);
                g.drawImage(image, baseX + animationBuffer[spawnCount], baseY + animationBuffer[spawnCount + 1] + animTick / 3, 20);
            }
    }

    /**
     * Draws the highlight ring and the shadow under a unit. The parameter named color picks the
     * ring: 1 to 3 draw one width + 10 pixels wide, and 4 returns with no shadow at all.
     */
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
            case 4:
                return;
        }
        if (color > 0) {
            g.fillArc(x - 5, y - 4, width + 10, 13, 0, 360);
        }
        // The shadow colour depends on the map; other map ids leave the colour already set.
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
        // Every unit gets the same 7-pixel-high ellipse of its width.
        if (index < 3) {
            g.fillArc(x, y, width, 7, 0, 360);
        } else if (index <= 10) {
            g.fillArc(x, y, width, 7, 0, 360);
        } else {
            g.fillArc(x, y, width, 7, 0, 360);
        }
    }

    /**
     * Command ring: a two-tone disc with five buttons around it. The labels rotate with
     * cutsceneStep, so the top button, outlined in red, always shows the command that confirm will
     * run.
     */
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
                g.drawString(button[(index + cutsceneStep) % 5], x + xy[index][0] + 2, y + xy[index][1] + 2, 20);
            }
            g.setColor(0xFF0011);
            g.drawRect(x + xy[0][0] - 1, y + xy[0][1] - 1, 21, 21);
        }
    }

    /*
     * Canvas that loads maps and tile tables from resource archives, draws the player and
     * overlay tiles, runs the dialog box and saves or loads progress in a record store. Each public
     * method first compares one of the gate fields with an entry of IntegrityTable.gateValues and does
     * nothing, or returns a neutral value, when they differ.
     */

    public void keyPressed(int key) {
        // Stores the pressed key in keyCode. The number keys 2, 4, 6 and 8 become the directions
        // -1 up, -3 left, -4 right and -2 down, and -5 becomes 53, the 5 key that the screens
        // treat as confirm.
        if (gateEffect != IntegrityTable.gateValues[3]) {
            return;
        }
        switch (key) {
            case 50:
                key = -1;
                break;
            case 52:
                key = -3;
                break;
            case 54:
                key = -4;
                break;
            case 56:
                key = -2;
                break;
        }
        keyCode = key;
        if (key == -5) {
            keyCode = 53;
        }
        if (key == -5) {
            keyCode = 53;
        }
    }

    /**
     * Releasing a direction while walking with no popup open clears the key, so walking stops
     * after the current step; on other screens a key stays until a screen consumes it.
     */
    public void keyReleased(int key) {
        if (gateValue5 != IntegrityTable.gateValues[5]) {
            return;
        }
        switch (key) {
            case 50:
                key = -1;
                break;
            case 52:
                key = -3;
                break;
            case 54:
                key = -4;
                break;
            case 56:
                key = -2;
                break;
        }
        if (phase == 2) {
            if (phase2 == 0) {
                if (!messageShown) {
                    switch (key) {
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            keyCode = 8888;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Returns the index of the last active event at the given tile and kind, or -1
    public byte findEventAt(int tileX, int tileY, int kind) {
        // Later entries win, because the loop does not stop at the first match.
        if (gateEffect != IntegrityTable.gateValues[3]) {
            return 0;
        }
        byte found = -1;
        loopIndex = 0;
        while (loopIndex < entityCount) {
            if (entities[loopIndex] != null && entities[loopIndex].col == tileX && entities[loopIndex].row == tileY
                    && entities[loopIndex].kind == kind && entities[loopIndex].meetsRequirements(this)) {
                found = (byte) loopIndex;
            }
            loopIndex++;
        }
        return found;
    }

    /**
     * True for a cell inside the map whose blockMap value is not 1; cells outside the map are
     * never walkable.
     */
    public boolean isWalkable(int gX, int gY) {
        if (gateScreen7 != IntegrityTable.gateValues[7]) {
            return false;
        }
        if ((gX >= 0) && (gX < mapWidth) && (gY >= 0) && (gY < mapHeight)) {
            if (blockMap[gX][gY] != 1) {
                return true;
            }
        }
        return false;
    }

    public void drawMap(Graphics g) {
        if (gateScene != IntegrityTable.gateValues[6]) {
            return;
        }
        // The player's position is the cursor cell relative to the first visible cell, converted at
        // 16 pixels per cell with fixed offsets. For example, cursorCol minus firstCol equal to 3
        // gives (2 << 4) - 2 = 30. The sub-cell offset cameraX or cameraY is added depending on
        // the tile status.
        roleX = (cursorCol - firstCol - 1 << 4) - 2;
        roleY = (cursorRow - firstRow - 1 << 4) - 14;
        if (getTileStatus() == 0) {
            roleX += cameraX;
        }
        if (getTileStatus() == 2) {
            roleY += cameraY;
        }
        g.setClip(roleX, roleY, 17, 30);
        // The role sheet holds 17-pixel frames, three per facing. The clip shows one 17x30
        // frame, and state 2 steps through offsets 0, 17, 0 and 34.
        sheetOffset = (facing - 1) * 17 * 3;
        switch (walkState) {
            case 1:
                g.drawImage(roleImage, roleX - sheetOffset, roleY, 20);
                break;
            case 2:
                switch (walkFrame) {
                    case 0:
                        g.drawImage(roleImage, roleX - sheetOffset - 0, roleY, 20);
                        break;
                    case 1:
                        g.drawImage(roleImage, roleX - sheetOffset - 17, roleY, 20);
                        break;
                    case 2:
                        g.drawImage(roleImage, roleX - sheetOffset - 0, roleY, 20);
                        break;
                    case 3:
                        g.drawImage(roleImage, roleX - sheetOffset - 34, roleY, 20);
                        break;
                }
                break;
        }
        drawX = drawStartX;
        drawY = drawStartY;
        drawRow = firstRow;
        while (drawRow < viewBottom) {
            col = firstCol;
            while (col < viewRight) {
                if ((col >= 0) && (drawRow >= 0) && (col < mapWidth) && (drawRow < mapHeight)) {
                    g.setClip(drawX, drawY, 16, 16);
                    // Overlay cells flagged 2 are drawn after the player, so they cover it. Here
                    // the sheet is split at 8 tiles per row, so tile 19 is row 2, column 3.
                    if ((animData[col][drawRow] >= 0) && (blockMap[col][drawRow] == 2)) {
                        tileRow = animData[col][drawRow] >> 3;
                        tileCol = animData[col][drawRow] - (tileRow << 3);
                        g.drawImage(bgImage2, drawX - (tileCol << 4), drawY - (tileRow << 4), 20);
                    }
                    drawX += 16;
                } else {
                    drawX += 16;
                }
                col++;
            }
            drawX = drawStartX;
            drawY += 16;
            drawRow++;
        }
    }

    /**
     * Drops the map arrays, the enemy sheet and the events; backdropImage and fightImage stay
     * loaded.
     */
    public void clearMapData() {
        if (gateStatusPanel != IntegrityTable.gateValues[2]) {
            return;
        }
        dialogData = null;
        blockMap = null;
        animData = null;
        drawX = 0;
        drawY = 0;
        bgImage = null;
        entities = null;
        System.gc();
    }

    /**
     * Loads a map in two calls. The first records the id, frees the old map and starts the
     * transition; drawGame's transition then calls again, and that second call reads the file,
     * loads images and the tile table, and places the view.
     */
    public void loadMap(int currentMapNumber) {
        if (gateValue1 != IntegrityTable.gateValues[1]) {
            return;
        }
        if (stepCounter == 0) {
            clearMapData();
            this.mapIndex = currentMapNumber;
            phase = 2;
            phase2 = 3;
            stepCounter = 1;
            return;
        } else {
            // The tile sheet and the battle background load once and are kept for every map.
            if (backdropImage == null) {
                try {
                    backdropImage = loadImageFromArchive("picmap.png", "/b.d");
                    fightImage = Image.createImage("/fightback.png");
                } catch (Exception e) {
                }
                tilesPerRow = backdropImage.getWidth() / 16;
            }
            String mapName = null;
            DataInputStream dataInput = null;
            try {
                // Ids below 10 are zero-padded: map 3 reads map03.dat and map 12 reads map12.dat.
                if (currentMapNumber < 10) {
                    mapName = "map0" + currentMapNumber + ".dat";
                } else {
                    mapName = "map" + currentMapNumber + ".dat";
                }
                InputStream in = MainMidlet.instance.getClass().getResourceAsStream(mapName);
                dataInput = new DataInputStream(in);

                // Read map width
                mapWidth = dataInput.readByte();
                // A byte of -56 means 200 cells.
                if (mapWidth < 0) {
                    mapWidth = (short) (256 + mapWidth);
                }

                // Read map height
                mapHeight = dataInput.readByte();
                if (mapHeight < 0) {
                    mapHeight = (short) (256 + mapHeight);
                }

                // Allocate memory for map arrays
                dialogData = new byte[mapWidth][mapHeight];
                blockMap = new byte[mapWidth][mapHeight];
                animData = new byte[mapWidth][mapHeight];

                // Read map data (run-length encoded: -2 followed by a repeat count, or three layer bytes)
                int ctrl;
                short count = 0;

                for (loopIndex = 0; loopIndex < mapWidth; loopIndex++) {
                    for (innerIndex = 0; innerIndex < mapHeight; innerIndex++) {

                        // A repeat keeps rgbBuffer, so the cell copies the last explicit triple.
                        // After -2 and a count of 5, the current cell and the four after it repeat
                        // that triple, and runs continue across columns.
                        if (count > 0) {// Repeat previous tile
                            count--;
                        } else { // Next tile
                            ctrl = dataInput.readByte();
                            if (ctrl == -2) { // Repeat count follows
                                count = (short) (dataInput.readShort() - 1);
                            } else {
                                rgbBuffer[0] = (byte) ctrl;
                                rgbBuffer[1] = dataInput.readByte();
                                rgbBuffer[2] = dataInput.readByte();
                            }
                        }

                        dialogData[loopIndex][innerIndex] = rgbBuffer[0];
                        blockMap[loopIndex][innerIndex] = rgbBuffer[1];
                        animData[loopIndex][innerIndex] = rgbBuffer[2];
                    }
                }

                enemyTypeCount = dataInput.readByte();

                // The stored byte is scaled by ten, so a stored 3 gives an encounterChance of 30.
                encounterChance = (short) (10 * dataInput.readByte());

                hardCount = 0;
                // Five types are always read, whatever enemyTypeCount says.
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                    enemyTypes[loopIndex] = dataInput.readByte();
                    if (enemyTypes[loopIndex] >= 3) {
                        hardCount++;
                    }
                }

                String message;
                int messageType;

                int slot1 = 0;
                int slot2 = 0;
                int slot3 = 0;

                int teleportX = 0;
                int teleportY = 0;
                int teleportLayer = 0;

                int eventId = 0;

                // Read entities
                entityCount = dataInput.readByte();

                // Each event record holds a kind byte; id, column and row ints; requirement,
                // flag-update, message, action and tile lists, each preceded by a count byte;
                // three slot ints; an optional teleport; and an event id.
                entities = new EventScript[entityCount];

                for (loopIndex = 0; loopIndex < entityCount; loopIndex++) {
                    EventScript event = new EventScript();

                    event.kind = dataInput.readByte();

                    event.id = dataInput.readInt();

                    event.col = dataInput.readInt();

                    event.row = dataInput.readInt();

                    // Read Requirements
                    arrayLength = dataInput.readByte();
                    event.requirements = new short[arrayLength][2];

                    for (innerIndex = 0; innerIndex < arrayLength; innerIndex++) {
                        int flag = dataInput.readInt();
                        int value = dataInput.readInt();
                        event.addRequirement(flag, value);
                    }

                    // Read Flag Updates
                    arrayLength = dataInput.readByte();
                    event.flagUpdates = new short[arrayLength][2];

                    for (innerIndex = 0; innerIndex < arrayLength; innerIndex++) {
                        int flag = dataInput.readInt();
                        int value = dataInput.readInt();
                        event.addFlagUpdate(flag, value);
                    }

                    // Read Messages
                    arrayLength = dataInput.readByte();
                    event.messages = new String[arrayLength];
                    event.messageTypes = new byte[arrayLength];

                    // Each message is an int byte length, that many UTF-8 bytes, then an int type.
                    for (innerIndex = 0; innerIndex < arrayLength; innerIndex++) {
                        textLength = dataInput.readInt();

                        byte messageBuf[] = new byte[textLength];
                        dataInput.readFully(messageBuf, 0, textLength);
                        message = new String(messageBuf, "UTF-8");
                        messageBuf = null;

                        messageType = dataInput.readInt();
                        event.addMessage(message, messageType);
                    }

                    // Read Actions
                    arrayLength = dataInput.readByte();
                    event.actions = new short[arrayLength];
                    event.actionValues = new short[arrayLength];

                    for (innerIndex = 0; innerIndex < arrayLength; innerIndex++) {
                        int actionValue = dataInput.readInt();
                        int actionCode = dataInput.readInt();
                        event.addAction(actionValue, actionCode);
                    }

                    // Read Tiles
                    arrayLength = dataInput.readByte();
                    event.tiles = new byte[arrayLength][5];

                    int mapId, posX, posY, height, type;
                    for (innerIndex = 0; innerIndex < arrayLength; innerIndex++) {
                        mapId = dataInput.readInt();
                        posX = dataInput.readInt();
                        posY = dataInput.readInt();
                        height = dataInput.readInt();
                        type = dataInput.readInt();
                        event.addTile(mapId, posX, posY, height, type);
                    }

                    // Read Slots
                    slot1 = dataInput.readInt();
                    slot2 = dataInput.readInt();
                    slot3 = dataInput.readInt();
                    event.setSlots(slot1, slot2, slot3);

                    // Read Teleport
                    arrayLength = dataInput.readByte();
                    // A teleport target follows only when its marker byte is 1.
                    if (arrayLength == 1) {
                        teleportX = dataInput.readInt();
                        teleportY = dataInput.readInt();
                        teleportLayer = dataInput.readInt();
                        event.setTarget(teleportX, teleportY, teleportLayer);
                    }

                    // Read Event Id
                    eventId = dataInput.readInt();
                    event.setEventId(eventId);

                    // Apply Tiles
                    event.applyTiles(this);

                    // Stored only after applyTiles has run on the fully read event.
                    entities[loopIndex] = event;
                }

                dataInput.close();
                dataInput = null;
                in = null;

            } catch (Exception e) {
            }

            // enemyTypes[0] picks the image index from fixed bands: under 8 gives 0, 8 to 11 gives
            // 1, 12 to 16 gives 2, 17 to 20 gives 3, and anything higher gives 4.
            if (hardCount > 0) {
                if (enemyTypes[0] < 8) {
                    loopIndex = 0;
                } else if (enemyTypes[0] < 12) {
                    loopIndex = 1;
                } else if (enemyTypes[0] < 17) {
                    loopIndex = 2;
                } else if (enemyTypes[0] < 21) {
                    loopIndex = 3;
                } else {
                    loopIndex = 4;
                }
                // For example, band 2 loads 2.png from /e.d.
                bgImage = loadImageFromArchive(loopIndex + ".png", "/e.d");
            }

            // Load tileset data
            // 设置地图图块
            switch (currentMapNumber) {
                // Tile table per map: 2, 8 and 11 use table 1; 3 and 14 use table 2; 4, 5, 12 and
                // 13 use table 3; 6 and 7 use table 4. Other maps keep the table loaded before.
                case 2:
                case 8:
                case 11:
                    loadTileTable(1);
                    break;
                case 3:
                case 14:
                    loadTileTable(2);
                    break;
                case 12:
                case 13:
                    loadTileTable(3);
                    break;
                case 4:
                case 5:
                    loadTileTable(3);
                    break;
                case 6:
                case 7:
                    loadTileTable(4);
                    break;

            }
            // 校准 (必须在加载地图后)
            cameraX = 0;
            cameraY = 0;
            walkState = 1;
            walkFrame = 0;
            keyCode = 8888;
            // The view starts marginCols + 1 columns left of the player: cursorCol 3 gives viewCol
            // -3, which is clamped to -1.
            viewCol = cursorCol - marginCols - 1;
            viewRow = cursorRow - marginRows - 1;
            loopIndex = 0;
            if (viewCol <= -1) {
                viewCol = -1;
                loopIndex = 1;
            }
            if (viewCol + tileCols + 2 > mapWidth - 1) {
                if (loopIndex == 1) {
                    // This is the narrow-map case: with tileCols 12 and mapWidth 8, viewCol
                    // moves left by (14 - 8) / 2 = 3.
                    viewCol -= ((tileCols + 2 - mapWidth) / 2);
                } else {
                    // A view running past the right edge is aligned so it ends at the map's edge:
                    // viewCol = mapWidth - (tileCols + 1).
                    viewCol = mapWidth - (tileCols + 1);
                }
            }
            loopIndex = 0;
            if (viewRow <= -1) {
                viewRow = -1;
                loopIndex = 1;
            }

            if (viewRow + tileRows + 2 >= mapHeight - 1) {
                if (loopIndex == 1) {
                    // Rows follow the same rules as columns, with >= in the edge test.
                    viewRow -= ((tileRows + 2 - mapHeight) / 2);
                } else {
                    viewRow = mapHeight - (tileRows + 1);
                }
            }
            System.gc();
            // Reset so the next loadMap call begins with a transition again.
            stepCounter = 0;

        }
    }

    /**
     * Reads battle table n from /c1.d, an archive of a 4-byte total, an entry count, and per entry
     * a name length, name, data size and data. It stops at "n.cb" and decodes the same run-length
     * triples as the map files, keeping the first and third bytes.
     */
    public void loadTileTable(int n) {
        if (gateScreen0 != IntegrityTable.gateValues[0]) {
            return;
        }
        String tileCollisionName = null;
        DataInputStream dataInput = null;
        tableTiles = null;
        try {
            tileCollisionName = "" + n + ".cb";
            InputStream in = MainMidlet.instance.getClass().getResourceAsStream("/c1.d");
            dataInput = new DataInputStream(in);
            dataInput.skipBytes(4); // skip total Size
            byte count = dataInput.readByte();
            // Entries before the wanted one are skipped by their size.
            for (int i = 0; i < count; i++) {
                System.gc();
                byte imgLength = dataInput.readByte();
                byte[] imgName = new byte[imgLength];
                dataInput.readFully(imgName, 0, imgLength);
                String name = new String(imgName, "ISO8859_1");
                int size = dataInput.readInt();
                if (name.equals(tileCollisionName)) {
                    break;
                } else {
                    dataInput.skipBytes(size);
                }
            }
            tableWidth = dataInput.readByte();
            tableHeight = dataInput.readByte();
            System.gc();
            tableTiles = new byte[tableWidth][tableHeight];
            tableOverlay = new byte[tableWidth][tableHeight];
            short count1 = 0;

            for (loopIndex = 0; loopIndex < tableWidth; loopIndex++) {
                for (innerIndex = 0; innerIndex < tableHeight; innerIndex++) {

                    if (count1 > 0) {	// Repeat previous tile
                        count1--;
                    } else { // Read next tile
                        byte ctrl = dataInput.readByte();
                        if (ctrl == -2) // Repeat count follows
                        {
                            count1 = (short) (dataInput.readShort() - 1);
                        } else {
                            rgbBuffer[0] = ctrl;
                            rgbBuffer[1] = dataInput.readByte();
                            rgbBuffer[2] = dataInput.readByte();
                        }
                    }
                    tableTiles[loopIndex][innerIndex] = rgbBuffer[0];
                    tableOverlay[loopIndex][innerIndex] = rgbBuffer[2];
                }
            }
            dataInput.close();
            dataInput = null;
            in = null;

        } catch (Exception e) {

        }
        System.gc();
    }

    public void showMessage(String message, int mugshot) {
        if (gateScreen0 != IntegrityTable.gateValues[0]) {
            return;
        }
        // Text is appended rather than replaced, so messages shown before the box is drawn are
        // queued in one string. messagePage restarts at the first page.
        dialogText += message;
        dialogIcon = mugshot;
        messageShown = true;
        messagePage = 0;
    }

    public void updateMessage() {
        if (gateScene != IntegrityTable.gateValues[6]) {
            return;
        }
        // Up goes back one page, while down, select or 53 moves forward one. The key is always
        // consumed by setting it to 8888.
        switch (keyCode) {
            case -1:
                if (messagePage > 0) {
                    messagePage--;
                }
                break;
            case -2:
            case -6:
            case 53:
                messagePage++;
                break;
        }
        keyCode = 8888;
    }

    /**
     * Popup box at the bottom of the screen: a portrait on the left and two lines of text of
     * charsPerLine characters each, paged by messagePage.
     */
    public void drawMessageBox(Graphics g) {
        if (gateValue5 != IntegrityTable.gateValues[5]) {
            return;
        }
        int screenRows = 2;

        int boxY = screenHeight - 40 - 2;
        // Background
        int boxHeight = 40;
        int boxWidth = screenWidth - 3 * 2;

        int textX = 40 + 2 + 2;

        g.setClip(0, 0, screenWidth, screenHeight);
        setSmallFont(g);
        g.setColor(0xF0E5D1);
        g.fillRect(0, boxY, boxWidth, boxHeight);
        g.setColor(0x846121);
        g.drawRect(0, boxY, boxWidth, boxHeight);

        g.drawLine(boxWidth - 2, boxY, boxWidth - 2, boxY + 2);
        g.drawLine(boxWidth - 2, boxY + boxHeight - 2, boxWidth - 2, boxY + boxHeight);
        g.drawLine(boxWidth - 2, boxY + 2, boxWidth, boxY + 2);
        g.drawLine(boxWidth - 2, boxY + boxHeight - 2, boxWidth, boxY + boxHeight - 2);
        g.setColor(0);
        g.drawLine(boxWidth - 4, boxY, boxWidth - 4, boxY + 2);
        g.drawLine(boxWidth - 4, boxY + boxHeight - 2, boxWidth - 4, boxY + boxHeight);
        g.drawLine(boxWidth - 4, boxY + 2, boxWidth - 3, boxY + 2);
        g.drawLine(boxWidth - 4, boxY + boxHeight - 2, boxWidth - 3, boxY + boxHeight - 2);
        g.drawLine(boxWidth - 2, boxY + 2, boxWidth - 2, boxY + 4);
        g.drawLine(boxWidth - 2, boxY + boxHeight - 4, boxWidth - 2, boxY + boxHeight - 2);
        g.drawLine(boxWidth - 2, boxY + 4, boxWidth - 1, boxY + 4);
        g.drawLine(boxWidth - 2, boxY + boxHeight - 4, boxWidth - 1, boxY + boxHeight - 4);

        int dw = 30;

        // Portraits 0 to 11 are 30-pixel frames cut from headImage. Any other icon, such as -1,
        // draws backgroundImage instead.
        if (((dialogIcon >= 0 && dialogIcon <= 11))) {
            g.setClip(2 + 1, boxY + 2, dw, 30);
            g.drawImage(headImage, 2 - dw * dialogIcon + 1, boxY + 2, 20);
        } else {
            g.drawImage(backgroundImage, -10, boxY - 40, 20);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int pos = 0,
                n = 0,
                l = 0;

        // Skips the lines of earlier pages. Example: 30 characters without line breaks make lines
        // of 9, so page 1 starts at character 18, and at page 2 the text runs out.
        for (pos = 0; pos < dialogText.length() && (n / screenRows) < messagePage; pos++) {
            l++;
            if ((l >= charsPerLine)
                    || (dialogText.charAt(pos) == '\n')) {// 下移一行
                n++;
                l = 0;
            }
        }
        // A page past the end closes the popup and clears the queue.
        if (pos < dialogText.length()) {
            drawWrappedText(g, dialogText, textX, boxY + 3, pos, screenRows, charsPerLine);
        } else {
            messagePage = 0;
            dialogText = "";
            messageShown = false;
        }
    }

    /**
     * Small system font in the default face and style.
     */
    public void setSmallFont(Graphics g) {
        if (gateScene != IntegrityTable.gateValues[6]) {
            return;
        }
        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
    }

    /**
     * Draws up to screenLines lines from charPos, 18 pixels apart, with anchor 0, which counts as
     * TOP | LEFT. A line ends after charsPerLine characters, at '\n', or at the last character.
     */
    public void drawWrappedText(Graphics g, String str, int x, int y, int charPos, int screenLines, int charsPerLine) {
        if (gateScreen7 != IntegrityTable.gateValues[7]) {
            return;
        }
        String peice = "";
        int line = 0;
        int n = 0;
        for (int i = charPos; ((i < str.length()) && (line < screenLines)); i++) {
            if ((str.charAt(i) != '\n')
                    && (str.charAt(i) != '&')) {
                peice = peice + str.charAt(i);
            }
            n++;
            if (n >= charsPerLine || str.charAt(i) == '\n' || i >= (str.length() - 1)) {// 行结束
                g.drawString(peice, x, y + (line * 18), 0);
                line++;
                n = 0;
                peice = "";
            }
            // '&' is not drawn and restarts the character count
            if (str.charAt(i) == '&') {
                n = 0;
            }
        }
    }

    /**
     * Writes one record: map id, column and row as bytes; per hero, 32 shorts and an int of
     * experience; every item count, plus the level value of rows 46 to 69; and 200 flag bytes, 595
     * bytes in all. Record 1 is added the first time and overwritten afterwards.
     */
    public void saveGame() {
        if (gateScreen7 != IntegrityTable.gateValues[7]) {
            return;
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);

            out.writeByte(mapIndex);
            out.writeByte(cursorCol);
            out.writeByte(cursorRow);

            for (loopIndex = 0; loopIndex < unitStats.length; loopIndex++) {
                for (innerIndex = 0; innerIndex < unitStats[0].length; innerIndex++) {
                    out.writeShort(unitStats[loopIndex][innerIndex]);
                }
                out.writeInt(heroExp[loopIndex]);
            }
            for (loopIndex = 0; loopIndex < enemyStats.length; loopIndex++) {
                out.writeShort(enemyStats[loopIndex][0]);
                if (loopIndex > 45) {
                    out.writeShort(enemyStats[loopIndex][1]);
                }
            }
            for (loopIndex = 0; loopIndex < flagTable.length; loopIndex++) {
                out.writeByte(flagTable[loopIndex]);
            }
            byte[] saveData = bout.toByteArray();
            out.close();
            out = null;
            bout.close();
            bout = null;

            // The store is created if it does not exist.
            store = RecordStore.openRecordStore("sunx_nirvana", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
            store = null;
            saveData = null;
            System.gc();
            showMessage("保存成功", -1);
        } catch (Exception e) {
            // On any failure the store is closed if it is open, and a failure popup is shown.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            showMessage("保存失败", -1);
        }
    }

    /**
     * @return 0 if there is no saved game or it cannot be read, otherwise 1
     */
    public byte loadGame() {
        if (gateStatusPanel != IntegrityTable.gateValues[2]) {
            return 0;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("sunx_nirvana", true);
            if (store.getNumRecords() > 0) {
                byte[] saveData = store.getRecord(1);
                store.closeRecordStore();
                store = null;
                ByteArrayInputStream bin = new ByteArrayInputStream(saveData);
                DataInputStream in = new DataInputStream(bin);

                // Reads the fields in exactly the order saveGame writes them.
                mapIndex = in.readByte();
                cursorCol = in.readByte();
                cursorRow = in.readByte();

                for (loopIndex = 0; loopIndex < unitStats.length; loopIndex++) {
                    for (innerIndex = 0; innerIndex < unitStats[0].length; innerIndex++) {
                        unitStats[loopIndex][innerIndex] = in.readShort();
                    }
                    heroExp[loopIndex] = in.readInt();
                }
                for (loopIndex = 0; loopIndex < enemyStats.length; loopIndex++) {
                    enemyStats[loopIndex][0] = in.readShort();
                    if (loopIndex > 45) {
                        enemyStats[loopIndex][1] = in.readShort();
                    }
                }
                for (loopIndex = 0; loopIndex < flagTable.length; loopIndex++) {
                    flagTable[loopIndex] = in.readByte();
                }
                in.close();
                in = null;
                bin.close();
                bin = null;
                saveData = null;
                System.gc();

                // stepCounter 0 makes loadMap start the transition to the saved map.
                stepCounter = 0;
                loadMap(mapIndex);

                return 1;
            } else {
                // An empty store, as on a first run, shows the no-progress popup and returns 0.
                store.closeRecordStore();
                store = null;
                showMessage("没有进度", -1);
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Finds imgName in the archive (same layout as the one loadTileTable reads) and builds an
     * image from its bytes; returns null if the name is absent or reading fails.
     */
    public Image loadImageFromArchive(String imgName, String archiveName) {
        if (gateStatusPanel != IntegrityTable.gateValues[2]) {
            return null;
        }
        DataInputStream dataInput = null;
        try {
            InputStream in = MainMidlet.instance.getClass().getResourceAsStream(archiveName);
            dataInput = new DataInputStream(in);

            dataInput.skipBytes(4); // skip total Size
            byte count = dataInput.readByte();
            for (int i = 0; i < count; i++) {
                byte imgLenght = dataInput.readByte();
                byte[] name = new byte[imgLenght];
                dataInput.readFully(name, 0, imgLenght);
                String archivedName = new String(name, "ISO8859_1");
                int size = dataInput.readInt();

                if (archivedName.equals(imgName)) {
                    byte[] imgData = new byte[size];

                    dataInput.readFully(imgData, 0, imgData.length);
                    Image img1 = Image.createImage(imgData, 0, imgData.length);
                    imgData = null;
                    dataInput.close();
                    dataInput = null;
                    in = null;
                    return img1;
                } else {
                    dataInput.skipBytes(size);
                }
            }
        } catch (Exception e) {

        }
        return null;
    }
}
