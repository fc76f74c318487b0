/*
 * Runs the coin purchase end to end on a copy of the game's JAD with "usecoin: 1" appended,
 * against a server started by OnlineDriver whose served log records each request. After the locked
 * mode's purchase page brings up the pay canvas, the test reads the controller, layout and account
 * controller from private fields and presses their buttons directly. Each server round trip is
 * checked by how far the log has grown. The purchase is refused, and story mode 1 must stay locked
 * with no SMS purchase 2 recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The coin purchase, which the code offers when the JAD sets "usecoin": a locked mode's purchase
 * page, the pay dialog's choice, the coin account's register and login pages (their own field
 * checks first), then the purchase, which the stand-in server refuses. Nothing is granted.
 */
public class CoinPurchaseTest {
    @BeforeClass
    public static void start() throws Exception {
        // The JAD is copied to a temporary file instead of being changed in place. The game.jad
        // property then points at the copy, and it is set before booting so the game reads it.
        File jad = File.createTempFile("coin", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(Files.readAllBytes(new File(System.getProperty("game.jad", "target/game.jad")).toPath()));
        // The key is appended as a line of its own, which needs the copied JAD to end with a line
        // break.
        out.write("usecoin: 1\n".getBytes("UTF-8"));
        out.close();
        System.setProperty("game.jad", jad.getPath());
        OnlineDriver.startServer();
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT); // sound off
    }

    @AfterClass
    public static void stop() throws Exception {
        OnlineDriver.stopServer();
    }

    @Test
    public void coinPurchaseIsRefusedAfterTheAccountPagesAndGrantsNothing() throws Exception {
        // Menu entry 1 plus the left soft key opens the locked mode's purchase page, which makes a
        // MainCanvas current.
        MenuDriver.choose(1);
        Emulator.press(Emulator.SOFT_LEFT);
        Canvas pay = OnlineDriver.waitCurrent(MainCanvas.class);
        // The dialog, its controller, the layout and the coin account screen are private fields,
        // read by name through MenuDriver.get.
        PurchaseController choice = (PurchaseController) MenuDriver.get(MenuDriver.get(pay, "dialog"), "controller");
        Layout ui = (Layout) MenuDriver.get(choice, "menu");
        AccountController coins = (AccountController) MenuDriver.get(choice, "coinPurchase");
        OnlineDriver.press(pay, ui, MenuDriver.get(choice, "coinButton")); // 逍遥币购买

        // Later waits count from this baseline: register and login bring it to served + 2, and the
        // purchase to served + 5, whose log entry is at index served + 4.
        int served = OnlineDriver.served.size();
        OnlineDriver.press(pay, ui, MenuDriver.get(coins, "registerButton"));
        // Submitting the empty register page is caught on the device with a dialog, before any
        // request goes out.
        OnlineDriver.press(pay, ui, MenuDriver.get(coins, "submitButton"));
        assertEquals("请输入您的账号、密码和手机号码", OnlineDriver.dialog(ui));
        // The left soft key dismisses the dialog so the fields can be typed into.
        OnlineDriver.key(pay, Emulator.SOFT_LEFT);
        OnlineDriver.type(pay, ui, MenuDriver.get(coins, "accountField"), "gina");
        OnlineDriver.type(pay, ui, MenuDriver.get(coins, "passwordField"), "secret7");
        OnlineDriver.type(pay, ui, MenuDriver.get(coins, "nicknameField"), "Gina");
        OnlineDriver.type(pay, ui, MenuDriver.get(coins, "phoneField"), "13600000000");
        OnlineDriver.press(pay, ui, MenuDriver.get(coins, "submitButton"));
        OnlineDriver.waitServed(served + 2); // register, then log in
        assertEquals(null, OnlineDriver.answer(ui));
        assertTrue("logged in", (Boolean) MenuDriver.get(coins, "hasUser"));
        assertEquals("the nickname the server keeps", "Gina", MenuDriver.get(coins, "disName"));

        // The login page: an emptied password is caught, a wrong one gets the server's answer
        // and keeps the login page, the right one logs in.
        OnlineDriver.press(pay, ui, MenuDriver.get(coins, "switchButton"));
        // An empty password on the login page is caught the same way. The count below, still at
        // served + 2, shows that nothing was sent.
        OnlineDriver.type(pay, ui, MenuDriver.get(coins, "passwordField"), "");
        OnlineDriver.press(pay, ui, MenuDriver.get(coins, "loginButton"));
        assertEquals("请输入您的账号和密码", OnlineDriver.dialog(ui));
        OnlineDriver.key(pay, Emulator.SOFT_LEFT);
        assertEquals("nothing sent", served + 2, OnlineDriver.served.size());
        OnlineDriver.type(pay, ui, MenuDriver.get(coins, "passwordField"), "wrong12");
        OnlineDriver.press(pay, ui, MenuDriver.get(coins, "loginButton"));
        assertEquals("密码错误", OnlineDriver.answer(ui));
        // screenState 2 is the login page and 1 the account page, so a wrong password keeps 2 and
        // the right one moves to 1.
        assertEquals("still the login page", 2, MenuDriver.getInt(coins, "screenState"));
        OnlineDriver.key(pay, Emulator.SOFT_LEFT);
        OnlineDriver.type(pay, ui, MenuDriver.get(coins, "passwordField"), "secret7");
        OnlineDriver.press(pay, ui, MenuDriver.get(coins, "loginButton"));
        assertEquals(null, OnlineDriver.answer(ui));
        assertEquals("the account page", 1, MenuDriver.getInt(coins, "screenState"));

        OnlineDriver.press(pay, ui, MenuDriver.get(coins, "confirmButton")); // 确认购买
        // The purchase answer starts with the refusal text, and the fifth log entry confirms the
        // server refused request 5.
        assertTrue(OnlineDriver.answer(ui).startsWith("购买失败"));
        OnlineDriver.waitServed(served + 5);
        assertEquals("PayServer: request 5 -> refused", OnlineDriver.served.get(served + 4));
        OnlineDriver.key(pay, Emulator.SOFT_LEFT);
        // Two right soft presses step back to the pay choice and then out to the game canvas,
        // where menu state 2 is expected.
        OnlineDriver.key(pay, Emulator.SOFT_RIGHT); // back to the choice
        OnlineDriver.key(pay, Emulator.SOFT_RIGHT); // and out
        OnlineDriver.waitCurrent(GameCanvas.class);
        assertEquals(2, MenuDriver.menuState());
        // Nothing is granted: story 1 stays closed, and purchasedSms is either null or lacks 2.
        // The null check runs before contains is called.
        assertFalse(SaveData.isStoryOpen(1));
        assertFalse(PurchaseScreen.purchasedSms != null && ArrayUtil.contains(PurchaseScreen.purchasedSms, 2));
    }
}
