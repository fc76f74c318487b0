import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator without a window, once per test JVM, so that tests can use the MIDP runtime
 * (fonts, images, RecordStore, app properties). The MIDlet's classes come from the test class
 * path, so a test sees the same statics as the running MIDlet. Each test class runs in a JVM of its
 * own, so each boots afresh.
 */
public final class Emulator {
    private static boolean booted;

    /** Starts the named MIDlet with the build's JAD (target/game.jad) as its app properties. */
    public static synchronized void boot(String midlet) throws Exception {
        if (booted) {
            return;
        }
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                System.getProperty("game.jad", "target/game.jad"), midlet });
        booted = true;
    }

    /** MicroEmulator's key codes: arrows, FIRE and the two soft keys; digits are '0'..'9'. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Boots Main, then waits until its canvas runs. */
    public static GameCanvas bootGame() throws Exception {
        boot("Main");
        waitUntil("the game canvas", new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.instance != null && GameCanvas.instance.isShown();
            }
        }, 10000);
        return GameCanvas.instance;
    }

    /** Presses and releases a key as a player would, a few frames apart. */
    public static void press(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits up to ms for the condition, and fails the test with what it waited for. */
    public static void waitUntil(String what, Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
