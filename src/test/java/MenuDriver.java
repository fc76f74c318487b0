import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Plays the game by keys, as a player does: from the start to the main menu, and around the main
 * menu. Each test class boots once; these helpers bring it to a known place.
 */
final class MenuDriver {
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
        for (int i = 0; i < 5 && menuState() == 1; i++) {
            waitNoPopup();
            Emulator.press(Emulator.FIRE);
        }
        waitMenu("the main menu", 2);
    }

    /** The main menu's state: 0 loading, 1 title, 2 menu, 3 sub menu, 4/5 panel, 6 purchase. */
    static int menuState() {
        return canvas.mainMenuScreen == null ? -1 : MainMenuScreen.getState(canvas.mainMenuScreen);
    }

    static int selected() {
        return MainMenuScreen.getMainMenu(canvas.mainMenuScreen).getSelectedValue();
    }

    /** Moves the main menu's cursor down to the entry with this id, then confirms it. */
    static void choose(int id) throws Exception {
        for (int i = 0; i < 12 && selected() != id; i++) {
            Emulator.press(Emulator.DOWN);
        }
        if (selected() != id) {
            throw new AssertionError("no main menu entry " + id);
        }
        Emulator.press(Emulator.FIRE);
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

    /** Waits until a popup has opened far enough to take keys. */
    static void waitPopup() throws Exception {
        Emulator.waitUntil("a popup", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object popup = get(PopupDialog.class, null, "current");
                return popup != null && ((BubbleFrame) get(PopupDialog.class, popup, "frame")).isOpen();
            }
        }, 10000);
    }

    /** Waits until no popup is shown (popups take every key while they are). */
    static void waitNoPopup() throws Exception {
        Emulator.waitUntil("the popup to close", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(PopupDialog.class, null, "current") == null;
            }
        }, 10000);
    }

    /** A private field, read as the screen shows it. */
    static Object get(Object owner, String name) throws Exception {
        return get(owner.getClass(), owner, name);
    }

    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The lines a ScrollTextBox shows. */
    static String text(ScrollTextBox box) throws Exception {
        StringBuffer sb = new StringBuffer();
        java.util.Vector lines = (java.util.Vector) get(box, "lines");
        for (int i = 0; i < lines.size(); i++) {
            sb.append(get(lines.elementAt(i), "text")).append('\n');
        }
        return sb.toString();
    }
}
