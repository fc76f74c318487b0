/*
 * Checks each job of the main menu by pressing keys, as a player would. It also builds a few text
 * widgets directly and paints them on a recording Graphics. The game boots once per class, and
 * each case is first brought back to the menu list, which is menu state 2. Entries are chosen by
 * id through MenuDriver.choose. Results are read from SaveData statics, from GameCanvas.state, and
 * from private fields by reflection. Settings and unlocked difficulties are static and shared, so
 * a case that changes them either restores them or leaves the state the next case expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs, each chosen by keys from the main menu. */
public class MainMenuTest {

    /**
     * Boots once and answers the sound prompt with FIRE.
     */
    @BeforeClass
    public static void start() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.FIRE);
    }

    /** Every job starts at the main menu; one that left it for the world comes back the game's way. */
    @Before
    public void atMainMenu() throws Exception {
        // A previous case may have left the game in the world or in a sub menu, so each case
        // starts from state 2.
        MenuDriver.toMainMenu();
        assertEquals(2, MenuDriver.menuState());
    }

    @Test
    public void settingsChangesHoldAfterThePanelCloses() throws Exception {
        // Entry id 3 opens the settings panel, which is menu state 4.
        MenuDriver.choose(3);
        MenuDriver.waitMenu("the settings", 4);
        boolean music = SaveData.musicOn;
        // The first row is the music switch, so FIRE must flip musicOn.
        Emulator.press(Emulator.FIRE);
        assertEquals(!music, SaveData.musicOn);
        Emulator.press(Emulator.DOWN);
        // If sound is off, this case turns it on first, because it expects the RIGHT that follows
        // to raise soundVolume.
        if (!SaveData.soundOn) {
            Emulator.press(Emulator.FIRE);
        }
        byte volume = SaveData.soundVolume;
        Emulator.press(Emulator.RIGHT);
        assertTrue(SaveData.soundVolume > volume);
        volume = SaveData.soundVolume;
        // The right soft key closes the panel back to the list.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, MenuDriver.menuState());
        MenuDriver.choose(3);
        MenuDriver.waitMenu("the settings", 4);
        // A few frames pass after reopening, so that any reset the panel applied on opening would
        // show in the checks below.
        Emulator.frames(3, 50);
        assertEquals(!music, SaveData.musicOn);
        assertEquals(volume, SaveData.soundVolume);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** Holding a key moves the volume two steps a frame, within 0 to 100. */
    @Test
    public void volumeStaysWithinItsRange() throws Exception {
        MenuDriver.choose(3);
        MenuDriver.waitMenu("the settings", 4);
        // Music is switched on so that holding a key moves the music volume.
        if (!SaveData.musicOn) {
            Emulator.press(Emulator.FIRE);
        }
        // After reaching 100, holding the key for ten more frames must not push the volume past
        // 100. The same check is made for 0 going down.
        assertEquals(100, holdVolume(Emulator.RIGHT, 100));
        assertEquals(0, holdVolume(Emulator.LEFT, 0));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** Holds the key until the music volume reaches the end, then ten frames more; returns the volume then. */
    private static int holdVolume(int key, final int end) throws Exception {
        MenuDriver.canvas.keyPressed(key);
        // The key is released in finally, so a timeout does not leave it held for the next case.
        try {
            Emulator.waitUntil("the volume at " + end, new Callable<Boolean>() {
                public Boolean call() {
                    return SaveData.musicVolume == end;
                }
            }, 5000);
            Emulator.frames(10, 300);
            return SaveData.musicVolume;
        } finally {
            MenuDriver.canvas.keyReleased(key);
        }
    }

    @Test
    public void helpShowsItsPagesAndGoesBack() throws Exception {
        // Entry id 4 is the help screen. DOWN and FIRE open the second title's page, which is help
        // state 1.
        MenuDriver.choose(4);
        MenuDriver.waitMenu("the help", 4);
        HelpScreen help = (HelpScreen) MenuDriver.get(MenuDriver.canvas.mainMenuScreen, "helpScreen");
        String[] titles = (String[]) MenuDriver.get(help, "helpTitles");
        assertEquals("操作说明", titles[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The state field is a byte, so the expected value is boxed as a Byte for equals to match.
        assertEquals((byte) 1, MenuDriver.get(help, "state"));
        String page = MenuDriver.text((ScrollTextBox) MenuDriver.get(help, "helpPanel"));
        assertTrue(page, page.startsWith("消灭场景中的僵尸，\n"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals((byte) 0, MenuDriver.get(help, "state"));
        // The first SOFT_RIGHT goes from the page back to the titles. The second one leaves help
        // for the list.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, MenuDriver.menuState());
    }

    @Test
    public void aboutShowsTheTextAndTheVersion() throws Exception {
        // Entry id 5 is the about panel. Its text must contain the description and end with the
        // version line.
        MenuDriver.choose(5);
        MenuDriver.waitMenu("the about panel", 4);
        ExitScreen about = (ExitScreen) MenuDriver.get(MenuDriver.canvas.mainMenuScreen, "aboutScreen");
        String text = MenuDriver.text((ScrollTextBox) MenuDriver.get(about, "textView"));
        assertTrue(text, text.indexOf("示例游戏\n一款动作射击游戏。\n") >= 0);
        assertTrue(text, text.endsWith("版本号：1.0.0\n"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, MenuDriver.menuState());
    }

    @Test
    public void lockedModesOfferThePurchaseAndStayLocked() throws Exception {
        // Modes 1 and 2 are locked, so choosing either opens the purchase screen, which is state
        // 6.
        for (int mode = 1; mode <= 2; mode++) {
            MenuDriver.choose(mode);
            assertEquals(6, MenuDriver.menuState());
            PurchaseScreen offer = (PurchaseScreen) MenuDriver.get(MenuDriver.canvas.mainMenuScreen, "dialogScreen");
            int row = ((Integer) MenuDriver.get(offer, "row")).intValue();
            // The purchase row's quest log value is mode + 1. For mode 1, 2 is expected.
            assertEquals("the sms row that opens the mode", mode + 1, GameData.questLogData[row]);
            Emulator.press(Emulator.SOFT_RIGHT);
            assertEquals(2, MenuDriver.menuState());
            assertFalse(SaveData.isStoryOpen(mode));
        }
    }

    @Test
    public void pauseShowsThePromptAndFireResumes() throws Exception {
        // Hiding and showing the canvas stands for an interruption, after which the game waits for
        // FIRE at the resume prompt.
        MenuDriver.canvas.hideNotify();
        MenuDriver.canvas.showNotify();
        assertEquals(GameCanvas.STATE_RESUME_PROMPT, GameCanvas.state);
        Emulator.press(Emulator.DOWN);
        assertEquals("only FIRE resumes", GameCanvas.STATE_RESUME_PROMPT, GameCanvas.state);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
        assertEquals(2, MenuDriver.menuState());
    }

    @Test
    public void storyNewGameAsksForADifficultyThenLoadsTheWorld() throws Exception {
        // Story is entry 0. Its sub menu opens at state 3 with the cursor on id 8.
        MenuDriver.choose(0);
        MenuDriver.waitMenu("the story sub menu", 3);
        Menu sub = MainMenuScreen.getSubMenu(MenuDriver.canvas.mainMenuScreen);
        assertEquals(8, sub.getSelectedValue());
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the difficulties", new Callable<Boolean>() {
            public Boolean call() {
                return MainMenuScreen.getPopupMenu(MenuDriver.canvas.mainMenuScreen) != null;
            }
        }, 5000);
        Menu difficulties = MainMenuScreen.getPopupMenu(MenuDriver.canvas.mainMenuScreen);
        // The difficulty popup lists one item for each friendData entry.
        assertEquals(GameData.friendData.length, difficulties.getItemCount());
        // DOWN picks the second difficulty, so difficultyNumber must equal friendData[1].
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameCanvas.STATE_GAME_WORLD, GameCanvas.state);
        assertTrue(SaveData.isGameMode(0));
        assertEquals(GameData.friendData[1], SaveData.difficultyNumber);
        assertNotNull(MenuDriver.canvas.worldScreen);
        // Loading the world can take up to 30 seconds. State 3 is treated as loaded, and the scene
        // must be the story's first start scene.
        Emulator.waitUntil("the world", new Callable<Boolean>() {
            public Boolean call() {
                return MenuDriver.canvas.worldScreen.state == 3;
            }
        }, 30000);
        assertEquals(GameData.storyStart[0], MenuDriver.canvas.worldScreen.actionMenu.getSceneId());
    }

    /** A difficulty not yet unlocked (the story's 解锁难度 opens one) is refused, and the menu stays. */
    @Test
    public void aLockedDifficultyIsRefused() throws Exception {
        WorldDriver.openDifficulties();
        // Difficulty 1 is locked by hand. The finally block unlocks it again because SaveData is
        // static and shared by later cases.
        SaveData.unlockedDifficulties[1] = false;
        try {
            Emulator.press(Emulator.DOWN);
            assertEquals("尚未开启！", MenuDriver.pressForPopup(Emulator.FIRE));
            assertEquals(GameCanvas.STATE_MAIN_MENU, GameCanvas.state);
            // A refusal leaves the game in the story sub menu, which is state 3.
            assertEquals(3, MenuDriver.menuState());
        } finally {
            SaveData.unlockedDifficulties[1] = true;
        }
    }

    /** The footer's marquee label draws where its caller puts it: centred in 50 to 150. */
    @Test
    public void aLabelDrawsAtItsX() throws Exception {
        // The label sits at x 50 with width 100. Anchor 17 is HCENTER|TOP in MIDP Graphics, so the
        // centred text is drawn at 50 + 100/2 = 100.
        Label2 label = new Label2("帮助", 50, 0, 100, ArrayUtil.lineHeight, 0xaaaaaa, 0, 17);
        MenuDriver.Recorder g = new MenuDriver.Recorder();
        label.paint(g);
        assertEquals(100, g.xOf("帮助", 0xaaaaaa));
    }

    /** A typing box painted before it has text (as a speech box may be) types the text added later. */
    @Test
    public void aTypingBoxPaintedBeforeItsTextTypesItOnceAdded() throws Exception {
        ScrollTextBox box = new ScrollTextBox((byte) 3, 0, 0, 200, 60, 0);
        MenuDriver.Recorder g = new MenuDriver.Recorder();
        // It is painted once while it has no text, which is the case under check, before any text
        // is added.
        box.paint(g);
        box.addText("你好", "|", 20, 0xffffff);
        box.paint(g);
        // One key is handled after the text arrives, and the box is then expected to be scrolled
        // to its end.
        box.handleKey(8);
        box.paint(g);
        assertTrue(box.isScrolledToEnd());
    }

    /** A colour run keeps its characters when a later block with separators joins the box. */
    @Test
    public void aColourRunKeepsItsCharactersWhenALaterBlockIsAdded() throws Exception {
        ScrollTextBox box = new ScrollTextBox((byte) 1, 0, 0, 200, 100, 0);
        // The tag draws CD in 0xff0000. The second block contains the separator "|" and splits
        // into lines. textIn joins every string drawn in red, which must still be exactly CD.
        box.addText("AB<0xff0000CD>", "|", 20, 0xffffff);
        box.addText("E|FGH", "|", 20, 0xffffff);
        MenuDriver.Recorder g = new MenuDriver.Recorder();
        box.paint(g);
        assertEquals("CD", g.textIn(0xff0000));
    }
}
