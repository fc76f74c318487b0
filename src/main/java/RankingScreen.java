/*
 * Ranking screen built from server text, with an optional bar for the player's own rank. load
 * parses the rows between "rank:" and "rankEnd" into a Menu sized for the screen, and reads
 * yourRank and yourScore when logged in. paintContent draws the list or an empty-list notice, the
 * own-rank bar and the soft-key bar. reset asks a new ScoreUploader for the ranking; the uploader
 * calls onResult, and a successful op 1 reloads the screen from the returned text. handleKey opens
 * a ProgressScreen, moves the list, or fires the panel callback.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RankingScreen extends UiPanel implements ShopCallback, Resettable {
    private int id;
    private String[][] rankRows;
    private byte myRank;
    private int myScore;
    private boolean showOwnRow;
    private Image upImage;
    private Image downImage;
    private Menu rankList;
    private int listX;
    private int barY;
    private int listWidth;
    private int barHeight;

    public RankingScreen(int rankId, String rankText) {
        this.id = rankId;
        this.load(rankText);
    }

    private void load(String rankText) {
        this.upImage = DrawUtil.loadImageIfMissing(this.upImage, "/sys/ui_null_o_hand.png", 2, true);
        this.downImage = DrawUtil.loadImageIfMissing(this.downImage, "/sys/ui_null_o_full.png", 2, true);
        this.rankRows = ArrayUtil.parseTable(rankText, "rank:", "rankEnd", null, "\t");
        if (ScoreUploader.isLoggedIn()) {
            this.myRank = ArrayUtil.getByte(rankText, "yourRank");
            this.myScore = ArrayUtil.getInt(rankText, "yourScore");
        }
        // The bar is shown only when logged in and the rank is 0 or above 10. For example, rank 3
        // hides it, while rank 15 or 0 shows it.
        this.showOwnRow = (ScoreUploader.isLoggedIn() && (this.myRank > 10 || this.myRank == 0));
        this.listX = getInnerX() + 5;
        // The list is inset by listX on both sides.
        this.listWidth = GameCanvas.instance.screenWidth - (this.listX << 1);
        this.barHeight = ArrayUtil.fontHeight;
        // The own-rank bar ends 10 px above the bottom bar.
        this.barY = GameCanvas.instance.screenHeight - getBottomBarHeight() - this.barHeight - 10;
        int menuX = this.listX;
        int menuWidth = this.listWidth;
        byte titleRowEnd = getTextRowEnd();
        byte menuY = titleRowEnd;
        int menuHeight = GameCanvas.instance.screenHeight - titleRowEnd - getBottomBarHeight() - 10;
        // The list shrinks to make room for the own-rank bar at barY.
        if (this.showOwnRow)
            menuHeight -= this.barHeight + 10;
        this.rankList = new Menu((byte)3, menuX, menuY, menuWidth, menuHeight, 3, ArrayUtil.fontHeight, 17);
        for (int i = 0; this.rankRows != null && i < this.rankRows.length; i++)
            this.rankList.appendItem(new ListItem(this, this.rankRows[i]));
    }

    public final void paintContent(Graphics g) {
        drawFrame(g);
        paintTitle(g);
        String label = "挑战排行";
        drawLabel(g, label);
        if (this.rankList.getItemCount() > 0) {
            this.rankList.paint(g);
        } else {
            g.setColor(16777215);
            String emptyText = "还没人上榜呢，快来抢第一吧！";
            // If the message is wider than the screen minus 20, it is split into two centred
            // lines.
            if (ArrayUtil.font.stringWidth(emptyText) <= GameCanvas.instance.screenWidth - 20) {
                g.drawString(emptyText, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + ArrayUtil.fontHeight, 33);
            } else {
                g.drawString("还没人上榜呢", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + ArrayUtil.fontHeight, 33);
                g.drawString("快来抢第一吧！", GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2 + (ArrayUtil.fontHeight << 1), 33);
            }
        }
        if (this.showOwnRow) {
            g.setColor(1973790);
            g.fillRect(this.listX, this.barY, this.listWidth, this.barHeight);
            g.setColor(12796225);
            // A score of 0 is taken to mean nothing has been uploaded, so a notice replaces the
            // rank row.
            if (this.myScore == 0) {
                g.drawString("你还未上传过积分", GameCanvas.instance.screenWidth / 2, this.barY, 17);
            } else {
                String[] accountInfo = ScoreUploader.getAccount();
                String rankStr = this.myRank + "";
                String scoreStr = myScore + "";
                String shownName = "";
                // The name is accountInfo[2] when it is non-empty, and accountInfo[0] otherwise.
                shownName = accountInfo[2].equals("") ? accountInfo[0] : accountInfo[2];
                int padding = 10;
                int scoreX = GameCanvas.instance.screenWidth - this.listX - padding;
                // The rank is right-aligned (anchor 24) at listX + 15. The name starts one "999 "
                // width in, and the score is right-aligned at the right padding.
                g.drawString(rankStr, this.listX + 15, this.barY, 24);
                g.drawString(shownName, this.listX + ArrayUtil.font.stringWidth("999 "), this.barY, 20);
                g.drawString(scoreStr, scoreX, this.barY, 24);
            }
        }
        String softLeft;
        if (ScoreUploader.isLoggedIn()) {
            softLeft = "  个人资料";
        } else {
            softLeft = "  登录";
        }
        int softLeftWidth = ArrayUtil.font.stringWidth(softLeft);
        // The left soft-key area is at least as wide as its text, and at least the separator width
        // minus the edge image.
        short leftSoftKeyWidth = (short)Math.max(softLeftWidth, getSeparatorWidth() - this.upImage.getWidth());
        drawBottomBar(g, (byte)5);
        DrawUtil.tileImage(g, 0, GameCanvas.instance.screenHeight - this.downImage.getHeight(), leftSoftKeyWidth, this.downImage.getHeight(), this.downImage);
        g.drawImage(this.upImage, leftSoftKeyWidth, GameCanvas.instance.screenHeight, 36);
        g.setColor(12058131);
        g.drawString(softLeft, 0, GameCanvas.instance.screenHeight - (this.upImage.getHeight() - ArrayUtil.fontHeight) / 2, 36);
    }

    public final void handleKey(int keyCode) {
        // Key code 8 triggers the same action as the left soft key.
        if (keyCode == KeyMap.softLeftCode || keyCode == 8) {
            GameCanvas.instance.suppressFocusPause = true;
            ProgressScreen ldScreen = new ProgressScreen(Main.instance, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            ldScreen.setListener(this);
            ldScreen.startThread();
            Main.display.setCurrent(ldScreen);
        } else if (keyCode == 1 || keyCode == 6) {
            int cursor = 0;
            // Selection first jumps to the top (key 1) or bottom (key 6) visible row, then
            // navigate moves from there, so each press scrolls at the page edge. For example, with
            // first row 4 and 3 visible rows, key 6 selects row 6 before navigating.
            if (keyCode == 1) {
                cursor = this.rankList.getFirstRow();
            } else {
                cursor = this.rankList.getFirstRow() + this.rankList.visibleRows - 1;
            }
            this.rankList.setSelected(cursor);
            this.rankList.navigate(keyCode, false);
        } else if (keyCode == KeyMap.softRightCode) {
            fireCallback();
        }
    }

    /* Requests the rank list again. */
    public final void reset() {
        ScoreUploader account = ScoreUploader.create();
        account.fetchRank(this.id, this);
    }

    /**
     * Only op 1 is acted on: code 0 rebuilds the screen from the message, and any other code shows
     * the message in a popup. Every message is logged.
     */
    public final void onResult(byte op, byte code, String message) {
        if (op == 1) {
            if (code == 0) {
                load(message);
            } else {
                PopupDialog.showInfo(message);
            }
        }
        CheatForm.debugLog(message);
    }

    /**
     * Static accessors that let other classes reach the list and rank.
     */
    static Menu getRankList(RankingScreen screen) { return screen.rankList; }
    static byte getMyRank(RankingScreen screen) { return screen.myRank; }
}
