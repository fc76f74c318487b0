/*
 * Shows the character status panel with two states. In state 0 it paints an info box holding a
 * face, an HP heart gauge, a second stat bar and money, plus a five-entry vertical menu, and
 * handles menu keys. In state 1 it passes painting and keys to a sub-panel opened from the menu,
 * and that sub-panel gets this screen as its callback. Layout is computed once in the constructor
 * from the "state" UI config string and image sizes. The heart image and speed are also fixed at
 * construction, so they reflect HP at that moment. reset drops the sub-panel and returns to state
 * 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusScreen extends UiPanel implements Resettable
{

    /**
     * 0 shows this panel's own menu; 1 forwards everything to subPanel.
     */
    private byte state;

    /**
     * A strip of five menu labels stacked vertically; each frame is a fifth of the image height.
     */
    private Image menuNormalImage;

    private Image menuHighlightImage;

    private Image hpWordImage;

    private Image phyWordImage;

    private Image moneyWordImage;

    private Image faceImage;

    private int infoBgX;

    private int infoBgY;

    private int infoBgWidth;

    private int infoBgHeight;

    private int faceX;

    private int faceY;

    private int barX;

    private int proY;

    private int barWidth;

    private int valueRightX;

    private int phyBarY;

    private int moneyBarY;

    private int heartWidth;

    private int hpBarY;

    private int heartX;

    private int menuX;

    private int menuY;

    private int menuSpacing;

    private Image heartImage;

    private Image heartBgImage;

    /**
     * The x of the heart image's right edge relative to heartX; it grows each paint and wraps to
     * 0.
     */
    private int heartOffset;

    private byte heartSpeed;

    /**
     * Stays in 0..4 and is kept across reset, so reopening keeps the last selection.
     */
    private byte menuCursor;

    /**
     * Set only when a menu entry is opened, and cleared by reset.
     */
    private UiPanel subPanel;

    public StatusScreen()
    {
        String conf = GameData.getUiPosition("state");

        this.menuNormalImage = DrawUtil.loadImageIfMissing(null, "/sys/ui_menu_s.png", 2, true);
        this.menuHighlightImage = DrawUtil.loadImageIfMissing(null, "/sys/ui_menu_h.png", 2, true);
        this.hpWordImage = DrawUtil.loadImageIfMissing(null, "/sys/ui_hpword.png", 2, true);
        this.phyWordImage = DrawUtil.loadImageIfMissing(null, "/sys/ui_phyword.png", 2, true);
        this.moneyWordImage = DrawUtil.loadImageIfMissing(null, "/sys/ui_moneyword.png", 2, true);
        this.faceImage = DrawUtil.loadImageIfMissing(null, "/sys/ui_face.png", 2, true);

        String heartPath;
        // Heart animation picks its image and scroll speed from stats[1] (HP) against
        // stats[0] (max HP); e.g. with 90 in [0], 30 or less gives speed 3, 31 to 60 gives av2.
        if (SaveData.hero.stats[1] <= SaveData.hero.stats[0] / 3)
        {
            heartPath = "/sys/ui_heartav3.png";
            this.heartSpeed = 3;
        }
        else if (SaveData.hero.stats[1] <= (SaveData.hero.stats[0] << 1) / 3)
        {
            heartPath = "/sys/ui_heartav2.png";
            this.heartSpeed = 2;
        }
        else
        {
            heartPath = "/sys/ui_heartav1.png";
            this.heartSpeed = 2;
        }

        this.heartImage = DrawUtil.loadImageIfMissing(null, heartPath, 2, true);
        this.heartBgImage = DrawUtil.loadImageIfMissing(null, "/sys/ui_heartavbg.png", 2, true);
        // The info box is inset 2 pixels from the panel's inner content corner.
        this.infoBgX = this.getInnerX() + 2;
        this.infoBgY = this.getContentY() + 2;
        this.infoBgWidth = ArrayUtil.getInt(conf, "infoBgW");
        this.infoBgHeight = ArrayUtil.getInt(conf, "infoBgH");
        this.faceX = this.infoBgX + this.infoBgWidth / 2;
        this.faceY = this.infoBgY + 2;
        // Centres the heart background within the info box; for example, a width of 100 with a
        // 60-pixel heart gives an offset of 20.
        this.heartX = this.infoBgX + (this.infoBgWidth - this.heartBgImage.getWidth()) / 2;
        this.proY = ArrayUtil.getInt(conf, "proY");
        this.barX = this.infoBgX + 5;
        // This leaves a 5-pixel margin on each side of every bar.
        this.barWidth = this.infoBgWidth - 10;
        this.valueRightX = this.barX + this.barWidth;
        this.heartWidth = this.heartBgImage.getWidth();
        this.hpBarY = this.proY;
        // The second bar starts below the whole HP block: the word image, then the heart, then an
        // 18-pixel gap.
        this.phyBarY = this.proY + this.hpWordImage.getHeight() + this.heartBgImage.getHeight() + 18;
        this.moneyBarY = this.phyBarY + this.phyWordImage.getHeight() + 18;
        this.menuX = ArrayUtil.getInt(conf, "menuX");
        this.menuY = ArrayUtil.getInt(conf, "menuY");
        // The whole strip height is subtracted and split into four gaps between five entries; for
        // example, menuH 150 with a 100-pixel strip gives 12.
        this.menuSpacing = (ArrayUtil.getInt(conf, "menuH") - this.menuNormalImage.getHeight()) / 4;
    }

    public final void paintContent(Graphics g)
    {
        if (this.state == 0)
        {
            this.drawFrame(g);
            this.drawTitleBar(g, 5);
            Graphics g2 = g;

            // 绘制人物信息框
            this.drawBoxWithColor(g2, this.infoBgX, this.infoBgY, this.infoBgWidth, this.infoBgHeight, 1185553);
            // Anchor 17 is HCENTER|TOP, so faceX marks the centre of the face.
            g2.drawImage(this.faceImage, this.faceX, this.faceY, 17);

            // 绘制血条
            g2.setColor(3487797);
            // A dark backdrop covers the word and heart rows plus 8 pixels; the lighter band below
            // starts under the word image.
            g2.fillRect(this.barX, this.hpBarY, this.barWidth, 8 + this.heartBgImage.getHeight() + this.hpWordImage.getHeight());
            g2.setColor(7698294);
            g2.fillRect(this.barX, this.hpBarY + this.hpWordImage.getHeight(), this.barWidth, this.heartBgImage.getHeight() + 8);
            g2.drawImage(this.hpWordImage, this.barX, this.hpBarY, 20);
            // HP uses stats[1] over stats[0] and is drawn just under the heart box.
            this.drawProgressBar(g2, SaveData.hero.stats[1], 0xFF0000, SaveData.hero.stats[0], 0x480000, this.heartX, this.hpBarY + this.hpWordImage.getHeight() + this.heartBgImage.getHeight(), this.heartWidth);
            this.drawAlignedImages(g2, SaveData.hero.stats[1], SaveData.hero.stats[0], this.valueRightX, this.hpBarY + this.hpWordImage.getHeight(), 40);
            g2.setColor(0);
            // Clears the heart box to black, so the scrolling image has a plain background.
            g2.fillRect(this.heartX, this.hpBarY + this.hpWordImage.getHeight(), this.heartWidth, this.heartBgImage.getHeight());

            // 绘制动态血心动画
            DrawUtil.pushClip(g2, this.heartX, this.hpBarY + this.hpWordImage.getHeight(), this.heartBgImage.getWidth(), this.heartBgImage.getHeight());
            // Anchor 24 is RIGHT|TOP, so offset 0 places the image just left of the box, and it
            // then slides right into view.
            g2.drawImage(this.heartImage, this.heartX + this.heartOffset, this.hpBarY + this.hpWordImage.getHeight(), 24);
            g2.drawImage(this.heartBgImage, this.heartX, this.hpBarY + this.hpWordImage.getHeight(), 20);
            DrawUtil.popClip(g2);
            // The offset advances once per paint, so the scrolling speed follows the frame rate.
            this.heartOffset += this.heartSpeed;
            // The offset wraps once the image's left edge passes the box's right edge; for
            // example, a 60-pixel box, a 40-pixel image and speed 2 give 50 paints per cycle.
            if (this.heartOffset >= this.heartWidth + this.heartImage.getWidth())
            {
                this.heartOffset = 0;
            }

            g2.setColor(12708607);
            DrawUtil.drawRectOutline(g2, this.heartX, this.hpBarY + this.hpWordImage.getHeight(), this.heartWidth, this.heartBgImage.getHeight());

            // 绘制体力条
            g2.setColor(3487797);
            g2.fillRect(this.barX, this.phyBarY, this.barWidth, 8 + this.phyWordImage.getHeight());
            g2.setColor(7698294);
            g2.fillRect(this.barX, this.phyBarY + this.phyWordImage.getHeight(), this.barWidth, 8);
            g2.drawImage(this.phyWordImage, this.barX, this.phyBarY, 20);
            // The same layout as the HP bar, using stats[3] over stats[2], without the heart
            // animation.
            this.drawProgressBar(g2, SaveData.hero.stats[3], 0x5DFF01, SaveData.hero.stats[2], 0x484200, this.heartX, this.phyBarY + this.phyWordImage.getHeight(), this.heartWidth);
            this.drawAlignedImages(g2, SaveData.hero.stats[3], SaveData.hero.stats[2], this.valueRightX, this.phyBarY + this.phyWordImage.getHeight(), 40);

            // 绘制金钱条
            g2.setColor(3487797);
            g2.fillRect(this.barX, this.moneyBarY, this.barWidth, DrawUtil.whiteDigit2Height + this.moneyWordImage.getHeight());
            g2.drawImage(this.moneyWordImage, this.barX, this.moneyBarY, 20);
            g2.setColor(7698294);
            g2.fillRect(this.barX, this.moneyBarY + this.moneyWordImage.getHeight(), this.barWidth, 13);
            // The money value is drawn with its baseline at the bottom of the 13-pixel band,
            // right-aligned at valueRightX.
            this.drawMoney(g2, SaveData.money, this.valueRightX, this.moneyBarY + this.moneyWordImage.getHeight() + 13, 40);

            Graphics g3 = g;

            // 绘制菜单
            g3.setColor(0xFFFFFF);
            for (int i = 0; i < 5; i++)
            {
                int menuItemX = this.menuX;
                // For example, a 20-pixel frame with 12 pixels of spacing puts entry 2 at menuY +
                // 64.
                int menuItemY = this.menuY + (this.menuNormalImage.getHeight() / 5 + this.menuSpacing) * i;
                // Row i always shows frame i; only the source image switches to the highlighted
                // strip for the cursor row.
                ArrayUtil.drawImageFrame(g3, this.pickImage(this.menuNormalImage, this.menuHighlightImage, i == this.menuCursor), this.menuNormalImage.getWidth(), this.menuNormalImage.getHeight() / 5, i, menuItemX, menuItemY, 20);
            }

            this.drawBottomBar(g, (byte) 1);
        }
        else if (this.state == 1)
        {
            this.subPanel.paintContent(g);
        }

    }

    public final void handleKey(int n)
    {
        if (this.state == 0)
        {
            // Keys 1 and 6 move the cursor, which stepIndex keeps within 0..4.
            if (n == 1 || n == 6)
            {
                this.menuCursor = (byte)DrawUtil.stepIndex(this.menuCursor, 0, 4, n, false);
            }
            else if (n == 8 || n == KeyMap.softLeftCode)
            {
                if (this.menuCursor == 0)
                {
                    // Without team equipment, no sub-panel opens and the state stays 0.
                    if (SaveData.teamEquips == null)
                    {
                        PopupDialog.showTimed("背包中没有武器");
                        return;
                    }

                    this.subPanel = new WeaponScreen();
                }

                else if (this.menuCursor == 1)
                {
                    this.subPanel = new ItemScreen();
                }

                else if (this.menuCursor == 2)
                {
                    this.subPanel = new SkillScreen();
                }

                else if (this.menuCursor == 3)
                {
                    this.subPanel = new HomeScreen();
                }

                else if (this.menuCursor == 4)
                {
                    this.subPanel = new PurchaseScreen();
                }

                // From the next call on, painting and keys go to the sub-panel, which can call
                // back to this screen.
                this.subPanel.setCallback(this);
                this.state = 1;
            }
            else if (n == KeyMap.softRightCode)
            {
                // The right soft key leaves this panel through its own callback.
                this.fireCallback();
            }
        }
        else if (this.state == 1)
        {
            this.subPanel.handleKey(n);
        }

    }

    /**
     * The menu cursor is deliberately left unchanged here.
     */
    public final void reset()
    {
        this.subPanel = null;
        this.state = 0;
    }
}
