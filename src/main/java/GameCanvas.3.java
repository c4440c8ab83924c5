import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas driven by its own thread: run() repaints, waits for the paint to finish, then sleeps; all
 * game state lives in public fields read by the draw methods.
 */
public class GameCanvas extends Canvas implements Runnable{
	
	public static GameCanvas instance;
	public static int W;
	public static int H;
	public static int tileCols;
	public static int tileRows;
	public static int moveSpeed;
	public static int viewMargin;
	public static boolean running;
	public int loopIndex;
	public int scratch;
	public Image imgTiles;
	public Image imgObjects;
	public Image imgFive;
	public Image imgRole;
	public Image imgNpc;
	public Image imgLogo;
	public Image imgTitle;
	public Image imgHead;
	public Image imgEquipment;
	public Image imgEffects;
	public Image imgBlood;
	public Image imgBack;
	public int phase=0;
	public int sub=0;
	public boolean dialogOpen=false;
	public boolean toast=false;
	public int keyCode=0;
	public int currentMapId;
	public byte[][] mapData;
	public short worldW=0;
	public short worldH=0;
	public byte[][] sceneMap=null;
	public byte[][] sceneExt=null;
	public byte[][] sceneMeta=null;
	public byte layers;
	public int tilesPerRow;
	public Unit[] units=null;
	public byte playerIndex=-1;
	public short cursorR=0;
	public short cursorC=0;
	public byte cameraX=0;
	public byte cameraY=0;
	public byte controlMode=1;
	public byte moveState=4;
	public byte animFrame=0;
	public byte[] flagTable=new byte[200];
	public short[][] unitStats=new short[3][32];
	public int[] heroExp=new int[3];
	public short[][] enemyStats=new short[70][2];
	public long transStartTime;
	public long sleepTime=0L;
	public boolean inputLocked=false;
	public int savedKey;
	public long logoStartTime;
	public byte menuIndex=0;
	public String[] mainMenuItems={"\u5f00\u59cb\u6e38\u620f","\u7ee7\u7eed\u6e38\u620f","\u6e38\u620f\u5e2e\u52a9",
			"\u5173\u4e8e\u6e38\u620f","\u9000\u51fa\u6e38\u620f"};
	public int pageIndex=0;
	public byte statusPage;
	public byte curtainStep=0;
	public byte pauseIndex=0;
	public String[] pauseMenuItems={"\u8fd4\u56de\u6e38\u620f","\u4fdd\u5b58\u8fdb\u5ea6","\u8bfb\u53d6\u8fdb\u5ea6",
			"\u6e38\u620f\u5e2e\u52a9","\u56de\u4e3b\u83dc\u5355"};
	public int viewCol=0;
	public int viewRow=0;
	public short offsetX=0;
	public short offsetY=0;
	public short startCol;
	public short startRow;
	public short endCol;
	public short endRow;
	public short drawX;
	public short drawY;
	public short statusCursor=0;
	public byte actionFlag=0;
	
	//Each guarded method runs only while its value matches the integrity table
	public static int guard0=34572;
	public static int guard1=24262;
	public static int guard2=63676;
	public static int guard4=47694;
	public static int guard5=53439;
	public static int guard6=38740;
	public static int guard7=41121;
	
	public void initTables(){
		if(guard6!=IntegrityTable.values[6])return;
		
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
		
		enemyStats[45][0]=1;
		
		loopIndex=0;
		while(loopIndex<200){
			flagTable[loopIndex]=0;
			loopIndex++;
		}
		
		enemyStats[0][0]=20;
		enemyStats[3][0]=10;
		
		enemyStats[12][0]=1;
		enemyStats[13][0]=1;
		enemyStats[16][0]=1;
		
		enemyStats[19][0]=2;
		
		enemyStats[24][0]=3;
		
		enemyStats[31][0]=1;
	}
	
	public GameCanvas(){
		instance = this;
		setFullScreenMode(true);
		running=true;
		imgTiles=null;
		imgObjects=null;
		imgRole=null;
		imgHead=null;
		imgEquipment=null;
		imgEffects=null;
		keyCode=8888;
		worldW=0;
		worldH=0;
		sceneMap=null;
		sceneExt=null;
		sceneMeta=null;
		currentMapId=2;
		cursorR=3;
		cursorC=3;
		cameraX=0;
		cameraY=0;
		controlMode=1;
		moveState=1;
		animFrame=0;
		H=320;
		W=240;
		tileRows=H/16;
		tileCols=W/16;
		moveSpeed=5;
		viewMargin=6;

		Thread t = new Thread(this);
		t.start();
	}
	
