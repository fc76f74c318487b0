/*
 * Shows the team's equipment one item at a time with its turret background, level, type icon, stat
 * bars and note panel, plus an ammo strip for items whose type is not 1. State 0 browses items and
 * toggles whether the selected one is equipped; state 1 chooses among the ammo the item owns.
 * paint and handleKey share selectedIndex, bulletIndex and state, and refresh must follow each
 * change so the note panel and animation frames match them; the constructor and every handleKey
 * call end with it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 装备界面（武器展示界面），显示属性
 */
public final class WeaponScreen extends UiPanel {
  /**
   * 0 browses equipment and 1 selects ammo; only handleKey changes it.
   */
  private byte state;
  // 炮台
  private SpriteAnimation weaBgAnim;
  private SpriteAnimation weaponLevelAnim;
  /**
   * One lock animation per ammo slot, so the strip assumes at most three entries from
   * Weapon.getBonuses.
   */
  private SpriteAnimation[] bulletIcons;
  private Image typeImage;
  // 选择图标
  private Image arrowImage;
  private Image equippedImage;

  // 滚动文本框
  private TitledPanel notePanel;
  // 武器序号
  private int selectedIndex;
  // 弹药序号
  private int bulletIndex;
  // 炮台显示开始位置
  private int centerBaseX, centerBaseY;
  // 炮台整体框宽度
  private int bgWidth, bgHeight;
  // 炮台中心
  private int centerX, centerY;

  // 属性条坐标
  private int proX, proY;
  // 弹药图标大小
  private byte bulletIconSize;
  // 弹药框x坐标，y坐标，宽度，高度
  private int listX, listY, listW, listH;
  // 属性条长度
  private int proLength;

  public WeaponScreen() {
    // 装备界面
    String section = GameData.getUiPosition("equip");
    this.weaBgAnim = DrawUtil.loadAnimationIfMissing(weaBgAnim, "/sys/ui_weabg.av", 2, true);
    this.weaponLevelAnim = DrawUtil.loadAnimationIfMissing(weaponLevelAnim, "/sys/ui_wealv.av", 2, true);
    this.bulletIcons = new SpriteAnimation[3];
    for (int i = 0; i < bulletIcons.length; i++) {
      bulletIcons[i] = DrawUtil.loadAnimationIfMissing(bulletIcons[i], "/sys/ui_bullock.av", 2, true);
    }
    this.typeImage = DrawUtil.loadImageIfMissing(typeImage, "/sys/ui_wea_type_1.png", 2, true);

    this.arrowImage = DrawUtil.loadImageIfMissing(arrowImage, "/sys/ui_arrow_w.png", 2, true);
    this.equippedImage = DrawUtil.loadImageIfMissing(equippedImage, "/sys/ui_e.png", 2, true);

    // 如果有装备，默认选中这件
    if (SaveData.hero.getNextTarget() != null) {
      // Matched by uid; if no entry matches, the selection stays at index 0.
      for (int i = 0; i < SaveData.teamEquips.length; i++) {
        if (SaveData.teamEquips[i].uid == SaveData.hero.getNextTarget().uid) {
          this.selectedIndex = i;
          break;
        }
      }
    }
    // 初始化 炮台框 x坐标，y坐标
    this.centerBaseX = getInnerX() + 2;
    this.centerBaseY = getContentY() + 3;
    // 初始化 炮台整体框宽度和高度
    this.bgWidth = ArrayUtil.getInt(section, "weaBgW");
    this.bgHeight = ArrayUtil.getInt(section, "weaBgH");
    // 初始化 炮台显示当前装备位置
    this.centerX = ArrayUtil.getInt(section, "weaCenterX");
    this.centerY = ArrayUtil.getInt(section, "weaCenterY");
    // 初始化 属性条坐标
    this.proX = ArrayUtil.getInt(section, "weaProX");
    this.proY = ArrayUtil.getInt(section, "weaProY");
    // 初始化 弹药图标大小
    this.bulletIconSize = ArrayUtil.getByte(section, "bulIconSize");
    // 初始化 弹药框宽度，弹药框高度
    this.listW = (this.bulletIconSize + 4) * 3;
    this.listH = this.bulletIconSize + 4;
    // 初始化 弹药框x坐标
    this.listX = this.centerX - this.listW / 2;
    // 初始化 弹药框y坐标
    this.listY = this.centerY + weaBgAnim.getFrameBounds()[1] + weaBgAnim.getFrameBounds()[3] + 5;
    // 初始化 属性条长度
    this.proLength = ArrayUtil.getInt(section, "proLength");
    // 初始化 滚动文本框
    int noteX = ArrayUtil.getInt(section, "noteX");
    int noteY = ArrayUtil.getInt(section, "noteY");
    int noteW = ArrayUtil.getInt(section, "noteW");
    int noteH = ArrayUtil.getInt(section, "noteH");
    this.notePanel = new TitledPanel(noteX, noteY, noteW, noteH);
    this.refresh();
  }

