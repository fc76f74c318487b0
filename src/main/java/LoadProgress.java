/*
 * Draws a loading screen while a background thread starts the next view. startThread runs run on a
 * new thread, which waits 50 ms, calls nextScreen.start and then sets loadDone. Meanwhile,
 * progress is reported through setTarget, and each paint moves the shown percentage one step
 * toward the target. Mode 0 draws a status line; mode 1 draws a randomly chosen tip and an
 * animated sprite. Once loading is done and the bar shows 100, paint calls nextScreen.stop.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadProgress implements Runnable {
    /**
     * Percentages from 0 to 100, held as bytes.
     */
    private byte targetProgress;
    private byte displayProgress;
    private boolean drawScene;
    private GameView nextScreen;
    private String statusText;
    private String[] tipLines;
    private SpriteAnimation spinner;
    private byte mode;
    private boolean loadDone;

    public LoadProgress(GameView nextScreen, byte mode) {
        this.nextScreen = nextScreen;
        this.mode = mode;
        if (this.mode == 0) {
            this.statusText = "";
        } else if (this.mode == 1) {
            String contents;
            String[] tips;
            this.spinner = DrawUtil.loadAnimationIfMissing(null, "/role/player.av", 1, true);
            this.spinner.setFrame(7);
            this.spinner.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
            contents = ArrayUtil.readText("/data/tip.txt");
            tips = ArrayUtil.extractLines(contents, "tip:", "tipEnd", "\r\n");
            if (tips != null) {
                this.tipLines = ArrayUtil.wrapText(tips[DrawUtil.randomRange(0, tips.length - 1)],
                        GameCanvas.instance.screenWidth - 10);
            } else {
                System.out.println("tip is null!");
            }
        }
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        // One step per paint, so the bar climbs by 1% per frame until it reaches the target.
        if (this.displayProgress < this.targetProgress) {
            ++this.displayProgress;
        }
        // The next view is painted underneath only after markReady has been called.
        if (this.drawScene) {
            this.nextScreen.paint(g);
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        if (this.mode == 0) {
            g.setColor(16765232);
            g.drawString(this.statusText, GameCanvas.instance.screenWidth / 2,
                    GameCanvas.instance.screenHeight / 2, 33);
        } else if (this.mode == 1) {
            if (this.tipLines != null) {
                int tipX = GameCanvas.instance.screenWidth / 2;
                int tipAnchor = 17;
                // A single tip line is centred at the top (HCENTER|TOP = 17). Two or more lines
                // are left-aligned at x = 5 (LEFT|TOP = 20).
                if (this.tipLines.length >= 2) {
                    tipX = 5;
                    tipAnchor = 20;
                }
                g.setColor(16415801);
                for (int i = 0; i < this.tipLines.length; i++) {
                    g.drawString(this.tipLines[i], tipX, 5 + ArrayUtil.lineHeight * i, tipAnchor);
                }
            }
            g.setColor(16777215);
            g.fillArc(this.spinner.x - 50, this.spinner.y - 20, 100, 40, 0, 360);
            this.spinner.paint(g);
            this.spinner.advance(true);
        }
        g.setColor(3552822);
        // The bar is one line high and sits two line heights above the bottom of the screen.
        g.fillRect(0, GameCanvas.instance.screenHeight - (ArrayUtil.lineHeight << 1),
                GameCanvas.instance.screenWidth, ArrayUtil.lineHeight);
        g.setColor(15088443);
        g.drawString(new StringBuffer().append(this.displayProgress).append("SampleUser修改%").toString(),
                GameCanvas.instance.screenWidth / 2,
                GameCanvas.instance.screenHeight - (ArrayUtil.lineHeight << 1), 17);
        g.setColor(62580);
        // The filled width scales with the percentage; a 240 px screen at 50 gives 120 px.
        g.fillRect(0, GameCanvas.instance.screenHeight - (ArrayUtil.lineHeight << 1),
                GameCanvas.instance.screenWidth * this.displayProgress / 100, ArrayUtil.lineHeight);
        g.setColor(11206656);
        // The label is drawn twice, first over the whole bar and then clipped to the filled part
        // in a second colour, so the text changes colour where the fill lies under it.
        DrawUtil.pushClip(g, 0, GameCanvas.instance.screenHeight - (ArrayUtil.lineHeight << 1),
                GameCanvas.instance.screenWidth * this.displayProgress / 100, ArrayUtil.lineHeight);
        g.drawString(new StringBuffer().append(this.displayProgress).append("SampleUser修改%").toString(),
                GameCanvas.instance.screenWidth / 2,
                GameCanvas.instance.screenHeight - (ArrayUtil.lineHeight << 1), 17);
        DrawUtil.popClip(g);
        // Both conditions are needed: the start thread has finished and the bar has visibly
        // reached 100.
        if (this.loadDone && this.displayProgress >= 100) {
            this.nextScreen.stop();
        }
    }

    public final void run() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.nextScreen.start();
        this.loadDone = true;
    }

    public final void setTarget(int value) {
        // The display first jumps to the old target, so it never lags more than one target behind.
        // If it shows 35 of a target of 40, setTarget(70) sets it to 40 and it then climbs to 70.
        this.displayProgress = this.targetProgress;
        this.targetProgress = (byte) value;
    }

    public final void setTargetWithText(int progress, String text) {
        setTarget(progress);
        this.statusText = text;
    }

    public final void markReady() {
        this.drawScene = true;
    }
}
