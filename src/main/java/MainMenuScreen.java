/*
 * Runs the game's front end as a byte state machine. It shows a loading bar, then a blinking start
 * prompt, a main menu, and a sub menu with an optional difficulty popup. From the menus it opens
 * settings, help, about, load, ranking and purchase panels. start parses the data tables only
 * while the static dataLoaded flag is false, then builds the menus from /data/menu.txt through
 * loadMenuAssets. handleKey either moves a selection, changes state directly, or arms a cue with
 * startMenuCue; while the cue is pending, keys are ignored. drawGunPanel plays the gun and bomb
 * animations and, on the bomb's last frame, carries out the selected action; reset brings the
 * state back from a panel to the menu that opened it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMenuScreen
  implements ShopCallback, GameView, Resettable
{
  /**
   * Selects what render and handleKey do: 0 paints the loader, 1 the blinking start prompt, 2 the
   * main menu, 3 the sub menu and its popup, 4 the settings, help or about panel, 5 the load or
   * ranking panel, 6 the purchase dialog.
   */
  private byte state;
  /**
   * Set by startMenuCue and cleared by drawGunPanel once the bomb animation reaches its last
   * frame. While it is true, handleKey drops every key, so the selection cannot change before its
   * action runs.
   */
  private boolean pendingCue;
  /**
   * True only while drawGunPanel is drawing the bomb stage of a cue; it is read from outside
   * through isAnimating.
   */
  private boolean animating;
  /**
   * Blink phase of the start prompt. blinkTime holds the millisecond time of the last toggle; a
   * zero blinkTime makes the next title paint start a cycle with the prompt shown.
   */
  private boolean blinkOn;
  private long blinkTime;
  /**
   * Number of menu.txt rows whose enabled column is 1. It also divides the itemImageA and
   * itemImageB heights to give one menu row's height, so the strips hold that many stacked frames.
   */
  private byte menuRows;
  /**
   * Parallel arrays, one entry per menu.txt row in file order: id, label, enabled flag, frame
   * index, sub menu target ids and footer action text. Disabled rows keep their entries, so
   * indexes follow the file, not the visible menu.
   */
  private byte[] itemIds;
  private String[] itemNames;
  private byte[] itemEnabled;
  private byte[] itemFrames;
  private byte[][] itemTargets;
  private String[] itemActions;
  /**
   * mainMenu holds only the enabled rows. subMenu is emptied and refilled from a row's targets
   * each time a cue on the main menu finishes.
   */
  private Menu mainMenu;
  private Menu subMenu;
  /**
   * Bottom text line that shows the action text of the highlighted row; render resets its text on
   * every paint in states 2 and 3.
   */
  private Label2 footerLabel;
  /**
   * Panels are created on demand when a cue finishes (rankingScreen in onResult) and given this
   * screen as callback; reset sets them back to null when their state is left.
   */
  private GameSettingsPanel settingsScreen;
  private HelpScreen helpScreen;
  private ExitScreen aboutScreen;
  private PurchaseScreen dialogScreen;
  private SaveLoadMenu loadScreen;
  private RankingScreen rankingScreen;
  /**
   * Difficulty list drawn over the sub menu. While it is non-null, state 3 keys go to it, and the
   * right soft key closes it by setting it to null.
   */
  private Menu popupMenu;
  private Image menuBackground;
  private Image titleImage;
  private Image itemImageA;
  private Image itemImageB;
  /**
   * Second versions of the two item strips, built from the same PNG bytes after
   * DataDecoder.toGrayscale.
   */
  private Image itemFrameA;
  private Image itemFrameB;
  private Image itemHighlightA;
  private Image itemHighlightB;
  private Image lockImage;
  private Image smsIcon;
  private Image badgeSmall;
  private Image badgeHot;
  private SpriteAnimation aimAnim;
  private SpriteAnimation gunAnim;
  private SpriteAnimation bombAnim;
  /**
   * Layout positions in pixels, computed in loadMenuAssets from the screen size, the line height
   * and the "menu" UI group.
   */
  private int textCenterX;
  private int textY;
  private int loadTitleX;
  private int loadTitleY;
  private int menuTitleX;
  private int menuTitleY;
  private int listWidth;
  private int listHeight;
  private int listX;
  private int listY;
  private int popupX;
  private int popupY;
  private int popupWidth;
  private int popupHeight;
  /**
   * Progress screen created by startLoading. start reports percentages to it, so it must exist
   * before start runs; stop drops it.
   */
  private LoadProgress loader;
  /**
   * Static, so the table parsing in start runs at most once while the class stays loaded, even if
   * new screens are created.
   */
  private static boolean dataLoaded;

  /**
   * Loads menu art, reads title positions, parses /data/menu.txt into the parallel item arrays,
   * then sizes and fills the main menu and creates the empty sub menu and the footer. render and
   * handleKey outside state 0 dereference mainMenu and subMenu, so this must finish first.
   */
  private void loadMenuAssets()
  {
    String uiGroup = GameData.getUiPosition("menu");
    menuBackground = DrawUtil.loadImageIfMissing(null, ArrayUtil.readString(uiGroup, "fm"), -1, true);
    titleImage = DrawUtil.loadImageIfMissing(null, "/sys/menu_title.png", -1, true);
    itemImageA = DrawUtil.loadImageIfMissing(null, "/sys/menu_item1_a.png", -1, true);
    itemImageB = DrawUtil.loadImageIfMissing(null, "/sys/menu_item1_b.png", -1, true);
    itemHighlightA = DrawUtil.loadImageIfMissing(null, "/sys/menu_item2_a.png", -1, true);
    itemHighlightB = DrawUtil.loadImageIfMissing(null, "/sys/menu_item2_b.png", -1, true);
    lockImage = DrawUtil.loadImageIfMissing(null, "/sys/lock.png", -1, true);
    aimAnim = DrawUtil.loadAnimationIfMissing(null, "/sys/menu_aim.av", -1, true);
    gunAnim = DrawUtil.loadAnimationIfMissing(null, "/sys/menu_gun.av", -1, true);
    bombAnim = DrawUtil.loadAnimationIfMissing(null, "/sys/menu_bomb.av", -1, true);
    smsIcon = DrawUtil.loadImageIfMissing(null, "/sys/sms.png", -1, true);
    badgeSmall = DrawUtil.loadImageIfMissing(null, "/sys/ui_dlbadge_s.png", -1, false);
    badgeHot = DrawUtil.loadImageIfMissing(null, "/sys/ui_dlbadge_h.png", -1, false);
    // These two images are decoded by hand because the PNG bytes pass through
    // DataDecoder.toGrayscale before Image.createImage, which then reads the whole decoded array
    // from offset 0.
    byte[] data1 = ImageLoader.loadBytes("/sys/menu_item1_a.png", -1);
    byte[] decoded1 = DataDecoder.toGrayscale(data1, null);
    itemFrameA = Image.createImage(decoded1, 0, decoded1.length);
    byte[] raw2 = ImageLoader.loadBytes("/sys/menu_item1_b.png", -1);
    byte[] decoded2 = DataDecoder.toGrayscale(raw2, null);
    itemFrameB = Image.createImage(decoded2, 0, decoded2.length);
    loadTitleX = ArrayUtil.getInt(uiGroup, "loadTitleX");
    loadTitleY = ArrayUtil.getInt(uiGroup, "loadTitleY");
    menuTitleX = ArrayUtil.getInt(uiGroup, "menuTitleX");
    menuTitleY = ArrayUtil.getInt(uiGroup, "menuTitleY");
    // The prompt is centred and sits two line heights above the bottom; on a 320 pixel screen with
    // 16 pixel lines, textY is 288.
    textCenterX = GameCanvas.instance.screenWidth / 2;
    textY = GameCanvas.instance.screenHeight - (ArrayUtil.lineHeight << 1);
    // The 145 pixel list is centred; on a 240 pixel wide screen, listX is (240 - 145) / 2 = 47.
    listWidth = 145;
    listX = (GameCanvas.instance.screenWidth - listWidth) / 2;
    // The list area starts at the title's y and ends one line above the bottom, leaving the footer
    // line free. With menuTitleY 100, height 320 and 16 pixel lines, listHeight is 204.
    listY = menuTitleY;
    listHeight = GameCanvas.instance.screenHeight - listY - ArrayUtil.lineHeight;
    String menuText = ArrayUtil.readText("/data/menu.txt");
    String[][] menuTable = ArrayUtil.parseTable(menuText, "menu:", "menuEnd", null, "\t");
    // Sized to the table's row count so itemTargets[i] lines up with row i; rows whose target
    // column is "0" keep a null entry.
    itemTargets = new byte[menuTable.length][];
    // The item arrays are grown with append, one entry per row, so index i in itemIds, itemNames,
    // itemEnabled, itemFrames and itemActions always refers to the same table row as
    // itemTargets[i].
    for (int i = 0; (menuTable != null) && (i < menuTable.length); i++)
    {
      // Columns in order: 0 id, 1 label, 2 enabled flag, 3 frame index, 4 comma-separated target
      // ids, 5 action text for the footer.
      itemIds = ArrayUtil.append(itemIds, ArrayUtil.parseByte(menuTable[i][0]));
      itemNames = ArrayUtil.append(itemNames, menuTable[i][1]);
      itemEnabled = ArrayUtil.append(itemEnabled, ArrayUtil.parseByte(menuTable[i][2]));
      itemFrames = ArrayUtil.append(itemFrames, ArrayUtil.parseByte(menuTable[i][3]));
      // A target list makes the row open a sub menu when its cue ends; a null entry makes
      // drawGunPanel treat the row as a direct action chosen by its id.
      if ((menuTable[i][4] != null) && (!menuTable[i][4].equals("0")))
      {
        itemTargets[i] = ArrayUtil.splitBytes(menuTable[i][4], ",");
      }
      itemActions = ArrayUtil.append(itemActions, menuTable[i][5]);
    }
    // Only enabled rows count, matching the rows appended to mainMenu below.
    for (int i = 0; (itemIds != null) && (i < itemIds.length); i++)
    {
      if (itemEnabled[i] == 1)
      {
        menuRows += 1;
      }
    }
    // The main menu is as wide as the item strip and centred horizontally.
    int menuWidth = itemImageB.getWidth();
    int menuX = (GameCanvas.instance.screenWidth - menuWidth) / 2;
    // The expression reduces to Menu.alignOffset(listHeight - 20, 0, rowHeight), since a - (a - b)
    // is b. With listHeight 204 and a 200 pixel strip of 5 rows, it is alignOffset(184, 0, 40).
    // menuY then centres that height inside the list area.
    int menuHeight = listHeight - 20 - (listHeight - 20 - Menu.alignOffset(listHeight - 20, 0, itemImageA.getHeight() / menuRows));
    int menuY = listY + (listHeight - menuHeight) / 2;
    int subWidth = itemHighlightB.getWidth();
    int subX = (GameCanvas.instance.screenWidth - subWidth) / 2;
    // Division binds before the shift, so this is two row heights. With 40 pixel rows the sub menu
    // starts 80 pixels below the main menu top, leaving room for the header that render draws at
    // mainMenu.y, and its height shrinks by the same 80.
    int subY = menuY + (itemImageB.getHeight() / menuRows << 1);
    int subHeight = menuHeight - (itemImageB.getHeight() / menuRows << 1);
    // The popup has room for four rows, each as tall as the larger of a text line and the small
    // badge, plus 50 pixels. With 20 pixel rows that is 80 + 50 = 130, centred at y 95 on a 320
    // pixel screen.
    popupWidth = 160;
    popupHeight = (Math.max(ArrayUtil.lineHeight, badgeSmall.getHeight()) << 2) + 30 + 20;
    popupX = (GameCanvas.instance.screenWidth - popupWidth) / 2;
    popupY = (GameCanvas.instance.screenHeight - popupHeight) / 2;
    // The row height handed to the menu is one frame of the itemImageB strip.
    mainMenu = new Menu((byte)3, menuX, menuY, menuWidth, menuHeight, 0, itemImageB.getHeight() / menuRows, 17);
    for (int i = 0; (itemIds != null) && (i < itemIds.length); i++)
    {
      if (itemEnabled[i] == 1)
      {
        // This row's label is replaced by AppConfig.moreGamesLabel. getSelectedText then matches it
        // by that new text, because itemNames is changed in place.
        if (itemNames[i].equals("更多精彩"))
        {
          itemNames[i] = AppConfig.moreGamesLabel;
        }
        // Each item carries its row id as its value. handleKey and drawGunPanel compare
        // getSelectedValue with the ids listed in their branches, and render uses it as a strip
        // frame index.
        mainMenu.appendItem(new MenuItem(this, itemFrames[i], itemIds[i], itemNames[i]));
      }
    }
    // The sub menu's row height is a quarter of the itemHighlightB height.
    subMenu = new Menu((byte)3, subX, subY, subWidth, subHeight, 0, itemHighlightB.getHeight() / 4, 17);
    // While state is neither 2 nor 3, getSelectedText gives an empty string, so the footer starts
    // blank until the first menu paint.
    footerLabel = new Label2(getSelectedText(), 10, GameCanvas.instance.screenHeight - ArrayUtil.lineHeight, GameCanvas.instance.screenWidth - 20, ArrayUtil.lineHeight, 11184810, 0, 17);
  }

  /**
   * Paints the current state. Every state except 0 gets the full-screen background first, then its
   * own layer; in states 4 and 5 the panel is chosen again from the current main and sub
   * selections.
   */
  public final void render(Graphics graphics)
  {
    if (state == 0)
    {
      loader.paint(graphics);
      return;
    }
    // With MIDP anchor 3 (HCENTER | VCENTER), the background's centre sits on the screen centre.
    graphics.drawImage(menuBackground, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, 3);
    if (state == 1)
    {
      // Anchor 33 is HCENTER | BOTTOM, so loadTitleX and loadTitleY give the bottom centre of the
      // title.
      graphics.drawImage(titleImage, loadTitleX, loadTitleY, 33);
      // The first title paint starts the blink cycle with the prompt visible.
      if (blinkTime == 0L)
      {
        blinkOn = true;
        blinkTime = System.currentTimeMillis();
      }
      // The band is filled on every frame, so in the off phase it covers the text and the prompt
      // disappears.
      graphics.setColor(14339760);
      graphics.fillRect(0, textY, GameCanvas.instance.screenWidth, ArrayUtil.lineHeight);
      if (blinkOn)
      {
        graphics.setColor(11206656);
        graphics.drawString("按任意键开始游戏", textCenterX, textY, 17);
      }
      // Toggles after more than 500 ms, so the prompt is shown about half a second and hidden
      // about half a second; the timing depends only on how often render is called.
      if (System.currentTimeMillis() - blinkTime > 500L)
      {
        blinkOn = (!blinkOn);
        blinkTime = System.currentTimeMillis();
      }
      return;
    }
    if ((state == 2) || (state == 3))
    {
      // The footer follows navigation because its text is taken again from the highlighted row on
      // each paint; the key handler never touches it.
      footerLabel.setText(getSelectedText());
      DrawUtil.fillTranslucentRect(graphics, 0, GameCanvas.instance.screenHeight - ArrayUtil.lineHeight, GameCanvas.instance.screenWidth, ArrayUtil.lineHeight, 0, 60);
      footerLabel.paint(graphics);
      graphics.drawImage(titleImage, menuTitleX, menuTitleY, 33);
      // In debug builds the list area is shaded to show its bounds.
      if (Config.debug)
      {
        DrawUtil.fillTranslucentRect(graphics, listX, listY, listWidth, listHeight, 0, 50);
      }
      if (state == 2)
      {
        mainMenu.paint(graphics);
        return;
      }
      if (state == 3)
      {
        // The selected main value serves as a frame index into the itemImageB strip, one frame
        // being height / menuRows tall. The chosen main row is redrawn as a header at the main
        // menu's top, above the sub menu.
        ArrayUtil.drawImageFrame(graphics, itemImageB, itemImageB.getWidth(), itemImageB.getHeight() / menuRows, mainMenu.getSelectedValue(), GameCanvas.instance.screenWidth / 2, mainMenu.y, 17);
        subMenu.paint(graphics);
        UiPanel.drawSeparators(graphics, (byte)2);
        // The popup frame and list are drawn last, over the sub menu and separators.
        if (popupMenu != null)
        {
          DrawUtil.drawFrame(graphics, 2, popupX, popupY, popupWidth, popupHeight);
          popupMenu.paint(graphics);
          return;
        }
      }
    }
    else if ((state == 4) || (state == 5))
    {
      // These selections cannot change while a panel is open, because handleKey sends keys to the
      // panel instead of the menus.
      byte mainIndex = (byte) mainMenu.getSelectedValue();
      byte subIndex = (byte) subMenu.getSelectedValue();
      if (state == 4)
      {
        // Ids 3, 4 and 5 match the settings, help and about panels that drawGunPanel creates for
        // those main rows.
        if (mainIndex == 3)
        {
          settingsScreen.paintContent(graphics);
          return;
        }
        if (mainIndex == 4)
        {
          helpScreen.paintContent(graphics);
          return;
        }
        if (mainIndex == 5)
        {
          aboutScreen.paintContent(graphics);
          return;
        }
      }
      else if (state == 5)
      {
        // Only the load panel is painted for main id 0, and only the ranking panel for main ids 1
        // and 2.
        if (mainIndex == 0)
        {
          // Sub index 10 opens the load panel, and 11 opens the ranking panel. These are the
          // same values drawGunPanel uses.
          if (subIndex == 10)
          {
            loadScreen.paintContent(graphics);
            return;
          }
        }
        else if ((mainIndex == 1) || (mainIndex == 2))
        {
          if (subIndex == 11)
          {
            rankingScreen.paintContent(graphics);
          }
        }
      }
    }
    else if (state == 6)
    {
      // The purchase dialog is created in handleKey for a closed mode 1 or 2.
      dialogScreen.paintContent(graphics);
      return;
    }
  }

  /**
   * Routes a key by state. Keys 1 and 6 move the highlight, softLeftCode or 8 confirms, and
   * softRightCode backs out; in panel states every key goes to the open panel.
   */
  public final void handleKey(int key)
  {
    // Returns before mainMenu is read, because mainMenu is only built at the end of start.
    if (state == 0)
    {
      return;
    }
    if (pendingCue)
    {
      return;
    }
    byte mainIndex = (byte) mainMenu.getSelectedValue();
    byte subIndex = (byte) subMenu.getSelectedValue();
    // Any key leaves the start prompt for the main menu.
    if (state == 1)
    {
      state = 2;
      return;
    }
    if (state == 2)
    {
      if ((key == 1) || (key == 6))
      {
        mainMenu.navigate(key, true);
        return;
      }
      if ((key == KeyMap.softLeftCode) || (key == 8))
      {
        // Rows that SaveData.isValidMode accepts must run on a device and be open. A closed mode 1
        // or 2 offers a purchase dialog when GameData.isNetworkBusy is set; any other closed mode
        // shows a timed notice.
        if (SaveData.isValidMode(mainIndex))
        {
          if (Enemy.isOnDevice())
          {
            if (SaveData.isStoryOpen(mainIndex))
            {
              startMenuCue();
              return;
            }
            if ((GameData.isNetworkBusy) && (mainIndex == 1) && (!SaveData.isStoryOpen(1)))
            {
              // The dialog gets this screen as callback; reset later takes state 6 back to 2.
              dialogScreen = new PurchaseScreen(PurchaseScreen.TYPE_BUY_SMS);
              dialogScreen.setCallback(this);
              state = 6;
              return;
            }
            if ((GameData.isNetworkBusy) && (mainIndex == 2) && (!SaveData.isStoryOpen(2)))
            {
              dialogScreen = new PurchaseScreen(PurchaseScreen.TYPE_UPGRADE_WEAPON);
              dialogScreen.setCallback(this);
              state = 6;
              return;
            }
            PopupDialog.showTimed("尚未开启！");
            return;
          }
          PopupDialog.showInfo("请在手机上运行游戏！");
          return;
        }
        // Row 6 asks for confirmation through dialog type 4 instead of starting the cue.
        if (mainIndex == 6)
        {
          PopupDialog.showConfirm("连接网络会关闭游戏，是否继续？", (byte)4);
          return;
        }
        // For the remaining rows the cue only starts here; the action itself runs in drawGunPanel
        // when the bomb animation ends.
        startMenuCue();
        return;
      }
    }
    else if (state == 3)
    {
      if (popupMenu != null)
      {
        if ((key == 1) || (key == 6))
        {
          popupMenu.navigate(key, false);
          return;
        }
        if ((key == KeyMap.softLeftCode) || (key == 8))
        {
          // The picked difficulty id is mapped to its entry through friendData. The id itself is
          // stored as difficultyNumber. A difficulty still locked is refused.
          short picked = popupMenu.getSelectedValue();
          // unlockedDifficulties is indexed by difficulty row, so the picked id is turned into its
          // row in friendData first. For ids 3, 1, 2 in file order, picking 1 gives index 1.
          short index = GameData.indexOfByte(GameData.friendData, picked);
          if (!SaveData.unlockedDifficulties[index])
          {
            PopupDialog.showTimed("尚未开启！");
            return;
          }
          SaveData.difficultyNumber = (byte)picked;
          // A confirmed difficulty enters the game at once, without a cue.
          GameCanvas.instance.enterWorld();
          return;
        }
        // Closing the popup keeps state 3, so keys go back to the sub menu.
        if (key == KeyMap.softRightCode)
        {
          popupMenu = null;
          return;
        }
      }
      else
      {
        if ((key == 1) || (key == 6))
        {
          subMenu.navigate(key, true);
          return;
        }
        if ((key == KeyMap.softLeftCode) || (key == 8))
        {
          // The ranking row does not cue directly. It requests the rank with this screen as
          // callback, and onResult starts the cue once data arrives.
          if (subIndex == 11)
          {
            ScoreUploader.create().fetchRank(PlayRecord.recordMode(), this);
            return;
          }
          startMenuCue();
          return;
        }
        // Returning to the main menu leaves the sub menu items in place until the next cue
        // rebuilds them.
        if (key == KeyMap.softRightCode)
        {
          state = 2;
          return;
        }
      }
    }
    else if (state == 4)
    {
      // Panel states pass every key to the panel matching the selection, the same one render
      // paints.
      if (mainIndex == 3)
      {
        settingsScreen.handleKey(key);
        return;
      }
      if (mainIndex == 4)
      {
        helpScreen.handleKey(key);
        return;
      }
      if (mainIndex == 5)
      {
        aboutScreen.handleKey(key);
        return;
      }
    }
    else if (state == 5)
    {
      if (mainIndex == 0)
      {
        if (subIndex == 10)
        {
          loadScreen.handleKey(key);
          return;
        }
      }
      else if ((mainIndex == 1) || (mainIndex == 2))
      {
        if (subIndex == 11)
        {
          rankingScreen.handleKey(key);
          return;
        }
      }
    }
    else if (state == 6)
    {
      dialogScreen.handleKey(key);
    }
  }

  /**
   * Leaves a panel state and drops the panel: states 4 and 6 return to the main menu, state 5 to
   * the sub menu. Any other state stays as it is, and only the icon cache is cleared.
   */
  @Override
  public final void reset()
  {
    if (state == 4)
    {
      settingsScreen = null;
      helpScreen = null;
      aboutScreen = null;
      state = 2;
    }
    else if (state == 5)
    {
      loadScreen = null;
      rankingScreen = null;
      state = 3;
    }
    else if (state == 6)
    {
      dialogScreen = null;
      state = 2;
    }
    // The icon cache is cleared in every state, including those left unchanged.
    UiPanel.clearIconCache();
  }

  /**
   * Acts only on the start prompt. There handleKey treats key 8 like any other key and moves to
   * the main menu.
   */
  public final void onStartPressed()
  {
    if (state == 1)
    {
      handleKey(8);
    }
  }

  /**
   * Gets the label of the highlighted row from the main or sub menu, depending on state, and
   * returns the action text of the first row whose name equals it. It returns an empty string in
   * other states or when no name matches; rows sharing a label all get the first one's action.
   */
  private String getSelectedText()
  {
    String label = "";
    String action = "";
    if (state == 2)
    {
      label = mainMenu.getSelectedText();
    }
    else if (state == 3)
    {
      label = subMenu.getSelectedText();
    }
    for (int i = 0; (itemNames != null) && (i < itemNames.length); i++)
    {
      if (itemNames[i].equals(label))
      {
        action = itemActions[i];
        break;
      }
    }
    return action;
  }

  /**
   * Arms the gun and bomb cue and plays /music/sq.wav; the selected action is carried out later by
   * drawGunPanel, not here.
   */
  public final void startMenuCue()
  {
    pendingCue = true;
    GameCanvas.playEffect("/music/sq.wav", 1);
  }

  /**
   * The loader is created and its thread started before state becomes 0, so render has a loader to
   * paint.
   */
  public final void startLoading()
  {
    loader = new LoadProgress(this, (byte)0);
    loader.startThread();
    state = 0;
  }

  /**
   * Loads everything the menu needs, reporting percentages from 10 to 100 to loader, which
   * startLoading must have created. The block guarded by dataLoaded runs only once. Resetting the
   * world, loadMenuAssets and the cover music run on every call.
   */
  @Override
  public final void start()
  {
    if (!dataLoaded)
    {
      // The same message is shown at every progress step; only the percentage changes.
      loader.setTargetWithText(10, "按数字8键查看ＢＴ内容");
      ///////////// gameset data /////////////
      GameData.rawGameData = ArrayUtil.readText("/data/gameSet.txt");
      GameData.storyStart = ArrayUtil.getShortArray(GameData.rawGameData, "storyDefault");
      GameData.survivalStart = ArrayUtil.getShortArray(GameData.rawGameData, "existDefault");
      GameData.driveStart = ArrayUtil.getShortArray(GameData.rawGameData, "driveDefault");
      GameData.pendingFlag = ArrayUtil.getByte(GameData.rawGameData, "smsItemShopNum");
      GameData.pendingMode = ArrayUtil.getByte(GameData.rawGameData, "existWeaponShopNum");
      GameData.isLoaded = (ArrayUtil.getByte(GameData.rawGameData, "firstBuffer") == 1);
      GameData.isPaidVersion = (ArrayUtil.getByte(GameData.rawGameData, "music") == 1);
      GameData.isDemoMode = (ArrayUtil.getByte(GameData.rawGameData, "sound") == 1);
      // Music volume is fixed at 50, while sound volume comes from the file.
      SaveData.musicVolume = 50;
      SaveData.soundVolume = ArrayUtil.getByte(GameData.rawGameData, "soundVolume");
      // isNetworkBusy is true for any edition value other than this constant; handleKey uses it to
      // offer purchase dialogs for closed modes.
      GameData.isNetworkBusy = (ArrayUtil.getInt(GameData.rawGameData, "edition") != 1001001);
      GameData.noAimEnemyIds = ArrayUtil.getShortArray(GameData.rawGameData, "noAimEnemyNum");
      GameData.currentLevel = ArrayUtil.parseShortField(GameData.rawGameData, "downloadSceneNum");
      BattleScene.loadSceneData();
      loader.setTargetWithText(40, "按数字8键查看ＢＴ内容");

      // The enemyTypeIds check skips reparsing the data tables when they are already filled.
      if (GameData.enemyTypeIds == null)
      {
        ///////////// game data /////////////
        String dataText = ArrayUtil.readText("/data/data.txt");
        String[][] enemyTable = ArrayUtil.parseTable(dataText, "enemy:", "enemyEnd", null, "\t");
        String[][] enatkTable = ArrayUtil.parseTable(dataText, "enatktype:", "enatktypeEnd", null, "\t");
        String[][] weaponTable = ArrayUtil.parseTable(dataText, "weapon:", "weaponEnd", null, "\t");
        String[][] ammoTable = ArrayUtil.parseTable(dataText, "ammo:", "ammoEnd", null, "\t");
        String[][] beatkTable = ArrayUtil.parseTable(dataText, "beatkeffect:", "beatkeffectEnd", null, "\t");
        String[][] itemTable = ArrayUtil.parseTable(dataText, "item:", "itemEnd", null, "\t");
        String[][] musicTable = ArrayUtil.parseTable(dataText, "music:", "musicEnd", null, "\t");
        String[][] imgiconTable = ArrayUtil.parseTable(dataText, "imgicon:", "imgiconEnd", null, "\t");
        String[][] aviconTable = ArrayUtil.parseTable(dataText, "avicon:", "aviconEnd", null, "\t");
        String[][] changeTable = ArrayUtil.parseTable(dataText, "change:", "changeEnd", null, "\t");
        String[][] emotionTable = ArrayUtil.parseTable(dataText, "emotion:", "emotionEnd", null, "\t");
        String[][] enemyatkTable = ArrayUtil.parseTable(dataText, "enemyatk:", "enemyatkEnd", null, "\t");
        String[][] challengeTable = ArrayUtil.parseTable(dataText, "challenge:", "challengeEnd", null, "\t");
        String[][] difficultyTable = ArrayUtil.parseTable(dataText, "difficuity:", "difficuityEnd", null, "\t");
        String[][] smsTable = ArrayUtil.parseTable(dataText, "sms:", "smsEnd", null, "\t");
        String[][] bulletcaseTable = ArrayUtil.parseTable(dataText, "bulletcase:", "bulletcaseEnd", null, "\t");

        // Pre-sized to the enemy row count so index i matches the ids appended below. A "0" in
        // column 13 leaves both entries null, and column 14 is read only when column 13 is set.
        GameData.animFrames = new short[enemyTable.length][][];
        GameData.spriteSheets = new short[enemyTable.length][];
        for (int i = 0; (enemyTable != null) && (i < enemyTable.length); i++)
        {
          // Each append grows its array by one, so column j of row i lands at index i of its
          // array.
          GameData.enemyTypeIds = ArrayUtil.append(GameData.enemyTypeIds, ArrayUtil.parseShort(enemyTable[i][0]));
          GameData.enemyNames = ArrayUtil.append(GameData.enemyNames, enemyTable[i][1]);
          GameData.tileRows = ArrayUtil.append(GameData.tileRows, ArrayUtil.splitBytes(enemyTable[i][2], ","));
          GameData.stageNames = ArrayUtil.append(GameData.stageNames, enemyTable[i][3]);
          GameData.enemyMaxHps = ArrayUtil.append(GameData.enemyMaxHps, ArrayUtil.parseByte(enemyTable[i][4]));
          GameData.menuFlags = ArrayUtil.append(GameData.menuFlags, ArrayUtil.parseInt(enemyTable[i][5]));
          GameData.enemyAttackRanges = ArrayUtil.append(GameData.enemyAttackRanges, ArrayUtil.parseShort(enemyTable[i][6]));
          GameData.enemyMinRanges = ArrayUtil.append(GameData.enemyMinRanges, ArrayUtil.parseShort(enemyTable[i][7]));
          GameData.enemyDamages = ArrayUtil.append(GameData.enemyDamages, ArrayUtil.parseShort(enemyTable[i][8]));
          GameData.enemyArmors = ArrayUtil.append(GameData.enemyArmors, ArrayUtil.parseShort(enemyTable[i][9]));
          GameData.enemyTargetTypes = ArrayUtil.append(GameData.enemyTargetTypes, ArrayUtil.parseShort(enemyTable[i][10]));
          GameData.enemyAttackIntervals = ArrayUtil.append(GameData.enemyAttackIntervals, ArrayUtil.parseShort(enemyTable[i][11]));
          GameData.enemyDefenseRates = ArrayUtil.append(GameData.enemyDefenseRates, ArrayUtil.parseInt(enemyTable[i][12]));
          if ((enemyTable[i][13] != null) && (!enemyTable[i][13].equals("0")))
          {
            GameData.animFrames[i] = ArrayUtil.parseShortTable(enemyTable[i][13], "|", ",");
            GameData.spriteSheets[i] = ArrayUtil.splitShorts(enemyTable[i][14], ",");
          }
          GameData.enemyScores = ArrayUtil.append(GameData.enemyScores, ArrayUtil.parseByte(enemyTable[i][15]));
          GameData.enemyBehaviors = ArrayUtil.append(GameData.enemyBehaviors, ArrayUtil.parseByte(enemyTable[i][16]));
          GameData.enemyRetreatPercents = ArrayUtil.append(GameData.enemyRetreatPercents, ArrayUtil.parseByte(enemyTable[i][17]));
          GameData.enemyRetreatIntervals = ArrayUtil.append(GameData.enemyRetreatIntervals, ArrayUtil.parseByte(enemyTable[i][18]));
          GameData.enemyAlwaysChase = ArrayUtil.append(GameData.enemyAlwaysChase, ArrayUtil.parseByte(enemyTable[i][19]));
          GameData.enemyKnockbacks = ArrayUtil.append(GameData.enemyKnockbacks, ArrayUtil.parseByte(enemyTable[i][20]));
          GameData.enemyCanRepath = ArrayUtil.append(GameData.enemyCanRepath, ArrayUtil.parseByte(enemyTable[i][21]));
        }
        for (int i = 0; (enatkTable != null) && (i < enatkTable.length); i++)
        {
          GameData.mapData = ArrayUtil.append(GameData.mapData, ArrayUtil.parseByte(enatkTable[i][0]));
          GameData.hitBoxes = ArrayUtil.append(GameData.hitBoxes, ArrayUtil.parseByte(enatkTable[i][1]));
          GameData.damageTable = ArrayUtil.append(GameData.damageTable, ArrayUtil.parseByte(enatkTable[i][2]));
        }
        for (int i = 0; (weaponTable != null) && (i < weaponTable.length); i++)
        {
          GameData.weaponIds = ArrayUtil.append(GameData.weaponIds, ArrayUtil.parseShort(weaponTable[i][0]));
          GameData.dialogLines = ArrayUtil.append(GameData.dialogLines, weaponTable[i][1]);
          GameData.cutsceneData = ArrayUtil.append(GameData.cutsceneData, ArrayUtil.parseInt(weaponTable[i][2]));
          GameData.trapIds = ArrayUtil.append(GameData.trapIds, ArrayUtil.parseShort(weaponTable[i][3]));
          GameData.goldData = ArrayUtil.append(GameData.goldData, ArrayUtil.parseInt(weaponTable[i][4]));
          GameData.playerData = ArrayUtil.append(GameData.playerData, ArrayUtil.splitBytes(weaponTable[i][5], ","));
          GameData.expTable = ArrayUtil.append(GameData.expTable, ArrayUtil.parseShort(weaponTable[i][6]));
          GameData.weaponTable = ArrayUtil.append(GameData.weaponTable, ArrayUtil.splitShorts(weaponTable[i][7], ","));
          GameData.armorTable = ArrayUtil.append(GameData.armorTable, ArrayUtil.parseByte(weaponTable[i][8]));
          GameData.questData = ArrayUtil.append(GameData.questData, ArrayUtil.parseInt(weaponTable[i][9]));
          GameData.priceTable = ArrayUtil.append(GameData.priceTable, ArrayUtil.parseByte(weaponTable[i][10]));
          GameData.shopData = ArrayUtil.append(GameData.shopData, ArrayUtil.parseInt(weaponTable[i][11]));
          GameData.helpTexts = ArrayUtil.append(GameData.helpTexts, weaponTable[i][12]);
          GameData.timeRecords = ArrayUtil.append(GameData.timeRecords, ArrayUtil.parseByte(weaponTable[i][13]));
          GameData.rankData = ArrayUtil.append(GameData.rankData, ArrayUtil.parseByte(weaponTable[i][14]));
          GameData.chapterNames = ArrayUtil.append(GameData.chapterNames, weaponTable[i][15]);
          GameData.menuLabels = ArrayUtil.append(GameData.menuLabels, weaponTable[i][16]);
          GameData.keyMap = ArrayUtil.append(GameData.keyMap, ArrayUtil.parseByte(weaponTable[i][17]));
        }
        // These four arrays are pre-sized so that "0" columns leave a null at the row's index
        // instead of shifting later rows.
        GameData.buttonLabels = new String[ammoTable.length];
        GameData.colorTable = new byte[ammoTable.length][];
        GameData.tipTexts = new String[ammoTable.length];
        GameData.errorTexts = new String[ammoTable.length];
        for (int i = 0; (ammoTable != null) && (i < ammoTable.length); i++)
        {
          GameData.npcIds = ArrayUtil.append(GameData.npcIds, ArrayUtil.parseShort(ammoTable[i][0]));
          GameData.flagData = ArrayUtil.append(GameData.flagData, ArrayUtil.parseShort(ammoTable[i][1]));
          GameData.stateData = ArrayUtil.append(GameData.stateData, ArrayUtil.parseInt(ammoTable[i][2]));
          GameData.bossIds = ArrayUtil.append(GameData.bossIds, ArrayUtil.parseShort(ammoTable[i][3]));
          GameData.itemCounts = ArrayUtil.append(GameData.itemCounts, ArrayUtil.parseShort(ammoTable[i][4]));
          if ((ammoTable[i][5] != null) && (!ammoTable[i][5].equals("0")))
          {
            GameData.buttonLabels[i] = ammoTable[i][5];
            // Animations named in the table are loaded from /battle/ during parsing; the returned
            // object is not kept here.
            DrawUtil.loadAnimationIfMissing(null, "/battle/" + GameData.buttonLabels[i], 1, true);
          }
          if ((ammoTable[i][6] != null) && (!ammoTable[i][6].equals("0")))
          {
            GameData.colorTable[i] = ArrayUtil.splitBytes(ammoTable[i][6], ",");
          }
          GameData.volumeData = ArrayUtil.append(GameData.volumeData, ArrayUtil.parseInt(ammoTable[i][7]));
          if ((ammoTable[i][8] != null) && (!ammoTable[i][8].equals("0")))
          {
            GameData.tipTexts[i] = ammoTable[i][8];
            DrawUtil.loadAnimationIfMissing(null, "/battle/" + GameData.tipTexts[i], 1, false);
          }
          if ((ammoTable[i][9] != null) && (!ammoTable[i][9].equals("0")))
          {
            GameData.errorTexts[i] = ammoTable[i][9];
            DrawUtil.loadAnimationIfMissing(null, "/battle/" + GameData.errorTexts[i], 1, false);
          }
          GameData.successTexts = ArrayUtil.append(GameData.successTexts, ammoTable[i][10]);
          GameData.saveSlots = ArrayUtil.append(GameData.saveSlots, ArrayUtil.parseByte(ammoTable[i][11]));
          GameData.settingsData = ArrayUtil.append(GameData.settingsData, ArrayUtil.parseByte(ammoTable[i][12]));
        }
        for (int i = 0; (beatkTable != null) && (i < beatkTable.length); i++)
        {
          GameData.hitEffectIds = ArrayUtil.append(GameData.hitEffectIds, ArrayUtil.parseByte(beatkTable[i][0]));
          GameData.hitEffectFiles = ArrayUtil.append(GameData.hitEffectFiles, beatkTable[i][1]);
          // Hit effect animations are loaded from /battle/ by the file name in column 1.
          DrawUtil.loadAnimationIfMissing(null, "/battle/" + GameData.hitEffectFiles[i], 1, false);
        }
        for (int i = 0; (itemTable != null) && (i < itemTable.length); i++)
        {
          GameData.rewardIds = ArrayUtil.append(GameData.rewardIds, ArrayUtil.parseShort(itemTable[i][0]));
          GameData.nicknameLabels = ArrayUtil.append(GameData.nicknameLabels, itemTable[i][1]);
          GameData.animKeys = ArrayUtil.append(GameData.animKeys, ArrayUtil.splitBytes(itemTable[i][2], ","));
          GameData.dropData = ArrayUtil.append(GameData.dropData, ArrayUtil.parseInt(itemTable[i][3]));
          GameData.lootData = ArrayUtil.append(GameData.lootData, ArrayUtil.parseInt(itemTable[i][4]));
          GameData.attackTable = ArrayUtil.append(GameData.attackTable, ArrayUtil.splitShorts(itemTable[i][5], ","));
          GameData.defenseData = ArrayUtil.append(GameData.defenseData, ArrayUtil.parseByte(itemTable[i][6]));
          GameData.speedTable = ArrayUtil.append(GameData.speedTable, ArrayUtil.parseByte(itemTable[i][7]));
          GameData.promptTexts = ArrayUtil.append(GameData.promptTexts, itemTable[i][8]);
        }
        for (int i = 0; (musicTable != null) && (i < musicTable.length); i++)
        {
          GameData.musicIds = ArrayUtil.append(GameData.musicIds, ArrayUtil.parseByte(musicTable[i][0]));
          GameData.musicFiles = ArrayUtil.append(GameData.musicFiles, musicTable[i][1]);
          GameData.musicTypes = ArrayUtil.append(GameData.musicTypes, ArrayUtil.parseInt(musicTable[i][2]));
        }
        for (int i = 0; (imgiconTable != null) && (i < imgiconTable.length); i++)
        {
          GameData.weatherData = ArrayUtil.append(GameData.weatherData, ArrayUtil.parseInt(imgiconTable[i][0]));
          GameData.creditNames = ArrayUtil.append(GameData.creditNames, imgiconTable[i][1]);
          GameData.creditRoles = ArrayUtil.append(GameData.creditRoles, imgiconTable[i][2]);
          GameData.tutorialData = ArrayUtil.append(GameData.tutorialData, ArrayUtil.parseInt(imgiconTable[i][3]));
        }
        for (int i = 0; (aviconTable != null) && (i < aviconTable.length); i++)
        {
          GameData.achievementData = ArrayUtil.append(GameData.achievementData, ArrayUtil.parseInt(aviconTable[i][0]));
          GameData.achievementNames = ArrayUtil.append(GameData.achievementNames, aviconTable[i][1]);
          // Icon animations come from /icon/ by the name in column 1.
          DrawUtil.loadAnimationIfMissing(null, "/icon/" + GameData.achievementNames[i], 1, false);
        }
        // Columns 1 and 2 hold comma-separated lists; "0" leaves that row's entry null.
        GameData.menuGroups = new String[changeTable.length][];
        GameData.subMenuGroups = new String[changeTable.length][];
        for (int i = 0; (changeTable != null) && (i < changeTable.length); i++)
        {
          GameData.rankIconData = ArrayUtil.append(GameData.rankIconData, ArrayUtil.parseInt(changeTable[i][0]));
          if (!changeTable[i][1].equals("0"))
          {
            GameData.menuGroups[i] = ArrayUtil.split(changeTable[i][1], ",");
          }
          if (!changeTable[i][2].equals("0"))
          {
            GameData.subMenuGroups[i] = ArrayUtil.split(changeTable[i][2], ",");
          }
        }
        for (int i = 0; (emotionTable != null) && (i < emotionTable.length); i++)
        {
          GameData.cursorData = ArrayUtil.append(GameData.cursorData, ArrayUtil.parseShort(emotionTable[i][0]));
          GameData.hintTexts = ArrayUtil.append(GameData.hintTexts, emotionTable[i][1]);
          // Emotion animations come from /emotion/ by the name in column 1.
          DrawUtil.loadAnimationIfMissing(null, "/emotion/" + GameData.hintTexts[i], 1, true);
        }
        // Pre-sized so that a "0" path column leaves a null at the row's index.
        GameData.pathTable = new short[enemyatkTable.length][];
        for (int i = 0; (enemyatkTable != null) && (i < enemyatkTable.length); i++)
        {
          GameData.skillCosts = ArrayUtil.append(GameData.skillCosts, ArrayUtil.parseShort(enemyatkTable[i][0]));
          GameData.frameData = ArrayUtil.append(GameData.frameData, ArrayUtil.parseInt(enemyatkTable[i][1]));
          GameData.layoutData = ArrayUtil.append(GameData.layoutData, ArrayUtil.parseInt(enemyatkTable[i][2]));
          if ((enemyatkTable[i][3] != null) && (!enemyatkTable[i][3].equals("0")))
          {
            GameData.pathTable[i] = ArrayUtil.splitShorts(enemyatkTable[i][3], ",");
          }
          GameData.routeTable = ArrayUtil.append(GameData.routeTable, ArrayUtil.splitShorts(enemyatkTable[i][4], ","));
          GameData.routeKeys = ArrayUtil.append(GameData.routeKeys, ArrayUtil.splitBytes(enemyatkTable[i][5], ","));
          GameData.ambientData = ArrayUtil.append(GameData.ambientData, ArrayUtil.parseInt(enemyatkTable[i][6]));
          GameData.zoneTable = ArrayUtil.append(GameData.zoneTable, ArrayUtil.splitShorts(enemyatkTable[i][7], ","));
          GameData.zoneKeys = ArrayUtil.append(GameData.zoneKeys, ArrayUtil.splitBytes(enemyatkTable[i][8], ","));
        }
        // Pre-sized for the same reason: a "0" event column leaves a null entry at its row.
        GameData.eventTable = new short[challengeTable.length][];
        for (int i = 0; (challengeTable != null) && (i < challengeTable.length); i++)
        {
          GameData.challengeIds = ArrayUtil.append(GameData.challengeIds, ArrayUtil.parseByte(challengeTable[i][0]));
          GameData.challengeNames = ArrayUtil.append(GameData.challengeNames, challengeTable[i][1]);
          if ((challengeTable[i][2] != null) && (!challengeTable[i][2].equals("0")))
          {
            GameData.eventTable[i] = ArrayUtil.splitShorts(challengeTable[i][2], ",");
          }
          GameData.triggerTable = ArrayUtil.append(GameData.triggerTable, ArrayUtil.splitShorts(challengeTable[i][3], ","));
        }
        // Sized after the challenge table is parsed, so its length matches challengeIds.
        SaveData.challengeStates = new byte[GameData.challengeIds.length];
        // Difficulty rows fix the order used by the popup list, by handleKey's indexOfByte lookup,
        // and by unlockedDifficulties.
        for (int i = 0; (difficultyTable != null) && (i < difficultyTable.length); i++)
        {
          GameData.friendData = ArrayUtil.append(GameData.friendData, ArrayUtil.parseByte(difficultyTable[i][0]));
          GameData.friendNames = ArrayUtil.append(GameData.friendNames, difficultyTable[i][1]);
          GameData.unlockFlags = ArrayUtil.append(GameData.unlockFlags, ArrayUtil.parseBoolean(difficultyTable[i][2]));
          GameData.difficultyHpRates = ArrayUtil.append(GameData.difficultyHpRates, ArrayUtil.parseByte(difficultyTable[i][3]));
          GameData.difficultyDamageRates = ArrayUtil.append(GameData.difficultyDamageRates, ArrayUtil.parseByte(difficultyTable[i][4]));
          GameData.tradeData = ArrayUtil.append(GameData.tradeData, ArrayUtil.parseByte(difficultyTable[i][5]));
          GameData.tradeLabels = ArrayUtil.append(GameData.tradeLabels, difficultyTable[i][6]);
        }
        // Per-difficulty save flags are sized to the number of difficulty rows.
        // unlockedDifficulties starts from the table's unlock flags.
        SaveData.modelPass = new boolean[GameData.friendData.length];
        SaveData.allBadge = new boolean[GameData.friendData.length];
        SaveData.unlockedDifficulties = DrawUtil.cloneBooleans(GameData.unlockFlags);
        for (int i = 0; (smsTable != null) && (i < smsTable.length); i++)
        {
          GameData.questLogData = ArrayUtil.append(GameData.questLogData, ArrayUtil.parseByte(smsTable[i][0]));
          GameData.guildNames = ArrayUtil.append(GameData.guildNames, smsTable[i][1]);
          GameData.guildRoles = ArrayUtil.append(GameData.guildRoles, smsTable[i][2]);
          GameData.guildData = ArrayUtil.append(GameData.guildData, ArrayUtil.parseByte(smsTable[i][3]));
          GameData.questLogTitles = ArrayUtil.append(GameData.questLogTitles, smsTable[i][4]);
          GameData.questLogLines = ArrayUtil.append(GameData.questLogLines, smsTable[i][5]);
        }
        // Eight byte columns per row, appended in column order.
        for (int i = 0; i < bulletcaseTable.length; i++)
        {
          GameData.scratchA = ArrayUtil.append(GameData.scratchA, ArrayUtil.parseByte(bulletcaseTable[i][0]));
          GameData.scratchB = ArrayUtil.append(GameData.scratchB, ArrayUtil.parseByte(bulletcaseTable[i][1]));
          GameData.scratchC = ArrayUtil.append(GameData.scratchC, ArrayUtil.parseByte(bulletcaseTable[i][2]));
          GameData.scratchD = ArrayUtil.append(GameData.scratchD, ArrayUtil.parseByte(bulletcaseTable[i][3]));
          GameData.scratchE = ArrayUtil.append(GameData.scratchE, ArrayUtil.parseByte(bulletcaseTable[i][4]));
          GameData.scratchF = ArrayUtil.append(GameData.scratchF, ArrayUtil.parseByte(bulletcaseTable[i][5]));
          GameData.scratchG = ArrayUtil.append(GameData.scratchG, ArrayUtil.parseByte(bulletcaseTable[i][6]));
          GameData.scratchH = ArrayUtil.append(GameData.scratchH, ArrayUtil.parseByte(bulletcaseTable[i][7]));
        }
        // Runs only in a call where the tables above were parsed.
        GameCanvas.initMusicPool();
      }
      loader.setTargetWithText(45, "按数字8键查看ＢＴ内容");
      // The remaining loaders run in this order after the tables. SaveData.init comes before
      // SaveData.loadHeader.
      ScriptRunner.loadAutoEvents();
      loader.setTargetWithText(50, "按数字8键查看ＢＴ内容");
      TreasureBox.loadBoxData();
      ShopPanel.loadShopData();
      ItemPanel.loadItems();
      Machine.loadConfig();
      Stats.loadTasks();
      loader.setTargetWithText(70, "按数字8键查看ＢＴ内容");
      DrawUtil.loadDigitImages();
      loader.setTargetWithText(75, "按数字8键查看ＢＴ内容");
      SaveData.init();
      SaveData.loadHeader();
      PurchaseScreen.loadArchive();
      ScoreUploader.loadAccount();
      GameData.loadTeamData();
      // Set only after every step above has returned.
      dataLoaded = true;
    }
    loader.setTargetWithText(80, "按数字8键查看ＢＴ内容");
    // The world is reset on every call, including those that skip parsing.
    GameController.resetWorld();
    loader.setTargetWithText(95, "按数字8键查看ＢＴ内容");
    // Menu assets load after all tables, near the end of the progress bar.
    loadMenuAssets();
    loader.setTargetWithText(100, "按数字8键查看ＢＴ内容");
    GameCanvas.playBgm("/music/cover.mid");
  }

  /**
   * Moves to the start prompt and drops the loader. blinkTime is left unchanged, so a blink cycle
   * already running goes on from it.
   */
  @Override
  public final void stop()
  {
    state = 1;
    loader = null;
  }

  /**
   * Left empty; drawing for this screen goes through render.
   */
  public final void paint(Graphics graphics)
  {
  }

  /**
   * Type 1 is the rank request sent from the sub menu. On result 0 the message is handed to
   * RankingScreen and the cue starts; its end with sub id 11 switches to state 5. Other results
   * show the message. Every call, of any type, logs the message.
   */
  @Override
  public final void onResult(byte type, byte result, String message)
  {
    if (type == 1)
    {
      if (result == 0)
      {
        rankingScreen = new RankingScreen(PlayRecord.recordMode(), message);
        rankingScreen.setCallback(this);
        startMenuCue();
      }
      else
      {
        PopupDialog.showInfo(message);
      }
    }
    CheatForm.debugLog(message);
  }

  /**
   * Static accessors that return private fields of the given screen to code outside the instance.
   */
  static byte getState(MainMenuScreen screen)
  {
    return screen.state;
  }

  static Menu getMainMenu(MainMenuScreen screen)
  {
    return screen.mainMenu;
  }

  static boolean isAnimating(MainMenuScreen screen)
  {
    return screen.animating;
  }

  static Image getItemImageB(MainMenuScreen screen)
  {
    return screen.itemImageB;
  }

  static Image getItemFrameB(MainMenuScreen screen)
  {
    return screen.itemFrameB;
  }

  static byte getMenuRows(MainMenuScreen screen)
  {
    return screen.menuRows;
  }

  static Image getLockImage(MainMenuScreen screen)
  {
    return screen.lockImage;
  }

  static Image getSmsIcon(MainMenuScreen screen)
  {
    return screen.smsIcon;
  }

  /**
   * Paints the aim animation at x, y and advances it on every third frame counter tick, so it
   * moves at a third of the frame rate.
   */
  static void drawAim(MainMenuScreen screen, Graphics graphics, int x, int y)
  {
    int aimY = y;
    int aimX = x;
    Graphics gfx = graphics;
    MainMenuScreen screen1 = screen;
    screen.aimAnim.setPosition(aimX, aimY);
    screen1.aimAnim.paint(gfx);
    if (GameCanvas.instance.frameCounter % 3 == 0)
    {
      screen1.aimAnim.advance(true);
    }
  }

  /**
   * Paints the gun animation at x, y. While a cue is pending it also runs the cue: gun frames
   * advance, then the bomb plays at aimX, aimY, and on the bomb's last frame the selected action
   * runs for state 2 or 3.
   */
  static void drawGunPanel(MainMenuScreen screen, Graphics graphics, int x, int y, int aimX, int aimY)
  {
    int bombY = aimY;
    int bombX = aimX;
    int gunY = y;
    int gunX = x;
    Graphics gfx = graphics;
    MainMenuScreen screen1 = screen;
    screen.gunAnim.setPosition(gunX, gunY);
    screen1.gunAnim.paint(gfx);
    // With no cue pending, the gun is painted without advancing.
    if (screen1.pendingCue)
    {
      if (GameCanvas.instance.frameCounter % 3 == 0)
      {
        screen1.gunAnim.advance(false);
      }
      // Once the gun has advanced past step 2 (about nine frame ticks if each advance moves one
      // step), the bomb stage starts.
      if (screen1.gunAnim.getStep() > 2)
      {
        screen1.animating = true;
        screen1.bombAnim.setPosition(bombX, bombY);
        screen1.bombAnim.paint(gfx);
        if (GameCanvas.instance.frameCounter % 3 == 0)
        {
          screen1.bombAnim.advance(false);
        }
        // The action fires at the bomb's last frame; for an 8 frame bomb that is step 7, about 21
        // ticks after the bomb appears.
        if (screen1.bombAnim.getStep() >= screen1.bombAnim.getFrameLength() - 1)
        {
          MainMenuScreen screen2 = screen1;
          byte mainIndex = (byte) screen1.mainMenu.getSelectedValue();
          byte subIndex = (byte)screen2.subMenu.getSelectedValue();
          if (screen2.state == 2)
          {
            MainMenuScreen screen3 = screen2;
            byte[] targets = null;
            // Finds the table row whose id equals the selected id. If several rows match, the last
            // one wins.
            for (int i = 0; (screen3.itemIds != null) && (i < screen3.itemIds.length); i++)
            {
              if (screen3.itemIds[i] == screen3.mainMenu.getSelectedValue())
              {
                targets = screen3.itemTargets[i];
              }
            }
            byte[] targetList = targets;
            if (targets != null)
            {
              screen2.subMenu.clear();
              for (int i = 0; (targetList != null) && (i < targetList.length); i++)
              {
                // Each target is an item id. Its row supplies the sub menu label and frame.
                short index = GameData.indexOfByte(screen2.itemIds, targetList[i]);
                screen2.subMenu.appendItem(new MenuItem(screen2, screen2.itemFrames[index], targetList[i], screen2.itemNames[index]));
              }
              // Mode rows also set the game mode, and for mode 0 with a story title the sub menu
              // starts on its second row.
              if (SaveData.isValidMode(mainIndex))
              {
                SaveData.setGameMode(mainIndex);
                if ((mainIndex == 0) && (SaveData.hasStoryTitle()))
                {
                  screen2.subMenu.setSelected(1);
                }
              }
              screen2.state = 3;
            }
            else if (mainIndex == 6)
            {
              Main.instance.exitToUrl(AppConfig.moreGamesUrl);
            }
            else if (mainIndex == 3)
            {
              // Ids 3, 4 and 5 each create their panel with this screen as callback and enter
              // state 4; reset drops the panel later.
              screen2.settingsScreen = new GameSettingsPanel();
              screen2.settingsScreen.setCallback(screen2);
              screen2.state = 4;
            }
            else if (mainIndex == 4)
            {
              screen2.helpScreen = new HelpScreen();
              screen2.helpScreen.setCallback(screen2);
              screen2.state = 4;
            }
            else if (mainIndex == 5)
            {
              screen2.aboutScreen = new ExitScreen();
              screen2.aboutScreen.setCallback(screen2);
              screen2.state = 4;
            }
            else if (mainIndex == 7)
            {
              // Id 7 destroys the MIDlet unconditionally; a refusal is only printed.
              try
              {
                Main.instance.destroyApp(true);
              }
              catch (MIDletStateChangeException e)
              {
                e.printStackTrace();
              }
            }
          }
          else if (screen2.state == 3)
          {
            // Sub ids 8 to 11: 8 opens the difficulty popup, 9 enters the game, 10 opens the load
            // panel, 11 shows the ranking already built by onResult.
            if (subIndex == 8)
            {
              int max = Math.max(screen2.badgeSmall.getHeight(), ArrayUtil.lineHeight);
              screen2.popupMenu = new Menu((byte)3, screen2.popupX + 5, screen2.popupY + 10, screen2.popupWidth - 10, screen2.popupHeight - 20, 10, max, 3);
              // One ShopItem per difficulty row, valued by its friendData id, which handleKey maps
              // back to the row.
              for (int i = 0; i < GameData.friendData.length; i++)
              {
                screen2.popupMenu.appendItem(new ShopItem(screen2, GameData.friendData[i], GameData.friendNames[i], GameData.tradeData[i], (byte)i));
              }
            }
            else if (subIndex == 9)
            {
              GameCanvas.instance.enterWorld();
            }
            else if (subIndex == 10)
            {
              screen2.loadScreen = new SaveLoadMenu((byte)1);
              screen2.loadScreen.setCallback(screen2);
              screen2.state = 5;
            }
            else if (subIndex == 11)
            {
              screen2.state = 5;
            }
          }
          // Every branch ends here. The cue is cleared and both animations go back to step 0, so
          // the next cue replays from the start and keys are accepted again.
          screen1.pendingCue = false;
          screen1.animating = false;
          screen1.gunAnim.setStep(0);
          screen1.bombAnim.setStep(0);
        }
      }
    }
  }

  static Image getItemImageA(MainMenuScreen screen)
  {
    return screen.itemImageA;
  }

  static Image getItemFrameA(MainMenuScreen screen)
  {
    return screen.itemFrameA;
  }

  static Menu getSubMenu(MainMenuScreen screen)
  {
    return screen.subMenu;
  }

  static Image getItemHighlightB(MainMenuScreen screen)
  {
    return screen.itemHighlightB;
  }

  static Image getItemHighlightA(MainMenuScreen screen)
  {
    return screen.itemHighlightA;
  }

  /**
   * Returns null while no difficulty popup is open.
   */
  static Menu getPopupMenu(MainMenuScreen screen)
  {
    return screen.popupMenu;
  }

  static Image getBadgeSmall(MainMenuScreen screen)
  {
    return screen.badgeSmall;
  }

  static Image getBadgeHot(MainMenuScreen screen)
  {
    return screen.badgeHot;
  }
}
