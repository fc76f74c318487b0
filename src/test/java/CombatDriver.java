import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Plays the fights by keys: starts a story game from the main menu, walks the hero along the
 * map's lanes into the combat events' areas, holds the fire key, and reads what the world shows.
 */
final class CombatDriver {

    /**
     * Boots Main (sound off at the prompt) and starts a story game at the first difficulty;
     * returns once the hero can walk.
     */
    static void newStoryGame() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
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
        // The street's first event opens every HUD part; its popups are closed as a player would.
        waitUntil("the opening event", new Callable<Boolean>() {
            public Boolean call() {
                return SaveData.openWeaponUI && !world().mapView.active;
            }
        }, 10000);
        closePopups();
    }

    static GameController world() {
        return MenuDriver.canvas.worldScreen;
    }

    static void waitWorld() throws Exception {
        waitUntil("the world", new Callable<Boolean>() {
            public Boolean call() {
                GameController w = world();
                return GameCanvas.state == GameCanvas.STATE_GAME_WORLD && w != null && w.state == 3 && w.subState == 0;
            }
        }, 30000);
    }

    static int sceneId() {
        return world().actionMenu.getSceneId();
    }

    static Player2 hero() {
        return SaveData.hero;
    }

    /** Closes the popups that are showing, one FIRE each. */
    static void closePopups() throws Exception {
        for (int i = 0; i < 5 && PopupDialog.isShowing(); i++) {
            MenuDriver.waitPopup();
            Emulator.press(Emulator.FIRE);
            Thread.sleep(200);
        }
    }

    /** The text of the popup that shows, or null. */
    static String popupText() throws Exception {
        Object popup = MenuDriver.get(PopupDialog.class, null, "current");
        if (popup == null) {
            return null;
        }
        String[] lines = (String[]) MenuDriver.get(popup, "lines");
        if (lines != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                sb.append(lines[i]);
            }
            return sb.toString();
        }
        return MenuDriver.text((ScrollTextBox) MenuDriver.get(popup, "panel"));
    }

    /** The screen the world shows over the scene (subState 1), or null. */
    static Object screen() throws Exception {
        return world().subState == 1 ? MenuDriver.get(world(), "currentScreen") : null;
    }

    /** Walks until the world opens a screen of this kind (an event's screen). */
    static Object walkToScreen(int key, final Class<?> type) throws Exception {
        walk(key, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return type.isInstance(screen());
            }
        }, "a " + type.getName());
        return screen();
    }

    /** Holds a direction key until the hero's x (RIGHT/LEFT) or y (UP/DOWN) reaches the value. */
    static void walkTo(final int key, final int value) throws Exception {
        walk(key, new Callable<Boolean>() {
            public Boolean call() {
                Player2 h = hero();
                return key == Emulator.RIGHT ? h.x >= value : key == Emulator.LEFT ? h.x <= value
                        : key == Emulator.DOWN ? h.y >= value : h.y <= value;
            }
        }, "the hero at " + value);
    }

    /** Walks the hero over every reward lying on the ground, as a player picks them up. */
    static void collectRewards() throws Exception {
        for (int n = 0; n < 8; n++) {
            Sprite lying = null;
            Vector v = rewards();
            for (int i = 0; i < v.size() && lying == null; i++) {
                if (rewardState(v.elementAt(i)) == 1) {
                    lying = (Sprite) v.elementAt(i);
                }
            }
            if (lying == null) {
                return;
            }
            final Sprite r = lying;
            walk(r.x > hero().x ? Emulator.RIGHT : Emulator.LEFT, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Math.abs(r.x - hero().x) <= 4 || rewardState(r) != 1;
                }
            }, "the reward's column");
            walk(r.y + 6 > hero().y ? Emulator.DOWN : Emulator.UP, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Math.abs(r.y + 6 - hero().y) <= 4 || rewardState(r) != 1;
                }
            }, "the reward");
        }
    }

    /** Holds a key until the condition holds; a popup that opens on the way is closed first. */
    static void walk(int key, Callable<Boolean> until, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        boolean held = false;
        try {
            while (!until.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("walked without reaching " + what + "; hero at " + hero().x + "," + hero().y);
                }
                if (PopupDialog.isShowing()) {
                    MenuDriver.canvas.keyReleased(key);
                    held = false;
                    closePopups();
                } else if (!held) {
                    MenuDriver.canvas.keyPressed(key);
                    held = true;
                }
                Thread.sleep(20);
            }
        } finally {
            MenuDriver.canvas.keyReleased(key);
        }
        Thread.sleep(100);
    }

    /** Holds a key until the condition holds or the time is up; returns whether it held. */
    static boolean hold(int key, Callable<Boolean> until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        MenuDriver.canvas.keyPressed(key);
        try {
            while (!until.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
            return true;
        } finally {
            MenuDriver.canvas.keyReleased(key);
        }
    }

    static void waitUntil(String what, Callable<Boolean> condition, long ms) throws Exception {
        Emulator.waitUntil(what, condition, ms);
    }

    /** The living enemies of the scene. */
    static Bullet[] enemies() {
        Vector v = Bullet.enemies;
        Vector alive = new Vector();
        for (int i = 0; v != null && i < v.size(); i++) {
            if (((Bullet) v.elementAt(i)).state4 != 10) {
                alive.addElement(v.elementAt(i));
            }
        }
        Bullet[] a = new Bullet[alive.size()];
        alive.copyInto(a);
        return a;
    }

    /** The shots in flight. */
    static int shots() throws Exception {
        return ((Vector) MenuDriver.get(Battle.class, null, "activeEffects")).size();
    }

    /** The ground rewards: lying (state 1) or floating their label (state 2). */
    static Vector rewards() throws Exception {
        return (Vector) MenuDriver.get(FloatingReward.class, null, "activeRewards");
    }

    /** Watches the ground rewards and collects the amounts whose "+amount" label floats. */
    static final class LabelWatch extends Thread {
        final Vector amounts = new Vector();
        volatile boolean running = true;

        LabelWatch() {
            setDaemon(true);
            start();
        }

        public void run() {
            while (running) {
                try {
                    Vector v = rewards();
                    for (int i = 0; i < v.size(); i++) {
                        Object r = v.elementAt(i);
                        Object amount = MenuDriver.get(FloatingReward.class, r, "amount");
                        if (rewardState(r) == 2 && !amounts.contains(r)) {
                            amounts.addElement(r);
                            amounts.addElement(amount);
                        }
                    }
                    Thread.sleep(5);
                } catch (Exception e) {
                    // the list changed under us; look again
                }
            }
        }

        /** Stops watching; returns the amounts that floated, in order. */
        Vector finish() throws Exception {
            running = false;
            join();
            Vector result = new Vector();
            for (int i = 1; i < amounts.size(); i += 2) {
                result.addElement(amounts.elementAt(i));
            }
            return result;
        }
    }

    static int rewardState(Object reward) throws Exception {
        return ((Byte) MenuDriver.get(FloatingReward.class, reward, "state")).intValue();
    }

    /** The count the bag really holds (ItemUsage.getItemCount always reports 999). */
    static int bagCount(int id) {
        int n = 0;
        for (int i = 0; SaveData.teamItems != null && i < SaveData.teamItems.length; i++) {
            if (SaveData.teamItems[i][0] == id) {
                n += SaveData.teamItems[i][1];
            }
        }
        return n;
    }

    static TreasureBox box(int boxId) throws Exception {
        for (int i = 0; GameController.weapons != null && i < GameController.weapons.length; i++) {
            if (((Short) MenuDriver.get(TreasureBox.class, GameController.weapons[i], "boxId")).shortValue() == boxId) {
                return GameController.weapons[i];
            }
        }
        throw new AssertionError("no box " + boxId + " in scene " + sceneId());
    }
}
