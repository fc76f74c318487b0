/*
 * Arranges Renderable entries in a box as a single-column list (types 0, 1 and 3) or a grid (type
 * 2), tracking a selected index and the first visible row. The constructor trims the box to a
 * whole number of cells and places it by the anchor, and navigate moves the selection by entry or
 * by row. paint first moves firstRow so the selected row is in view, then draws only the visible
 * rows. It adds a focus marker for grids and arrows when rows are hidden above or below. addEntry
 * builds MenuCell entries that hold a reference to this Menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
	private byte type;// 菜单类型
	private Image arrowImage;

	/**
	 * 菜单位置坐标 x y
	 */
	public short x, y;

	/**
	 * 列表区域宽度 高度
	 */
	public short itemWidth;
	private short itemHeight;

	private short gapX, gapY;// 分别设置它的间隙值Gap

	public short cellWidth, cellHeight;// 单项一格的宽度高度

	/**
	 * Rows that fit in the box; paint draws at most this many.
	 */
	public byte visibleRows;

	/**
	 * 1 for lists; for grids, the number of cells that fit across.
	 */
	private byte columnCount;// 列

	/**
	 * selected is a flat index into items; its row is selected / columnCount.
	 */
	private short firstRow, selected;// 首个可见行 选中项

	/**
	 * showSelectionBox is set only for grids, which get a marker drawn over the selected cell.
	 */
	private boolean focused, showSelectionBox, countsShown;

	private Renderable[] items;

	/**
	 * Lists have no horizontal gap; grids use the gap in both directions. For example, with height
	 * 100, gap 5 and cell 20, computeCount gives (100 + 5) / 25 = 4 rows and alignOffset trims the
	 * height to 95, which is 4 cells and 3 gaps.
	 */
	public Menu(byte type, int x, int y, int width, int height, int gap,
			int cellSize, int align) {
		this.type = type;
		this.arrowImage = DrawUtil
				.loadImageIfMissing(this.arrowImage, "/sys/ui_arrow_h.png", 1, true); //$NON-NLS-1$
		if ((type == 0) || (type == 1) || (type == 3)) {
			this.gapX = 0;
			this.gapY = (short) gap;
			this.itemWidth = ((short) width);
			this.itemHeight = alignOffset(height, gap, cellSize);
			this.columnCount = 1;
			this.visibleRows = computeCount(height, gap, cellSize);
			this.cellWidth = this.itemWidth;
			this.cellHeight = ((short) cellSize);
		} else if (type == 2) {
			this.gapX = ((short) gap);
			this.gapY = ((short) gap);
			this.itemWidth = alignOffset(width, gap, cellSize);
			this.itemHeight = alignOffset(height, gap, cellSize);
			this.columnCount = computeCount(width, gap, cellSize);
			this.visibleRows = computeCount(height, gap, cellSize);
			this.cellWidth = ((short) cellSize);
			this.cellHeight = ((short) cellSize);

			this.showSelectionBox = true;
		}
		// The trimmed box is placed within the given box according to the anchor.
		int[] pos = DrawUtil.alignOffset(this.itemWidth, this.itemHeight, x, y,
				width, height, align);
		this.x = ((short) pos[0]);
		this.y = ((short) pos[1]);

		this.focused = true;
	}

	public final void addTexts(String[] atexts) {
		if (atexts != null)
			for (int i = 0; i < atexts.length; i++)
				addEntry(0, 0, 0, atexts[i], null, null);
	}

	public final void addEntry(int required, int size, int listType,
			String label, byte[] data, Image image) {
		appendItem(new MenuCell(this, required, size, listType, label, data, image));
	}

	/**
	 * The array grows by one per call, copying every earlier entry.
	 */
	public final void appendItem(Renderable item) {
		if (this.items == null) {
			this.items = new Renderable[1];
		} else {
			Renderable[] newItems = new Renderable[this.items.length + 1];
			System.arraycopy(this.items, 0, newItems, 0, this.items.length);
			this.items = newItems;
		}
		this.items[(this.items.length - 1)] = item;
	}

	/**
	 * firstRow is kept; the next paint with entries pulls it back to row 0 because the selection
	 * is above it.
	 */
	public final void clear() {
		this.items = null;
		this.selected = 0;
	}

	public final void setFocused(boolean focused) {
		if (this.focused != focused) {
			this.focused = focused;
		}
	}

	public final short getFirstRow() {
		return this.firstRow;
	}

	/**
	 * The argument is ignored; the flag can only be switched on.
	 */
	public final void showCounts(boolean ignored) {
		this.countsShown = true;
	}

	/**
	 * Returns 0 when the menu is empty or the index is past the end.
	 */
	public final short getSelectedValue() {
		if ((this.items != null) && (this.selected < this.items.length))
			return this.items[this.selected].getSize();
		else {
			return 0;
		}
	}

	public final String getSelectedText() {
		if ((this.items != null) && (this.selected < this.items.length)) {
			return this.items[this.selected].getLabel();
		} else {
			return null;
		}
	}

	public final int getItemCount() {
		if (this.items != null) {
			return this.items.length;
		} else {
			return 0;
		}
	}

	/**
	 * Clamps into 0..count - 1, so 7 with 5 entries gives 4; with no entries the selection is 0.
	 */
	public final void setSelected(int selectIndex) {
		this.selected = (short) selectIndex;
		if (this.items != null) {
			if (this.selected < 0)
				this.selected = 0;

			if (this.selected > this.items.length - 1)
				this.selected = (short) (this.items.length - 1);
		} else {
			this.selected = 0;
		}
	}

	public final short getSelected() {
		return this.selected;
	}

	/**
	 * Returns the largest size made of whole cells and the gaps between them that fits in target.
	 * n cells need n * cell + (n - 1) * gap, so adding one gap and removing the remainder modulo
	 * cell + gap leaves that size: (100, 5, 20) gives 100 - 5 = 95.
	 */
	public static short alignOffset(int target, int gap, int boxsize) {
		int offset = (target + gap) % (boxsize + gap);
		return (short) (target - offset);
	}

	/**
	 * Counts whole cells using the same arithmetic, with every cell after the first costing one
	 * gap.
	 */
	private static byte computeCount(int size, int grap, int cellsize) {
		byte boxCount = (byte) ((size + grap) / (cellsize + grap));
		return boxCount;
	}

	static byte getType(Menu menu) {
		return menu.type;
	}

	static boolean areCountsShown(Menu menu) {
		return menu.countsShown;
	}

	/**
	 * Directions 2 and 5 step one entry back or forward; 1 and 6 move one row up or down, and
	 * other codes do nothing. At an edge, a row move falls back to a single step. For example,
	 * with 3 columns and 8 entries, down from 6 cannot reach 9 so it goes to 7, and from 7 only
	 * loop wraps to 0.
	 */
	public final void navigate(int direction, boolean loop) {
		if (direction == 2) {
			Menu menu2 = this;
			if (menu2.items != null) {
				if (menu2.selected > 0) {
					menu2.selected -= 1;
				} else if (loop) {
					menu2.selected = (short) (menu2.items.length - 1);
				}
			}

		} else if (direction == 5) {
			Menu menu2 = this;
			if (menu2.items != null) {
				if (menu2.selected < menu2.items.length - 1) {
					menu2.selected += 1;
				} else if (loop) {
					menu2.selected = 0;
				}
			}

		} else if (direction == 1) {
			Menu menu2 = this;
			if (menu2.items != null) {
				if (menu2.selected >= menu2.columnCount) {
					menu2.selected -= menu2.columnCount;
				} else if (menu2.selected > 0) {
					menu2.selected -= 1;
				} else if (loop) {
					menu2.selected = (short) (menu2.items.length - 1);
				}
			}

		} else if (direction == 6) {
			Menu menu2 = this;
			if (menu2.items != null) {
				if (menu2.selected < menu2.items.length - menu2.columnCount) {
					menu2.selected = (short) (menu2.selected + menu2.columnCount);
				} else if (menu2.selected + 1 <= menu2.items.length - 1) {
					menu2.selected += 1;
				} else if (loop) {
					menu2.selected = 0;
				}
			}

		}
	}

	/**
	 * firstRow moves only as far as needed to show the selected row. For example, with 3 visible
	 * rows and the selection on row 5, it becomes 5 - 3 + 1 = 3.
	 */
	public final void paint(Graphics g) {
		if (getItemCount() > 0) {
			if (((this.selected / this.columnCount) < this.firstRow)) {
				this.firstRow = ((short) (this.selected / this.columnCount));
			}
			if (((this.selected / this.columnCount) > ((this.firstRow
					+ this.visibleRows - 1)))) {
				this.firstRow = ((short) ((this.selected / this.columnCount)
						- this.visibleRows + 1));
			}
			int selX = -1, selY = -1;
			// Draws entries from the first visible row through at most visibleRows full rows.
			// Column is i % columnCount and row is counted from firstRow.
			for (int i = this.firstRow * this.columnCount; i < this.items.length
					&& (i < ((this.firstRow * this.columnCount) + (this.visibleRows * this.columnCount))); i++) {
				int posX = this.x
						+ ((this.cellWidth + this.gapX) * (i % this.columnCount));
				int posY = this.y
						+ ((i - (this.firstRow * this.columnCount))
								/ this.columnCount * (this.cellHeight + this.gapY));
				this.items[i].draw(g, posX, posY, (this.focused)
						&& (i == this.selected));
				if ((this.showSelectionBox) && (this.focused)
						&& (i == this.selected)) {
					selX = posX;
					selY = posY;
				}
			}
			// The marker is drawn after all cells so it sits on top, centered on the selected
			// cell.
			if ((selX >= 0) && (selY >= 0)) {
				UiPanel.drawFocusMarker(g, selX + (this.cellWidth / 2),
						selY + (this.cellHeight / 2), this.cellWidth,
						this.cellHeight);
			}
			Graphics g2 = g;
			Menu menu = this;

			// Total rows, rounding a partial last row up: 8 entries in 3 columns give 3.
			byte scrollLines = (byte) (menu.getItemCount()
					/ menu.columnCount + (menu.getItemCount() % menu.columnCount > 0 ? 1
					: 0));
			// The up arrow uses frame 0 of the half-height arrow image, and its y moves with
			// GameCanvas.instance.blinkToggle.
			if (menu.firstRow > 0) {
				ArrayUtil
						.drawImageFrame(g2, menu.arrowImage, menu.arrowImage
								.getWidth(), menu.arrowImage.getHeight() / 2, 0,
								menu.x + menu.itemWidth / 2, menu.y - 2
										- GameCanvas.instance.blinkToggle,
								Graphics.BOTTOM | Graphics.HCENTER); // 角标记 上
			}
			// The down arrow, frame 1, is shown while rows remain below the visible ones.
			if ((menu.firstRow < scrollLines - menu.visibleRows)) {
				ArrayUtil
						.drawImageFrame(g2, menu.arrowImage, menu.arrowImage
								.getWidth(), menu.arrowImage.getHeight() / 2, 1,
								menu.x + menu.itemWidth / 2, menu.y
										+ menu.itemHeight + 2
										+ GameCanvas.instance.blinkToggle,
								Graphics.TOP | Graphics.HCENTER); // 角标记 下
			}
		}
		CheatForm.debugRect(g, x, y, itemWidth, itemHeight);
	}
}
