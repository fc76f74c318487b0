import javax.microedition.lcdui.Graphics;

/**
 * The framed box behind dialogs, popups and the shop's buy dialog. It opens by growing from its
 * anchor point to the full size over a few paints: anchor 3 (HCENTER | VCENTER) grows from the
 * centre, a corner anchor (20, 24, 36, 40) from that corner, where a speech tail sits. The owner
 * draws its content only once isOpen is true.
 */
final class BubbleFrame {
    // Number of paints the frame takes to reach its full size.
    private static final int OPEN_STEPS = 4;

    private int style;
    private int x;
    private int y;
    private int width;
    private int height;
    private int anchor;
    private int step;
    private boolean closed;

    public BubbleFrame(int style, int x, int y, int width, int height, int anchor) {
        this.style = style;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
    }

    /**
     * Draws the frame at its current size with DrawUtil.drawFrame, then grows it one step.
     */
    public final void paint(Graphics g) {
        if (this.closed) {
            return;
        }
        // The step grows before drawing, so the first paint already shows a quarter of the size.
        // It stops at OPEN_STEPS, after which every paint draws the full frame.
        if (this.step < OPEN_STEPS) {
            this.step++;
        }
        // Size grows in quarters: a width of 100 draws 25, 50, 75, then 100 on the first four
        // paints.
        int w = this.width * this.step / OPEN_STEPS;
        int h = this.height * this.step / OPEN_STEPS;
        // The frame starts centred on the box, e.g. (100 - 25) / 2 = 37 in from x on the first
        // paint. A LEFT or RIGHT bit overrides this, and LEFT wins when both are set.
        int left = this.x + (this.width - w) / 2;
        if ((this.anchor & Graphics.LEFT) != 0) {
            left = this.x;
        } else if ((this.anchor & Graphics.RIGHT) != 0) {
            left = this.x + this.width - w;
        }
        int top = this.y + (this.height - h) / 2;
        if ((this.anchor & Graphics.TOP) != 0) {
            top = this.y;
        } else if ((this.anchor & Graphics.BOTTOM) != 0) {
            top = this.y + this.height - h;
        }
        DrawUtil.drawFrame(g, this.style, left, top, w, h);
    }

    /**
     * True once the frame has reached its full size, until it is closed.
     */
    public final boolean isOpen() {
        // This becomes true only once paint has run OPEN_STEPS times.
        return !this.closed && this.step >= OPEN_STEPS;
    }

    /**
     * Hides the frame at once.
     */
    public final void close() {
        this.closed = true;
    }
}
