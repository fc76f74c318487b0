import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Plays the game by keys, as a player does: from the start to the main menu, and around the main
 * menu; answers the popups on the way. Each test class boots once; these helpers bring it to a
 * known place. WorldDriver plays the world.
 */
final class MenuDriver {
    /**
     * This is set by bootToMainMenu and shared by every helper and case in the class.
     */
    static GameCanvas canvas;

    /** Boots Main, answers the sound prompt with the key, and passes the title to the main menu. */
    static void bootToMainMenu(int promptKey) throws Exception {
        canvas = Emulator.bootGame();
        waitCanvas("the sound prompt", GameCanvas.STATE_SOUND_PROMPT);
        Emulator.press(promptKey);
        passTitle();
    }

    /** Waits for the title, then presses a key until the main menu shows (a popup eats keys). */
    static void passTitle() throws Exception {
        waitMenu("the title", 1);
        // At most five presses are made. Popups are closed before each one because a showing popup
        // takes the key.
        for (int i = 0; i < 5 && menuState() == 1; i++) {
            closePopups();
            Emulator.press(Emulator.FIRE);
        }
        waitMenu("the main menu", 2);
    }

    /** From wherever the game is (the world, a sub menu, a popup), back to the main menu's list. */
    static void toMainMenu() throws Exception {
        // The game is only sent back through the title when it is not already on the main menu's
        // list. Popups are closed either way.
        if (GameCanvas.state != GameCanvas.STATE_MAIN_MENU || menuState() != 2) {
            closePopups();
            canvas.showMainMenu();
            passTitle();
        }
        closePopups();
    }

    /** The main menu's state: 0 loading, 1 title, 2 menu, 3 sub menu, 4/5 panel, 6 purchase. */
    static int menuState() {
        // This returns -1 while there is no main menu screen, for example in the world.
        return canvas.mainMenuScreen == null ? -1 : MainMenuScreen.getState(canvas.mainMenuScreen);
    }

    static int selected() {
        return MainMenuScreen.getMainMenu(canvas.mainMenuScreen).getSelectedValue();
    }

    /** Moves the main menu's cursor down to the entry with this id, then confirms it. */
    static void choose(int id) throws Exception {
        waitMenu("the main menu", 2);
        closePopups();
        // Twelve DOWN presses bound the search. An id not reached by then fails the case.
        for (int i = 0; i < 12 && selected() != id; i++) {
            Emulator.press(Emulator.DOWN);
        }
        if (selected() != id) {
            throw new AssertionError("no main menu entry " + id);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** From the main menu: the mode's sub menu (story 0, drive 1, survival 2), its cursor on the entry with this id. */
    static void chooseSub(int mode, int id) throws Exception {
        choose(mode);
        waitMenu("the sub menu", 3);
        Menu sub = MainMenuScreen.getSubMenu(canvas.mainMenuScreen);
        // This steps toward the id by comparing values, which works when ids rise down the list.
        // It does not confirm the entry; the caller presses FIRE.
        for (int i = 0; i < 4 && sub.getSelectedValue() != id; i++) {
            Emulator.press(sub.getSelectedValue() < id ? Emulator.DOWN : Emulator.UP);
        }
        if (sub.getSelectedValue() != id) {
            throw new AssertionError("no sub menu entry " + id);
        }
    }

    static void waitCanvas(String what, final int state) throws Exception {
        Emulator.waitUntil(what, new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.state == state;
            }
        }, 30000);
    }

