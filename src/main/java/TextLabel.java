/*
 * Draws one line of text centered in a filled row placed inside a Layout, with a bordered
 * highlight when the label is selected.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget
{
    private String text;

    public TextLabel(String text)
    {
        super(true);
        // Null text becomes an empty string, so paint always has a string to draw.
        if (text == null)
        {
            text = "";
        }
        this.text = text;
    }

    public final void paint(Graphics graphics)
    {
        graphics.setColor(11119017);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        // When selected, the full box is filled first and then the inset is refilled, leaving a
        // one-pixel border around the highlight.
        if (selected)
        {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(16760131);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        graphics.setColor(4077616);
        graphics.drawString(text, x + width / 2, y, 17);
    }

    public final void layout(Layout layout)
    {
        this.canvas = layout;
        x = layout.getMargin();
        // Places the label directly below the layout's current content. It is one text line high
        // and spans the layout width minus a margin on each side.
        y = (short)(layout.getContentTop() + layout.getContentHeight());
        width = (short)(layout.getWidth() - (layout.getMargin() << 1));
        height = ArrayUtil.lineHeight;
    }
}
