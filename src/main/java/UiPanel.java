/*
 * Base for full-screen menu panels. The constructor loads ornament images and derives a frame
 * rectangle from the screen size and the bottom-bar height. Subclasses implement paintContent and
 * handleKey, and the final helpers draw the frame, title bar, bottom bar, labels, stat comparison
 * bars and money at positions worked out from that frame. Static helpers draw stand-alone widgets
 * and cache the icon, focus and separator images across panels. loadSeparatorImage has to run
 * before a panel is constructed or a bottom bar, separator or bottom-bar height is requested,
 * since those read separatorImage directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class UiPanel {
    private Image bgOrnament;
    private Image titleWord;
    private Image titleOrnLeft;
    private Image titleOrnRight;
    private Image orOrnament;
    /**
     * Resettable that fireCallback resets. When none is set, fireCallback only prints a message.
     */
    private Resettable callback;
    private short frameX;
    private short frameY;
    private short frameWidth;
    private short frameHeight;
    private short titleHeight;
    private Image weaponWord;
    private Image moneyIcon;
    /**
     * Icon cache with two slots for each weatherData entry: the even slot holds the active image
     * and the odd slot the inactive one. drawIcon creates it lazily and clearIconCache drops it.
     */
    private static Image[] iconImages;
    private static Image focusImage;
    private static Image separatorImage;

    public UiPanel() {
        this.bgOrnament = DrawUtil.loadImageIfMissing(this.bgOrnament, "/sys/ui_bgorn.png", 2, true);
        this.titleWord = DrawUtil.loadImageIfMissing(this.titleWord, "/sys/ui_titleword.png", 2, true);
        this.titleOrnLeft = DrawUtil.loadImageIfMissing(this.titleOrnLeft, "/sys/ui_titleorn_1.png", 2, true);
        this.titleOrnRight = DrawUtil.loadImageIfMissing(this.titleOrnRight, "/sys/ui_titleorn_2.png", 2, true);
        this.orOrnament = DrawUtil.loadImageIfMissing(this.orOrnament, "/sys/ui_ororn.png", 2, true);
        this.frameX = 4;
        this.frameY = 4;
        this.frameWidth = (short)(GameCanvas.instance.screenWidth - 8);
        // The frame height leaves room for the bottom bar below it. For example, a 320-pixel
        // screen and a separator sheet 60 high (20 per frame) give 320 - 4 - 26 = 290.
        this.frameHeight = (short)(GameCanvas.instance.screenHeight - 4 - (short)(getSeparatorHeight() + 6));
        this.titleHeight = 18;
    }

    public final void setCallback(Resettable callback) {
        this.callback = callback;
    }

    public final void fireCallback() {
        if (this.callback != null) {
            this.callback.reset();
        } else {
            System.out.println("回调对象为空");
        }
    }

    /**
     * Clears the whole screen first. The frame is then a lighter rectangle with a darker one inset
     * 3 pixels at the sides and 1 pixel at the top and bottom, so the lighter colour shows as a
     * border.
     */
    public final void drawFrame(Graphics g) {
        g.setColor(0x121711);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        g.setColor(0x818583);
        g.fillRect(this.frameX, this.frameY, this.frameWidth, this.frameHeight);
        g.setColor(0x353835);
        g.fillRect(this.frameX + 3, this.frameY + 1, this.frameWidth - 6, this.frameHeight - 2);
        if (this.bgOrnament != null) {
            // The ornament is drawn as-is at the top-left corner. It is then drawn as regions 2, 1
            // and 3 at the other corners, each anchored to its own corner.
            g.drawImage(this.bgOrnament, this.frameX, this.frameY, 20);
            DrawUtil.drawImageRegion(g, this.bgOrnament, 2, this.frameX + this.frameWidth, this.frameY, 24);//右上角
            DrawUtil.drawImageRegion(g, this.bgOrnament, 1, this.frameX, this.frameY + this.frameHeight, 36);//左下角
            DrawUtil.drawImageRegion(g, this.bgOrnament, 3, this.frameX + this.frameWidth, this.frameY + this.frameHeight, 40);//右下角
        }

    }

    /**
     * Left edge just inside the 3-pixel side border that drawFrame draws.
     */
    public final short getInnerX() {
        return (short)(this.frameX + 3);
    }

    public final void paintTitle(Graphics g) {
        drawTitleBar(g, 3);
    }

    /**
     * Three fills of decreasing height overlap, leaving a 3-pixel band of the second colour and
     * then a 2-pixel band of the first under the title area. titleWord is a strip of nine equal
     * frames. titleFrame picks one, drawn VCENTER|RIGHT (10) 6 pixels in from the inner right
     * edge, and the right ornament ends 6 pixels left of that frame.
     */
    public final void drawTitleBar(Graphics g, int titleFrame) {
        g.setColor(1185553);
        g.fillRect(7, 5, GameCanvas.instance.screenWidth - 14, this.titleHeight + 5);
        g.setColor(5729886);
        g.fillRect(7, 5, GameCanvas.instance.screenWidth - 14, this.titleHeight + 3);
        g.setColor(1185553);
        g.fillRect(7, 5, GameCanvas.instance.screenWidth - 14, this.titleHeight);
        if (this.titleOrnLeft != null) {
            g.drawImage(this.titleOrnLeft, 7, 5, 20);
        }

        if (this.titleOrnRight != null) {
            g.drawImage(this.titleOrnRight, GameCanvas.instance.screenWidth - 7 - 12 - this.titleWord.getWidth() / 9, 5 + this.titleHeight / 2, 10);
        }

        ArrayUtil.drawImageFrame(g, this.titleWord, this.titleWord.getWidth() / 9, this.titleWord.getHeight(), titleFrame, GameCanvas.instance.screenWidth - 7 - 6, 5 + this.titleHeight / 2, 10);
    }

    public abstract void paintContent(Graphics g);

    /**
     * First y below the title bar: 4 + 1 + 18 + 5 = 28 with the constructor's values.
     */
    public final short getContentY() {
        return (short)(this.frameY + 1 + this.titleHeight + 5);
    }

    public abstract void handleKey(int key);

    public final void drawBottomBar(Graphics g, byte style) {
        // The bar starts 2 pixels below the top of a separator frame and is 4 pixels shorter than
        // one, so it ends 2 pixels above the screen bottom.
        short barY = (short)(GameCanvas.instance.screenHeight - getSeparatorHeight() + 2);
        short barHeight = (short)(getSeparatorHeight() - 4);
        g.setColor(0x606663);
        g.fillRect(0, barY, GameCanvas.instance.screenWidth, barHeight);
        g.setColor(0x818583);
        g.drawLine(0, barY, GameCanvas.instance.screenWidth, barY);
        if (this.orOrnament != null) {
            // Each ornament sits against the inner side of a separator image, a separator width in
            // from its screen edge. The left one is drawn for styles 1, 2 and 3, the right one for
            // 1, 2 and 5.
            if (style == 3 || style == 1 || style == 2) {
                g.drawImage(this.orOrnament, (short)separatorImage.getWidth(), GameCanvas.instance.screenHeight, 40);
            }

            if (style == 5 || style == 1 || style == 2) {
                DrawUtil.drawImageRegion(g, this.orOrnament, 2, GameCanvas.instance.screenWidth - (short)separatorImage.getWidth(), GameCanvas.instance.screenHeight, 36);
            }
        }

        drawSeparators(g, style);
    }

    /**
     * Same reserve the constructor subtracts from the frame height: one separator frame plus 6
     * pixels.
     */
    public static short getBottomBarHeight() {
        return (short)(getSeparatorHeight() + 6);
    }

    public final void drawLabel(Graphics g, String text) {
        // Null or empty text draws nothing. The strip spans the inner width with equal margins,
        // starts 12 pixels below getContentY and is 13 high. The text is drawn BOTTOM|LEFT at its
        // base, indented 5 pixels.
        if (text != null && !text.equals("")) {
            byte labelHeight = 13;
            short labelX = (short)(this.frameX + 3);
            short labelWidth = (short)(GameCanvas.instance.screenWidth - (labelX << 1));
            short labelY = (short)(getContentY() + 11 + 1);
            g.setColor(0x757776);
            g.fillRect(labelX, labelY, labelWidth, labelHeight);
            DrawUtil.drawStringAligned(g, text, labelX + 5, labelY + labelHeight, 0x121711, 0x8B8B8B, 36);
        }
    }

    /**
     * Y just below the label strip plus 10 pixels. With the default frame this is 28 + 12 + 13 +
     * 10 = 63; the byte result holds values up to 127.
     */
    public final byte getTextRowEnd() {
        return (byte)(getContentY() + 11 + 1 + 13 + 10);
    }

    public final void drawBox(Graphics g, int x, int y, int width, int height) {
        drawBoxWithColor(g, x, y, width, height, 0x2F312F);
    }

    /**
     * Fills the whole box grey, then the area inset 2 pixels with color, leaving a 2-pixel grey
     * border.
     */
    public static void drawBoxWithColor(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(0x757776);
        g.fillRect(x, y, width, height);
        g.setColor(color);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * A selected panel gets a grey border, an orange interior and a dark strip 4 pixels wide
     * starting 2 pixels left of the right edge. An unselected panel is one flat fill.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean selected) {
        if (selected) {
            g.setColor(0x757776);
            g.fillRect(x, y, width, height);
            g.setColor(0xC87F00);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
            g.setColor(0x2F312F);
            g.fillRect(x + width - 2, y + 2, 4, height - 4);
        } else {
            g.setColor(0x474948);
            g.fillRect(x, y, width, height);
        }

    }

    /**
     * The selected state swaps both the fill and the outline colour; the outline is drawn over the
     * fill.
     */
    public static void drawButton(Graphics g, int x, int y, int width, int height, boolean selected) {
        int fillColor = 0x212C33;
        int borderColor = 0x4F453B;
        if (selected) {
            fillColor = 0xB77400;
            borderColor = 0x6A5E54;
        }

        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        DrawUtil.drawRectOutline(g, x, y, width, height);
    }

    /**
     * Draws one row per entry of the current stats, or five zero rows when current is null, and
     * nothing when both weapons are null. Each row has a label frame from weaponWord, which holds
     * five frames stacked vertically, an orange bar scaled against a fixed maximum for that row,
     * and the value. With a compared weapon, a gain is drawn as a green extension and a loss as a
     * red segment over the end of the orange fill, each followed by the signed difference.
     */
    public final void drawStatBars(Graphics g, Weapon current, Weapon compared, int x, int y, int barWidth) {
        if (current != null || compared != null) {
            this.weaponWord = DrawUtil.loadImageIfMissing(this.weaponWord, "/sys/ui_weaproword.png", 2, true);
            short[] currentStats = new short[5];
            short[] comparedStats = new short[5];
            short[] maxStats = new short[]{120, 1800, 18, 45, 280};
            if (current != null) {
                currentStats = current.getStats();
            }

            if (compared != null) {
                comparedStats = compared.getStats();
            }

            for(int row = 0; row < currentStats.length; ++row) {
                short rowOffset = (short)((this.weaponWord.getHeight() / 5 + 2) * row);
                ArrayUtil.drawImageFrame(g, this.weaponWord, this.weaponWord.getWidth(), this.weaponWord.getHeight() / 5, row, x, y + rowOffset, 20);
                short currentValue = currentStats[row];
                short comparedValue = comparedStats[row];
                short maxValue = maxStats[row];
                int labelRight = x + this.weaponWord.getWidth() + 5;
                int hasCompare = compared != null ? 1 : 0;
                int width = barWidth;
                int barY = y + 5 + rowOffset;
                int barX = labelRight;
                short max = maxValue;
                short target = comparedValue;
                short value = currentValue;
                Graphics graphics = g;
                // The bar's usable width is barWidth - 4. For example, value 60 against max 120
                // with barWidth 104 fills 60 * 100 / 120 = 50 pixels.
                short fill = (short)(currentValue * (width - 4) / maxValue);
                graphics.setColor(0xDA8A00);
                graphics.fillRect(barX + 2, barY, fill, 5);

                if (hasCompare != 0) {
                    // length of the gain or loss against the compared weapon, at least one pixel when they differ
                    short diff;
                    // For example, 100 * (61 - 60) / 120 gives 0, so the check below raises it to
                    // 1.
                    if ((diff = (short)((width - 4) * (target - value) / max)) == 0) {
                        if (target - value > 0) {
                            diff = 1;
                        } else if (target - value < 0) {
                            diff = -1;
                        }
                    }

                    // For a gain, the value follows the green segment and the difference follows
                    // the value, shifted by its digit width. Equal stats draw only the value.
                    if (diff >= 0) {
                        DrawUtil.drawNumber(graphics, (byte) 1, value, barX + 2 + fill + diff + 2, barY + 3, 2);
                        if (diff > 0) {
                            graphics.setColor(0x81BD2F);
                            graphics.fillRect(barX + 2 + fill, barY, diff, 5);
                            DrawUtil.drawNumber(graphics, (byte) 5, target - value, barX + 2 + fill + diff + 2 + ArrayUtil.digitCount(value) * DrawUtil.whiteDigitSpacing + 1, barY + 3, 2);
                        }
                    } else if (diff < 0) {
                        // For a loss, the red segment covers the last |diff| pixels of the orange
                        // fill, and both numbers follow the fill directly.
                        DrawUtil.drawNumber(graphics, (byte) 1, value, barX + 2 + fill + 2, barY + 3, 2);
                        diff = (short)Math.abs(diff);
                        graphics.setColor(0xD82828);
                        graphics.fillRect(barX + 2 + fill - diff, barY, diff, 5);
                        DrawUtil.drawNumber(graphics, (byte) 6,  target - value, barX + 2 + fill + 2 + ArrayUtil.digitCount(value) * DrawUtil.whiteDigitSpacing + 1, barY + 3, 2);
                    }
                } else {
                    DrawUtil.drawNumber(graphics, (byte) 1, value, barX + 2 + fill + 2, barY + 3, 2);
                }
            }

        }
    }

    public final void drawMoney(Graphics g, int amount, int x, int y, int anchor) {
        // The horizontal bit decides placement: LEFT (4) puts the icon at x and the number 3
        // pixels after it, while RIGHT (8) puts the number at x and the icon 3 pixels before the
        // digit span. Vertically, TOP (16) moves the digits down by half the height difference,
        // VCENTER (2) uses y for both, and BOTTOM (32) moves them up by the same amount. For
        // example, a 16-pixel icon and 10-pixel digits give a 3-pixel offset.
        y += 7;
        this.moneyIcon = DrawUtil.loadImageIfMissing(this.moneyIcon, "/sys/ui_money.png", 2, true);
        short iconX = 0;
        short iconY = 0;
        short numberX = 0;
        short numberY = 0;
        if ((anchor & 4) == 4) {
            iconX = (short)x;
            numberX = (short)(x + this.moneyIcon.getWidth() + 3);
        } else if ((anchor & 8) == 8) {
            iconX = (short)(x - DrawUtil.whiteDigitSpacing * ArrayUtil.digitCount(amount) - 3);
            numberX = (short)x;
        }

        if ((anchor & 16) == 16) {
            iconY = (short)y;
            numberY = (short)(y + (this.moneyIcon.getHeight() - DrawUtil.whiteDigitHeight) / 2);
        } else if ((anchor & 2) == 2) {
            numberY = iconY = (short)y;
        } else if ((anchor & 32) == 32) {
            iconY = (short)y;
            numberY = (short)(y - (this.moneyIcon.getHeight() - DrawUtil.whiteDigitHeight) / 2);
        }

        g.drawImage(this.moneyIcon, iconX, iconY, anchor);
        DrawUtil.drawNumberLeft(g, (byte) 1, amount, numberX, numberY, anchor);
    }

    /**
     * Draws value, then the glyph drawNumberRight gives for 10, then total. LEFT starts the group
     * at x, RIGHT ends it at x, and HCENTER centres the glyph on x with each number centred half a
     * glyph plus half its own width away.
     */
    public static void drawAlignedImages(Graphics g, int value, int total, int x, int y, int anchor) {
        int valueWidth = ArrayUtil.digitCount(value) * DrawUtil.whiteDigitSpacing;
        int totalWidth = ArrayUtil.digitCount(total) * DrawUtil.whiteDigitSpacing;
        byte spacing = DrawUtil.whiteDigitSpacing;
        if ((anchor & 4) == 4) {
            DrawUtil.drawNumberLeft(g, (byte) 1, value, x, y, anchor);
            DrawUtil.drawNumberRight(g, (byte) 1, 10, x + valueWidth, y, anchor);
            DrawUtil.drawNumberLeft(g, (byte) 1, total, x + valueWidth + spacing, y, anchor);
        } else if ((anchor & 1) == 1) {
            DrawUtil.drawNumberLeft(g, (byte) 1, value, x - spacing / 2 - valueWidth / 2, y, anchor);
            DrawUtil.drawNumberRight(g, (byte) 1, 10, x, y, anchor);
            DrawUtil.drawNumberLeft(g, (byte) 1, total, x + spacing / 2 + totalWidth / 2, y, anchor);
        } else if ((anchor & 8) == 8) {
            DrawUtil.drawNumberLeft(g, (byte) 1, value, x - totalWidth - spacing, y, anchor);
            DrawUtil.drawNumberRight(g, (byte) 1, 10, x - totalWidth, y, anchor);
            DrawUtil.drawNumberLeft(g, (byte) 1, total, x, y, anchor);
        }

    }

    /**
     * Draws an 8-pixel outlined box with a 3-pixel bar 2 pixels inside it; max must be non-zero.
     * For example, value 30, max 120 and width 84 fill 30 * 80 / 120 = 20 pixels.
     */
    public static void drawProgressBar(Graphics g, int value, int fillColor, int max, int backColor, int x, int y, int width) {
        g.setColor(0);
        g.fillRect(x, y, width, 8);
        g.setColor(0xC1EAFF);
        DrawUtil.drawRectOutline(g, x, y, width, 8);
        g.setColor(backColor);
        g.fillRect(x + 2, y + 2, width - 4, 3);
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, value * (width - 4) / max, 3);
    }

    /**
     * Returns primary whenever alternate is null, whatever usePrimary is.
     */
    public static Image pickImage(Image primary, Image alternate, boolean usePrimary) {
        if (alternate != null) {
            return usePrimary ? primary : alternate;
        } else {
            return primary;
        }
    }

    /**
     * Scales the value only on screens shorter than 320 pixels; taller screens keep it unchanged.
     * For example, 40 on a 240-high screen becomes 40 * 240 / 320 = 30.
     */
    public static int scaleForScreen(int value) {
        return GameCanvas.instance.screenHeight < 320 ? value * GameCanvas.instance.screenHeight / 320 : value;
    }

    public static void drawIcon(Graphics g, byte[] icon, int x, int y, int anchor, boolean active) {
        short index;
        // icon[0] is located in weatherData, and the slot is twice that index, plus 1 when
        // inactive.
        byte slot = (byte)(((index = GameData.indexOfByte(GameData.weatherData, icon[0])) << 1) + (active ? 0 : 1));
        if (iconImages == null) {
            iconImages = new Image[GameData.weatherData.length << 1];
        }

        if (iconImages[slot] == null) {
            String path;
            // The inactive image comes from creditRoles unless that entry is null or "0"; in that
            // case creditNames serves both states. Each slot is loaded only once.
            if (GameData.creditRoles[index] != null && !GameData.creditRoles[index].equals("0")) {
                path = "/icon/" + (active ? GameData.creditNames[index] : GameData.creditRoles[index]);
            } else {
                path = "/icon/" + GameData.creditNames[index];
            }

            iconImages[slot] = DrawUtil.loadImageIfMissing((Image)null, path, 1, true);
        }

        // tutorialData[index] gives the square frame size, and icon[1] counts frames from 1.
        ArrayUtil.drawImageFrame(g, iconImages[slot], GameData.tutorialData[index], GameData.tutorialData[index], icon[1] - 1, x, y, anchor);
    }

    public static void drawFocusMarker(Graphics g, int cx, int cy, int hw, int hh) {
        focusImage = DrawUtil.loadImageIfMissing(focusImage, "/sys/ui_focus.png", 2, true);
        // Two frames of a two-frame sheet are anchored at points 10 pixels beyond the top-right
        // and bottom-left corners of the hw by hh box centred on cx, cy. blinkToggle pushes both
        // marks further out.
        ArrayUtil.drawImageFrame(g, focusImage, focusImage.getWidth() / 2, focusImage.getHeight(), 0, cx + hw / 2 + 10 + GameCanvas.instance.blinkToggle, cy - hh / 2 - 10 - GameCanvas.instance.blinkToggle, 24);
        ArrayUtil.drawImageFrame(g, focusImage, focusImage.getWidth() / 2, focusImage.getHeight(), 1, cx - hw / 2 - 10 - GameCanvas.instance.blinkToggle, cy + hh / 2 + 10 + GameCanvas.instance.blinkToggle, 36);
    }

    public static void loadSeparatorImage() {
        separatorImage = DrawUtil.loadImageIfMissing(separatorImage, "/sys/ui_or.png", 1, true);
    }

    /**
     * Separator frame 0 goes bottom-left for styles 1, 2 and 3. Frame 1 goes bottom-right for
     * styles 1 and 4, and frame 2 bottom-right for styles 2 and 5.
     */
    public static void drawSeparators(Graphics g, byte style) {
        if (style == 3 || style == 2 || style == 1) {
            ArrayUtil.drawImageFrame(g, separatorImage, separatorImage.getWidth(), separatorImage.getHeight() / 3, 0, 0, GameCanvas.instance.screenHeight, 36);
        }

        if (style == 4 || style == 1) {
            ArrayUtil.drawImageFrame(g, separatorImage, separatorImage.getWidth(), separatorImage.getHeight() / 3, 1, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, 40);
        }

        if (style == 5 || style == 2) {
            ArrayUtil.drawImageFrame(g, separatorImage, separatorImage.getWidth(), separatorImage.getHeight() / 3, 2, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight, 40);
        }

    }

    public static short getSeparatorWidth() {
        return (short)separatorImage.getWidth();
    }

    /**
     * The separator sheet holds three frames stacked vertically, so one frame is a third of its
     * height.
     */
    private static short getSeparatorHeight() {
        return (short)(separatorImage.getHeight() / 3);
    }

    public static void clearIconCache() {
        // Clearing the cache makes drawIcon reload every slot on its next use.
        iconImages = null;
        ImageLoader.release(2);
    }
}
