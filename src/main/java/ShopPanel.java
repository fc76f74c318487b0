/*
 * Runs a shop screen that either shows weapons one at a time (kind 1) or lists items in a menu
 * (kind 3), with a pop-up dialog that confirms a purchase. loadShopData fills static tables from
 * the shop file, and a rule table keyed by kind and shop id picks which row of those tables a shop
 * shows. setRule, saveRules, loadRules and resetRules keep that rule table across saves. The
 * constructor builds the stock from the tables, handleKey moves the selection or drives the buy
 * dialog, and paintContent draws everything and repeats held quantity keys.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店面板：支持武器商店和道具商店两种形态。
 * 商店标识为 pendingFlag 时，道具价格额外加 10%（至少加 1）。
 */
public final class ShopPanel extends UiPanel {

    /**
     * Only kinds 1 and 3 build stock and draw content; for any other value the constructor and
     * paintContent skip the shop part.
     */
    private byte kind;              // 1=武器商店 3=道具商店
    private byte shopId;            // 当前打开的商店标识
    private String statusText;
    private int statusColor;
    /**
     * Zero means no repeat is armed; handleKey sets it when a quantity key is pressed in the
     * dialog, and paintContent clears it once all four quantity keys are released.
     */
    private long lastKeyTime;       // 购买数量长按计时
    private TitledPanel infoPanel;

    // 外框
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int innerX;
    private int innerY;
    private int innerWidth;
    private int innerHeight;

    // 购买确认框
    private BubbleFrame buyDialog;
    private Image arrowImage;       // 购买数量增减箭头
    /**
     * True from opening the dialog until confirm or cancel; while set, handleKey routes every key
     * to the dialog and ignores the shop.
     */
    private boolean buying;
    /**
     * Starts at 1 when the dialog opens; for weapons it stays 1 because only the item shop lets
     * the quantity keys change it.
     */
    private int buyCount;
    private int dialogX;
    private int dialogHeight;
    private int dialogY;
    private int dialogWidth;

    // 武器商店
    private SpriteAnimation weaponBg;
    private SpriteAnimation busAnim;
    private SpriteAnimation[] bullockAnims;     // 叠加在未拥有的升级材料图标上的动画
    private Image weaponTypeImage;
    private Image weaponArrowImage;
    private Weapon[] items;
    private int selectedIndex;
    private int weaCenterX;
    private int weaCenterY;
    private int proX;
    private int proY;
    private byte iconSize;          // 升级材料图标边长
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int proLength;

    // 道具商店
    private Menu shopList;

    /**
     * One entry per distinct (kind, shopId) pair; the value picks which type column of the shop
     * rows this shop currently shows.
     */
    private static byte[][] ruleTable;              // [kind, shopId, value]
    /**
     * The weapon arrays are parallel: index i holds the shop id, the type and the weapon ids of
     * the i-th weapon row; the item arrays below follow the same layout.
     */
    private static byte[] weaponKeys;
    private static byte[] weaponTypes;
    private static short[][] weaponItemIds;
    private static byte[] itemKeys;
    private static byte[] itemTypes;
    private static short[][] itemListIds;

