/*
 * Drives the street's attack waves and the poison trap by keys through WorldDriver and MenuDriver,
 * reading the wave state by reflection from the object that StatusBar holds in "current". The
 * fixed name order runs the wave test first, from the game that @BeforeClass boots and starts; the
 * death test then starts its own new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The attack waves of the street (event 15, "进攻模式 1") until the mission fails, and the death
 * menu after the poison trap (event 16, "立即死亡").
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WavesAndDeathTest {

    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
        WorldDriver.newGame();
    }

    static Object waves() throws Exception {
        // A null instance makes MenuDriver read the static field "current" of StatusBar, so every
        // helper below looks at whatever wave state is live at the moment of the call.
        return MenuDriver.get(StatusBar.class, null, "current");
    }

    /** Milliseconds until the next wave, as the "下一波 mm:ss" counter shows them. */
    static long countdown() throws Exception {
        Object w = waves();
        long start = ((Long) MenuDriver.get(w, "startTime")).longValue();
        int seconds = ((Byte) MenuDriver.get(w, "currentDuration")).intValue();
        // For example, a 10 s duration started 3200 ms ago gives 10000 - 3200 = 6800; the value
        // goes negative once the wave is overdue.
        return seconds * 1000 - (System.currentTimeMillis() - start);
    }

    static int wavesLeft() throws Exception {
        return ((Byte) MenuDriver.get(waves(), "wavesLeft")).intValue();
    }

    static boolean waiting() throws Exception {
        return ((Boolean) MenuDriver.get(waves(), "waiting")).booleanValue();
    }

    @Test
    public void a_wavesComeUntilOneReachesTheGuardedPlaceAndTheMissionFails() throws Exception {
        WorldDriver.walkTo(Emulator.RIGHT, 180);
        WorldDriver.walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() {
                return StatusBar.isRunning();
            }
        }, "the attack waves");
        // Right after the event starts, the state waits for the first of two waves.
        assertTrue(waiting());
        assertEquals(2, wavesLeft());
        long first = countdown();
        Thread.sleep(1000);
        // One second of sleep must take at least 500 ms off the counter, which leaves slack for
        // thread scheduling.
        assertTrue("the counter runs", countdown() < first - 500);
        Emulator.waitUntil("the first wave", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.enemies().length == 1;
            }
        }, 5000);
        // The first wave's arrival brings the count of waves left down from 2 to 1.
        assertEquals(1, wavesLeft());
        assertTrue(WorldDriver.shootWithinReach());
        // The counter is running again and still positive, so the wait for the second wave has
        // begun.
        Emulator.waitUntil("the counter for the next wave", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return waiting() && countdown() > 0;
            }
        }, 3000);
        // The second wave is the last, so it must show up with no waves left.
        Emulator.waitUntil("the second wave", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return WorldDriver.enemies().length == 1 && wavesLeft() == 0;
            }
        }, 6000);
        // This one is let through to the guarded place around the hero.
        Emulator.waitUntil("the mission failed", new Callable<Boolean>() {
            public Boolean call() {
                // The hero does not shoot here; the test treats subState 7 as the failed mission.
                return WorldDriver.world().subState == 7;
            }
        }, 15000);
        assertEquals("任务失败！", MenuDriver.closePopup().trim());
        // The wave state owns the menu shown after the failure, with its first row selected.
        final Menu2 menu = (Menu2) MenuDriver.get(waves(), "menu");
        assertEquals("读取存档", menu.getSelected());
        Emulator.press(Emulator.DOWN);
        assertEquals("回主菜单", menu.getSelected());
        Emulator.press(Emulator.FIRE);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
    }

    @Test
    public void b_atHpZeroTheDeathMenuOffersReviveLoadAndMainMenu() throws Exception {
        WorldDriver.newGame();
        WorldDriver.walkTo(Emulator.RIGHT, 76);
        WorldDriver.walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.world().subState == 4;
            }
        }, "the poison");
        assertEquals(0, WorldDriver.hero().stats[1]);
        assertEquals(10, WorldDriver.hero().state4);
        // The scene is taken before the wait because the death menu is read from that same object
        // afterwards.
        final BattleScene scene = WorldDriver.world().actionMenu;
        WorldDriver.waitDeathMenu();
        Menu2 menu = (Menu2) MenuDriver.get(scene, "deathMenu");

        assertEquals("原地复活", menu.getSelected());
        Emulator.press(Emulator.FIRE);
        Object page = MenuDriver.get(WorldDriver.world(), "currentScreen");
        assertTrue(page instanceof PurchaseScreen);
        int row = ((Integer) MenuDriver.get(page, "row")).intValue();
        // The screen's row indexes GameData.questLogData, and that entry must be the shop type.
        assertEquals("the revive purchase", PurchaseScreen.TYPE_SHOP, GameData.questLogData[row]);
        Emulator.press(Emulator.SOFT_RIGHT);
        // Leaving the purchase unpaid keeps subState 4 and stats[1] at 0.
        assertEquals("unpaid: still dead", 4, WorldDriver.world().subState);
        assertEquals(0, WorldDriver.hero().stats[1]);

        // The menu keeps its selection, so one DOWN moves from the first row to the second.
        Emulator.press(Emulator.DOWN);
        assertEquals("读取存档", menu.getSelected());
        Emulator.press(Emulator.FIRE);
        assertTrue(MenuDriver.get(WorldDriver.world(), "currentScreen") instanceof SaveLoadMenu);
        Emulator.press(Emulator.SOFT_RIGHT);
        // Backing out of the save list without loading leaves the world in subState 4.
        assertEquals(4, WorldDriver.world().subState);

        Emulator.press(Emulator.DOWN);
        assertEquals("回主菜单", menu.getSelected());
        Emulator.press(Emulator.FIRE);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
    }
}
