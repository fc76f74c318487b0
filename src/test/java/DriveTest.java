/*
 * Drives the driving stage in the booted game and checks its rules by reading the scene's private
 * fields through MenuDriver's reflection helpers. All tests share one game and run in name order.
 * Each test either reuses the drive that is running or starts a new game and walks into the drive,
 * so a test still finds its starting point after an earlier one fails. Lesson tips are tracked
 * through the script's step index. Road objects are tracked through their Enemy state and hit
 * flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The driving stage, reached by its script command in the street (event 20 of /bin/s1e.txt:
 * drive 1 of /data/drive.txt with its lesson, teach event 1). The tests follow one drive in name
 * order; each one starts a new drive when it finds the game elsewhere.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DriveTest {
    /** Rows of the drive.txt sprite table. */
    private static final int ZOMBIE = 1, MEDKIT = 3;

    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.FIRE);
    }

    /** Road rules, on the still road of the lesson: a touch pays once, health stops at 100, only flagged rows shake. */
    @Test
    public void drive0RulesOfTheRoad() throws Exception {
        final DriveScene drive = atTip(1);
        // waitHit returns once the placed zombie's hit flag clears, that is, once the car has
        // touched it.
        waitHit(place(drive, ZOMBIE));
        assertNull("a zombie row does not shake the screen", MenuDriver.get(drive, "sinTable"));
        // Ten more frames and at least 300 ms: a second charge for the same touch would show in
        // the next check.
        Emulator.frames(10, 300);
        assertEquals("paid once", 95, hp(drive));
        // The medkit arrives at 95 health, so the sum would pass 100 without the cap.
        waitHit(place(drive, MEDKIT));
        assertEquals("health stops at 100", 100, hp(drive));
    }

    @Test
    public void drive1ObjectsComeTowardTheCarAndCollisionsCostSpeedAndHp() throws Exception {
        final DriveScene drive = atTip(1);
        final int before = hp(drive);
        Emulator.press(Emulator.FIRE);
        final Enemy barrier = (Enemy) waitObject(drive, 3);
        // A larger y is nearer the car, so y must grow while the obstacle approaches.
        final int y = Enemy.getSprite(barrier).y;
        Emulator.waitUntil("it comes toward the car", new Callable<Boolean>() {
            public Boolean call() {
                return Enemy.getSprite(barrier).y > y;
            }
        }, 3000);
        // The speed is read before the touch so that the slowdown can be compared.
        int speed = MenuDriver.getInt(drive, "speed");
        waitHit(barrier);
        assertTrue("the car slows", MenuDriver.getInt(drive, "speed") < speed);
        assertTrue("the screen shakes", MenuDriver.get(drive, "sinTable") != null);
        // A fixed obstacle costs 20 health per touch.
        assertEquals(before - 20, hp(drive));
    }

    @Test
    public void drive2PickupsPayHealthAndCoins() throws Exception {
        DriveScene drive = atTip(2);
        int hp = hp(drive);
        // This relies on earlier damage, such as drive1's obstacle, leaving health below full.
        // Otherwise the pickup's gain could not show.
        assertTrue(hp < 100);
        Emulator.press(Emulator.FIRE);
        waitHit(waitObject(drive, 2));
        // The cap is folded in: 85 health plus 20 expects 100, while 70 expects 90.
        assertEquals(Math.min(100, hp + 20), hp(drive));
        waitTip(3);
        int money = SaveData.money;
        Emulator.press(Emulator.FIRE);
        waitHit(waitObject(drive, 2));
        assertEquals(money + 10, SaveData.money);
        // runCoins counts only this drive's coins, so the single pickup reads exactly 10.
        assertEquals(10, MenuDriver.getInt(drive, "runCoins"));
    }

    /** Scraping costs health; at 0 the car's health refills to full, and the drive goes on. */
    @Test
    public void drive3SteeringIntoTheRoadsideCostsHpAndAtZeroRefills() throws Exception {
        final DriveScene drive = afterLesson();
        // The car sprite's x shows that holding LEFT moves it left.
        final SpriteAnimation car = (SpriteAnimation) MenuDriver.get(drive, "carTexture");
        int x = car.x;
        final int hp = hp(drive);
        // The key goes down through the canvas and not through press, so it stays held during both
        // waits until the finally block.
        MenuDriver.canvas.keyPressed(Emulator.LEFT);
        try {
            Emulator.waitUntil("the car to scrape the roadside", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return hp(drive) < hp;
                }
            }, 5000);
            assertTrue(car.x < x);
            assertTrue("skid marks", ((java.util.Vector) MenuDriver.get(drive, "effectSprites")).size() > 0);
            java.lang.reflect.Field level = DriveScene.class.getDeclaredField("health");
            level.setAccessible(true);
            // The field is a byte. Setting it to 2 lets the next scrape reach zero without
            // scraping from full health.
            level.setByte(drive, (byte) 2);
            Emulator.waitUntil("the health to refill", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Health below zero also ends the wait, so the next assertion reports the
                    // value and no timeout occurs.
                    return hp(drive) > 2 || hp(drive) < 0;
                }
            }, 5000);
            // The bound sits under 100 to leave room for further scrapes while LEFT stays held.
            assertTrue("refilled, not " + hp(drive), hp(drive) > 90);
            assertEquals(2, MenuDriver.getInt(drive, "state"));
        } finally {
            // The key is released even on failure, so later tests do not start with LEFT down.
            MenuDriver.canvas.keyReleased(Emulator.LEFT);
        }
    }

    @Test
    public void drive4LeftSoftKeyOpensTheSystemMenu() throws Exception {
        DriveScene drive = afterLesson();
        Emulator.press(Emulator.SOFT_LEFT);
        // State 8 is the open system menu; 2 is the running road, as drive6's wait also expects.
        assertEquals(8, MenuDriver.getInt(drive, "state"));
        HomeScreen menu = (HomeScreen) MenuDriver.get(drive, "homepage");
        assertEquals("回主菜单", lastEntry(menu));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, MenuDriver.getInt(drive, "state"));
    }

    @Test
    public void drive5TheStageEndsAndReturnsToTheWorld() throws Exception {
        afterLesson();
        final int money = SaveData.money;
        // The wait allows 30 s, stretched by WAIT_FACTOR, for the road to end on its own.
        Emulator.waitUntil("the end of the road", new Callable<Boolean>() {
            public Boolean call() {
                return !DriveScene.isActive();
            }
        }, 30000);
        WorldDriver.waitWorld();
        assertEquals(0, MenuDriver.canvas.worldScreen.subState);
        assertEquals("the exit of drive 1", 2, WorldDriver.sceneId());
        // The stage may pay coins on the way, so money can only stay level or grow.
        assertTrue(SaveData.money >= money);
    }

    /** In the factory, the world map in drive mode (event 24 of /bin/s2e.txt): choosing the street drives there. */
    @Test
    public void drive6TheWorldMapStartsADrive() throws Exception {
        // This test starts where drive5 ends. If the game is not in the world at scene 2 with no
        // drive running, it plays drive5 first.
        if (GameCanvas.state != GameCanvas.STATE_GAME_WORLD || WorldDriver.sceneId() != 2 || DriveScene.isActive()) {
            drive5TheStageEndsAndReturnsToTheWorld();
        }
        WorldDriver.walk(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MenuDriver.get(MenuDriver.canvas.worldScreen, "currentScreen") instanceof MapScreen;
            }
        }, "the world map event");
        final MapScreen map = (MapScreen) MenuDriver.get(MenuDriver.canvas.worldScreen, "currentScreen");
        // Row 0 of mapSizes gives the street's corner, and the cursor goes 10 units inside it on
        // each axis. A corner at 40,60 puts the cursor at 50,70.
        final short[] street = BattleScene.mapSizes[0];
        WorldDriver.moveCursor(map, Emulator.LEFT, "cursorX", street[0] + 10);
        WorldDriver.moveCursor(map, Emulator.UP, "cursorY", street[1] + 10);
        Emulator.waitUntil("the street under the cursor", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // hoverIndex 0 is the street, the same row 0 used for the cursor target.
                return MenuDriver.getInt(map, "hoverIndex") == 0;
            }
        }, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the road", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DriveScene.isActive() && MenuDriver.getInt(DriveScene.getInstance(), "state") == 2;
            }
        }, 10000);
        // An inactive script view means no lesson runs on this drive.
        assertTrue("no lesson on this drive", !MenuDriver.canvas.worldScreen.mapView.active);
    }

    private static int hp(DriveScene drive) throws Exception {
        return MenuDriver.getInt(drive, "health");
    }

    private static String lastEntry(HomeScreen menu) throws Exception {
        // The items array belongs to the HomeScreen's inner menu object, so two reflective reads
        // are needed.
        Renderable[] items = (Renderable[]) MenuDriver.get(MenuDriver.get(menu, "menu"), "items");
        return items[items.length - 1].getLabel();
    }

    /** Puts a sprite row on the road ahead of the car, as the script command 驾驶模式加入精灵 does. */
    private static Object place(DriveScene drive, int row) throws Exception {
        drive.addEnemy(row);
        Object[] road = (Object[]) MenuDriver.get(drive, "enemyVehicles");
        // This assumes addEnemy appends, so the newest road object is the last element.
        return road[road.length - 1];
    }

    /** The road object of this kind (1 drifting, 2 pickup, 3 fixed obstacle) that the lesson puts ahead. */
    private static Enemy waitObject(final DriveScene drive, final int kind) throws Exception {
        // A one-element array lets the anonymous Callable hand back its find, because it cannot
        // assign a local variable.
        final Enemy[] found = new Enemy[1];
        Emulator.waitUntil("a road object of kind " + kind, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object[] road = (Object[]) MenuDriver.get(drive, "enemyVehicles");
                for (int i = 0; road != null && i < road.length; i++) {
                    // A set hit flag means the object is still untouched. The last untouched
                    // object of the kind wins.
                    if (Enemy.getState((Enemy) road[i]) == kind && Enemy.isHit((Enemy) road[i])) {
                        found[0] = (Enemy) road[i];
                    }
                }
                return found[0] != null;
            }
        }, 5000);
        return found[0];
    }

    private static void waitHit(final Object object) throws Exception {
        Emulator.waitUntil("the car to touch the object", new Callable<Boolean>() {
            public Boolean call() {
                return !Enemy.isHit((Enemy) object);
            }
        }, 5000);
    }

    /** The drive with the lesson's tip n (1-3) showing; a new drive when it is past that tip. */
    private static DriveScene atTip(int n) throws Exception {
        // A new drive is needed when none runs, when the lesson is already past tip n (tips only
        // move forward), or when no lesson script runs.
        if (!DriveScene.isActive() || tip() > n || !MenuDriver.canvas.worldScreen.mapView.active) {
            startDrive();
        }
        waitTip(n);
        return DriveScene.getInstance();
    }

    /** The drive after its lesson, with free steering and traffic. */
    private static DriveScene afterLesson() throws Exception {
        if (!DriveScene.isActive()) {
            startDrive();
        }
        WorldDriver.passTheLesson();
        return DriveScene.getInstance();
    }

    private static void startDrive() throws Exception {
        WorldDriver.newGame();
        WorldDriver.walkIntoTheDrive();
    }

    /** The lesson tip showing: 1 at script line 0, 2 at line 3, 3 at line 6; 0 for none. */
    private static int tip() throws Exception {
        // Integer division groups three script lines per tip: step 0 gives 1, step 4 gives 2, step
        // 6 gives 3.
        return PopupDialog.isShowing() ? MenuDriver.getInt(MenuDriver.canvas.worldScreen.mapView, "stepIndex") / 3 + 1 : 0;
    }

    private static void waitTip(final int n) throws Exception {
        Emulator.waitUntil("lesson tip " + n, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Earlier tips are closed so that the lesson moves on toward tip n.
                if (tip() > 0 && tip() < n) {
                    MenuDriver.closePopup();
                }
                return tip() == n;
            }
        }, 20000);
        // The wait ensures the tip popup has finished opening before the test presses keys.
        MenuDriver.waitPopup();
    }
}
