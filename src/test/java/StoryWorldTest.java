/*
 * Plays story mode through keys as a player would: a new game on each difficulty, walking into map
 * edges and a solid rect, scene exits, a talk whose script follows a choice, events started by
 * entering an area or by key 3, the credits roll and the world map. Other tests build ScriptEvent
 * scripts inline with ArrayUtil.readScripts and start them through mapView.startEvent to check the
 * script engine's rules. Because the game runs on its own thread, most checks poll its state with
 * Emulator.waitUntil, and onGameThread uses Display.callSerially to change animations between two
 * frames. For a talk, talk, then pageToTheChoice where a choice comes, then waitTalkEnds are
 * called in that order; waitDialog is their shared wait for an open bubble.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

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
        // One pass for each difficulty row, each starting again from the difficulty list.
        for (int row = 0; row < GameData.friendData.length; row++) {
            WorldDriver.openDifficulties();
            for (int i = 0; i < row; i++) {
                Emulator.press(Emulator.DOWN);
            }
            // Between press and release the world is in state 1, the loading screen.
            MenuDriver.canvas.keyPressed(Emulator.FIRE);
            assertEquals("the loading screen", 1, WorldDriver.world().state);
            MenuDriver.canvas.keyReleased(Emulator.FIRE);
            WorldDriver.waitPlaying();
            // The difficulty number comes from the chosen row; the place, the standing pose and
            // the 500 money are the same on every row.
            assertEquals(GameData.friendData[row], SaveData.difficultyNumber);
            assertEquals(1, WorldDriver.world().actionMenu.getSceneId());
            assertEquals(40, SaveData.hero.x);
            assertEquals(160, SaveData.hero.y);
            assertEquals("standing", 0, SaveData.hero.state4);
            assertEquals(500, SaveData.money);
        }
    }

    @Test
    public void arrowKeysWalkUntilTheMapEdgeOrASolidRectStopsTheHero() throws Exception {
        WorldDriver.newGame(0);
        // Walking left stops at x 8, the map's left edge.
        WorldDriver.walkAsFarAs(Emulator.LEFT, 0);
        assertEquals("the map's left edge", 8, SaveData.hero.x);
        WorldDriver.walkAsFarAs(Emulator.UP, 0);
        // The rect's bottom is 16 + 16 = 32 and the hero's y sits 24 below its top; a step of
        // slack allows y - 24 of 32 or 33, so hero.y is 56 or 57.
        assertTrue("below the solid rect 0,16,16,16 of m1.map: " + SaveData.hero.y,
                SaveData.hero.y - 24 >= 32 && SaveData.hero.y - 24 <= 33);
        // At x 30 the rect is no longer above, so walking up reaches the top edge at y 24.
        WorldDriver.walkAsFarAs(Emulator.RIGHT, 30);
        WorldDriver.walkAsFarAs(Emulator.UP, 0);
        assertEquals("past the rect the top edge", 24, SaveData.hero.y);
    }

    @Test
    public void theExitLeadsToSceneTwoAndTheOtherExitBack() throws Exception {
        WorldDriver.newGame(0);
        WorldDriver.walkToSceneTwo();
        assertEquals(2, WorldDriver.world().actionMenu.getSceneId());
        assertEquals(40, SaveData.hero.x);
        assertEquals(160, SaveData.hero.y);
        // The left exit of scene 2 leads back to scene 1 at its entry 2, point 200,160.
        WorldDriver.walkAsFarAs(Emulator.LEFT, 0);
        WorldDriver.waitPlaying();
        assertEquals(1, WorldDriver.world().actionMenu.getSceneId());
        assertEquals("scene 1's entry 2", 200, SaveData.hero.x);
        assertEquals(160, SaveData.hero.y);
    }

    /** The NPC's script (s2c.txt): a choice, its two branches, and the flag that ends the talk later. */
    @Test
    public void theNpcTalksAndTheScriptFollowsTheChoice() throws Exception {
        WorldDriver.newGame(0);
        WorldDriver.walkToSceneTwo();
        WorldDriver.walkAsFarAs(Emulator.UP, 0);
        // Item 2 is the drink the script gives for helping; its count is kept to compare after
        // each talk.
        int drinks = ItemUsage.getItemCount(2);

        talk();
        assertTrue(WorldDriver.dialogText(), WorldDriver.dialogText().startsWith("老王：工厂里还有很多僵尸。"));
        pageToTheChoice();
        // DOWN picks the second answer, 离开: no drink is given and flag 6 stays unset.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitDialog("the answer to 离开");
        assertTrue(WorldDriver.dialogText(), WorldDriver.dialogText().indexOf("那你保重") >= 0);
        waitTalkEnds();
        assertEquals(drinks, ItemUsage.getItemCount(2));
        assertFalse(WorldDriver.finished(6));

        talk();
        pageToTheChoice();
        // FIRE keeps the first answer, 帮忙: one drink is given and flag 6 is set.
        Emulator.press(Emulator.FIRE);
        waitDialog("the answer to 帮忙");
        assertTrue(WorldDriver.dialogText(), WorldDriver.dialogText().indexOf("谢谢你！") >= 0);
        waitTalkEnds();
        assertEquals(drinks + 1, ItemUsage.getItemCount(2));
        assertTrue(WorldDriver.finished(6));

        // With flag 6 set, the NPC only thanks the hero and gives nothing more.
        talk();
        assertTrue(WorldDriver.dialogText(), WorldDriver.dialogText().indexOf("谢谢你的帮忙") >= 0);
        waitTalkEnds();
        assertEquals(drinks + 1, ItemUsage.getItemCount(2));
    }

    @Test
    public void theWalletEventRunsWhenTheHeroEntersItsAreaAndOnlyOnce() throws Exception {
        WorldDriver.newGame(0);
        // The top-left corner; walking right along the top edge enters the wallet's area.
        WorldDriver.walkAsFarAs(Emulator.LEFT, 0);
        WorldDriver.walkAsFarAs(Emulator.UP, 0);
        int money = SaveData.money;
        assertFalse(WorldDriver.finished(2));
        WorldDriver.walkAsFarAs(Emulator.RIGHT, 200);
        WorldDriver.waitPlaying();
        // The script adds 100 and sets flag 5, and the event's own flag 2 marks it as done.
        assertEquals(money + 100, SaveData.money);
        assertTrue("its own flag", WorldDriver.finished(2));
        assertTrue("the flag its script sets", WorldDriver.finished(5));
        // Leaving and entering again adds nothing, since flag 2 stops the event.
        WorldDriver.walkAsFarAs(Emulator.LEFT, 0);
        WorldDriver.walkAsFarAs(Emulator.RIGHT, 200);
        WorldDriver.waitPlaying();
        assertEquals(money + 100, SaveData.money);
    }

    @Test
    public void theSignpostRollsTheCreditsThenPlayGoesOn() throws Exception {
        WorldDriver.newGame(0);
        // The signpost is at the bottom-left; key 3 starts its event.
        WorldDriver.walkAsFarAs(Emulator.LEFT, 0);
        WorldDriver.walkAsFarAs(Emulator.DOWN, 320);
        Emulator.press('3');
        // World subState 6 is the credits roll.
        Emulator.waitUntil("the credits roll", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.world().subState == 6;
            }
        }, 10000);
        Object roll = MenuDriver.get(ChapterIntro.class, null, "instance");
        assertTrue(MenuDriver.text((ScrollTextBox) MenuDriver.get(roll, "textBlock")).startsWith("示例游戏\n"));
        // The roll scrolls its whole text, hence the long wait; it is over when subState is 0
        // again and no script runs.
        Emulator.waitUntil("the roll to end", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.world().subState == 0 && !WorldDriver.world().mapView.active;
            }
        }, 40000);
    }

    @Test
    public void theMapEventOpensTheWorldMapAndPickingAPlaceGoesThere() throws Exception {
        WorldDriver.newGame(0);
        // At x 240 on the top edge, key 3 starts the map event.
        WorldDriver.walkAsFarAs(Emulator.LEFT, 0);
        WorldDriver.walkAsFarAs(Emulator.UP, 0);
        WorldDriver.walkAsFarAs(Emulator.RIGHT, 240);
        Emulator.press('3');
        Emulator.waitUntil("the world map", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MenuDriver.get(WorldDriver.world(), "currentScreen") instanceof MapScreen;
            }
        }, 10000);
        final MapScreen map = (MapScreen) MenuDriver.get(WorldDriver.world(), "currentScreen");
        // Moves the cursor to 5 short of both sizes in BattleScene.mapSizes[1], where hoverIndex
        // becomes 1, 废弃工厂.
        WorldDriver.moveCursor(map, Emulator.RIGHT, "cursorX", BattleScene.mapSizes[1][0] - 5);
        WorldDriver.moveCursor(map, Emulator.DOWN, "cursorY", BattleScene.mapSizes[1][1] - 5);
        Emulator.waitUntil("the cursor on 废弃工厂", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Byte) MenuDriver.get(map, "hoverIndex")).byteValue() == 1;
            }
        }, 10000);
        // FIRE travels to the hovered place: scene 2 at 40,160.
        Emulator.press(Emulator.FIRE);
        WorldDriver.waitPlaying();
        assertEquals(2, WorldDriver.world().actionMenu.getSceneId());
        assertEquals(40, SaveData.hero.x);
        assertEquals(160, SaveData.hero.y);
    }

    /**
     * The script engine's rules: 已发生/未发生 test the finished events (the flags), 去除事件 sets
     * a flag and 恢复事件 clears it, and 选择了 follows the answer recorded at its block depth.
     */
    @Test
    public void scriptBlocksFollowTheFlagsAndTheRecordedChoice() throws Exception {
        WorldDriver.newGame(0);
        // A new game already has flag 1 set, which the first two blocks test.
        assertTrue(WorldDriver.finished(1));
        String t = "\t";
        ScriptEvent event = new ScriptEvent();
        event.name = "rules";
        // Trace: flag 1 is set, so +1 and the 未发生 1 block is skipped; flag 7 is set, so +100 and
        // then cleared; the next 已发生 7 is skipped; 未发生 7 shows the choice. That makes +101 before
        // the answer, and DOWN picks 乙 for +100000, so +100101 in all.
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
        // startEvent runs the script on the game's thread; waitDialog waits until the choice
        // bubble is open.
        WorldDriver.world().mapView.startEvent(event);
        waitDialog("the choice");
        assertEquals(money + 101, SaveData.money);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitTalkEnds();
        assertEquals(money + 100101, SaveData.money);
        // Flag 7 ends cleared because 恢复事件 ran after 去除事件.
        assertFalse(WorldDriver.finished(7));
    }

    /**
     * Lines that start nothing move on: 判断属性 with another operator than 大于, 切换焦点 on a
     * missing character or of an unknown type, 进入战斗 against a missing enemy or of an unknown
     * type. 是否满血 runs the command after its argument.
     */
    @Test
    public void scriptLinesThatStartNothingMoveOn() throws Exception {
        WorldDriver.newGame(0);
        String t = "\t";
        ScriptEvent event = new ScriptEvent();
        event.name = "lines";
        event.script = ArrayUtil.readScripts("script:\r\n"
                + "判断属性" + t + SaveData.hero.timer + t + "1" + t + "小于" + t + "5\r\n"
                + "切换焦点" + t + "1" + t + "99\r\n"
                + "切换焦点" + t + "5\r\n"
                + "进入战斗" + t + "2" + t + "99" + t + "0\r\n"
                + "进入战斗" + t + "3\r\n"
                + "是否满血" + t + "1" + t + "改变金钱" + t + "10\r\n"
                + "scriptEnd", "script:", "scriptEnd", null);
        int money = SaveData.money;
        WorldDriver.world().mapView.startEvent(event);
        // The script has ended when mapView is no longer active; a line that stopped it would end
        // this wait in a timeout.
        Emulator.waitUntil("the script to end", new Callable<Boolean>() {
            public Boolean call() {
                return !WorldDriver.world().mapView.active;
            }
        }, 10000);
        // No fight started, and the +10 shows that the command after 是否满血's argument ran.
        assertFalse(GameController.inFight);
        assertEquals(money + 10, SaveData.money);
    }

    /** Two emotions that end on the same frame go, and one shown after them plays to its end. */
    @Test
    public void emotionsEndingTogetherLeaveALaterOneToPlayOn() throws Exception {
        WorldDriver.newGame(0);
        final SpriteAnimation[] later = new SpriteAnimation[1];
        // Done on the game's thread so that no frame runs between adding the emotions and moving
        // them.
        onGameThread(new Runnable() {
            public void run() {
                BattleScene.addEmotion(SaveData.hero, 1);
                BattleScene.addEmotion(SaveData.hero, 1);
                BattleScene.addEmotion(SaveData.hero, 2);
                SpriteAnimation[] shown = emotions();
                // The first two are put on their last step so that both end on the same frame; the
                // third is kept to check later.
                shown[0].setStep(shown[0].getFrameLength() - 1);
                shown[1].setStep(shown[1].getFrameLength() - 1);
                later[0] = shown[2];
            }
        });
        // The table becomes null once every emotion has gone.
        Emulator.waitUntil("the emotions to end", new Callable<Boolean>() {
            public Boolean call() {
                return emotions() == null;
            }
        }, 5000);
        // The later emotion reached its last step, so it was not removed together with the two
        // that ended.
        assertEquals("the later emotion's last step", later[0].getFrameLength() - 1, later[0].getStep());
    }

    /** The scene load's mirror table pairs each frame with its partner both ways (160 with 162, 172 with 173). */
    @Test
    public void theSceneLoadPairsEachMirroredFrameBothWays() throws Exception {
        WorldDriver.newGame(0);
        assertEquals(162, TileMap.remap(160));
        assertEquals(173, TileMap.remap(172));
        // Remapping twice must give the frame back for each frame 0 to 199, so every pair holds in
        // both directions.
        for (int frame = 0; frame < 200; frame++) {
            assertEquals("frame " + frame, frame, TileMap.remap(TileMap.remap(frame)));
        }
    }

    private static SpriteAnimation[] emotions() {
        try {
            // Wraps the reflection exception because Runnable.run cannot throw checked exceptions.
            return (SpriteAnimation[]) MenuDriver.get(BattleScene.class, null, "emotionEffects");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the code on the event thread, between two of the game's frames, and waits for it. */
    private static void onGameThread(final Runnable code) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // callSerially queues the code to run on the event thread between frames; the
        // AtomicBoolean makes the done flag visible to the waiting thread.
        Display.getDisplay(Main.instance).callSerially(new Runnable() {
            public void run() {
                code.run();
                done.set(true);
            }
        });
        Emulator.waitUntil("the game thread to run it", new Callable<Boolean>() {
            public Boolean call() {
                return done.get();
            }
        }, 5000);
    }

    /** Faces the NPC (the last FIRE may have turned the hero to shoot), then key 3 talks. */
    private static void talk() throws Exception {
        // UP turns the hero back toward the NPC; selectedRole is set once the NPC is ahead.
        Emulator.press(Emulator.UP);
        Emulator.waitUntil("the NPC ahead", new Callable<Boolean>() {
            public Boolean call() {
                return WorldDriver.world().actionMenu.selectedRole != null;
            }
        }, 10000);
        Emulator.press('3');
        waitDialog("the NPC to talk");
    }

    private static void waitDialog(String what) throws Exception {
        Emulator.waitUntil(what, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A dialog is open only when the instance exists and its bubble frame reports
                // open.
                Object dialog = MenuDriver.get(DialogPanel.class, null, "instance");
                return dialog != null && ((BubbleFrame) MenuDriver.get(dialog, "frame")).isOpen();
            }
        }, 10000);
    }

    /** FIRE pages the speech until the choice (mode 2) shows; a key pressed while a bubble opens is lost, so each waits for it. */
    private static void pageToTheChoice() throws Exception {
        // The deadline is scaled by WAIT_FACTOR, like the other waits.
        long end = System.currentTimeMillis() + 10000L * Emulator.WAIT_FACTOR;
        while (true) {
            waitDialog("the speech or the choice");
            Object dialog = MenuDriver.get(DialogPanel.class, null, "instance");
            // Mode 2 is the choice; any other mode is speech that FIRE pages on.
            if (dialog != null && ((Byte) MenuDriver.get(dialog, "mode")).byteValue() == 2) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no choice");
            }
            Emulator.press(Emulator.FIRE);
        }
    }

    /** FIRE finishes the typing, then closes the speech (each bubble once it is open); the talk ends with the script. */
    private static void waitTalkEnds() throws Exception {
        long end = System.currentTimeMillis() + 10000L * Emulator.WAIT_FACTOR;
        // The talk lasts while a dialog shows or the script is active.
        while (DialogPanel.isShowing() || WorldDriver.world().mapView.active) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the talk to end (" + Emulator.state() + ")");
            }
            Object dialog = MenuDriver.get(DialogPanel.class, null, "instance");
            // FIRE is pressed only when a bubble is open, since a key while it opens is lost;
            // otherwise the loop sleeps 20 ms.
            if (dialog != null && ((BubbleFrame) MenuDriver.get(dialog, "frame")).isOpen()) {
                Emulator.press(Emulator.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** A role placed with a fixed frame (direction 8 or more, as the scripts' role command may give) shows that frame. */
    @Test
    public void aRolePlacedWithAFixedFrameShowsThatFrame() throws Exception {
        // Direction 9 is 8 or more, so the role takes state4 12 and shows frame 9.
        BattleRole role = new BattleRole(1, 40, 120, 9);
        assertEquals(12, role.state4);
        assertEquals(9, role.animation.getFrame());
    }

    /** A choice shown with no list of choices does not stay as the dialog, and play goes on. */
    @Test
    public void aChoiceWithoutChoicesLeavesNoDialog() throws Exception {
        WorldDriver.newGame(0);
        // Mode 2 with a null list of choices must not stay shown.
        DialogPanel.show((byte) 2, null);
        assertFalse(DialogPanel.isShowing());
        WorldDriver.waitPlaying();
    }

    /** Credits are read for the chapter asked for: the data has no chapter 2, so none roll. */
    @Test
    public void creditsOfAChapterTheDataLacksDoNotRoll() throws Exception {
        WorldDriver.newGame(0);
        // The data has no chapter 2, so no instance is made and the world's subState stays 0.
        ChapterIntro.start(2);
        assertEquals(null, MenuDriver.get(ChapterIntro.class, null, "instance"));
        assertEquals(0, WorldDriver.world().subState);
    }
}
