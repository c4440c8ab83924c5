import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The table every guarded method compares its own check value with. MainMidlet starts it on the
 * first startApp; the thread fills the table, then registers the MIDlet and shows the game. The
 * pieces read the one array under several names.
 */
public class IntegrityTable extends Thread {
    public static int[] guardValues = new int[18];
    /**
     * All six names refer to this one array, so a write through any of them is seen by every
     * reader; assigning a new array to one name would split them.
     */
    public static int[] gateValues = guardValues;
    public static int[] values = guardValues;
    public static int[] expected = guardValues;
    public static int[] checksums = guardValues;
    public static int[] checkValues = guardValues;

    public MainMidlet midlet;

    public IntegrityTable(MainMidlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        int[] table = {
            34572, 24262, 63676, 24262, 47694, 53439, 38740, 41121, 59349,
            20569, 20282, 52460, 40705, 24262, 59349, 24262, 20569, 35377
        };
        // Copies into the existing array instead of replacing it, so every alias above sees the
        // filled values.
        System.arraycopy(table, 0, guardValues, 0, table.length);
        // Both calls are guarded, so they come after the values are in place.
        midlet.registerInstance();
        midlet.showScreen();
    }

    /** What the MIDlet's Display shows now; pauseApp keeps it for the next startApp. */
    public static Displayable getScreen() {
        return Display.getDisplay(MainMidlet.instance).getCurrent();
    }
}
