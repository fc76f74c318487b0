/*
 * Draws one entry of a Menu in one of three styles chosen by the owner's type. Type 0 is a text
 * bar, type 1 an outlined text button with an optional image on the left, and type 2 an icon tile
 * with an optional overlay image and count. Sizes come from the owner's cellWidth and cellHeight;
 * the icon size used by type 2 is looked up once in the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu item.
 * 
 */
final class MenuCell implements Renderable {

    private short code;

    private short count;

    private String label;

    private byte[] iconData;

    private Image icon;

    private byte iconSize;

    private final Menu owner;

    /**
     * The first int is not stored. iconSize is set only when icon data is given, by finding its
     * first byte in GameData.weatherData and reading tutorialData at that index; otherwise it
     * stays 0.
     */
    public MenuCell(Menu o, int a, int b, int c, String s, byte[] p, Image img) {
        this.owner = o;
        this.code = (short) b;
        this.count = (short) c;
        this.label = s;
        this.iconData = p;
        this.icon = img;
        if (p != null) {
            short index = GameData.indexOfByte(GameData.weatherData, p[0]);
            this.iconSize = GameData.tutorialData[index];
        }
    }

    /**
     * Getter for {@link MenuCell#code} field.
     * 
     * @return value of code
     */
    public final short getSize() {
        return code;
    }

    /**
     * Getter for {@link MenuCell#label} field.
     * 
     * @return value of label
     */
    public final String getLabel() {
        return label;
    }

    public final void draw(Graphics g, int x, int y, boolean active) {
        // Type 0: an active cell gets highlight colours and grows by h = 2 pixels on each side, so
        // the fill is cellWidth + 4 wide. The fill also extends one pixel above and below the
        // cell.
        if (Menu.getType(owner) == 0) {
            int a = 0x212C33;
            int b = 0x777777;
            int c = 0x2F312F;
            int e = 0x777777;
            int h = 0;
            if (active) {
                a = 0xB77400;
                b = 0xFFFFFE;
                c = 0x322000;
                e = 0x322000;
                h = 2;
            }
            g.setColor(a);
            g.fillRect(x - h, y - 1, owner.cellWidth + (h << 1), owner.cellHeight + 2);
            DrawUtil.drawColoredString(g, label, x + owner.cellWidth / 2, y, b, c,
                    e, Graphics.HCENTER | Graphics.TOP);
        } else if (Menu.getType(owner) == 1) {
            int a = 0x212C33;
            int d = 0x4F453B;
            int b = 0x777777;
            int c = 0x2F312F;
            int e = 0x777777;
            if (active) {
                a = 0xB77400;
                d = 0x6A5E54;
                b = 0xFFFFFE;
                c = 0x322000;
                e = 0x322000;
            }
            g.setColor(a);
            g.fillRect(x, y, owner.cellWidth, owner.cellHeight);
            g.setColor(d);
            DrawUtil.drawRectOutline(g, x, y, owner.cellWidth, owner.cellHeight);
            // The label is centred horizontally and centred vertically by the shared font height.
            DrawUtil.drawColoredString(g, label, x + owner.cellWidth / 2, y
                    + ((owner.cellHeight - ArrayUtil.fontHeight) / 2), b, c, e,
                    Graphics.HCENTER | Graphics.TOP);
            if (icon != null) {
                // The optional image sits 5 pixels in from the left edge, level with the label
                // text.
                g.drawImage(icon, x + 5, y + ((owner.cellHeight - ArrayUtil.fontHeight) / 2),
                        Graphics.LEFT | Graphics.TOP);
            }
        } else if (Menu.getType(owner) == 2) {
            int a = 0x545558;
            if (active) {
                a = 0x458DBB;
            }
            g.setColor(a);
            g.fillRect(x, y, owner.cellWidth, owner.cellHeight);
            UiPanel.drawIcon(g, iconData, x + owner.cellWidth / 2, y + owner.cellHeight / 2, 3, active);
            if (icon != null) {
                // Anchored RIGHT|BOTTOM one pixel past half the icon size from the cell centre, so
                // the overlay covers the icon's bottom-right corner.
                g.drawImage(icon, x + owner.cellWidth / 2 + iconSize / 2 + 1, y + owner.cellHeight
                        / 2 + iconSize / 2 + 1, Graphics.RIGHT | Graphics.BOTTOM);
            }
            // The count is drawn just below the icon, and only when the owner enables counts.
            if (Menu.areCountsShown(owner)) {
                DrawUtil.drawNumberLeft(g, (byte) 1, count, x + owner.cellWidth / 2, y
                        + owner.cellHeight / 2 + iconSize / 2 + 2, Graphics.HCENTER
                        | Graphics.TOP);
            }
        }
    }

}
