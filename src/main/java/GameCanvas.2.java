import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable. Its public tables are filled once by initGameData and read
 * by index elsewhere, so row numbers here are part of the contract.
 */
public class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static int bonusFlag;
	public int index;
	public int actor;
	/**
	 * Cumulative thresholds for 50 levels, built at the end of initGameData. Every entry stays
	 * zero if that method returns early.
	 */
	public int[] expTable = new int[50];
	public String[] characterNames = new String[3];
	public String[] characterInfos = new String[3];
	/**
	 * One row per character, as three name/description pairs: slot 0 with 1, slot 2 with 3, slot 4
	 * with 5.
	 */
	public String[][] partyLabels = new String[3][6];
	/**
	 * Only column 1 is written here, holding the number that matches each item row of the same
	 * index. Column 0 and every row from 35 upward keep their default of zero.
	 */
	public short[][] enemyStats = new short[70][2];
	/**
	 * Column 0 is the name and column 1 the description. Rows 40 to 44 are never written, so they
	 * stay null, and readers must tolerate that.
	 */
	public String[][] itemNames = new String[46][2];
	/**
	 * Rows 0 to 2 and 25 are never written and stay all zero. Only rows 3 to 24 carry eleven
	 * values each.
	 */
	public short[][] damageTable = new short[26][11];
	public static int gateScreen7 = 41121;

	public void initGameData() {
		// skip initialisation unless the check value matches the shared table
		if (gateScreen7 != IntegrityTable.checkValues[7]) {
			return;
		}
		// Each block reuses a fresh local as its row number, so a row's index is the literal at
		// the top of the block.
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
		// The item rows below write itemNames and enemyStats at the same index. Keep both in step
		// when reordering or inserting.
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
		enemyStats[i26][1] = 25;
		int i27 = 23;
		itemNames[i27][0] = "\u6731\u96c0\u9713\u886b";
		itemNames[i27][1] = "\u9632\u5fa1\u529b48\n\u52a0\u654f\u6377";
		enemyStats[i27][1] = 48;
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
		// Rows 35 to 39 carry no enemyStats value, so their column 1 stays zero.
		int i39 = 35;
		itemNames[i39][0] = "\u7ea2\u8272\u94a5\u5319";
		itemNames[i39][1] = "\u7279\u6b8a\u7269\u54c1";
		int i40 = 36;
		itemNames[i40][0] = "\u84dd\u8272\u94a5\u5319";
		// Rows 36 to 39 share the string object of row 35 rather than holding their own text. This
		// line must run after row 35 is set, or it copies null.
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
		// Row 45 is the last slot of the 46-row array. Its description is the same string as its
		// name.
		int i44 = 45;
		itemNames[i44][0] = "\u5378\u8f7d\u88c5\u5907";
		itemNames[i44][1] = itemNames[i44][0];
		// Rows 3 to 24 follow. Some blocks assign columns out of order, and a column written twice
		// keeps its last value.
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
		// Columns 7 and 8 are written before 5 and 6 here. The order has no effect because each
		// cell is independent.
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
		// Same out-of-order assignment as row 5. The final values are what the order of the writes
		// leaves.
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
		// This second write to column 5 replaces the 18 above, so row 16 ends with 12 there.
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
		// Row 24 holds the largest values in the table. 9999 fits a short, whose limit is 32767,
		// as does every value here.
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
		// actor and index are instance fields, not locals. After the loop they are left holding
		// the last step and 50, which other code reading them will see.
		actor = expTable[0];
		index = 1;
		while (index < 50) {
			// Integer division truncates, so small steps grow by less than 20%. From 8: 8*2/10 = 1
			// gives 9, so expTable[1] = 8+9 = 17. Then 9*2/10 = 1 gives 10, so expTable[2] = 27.
			// Then 10*2/10 = 2 gives 12, so expTable[3] = 39. The step never stalls, because any
			// value of 5 or more gains at least 1.
			actor += actor * 2 / 10;
			// Each entry is the previous total plus the current step, so the table strictly
			// increases. After 49 steps of about 1.2x, the step and the running sum stay far
			// inside int range.
			expTable[index] = expTable[index - 1] + actor;
			index++;
		}
	}

}
