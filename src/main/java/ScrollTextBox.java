/*
 * Lays out text as wrapped lines inside a padded box and paints them in one of four ways chosen by
 * mode: 1 does no animation, 2 auto-scrolls on a timer, 3 types line by line and pages on a key,
 * and 4 types and scrolls one line at a time. addText and addTextStyled strip "<0x...>" colour
 * tags into four parallel arrays (segment, start, length, value), wrap the remaining text and
 * append one TypingLabel per line. layoutLines then splits any tagged run that crosses a line
 * break, and TypingLabel reads the arrays back through the static accessors. paint runs the
 * per-mode setup on its first call with text, so handleKey and handleScrollKeys do nothing until
 * then.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollTextBox {
    private byte mode; 
	/**
	 * The origin and size describe the inner area, with the padding already removed from every
	 * side.
	 */
	private int originX, originY, width, height; 
	private byte padding; 
	private byte linesPerPage; 
	/**
	 * contentHeight grows by one lineHeight per wrapped line; scrollOffset is 0 at the top and
	 * goes negative as text moves up, with its bottom at -(contentHeight - height).
	 */
	private int contentHeight, scrollOffset;
    private boolean initialized; 
	/**
	 * Numbers each appendText call so tag entries can be matched to their lines; as a byte it
	 * wraps to negative after 127 appends.
	 */
	private byte segmentIndex; 
	/**
	 * The four tag arrays are parallel: entry k gives the segment, start offset, length and parsed
	 * colour of one coloured run.
	 */
	private byte[] tagSegments; 
	private short[] tagStarts;
    private byte[] tagLengths; 
	private int[] tagValues; 
	private boolean scrollPaused; // for auto scroll
    private long lastScrollTime; 
	private TypingLabel currentLine;
    /**
     * currentIndex is the line now typing; lastVisibleIndex is the last line allowed to type in
     * modes 3 and 4.
     */
    private byte currentIndex, lastVisibleIndex; 
	private boolean selectionLocked, finished;
    private Vector lines;

    public ScrollTextBox(byte mode, int x, int y, int w, int h, int pad) {
        this.mode = mode; 
		this.padding = (byte) pad; 
		this.originX = x + this.padding; 
		this.originY = y + this.padding;
        this.width = w - (this.padding << 1); 
		this.height = h - (this.padding << 1);
        // The result is whole lines only, e.g. a height of 100 with padding 4 leaves 92, and a
        // line height of 20 would give 4 lines per page.
        this.linesPerPage = (byte) (this.height / ArrayUtil.lineHeight); 
		this.lines = new Vector();
    }

    public final void addText(String text, String sep, int anchor, int color) 
	{ appendText((byte) 1, text, sep, anchor, color, 0); }
	
    public final void addTextStyled(String text, String sep, int anchor, int color, int outlineColor) 
	{ appendText((byte) 2, text, sep, anchor, color, outlineColor); }

    private void appendText(byte type, String text, String sep, int anchor, int color, int outlineColor) {
        // Empty text or a box with no inner width adds no lines and does not advance segmentIndex.
        if (text == null || text.equals("") || this.width <= 0) return;
        byte segIdx = segmentIndex; 
		String sep2 = sep; 
		String work = text;
        int pos = 0;
        int tagEnd;
        StringBuffer buffer;
        // Strip "<0xRRGGBB...>" colour tags, remembering where each tagged run starts and how long it is
        for (; pos < work.length() - 1 && work.indexOf("<0x", pos) != -1; work = buffer.toString(), pos = tagEnd - 10 + 1) {
            int tagStart = work.indexOf("<0x", pos);
            tagEnd = work.indexOf(">", pos);
            tagSegments = ArrayUtil.append(tagSegments, segIdx);
            tagStarts = ArrayUtil.append(tagStarts, tagStart);
            // The opening part "<0x" plus six characters is 9 long, so the run length is the text
            // between it and ">", excluding both.
            tagLengths = ArrayUtil.append(tagLengths, tagEnd - tagStart - 10 + 1);
            tagValues = ArrayUtil.append(tagValues, ArrayUtil.parseHex(work.substring(tagStart + 1, tagStart + 9)));
            // The opening part and ">" are cut out, and pos moves back by the 9 removed
            // characters. For "a<0xFF0000bc>d", tagStart is 1, tagEnd is 12 and the length is 2;
            // the new text is "abcd" and pos becomes 3, at "d".
            buffer = new StringBuffer().append(work.substring(0, tagStart)).append(work.substring(tagStart + 9, tagEnd)).append(work.substring(tagEnd + 1, work.length()));
        }
        // Collects every separator position plus the last index, then moves each tag start of this
        // segment left by one for each separator before it, so the starts line up with offsets
        // summed from the wrapped parts' lengths.
        if (sep2 != null && tagStarts != null && work.indexOf(sep2) != -1) {
            int[] seps = null;
            for (int i = 0; i < work.length() - 1 && work.indexOf(sep2, i) != -1; i = seps[seps.length - 1] + 1)
                seps = ArrayUtil.append(seps, work.indexOf(sep2, i));
            seps = ArrayUtil.append(seps, work.length() - 1);
            // For "ab|cd" with a tag at 3, the separator list is [2, 4]; the first entry above 3
            // is at j = 1, so the start becomes 2.
            for (int i = 0; i < tagStarts.length; ++i)
                for (int j = 0; j < seps.length; ++j)
                    if (tagSegments[i] == segIdx && tagStarts[i] < seps[j]) { tagStarts[i] -= j; break; }
        }
        String[] parts = ArrayUtil.wrapText(work, sep, this.width);
        short[] starts = null, lens = null; 
		short acc = 0;
        for (short i = 0; i < parts.length; ++i) {
            // Each line's start is the sum of the lengths of the lines before it, in the same
            // coordinates as the adjusted tag starts.
            starts = ArrayUtil.append(starts, acc); 
			lens = ArrayUtil.append(lens, parts[i].length());
            acc += parts[i].length();
            // Each label keeps segmentIndex and its start offset so it can find its own tag
            // entries in the shared arrays.
            TypingLabel label = new TypingLabel(this, type, parts[i], anchor, color, outlineColor, segmentIndex, starts[i]);
            lines.addElement(label); 
			contentHeight += ArrayUtil.lineHeight;
        }
        // layoutLines must run before the increment because it matches tags against the current
        // segmentIndex.
        layoutLines(starts, lens); segmentIndex++;
    }

    private void layoutLines(short[] starts, short[] lens) {
        if (tagStarts != null) {
            // cnt is the count of entries when the pass began; pieces appended by a split lie
            // beyond it.
            byte cnt = (byte) tagStarts.length;
            for (byte i = 0; i < cnt; ) {
                boolean ok = true;
                for (int j = 0; j < starts.length; ++j)
					if (segmentIndex == tagSegments[i]) {
						boolean beginIn = tagStarts[i] >= starts[j] && tagStarts[i] <= starts[j] + lens[j] - 1;
						boolean overflow = tagStarts[i] + tagLengths[i] - 1 > starts[j] + lens[j] - 1;
						if (beginIn && overflow) {
							// Split a tagged run that crosses a line break into two runs
							int over = tagStarts[i] + tagLengths[i] - 1 - (starts[j] + lens[j] - 1);
							tagSegments = ArrayUtil.append(tagSegments, tagSegments[i]);
							tagStarts = ArrayUtil.append(tagStarts, tagStarts[i]);
							tagLengths = ArrayUtil.append(tagLengths, tagLengths[i] - over);
							tagValues = ArrayUtil.append(tagValues, tagValues[i]);

							tagSegments = ArrayUtil.append(tagSegments, tagSegments[i]);
							tagStarts = ArrayUtil.append(tagStarts, starts[j + 1]);
							tagLengths = ArrayUtil.append(tagLengths, over);
							tagValues = ArrayUtil.append(tagValues, tagValues[i]);

							tagSegments = ArrayUtil.removeAt(tagSegments, i);
							tagStarts = ArrayUtil.removeAt(tagStarts, i);
							tagLengths = ArrayUtil.removeAt(tagLengths, i);
							tagValues = ArrayUtil.removeAt(tagValues, i);
							ok = false;
						}
					}
                // After a removal the next entry slides into slot i, so i stays put and cnt
                // shrinks by one.
                if (ok) ++i; else --cnt;
            }
        }
    }

    public final void paint(Graphics g) {
        if (!initialized && !lines.isEmpty()) {
            // Setup runs on the first paint with text: mode 2 starts its pause timer, and modes 3
            // and 4 start typing the first line with the first page visible.
            if (mode == 2) { lastScrollTime = System.currentTimeMillis(); }
			else if (mode != 1) {
				if (mode == 3 || mode == 4) {
                lastVisibleIndex = (byte) (linesPerPage - 1);
                // With 4 lines per page but only 2 lines of text, the last visible index is
                // clamped to 1.
                if (lastVisibleIndex > lines.size() - 1) lastVisibleIndex = (byte) (lines.size() - 1);
                currentLine = (TypingLabel) lines.elementAt(currentIndex); 
				currentLine.start();
				}
			}
            initialized = true;
        }
        if (contentHeight <= 0) return;
        // Mode 2 moves only when the text is taller than the box.
        if (mode == 2) {
            if (contentHeight > height) {
                // While scrollPaused is true the text climbs one pixel per paint until the bottom,
                // then it stops and the 2-second timer restarts.
                if (scrollPaused) {
                    scrollOffset--;
                    if (scrollOffset <= -(contentHeight - height)) { scrollPaused = false; lastScrollTime = System.currentTimeMillis(); }
                } else if (System.currentTimeMillis() - lastScrollTime >= 2000L) {
                    // After the 2-second wait, a box at the bottom jumps back to the top, and a
                    // box at the top starts climbing again.
                    if (scrollOffset <= -(contentHeight - height)) { scrollOffset = 0; lastScrollTime = System.currentTimeMillis(); }
                    else if (scrollOffset == 0) { scrollPaused = true; lastScrollTime = 0L; }
                }
            }
        } else if (mode != 1) {
            if (mode == 3) advanceLine();
			else if (mode == 4) {
                advanceLine();
                // Once the last visible line has finished typing, the view scrolls one line and
                // the next line becomes allowed to type.
                if (((TypingLabel) lines.elementAt(lastVisibleIndex)).isDone() && lastVisibleIndex < lines.size() - 1) {
                    scrollOffset -= ArrayUtil.lineHeight;
                    lastVisibleIndex++;
                    if (lastVisibleIndex > lines.size() - 1) lastVisibleIndex = (byte) (lines.size() - 1);
                }
            }
        }
        CheatForm.debugRect(g, originX, originY, width, height);
		// The clip spans the full screen width but only the box's rows, so scrolled lines outside
		// the box are cut off.
		DrawUtil.pushClip(g, 0, originY, GameCanvas.instance.screenWidth, height);
        // The translate is applied only when scrolling is possible and is undone after the loop,
        // so later drawing is unaffected.
        if (contentHeight > height) g.translate(0, scrollOffset);
        int rowY = 0;
        for (int i = 0; i < lines.size(); ++i) {
            TypingLabel lbl = (TypingLabel) lines.elementAt(i);
            // A line is drawn when its row falls within the box height, with a slack of one line
            // height at each edge.
            if (rowY + scrollOffset + ArrayUtil.lineHeight >= 0 && height - (rowY + scrollOffset - ArrayUtil.lineHeight) >= 0) lbl.draw(g, originX, originY + rowY);
            rowY += lbl.lineHeight;
        }
        if (contentHeight > height) g.translate(0, -scrollOffset);
        DrawUtil.popClip(g);
    }

    public final void handleScrollKeys() {
        if (!initialized) return;
        // Key 1 moves the text down toward the top by 4 pixels a call, stopping at 0; the other
        // keys move it up by 4, stopping at the bottom limit.
        if (GameCanvas.isKeyHeld(1)) { scrollOffset += 4; if (scrollOffset > 0) scrollOffset = 0; }
        else if (GameCanvas.isKeyHeld(6) || GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(51) || GameCanvas.isKeyHeld(KeyMap.softLeftCode)) {
            scrollOffset -= 4; if (scrollOffset < -(contentHeight - height)) scrollOffset = -(contentHeight - height);
        }
    }

    /**
     * Moves on to the next line only once the current one is done, and never past
     * lastVisibleIndex; finished is set once the last line is done.
     */
    private void advanceLine() {
        if (!currentLine.isDone()) return;
        if (currentIndex < lastVisibleIndex) {
            currentIndex++; currentLine = (TypingLabel) lines.elementAt(currentIndex); currentLine.start(); return;
        }
        if (currentIndex >= lines.size() - 1) finished = true;
    }

    public final void handleKey(int key) {
        if (!initialized || mode != 3) return;
        if (key == 8 || key == 51) {
            // When the page has finished typing, the key moves a full page forward and clamps the
            // last index to the last line. Otherwise it calls setTyping(false) on every line from
            // the current one to the last visible one.
            if (((TypingLabel) lines.elementAt(lastVisibleIndex)).isDone()) {
                if (lastVisibleIndex < lines.size() - 1) {
                    scrollOffset -= linesPerPage * ArrayUtil.lineHeight; lastVisibleIndex = (byte) (lastVisibleIndex + linesPerPage);
                    if (lastVisibleIndex > lines.size() - 1) { lastVisibleIndex = (byte) (lines.size() - 1); }
                }
            } else if (!selectionLocked) {
                selectionLocked = true;
                for (int i = currentIndex; i <= lastVisibleIndex; ++i) ((TypingLabel) lines.elementAt(i)).setTyping(false);
                selectionLocked = false;
            }
        }
    }

    public final void resetScroll() { scrollOffset = 0; }

    public final boolean isScrolledToEnd() {
        // Typing modes report the finished flag; the other modes report whether the offset has
        // reached the bottom.
        return mode == 3 || mode == 4 ? finished : scrollOffset <= -(contentHeight - height);
    }

    /**
     * Only the text, scroll and tag state is reset; initialized, currentIndex, lastVisibleIndex
     * and finished keep their values, so the setup in paint does not run again.
     */
    public final void clear() {
        lines.removeAllElements(); 
		contentHeight = 0; 
		scrollOffset = 0; 
		segmentIndex = 0;
        tagSegments = null; 
		tagStarts = null; 
		tagLengths = null; 
		tagValues = null;
        scrollPaused = false; 
		lastScrollTime = 0L;
    }
	
	public final int getContentHeight() {
        return contentHeight;
    }

    // package-private accessors for TypingLabel
    static byte getMode(ScrollTextBox b)        { return b.mode; }
    /**
     * These return the box's own array references, so a later append or clear replaces what a
     * caller obtained earlier.
     */
    static int getWidth(ScrollTextBox b)        { return b.width; }
    static byte[] getTagSegments(ScrollTextBox b) { return b.tagSegments; }
    static short[] getTagStarts(ScrollTextBox b) { return b.tagStarts; }
    static byte[] getTagLengths(ScrollTextBox b) { return b.tagLengths; }
    static int[] getTagValues(ScrollTextBox b)   { return b.tagValues; }
}
