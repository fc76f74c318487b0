/*
 * Lists help topics loaded from /data/help.txt and shows the text of the chosen one. The
 * constructor splits the file into title and body arrays that stay index-aligned, and builds a
 * Menu and a ScrollTextBox over the same rectangle. The state field decides which of the two
 * paintContent draws and handleKey drives.
 */
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends UiPanel
{
    /**
     * 0 means the topic list is shown; 1 means the topic at helpList.getSelected() is being read.
     * The selection does not change while reading, so the title and body shown both come from that
     * index.
     */
    private byte state;
    private Menu helpList;
    private ScrollTextBox helpPanel;
    private String[] helpTitles;
    private String[] helpTexts;

    public HelpScreen()
    {
        String text;
        // Rows are read between the "help:" and "helpEnd" markers and split on tabs. Column 0
        // holds the title and column 1 the body.
        String[][] sections = ArrayUtil.parseTable(text = ArrayUtil.readText("/data/help.txt"), "help:", "helpEnd", null, "\t");
        for (int i = 0; i < sections.length; i++)
        {
            helpTitles = ArrayUtil.append(helpTitles, sections[i][0]);
            helpTexts = ArrayUtil.append(helpTexts, sections[i][1]);
        }
        int x = getInnerX() + 5;
        // The margins are symmetric: with getInnerX() of 5 on a 240-wide screen, x is 10 and w is
        // 240 - 20 = 220.
        int w = GameCanvas.instance.screenWidth - (x << 1);
        byte rowEnd = getTextRowEnd();
        int h = GameCanvas.instance.screenHeight - getTextRowEnd() - getBottomBarHeight();
        helpList = new Menu((byte)1, x, rowEnd, w, h, 5, ArrayUtil.lineHeight + 10, 17);
        helpList.addTexts(helpTitles);
        helpPanel = new ScrollTextBox((byte)1, x, rowEnd, w, h, 0);
    }

    public final void paintContent(Graphics graphics)
    {
        drawFrame(graphics);
        paintTitle(graphics);
        if (state == 0)
        {
            drawLabel(graphics, "\u6e38\u620f\u5e2e\u52a9");
            helpList.paint(graphics);
        }
        else if (state == 1)
        {
            drawLabel(graphics, helpTitles[helpList.getSelected()]);
            helpPanel.paint(graphics);
            // Scroll keys are polled during paint, so scrolling advances once per frame while in
            // state 1.
            helpPanel.handleScrollKeys();
        }
        drawBottomBar(graphics, (byte)2);
    }

    public final void handleKey(int key)
    {
        if (state == 0)
        {
            if (key == KeyMap.softLeftCode || key == 8)
            {
                // The body is loaded into the panel only when a topic is opened, using "|" as its
                // line separator.
                helpPanel.addText(helpTexts[helpList.getSelected()], "|", 20, 16777215);
                state = 1;
                return;
            }
            if (key == 1 || key == 6)
            {
                helpList.navigate(key, true);
                return;
            }
            if (key == KeyMap.softRightCode)
            {
                fireCallback();
                return;
            }
        }
        else if (state == 1 && key == KeyMap.softRightCode)
        {
            state = 0;
            // Clearing here stops the previous topic's text from showing the next time a topic is
            // opened.
            helpPanel.clear();
        }
    }
}
