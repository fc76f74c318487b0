/*
 * Base for items placed in a Layout: it holds the owning Layout, a short rectangle, a focusable
 * flag fixed at construction and a selected flag that controls highlighting. Subclasses paint
 * themselves and set their rectangle in layout.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
  protected Layout canvas;
  protected short x;
  protected short y;
  protected short width;
  protected short height;
  private boolean focusable;
  protected boolean selected;
  
  public Widget(boolean focusable) {
    this.focusable = focusable;
  }
  
  /**
   * Tests the point as a 1×1 rectangle against the widget's rectangle.
   */
  public final boolean contains(int x, int y) {
    return ArrayUtil.rectsIntersect(this.x, this.y, width, height, x, y, 1, 1);
  }
  
  public final short getY() {
    return y;
  }
  
  public final short getHeight() {
    return height;
  }
  
  public final boolean isFocusable() {
    return focusable;
  }
  
  public final void setSelected(boolean selected) {
    this.selected = selected;
  }
  
  public abstract void paint(Graphics g);
  
  public abstract void layout(Layout canvas);
}
