import javax.microedition.lcdui.Graphics;

/**
 * A labelled button drawn like UiPanel.drawButton, with its label centred. It only paints; the
 * owning screen handles the keys.
 */
final class TextButton {
    private String label;
    private int x;
    private int y;
    private int width;
    private int height;

    public TextButton(String label, int x, int y, int width, int height) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A disabled button keeps the unselected look and greys its label, with the text colours of
     * a MenuCell button.
     */
    public final void paint(Graphics g, boolean enabled) {
        UiPanel.drawButton(g, this.x, this.y, this.width, this.height, enabled);
        // The disabled colours are the defaults; enabled overrides all three.
        int color = 0x777777;
        int outlineColor = 0x2F312F;
        int fillColor = 0x777777;
        if (enabled) {
            color = 0xFFFFFE;
            outlineColor = 0x322000;
            fillColor = 0x322000;
        }
        // The label is centred vertically: a height of 30 and a font of 16 put its top 7 pixels
        // down.
        DrawUtil.drawColoredString(g, this.label, this.x + this.width / 2,
                this.y + (this.height - ArrayUtil.fontHeight) / 2, color, outlineColor, fillColor,
                Graphics.HCENTER | Graphics.TOP);
    }
}
