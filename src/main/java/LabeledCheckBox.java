/*
 * Draws a one-line check box widget: a square box, an optional check mark and a text label, in
 * colours that swap while the widget is selected. layout() must run before paint(), because it
 * sets the position and size that paint() draws from, while setChecked() only stores the flag that
 * paint() reads.
 */
import javax.microedition.lcdui.Graphics;

public final class LabeledCheckBox extends Widget {
    private String label;
    private boolean checked;
    // Pixel offsets (x, y pairs) of the check mark inside the box
    private static final byte[] CHECK_MARK;

    public LabeledCheckBox(String label) {
        super(true);
        this.label = label;
    }

    public final void paint(Graphics g) {
        int foreground = 16777215;
        int background = 4077616;
        // When selected, a 1-pixel outline is filled first and the inside is filled over it. The
        // two colours are then swapped so the box and label show against the new background.
        if (this.selected) {
            g.setColor(0);
            g.fillRect(this.x, this.y, this.width, this.height);
            g.setColor(16760131);
            g.fillRect(this.x + 1, this.y + 1, this.width - 2, this.height - 2);
            foreground = 4077616;
            background = 16760131;
        }

        // The box side equals the line height narrowed to a byte, so a line height above 127 would
        // wrap to a negative size.
        byte boxSize = (byte)ArrayUtil.lineHeight;
        g.setColor(foreground);
        // The outer square is inset 2 pixels and the inner one 3, which leaves a 1-pixel frame.
        // For example, a line height of 16 gives a 12-pixel square around a 10-pixel hollow.
        g.fillRect(this.x + 2, this.y + 2, boxSize - 4, boxSize - 4);
        g.setColor(background);
        g.fillRect(this.x + 3, this.y + 3, boxSize - 6, boxSize - 6);
        if (this.checked) {
            // The mark is treated as 8 pixels across, so (boxSize - 8) / 2 centres it; with
            // boxSize 16 both offsets are 4.
            int markX = this.x + (boxSize - 8) / 2;
            int markY = this.y + (boxSize - 8) / 2;
            g.setColor(foreground);

            for(int i = 0; i < CHECK_MARK.length - 1; i += 2) {
                // Both endpoints are the same, so each pair plots a single pixel.
                g.drawLine(markX + CHECK_MARK[i], markY + CHECK_MARK[i + 1], markX + CHECK_MARK[i], markY + CHECK_MARK[i + 1]);
            }
        }

        g.setColor(foreground);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the label starts 2 pixels right of the
        // box.
        g.drawString(this.label, this.x + boxSize + 2, this.y, 20);
    }

    public final void layout(Layout container) {
        this.canvas = container;
        this.x = container.getMargin();
        // The widget goes just below the content the container already holds. It spans the
        // container width minus the margin on both sides, since margin << 1 doubles it.
        this.y = (short)(container.getContentTop() + container.getContentHeight());
        this.width = (short)(container.getWidth() - (container.getMargin() << 1));
        this.height = ArrayUtil.lineHeight;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    static {
        // The 26 bytes hold 13 points; any index not assigned keeps Java's default of 0.
        byte[] points = new byte[26];
        points[1] = 6;
        points[2] = 1;
        points[3] = 5;
        points[4] = 2;
        points[5] = 6;
        points[6] = 2;
        points[7] = 7;
        points[8] = 3;
        points[9] = 8;
        points[10] = 4;
        points[11] = 6;
        points[12] = 4;
        points[13] = 7;
        points[14] = 5;
        points[15] = 4;
        points[16] = 5;
        points[17] = 5;
        points[18] = 6;
        points[19] = 2;
        points[20] = 6;
        points[21] = 3;
        points[22] = 7;
        points[24] = 7;
        points[25] = 1;
        CHECK_MARK = points;
    }
}
