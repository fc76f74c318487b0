import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One player's online session against the stand-in server: the ranking of survival mode (opened
 * first as a paying player does, behind the test SMS stand-in's "sent"), signing up on the
 * account screen, uploading a score from the system menu and, with the server down or silent,
 * from the death menu. The tests run in name order, each going on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingAndUploadTest {
    /** The mode byte that survival (main menu entry 2) sends, as PlayRecord.recordMode gives it. */
    private static final byte SURVIVAL = 1;

    @BeforeClass
    public static void start() throws Exception {
        OnlineDriver.startServer();
        for (int i = 1; i <= 10; i++) {
            // Scores 100 to 1000, so player10 ranks first. player1 gets an empty nickname, and its
            // row shows "0" in that place.
            OnlineDriver.otherPlayer("player" + i, i == 1 ? "" : "P" + i, SURVIVAL, i * 100);
        }
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT); // sound off
        // Survival is locked until paid, and its sub-menu with the ranking opens only afterwards.
        OnlineDriver.payForMode(2);
    }

    @AfterClass
    public static void stop() throws Exception {
        OnlineDriver.stopServer();
    }

    /** Main menu, survival, its sub-menu entry 排行榜: the ranking screen (menu state 5). */
    private static RankingScreen openRanking() throws Exception {
        MenuDriver.toMainMenu();
        MenuDriver.chooseSub(2, 11);
        Emulator.press(Emulator.FIRE);
        MenuDriver.waitMenu("the ranking", 5);
        // Read by reflection from a private field; a rename breaks it.
        return (RankingScreen) MenuDriver.get(MenuDriver.canvas.mainMenuScreen, "rankingScreen");
    }

    private static String row(RankingScreen ranking, int i) throws Exception {
        Object item = MenuDriver.get(RankingScreen.getRankList(ranking), "items");
        Object row = ((Object[]) item)[i];
        return MenuDriver.get(row, "rank") + " " + MenuDriver.get(row, "name") + " " + MenuDriver.get(row, "altName") + " "
                + MenuDriver.get(row, "valueText");
    }

    @Test
    public void a_rankingListsTheServersScoresAndPagesAndGoesBack() throws Exception {
        RankingScreen ranking = openRanking();
        Menu list = RankingScreen.getRankList(ranking);
        assertEquals(10, list.getItemCount());
        assertEquals("1 player10 P10 1000", row(ranking, 0));
        assertEquals("10 player1 0 100", row(ranking, 9));
        // The ten rows fit one page: down goes to the page's last row, up back to its first.
        Emulator.press(Emulator.DOWN);
        assertEquals(9, list.getSelected());
        assertEquals(0, list.getFirstRow());
        Emulator.press(Emulator.UP);
        assertEquals(0, list.getSelected());
        Emulator.press(Emulator.SOFT_RIGHT);
        // Each back goes up one level: state 3 is the survival sub-menu, state 2 the main menu.
        assertEquals(3, MenuDriver.menuState());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, MenuDriver.menuState());
    }

    @Test
    public void b_accountScreenChecksItsFieldsThenRegistersAndShowsTheOwnRank() throws Exception {
        openRanking();
        Emulator.press(Emulator.SOFT_LEFT);
        ProgressScreen account = OnlineDriver.waitCurrent(ProgressScreen.class);
        Layout ui = (Layout) MenuDriver.get(account, "ui");
        int served = OnlineDriver.served.size();
        OnlineDriver.press(account, ui, MenuDriver.get(account, "loginButton"));
        assertEquals("请输入您的账号和密码", OnlineDriver.dialog(ui));
        OnlineDriver.key(account, Emulator.SOFT_LEFT);
        OnlineDriver.press(account, ui, MenuDriver.get(account, "registerButton"));
        OnlineDriver.type(account, ui, MenuDriver.get(account, "accountField"), "frank");
        OnlineDriver.press(account, ui, MenuDriver.get(account, "submitButton"));
        assertEquals("请输入您的账号、密码和手机号码", OnlineDriver.dialog(ui));
        OnlineDriver.key(account, Emulator.SOFT_LEFT);
        // Both empty-field checks stop before any request, so the server's count is unchanged.
        assertEquals("nothing sent", served, OnlineDriver.served.size());

        OnlineDriver.type(account, ui, MenuDriver.get(account, "passwordField"), "secret9");
        OnlineDriver.type(account, ui, MenuDriver.get(account, "nicknameField"), "Frank");
        OnlineDriver.type(account, ui, MenuDriver.get(account, "phoneField"), "13700000000");
        OnlineDriver.press(account, ui, MenuDriver.get(account, "submitButton"));
        OnlineDriver.waitServed(served + 2); // register, then log in
        Emulator.waitUntil("the account page", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // State byte 2 is the account page that follows a successful login.
                return ((Byte) MenuDriver.get(OnlineDriver.current(), "state")) == 2;
            }
        }, 20000);
        // getAccount() holds the account at 0, the password at 1 and the phone at 3.
        assertEquals("frank 13700000000", ScoreUploader.getAccount()[0] + " " + ScoreUploader.getAccount()[3]);
        // Switching account: a wrong password gets the server's answer, and the account stays.
        OnlineDriver.press(account, ui, MenuDriver.get(account, "switchAccountButton"));
        OnlineDriver.type(account, ui, MenuDriver.get(account, "passwordField"), "wrong99");
        OnlineDriver.press(account, ui, MenuDriver.get(account, "loginButton"));
        assertEquals("密码错误", OnlineDriver.answer(ui));
        OnlineDriver.key(account, Emulator.SOFT_LEFT);
        OnlineDriver.key(account, Emulator.SOFT_RIGHT); // back to the account page
        assertEquals("secret9", ScoreUploader.getAccount()[1]);

        // Back on the ranking, which fetches its list again and rebuilds itself from the reply.
        final RankingScreen ranking = (RankingScreen) MenuDriver.get(MenuDriver.canvas.mainMenuScreen, "rankingScreen");
        final Menu before = RankingScreen.getRankList(ranking);
        OnlineDriver.key(account, Emulator.SOFT_RIGHT);
        OnlineDriver.waitCurrent(GameCanvas.class);
        // The third request was the wrong-password login, so the fourth is the ranking.
        OnlineDriver.waitServed(served + 4); // the ranking again
        Emulator.waitUntil("the ranking rebuilt", new Callable<Boolean>() {
            public Boolean call() {
                return RankingScreen.getRankList(ranking) != before;
            }
        }, 20000);
        // 0 here, as the new account has no score yet.
        assertEquals(0, RankingScreen.getMyRank(ranking));
        assertTrue("the own-rank bar", (Boolean) MenuDriver.get(ranking, "showOwnRow"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        MenuDriver.waitMenu("the main menu", 2);
    }

    /** Main menu, survival, 开始游戏: the world, with a score as kills would give it. */
    private static GameController playSurvival(int score) throws Exception {
        MenuDriver.toMainMenu();
        MenuDriver.choose(2);
        MenuDriver.waitMenu("the survival sub menu", 3);
        assertEquals(9, MainMenuScreen.getSubMenu(MenuDriver.canvas.mainMenuScreen).getSelectedValue());
        Emulator.press(Emulator.FIRE);
        WorldDriver.waitPlaying();
        GameController world = WorldDriver.world();
        // Sets the static score directly, so the upload sends this value without any kills.
        java.lang.reflect.Field f = PlayRecord.class.getDeclaredField("score");
        f.setAccessible(true);
        f.setInt(null, score);
        return world;
    }

    @Test
    public void c_scoreUploadedFromTheSystemMenuShowsInTheNextRanking() throws Exception {
        GameController world = playSurvival(650);
        Emulator.press(Emulator.SOFT_LEFT); // the in-game menu
        // Three DOWN presses reach the fourth entry of the in-game menu.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // 系统
        Object system = MenuDriver.get(MenuDriver.get(world, "currentScreen"), "subPanel");
        assertEquals("上传积分", ((Menu) MenuDriver.get(system, "menu")).getSelectedText());
        Emulator.press(Emulator.FIRE);
        assertEquals("上传积分成功将结束当前挑战，确定上传吗？", MenuDriver.closePopup());
        assertEquals("积分上传成功", MenuDriver.closePopup());
        assertFalse(ScoreUploader.isWaiting());
        // Again: the best score comes back (request 9) and the same score is refused here, unsent.
        int served = OnlineDriver.served.size();
        Emulator.press(Emulator.FIRE);
        MenuDriver.closePopup();
        // Request 9 brings back the best score, 650. The same 650 is not higher, so it is refused
        // here and no upload request follows.
        assertEquals("当前挑战积分650，未高于您之前的最高积分650，无法上传", MenuDriver.closePopup());
        OnlineDriver.waitServed(served + 1);
        assertEquals("PayServer: request 9 -> ok", OnlineDriver.served.get(served));
        assertEquals(served + 1, OnlineDriver.served.size());

        MenuDriver.toMainMenu();
        RankingScreen ranking = openRanking();
        // 650 sits below 1000, 900, 800 and 700, so it ranks 5th.
        assertEquals(5, RankingScreen.getMyRank(ranking));
        assertEquals("5 frank Frank 650", row(ranking, 4));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void d_withTheServerDownTheDeathMenusUploadEndsInTheFailureMessage() throws Exception {
        playSurvival(700);
        SaveData.hero.onHit(SaveData.hero.stats[1], SaveData.hero.x, SaveData.hero.y, 0, 1, null);
        WorldDriver.waitDeathMenu();
        // Stopped only once the death menu shows. The proxy setting stays, so the upload fails as
        // with no network.
        OnlineDriver.stopServer();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // 上传积分
        assertEquals("上传积分成功将结束当前挑战，确定上传吗？", MenuDriver.waitPopupText());
        // The wait dialog shows from the key on; without a server it soon ends in the failure.
        assertTrue("the wait dialog", Emulator.pressAndRead(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return ScoreUploader.isWaiting();
            }
        }));
        assertEquals("联网失败", MenuDriver.waitPopupText());
        assertFalse(ScoreUploader.isWaiting());
    }

    @Test
    public void e_aServerThatNeverAnswersEndsInTheTimeoutMessage() throws Exception {
        // It takes the connection (the system queues it) and never answers.
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        // This socket never accepts, so the connection completes in the system's queue and no
        // reply ever comes.
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        // Closes the failure popup left by the previous test.
        MenuDriver.closePopups();
        Emulator.press(Emulator.FIRE); // 上传积分, still chosen on the death menu
        assertEquals("上传积分成功将结束当前挑战，确定上传吗？", MenuDriver.waitPopupText());
        Emulator.press(Emulator.FIRE);
        assertTrue("the wait dialog", ScoreUploader.isWaiting());
        // TimeoutWatcher gives up after 30 s.
        Emulator.waitUntil("the timeout", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MenuDriver.popup() != null;
            }
        }, 40000);
        assertEquals("联网超时", MenuDriver.waitPopupText());
        assertFalse(ScoreUploader.isWaiting());
    }

    /** The account screens' Layout draws its title only while it is switched on. */
    @Test
    public void f_aLayoutToldToHideItsTitleDrawsNone() throws Exception {
        Layout ui = new Layout(Main.instance, 240, 320);
        javax.microedition.lcdui.Image title = (javax.microedition.lcdui.Image) MenuDriver.get(ui, "logoTitleImage");
        ui.enableTitle(true);
        MenuDriver.Recorder g = new MenuDriver.Recorder();
        ui.paint(g);
        // The recorder notes where each image is drawn; null means the title was not drawn.
        assertTrue("shown", g.placeOf(title) != null);
        ui.enableTitle(false);
        g = new MenuDriver.Recorder();
        ui.paint(g);
        assertTrue("hidden", g.placeOf(title) == null);
    }
}
