/*
 * Contract for list entries that draw themselves at a position with a selected flag and report a
 * size and a label.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {
  void draw(Graphics g, int x, int y, boolean selected);
  
  short getSize();
  
  String getLabel();
}
