/*
 * Shows the in-game home menu and, once an item is chosen, the screen for that item. Which items
 * appear depends on the game mode and on the paid, demo and save flags, and the last three are
 * always help, credits and return to main. The state field picks between the menu (0) and the
 * chosen screen (1). Painting and key handling both dispatch on the selected item's text, so each
 * label must match exactly in the constructor, paintContent and handleKey. The save, load,
 * settings and help panels are created on selection with this panel as their callback, and reset
 * drops them and returns to the menu.
 */
import javax.microedition.lcdui.Graphics;

public final class HomeScreen extends UiPanel implements Resettable {

    /**
     * 0 shows the menu; 1 shows the screen named by the menu's selected text.
     */
    private byte state;
    private Menu menu;
    private ScrollTextBox chapterList;
    private GameSettingsPanel settingsScreen;
    private HelpScreen helpScreen;
    private SaveLoadMenu storageScreen;

    public HomeScreen() {
        int innerX = getInnerX() + 10;
        // The panel is centred with equal side margins, e.g. screen width 240 and innerX 20 give a
        // width of 200.
        int menuWidth = GameCanvas.instance.screenWidth - (innerX << 1);
        int menuY = getContentY() + 10;
        int menuHeight = GameCanvas.instance.screenHeight - menuY - getBottomBarHeight() - 10;
        byte textRowEnd = getTextRowEnd();
        int listHeight = GameCanvas.instance.screenHeight - getBottomBarHeight() - getTextRowEnd() - 5;
        // Mode 0 adds the load item, mode 2 adds upload then challenge time, and mode 1 adds
        // upload only; when no mode matches, the list stays null and the later appends start from
        // it.
        String[] items = null;
        if (SaveData.isGameMode(0)) {
            items = ArrayUtil.append((String[]) null, "读取记录");
        } else if (SaveData.isGameMode(2)) {
            String[] rankItems;
            items = ArrayUtil.append(rankItems = ArrayUtil.append((String[]) null, "上传积分"), "挑战时间");
        } else if (SaveData.isGameMode(1)) {
            items = ArrayUtil.append((String[]) null, "上传积分");
        }
        if (GameData.isPaidVersion || GameData.isDemoMode) {
            items = ArrayUtil.append(items, "游戏设置");
        }
        if (Config.canSave) {
            items = ArrayUtil.append(items, "存储记录");
        }
        String[] withHelp;
        String[] withCredits;
        // Help, credits and return to main are appended last in every mode, so they always close
        // the list in this order.
        String[] menuItems = ArrayUtil.append(withCredits = ArrayUtil.append(withHelp = ArrayUtil.append(items, "游戏帮助"), "制作人员"), "回主菜单");
        menu = new Menu((byte) 1, innerX, menuY, menuWidth, menuHeight, 5, ArrayUtil.lineHeight + 10, 17);
        menu.addTexts(menuItems);
        chapterList = new ScrollTextBox((byte) 1, innerX, textRowEnd, menuWidth, listHeight, 0);
        String rawText;
        String section;
        // Takes the "content:" to "contentEnd" block inside the "chapter1" section of
        // /data/chapter.txt and splits it on CRLF; this text is what the credits screen scrolls.
        String[] chapterLines = ArrayUtil.extractLines(section = ArrayUtil.extractSection(rawText = ArrayUtil.readText("/data/chapter.txt"), "chapter1:", "chapter1End"), "content:", "contentEnd", "\r\n");
        for (int index = 0; index < chapterLines.length; index++) {
            // 16777215 is 0xFFFFFF, so every line is drawn in white.
            chapterList.addText(chapterLines[index], "|", 17, 16777215);
        }
    }

