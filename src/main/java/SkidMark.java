import javax.microedition.lcdui.Graphics;

/**
 * One point of a drawn trail, linked to the previous point.
 */
final class SkidMark {
    private SkidMark parent;
    private short startX;
    private short posY;
    private final DriveScene owner;

    /**
     * Stores one trail point and its link to the previous point.
     */
    public SkidMark(DriveScene owner, SkidMark parent, int x, int y) {
        this.owner = owner;
        this.parent = parent;
        this.startX = (short) x;
        this.posY = (short) y;
    }

    /**
     * Moves the mark by the owner's current speed.
     */
    public final void advance() {
        // posY grows by the owner's speed, so marks move down the screen.
        this.posY += DriveScene.getSpeed(this.owner);
    }

    /**
     * Draws a thick dark line connecting this point to its parent.
     */
    public final void paint(Graphics g) {
        // The first point has no parent and draws nothing.
        if (this.parent != null) {
            g.setColor(1841950);
            // Five lines offset -2 to 2 form a thick stroke. The x offset is mirrored by which end
            // lies further left.
            for (int offset = -2; offset <= 2; offset++) {
                if (this.startX < this.parent.startX) {
                    g.drawLine(this.startX + offset, this.posY + offset,
                            this.parent.startX + offset, this.parent.posY + offset);
                } else {
                    g.drawLine(this.startX - offset, this.posY + offset,
                            this.parent.startX - offset, this.parent.posY + offset);
                }
            }
        }
    }

    static short getPosY(SkidMark mark) {
        return mark.posY;
    }
}
