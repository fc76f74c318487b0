/*
 * Draws one line of text in a fixed box. Text that fits is drawn once; text wider than the box is
 * clipped to the box and scrolls left one pixel per paint, pausing at both ends.
 */
import javax.microedition.lcdui.Graphics;

final class Label2 {
	private short x, y;// 标签所在的左顶点位置坐标
	private short width, height;// 宽度 高度
	private int textColor, backColor;// 文字颜色 背景颜色
	private int align;// 对齐方式
	private String text;// 文本信息
	private int overflowWidth;// 溢出的宽度
	private int scrollOffset;// 当前已滚动的偏移量
	private byte pauseTimer;// 停顿计时器

	public Label2(String text, int x, int y, int width, int height,
			int textColor, int backColor, int anchor) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		this.setText(text);
		this.textColor = textColor;
		this.backColor = backColor;
		this.align = anchor;
	}

	/**
	 * Only a changed text resets the scroll state, so calling this every frame with the same
	 * string keeps the scroll position. Overflow is the text width minus the box width: for
	 * example, 150 pixels of text in a 100-wide box gives 50.
	 */
	public final void setText(String text) {
		// 检查新拷贝的文本信息是否和原有文本信息一致
		if ((this.text == null) || (!this.text.equals(text))) {
			this.overflowWidth = 0;
			this.scrollOffset = 0;
			this.pauseTimer = 20;
			this.text = text;
			int textWidth; // 计算出文本的宽度
			if ((textWidth = ArrayUtil.font.stringWidth(text)) > this.width) {
				this.overflowWidth = textWidth - this.width;// 溢出宽度
			}
		}
	}

	public final void paint(Graphics g) {
		if (this.text == null) {
			return;
		} else if (this.overflowWidth <= 0) {
			// Fitting text anchors at x for LEFT or at the box middle for HCENTER; any other
			// anchor draws nothing.
			if ((this.align & Graphics.LEFT) == Graphics.LEFT) {
				DrawUtil.drawStringAligned(g, this.text, this.x, this.y,
						this.textColor, this.backColor, this.align);
			} else if ((this.align & Graphics.HCENTER) == Graphics.HCENTER) {
				DrawUtil.drawStringAligned(g, this.text, this.x + this.width / 2,
						this.y, this.textColor, this.backColor, this.align);
			}
		} else {
			DrawUtil.pushClip(g, this.x, this.y, this.width, this.height);
			DrawUtil
					.drawStringAligned(g, this.text, this.x - this.scrollOffset,
							this.y, this.textColor, this.backColor,
							Graphics.TOP | Graphics.LEFT);
			DrawUtil.popClip(g);
			// The scroll cycle waits 20 paints at the start, then advances one pixel per paint
			// until the overflow is reached. It waits 20 paints again, then jumps back to 0 with
			// the timer full, so the start pause repeats.
			if (this.scrollOffset >= this.overflowWidth) {
				if (this.pauseTimer < 20) {
					this.pauseTimer++;
				} else {
					this.scrollOffset = 0;
				}
			} else if (this.pauseTimer > 0) {
				this.pauseTimer--;
			} else {
				this.scrollOffset++;
			}
		}
	}
}
