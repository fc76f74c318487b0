/*
 * Animates black full-screen wipes in one of four patterns. start() picks a pattern at random and
 * begins a phase that covers the screen, and close() begins one that uncovers it. Each draw() call
 * paints one frame and advances progress, clearing the phase flag when the phase ends.
 * isFinished() reports true once neither phase is running.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenTransition {
    private byte style;
    private static byte STYLE_STRIPES = 0;
    private static byte STYLE_SQUARES = 1;
    private static byte STYLE_BARS = 2;
    private static byte STYLE_ROWS = 3;
    private short width;
    private short height;
    private boolean closing;
    private boolean opening;
    private int progress;
    /**
     * Size in pixels of a square, bar or row band, and the basis of each style's end point.
     */
    private int cellSize = 30;

    public ScreenTransition() {
        this.width = GameCanvas.instance.screenWidth;
        this.height = GameCanvas.instance.screenHeight;
    }

    public final void start() {
        this.style = (byte)DrawUtil.randomRange(0, 3);
        this.closing = false;
        this.opening = true;
        if (this.style == STYLE_STRIPES) {
            // Stripes start one screen width off to the left and slide right until the black area
            // reaches x = 0.
            this.progress = -this.width;
        } else {
            this.progress = 0;
        }

    }

    /**
     * Only stripes and squares reset progress here. Bars and rows rely on the cover phase having
     * ended with progress at 0, so close() should follow a finished start() phase.
     */
    public final void close() {
        this.closing = true;
        this.opening = false;
        if (this.style == STYLE_STRIPES) {
            this.progress = 0;
        } else if (this.style == STYLE_SQUARES) {
            this.progress = this.cellSize;
        }

    }

    public final boolean isFinished() {
        return !this.closing && !this.opening;
    }

    public final void draw(Graphics g) {
        int stripeL = 16;
        int stripeM = 12;
        int stripeS = 8;
        int stripeXs = 4;
        g.setColor(0);
        if (this.style == STYLE_STRIPES) {
            if (this.closing) {
                g.fillRect(this.progress, 0, stripeXs, this.height);
                g.fillRect(this.progress + 20, 0, stripeS, this.height);
                g.fillRect(this.progress + 40, 0, stripeM, this.height);
                g.fillRect(this.progress + 60, 0, stripeL, this.height);
                // The four thin stripes lead a solid block that starts 80 pixels right of
                // progress. The block slides 20 pixels per frame until progress passes the right
                // edge.
                g.fillRect(this.progress + 80, 0, this.width, this.height);
                this.progress += 20;
                if (this.progress > this.width) {
                    this.closing = false;
                }
            } else if (this.opening) {
                // The flag is cleared before drawing, so the frame that reaches 0 is still painted
                // fully black.
                if (this.progress >= 0) {
                    this.opening = false;
                }

                g.fillRect(this.progress, 0, stripeXs, this.height);
                g.fillRect(this.progress + 20, 0, stripeS, this.height);
                g.fillRect(this.progress + 40, 0, stripeM, this.height);
                g.fillRect(this.progress + 60, 0, stripeL, this.height);
                g.fillRect(this.progress, 0, this.width, this.height);
                // These stripes sit past the solid block's right edge and give the advancing edge
                // a graded look.
                g.fillRect(this.progress + this.width + 80 - stripeXs, 0, stripeXs, this.height);
                g.fillRect(this.progress + this.width + 60 - stripeS, 0, stripeS, this.height);
                g.fillRect(this.progress + this.width + 40 - stripeM, 0, stripeM, this.height);
                g.fillRect(this.progress + this.width + 20 - stripeL, 0, stripeL, this.height);
                // Progress is clamped so it lands exactly on 0. For example, width 250 steps -250,
                // -230, ..., -10, then 0 instead of 10.
                if (this.progress + 20 > 0) {
                    this.progress = 0;
                } else {
                    this.progress += 20;
                }
            }

        } else {
            if (this.style == STYLE_SQUARES) {
                // One extra column and one extra row cover any leftover strip; width 240 with
                // cellSize 30 gives 9 columns.
                int columns = (byte)(this.width / this.cellSize + 1);
                int rows = (byte)(this.height / this.cellSize + 1);
                if (this.closing) {
                    for(int col = 0; col < columns; ++col) {
                        for(int row = 0; row < rows; ++row) {
                            g.fillRect(col * this.cellSize, row * this.cellSize, this.progress, this.progress);
                        }
                    }

                    // Each closing frame shrinks every square by 3 pixels. A size of zero or less
                    // draws nothing, and the phase ends once progress drops below 0.
                    this.progress -= 3;
                    if (this.progress < 0) {
                        this.closing = false;
                    }
                } else if (this.opening) {
                    for(int col = 0; col < columns; ++col) {
                        for(int row = 0; row < rows; ++row) {
                            g.fillRect(col * this.cellSize, row * this.cellSize, this.progress, this.progress);
                        }
                    }

                    this.progress += 3;
                    if (this.progress > this.cellSize) {
                        this.opening = false;
                        this.progress = 0;
                    }
                }

            } else {
                int count;
                if (this.style == STYLE_BARS) {
                    // Rounds up so a partial bar covers the right edge; width 250 gives 9 bars of
                    // 30.
                    count = this.width / this.cellSize;
                    if (this.width % this.cellSize != 0) {
                        ++count;
                    }

                    if (this.closing) {
                        for(int col = 0; col < count; ++col) {
                            g.fillRect(col * this.cellSize, 0, this.cellSize - this.progress, this.height);
                        }

                        this.progress += 3;
                        // Phases run until progress reaches cellSize + 6, two steps past full
                        // width; with cellSize 30 that is 12 frames.
                        if (this.progress >= this.cellSize + 2 * 3) {
                            this.closing = false;
                        }
                    } else if (this.opening) {
                        for(int col = 0; col < count; ++col) {
                            g.fillRect(col * this.cellSize, 0, this.progress, this.height);
                        }

                        this.progress += 3;
                        if (this.progress >= this.cellSize + 2 * 3) {
                            this.opening = false;
                            this.progress = 0;
                        }
                    }

                } else if (this.style == STYLE_ROWS) {
                    if (this.closing) {
                        count = this.height / 8;

                        for(int row = 0; row < count; ++row) {
                            // The shift binds after the subtraction, so bands are placed from the
                            // bottom row upward at (count - 1 - row) * 8. Each band is one pixel
                            // shorter per row.
                            DrawUtil.pushClip(g, 0, count - 1 - row << 3, this.width, this.cellSize - this.progress - row);
                            g.fillRect(0, count - 1 - row << 3, this.width, this.cellSize - this.progress - row);
                            DrawUtil.popClip(g);
                        }

                        this.progress += 3;
                        if (this.progress >= this.cellSize + 2 * 3) {
                            this.closing = false;
                        }
                    } else if (this.opening) {
                        count = this.height / 8;

                        for(int row = 0; row < count; ++row) {
                            // Band row starts at row * 8 and is row pixels shorter than progress,
                            // so lower bands lag by one pixel per row. Heights past 8 overlap the
                            // bands below.
                            DrawUtil.pushClip(g, 0, row << 3, this.width, this.progress - row);
                            g.fillRect(0, row << 3, this.width, this.progress - row);
                            DrawUtil.popClip(g);
                        }

                        this.progress += 3;
                        if (this.progress >= this.cellSize + 2 * 3) {
                            this.opening = false;
                            this.progress = 0;
                        }
                    }
                }

            }
        }
    }
}