    /**
     * loadShopData must have run first, since the stock is built from its static arrays and from
     * the rule table.
     */
    public ShopPanel(int kind, int shopId) {
        String config = GameData.getUiPosition("shop");
        this.kind = (byte) kind;
        this.shopId = (byte) shopId;

        panelX = getInnerX() + 2;
        panelY = getContentY() + 3;
        panelWidth = ArrayUtil.getInt(config, "panBgW");
        panelHeight = ArrayUtil.getInt(config, "panBgH");
        innerX = panelX;
        // Leaves the same margin on both sides: the inner bar starts at innerX and ends innerX
        // before the right edge.
        innerWidth = GameCanvas.instance.screenWidth - (innerX << 1);
        innerY = panelY + 12;
        innerHeight = 13;

        int infoX = ArrayUtil.getInt(config, "noteX");
        int infoY = ArrayUtil.getInt(config, "noteY");
        int infoW = ArrayUtil.getInt(config, "noteW");
        int infoH = ArrayUtil.getInt(config, "noteH");

        arrowImage = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_countarrow.png", 2, true);
        dialogX = 15;
        // The buy dialog is seven text lines tall, centred vertically and inset by dialogX on both
        // sides.
        dialogHeight = ArrayUtil.lineHeight * 7;
        dialogY = (GameCanvas.instance.screenHeight - dialogHeight) / 2;
        dialogWidth = GameCanvas.instance.screenWidth - (dialogX << 1);

        if (kind == 1) {
            weaponBg = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/sys/ui_weabg.av", 2, true);
            weaponBg.setFrame(3);
            busAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/sys/ui_shop_bus.av", 2, true);
            bullockAnims = new SpriteAnimation[3];
            for (int i = 0; i < bullockAnims.length; i++) {
                bullockAnims[i] = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/sys/ui_bullock.av", 2, true);
            }
            weaponTypeImage = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_wea_type_1.png", 2, true);
            weaponArrowImage = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_arrow_w.png", 2, true);
            weaCenterX = ArrayUtil.getInt(config, "weaCenterX");
            weaCenterY = ArrayUtil.getInt(config, "weaCenterY");
            proX = ArrayUtil.getInt(config, "weaProX");
            proY = ArrayUtil.getInt(config, "weaProY");
            iconSize = ArrayUtil.getByte(config, "bulIconSize");
            // Room for three material slots, each an icon plus 4 pixels of padding; e.g. iconSize
            // 16 gives a 60 by 20 bar.
            barWidth = (iconSize + 4) * 3;
            barHeight = iconSize + 4;
            barX = weaCenterX - barWidth / 2;
            // Places the bar 5 pixels below the bottom of the background frame's bounds, measured
            // from the weapon centre.
            barY = weaCenterY + weaponBg.getFrameBounds()[1] + weaponBg.getFrameBounds()[3] + 5;
            proLength = ArrayUtil.getInt(config, "proLength");

            // Takes the first row whose shop id matches and whose type equals the rule value;
            // later matching rows are ignored.
            for (int i = 0; i < weaponKeys.length; i++) {
                if (weaponKeys[i] != this.shopId || weaponTypes[i] != findRule(this.kind, this.shopId)) {
                    continue;
                }
                for (int j = 0; weaponItemIds[i] != null && j < weaponItemIds[i].length; j++) {
                    items = Weapon.append2(items, Weapon.create(weaponItemIds[i][j]));
                }
                break;
            }
        } else if (kind == 3) {
            byte iconSize = ArrayUtil.getByte(config, "iconSize");
            int listX = panelX + 10;
            int listY = innerY + innerHeight + 10;
            int listW = panelWidth - 20;
            // Fills the panel height left below the inner bar, keeping a 10 pixel gap above and
            // below the list.
            int listH = panelHeight - (innerY - panelY + innerHeight + 10) - 10;
            shopList = new Menu((byte) 2, listX, listY, listW, listH, 8, iconSize, 3);
            if (shopList != null) {
                shopList.clear();
                for (int i = 0; i < itemKeys.length; i++) {
                    if (itemKeys[i] != this.shopId || itemTypes[i] != findRule(this.kind, this.shopId)) {
                        continue;
                    }
                    for (int j = 0; itemListIds[i] != null && j < itemListIds[i].length; j++) {
                        // Ids missing from rewardIds are logged and skipped, so the menu holds
                        // only known items.
                        int itemIdx = GameData.indexOfShort(GameData.rewardIds, itemListIds[i][j]);
                        if (itemIdx >= 0) {
                            shopList.addEntry(0, itemListIds[i][j], 1, GameData.nicknameLabels[itemIdx], GameData.animKeys[itemIdx], null);
                            continue;
                        }
                        System.out.println("不存在的道具编号:" + itemListIds[i][j]);
                    }
                    // Runs only when a matching item row was found, appending the team's upgrade
                    // materials after the listed items.
                    addOwnedToShop();
                    break;
                }
            }
        }
        infoPanel = new TitledPanel(infoX, infoY, infoW, infoH);
        // Called last because it writes into infoPanel and reads the first selection, both of
        // which must already exist.
        refreshStatus();
    }

