import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.fail;

/** Starts the real MainMidlet in MicroEmulator's Headless mode, presses keys and waits on state. */
public class Phone {
    /**
     * Key codes the emulator passes to keyPressed for the arrows, fire and the two soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** A seed whose first 60 encounter rolls on map 1 all miss. */
    public static final long CALM = 19;

    /** Boots the MIDlet once per test JVM and waits for the main menu. */
    public static GameCanvas start() {
        // GameCanvas.instance stays set from test to test, so later calls only wait for the menu.
        if (GameCanvas.instance == null) {
            // An in-memory record store keeps saves inside the JVM; 240 by 320 is the screen the
            // pixel checks read.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "MainMidlet"});
        }
        waitFor("the main menu", () -> GameCanvas.instance != null && GameCanvas.instance.phase == 1
                && GameCanvas.instance.phase2 == 0 && !GameCanvas.instance.messageShown);
        return GameCanvas.instance;
    }

    /** From the main menu: 开始游戏, close the story, and wait until map 1 is open. */
    public static GameCanvas newGame(long seed) {
        GameCanvas c = start();
        // The game's Random is replaced before the new game, so the same seed gives the same
        // encounters.
        GameCanvas.random = new Random(seed);
        while (c.mainMenuIndex != 0) {
            int at = c.mainMenuIndex;
            press(LEFT, "开始游戏", () -> c.mainMenuIndex != at);
        }
        press(FIRE, "the story page", () -> c.phase2 == 6);
        press(RIGHT_SOFT, "map 1", () -> c.phase == 2);
        waitFor("the curtain to open", () -> c.phase2 == 0 && c.mapWidth > 0);
        return c;
    }

    /** Back to the main menu: from the map through the pause menu's 回主菜单. */
    public static void toMenu() {
        GameCanvas c = GameCanvas.instance;
        if (c == null || !GameCanvas.running) {
            return;
        }
        if (c.phase == 3) {
            // only a test that failed mid-battle leaves one open
            c.phase2 = 0;
            c.phase = 1;
        }
        // Keys are not taken while the curtain runs, so the wait comes first.
        waitFor("the curtain", () -> c.phase != 2 || (c.phase2 != 3 && c.phase2 != 4));
        while (c.messageShown || c.active) {
            finishEvent();
        }
        // Backs out of the status pages one at a time until the map shows.
        while (c.phase == 2 && c.phase2 == 1) {
            int at = c.statusPage;
            press(RIGHT_SOFT, "the screen before", () -> c.statusPage != at || c.phase2 != 1);
        }
        if (c.phase == 2 && c.phase2 == 0) {
            press(LEFT_SOFT, "the pause menu", () -> c.phase2 == 2);
        }
        if (c.phase == 2 && c.phase2 == 2) {
            // Entry 4 is 回主菜单.
            while (c.pauseIndex != 4) {
                int at = c.pauseIndex;
                press(UP, "the pause cursor", () -> c.pauseIndex != at);
            }
            press(FIRE, "the main menu", () -> c.phase == 1);
        }
        start();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key until the game shows it took it, as a player's press lasts a few frames. */
    public static void press(int key, String what, BooleanSupplier done) {
        // The key stays down until done holds, so a press is neither missed between frames nor
        // repeated afterwards.
        display().keyPressed(key);
        waitFor(what, done);
        display().keyReleased(key);
    }

    /** Holds a key for n frames, for a press that should change nothing. */
    public static void hold(int key, int n) {
        display().keyPressed(key);
        frames(n);
        display().keyReleased(key);
    }

    /** One step on the map: holds the arrow until the walk starts, then waits for it to end. */
    public static void step(int key) {
        GameCanvas c = GameCanvas.instance;
        // walkState 2 is a step under way and 1 is standing; a change of phase, as into a battle,
        // also ends the wait.
        press(key, "a step", () -> c.walkState == 2 || c.phase != 2);
        waitFor("the step to end", () -> c.walkState == 1 || c.phase != 2);
    }

    /** From the start of map 1: down, then right onto the tile that leads to map 2. */
    public static void walkToTheExit() {
        step(DOWN);
        for (int i = 0; i < 4; i++) {
            step(RIGHT);
        }
    }

    /** Presses an arrow until the player faces that way (1 down, 2 up, 3 right, 4 left). */
    public static void face(int key, int facing) {
        GameCanvas c = GameCanvas.instance;
        press(key, "facing " + facing, () -> c.facing == facing);
        frames(2);
    }

    /** Waits until the game loop has run n more frames. */
    public static void frames(int n) {
        GameCanvas c = GameCanvas.instance;
        for (int i = 0; i < n; i++) {
            // transStartTime changes once per loop pass, so each change counts one frame.
            long t = c.transStartTime;
            waitFor("a frame", () -> c.transStartTime != t);
        }
    }

    /** Pages through the open message box with fire until it closes; returns its text. */
    public static String closeMessage() {
        GameCanvas c = GameCanvas.instance;
        waitFor("a message", () -> c.messageShown);
        String text = c.dialogText;
        while (c.messageShown) {
            int page = c.messagePage;
            // dialogText is compared by reference, so any new text counts as progress.
            press(FIRE, "the next page", () -> c.messagePage != page || c.dialogText != text || !c.messageShown);
        }
        return text;
    }

    /** Closes each message of the running event until its script ends; returns the messages. */
    public static List<String> finishEvent() {
        GameCanvas c = GameCanvas.instance;
        List<String> messages = new ArrayList<>();
        waitFor("the script", () -> c.messageShown || !c.active);
        while (c.messageShown) {
            messages.add(closeMessage());
            // A phase change also ends the wait, as when an event opens a battle.
            waitFor("the script", () -> c.messageShown || !c.active || c.phase != 2);
        }
        return messages;
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen as last painted. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Each wait may take at most 20 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
