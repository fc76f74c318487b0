import javax.microedition.lcdui.Graphics;

/**
 * Paintable that draws a part of a Bullet.
 */
final class MenuPainter implements Paintable {

    private final Bullet owner;

    /**
     * Draws the puncture effect of this Bullet.
     */
    MenuPainter(Bullet owner) {
        this.owner = owner;
    }

    @Override
    public void paint(Graphics g) {
        // The effect is looked up from the owner on each paint.
        Bullet.getPunctureEffect(owner).paint(g);
    }
}
