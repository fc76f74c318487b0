import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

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
    @BeforeClass
    public static void start() throws Exception {
        // The server starts before the boot so the game finds it from the first request on.
        OnlineDriver.startServer();
        MenuDriver.bootToMainMenu(Emulator.FIRE);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        OnlineDriver.stopServer();
    }

    @After
    public void notSent() {
        // After every case the SMS connection reports "not sent" again, so a sent report from one
        // case never reaches the next.
        Connection.reportSent(false);
    }

    /**
     * In name order this case runs first, while mode 1 is still locked. Later cases open modes,
     * and nothing here locks them again.
     */
    @Test
    public void aPurchaseThatIsNotSentLeavesTheModeLocked() throws Exception {
        MenuDriver.toMainMenu();
        MenuDriver.choose(1);
        assertEquals(6, MenuDriver.menuState());
        Emulator.press(Emulator.FIRE);
        // sendSms returns 11 when the message was not sent.
        assertEquals("not sent", 11, OnlineDriver.sendSms());
        OnlineDriver.quitPurchase();
        assertEquals(2, MenuDriver.menuState());
        assertFalse(SaveData.isStoryOpen(1));
        assertFalse(ArrayUtil.contains(PurchaseScreen.purchasedSms, PurchaseScreen.TYPE_BUY_SMS));
        MenuDriver.choose(1);
        assertEquals("the purchase is offered again", 6, MenuDriver.menuState());
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void aSentPurchaseOpensTheMode() throws Exception {
        MenuDriver.toMainMenu();
        // Mode 2 must still be locked here, so open(2) really goes through the purchase.
        assertFalse(SaveData.isStoryOpen(2));
        open(2);
        assertTrue(ArrayUtil.contains(PurchaseScreen.purchasedSms, PurchaseScreen.TYPE_UPGRADE_WEAPON));
        MenuDriver.choose(2);
        MenuDriver.waitMenu("the survival sub menu", 3);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** Main menu, survival, 开始游戏: the world starts in the factory, where the challenge list is. */
    private static void startSurvival() throws Exception {
        open(2);
        MenuDriver.choose(2);
        MenuDriver.waitMenu("the survival sub menu", 3);
        // The survival sub menu opens with its cursor on entry 9.
        assertEquals(9, MainMenuScreen.getSubMenu(MenuDriver.canvas.mainMenuScreen).getSelectedValue());
        Emulator.press(Emulator.FIRE);
        WorldDriver.waitWorld();
        assertTrue(SaveData.isGameMode(2));
        assertEquals(GameData.survivalStart[0], WorldDriver.sceneId());
        WorldDriver.waitPlaying();
    }

    /** From the start of survival, down into the challenge list's event. */
    private static Panel challengeList() throws Exception {
        WorldDriver.walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return WorldDriver.screen() instanceof Panel;
            }
        }, "the challenge list");
        return (Panel) WorldDriver.screen();
    }

    /** Survival, its challenge list, the challenge of this row: returns in the challenge's scene. */
    private static void playChallenge(final int row) throws Exception {
        startSurvival();
        challengeList();
        // Each DOWN moves one row from the first, so row 1 takes one press.
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(GameData.challengeIds[row], Panel.currentChallengeId);
        Emulator.waitUntil("the challenge's scene", new Callable<Boolean>() {
            public Boolean call() {
                // The challenge starts in the scene given by GameData.triggerTable[row][0].
                return MenuDriver.canvas.worldScreen.state == 3 && WorldDriver.sceneId() == GameData.triggerTable[row][0];
            }
        }, 30000);
        WorldDriver.waitPlaying();
    }

    /** Survival: the challenge list, the challenge time and the score upload from the world. */
    @Test
    public void survivalPlaysItsChallengesTimeAndUpload() throws Exception {
        playChallenge(1);
        assertTrue("the challenge clock runs", PlayRecord.getStartTime() > 0);
        assertEquals(GameData.challengeIds[1], Panel.currentChallengeId);

        HomeScreen system = systemMenu();
        Menu menu = (Menu) MenuDriver.get(system, "menu");
        assertEquals("上传积分", menu.getSelectedText());
        // The menu opens on the upload entry. DOWN reaches the challenge time, and the UP below
        // returns to upload before upload() confirms it.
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
        WorldDriver.waitPlaying();
        assertTrue(SaveData.isGameMode(1));
        DriveScene drive = WorldDriver.walkIntoTheDrive();
        WorldDriver.passTheLesson();
        Emulator.waitUntil("the road's score", new Callable<Boolean>() {
            public Boolean call() {
                return PlayRecord.getScore() > 0;
            }
        }, 30000);
        Emulator.press(Emulator.SOFT_LEFT);
        HomeScreen system = (HomeScreen) MenuDriver.get(drive, "homepage");
        assertEquals("上传积分", ((Menu) MenuDriver.get(system, "menu")).getSelectedText());
        upload();
    }

    /** Challenge 2 (the factory): the way from the entry to the right runs into its waves. */
    @Test
    public void survivalChallengeTwoBringsItsWaves() throws Exception {
        playChallenge(1);
        WorldDriver.walkTo(Emulator.UP, 146);
        WorldDriver.walk(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return StatusBar.isRunning();
            }
        }, "the factory's waves");
        Emulator.waitUntil("the first wave", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.enemies().length > 0;
            }
        }, 10000);
        assertEquals("two zombies and a spitter", 3, WorldDriver.enemies().length);
    }

    /** Challenge 1 (the street): both its waves beaten, the list shows it won once. */
    @Test
    public void survivalChallengeOneWonShowsInTheChallengeList() throws Exception {
        playChallenge(0);
        // Challenge 1 starts at state 0 and turns to 1 once it is won.
        assertEquals(0, SaveData.challengeStates[0]);
        WorldDriver.walkTo(Emulator.RIGHT, 180);
        WorldDriver.walk(Emulator.DOWN, new Callable<Boolean>() {
            public Boolean call() {
                return StatusBar.isRunning();
            }
        }, "the street's waves");
        // There are two waves, and each needs its own round of shooting.
        for (int wave = 0; wave < 2; wave++) {
            assertTrue(WorldDriver.shootWithinReach());
        }
        Emulator.waitUntil("the challenge won", new Callable<Boolean>() {
            public Boolean call() {
                return SaveData.challengeStates[0] == 1;
            }
        }, 10000);
        // Going back through the survival start is the way to see the challenge list again.
        startSurvival();
        Object[] rows = (Object[]) MenuDriver.get(MenuDriver.get(challengeList(), "challengeGrid"), "items");
        assertEquals("one star for challenge 1", (byte) 1, MenuDriver.get(rows[0], "level"));
        assertEquals((byte) 0, MenuDriver.get(rows[1], "level"));
    }

    /** In survival the street's drive event is not there: the hero walks through it, and a kill scores. */
    @Test
    public void survivalWalksPastTheStoryDriveAndAKillStillScores() throws Exception {
        playChallenge(0);
        WorldDriver.walkTo(Emulator.DOWN, 240);
        assertFalse(DriveScene.isActive());
        // The score before the kill is kept; it is final so the callable can read it.
        final int score = PlayRecord.getScore();
        // Event 10 lets two zombies out to the right.
        WorldDriver.walk(Emulator.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.enemies().length > 0;
            }
        }, "the zombies");
        assertTrue(WorldDriver.hold(Emulator.FIRE, new Callable<Boolean>() {
            public Boolean call() {
                return PlayRecord.getScore() > score;
            }
        }, 15000));
    }

    @Test
    public void theRankingEntriesFetchTheRanking() throws Exception {
        for (int mode = 1; mode <= 2; mode++) {
            open(mode);
            // Entry 11 of each mode's sub menu is the ranking, which opens as main menu state 5.
            MenuDriver.chooseSub(mode, 11);
            Emulator.press(Emulator.FIRE);
            MenuDriver.waitMenu("the ranking", 5);
            assertTrue(MenuDriver.get(MenuDriver.canvas.mainMenuScreen, "rankingScreen") instanceof RankingScreen);
            MenuDriver.toMainMenu();
        }
    }

    /** Confirms the system menu's score upload; with no account, the upload asks for a login. */
    private static void upload() throws Exception {
        Emulator.press(Emulator.FIRE);
        // The first popup is closed unread. The second one must ask for a login.
        MenuDriver.closePopup();
        assertTrue(MenuDriver.closePopup().indexOf("登录") >= 0);
    }

    /** The world's system menu: the game menu from the left soft key, then its fourth entry. */
    private static HomeScreen systemMenu() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        StatusScreen hub = (StatusScreen) WorldDriver.screen();
        // Three DOWN presses from the first entry reach the fourth.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        return (HomeScreen) MenuDriver.get(hub, "subPanel");
    }

    /** Opens a mode from the main menu: the purchase page, paid by an SMS the stand-in reports sent. */
    private static void open(int mode) throws Exception {
        MenuDriver.toMainMenu();
        // A mode opened by an earlier case stays open, so it is not paid for again.
        if (SaveData.isStoryOpen(mode)) {
            return;
        }
        OnlineDriver.payForMode(mode);
        assertTrue(SaveData.isStoryOpen(mode));
        // After the payment the game is brought back to the main menu before the mode is chosen.
        MenuDriver.toMainMenu();
    }
}
