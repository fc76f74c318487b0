/*
 * Caches animations, images, raw byte resources and decoded text files so that repeated loads of
 * the same path reuse one object. Each kind is held in parallel arrays indexed together: the
 * object, its path or key, the group it was loaded under and, for animations, two flags. Every
 * loader first searches its cache and otherwise reads the resource and appends it, growing each
 * array by one; a negative group loads without caching. release(group) clears all entries of one
 * group and compacts the arrays down to the survivors, or sets them to null when none remain.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

// Resource caches keyed by path; each entry carries the group that owns it so a whole group can be released at once.
public final class ImageLoader {
	
    /**
     * Parallel with animPaths, animFlags, animCutFlags and animGroups; an index names the same
     * entry in all five, so they are grown and compacted together.
     */
    private static AnimFrames[] anims;

    private static String[] animPaths;

    private static boolean[] animFlags;

    private static boolean[] animCutFlags;

    private static byte[] animGroups;

    /**
     * Parallel with imagePaths and imageGroups, kept in step by loadImage and compactImages.
     */
    private static Image[] images;

    private static String[] imagePaths;

    private static byte[] imageGroups;

    private static byte[][] blobs;

    private static String[] blobPaths;

    private static byte[] blobGroups;

    private static String[] texts;

    private static String[] textKeys;

    private static byte[] textGroups;

    /**
     * Total width times height of the cached images; loadImage adds to it and release subtracts,
     * so a 100 by 50 image counts 5000.
     */
    private static int imagePixels;

    /**
     * Handles the four caches in turn, each in two passes: the first nulls the entries of the
     * group and counts those left, the second rebuilds the arrays at that count in their original
     * order.
     */
    public static synchronized void release(int group) {
        int count = 0;

        int index;
        for(index = 0; anims != null && index < anims.length; ++index) {
            // An exception on one animation entry is printed and the loop goes on with the next.
            try {
                if (animGroups[index] == group) {
                    anims[index] = null;
                    animPaths[index] = null;
                    animFlags[index] = false;
                    animCutFlags[index] = false;
                }

                if (anims[index] != null) {
                    ++count;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Arrays are only rebuilt when at least one entry was removed.
        if (anims != null && count < anims.length) {
            // With nothing left, all five arrays go to null, so the next cached loadAnim starts
            // again from a one-element array.
            if (count == 0) {
                anims = null;
                animPaths = null;
                animFlags = null;
            	animCutFlags = null;
                animGroups = null;
            } else {
                AnimFrames[] keptAnims = new AnimFrames[count];
                String[] keptPaths = new String[count];
                byte[] keptGroups = new byte[count];
                boolean[] keptFlags = new boolean[count];
                boolean[] keptCutFlags = new boolean[count];
                int kept = 0;

                for(index = 0; anims != null && index < anims.length; ++index) {
                    if (anims[index] != null) {
                        keptAnims[kept] = anims[index];
                        keptPaths[kept] = animPaths[index];
                        keptGroups[kept] = animGroups[index];
                        keptFlags[kept] = animFlags[index];
                        keptCutFlags[kept] = animCutFlags[index];
                        ++kept;
                    }
                }

                anims = keptAnims;
                animPaths = keptPaths;
                animGroups = keptGroups;
                animFlags = keptFlags;
                animCutFlags = keptCutFlags;
            }
        }

        count = 0;

        for(index = 0; images != null && index < images.length; ++index) {
            // The path is cleared even when the image slot is already null; only non-null images
            // are counted as kept.
            if (imageGroups[index] == group) {
                if (images[index] != null) {
                    imagePixels -= images[index].getWidth() * images[index].getHeight();
                    images[index] = null;
                }

                imagePaths[index] = null;
            }

            if (images[index] != null) {
                ++count;
            }
        }

        // Images and texts are compacted by helpers; animations and blobs inline with the same
        // logic.
        compactImages(count);
        count = 0;

        for(index = 0; blobs != null && index < blobs.length; ++index) {
            if (blobGroups[index] == group) {
                blobs[index] = null;
                blobPaths[index] = null;
            }

            if (blobs[index] != null) {
                ++count;
            }
        }

        if (blobs != null && count < blobs.length) {
            if (count == 0) {
                blobs = null;
                blobPaths = null;
                blobGroups = null;
            } else {
                byte[][] keptBlobs = new byte[count][];
                String[] keptPaths = new String[count];
                byte[] keptGroups = new byte[count];
                int kept = 0;

                for(index = 0; blobs != null && index < blobs.length; ++index) {
                    if (blobs[index] != null) {
                        keptBlobs[kept] = blobs[index];
                        keptPaths[kept] = blobPaths[index];
                        keptGroups[kept] = blobGroups[index];
                        ++kept;
                    }
                }

                blobs = keptBlobs;
                blobPaths = keptPaths;
                blobGroups = keptGroups;
            }
        }

        count = 0;

        for(index = 0; texts != null && index < texts.length; ++index) {
            if (textGroups[index] == group) {
                texts[index] = null;
                textKeys[index] = null;
            }

            if (texts[index] != null) {
                ++count;
            }
        }

        compactTexts(count);
    }

    /**
     * A path that ArrayUtil.isFullPath rejects is replaced by "/pub/" plus its base name, and that
     * rewritten path is what gets compared and cached.
     */
    public static AnimFrames loadAnim(String path, String source, String[] names, String[] values, int[] xs, int[] ys, int index, boolean flag, boolean extra, int group) {
        AnimFrames anim = null;
        boolean found = false;
        String fileName = ArrayUtil.baseName(path);
        String pubPath = new StringBuffer("/pub/").append(fileName).toString();
        if (!ArrayUtil.isFullPath(path)) {
            path = pubPath;
        }

        // Animations are reused and cached only when the colour-table setting is off and the group
        // is not negative; otherwise each call builds a new one.
        if (!Config.useImgColorTable && group >= 0) {
            // prefer an entry of the same group, then any other group
            for(int k = 0; anims != null && k < anims.length; ++k) {
                // When Config.cutAvImgFlag is above zero, a cached entry must have the same flag
                // and a false cut flag; when it is zero both flags are ignored. The entry's own
                // matches check on path, names and values must also pass.
                if (animGroups[k] == group && anims[k] != null && anims[k].path.equals(path) && (Config.cutAvImgFlag > 0 && flag == animFlags[k] && false == animCutFlags[k] || Config.cutAvImgFlag == 0) && anims[k].matches(path, names, values)) {
                    anim = anims[k];
                    found = true;
                    break;
                }
            }

            if (!found) {
                for(int k = 0; anims != null && k < anims.length; ++k) {
                    if (animGroups[k] != group && anims[k] != null && anims[k].path.equals(path) && (Config.cutAvImgFlag > 0 && flag == animFlags[k] && false == animCutFlags[k] || Config.cutAvImgFlag == 0) && anims[k].matches(path, names, values)) {
                        anim = anims[k];
                        found = true;
                        break;
                    }
                }
            }
        }

        // If loadFile(path) fails, the new, uninitialised AnimFrames is still returned but is not
        // cached.
        if (!found) {
            anim = new AnimFrames();
            if (anim.loadFile(path)) {
                // The new animation is recorded with a false cut flag, the same value it is
                // initialised with.
                anim.init(source, names, values, null, null, -1, flag, false, group);
                if (group >= 0 && !Config.useImgColorTable) {
                    if (anims == null) {
                        anims = new AnimFrames[1];
                    } else {
                        AnimFrames[] grown = new AnimFrames[anims.length + 1];
                        System.arraycopy(anims, 0, grown, 0, anims.length);
                        anims = grown;
                    }

                    // The new object takes the last slot, and the four parallel arrays are
                    // appended in the same step so the indices stay aligned.
                    anims[anims.length - 1] = anim;
                    animPaths = ArrayUtil.append(animPaths, path);
                    animFlags = ArrayUtil.append(animFlags, flag);
                    animCutFlags = ArrayUtil.append(animCutFlags, false);
                    animGroups = ArrayUtil.append(animGroups, group);
                }
            }
        }

        return anim;
    }

    public static Image loadImage(String path, int group) {
        boolean found = false;
        Image image = null;
        String pubPath = ArrayUtil.baseName(path);
        pubPath = new StringBuffer("/pub/").append(pubPath).toString();
        // Paths not accepted as full paths are looked up and cached as "/pub/" plus the name
        // ArrayUtil.baseName returns.
        if (!ArrayUtil.isFullPath(path)) {
            path = pubPath;
        }

        if (group >= 0) {
            // prefer an entry of the same group, then any other group
            for(int index = 0; imagePaths != null && index < imagePaths.length; ++index) {
                // Paths are compared with ArrayUtil.pathEquals rather than String.equals.
                if (imageGroups[index] == group && imagePaths[index] != null && ArrayUtil.pathEquals(imagePaths[index], path)) {
                    found = true;
                    image = images[index];
                    break;
                }
            }

            if (!found) {
                for(int index = 0; imagePaths != null && index < imagePaths.length; ++index) {
                    if (imageGroups[index] != group && imagePaths[index] != null && ArrayUtil.pathEquals(imagePaths[index], path)) {
                        found = true;
                        image = images[index];
                        break;
                    }
                }
            }
        }

        if (!found) {
            image = ArrayUtil.readImage(path);
            // A failed read returns null and leaves the cache and the pixel total unchanged.
            if (image == null) {
                return null;
            }

            // A negative group returns the image without caching it or counting its pixels.
            if (group >= 0) {
                if (images == null) {
                    images = new Image[1];
                } else {
                    Image[] grown = new Image[images.length + 1];
                    System.arraycopy(images, 0, grown, 0, images.length);
                    images = grown;
                }

                images[images.length - 1] = image;
                imagePaths = ArrayUtil.append(imagePaths, path);
                imageGroups = ArrayUtil.append(imageGroups, group);
                imagePixels += image.getWidth() * image.getHeight();
            }
        }

        return image;
    }

    /**
     * Unlike the other loaders, the lookup ignores the group: an entry cached under any group is
     * returned, and each hit gets a fresh copy of the cached bytes.
     */
    public static byte[] loadBytes(String path, int group) {
        boolean found = false;
        byte[] data = null;

        int index = 0;
        while(blobPaths != null && index < blobPaths.length) {
            if (blobPaths[index] != null && ArrayUtil.pathEquals(blobPaths[index], path)) {
                found = true;
                byte[] copy = new byte[blobs[index].length];
                System.arraycopy(blobs[index], 0, copy, 0, blobs[index].length);
                data = copy;
                break;
            }

            ++index;
        }

        if (!found) {
            // Files ending in .gf, .png or .jpg, in any letter case, go through readImageData; all
            // others through readResource.
            if (!path.toLowerCase().endsWith(".gf") && !path.toLowerCase().endsWith(".png") && !path.toLowerCase().endsWith(".jpg")) {
                data = ArrayUtil.readResource(path);
            } else {
                data = ArrayUtil.readImageData(path);
            }

            if (data == null) {
                return null;
            }

            if (group >= 0) {
                if (blobs == null) {
                    blobs = new byte[1][];
                } else {
                    byte[][] grown = new byte[blobs.length + 1][];
                    System.arraycopy(blobs, 0, grown, 0, blobs.length);
                    blobs = grown;
                }

                // The cache keeps its own copy, so the caller may change the bytes it gets.
                blobs[blobs.length - 1] = new byte[data.length];
                System.arraycopy(data, 0, blobs[blobs.length - 1], 0, data.length);
                blobPaths = ArrayUtil.append(blobPaths, path);
                blobGroups = ArrayUtil.append(blobGroups, group);
            }
        }

        return data;
    }

    /**
     * Texts are cached under the path as passed in, even when a different file was read, and
     * looked up by exact String.equals.
     */
    public static String loadText(String path, boolean preferBin, int group) {
        boolean found = false;
        String text = null;
        String key = path;

        for(int index = 0; textKeys != null && index < textKeys.length; ++index) {
            if (textKeys[index] != null && textKeys[index].equals(path)) {
                found = true;
                text = texts[index];
                break;
            }
        }

        if (!found) {
            // A null or empty path that is not already cached yields null.
            if (path == null || path.equals("")) {
                return null;
            }

            // With preferBin, a name ending in .txt (case-sensitive) is tried as .bin first, e.g.
            // "story.txt" becomes "story.bin".
            if (preferBin && path.endsWith(".txt")) {
                path = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".bin").toString();
            }

            byte[] data = ArrayUtil.readResource(path);
            if (data == null) {
                // fall back to the other of the .bin / .txt variants
                if (!path.toLowerCase().endsWith(".bin")) {
                    // 46 is the character code of '.', so the extension after the last dot is
                    // replaced; with no dot, or a dot only at the first character, the same path
                    // is read again.
                    int dot = path.lastIndexOf(46);
                    if (dot > 0) {
                        path = new StringBuffer(String.valueOf(path.substring(0, dot))).append(".bin").toString();
                    }

                    data = ArrayUtil.readResource(path);
                } else {
                    if (!path.toLowerCase().endsWith(".bin")) {
                        return null;
                    }

                    // Reached for .bin paths, so the read falls back to the .txt variant:
                    // "story.txt" with preferBin tries "story.bin" and then "story.txt".
                    int dot = path.lastIndexOf(46);
                    if (dot > 0) {
                        path = new StringBuffer(String.valueOf(path.substring(0, dot))).append(".txt").toString();
                    }

                    data = ArrayUtil.readResource(path);
                }
            }

            if (data == null) {
                return null;
            }

            // non-.txt files are encoded: subtract the repeating key, or shift by 10 when there is no key
            if (!path.toLowerCase().endsWith(".txt")) {
                // Each byte has the key byte at the same position subtracted, the key index
                // wrapping to 0 after the last key byte: with a 3-byte key, byte 3 uses key byte 0
                // again. The read array is changed in place.
                if (ArrayUtil.textKey != null) {
                    short keyIndex = 0;

                    for(int index = 0; index < data.length; ++index) {
                        data[index] = (byte)(data[index] - ArrayUtil.textKey[keyIndex]);
                        if (keyIndex < ArrayUtil.textKey.length - 1) {
                            ++keyIndex;
                        } else {
                            keyIndex = 0;
                        }
                    }
                } else {
                    for(int index = 0; index < data.length; ++index) {
                        data[index] = (byte)(data[index] + 10);
                    }
                }
            }

            try {
                // If the conversion throws, the error is printed and text stays null.
                text = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The key stored is the original path, not the variant that was actually read.
            if (group >= 0) {
                if (texts == null) {
                    texts = new String[1];
                } else {
                    String[] grown = new String[texts.length + 1];
                    System.arraycopy(texts, 0, grown, 0, texts.length);
                    texts = grown;
                }

                texts[texts.length - 1] = text;
                textKeys = ArrayUtil.append(textKeys, key);
                textGroups = ArrayUtil.append(textGroups, group);
            }
        }

        return text;
    }

    /**
     * Called by release with the number of non-null images; it does nothing when none were removed
     * and otherwise copies the survivors in order into arrays of exactly that size.
     */
    private static synchronized void compactImages(int count) {
        if (images != null && count < images.length) {
            if (count == 0) {
                images = null;
                imagePaths = null;
                imageGroups = null;
            } else {
                Image[] keptImages = new Image[count];
                String[] keptPaths = new String[count];
                byte[] keptGroups = new byte[count];
                int kept = 0;

                for(int index = 0; images != null && index < images.length; ++index) {
                    if (images[index] != null) {
                        keptImages[kept] = images[index];
                        keptPaths[kept] = imagePaths[index];
                        keptGroups[kept] = imageGroups[index];
                        ++kept;
                    }
                }

                images = keptImages;
                imagePaths = keptPaths;
                imageGroups = keptGroups;
            }
        }

    }

    /**
     * Same compaction as compactImages for the text arrays; entries whose text is null are
     * dropped.
     */
    private static synchronized void compactTexts(int count) {
        if (texts != null && count < texts.length) {
            if (count == 0) {
                texts = null;
                textKeys = null;
                textGroups = null;
            } else {
                String[] keptTexts = new String[count];
                String[] keptKeys = new String[count];
                byte[] keptGroups = new byte[count];
                int kept = 0;

                for(int index = 0; texts != null && index < texts.length; ++index) {
                    if (texts[index] != null) {
                        keptTexts[kept] = texts[index];
                        keptKeys[kept] = textKeys[index];
                        keptGroups[kept] = textGroups[index];
                        ++kept;
                    }
                }

                texts = keptTexts;
                textKeys = keptKeys;
                textGroups = keptGroups;
            }
        }

    }
}
