/*
 * Screen for upgrading the team's weapons one at a time, up to upgrade level 3. The constructor
 * reads layout values from the "rem" UI position entry and loads the art. paintContent draws the
 * selected weapon, stat bars against a preview of its next level, and its bonus icons with lock
 * states. handleKey checks the next level's requirements and opens a confirmation, and onConfirm
 * spends the costs and upgrades. Every key press and upgrade calls refresh, which rebuilds the
 * cost text, animation frames and the pendingBuild preview, so all drawn state follows
 * selectedIndex.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RemodelScreen extends UiPanel
{
    private SpriteAnimation bgAnim;
    private SpriteAnimation levelAnim;
    private SpriteAnimation[] bullockAnims;
    private Image typeIcon;
    private Image arrowImage;
    private Image selectedMarkImage;
    private TitledPanel noteBox;
    private TextButton remButton;
    private Weapon pendingBuild;
    private int selectedIndex;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int centerX;
    private int centerY;
    private int proX;
    private int proY;
    private byte iconSize;
    private int iconLeft;
    private int iconTop;
    private int iconBlockW;
    private int iconBlockH;
    private int proLength;
    public static RemodelScreen instance;

    public RemodelScreen()
    {
        RemodelScreen.instance = this;
        String lib = GameData.getUiPosition("rem");
        this.bgAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, "/sys/ui_weabg.av", 2, true);
        this.bgAnim.setFrame(2);
        this.levelAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, "/sys/ui_wealv.av", 2, true);
        this.bullockAnims = new SpriteAnimation[3];
        for (int i = 0; i < this.bullockAnims.length; ++i)
            this.bullockAnims[i] = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, "/sys/ui_bullock.av", 2, true);
        this.typeIcon = DrawUtil.loadImageIfMissing((Image)null, "/sys/ui_wea_type_1.png", 2, true);
        this.arrowImage = DrawUtil.loadImageIfMissing((Image)null, "/sys/ui_arrow_w.png", 2, true);
        this.selectedMarkImage = DrawUtil.loadImageIfMissing((Image)null, "/sys/ui_e.png", 2, true);
        this.panelX = getInnerX() + 2;
        this.panelY = getContentY() + 3;
        this.panelW = ArrayUtil.getInt(lib, "weaBgW");
        this.panelH = ArrayUtil.getInt(lib, "weaBgH");
        this.centerX = ArrayUtil.getInt(lib, "weaCenterX");
        this.centerY = ArrayUtil.getInt(lib, "weaCenterY");
        this.proX = ArrayUtil.getInt(lib, "weaProX");
        this.proY = ArrayUtil.getInt(lib, "weaProY");
        this.iconSize = ArrayUtil.getByte(lib, "bulIconSize");
        // The bonus block holds three slots, each iconSize plus 4 pixels wide. For example,
        // iconSize 20 gives a 72 by 24 block starting 36 pixels left of centerX.
        this.iconBlockW = (this.iconSize + 4) * 3;
        this.iconBlockH = this.iconSize + 4;
        this.iconLeft = this.centerX - this.iconBlockW / 2;
        // The block sits 5 pixels below the bottom of the background animation's bounds, measured
        // from centerY.
        this.iconTop = this.centerY + this.bgAnim.getBounds()[1] + this.bgAnim.getBounds()[3] + 5;
        this.proLength = ArrayUtil.getInt(lib, "proLength");
        int nx = ArrayUtil.getInt(lib, "noteX");
        int ny = ArrayUtil.getInt(lib, "noteY");
        int nw = ArrayUtil.getInt(lib, "noteW");
        int nh = ArrayUtil.getInt(lib, "noteH");
        this.noteBox = new TitledPanel(nx, ny, nw, nh);
        // refresh runs before remButton exists; it does not touch the button, so this order works.
        this.refresh();
        if (ArrayUtil.readBoolean(lib, "drawRemButton"))
        {
            int bw = ArrayUtil.getInt(lib, "remButtonW");
            int bh = ArrayUtil.getInt(lib, "remButtonH");
            int bx = this.panelX + (this.panelW - bw) / 2;
            // The button is centred horizontally in the panel and vertically in the space between
            // the bottom of the icon block and the bottom of the panel.
            int by = this.iconTop + this.iconBlockH + (this.panelY + this.panelH - this.iconTop - this.iconBlockH - bh) / 2;
            this.remButton = new TextButton("\u6539\u9020", bx, by, bw, bh);
        }
    }

    public final void paintContent(Graphics g)
    {
        this.drawFrame(g);
        this.drawTitleBar(g, 7);
        this.drawBox(g, this.panelX, this.panelY, this.panelW, this.panelH);
        this.bgAnim.paintAt(g, this.centerX, this.centerY);
        this.levelAnim.paintAt(g, this.centerX, this.centerY);
        // The type sheet is one column of eleven frames, so rank must lie in 0..10.
        ArrayUtil.drawImageFrame(g, this.typeIcon, this.typeIcon.getWidth(), this.typeIcon.getHeight() / 11, SaveData.teamEquips[this.selectedIndex].rank, this.centerX, this.centerY, 3);
        // The background animates every second frame, and the lock animations below every third.
        if (GameCanvas.instance.frameCounter % 2 == 0)
            this.bgAnim.advance(true);
        // pendingBuild is null once the weapon is at level 3, so the bars then have no next-level
        // values to compare.
        this.drawStatBars(g, SaveData.teamEquips[this.selectedIndex], this.pendingBuild, this.proX, this.proY, this.proLength);
        // The arrows only appear when there is an entry to step to on that side, and they shift by
        // blinkToggle to pulse.
        if (this.selectedIndex > 0)
            ArrayUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, this.panelX + 5 + GameCanvas.instance.blinkToggle, this.panelY + this.panelH / 2, 10);
        if (this.selectedIndex < SaveData.teamEquips.length - 1)
            ArrayUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 1, this.panelX + this.panelW - 5 - GameCanvas.instance.blinkToggle, this.panelY + this.panelH / 2, 6);
        // Bonus icons are drawn only for weapons whose type is not 1. The cast to Firearm below
        // requires every such weapon to be a Firearm.
        if (SaveData.teamEquips[this.selectedIndex].type != 1)
        {
            // Three nested fills give the block a two-pixel border.
            g.setColor(6514020);
            g.fillRect(this.iconLeft - 2, this.iconTop - 2, this.iconBlockW + 4, this.iconBlockH + 4);
            g.setColor(4671816);
            g.fillRect(this.iconLeft - 1, this.iconTop - 1, this.iconBlockW + 2, this.iconBlockH + 2);
            g.setColor(724490);
            g.fillRect(this.iconLeft, this.iconTop, this.iconBlockW, this.iconBlockH);
            short[] items = Weapon.getBonuses(SaveData.teamEquips[this.selectedIndex]);
            short[] done = Weapon.getComputedBonuses(SaveData.teamEquips[this.selectedIndex]);
            // The loop index picks both the slot position and bullockAnims[i], so a weapon may
            // list at most three bonuses.
            for (int i = 0; i < items.length; ++i)
            {
                short imgId = GameData.indexOfShort(GameData.rewardIds, items[i]);
                this.drawIcon(g, GameData.animKeys[imgId], this.iconLeft + 2 + (this.iconSize + 4) * i, this.iconTop + 2, 20, true);
                // A bonus missing from the computed list is locked. Its lock uses frame 1 when the
                // next-level preview would unlock it, and frame 0 otherwise.
                if (!ArrayUtil.contains(done, items[i]))
                {
                    // locked bullet: the lock shows a different state if the next upgrade unlocks it
                    if (ArrayUtil.contains(Weapon.getComputedBonuses(this.pendingBuild), items[i]))
                        this.bullockAnims[i].setFrame(1);
                    else
                        this.bullockAnims[i].setFrame(0);
                    this.bullockAnims[i].paintAt(g, this.iconLeft + this.iconSize / 2 + 2 + (this.iconSize + 4) * i, this.iconTop + this.iconSize / 2 + 2);
                    if (GameCanvas.instance.frameCounter % 3 == 0)
                        this.bullockAnims[i].advance(true);
                }
                // The mark goes on the bonus matching the firearm's current slot id, 20 pixels
                // into that slot.
                if (items[i] == ((Firearm)SaveData.teamEquips[this.selectedIndex]).getSlotId())
                    g.drawImage(this.selectedMarkImage, this.iconLeft + 2 + (this.iconSize + 4) * i + 20, this.iconTop + 2, 24);
            }
        }
        if (this.remButton != null)
            this.remButton.paint(g, SaveData.teamEquips[this.selectedIndex].upgradeLevel < 3);
        this.noteBox.paint(g);
        this.drawBottomBar(g, (byte)1);
    }

    public final void handleKey(int key)
    {
        // The upgrade is requested by the left soft key or key 8.
        if (key == KeyMap.softLeftCode || key == 8)
        {
            if (SaveData.teamEquips[this.selectedIndex].upgradeLevel < 3)
            {
                Weapon w = SaveData.teamEquips[this.selectedIndex];
                String msg = null;
                short bulIndex = GameData.indexOfShort(GameData.weaponIds, w.code);
                // chapterNames at the weapon's index holds one "|#|"-separated requirement entry
                // per level. The current upgradeLevel (0 to 2) picks the cost of the next upgrade.
                String[] levels = ArrayUtil.split(GameData.chapterNames[bulIndex], "|#|");
                // each row: {type, value[, count]}; 1 money, 2 material, 3 base population, 4 tech support
                short[][] req = ArrayUtil.parseShortTable(levels[w.upgradeLevel], "|", ",");
                // Checks stop at the first requirement not met, so only one shortfall message is
                // shown. Unknown requirement types are ignored. A null table means no
                // requirements.
                for (int i = 0; req != null && i < req.length; ++i)
                {
                    if (req[i][0] == 1)
                    {
                        if (SaveData.money < req[i][1])
                        {
                            msg = "\u91d1\u94b1\u4e0d\u8db3";
                            break;
                        }
                        continue;
                    }
                    if (req[i][0] == 2)
                    {
                        // For materials, column 1 is the item id and column 2 the count needed.
                        if (ItemUsage.getItemCount(req[i][1]) < req[i][2])
                        {
                            msg = "\u6750\u6599\u4e0d\u8db3";
                            break;
                        }
                        continue;
                    }
                    if (req[i][0] == 3)
                    {
                        if (SaveData.alreadyRescueCount < req[i][1])
                        {
                            msg = "\u57fa\u5730\u4eba\u6570\u4e0d\u8db3";
                            break;
                        }
                        continue;
                    }
                    // A type 4 requirement needs no value; it fails only while openRemSkill is
                    // false.
                    if (req[i][0] == 4 && !SaveData.openRemSkill)
                    {
                        msg = "\u7f3a\u4e4f\u6280\u672f\u652f\u6301";
                        break;
                    }
                }
                // Dialog id 7 is the confirmation for this upgrade.
                if (msg == null)
                    PopupDialog.showConfirm("\u786e\u5b9a\u6539\u9020\u5417\uff1f", (byte)7);
                else
                    PopupDialog.showTimed(msg);
            }
            else
            {
                PopupDialog.showTimed("\u5df2\u6539\u9020\u5b8c\u5168");
            }
        }
        else if (key == 2 || key == 5)
        {
            // Keys 2 and 5 step the selection, clamped to the team's equipment range without
            // wrapping.
            this.selectedIndex = DrawUtil.stepIndex(this.selectedIndex, 0, SaveData.teamEquips.length - 1, key, false);
        }
        else if (key == KeyMap.softRightCode)
        {
            this.fireCallback();
            // refresh still runs below after the screen has closed.
            RemodelScreen.instance = null;
        }
        this.refresh();
    }

    public final void onConfirm()
    {
        // The costs are charged without checking them again, so this relies on the check in
        // handleKey having just passed.
        Weapon w = SaveData.teamEquips[this.selectedIndex];
        short bulIndex = GameData.indexOfShort(GameData.weaponIds, w.code);
        String[] levels = ArrayUtil.split(GameData.chapterNames[bulIndex], "|#|");
        short[][] req = ArrayUtil.parseShortTable(levels[w.upgradeLevel], "|", ",");
        // Only money and materials are spent. Base population and tech support are requirements
        // that are checked but not consumed.
        for (int i = 0; req != null && i < req.length; ++i)
        {
            if (req[i][0] == 1)
                SaveData.money -= req[i][1];
            else if (req[i][0] == 2)
                ItemUsage.removeItem(req[i][1], req[i][2]);
        }
        SaveData.teamEquips[this.selectedIndex].upgrade();
        PopupDialog.showTip("\u6539\u9020\u6210\u529f", 500);
        this.refresh();
    }

    private void refresh()
    {
        Weapon w = SaveData.teamEquips[this.selectedIndex];
        // The note box is emptied, cleared and then given the weapon's description, so no text
        // from the previously selected weapon remains.
        this.noteBox.setText("");
        this.noteBox.clear();
        this.noteBox.setText(w.description);
        TitledPanel tb = this.noteBox;
        w = SaveData.teamEquips[this.selectedIndex];
        StringBuffer sb = new StringBuffer();
        if (w.upgradeLevel < 3)
        {
            // Each "|"-separated line shows need / have inside a colour tag. One colour marks a
            // requirement that is met and another a shortfall. For example, a cost of 500 with 320
            // in hand appends "500 / 320>" after the shortfall colour.
            sb.append("\u6539\u9020\u6d88\u8017\uff1a|");
            short bulIndex = GameData.indexOfShort(GameData.weaponIds, w.code);
            String[] levels = ArrayUtil.split(GameData.chapterNames[bulIndex], "|#|");
            short[][] req = ArrayUtil.parseShortTable(levels[w.upgradeLevel], "|", ",");
            for (int i = 0; req != null && i < req.length; ++i)
            {
                if (req[i][0] == 1)
                {
                    sb.append("\u91d1\u94b1\uff1a");
                    if (SaveData.money >= req[i][1])
                        sb.append("<0xb2a88c");
                    else
                        sb.append("<0xF23131");
                    sb.append(req[i][1] + " / " + SaveData.money + ">|");
                }
                else if (req[i][0] == 2)
                {
                    short id = GameData.indexOfShort(GameData.rewardIds, req[i][1]);
                    sb.append("\u6750\u6599\uff1a" + GameData.nicknameLabels[id] + " ");
                    if (ItemUsage.getItemCount(req[i][1]) >= req[i][2])
                        sb.append("<0xb2a88c");
                    else
                        sb.append("<0xF23131");
                    sb.append(req[i][2] + " / " + ItemUsage.getItemCount(req[i][1]) + ">|");
                }
                else if (req[i][0] == 3)
                {
                    sb.append("\u57fa\u5730\u4eba\u6570\uff1a");
                    if (SaveData.alreadyRescueCount >= req[i][1])
                        sb.append("<0xb2a88c");
                    else
                        sb.append("<0xF23131");
                    sb.append(req[i][1] + " / " + SaveData.alreadyRescueCount + ">|");
                }
                else if (req[i][0] == 4)
                {
                    // Tech support gets a line only when it is missing.
                    if (!SaveData.openRemSkill)
                        sb.append("<0xF23131\u7f3a\u4e4f\u6280\u672f\u652f\u6301>|");
                }
            }
        }
        else
        {
            sb.append("\u5df2\u6539\u9020\u5b8c\u5168\u3002");
        }
        tb.setCommandText(sb.toString(), "|");
        // The background frame follows the weapon's state, and the level frame follows its
        // upgradeLevel.
        this.bgAnim.setFrame(SaveData.teamEquips[this.selectedIndex].state);
        this.levelAnim.setFrame(SaveData.teamEquips[this.selectedIndex].upgradeLevel);
        this.buildPreview();
        // Lock animations restart at frame 0 on every refresh.
        for (int i = 0; i < this.bullockAnims.length; ++i)
            this.bullockAnims[i].setFrame(0);
    }

    // builds a copy of the selected weapon at its next upgrade level
    private void buildPreview()
    {
        this.pendingBuild = null;
        if (SaveData.teamEquips[this.selectedIndex].upgradeLevel < 3)
        {
            this.pendingBuild = Weapon.create(SaveData.teamEquips[this.selectedIndex].code);
            for (int i = 0; i < SaveData.teamEquips[this.selectedIndex].upgradeLevel; ++i)
                this.pendingBuild.upgrade();
            this.pendingBuild.upgrade();
        }
    }
}
