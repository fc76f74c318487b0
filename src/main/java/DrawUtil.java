/*
 * Static drawing and utility helpers shared across the game, with all state held in static fields.
 * Text, rectangle, frame and digit-sprite drawing all go through a Graphics passed in by the
 * caller. tileImage and fillTranslucentRect save and restore the clip through the pushClip/popClip
 * stack. fillTranslucentRect also keeps a growing cache of 16x16 translucent tiles keyed by colour
 * and percent, which clearCaches or resetAll empty. loadDigitImages must run before drawNumber and
 * its two helpers, which read the six digit images it fills; the remaining methods convert between
 * the eight direction codes and degrees, format times, move menu indexes and grow, shrink or copy
 * arrays.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DrawUtil - static helpers for drawing, clipping, digit rendering, direction
 * and angle conversion, time formatting and small array operations.
 */
public final class DrawUtil {
    // Cache for semi-transparent color images
    private static int[] colorKeys;                      // Color values for cached images
    /**
     * Kept parallel to colorKeys and cachedImages: entry i of each describes the same tile. All
     * three are appended together in fillTranslucentRect and nulled together in clearCaches, so
     * the lookup loop can index them in step.
     */
    private static byte[] alphaKeys;                     // Alpha values for cached images
    private static Image[] cachedImages;                 // Cached semi-transparent images

    // Clip area stack (for pushClip/popClip operations)
    private static int[][] clipStack;

    // Direction conversion table: [direction index, angle degrees]
    private static final short[][] directionTable = {
        {0, 90},  // Up
        {1, 270}, // Down
        {2, 180}, // Left
        {3, 0},   // Right
        {4, 135}, // Up-left
        {5, 315}, // Down-right
        {6, 225}, // Down-left
        {7, 45}   // Up-right
    };

    // Digit image resources and their spacing/height properties
    private static Image whiteDigitImage;      // Digit image: white digits
    /**
     * Each image here stays null until loadDigitImages runs.
     */
    private static Image whiteDigit2Image;     // Digit image: white digits alt
    private static Image eleDigitImage;        // Digit image: element digits
    private static Image eleDigit2Image;       // Digit image: element digits alt
    private static Image greenDigitImage;      // Digit image: green digits
    private static Image redDigitImage;        // Digit image: red digits

    /**
     * Each spacing and height pair below travels with its image into ArrayUtil.drawNumber and
     * ArrayUtil.drawImageFrame. drawNumber also uses the green and red spacing to shift the digits
     * past the leading glyph.
     */
    public static byte whiteDigitSpacing = 6;  // Spacing (px) for white digits
    public static byte whiteDigitHeight = 9;   // Height (px) for white digits
    private static byte whiteDigit2Spacing = 9;// Spacing for white digit set 2
    public static byte whiteDigit2Height = 10;// Height for white digit set 2

    public static byte eleDigitSpacing = 10;   // Spacing for element digits
    public static byte eleDigitHeight = 15;    // Height for element digits
    public static byte eleDigit2Spacing = 14;  // Spacing for alternate element digits
    public static byte eleDigit2Height = 17;   // Height for alternate element digits

    private static byte greenDigitSpacing = 7; // Spacing for green digits
    private static byte greenDigitHeight = 8;  // Height for green digits
    private static byte redDigitSpacing = 7;   // Spacing for red digits
    private static byte redDigitHeight = 8;