    public final void paintContent(Graphics graphics) {
        drawFrame(graphics);
        drawTitleBar(graphics, 3);
        if (state == 0) {
            menu.paint(graphics);
            drawBottomBar(graphics, (byte) 2);
        } else if (state == 1) {
            // Panels that paint themselves return here, so this class draws no bottom bar over
            // them.
            if (menu.getSelectedText().equals("读取记录") || menu.getSelectedText().equals("存储记录")) {
                storageScreen.paintContent(graphics);
                return;
            } else if (menu.getSelectedText().equals("游戏帮助")) {
                helpScreen.paintContent(graphics);
                return;
            } else if (menu.getSelectedText().equals("游戏设置")) {
                settingsScreen.paintContent(graphics);
                return;
            } else if (menu.getSelectedText().equals("制作人员")) {
                drawLabel(graphics, "制作人员");
                chapterList.paint(graphics);
                // Scrolling is advanced from paint, so the credits text moves once per repaint
                // rather than per key press.
                chapterList.handleScrollKeys();
            } else if (menu.getSelectedText().equals("挑战时间")) {
                String startTime = DrawUtil.formatTime(PlayRecord.getStartTime());
                String nowTime = DrawUtil.formatTime(System.currentTimeMillis());
                // Labels and times share one line only when the screen is wide enough.
                boolean wide = GameCanvas.instance.screenWidth > ArrayUtil.font.stringWidth(
                        new StringBuffer().append("开始时间：").append(startTime).toString());
                short rowY = (short) getTextRowEnd();
                drawLabel(graphics, "挑战时间");
                graphics.setColor(16777215);
                if (wide) {
                    // Centres the whole start line; the current-time line shares that x and sits
                    // two rows lower.
                    short textX = (short) ((GameCanvas.instance.screenWidth
                            - ArrayUtil.font.stringWidth(new StringBuffer().append("开始时间：").append(startTime).toString())) / 2);
                    graphics.drawString(new StringBuffer().append("开始时间：").append(startTime).toString(), textX, rowY, 20);
                    graphics.drawString(new StringBuffer().append("当前时间：").append(nowTime).toString(), textX, rowY + (ArrayUtil.lineHeight << 1), 20);
                } else {
                    // In the narrow layout the x centres only the time string, and labels and
                    // times fall on rows 0, 1, 3 and 4 with row 2 left blank.
                    short textX = (short) ((GameCanvas.instance.screenWidth - ArrayUtil.font.stringWidth(startTime)) / 2);
                    graphics.drawString("开始时间：", textX, rowY, 20);
                    graphics.drawString(startTime, textX, rowY + ArrayUtil.lineHeight, 20);
                    graphics.drawString("当前时间：", textX, rowY + (ArrayUtil.lineHeight * 3), 20);
                    graphics.drawString(nowTime, textX, rowY + (ArrayUtil.lineHeight << 2), 20);
                }
            } else {
                // Any other label in state 1 draws nothing further, not even the bottom bar.
                return;
            }
            drawBottomBar(graphics, (byte) 5);
        }
    }

    public final void handleKey(int key) {
        if (state == 0) {
            // Activation: save and load each open a SaveLoadMenu with a different mode byte (0 and
            // 1), and each sub-screen is created fresh so it starts from its initial state.
            if (key == KeyMap.softLeftCode || key == 8) {
                if (menu.getSelectedText().equals("存储记录")) {
                    storageScreen = new SaveLoadMenu((byte) 0);
                    storageScreen.setCallback(this);
                    state = 1;
                    return;
                }
                if (menu.getSelectedText().equals("读取记录")) {
                    storageScreen = new SaveLoadMenu((byte) 1);
                    storageScreen.setCallback(this);
                    state = 1;
                    return;
                }
                if (menu.getSelectedText().equals("上传积分")) {
                    // Upload and return to main only raise a confirm dialog with ids 5 and 2;
                    // state stays 0, so the menu keeps showing behind it.
                    PopupDialog.showConfirm("上传积分成功将结束当前挑战，确定上传吗？", (byte) 5);
                    return;
                }
                if (menu.getSelectedText().equals("游戏设置")) {
                    settingsScreen = new GameSettingsPanel();
                    settingsScreen.setCallback(this);
                    state = 1;
                    return;
                }
                if (menu.getSelectedText().equals("游戏帮助")) {
                    helpScreen = new HelpScreen();
                    helpScreen.setCallback(this);
                    state = 1;
                    return;
                }
                if (menu.getSelectedText().equals("制作人员")) {
                    state = 1;
                    return;
                }
                if (menu.getSelectedText().equals("回主菜单")) {
                    PopupDialog.showConfirm("确定回主菜单吗？", (byte) 2);
                    return;
                }
                if (menu.getSelectedText().equals("挑战时间")) {
                    state = 1;
                    return;
                }
            } else if (key == 1 || key == 6) {
                // Codes 1 and 6 move the selection through navigate; any other key in state 0 is
                // ignored.
                menu.navigate(key, true);
                return;
            } else if (key == KeyMap.softRightCode) {
                // The right soft key leaves the home menu through this panel's own callback.
                fireCallback();
                return;
            }
        } else if (state == 1) {
            if (menu.getSelectedText().equals("游戏帮助")) {
                helpScreen.handleKey(key);
                return;
            }
            // Credits consume only the right soft key; resetting the scroll makes the next visit
            // start at the top.
            if (menu.getSelectedText().equals("制作人员")) {
                if (key == KeyMap.softRightCode) {
                    chapterList.resetScroll();
                    state = 0;
                    return;
                }
            } else if (menu.getSelectedText().equals("游戏设置")) {
                settingsScreen.handleKey(key);
                return;
            }
            if (menu.getSelectedText().equals("存储记录") || menu.getSelectedText().equals("读取记录")) {
                storageScreen.handleKey(key);
                return;
            }
            // The challenge-time view has no sub-panel, so the right soft key goes straight back
            // to the menu.
            if (menu.getSelectedText().equals("挑战时间") && key == KeyMap.softRightCode) {
                state = 0;
            }
        }
    }

    /**
     * Drops every sub-panel reference and returns to the menu; the next selection builds a new
     * panel.
     */
    public final void reset() {
        settingsScreen = null;
        helpScreen = null;
        storageScreen = null;
        state = 0;
    }
}
