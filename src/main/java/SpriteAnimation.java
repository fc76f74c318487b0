/*
 * Plays one AnimFrames resource as a sprite: the current frame and the current step within it
 * choose what is painted, and flipped mirrors both drawing and boxes. The load variants fill
 * animData, through ImageLoader or, when colour tables are given, by loading AnimFrames directly.
 * setFrame and setStep keep the indices within the loaded data, and advance moves the step forward
 * on each tick. Most queries return 0 or null until animData is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sprite driven by AnimFrames; flipped mirrors it horizontally and is passed down as the flip flag.
 */
public final class SpriteAnimation extends Sprite {
  public AnimFrames animData;
  private short currentFrame;
  private short currentStep;
  boolean flipped;
  public boolean animating = true;
  
  public final int getFrame() {
    return currentFrame;
  }
  
  public final int getFrameCount() {
    if(animData != null) {
      return animData.getFrameCount();
    }
    return 0;
  }
  
  /**
   * Uses the current frame and step at the sprite's own position; getBoxesAt takes an explicit
   * position instead.
   */
  public final short[] getBoxes(int layer) {
    return getBoxesAt(currentFrame, currentStep, layer, x, y);
  }
  
  public final short[] getBoxesAt(int frame, int step, int layer, int x, int y) {
    if(animData != null) {
      return animData.getBoxes(frame, step, x, y, layer, flipped);
    }
    return null;
  }
  
  public final short[] getBoxesFor(int frame, int step, int layer) {
    if(animData != null) {
      return animData.getBoxes(frame, step, this.x, this.y, layer, flipped);
    }
    return null;
  }
  
  public final short[] getFrameBounds() {
    if(animData != null) {
      return animData.getBounds(currentFrame, currentStep);
    }
    return null;
  }
  
  public final short[] getBoundsAt(int frame, int step) {
    if(animData != null) {
      return animData.getBounds(frame, step);
    }
    return null;
  }
  
  public final int getStep() {
    return currentStep;
  }
  
  /**
   * Returns 0 when there is no data or the current frame is negative.
   */
  public final int getFrameLength() {
    if(currentFrame >= 0 && animData != null) {
      return animData.getFrameLength(currentFrame);
    }
    return 0;
  }
  
  public final int getLengthOf(int frame) {
    if(currentFrame >= 0 && animData != null) {
      return animData.getFrameLength(frame);
    }
    return 0;
  }
  
  /**
   * Needs animData to be loaded. Unflipped, it returns the base bounds array itself rather than a
   * copy.
   */
  public final short[] getBounds() {
    if(!flipped) {
      return animData.getBaseBounds();
    }
    // bounds mirrored horizontally
    short[] baseBounds = animData.getBaseBounds();
    // Mirroring maps x to -(x + w): x -10 with w 30 becomes -20, so a box spanning -10..20 now
    // spans -20..10.
    return new short[] {
      (short)-(baseBounds[0] + baseBounds[2]), baseBounds[1], 
      baseBounds[2], baseBounds[3]};
  }
  
  /**
   * Does nothing while animating is false. At the last step, the step wraps to 0 or stays put:
   * with a length of 4, steps run 0, 1, 2, 3 and then go back to 0 or remain at 3.
   */
  public final void advance(boolean wrap) {
    if(!this.animating) 
      return;
    if(this.currentStep < getLengthOf(this.currentFrame) - 1) 
      this.currentStep++;
    else if(wrap) 
      this.currentStep = 0;
  }
  
  public final void paint(Graphics g) {
    if(this.visible && this.animData != null) 
      this.animData.paint(g, this.currentFrame, this.currentStep, 
          this.x, this.y, this.flipped);
  }

  /**
   * Draws at the given point without moving the sprite.
   */
  public final void paintAt(Graphics g, int x, int y) {
    if(this.visible && this.animData != null) 
      this.animData.paint(g, this.currentFrame, this.currentStep, 
          (short)x, (short)y, this.flipped);
  }

  /**
   * Outlines layers 1, 2 and 3 in red, blue and magenta; each box is four consecutive values: x,
   * y, width and height.
   */
  public final void drawDebug(Graphics g) {
    short[] boxes = getBoxesFor(currentFrame, currentStep, 1);
    g.setColor(16711680);
    for(int i = 0; boxes != null && i < boxes.length; i += 4) {
      g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
    }
    boxes = getBoxesFor(currentFrame, currentStep, 2);
    g.setColor(255);
    for(int i = 0; boxes != null && i < boxes.length; i += 4) {
      g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
    }
    boxes = getBoxesFor(currentFrame, currentStep, 3);
    g.setColor(16711935);
    for(int i = 0; boxes != null && i < boxes.length; i += 4) {
      g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
    }
  }
  
  /**
   * Loads with no name or value tables and reports whether any data came back.
   */
  public final boolean load(String filename, String baseDir, int loadFlags) {
    animData = ImageLoader.loadAnim(filename, baseDir, null, null, null, null, -1, 
                  flipped, false, loadFlags);
    if(animData != null) {
      return true;
    }
    return false;
  }
  
  public final boolean load(String filename, String baseDir, String[] names, String[] values, int loadFlags) {
    return load(filename, baseDir, names, values, null, null, loadFlags);
  }
  
  public final boolean load(String filename, String baseDir, String[] names, String[] values, int[] fromColors, int[] toColors, int loadFlags) {
    // Colour tables need the two-stage load; a file that fails to open leaves animData as an empty
    // AnimFrames.
    if(fromColors != null || toColors != null) {
      animData = new AnimFrames();
      if(animData.loadFile(filename)) {
        animData.init(baseDir, names, values, fromColors, toColors, -1, 
            flipped, false, loadFlags);
      } else {
        return false;
      }
    } else {
      animData = ImageLoader.loadAnim(filename, baseDir, names, values, null, null, -1, 
                    flipped, false, loadFlags);
    }
    if(animData != null) {
      return true;
    }
    return false;
  }
  
  /**
   * A negative frame is ignored, and a frame past the end keeps the current frame. In either
   * non-negative case, the step is then pulled down to the last step of the resulting frame: step
   * 7 in a frame of length 5 becomes 4. A zero-length frame leaves the step alone.
   */
  public final void setFrame(int frame) {
    if(frame < 0) {
      return;
    }
    if(frame <= getFrameCount() - 1) {
      this.currentFrame = (short)frame;
    }
    if(this.currentStep > getLengthOf(this.currentFrame) - 1 && 
        getLengthOf(this.currentFrame) - 1 >= 0) this.currentStep = 
        (short)(getLengthOf(this.currentFrame) - 1);
  }
  
  /**
   * An out-of-range step is ignored rather than clamped.
   */
  public final void setStep(int step) {
    if(step >= 0 && step <= getLengthOf(this.currentFrame) - 1) {
      this.currentStep = (short)step;
    }
  }
}
