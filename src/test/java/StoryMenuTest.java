/*
 * Drives the in-game hub that the left soft key opens, through its four entries (weapons, items,
 * tasks and system), pressing keys as a player would and reading screen fields through
 * MenuDriver.get. Each test starts a fresh story with WorldDriver.newGame and closes its screens
 * at the end, so the next one starts in play. openHub and chooseSystem handle the navigation that
 * all the tests share; openHub waits for play first, and chooseSystem looks for an entry by its
 * text, not by its place. The save tests write a slot through the system screen and read the
 * record back field by field. One of them then empties the save header and reads it again, as a
 * boot does, and loads the slot from the main menu and from the system screen. The failing save
 * removes a table for its duration and restores it in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (the left soft key) and its screens, and saving and loading a story. */
public class StoryMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // FIRE answers yes at the sound prompt, so these tests run with sound on.
        MenuDriver.bootToMainMenu(Emulator.FIRE);
    }

    @Test
    public void weaponsUnequipAndEquip() throws Exception {
        WorldDriver.newGame(0);
        WeaponScreen screen = (WeaponScreen) openHub(0);
        // getNextTarget returns the weapon in hand; the checks below compare it by identity.
        Weapon pistol = SaveData.hero.getNextTarget();
        // selectedIndex indexes SaveData.teamEquips, the list the screen shows.
        int row = ((Integer) MenuDriver.get(screen, "selectedIndex")).intValue();
        assertSame("the screen starts on the weapon in hand", pistol, SaveData.teamEquips[row]);
        // The first computed bonus is the item id of the weapon's ammo, and the count shown must
        // equal that item's count in the bag, 24 at the start.
        assertEquals("the ammo it shows is the bag's", 24, ItemUsage.getItemCount(Weapon.getComputedBonuses(pistol)[0]));
        // FIRE toggles the weapon: state 1 means unequipped and takes it out of the hand, state 2
        // puts it back.
        Emulator.press(Emulator.FIRE);
        assertEquals("unequipped", 1, pistol.state);
        assertNotSame(pistol, SaveData.hero.getNextTarget());
        Emulator.press(Emulator.FIRE);
        assertEquals("equipped", 2, pistol.state);
        assertSame(pistol, SaveData.hero.getNextTarget());
        // Closing returns to play, so that the next openHub finds the world ready for input.
        WorldDriver.closeScreens();
    }

    @Test
    public void itemsUseSetAsShortcutAndDiscard() throws Exception {
        WorldDriver.newGame(0);
        // Health is lowered first so that healing shows: 40 + 50 = 90.
        SaveData.hero.stats[1] = 40;
        ItemScreen screen = (ItemScreen) openHub(1);
        // The first FIRE enters the bag, whose first slot holds item 1.
        Emulator.press(Emulator.FIRE);
        Menu bag = (Menu) MenuDriver.get(screen, "bagGrid");
        assertEquals(1, bag.getSelectedValue());
        // FIRE, DOWN, FIRE uses one item 1: health goes to 90 and the count falls to 1, so the bag
        // held two.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("急救包 heals 50", 90, SaveData.hero.stats[1]);
        assertEquals(1, ItemUsage.getItemCount(1));
        // Each action shows a popup; the next keys wait until it has gone.
        MenuDriver.waitNoPopup();
        // Two FIREs make item 1 the shortcut item.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, SaveData.hero.getShortcutItemNum());
        MenuDriver.waitNoPopup();
        // FIRE, DOWN, DOWN, FIRE discards item 1; item 11 keeps its 24, so the discard touches
        // only the chosen item.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, ItemUsage.getItemCount(1));
        assertEquals(24, ItemUsage.getItemCount(11));
        WorldDriver.closeScreens();
    }

    @Test
    public void tasksListTheTaskTheStoryGave() throws Exception {
        WorldDriver.newGame(0);
        SkillScreen screen = (SkillScreen) openHub(2);
        // A new story has given exactly one task, and the note opened by FIRE shows the same text.
        Menu list = (Menu) MenuDriver.get(screen, "taskList");
        assertEquals(1, list.getItemCount());
        assertEquals("清理街道", list.getSelectedText());
        Emulator.press(Emulator.FIRE);
        TitledPanel note = (TitledPanel) MenuDriver.get(screen, "noteView");
        assertEquals("清理街道", MenuDriver.get(note, "text"));
        WorldDriver.closeScreens();
    }

    @Test
    public void systemSettingsHelpCreditsAndBackToTheMainMenu() throws Exception {
        WorldDriver.newGame(0);
        HomeScreen system = (HomeScreen) openHub(3);
        chooseSystem(system, "游戏设置");
        // Music is read first, since FIRE on the settings toggles it whatever it was.
        boolean music = SaveData.musicOn;
        Emulator.press(Emulator.FIRE);
        assertEquals(!music, SaveData.musicOn);
        Emulator.press(Emulator.SOFT_RIGHT);
        // SOFT_RIGHT leaves the settings; system state 0 is its own menu again.
        assertEquals((byte) 0, MenuDriver.get(system, "state"));

        chooseSystem(system, "游戏帮助");
        HelpScreen help = (HelpScreen) MenuDriver.get(system, "helpScreen");
        // FIRE opens a help page (help state 1); two SOFT_RIGHTs leave the page and then the help.
        Emulator.press(Emulator.FIRE);
        assertEquals((byte) 1, MenuDriver.get(help, "state"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals((byte) 0, MenuDriver.get(system, "state"));

        chooseSystem(system, "制作人员");
        // The credits box's text begins with the game's title line.
        String credits = MenuDriver.text((ScrollTextBox) MenuDriver.get(system, "chapterList"));
        assertTrue(credits, credits.startsWith("示例游戏\n"));
        Emulator.press(Emulator.SOFT_RIGHT);

        chooseSystem(system, "回主菜单");
        // Returning to the main menu asks first; FIRE confirms, and menu state 1 is the title.
        MenuDriver.waitPopup();
        Emulator.press(Emulator.FIRE);
        MenuDriver.waitMenu("the main menu", 1);
    }

    /**
     * Save to slot 2, then "restart": back to the main menu, and the save system's memory emptied
     * and read again as a fresh boot does (SaveData.init, SaveData.loadHeader; RMS is in memory and
     * lives on). Loading from the main menu brings back what was saved.
     */
    @Test
    public void aSaveLoadsFromTheMainMenuAfterARestartAndFromTheSystemMenu() throws Exception {
        // Saves in scene 2 with known values and checks the record's bytes.
        WorldDriver.newGame(1);
        WorldDriver.walkToSceneTwo();
        WorldDriver.walkAsFarAs(Emulator.UP, 0);
        // 777 marks the money so that the saved and loaded value can be told from any earlier one.
        SaveData.money = 777;
        short x = SaveData.hero.x;
        short y = SaveData.hero.y;
        // The rows are cloned so that later changes to SaveData.teamItems cannot alter the
        // expected values.
        int[][] items = copy(SaveData.teamItems);
        short[] weapons = codes();
        // Slot index 1 is the second slot: one DOWN from the first.
        save(1);

        assertSavedRecord(1, x, y, items);

        chooseSystem((HomeScreen) openHub(3), "回主菜单");
        MenuDriver.waitPopup();
        Emulator.press(Emulator.FIRE);
        MenuDriver.passTitle();
        // storyOpened is cleared through reflection so that init builds it again, as on a boot;
        // after init the slot's title stays empty until loadHeader reads the stored header.
        java.lang.reflect.Field opened = SaveData.class.getDeclaredField("storyOpened");
        opened.setAccessible(true);
        opened.set(null, null);
        SaveData.init();
        assertEquals("", SaveData.storyTitles[1]);
        SaveData.loadHeader();
        assertEquals("废弃工厂", SaveData.storyTitles[1]);

        // Row 0 is the story entry; with a save present its sub menu (state 3) starts on the load
        // row, value 10.
        MenuDriver.choose(0);
        MenuDriver.waitMenu("the story sub menu", 3);
        assertEquals("with a save the cursor starts on load", 10,
                MainMenuScreen.getSubMenu(MenuDriver.canvas.mainMenuScreen).getSelectedValue());
        // FIRE opens the slots (state 5); DOWN moves to the second slot, the one saved.
        Emulator.press(Emulator.FIRE);
        MenuDriver.waitMenu("the slots", 5);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        WorldDriver.waitPlaying();
        assertLoaded(x, y, items, weapons);

        // Position, money and item 1 are changed so that the load from the system screen must
        // restore each of them.
        WorldDriver.walkAsFarAs(Emulator.LEFT, 24);
        assertEquals(24, SaveData.hero.x);
        SaveData.money = 1;
        ItemUsage.removeAllOf(1);
        HomeScreen system = (HomeScreen) openHub(3);
        chooseSystem(system, "读取记录");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        WorldDriver.waitPlaying();
        assertLoaded(x, y, items, weapons);
    }

    /** The slot's record, read field by field in the order SaveData.buildGameData writes it. */
    private static void assertSavedRecord(int slot, short x, short y, int[][] items) throws Exception {
        // Record names are rmsNames[0] + "story_" + a number counted from 1, so slot index 1 reads
        // "story_2".
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                SaveData.readRecord(Config.rmsNames[0] + "story_" + (slot + 1))));
        // Scene 2, entered through entry 1.
        assertEquals("scene", 2, in.readShort());
        assertEquals("entry", 1, in.readShort());
        assertEquals("x", x, in.readShort());
        assertEquals("y", y, in.readShort());
        // The facing is the hero's state field, written as one byte.
        assertEquals("facing", SaveData.hero.state, in.readByte());
        for (int i = 0; i < 4; i++) {
            assertEquals("stat " + i, SaveData.hero.stats[i], in.readInt());
        }
        // The weapon in hand: code, state 2 (equipped), level 0, then two shorts that this check
        // skips.
        assertEquals("weapon in hand", SaveData.hero.getNextTarget().code, in.readShort());
        assertEquals("its state", 2, in.readByte());
        assertEquals("its level", 0, in.readByte());
        in.readShort();
        in.readShort();
        assertEquals("shortcut", SaveData.hero.getShortcutItemNum(), in.readInt());
        // A party count of 0 means no party data follows.
        assertEquals("party", 0, in.readByte());
        assertEquals("weapons", SaveData.teamEquips.length, in.readByte());
        // Each weapon writes code, state and level; only weapons whose type is not 1 add two more
        // shorts, skipped here.
        for (int i = 0; i < SaveData.teamEquips.length; i++) {
            assertEquals(SaveData.teamEquips[i].code, in.readShort());
            assertEquals(SaveData.teamEquips[i].state, in.readByte());
            assertEquals(0, in.readByte());
            if (SaveData.teamEquips[i].type != 1) {
                in.readShort();
                in.readShort();
            }
        }
        // A count byte, then each item as an id and count pair of ints.
        assertEquals("items", items.length, in.readByte());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i][0], in.readInt());
            assertEquals(items[i][1], in.readInt());
        }
        // Money is the last field checked and must be the marker set before saving.
        assertEquals("money", 777, in.readInt());
    }

    private static void assertLoaded(short x, short y, int[][] items, short[] weapons) {
        // The difficulty must come back as friendData[1], the value that newGame(1) set.
        assertEquals(2, WorldDriver.world().actionMenu.getSceneId());
        assertEquals(x, SaveData.hero.x);
        assertEquals(y, SaveData.hero.y);
        assertEquals(777, SaveData.money);
        assertArrayEquals(items, SaveData.teamItems);
        assertArrayEquals(weapons, codes());
        assertEquals(GameData.friendData[1], SaveData.difficultyNumber);
    }

    private static void save(int slot) throws Exception {
        HomeScreen system = (HomeScreen) openHub(3);
        chooseSystem(system, "存储记录");
        // The cursor starts on the first slot; each DOWN moves one slot.
        for (int i = 0; i < slot; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // The save shows a popup and then removes it; SOFT_RIGHT then leaves the save list.
        MenuDriver.waitPopup();
        MenuDriver.waitNoPopup();
        Emulator.press(Emulator.SOFT_RIGHT);
        WorldDriver.closeScreens();
    }

    /** The left soft key opens the hub; the entry (0 weapons, 1 items, 2 tasks, 3 system) opens its screen. */
    private static Object openHub(int entry) throws Exception {
        WorldDriver.waitPlaying();
        Emulator.press(Emulator.SOFT_LEFT);
        // The hub must be a StatusScreen, or the DOWN presses would go to another screen.
        Object hub = MenuDriver.get(WorldDriver.world(), "currentScreen");
        assertTrue(String.valueOf(hub), hub instanceof StatusScreen);
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // The entry's screen is the hub's subPanel, read once FIRE has opened it.
        return MenuDriver.get(hub, "subPanel");
    }

    private static void chooseSystem(HomeScreen system, String entry) throws Exception {
        Menu menu = (Menu) MenuDriver.get(system, "menu");
        // At most 8 DOWN presses look for the entry by its text; the assert fails when it is not
        // reached.
        for (int i = 0; i < 8 && !entry.equals(menu.getSelectedText()); i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(entry, menu.getSelectedText());
        Emulator.press(Emulator.FIRE);
    }

    private static int[][] copy(int[][] rows) {
        // Clones each row so that the copy shares no inner array with the source.
        int[][] c = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            c[i] = (int[]) rows[i].clone();
        }
        return c;
    }

    private static short[] codes() {
        // Weapon codes in teamEquips order, so the comparison also checks the order.
        short[] c = new short[SaveData.teamEquips.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = SaveData.teamEquips[i].code;
        }
        return c;
    }

    /**
     * A save whose game data cannot be built (here the challenge table is missing, which
     * buildGameData reaches after its first fields) leaves the slot's record as it was, and the
     * popup says that it failed.
     */
    @Test
    public void aSaveThatFailsKeepsTheSlotAndSaysSo() throws Exception {
        WorldDriver.newGame(0);
        // The record of the first slot, where this test tries to save.
        String name = Config.rmsNames[0] + "story_1";
        byte[] before = SaveData.readRecord(name);
        byte lastSaved = SaveData.lastSavedSlot;
        byte[] states = SaveData.challengeStates;
        // With challengeStates null, buildGameData fails after writing its first fields.
        SaveData.challengeStates = null;
        try {
            chooseSystem((HomeScreen) openHub(3), "存储记录");
            Emulator.press(Emulator.FIRE);
            assertEquals("存档失败！", MenuDriver.closePopup());
        } finally {
            // Restored even when the popup check fails, so that later tests keep the table.
            SaveData.challengeStates = states;
        }
        // The stored bytes and lastSavedSlot must both be unchanged after the failed save.
        assertArrayEquals(before, SaveData.readRecord(name));
        assertEquals(lastSaved, SaveData.lastSavedSlot);
        Emulator.press(Emulator.SOFT_RIGHT);
        WorldDriver.closeScreens();
    }

    /**
     * A pistol whose first ammo (手枪子弹) is locked and whose second (穿甲弹) is owned: in the ammo
     * choice the focus marker sits on the owned ammo's slot, the one that confirm loads.
     */
    @Test
    public void theAmmoFocusMarksTheSlotOfTheAmmoThatConfirmLoads() throws Exception {
        WorldDriver.newGame(0);
        // The clip sizes and slot set up here give the pistol a locked first ammo and an owned
        // second one.
        Firearm pistol = (Firearm) SaveData.hero.getNextTarget();
        pistol.setClipSizes(new short[] { 12 });
        pistol.equipSlot(12);
        WeaponScreen screen = (WeaponScreen) openHub(0);
        // DOWN from the weapon list opens the ammo choice, screen state 1.
        Emulator.press(Emulator.DOWN);
        assertEquals("the ammo choice", (byte) 1, MenuDriver.get(screen, "state"));
        // The Recorder notes each draw made while the screen paints; placeOf gives where the focus
        // image went.
        MenuDriver.Recorder g = new MenuDriver.Recorder();
        screen.paintContent(g);
        int[] marker = g.placeOf((javax.microedition.lcdui.Image) MenuDriver.get(UiPanel.class, null, "focusImage"));
        int size = ((Byte) MenuDriver.get(screen, "bulletIconSize")).intValue();
        // The second slot's left edge is listX, plus a margin of 2, plus one slot width of size +
        // 4; for example, with listX 10 and size 16 it is 10 + 2 + 20 = 32, and the marker's x is
        // 22 or 21.
        int slotLeft = ((Integer) MenuDriver.get(screen, "listX")).intValue() + 2 + (size + 4);
        // The marker's lower corner starts 10 px left of its slot, 11 on a blink frame.
        assertTrue("marker at " + marker[0] + ", second slot at " + slotLeft,
                marker[0] == slotLeft - 10 || marker[0] == slotLeft - 11);
        WorldDriver.closeScreens();
    }
}
