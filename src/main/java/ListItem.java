/*
 * Draws one ranking row from a four-string row: a rank, a display name and a value text over a
 * fill chosen by rank (1, 2, 3 and the rest differ). The owning RankingScreen supplies the cell
 * size and the player's own rank, whose row gets a distinct text colour while logged in.
 */
import javax.microedition.lcdui.Graphics;

final class ListItem implements Renderable {
    private int rank;
    private String name;
    private String altName;
    private String valueText;
    private final RankingScreen owner;

    public ListItem(RankingScreen owner, String[] rowData) {
        this.owner = owner;
        this.rank = ArrayUtil.parseInt(rowData[0]);
        this.name = rowData[1];
        this.altName = rowData[2];
        this.valueText = rowData[3];
    }

    public final short getSize() {
        return 0;
    }

    public final String getLabel() {
        return null;
    }

    public final void draw(Graphics g, int x, int y, boolean isFocused) {
        if (this.rank == 1) {
            g.setColor(6184542);
        } else if (this.rank == 2) {
            g.setColor(0x3c3c3c);
        } else if (this.rank == 3) {
            g.setColor(0x2d2d2d);
        } else {
            g.setColor(1973790);
        }
        // The background fills one cell of the rank list.
        g.fillRect(x, y, RankingScreen.getRankList(this.owner).itemWidth, RankingScreen.getRankList(this.owner).cellHeight);
        if ((ScoreUploader.isLoggedIn())
                && (this.rank == RankingScreen.getMyRank(this.owner))) {
            g.setColor(12796225);
        } else {
            g.setColor(16777215);
        }
        // Anchor 24 right-aligns the rank at x + 15; the name starts after the width of "999 ",
        // leaving room for three-digit ranks.
        g.drawString(new StringBuffer().append(this.rank).append("").toString(), x + 15, y, 24);
        // An alternate name of "0" means none, so the plain name is shown.
        g.drawString(this.altName.equals("0") ? this.name : this.altName,
                x + ArrayUtil.font.stringWidth("999 "), y, 20);
        g.drawString(this.valueText, GameCanvas.instance.screenWidth - x - 10, y, 24);
    }
}
