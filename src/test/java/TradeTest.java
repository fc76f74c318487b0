import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The street's shops and workshop, by keys: a remodel for money, a weapon and items bought until
 * the money runs out, then a purchase and a remodel refused for want of money, and a remodel
 * refused for want of its material.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeTest {

    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
        WorldDriver.newGame();
        // All four tests share one game: they run in name order, and the money goes 500, then 400,
        // then 280, then 0 across them.
        WorldDriver.walkTo(Emulator.RIGHT, 208);
    }

    static Weapon pistol() {
        for (int i = 0; i < SaveData.teamEquips.length; i++) {
            if (SaveData.teamEquips[i].code == 1) {
                return SaveData.teamEquips[i];
            }
        }
        throw new AssertionError("no pistol");
    }

    /** Steps the workshop to the pistol and asks for its next level; returns the popup that answers. */
    static String remodelPistol(int walkKey) throws Exception {
        RemodelScreen workshop = (RemodelScreen) WorldDriver.walkToScreen(walkKey, RemodelScreen.class);
        // Presses RIGHT until the selected equipment has code 1. It stops after teamEquips.length
        // presses, so it cannot loop forever.
        for (int i = 0; i < SaveData.teamEquips.length && SaveData.teamEquips[((Integer) MenuDriver.get(workshop, "selectedIndex")).intValue()].code != 1; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        return MenuDriver.pressForPopup(Emulator.FIRE);
    }

    @Test
    public void a_theWorkshopRemodelsThePistolForItsCost() throws Exception {
        Weapon pistol = pistol();
        assertEquals(500, SaveData.money);
        // The confirmation text is compared trimmed.
        assertEquals("确定改造吗？", remodelPistol(Emulator.UP).trim());
        // The popup must be open before FIRE confirms it.
        MenuDriver.waitPopup();
        Emulator.press(Emulator.FIRE);
        assertEquals(1, pistol.upgradeLevel);
        assertEquals("power +5", 15, pistol.power);
        assertEquals("range +20", 110, pistol.defense);
        // 500 - 100 = 400.
        assertEquals("level 1 costs 100", 400, SaveData.money);
        WorldDriver.closeScreens();
    }

    @Test
    public void b_theWeaponShopSellsAWeapon() throws Exception {
        // Further up the item shop opens first; the weapon shop is to its left.
        WorldDriver.walkToScreen(Emulator.UP, ShopPanel.class);
        WorldDriver.closeScreens();
        ShopPanel shop = (ShopPanel) WorldDriver.walkToScreen(Emulator.LEFT, ShopPanel.class);
        Weapon[] offered = (Weapon[]) MenuDriver.get(shop, "items");
        assertEquals(2, offered.length);
        assertEquals("冲锋枪", offered[0].name);
        assertEquals("砍刀", offered[1].name);
        int owned = SaveData.teamEquips.length;
        // The first FIRE chooses the selected first weapon and the second confirms the purchase,
        // at 120.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(400 - 120, SaveData.money);
        assertEquals(owned + 1, SaveData.teamEquips.length);
        assertTrue(Weapon.containsCode(SaveData.teamEquips, 3));
        WorldDriver.closeScreens();
    }

    @Test
    public void c_theItemShopSellsUntilTheMoneyRunsOutThenRefuses() throws Exception {
        ShopPanel shop = (ShopPanel) WorldDriver.walkToScreen(Emulator.RIGHT, ShopPanel.class);
        Menu list = (Menu) MenuDriver.get(shop, "shopList");
        assertEquals(2, list.getItemCount());
        // The selected value is the item id that getItemCount(1) counts.
        assertEquals(1, list.getSelectedValue());
        int kits = ItemUsage.getItemCount(1);
        // Opens the buy dialog.
        Emulator.press(Emulator.FIRE);
        // Up adds ten to the count, which stops at what the money buys: 280 / 20 = 14.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(14, MenuDriver.get(shop, "buyCount"));
        Emulator.press(Emulator.FIRE);
        // 280 - 14 * 20 = 0.
        assertEquals(0, SaveData.money);
        assertEquals(kits + 14, ItemUsage.getItemCount(1));
        MenuDriver.closePopups();
        // With no money left, FIRE gets the refusal instead of a buying dialog, and the count
        // stays the same.
        assertEquals("金钱不足", MenuDriver.pressForPopup(Emulator.FIRE));
        assertFalse("no buying dialog", ((Boolean) MenuDriver.get(shop, "buying")).booleanValue());
        assertEquals(kits + 14, ItemUsage.getItemCount(1));
        WorldDriver.closeScreens();
    }

    @Test
    public void d_theWorkshopRefusesWithoutTheCostOrTheMaterial() throws Exception {
        Weapon pistol = pistol();
        // Money is 0 from the item shop, so the workshop refuses before it looks at the material.
        assertEquals("金钱不足", remodelPistol(Emulator.DOWN));
        assertEquals(1, pistol.upgradeLevel);
        assertEquals(15, pistol.power);
        // With money again: level 2 takes a first-aid kit from the bag; level 3 an energy drink, which the bag lacks.
        MenuDriver.closePopups();
        // Money is set directly so that only the material can be missing in the next step.
        SaveData.money = 500;
        int kits = ItemUsage.getItemCount(1);
        assertEquals("确定改造吗？", MenuDriver.pressForPopup(Emulator.FIRE).trim());
        MenuDriver.waitPopup();
        Emulator.press(Emulator.FIRE);
        assertEquals(2, pistol.upgradeLevel);
        assertEquals(kits - 1, ItemUsage.getItemCount(1));
        MenuDriver.closePopups();
        // Level 3 is refused and the level stays at 2.
        assertEquals("材料不足", MenuDriver.pressForPopup(Emulator.FIRE));
        assertEquals(2, pistol.upgradeLevel);
        WorldDriver.closeScreens();
    }
}
