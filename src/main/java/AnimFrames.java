import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one .av animation. An animation holds actions (the callers' "frames"), each a
 * list of steps. A step draws one image with its top left corner at the step's bounds and
 * carries typed boxes: 1 body, 2 hurt, 3 attack, 4 muzzle, 5 smoke, 6 low wall, 7 full wall.
 * Bounds and boxes are x, y, w, h relative to the anchor; a flip mirrors them about it, so x
 * becomes -(x + w).
 *
 * The file is UTF-8 text:
 * <pre>
 * images=body.png,shot.png       picture names, read from the pics folder given to init
 * actions=2                      number of actions
 * action0:                       one row per step, cells split by TAB:
 * 1	-8,-16,16,16	1,-6,-4,12,4|2,-8,-16,16,16
 * action0End                     picture number (from 1; 0 = none), bounds, boxes
 * action1:                       "type,x,y,w,h|type,x,y,w,h" or 0 for none
 * 2	-4,-4,8,8	0
 * action1End
 * </pre>
 */
public final class AnimFrames {
    /**
     * Set before the file is read, so it holds the path even when loadFile returns false.
     */
    public String path;
    /** Translucent copies of the pictures, drawn while drawMode is the mode they were made for. */
    public Image[] frameImages;
    /**
     * paint uses frameImages only while this is nonzero and equal to the mode given to load.
     */
    public int drawMode;
    /**
     * The mode passed to the last load; 0 until load runs.
     */
    private int frameMode;
    private String[] imageNames;
    private Image[] images;
    private String[] names;
    private String[] values;
    /**
     * Per action, per step: picture number from 1, where 0 draws nothing.
     */
    private short[][] pictures;
    private short[][][] bounds;
    /**
     * Per action, per step: runs of five values (type, x, y, w, h), or null when the step has no
     * box.
     */
    private short[][][] boxes;
    /**
     * Shared by all actions, not kept per action.
     */
    private short[] baseBounds;

    /**
     * Reads the file; false when it is missing or unreadable. Pictures are loaded by init.
     */
    public boolean loadFile(String path) {
        this.path = path;
        String text = ArrayUtil.readUtf8(path);
        if (text == null) {
            return false;
        }
        imageNames = ArrayUtil.findValues(text, "images");
        int count = ArrayUtil.getInt(text, "actions");
        pictures = new short[count][];
        bounds = new short[count][][];
        boxes = new short[count][][];
        for (int a = 0; a < count; a++) {
            // A missing section gives null and so an action with no steps. Blank rows are dropped,
            // and CRLF or LF endings both split.
            String[][] rows = ArrayUtil.parseTable(text, "action" + a + ":", "action" + a + "End", "\r\n", "\t");
            int steps = rows == null ? 0 : rows.length;
            pictures[a] = new short[steps];
            bounds[a] = new short[steps][];
            boxes[a] = new short[steps][];
            for (int s = 0; s < steps; s++) {
                pictures[a][s] = ArrayUtil.parseShort(rows[s][0]);
                bounds[a][s] = ArrayUtil.splitShorts(rows[s][1], ",");
                // The third cell is optional. A cell of "0" parses to {{0}}, which the length
                // check below drops.
                short[][] typed = rows[s].length > 2 ? ArrayUtil.parseShortTable(rows[s][2], "|", ",") : null;
                for (int b = 0; typed != null && b < typed.length; b++) {
                    // Only groups of exactly five numbers are kept; shorter or longer ones are
                    // ignored.
                    if (typed[b] != null && typed[b].length == 5) {
                        boxes[a][s] = ArrayUtil.concat(boxes[a][s], typed[b]);
                    }
                }
                // The base bounds are the union of every step's bounds.
                short[] r = bounds[a][s];
                // Needs four values in the bounds cell. For example, -8,-16,16,16 joined with
                // 4,0,10,4 gives -8,-16,22,20.
                if (baseBounds == null) {
                    baseBounds = new short[]{r[0], r[1], r[2], r[3]};
                } else {
                    int x0 = Math.min(baseBounds[0], r[0]);
                    int y0 = Math.min(baseBounds[1], r[1]);
                    int x1 = Math.max(baseBounds[0] + baseBounds[2], r[0] + r[2]);
                    int y1 = Math.max(baseBounds[1] + baseBounds[3], r[1] + r[3]);
                    // The union is stored as shorts, so every edge must fit in -32768..32767.
                    baseBounds = new short[]{(short) x0, (short) y0, (short) (x1 - x0), (short) (y1 - y0)};
                }
            }
        }
        return true;
    }

    /**
     * Loads the pictures named by the file from picsDir: an absolute folder, or one relative to
     * the file's folder ("pics" for /role/a.av is /role/pics/). A name listed in names is replaced
     * by the value at the same index (skins). With colour tables the picture's palette is
     * recoloured by DataDecoder.replaceColors. Pictures are cached by ImageLoader under group.
     * index, flip and cut change nothing here: a flip is done when drawing.
     */
    public void init(String picsDir, String[] names, String[] values, int[] fromColors, int[] toColors, int index, boolean flip, boolean cut, int group) {
        this.names = names;
        this.values = values;
        String dir = ArrayUtil.resolveDir(path, picsDir);
        images = new Image[imageNames == null ? 0 : imageNames.length];
        for (int i = 0; i < images.length; i++) {
            String name = imageNames[i];
            // The first matching name wins. Pairs stop at the shorter of names and values.
            for (int j = 0; names != null && values != null && j < names.length && j < values.length; j++) {
                if (names[j].equals(imageNames[i])) {
                    name = values[j];
                    break;
                }
            }
            // Either table alone takes the recolouring path. The bytes are loaded under group, but
            // the recoloured Image is built here.
            if (fromColors != null || toColors != null) {
                images[i] = ArrayUtil.createImage(DataDecoder.replaceColors(ImageLoader.loadBytes(dir + name, group), fromColors, toColors));
            } else {
                images[i] = ImageLoader.loadImage(dir + name, group);
            }
        }
    }

    /** Same file and the same picture-name substitution. */
    public boolean matches(String path, String[] names, String[] values) {
        // Substitutions are compared by content; null equals only null.
        return this.path != null && this.path.equals(path) && sameStrings(this.names, names) && sameStrings(this.values, values);
    }

    private static boolean sameStrings(String[] a, String[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null ? b[i] != null : !a[i].equals(b[i])) {
                return false;
            }
        }
        return true;
    }

    /** Number of actions. */
    public int getFrameCount() {
        return pictures == null ? 0 : pictures.length;
    }

    /** Number of steps of an action; 0 for an action that doesn't exist. */
    public int getFrameLength(int frame) {
        if (pictures == null || frame < 0 || frame >= pictures.length) {
            return 0;
        }
        return pictures[frame].length;
    }

    /** A new copy of the step's bounds, unflipped. */
    public short[] getBounds(int frame, int step) {
        // frame and step must be in range; an index outside throws.
        short[] r = bounds[frame][step];
        return new short[]{r[0], r[1], r[2], r[3]};
    }

    /** The union of all steps' bounds; null when the file had no step. */
    public short[] getBaseBounds() {
        // The stored array itself, so changing it changes the union.
        return baseBounds;
    }

    /**
     * The step's boxes of the given type placed at x, y (mirrored first when flip is set), as
     * x, y, w, h groups; null when there is none.
     */
    public short[] getBoxes(int frame, int step, int x, int y, int type, boolean flip) {
        // getFrameLength also gives 0 for a bad frame, so both indexes are checked here.
        if (step < 0 || step >= getFrameLength(frame)) {
            return null;
        }
        short[] all = boxes[frame][step];
        short[] result = null;
        for (int i = 0; all != null && i < all.length; i += 5) {
            if (all[i] == type) {
                // Mirrors the box about the anchor: x -6, w 4 becomes 2, so with x 100 it lands at
                // 102.
                int bx = flip ? -(all[i + 1] + all[i + 3]) : all[i + 1];
                result = ArrayUtil.concat(result, new short[]{(short) (x + bx), (short) (y + all[i + 2]), all[i + 3], all[i + 4]});
            }
        }
        return result;
    }

    /**
     * Draws the step's picture with its top left at the bounds' corner, or mirrored about x when
     * flip is set.
     */
    public void paint(Graphics g, int frame, int step, int x, int y, boolean flip) {
        if (step < 0 || step >= getFrameLength(frame) || images == null) {
            return;
        }
        // Translucent copies are used only when drawMode is nonzero and equals the mode they were
        // made with.
        Image[] set = drawMode != 0 && drawMode == frameMode && frameImages != null ? frameImages : images;
        // Picture numbers start at 1, so 0 becomes -1 and is skipped below.
        int k = pictures[frame][step] - 1;
        if (k < 0 || k >= set.length || set[k] == null) {
            return;
        }
        Image img = set[k];
        short[] r = bounds[frame][step];
        if (flip) {
            // 2 is Sprite.TRANS_MIRROR, 20 is TOP | LEFT
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x - r[0] - img.getWidth(), y + r[1], 20);
        } else {
            g.drawImage(img, x + r[0], y + r[1], 20);
        }
    }

    /**
     * Makes frameImages: copies of the pictures at alphaPercent opacity, drawn while drawMode is
     * mode (the mirror redraw of SpriteTarget).
     */
    public void load(int alphaPercent, int mode) {
        if (images == null) {
            return;
        }
        frameImages = new Image[images.length];
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                int w = images[i].getWidth();
                int h = images[i].getHeight();
                int[] rgb = new int[w * h];
                images[i].getRGB(rgb, 0, w, 0, 0, w, h);
                for (int p = 0; p < rgb.length; p++) {
                    // Scales only the alpha byte and keeps RGB. 255 at 50 gives 127, and 0 stays
                    // 0; alphaPercent 0..100 keeps it within 0..255.
                    rgb[p] = ((rgb[p] >>> 24) * alphaPercent / 100) << 24 | rgb[p] & 0xFFFFFF;
                }
                frameImages[i] = Image.createRGBImage(rgb, w, h, true);
            }
        }
        // Set only after every copy is made, so paint never pairs this mode with a half-built set.
        frameMode = mode;
    }
}
