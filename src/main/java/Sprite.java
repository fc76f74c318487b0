/*
 * Base for drawable world objects: it holds position, visibility, direction, timer, state and an
 * optional animation, and leaves painting, bounds, per-layer boxes and debug drawing to
 * subclasses.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
  public short x;
  public short y;
  public boolean visible = true;
  public byte direction;
  public short timer;
  public byte state;
  public SpriteAnimation animation;
  
  public boolean active = true;
  
  /**
   * Coordinates are narrowed to short, so values outside its range wrap.
   */
  public void setPosition(int x, int y) {
    this.x = (short)x;
    this.y = (short)y;
  }
  
  public abstract void paint(Graphics g);
  
  public abstract short[] getBounds();
  
  public abstract short[] getBoxes(int layer);
  
  public abstract void drawDebug(Graphics g);
}
