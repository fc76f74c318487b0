/*
 * Shows the bag as two category tabs beside an item grid, with a description box and a pop-up
 * action menu. Input follows a state value: 0 moves between tabs, 1 moves inside the grid, and 2
 * picks an action from the menu. Each tab filters SaveData.teamItems by the item's lootData kind:
 * kinds 1 and 2 go on tab 0, kinds 3 to 5 on tab 1. refillGrid rebuilds the grid after every tab
 * switch and every action. refreshDescription fills the box only while state is 1 or 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemScreen extends UiPanel {
    /**
     * 0 means the tabs have focus, 1 means the grid has focus, and 2 means the action menu is
     * open.
     */
    private byte state;
    /**
     * The selected tab, 0 or 1. It picks both the lootData filter and the highlighted tab.
     */
    private byte category;
    private Menu bagGrid;
    private Menu2 actionMenu;
    private TitledPanel descriptionBox;
    private Image iconNormal;
    private Image iconHighlight;
    private int listX;
    private int listY;
    private int bagWidth;
    private int bagHeight;
    private int slotX;
    private int slotY;
    private int slotWidth;
    private int slotHeight;

    public ItemScreen() {
        String cfg = GameData.getUiPosition("item");
        this.iconNormal = DrawUtil.loadImageIfMissing(null, "/sys/ui_itemtype_s.png", 2, true);
        this.iconHighlight = DrawUtil.loadImageIfMissing(null, "/sys/ui_itemtype_h.png", 2, true);
        this.slotX = getInnerX() + 2;
        this.slotY = getContentY() + 3;
        // The icon sheet holds two frames side by side, one per tab, so a tab is half the sheet
        // width plus 9; a sheet 60 px wide gives 39 px.
        this.slotWidth = this.iconNormal.getWidth() / 2 + 8 + 1;
        this.slotHeight = this.iconNormal.getHeight() + 20;
        this.listX = this.slotX + this.slotWidth;
        this.listY = getContentY() + 3;
        this.bagWidth = ArrayUtil.getInt(cfg, "bagBgW");
        this.bagHeight = ArrayUtil.getInt(cfg, "bagBgH");
        byte itemSize = ArrayUtil.getByte(cfg, "iconSize");
        // The grid sits 10 px inside the bag background on every side; a bagBgW of 200 gives a
        // grid 180 wide at listX + 10.
        int gridW = this.bagWidth - 20;
        int gridX = this.listX + (this.bagWidth - gridW) / 2;
        int gridY = this.listY + 10;
        int gridH = this.bagHeight - 20;
        int noteX = ArrayUtil.getInt(cfg, "noteX");
        int noteY = ArrayUtil.getInt(cfg, "noteY");
        int noteW = ArrayUtil.getInt(cfg, "noteW");
        int noteH = ArrayUtil.getInt(cfg, "noteH");
        this.bagGrid = new Menu((byte) 2, gridX, gridY, gridW, gridH, 8, itemSize, 17);
        // The grid starts without focus because state 0 gives the tabs control.
        this.bagGrid.setFocused(false);
        this.bagGrid.showCounts(true);
        // This runs before descriptionBox exists, which works because refillGrid only touches
        // bagGrid.
        refillGrid();
        this.descriptionBox = new TitledPanel(noteX, noteY, noteW, noteH);
    }

    public final void paintContent(Graphics g) {
        drawFrame(g);
        drawTitleBar(g, 1);
        drawBox(g, this.listX, this.listY, this.bagWidth, this.bagHeight);
        // The two tabs are stacked slotHeight + 5 apart. The tab equal to category gets the
        // highlighted panel and the highlighted icon sheet.
        for (int i = 0; i < 2; i++) {
            short tabOffset = (short) ((this.slotHeight + 5) * i);
            drawPanel(g, this.slotX, this.slotY + tabOffset, this.slotWidth, this.slotHeight, i == this.category);
            ArrayUtil.drawImageFrame(g,
                    pickImage(this.iconNormal, this.iconHighlight, i == this.category),
                    this.iconNormal.getWidth() / 2, this.iconNormal.getHeight(), i,
                    this.slotX + this.slotWidth / 2,
                    this.slotY + this.slotHeight / 2 + tabOffset, 3);
        }
        this.bagGrid.paint(g);
        this.descriptionBox.paint(g);
        // actionMenu is non-null only while state is 2.
        if (this.actionMenu != null) {
            this.actionMenu.paint(g);
        }
        drawBottomBar(g, (byte) 2);
    }

    public final void handleKey(int keyCode) {
        if (this.state == 0) {
            // Keys 1 and 6 step the tab index within 0..1 through stepIndex, and the grid is
            // refilled for the new tab.
            if (keyCode == 1 || keyCode == 6) {
                this.category = (byte) DrawUtil.stepIndex(this.category, 0, 1, keyCode, false);
                refillGrid();
            } else if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
                // The grid can take focus only when the current tab has at least one item;
                // otherwise a timed message is shown.
                if (this.bagGrid.getItemCount() > 0) {
                    this.bagGrid.setFocused(true);
                    this.state = 1;
                    refreshDescription();
                } else {
                    PopupDialog.showTimed("无此类型的物品！");
                }
            } else if (keyCode == KeyMap.softRightCode) {
                fireCallback();
            }
        } else if (this.state == 1) {
            if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
                // The action list depends on the item kind: kind 1 offers shortcut, use and
                // discard; kind 2 offers use and discard; kinds 3 and 5 offer discard only. Kind 4
                // builds no menu, so state stays 1.
                short idx = GameData.indexOfShort(GameData.rewardIds, this.bagGrid.getSelectedValue());
                String[] actions = null;
                if (GameData.lootData[idx] == 1) {
                    actions = new String[] { "快捷键", "使用", "丢弃" };
                } else if (GameData.lootData[idx] == 2) {
                    actions = new String[] { "使用", "丢弃" };
                } else if (GameData.lootData[idx] == 3 || GameData.lootData[idx] == 5) {
                    actions = new String[] { "丢弃" };
                }
                if (actions != null) {
                    this.actionMenu = new Menu2(actions);
                    this.state = 2;
                }
            } else if (keyCode == KeyMap.softRightCode) {
                this.bagGrid.setFocused(false);
                this.state = 0;
                refreshDescription();
            } else {
                // Any other key moves the grid selection, and the description follows it.
                this.bagGrid.navigate(keyCode, true);
                refreshDescription();
            }
        } else if (this.state == 2) {
            if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
                // Actions are matched by label text, so these strings must equal the labels built
                // in state 1.
                if (this.actionMenu.getSelected().equals("快捷键")) {
                    SaveData.hero.setShortcutItemNum(this.bagGrid.getSelectedValue());
                    PopupDialog.showTimed(new StringBuffer().append("快捷物品：").append(this.bagGrid.getSelectedText()).toString());
                } else if (this.actionMenu.getSelected().equals("使用")) {
                    ItemUsage.useItem(this.bagGrid.getSelectedValue(), true);
                } else if (this.actionMenu.getSelected().equals("丢弃")) {
                    ItemUsage.removeAllOf(this.bagGrid.getSelectedValue());
                }
                // Counts may have changed, so the grid is rebuilt. The description refreshes while
                // state is still 2, so it still shows an item. Then the menu closes to state 1,
                // and the state falls back to 0 if this tab no longer has any items.
                refillGrid();
                refreshDescription();
                closeMenu();
                if (this.bagGrid.getItemCount() <= 0) {
                    this.state = 0;
                }
            } else if (keyCode == KeyMap.softRightCode) {
                closeMenu();
            } else if (keyCode == 1 || keyCode == 6) {
                this.actionMenu.navigate(keyCode, false);
            }
        }
    }

    /**
     * Drops the menu and returns control to the grid.
     */
    private void closeMenu() {
        this.actionMenu = null;
        this.state = 1;
    }

    /**
     * Refills the item grid with the carried items of the selected category.
     */
    private void refillGrid() {
        if (this.bagGrid != null) {
            // The selected position, not the item id, is carried over the rebuild.
            short preserveSelected = 0;
            if (this.bagGrid.getItemCount() > 0) {
                preserveSelected = this.bagGrid.getSelected();
            }
            this.bagGrid.clear();
            for (int i = 0; SaveData.teamItems != null && i < SaveData.teamItems.length; i++) {
                short idx;
                // teamItems rows are {item id, count}. Ids missing from rewardIds are skipped.
                if ((idx = GameData.indexOfShort(GameData.rewardIds, SaveData.teamItems[i][0])) >= 0) {
                    boolean shouldAdd = false;
                    if (this.category == 0) {
                        if (GameData.lootData[idx] == 1 || GameData.lootData[idx] == 2) {
                            shouldAdd = true;
                        }
                    } else if (this.category == 1
                            && (GameData.lootData[idx] == 3 || GameData.lootData[idx] == 4 || GameData.lootData[idx] == 5)) {
                        shouldAdd = true;
                    }
                    if (shouldAdd) {
                        this.bagGrid.addEntry(0, SaveData.teamItems[i][0], SaveData.teamItems[i][1],
                                GameData.nicknameLabels[idx], GameData.animKeys[idx], null);
                    }
                }
            }
            this.bagGrid.setSelected(preserveSelected);
        }
    }

    /**
     * The box is cleared first, so it stays empty in state 0 or when the grid has no items.
     */
    private void refreshDescription() {
        this.descriptionBox.setText("");
        this.descriptionBox.clear();
        if (this.bagGrid.getItemCount() > 0 && (this.state == 1 || this.state == 2)) {
            short idx = GameData.indexOfShort(GameData.rewardIds, this.bagGrid.getSelectedValue());
            this.descriptionBox.setText(GameData.nicknameLabels[idx]);
            // The item's prompt text is handed over with "|" as the separator.
            this.descriptionBox.setCommandText(GameData.promptTexts[idx], "|");
        }
    }
}
