import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMS purchases from each place that sells, as a player makes them: the purchase page, the pay
 * dialog, the SMS pages. The SMS stand-in answers "not sent": the page says so, the player
 * leaves the purchase, and nothing is granted. The stand-in server answers the daily offer.
 */
public class SmsPurchaseTest {
    /** The money pack's id in the data.txt sms rows (the others are PurchaseScreen's TYPE_ ids). */
    private static final int MONEY_PACK = 4;

    @BeforeClass
    public static void start() throws Exception {
        OnlineDriver.startServer(); // for the daily offer's request
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT); // sound off
    }

    @AfterClass
    public static void stop() throws Exception {
        OnlineDriver.stopServer();
    }

    @Before
    public void atMainMenu() throws Exception {
        MenuDriver.toMainMenu();
    }

    /** On the pay dialog: the sending fails, the page says so, the player leaves; no money comes. */
    private static void payAndFail() throws Exception {
        payAndFail(false);
    }

    private static void payAndFail(boolean joinOffer) throws Exception {
        // Read before sending, so the check after leaving catches money granted at any step, the
        // exit included.
        int money = SaveData.money;
        assertEquals("短信发送失败", 11, OnlineDriver.sendSms(joinOffer));
        String[] page = (String[]) MenuDriver.get(MenuDriver.get(OnlineDriver.smsFlow(), "dialog"), "lines");
        assertTrue(page[0], page[0].startsWith("短信发送失败"));
        // Leaving comes before the money check, so a grant made on the way out would also fail the
        // test.
        OnlineDriver.quitPurchase();
        assertEquals(money, SaveData.money);
    }

    private static boolean paid(int id) {
        // Before any SMS purchase, purchasedSms is null, and that counts as nothing paid.
        return PurchaseScreen.purchasedSms != null && ArrayUtil.contains(PurchaseScreen.purchasedSms, id);
    }

    /** A locked mode's purchase, with the daily offer taken first (ModesTest passes the offer by). */
    @Test
    public void aLockedModeWithTheDailyOfferStaysLockedWhenTheSmsIsNotSent() throws Exception {
        MenuDriver.choose(1);
        assertEquals(6, MenuDriver.menuState());
        Emulator.press(Emulator.SOFT_LEFT);
        payAndFail(true);
        // The offer's request reached the server and was refused, so joining the offer grants
        // nothing either.
        assertTrue(OnlineDriver.served.contains("PayServer: request 13 -> refused"));
        assertEquals(2, MenuDriver.menuState());
        assertFalse(SaveData.isStoryOpen(1));
        assertFalse(paid(PurchaseScreen.TYPE_BUY_SMS));
    }

    @Test
    public void inTheWorldTheShopTheScriptAndTheReviveGrantNothingUnsent() throws Exception {
        WorldDriver.newGame();
        GameController world = WorldDriver.world();

        // The in-game menu's shop entry (the fifth) lists the money pack.
        Emulator.press(Emulator.SOFT_LEFT);
        // Four DOWN presses from the first entry land on the fifth, the shop.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE); // the pack
        Emulator.press(Emulator.FIRE); // buy it
        payAndFail();
        assertTrue("back in the in-game menu", MenuDriver.get(world, "currentScreen") instanceof StatusScreen);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, world.subState);

        // The script's 发送 (event 30, a few steps right of the start, started by the key 3),
        // then its 未发送 branch.
        WorldDriver.walkTo(Emulator.RIGHT, 96);
        Emulator.press('3');
        // The script opens its page some frames after the key, so FIRE waits for it.
        Emulator.waitUntil("the script's purchase page", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return WorldDriver.screen() instanceof PurchaseScreen;
            }
        }, 5000);
        Emulator.press(Emulator.FIRE);
        payAndFail();
        assertEquals("短信没有发出，礼包未购买。", MenuDriver.closePopup());
        assertFalse(paid(MONEY_PACK));

        // The revive of the death menu.
        SaveData.hero.onHit(SaveData.hero.stats[1], SaveData.hero.x, SaveData.hero.y, 0, 1, null);
        WorldDriver.waitDeathMenu();
        Emulator.press(Emulator.FIRE); // 原地复活
        assertTrue(MenuDriver.get(world, "currentScreen") instanceof PurchaseScreen);
        Emulator.press(Emulator.FIRE);
        payAndFail();
        // The unpaid revive returns to the death menu with stats[1] still 0.
        assertEquals("the death menu again", 4, world.subState);
        assertEquals(0, SaveData.hero.stats[1]);
        assertFalse(paid(PurchaseScreen.TYPE_SHOP));
    }
}
