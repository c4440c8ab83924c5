/*
 * Starts the game as a MIDlet: the first startApp hands control to an IntegrityTable built with
 * this MIDlet, and later starts restore the screen saved at pause or create a new GameCanvas.
 * Every method except startApp first compares its guard with an IntegrityTable.guardValues entry
 * and returns on mismatch.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance;
	public Displayable currentScreen;
	public static int startCount;

	// 校验值，与 IntegrityTable.guardValues 对应项比较，不一致时方法直接返回
	public static int pauseGuard = 59349;
	public static int spareGuard = 24262;
	public static int destroyGuard = 20569;
	public static int registerGuard = 35377;

	static {
		startCount = 0;
	}

	public void startApp() {

		// Only the first start builds the IntegrityTable; a resumed MIDlet shows a screen instead.
		if (startCount == 0) {
			IntegrityTable t = new IntegrityTable(this);
			t.start();
			startCount++;
		} else {
			showScreen();
		}
	}

	public void pauseApp() {
		if( pauseGuard != IntegrityTable.guardValues[14]){
            return ;
        }
		Display.getDisplay(this);
		Object unused = null;

		// Saved so that showScreen can bring the same screen back on resume.
		currentScreen =  IntegrityTable.getScreen();

	}

    public void destroyApp(boolean unconditional) {
        if( destroyGuard != IntegrityTable.guardValues[16]){
                   return ;
               }
		// Uses the static instance, so registerInstance or showScreen must have set it first.
		instance.notifyDestroyed();
        instance = null;
    }

    public void registerInstance() {
        if( registerGuard != IntegrityTable.guardValues[17]){
                   return ;
               }
        currentScreen = null;
        instance = this;
    }

	public void showScreen() {
		if( pauseGuard != IntegrityTable.guardValues[14]){
            return ;
        }
		if (currentScreen != null) {
			Display.getDisplay(this).setCurrent(currentScreen);
		} else {
            instance = this;
		    GameCanvas canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void resetInstance() {
		if( destroyGuard != IntegrityTable.guardValues[16]){
            return ;
        }
		registerInstance();
	}

	public void resumeScreen() {
		if( pauseGuard != IntegrityTable.guardValues[14]){
            return ;
        }
		showScreen();
	}
}
