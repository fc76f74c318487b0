import java.io.File;
import java.io.FileWriter;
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

    /** Starts the named MIDlet with the manifest's attributes as app properties. */
    public static synchronized void boot(String midlet) throws Exception {
        if (booted) {
            return;
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Game, /icon.png, " + midlet + "\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        w.close();
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                jad.getPath(), midlet });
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