    /**
     * Uses drawRegion over the full image size because, unlike drawImage, it accepts a transform
     * such as a Sprite mirror or rotation constant.
     */
    public static void drawImageRegion(Graphics g, Image image, int transform, int x, int y, int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public static String currentTimeString() {
        return formatTime(System.currentTimeMillis());
    }

    /**
     * Builds year/month/day followed by hh:mm:ss, using the calendar's default time zone. Only the
     * three time fields are zero padded; the date fields are not.
     */
    public static String formatTime(long epochMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(epochMillis));

        StringBuffer buffer = new StringBuffer();

        // date
        buffer.append(calendar.get(Calendar.YEAR) + "/");
        // Calendar months count from zero, so one is added to print the first month as 1.
        buffer.append((calendar.get(Calendar.MONTH) + 1) + "/");
        buffer.append(calendar.get(Calendar.DATE) + " ");

        // time
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        // When ArrayUtil.digitCount reports fewer than two digits a zero is prepended, so 7 prints
        // as 07 while 12 stays 12, giving for instance 09:05:07.
        buffer.append(((ArrayUtil.digitCount(hour) < 2) ? "0" : "") + hour + ":");
        buffer.append(((ArrayUtil.digitCount(min) < 2) ? "0" : "") + min + ":");
        buffer.append(((ArrayUtil.digitCount(sec) < 2) ? "0" : "") + sec);

        return buffer.toString();
    }

    /**
     * Indicates the decode latin string into Utf Encoding
     */
    public static String decodeLatin1ToUtf8(String latinString) {
        // Stays null if encoding or the byte transform throws, so callers receive null instead of
        // an exception; a null argument also ends up here.
        String utf8Value = null;

        try {
            // Transform the raw bytes in place before reading them as UTF-8
            byte[] latinBytes = latinString.getBytes("ISO-8859-1");
            // ISO-8859-1 maps each char up to 255 to exactly one byte, so the array holds the
            // string's raw bytes. ArrayUtil.decodeBytes rewrites them in place before they are
            // read as UTF-8 on the next line.
            ArrayUtil.decodeBytes(latinBytes);
            utf8Value = new String(latinBytes, "UTF-8");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return utf8Value;
    }

    // Moves a selection index by a key press, optionally wrapping around
    public static int stepIndex(int index, int ignored, int maxIndex, int keyCode, boolean wrap) {
        // UP, LEFT and the star key move back; DOWN, RIGHT and the pound key move forward; any
        // other code returns index unchanged. At either end the index stays put unless wrap is
        // set, so index 0 with UP and wrap gives maxIndex, and maxIndex with DOWN and wrap gives
        // 0. The second parameter is never read.
        switch (keyCode) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.KEY_STAR:
                if (index > 0) {
                    index--;
                } else if (wrap) {
                    index = maxIndex;
                }
                break;

            case Canvas.DOWN:
            case Canvas.RIGHT:
            case Canvas.KEY_POUND:
                if (index < maxIndex) {
                    index++;
                } else if (wrap) {
                    index = 0;
                }
                break;

            default:
                break;
        }
        return index;
    }

    /**
     * Returns a new array one longer, with add at the end. A null array counts as empty, so the
     * first call yields a one-element array, and the caller must keep the returned reference.
     */
    public static SpriteAnimation[] appendAnimation(SpriteAnimation[] anims, SpriteAnimation add) {
        if (anims == null) {
            SpriteAnimation[] batch = new SpriteAnimation[1];
            batch[0] = add;
            return batch;
        }
        SpriteAnimation[] newArray = new SpriteAnimation[anims.length + 1];
        System.arraycopy(anims, 0, newArray, 0, anims.length);
        newArray[newArray.length - 1] = add;
        return newArray;
    }

    /**
     * Returns null when the array is null or would become empty. Otherwise it shifts later entries
     * down over removeIndex inside the passed array itself, then copies the first length-1 entries
     * into a new array. For example, [a,b,c] with index 1 returns [a,c] and leaves the caller's
     * array as [a,c,c].
     */
    public static SpriteAnimation[] removeAnimationAt(SpriteAnimation[] anims, int removeIndex) {
        if (anims == null || anims.length == 1) {
            return null;
        }
        for (int i = removeIndex; i < (anims.length - 1); i++) {
            anims[i] = anims[i + 1];
        }
        SpriteAnimation[] replacement = new SpriteAnimation[anims.length - 1];
        System.arraycopy(anims, 0, replacement, 0, anims.length - 1);
        return replacement;
    }

