import java.util.concurrent.Callable;

/**
 * Plays the world by keys for the drive, helicopter and mode tests: starts a game from the main
 * menu, walks the hero into an event's area, and answers the popups on the way.
 */
final class PlayDriver {

    /** From wherever the game is, back to the main menu and into a new story game at its start. */
    static void newStoryGame() throws Exception {
        toMainMenu();
        MenuDriver.choose(0);
        MenuDriver.waitMenu("the story sub menu", 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the difficulties", new Callable<Boolean>() {
            public Boolean call() {
                return MainMenuScreen.getPopupMenu(MenuDriver.canvas.mainMenuScreen) != null;
            }
        }, 5000);
        Emulator.press(Emulator.FIRE);
        waitWorld();
    }

    static void toMainMenu() throws Exception {
        if (GameCanvas.state != GameCanvas.STATE_MAIN_MENU || MenuDriver.menuState() != 2) {
            MenuDriver.waitNoPopup();
            MenuDriver.canvas.showMainMenu();
            MenuDriver.passTitle();
        }
    }

    /** Waits until the world has loaded and shows the scene. */
    static void waitWorld() throws Exception {
        Emulator.waitUntil("the world", new Callable<Boolean>() {
            public Boolean call() {
                GameController w = MenuDriver.canvas.worldScreen;
                return GameCanvas.state == GameCanvas.STATE_GAME_WORLD && w != null && w.state == 3;
            }
        }, 30000);
    }

    static int sceneId() {
        return MenuDriver.canvas.worldScreen.actionMenu.getSceneId();
    }

    /** Holds a direction key until the condition holds, closing any popup that shows on the way. */
    static void walk(int key, Callable<Boolean> until, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        boolean held = false;
        try {
            while (!until.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("walked without reaching " + what);
                }
                if (PopupDialog.isShowing()) {
                    MenuDriver.canvas.keyReleased(key);
                    held = false;
                    closePopup();
                } else if (!held) {
                    MenuDriver.canvas.keyPressed(key);
                    held = true;
                }
                Thread.sleep(30);
            }
        } finally {
            MenuDriver.canvas.keyReleased(key);
        }
    }

    /** Waits until a popup takes keys, then presses FIRE to close it. */
    static void closePopup() throws Exception {
        MenuDriver.waitPopup();
        Emulator.press(Emulator.FIRE);
    }

    static Object get(Object owner, String name) throws Exception {
        return MenuDriver.get(owner, name);
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Number) MenuDriver.get(owner, name)).intValue();
    }
}
