/*
 * Holds one line of text in a ScrollTextBox and draws it, optionally revealing it a character at a
 * time and overlaying tagged spans in their own colours. Typing can be enabled only when the
 * owner's mode is 3 or 4. It begins after start and advances one character on every fourth frame
 * of GameCanvas's counter, inside draw. Tagged spans come from the owner's parallel arrays of tag
 * type, start, length and colour, indexed by position in the owner's text and mapped into this
 * line through offset.
 */
import javax.microedition.lcdui.Graphics;

final class TypingLabel
{

	private byte style;

	public int lineHeight;

	private String text;

	private int flags;

	private int color;

	private int outlineColor;

	private byte linkType;

	/**
	 * The position of this line's first character in the owner's text, used to place tag starts.
	 */
	private short offset;

	private boolean typing;

	private boolean started;

	/**
	 * The number of characters shown while typing.
	 */
	private byte charCount;

	private final ScrollTextBox owner;

	public TypingLabel(ScrollTextBox owner, byte style, String text, int flags, int color, int outlineColor, byte linkType, short offset)
	{

		this.owner = owner;
		this.style = style;
		this.text = text;
		this.flags = flags;
		this.color = color;
		this.outlineColor = outlineColor;
		this.linkType = linkType;
		this.offset = offset;
		this.lineHeight = ArrayUtil.lineHeight;
		this.setTyping(true);
	}

	public final void setTyping(boolean typing)
	{

		// In other modes this call is ignored, so typing stays false and the whole text is drawn
		// at once.
		if (ScrollTextBox.getMode(this.owner) == 3 || ScrollTextBox.getMode(this.owner) == 4)
		{
			this.typing = typing;
		}
	}

	public final void start()
	{

		this.started = true;
	}

	public final boolean isDone()
	{

		if (!this.typing)
		{
			return true;
		}
		return false;
	}

	public final void draw(Graphics g, int x, int y)
	{
		TypingLabel label = this;
		if (label.typing && label.started && GameCanvas.instance.frameCounter % 4 == 0)
		{
			// "abc" shows "", then "a", then "ab"; at the next tick typing ends and the full text
			// is drawn.
			if (label.charCount < label.text.length() - 1)
			{
				label.charCount++;
			}
			else
			{

				label.typing = false;
			}
		}

		// Other styles draw nothing, though the typing counter still advances.
		if (this.style == 1 || this.style == 2)
		{
			String printStr = this.text;
			if (this.typing)
			{
				printStr = this.text.substring(0, this.charCount);
			}

			// 4: left aligned, 1: horizontally centred
			if((this.flags & 4) == 4)
			{
				this.drawText(g, printStr, x, y, this.color, this.outlineColor, this.flags);
			}

			else if ((this.flags & 1) == 1)
			{
				this.drawText(g, printStr, x + ScrollTextBox.getWidth(this.owner) / 2, y, this.color, this.outlineColor, this.flags);
			}

			for(int markIndex = 0; ScrollTextBox.getTagSegments(this.owner) != null && markIndex < ScrollTextBox.getTagSegments(this.owner).length; markIndex++)
			{
				// A tag is drawn only if its type matches linkType and its start falls inside this
				// line.
				if (this.linkType == ScrollTextBox.getTagSegments(this.owner)[markIndex] && ScrollTextBox.getTagStarts(this.owner)[markIndex] >= this.offset && ScrollTextBox.getTagStarts(this.owner)[markIndex] <= this.offset + this.text.length() - 1)
				{
					// For example, a tag starting at 12 with length 3 on a line whose offset is 10
					// gives markStart 2 and markEnd 4.
					int markStart = ScrollTextBox.getTagStarts(this.owner)[markIndex] - this.offset;
					int markEnd = markStart + ScrollTextBox.getTagLengths(this.owner)[markIndex] - 1;
					int markOffsetX = 0;

					if (markStart >= 0)
					{
						if((this.flags & 4) == 4)
						{
							markOffsetX = ArrayUtil.font.stringWidth(this.text.substring(0, markStart));
						}

						else if ((this.flags & 1) == 1)
						{
							// For centred text, the line's left edge is half the box width minus
							// half the visible text width; the width of the prefix is added to
							// that.
							markOffsetX = ScrollTextBox.getWidth(this.owner) / 2 - ArrayUtil.font.stringWidth(printStr) / 2 + ArrayUtil.font.stringWidth(this.text.substring(0, markStart));
						}

					}

					String markStr = this.text.substring(markStart, markEnd + 1);
					// While typing, the span is cut to the characters already revealed, or hidden
					// entirely if none are; for example, with charCount 3 only index 2 shows.
					if (this.typing)
					{
						if (this.charCount > markStart)
						{
							if (this.charCount <= markEnd)
							{
								markStr = this.text.substring(markStart, this.charCount);
							}
						}

						else
						{
							markStr = "";
						}
					}

					// Drawn TOP|LEFT over the base text in the tag's colour, with the line's
					// outline colour.
					this.drawText(g, markStr, x + markOffsetX, y, ScrollTextBox.getTagValues(this.owner)[markIndex], this.outlineColor, 20);
				}
			}
		}
	}

	private void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int alignment)
	{

		// Null or empty strings draw nothing; style 1 draws plainly, style 2 goes through DrawUtil
		// with the outline colour.
		if (text != null && !text.equals(""))
		{
			if(this.style == 1)
			{
				g.setColor(color);
				g.drawString(text, x, y, alignment);
			}

			else if (this.style == 2)
			{
				DrawUtil.drawStringAligned(g, text, x, y, color, outlineColor, alignment);
			}

		}
	}
}
