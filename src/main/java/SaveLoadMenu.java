/*
 * Panel listing Config.rmsCount save slots, each with its stored title and time plus a difficulty
 * icon; mode 0 saves into the chosen slot and mode 1 loads it. Up and down keys move the
 * selection, a confirm key acts on the slot, and soft right fires the callback to close. A save
 * shows a popup and passes a ConfirmAction to the object pool; while that popup exists every key
 * is ignored, until reset clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Save/load menu screen listing the save slots.
 */
public final class SaveLoadMenu extends UiPanel implements Resettable {

	private LoadingIndicator popup;
	private byte mode;
	/**
	 * The currently selected item.
	 */
	private byte selected;
	private Image icon;
	private int listX;
	private int listWidth;
	private int rowHeight;
	private int listY;
	private String title;

	public SaveLoadMenu(byte mode) {
		this.mode = mode;
		this.title = "";
		if (mode == 0) {
			this.title = "\u5B58\u50A8\u8BB0\u5F55";
		} else {
			if (mode == 1) {
				this.title = "\u8BFB\u53D6\u8BB0\u5F55";
			}
		}

		this.icon = DrawUtil.loadImageIfMissing(null, "/sys/ui_dl.png", -1, false);
		this.listX = this.getInnerX() + 5;
		// Subtracting listX twice gives equal left and right margins.
		this.listWidth = (GameCanvas.instance.screenWidth - (this.listX << 1));
		this.rowHeight = ArrayUtil.lineHeight << 1;
		// The list is centred vertically between the title text and the bottom bar: with 3 slots
		// and rowHeight 28 the block is 3*28 + 2*5 = 94 pixels. On a 320 pixel screen with text
		// ending at 40 and a 30 pixel bar, listY is 40 + 78 = 118.
		this.listY = getTextRowEnd()
				+ (GameCanvas.instance.screenHeight - getTextRowEnd() - this.getBottomBarHeight() - (Config.rmsCount
						* this.rowHeight + 5 * (Config.rmsCount - 1)))
				/ 2;
	}

	public final void paintContent(Graphics g) {
		this.drawFrame(g);
		this.paintTitle(g);
		this.drawLabel(g, this.title);

		for (int i = 0; i < Config.rmsCount; ++i) {
			short offset = (short) ((5 + this.rowHeight) * i);
			boolean isSelected = i == this.selected;
			this.drawButton(g, this.listX, this.listY + offset, this.listWidth, this.rowHeight, isSelected);
			if (isSelected) {
				g.setColor(16777214);
			} else {
				g.setColor(7829367);
			}

			if (SaveData.storyTitles[i].equals("")) {
				// Anchor 17 is HCENTER | TOP; an empty slot shows one line lowered by half a line
				// height, and a used slot shows its title and time on two lines.
				g.drawString("\u6CA1\u6709\u8BB0\u5F55", GameCanvas.instance.screenWidth / 2, this.listY
						+ ArrayUtil.lineHeight / 2 + offset, 17);
			} else {
				g.drawString(SaveData.storyTitles[i], GameCanvas.instance.screenWidth / 2, this.listY + offset, 17);
				g.drawString(SaveData.storyTimes[i], GameCanvas.instance.screenWidth / 2, this.listY
						+ ArrayUtil.lineHeight + offset, 17);
			}

			short iconIndex;
			// The icon strip is split into equal frames, one per friendData entry; an unknown
			// difficulty draws no icon.
			if ((iconIndex = GameData.indexOfByte(GameData.friendData, SaveData.storyDifficulties[i])) >= 0) {
				ArrayUtil.drawImageFrame(g, this.icon, this.icon.getWidth()
						/ GameData.friendData.length, this.icon.getHeight(), GameData.tradeData[iconIndex],
						this.listX + 15, this.listY + offset + this.rowHeight / 2 - 5, 6);
			}
		}

		this.drawBottomBar(g, (byte) 2);
		if (this.popup != null) {
			this.popup.paint(g);
		}

	}

	public final void handleKey(int key) {
		if (this.popup != null) {
			return;
		}

		if (key == KeyMap.softLeftCode || key == 8 || key == 51) {
			if (this.mode == 0) {
				this.popup = new LoadingIndicator("\u5B58\u50A8\u4E2D");
				ObjectPool.getInstance().release(new ConfirmAction(this));
			} else {
				if (this.mode == 1 && !SaveData.storyTitles[this.selected].equals("")) {
					GameCanvas canvas = GameCanvas.instance;
					byte slot = this.selected;
					// Order matters: resetWorld clears worldScreen, so the new controller is
					// created after it, and the slot is loaded before loading begins.
					GameCanvas.state = 0;
					GameController.resetWorld();
					canvas.worldScreen = new GameController();
					SaveData.lastSavedSlot = (byte) slot;
					SaveData.loadGame(slot);
					GameCanvas.state = 5;
					canvas.worldScreen.enterLoading();
					canvas.mainMenuScreen = null;
					DrawUtil.clearCaches();
					if (SaveData.isGameMode((byte) 0)) {
						PurchaseScreen.open();
					}

					this.fireCallback();
				}
			}
		} else if (key != 1 && key != 6) {
			if (key == KeyMap.softRightCode) {
				this.fireCallback();
			}

		} else {
			// Keys 1 and 6 move the selection within 0 to rmsCount - 1 through stepIndex.
			this.selected = (byte) DrawUtil.stepIndex(this.selected, 0, Config.rmsCount - 1, key, false);
		}
	}

	public final void reset() {
		this.popup = null;
	}

	static byte getSelected(SaveLoadMenu menu) {
		return menu.selected;
	}
}
