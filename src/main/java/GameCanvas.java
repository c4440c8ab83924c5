import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also serves as its own game-loop Runnable. Almost all state is public fields, so
 * other classes read and write it directly. The static instance field allows a single shared
 * canvas.
 */
public class GameCanvas extends Canvas implements Runnable
{

    public static GameCanvas instance = null;
    public static int screenWidth;
    public static int screenHeight;
    public static int modeCode;
    public static int menuIndex;
    public static int gameState;
    public static int subState;
    public static boolean globalFlag;
    public int index;
    public int cursor;
    public int activeUnit;
    public int actor;
    public int length;
    public Image backdropImage;
    public Image bgImage;
    public Image fontImage;
    public Image arrowImage;
    public Image bgImage2;
    public Image bannerImage;
    public Image frameImage;
    public Image bugImage;
    public Image backgroundImage;
    public Image buttonImage;
    public Image bloodImage;
    public Image backImage;
    public int phase = 0;
    public int lineY = 0;
    public boolean active = false;
    public boolean isSaving = false;
    public int keyCode = 0;
    public String introText = "\u6e38\u620f\u7b80\u4ecb\n\u6e38\u620f\u5267\u60c5\u7d27\u63a5\u524d\u4f5c\uff0c\u5728\u7ecf\u5386\u4e86\u9082\u9005\u4e4b\u7ae0\u540e\uff0c\u80cc\u53db\u4e4b\u7ae0\u628a\u6545\u4e8b\u518d\u5ea6\u63a8\u5411\u9ad8\u6f6e\u3002\u6267\u884c\u4efb\u52a1\u4e2d\u7684\u4e3b\u89d2\u88ab\u51e4\u7684\u5584\u826f\u611f\u52a8\u51b3\u5fc3\u80cc\u53db\u7ec4\u7ec7\u5f00\u59cb\u5bfb\u627e\u81ea\u7531\u7684\u65c5\u7a0b\u3002\n\u89c4\u5219\u4ecb\u7ecd\n\u672c\u4f5c\u4e2d\u52a0\u5165\u4e86\u5177\u6709\u9644\u52a0\u5c5e\u6027\u7684\u88c5\u5907\u548c\u4efb\u52a1\u7269\u54c1\uff0c\u548c\u5404\u5177\u7279\u8272\u7684\u866b\uff0c\u5927\u5927\u589e\u52a0\u4e86\u6e38\u620f\u53ef\u73a9\u6027\n\u64cd\u4f5c\u8bf4\u660e\n\u5de6\u8f6f\u952e \u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e \u6e38\u620f\u83dc\u5355\n\u6570\u5b57\u952e5 \u786e\u5b9a";
    public String aboutText = "\u6e38\u620f\u5173\u4e8e\n\u793a\u4f8b\u6e38\u620f\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd\n010-55550100\n13800000000\n\u5ba2\u670d\u4fe1\u7bb1\nsupport@publisher.example\n\u5404\u5730\u5ba2\u670d\u7535\u8bdd\n95000000\n\u516c\u53f8\u7f51\u5740\nwww.publisher.example";
    public String storyText = "\u5267\u60c5\u56de\u987e\n\u6210\u4e3a\u6b63\u5f0f\u866b\u5e08\u7684\u8f9b\u5728\u6267\u884c\u4efb\u52a1\u4e2d\u9047\u5230\u4e86\u4e39\u548c\u6797\uff0c\u4e00\u884c\u4eba\u6253\u8d25\u4e86\u80cc\u53db\u8005\u7532\u5df3\u540e\uff0c\u906d\u5230\u5176\u4e34\u6b7b\u524d\u7684\u6697\u7b97\uff0c\u6797\u4e3a\u4e86\u6551\u8f9b\uff0c\u727a\u7272\u4e86\u81ea\u5df1\u4e4b\u540e\u8df3\u4e0b\u4e86\u65e0\u5e95\u6d1e\u3002\u65e0\u5948\u7684\u8f9b\u548c\u4e39\u56de\u5230\u4e86\u592a\u548c\u57ce\u3002\n\u672c\u4f5c\u6545\u4e8b\u7531\u6b64\u5f00\u59cb\u3002";
    public int mapIndex;
    public byte direction = 0;
    public byte animFrame = 0;
    public byte[][] mapData;
    public byte[][] collisionMap;
    public short mapWidth = 0;
    public short mapHeight = 0;
    public byte[][] dialogData = (byte[][]) null;
    public byte[][] blockMap = (byte[][]) null;
    public byte[][] animData = (byte[][]) null;
    public byte[] keyStates = new byte[5];
    public byte hardCount;
    public short encounterId = 0;
    public byte layerCount;
    public int tilesPerRow;
    public EventScript[] entities = null;
    public byte activeEntity = -1;
    public byte entityCount = 0;
    /**
     * Indexed by the same id as hitboxTable and attackTable; all three have 25 rows. Ids 0 to 2
     * are empty, so a lookup must treat a zero-length row as "no data". Each filled row holds
     * exactly two values.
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
     * Rows are groups of six bytes, so a row's length is always a multiple of six. The row at 16
     * holds two groups and the row at 24 holds six. Code that walks a row has to step by six, and
     * an empty row means no box at all.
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
     * Same six-byte grouping and the same 25-row id range as hitboxTable. An added group must keep
     * the row length a multiple of six. Every value must fit a signed byte, from -128 to 127.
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
     * Four rows, one per unit counted by arrowCount. Keep the two sizes equal, or indexing by
     * arrow number runs past the end.
     */
    public byte[][] arrowOffsets = {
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
     * Ten rows of six-byte groups. Rows 3 and 6 to 8 carry a second group of six.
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
     * Nine rows, but only the first three hold data. Rows 3 to 8 are empty and must be skipped
     * when read.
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
    public short cursorCol = 0;
    public short cursorRow = 0;
    public byte cameraX = 0;
    public byte cameraY = 0;
    /**
     * arrowCount starts at 4, matching the row count of arrowOffsets.
     */
    public byte arrowState = 1;
    public byte arrowCount = 4;
    public byte arrowFrame = 0;
    /**
     * Fixed at 50 entries, so any level or step used as an index must stay below 50.
     */
    public int[] expTable = new int[50];
    /**
     * 200 single-byte flags. Each value is limited to -128..127 by the byte type.
     */
    public byte[] flagTable = new byte[200];
    /**
     * First dimension 3 matches heroExp, characterNames, characterInfos and partyLabels. All of
     * these arrays must grow together if the party size changes.
     */
    public short[][] unitStats = new short[3][32];
    public int[] heroExp = new int[3];
    public String[] characterNames = new String[3];
    public String[] characterInfos = new String[3];
    public String[][] partyLabels = new String[3][6];
    /**
     * 70 rows of two values each. An id used to index it must be below 70.
     */
    public short[][] enemyStats = new short[70][2];
    /**
     * 46 entries, each with two strings.
     */
    public String[][] itemNames = new String[46][2];
    /**
     * 26 rows of 11 values.
     */
    public short[][] damageTable = new short[26][11];
    public long lastFrameTime;
    public long frameDelay = 0L;
    public boolean dirty = false;
    public int gold;
    public long loadStartTime;
    public byte mainMenuIndex = 0;
    /**
     * Five entries, so mainMenuIndex runs from 0 to 4.
     */
    public String mainMenuItems[] = {
        "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
        "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
    };
    public int menuScroll = 0;
    public byte dialogStage;
    public byte animStep = 0;
    /**
     * Fourteen names, so mapIndex must stay in 0..13 when used to look up a name.
     */
    public String mapNames[] = {
        "\u592a\u548c\u57ce", "\u6797\u95f4\u90531", "\u62d3\u4e1c\u57ce",
        "\u5730\u4e0b\u8ff7\u5bab\u4e00\u5c42", "\u5730\u4e0b\u8ff7\u5bab\u4e8c\u5c42",
        "\u866b\u5e08\u603b\u90e8\u4e00\u5c42", "\u866b\u5e08\u603b\u90e8\u4e8c\u5c42", "\u6797\u95f4\u90532",
        "\u5510\u5c01\u5ddd", "\u51e4\u658b", "\u6797\u95f4\u90533", "\u5c71\u6d1e\u4e00\u5c42",
        "\u5c71\u6d1e\u4e8c\u5c42", "\u5bc6\u5ba4"
    };
    public byte pauseIndex = 0;
    /**
     * Five entries, so pauseIndex runs from 0 to 4.
     */
    public String pauseMenuItems[] = {
        "\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6",
        "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"
    };
    public int colOffset = 0;
    public int lastKey = 0;
    public short col;
    public short drawRow;
    public short drawX = 0;
    public short drawY = 0;
    public int damage;
    public int exp;
    public short hp;
    public short mp;
    public short viewRight;
    public short viewBottom;
    public short drawStartX;
    public short drawStartY;
    public byte equipSlot2 = 0;
    public short activeSlot = 0;
    public short targetIndex = 0;
    public byte cursorColumn = 0;
    public byte shieldLevel = 0;
    public byte mode = 0;
    public byte armorLevel = 0;
    public byte actionFlag = 0;
    /**
     * Three entries. hitPart is a byte index into this array and must stay in 0..2.
     */
    public String bodyPartNames[] = {
        "\u8eab", "\u624b", "\u8db3"
    };
    public int skillSlot;
    public byte hitPart = 0;
    public byte cursorRow2 = 0;
    public byte deathCount = 0;
    public byte combo = 0;
    /**
     * Six slots, the same count as the rows of menuPositions.
     */
    public byte equipmentSlots[] = new byte[6];
    public byte partStates[][] = new byte[3][2];
    public byte rank = 0;
    public byte quality = 0;
    public byte elementType = 0;
    /**
     * Three rows of six shorts.
     */
    public short activeSpawns[][] = new short[3][6];
    /**
     * Six fixed x,y pairs in screen pixels. They are absolute values, not scaled to screenWidth or
     * screenHeight, so they assume one screen size.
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
    public byte battleResult = 0;
    public byte introStep;
    public byte menuSelection = 0;
    public byte menuPage = 0;
    public byte ammo;
    public short damageValue;
    public byte selectedTarget = -1;
    public byte battleOver = 0;
    /**
     * Shared by every user of the class and created once in the static block below.
     */
    public static Random random;
    public int animTick = 0;
    public int spawnCount;
    public byte cutsceneStep = 0;
    public int cameraTargetX;
    public int cameraTargetY;
    public int arrowOffset;
    public Image fightImage;
    public short dialogIndex = 0;
    public byte rgbBuffer[] = new byte[3];
    public String dialogText = "";
    public int dropCount;
    public int dialogIcon;
    public static int frameLimit;
    /**
     * gateValue1 and gateEffect hold the same number but are separate fields. Changing one does
     * not change the other.
     */
    public static int gateScreen0 = 34572;
    public static int gateValue1 = 24262;
    public static int gateStatusPanel = 63676;
    public static int gateEffect = 24262;
    public static int gateBattleState = 47694;
    public static int gateValue5 = 53439;
    public static int gateScene = 38740;
    public static int gateScreen7 = 41121;


    /**
     * Static initialisers run in source order, so this block runs after the static field
     * initialisers above. It sets instance to null again, creates the shared Random, and fixes
     * frameLimit at 9 before any instance exists.
     */
    static 
    {

        instance = null;
        random = new Random();
        frameLimit = 9;

    }
}
