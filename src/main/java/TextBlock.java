/*
 * White text wrapped to the Layout width and stacked just below its content area, one line per
 * ArrayUtil.lineHeight.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock extends Widget {

    private String text;
    private String separator;

    private String[] lines;

    public TextBlock(String text, String separator) {
        super(false);
        this.text = text;
        this.separator = separator;
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        for (int i = 0; lines != null && i < lines.length; i++) {
            g.drawString(lines[i], x, y + ArrayUtil.lineHeight*i, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void layout(Layout i) {
        this.canvas = i;

        x = i.getMargin();
        // Starts right below the content area. The height follows the wrapped line count; for
        // example, 3 lines of height 16 give 48.
        y = (short)(i.getContentTop() + i.getContentHeight());

        width = (short)(i.getWidth() - (i.getMargin()<<1));

        lines = ArrayUtil.wrapText(text, separator, width);

        height = (short)(lines.length*ArrayUtil.lineHeight);

        // Text and separator are cleared here, so a second layout call would wrap null input.
        text = null;
        separator = null;      
    }

}
