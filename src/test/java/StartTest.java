/*
 * Boots the game once and follows it from the splash, through the sound prompt and the title, to
 * the main menu, then checks that the loaded data tables refer only to rows that exist. The
 * methods run in name order because they share one booted game: a_ creates the canvas that
 * MenuDriver keeps, and b_ and d_ use that same canvas rather than booting again. c_ reads
 * BattleScene's private scene tables through MenuDriver.get. e_ checks that ImageLoader keeps its
 * cached bytes apart from the array a caller receives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start as a player sees it, and the rules of the data it loads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Must run first: it boots the game and stores the canvas in MenuDriver.canvas, which every
     * later test here uses.
     */
    @Test
    public void a_splashPromptLoadingTitleThenMainMenu() throws Exception {
        MenuDriver.canvas = Emulator.bootGame();
        assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.state);
        // A key during the splash must leave the state at STATE_SPLASH, so only waiting reaches
        // the sound prompt.
        Emulator.press(Emulator.FIRE);
        assertEquals("with alowDebug off a key does not skip the splash", GameCanvas.STATE_SPLASH, GameCanvas.state);
        MenuDriver.waitCanvas("the sound prompt", GameCanvas.STATE_SOUND_PROMPT);
        // Press and release go separately so the state can be read between them: the press alone
        // already shows the loading bar (menu state 0).
        MenuDriver.canvas.keyPressed(Emulator.FIRE);
        assertEquals("the loading bar", 0, MenuDriver.menuState());
        MenuDriver.canvas.keyReleased(Emulator.FIRE);
        assertTrue(SaveData.musicOn && SaveData.soundOn);
        MenuDriver.waitMenu("the title", 1);
        // On the title (menu state 1), LEFT leads to the main menu (state 2).
        Emulator.press(Emulator.LEFT);
        assertEquals(2, MenuDriver.menuState());
        Menu menu = MainMenuScreen.getMainMenu(MenuDriver.canvas.mainMenuScreen);
        // The count depends on the data: only rows whose enabled value is not 0 are kept, and 8
        // are left.
        assertEquals("rows with enabled 0 stay out of the main menu", 8, menu.getItemCount());
        assertEquals(0, menu.getSelectedValue());
        menu.setSelected(6);
        assertEquals("the more-games row shows sms.txt's addMenu", AppConfig.moreGamesLabel, menu.getSelectedText());
        // Puts the cursor back on row 0, which d_ relies on so that DOWN has a row below it.
        menu.setSelected(0);
    }

    @Test
    public void b_answeringNoAlsoLeadsToTheMainMenu() throws Exception {
        // Both flags are cleared first, so the check after SOFT_RIGHT shows that answering no
        // leaves them off.
        SaveData.musicOn = false;
        SaveData.soundOn = false;
        MenuDriver.canvas.showSoundPrompt();
        assertEquals(GameCanvas.STATE_SOUND_PROMPT, GameCanvas.state);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(SaveData.musicOn || SaveData.soundOn);
        MenuDriver.waitMenu("the title", 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, MenuDriver.menuState());
    }

    /** The loaders look rows up by id without a check, so every id a row names must exist. */
    @Test
    public void c_dataRowsReferToRowsThatExist() throws Exception {
        // Null is the target because these are static fields, read by reflection because they are
        // private.
        short[] sceneIds = (short[]) MenuDriver.get(BattleScene.class, null, "sceneIds");
        short[] sceneNumbers = (short[]) MenuDriver.get(BattleScene.class, null, "sceneNumbers");
        short[][] connections = (short[][]) MenuDriver.get(BattleScene.class, null, "sceneConnections");
        short[][][] entries = (short[][][]) MenuDriver.get(BattleScene.class, null, "sceneEntryPoints");
        // Weapons whose cutsceneData entry is 1 are skipped; each ammo id of every other weapon
        // must be both an item id (rewardIds) and an ammo row (npcIds).
        for (int i = 0; i < GameData.weaponIds.length; i++) {
            if (GameData.cutsceneData[i] != 1) {
                for (int k = 0; k < GameData.weaponTable[i].length; k++) {
                    short ammo = GameData.weaponTable[i][k];
                    assertTrue("weapon ammo " + ammo + " is an item", GameData.indexOfShort(GameData.rewardIds, ammo) >= 0);
                    assertTrue("weapon ammo " + ammo + " is an ammo row", GameData.indexOfShort(GameData.npcIds, ammo) >= 0);
                }
            }
        }
        for (int i = 0; i < GameData.rewardIds.length; i++) {
            // An item's first animKeys value must be in weatherData, and its dropData value must
            // be in achievementData.
            assertTrue("item icon", GameData.indexOfByte(GameData.weatherData, GameData.animKeys[i][0]) >= 0);
            assertTrue("item pickup", GameData.indexOfByte(GameData.achievementData, GameData.dropData[i]) >= 0);
        }
        for (int i = 0; i < GameData.mapData.length; i++) {
            assertTrue("enemy ammo", GameData.indexOfShort(GameData.npcIds, GameData.hitBoxes[i]) >= 0);
        }
        // Story, survival and drive start rows; element 0 of each is the scene id to start in.
        short[][] starts = { GameData.storyStart, GameData.survivalStart, GameData.driveStart };
        for (int i = 0; i < starts.length; i++) {
            assertTrue("start scene", GameData.indexOfShort(sceneIds, starts[i][0]) >= 0);
        }
        for (int i = 0; i < sceneIds.length; i++) {
            // sceneNumbers maps a scene id to the slot of its entry points; a missing id gives a
            // negative result.
            short link = GameData.indexOfShort(sceneNumbers, sceneIds[i]);
            assertTrue("scene " + sceneIds[i] + " has entries", link >= 0 && entries[link] != null);
        }
        for (int i = 0; i < connections.length; i++) {
            // Column 2 of a connection is the target scene and column 3 its entry number; the
            // target must have at least that many entry points.
            short link = GameData.indexOfShort(sceneNumbers, connections[i][2]);
            assertTrue("exit target", link >= 0 && entries[link].length >= connections[i][3]);
        }
        // The hero's timer field holds its role id, which must be listed in BattleScene.roleIds.
        assertTrue("the hero's role", GameData.indexOfShort(BattleScene.roleIds, SaveData.hero.timer) >= 0);
    }

    /** Key 2 (the world's next-scene key) before any world exists moves the main menu up, as UP does. */
    @Test
    public void d_key2OnTheMainMenuMovesItsCursorUp() throws Exception {
        MenuDriver.waitMenu("the main menu", 2);
        Menu menu = MainMenuScreen.getMainMenu(MenuDriver.canvas.mainMenuScreen);
        int row = menu.getSelected();
        // One DOWN and then key 2 must return to the starting row; a_ left the cursor on row 0, so
        // row + 1 exists.
        Emulator.press(Emulator.DOWN);
        assertEquals(row + 1, menu.getSelected());
        Emulator.press('2');
        assertEquals(row, menu.getSelected());
    }

    /** The bytes the loader caches stay the file's, whatever the first caller does with its copy. */
    @Test
    public void e_cachedBytesStayTheFilesAfterTheFirstCallerChangesThem() throws Exception {
        byte[] first = ImageLoader.loadBytes("/data/key.txt", 0);
        byte original = first[0];
        // The bitwise complement of a byte never equals that byte, so the write surely changes the
        // caller's copy.
        first[0] = (byte) ~original;
        // A second load must still give the file's byte; had the loader handed out its cached
        // array itself, the write above would show here.
        assertEquals(original, ImageLoader.loadBytes("/data/key.txt", 0)[0]);
    }
}
