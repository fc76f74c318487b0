/*
 * Draws a bordered panel with a 31-pixel title bar, which shows one line of text and a corner note
 * image. A ScrollTextBox fills the rest of the panel. setText changes the title, while
 * setCommandText and clear add to or empty the scrolling content. paint draws the frame first and
 * the content last, so the content lies on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Titled panel used collecting/displaying message entries.
 * Maintains a ScrollTextBox internally.
 * 
 */
public final class TitledPanel {

    private Image noteIcon;

    private String text;

    private ScrollTextBox contentView;

    private short left;

    private short top;

    private short width;

    private short height;

    private short titleHeight;

    public TitledPanel(int a, int b, int c, int d) {
        this.noteIcon = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_noteorn.png", 2, true);
        this.left = (short) a;
        this.top = (short) b;
        this.width = (short) c;
        this.height = (short) d;
        // The title height also offsets the content box, so the box starts below the title bar and
        // is that much shorter.
        this.titleHeight = 31;
        this.text = "";
        this.contentView = new ScrollTextBox((byte) 2, a, b + this.titleHeight, c, d
                - this.titleHeight, 5);
    }

    public final void paint(Graphics g) {
        g.setColor(0x3B3D3C);
        g.fillRect(this.left, this.top, this.width, this.height);
        g.setColor(0x636564);
        DrawUtil.drawRectOutline(g, this.left, this.top, this.width, this.height);
        g.setColor(0x696B6A);
        g.fillRect(this.left + 2, this.top + 2, this.width - 4, this.height - 4);
        g.setColor(0x474948);
        g.fillRect(this.left + 2, this.top + 2, this.width - 4, this.titleHeight);
        g.setColor(0x545655);
        // Together with the next fill, this leaves a lighter two-pixel stripe at the bottom of the
        // title band, between titleHeight - 4 and titleHeight - 2.
        g.fillRect(this.left + 2, this.top + 2, this.width - 4, this.titleHeight - 2);
        g.setColor(0x474948);
        g.fillRect(this.left + 2, this.top + 2, this.width - 4, this.titleHeight - 4);
        if (this.noteIcon != null) {
            g.drawImage(this.noteIcon, this.left + this.width, this.top, Graphics.RIGHT
                    | Graphics.TOP);
        }
        g.setColor(0xECF8A5);
        // The title is centred vertically in a 27-pixel band, which is the title height less the
        // stripe.
        g.drawString(this.text, this.left + 2 + 6, this.top + 2
                + ((27 - ArrayUtil.fontHeight) / 2), Graphics.LEFT | Graphics.TOP);
        this.contentView.paint(g);
    }

    public final void setText(String s) {
        // Null becomes an empty string so paint always has text to draw.
        if (s == null) {
            s = "";
        }
        this.text = s;
    }

    public final void setCommandText(String s1, String s2) {
        this.contentView.addText(s1, s2, 20, 0xB2A88C);
    }

    public final void clear() {
        this.contentView.clear();
    }

}
