/*
 * Single-method contract for anything that draws itself onto a Graphics context.
 */
import javax.microedition.lcdui.Graphics;

interface Paintable {
  void paint(Graphics g);
}
