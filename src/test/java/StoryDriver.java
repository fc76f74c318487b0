import java.util.concurrent.Callable;

/**
 * Plays story mode by keys: a new game from the main menu, walks, talks. The scene's zombies are
 * kept still (CheatForm.closeAi, the game's own debug switch) so that they neither bite nor chase
 * the hero off the paths the story tests walk; they still stand where they spawned.
 */
final class StoryDriver {

    static GameController world() {
        return MenuDriver.canvas.worldScreen;
    }

    /** From wherever the game is, back to the main menu, then story, new game, the difficulty row. */
    static void newGame(int difficultyRow) throws Exception {
        openDifficulties();
        for (int i = 0; i < difficultyRow; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        waitPlaying();
    }

    /** From wherever the game is, back to the main menu, then story, new game: the difficulties show. */
    static void openDifficulties() throws Exception {
        if (GameCanvas.state != GameCanvas.STATE_MAIN_MENU || MenuDriver.menuState() != 2) {
            MenuDriver.canvas.showMainMenu();
            MenuDriver.passTitle();
        }
        MenuDriver.choose(0);
        MenuDriver.waitMenu("the story sub menu", 3);
        Menu sub = MainMenuScreen.getSubMenu(MenuDriver.canvas.mainMenuScreen);
        for (int i = 0; i < 4 && sub.getSelectedValue() != 8; i++) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the difficulties", new Callable<Boolean>() {
            public Boolean call() {
                return MainMenuScreen.getPopupMenu(MenuDriver.canvas.mainMenuScreen) != null;
            }
        }, 5000);
    }

    /** Waits for the world to play with no script, dialog or popup running for 300 ms, and stills the zombies. */
    static void waitPlaying() throws Exception {
        final long[] since = { 0 };
        try {
            Emulator.waitUntil("the world to play", new Callable<Boolean>() {
                public Boolean call() {
                    GameController w = MenuDriver.canvas.worldScreen;
                    boolean playing = GameCanvas.state == GameCanvas.STATE_GAME_WORLD && w != null && w.state == 3
                            && w.subState == 0 && w.mapView != null && !w.mapView.active
                            && !DialogPanel.isShowing() && !PopupDialog.isShowing();
                    if (!playing) {
                        since[0] = 0;
                    } else if (since[0] == 0) {
                        since[0] = System.currentTimeMillis();
                    }
                    return playing && System.currentTimeMillis() - since[0] >= 300;
                }
            }, 30000);
        } catch (AssertionError e) {
            dump();
            throw e;
        }
        CheatForm.closeAi = true;
    }

    /** Holds an arrow key until the hero's x (LEFT/RIGHT) or y (UP/DOWN) passes target, stops or the scene changes. */
    static void walk(int key, int target) throws Exception {
        boolean horizontal = key == Emulator.LEFT || key == Emulator.RIGHT;
        int sign = key == Emulator.LEFT || key == Emulator.UP ? -1 : 1;
        GameController w = world();
        int last = Integer.MIN_VALUE;
        long still = System.currentTimeMillis();
        MenuDriver.canvas.keyPressed(key);
        try {
            while (world() == w && w.state == 3 && System.currentTimeMillis() - still < 700) {
                int at = horizontal ? SaveData.hero.x : SaveData.hero.y;
                if (sign * (at - target) >= 0) {
                    break;
                }
                if (at != last) {
                    last = at;
                    still = System.currentTimeMillis();
                }
                Thread.sleep(10);
            }
        } finally {
            MenuDriver.canvas.keyReleased(key);
        }
        Thread.sleep(100);
    }

    /** Walks into scene 1's exit by the top band and the right edge, past the other testers' event areas. */
    static void walkToSceneTwo() throws Exception {
        walk(Emulator.LEFT, 0);
        walk(Emulator.UP, 0);
        walk(Emulator.RIGHT, 240);
        walk(Emulator.DOWN, 320);
        waitPlaying();
    }

    /** Tells where the game stands when a wait fails: the world's states, the hero, the running event. */
    static void dump() throws Exception {
        GameController w = world();
        ScriptEvent event = w == null || w.mapView == null ? null : (ScriptEvent) MenuDriver.get(w.mapView, "activeEvent");
        System.out.println("canvas " + GameCanvas.state + (w == null ? "" : " world " + w.state + "/" + w.subState
                + " scene " + w.actionMenu.getSceneId()) + " hero " + SaveData.hero.x + "," + SaveData.hero.y
                + " event " + (event == null ? null : event.name) + " dialog " + DialogPanel.isShowing()
                + " popup " + PopupDialog.isShowing());
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        Emulator.waitUntil(what, condition, 10000);
    }

    static String dialogText() throws Exception {
        Object dialog = MenuDriver.get(DialogPanel.class, null, "instance");
        return MenuDriver.text((ScrollTextBox) MenuDriver.get(dialog, "textBox"));
    }

    /** The count the bag holds (ItemUsage.getItemCount answers 999 for every id). */
    static int itemCount(int id) {
        int count = 0;
        for (int i = 0; SaveData.teamItems != null && i < SaveData.teamItems.length; i++) {
            if (SaveData.teamItems[i][0] == id) {
                count += SaveData.teamItems[i][1];
            }
        }
        return count;
    }

    static boolean finished(int eventId) {
        return ArrayUtil.contains(SaveData.finishedEvents, eventId);
    }
}
