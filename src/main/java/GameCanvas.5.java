import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public Image backdropImage;
	public Image bgImage2;
	public static int screenWidth, screenHeight;
	public Image frameImage;
	public int phase = 0;
	public int phase2 = 0;
	public int keyCode = 0;
	public int mapIndex;
	public short mapWidth = 0;
	public short mapHeight = 0;
	public byte[][] dialogData = (byte[][]) null;
	public byte[][] blockMap = (byte[][]) null;
	public byte[][] animData = (byte[][]) null;
	public byte[] keyStates = new byte[5];
	public short encounterId = 0;
	public byte layerCount;
	public int tilesPerRow;
	public EventScript[] entities = null;
	public byte activeEntity = -1;
	public byte[][] arrowOffsets = {
			{ 19, 6 },
			{ 26, 7 },
			{ 19, 6 },
			{ 26, 7 }
	};
	public short cursorCol = 0;
	public short cursorRow = 0;
	public byte cameraX = 0;
	public byte cameraY = 0;
	public byte arrowState = 1;
	public byte arrowCount = 4;
	public byte arrowFrame = 0;
	public short[][] unitStats = new short[3][32];
	public String[][] partyLabels = new String[3][6];
	public short[][] enemyStats = new short[70][2];
	public short[][] damageTable = new short[26][11];
	public int gold;
	public byte dialogStage;
	public byte animStep = 0;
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
	public short activeSlot = 0;
	public byte deathCount = 0;
	public byte combo = 0;
	public Image bugImage;
	public byte[] equipmentSlots = new byte[6];
	public byte[][] partStates = new byte[3][2];
	public byte rank = 0;
	public short[][] activeSpawns = new short[3][6];
	public Image backgroundImage;
	public Image buttonImage;
	public short[][] menuPositions = {
			{ 121, 93 },
			{ 141, 129 },
			{ 130, 170 },
			{ 15, 91 },
			{ 30, 127 },
			{ 16, 165 }
	};
	public byte introStep;
	public byte menuSelection = 0;
	public byte menuPage = 0;
	public Image bloodImage;
	public Image backImage;
	public static int modeCode;
	public static Random random;
	public static int scrollStep;
	public static boolean paused;
	public static int bonusFlag;
	public int animTick = 0;
	public byte cutsceneStep = 0;
	public static GameCanvas instance;
	public int index;
	public int cursor;
	public int activeUnit;
	public int actor;

	// Integrity check values; a guarded method does nothing when its value differs from the table
	public static int gateScreen0 = 34572;
	public static int gateValue1 = 24262;
	public static int gateStatusPanel = 63676;
	public static int gateEffect = 24262;
	public static int gateBattleState = 47694;
	public static int gateValue5 = 53439;
	public static int gateScene = 38740;

	/**
	 * Draws the battle-side scene for the current phase2 and advances animTick through 0..5 on
	 * every call. Case 0 slides the menu screen in from below over nine frames; at introStep 0 it
	 * is offset 128 pixels, and at 8 it is offset 0.
	 */
	private void drawScene(Graphics graphics) {
		if (gateValue5 != IntegrityTable.expected[5]) {
			return;
		}
		animTick = (animTick + 1) % 6;
		switch (phase2) {
			case 0:
				if (introStep <= 8) {
					keyCode = 8888;
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.translate(0, (8 - introStep) * 16);
					drawMenuScreen(graphics);
					introStep++;
				} else {
					// Runs once after the slide-in finishes, with no actor, no target and
					// selection 0, and then hands control to the menu state.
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
	 * Draws the map, the status panel, the party units in slots 0..2 and the spawned units in
	 * slots 3..5 of menuPositions, then handles one key. keyCode is reset to 8888 at the end, so
	 * each press is handled only once.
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
				// cutsceneStep is the highlighted command, 0..4. Commands 0 and 2 preselect the
				// first live spawn as 10 plus its row, falling back to 10. Command 1 preselects
				// the first living party member, falling back to 0.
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
					// Moves activeSlot back to the nearest earlier party member with both stat 0
					// and stat 2 positive. Slot 0 never moves.
					case 4:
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
						// Runs only when the slot really moved. A negative partStates entry means
						// there is no enemyStats row to bump.
						if (actor != activeSlot && partStates[activeSlot][1] >= 0 && activeSlot < 20) {
							enemyStats[partStates[activeSlot][1]][0]++;
						}
						break;
				}
				break;
			case -3:
				// The left and right keys cycle the command wrap-around: 4 goes to 0 and 0 goes to
				// 4.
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

	public void drawResultScreen(Graphics graphics) {
		if (gateScene != IntegrityTable.expected[6]) {
			return;
		}
		drawSkillPage(graphics);
		drawSoftKeys(graphics, "确定", "返回", 1);
	}

	public void drawCharacterScreen(Graphics graphics) {
		if (gateScene != IntegrityTable.expected[6]) {
			return;
		}
		drawCharacterPanel(graphics);
		drawSoftKeys(graphics, "确定", "返回", 1);
	}

	/**
	 * Target selection. Party units are numbered 0..2 and spawns 10..12 in menuSelection, so
	 * menuSelection - 10 gives the spawn row. On page 1 the highlight marks the selected party
	 * member. On pages 0 and 2 it marks the acting slot and the selected spawn.
	 */
	public void drawSelectionMenu(Graphics graphics) {
		if (gateValue1 != IntegrityTable.expected[1]) {
			return;
		}
		drawTileMap2(graphics);
		drawStatusPanel(graphics);
		for (index = 0; index < 3; index++) {
			if (unitStats[index][0] > 0) {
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
			case 53:
			case -6:
				switch (menuPage) {
					case 0:
						actor = -1;
						break;
					case 1:
					case 2:
						// On pages 1 and 2, deathCount holds the skill column chosen in
						// drawCharacterPanel (23..25) and is passed as the action. On page 0 the
						// action is -1.
						actor = deathCount;
						break;
				}
				advanceTurn((byte) activeSlot, (byte) actor, menuSelection);
				break;
			case -1:
				// The up key skips empty party slots or spawn rows. For example, from 2 with slot
				// 1 empty and slot 0 alive, it moves to 0. Movement never crosses between the
				// party range and the spawn range.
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
	 * Skill panel for the unit in activeSlot. Columns 23..25 of unitStats mark skills that are
	 * known. Each skill's mana cost sits three columns later (26..28), and its name and
	 * description are at partyLabels[slot][2i] and [2i+1].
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
		// The portrait is clipped to a 30x30 box. Each slot draws the shared sheet at a different
		// x offset, so a different part of the sheet shows through the clip.
		graphics.setClip(11, 11, 30, 30);
		switch (activeSlot) {
			case 0:
				graphics.drawImage(bugImage, 11, 11, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString("辛  职业：虫师", 54, 12, 20);
				break;
			case 1:
				graphics.drawImage(bugImage, -49, 11, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString("丹  职业：术士", 54, 12, 20);
				break;
			case 2:
				graphics.drawImage(bugImage, -19, 11, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString("凤  职业：？？", 54, 12, 20);
				break;
		}
		graphics.setClip(134, 70, 19, 32);
		drawUnit(graphics, screenWidth - 42, 85, activeSlot, 0, 1, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawString(
				new StringBuffer().append("法力   ").append(String.valueOf(unitStats[activeSlot][3])).append("/")
						.append(String.valueOf(unitStats[activeSlot][5])).toString(),
				54, 30, 20);
		graphics.setColor(0);
		short textY = 54;
		for (index = 0; index < 3; index++) {
			if (unitStats[activeSlot][23 + index] > 0) {
				// The description of the highlighted skill is drawn first, and then its name is
				// drawn in red. The colour goes back to black after each row.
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
					dialogStage = 1;
					break;
				} else {
					phase2 = 1;
				}
				break;
			case 53:
			case -6:
				deathCount = (byte) (23 + combo);
				// A skill is only chosen outside phase 2, and only when it is known. If current
				// mana (column 3) is below the cost, a message is shown and the method returns
				// before keyCode is reset.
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
				// The down key only advances onto a known skill, and combo stays within 0..2.
				if (combo < 2 && unitStats[activeSlot][23 + combo + 1] > 0) {
					combo++;
				}
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Returns the enemyStats row index of the nth row, counting from 0, whose count is positive,
	 * scanning start..end inclusive. It returns -1 when there is no such row or n is negative, and
	 * 0 when the gate fails. The shared field cursor is overwritten.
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
	 * Counts the rows from start to end inclusive whose enemyStats count is positive. This also
	 * overwrites cursor.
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
	 * Encodes how the view reacts to a step in direction arrowCount: 1 down, 2 up, 3 right, 4
	 * left. It returns 3 or 1 when the scroll offset (lastKey or colOffset) should follow the
	 * step, 2 or 0 when it should not, and -1 for an unknown direction.
	 */
	public int getTileStatus() {
		if (gateEffect != IntegrityTable.expected[3]) {
			return 0;
		}
		switch (arrowCount) {
			case 1:
				if (viewBottom <= mapHeight && (lastKey >= 0 || cursorRow - lastKey >= bonusFlag + 1)) {
					return 3;
				} else {
					return 2;
				}
			case 2:
				if (lastKey < 0 || cursorRow - lastKey > bonusFlag + 1) {
					return 2;
				} else {
					return 3;
				}
			case 3:
				if (colOffset < 0 && cursorCol - colOffset < scrollStep + 1 || viewRight > mapWidth) {
					return 0;
				} else {
					return 1;
				}
			case 4:
				if (colOffset < 0 || cursorCol - colOffset > scrollStep + 1) {
					return 0;
				} else {
					return 1;
				}
			default:
				return -1;
		}
	}

	public void drawTileMap(Graphics graphics) {
		if (gateScreen0 != IntegrityTable.expected[0]) {
			return;
		}
		// When the view does not scroll on an axis, drawing starts one tile off-screen at -16.
		if (getTileStatus() == 0) {
			drawStartX = -16;
		}
		if (getTileStatus() == 2) {
			drawStartY = -16;
		}
		drawX = drawStartX;
		drawY = drawStartY;
		drawRow = mp;
		while (drawRow < viewBottom) {
			for (col = hp; col < viewRight; col++) {
				graphics.setClip(drawX, drawY, 16, 16);
				if (col >= 0 && drawRow >= 0 && col < mapWidth && drawRow < mapHeight) {
					// Tile ids index a sheet tilesPerRow tiles wide and made of 16-pixel tiles.
					// For example, with tilesPerRow 8, id 19 is row 2, column 3, so the sheet is
					// drawn shifted by (-48, -32). Negative ids are filled black.
					exp = dialogData[col][drawRow] / tilesPerRow;
					damage = dialogData[col][drawRow] - exp * tilesPerRow;
					if (dialogData[col][drawRow] >= 0) {
						graphics.drawImage(backdropImage, drawX - (damage << 4), drawY - (exp << 4), 20);
					} else {
						graphics.setColor(0);
						graphics.fillRect(drawX, drawY, 16, 16);
					}
					// The overlay layer is skipped where blockMap is 2.
					if (animData[col][drawRow] >= 0 && blockMap[col][drawRow] != 2) {
						exp = animData[col][drawRow] / tilesPerRow;
						damage = animData[col][drawRow] - exp * tilesPerRow;
						graphics.drawImage(bgImage2, drawX - (damage << 4), drawY - (exp << 4), 20);
					}
					drawX += 16;
				} else {
					// Cells outside the map use the filler tile. Because getDefaultTile returns -1
					// in that case, they are painted black.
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

	public byte getDefaultTile() {
		if (gateStatusPanel != IntegrityTable.expected[2]) {
			return 0;
		}
		int slot = -1;
		switch (mapIndex) {
			case 1:
			case 2:
			case 4: {
				int value = 30;
				break;
			}
			case 3: {
				int value = 76;
				break;
			}
		}
		return (byte) slot;
	}

	/**
	 * Walking moves four frames of 4 pixels per tile. After the fourth frame the grid position and
	 * any scroll offset are committed, then a step-on entity (kind 1) runs if one is present;
	 * otherwise an encounter may start.
	 */
	public void updateMovement() {
		if (gateBattleState != IntegrityTable.expected[4]) {
			return;
		}
		if (arrowState == 2) {
			arrowFrame++;
			switch (arrowCount) {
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
			if (arrowFrame >= 4) {
				arrowFrame = 0;
				arrowState = 1;
				cameraX = 0;
				switch (arrowCount) {
					case 1:
						if (getTileStatus() == 3) {
							lastKey++;
						}
						cursorRow++;
						cameraY = 0;
						break;
					case 2:
						if (getTileStatus() == 3) {
							lastKey--;
						}
						cursorRow--;
						cameraY = 0;
						break;
					case 3:
						if (getTileStatus() == 1) {
							colOffset++;
						}
						cursorCol++;
						cameraX = 0;
						break;
					case 4:
						if (getTileStatus() == 1) {
							colOffset--;
						}
						cursorCol--;
						cameraX = 0;
						break;
				}
				activeEntity = findObjectIndex(cursorCol, cursorRow, 1);
				if (activeEntity != -1) {
					entities[activeEntity].runStep(this, null);
				} else if (rollChance(encounterId)) {
					// Between 1 and 3 enemies are drawn, each picked at random from
					// keyStates[0..layerCount-1]. The spawn tables are cleared first, so addSpawn
					// fills the rows from 0.
					activeUnit = Math.abs(random.nextInt()) % 3 + 1;
					resetSpawnTables();
					for (index = 0; index < activeUnit; index++) {
						actor = Math.abs(random.nextInt()) % layerCount;
						addSpawn(keyStates[actor]);
					}
					startBattle();
					return;
				}
			}
		}
		// Input is only read between steps. Facing (arrowCount) changes even when the target tile
		// is blocked. The fire key checks the faced tile for an entity of kind 0.
		if (arrowFrame == 0) {
			switch (keyCode) {
				case -1:
					if (isWalkable(cursorCol, cursorRow - 1)) {
						cameraY = 0;
						arrowState = 2;
					}
					arrowCount = 2;
					break;
				case -2:
					if (isWalkable(cursorCol, cursorRow + 1)) {
						cameraY = 0;
						arrowState = 2;
					}
					arrowCount = 1;
					break;
				case -3:
					if (isWalkable(cursorCol - 1, cursorRow)) {
						cameraX = 0;
						arrowState = 2;
					}
					arrowCount = 4;
					break;
				case -4:
					if (isWalkable(cursorCol + 1, cursorRow)) {
						cameraX = 0;
						arrowState = 2;
					}
					arrowCount = 3;
					break;
				case 53:
					short checkCol = cursorCol;
					short checkRow = cursorRow;
					switch (arrowCount) {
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
					activeEntity = findObjectIndex(checkCol, checkRow, 0);
					if (activeEntity != -1) {
						entities[activeEntity].runStep(this, null);
					}
					keyCode = 8888;
					break;
			}
		}
	}

	/**
	 * Clears the turn order, part states and spawn rows. This must run before addSpawn, which
	 * treats a row with id below 3 as free.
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
	 * Fills the first free row, one whose id is below 3, with the tile id and four stats copied
	 * from damageTable columns 0..3. When all three rows are in use, nothing is added.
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
	 * With start 0, this rebuilds equipmentSlots as the turn order: living party slots 0..2 and
	 * live spawns 10..12, with the count kept in rank. It then orders entries from start onward by
	 * speed, using party column 8 or spawn column 4, with the largest first.
	 */
	public void sortActors(int start) {
		if (gateEffect != IntegrityTable.expected[3]) {
			return;
		}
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
	 * Builds the turn order, hands the first turn to order position 0, and enters the battle phase
	 * with the slide-in intro reset.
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

}