    /**
     * No sound is played while Config.allowMusic is false.
     */
    public static void playEffect(byte id) {
        if (Config.allowMusic) {
            GameCanvas.playSound(id);
        }
    }

    /**
     * Loads the image from the given path, unless nullCondition is set and an
     * image is already given
     */
    public static Image loadImageIfMissing(Image img, String resPath, int numImages, boolean nullCondition) {
        // With nullCondition false the image is reloaded even when one is given; with it true, a
        // non-null img is returned untouched. A null or empty path never triggers loading.
        if ((nullCondition && img == null) || !nullCondition) {
            if (resPath != null && !resPath.equals("")) {
                img = ImageLoader.loadImage(resPath, numImages);
            }
        }

        // Only logs the miss; the null image is still returned, so callers must handle it.
        if (img == null) {
            CheatForm.debugLog(new StringBuffer().append("the img path : ")
                    .append(resPath).append(" is not found!!").toString());
        }

        return img;
    }

    public static SpriteAnimation loadAnimationIfMissing(SpriteAnimation animation, String resPath,
                                                         int maxCount, boolean checkNull) {
        // Follows the same reload rules as loadImageIfMissing, but a fresh SpriteAnimation is
        // created and loaded with the pics argument and maxCount.
        if ((checkNull && animation == null) || !checkNull) {

            if (resPath != null && !resPath.equals("")) {
                animation = new SpriteAnimation();
                animation.load(resPath, "pics", maxCount);
            }
        }
        if (animation == null) {

            CheatForm.debugLog(new StringBuffer().append("the Ani path : ")
                    .append(resPath).append(" is not found!!").toString());
        }
        return animation;
    }

    /**
     * Render plain string (helper)
     */
    public static void drawStringAligned(Graphics g, String str, int x, int y, int color, int outlineColor, int anchor) {
        // Passes color as both the outline-mode text colour and the plain fill colour, so the text
        // colour is the same whichever mode Config.outline selects.
        drawColoredString(g, str, x, y, color, outlineColor, color, anchor);
    }

    public static void drawColoredString(Graphics g, String text, int x, int y, int color, int outlineColor, int fillColor,
                                         int alignment) {
        // With outlining on, fillColor is not used; with it off, outlineColor is not used.
        if (Config.outline) {
            ArrayUtil.drawOutlinedString(g, text, x, y, color, outlineColor, alignment);
        } else {
            g.setColor(fillColor);
            g.drawString(text, x, y, alignment);
        }
    }

    public static void fillTranslucentRect(Graphics g, int rectX, int rectY, int rectWidth, int rectHeight, int sourceColor, int alphaPercent) {
        // Without Config.alphaFill the rectangle is filled opaque in sourceColor, and alphaPercent
        // is ignored.
        if (!Config.alphaFill) {
            g.setColor(sourceColor);
            g.fillRect(rectX, rectY, rectWidth, rectHeight);
        } else {
            final int percent = alphaPercent;
            final int color = sourceColor;
            Image tile = null;
            // Linear search of the tile cache for an exact colour and percent match. The null
            // check covers the empty cache after clearCaches.
            for (int i = 0; cachedImages != null && i < cachedImages.length; i++) {
                if (colorKeys[i] == color && alphaKeys[i] == percent) {
                    tile = cachedImages[i];
                    break;
                }
            }
            if (tile == null) {
                // Percent scales to 0..255, so 50 gives 50*255/100 = 127. A percent outside 0..100
                // lands outside that range, so no tile is made and the tiling call below draws
                // nothing.
                int alpha = percent * 255 / 100;
                if (alpha >= 0 && alpha <= 255) {
                    int[] pixels = new int[256];
                    for (int f = 0; f < pixels.length; f++) {
                        // Alpha goes into the top byte of every ARGB pixel of a 16x16 tile (256
                        // pixels), and createRGBImage with processAlpha true keeps that alpha.
                        pixels[f] = (alpha << 24) + color;
                    }
                    tile = Image.createRGBImage(pixels, 16, 16, true);
                    // The three cache arrays are appended in the same order so their indexes stay
                    // aligned.
                    colorKeys = ArrayUtil.append(colorKeys, color);
                    alphaKeys = ArrayUtil.append(alphaKeys, percent);
                    cachedImages = appendImage(cachedImages, tile);
                    // Prints a console message with the current number of cached tiles.
                    System.out.println(new StringBuffer().append(
                            "\u521b\u5efa\u900f\u660e\u56fe\u7247\uff0c\u5f53\u524d\u56fe\u5757\u6570\u91cf:").append(
                            cachedImages.length).toString());
                } else {
                    System.out.println("\u900f\u660e\u8d28\u53c2\u6570\u9519\u8bef\uff01");
                }
            }

            // tileImage skips a null tile.
            tileImage(g, rectX, rectY, rectWidth, rectHeight, tile);
        }

    }