  public final void paintContent(Graphics g) {
    this.drawFrame(g);
    drawTitleBar(g, 0);
    drawBox(g, this.centerBaseX, this.centerBaseY, this.bgWidth, this.bgHeight);
    this.weaBgAnim.paintAt(g, this.centerX, this.centerY);

    this.weaponLevelAnim.paintAt(g, this.centerX, this.centerY);

    // The type sheet holds 11 frames stacked vertically; rank picks the row drawn centred on the
    // turret.
    ArrayUtil.drawImageFrame(g, this.typeImage, this.typeImage.getWidth(), this.typeImage.getHeight() / 11, SaveData.teamEquips[this.selectedIndex].rank, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
    // The turret background advances on even frames only.
    if (GameCanvas.instance.frameCounter % 2 == 0) {
      weaBgAnim.advance(true);
    }
    // 武器属性
    drawStatBars(g, SaveData.teamEquips[selectedIndex], null, this.proX, this.proY, this.proLength);
    // 可选左右
    if (this.state == 0) {
      // An arrow appears only where another item exists on that side, offset by blinkToggle.
      if (this.selectedIndex > 0) {
        ArrayUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, this.centerBaseX + 5 + GameCanvas.instance.blinkToggle, this.centerBaseY + bgHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
      }
      if (this.selectedIndex < SaveData.teamEquips.length - 1) {
        ArrayUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 1, this.centerBaseX + bgWidth - 5 - GameCanvas.instance.blinkToggle, this.centerBaseY + bgHeight / 2, Graphics.LEFT | Graphics.VCENTER);
      }
    }
    // 可装备弹药
    if (SaveData.teamEquips[this.selectedIndex].type != 1) {
      // 灰色框，深色框，浅色框
      g.setColor(6514020);
      // The three fills leave a 1 px outer band, a 1 px inner band and the slot area.
      g.fillRect(listX - 2, listY - 2, listW + 4, listH + 4);
      g.setColor(4671816);
      g.fillRect(listX - 1, listY - 1, listW + 2, listH + 2);
      g.setColor(724490);
      g.fillRect(listX, listY, listW, listH);
      // 弹药
      short[] unlockedBonuses = Weapon.getBonuses(SaveData.teamEquips[this.selectedIndex]);
      // 当前武器拥有弹药
      short[] computedBonuses = Weapon.getComputedBonuses(SaveData.teamEquips[this.selectedIndex]);
      // Slots come from unlockedBonuses, while bulletIndex indexes computedBonuses, so the focus
      // marker goes to the slot of the chosen ammo. The lock marks entries missing from the
      // computed list.
      for (int i = 0; i < unlockedBonuses.length; i++) {
        short rewardIdx = GameData.indexOfShort(GameData.rewardIds, unlockedBonuses[i]);
        // Slot i starts at listX + 2 + (bulletIconSize + 4) * i, so size 20 puts slot 1 at listX +
        // 26; the ammo id maps to its animation key through GameData.rewardIds.
        drawIcon(g, GameData.animKeys[rewardIdx], listX + 2 + (bulletIconSize + 4) * i, listY + 2, Graphics.TOP | Graphics.LEFT, true);
        // 未拥有的弹药盖上锁图标
        if (!(ArrayUtil.contains(computedBonuses, unlockedBonuses[i]))) {
          bulletIcons[i].paintAt(g, listX + bulletIconSize / 2 + 2 + (bulletIconSize + 4) * i, listY + bulletIconSize / 2 + 2);
        }
        // 当前装备的弹药
        if (unlockedBonuses[i] == ((Firearm) SaveData.teamEquips[this.selectedIndex]).getSlotId()) {
          // The equipped mark is right-aligned 20 px into the slot; the cast above needs every
          // item whose type is not 1 to be a Firearm.
          g.drawImage(this.equippedImage, listX + 2 + (bulletIconSize + 4) * i + 20, listY + 2, Graphics.TOP | Graphics.RIGHT);
        }
        // 数量
        if (ArrayUtil.contains(computedBonuses, unlockedBonuses[i])) {
          // The count is drawn only for owned ammo and comes from ItemUsage.
          DrawUtil.drawNumberLeft(g, (byte) 1, ItemUsage.getItemCount(unlockedBonuses[i]), listX + 2 + (bulletIconSize + 4) * i + 20 - 1, listY + 2 + 20 + 6, Graphics.RIGHT | Graphics.BOTTOM);
        }
      }
      // 选择框
      if (this.state == 1) {
        this.drawFocusMarker(g, listX + bulletIconSize / 2 + 2 + (bulletIconSize + 4) * GameData.indexOfShort(unlockedBonuses, computedBonuses[this.bulletIndex]), listY + bulletIconSize / 2 + 2, bulletIconSize, bulletIconSize);
        // 可选左右
        if (this.bulletIndex > 0) {
          ArrayUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, listX - 5 + GameCanvas.instance.blinkToggle, listY + listH / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
        if (this.bulletIndex < computedBonuses.length - 1) {
          ArrayUtil.drawImageFrame(g, this.arrowImage, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 1, listX + listW + 5 - GameCanvas.instance.blinkToggle, listY + listH / 2, Graphics.LEFT | Graphics.VCENTER);
        }
      }
    }
    // 框，文字
    this.notePanel.paint(g);
    this.drawBottomBar(g, (byte) 2);
  }

  public final void handleKey(int key) {
    if (this.state == 0) {
      // The left soft key or key 8 toggles the item between state 2, equipped, and state 1,
      // unequipped.
      if (key == KeyMap.softLeftCode || key == 8) {
        // 状态为2时取消装备
        if (SaveData.teamEquips[selectedIndex].state == 2) {
          SaveData.teamEquips[selectedIndex].state = 1;
          // 如果是当前装备的
          if (SaveData.teamEquips[selectedIndex].equals(SaveData.hero.getNextTarget())) {
            // Unequipping the hero's current weapon passes the role to the first equipped weapon
            // found from the next index on; if getEquippedFrom returns null the hero is left with
            // none.
            SaveData.hero.clearNextTarget();
            Weapon[] equipped = null;
            if ((equipped = Weapon.getEquippedFrom(selectedIndex + 1)) != null) {
              // 装备下一个
              SaveData.hero.setNextTarget(equipped[0]);
            }
            else {
              System.out.println("没有处于已装备状态的武器。");
            }
          }
        }
        // 否则装备该武器
        else {
          SaveData.teamEquips[selectedIndex].state = 2;
          SaveData.hero.setNextTarget(SaveData.teamEquips[selectedIndex]);
        }
      }
      // 切换武器
      else if ((key == 2) || (key == 5)) {
        // Keys 2 and 5 step the selection between 0 and the last item.
        this.selectedIndex = DrawUtil.stepIndex(this.selectedIndex, 0, SaveData.teamEquips.length - 1, key, false);
      } else if (key == 6) {
        // Ammo mode only opens for items whose type is not 1; bulletIndex starts at the position
        // of the loaded slot id in the owned ammo list.
        if (SaveData.teamEquips[selectedIndex].type != 1) {
          // 初始化弹药序号
          bulletIndex = GameData.indexOfShort(Weapon.getComputedBonuses(SaveData.teamEquips[selectedIndex]), ((Firearm) SaveData.teamEquips[selectedIndex]).getSlotId());
          // 切换到弹药选择
          state = 1;
        }
      } else if (key == KeyMap.softRightCode) {
        this.fireCallback();
      }
    } else if (state == 1) {
      // In this state bulletIndex refers to getComputedBonuses, the same list paint uses for the
      // focus marker.
      short[] unlockedBonuses = Weapon.getComputedBonuses(SaveData.teamEquips[selectedIndex]);

      // Equips the highlighted ammo; state stays 1, so another choice can follow.
      if (key == KeyMap.softLeftCode || key == 8) {
        // 装备所选弹药
        ((Firearm) SaveData.teamEquips[selectedIndex]).equipSlot(unlockedBonuses[bulletIndex]);
      } else if ((key == 2) || (key == 5)) {
        bulletIndex = DrawUtil.stepIndex(bulletIndex, 0, unlockedBonuses.length - 1, key, false);
      } else if (key == 1 || key == KeyMap.softRightCode) {
        state = 0;
      }
    }

    // Runs after every key, including ignored ones, so the note panel always reflects the latest
    // state.
    refresh();
  }

  /**
   * State 0 shows the item's name and its description split on the bar, and sets the background
   * frame to its equip state and the level frame to its upgrade level; state 1 shows the
   * highlighted ammo's label and prompt.
   */
  private void refresh() {
    this.notePanel.clear();
    if (this.state == 0) {
      this.notePanel.setText(SaveData.teamEquips[this.selectedIndex].name);
      this.notePanel.setCommandText(SaveData.teamEquips[this.selectedIndex].description, "|");
      weaBgAnim.setFrame(SaveData.teamEquips[this.selectedIndex].state);
      weaponLevelAnim.setFrame(SaveData.teamEquips[this.selectedIndex].upgradeLevel);
    } else if (this.state == 1) {
      short[] unlockedBonuses = Weapon.getComputedBonuses(SaveData.teamEquips[this.selectedIndex]);
      // The reward index links the ammo id to the parallel label and prompt arrays in GameData.
      int rewardIdx = GameData.indexOfShort(GameData.rewardIds, unlockedBonuses[this.bulletIndex]);
      this.notePanel.setText(GameData.nicknameLabels[rewardIdx]);
      this.notePanel.setCommandText(GameData.promptTexts[rewardIdx], "|");
    }
  }
}
