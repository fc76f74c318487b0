import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story mode in the world: new game, walking, scene change, talk, script events, credits, world map. */
public class StoryWorldTest {

    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.FIRE);
    }

    @Test
    public void newGameWithEachDifficultyLoadsThenStandsTheHeroInSceneOne() throws Exception {
        for (int row = 0; row < GameData.friendData.length; row++) {
            StoryDriver.openDifficulties();
            for (int i = 0; i < row; i++) {
                Emulator.press(Emulator.DOWN);
            }
            MenuDriver.canvas.keyPressed(Emulator.FIRE);
            assertEquals("the loading screen", 1, StoryDriver.world().state);
            MenuDriver.canvas.keyReleased(Emulator.FIRE);
            StoryDriver.waitPlaying();
            assertEquals(GameData.friendData[row], SaveData.difficultyNumber);
            assertEquals(1, StoryDriver.world().actionMenu.getSceneId());
            assertEquals(40, SaveData.hero.x);
            assertEquals(160, SaveData.hero.y);
            assertEquals("standing", 0, SaveData.hero.state4);
            assertEquals(500, SaveData.money);
        }
    }

    @Test
    public void arrowKeysWalkUntilTheMapEdgeOrASolidRectStopsTheHero() throws Exception {
        StoryDriver.newGame(0);
        StoryDriver.walk(Emulator.LEFT, 0);
        assertEquals("the map's left edge", 8, SaveData.hero.x);
        StoryDriver.walk(Emulator.UP, 0);
        assertTrue("below the solid rect 0,16,16,16 of m1.map: " + SaveData.hero.y,
                SaveData.hero.y - 24 >= 32 && SaveData.hero.y - 24 <= 33);
        StoryDriver.walk(Emulator.RIGHT, 30);
        StoryDriver.walk(Emulator.UP, 0);
        assertEquals("past the rect the top edge", 24, SaveData.hero.y);
    }

    @Test
    public void theExitLeadsToSceneTwoAndTheOtherExitBack() throws Exception {
        StoryDriver.newGame(0);
        StoryDriver.walkToSceneTwo();
        assertEquals(2, StoryDriver.world().actionMenu.getSceneId());
        assertEquals(40, SaveData.hero.x);
        assertEquals(160, SaveData.hero.y);
        StoryDriver.walk(Emulator.LEFT, 0);
        StoryDriver.waitPlaying();
        assertEquals(1, StoryDriver.world().actionMenu.getSceneId());
        assertEquals("scene 1's entry 2", 200, SaveData.hero.x);
        assertEquals(160, SaveData.hero.y);
    }

    /** The NPC's script (s2c.txt): a choice, its two branches, and the flag that ends the talk later. */
    @Test
    public void theNpcTalksAndTheScriptFollowsTheChoice() throws Exception {
        StoryDriver.newGame(0);
        StoryDriver.walkToSceneTwo();
        StoryDriver.walk(Emulator.UP, 0);
        int drinks = StoryDriver.itemCount(2);

        talk();
        assertTrue(StoryDriver.dialogText(), StoryDriver.dialogText().startsWith("老王：工厂里还有很多僵尸。"));
        pageToTheChoice();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitDialog("the answer to 离开");
        assertTrue(StoryDriver.dialogText(), StoryDriver.dialogText().indexOf("那你保重") >= 0);
        waitTalkEnds();
        assertEquals(drinks, StoryDriver.itemCount(2));
        assertFalse(StoryDriver.finished(6));

        talk();
        pageToTheChoice();
        Emulator.press(Emulator.FIRE);
        waitDialog("the answer to 帮忙");
        assertTrue(StoryDriver.dialogText(), StoryDriver.dialogText().indexOf("谢谢你！") >= 0);
        waitTalkEnds();
        assertEquals(drinks + 1, StoryDriver.itemCount(2));
        assertTrue(StoryDriver.finished(6));

        talk();
        assertTrue(StoryDriver.dialogText(), StoryDriver.dialogText().indexOf("谢谢你的帮忙") >= 0);
        waitTalkEnds();
        assertEquals(drinks + 1, StoryDriver.itemCount(2));
    }

    @Test
    public void theWalletEventRunsWhenTheHeroEntersItsAreaAndOnlyOnce() throws Exception {
        StoryDriver.newGame(0);
        StoryDriver.walk(Emulator.LEFT, 0);
        StoryDriver.walk(Emulator.UP, 0);
        int money = SaveData.money;
        assertFalse(StoryDriver.finished(2));
        StoryDriver.walk(Emulator.RIGHT, 200);
        StoryDriver.waitPlaying();
        assertEquals(money + 100, SaveData.money);
        assertTrue("its own flag", StoryDriver.finished(2));
        assertTrue("the flag its script sets", StoryDriver.finished(5));
        StoryDriver.walk(Emulator.LEFT, 0);
        StoryDriver.walk(Emulator.RIGHT, 200);
        StoryDriver.waitPlaying();
        assertEquals(money + 100, SaveData.money);
    }

    @Test
    public void theSignpostRollsTheCreditsThenPlayGoesOn() throws Exception {
        StoryDriver.newGame(0);
        StoryDriver.walk(Emulator.LEFT, 0);
        StoryDriver.walk(Emulator.DOWN, 320);
        Emulator.press('3');
        StoryDriver.waitFor("the credits roll", new Callable<Boolean>() {
            public Boolean call() {
                return StoryDriver.world().subState == 6;
            }
        });
        Object roll = MenuDriver.get(ChapterIntro.class, null, "instance");
        assertTrue(MenuDriver.text((ScrollTextBox) MenuDriver.get(roll, "textBlock")).startsWith("示例游戏\n"));
        Emulator.waitUntil("the roll to end", new Callable<Boolean>() {
            public Boolean call() {
                return StoryDriver.world().subState == 0 && !StoryDriver.world().mapView.active;
            }
        }, 40000);
    }

    @Test
    public void theMapEventOpensTheWorldMapAndPickingAPlaceGoesThere() throws Exception {
        StoryDriver.newGame(0);
        StoryDriver.walk(Emulator.LEFT, 0);
        StoryDriver.walk(Emulator.UP, 0);
        StoryDriver.walk(Emulator.RIGHT, 240);
        Emulator.press('3');
        StoryDriver.waitFor("the world map", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MenuDriver.get(StoryDriver.world(), "currentScreen") instanceof MapScreen;
            }
        });
        final MapScreen map = (MapScreen) MenuDriver.get(StoryDriver.world(), "currentScreen");
        moveCursor(map, Emulator.RIGHT, "cursorX", BattleScene.mapSizes[1][0]);
        moveCursor(map, Emulator.DOWN, "cursorY", BattleScene.mapSizes[1][1]);
        StoryDriver.waitFor("the cursor on 废弃工厂", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Byte) MenuDriver.get(map, "hoverIndex")).byteValue() == 1;
            }
        });
        Emulator.press(Emulator.FIRE);
        StoryDriver.waitPlaying();
        assertEquals(2, StoryDriver.world().actionMenu.getSceneId());
        assertEquals(40, SaveData.hero.x);
        assertEquals(160, SaveData.hero.y);
    }

    /**
     * The script engine's rules: 已发生/未发生 test the finished events (the flags), 去除事件 sets
     * a flag and 恢复事件 clears it, and 选择了 follows the answer recorded at its block depth.
     */
    @Test
    public void scriptBlocksFollowTheFlagsAndTheRecordedChoice() throws Exception {
        StoryDriver.newGame(0);
        assertTrue(StoryDriver.finished(1));
        String t = "\t";
        ScriptEvent event = new ScriptEvent();
        event.name = "rules";
        event.script = ArrayUtil.readScripts("script:\r\n"
                + "已发生" + t + "1\r\n{\r\n改变金钱" + t + "1\r\n}\r\n"
                + "未发生" + t + "1\r\n{\r\n改变金钱" + t + "10\r\n}\r\n"
                + "去除事件" + t + "7\r\n"
                + "已发生" + t + "7\r\n{\r\n改变金钱" + t + "100\r\n恢复事件" + t + "7\r\n}\r\n"
                + "已发生" + t + "7\r\n{\r\n改变金钱" + t + "1000\r\n}\r\n"
                + "未发生" + t + "7\r\n{\r\n选择" + t + "甲" + t + "乙\r\n"
                + "选择了" + t + "甲\r\n{\r\n改变金钱" + t + "10000\r\n}\r\n"
                + "选择了" + t + "乙\r\n{\r\n改变金钱" + t + "100000\r\n}\r\n}\r\n"
                + "scriptEnd", "script:", "scriptEnd", null);
        int money = SaveData.money;
        StoryDriver.world().mapView.startEvent(event);
        waitDialog("the choice");
        assertEquals(money + 101, SaveData.money);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitTalkEnds();
        assertEquals(money + 100101, SaveData.money);
        assertFalse(StoryDriver.finished(7));
    }

    private static void moveCursor(MapScreen map, int key, String field, int target) throws Exception {
        MenuDriver.canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) MenuDriver.get(map, field)).intValue() < target - 5 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        MenuDriver.canvas.keyReleased(key);
    }

    /** Faces the NPC (the last FIRE may have turned the hero to shoot), then key 3 talks. */
    private static void talk() throws Exception {
        Emulator.press(Emulator.UP);
        StoryDriver.waitFor("the NPC ahead", new Callable<Boolean>() {
            public Boolean call() {
                return StoryDriver.world().actionMenu.sceneObjects != null;
            }
        });
        Emulator.press('3');
        waitDialog("the NPC to talk");
    }

    private static void waitDialog(String what) throws Exception {
        StoryDriver.waitFor(what, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object dialog = MenuDriver.get(DialogPanel.class, null, "instance");
                return dialog != null && ((BubbleFrame) MenuDriver.get(dialog, "frame")).isOpen();
            }
        });
    }

    /** FIRE pages the speech until the choice (mode 2) shows. */
    private static void pageToTheChoice() throws Exception {
        for (int i = 0; i < 6; i++) {
            Object dialog = MenuDriver.get(DialogPanel.class, null, "instance");
            if (dialog != null && ((Byte) MenuDriver.get(dialog, "mode")).byteValue() == 2) {
                waitDialog("the choice");
                return;
            }
            Emulator.press(Emulator.FIRE);
        }
        throw new AssertionError("no choice");
    }

    /** FIRE finishes the typing, then closes the speech; the talk ends with the script. */
    private static void waitTalkEnds() throws Exception {
        for (int i = 0; i < 4 && DialogPanel.isShowing(); i++) {
            Emulator.press(Emulator.FIRE);
        }
        StoryDriver.waitFor("the talk to end", new Callable<Boolean>() {
            public Boolean call() {
                return !DialogPanel.isShowing() && !StoryDriver.world().mapView.active;
            }
        });
    }
}