    public final void paintContent(Graphics g) {
        drawFrame(g);
        drawTitleBar(g, 6);

        drawBox(g, panelX, panelY, panelWidth, panelHeight);
        g.setColor(7698294);
        g.fillRect(innerX, innerY, innerWidth, innerHeight);
        drawMoney(g, SaveData.money, innerX + 10, innerY + innerHeight, 36);
        DrawUtil.drawStringAligned(g, statusText, innerX + innerWidth - 5, innerY + innerHeight, statusColor, 0, 40);

        if (kind == 1) {
            weaponBg.paintAt(g, weaCenterX, weaCenterY);
            // The type image is a vertical strip of 11 equal frames, and the weapon's rank selects
            // the frame.
            ArrayUtil.drawImageFrame(g, weaponTypeImage, weaponTypeImage.getWidth(),
                    weaponTypeImage.getHeight() / 11, items[selectedIndex].rank,
                    weaCenterX, weaCenterY, 3);
            busAnim.paintAt(g, weaCenterX, weaCenterY);
            // The price is drawn only for weapons the team does not yet own.
            if (!Weapon.containsCode(SaveData.teamEquips, items[selectedIndex].code)) {
                DrawUtil.drawNumberLeft(g, (byte) 1, items[selectedIndex].price, weaCenterX + 10, weaCenterY - 24, 20);
            }
            // Advances the background animation on every second frame, halving its speed.
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                weaponBg.advance(true);
            }
            drawStatBars(g, items[selectedIndex], (Weapon) null, proX, proY, proLength);

            // A side arrow appears only when there is another weapon in that direction;
            // blinkToggle nudges it outward and back.
            if (selectedIndex > 0) {
                ArrayUtil.drawImageFrame(g, weaponArrowImage, weaponArrowImage.getWidth() / 2,
                        weaponArrowImage.getHeight(), 0,
                        panelX + 5 + GameCanvas.instance.blinkToggle, panelY + panelHeight / 2, 10);
            }
            if (selectedIndex < items.length - 1) {
                ArrayUtil.drawImageFrame(g, weaponArrowImage, weaponArrowImage.getWidth() / 2,
                        weaponArrowImage.getHeight(), 1,
                        panelX + panelWidth - 5 - GameCanvas.instance.blinkToggle, panelY + panelHeight / 2, 6);
            }

            // The material bar is hidden for a knife (type 1), which has no bullets.
            if (items[selectedIndex].type != 1) {
                // Three nested fills, each one pixel smaller, frame the material slots.
                g.setColor(6514020);
                g.fillRect(barX - 2, barY - 2, barWidth + 4, barHeight + 4);
                g.setColor(4671816);
                g.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
                g.setColor(724490);
                g.fillRect(barX, barY, barWidth, barHeight);

                short[] materials = Weapon.getBonuses(items[selectedIndex]);
                short[] owned = Weapon.getComputedBonuses(items[selectedIndex]);
                // Each required material gets a slot at offset (iconSize + 4) * i; materials not
                // among the computed bonuses get an animation drawn over their icon.
                for (int i = 0; i < materials.length; i++) {
                    int itemIdx = GameData.indexOfShort(GameData.rewardIds, materials[i]);
                    drawIcon(g, GameData.animKeys[itemIdx], barX + 2 + (iconSize + 4) * i, barY + 2, 20, true);
                    if (!ArrayUtil.contains(owned, materials[i])) {
                        bullockAnims[i].paintAt(g, barX + iconSize / 2 + 2 + (iconSize + 4) * i, barY + iconSize / 2 + 2);
                    }
                }
            }
        } else if (kind == 3) {
            shopList.paint(g);
        }

        infoPanel.paint(g);
        drawBottomBar(g, (byte) 2);

