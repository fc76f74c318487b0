/*
 * Checks the combat rules by calling the game's classes directly in a new game, with enemy AI
 * switched off so that placed enemies stay where they are put. Enemies are built and registered by
 * hand. kill pins the game's random rolls to one value while landing a lethal hit, then diffs the
 * reward list to find what that death dropped. The tests run in name order on one shared hero: c
 * empties and reloads the pistol, c_f fires across a swapped-in tile list, e switches to the knife
 * and back, and f leaves the hero dead in the death menu, so it must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the fights rest on, checked on the classes in a running world: damage and death,
 * ammo and reload, the price check, the remodel limits and the drop tables.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
        WorldDriver.newGame();
        // The enemies made here stand still where they are put.
        CheatForm.closeAi = true;
    }

    static Bullet zombie() {
        // Builds an enemy of type 1 at 200, 300. Registering adds it to the world, so hits, death
        // and drops are handled as for a spawned enemy.
        Bullet z = new Bullet(1, 200, 300, 2, 0);
        Bullet.register(z);
        return z;
    }

    @Test
    public void a_anEnemyLosesThePowerAboveItsArmourAndDiesAtZeroDroppingItsSureReward() throws Exception {
        Bullet z = zombie();
        // 60 hp at the easy difficulty's 80 %; armour 5.
        assertEquals(48, z.currentHp);
        z.onHit(20, 0, 0, 0, 1, null);
        // Damage is power minus armour: 20 - 5 = 15, taking 48 down to 33.
        assertEquals(48 - 15, z.currentHp);
        z.onHit(5, 0, 0, 0, 1, null);
        assertEquals("no more than the armour does nothing", 33, z.currentHp);
        // A pinned roll of 99 is below the 100 % rate but not below 50 %, so only the sure money
        // drops.
        Vector drops = kill(z, 99);
        assertEquals(0, z.currentHp);
        assertEquals(10, z.state4);
        assertEquals("its sure drop (100 %) and not the 50 % one", "money 10", describe(drops));
        // Hitting a dead enemy leaves its hp at 0 instead of going negative.
        z.onHit(100, 0, 0, 0, 1, null);
        assertEquals(0, z.currentHp);
    }

    @Test
    public void b_dropTablesRollEachRowOnItsOwnRate() throws Exception {
        // Zombies: 10 money at 100 %, 6 pistol bullets at 50 %; spitters: 20 money and a
        // first-aid kit, both at 100 %. A row drops when the roll (0 to 100) is below its rate.
        short z = GameData.indexOfShort(GameData.enemyTypeIds, 1);
        assertEquals(10, GameData.animFrames[z][0][1]);
        assertEquals(100, GameData.spriteSheets[z][0]);
        assertEquals(50, GameData.spriteSheets[z][1]);
        // Roll 49 is below 50, so both rows drop. Roll 50 is not, so only the money row does.
        assertEquals("item 11 x6, money 10", describe(kill(zombie(), 49)));
        assertEquals("money 10", describe(kill(zombie(), 50)));
        int kits = 0;
        int money = 0;
        for (int i = 0; i < 4; i++) {
            // Four enemies of type 2, 20 apart, are killed with rolls 0, 33, 66 and 99. All of
            // these are below 100, so each must drop both of its rows.
            Bullet s = new Bullet(2, 40 + i * 20, 300, 2, 0);
            Bullet.register(s);
            Vector drops = kill(s, i * 33);
            assertEquals(2, drops.size());
            for (int k = 0; k < drops.size(); k++) {
                Object r = drops.elementAt(k);
                // A reward of type 1 is money, and any other with item id 1 counts as a first-aid
                // kit.
                if (((Byte) MenuDriver.get(r, "type")).intValue() == 1) {
                    money += ((Short) MenuDriver.get(r, "amount")).intValue();
                } else if (((Short) MenuDriver.get(r, "itemId")).intValue() == 1) {
                    kits++;
                }
            }
        }
        // Four kills at 20 money each give 80, plus one kit per kill.
        assertEquals(4 * 20, money);
        assertEquals(4, kits);
    }

    /**
     * Kills the enemy with the game's rolls pinned at roll, and returns the rewards its death
     * laid on the ground.
     */
    static Vector kill(Bullet enemy, int roll) throws Exception {
        // The list is cloned before the kill, so the diff ignores rewards already on the ground.
        Vector before = (Vector) WorldDriver.rewards().clone();
        // pinRolls returns the game's own Random, which is put back in finally so a failing hit
        // cannot leave the rolls pinned for later tests.
        Random own = WorldDriver.pinRolls(roll);
        try {
            enemy.onHit(100, 0, 0, 0, 1, null);
        } finally {
            GameCanvas.random = own;
        }
        // The game's workers lay the drops, so the diff waits for them before reading the list.
        WorldDriver.waitDrops();
        Vector drops = new Vector();
        Vector now = WorldDriver.rewards();
        for (int i = 0; i < now.size(); i++) {
            if (!before.contains(now.elementAt(i))) {
                drops.addElement(now.elementAt(i));
            }
        }
        return drops;
    }

    /** The rewards as "money N" and "item ID xN", sorted (the game's workers lay them in any order). */
    static String describe(Vector drops) throws Exception {
        String[] each = new String[drops.size()];
        for (int i = 0; i < each.length; i++) {
            Object r = drops.elementAt(i);
            // Money carries only an amount, while every other type has an item id and a count.
            each[i] = ((Byte) MenuDriver.get(r, "type")).intValue() == 1 ? "money " + MenuDriver.get(r, "amount")
                    : "item " + MenuDriver.get(r, "itemId") + " x" + MenuDriver.get(r, "amount");
        }
        // Sorting makes the result independent of the order the drops were laid in, for example
        // "item 11 x6, money 10".
        java.util.Arrays.sort(each);
        return String.join(", ", each);
    }

    @Test
    public void c_eachShotTakesABulletAndAnEmptyClipReloadsAClipFromTheBag() throws Exception {
        Player2 hero = WorldDriver.hero();
        final Firearm pistol = (Firearm) hero.getNextTarget();
        hero.setActiveTarget(pistol);
        int bag = ItemUsage.getItemCount(11);
        assertEquals(12, pistol.getAmmo());
        for (int shot = 1; shot <= 12; shot++) {
            // Each shot sets state 3 and begins the attack. State 4 shows the shot started, and
            // the ammo falls by one each time, from 12 to 0 over the loop.
            hero.setState((byte) 3);
            pistol.beginSlash();
            assertEquals(4, hero.state4);
            assertEquals(12 - shot, pistol.getAmmo());
        }
        // The twelfth shot empties the clip, which starts the reload with no further call.
        assertTrue("an empty clip reloads", pistol.isReloading());
        Emulator.waitUntil("the reload", new Callable<Boolean>() {
            public Boolean call() {
                return !pistol.isReloading();
            }
        }, 3000);
        assertEquals(12, pistol.getAmmo());
        // The reload takes 12 of item 11 from the bag, refilling the clip to 12.
        assertEquals(bag - 12, ItemUsage.getItemCount(11));
        hero.setState((byte) 0);
    }

    /** A shot flies past a building placement whose tile slot the map reader left empty. */
    @Test
    public void c_fAShotPassesAPlacementOfAnEmptyTileSlot() throws Exception {
        Player2 hero = WorldDriver.hero();
        Firearm pistol = (Firearm) hero.getNextTarget();
        hero.setActiveTarget(pistol);
        TileMap map = GameController.world;
        SpriteTarget[] tiles = map.tiles;
        short[][] placements = map.tilePlacements;
        // The map is swapped for one empty tile slot and a single placement that points at slot 0.
        // The shot must still appear and then end while crossing it.
        map.tiles = new SpriteTarget[1];
        map.tilePlacements = new short[][] { { 0, 0, 0 } };
        try {
            hero.setState((byte) 3);
            pistol.beginSlash();
            Emulator.waitUntil("the shot", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return WorldDriver.shots() > 0;
                }
            }, 3000);
            Emulator.waitUntil("the shot to end", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return WorldDriver.shots() == 0;
                }
            }, 5000);
        } finally {
            // The real tiles and placements go back even if a wait fails, since later tests use
            // the same map.
            map.tiles = tiles;
            map.tilePlacements = placements;
            hero.setState((byte) 0);
        }
    }

    @Test
    public void d_aPurchaseNeedsThePriceInHand() throws Exception {
        // The item shop's first row is the first-aid kit at 20.
        ShopPanel shop = new ShopPanel(3, 1);
        SaveData.money = 19;
        // With 19 money against the kit's price of 20, the key raises a popup and the shop stays
        // out of buying mode.
        shop.handleKey(8);
        assertFalse(((Boolean) MenuDriver.get(shop, "buying")).booleanValue());
        assertEquals("金钱不足", MenuDriver.popupText());
        // The popup has to close before the next key, so that the key reaches the shop.
        MenuDriver.waitNoPopup();
        SaveData.money = 20;
        shop.handleKey(8);
        assertTrue(((Boolean) MenuDriver.get(shop, "buying")).booleanValue());
        // Up adds ten to the count, but no more than the money buys.
        MenuDriver.canvas.keyPressed(Emulator.UP);
        shop.handleKey(1);
        MenuDriver.canvas.keyReleased(Emulator.UP);
        assertEquals(1, MenuDriver.get(shop, "buyCount"));
    }

    @Test
    public void e_aWeaponRemodelsThreeLevelsEachWithItsOwnEffectsAndNoMore() throws Exception {
        // Weapon.create builds a fresh pistol, so the upgrades below leave the hero's own pistol
        // as it is.
        Firearm pistol = (Firearm) Weapon.create(1);
        assertEquals(10, pistol.power);
        assertEquals(90, pistol.defense);
        assertFalse(ArrayUtil.contains(pistol.getClipSizes(), (short) 12));
        pistol.upgrade();
        // Level 1 takes power from 10 to 15 and range from 90 to 110. Level 2 gives power 20 and
        // adds clip size 12, and level 3 gives power 30 and range 130.
        assertEquals(15, pistol.power);
        assertEquals(110, pistol.defense);
        pistol.upgrade();
        assertEquals(20, pistol.power);
        assertTrue("level 2 opens the armour-piercing bullets", ArrayUtil.contains(pistol.getClipSizes(), (short) 12));
        pistol.upgrade();
        assertEquals(3, pistol.upgradeLevel);
        assertEquals(30, pistol.power);
        assertEquals(130, pistol.defense);
        // A fourth upgrade changes nothing: the level stays 3 and power stays 30.
        pistol.upgrade();
        assertEquals(3, pistol.upgradeLevel);
        assertEquals(30, pistol.power);
    }

    /**
     * A wall (a solid rect, type 7; no shipped map has one) cuts the knife's reach at its near
     * side: a zombie half in front of it is still cut.
     */
    @Test
    public void e_theKnifeReachesUpToAWall() throws Exception {
        final Player2 hero = WorldDriver.hero();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitUntil("the knife in hand", new Callable<Boolean>() {
            public Boolean call() {
                return hero.getNextTarget().type == 1;
            }
        }, 3000);
        // The knife reaches 20 to the right; the wall stands from 14 to 18, the zombie from 8 to 24.
        TileMap2 map = WorldDriver.world().actionMenu.tileMap;
        // rects is private in TileMap2, so it is read and replaced through reflection.
        java.lang.reflect.Field field = TileMap2.class.getDeclaredField("rects");
        field.setAccessible(true);
        short[] rects = (short[]) field.get(map);
        Bullet z = new Bullet(1, hero.x + 16, hero.y, 2, 0);
        Bullet.register(z);
        // The added rect is type 7 at hero.x + 14 and hero.y - 10, 4 wide and 20 high, so it spans
        // x 14 to 18. The zombie at hero.x + 16 overlaps it.
        field.set(map, ArrayUtil.concat(rects, new short[] { 7, (short) (hero.x + 14), (short) (hero.y - 10), 4, 20 }));
        try {
            WorldDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
                public Boolean call() {
                    return hero.state4 == 4;
                }
            }, 2000);
            Emulator.waitUntil("the blow to end", new Callable<Boolean>() {
                public Boolean call() {
                    return hero.state4 != 4;
                }
            }, 3000);
        } finally {
            // The original rects go back in finally, so the wall never outlives this test.
            field.set(map, rects);
        }
        // Any hp below the starting 48 shows the blow landed despite the wall.
        assertTrue("cut in front of the wall", z.currentHp < 48);
        // Unregistering the zombie and pressing the right soft key again leaves no stray enemy
        // behind and switches the weapon back.
        Bullet.unregister(z);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void f_theHeroLosesThePowerOfAHitIsSparedForAMomentAndDiesAtZero() throws Exception {
        final Player2 hero = WorldDriver.hero();
        // restoreStats refills life, and a 30-point hit then leaves 70.
        hero.restoreStats();
        hero.onHit(30, 0, 0, 0, 1, null);
        assertEquals(70, hero.stats[1]);
        hero.onHit(30, 0, 0, 0, 1, null);
        assertEquals("a hit spares him for 500 ms", 70, hero.stats[1]);
        Emulator.waitUntil("the moment to pass", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both state 5 and the invincible effect must be over before the next hit counts.
                return hero.state4 != 5 && !((Boolean) MenuDriver.get(hero, "invincibleEffect")).booleanValue();
            }
        }, 3000);
        // A hit of 1000 is clamped so life stops at 0. Death then sets state 10 and world
        // sub-state 4, the death menu.
        hero.onHit(1000, 0, 0, 0, 1, null);
        assertEquals("no lower than 0", 0, hero.stats[1]);
        assertEquals(10, hero.state4);
        assertEquals("the death menu", 4, WorldDriver.world().subState);
    }
}