	protected void paint(Graphics g){
		if(guard4 != IntegrityTable.values[4]){
			return;
		}

		draw(g);
	}
	
	public void run(){
		if(guard2 != IntegrityTable.values[2]){
			return;
		}

		init();
		phase=0;
		sub=0;
		while (running){
			try{
				flushFrame();
				// Frame pacing aims at about 139 ms per frame: the time since the last wake-up is
				// subtracted, so if 39 ms passed the sleep is 100 ms; an overrun frame still
				// sleeps 20 ms so other threads get time.
				sleepTime = 139L-(System.currentTimeMillis()-transStartTime);
				if(sleepTime<=0L){
					sleepTime = 20L;
				}
				// While input is locked the pacing is ignored and a fixed 80 ms sleep is used.
				if (inputLocked){
					Thread.sleep(80L);
				}else{
					Thread.sleep(sleepTime);			
				}
				// Taken after the sleep, so the next frame's budget counts only the repaint and
				// update work.
				transStartTime = System.currentTimeMillis();	
				
			}catch (Exception e){e.printStackTrace();}
		}
		
		// Reached once running turns false, as set by the exit menu entry.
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
		if(guard6 != IntegrityTable.values[6]){
			return;
		}

		// serviceRepaints blocks until paint has run, so game state is not changed by this thread
		// while a frame is being drawn.
		repaint();
		serviceRepaints();
	}
	
	private void draw(Graphics g){
		if(guard7 != IntegrityTable.values[7]){
			return;
		}

		//The popup takes the key, so the screen below sees none
		if (toast){
			// 8888 is the "no key" value used throughout; the real key is parked in savedKey and
			// restored before the popup update.
			savedKey=keyCode;
			keyCode=8888;
		}
		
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
				drawBattle(g);
				break;
			default:
				break;
		}
		
		if (dialogOpen){
			// playerIndex starts at -1, so dialogOpen must only be set after units and playerIndex
			// are filled in.
			units[playerIndex].draw(this,g);
		}
		
