/*
 * Draws a loading bar, a translucent strip placed two bar-heights above the bottom of the screen,
 * with a centred title and a row of dots to its right. The row gains one dot every third frame and
 * empties after reaching four dots, so one cycle lasts fifteen frames.
 */
import javax.microedition.lcdui.Graphics;

final class LoadingIndicator {
  private short offset;
  private short width;
  private short height;
  private short top;
  private String title;
  private StringBuffer dots;
  
  public LoadingIndicator(String title) {
    offset = 0;
    width = GameCanvas.instance.screenWidth;
    height = ArrayUtil.barHeight;
    top = (short)(GameCanvas.instance.screenHeight - (ArrayUtil.barHeight << 1));
    this.title = title;
    dots = new StringBuffer("");
  }
  
  public final void paint(Graphics g) {
    DrawUtil.fillTranslucentRect(g, 0, top, width, height, 16777215, 70);
    g.setColor(11206656);
    g.drawString(title, GameCanvas.instance.screenWidth / 2, top, Graphics.HCENTER | Graphics.TOP);
    // The dots start half the title's width right of centre, which is the right edge of the
    // centred title.
    g.drawString(dots.toString(), GameCanvas.instance.screenWidth / 2 + ArrayUtil.font.stringWidth(title) / 2, 
                  top, Graphics.LEFT | Graphics.TOP);
    if(GameCanvas.instance.frameCounter % 3 == 0) {
      if(dots.length() < 4) {
        dots.append(".");
      } else {
        dots = new StringBuffer("");
      }
    }
  }
}
