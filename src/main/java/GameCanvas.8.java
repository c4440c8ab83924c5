import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that loads maps and tile tables from resource archives, draws the cursor arrow and
 * overlay tiles, runs the dialog box and saves or loads progress in a record store. Each public
 * method first compares one of the gate fields with an entry of IntegrityTable.gateValues and does
 * nothing, or returns a neutral value, when they differ.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    /** 屏宽*/
    public static int screenWidth;
    /** 屏高*/
    public static int screenHeight;
    /** 屏幕宽度 以16位为单位*/
    public static int modeCode;
    /** 屏幕高度 以16位为单位*/
    public static int menuIndex;

    public static int scrollStep;

    public static int bonusFlag;

    public static boolean running;

    public int loopIndex;

    public int innerIndex;

    public int textLength;

    public Image backdropImage;

    public Image bgImage;

    public Image arrowImage;

    public Image bgImage2;

    public Image bgImage3;

    public Image bgImage6;

    public Image backgroundImage;

    public Image bgImage4;

    public Image bgImage5;

    public int phase = 0;

    public int phase2 = 0;

    public boolean isFlying = false;

    public boolean isSaving = false;

    public int keyCode = 0;

    public byte tableWidth = 0;

    public byte tableHeight = 0;

    public byte[][] tableTiles;

    public byte[][] tableOverlay;

    public byte[][] tilType2 = (byte[][]) null;

    public byte[][] uglyBoy = (byte[][]) null;

    public byte[][] overlayTiles = (byte[][]) null;

    public byte[] keyStates = new byte[5];

    public byte hardCount;

    public byte layerCount;

    public int tilesPerRow;

    public EventScript[] entities = null;

    public byte entityCount = 0;

    public byte[][] arrowOffsets = { { 19, 6 }, { 26, 7 }, { 19, 6 }, { 26, 7 } };

    public short cursorCol = 0;

    public short cursorRow = 0;

    public byte cursorX = 0;

    public byte cursorY = 0;

    public byte arrowState = 1;

    public byte arrowCount = 4;

    public byte arrowFrame = 0;

    public byte[] flagTable = new byte[200];

    public short[][] statList = new short[3][32];

    public int[] engY = new int[3];

    public short[][] enemyList = new short[70][2];

    public int gold;

    public int colOffset = 0;

    public int lastKey = 0;

    public short col;

    public short drawRow;

    public short drawX = 0;

    public short drawY = 0;

    public int tileCol;

    public int tileRow;

    public short firstCol;

    public short firstRow;

    public short colmax;

    public short rowmax;

    public short drawStartX;

    public short drawStartY;

    public byte actionFlag = 0;

    public int mCode;

    public int lCh;

    public int z;

    public Image fightImage;

    public short stepCounter = 0;

    public byte[] rgbBuffer = new byte[3];

    public String dialogText = "";

    public int dropCount;

    public int dialogIcon;

    public static int charsPerLine;

    public static int gateScreen0 = 34572;

    public static int gateValue1 = 24262;

    public static int gateStatusPanel = 63676;

    public static int gateEffect = 24262;

    public static int gateValue5 = 53439;

    public static int gateScene = 38740;

    public static int gateScreen7 = 41121;

    public void keyPressed(int key) {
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
                if (!isSaving) {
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
        if (gateEffect != IntegrityTable.gateValues[3]) {
            return 0;
        }
        byte found = -1;
        loopIndex = 0;
        while (loopIndex < entityCount) {
            if (entities[loopIndex] != null && entities[loopIndex].tileX == tileX && entities[loopIndex].tileY == tileY
                    && entities[loopIndex].kind == kind && entities[loopIndex].isActive(this)) {
                found = (byte) loopIndex;
            }
            loopIndex++;
        }
        return found;
    }

    public boolean isWalkable(int gX, int gY) {
        if (gateScreen7 != IntegrityTable.gateValues[7]) {
            return false;
        }
        // A cell is walkable when it lies inside the map and its walk code is not 1. Anything out
        // of bounds counts as blocked.
        if ((gX >= 0) && (gX < mapWidth) && (gY >= 0) && (gY < mapHeight)) {
            if (uglyBoy[gX][gY] != 1) {
                return true;
            }
        }
        return false;
    }

    public short mapWidth = 0;

    public short mapHeight = 0;

    public void drawMap(Graphics g) {
        if (gateScene != IntegrityTable.gateValues[6]) {
            return;
        }
        // The arrow position is the cursor cell relative to the first visible cell, converted at
        // 16 pixels per cell with fixed offsets. For example, cursorCol minus firstCol equal to 3
        // gives (2 << 4) - 2 = 30. The sub-cell offset cursorX or cursorY is added depending on
        // the tile status.
        mCode = (cursorCol - firstCol - 1 << 4) - 2;
        lCh = (cursorRow - firstRow - 1 << 4) - 14;
        if (getTileStatus() == 0) {
            mCode += cursorX;
        }
        if (getTileStatus() == 2) {
            lCh += cursorY;
        }
        g.setClip(mCode, lCh, 17, 30);
        // The arrow sheet holds 17-pixel frames, three per arrow count. The clip shows one 17x30
        // frame, and state 2 steps through offsets 0, 17, 0 and 34.
        z = (arrowCount - 1) * 17 * 3;
        switch (arrowState) {
            case 1:
                g.drawImage(arrowImage, mCode - z, lCh, 20);
                break;
            case 2:
                switch (arrowFrame) {
                    case 0:
                        g.drawImage(arrowImage, mCode - z - 0, lCh, 20);
                        break;
                    case 1:
                        g.drawImage(arrowImage, mCode - z - 17, lCh, 20);
                        break;
                    case 2:
                        g.drawImage(arrowImage, mCode - z - 0, lCh, 20);
                        break;
                    case 3:
                        g.drawImage(arrowImage, mCode - z - 34, lCh, 20);
                        break;
                }
                break;
        }
        drawX = drawStartX;
        drawY = drawStartY;
        drawRow = firstRow;
        while (drawRow < rowmax) {
            col = firstCol;
            while (col < colmax) {
                // Cells outside the map still advance drawX, so visible columns stay aligned when
                // the view extends past the map edge.
                if ((col >= 0) && (drawRow >= 0) && (col < mapWidth) && (drawRow < mapHeight)) {
                    g.setClip(drawX, drawY, 16, 16);
                    // Only overlay cells with walk code 2 and a non-negative overlay index are
                    // drawn. The index splits into a row (index >> 3) and a column (the low three
                    // bits) on an 8-tile-wide sheet: index 11 is row 1, column 3.
                    if ((overlayTiles[col][drawRow] >= 0) && (uglyBoy[col][drawRow] == 2)) {
                        tileRow = overlayTiles[col][drawRow] >> 3;
                        tileCol = overlayTiles[col][drawRow] - (tileRow << 3);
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

    public void clearMapData() {
        if (gateStatusPanel != IntegrityTable.gateValues[2]) {
            return;
        }
        tilType2 = (byte[][]) null;
        uglyBoy = (byte[][]) null;
        overlayTiles = (byte[][]) null;
        drawX = 0;
        drawY = 0;
        bgImage = null;
        entities = null;
        System.gc();
    }

    public int mapIndex;

    public void loadMap(int currentMapNumber) {
        if (gateValue1 != IntegrityTable.gateValues[1]) {
            return;
        }
        // Loading takes two calls. The first clears the old map, records the number, sets phase 2
        // and sub-phase 3 and returns. The second call, with stepCounter at 1, does the reading
        // and resets stepCounter to 0.
        if (stepCounter == 0) {
            clearMapData();
            this.mapIndex = currentMapNumber;
            phase = 2;
            phase2 = 3;
            stepCounter = 1;
            return;
        } else {
            if (backdropImage == null) {
                try {
                    backdropImage = loadImageFromArchive("picmap.png", "/b.d");
                    fightImage = Image.createImage("/fightback.png");
                } catch (Exception e) {
                }
                // Tiles are 16 pixels wide, so a 256-pixel-wide backdrop gives 16 tiles per row.
                // If either image fails to load, the empty catch leaves backdropImage null and
                // this line throws.
                tilesPerRow = backdropImage.getWidth() / 16;
            }
            String mapName = null;
            DataInputStream dataInput = null;
            try {
                if (currentMapNumber < 10) {
                    mapName = "map0" + currentMapNumber + ".dat";
                } else {
                    mapName = "map" + currentMapNumber + ".dat";
                }
                InputStream in = MainMidlet.instance.getClass().getResourceAsStream(mapName);
                dataInput = new DataInputStream(in);

                // Read map width
                mapWidth = dataInput.readByte();
                if (mapWidth < 0) {
                    mapWidth = (short) (256 + mapWidth);
                }

                // Read map height
                mapHeight = dataInput.readByte();
                if (mapHeight < 0) {
                    mapHeight = (short) (256 + mapHeight);
                }

                // Allocate memory for map arrays
                tilType2 = new byte[mapWidth][mapHeight];
                uglyBoy = new byte[mapWidth][mapHeight];
                overlayTiles = new byte[mapWidth][mapHeight];

                // Read map data (run-length encoded: -2 followed by a repeat count, or three layer bytes)
                int ctrl;
                short count = 0;

                for (loopIndex = 0; loopIndex < mapWidth; loopIndex++) {
                    for (innerIndex = 0; innerIndex < mapHeight; innerIndex++) {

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

                        tilType2[loopIndex][innerIndex] = rgbBuffer[0];
                        uglyBoy[loopIndex][innerIndex] = rgbBuffer[1];
                        overlayTiles[loopIndex][innerIndex] = rgbBuffer[2];
                    }
                }

                layerCount = dataInput.readByte();

                // The stored byte is scaled by ten, so a stored 3 gives an encounterId of 30.
                encounterId = (short) (10 * dataInput.readByte());

                hardCount = 0;
                // Exactly five bytes always follow the encounter byte. hardCount counts the
                // entries of 3 or more, and only a non-zero count loads an image from "/e.d"
                // below.
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                    keyStates[loopIndex] = dataInput.readByte();
                    if (keyStates[loopIndex] >= 3) {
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

                entities = new EventScript[entityCount];

                for (loopIndex = 0; loopIndex < entityCount; loopIndex++) {
                    EventScript event = new EventScript();

                    event.kind = dataInput.readByte();

                    event.id = dataInput.readInt();

                    event.tileX = dataInput.readInt();

                    event.tileY = dataInput.readInt();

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
                    // A single read may return fewer bytes than asked, which leaves the rest of
                    // the buffer zero.
                    for (innerIndex = 0; innerIndex < arrayLength; innerIndex++) {
                        textLength = dataInput.readInt();

                        byte messageBuf[] = new byte[textLength];
                        dataInput.read(messageBuf, 0, textLength);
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

                    entities[loopIndex] = event;
                }

                dataInput.close();
                dataInput = null;
                in = null;

            } catch (Exception e) {
            }

            // keyStates[0] picks the image index from fixed bands: under 8 gives 0, 8 to 11 gives
            // 1, 12 to 16 gives 2, 17 to 20 gives 3, and anything higher gives 4.
            if (hardCount > 0) {
                if (keyStates[0] < 8) {
                    loopIndex = 0;
                } else if (keyStates[0] < 12) {
                    loopIndex = 1;
                } else if (keyStates[0] < 17) {
                    loopIndex = 2;
                } else if (keyStates[0] < 21) {
                    loopIndex = 3;
                } else {
                    loopIndex = 4;
                }
                bgImage = loadImageFromArchive(loopIndex + ".png", "/e.d");
            }

            // Load tileset data
            // 设置地图图块
            switch (currentMapNumber) {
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
            cursorX = 0;
            cursorY = 0;
            arrowState = 1;
            arrowFrame = 0;
            keyCode = 8888;
            colOffset = cursorCol - scrollStep - 1;
            lastKey = cursorRow - bonusFlag - 1;
            loopIndex = 0;
            if (colOffset <= -1) {
                colOffset = -1;
                loopIndex = 1;
            }
            if (colOffset + modeCode + 2 > mapWidth - 1) {
                if (loopIndex == 1) {
                    // This is the narrow-map case: with modeCode 12 and mapWidth 8, colOffset
                    // moves left by (14 - 8) / 2 = 3.
                    colOffset -= ((modeCode + 2 - mapWidth) / 2);
                } else {
                    colOffset = mapWidth - (modeCode + 1);
                }
            }
            loopIndex = 0;
            if (lastKey <= -1) {
                lastKey = -1;
                loopIndex = 1;
            }

            // The vertical test uses >= where the horizontal one uses >, so rows reach the clamp
            // one cell sooner than columns.
            if (lastKey + menuIndex + 2 >= mapHeight - 1) {
                if (loopIndex == 1) {
                    lastKey -= ((menuIndex + 2 - mapHeight) / 2);
                } else {
                    lastKey = mapHeight - (menuIndex + 1);
                }
            }
            System.gc();
            stepCounter = 0;

        }
    }

    public short encounterId = 0;

    public int arrayLength;

    public void loadTileTable(int n) {
        if (gateScreen0 != IntegrityTable.gateValues[0]) {
            return;
        }
        String tileCollisionName = null;
        DataInputStream dataInput = null;
        // tableTiles is nulled first, so a missing entry or a read error leaves it null instead of
        // holding the previous table.
        tableTiles = (byte[][]) null;
        try {
            tileCollisionName = "" + n + ".cb";
            InputStream in = MainMidlet.instance.getClass().getResourceAsStream("/c1.d");
            dataInput = new DataInputStream(in);
            dataInput.skipBytes(4); // skip total Size
            byte count = dataInput.readByte();
            // The archive is a 4-byte total size, a one-byte entry count, then for each entry a
            // length-prefixed ISO-8859-1 name, an int size and the data. If no name matches,
            // reading carries on from wherever the loop stopped.
            for (int i = 0; i < count; i++) {
                System.gc();
                byte imgLength = dataInput.readByte();
                byte[] imgName = new byte[imgLength];
                dataInput.read(imgName, 0, imgLength);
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
        // queued in one string. dropCount restarts at the first page.
        dialogText += message;
        dialogIcon = mugshot;
        isSaving = true;
        dropCount = 0;
    }

    public void updateMessage() {
        if (gateScene != IntegrityTable.gateValues[6]) {
            return;
        }
        // Up goes back one line, while down, select or 53 moves forward one. The key is always
        // consumed by setting it to 8888.
        switch (keyCode) {
            case -1:
                if (dropCount > 0) {
                    dropCount--;
                }
                break;
            case -2:
            case -6:
            case 53:
                dropCount++;
                break;
        }
        keyCode = 8888;
    }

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

        // Portraits 0 to 11 are 30-pixel frames cut from bgImage6. Any other icon, such as -1,
        // draws backgroundImage instead.
        if (((dialogIcon >= 0 && dialogIcon <= 11))) {
            g.setClip(2 + 1, boxY + 2, dw, 30);
            g.drawImage(bgImage6, 2 - dw * dialogIcon + 1, boxY + 2, 20);
        } else {
            g.drawImage(backgroundImage, -10, boxY - 40, 20);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int pos = 0,
                n = 0,
                l = 0;

        for (pos = 0; pos < dialogText.length() && (n / screenRows) < dropCount; pos++) {
            l++;
            if ((l >= charsPerLine)
                    || (dialogText.charAt(pos) == '\n')) {// 下移一行
                n++;
                l = 0;
            }
        }
        if (pos < dialogText.length()) {
            drawWrappedText(g, dialogText, textX, boxY + 3, pos, screenRows, charsPerLine);
        } else {
            dropCount = 0;
            dialogText = "";
            isSaving = false;
        }
    }

    public void setSmallFont(Graphics g) {
        if (gateScene != IntegrityTable.gateValues[6]) {
            return;
        }
        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
    }

    public void drawWrappedText(Graphics g, String str, int x, int y, int charPos, int screenLines, int charsPerLine) {
        if (gateScreen7 != IntegrityTable.gateValues[7]) {
            return;
        }
        String peice = "";
        int line = 0;
        int n = 0;
        // Lines are 18 pixels apart. A line is flushed at the width limit, at a newline or at the
        // last character, so a short final line is still drawn.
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

    public void saveGame() {
        if (gateScreen7 != IntegrityTable.gateValues[7]) {
            return;
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);

            // The save layout is the map number and cursor as single bytes (values above 127 read
            // back negative), then 3 rows of 32 shorts each followed by an int, then 70 enemy
            // shorts, then 200 flag bytes. The second enemy column is stored only for indices 46
            // to 69. loadGame must read the fields in exactly the same order.
            out.writeByte(mapIndex);
            out.writeByte(cursorCol);
            out.writeByte(cursorRow);

            for (loopIndex = 0; loopIndex < statList.length; loopIndex++) {
                for (innerIndex = 0; innerIndex < statList[0].length; innerIndex++) {
                    out.writeShort(statList[loopIndex][innerIndex]);
                }
                out.writeInt(engY[loopIndex]);
            }
            for (loopIndex = 0; loopIndex < enemyList.length; loopIndex++) {
                out.writeShort(enemyList[loopIndex][0]);
                if (loopIndex > 45) {
                    out.writeShort(enemyList[loopIndex][1]);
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

            // The store name is shared with loadGame, and both must match for a save to be found.
            RecordStore store = RecordStore.openRecordStore("sunx_nirvana", true);
            // The game uses a single record: the first save adds it and later saves overwrite
            // record 1.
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
        }
    }

    /**
     * @return 0 if there is no saved game, otherwise 1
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

                mapIndex = in.readByte();
                cursorCol = in.readByte();
                cursorRow = in.readByte();

                for (loopIndex = 0; loopIndex < statList.length; loopIndex++) {
                    for (innerIndex = 0; innerIndex < statList[0].length; innerIndex++) {
                        statList[loopIndex][innerIndex] = in.readShort();
                    }
                    engY[loopIndex] = in.readInt();
                }
                for (loopIndex = 0; loopIndex < enemyList.length; loopIndex++) {
                    enemyList[loopIndex][0] = in.readShort();
                    if (loopIndex > 45) {
                        enemyList[loopIndex][1] = in.readShort();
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

                // Resetting stepCounter makes loadMap start its two-call sequence from the
                // clearing step.
                stepCounter = 0;
                loadMap(mapIndex);

                return 1;
            } else {
                store.closeRecordStore();
                store = null;
                showMessage("没有进度", -1);
                return 0;
            }
        } catch (Exception e) {
            return 1;
        }
    }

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
            // This walks the same archive layout as loadTileTable. It returns null when the name
            // is absent, the read fails or the gate check fails.
            for (int i = 0; i < count; i++) {
                byte imgLenght = dataInput.readByte();
                byte[] name = new byte[imgLenght];
                dataInput.read(name, 0, imgLenght);
                String archivedName = new String(name, "ISO8859_1");
                int size = dataInput.readInt();

                if (archivedName.equals(imgName)) {
                    byte[] imgData = new byte[size];

                    dataInput.read(imgData, 0, imgData.length);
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
