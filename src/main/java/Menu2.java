/*
 * Centred popup frame around a list of text items; its width fits four characters plus 40 px of
 * padding, and its height grows with the item count.
 */
import javax.microedition.lcdui.Graphics;

final class Menu2 {
    private int x;
    private int y;
    private int width;
    private int height;
    private Menu list;

    public Menu2(final String[] array) {
        this.width = ArrayUtil.charWidth * 4 + 40;
        this.x = (GameCanvas.instance.screenWidth - this.width) / 2;
        // Item rows plus 2 px gaps plus 20 px padding, e.g. 3 items at font height 12 give 36 + 4
        // + 20 = 60.
        this.height = ArrayUtil.fontHeight * array.length + 2 * (array.length - 1) + 20;
        this.y = (GameCanvas.instance.screenHeight - this.height) / 2;
        this.list = new Menu((byte)0, this.x + 5, this.y + 10, this.width - 10, this.height - 20, 2, ArrayUtil.fontHeight, 17);
        this.list.addTexts(array);
    }

    public final void paint(final Graphics graphics) {
        DrawUtil.drawFrame(graphics, 2, this.x, this.y, this.width, this.height);
        this.list.paint(graphics);
    }

    public final String getSelected() {
        return this.list.getSelectedText();
    }

    public final void navigate(final int direction, final boolean loop) {
        this.list.navigate(direction, false);
    }
}
