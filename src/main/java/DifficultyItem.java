/*
 * Draws one row of a difficulty list: the owner panel's background, the label in the panel's grid
 * cell, and five star icons. A star is filled for each step below the item's level. getSize and
 * getLabel return the constants 0 and null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DifficultyItem implements Renderable {
    private String label;
    private byte level;
    private final Panel owner;

    public DifficultyItem(Panel owner, String label, int level) {
        this.owner = owner;
        this.label = label;
        this.level = (byte)level;
    }

    public final short getSize() {
        return 0;
    }

    public final String getLabel() {
        return null;
    }

    public final void draw(Graphics g, int x, int y, boolean focused) {
        Panel.drawPanel(g, x, y, Panel.getGrid(this.owner).itemWidth, Panel.getGrid(this.owner).cellHeight, focused);
        int textColor = 15073280;
        // Levels of 5 or more switch the label to the second colour.
        if (this.level >= 5) {
            textColor = 959758;
        }
        int textX = x + 10;
        int textY = y + (Panel.getGrid(this.owner).cellHeight - ArrayUtil.fontHeight) / 2;
        DrawUtil.drawStringAligned(g, this.label, textX, textY, textColor, 1055008, 20);
        for (int i = 0; i < 5; i++) {
            // Anchor 10 is RIGHT|VCENTER, so this x is the star's right edge. The stars are spaced
            // by the hidden-star image's height back from the grid's right edge minus 10, so i = 4
            // is the rightmost star.
            int starXEnd = Panel.getGrid(this.owner).x + Panel.getGrid(this.owner).itemWidth - 10 - Panel.getHiddenStarImage(this.owner).getHeight() * (4 - i);
            int starY = y + Panel.getGrid(this.owner).cellHeight / 2;
            // For example, level 3 shows stars 0 to 2 filled and stars 3 and 4 hidden.
            Image starImg = UiPanel.pickImage(Panel.getStarImage(this.owner), Panel.getHiddenStarImage(this.owner), this.level > i);
            g.drawImage(starImg, starXEnd, starY, 10);
        }
    }
}
