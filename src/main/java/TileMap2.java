import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The grid map of a scene (/map/), apart from TileMap, the object layer of /building/: a back
 * layer drawn under the sprites, a front layer drawn over them, and typed rectangles in map
 * pixels: 1 solid, 4 filled black, 5 exits, 6 low walls, 7 full walls.
 *
 * The file is UTF-8 text:
 * <pre>
 * tileSize=16                    pixels per cell
 * cols=4                         the map is cols * tileSize by rows * tileSize pixels
 * rows=3
 * tiles=floor.png,wall.png       tile pictures, read from the pics folder given to loadTiles
 * back:                          one row of cells per line, split by TAB:
 * 1	1	1	1                       tile number (from 1; 0 = none)
 * backEnd
 * front:                         same grid, drawn over the sprites (may be left out)
 * frontEnd
 * rects:                         one rectangle per line: type, x, y, w, h split by TAB
 * 1	16	16	32	16
 * rectsEnd
 * </pre>
 */
public final class TileMap2 {
    private String path;
    private short tileSize;
    private short cols;
    private short rows;
    private String[] tileNames;
    private Image[] tiles;
    private short[][] back;
    private short[][] front;
    private short[] rects;
    private short viewX;
    private short viewY;
    private short viewW;
    private short viewH;

    /** Reads the map; false when the file is missing or unreadable. */
    public boolean load(String path) {
        this.path = path;
        String text = ArrayUtil.readUtf8(path);
        if (text == null) {
            return false;
        }
        tileSize = ArrayUtil.parseShortField(text, "tileSize");
        cols = ArrayUtil.parseShortField(text, "cols");
        rows = ArrayUtil.parseShortField(text, "rows");
        tileNames = ArrayUtil.findValues(text, "tiles");
        back = readGrid(text, "back");
        front = readGrid(text, "front");
        // Cleared so that reloading does not keep the rectangles of an earlier map.
        rects = null;
        String[][] table = ArrayUtil.parseTable(text, "rects:", "rectsEnd", "\r\n", "\t");
        for (int i = 0; table != null && i < table.length; i++) {
            // Every rectangle takes exactly 5 shorts (type, x, y, w, h). Missing columns stay 0,
            // and extra ones are ignored.
            short[] row = new short[5];
            for (int j = 0; j < 5 && j < table[i].length; j++) {
                row[j] = ArrayUtil.parseShort(table[i][j]);
            }
            rects = ArrayUtil.concat(rects, row);
        }
        return true;
    }

    private static short[][] readGrid(String text, String name) {
        // A missing section gives null, and drawGrid then draws nothing for that layer.
        String[][] table = ArrayUtil.parseTable(text, name + ":", name + "End", "\r\n", "\t");
        if (table == null) {
            return null;
        }
        short[][] grid = new short[table.length][];
        for (int r = 0; r < table.length; r++) {
            grid[r] = new short[table[r].length];
            for (int c = 0; c < table[r].length; c++) {
                grid[r][c] = ArrayUtil.parseShort(table[r][c]);
            }
        }
        return grid;
    }

    /**
     * Loads the tile pictures from picsDir: an absolute folder, or one relative to the map's
     * folder ("pics" for /map/m1.map is /map/pics/), cached by ImageLoader under group.
     */
    public void loadTiles(String picsDir, int group) {
        String dir = ArrayUtil.resolveDir(path, picsDir);
        // One slot per name; tile number n draws tiles[n - 1].
        tiles = new Image[tileNames == null ? 0 : tileNames.length];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = ImageLoader.loadImage(dir + tileNames[i], group);
        }
    }

    /** Width in pixels. */
    public short getWidth() {
        // Cast to short: 40 columns of 16 give 640, but a product above 32767 wraps.
        return (short) (cols * tileSize);
    }

    /** Height in pixels. */
    public short getHeight() {
        return (short) (rows * tileSize);
    }

    /** The part of the map that is drawn, in map pixels. */
    public void setView(int x, int y, int w, int h) {
        viewX = (short) x;
        viewY = (short) y;
        viewW = (short) w;
        viewH = (short) h;
    }

    /** Draws the back layer's cells inside the view, the view's corner at x, y. */
    public void drawBack(Graphics g, int x, int y) {
        drawGrid(g, back, x, y);
    }

    /** Draws the front layer's cells inside the view, the view's corner at x, y. */
    public void drawFront(Graphics g, int x, int y) {
        drawGrid(g, front, x, y);
    }

    private void drawGrid(Graphics g, short[][] grid, int x, int y) {
        if (grid == null || tiles == null || tileSize <= 0) {
            return;
        }
        // Shifts the origin so map pixel (viewX, viewY) lands at (x, y). The translate at the end
        // undoes this and must stay paired with it.
        g.translate(x - viewX, y - viewY);
        // Only cells inside the view are drawn. viewX 40 and viewW 100 with 16-pixel tiles give
        // columns 2 to 139 / 16 = 8. A negative view start is clamped to 0.
        int c0 = Math.max(viewX / tileSize, 0);
        int r0 = Math.max(viewY / tileSize, 0);
        int c1 = (viewX + viewW - 1) / tileSize;
        int r1 = (viewY + viewH - 1) / tileSize;
        // The end column and row may pass the grid; these bounds stop there.
        for (int r = r0; r <= r1 && r < grid.length; r++) {
            for (int c = c0; c <= c1 && c < grid[r].length; c++) {
                // Tile number 0 (none) becomes -1 and is skipped.
                int k = grid[r][c] - 1;
                if (k >= 0 && k < tiles.length && tiles[k] != null) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(tiles[k], c * tileSize, r * tileSize, 20);
                }
            }
        }
        g.translate(viewX - x, viewY - y);
    }

    /** Outlines every rectangle in map pixels (debug view). */
    public void drawDebug(Graphics g) {
        g.setColor(0xFF0000);
        // The flat array has a stride of 5, with the type first.
        for (int i = 0; rects != null && i < rects.length; i += 5) {
            g.drawRect(rects[i + 1], rects[i + 2], rects[i + 3], rects[i + 4]);
        }
    }

    /** A new array of the rectangles of one type as x, y, w, h groups; null when there is none. */
    public short[] getRects(int type) {
        short[] result = null;
        for (int i = 0; rects != null && i < rects.length; i += 5) {
            if (rects[i] == type) {
                result = ArrayUtil.concat(result, new short[]{rects[i + 1], rects[i + 2], rects[i + 3], rects[i + 4]});
            }
        }
        return result;
    }

    /** True when any of the x, y, w, h groups touches a rectangle of the type. */
    public boolean checkCollision(short[] boxes, int type) {
        // The boxes have a stride of 4; a trailing incomplete group is never read.
        for (int i = 0; boxes != null && rects != null && i < boxes.length - 3; i += 4) {
            for (int j = 0; j < rects.length; j += 5) {
                if (rects[j] == type && ArrayUtil.rectsIntersect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3],
                        rects[j + 1], rects[j + 2], rects[j + 3], rects[j + 4])) {
                    return true;
                }
            }
        }
        return false;
    }
}
