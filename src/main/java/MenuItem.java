/*
 * Draws one entry of the menus on a MainMenuScreen, and reads all its images, cell sizes and state
 * through that screen's static accessors. The screen state picks the layout: state 2 draws
 * main-menu cells with a picture that depends on whether the story is open, state 3 draws plain
 * sub-menu cells, and any other state draws nothing. A selected entry gets a translucent
 * full-width bar and the gun panel, and also its highlighted picture and aim marker while the
 * screen is not animating. An unselected entry gets only the plain picture.
 */
import javax.microedition.lcdui.Graphics;

final class MenuItem implements Renderable {
	private final MainMenuScreen screen;
	private byte frame;
	private byte kind;
	private String label;

	public MenuItem(MainMenuScreen screen, byte frame, int kind, String label) {
		this.screen = screen;
		this.frame = frame;
		this.kind = (byte) kind;
		this.label = label;
	}

	public final String getLabel() {
		return this.label;
	}

	/**
	 * Returns the kind given to the constructor, widened to short.
	 */
	public final short getSize() {
		return this.kind;
	}

	public final void draw(Graphics g, int x, int y, boolean selected) {
		int centerX;
		if (MainMenuScreen.getState(this.screen) == 2) {
			// centerX is the horizontal middle of the cell and is the x position at which the
			// entry picture is drawn.
			centerX = x
					+ MainMenuScreen.getMainMenu(this.screen).cellWidth / 2;
			if (selected) {
				DrawUtil.fillTranslucentRect(
						g,
						0,
						y,
						GameCanvas.instance.screenWidth,
						MainMenuScreen.getMainMenu(this.screen).cellHeight,
						8624546, 70);
				if (!MainMenuScreen.isAnimating(this.screen)) {
					// pickImage chooses between the B image and the B frame image by
					// SaveData.isStoryOpen(kind); the frame height passed is the image height
					// divided by the screen's row count, and this.frame picks the frame.
					ArrayUtil.drawImageFrame(
							g,
							UiPanel.pickImage(
									MainMenuScreen.getItemImageB(this.screen),
									MainMenuScreen.getItemFrameB(this.screen),
									SaveData.isStoryOpen(this.kind)),
							MainMenuScreen.getItemImageB(this.screen).getWidth(),
							MainMenuScreen.getItemImageB(this.screen).getHeight()
									/ MainMenuScreen.getMenuRows(this.screen),
							this.frame, centerX, y, 17);
					// Only kinds 1 and 2 draw a lock, taken from one half of the lock image, the
					// second half when that story is open, at the cell's right edge (centerX +
					// cellWidth / 2) and vertical middle.
					if (this.kind == 1 || this.kind == 2) {
						ArrayUtil.drawImageFrame(
								g,
								MainMenuScreen.getLockImage(this.screen),
								MainMenuScreen.getLockImage(this.screen).getWidth() / 2,
								MainMenuScreen.getLockImage(this.screen).getHeight(),
								SaveData.isStoryOpen(this.kind) ? 1 : 0,
								centerX
										+ MainMenuScreen.getMainMenu(this.screen).cellWidth / 2,
								y
										+ MainMenuScreen.getMainMenu(this.screen).cellHeight
										/ 2, 6);
					}

					// The SMS icon sits half a lock width right of the lock, only while the
					// network is busy and the story is still closed; anchor 6 is Graphics.VCENTER
					// | Graphics.LEFT.
					if ((this.kind == 1 || this.kind == 2)
							&& GameData.isNetworkBusy && !SaveData.isStoryOpen(this.kind)) {
						g.drawImage(
								MainMenuScreen.getSmsIcon(this.screen),
								centerX
										+ MainMenuScreen.getMainMenu(this.screen).cellWidth
										/ 2 + MainMenuScreen.getLockImage(this.screen).getWidth()
										/ 2,
								y + MainMenuScreen.getMainMenu(this.screen).cellHeight
										/ 2, 6);
					}

					MainMenuScreen.drawAim(this.screen, g, centerX,
							y + MainMenuScreen.getMainMenu(this.screen).cellHeight
									/ 2);
				}

				// The gun panel is drawn for a selected entry even while animating, given the
				// points one cell width left of centerX and centerX, both at the cell's vertical
				// middle.
				MainMenuScreen.drawGunPanel(this.screen, g, centerX
						- MainMenuScreen.getMainMenu(this.screen).cellWidth, y
						+ MainMenuScreen.getMainMenu(this.screen).cellHeight / 2,
						centerX, y + MainMenuScreen.getMainMenu(this.screen).cellHeight
								/ 2);
			} else {
				ArrayUtil.drawImageFrame(
						g,
						UiPanel.pickImage(
								MainMenuScreen.getItemImageA(this.screen),
								MainMenuScreen.getItemFrameA(this.screen),
								SaveData.isStoryOpen(this.kind)),
						MainMenuScreen.getItemImageA(this.screen).getWidth(),
						MainMenuScreen.getItemImageA(this.screen).getHeight()
								/ MainMenuScreen.getMenuRows(this.screen),
						this.frame, centerX, y, 17);
				if (this.kind == 1 || this.kind == 2) {
					ArrayUtil.drawImageFrame(
							g,
							MainMenuScreen.getLockImage(this.screen),
							MainMenuScreen.getLockImage(this.screen).getWidth() / 2,
							MainMenuScreen.getLockImage(this.screen).getHeight(),
							SaveData.isStoryOpen(this.kind) ? 1 : 0,
							centerX + MainMenuScreen.getMainMenu(this.screen).cellWidth
									/ 2,
							y + MainMenuScreen.getMainMenu(this.screen).cellHeight
									/ 2, 6);
				}

				if ((this.kind == 1 || this.kind == 2)
						&& GameData.isNetworkBusy && !SaveData.isStoryOpen(this.kind)) {
					g.drawImage(MainMenuScreen.getSmsIcon(this.screen),
							centerX + MainMenuScreen.getMainMenu(this.screen).cellWidth
									/ 2 + MainMenuScreen.getLockImage(this.screen).getWidth()
									/ 2,
							y + MainMenuScreen.getMainMenu(this.screen).cellHeight
									/ 2, 6);
				}
			}
		} else if (MainMenuScreen.getState(this.screen) == 3) {
			centerX = x + MainMenuScreen.getSubMenu(this.screen).cellWidth
					/ 2;
			if (selected) {
				DrawUtil.fillTranslucentRect(
						g,
						0,
						y,
						GameCanvas.instance.screenWidth,
						MainMenuScreen.getSubMenu(this.screen).cellHeight,
						8624546, 70);
				if (!MainMenuScreen.isAnimating(this.screen)) {
					// Sub-menu pictures are passed a quarter of the image height as the frame
					// height, and this.frame picks the frame.
					ArrayUtil.drawImageFrame(
							g,
							MainMenuScreen.getItemHighlightB(this.screen),
							MainMenuScreen.getItemHighlightB(this.screen).getWidth(),
							MainMenuScreen.getItemHighlightB(this.screen).getHeight()
									/ 4, this.frame, centerX, y, 17);
					MainMenuScreen.drawAim(this.screen, g, centerX,
							y + MainMenuScreen.getSubMenu(this.screen).cellHeight
									/ 2);
				}

				MainMenuScreen.drawGunPanel(this.screen, g, centerX
						- MainMenuScreen.getSubMenu(this.screen).cellWidth, y
						+ MainMenuScreen.getSubMenu(this.screen).cellHeight / 2,
						centerX, y + MainMenuScreen.getSubMenu(this.screen).cellHeight
								/ 2);
			} else {
				ArrayUtil.drawImageFrame(
						g,
						MainMenuScreen.getItemHighlightA(this.screen),
						MainMenuScreen.getItemHighlightA(this.screen).getWidth(),
						MainMenuScreen.getItemHighlightA(this.screen).getHeight()
								/ 4, this.frame, centerX, y, 17);
			}
		}

	}
}