    static void waitMenu(String what, final int state) throws Exception {
        Emulator.waitUntil(what, new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.state == GameCanvas.STATE_MAIN_MENU && menuState() == state;
            }
        }, 30000);
    }

    /** The popup that shows (or opens), or null. */
    static Object popup() throws Exception {
        // "current" is a static field, so no owner is passed.
        return get(PopupDialog.class, null, "current");
    }

    /** 0 info (a key closes it), 1 confirm (FIRE yes, right soft key no), 2 and 3 close by themselves. */
    static int popupType(Object popup) throws Exception {
        return ((Byte) get(popup, "type")).intValue();
    }

    /** Whether the popup takes keys: a timed one at once, the others once their frame has opened. */
    static boolean isOpen(Object popup) throws Exception {
        // Type 3 takes keys at once. The other types take keys only once their BubbleFrame is
        // open.
        return popup != null && (popupType(popup) == 3 || ((BubbleFrame) get(popup, "frame")).isOpen());
    }

    /** Waits until a popup has opened far enough to take keys. */
    static void waitPopup() throws Exception {
        Emulator.waitUntil("a popup", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return isOpen(popup());
            }
        }, 10000);
    }

    /** Waits until no popup is shown (popups take every key while they are). */
    static void waitNoPopup() throws Exception {
        Emulator.waitUntil("the popup to close", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return popup() == null;
            }
        }, 10000);
    }

    /** The text of the popup that shows, its lines joined, or null. */
    static String popupText() throws Exception {
        Object popup = popup();
        if (popup == null) {
            return null;
        }
        String[] lines = (String[]) get(popup, "lines");
        if (lines != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                sb.append(lines[i]);
            }
            return sb.toString();
        }
        // A popup without lines keeps its text in a ScrollTextBox. The newlines that text() adds
        // are removed so both kinds read as one string.
        return text((ScrollTextBox) get(popup, "panel")).replace("\n", "");
    }

    /** Waits for a popup and returns its text. */
    static String waitPopupText() throws Exception {
        waitPopup();
        return popupText();
    }

    /**
     * Presses a key whose handling shows a popup, and returns that popup's text, read as it shows
     * (a timed one may close before the press ends on a slow machine).
     */
    static String pressForPopup(int keyCode) throws Exception {
        Emulator.waitKeysTaken();
        // The popup showing before the press is kept, so only a different one counts as the answer
        // to this press.
        final Object before = popup();
        canvas.keyPressed(keyCode);
        try {
            Emulator.waitUntil("a popup", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Identity is compared, so a queued popup that replaces the old one also
                    // counts.
                    return popup() != null && popup() != before;
                }
            }, 5000);
            return popupText();
        } finally {
            Emulator.holdFrames();
            canvas.keyReleased(keyCode);
            Emulator.releaseFrames();
        }
    }

    /**
     * Waits for a popup, reads it and closes it as a player does: FIRE on one that asks for a
     * key (each FIRE pages a long text on until its end, where FIRE closes it), none on a timed
     * one, which closes by itself. Returns its text.
     */
    static String closePopup() throws Exception {
        waitPopup();
        final Object popup = popup();
        String text = popupText();
        // Types 0 and 1 need FIRE. Types 2 and 3 close by themselves, so no key is sent.
        if (popupType(popup) <= 1) {
            long end = System.currentTimeMillis() + 10000L * Emulator.WAIT_FACTOR;
            // Popups are compared by identity. The loop stops once another popup shows or none
            // does, pressing FIRE through every page.
            while (popup() == popup) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the popup does not close: " + text);
                }
                Emulator.press(Emulator.FIRE);
            }
        }
        Emulator.waitUntil("the popup to close", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return popup() != popup;
            }
        }, 10000);
        return text;
    }

    /** Closes the popups that show (and those queued behind them). */
    static void closePopups() throws Exception {
        // At most ten popups are closed in a row. If one still shows after that, the case fails.
        for (int i = 0; i < 10 && popup() != null; i++) {
            closePopup();
        }
        if (popup() != null) {
            throw new AssertionError("popups keep showing: " + popupText());
        }
    }

    /** A private field, read as the screen shows it. */
    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the owner's runtime class, so a field declared in a
        // superclass needs the three-argument form.
        return get(owner.getClass(), owner, name);
    }

    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        // Private fields can only be read after setAccessible.
        f.setAccessible(true);
        return f.get(owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        // Number covers fields declared as byte, short or int.
        return ((Number) get(owner, name)).intValue();
    }

    /** The lines a ScrollTextBox shows. */
    static String text(ScrollTextBox box) throws Exception {
        StringBuffer sb = new StringBuffer();
        java.util.Vector lines = (java.util.Vector) get(box, "lines");
        for (int i = 0; i < lines.size(); i++) {
            // Every line ends with '\n', so a box's text always ends with one, and an empty box
            // gives "".
            sb.append(get(lines.elementAt(i), "text")).append('\n');
        }
        return sb.toString();
    }

    /**
     * Draws on a screen-sized image as the game's own Graphics does, and records where each string
     * and each image lands, so a case can read where a paint put them.
     */
    static final class Recorder extends J2SEDisplayGraphics {
        private final Vector strings = new Vector();
        private final Vector images = new Vector();

        Recorder() {
            // The image is 240 by 320.
            this(new J2SEMutableImage(240, 320));
        }

        private Recorder(J2SEMutableImage image) {
            super(clipped((BufferedImage) image.getImage()), image);
        }

        /** The image's own graphics clipped to it, as MicroEmulator's mutable image hands them out. */
        private static Graphics2D clipped(BufferedImage image) {
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            return g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            // The colour is cut to its low 24 bits so it matches 0xRRGGBB values in xOf and
            // textIn.
            strings.addElement(new Object[] { s, new int[] { getColor() & 0xffffff, x, y } });
            super.drawString(s, x, y, anchor);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            images.addElement(new Object[] { img, new int[] { x, y } });
            super.drawImage(img, x, y, anchor);
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
            images.addElement(new Object[] { img, new int[] { x, y } });
            super.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
        }

        /** The x of the last drawing of the text in the colour, or MIN_VALUE. */
        int xOf(String text, int color) {
            // Later drawings overwrite earlier ones, so the last one counts. MIN_VALUE means the
            // text was never drawn in that colour.
            int x = Integer.MIN_VALUE;
            for (int i = 0; i < strings.size(); i++) {
                Object[] e = (Object[]) strings.elementAt(i);
                int[] at = (int[]) e[1];
                if (e[0].equals(text) && at[0] == color) {
                    x = at[1];
                }
            }
            return x;
        }

        /** The strings drawn in the colour, joined. */
        String textIn(int color) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < strings.size(); i++) {
                Object[] e = (Object[]) strings.elementAt(i);
                if (((int[]) e[1])[0] == color) {
                    sb.append(e[0]);
                }
            }
            return sb.toString();
        }

        /** The x and y of the last drawing of the image, or null. */
        int[] placeOf(Image img) {
            int[] at = null;
            for (int i = 0; i < images.size(); i++) {
                Object[] e = (Object[]) images.elementAt(i);
                // Images are compared by identity, not by their pixels.
                if (e[0] == img) {
                    at = (int[]) e[1];
                }
            }
            return at;
        }
    }
}
