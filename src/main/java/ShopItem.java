/*
 * Draws one selectable popup row and reports its kind through getSize. Drawing runs in layers: a
 * cell background, a badge frame at the left, a centred outlined label, then at the right a lock
 * frame for locked entries and, under extra conditions, an SMS icon on the same spot.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One row of the difficulty popup. Its size, colours and images come from the owning
 * MainMenuScreen's popup menu and images.
 */
final class ShopItem implements Renderable {
    private byte kind;
    private String label;
    private byte frame;
    private short itemId;
    private final MainMenuScreen owner;

    public ShopItem(MainMenuScreen owner, byte kind, String label, byte frame, byte itemId) {
        this.owner = owner;
        this.kind = kind;
        this.label = label;
        this.frame = frame;
        // The id is widened from a byte and indexes SaveData.allBadge, GameData.unlockFlags and
        // SaveData.unlockedDifficulties.
        this.itemId = (short) itemId;
    }

    public final String getLabel() {
        return this.label;
    }

    public final short getSize() {
        return (short) this.kind;
    }

    public final void draw(Graphics graphics, int x, int y, boolean selected) {
        int bgColor = 2174003;
        int highlightColor = 7829367;
        int shadowColor = 3092783;
        int outlineColor = 7829367;
        // When selected, pad grows the background by 2 on each side: fillRect starts at x - 2 and
        // spans cellWidth + 4.
        int pad = 0;
        if (selected) {
            bgColor = 0xB77400;
            highlightColor = 0xfffffe;
            shadowColor = 0x322000;
            outlineColor = 0x322000;
            pad = 2;
        }
        graphics.setColor(bgColor);
        graphics.fillRect(x - pad, y - 1, MainMenuScreen.getPopupMenu(this.owner).cellWidth + (pad << 1), MainMenuScreen.getPopupMenu(this.owner).cellHeight + 2);
        ArrayUtil.drawImageFrame(graphics, UiPanel.pickImage(MainMenuScreen.getBadgeSmall(this.owner), MainMenuScreen.getBadgeHot(this.owner), SaveData.allBadge[this.itemId]),
                MainMenuScreen.getBadgeSmall(this.owner).getWidth() / 4, MainMenuScreen.getBadgeSmall(this.owner).getHeight(), this.frame,
                x + 10, y + MainMenuScreen.getPopupMenu(this.owner).cellHeight / 2, 6);
        graphics.setColor(16777215);
        // Anchor 17 centres the label horizontally with its top at y + (cellHeight - fontHeight) /
        // 2; for a 30-pixel cell and a 16-pixel font that is y + 7.
        DrawUtil.drawColoredString(graphics, this.label, x + MainMenuScreen.getPopupMenu(this.owner).cellWidth / 2,
                y + (MainMenuScreen.getPopupMenu(this.owner).cellHeight - ArrayUtil.fontHeight) / 2, highlightColor, shadowColor, outlineColor, 17);
        // The lock shows frame 1 when the save already marks the difficulty unlocked and frame 0
        // otherwise, right-anchored 22 pixels in from the cell's right edge.
        if (!GameData.unlockFlags[this.itemId]) {
            ArrayUtil.drawImageFrame(graphics, MainMenuScreen.getLockImage(this.owner), MainMenuScreen.getLockImage(this.owner).getWidth() / 2,
                    MainMenuScreen.getLockImage(this.owner).getHeight(), SaveData.unlockedDifficulties[this.itemId] ? 1 : 0,
                    x + MainMenuScreen.getPopupMenu(this.owner).cellWidth - 22, y + MainMenuScreen.getPopupMenu(this.owner).cellHeight / 2, 10);
        }
        if (GameData.isNetworkBusy && this.kind == 4 && SaveData.hasModelPass()
                && !SaveData.unlockedDifficulties[this.itemId]) {
            graphics.drawImage(MainMenuScreen.getSmsIcon(this.owner),
                    x + MainMenuScreen.getPopupMenu(this.owner).cellWidth - 22,
                    y + MainMenuScreen.getPopupMenu(this.owner).cellHeight / 2, 10);
        }
    }

}
