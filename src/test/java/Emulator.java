import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator without a window, once per test JVM, so that tests can use the MIDP runtime
 * (fonts, images, RecordStore, app properties). The MIDlet's classes come from the test class
 * path, so a test sees the same statics as the running MIDlet. Each test class runs in a JVM of its
 * own, so each boots afresh.
 *
 * Every wait of the tests goes through waitUntil, which stretches the time a test allows by
 * WAIT_FACTOR: a loaded machine runs the game's frames slower, and a wait only costs its full
 * time when the test fails anyway.
 */
public final class Emulator {
    private static boolean booted;

    /** How much longer than its own figure every wait may take (-Dwait.factor=N to change it). */
    static final int WAIT_FACTOR = Integer.getInteger("wait.factor", 5).intValue();

    /** Starts the named MIDlet with the build's JAD (target/game.jad) as its app properties. */
    public static synchronized void boot(String midlet) throws Exception {
        // Statics outlive a test, so every test class in a JVM shares the first boot's MIDlet.
        if (booted) {
            return;
        }
        // The system class loader gives the MIDlet the test class path's classes, so tests and
        // game share statics. The memory RMS keeps record stores only for this JVM.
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
        // The watcher reads frameStartTime from GameCanvas.instance, so it starts only once the
        // canvas exists. Started on a null instance, it would end at its first read.
        FrameCounter.watch();
        return GameCanvas.instance;
    }

    /**
     * Presses and releases a key as a player would: held for two of the game's frames, then
     * released for three, so that a slow machine's frames see the key down and up as a fast
     * one's do. (The key's own handling runs at once, in keyPressed.) Five frames are what a
     * bubble that the key opens (BubbleFrame, four frames) needs before it takes the next key.
     */
    public static void press(int keyCode) throws Exception {
        // A popup or bubble that is still opening drops keys, so the press waits until it takes
        // them.
        waitKeysTaken();
        GameCanvas.instance.keyPressed(keyCode);
        holdFrames();
        GameCanvas.instance.keyReleased(keyCode);
        releaseFrames();
    }

    /**
     * Waits while a popup or a speech bubble is still opening (or closing): it takes every key
     * and drops them until its frame is open, where a player sees it and then presses.
     */
    static void waitKeysTaken() throws Exception {
        waitUntil("a popup or speech to open", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object popup = MenuDriver.popup();
                Object dialog = MenuDriver.get(DialogPanel.class, null, "instance");
                // An absent popup or bubble counts the same as an open one.
                return (popup == null || MenuDriver.isOpen(popup))
                        && (dialog == null || ((BubbleFrame) MenuDriver.get(dialog, "frame")).isOpen());
            }
        }, 10000);
    }

    /** The part of a press while the key is down. */
    static void holdFrames() throws Exception {
        frames(2, 60);
    }

    /** The part of a press after the key is up. */
    static void releaseFrames() throws Exception {
        frames(3, 40);
    }

    /**
     * Presses a key as press does, and reads what its handling shows at once, before the game's
     * frames go on (a short-lived state may be over when the press ends on a slow machine).
     */
    public static <T> T pressAndRead(int keyCode, Callable<T> read) throws Exception {
        waitKeysTaken();
        GameCanvas.instance.keyPressed(keyCode);
        try {
            // The read runs right after keyPressed, before any frame wait. The finally releases
            // the key even when the read throws.
            return read.call();
        } finally {
            holdFrames();
            GameCanvas.instance.keyReleased(keyCode);
            releaseFrames();
        }
    }

    /**
     * Lets at least n frames of the game pass, and at least ms. While the game canvas is hidden
     * (another screen shows, or the game is paused) no frame runs, and only the time counts.
     */
    public static void frames(int n, long ms) throws Exception {
        long start = System.currentTimeMillis();
        long first = FrameCounter.count;
        // The frame part of the wait is capped at 2000 ms times WAIT_FACTOR, for example 10 s at
        // factor 5. The ms part is not capped.
        long limit = start + 2000L * WAIT_FACTOR;
        while (System.currentTimeMillis() - start < ms
                || (FrameCounter.count - first < n && FrameCounter.running() && System.currentTimeMillis() < limit)) {
            Thread.sleep(5);
        }
    }

    /** Waits up to ms (stretched by WAIT_FACTOR) for the condition, and fails the test with what it waited for. */
    public static void waitUntil(String what, Callable<Boolean> condition, long ms) throws Exception {
        // Example: 5000 ms at factor 5 gives a 25 s limit.
        long end = System.currentTimeMillis() + ms * WAIT_FACTOR;
        // The condition is checked before any sleep, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (" + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Whether some thread runs the method of the game's class now. */
    static boolean running(String className, String method) {
        // Every live thread's whole stack is searched, so each call costs a full thread dump.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(className) && stack[i].getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Where the game stands, for a failure's message. */
    static String state() {
        try {
            StringBuffer s = new StringBuffer("canvas ").append(GameCanvas.state);
            GameCanvas c = GameCanvas.instance;
            if (c != null && c.mainMenuScreen != null && GameCanvas.state == GameCanvas.STATE_MAIN_MENU) {
                s.append(" menu ").append(MainMenuScreen.getState(c.mainMenuScreen));
            }
            GameController w = c == null ? null : c.worldScreen;
            if (w != null && GameCanvas.state == GameCanvas.STATE_GAME_WORLD) {
                s.append(" world ").append(w.state).append('/').append(w.subState);
                if (w.actionMenu != null) {
                    s.append(" scene ").append(w.actionMenu.getSceneId());
                }
                if (w.mapView != null) {
                    s.append(" script ").append(w.mapView.active);
                }
                if (SaveData.hero != null) {
                    s.append(" hero ").append(SaveData.hero.x).append(',').append(SaveData.hero.y);
                }
            }
            s.append(" popup ").append(PopupDialog.isShowing()).append(" dialog ").append(DialogPanel.isShowing());
            return s.toString();
        } catch (Throwable e) {
            return String.valueOf(e);
        }
    }

    /**
     * Counts the game's frames: each frame of GameCanvas.run stamps its start time, and a watcher
     * counts the stamps it sees change. It may miss a frame on a busy machine, which only makes a
     * wait for frames longer.
     */
    static final class FrameCounter extends Thread {
        /**
         * Only the watcher thread writes count; volatile lets test threads see each increment.
         */
        static volatile long count;
        private static FrameCounter watcher;
        private static Field stamp;
        private static Field paused;

        static synchronized void watch() throws Exception {
            if (watcher == null) {
                stamp = GameCanvas.class.getDeclaredField("frameStartTime");
                stamp.setAccessible(true);
                paused = GameCanvas.class.getDeclaredField("paused");
                paused.setAccessible(true);
                watcher = new FrameCounter();
                // As a daemon, the watcher does not keep the test JVM alive.
                watcher.setDaemon(true);
                watcher.start();
            }
        }

        /** Whether frames run: the game canvas is shown and not paused. */
        static boolean running() {
            try {
                GameCanvas c = GameCanvas.instance;
                return watcher != null && c != null && c.isShown() && !paused.getBoolean(c);
            } catch (Exception e) {
                return false;
            }
        }

        public void run() {
            long last = 0;
            while (true) {
                try {
                    long now = stamp.getLong(GameCanvas.instance);
                    // A frame is counted when the stamp changes, so two frames within one 2 ms
                    // sleep count once.
                    if (now != last) {
                        last = now;
                        count++;
                    }
                    Thread.sleep(2);
                } catch (Exception e) {
                    // Any failure ends the watcher for good. watcher stays set, so watch never
                    // starts another.
                    return;
                }
            }
        }
    }
}
