import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the real MainMidlet in MicroEmulator's Headless mode, presses keys and waits on state. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Boots the MIDlet once per test JVM and waits for the main menu. */
    public static GameCanvas start() {
        if (GameCanvas.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "MainMidlet"});
        }
        waitFor("main menu", () -> GameCanvas.instance != null && GameCanvas.instance.phase == 1);
        return GameCanvas.instance;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key until the game shows it took it, as a player's press lasts a few frames. */
    public static void press(int key, String what, BooleanSupplier done) {
        display().keyPressed(key);
        waitFor(what, done);
        display().keyReleased(key);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