        // The dialog text is drawn only once the frame reports itself open, so nothing appears
        // while it is still opening.
        if (buying) {
            buyDialog.paint(g);
            if (buyDialog.isOpen()) {
                g.setColor(16777215);
                g.drawString("购买", dialogX + dialogWidth / 2, dialogY, 17);
                g.drawLine(dialogX + 5, dialogY + ArrayUtil.lineHeight, dialogX + dialogWidth - 5, dialogY + ArrayUtil.lineHeight);

                int textY = dialogY + ArrayUtil.lineHeight + 3;
                int textX = dialogX + 10;
                g.drawString("购买", textX, textY, 20);
                g.drawString("单价", textX, textY + ArrayUtil.lineHeight, 20);
                g.drawString("数量", textX, textY + (ArrayUtil.lineHeight << 1), 20);
                g.drawString("总价", textX, textY + (ArrayUtil.lineHeight * 3), 20);
                // Values are aligned four character columns right of the labels.
                int valueX = textX + (ArrayUtil.columnWidth << 2);
                g.setColor(2424320);
                String name = null;
                if (kind == 1) {
                    name = items[selectedIndex].name;
                } else if (kind == 3) {
                    name = shopList.getSelectedText();
                }
                g.drawString(name, valueX, textY, 20);
                g.setColor(16776960);
                g.drawString("" + getPrice(), valueX, textY + ArrayUtil.lineHeight, 20);
                g.drawString("" + buyCount, valueX, textY + (ArrayUtil.lineHeight << 1), 20);
                // Total is the quantity times the unit price from getPrice, so the item surcharge
                // is included.
                g.drawString("" + buyCount * getPrice(), valueX, textY + (ArrayUtil.lineHeight * 3), 20);
                DrawUtil.drawTextPair(g, "确认", "返回", dialogX + 5, dialogY + (dialogHeight - 1), dialogX + dialogWidth - 5, dialogY + (dialogHeight - 1));

                // Quantity arrows are drawn only for the item shop, matching handleKey, which
                // changes the count only there.
                if (kind == 3) {
                    ArrayUtil.drawImageFrame(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, valueX - 2 - GameCanvas.instance.blinkToggle, textY + (ArrayUtil.lineHeight << 1) + ArrayUtil.lineHeight / 2, 10);
                    ArrayUtil.drawImageFrame(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 1, valueX + ArrayUtil.font.stringWidth("" + buyCount) + 2 + GameCanvas.instance.blinkToggle, textY + (ArrayUtil.lineHeight << 1) + ArrayUtil.lineHeight / 2, 6);
                    if (lastKeyTime != 0L) {
                        int key = -1;
                        if (GameCanvas.isKeyHeld(2)) {
                            key = 2;
                        } else if (GameCanvas.isKeyHeld(5)) {
                            key = 5;
                        } else if (GameCanvas.isKeyHeld(1)) {
                            key = 1;
                        } else if (GameCanvas.isKeyHeld(6)) {
                            key = 6;
                        }
                        if (key != -1) {
                            // After a key has been held 300 ms the count changes once per painted
                            // frame, because lastKeyTime is not refreshed while repeating.
                            if (System.currentTimeMillis() - lastKeyTime >= 300L) {
                                adjustBuyCount();
                            }
                        } else {
                            lastKeyTime = 0L;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks keys 2, 5, 1 and 6 in that order, so only the first held one applies: minus 1, plus
     * 1, plus 10, minus 10.
     */
    private void adjustBuyCount() {
        if (GameCanvas.isKeyHeld(2)) {
            buyCount--;
        } else if (GameCanvas.isKeyHeld(5)) {
            buyCount++;
        } else if (GameCanvas.isKeyHeld(1)) {
            buyCount += 10;
        } else if (GameCanvas.isKeyHeld(6)) {
            buyCount -= 10;
        }
        // Clamps to at least 1 and at most what the money covers; e.g. money 95, price 20, count 3
        // plus 10 gives 13, clamped to 4.
        if (buyCount <= 0) {
            buyCount = 1;
        } else if (buyCount > SaveData.money / getPrice()) {
            buyCount = SaveData.money / getPrice();
        }
    }

    public final void handleKey(int keyCode) {
        StringBuffer note;
        // Keys that arrive before the dialog is open are swallowed, as are keys other than
        // confirm, cancel and the quantity keys.
        if (buying) {
            if (buyDialog.isOpen()) {
                if (keyCode == KeyMap.softLeftCode || keyCode == 8 || keyCode == KeyMap.softRightCode) {
                    if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
                        // Confirm (soft left or 8) charges unit price times quantity, adds the
                        // goods and shows what was obtained; soft right skips this and only
                        // closes.
                        SaveData.money -= getPrice() * buyCount;
                        note = new StringBuffer("获得 ");
                        if (kind == 1) {
                            Weapon.addToInventory(items[selectedIndex]);
                            note.append(items[selectedIndex].name);
                            refreshStatus();
                        } else if (kind == 3) {
                            ItemUsage.addItem(shopList.getSelectedValue(), buyCount);
                            note.append(shopList.getSelectedText());
                            note.append("x" + buyCount);
                            refreshStatus();
                        }
                        PopupDialog.showInfo(note.toString());
                    }
                    // Both confirm and cancel reset the count and leave buying mode.
                    buyCount = 0;
                    buyDialog.close();
                    buying = false;
                    return;
                }
                if ((keyCode == 2 || keyCode == 5 || keyCode == 1 || keyCode == 6) && kind == 3) {
                    adjustBuyCount();
                    // Arms the hold-to-repeat timer that paintContent checks.
                    lastKeyTime = System.currentTimeMillis();
                }
            }
            return;
        }

        // Confirm outside the dialog only opens it, after the stock and money checks below.
        if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
            if (kind == 1) {
                // A weapon the team already holds cannot be bought again.
                if (Weapon.containsCode(SaveData.teamEquips, items[selectedIndex].code)) {
                    PopupDialog.showTimed("没有库存了！");
                    return;
                }
                // Weapon 10 is gated. The team must already hold weaponIds.length - 1 weapons, all
                // at three stars or more.
                if (items[selectedIndex].code == 10) {
                    if (SaveData.teamEquips == null || SaveData.teamEquips.length < GameData.weaponIds.length - 1) {
                        // Needs weaponIds.length - 1 weapons; e.g. a table of 8 with 4 held
                        // reports 3 missing.
                        int remaining = GameData.weaponIds.length - 1;
                        int current = SaveData.teamEquips != null ? SaveData.teamEquips.length : 0;
                        PopupDialog.showTimed("请先集齐所有其他枪械！(缺少" + (byte)(remaining - current) + "把)");
                        return;
                    }
                    for (int i = 0; i < SaveData.teamEquips.length; i++) {
                        if (SaveData.teamEquips[i].upgradeLevel < 3) {
                            PopupDialog.showTimed("请将所有武器强化到三星！");
                            return;
                        }
                    }
                }
            }

            // The dialog opens only if at least one unit is affordable, which keeps the upper
            // clamp in adjustBuyCount at 1 or more.
            if (SaveData.money >= getPrice()) {
                buyCount = 1;
                buyDialog = new BubbleFrame(3, dialogX, dialogY, dialogWidth, dialogHeight, 3);
                buying = true;
            } else {
                PopupDialog.showTimed("金钱不足");
            }
            return;
        }

        // The weapon shop steps only with keys 2 and 5, while the item menu receives all four
        // keys; either way the status is refreshed.
        if (keyCode == 2 || keyCode == 5 || keyCode == 1 || keyCode == 6) {
            if (kind == 1) {
                if (keyCode == 2 || keyCode == 5) {
                    selectedIndex = DrawUtil.stepIndex(selectedIndex, 0, items.length - 1, keyCode, false);
                }
            } else if (kind == 3) {
                shopList.navigate(keyCode, false);
            }
            refreshStatus();
            return;
        }

        if (keyCode == KeyMap.softRightCode) {
            fireCallback();
        }
    }

    /**
     * Weapons use their own price; items look up their base price by id, and the shop matching
     * pendingFlag adds 10%, rounded down but at least 1.
     */
    private int getPrice() {
        int price = 0;
        if (kind == 1) {
            price = items[selectedIndex].price;
        } else if (kind == 3) {
            short id = GameData.indexOfShort(GameData.rewardIds, shopList.getSelectedValue());
            price = GameData.speedTable[id];
            if (shopId == GameData.pendingFlag) {
                // E.g. price 25 gives 2 and a total of 27; price 5 gives 0, raised to 1, for a
                // total of 6.
                int surcharge = (price * 10) / 100;
                if (surcharge <= 0) {
                    surcharge = 1;
                }
                price += surcharge;
            }
        }
        return price;
    }

    /**
     * Only for the shop matching pendingFlag: gathers each distinct positive upgrade-material id
     * across the team's weapons and appends it as a menu entry.
     */
    private void addOwnedToShop() {
        if (shopId == GameData.pendingFlag) {
            short[] owned = null;
            // A null team or a null bonus array adds nothing; ids already collected are skipped.
            for (int i = 0; SaveData.teamEquips != null && i < SaveData.teamEquips.length; i++) {
                short[] upgrades = Weapon.getComputedBonuses(SaveData.teamEquips[i]);
                for (int j = 0; upgrades != null && j < upgrades.length; j++) {
                    if (upgrades[j] > 0 && !ArrayUtil.contains(owned, upgrades[j])) {
                        owned = ArrayUtil.append(owned, upgrades[j]);
                    }
                }
            }
            for (int i = 0; owned != null && i < owned.length; i++) {
                int itemIdx = GameData.indexOfShort(GameData.rewardIds, owned[i]);
                if (itemIdx >= 0) {
                    shopList.addEntry(0, owned[i], 1, GameData.nicknameLabels[itemIdx], GameData.animKeys[itemIdx], null);
                } else {
                    System.out.println("加入到随身商店的物品 编号错误：" + owned[i]);
                }
            }
        }
    }

    /**
     * Fills the info panel with the selected entry's name and description, then sets the status
     * label and its colour.
     */
    private void refreshStatus() {
        String name = null;
        String tip = null;
        if (kind == 1) {
            name = items[selectedIndex].name;
            tip = items[selectedIndex].description;
        } else if (kind == 3) {
            short id = GameData.indexOfShort(GameData.rewardIds, shopList.getSelectedValue());
            name = GameData.nicknameLabels[id];
            tip = GameData.promptTexts[id];
        }
        infoPanel.setText(name);
        infoPanel.clear();
        infoPanel.setCommandText(tip, "|");

        if (kind == 1) {
            if (Weapon.containsCode(SaveData.teamEquips, items[selectedIndex].code)) {
                statusText = "已拥有";
                statusColor = 65280;
            } else {
                statusText = "未拥有";
                statusColor = 16711680;
            }
            // Frame 1 for an owned weapon, frame 0 otherwise, matching the status label.
            busAnim.setFrame(Weapon.containsCode(SaveData.teamEquips, items[selectedIndex].code) ? 1 : 0);
        } else if (kind == 3) {
            // The item label reports the bag count, with a distinct colour when there is none.
            short count = ItemUsage.getItemCount(shopList.getSelectedValue());
            if (count > 0) {
                statusText = "背包里有" + count + "个";
                statusColor = 16777215;
            } else {
                statusText = "背包里没有";
                statusColor = 16711680;
            }
        }
    }

    /**
     * 载入商店表。
     */
    public static void loadShopData() {
        // Reads the weapon and item sections of the shop file; each tab-separated row gives a shop
        // id, a type and a comma-separated id list.
        String text = ArrayUtil.readText("/data/shop.txt");
        String[][] weaponRows = ArrayUtil.parseTable(text, "weapon:", "weaponEnd", null, "\t");
        String[][] itemRows = ArrayUtil.parseTable(text, "item:", "itemEnd", null, "\t");

        // Appends to the static arrays and registers a rule for each row's kind and shop id.
        for (int i = 0; weaponRows != null && i < weaponRows.length; i++) {
            weaponKeys = ArrayUtil.append(weaponKeys, ArrayUtil.parseByte(weaponRows[i][0]));
            weaponTypes = ArrayUtil.append(weaponTypes, ArrayUtil.parseByte(weaponRows[i][1]));
            weaponItemIds = ArrayUtil.append(weaponItemIds, ArrayUtil.splitShorts(weaponRows[i][2], ","));
            addRule(new byte[]{1, weaponKeys[i], weaponTypes[i]});
        }
        for (int i = 0; itemRows != null && i < itemRows.length; i++) {
            itemKeys = ArrayUtil.append(itemKeys, ArrayUtil.parseByte(itemRows[i][0]));
            itemTypes = ArrayUtil.append(itemTypes, ArrayUtil.parseByte(itemRows[i][1]));
            itemListIds = ArrayUtil.append(itemListIds, ArrayUtil.splitShorts(itemRows[i][2], ","));
            addRule(new byte[]{3, itemKeys[i], itemTypes[i]});
        }
    }

    /**
     * Adds an entry only for a (kind, shopId) pair not yet present, so a shop's first row decides
     * whether it gets one.
     */
    private static void addRule(byte[] shopKey) {
        boolean missing = true;
        for (int i = 0; ruleTable != null && i < ruleTable.length; i++) {
            if (shopKey[0] == ruleTable[i][0] && shopKey[1] == ruleTable[i][1]) {
                missing = false;
                break;
            }
        }
        if (missing) {
            // New entries always start at value 0; e.g. rows (5, type 0) and (5, type 1) give rule
            // (1,5,0), so shop 5 shows its type-0 row until setRule changes it.
            shopKey[2] = 0;
            ruleTable = ArrayUtil.append(ruleTable, shopKey);
        }
    }

    /**
     * Changes the value of an existing entry only; an unknown pair is ignored.
     */
    public static void setRule(byte kind, byte shopId, byte value) {
        for (int i = 0; i < ruleTable.length; i++) {
            if (kind == ruleTable[i][0] && shopId == ruleTable[i][1]) {
                ruleTable[i][2] = value;
                return;
            }
        }
    }

    /**
     * An unknown pair yields 0, the same as a fresh entry.
     */
    private static byte findRule(byte kind, byte shopId) {
        for (int i = 0; i < ruleTable.length; i++) {
            if (kind == ruleTable[i][0] && shopId == ruleTable[i][1]) {
                return ruleTable[i][2];
            }
        }
        return 0;
    }

    public static void saveRules(DataOutputStream out) throws IOException {
        // The entry count is written as a single byte, followed by three bytes per entry.
        SaveData.writeByteField(out, (byte) (ruleTable != null ? ruleTable.length : 0), "shop");
        for (int i = 0; ruleTable != null && i < ruleTable.length; i++) {
            SaveData.writeByteField(out, ruleTable[i][0], "shop");
            SaveData.writeByteField(out, ruleTable[i][1], "shop");
            SaveData.writeByteField(out, ruleTable[i][2], "shop");
        }
    }

    public static void loadRules(DataInputStream in) throws IOException {
        int count = SaveData.readByteField(in, "shop");
        // Replaces the whole table with the saved entries, dropping any built by loadShopData.
        ruleTable = new byte[count][3];
        for (int i = 0; i < count; i++) {
            byte kind = SaveData.readByteField(in, "shop");
            byte shopId = SaveData.readByteField(in, "shop");
            byte value = SaveData.readByteField(in, "shop");
            ruleTable[i] = new byte[]{kind, shopId, value};
        }
    }

    /**
     * Keeps every entry but sets its value back to 0.
     */
    public static void resetRules() {
        for (int i = 0; ruleTable != null && i < ruleTable.length; i++) {
            ruleTable[i][2] = 0;
        }
    }
}
