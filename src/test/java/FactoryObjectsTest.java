import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The factory's objects, played by keys: the switch (key 3) and the storeroom it opens, the box
 * that opens, the barrel that blows up, the gate that breaks, the crate that is pushed, and a save
 * that keeps them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FactoryObjectsTest {

    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
        WorldDriver.newGame();
        WorldDriver.walk(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.sceneId() == 2;
            }
        }, "the factory");
        WorldDriver.waitPlaying();
        // Out of the entry between the NPC above and the map event to the right, then up the lane.
        WorldDriver.walkTo(Emulator.UP, 146);
        WorldDriver.walkTo(Emulator.RIGHT, 84);
        WorldDriver.walkTo(Emulator.UP, 114);
    }

    static Machine gate() {
        // The gate is effect 0, and its saved state is machines[0].
        return GameController.effects[0];
    }

    static int panelFrame() throws Exception {
        // Frame 1 of panel 0 shows the switch on.
        return ((ItemPanel[]) MenuDriver.get(ItemPanel.class, null, "panels"))[0].animation.getFrame();
    }

    @Test
    public void a_key3TurnsTheSwitch() throws Exception {
        WorldDriver.walkTo(Emulator.LEFT, 60);
        // At x 60 the hero stands at the switch, which opens its panel.
        assertTrue("the hero at the switch", ItemPanel.isOpen());
        assertEquals(0, SaveData.mechState[0]);
        // Key '3' toggles mechState[0] between 0 and 1. Three presses leave the switch on for the
        // next test.
        Emulator.press('3');
        assertEquals(1, SaveData.mechState[0]);
        assertEquals(1, panelFrame());
        Emulator.press('3');
        assertEquals(0, SaveData.mechState[0]);
        Emulator.press('3');
        assertEquals(1, SaveData.mechState[0]);
    }

    /** The storeroom left of the switch (event 26 of /bin/s2e.txt): locked while the switch is off, ten armour-piercing bullets once it is on. */
    @Test
    public void a_theSwitchOpensTheStoreroom() throws Exception {
        // The previous test left the switch on, so this press turns it off.
        Emulator.press('3');
        assertEquals(0, SaveData.mechState[0]);
        // Up against the switch, above the NPC, then left to the storeroom's door.
        WorldDriver.walkAsFarAs(Emulator.UP, 0);
        WorldDriver.walk(Emulator.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return PopupDialog.isShowing();
            }
        }, "the storeroom's door");
        // The door's popup text carries the locked message while the switch is off.
        assertTrue(MenuDriver.closePopup().indexOf("锁着") >= 0);
        assertEquals(0, ItemUsage.getItemCount(12));
        WorldDriver.walkTo(Emulator.RIGHT, 60);
        Emulator.press('3');
        assertEquals(1, SaveData.mechState[0]);
        WorldDriver.walk(Emulator.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return ItemUsage.getItemCount(12) > 0;
            }
        }, "the storeroom");
        // Event 26 pays ten bullets once; finished(26) shows it will not pay again.
        assertEquals(10, ItemUsage.getItemCount(12));
        assertTrue("once", WorldDriver.finished(26));
        WorldDriver.walkTo(Emulator.RIGHT, 60);
        // This walk returns the hero to the lane at y 114, where the next test starts.
        WorldDriver.walkTo(Emulator.DOWN, 114);
    }

    @Test
    public void b_theBoxOpensWhenShotAndGivesItsLoot() throws Exception {
        WorldDriver.walkTo(Emulator.RIGHT, 100);
        final TreasureBox box = WorldDriver.box(1);
        // Holding FIRE shoots until the box leaves state 0. State 2 is open.
        assertTrue(WorldDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return !box.isInState((byte) 0);
            }
        }, 3000));
        // Money and ammo are read before collectRewards, so the loot's exact amounts show.
        int money = SaveData.money;
        int ammo = ItemUsage.getItemCount(11);
        Emulator.waitUntil("the box open", new Callable<Boolean>() {
            public Boolean call() {
                return box.isInState((byte) 2);
            }
        }, 3000);
        WorldDriver.collectRewards();
        // Its loot row: 50 money and 12 pistol bullets.
        assertEquals(money + 50, SaveData.money);
        assertEquals(ammo + 12, ItemUsage.getItemCount(11));
        // Box 1 is recorded as opened, which keeps it open after a load.
        assertTrue(ArrayUtil.contains(SaveData.openedBoxNums, (short) 1));
        WorldDriver.walkTo(Emulator.DOWN, 114);
    }

    @Test
    public void c_theBarrelBlowsUpAndHurtsTheZombieBesideIt() throws Exception {
        // Event 11 lets a zombie out beside the barrel as the hero comes.
        WorldDriver.walkTo(Emulator.RIGHT, 180);
        Emulator.waitUntil("the zombie", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.enemies().length > 0;
            }
        }, 3000);
        assertEquals(1, WorldDriver.enemies().length);
        final Bullet zombie = WorldDriver.enemies()[0];
        final TreasureBox barrel = WorldDriver.box(2);
        // Health is taken before the blast, so the wait sees the blast's damage.
        final int hp = zombie.currentHp;
        assertTrue(WorldDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return !barrel.isInState((byte) 0);
            }
        }, 3000));
        Emulator.waitUntil("the blast", new Callable<Boolean>() {
            public Boolean call() {
                return zombie.currentHp < hp;
            }
        }, 3000);
        // Zero health means the blast took it all.
        assertEquals("the barrel did it, not a shot", 0, zombie.currentHp);
    }

    @Test
    public void d_theGateBreaksUnderFire() throws Exception {
        WorldDriver.walkTo(Emulator.RIGHT, 210);
        WorldDriver.walkTo(Emulator.DOWN, 200);
        assertEquals(0, gate().getState());
        assertTrue(WorldDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return gate().getState() == 2;
            }
        }, 5000));
        assertEquals(0, gate().hp);
        // The break is stored as 0 in machines[0], which a save keeps.
        assertEquals(0, SaveData.machines[0]);
    }

    @Test
    public void e_theSavePointSavesTheGame() throws Exception {
        WorldDriver.walkTo(Emulator.LEFT, 180);
        WorldDriver.walk(Emulator.UP, new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.world().subState == 1;
            }
        }, "the save point");
        assertTrue(MenuDriver.get(WorldDriver.world(), "currentScreen") instanceof SaveLoadMenu);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the save", new Callable<Boolean>() {
            public Boolean call() {
                // The save fills slot 0's title.
                return !SaveData.storyTitles[0].equals("");
            }
        }, 5000);
        assertEquals("存档已完成！", MenuDriver.closePopup());
        // The right soft key leaves the save menu and returns to play.
        Emulator.press(Emulator.SOFT_RIGHT);
        WorldDriver.waitPlaying();
    }

    @Test
    public void f_theCrateIsPushed() throws Exception {
        final TreasureBox crate = WorldDriver.box(3);
        WorldDriver.walkTo(Emulator.RIGHT, 190);
        WorldDriver.walkTo(Emulator.DOWN, 252);
        WorldDriver.walkTo(Emulator.LEFT, 120);
        // Key '3' next to the crate takes hold of it instead of turning the switch.
        Emulator.press('3');
        assertTrue("the hero takes hold of the crate", TreasureBox.isHoldingBox());
        final int y = crate.y;
        WorldDriver.hold(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() {
                return crate.y >= y + 20;
            }
        }, 3000);
        // Pushing down leaves x at 120.
        assertEquals(120, crate.x);
        assertTrue(crate.y >= y + 20);
        Emulator.press(Emulator.FIRE);
        assertTrue("FIRE lets go", !TreasureBox.isHoldingBox());
    }

    @Test
    public void g_theSaveKeepsSwitchGateAndCrate() throws Exception {
        MenuDriver.toMainMenu();
        MenuDriver.chooseSub(0, 10);
        Emulator.press(Emulator.FIRE);
        MenuDriver.waitMenu("the saves", 5);
        Emulator.press(Emulator.FIRE);
        // The game comes back at the save point, whose menu opens again; the player leaves it.
        Emulator.waitUntil("the save point's menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                GameController w = WorldDriver.world();
                // After the load, state 3 shows the save point's menu again, and the player must
                // leave it.
                return w != null && w.state == 3 && MenuDriver.get(w, "currentScreen") instanceof SaveLoadMenu;
            }
        }, 30000);
        Emulator.press(Emulator.SOFT_RIGHT);
        WorldDriver.waitPlaying();
        assertEquals(2, WorldDriver.sceneId());
        assertEquals(1, SaveData.mechState[0]);
        assertEquals(1, panelFrame());
        assertEquals(2, gate().getState());
        // Box 1 comes back open from openedBoxNums.
        assertTrue(WorldDriver.box(1).isInState((byte) 2));
        // The crate was pushed after the save, so it stands where it stood then.
        assertEquals(280, WorldDriver.box(3).y);
    }

    /**
     * A box's phase row (kind 1 in its conditions; no shipped box has one) places it only in the
     * phases that the row lists: here the box in this phase, the barrel in another.
     */
    @Test
    public void h_aPhaseRowPlacesABoxOnlyInItsPhases() throws Exception {
        short[][][] rows = (short[][][]) MenuDriver.get(TreasureBox.class, null, "boxBonusTables");
        TreasureBox[] placed = GameController.weapons;
        // Phase rows of kind 1: box 1 lists this phase and the barrel the next one.
        rows[0] = new short[][] { { 1, (short) SaveData.phase } };
        rows[1] = new short[][] { { 1, (short) (SaveData.phase + 1) } };
        // With weapons null, spawnBox places scene 2's boxes afresh.
        GameController.weapons = null;
        try {
            TreasureBox.spawnBox((short) 2);
            // The barrel is left out because its row names another phase.
            assertEquals("the box and the crate", 2, GameController.weapons.length);
            WorldDriver.box(1);
            WorldDriver.box(3);
        } finally {
            // The rows, the placed objects and the old array are put back, so the tests that
            // follow see the factory as it was.
            rows[0] = null;
            rows[1] = null;
            for (int i = 0; GameController.weapons != null && i < GameController.weapons.length; i++) {
                GameController.world.removeObject(GameController.weapons[i]);
            }
            GameController.weapons = placed;
        }
    }
}
