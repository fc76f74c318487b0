/*
 * Draws a settings screen with up to two rows, one for music and one for sound effects, each
 * showing a label, a volume slider and an on/off text, and handles its keys. The constructor works
 * out the row layout once. paintContent reads SaveData on every frame, draws the visible rows,
 * then applies held-key volume changes to the selected row. handleKey flips the on/off flags and
 * moves selectedIndex, which paintContent and isToggleOn both read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSettingsPanel extends UiPanel {

    /**
     * Coloured slider parts, drawn while a row is switched on; the constructor builds a grayscale
     * twin of each from the same resource.
     */
    private Image highIcon = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_volume_h.png", 2, true);
    private Image sliderIcon = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_volume_s.png", 2, true);
    private Image positionIcon = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_volume_pos.png", 2, true);
    private Image highImage;
    private Image sliderImage;
    private Image positionImage;

    // 布局参数
    private int margin;
    private int rowTop;
    private int contentWidth;
    private int rowHeight;
    private int textX;
    private int sliderX;
    private int centerY;
    // 当前选中项
    private byte selectedIndex;

    public GameSettingsPanel() {
        // Each resource is loaded again and run through toGrayscale to give the look of a
        // switched-off row; the field initialisers run before this body, so sliderIcon is ready
        // for rowHeight below.
        byte[] data = DataDecoder.toGrayscale(ImageLoader.loadBytes("/sys/ui_volume_h.png", 2), null);
        this.highImage = Image.createImage(data, 0, data.length);
        data = DataDecoder.toGrayscale(ImageLoader.loadBytes("/sys/ui_volume_s.png", 2), null);
        this.sliderImage = Image.createImage(data, 0, data.length);
        data = DataDecoder.toGrayscale(ImageLoader.loadBytes("/sys/ui_volume_pos.png", 2), null);
        this.positionImage = Image.createImage(data, 0, data.length);
        this.margin = 12;
        this.contentWidth = GameCanvas.instance.screenWidth - (this.margin << 1);

        this.rowTop = getTextRowEnd();
        // Row height is the taller of a text line and the slider image, plus 10 pixels of padding.
        this.rowHeight = Math.max(ArrayUtil.lineHeight, this.sliderIcon.getHeight()) + 10;
        this.textX = this.margin + 10;
        // centerY is the middle of the first row; later rows add offsetY to it.
        this.centerY = this.rowTop + this.rowHeight / 2;
        this.sliderX = GameCanvas.instance.screenWidth / 2;
    }

    public final void paintContent(Graphics graphics) {
        drawFrame(graphics);
        paintTitle(graphics);
        drawLabel(graphics, "游戏设置");

        byte selectedVolume = 0;

        // Row 0 is shown only in the paid version and row 1 only in demo mode, so either row may
        // be missing.
        for (int row = 0; row <= 1; ++row) {
            // 仅在特定条件下渲染项
            if (row == 0 && GameData.isPaidVersion || row == 1 && GameData.isDemoMode) {
                String label = "";
                int stateColor = 0;
                byte volume = 0;
                // Rows are spaced by their height plus 5 pixels, e.g. with rowHeight 30 row 1 sits
                // 35 pixels lower.
                int offsetY = (this.rowHeight + 5) * row;
                String stateText = "";

                // 背景音乐选项
                if (row == 0) {
                    label = "音乐";
                    volume = SaveData.musicVolume;
                    stateText = SaveData.musicOn ? "开" : "关";
                    // The char literal equals 0x00FF00, so the state text is green when on and red
                    // (0xFF0000) when off.
                    stateColor = SaveData.musicOn ? '\uff00' : 16711680; // ff0000
                } else if (row == 1) {
                    // 音效选项
                    label = "音效";
                    volume = SaveData.soundVolume;
                    stateText = SaveData.soundOn ? "开" : "关";
                    stateColor = SaveData.soundOn ? '\uff00' : 16711680;   //ff0000
                }

                // 记录选中项的音量
                if (row == selectedIndex) {
                    selectedVolume = volume;
                }

                // 绘制背景按钮
                drawButton(graphics, this.margin, this.rowTop + offsetY, this.contentWidth, this.rowHeight, row == this.selectedIndex);

                // 选项文字
                if (row == this.selectedIndex) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(6456990);  // 62869e
                }

                // Anchor 20 is TOP|LEFT; subtracting half a line height centres the text on the
                // row.
                graphics.drawString(label, this.textX, this.centerY - ArrayUtil.lineHeight / 2 + offsetY, 20);
                Image trackImage = this.highIcon;
                Image fillImage = this.sliderIcon;
                Image knobImage = this.positionIcon;

                if (!isToggleOn(row)) {
                    trackImage = this.highImage;
                    fillImage = this.sliderImage;
                    knobImage = this.positionImage;
                }

                // 滑块
                graphics.drawImage(trackImage, this.sliderX, this.centerY + offsetY, 6);
                // Clipping to volume percent of the slider width reveals that share of the fill,
                // e.g. width 100 and volume 40 shows 40 pixels.
                DrawUtil.pushClip(graphics, this.sliderX, this.centerY + offsetY - this.sliderIcon.getHeight() / 2, this.sliderIcon.getWidth() * volume / 100, this.sliderIcon.getHeight());
                graphics.drawImage(fillImage, this.sliderX, this.centerY + offsetY, 6);
                DrawUtil.popClip(graphics);
                // The knob travels over the slider width minus its own width, so at volume 100 its
                // right edge meets the slider's end.
                graphics.drawImage(knobImage, this.sliderX + (this.sliderIcon.getWidth() - this.positionIcon.getWidth()) * volume / 100, this.centerY + offsetY, 6);

                // 开关状态
                graphics.setColor(stateColor);
                graphics.drawString(stateText, this.sliderX + this.sliderIcon.getWidth() + 5, this.centerY - ArrayUtil.lineHeight / 2 + offsetY, 20);
            }
        }

        // 若当前项为开
        if (isToggleOn(selectedIndex)) {
            if (GameCanvas.isKeyHeld(2)) {
                // 音量-
                if (selectedVolume > 0) {
                    selectedVolume -= 2;
                }
            } else if (GameCanvas.isKeyHeld(5)) {
                // 音量+
                if (selectedVolume < 100) {
                    selectedVolume += 2;
                }
            }
            // 音乐音量
            if (selectedIndex == 0) {
                // Music volume goes through setMusicVolume, and only when it changed; sound volume
                // is stored directly.
                if (SaveData.musicVolume != selectedVolume) {
                    GameCanvas.setMusicVolume(selectedVolume);
                }

            } else {
                // 音效音量
                if (selectedIndex == 1) {
                    SaveData.soundVolume = selectedVolume;
                }
            }
        }

        drawBottomBar(graphics, (byte) 2);
    }

    /**
     * 音乐音效开关状态
     */
    private static boolean isToggleOn(int index) {
        boolean enabled = false;
        if (index == 0) {
            enabled = SaveData.musicOn;
        } else if (index == 1) {
            enabled = SaveData.soundOn;
        }
        return enabled;
    }

    public final void handleKey(int keyCode) {
        // The left soft key or key code 8 flips the selected row's switch; resumeBgm is called
        // after each music toggle.
        if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
            // 开关
            if (selectedIndex == 0) {
                SaveData.musicOn = !SaveData.musicOn;
                GameCanvas.resumeBgm();

            } else if (selectedIndex == 1) {

                SaveData.soundOn = !SaveData.soundOn;

            }

        } else if (keyCode != 1 && keyCode != 6) {
            // The right soft key fires the panel callback.
            if (keyCode == KeyMap.softRightCode) {
                fireCallback();
            }
        } else if (GameData.isPaidVersion && GameData.isDemoMode) {
            this.selectedIndex = (byte) DrawUtil.stepIndex(selectedIndex, 0, 1, keyCode, true);
        }
    }
}