		if (toast){
			keyCode=savedKey;
			updatePopup();
			drawPopup(g);
			savedKey=8888;
		}
	}
	
	private void drawLoading(Graphics g){
		if(guard5 != IntegrityTable.values[5]){
			return;
		}

		// sub advances on every call, so each loading step runs once per frame: 0 shows the first
		// logo, 1 loads sprites and the second logo, 2 loads the rest and moves to the menu.
		switch(sub++){
			case 0:
				try{
					g.setClip(0,0,W,H);
					g.setColor(16777215);
					g.fillRect(0,0,W,H);
					imgLogo=Image.createImage("/logo1.png");
					// The shift binds after the subtraction, so this centres the image: a 100 px
					// logo on a 240 px screen lands at x 70.
					g.drawImage(imgLogo,W-imgLogo.getWidth()>>1,H-imgLogo.getHeight()>>1,20);
					logoStartTime=System.currentTimeMillis();
					break;
				}catch (Exception e){
					break;
				}
			case 1:
				try{
					imgLogo=null;
					imgRole=loadPackedImage("role.png","/c.d");
					imgNpc=loadPackedImage("npc.png","/c.d");
					imgHead=loadPackedImage("head.png","/c.d");
					imgEquipment=loadPackedImage("equipment.png","/c.d");
					try{
						// Keeps the first logo up for at least 2.5 s in total, counting the time
						// spent loading.
						if(2500L-(System.currentTimeMillis()-logoStartTime)>0L){
							Thread.sleep(2500L-(System.currentTimeMillis()-logoStartTime));
						}
					}catch (Exception e){}
					g.setColor(16777215);
					g.fillRect(0,0,W,H);
					imgLogo=Image.createImage("/logo2.png");
					g.drawImage(imgLogo,W-imgLogo.getWidth()>>1,H-imgLogo.getHeight()>>1,20);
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
					imgBack=loadPackedImage("back.png","/c.d");
					imgBlood=loadPackedImage("blood.png","/c.d");
					imgFive=loadPackedImage("5.png","/c.d");
					System.gc();
					// Set before the final wait so the main menu is drawn on the next frame.
					phase=1;
					sub=0;
					menuIndex=0;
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
	
	private void drawMainMenu(Graphics g){
		if(guard1 != IntegrityTable.values[1]){
			return;
		}

		switch(sub){
			case 0:{
			g.setClip(0,0,W,H);		
			
			g.setColor(16777215);
			g.fillRect(0,0,W,H);
			
			g.setColor(0);
			
			// Loaded on first use only; if loading fails imgTitle stays null and the next frame
			// tries again.
			if (imgTitle==null){
				try { 
					imgTitle=Image.createImage("/title.png");
				}
				catch (Exception e) { 
					
				}
			}
			g.drawImage(imgTitle,0,0,20);
			
			g.setClip(0,0,W,H);
		
			setSmallFont(g);
			int x;
			int y;
			
			x=W/2-60;
			y=H-50;
			
			g.setColor(250,208,67);
			
			//left arrow
			g.drawLine(x + 2, y	 ,x	+ 2,y + 4);
			g.drawLine(x + 1, y + 1,x	 + 1,y + 3);
			g.drawLine(x  , y + 2  ,x	  ,y + 2);
			g.drawString(mainMenuItems[menuIndex], W>>1, y - 5 , 17);

			x = W/2+60;			
			
			//right arrow
			g.drawLine(x     ,y     ,x      ,y + 4);
			g.drawLine(x + 1 ,y + 1 ,x + 1  ,y + 3);
			g.drawLine(x + 2 ,y + 2 ,x + 2  ,y + 2);
			
			switch (keyCode){
				case -6:
				case 53:
					// Sub-states 1 to 5 match menu items 0 to 4, so menu order and the cases below
					// must stay in step.
					sub=menuIndex+1;
					keyCode=8888;
					return;
				case -4: 
					// Left and right wrap around the five items: right on the last goes to 0, left
					// on the first goes to 4.
					if (menuIndex<4){
						menuIndex++;
					}else{
						menuIndex=0;
					}
					keyCode=8888;
					return;
				case -3: 
					if (menuIndex>0){
						menuIndex--;
					}else{
						menuIndex=4;
					}
					keyCode=8888;
					return;
				default:
					return;	
			} 
		}
			case 1:{
				// New game goes through the intro text (sub 6) before any map is loaded.
				sub=6;
				break;
			}
			case 2:{
				// Only a zero result returns to the menu; otherwise the state stays at 2.
				if (loadGame()==0){
					sub=0;
				}
				break;
			}
			case 3:{
				if(drawTextPage(g,helpText)!=0){
					sub=0;
				}				
				break;
			}
			case 4:{
				if(drawTextPage(g,aboutText)!=0){
					sub=0;
				}				
				break;
			}
			case 5:
				running = false;
				break;
			case 6:
				if(drawTextPage(g,introText)!=0){
					// Tables are reset only when the intro is closed, starting the player at row
					// 9, column 1 of map 1.
					initTables();
					cursorR=9;
					cursorC=1;
					loadMap(1);
					moveState=1;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Draws one page of text and handles paging; returns 1 only when the right soft key closes it,
	 * and then resets pageIndex to 0.
	 */
	public byte drawTextPage(Graphics g,String text){
		if(guard1 != IntegrityTable.values[1]){
			return 0;
		}

		g.setClip(0,0,W,H);
		g.setColor(242,233,192);
		g.fillRect(0,0,W,H);
		g.setColor(0);
		drawFrame(g,0,0,W-1,H-1);
		int linesPerPage=14;
		int top=4;
		int left=7;
		g.setClip(0,0,W,H);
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
		// If the skip ran past the end the page does not exist, so the index steps back and
		// nothing is drawn this frame.
		if(pos<text.length()){
			drawText(g,text,left,top,pos,linesPerPage,12);
		}else{
			pageIndex--;
		}
		switch(keyCode){
			case -7:
				keyCode=8888;
				pageIndex=0;
				return 1;
			case -6:
			case -5:
			case -2:
			case 53:
				// Only moves forward while text remains past this page.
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
		// Compared by reference, so only these exact string objects get the single-button layout.
		if(text!=introText&&text!=aboutText){
			drawSoftKeys(g,"\u7ffb\u9875","\u8fd4\u56de",1);
		}else{
			drawSoftKeys(g,"","\u8fd4\u56de",0);
		}
		return 0;
	}
	
	/**
	 * mode 0 draws only the right button, mode 1 both; any other value draws nothing.
	 */
	public void drawSoftKeys(Graphics g,String leftLabel,String rightLabel,int mode){
		if(guard4 != IntegrityTable.values[4]){
			return;
		}

		if(mode==0){
			g.setColor(117,58,0);
			g.drawRect(W-40,H-22,40,22);
			g.setColor(240,229,209);
			g.fillRect(W-39,H-21,39,21);
			g.setColor(0);
			setSmallFont(g);
			g.drawString(rightLabel,W-38,H-20,20);
		}else if(mode==1){
			g.setColor(117,58,0);
			g.drawRect(0,H-22,40,22);
			g.drawRect(W-40,H-22,40,22);
			g.setColor(240,229,209);
			g.fillRect(1,H-21,39,21);
			g.fillRect(W-39,H-21,39,21);
			g.setColor(0);
			setSmallFont(g);
			g.drawString(leftLabel,1,H-20,20);
			g.drawString(rightLabel,W-38,H-20,20);
		}
	}
	
	private void drawGame(Graphics g){
		if(guard4 != IntegrityTable.values[4]){
			return;
		}

		switch(sub){
			case 0:
				// World logic and menu keys are skipped while a popup or dialog owns input, but
				// the world is still drawn.
				if(!toast&&!dialogOpen){
					updateGame();
					if(controlMode==1){
						switch(keyCode){
							case -7:
								sub=1;
								statusPage=0;
								keyCode=8888;
								statusCursor=0;
								break;
							case -6:
								sub=2;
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
				g.setClip(0,0,W,H);
				g.setColor(0);
				g.fillRect(0,0,W,H);
				// One black frame, then sub 4 loads the map and opens the curtain.
				sub=4;
				curtainStep=0;
				break;
			case 4:
				// The map is loaded only on the first curtain frame; later frames just redraw.
				if(curtainStep==0){
					loadMap(currentMapId);
				}
				drawWorld(g);
				g.setClip(0,0,W,H);
				g.setColor(0);
				//Two black halves slide apart to show the new map
				g.fillRect(0-W/20*curtainStep,0,W>>1,H);
				g.fillRect((W>>1)+W/20*curtainStep,0,W>>1,H);
				curtainStep++;
				if(curtainStep>=10){
					sub=0;
				}
				break;
			case 5:
				if(drawTextPage(g,helpText)!=0){
					sub=2;
				}
				break;
			default:
				break;
		}
		if(sub==3||sub==4){
			g.setColor(240,229,209);
			g.fillRect((W>>1)-52-2,75,105,26);
			g.setColor(156,113,68);
			drawFrame(g,(W>>1)-52-2,75,105,26);
			g.setColor(0);
			setSmallFont(g);
			// Map ids start at 1, so id 1 shows levelNames[0]; id 0 would index out of range.
			g.drawString(levelNames[currentMapId-1],W>>1,80,0x10|1);
		}
	}
	
	public void drawPauseMenu(Graphics g){
		if(guard4 != IntegrityTable.values[4]){
			return;
		}

		g.setClip(0,0,W,H);
		g.setColor(240,229,209);
		g.fillRect(69,68,90,113);
		g.setColor(156,113,68);
		drawFrame(g,69,68,90,113);
		setSmallFont(g);
		loopIndex=0;
		while(loopIndex<5){
			g.setColor(0);
			if(loopIndex==pauseIndex){
				g.setColor(16711680);
			}
			// Items are 20 px apart starting at y 73.
			g.drawString(pauseMenuItems[loopIndex],73,18+loopIndex*20+55,20);
			loopIndex++;
		}
		switch(keyCode){
			case -7:
				sub=0;
				break;
			case -6:
			case 53:
				switch(pauseIndex){
					case 0:
						sub=0;
						break;
					case 1:
						// Saving or loading keeps the menu open; only item 0 or the right soft key
						// leaves.
						saveGame();
						break;
					case 2:
						loadGame();
						break;
					case 3:
						sub=5;
						break;
					case 4:
						clearGame();
						phase=1;
						sub=0;
						break;
					default:
						break;
				}
				break;
			case -2:
				// Down and up wrap around the five items.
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
	
	public void drawWorld(Graphics g){
		if(guard0 != IntegrityTable.values[0]){
			return;
		}

		// The byte cast keeps the offset in the range -128..127; the extra 16 px and the +2 on the
		// end indices draw one spare tile on each side for scrolling.
		offsetX=(short)(byte)(-cameraX-16);
		offsetY=(short)(byte)(-cameraY-16);
		drawX=offsetX;
		drawY=offsetY;
		startCol=(short)viewCol;
		startRow=(short)viewRow;
		endCol=(short)(startCol+tileCols+2);
		endRow=(short)(startRow+tileRows+2);
		drawMap(g);
		drawObjects(g);
	}
	
	public void drawStatus(Graphics g){
		if(guard7 != IntegrityTable.values[7]){
			return;
		}

		setSmallFont(g);
		switch(statusPage){
			case 0:
				drawRoleInfo(g);
				break;
			case 1:
				drawEquipInfo(g);
				break;
			case 2:
				drawItemInfo(g);
				break;
			case 3:
			// Pages 3 and 4 share one screen.
			case 4:
				drawSkillInfo(g);
				break;
			case 5:
				drawTaskInfo(g);
				break;
			default:
				break;
		}
		drawSoftKeys(g,"\u786e\u5b9a","\u8fd4\u56de",1);
	}
}
