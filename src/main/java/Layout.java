/*
 * Lays out a vertical, scrollable page of Widget items between a top bar and a bottom bar of equal
 * height. OK and back Labels, a modal message box and a loading strip are drawn over it. addItem
 * lays out each item against this Layout and grows the total content height, and the first
 * focusable item added gets focus. Key and pointer input scroll the content, move focus among
 * focusable items that lie fully in the visible band, and pass the focused item, a button or a
 * tapped item to the registered ActionListener. While loading, input is ignored; while the dialog
 * is shown, input only dismisses it. setNavigator must be called before any action input arrives.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Layout {
	private Image logoImage, logoTitleImage, backImage, urlImage, bottomImage;// 顶部栏和底部栏图片
	private short width, height;// 屏幕的宽度高度
	private boolean showLogo = true;// 是否显示logo
	private boolean showTitle; // 是否显示标题
	private boolean dialogShown;// 对话框提示是否显示
	private String[] dialogLines;// 对话框要显示的文本
	private boolean loading;// 加载提示
	private String loadingText;
	private StringBuffer loadingDots;
	private MIDlet midlet;// 游戏主类
	private Vector items;// 装载子项的容器
	private Widget focusItem;// 获取焦点项
	private ActionListener navigator;// 注册动作事件监听器
	/**
	 * Height of both the top and bottom bars; drawBottomBar and the scroll arrows reuse it.
	 */
	private short topBarHeight;// 栏的高度
	private short margin;// 边界值
	/**
	 * contentTop is the content y where the first item starts. scrollRange is the visible band:
	 * screen height minus twice (bar height + margin). contentHeight sums each item's height plus
	 * one margin.
	 */
	private short contentTop, scrollRange, contentHeight;// 可滚动区域的上边界y值
														// 可滚动区域的高度
														// 内容总高度
	private short scrollOffset;// 可滚动y的偏移量
	/**
	 * Y from the last press or drag step; dragBy subtracts the new y from it to get the scroll
	 * change.
	 */
	private int lastPointerY;// 上次触摸的y坐标
	private short dialogX, dialogW, dialogH, dialogY;
	private Label okButton, backButton;

	/**
	 * Bar height and margin are fixed at 29 and 5. Each image may be null, and the drawing methods
	 * check for that.
	 */
	public Layout(MIDlet midlet, int width, int height) {
		logoImage = ImageLoader.loadImage("/ui/topbar_logo.gf", -1); //$NON-NLS-1$
		logoTitleImage = ImageLoader.loadImage("/ui/topbar_logo_title.gf", -1); //$NON-NLS-1$
		backImage = ImageLoader.loadImage("/ui/topbar_back.gf", -1); //$NON-NLS-1$
		urlImage = ImageLoader.loadImage("/ui/topbar_url.gf", -1); //$NON-NLS-1$
		bottomImage = ImageLoader.loadImage("/ui/bottom_back.gf", -1); //$NON-NLS-1$
		this.width = (short) width;
		this.height = (short) height;
		this.loadingDots = new StringBuffer(""); //$NON-NLS-1$
		this.midlet = midlet;
		this.items = new Vector();// 创建集合容器存储子项
		this.topBarHeight = 29;
		this.margin = 5;
		this.contentTop = (short) (this.topBarHeight + this.margin);
		// For example, a 320-high screen gives contentTop 34 and scrollRange 320 - 68 = 252.
		this.scrollRange = (short) (height - ((this.topBarHeight + this.margin) << 1));
		this.okButton = new Label("确定", (byte) 0);
		this.backButton = new Label("返回", (byte) 1);
		this.okButton.layout(this);
		this.backButton.layout(this);
	}

	public final void setNavigator(ActionListener navigator) {
		// 注册动作事件监听器
		this.navigator = navigator;
	}

	/**
	 * Paint order sets the layering. Background and scrolled items come first, then bars, arrows,
	 * buttons, dialog and loading strip, so the bars cover items scrolled beneath them.
	 */
	public final void paint(Graphics g) {
		g.setFont(ArrayUtil.font);
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0x3e3830);
		g.fillRect(0, 0, this.width, this.height);
		// 设置滚动区域偏移值
		g.translate(0, -scrollOffset);
		for (byte i = 0; i < this.items.size(); i++) {
			Widget item = (Widget) this.items.elementAt(i);
			item.paint(g);
		}// 向上偏移值恢复
		g.translate(0, scrollOffset);
		// 绘制顶部栏
		this.drawTopBar(g);
		// 绘制底部栏
		this.drawBottomBar(g);
		// 绘制滚动提示箭头
		this.drawScrollBarTip(g);
		// 绘制确认返回按钮
		this.okButton.paint(g);
		this.backButton.paint(g);
		// 绘制消息提示框
		this.drawMessageBox(g);
		// 绘制等待加载状态
		this.drawLoadingStatus(g);
	}

	/**
	 * The strip sits just above the bottom bar, with the dots drawn right after the centered text.
	 * The dots grow by one each paint, showing zero to four and then starting again from none.
	 */
	private void drawLoadingStatus(Graphics g) {
		if (this.loading) {
			short width = this.width;
			short height = ArrayUtil.fontHeight;
			short y = (short) (this.height - this.topBarHeight - ArrayUtil.fontHeight - 2);
			g.setColor(0xffffff);
			g.fillRect(0, y, width, height);
			g.setColor(0xab0000);
			g.drawString(this.loadingText, this.width / 2, y, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString(this.loadingDots.toString(), this.width / 2
					+ ArrayUtil.font.stringWidth(this.loadingText) / 2, y,
					Graphics.TOP | Graphics.LEFT);
			if (this.loadingDots.length() < 4) {
				this.loadingDots.append("."); //$NON-NLS-1$
			} else {
				this.loadingDots = new StringBuffer(""); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Draws a one-pixel black border, the lines from dialogY plus the margin, and a final row of
	 * font height with the OK caption aligned to the box bottom.
	 */
	private void drawMessageBox(Graphics g) {
		if (this.dialogShown) {
			g.setColor(0x000000);
			g.fillRect(this.dialogX - 1, this.dialogY - 1, this.dialogW + 2,
					this.dialogH + 2);
			g.setColor(0xf0e57d);
			g.fillRect(this.dialogX, this.dialogY, this.dialogW, this.dialogH);
			g.setColor(0x000000);
			for (byte i = 0; i < this.dialogLines.length; i++) {
				g.drawString(this.dialogLines[i], this.dialogX + 5, this.dialogY
						+ this.margin + ArrayUtil.fontHeight * i, Graphics.TOP
						| Graphics.LEFT);
			}
			g.setColor(0xffbd43);
			g.fillRect(this.dialogX, this.dialogY + this.dialogH
					- ArrayUtil.fontHeight, this.dialogW, ArrayUtil.fontHeight);
			g.setColor(0x000000);
			g.drawString("确定", this.width / 2, this.dialogY + this.dialogH,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * The bar image is tiled from x 0 across the full width, or a plain bar is filled when it is
	 * missing. The title image is placed right of the logo image's width, with a centered text
	 * title when that image is missing. The right-hand image is shown only with the logo and on
	 * screens wider than 128.
	 */
	private void drawTopBar(Graphics g) {
		if (this.backImage != null) {
			for (int i = 0; i < this.width; i += this.backImage.getWidth())
				g.drawImage(this.backImage, i, 0, Graphics.TOP
						| Graphics.LEFT);
		} else {
			g.setColor(0xefebe7);
			g.fillRect(0, 0, this.width, this.topBarHeight);
		}
		if (this.showLogo && (this.logoImage != null)) {
			g.drawImage(this.logoImage, 4, 0, Graphics.TOP
					| Graphics.LEFT);
		}
		if (this.showTitle) {
			if (this.logoTitleImage != null) {
				g.drawImage(this.logoTitleImage, 4
						+ (this.logoImage != null ? this.logoImage.getWidth()
								: 0), 0, Graphics.TOP | Graphics.LEFT);
			} else {
				DrawUtil.drawStringAligned(g, "支付信息", this.width / 2,
						(this.topBarHeight - ArrayUtil.fontHeight) / 2, 0xe04812,
						0xffffff, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (this.showLogo && (this.width > 128) && (this.urlImage != null)) {
			g.drawImage(this.urlImage, this.width - 4, 0, Graphics.TOP
					| Graphics.RIGHT);
		}
	}

	/**
	 * Shown only when content is taller than the visible band: two small triangles centered in the
	 * bottom bar. The up arrow is grey at offset 0, the down arrow grey once the offset reaches
	 * its maximum, and black otherwise.
	 */
	private void drawScrollBarTip(Graphics g) {
		int xMiddle = this.width / 2;
		int yMiddle = this.height - this.topBarHeight / 2;
		if (this.contentHeight > scrollRange) {
			if (this.scrollOffset == 0) {
				g.setColor(0x707070);
			} else {
				g.setColor(0x000000);
			}
			g.fillTriangle(xMiddle, yMiddle - 5, xMiddle - 5, yMiddle,
					xMiddle + 5, yMiddle);
			if (this.scrollOffset >= this.contentHeight - this.scrollRange) {
				g.setColor(0x707070);
			} else {
				g.setColor(0x000000);
			}
			g.fillTriangle(xMiddle, yMiddle + 5, xMiddle + 4, yMiddle + 1,
					xMiddle - 4, yMiddle + 1);
		}

	}

	/**
	 * Tiles are anchored by their bottom edge to the screen bottom; the fallback rectangle reuses
	 * the top bar height.
	 */
	private void drawBottomBar(Graphics g) {
		if (this.bottomImage != null) {
			for (int i = 0; i < this.width; i += this.bottomImage.getWidth())
				g.drawImage(this.bottomImage, i, this.height,
						Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.setColor(0xefebe7);
			g.fillRect(0, this.height - this.topBarHeight, this.width,
					this.topBarHeight);
		}
	}

	public final void handleKey(int code) {
		if (this.loading)
			return;
		if (this.dialogShown) {
			// With the dialog up, only the left soft key or code 8 closes it; every other key is
			// swallowed.
			if ((code == KeyMap.softLeftCode) || (code == 8)) {
				this.dialogShown = false;
			}
			return;
		}
		// Codes 1 and 6 first scroll by one font height, then move focus to the nearest focusable
		// item in that direction that is fully visible after the scroll. If there is none, focus
		// stays where it is while the page scrolls.
		if ((code == 1) || (code == 6)) {
			if (code == 1)
				this.scroll(-ArrayUtil.fontHeight);
			else if (code == 6) {
				this.scroll(ArrayUtil.fontHeight);
			}

			// With no focus, indexOf gives -1, so moving up finds nothing and moving down searches
			// from index 0.
			int focusIndex = this.getFocusIndex();
			if (code == 1) {
				for (int i = focusIndex - 1; i >= 0; i--) {
					Widget item = (Widget) this.items.elementAt(i);
					if ((item.isFocusable()) && this.isItemVisible(item)) {
						this.setFocus(item);
						return;
					}
				}
			} else if (code == 6) {
				for (int i = focusIndex + 1; i <= this.items.size() - 1; i++) {
					Widget item = (Widget) this.items.elementAt(i);
					if ((item.isFocusable()) && this.isItemVisible(item)) {
						this.setFocus(item);
						return;
					}
				}
			}
		} else if (code == KeyMap.softLeftCode) {// 如果是OK键
			if (this.focusItem != null) {
				this.navigator.actionPerformed(this.focusItem);
			} else {
				this.navigator.actionPerformed(this.okButton);
			}
		} else if (code == KeyMap.softRightCode) {// 如果是Back键
			this.navigator.actionPerformed(this.backButton);
		}
	}

	/**
	 * An item counts only when it lies wholly inside contentTop + offset to contentTop +
	 * scrollRange + offset, in content coordinates. For example, with contentTop 34, range 252 and
	 * offset 16 the band is 50 to 302, so an item spanning 40 to 60 is hidden and one spanning 50
	 * to 70 is visible.
	 */
	private boolean isItemVisible(Widget item) {
		boolean isVisible = false;
		if (item == null) {
			isVisible = false;
		} else if ((item.getY() >= this.contentTop + this.scrollOffset)
				&& ((item.getY() + item.getHeight()) <= (this.contentTop
						+ this.scrollRange + this.scrollOffset))) {
			isVisible = true;
		}
		return isVisible;
	}

	/**
	 * Clamps the offset to 0..contentHeight - scrollRange. For example, with content 300 and range
	 * 252 the maximum is 48, so offset 40 plus 16 becomes 48. When content fits, the offset is
	 * left unchanged.
	 */
	private void scroll(int changeY) {
		if (this.contentHeight > this.scrollRange) {
			this.scrollOffset += changeY;
			if (this.scrollOffset < 0)
				this.scrollOffset = 0;
			else if (this.scrollOffset > this.contentHeight - this.scrollRange)
				this.scrollOffset = (short) (this.contentHeight - this.scrollRange);
		}
	}

	public final void enableTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	/**
	 * Also true when the content fits, since the limit is then zero or negative and the offset
	 * never drops below 0.
	 */
	public final boolean isAtEnd() {
		return (this.scrollOffset >= this.contentHeight - this.scrollRange);
	}

	public final void setButtonTexts(String ok, String back) {
		this.okButton.setText(ok);
		this.backButton.setText(back);
	}

	/**
	 * layout runs before this item's height is added, so getContentHeight at that moment returns
	 * the total of the earlier items. Each item adds its height plus one margin: items of 20 and
	 * 30 with margin 5 give 60.
	 */
	public final void addItem(Widget item) {
		this.items.addElement(item);
		item.layout(this);
		this.contentHeight = ((short) (this.contentHeight + item.getHeight()));
		this.contentHeight = ((short) (this.contentHeight + this.margin));
		if ((this.focusItem == null) && (item.isFocusable())) {
			setFocus(item);
		}
	}

	/**
	 * Returns -1 when nothing has focus.
	 */
	public final int getFocusIndex() {
		return this.items.indexOf(this.focusItem);
	}

	/**
	 * An out-of-range index only prints a message, and setFocus refuses targets that are not
	 * focusable.
	 */
	public final void focusAt(int atIndex) {
		if ((atIndex >= 0) && (atIndex <= this.items.size() - 1)) {
			setFocus((Widget) this.items.elementAt(atIndex));
		} else
			System.out.println("设置焦点的参考下标不存在 错误码：" + atIndex); //$NON-NLS-1$
	}

	/**
	 * Clears the old item's selected flag before setting the new one, so at most one item shows as
	 * selected.
	 */
	private void setFocus(Widget item) {
		if (item.isFocusable()) {
			if (this.focusItem != null)
				this.focusItem.setSelected(false);
			item.setSelected(true);
			this.focusItem = item;
		} else {
			System.out.println("要设置为焦点的组件不可被操作"); //$NON-NLS-1$
		}
	}

	/**
	 * Resets items, content height, offset and focus; the dialog, loading state and buttons are
	 * left as they are.
	 */
	public final void clear() {
		this.contentHeight = 0;
		this.scrollOffset = 0;
		this.items.removeAllElements();
		this.focusItem = null;
	}

	/**
	 * The box is inset 20 on each side and its lines are wrapped to dialogW - 10 pixels. The
	 * height holds the lines plus two more rows and 5 extra, so three lines at font height 16 give
	 * 16 * 5 + 5 = 85, centered vertically. A null message changes nothing.
	 */
	public final void showDialog(String message) {
		if (message != null) {
			this.dialogX = 20;
			this.dialogW = (short) (this.width - (this.dialogX << 1));
			this.dialogLines = ArrayUtil.wrapText(message, "|", this.dialogW - 10); //$NON-NLS-1$
			this.dialogH = (short) (ArrayUtil.fontHeight * (this.dialogLines.length + 2) + 5);
			this.dialogY = (short) ((this.height - this.dialogH) / 2);
			this.dialogShown = true;
		}
	}

	public final void showLoading(String text) {
		this.loading = true;
		this.loadingText = text;
	}

	public final void hideLoading() {
		this.loading = false;
		this.loadingText = ""; //$NON-NLS-1$
	}

	/**
	 * A tap while the dialog is shown only closes it. Otherwise the y is stored for dragging and
	 * the buttons are tested in screen coordinates. Items are tested with y shifted by
	 * scrollOffset into content coordinates, and the first match wins. A first tap on a focusable
	 * item focuses it and a second tap activates it; a non-focusable item fires at once.
	 */
	public final void handlePointer(int x, int y) {
		if (this.loading) {
			return;
		} else {
			if (this.dialogShown) {
				this.dialogShown = false;
				return;
			}
			this.lastPointerY = y;
			if (this.okButton.contains(x, y)) {
				if (this.focusItem != null) {
					this.navigator.actionPerformed(this.focusItem);
				} else {
					this.navigator.actionPerformed(this.okButton);
				}
				return;
			} else if (this.backButton.contains(x, y)) {
				this.navigator.actionPerformed(this.backButton);
				return;
			}
			for (byte i = 0; i < this.items.size(); i++) {
				Widget item;
				if ((item = (Widget) this.items.elementAt(i)).contains(x, y
						+ this.scrollOffset)) {
					if (item.isFocusable()) {
						if (item.equals(this.focusItem)) {
							this.navigator.actionPerformed(this.focusItem);
							return;
						} else {
							setFocus(item);
							return;
						}
					} else {
						this.navigator.actionPerformed(item);
						return;
					}
				}
			}
		}
	}

	/**
	 * Dragging up (smaller y) increases the offset, so content follows the finger. This relies on
	 * lastPointerY set by handlePointer.
	 */
	public final void dragBy(int y) {
		if (this.loading) {
			return;
		} else if (this.dialogShown) {
			return;
		} else {
			// Pressing at y 200 and dragging to 180 scrolls by +20, subject to the clamp in
			// scroll.
			this.scroll(this.lastPointerY - y);
			this.lastPointerY = y;
		}

	}

	public final short getMargin() {
		return this.margin;
	}

	public final short getContentTop() {
		return (this.contentTop);
	}

	public final short getWidth() {
		return this.width;
	}

	public final short getHeight() {
		return this.height;
	}

	public final short getContentHeight() {
		return this.contentHeight;
	}

	public final short getTopBarHeight() {
		return this.topBarHeight;
	}

	public final Label getOkButton() {
		return okButton;
	}

	public final Label getBackButton() {
		return backButton;
	}

	public final boolean isShowLogo() {
		return this.showLogo;
	}

	/**
	 * 获取游戏主类
	 */
	public final MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Builds new Labels with their byte arguments swapped: normal gives OK 1 and back 0, otherwise
	 * OK 0 and back 1 as in the constructor. Texts set earlier through setButtonTexts are replaced
	 * by the defaults, and the getters return the new objects.
	 */
	public final void setButtonStyle(boolean normal) {
		if (!normal) {
			this.okButton = new Label("确定", (byte) 0);
			this.backButton = new Label("返回", (byte) 1);
		} else {
			this.okButton = new Label("确定", (byte) 1);
			this.backButton = new Label("返回", (byte) 0);
		}
		this.okButton.layout(this);
		this.backButton.layout(this);
	}
}
