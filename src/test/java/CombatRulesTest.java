import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        CombatDriver.newStoryGame();
        // The enemies made here stand still where they are put.
        CheatForm.closeAi = true;
    }

    static Bullet zombie() {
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
        assertEquals(48 - 15, z.currentHp);
        z.onHit(5, 0, 0, 0, 1, null);
        assertEquals("no more than the armour does nothing", 33, z.currentHp);
        final int lying = CombatDriver.rewards().size();
        z.onHit(100, 0, 0, 0, 1, null);
        assertEquals(0, z.currentHp);
        assertEquals(10, z.state4);
        CombatDriver.waitUntil("its drop", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return CombatDriver.rewards().size() > lying;
            }
        }, 3000);
        z.onHit(100, 0, 0, 0, 1, null);
        assertEquals(0, z.currentHp);
    }

    @Test
    public void b_dropTablesRollEachRowOnItsOwnRate() throws Exception {
        // Zombies: 10 money at 100 %, 6 pistol bullets at 50 %; spitters: 20 money and a
        // first-aid kit, both at 100 %.
        short z = GameData.indexOfShort(GameData.teamIds, 1);
        assertEquals(10, GameData.animFrames[z][0][1]);
        assertEquals(100, GameData.spriteSheets[z][0]);
        assertEquals(50, GameData.spriteSheets[z][1]);
        final int lying = CombatDriver.rewards().size();
        for (int i = 0; i < 4; i++) {
            Bullet s = new Bullet(2, 40 + i * 20, 300, 2, 0);
            Bullet.register(s);
            s.onHit(100, 0, 0, 0, 1, null);
        }
        CombatDriver.waitUntil("two drops from each spitter", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return CombatDriver.rewards().size() == lying + 8;
            }
        }, 3000);
        int kits = 0;
        int money = 0;
        for (int i = lying; i < lying + 8; i++) {
            Object r = CombatDriver.rewards().elementAt(i);
            if (((Byte) MenuDriver.get(r, "type")).intValue() == 1) {
                money += ((Short) MenuDriver.get(r, "amount")).intValue();
            } else if (((Short) MenuDriver.get(r, "itemId")).intValue() == 1) {
                kits++;
            }
        }
        assertEquals(4 * 20, money);
        assertEquals(4, kits);
    }

    @Test
    public void c_eachShotTakesABulletAndAnEmptyClipReloadsAClipFromTheBag() throws Exception {
        Player2 hero = CombatDriver.hero();
        final Firearm pistol = (Firearm) hero.getNextTarget();
        hero.setActiveTarget(pistol);
        int bag = CombatDriver.bagCount(11);
        assertEquals(12, pistol.getAmmo());
        for (int shot = 1; shot <= 12; shot++) {
            hero.setState((byte) 3);
            pistol.beginSlash();
            assertEquals(4, hero.state4);
            assertEquals(12 - shot, pistol.getAmmo());
        }
        assertTrue("an empty clip reloads", pistol.isReloading());
        CombatDriver.waitUntil("the reload", new Callable<Boolean>() {
            public Boolean call() {
                return !pistol.isReloading();
            }
        }, 3000);
        assertEquals(12, pistol.getAmmo());
        assertEquals(bag - 12, CombatDriver.bagCount(11));
        hero.setState((byte) 0);
    }

    @Test
    public void d_aPurchaseNeedsThePriceInHand() throws Exception {
        // The item shop's first row is the first-aid kit at 20.
        ShopPanel shop = new ShopPanel(3, 1);
        SaveData.money = 19;
        shop.handleKey(8);
        assertFalse(((Boolean) MenuDriver.get(shop, "buying")).booleanValue());
        assertEquals("金钱不足", CombatDriver.popupText());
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
        Firearm pistol = (Firearm) Weapon.create(1);
        assertEquals(10, pistol.power);
        assertEquals(90, pistol.defense);
        assertFalse(ArrayUtil.contains(pistol.getClipSizes(), (short) 12));
        pistol.upgrade();
        assertEquals(15, pistol.power);
        assertEquals(110, pistol.defense);
        pistol.upgrade();
        assertEquals(20, pistol.power);
        assertTrue("level 2 opens the armour-piercing bullets", ArrayUtil.contains(pistol.getClipSizes(), (short) 12));
        pistol.upgrade();
        assertEquals(3, pistol.upgradeLevel);
        assertEquals(30, pistol.power);
        assertEquals(130, pistol.defense);
        pistol.upgrade();
        assertEquals(3, pistol.upgradeLevel);
        assertEquals(30, pistol.power);
    }

    @Test
    public void f_theHeroLosesThePowerOfAHitIsSparedForAMomentAndDiesAtZero() throws Exception {
        final Player2 hero = CombatDriver.hero();
        hero.restoreStats();
        hero.onHit(30, 0, 0, 0, 1, null);
        assertEquals(70, hero.stats[1]);
        hero.onHit(30, 0, 0, 0, 1, null);
        assertEquals("a hit spares him for 500 ms", 70, hero.stats[1]);
        Thread.sleep(700);
        hero.onHit(1000, 0, 0, 0, 1, null);
        assertEquals("no lower than 0", 0, hero.stats[1]);
        assertEquals(10, hero.state4);
        assertEquals("the death menu", 4, CombatDriver.world().subState);
    }
}
