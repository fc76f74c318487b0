import javax.microedition.lcdui.Graphics;

/**
 * Paintable that draws a part of a Bullet.
 */
final class StatusBarPainter implements Paintable {

    private final Bullet owner;

    /**
     * Draws the mortar effect of this Bullet.
     */
    StatusBarPainter(Bullet owner) {
        this.owner = owner;
    }

    @Override
    public void paint(Graphics g) {
        // The effect is looked up from the owner on each paint, not kept here.
        Bullet.getMortarEffect(owner).paint(g);
    }
}
