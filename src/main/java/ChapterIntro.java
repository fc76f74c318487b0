/*
 * Shows a chapter's intro as text scrolling up over a solid background, followed by a logo and two
 * centred lines beneath it, then hands control back to the world screen's map view. start reads
 * chapter n's section, builds the single shared instance and switches the world subState to 6.
 * paint, called once per frame, draws the intro and moves it up one pixel per call. After a
 * two-second hold at the end it clears the instance, restores the saved subState and advances the
 * map step.
 */
import javax.microedition.lcdui.Graphics;

public final class ChapterIntro
{
    private ScrollTextBox textBlock;
    private int bgColor;
    private int scrollEnd;
    private int scrollY;
    private byte savedMode;
    private int topGap;
    private SpriteAnimation logoAnim;
    private String copyrightText;
    private String siteText;
    private int holdTime;
    private long holdStartMillis;
    private static ChapterIntro instance;

    private ChapterIntro(String data)
    {
        this.bgColor = ArrayUtil.getInt(data, "bgColor");
        String[] lines = ArrayUtil.extractLines(data, "content:", "contentEnd", "\r\n");
        // The box spans the full screen width and is one lineHeight tall per source line, so it
        // fits every line read between "content:" and "contentEnd".
        this.textBlock = new ScrollTextBox((byte)1, 0, 0, GameCanvas.instance.screenWidth, lines.length * ArrayUtil.lineHeight, 0);
        for (int i = 0; i < lines.length; ++i)
            this.textBlock.addText(lines[i], "|", 17, 16777215);
        int y = this.textBlock.getContentHeight();
        this.topGap = GameCanvas.instance.screenHeight / 2;
        y += this.topGap;
        this.logoAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, "/data/logo.av", -1, true);
        this.logoAnim.setFrame(36);
        // The logo is centred horizontally and placed so its centre sits half a logo height below
        // the half-screen gap that follows the text.
        this.logoAnim.setPosition(GameCanvas.instance.screenWidth / 2, this.textBlock.getContentHeight() + this.topGap + this.logoAnim.getBounds()[3] / 2);
        y += this.logoAnim.getBounds()[3];
        this.copyrightText = "2012 \u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1";
        this.siteText = "wap.gamestudio.example";
        // y now totals content height, gap, logo height and two text lines. For example, content
        // 400, screen 320, logo 60 and lineHeight 16 give 400 + 160 + 60 + 32 = 652.
        y += ArrayUtil.lineHeight << 1;
        int halfH = GameCanvas.instance.screenHeight / 2 + this.logoAnim.getBounds()[3] / 2;
        // Continuing the example, halfH = 160 + 30 = 190 and maxScroll = 462, so scrolling ends
        // when the bottom of the two text lines reaches y 190 on screen.
        int maxScroll = y - halfH;
        // text starts below the screen and scrolls up until the logo is centred
        this.scrollY = GameCanvas.instance.screenHeight;
        this.scrollEnd = -maxScroll;
        this.holdTime = 2000;
    }

    public static void start(int n)
    {
        String chapterText = ArrayUtil.readText("/data/chapter.txt");
        // The section key is built from n, so chapter n's text is read.
        String section = ArrayUtil.extractSection(chapterText, "chapter" + n + ":", "chapter" + n + "End");
        if (section != null)
        {
            ChapterIntro.instance = new ChapterIntro(section);
            // The world subState is saved and set to 6 while the intro runs; paint restores it.
            ChapterIntro.instance.savedMode = GameCanvas.instance.worldScreen.subState;
            GameCanvas.instance.worldScreen.subState = 6;
        }
        else
        {
            // When the chapter has no section, the intro is skipped and the map step advances at
            // once.
            GameCanvas.instance.worldScreen.mapView.advanceStep(0);
        }
    }

    public static void paint(Graphics g)
    {
        if (ChapterIntro.instance != null)
        {
            ChapterIntro ci = ChapterIntro.instance;
            g.setColor(ci.bgColor);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            DrawUtil.pushClip(g, 0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            // Text, logo and both strings are drawn in content coordinates shifted by scrollY. The
            // shift is undone before popClip so later drawing is unaffected.
            g.translate(0, ci.scrollY);
            ci.textBlock.paint(g);
            ci.logoAnim.paint(g);
            g.setColor(268435455);
            g.drawString(ci.copyrightText, GameCanvas.instance.screenWidth / 2, ci.logoAnim.y + ci.logoAnim.getBounds()[3] / 2, 17);
            g.drawString(ci.siteText, GameCanvas.instance.screenWidth / 2, ci.logoAnim.y + ci.logoAnim.getBounds()[3] / 2 + ArrayUtil.lineHeight, 17);
            g.translate(0, -ci.scrollY);
            DrawUtil.popClip(g);
            // In the example the scroll takes 320 + 462 = 782 paints. holdStartMillis is stamped
            // on the paint where scrollY first reaches scrollEnd. If scrollY already starts at or
            // below scrollEnd, holdStartMillis is still 0 and the hold ends on the first paint.
            if (ci.scrollY > ci.scrollEnd)
            {
                --ci.scrollY;
                if (ci.scrollY <= ci.scrollEnd)
                    ci.holdStartMillis = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - ci.holdStartMillis >= ci.holdTime)
            {
                // The instance is cleared before the subState is restored, so later paints draw
                // nothing even if advanceStep starts a new intro.
                ChapterIntro.instance = null;
                GameCanvas.instance.worldScreen.subState = ci.savedMode;
                GameCanvas.instance.worldScreen.mapView.advanceStep(0);
            }
        }
    }
}
