/*
 * A 64x32 black text label pinned to the bottom-left or bottom-right corner of a Layout.
 */
import javax.microedition.lcdui.Graphics;

public final class Label extends Widget {

    private String text;

    private short x2,y2;
    private int anchor;

    private byte align;

    public Label(String text, byte align) {
        super(false);
        this.text = text;
        this.align = align;
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.drawString(text, x2, y2, anchor);
    }

    public final void layout(Layout i) {
        this.canvas = i;

        // Only align 0 and 1 set x, x2 and anchor; any other value keeps the earlier ones.
        if (align == 0) {
            x = 0;
            x2 = 4;
            anchor = Graphics.BOTTOM | Graphics.LEFT;
        }
        else if (align == 1) {
            x = (short)(i.getWidth() - 64);
            x2 = (short)(i.getWidth() - 4);
            anchor = Graphics.BOTTOM | Graphics.RIGHT;
        }

        y = (short)(i.getHeight() - 32);

        width = 64;
        height = 32;
        
        y2 = (short)(i.getHeight() - (i.getTopBarHeight()-ArrayUtil.lineHeight)/2);
    }

    public final void setText(String text) {
        this.text = text;
    }

}