    /**
     * Resets the cache of translucent images
     */
    public static void clearCaches() {
        // Only drops the references; the next fillTranslucentRect call rebuilds tiles as needed.
        colorKeys = null;
        alphaKeys = null;
        cachedImages = null;
    }

    /**
     * Returns a num from range [a,b]
     */
    public static int randomRange(int startVal, int endVal) {
        // Inclusive at both ends: randomRange(3, 5) takes a non-negative value modulo 3, giving
        // 0..2, then adds 3 for 3..5. endVal must not be below startVal, or the modulus becomes
        // zero or negative.
        return startVal + Math.abs(GameCanvas.random.nextInt()) % (endVal - startVal
                + 1);
    }

    /**
     * Returns the fixed-point x and y offsets of the given angle at the given
     * radius, each capped at the radius
     */
    public static long[] computeAngleBounds(int referenceValue, int normalizeTarget) {
        // A single 360 is added, so angles from -360 upward are brought into the non-negative
        // range before conversion.
        if (referenceValue < 0) {
            referenceValue += 360;
        }

        // Degrees and radius are converted to FixedMath fixed-point before the trig, so the
        // returned longs are in that fixed-point form, not whole pixels.
        long radians = FixedMath.toRadians(FixedMath.toFixed(referenceValue));
        long radius = FixedMath.toFixed(normalizeTarget);
        long al0 = FixedMath.multiply(radius,
                FixedMath.cos(radians));
        long al1 = FixedMath.multiply(radius,
                FixedMath.sin(radians));
        // Only the upper side is capped, so a negative cosine or sine result is kept; at 180
        // degrees the x offset is minus the radius.
        al0 = (al0 > radius ? radius : al0);
        al1 = (al1 > radius ? radius : al1);

        return (new long[] {al0,
                            al1});
    }

    public static int[] alignOffset(int width, int height,
                                    int x, int y, int areaWidth, int areaHeight, int anchor) {
        // Returns {x, y} of the top-left corner for a width by height box placed inside the area
        // according to the anchor flags, with each result cast to short. For example, HCENTER with
        // x 10, areaWidth 100 and width 20 gives 10 + (100-20)/2 = 50. An axis with none of its
        // flags set stays 0.
        int[] returnArray = new int[2];
        // Flags are tested in the order LEFT, HCENTER, RIGHT, and below TOP, VCENTER, BOTTOM, so
        // the first one set wins.
        if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
            returnArray[0] = (short) x;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            returnArray[0] = (short) (x + ((areaWidth - width) / 2));
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            returnArray[0] = (short) (x + (areaWidth - width));
        }

