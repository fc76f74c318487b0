import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Modes 1 (drive) and 2 (survival): locked until a purchase, which against the stand-ins never
 * succeeds; a test's own call makes the SMS stand-in answer "sent", and then the purchase opens
 * the mode. Behind the check: the sub menus, the challenge list, the challenge time and the
 * entries for ranking and score upload. The server stand-in answers as the HTTP proxy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/PayServer.java", "0")
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = out.readLine();
        assertTrue("stand-in server did not start: " + first, first != null && first.startsWith("PayServer listening"));
        Thread drain = new Thread() {
            public void run() {
                try {
                    while (out.readLine() != null) {
                    }
                } catch (Exception e) {
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", first.substring(first.lastIndexOf(':') + 1));
        MenuDriver.bootToMainMenu(Emulator.FIRE);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void notSent() {
        Connection.reportSent(false);
    }

    @Test
    public void aPurchaseThatIsNotSentLeavesTheModeLocked() throws Exception {
        PlayDriver.toMainMenu();
        MenuDriver.choose(1);
        assertEquals(6, MenuDriver.menuState());
        assertEquals("not sent", 11, pay());
        assertEquals(2, MenuDriver.menuState());
        assertFalse(SaveData.isStoryOpen(1));
        assertFalse(ArrayUtil.contains(PurchaseScreen.purchasedSms, PurchaseScreen.TYPE_BUY_SMS));
        MenuDriver.choose(1);
        assertEquals("the purchase is offered again", 6, MenuDriver.menuState());
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void aSentPurchaseOpensTheMode() throws Exception {
        PlayDriver.toMainMenu();
        assertFalse(SaveData.isStoryOpen(2));
        open(2);
        assertTrue(ArrayUtil.contains(PurchaseScreen.purchasedSms, PurchaseScreen.TYPE_UPGRADE_WEAPON));
        MenuDriver.choose(2);
        MenuDriver.waitMenu("the survival sub menu", 3);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** Survival: the challenge list, the challenge time and the score upload from the world. */
    @Test
    public void survivalPlaysItsChallengesTimeAndUpload() throws Exception {
        open(2);
        MenuDriver.choose(2);
        MenuDriver.waitMenu("the survival sub menu", 3);
        assertEquals(9, MainMenuScreen.getSubMenu(MenuDriver.canvas.mainMenuScreen).getSelectedValue());
        Emulator.press(Emulator.FIRE);
        PlayDriver.waitWorld();
        assertTrue(SaveData.isGameMode(2));
        assertEquals(GameData.yCoords[0], PlayDriver.sceneId());
        assertTrue("the challenge clock runs", PlayRecord.getStartTime() > 0);

        PlayDriver.walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() instanceof Panel;
            }
        }, "the challenge list");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameData.mailData[1], Panel.currentChallengeId);
        PlayDriver.waitWorld();
        Emulator.waitUntil("the challenge's scene", new Callable<Boolean>() {
            public Boolean call() {
                return MenuDriver.canvas.worldScreen.state == 3 && PlayDriver.sceneId() == GameData.triggerTable[1][0];
            }
        }, 30000);
        assertEquals(GameData.mailData[1], Panel.currentChallengeId);

        HomeScreen system = systemMenu();
        Menu menu = (Menu) MenuDriver.get(system, "menu");
        assertEquals("上传积分", menu.getSelectedText());
        Emulator.press(Emulator.DOWN);
        assertEquals("挑战时间", menu.getSelectedText());
        Emulator.press(Emulator.FIRE);
        assertEquals((byte) 1, MenuDriver.get(system, "state"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.UP);
        upload();
    }

    /** Drive mode: the drive from its script command, without a finish, and the score upload from its system menu. */
    @Test
    public void driveModePlaysTheEndlessRoadAndItsUpload() throws Exception {
        open(1);
        MenuDriver.choose(1);
        MenuDriver.waitMenu("the drive sub menu", 3);
        Emulator.press(Emulator.FIRE);
        PlayDriver.waitWorld();
        assertTrue(SaveData.isGameMode(1));
        PlayDriver.walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() {
                return DriveScene.isActive();
            }
        }, "the drive event");
        Emulator.waitUntil("the road after the lesson", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (PopupDialog.isShowing()) {
                    PlayDriver.closePopup();
                }
                return !MenuDriver.canvas.worldScreen.mapView.active && PlayRecord.getScore() > 0;
            }
        }, 30000);
        DriveScene drive = DriveScene.getInstance();
        Emulator.press(Emulator.SOFT_LEFT);
        HomeScreen system = (HomeScreen) PlayDriver.get(drive, "homepage");
        assertEquals("上传积分", ((Menu) MenuDriver.get(system, "menu")).getSelectedText());
        upload();
    }

    @Test
    public void theRankingEntriesFetchTheRanking() throws Exception {
        for (int mode = 1; mode <= 2; mode++) {
            open(mode);
            MenuDriver.choose(mode);
            MenuDriver.waitMenu("the sub menu", 3);
            Emulator.press(Emulator.DOWN);
            assertEquals(11, MainMenuScreen.getSubMenu(MenuDriver.canvas.mainMenuScreen).getSelectedValue());
            Emulator.press(Emulator.FIRE);
            MenuDriver.waitMenu("the ranking", 5);
            assertTrue(MenuDriver.get(MenuDriver.canvas.mainMenuScreen, "smsScreen") instanceof RankingScreen);
            PlayDriver.toMainMenu();
        }
    }

    /** Confirms the system menu's score upload; with no account, the upload asks for a login. */
    private static void upload() throws Exception {
        Emulator.press(Emulator.FIRE);
        MenuDriver.waitPopup();
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the upload's answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return popupText().indexOf("登录") >= 0;
            }
        }, 10000);
        PlayDriver.closePopup();
    }

    /** The world's system menu: the game menu from the left soft key, then its fourth entry. */
    private static HomeScreen systemMenu() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        StatusScreen hub = (StatusScreen) screen();
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        return (HomeScreen) MenuDriver.get(hub, "subPanel");
    }

    /** Opens a mode from the main menu: the purchase page, paid by an SMS the stand-in reports sent. */
    private static void open(int mode) throws Exception {
        PlayDriver.toMainMenu();
        if (SaveData.isStoryOpen(mode)) {
            return;
        }
        MenuDriver.choose(mode);
        assertEquals(6, MenuDriver.menuState());
        Connection.reportSent(true);
        assertEquals("paid", 9, pay());
        Connection.reportSent(false);
        assertTrue(SaveData.isStoryOpen(mode));
        PlayDriver.closePopup();
        PlayDriver.toMainMenu();
    }

    /**
     * Confirms the purchase page and goes through the SMS pages as a player: no daily offer, the
     * charge text read to its end, send, and back out of the result. Returns the result page.
     */
    private static int pay() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the pay dialog", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof MainCanvas;
            }
        }, 5000);
        MainCanvas dialog = (MainCanvas) current();
        SmsPurchaseFlow flow = (SmsPurchaseFlow) MenuDriver.get(MenuDriver.get(MenuDriver.get(dialog, "game"), "gameCanvas"), "smsPurchase");
        if (SmsPurchaseFlow.getState(flow) == 1) {
            dialog.keyPressed(Emulator.SOFT_RIGHT);
        }
        Layout page = (Layout) MenuDriver.get(flow, "midlet");
        // One page per message of the charge: read it to its end, then send.
        for (int n = 0; n < 10 && SmsPurchaseFlow.getState(flow) == 6; n++) {
            for (int i = 0; i < 50 && !page.isAtEnd(); i++) {
                dialog.keyPressed(Emulator.DOWN);
            }
            dialog.keyPressed(Emulator.SOFT_LEFT);
            for (int i = 0; i < 200 && SmsPurchaseFlow.getState(flow) == 7; i++) {
                Thread.sleep(50);
            }
        }
        int result = SmsPurchaseFlow.getState(flow);
        dialog.keyPressed(Emulator.SOFT_RIGHT);
        if (result != 9) {
            dialog.keyPressed(Emulator.SOFT_RIGHT);
            dialog.keyPressed(Emulator.SOFT_LEFT);
        }
        Emulator.waitUntil("the game again", new Callable<Boolean>() {
            public Boolean call() {
                return current() == GameCanvas.instance;
            }
        }, 5000);
        return result;
    }

    /** The panel the world shows. */
    private static Object screen() throws Exception {
        return MenuDriver.get(MenuDriver.canvas.worldScreen, "currentScreen");
    }

    private static Displayable current() {
        return Display.getDisplay(Main.instance).getCurrent();
    }

    private static String popupText() throws Exception {
        Object popup = MenuDriver.get(PopupDialog.class, null, "current");
        if (popup == null) {
            return "";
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
}
