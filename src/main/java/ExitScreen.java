/*
 * Panel showing the configured about text in a scrollable box under its title, closed through its
 * callback by the right soft key.
 */
import javax.microedition.lcdui.Graphics;

public final class ExitScreen extends UiPanel {
    private ScrollTextBox textView;

    public ExitScreen() {
        final int innerX = this.getInnerX();
        // The box is inset 5 px past the inner frame on both sides, hence the screen width minus
        // twice that, and fills the height between the title row and the bottom bar.
        this.textView = new ScrollTextBox((byte)1, innerX + 5, this.getTextRowEnd(), GameCanvas.instance.screenWidth - (innerX + 5 << 1), GameCanvas.instance.screenHeight - this.getTextRowEnd() - this.getBottomBarHeight(), 2);
        this.textView.addText(AppConfig.aboutText, "\r\n", 20, 16777215);
    }

    @Override
	public final void paintContent(final Graphics graphics) {
        this.drawFrame(graphics);
        this.paintTitle(graphics);
        this.drawLabel(graphics, "关于我们");
        this.textView.paint(graphics);
        this.textView.handleScrollKeys();
        this.drawBottomBar(graphics, (byte)2);
    }

    @Override
	public final void handleKey(final int n) {
        if (n == KeyMap.softRightCode) {
            this.fireCallback();
        }
    }
}