        if ((anchor & Graphics.TOP) == Graphics.TOP) {
            returnArray[1] = (short) y;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            returnArray[1] = (short) (y + ((areaHeight - height) / 2));
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            returnArray[1] = (short) (y + (areaHeight - height));
        }
        return returnArray;
    }

    /**
     * draw a certain image repeatedly to fill the given rect
     */
    public static void tileImage(Graphics g, int boxX, int boxY, int boxWidth, int boxHeight, Image img) {
        if (img != null) {
            // The clip keeps tiles inside the box, and popClip afterwards restores the caller's
            // clip.
            pushClip(g, boxX, boxY, boxWidth, boxHeight);
            // Rows and columns are rounded up so partial tiles cover the edge. A 40-pixel-wide box
            // with a 16-pixel tile needs 40/16 = 2 columns plus 1 for the 8-pixel remainder, 3 in
            // all, and the clip trims the overhang.
            int rows = boxHeight / img.getHeight();
            if ((boxHeight % img.getHeight()) != 0) {
                rows++;
            }
            int cols = boxWidth / img.getWidth();
            if ((boxWidth % img.getWidth()) != 0) {
                cols++;
            }

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(img, boxX + (j * img.getWidth()),
                                boxY + (i * img.getHeight()), 20);
                }
            }
            popClip(g);
        }
    }

    public static void pushClip(Graphics g, int x, int y, int width, int height) {
        // Saves the current clip as {x, y, width, height} on top of the stack before replacing it.
        // Every pushClip must be matched by one popClip on the same Graphics, in reverse order.
        clipStack = ArrayUtil.append(clipStack, new int[] {g.getClipX(),
                              g.getClipY(), g.getClipWidth(),
                              g.getClipHeight()});
        g.setClip(x, y, width, height);
    }

    public static void popClip(Graphics g) {
        if (clipStack != null) {
            // Restores the most recently saved clip, then removes that entry from the stack.
            g.setClip(clipStack[clipStack.length - 1][0],
                      clipStack[clipStack.length - 1][1],
                      clipStack[clipStack.length - 1][2],
                      clipStack[clipStack.length - 1][3]);
            clipStack = ArrayUtil.removeAt(clipStack, clipStack.length - 1);
        } else {
            // With no saved entry, the clip is left as it is and a console message is printed.
            System.out.println("\u6709\u672a\u8bbe\u7f6e\u7684Clip\u6062\u590d\uff01 ");
        }
    }

    public static void drawRectOutline(Graphics g, int rectX, int rectY, int rectWidth, int rectHeight) {
        // drawRect covers width+1 by height+1 pixels, so one is subtracted to outline exactly
        // rectWidth by rectHeight.
        g.drawRect(rectX, rectY, rectWidth - 1, rectHeight - 1);
    }

    public static boolean intersectsAny(int x, int y, short[] regions) {
        // The point is passed to intersects as a rectangle with zero width and height.
        return intersects(new short[] {(short) x,
                                       (short) y, 0, 0}, regions);
    }

    /**
     * Both arrays hold rectangles as consecutive groups of four shorts: x, y, width, height. The
     * length-3 bounds ignore a trailing partial group. The result is true when any area overlaps
     * any region as judged by ArrayUtil.rectsIntersect; null input gives false.
     */
    public static boolean intersects(short[] areas, short[] regions) {
        boolean intersects = false;
        if (areas != null && regions != null) {
            for (int i = 0; i < areas.length - 3; i += 4) {
                for (int j = 0; j < regions.length - 3; j += 4) {
                    if (ArrayUtil.rectsIntersect(areas[i], areas[i + 1],
                            areas[i + 2],
                            areas[i + 3],
                            regions[j],
                            regions[j + 1],
                            regions[j + 2],
                            regions[j + 3])) {
                        intersects = true;
                        // Leaves only the inner loop; the outer loop keeps going, but the result
                        // stays true.
                        break;
                    }
                }
            }
        }
        return intersects;
    }

    /**
     * Returns the degree of the given direction
     */
    public static int angleForDirection(byte direction) {
        // An unknown direction code falls through to 0 degrees, the same angle as direction 3.
        for (int i = 0; i < directionTable.length; i++) {
            if (directionTable[i][0] == direction) {
                return directionTable[i][1];
            }
        }

        return 0;
    }

    /**
     * Returns the direction of the given angle
     *
     */
    public static byte directionForAngle(int degree, boolean checkMinTimes) {
        // Rounds to the nearest multiple of 90 (four directions) or 45 (eight), then looks up the
        // code. With 45, an angle of 100 becomes 100 + 22 = 122, and 122 - 122%45 = 90, which is
        // direction 0; 350 rounds to 360, which the modulo turns into 0, direction 3.
        byte direction = 0;
        byte mul = (byte) (checkMinTimes ? 90 : 45);
        degree += mul / 2;
        degree = degree - (degree % mul);

        degree = degree % 360;

        // If no entry matches, for instance when rounding leaves a negative angle, direction stays
        // 0.
        for (int i = 0; i < directionTable.length; i++) {
            if (directionTable[i][1] == degree) {
                direction = (byte) directionTable[i][0];

                break;
            }

        }

        return direction;
    }

    public static byte directionFromAngle(int directionAngle) {
        // Adding 360 before the modulo maps angles from -360 upward into 0..359. Each of the eight
        // sectors spans 45 degrees, offset so that direction 3 covers 340..359 and 0..24; an angle
        // of 100 falls in 70..114 and gives 0.
        int mappedAngle = (directionAngle + 360) % 360;
        byte resultDirection = 0;

        if ((mappedAngle >= 0 && mappedAngle < 25)
                || (mappedAngle >= 340 && mappedAngle <= 359)) {
            resultDirection = 3;
        } else if ((mappedAngle >= 25 && mappedAngle < 70)) {
            resultDirection = 7;
        } else if ((mappedAngle >= 70 && mappedAngle < 115)) {
            resultDirection = 0;
        } else if ((mappedAngle >= 115 && mappedAngle < 160)) {
            resultDirection = 4;
        } else if ((mappedAngle >= 160 && mappedAngle < 205)) {
            resultDirection = 2;
        } else if ((mappedAngle >= 205 && mappedAngle < 250)) {
            resultDirection = 6;
        } else if ((mappedAngle >= 250 && mappedAngle < 295)) {
            resultDirection = 1;
        } else if ((mappedAngle >= 295 && mappedAngle < 340)) {
            resultDirection = 5;
        }

        return resultDirection;
    }

    public static void loadDigitImages() {
        // Loads the six digit sheets with nullCondition true; drawNumber, drawNumberLeft and
        // drawNumberRight read these fields, so they depend on this call having run. The calls
        // that follow start loading in other classes.
        whiteDigitImage = loadImageIfMissing((Image) null, "/sys/num_white.png", 1, true);
        whiteDigit2Image = loadImageIfMissing((Image) null, "/sys/num_white2.png", 1, true);
        eleDigitImage = loadImageIfMissing((Image) null, "/sys/num_ele.png", 1, true);
        eleDigit2Image = loadImageIfMissing((Image) null, "/sys/num_ele2.png", 1, true);
        greenDigitImage = loadImageIfMissing((Image) null, "/sys/num_green.png", 1, true);
        redDigitImage = loadImageIfMissing((Image) null, "/sys/num_red.png", 1, true);
        TreasureBox.loadBattleSprites();
        BattleRole.loadPointerAnimation();
        Player2.init();
        loadAnimationIfMissing((SpriteAnimation) null, "/battle/taskIcon.av", 1, true);
        BattleScene.loadImages();
        UiPanel.loadSeparatorImage();
    }

    public static void drawNumber(Graphics g, byte type, int value, int x, int y, int anchor) {
        // Negative values go straight to drawNumberLeft. Other values first draw glyph 11 at x,
        // then the digits; only the green (5) and red (6) sets shift the digits right by their
        // spacing, while other types draw them at x. Both paths pass the fixed anchor 6, which is
        // Graphics.LEFT | Graphics.VCENTER, instead of the anchor argument.
        if (value < 0) {
            drawNumberLeft(g, type, value, x, y, 6);
        } else {
            int off1 = 0;
            if (type == 5) {
                off1 = greenDigitSpacing;
            } else if (type == 6) {
                off1 = redDigitSpacing;
            }
            // Glyph 11 is drawn in front of non-negative values
            drawNumberRight(g, type, 11, x, y, 6);
            drawNumberLeft(g, type, value, x + off1, y, 6);
        }
    }

    public static void drawNumberLeft(Graphics g, byte type, int value, int x, int y, int anchor) {
        // Type codes 1 to 6 select the digit sheet with its spacing and height; any other type
        // draws nothing.
        if (type == 1) {
            ArrayUtil.drawNumber(g, value, x, y, whiteDigitImage, whiteDigitSpacing, whiteDigitHeight, anchor);
        } else if (type == 2) {
            ArrayUtil.drawNumber(g, value, x, y, whiteDigit2Image, whiteDigit2Spacing, whiteDigit2Height, anchor);
        } else if (type == 3) {
            ArrayUtil.drawNumber(g, value, x, y, eleDigitImage, eleDigitSpacing, eleDigitHeight, anchor);
        } else if (type == 4) {
            ArrayUtil.drawNumber(g, value, x, y, eleDigit2Image, eleDigit2Spacing, eleDigit2Height, anchor);
        } else if (type == 5) {
            ArrayUtil.drawNumber(g, value, x, y, greenDigitImage, greenDigitSpacing, greenDigitHeight, anchor);
        } else if (type == 6) {
            ArrayUtil.drawNumber(g, value, x, y, redDigitImage, redDigitSpacing, redDigitHeight, anchor);
        }
    }

    public static void drawNumberRight(Graphics g, byte type, int glyph, int x, int y, int anchor) {
        // Draws a single glyph frame from the chosen sheet. There is no branch for type 2, so that
        // type, like any unknown type, draws nothing.
        if (type == 1) {
            ArrayUtil.drawImageFrame(g, whiteDigitImage, whiteDigitSpacing, whiteDigitHeight, glyph, x, y, anchor);
        } else if (type == 3) {
            ArrayUtil.drawImageFrame(g, eleDigitImage, eleDigitSpacing, eleDigitHeight, glyph, x, y, anchor);
        } else if (type == 4) {
            ArrayUtil.drawImageFrame(g, eleDigit2Image, eleDigit2Spacing, eleDigit2Height, glyph, x, y, anchor);
        } else if (type == 5) {
            ArrayUtil.drawImageFrame(g, greenDigitImage, greenDigitSpacing, greenDigitHeight, glyph, x, y, anchor);
        } else if (type == 6) {
            ArrayUtil.drawImageFrame(g, redDigitImage, redDigitSpacing, redDigitHeight, glyph, x, y, anchor);
        }
    }

    /**
     * Draws one of three framed panel styles around the given rect
     */
    public static void drawFrame(Graphics g, int style, int x, int y, int width, int height) {
        // Styles 1 and 3 share one layout and differ only in the light band colour. A dark backing
        // reaches 3 pixels past each side, 2 above and 4 below; a black layer shows only its lower
        // 2 rows, under the light band; and a dark interior inset 1 pixel leaves a light border.
        // Any other style draws nothing.
        if (style == 1) {
            g.setColor(0x1B2919);
            g.fillRect(x - 3, y - 2, width + 6, height + 6);
            g.setColor(0x000000);
            g.fillRect(x - 1, y, width + 2, height + 2);
            g.setColor(0xFFF5D3);
            g.fillRect(x - 1, y, width + 2, height);
            g.setColor(0x363636);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);

        } else if (style == 2) {
            // Style 2 stays inside the rect: a one-pixel dark outline, a light band, then a dark
            // interior inset 3 pixels, which leaves a 2-pixel light ring.
            g.setColor(0x1B2919);
            drawRectOutline(g, x, y, width, height);
            g.setColor(0xA8ACAA);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
            g.setColor(0x363636);
            g.fillRect(x + 3, y + 3, width - 6, height - 6);

        } else if (style == 3) {
            g.setColor(0x1B2919);
            g.fillRect(x - 3, y - 2, width + 6, height + 6);
            g.setColor(0x000000);
            g.fillRect(x - 1, y, width + 2, height + 2);
            g.setColor(0xA8ACAA);
            g.fillRect(x - 1, y, width + 2, height);
            g.setColor(0x363636);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
    }

    /**
     * Draws a left- and a right-aligned label at the bottom of the screen
     */
    public static void drawTwoLines(Graphics g, String leftText, String rightText) {
        // Both labels sit 3 pixels above the bottom edge, one 3 pixels from the left side and the
        // other 3 pixels from the right side.
        drawTextPair(g, leftText, rightText, 3, GameCanvas.instance.screenHeight - 3,
                GameCanvas.instance.screenWidth - 3, GameCanvas.instance.screenHeight - 3);
    }

    public static void drawTextPair(Graphics g, String leftText, String rightText, int startX, int startY, int secondaryStartX, int secondaryStartY) {
        // Both strings use one fixed colour. Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT,
        // so the coordinates mark bottom corners of the text; a null string is skipped.
        g.setColor(13224393);
        if (leftText != null) {
            g.drawString(leftText, startX, startY, 36);
        }

        if (rightText != null) {
            g.drawString(rightText, secondaryStartX, secondaryStartY, 40);
        }
    }

    public static byte[] cloneBytes(byte[] copyFrom) {
        // Returns a new array with the same contents, or null plus a console message when the
        // source is null.
        byte[] byteId = null;

        if (copyFrom != null) {
            byteId = new byte[copyFrom.length];

            System.arraycopy(copyFrom, 0, byteId, 0, copyFrom.length);
        } else {
            System.out.println("cloneByteArray \u590d\u5236\u6e90\u4e3a\u7a7a");
        }

        return byteId;
    }

    public static short[] cloneShorts(short[] copyFrom) {
        // Same copy and null handling as cloneBytes.
        short[] newHead = null;

        if (copyFrom != null) {
            newHead = new short[copyFrom.length];
            System.arraycopy(copyFrom, 0, newHead, 0, copyFrom.length);
        } else {
            System.out.println("cloneShortArr \u590d\u5236\u6e90\u4e3a\u7a7a");
        }

        return newHead;
    }

    public static boolean[] cloneBooleans(boolean[] copyFrom) {
        // Same copy and null handling as cloneBytes.
        boolean[] array = null;

        if (copyFrom != null) {
            array = new boolean[copyFrom.length];
            System.arraycopy(copyFrom, 0, array, 0, copyFrom.length);
        } else {
            System.out.println("cloneShortArr \u590d\u5236\u6e90\u4e3a\u7a7a");
        }

        return array;
    }

    // Clears the clip stack and the translucent image cache
    public static void resetAll() {
        // Drops the saved clips without restoring any of them on a Graphics, then empties the tile
        // cache.
        clipStack = null;
        clearCaches();
    }

    private static Image[] appendImage(Image[] imgs, Image img) {
        // Same grow-by-one pattern as appendAnimation, used here for the tile cache.
        if (imgs == null) {
            Image[] array = new Image[1];
            array[0] = img;
            return array;
        }
        Image[] ids = new Image[imgs.length + 1];
        System.arraycopy(imgs, 0, ids, 0, imgs.length);
        ids[ids.length - 1] = img;
        return ids;
    }
}
