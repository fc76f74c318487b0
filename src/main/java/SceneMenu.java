/*
 * Plays the startup sequence listed in AppConfig. For each entry it fills the screen with that
 * entry's colour, then either shows an image for the entry's duration or plays an animation and
 * holds its final step for that duration. paint drives everything: it loads each entry on its
 * first draw and calls next. next advances the index, or after the last entry asks the canvas to
 * show its sound prompt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the ordered list of opening animation clips, images, and fallback colours.
 */
public final class SceneMenu {
    private Image image;
    private SpriteAnimation animation;
    private String[] paths;
    private short[] durations;
    private int[] colors;
    private byte[] types;
    private boolean[] loaded;
    /**
     * Position of the entry now showing.
     */
    private byte index;
    private long startTime;
    /**
     * next resets this, so each image entry is timed from its first drawn frame.
     */
    private boolean timerStarted;

    /**
     * Takes the startup-screen data from the application configuration.
     */
    public SceneMenu() {
        if (AppConfig.logoPaths != null) {
            this.paths = AppConfig.logoPaths;
            this.durations = AppConfig.logoTimes;
            this.colors = AppConfig.logoColors;
            this.types = new byte[this.paths.length];
        }
        // paths, durations and colors are parallel arrays indexed by index; paint needs logoPaths
        // set.
        if (this.paths != null) {
            this.loaded = new boolean[this.paths.length];
        }
    }

    /**
     * Draws and advances the current startup screen entry.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        // The background is black when no colours are configured.
        if (this.colors != null) {
            g.setColor(this.colors[this.index]);
        }
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        if (!this.loaded[this.index]) {
            // The entry type is chosen by file extension, ignoring case: .gf or .png is an image
            // and .av is an animation. Any other extension leaves type 0, and the else branch
            // below skips the entry at once.
            if (this.paths[this.index].toLowerCase().endsWith(".gf") || this.paths[this.index].toLowerCase().endsWith(".png")) {
                this.image = DrawUtil.loadImageIfMissing(null, this.paths[this.index], -1, true);
                this.startTime = System.currentTimeMillis();
                this.types[this.index] = 1;
            } else if (this.paths[this.index].toLowerCase().endsWith(".av")) {
                this.animation = new SpriteAnimation();
                this.animation.load(this.paths[this.index], "pics", -1);
                this.animation.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
                this.types[this.index] = 2;
            }
            this.loaded[this.index] = true;
        }
        if (this.types[this.index] == 1) {
            // An image that failed to load is skipped instead of drawn.
            if (this.image == null) {
                next();
                return;
            }
            g.drawImage(this.image, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, 3);
            // The timer starts on the first drawn frame, so loading time does not use up the
            // display duration.
            if (!this.timerStarted) {
                this.startTime = System.currentTimeMillis();
                this.timerStarted = true;
            } else if (System.currentTimeMillis() - this.startTime >= this.durations[this.index]) {
                next();
            }
        } else if (this.types[this.index] == 2) {
            if (this.animation == null) {
                next();
                return;
            }
            this.animation.paint(g);
            // Until the animation reaches the last step of sequence 0, it advances once every
            // third canvas frame.
            if (this.animation.getStep() < this.animation.getLengthOf(0) - 1) {
                if (GameCanvas.instance.frameCounter % 3 == 0) {
                    this.animation.advance(false);
                }
                // startTime keeps being reset while the step is at or past the frame length, so
                // the hold time counts from the end of the animation.
                if (this.animation.getStep() >= this.animation.getFrameLength() - 1) {
                    this.startTime = System.currentTimeMillis();
                }
            } else if (System.currentTimeMillis() - this.startTime >= this.durations[this.index]) {
                next();
            }
        } else {
            next();
        }
    }

    /**
     * Moves to the next startup entry, or finishes the sequence after the last entry.
     */
    private void next() {
        // Past the last entry the index is not changed; only the sound prompt is requested.
        if (this.index < this.paths.length - 1) {
            ++this.index;
            this.timerStarted = false;
        } else {
            GameCanvas.instance.showSoundPrompt();
        }
    }
}
