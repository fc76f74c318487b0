import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Plays the world by keys, as a player does: starts a story game from the main menu, waits for
 * the world to play, walks the hero (holding an arrow key) into the events' areas, holds the fire
 * key, answers the popups on the way, and reads what the world shows.
 */
final class WorldDriver {

    static GameController world() {
        return MenuDriver.canvas.worldScreen;
    }

    static Player2 hero() {
        return SaveData.hero;
    }

    static int sceneId() {
        return world().actionMenu.getSceneId();
    }

    /** The screen the world shows over the scene (an event's or the in-game menu's), or null. */
    static Object screen() throws Exception {
        return MenuDriver.get(world(), "currentScreen");
    }

    /** From wherever the game is: the main menu, story, new game, the first difficulty; returns once the hero can walk. */
    static void newGame() throws Exception {
        newGame(0);
    }

    /** From wherever the game is: the main menu, story, new game, the difficulty row; returns once the hero can walk. */
    static void newGame(int difficultyRow) throws Exception {
        openDifficulties();
        // One DOWN per row, counted from the top row.
        for (int i = 0; i < difficultyRow; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // The world must be playing before event 1 can be waited for.
        waitPlaying();
        // The street's first event (auto) opens every HUD part and gives the first task.
        Emulator.waitUntil("the opening event", new Callable<Boolean>() {
            public Boolean call() {
                return finished(1);
            }
        }, 10000);
        // Event 1 leaves screens and popups behind, so the world is waited for again.
        waitPlaying();
    }

    /** From wherever the game is: the main menu, story, new game; the difficulties show. */
    static void openDifficulties() throws Exception {
        MenuDriver.toMainMenu();
        MenuDriver.chooseSub(0, 8);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the difficulties", new Callable<Boolean>() {
            public Boolean call() {
                return MainMenuScreen.getPopupMenu(MenuDriver.canvas.mainMenuScreen) != null;
            }
        }, 5000);
    }

    /** Waits until the world has loaded and shows a scene. */
    static void waitWorld() throws Exception {
        Emulator.waitUntil("the world", new Callable<Boolean>() {
            public Boolean call() {
                GameController w = world();
                return GameCanvas.state == GameCanvas.STATE_GAME_WORLD && w != null && w.state == 3;
            }
        }, 30000);
    }

    /**
     * Waits for the world to play: no screen, script, dialog or popup for six frames (and 150 ms)
     * (an event that the last one enables starts in a frame after it). Popups that ask for a key
     * are answered with FIRE, as a player would; timed ones close by themselves.
     */
    static void waitPlaying() throws Exception {
        // since[0] holds the wall-clock start of the current playing streak and since[1] the frame
        // count at that moment. A value of 0 means there is no streak. An array is used because
        // the callable can only capture finals.
        final long[] since = { 0, 0 };
        Emulator.waitUntil("the world to play", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object popup = MenuDriver.popup();
                // Only popups of type 0 or 1 are answered. Timed popups are left to close by
                // themselves.
                if (popup != null && MenuDriver.popupType(popup) <= 1 && MenuDriver.isOpen(popup)) {
                    MenuDriver.closePopup();
                }
                GameController w = world();
                boolean playing = GameCanvas.state == GameCanvas.STATE_GAME_WORLD && w != null && w.state == 3
                        && w.subState == 0 && w.mapView != null && !w.mapView.active
                        && !DialogPanel.isShowing() && !PopupDialog.isShowing();
                if (!playing) {
                    // Any poll that is not playing resets the streak, so an event starting in
                    // between restarts the count.
                    since[0] = 0;
                } else if (since[0] == 0) {
                    since[0] = System.currentTimeMillis();
                    since[1] = Emulator.FrameCounter.count;
                }
                return playing && System.currentTimeMillis() - since[0] >= 150
                        && (Emulator.FrameCounter.count - since[1] >= 6 || !Emulator.FrameCounter.running());
            }
        }, 30000);
    }

    /** Leaves the screens the world shows over the scene, by the right soft key as a player does, until the scene shows again. */
    static void closeScreens() throws Exception {
        // At most six rounds. Each closes the popups, then presses the right soft key while a
        // screen shows.
        for (int i = 0; i < 6 && (world().subState != 0 || PopupDialog.isShowing()); i++) {
            MenuDriver.closePopups();
            if (world().subState != 0) {
                Emulator.press(Emulator.SOFT_RIGHT);
            }
        }
        Emulator.waitUntil("the scene", new Callable<Boolean>() {
            public Boolean call() {
                return world().subState == 0 && !PopupDialog.isShowing();
            }
        }, 10000);
    }

    /** Holds a key until the condition holds; a popup that opens on the way is closed first. */
    static void walk(int key, Callable<Boolean> until, String what) throws Exception {
        // A 20 s limit, stretched by WAIT_FACTOR like every other wait.
        long end = System.currentTimeMillis() + 20000L * Emulator.WAIT_FACTOR;
        boolean held = false;
        try {
            while (!until.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("walked without reaching " + what + " (" + Emulator.state() + ")");
                }
                if (PopupDialog.isShowing()) {
                    // The key is released while a popup shows and pressed again once it is gone.
                    // held tracks which of the two the canvas last saw.
                    MenuDriver.canvas.keyReleased(key);
                    held = false;
                    MenuDriver.closePopups();
                } else if (!held) {
                    MenuDriver.canvas.keyPressed(key);
                    held = true;
                }
                Thread.sleep(10);
            }
        } finally {
            // Releases the key even on failure, so it is not left down for the next step.
            MenuDriver.canvas.keyReleased(key);
        }
        // Lets two frames pass so the release has taken effect before the caller reads positions.
        Emulator.frames(2, 30);
    }

    /** Holds a direction key until the hero's x (RIGHT/LEFT) or y (UP/DOWN) reaches the value. */
    static void walkTo(final int key, final int value) throws Exception {
        walk(key, new Callable<Boolean>() {
            public Boolean call() {
                Player2 h = hero();
                // Any key other than RIGHT, LEFT or DOWN is handled as UP and compares y <= value.
                return key == Emulator.RIGHT ? h.x >= value : key == Emulator.LEFT ? h.x <= value
                        : key == Emulator.DOWN ? h.y >= value : h.y <= value;
            }
        }, "the hero at " + value);
    }

    /**
     * Holds an arrow key until the hero's x (LEFT/RIGHT) or y (UP/DOWN) passes target, the hero
     * stands still against something (for 10 frames and 250 ms), or the scene changes.
     */
    static void walkAsFarAs(int key, int target) throws Exception {
        boolean horizontal = key == Emulator.LEFT || key == Emulator.RIGHT;
        // sign * (at - target) >= 0 means the target is reached. For example, LEFT to 0 from x 12
        // gives -12 and keeps walking, while x -1 gives 1 and stops.
        int sign = key == Emulator.LEFT || key == Emulator.UP ? -1 : 1;
        GameController w = world();
        // MIN_VALUE makes the first reading count as movement.
        int last = Integer.MIN_VALUE;
        long still = System.currentTimeMillis();
        long stillFrame = Emulator.FrameCounter.count;
        long end = still + 20000L * Emulator.WAIT_FACTOR;
        MenuDriver.canvas.keyPressed(key);
        try {
            // Also stops when the world object is replaced or leaves state 3, that is, when the
            // scene changes.
            while (world() == w && w.state == 3) {
                int at = horizontal ? SaveData.hero.x : SaveData.hero.y;
                if (sign * (at - target) >= 0) {
                    break;
                }
                if (at != last) {
                    last = at;
                    still = System.currentTimeMillis();
                    stillFrame = Emulator.FrameCounter.count;
                } else if (System.currentTimeMillis() - still >= 250 && Emulator.FrameCounter.count - stillFrame >= 10) {
                    break;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the hero keeps walking (" + Emulator.state() + ")");
                }
                Thread.sleep(5);
            }
        } finally {
            MenuDriver.canvas.keyReleased(key);
        }
        Emulator.frames(2, 30);
    }

    /** Walks into scene 1's exit by the top band and the right edge, past the other jobs' event areas. */
    static void walkToSceneTwo() throws Exception {
        // The order matters: left edge, then top, then along the top band to x 240, then down to
        // 320.
        walkAsFarAs(Emulator.LEFT, 0);
        walkAsFarAs(Emulator.UP, 0);
        walkAsFarAs(Emulator.RIGHT, 240);
        walkAsFarAs(Emulator.DOWN, 320);
        waitPlaying();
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

    /**
     * Holds a key until the condition holds or ms (stretched like every wait) are up; returns
     * whether it held.
     */
    static boolean hold(int key, Callable<Boolean> until, long ms) throws Exception {
        // Only hold stretches ms. holdFor takes ms as given.
        return holdFor(key, until, ms * Emulator.WAIT_FACTOR);
    }

    /** Holds a key until the condition holds or for ms at most (a step, not a wait); returns whether it held. */
    static boolean holdFor(int key, Callable<Boolean> until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        MenuDriver.canvas.keyPressed(key);
        try {
            while (!until.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(10);
            }
            return true;
        } finally {
            MenuDriver.canvas.keyReleased(key);
        }
    }

    /** Holds an arrow key until a cursor field of the screen reaches the value (RIGHT/DOWN from below, LEFT/UP from above). */
    static void moveCursor(final Object screen, final int key, final String field, final int value) throws Exception {
        MenuDriver.canvas.keyPressed(key);
        try {
            Emulator.waitUntil("the cursor at " + value, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    int at = MenuDriver.getInt(screen, field);
                    // RIGHT and DOWN wait for at >= value. Any other key waits for at <= value.
                    return key == Emulator.RIGHT || key == Emulator.DOWN ? at >= value : at <= value;
                }
            }, 10000);
        } finally {
            MenuDriver.canvas.keyReleased(key);
        }
    }

    /** From the street's start, walks down into the drive event (20) and waits for the road. */
    static DriveScene walkIntoTheDrive() throws Exception {
        walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() {
                return DriveScene.isActive();
            }
        }, "the drive event");
        Emulator.waitUntil("the road", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DriveScene.isActive() && MenuDriver.getInt(DriveScene.getInstance(), "state") == 2;
            }
        }, 10000);
        return DriveScene.getInstance();
    }

    /** Answers the drive lesson's tips as a player (FIRE on each) until its script ends. */
    static void passTheLesson() throws Exception {
        Emulator.waitUntil("the end of the lesson", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (MenuDriver.isOpen(MenuDriver.popup())) {
                    MenuDriver.closePopup();
                }
                return !world().mapView.active;
            }
        }, 30000);
    }

    /** Waits for the death menu (the hero at hp 0) to take keys. */
    static void waitDeathMenu() throws Exception {
        Emulator.waitUntil("the death menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Byte) MenuDriver.get(world().actionMenu, "deathState")).intValue() == 2;
            }
        }, 20000);
    }

    static String dialogText() throws Exception {
        Object dialog = MenuDriver.get(DialogPanel.class, null, "instance");
        return MenuDriver.text((ScrollTextBox) MenuDriver.get(dialog, "textBox"));
    }

    /**
     * Waits until a zombie coming down comes within the pistol's reach (80 px above the hero),
     * then holds FIRE until no enemy is left; returns whether none is. The bag's bullets are
     * few, so the hero does not fire at a zombie out of reach.
     */
    static boolean shootWithinReach() throws Exception {
        Emulator.waitUntil("a zombie within reach", new Callable<Boolean>() {
            public Boolean call() {
                Bullet[] zombies = enemies();
                // Only the first enemy in the list is checked. With the hero at y 200, a zombie at
                // y 121 qualifies because 121 > 120.
                return zombies.length > 0 && zombies[0].y > hero().y - 80;
            }
        }, 15000);
        return hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return enemies().length == 0;
            }
        }, 10000);
    }

    static boolean finished(int eventId) {
        return ArrayUtil.contains(SaveData.finishedEvents, eventId);
    }

    /** The living enemies of the scene. */
    static Bullet[] enemies() {
        Vector v = Bullet.enemies;
        Vector alive = new Vector();
        for (int i = 0; v != null && i < v.size(); i++) {
            // state4 10 marks a dead enemy that is still in the list.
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

    static TreasureBox box(int boxId) throws Exception {
        for (int i = 0; GameController.weapons != null && i < GameController.weapons.length; i++) {
            if (((Short) MenuDriver.get(TreasureBox.class, GameController.weapons[i], "boxId")).shortValue() == boxId) {
                return GameController.weapons[i];
            }
        }
        throw new AssertionError("no box " + boxId + " in scene " + sceneId());
    }

    /** The ground rewards: lying (state 1) or floating their label (state 2). */
    static Vector rewards() throws Exception {
        return (Vector) MenuDriver.get(FloatingReward.class, null, "activeRewards");
    }

    static int rewardState(Object reward) throws Exception {
        return ((Byte) MenuDriver.get(FloatingReward.class, reward, "state")).intValue();
    }

    /**
     * Waits until every drop made so far lies on the ground: a kill or an opened box queues its
     * drops to the game's worker threads (ObjectPool), which place them and hand them to the game
     * thread (FloatingReward.pendingRewards), which lays them down in its next frame.
     */
    static void waitDrops() throws Exception {
        Callable<Boolean> landed = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ObjectPool.getEntries(ObjectPool.getInstance()).isEmpty()
                        && ((Vector) MenuDriver.get(FloatingReward.class, null, "pendingRewards")).isEmpty()
                        && !Emulator.running("Task", "run");
            }
        };
        Emulator.waitUntil("the drops to land", landed, 5000);
        // Seen done twice, a frame apart: a worker may have taken a drop just before the first look.
        Emulator.frames(1, 50);
        Emulator.waitUntil("the drops to land", landed, 5000);
    }

    /** Walks the hero over every reward lying on the ground, as a player picks them up. */
    static void collectRewards() throws Exception {
        waitDrops();
        long end = System.currentTimeMillis() + 20000L * Emulator.WAIT_FACTOR;
        // The loop ends when no reward lies in state 1. The deadline limits the total time across
        // all rewards.
        for (Sprite lying = nextLying(); lying != null; lying = nextLying()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("rewards left on the ground (" + Emulator.state() + ")");
            }
            final Sprite r = lying;
            // The column is aligned within 4 px first, then the row. Either walk stops early once
            // the reward leaves state 1.
            walk(r.x > hero().x ? Emulator.RIGHT : Emulator.LEFT, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Math.abs(r.x - hero().x) <= 4 || rewardState(r) != 1;
                }
            }, "the reward's column");
            // The target is the hero's y at 6 px below the reward's y, within 4 px.
            walk(r.y + 6 > hero().y ? Emulator.DOWN : Emulator.UP, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Math.abs(r.y + 6 - hero().y) <= 4 || rewardState(r) != 1;
                }
            }, "the reward");
        }
    }

    private static Sprite nextLying() throws Exception {
        Vector v = rewards();
        for (int i = 0; i < v.size(); i++) {
            if (rewardState(v.elementAt(i)) == 1) {
                return (Sprite) v.elementAt(i);
            }
        }
        return null;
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
                        // amounts holds pairs: the reward, then its amount. contains(r) keeps each
                        // reward from being added twice.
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
            // join ensures the watcher adds nothing after the pairs are read.
            join();
            Vector result = new Vector();
            // The odd indices hold the amounts.
            for (int i = 1; i < amounts.size(); i += 2) {
                result.addElement(amounts.elementAt(i));
            }
            return result;
        }
    }

    /**
     * Makes every roll of the game (DrawUtil.randomRange) come out the same: randomRange(0, 100)
     * answers roll. Returns the game's own generator, for putting back.
     */
    static Random pinRolls(final int roll) {
        Random own = GameCanvas.random;
        // Only nextInt() is overridden. Other Random methods still draw from this new generator.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
        return own;
    }

    /**
     * Keeps the roll of 100 out of the game's drop rolls: Bullet.die drops a row when
     * randomRange(0, 100) < its rate, and randomRange is inclusive, so a row "at 100 %" misses
     * one roll in 101 (a fault of the game, reported, not mended here). A test that counts the
     * sure drops of a fight it plays by keys uses this; every other roll stays random.
     */
    static void keepRollsBelowHundred() {
        GameCanvas.random = new Random() {
            public int nextInt() {
                int v;
                do {
                    v = super.nextInt();
                } while (Math.abs(v) % 101 == 100);
                return v;
            }
        };
    }
}
