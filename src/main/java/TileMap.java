/*
 * Holds a tile map read from a binary resource, and draws and hit-tests it each frame. load calls
 * readMapFile to parse tile names, per-tile data, three placement lists (main, overlay, top) and
 * flag and state rules, then builds one SpriteTarget per tile. updateVisibility turns the rules,
 * the flags from setFlags and the state from setCurrentState into per-placement visibility arrays;
 * those setters clear the arrays, so the next draw or collision test rebuilds them. paintLayers
 * draws overlays, then dynamic sprites, then y-sorted objects interleaved with main placements,
 * and paintTopTiles and paintTopObjects draw the top layers after it. Every paint method uses the
 * clip from setClip both to cull and to translate map coordinates, and the collision queries test
 * packed rectangles against visible main placements and, in collidesWith, against active objects.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Parallel lookup tables for remap: a frame equal to keys_from[i] maps to keys_to[i]. They are
     * static, so one setRemapTables call changes remapping for every caller.
     */
    private static int[] keys_from = new int[]{0, 1, 4, 5};
    private static int[] keys_to = new int[]{1, 0, 5, 4};

    /**
     * Returns the mapped frame for the first entry in keys_from equal to frame; with the default
     * tables 0 and 1 swap, as do 4 and 5, and any other frame comes back unchanged.
     */
    public static int remap(int frame) {
        if (keys_from != null) {
            for (int i = 0; i < keys_from.length; i++) {
                if (keys_from[i] == frame) {
                    return keys_to[i];
                }
            }
        }
        return frame;
    }

    /**
     * Stores both arrays by reference, so later changes to their contents apply at once. Passing
     * null for from makes remap return every frame unchanged. remap reads to at each position
     * where from matches, so to must be at least as long as any matching position.
     */
    public static void setRemapTables(int from[], int to[]) {
        keys_from = from;
        keys_to = to;
    }

    public static byte tileSize = 10;
    /**
     * Set by every constructor call, so it refers to the most recently built TileMap.
     */
    static TileMap instance;
    public TileMap() {
        instance = this;
    }
    /**
     * Visible window in map coordinates, set by setClip. The paint methods cull against it and
     * translate the Graphics by its negated origin.
     */
    private short clipX;
    private short clipY;
    private short clipW;
    private short clipH;
    /**
     * Indexed by the first short of each placement. A slot stays null when its tile name was empty
     * or of an unknown kind.
     */
    public SpriteTarget[] tiles;
    public Sprite[] objects;
    /**
     * Each entry is {tile index, x, y}, read as three shorts per placement; the overlay and top
     * lists share this layout. Visibility arrays and rule targets are indexed by position in these
     * lists.
     */
    public short[][] tilePlacements;
    private short[][] overlayPlacements;
    private short[][] topPlacements;
    private Sprite[] topObjects;
    private Sprite[] dynamicObjects;
    private String basePath;
    private String baseDir;
    private String[] tileFileNames;
    /**
     * Per-tile shorts read from the map file. load hands each row to its SpriteTarget, then drops
     * the whole array.
     */
    private short[][] tileData;
    /**
     * Inputs to updateVisibility: currentState is matched against the state rules, and flags
     * against the flag rules.
     */
    private int currentState;
    private int[] flags;
    Sprite[] extraObjects;
    /**
     * Each row is {placement index, flag ids...}. A positive id requires that flag; a negative id
     * forbids its absolute value.
     */
    private int[][] layerRules;
    private int[][] overlayRules;
    private int[][] topRules;
    /**
     * Each row is {placement index, allowed states...}.
     */
    private short[][] stateRules;
    private short[][] overlayStateRules;
    private short[][] topStateRules;
    /**
     * Cached results of updateVisibility, one entry per placement; null means not built yet.
     */
    private boolean[] layerVisible;
    private boolean[] overlayVisible;
    private boolean[] topVisible;

    /**
     * Grows the array by one slot on every call and copies the existing entries. The same sprite
     * can be added twice, and nothing is sorted until compactObjects or paintLayers runs.
     */
    public final void addDynamicObject(Sprite s) {
        if (dynamicObjects == null) {
            dynamicObjects = new Sprite[1];
        } else {
            Sprite[] new_objects = new Sprite[dynamicObjects.length + 1];
            System.arraycopy(dynamicObjects, 0, new_objects, 0, dynamicObjects.length);
            dynamicObjects = new_objects;
        }
        dynamicObjects[dynamicObjects.length - 1] = s;
    }

    /**
     * Appends to the object list that paintLayers interleaves with tiles and that collidesWith
     * tests. Order by y is restored later by sorting, not here.
     */
    public final void addObject(Sprite s) {
        if (objects == null) {
            objects = new Sprite[1];
        } else {
            Sprite[] new_objects = new Sprite[objects.length + 1];
            System.arraycopy(objects, 0, new_objects, 0, objects.length);
            objects = new_objects;
        }
        objects[objects.length - 1] = s;
    }

    /** Returns true on the first collision found; maxCollisions is not used. */
    public final boolean collidesWith(short rectangles[], Sprite exception, int maxCollisions) {
        // A one-element exclusion list. A null exception matches no object, because only non-null
        // objects are compared with it.
        Sprite[] exceptions = new Sprite[]{exception};
        short[] rect1, allRects;
        if (rectangles != null) {
            // For each placement, the tile's rectangles are moved to the placement's x and y, then
            // tested pairwise against the caller's rectangles. The caller's rectangles are read
            // four shorts at a time, in the order rectsIntersect takes them.
            for (int i = 0; tiles != null && tilePlacements != null && i < tilePlacements.length; i++) {
                if (tilePlacements[i] != null) {
                    if (!isLayerVisible(i)) {
                        continue;
                    }
                    SpriteTarget tile = tiles[tilePlacements[i][0]];
                    rect1 = tile == null ? null : tile.bounds;
                    if (rect1 == null) {
                        continue;
                    }
                    // offsetRects with the placement position gives the tile's boxes in map
                    // coordinates. The tile's bounds only decide whether the tile has any shapes
                    // to test.
                    allRects = tiles[tilePlacements[i][0]].offsetRects(tilePlacements[i][1], tilePlacements[i][2], 1);
                    if (allRects == null) {
                        continue;
                    }
                    // collision with tiles
                    for (int j = 0; j < rectangles.length; j += 4) {
                        for (int k = 0; k < allRects.length; k += 4) {
                            if (ArrayUtil.rectsIntersect(rectangles[j], rectangles[j + 1], rectangles[j + 2], rectangles[j + 3],
                                    allRects[k], allRects[k + 1], allRects[k + 2], allRects[k + 3])) {
                                return true;
                            }
                        }
                    }
                }
            }

            // collisions with objects
            for (int i = 0; objects != null && i < objects.length; i++) {
                // Only sprites that are both visible and active take part. Dynamic objects and top
                // objects are never tested here.
                if (objects[i] != null && objects[i].visible && objects[i].active) {
                    boolean collides = true;
                    for (int j = 0; exceptions != null && j < exceptions.length; j++) {
                        if (exceptions[j] == objects[i]) {
                            collides = false;
                            break;
                        }
                    }
                    if (!collides) {
                        continue;
                    }

                    // get sprite's bounds
                    allRects = objects[i].getBounds();
                    if (allRects == null) {
                        continue;
                    } else {
                        allRects = objects[i].getBoxes(1);
                        if (allRects == null) {
                            continue;
                        } else if (DrawUtil.intersects(rectangles, allRects)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Returns true on the first collision found; maxCollisions is not used. */
    public final boolean collidesWithTiles(short rectangles[], int maxCollisions) {
        // Runs the same tile test as the first half of collidesWith, without objects. Null
        // rectangles give false before any tile is read.
        short[] rect1, allRects;
        if (rectangles == null) {
            return false;
        }
        for (int i = 0; tiles != null && tilePlacements != null && i < tilePlacements.length; i++) {
            if (tilePlacements[i] != null) {
                if (!isLayerVisible(i)) {
                    continue;
                }
                SpriteTarget tile = tiles[tilePlacements[i][0]];
                rect1 = tile == null ? null : tile.bounds;
                if (rect1 == null) {
                    continue;
                }
                allRects = tiles[tilePlacements[i][0]].offsetRects(tilePlacements[i][1], tilePlacements[i][2], 1);
                if (allRects == null) {
                    continue;
                }
                for (int j = 0; j < rectangles.length; j += 4) {
                    for (int k = 0; k < allRects.length; k += 4) {
                        if (ArrayUtil.rectsIntersect(rectangles[j], rectangles[j + 1], rectangles[j + 2], rectangles[j + 3],
                                allRects[k], allRects[k + 1], allRects[k + 2], allRects[k + 3])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sorting treats nulls as the largest y, which moves removed slots to the end, so cutting off
     * trailing nulls drops them. Example: [A(y5), null, B(y2)] sorts to [B, A, null] and is cut to
     * length two. An array holding only nulls becomes null.
     */
    public final void compactObjects() {
        if (dynamicObjects != null) {
            sortByY(dynamicObjects);
            for (int i = dynamicObjects.length - 1; i >= 0; i--) {
                if (dynamicObjects[i] != null) {
                    Sprite[] temp = new Sprite[i + 1];
                    System.arraycopy(dynamicObjects, 0, temp, 0, temp.length);
                    dynamicObjects = temp;
                    break;
                } else if (i == 0) {
                    dynamicObjects = null;
                }
            }
        }
        if (objects != null) {
            sortByY(objects);
            for (int i = objects.length - 1; i >= 0; i--) {
                if (objects[i] != null) {
                    Sprite[] temp = new Sprite[i + 1];
                    System.arraycopy(objects, 0, temp, 0, temp.length);
                    objects = temp;
                    break;
                } else if (i == 0) {
                    objects = null;
                }
            }
        }
        if (topObjects != null) {
            sortByY(topObjects);
            for (int i = topObjects.length - 1; i >= 0; i--) {
                if (topObjects[i] != null) {
                    Sprite[] temp = new Sprite[i + 1];
                    System.arraycopy(topObjects, 0, temp, 0, temp.length);
                    topObjects = temp;
                    break;
                } else if (i == 0) {
                    topObjects = null;
                }
            }
        }
    }

    /** Returns the tile rectangles that overlap the given rectangles, or null
     * if there are none. */
    public final short[] findTileRects(short rectangle[], int maxCollisions) {
        // Each query rectangle is compared with every visible placement's rectangles. A tile
        // rectangle that meets two query rectangles is added twice. The result grows by four
        // shorts per hit and holds the hit tile rectangle in map coordinates, not the query
        // rectangle.
        short[] rect1, allRects;
        short[] allCollisions = null;
        // Nothing is added when rectangle is null or when no visible placement overlaps it, so
        // callers get null rather than an empty array.
        for (int m = 0; rectangle != null && m < rectangle.length; m += 4) {
            for (int i = 0; tilePlacements != null && i < tilePlacements.length; i++) {
                if (tilePlacements[i] != null) {
                    if (!isLayerVisible(i)) {
                        continue;
                    }
                    SpriteTarget tile = tiles[tilePlacements[i][0]];
                    rect1 = tile == null ? null : tile.bounds;
                    if (rect1 == null) {
                        continue;
                    }
                    allRects = tiles[tilePlacements[i][0]].offsetRects(tilePlacements[i][1], tilePlacements[i][2], 1);
                    if (allRects == null) {
                        continue;
                    }
                    for (int k = 0; k < allRects.length; k += 4) {
                        if (ArrayUtil.rectsIntersect(rectangle[m], rectangle[m + 1], rectangle[m + 2], rectangle[m + 3],
                                allRects[k], allRects[k + 1], allRects[k + 2], allRects[k + 3])) {
                            if (allCollisions == null) {
                                allCollisions = new short[4];
                            } else {
                                short[] temp = new short[allCollisions.length + 4];
                                System.arraycopy(allCollisions, 0, temp, 0, allCollisions.length);
                                allCollisions = temp;
                            }
                            allCollisions[allCollisions.length - 4] = allRects[k + 0];
                            allCollisions[allCollisions.length - 3] = allRects[k + 1];
                            allCollisions[allCollisions.length - 2] = allRects[k + 2];
                            allCollisions[allCollisions.length - 1] = allRects[k + 3];
                        }
                    }
                }
            }
        }
        return allCollisions;
    }

    /**
     * Builds one SpriteTarget per tile name read from the map file, using tileData at the same
     * index. Names that are empty or end in neither .gf, .png nor .av leave a null slot in tiles,
     * and every paint and collision loop skips such slots.
     */
    public final void load(String fileName, String path, String dirName) {
        int dim = 0;
        int brightness = -1;
        int[] from = null;
        int[] to = null;
        String[] names = null;
        String[] names2 = null;

        if (readMapFile(fileName, path, dirName)) {
            SpriteAnimation animation;
            // An empty name list, or a failed read, leaves tiles as it was after any earlier load,
            // while the placements have already been cleared.
            if (tileFileNames != null && tileFileNames.length > 0) {
                tiles = new SpriteTarget[tileFileNames.length];
                for (int i = 0; tileFileNames != null && i < tileFileNames.length; i++) {
                    if (tileFileNames[i] == null || tileFileNames[i].equals("")) {
                        continue;
                    }

                    String src = tileFileNames[i];
                    /* does the tile name end with .gf or .png? If so, it's
                     * an image and stored as tiles. */
                    if (tileFileNames[i].toLowerCase().endsWith(".gf")
                            || tileFileNames[i].toLowerCase().endsWith(".png")) {

                        Image img;
                        if (names != null) {
                            src = tileFileNames[i];
                            // look up the replacement name
                            for (int j = 0; names != null && j < names.length; j++) {
                                if (names[j].equals(tileFileNames[i])) {
                                    src = names2[j];
                                    break;
                                }
                            }
                        } else if (names2 != null && i < names2.length && names2[i] != null) {
                            src = names2[i];
                        }
                        // Colour replacement and brightness need the raw bytes, so the image is
                        // decoded from the buffer here; otherwise it is loaded straight from the
                        // file.
                        if (from != null || brightness >= 0) {
                            byte[] buffer = null;
                            buffer = ImageLoader.loadBytes(basePath + src, dim);
                            if (buffer != null) {
                                if (from != null) {
                                    buffer = DataDecoder.replaceColors(buffer, to, from);
                                }
                                if (brightness >= 0) {
                                    buffer = DataDecoder.scaleBrightness(buffer, brightness);
                                }
                                img = ArrayUtil.createImage(buffer);
                            } else {
                                img = null;
                            }
                        } else {
                            // With no colour or brightness change, the image is loaded directly
                            // from basePath plus the listed name.
                            img = ImageLoader.loadImage(basePath + tileFileNames[i], dim);
                        }
                        // The tile's data row is taken from the same index as its name. A row read
                        // with length zero is null here.
                        tiles[i] = new SpriteTarget(img, tileData[i]);
                    /* if the tile name is not an image, then it must be an
                     * animation name. */
                    } else if (tileFileNames[i].toLowerCase().endsWith(".av")) {
                        animation = new SpriteAnimation();
                        // The animation receives baseDir, as resolved in readMapFile, together
                        // with the same replacement tables and dim.
                        animation.load(basePath + tileFileNames[i], baseDir, names, names2, to, from, dim);
                        tiles[i] = new SpriteTarget(animation, tileData[i]);
                    }
                }
            }
            // Names and raw data are dropped once the tiles exist. Placements and rules stay,
            // because drawing and visibility still need them.
            tileFileNames = null;
            tileData = null;
        }
    }

    private boolean readMapFile(String mapFileName, String path, String dirName) {
        DataInputStream strm;
        // basePath is replaced on every read, and load later prefixes it to the tile file names.
        basePath = path;
        byte[] tempBuf;
        // Resolves baseDir. With no dirName, an existing baseDir is kept; otherwise it becomes the
        // directory part of path. Example: path "/lv/a/" with dirName "anim" gives "/lv/a/anim/".
        // A path with no slash and no dirName gives "", which then becomes "/".
        if (dirName == null) {
            if (baseDir == null) {
                int lastSlash = basePath.lastIndexOf('/');
                baseDir = basePath.substring(0, lastSlash + 1);
            }
        } else if (dirName.startsWith("/")) { // new folder. Absolute path
            baseDir = dirName;
        } else { // relative path
            int lastSlash = basePath.lastIndexOf('/');
            baseDir = basePath.substring(0, lastSlash + 1) + dirName;
        }

        if (!baseDir.endsWith("/")) {
            baseDir = new StringBuffer(baseDir).append("/").toString();
        }
        // The placement data, rules and cached visibility are cleared before reading, so layers
        // and rules from an earlier map are not used if this read fails or has none.
        tileFileNames = null;
        tileData = null;
        tilePlacements = null;
        overlayPlacements = null;
        topPlacements = null;
        layerRules = overlayRules = topRules = null;
        stateRules = overlayStateRules = topStateRules = null;
        layerVisible = overlayVisible = topVisible = null;

        // Config.cacheMap chooses between ImageLoader's cached byte loading, keyed by
        // Config.cacheMapGroup, and a plain resource read. If either returns null, the read fails
        // with the fields already cleared.
        if (Config.cacheMap) {
            tempBuf = ImageLoader.loadBytes(mapFileName, Config.cacheMapGroup);
        } else {
            tempBuf = ArrayUtil.readResource(mapFileName);
        }
        if (tempBuf == null) {
            return false;
        }
        // DataInputStream reads big-endian shorts and ints and modified UTF-8 strings, so the map
        // file must be written in that form.
        ByteArrayInputStream bStrm = new ByteArrayInputStream(tempBuf);
        strm = new DataInputStream(bStrm);

        try {
            // read tile names
            short len = strm.readShort();
            // A negative count throws when the array is created. Like a truncated stream, that
            // ends in the catch and returns false; fields parsed before the failure keep their
            // values.
            tileFileNames = new String[len];
            for (int i = 0; i < len; i++) {
                tileFileNames[i] = strm.readUTF();
            }

            // read tile data
            len = strm.readShort();
            tileData = new short[len][];
            for (int i = 0; i < len; i++) {
                // Entry lengths are signed bytes, so a row holds at most 127 shorts. A length of
                // zero or less leaves the row null and reads nothing for it.
                byte arrLen = strm.readByte();
                if (arrLen <= 0) {
                    continue;
                }
                tileData[i] = new short[arrLen];
                for (int j = 0; j < arrLen; j++) {
                    tileData[i][j] = strm.readShort();
                }
            }

            // read tile placements
            len = strm.readShort();
            // A placement list is created only for a positive count. An empty layer therefore
            // stays null, and every loop over it is skipped.
            if (len > 0) {
                tilePlacements = new short[len][];
                for (int i = 0; i < len; i++) {
                    tilePlacements[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        tilePlacements[i][j] = strm.readShort();
                    }
                }
            }

            // read overlay placements
            len = strm.readShort();
            if (len > 0) {
                overlayPlacements = new short[len][];
                for (int i = 0; i < len; i++) {
                    overlayPlacements[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        overlayPlacements[i][j] = strm.readShort();
                    }
                }
            }

            // read top placements
            len = strm.readShort();
            if (len > 0) {
                topPlacements = new short[len][];
                for (int i = 0; i < len; i++) {
                    topPlacements[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        topPlacements[i][j] = strm.readShort();
                    }
                }
            }

            // read layer rules
            len = strm.readShort();
            // ArrayUtil.append grows each row one int at a time, starting from null, so a count of
            // zero leaves the row null.
            if (len > 0) {
                layerRules = new int[len][];
                for (int i = 0; i < len; i++) {
                    short count = strm.readShort();
                    for (int j = 0; j < count; j++) {
                        layerRules[i] = ArrayUtil.append(layerRules[i], strm.readInt());
                    }
                }
            }

            // read overlay rules
            len = strm.readShort();
            if (len > 0) {
                overlayRules = new int[len][];
                for (int i = 0; i < len; i++) {
                    short count = strm.readShort();
                    for (int j = 0; j < count; j++) {
                        overlayRules[i] = ArrayUtil.append(overlayRules[i], strm.readInt());
                    }
                }
            }

            // read top rules
            len = strm.readShort();
            if (len > 0) {
                topRules = new int[len][];
                for (int i = 0; i < len; i++) {
                    short count = strm.readShort();
                    for (int j = 0; j < count; j++) {
                        topRules[i] = ArrayUtil.append(topRules[i], strm.readInt());
                    }
                }
            }

            // read state rules
            len = strm.readShort();
            // State rules are stored as shorts and compared with currentState as ints in
            // updateVisibility.
            if (len > 0) {
                stateRules = new short[len][];
                for (int i = 0; i < len; i++) {
                    short count = strm.readShort();
                    for (int j = 0; j < count; j++) {
                        stateRules[i] = ArrayUtil.append(stateRules[i], strm.readShort());
                    }
                }
            }

            // read overlay state rules
            len = strm.readShort();
            if (len > 0) {
                overlayStateRules = new short[len][];
                for (int i = 0; i < len; i++) {
                    short count = strm.readShort();
                    for (int j = 0; j < count; j++) {
                        overlayStateRules[i] = ArrayUtil.append(overlayStateRules[i], strm.readShort());
                    }
                }
            }

            // read top state rules
            len = strm.readShort();
            if (len > 0) {
                topStateRules = new short[len][];
                for (int i = 0; i < len; i++) {
                    short count = strm.readShort();
                    for (int j = 0; j < count; j++) {
                        topStateRules[i] = ArrayUtil.append(topStateRules[i], strm.readShort());
                    }
                }
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the caches first if a setter cleared them. With no main placements there is no
     * cache, and every layer counts as visible. index must lie within tilePlacements.
     */
    private boolean isLayerVisible(int index) {
        updateVisibility();
        if (layerVisible != null) {
            return layerVisible[index];
        }
        return true;
    }

    /**
     * Moves a sprite from objects to dynamicObjects. It is then drawn in the dynamic pass and is
     * no longer found by collidesWith. removeObject compacts and re-sorts all lists along the way.
     */
    public final void relocateObject(Sprite box) {
        removeObject(box);
        addDynamicObject(box);
    }

    /**
     * Draws overlay placements, then dynamic objects, then objects interleaved by y with main
     * placements, so objects lower on the map cover tiles above them. Example with placement y 20,
     * 50, 90 and object y 10, 30, 60, 100: object 10 is drawn first, then tile 20, object 30, tile
     * 50, object 60, tile 90, and object 100 last.
     */
    public final void paintLayers(Graphics g, int x, int y) {
        Sprite sprite;
        short collisionBoxes[];
        SpriteTarget spriteTarget;
        short layerBound[];
        int deltaX = 0;
        int deltaY = 0;
        // Visibility must be current before overlayVisible is read below. Sorting puts nulls last,
        // which lets the object loops stop at the first null.
        updateVisibility();
        sortByY(objects);
        sortByY(dynamicObjects);
        // Shifts the origin so that map positions draw relative to the clip. The matching
        // translate at the end restores the caller's origin.
        g.translate(-clipX + deltaX, -clipY + deltaY);
        
        // overlay layers
        for (int i = 0; overlayPlacements != null && i < overlayPlacements.length; i++) {
            boolean visible = false;
            // Already built by updateVisibility above, because overlayPlacements is non-null here.
            visible = overlayVisible[i];
            if (visible && tiles[overlayPlacements[i][0]] != null) {
                spriteTarget = tiles[overlayPlacements[i][0]];
                layerBound = spriteTarget.bounds;
                // Culls using the tile bounds offset by the placement position; only placements
                // that overlap the clip are painted.
                if (layerBound != null && ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                        overlayPlacements[i][1] + layerBound[0],
                        overlayPlacements[i][2] + layerBound[1],
                        layerBound[2],
                        layerBound[3])) {
                    tiles[overlayPlacements[i][0]].paint(g, overlayPlacements[i][1],
                            overlayPlacements[i][2]);
                }
            }
        }
        
        // draw dynamic objects
        for (int i = 0; dynamicObjects != null && i < dynamicObjects.length; i++) {
            if (dynamicObjects[i] != null && dynamicObjects[i].visible) {
                collisionBoxes = dynamicObjects[i].getBounds();
                if (collisionBoxes != null && ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                        dynamicObjects[i].x + collisionBoxes[0],
                        dynamicObjects[i].y + collisionBoxes[1],
                        collisionBoxes[2],
                        collisionBoxes[3])) {
                    dynamicObjects[i].paint(g);
                }
            }
        }
        
        // Index of the first object not yet handled. The three object passes share it so that no
        // object is drawn twice.
        int firstDrawnSprite = 0;
        // draw object before the first tile
        if (tilePlacements == null) {
            for (int i = 0; objects != null && i < objects.length; i++) {
                if (objects[i] == null) {
                    // Sorting put nulls last, so the first null ends the pass.
                    break;
                }
                if (objects[i].visible) {
                    collisionBoxes = objects[i].getBounds();
                    if (collisionBoxes != null && ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                            objects[i].x + collisionBoxes[0],
                            objects[i].y + collisionBoxes[1],
                            collisionBoxes[2],
                            collisionBoxes[3])) {
                        objects[i].paint(g);
                        firstDrawnSprite = objects.length;
                    }
                }
            }
        } else {
            // Objects with y up to the first placement's y are drawn before any tile. Because
            // objects are sorted, the first larger y stops the pass.
            int firstY = tilePlacements[0][2];
            for (int i = 0; objects != null && i < objects.length; i++) {
                if (objects[i] == null) {
                    break;
                }
                if (objects[i].visible) {
                    sprite = objects[i];
                    collisionBoxes = sprite.getBounds();
                    if (collisionBoxes == null) {
                        continue;
                    }
                    if (sprite.y > firstY) {
                        break;
                    }
                    if (ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                            sprite.x + collisionBoxes[0],
                            sprite.y + collisionBoxes[1],
                            collisionBoxes[2],
                            collisionBoxes[3])) {
                        sprite.paint(g);
                    }
                    // Advances past drawn, culled and invisible objects alike, but not past
                    // objects whose bounds are null.
                    firstDrawnSprite = i + 1;
                } else {
                    firstDrawnSprite = i + 1;
                }
            }
        }
        
        for (int i = 0; tilePlacements != null && i < tilePlacements.length; i++) {
            // Before tile i, draws objects with y above placement i-1's y and at most placement
            // i's y. For these cuts to line up, placements need ascending y.
            if (i > 0 && i < tilePlacements.length) {
                // draw corresponding objects
                for (int j = firstDrawnSprite; objects != null && j < objects.length; j++) {
                    if (objects[j] == null) {
                        break;
                    }
                    if (objects[j].visible) {
                        sprite = objects[j];
                        collisionBoxes = sprite.getBounds();
                        if (collisionBoxes == null) {
                            continue;
                        }
                        if (sprite.y > tilePlacements[i - 1][2]) {
                            if (sprite.y > tilePlacements[i][2]) {
                                break;
                            }
                            if (ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                                    sprite.x + collisionBoxes[0],
                                    sprite.y + collisionBoxes[1],
                                    collisionBoxes[2],
                                    collisionBoxes[3])) {
                                sprite.paint(g);
                            }
                            firstDrawnSprite = j + 1;
                        }
                    } else {
                        firstDrawnSprite = j + 1;
                    }
                }
            }
            // A hidden layer still lets its objects be drawn around it; only the tile itself is
            // skipped.
            if (isLayerVisible(i)) {
                spriteTarget = tiles[tilePlacements[i][0]];
                if (spriteTarget != null) {
                    layerBound = spriteTarget.bounds;
                    if (layerBound != null && ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                            tilePlacements[i][1] + layerBound[0],
                            tilePlacements[i][2] + layerBound[1],
                            layerBound[2],
                            layerBound[3])) {
                        tiles[tilePlacements[i][0]].paint(g, tilePlacements[i][1], tilePlacements[i][2]);
                    }
                }
            }
        }
        // iterate through the remaining objects
        if (tilePlacements != null) {
            // Objects below the last placement are drawn after every tile. Objects already passed
            // are skipped by starting from firstDrawnSprite.
            int lastY = tilePlacements[tilePlacements.length - 1][2];
            for (int i = firstDrawnSprite; objects != null && i < objects.length; i++) {
                if (objects[i] == null) {
                    break;
                }
                if (objects[i].visible) {
                    sprite = objects[i];
                    collisionBoxes = sprite.getBounds();
                    if (collisionBoxes == null) {
                        continue;
                    }
                    if (sprite.y > lastY) {
                        if (ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                                sprite.x + collisionBoxes[0],
                                sprite.y + collisionBoxes[1],
                                collisionBoxes[2],
                                collisionBoxes[3])) {
                            sprite.paint(g);
                        }
                    }
                }
            }
        }
        // Undoes the translate at the start so the caller's origin is restored.
        g.translate(clipX - deltaX, clipY - deltaY);
    }

    /**
     * Calls paintRects for visible main placements and drawDebug for visible objects and top
     * objects. Unlike the paint methods it applies no translate, so it draws in the Graphics'
     * current origin.
     */
    public final void drawDebug(Graphics g) {
        short layerBound[];
        SpriteTarget spriteTarget;

        for (int i = 0; tilePlacements != null && i < tilePlacements.length; i++) {
            if (tilePlacements[i] != null && isLayerVisible(i)) {
                if (tiles[tilePlacements[i][0]] != null) {
                    spriteTarget = tiles[tilePlacements[i][0]];
                    layerBound = spriteTarget.bounds;
                    if (layerBound != null && ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                            tilePlacements[i][1] + layerBound[0],
                            tilePlacements[i][2] + layerBound[1],
                            layerBound[2],
                            layerBound[3])) {
                        tiles[tilePlacements[i][0]].paintRects(g, tilePlacements[i][1], tilePlacements[i][2]);
                    }
                }
            }
        }
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i] != null) {
                if (objects[i].visible == true) {
                    objects[i].drawDebug(g);
                }
            }
        }
        for (int i = 0; topObjects != null && i < topObjects.length; i++) {
            if (topObjects[i] != null) {
                if (topObjects[i].visible == true) {
                    topObjects[i].drawDebug(g);
                }
            }
        }
    }

    /** Method used to draw objects that must be shown on top of the tilemap */
    public final void paintTopObjects(Graphics g, int x, int y) {
        short collisionBoxes[];
        // Sorting pushes nulls to the end, so the first null ends the loop.
        sortByY(topObjects);
        g.translate(-clipX, -clipY);

        for (int i = 0; topObjects != null && i < topObjects.length; i++) {
            if (topObjects[i] != null) {
                if (topObjects[i].visible == false) {
                    continue;
                }
                collisionBoxes = topObjects[i].getBounds();
                if (collisionBoxes != null && ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                        topObjects[i].x + collisionBoxes[0],
                        topObjects[i].y + collisionBoxes[1],
                        collisionBoxes[2],
                        collisionBoxes[3])) {
                    topObjects[i].paint(g);
                }
            } else {
                break;
            }
        }
        g.translate(clipX, clipY);
    }

    /** Method used to draw the tiles that must be shown on top of the tilemap */
    public final void paintTopTiles(Graphics g, int x, int y) {
        // Reads topVisible without rebuilding it. updateVisibility builds it, and paintLayers
        // calls that, so after setCurrentState or setFlags, paintLayers must run before this
        // method.
        SpriteTarget spriteTarget;
        boolean visible;
        short layerBound[];
        g.translate(-clipX, -clipY);
        
        for (int i = 0; topPlacements != null && i < topPlacements.length; i++) {
            if ((visible = topVisible[i])) {
                if (tiles[topPlacements[i][0]] != null) {
                    spriteTarget = tiles[topPlacements[i][0]];
                    layerBound = spriteTarget.bounds;
                    if (layerBound != null && ArrayUtil.rectsIntersect(clipX, clipY, clipW, clipH,
                            topPlacements[i][1] + layerBound[0],
                            topPlacements[i][2] + layerBound[1],
                            layerBound[2],
                            layerBound[3])) {
                        tiles[topPlacements[i][0]].paint(g, topPlacements[i][1], topPlacements[i][2]);
                    }
                }
            }
        }
        g.translate(clipX, clipY);
    }

    /**
     * Advances the animation of every animated tile once per call; image tiles are left alone.
     */
    public final void startAnimations() {
        SpriteTarget tile;
        for (int i = 0; tiles != null && i < tiles.length; i++) {
            if (tiles[i] != null) {
                tile = tiles[i];
                // kind 1 is an animated tile
                if (tile.kind == 1 && tile.animation != null) {
                    tile.animation.advance(true);
                }
            }
        }
    }

    /**
     * Clears only the first matching slot. compactObjects then re-sorts and trims all three lists,
     * even when the sprite was not found.
     */
    public final void removeDynamicObject(Sprite s) {
        if (s == null || dynamicObjects == null) {
            return;
        }
        int index = -1;
        for (int i = 0; dynamicObjects != null && i < dynamicObjects.length; i++) {
            if (dynamicObjects[i] == s) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            dynamicObjects[index] = null;
        }
        compactObjects();
    }

    /**
     * Same as removeDynamicObject, applied to the main object list.
     */
    public final void removeObject(Sprite s) {
        if (s == null || objects == null) {
            return;
        }
        int index = -1;
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i] == s) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            objects[index] = null;
        }
        compactObjects();
    }

    /**
     * Clears all three visibility caches so the next draw or collision test applies the new state.
     */
    public final void setCurrentState(int state) {
        currentState = state;
        layerVisible = overlayVisible = topVisible = null;
    }

    /**
     * Keeps the array reference. Changing its contents later does not rebuild visibility until
     * setFlags or setCurrentState is called again.
     */
    public final void setFlags(int[] theFlags) {
        flags = theFlags;
        layerVisible = overlayVisible = topVisible = null;
    }

    public final void setExtraObjects(Sprite[] extraObjs) {
        extraObjects = extraObjs;
    }

    /**
     * Values are narrowed to short, so numbers beyond the short range wrap; for example, 40000
     * becomes -25536.
     */
    public final void setClip(int x, int y, int width, int height) {
        clipX = (short) x;
        clipY = (short) y;
        clipW = (short) width;
        clipH = (short) height;
    }

    /**
     * Sorts in place by ascending y, with null entries last.
     */
    public final void sortByY(Sprite sprites[]) {
        shellSortByY(sprites, 0);
    }

    /** If reversed is 0, the list of Sprites will be sorted in the
     * ascending order of their Y coordinates. Otherwise it will be sorted in
     * the descending order. Null entries count as the largest Y. */
    public static void shellSortByY(Sprite sprites[], int reversed) {
        int itemsNum;
        int cmp1, cmp2;
        Sprite tempSprite;
        short itemY, mainY;

        if (sprites == null) {
            return;
        }

        itemsNum = sprites.length;
        // shell sort
        for (int i = itemsNum / 2; i != 0; i /= 2) {
            for (int j = i; j < itemsNum; j++) {
                // The item being inserted; a null entry is treated as y 32767.
                tempSprite = null;
                itemY = 32767;
                if (sprites[j] == null) {
                    itemY = 32767;
                } else {
                    tempSprite = sprites[j];
                    itemY = tempSprite.y;
                }
                cmp1 = j - i;
                mainY = 32767;
                if (sprites[cmp1] == null) {
                    mainY = 32767;
                } else {
                    mainY = (short) (sprites[cmp1].y);
                }
                if (reversed == 0)
                {
                    // Shifts larger entries up by one gap until a smaller entry or the start is
                    // reached. The bounds check after stepping back stops before a negative index
                    // is read.
                    while (itemY < mainY && cmp1 >= 0 && cmp1 < itemsNum) {
                        sprites[cmp1 + i] = sprites[cmp1];
                        cmp1 -= i;
                        cmp2 = cmp1;
                        if (cmp2 < 0 || cmp2 >= itemsNum) {
                            break;
                        }
                        if (sprites[cmp1] == null) {
                            mainY = 32767;
                        } else {
                            mainY = (short) (sprites[cmp1].y);
                        }
                    }
                } else {
                    while (itemY > mainY && cmp1 >= 0 && cmp1 < itemsNum) {
                        sprites[cmp1 + i] = sprites[cmp1];
                        cmp1 -= i;
                        cmp2 = cmp1;
                        if (cmp2 < 0 || cmp2 >= itemsNum) {
                            break;
                        }
                        if (sprites[cmp1] == null) {
                            mainY = 32767;
                        } else {
                            mainY = (short) (sprites[cmp1].y);
                        }
                    }
                }
                // Drops the held item, which may be null, into the gap left by the shifts.
                sprites[cmp1 + i] = tempSprite;
            }
        }
    }

    /**
     * Builds each cache only when it is null and its placements exist. Everything starts visible;
     * a flag rule hides its layer if any positive id is missing from flags or any negative id's
     * absolute value is present. A state rule hides its layer unless currentState is listed. An
     * entry read with a count of zero is null and holds no rule.
     */
    private void updateVisibility() {
        // tiles
        if (layerVisible == null && tilePlacements != null) {
            // Rebuilt only after a clear, so repeated calls between setter changes cost one null
            // check per list.
            layerVisible = new boolean[tilePlacements.length];
            for (int i = 0; i < layerVisible.length; i++) {
                layerVisible[i] = true;
            }
            for (int i = 0; layerRules != null && i < layerRules.length; i++) {
                for (int j = 1; layerRules[i] != null && j < layerRules[i].length; j++) {
                    // Example: row {2, 3, -5} with flags {3} keeps placement 2 visible; adding 5
                    // to flags hides it through the -5 id.
                    if (layerRules[i][j] > 0 && !ArrayUtil.contains(flags, layerRules[i][j])
                            || layerRules[i][j] < 0 && ArrayUtil.contains(flags, -layerRules[i][j])) {
                        layerVisible[layerRules[i][0]] = false;
                        break;
                    }
                }
            }

            // State rules run after the flag rules and can only hide a layer; they never show one
            // that a flag rule hid. Example: row {2, 1, 4} with currentState 2 hides placement 2.
            for (int i = 0; stateRules != null && i < stateRules.length; i++) {
                boolean visible = false;
                for (int j = 1; stateRules[i] != null && j < stateRules[i].length; j++) {
                    if (stateRules[i][j] == currentState) {
                        visible = true;
                        break;
                    }
                }
                if (!visible && stateRules[i] != null) {
                    layerVisible[stateRules[i][0]] = false;
                }
            }
        }

        // overlay
        if (overlayVisible == null && overlayPlacements != null) {
            // Applies the same rules as the main layer, here to overlay placements.
            overlayVisible = new boolean[overlayPlacements.length];
            for (int i = 0; i < overlayVisible.length; i++) {
                overlayVisible[i] = true;
            }
            for (int i = 0; overlayRules != null && i < overlayRules.length; i++) {
                for (int j = 1; overlayRules[i] != null && j < overlayRules[i].length; j++) {
                    if (overlayRules[i][j] > 0 && !ArrayUtil.contains(flags, overlayRules[i][j])
                            || overlayRules[i][j] < 0 && ArrayUtil.contains(flags, -overlayRules[i][j])) {
                        overlayVisible[overlayRules[i][0]] = false;
                        break;
                    }
                }
            }

            for (int i = 0; overlayStateRules != null && i < overlayStateRules.length; i++) {
                boolean visible = false;
                for (int j = 1; overlayStateRules[i] != null && j < overlayStateRules[i].length; j++) {
                    if (overlayStateRules[i][j] == currentState) {
                        visible = true;
                        break;
                    }
                }
                if (!visible && overlayStateRules[i] != null) {
                    overlayVisible[overlayStateRules[i][0]] = false;
                }
            }
        }

        // top
        if (topVisible == null && topPlacements != null) {
            // Applies the same rules again to top placements, which paintTopTiles reads.
            topVisible = new boolean[topPlacements.length];
            for (int i = 0; i < topVisible.length; i++) {
                topVisible[i] = true;
            }
            for (int i = 0; topRules != null && i < topRules.length; i++) {
                for (int j = 1; topRules[i] != null && j < topRules[i].length; j++) {
                    if (topRules[i][j] > 0 && !ArrayUtil.contains(flags, topRules[i][j])
                            || topRules[i][j] < 0 && ArrayUtil.contains(flags, -topRules[i][j])) {
                        topVisible[topRules[i][0]] = false;
                        break;
                    }
                }
            }

            for (int i = 0; topStateRules != null && i < topStateRules.length; i++) {
                boolean visible = false;
                for (int j = 1; topStateRules[i] != null && j < topStateRules[i].length; j++) {
                    if (topStateRules[i][j] == currentState) {
                        visible = true;
                        break;
                    }
                }
                if (!visible && topStateRules[i] != null) {
                    topVisible[topStateRules[i][0]] = false;
                }
            }
        }
    }
}
