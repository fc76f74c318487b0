/*
 * Single-line text field widget. setText keeps the raw text along with a display form that is
 * plain or masked according to inputMode, and paint draws that form inside a bordered box that is
 * highlighted when selected. openEditor hands the field to a NameInputForm on the MIDlet's
 * display, and the static accessors give that form the hint and the raw text. layout places the
 * field below the parent's current content.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class TextInput extends Widget {
  private String hint;
  private String text;
  private byte inputMode;
  private String displayText;
  
  public TextInput(byte inputMode, String defaultText, String hint) {
    super(true);
    this.inputMode = inputMode;
    setText(defaultText);
    this.hint = hint;
  }
  
  public final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(x, y, width, height);
    if(selected) {
      g.setColor(16760131);
    } else {
      g.setColor(16777215);
    }
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
    g.setColor(4077616);
    // displayText already begins with a space, so the drawn text starts with two spaces.
    g.drawString(
      (new StringBuffer(" ").append(displayText)).toString(), 
      x, y, Graphics.LEFT | Graphics.TOP);
  }
  
  public final void setText(String text) {
    if(text == null) {
      text = "";
    }
    this.text = text;
    StringBuffer buffer = new StringBuffer();
    buffer.append(" ");
    // Mode 0 shows the text as typed, mode 1 shows asterisks, and any other mode shows only the
    // leading space.
    if(this.inputMode == 0) {
      buffer.append(text);
    } else if(this.inputMode == 1) {
      // masked input
      for(; buffer.length() < text.length(); buffer.append("*"));
    }
    displayText = buffer.toString();
  }
  
  public final String getText() {
    return text;
  }
  
  public final void openEditor() {
    Display.getDisplay(canvas.getMidlet()).setCurrent(new NameInputForm(this));
  }
  
  /**
   * Spans the parent's width minus a margin on each side, sits just below the parent's content,
   * and is one bar-height tall.
   */
  public final void layout(Layout parent) {
    canvas = parent;
    x = parent.getMargin();
    y = (short)(parent.getContentTop() + parent.getContentHeight());
    width = (short)(parent.getWidth() - (parent.getMargin() << 1));
    height = ArrayUtil.barHeight;
  }
  
  static String getHint(TextInput input) {
    return input.hint;
  }
  
  static String getValue(TextInput input) {
    return input.text;
  }
}
