import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the whole game: growing and shrinking arrays, reading cells, key=value
 * lines, sections and tables out of the text data, loading resources, wrapping and drawing text,
 * and a little geometry. A null text, array or cell gives the empty result (null, 0 or false), and
 * nothing here throws.
 */
public final class ArrayUtil {

    /** The font of all game text. */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Measured once at class load; changing font later does not update these sizes.
     */
    public static short fontHeight = (short) font.getHeight();

    /** Row pitch of the text lists. */
    public static short lineHeight = (short) (fontHeight + 2);

    public static short labelHeight = fontHeight;

    public static short barHeight = lineHeight;

    /** Width of one CJK character. */
    public static short charWidth = (short) font.charWidth('\u56fd');

    public static short columnWidth = charWidth;

    public static short padding = 5;

    public static int defaultTextColor = 0xFFFFFF;

    /** Key of the encoded text files; null uses ImageLoader's built-in shift. */
    public static byte[] textKey;

    // ---------------------------------------------------------------- arrays

    public static byte[] append(byte[] a, int v) {
        // Always returns a new array one longer. null counts as empty, so a list can be grown from
        // null.
        int n = a == null ? 0 : a.length;
        byte[] r = new byte[n + 1];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = (byte) v;
        return r;
    }

    public static short[] append(short[] a, int v) {
        int n = a == null ? 0 : a.length;
        short[] r = new short[n + 1];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = (short) v;
        return r;
    }

    public static int[] append(int[] a, int v) {
        int n = a == null ? 0 : a.length;
        int[] r = new int[n + 1];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = v;
        return r;
    }

    public static boolean[] append(boolean[] a, boolean v) {
        int n = a == null ? 0 : a.length;
        boolean[] r = new boolean[n + 1];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = v;
        return r;
    }

    public static String[] append(String[] a, String v) {
        int n = a == null ? 0 : a.length;
        String[] r = new String[n + 1];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = v;
        return r;
    }

    public static byte[][] append(byte[][] a, byte[] v) {
        int n = a == null ? 0 : a.length;
        byte[][] r = new byte[n + 1][];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = v;
        return r;
    }

    public static short[][] append(short[][] a, short[] v) {
        int n = a == null ? 0 : a.length;
        short[][] r = new short[n + 1][];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = v;
        return r;
    }

    public static int[][] append(int[][] a, int[] v) {
        int n = a == null ? 0 : a.length;
        int[][] r = new int[n + 1][];
        if (n > 0) System.arraycopy(a, 0, r, 0, n);
        r[n] = v;
        return r;
    }

    public static short[] concat(short[] a, short[] b) {
        // Returns the other input itself, not a copy, when one is null. Writing to the result then
        // writes to that input.
        if (a == null) return b;
        if (b == null) return a;
        short[] r = new short[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) return b;
        if (b == null) return a;
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Copies all but element i into a new array of the same type; an emptied array is null. */
    private static Object cut(Object a, int length, int i, Object r) {
        // A null r means the source had one element, and the result is null rather than an empty
        // array.
        if (r == null) return null;
        System.arraycopy(a, 0, r, 0, i);
        System.arraycopy(a, i + 1, r, i, length - i - 1);
        return r;
    }

    private static boolean outside(int length, int i) {
        return i < 0 || i >= length;
    }

    public static byte[] removeAt(byte[] a, int i) {
        // An index out of range, or a null array, returns the same array unchanged.
        if (a == null || outside(a.length, i)) return a;
        return (byte[]) cut(a, a.length, i, a.length == 1 ? null : new byte[a.length - 1]);
    }

    public static short[] removeAt(short[] a, int i) {
        if (a == null || outside(a.length, i)) return a;
        return (short[]) cut(a, a.length, i, a.length == 1 ? null : new short[a.length - 1]);
    }

    public static int[] removeAt(int[] a, int i) {
        if (a == null || outside(a.length, i)) return a;
        return (int[]) cut(a, a.length, i, a.length == 1 ? null : new int[a.length - 1]);
    }

    public static boolean[] removeAt(boolean[] a, int i) {
        if (a == null || outside(a.length, i)) return a;
        return (boolean[]) cut(a, a.length, i, a.length == 1 ? null : new boolean[a.length - 1]);
    }

    public static String[] removeAt(String[] a, int i) {
        if (a == null || outside(a.length, i)) return a;
        return (String[]) cut(a, a.length, i, a.length == 1 ? null : new String[a.length - 1]);
    }

    public static int[][] removeAt(int[][] a, int i) {
        if (a == null || outside(a.length, i)) return a;
        return (int[][]) cut(a, a.length, i, a.length == 1 ? null : new int[a.length - 1][]);
    }

    /** Removes the first element equal to v. */
    public static int[] removeValue(int[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) return removeAt(a, i);
        }
        return a;
    }

    public static short[] removeValue(short[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) return removeAt(a, i);
        }
        return a;
    }

    public static boolean contains(byte[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) return true;
        }
        return false;
    }

    public static boolean contains(short[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) return true;
        }
        return false;
    }

    public static boolean contains(int[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) return true;
        }
        return false;
    }

    public static short indexOf(String[] a, String v) {
        for (short i = 0; a != null && v != null && i < a.length; i++) {
            if (v.equals(a[i])) return i;
        }
        return -1;
    }

    /**
     * Sorts road objects in place by their screen y, ascending when order is 0 (draw order),
     * else descending; equal ones keep their order. Returns a itself.
     */
    public static Object[] sort(Object[] a, int order) {
        // Insertion sort with strict comparisons, so equal y keeps input order. Every element must
        // be an Enemy, or the cast throws.
        for (int i = 1; a != null && i < a.length; i++) {
            Object o = a[i];
            int y = Enemy.getSprite((Enemy) o).y;
            int j = i - 1;
            while (j >= 0 && (order == 0 ? Enemy.getSprite((Enemy) a[j]).y > y : Enemy.getSprite((Enemy) a[j]).y < y)) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = o;
        }
        return a;
    }

    /** Number of decimal digits of |v|; 0 has one. */
    public static int digitCount(int v) {
        // Widened to long so that the absolute value of Integer.MIN_VALUE does not overflow. For
        // example, -120 gives 3.
        long n = Math.abs((long) v);
        int count = 1;
        while (n >= 10) {
            n /= 10;
            count++;
        }
        return count;
    }

    // ---------------------------------------------------------------- cells

    /** Decimal with an optional '-', or hex after "0x"; bad text gives 0. */
    public static int parseInt(String s) {
        if (s == null) return 0;
        s = s.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                // Parsed as long and then cut to int, so "0xFFFFFFFF" gives -1 instead of failing.
                return (int) Long.parseLong(s.substring(2), 16);
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte parseByte(String s) {
        // Narrows without a range check: "300" gives 44.
        return (byte) parseInt(s);
    }

    public static short parseShort(String s) {
        return (short) parseInt(s);
    }

    /** True for "1" or "true" in any case. */
    public static boolean parseBoolean(String s) {
        if (s == null) return false;
        s = s.trim();
        return s.equals("1") || s.toLowerCase().equals("true");
    }

    /** A colour written "0xRRGGBB". */
    public static int parseHex(String s) {
        return parseInt(s);
    }

    /** Splits on a literal separator and keeps empty parts; null text gives null. */
    public static String[] split(String s, String sep) {
        if (s == null) return null;
        Vector parts = new Vector();
        int from = 0;
        int at;
        // A null or empty separator does not split. "a,,b" gives {"a","","b"}, and "a," gives
        // {"a",""}.
        while (sep != null && sep.length() > 0 && (at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    public static short[] splitShorts(String s, String sep) {
        // Blank text gives null, not an empty array. Parts are trimmed by parseInt.
        String[] parts = s == null || s.trim().length() == 0 ? null : split(s.trim(), sep);
        if (parts == null) return null;
        short[] r = new short[parts.length];
        for (int i = 0; i < r.length; i++) r[i] = parseShort(parts[i]);
        return r;
    }

    public static byte[] splitBytes(String s, String sep) {
        String[] parts = s == null || s.trim().length() == 0 ? null : split(s.trim(), sep);
        if (parts == null) return null;
        byte[] r = new byte[parts.length];
        for (int i = 0; i < r.length; i++) r[i] = parseByte(parts[i]);
        return r;
    }

    private static int[] splitInts(String s, String sep) {
        String[] parts = s == null || s.trim().length() == 0 ? null : split(s.trim(), sep);
        if (parts == null) return null;
        int[] r = new int[parts.length];
        for (int i = 0; i < r.length; i++) r[i] = parseInt(parts[i]);
        return r;
    }

    /** "1,5,2|2,12,0" with rowSep "|" and sep "," gives {{1,5,2},{2,12,0}}. */
    public static short[][] parseShortTable(String s, String rowSep, String sep) {
        // An empty row between separators becomes a null row.
        String[] rows = s == null || s.trim().length() == 0 ? null : split(s.trim(), rowSep);
        if (rows == null) return null;
        short[][] r = new short[rows.length][];
        for (int i = 0; i < r.length; i++) r[i] = splitShorts(rows[i], sep);
        return r;
    }

    // ---------------------------------------------------------------- key=value lines

    /** The trimmed value of the first line that starts with "key=", or null. */
    public static String readString(String t, String key) {
        if (t == null || key == null) return null;
        String mark = key + "=";
        // The key must start a line; "xkey=" in mid-line is skipped.
        int at = t.startsWith(mark) ? 0 : -1;
        int from = 0;
        while (at < 0) {
            int found = t.indexOf(mark, from);
            if (found < 0) return null;
            // found is at least 1 here, because a match at 0 was taken above, so found - 1 is a
            // valid index.
            if (t.charAt(found - 1) == '\n' || t.charAt(found - 1) == '\r') {
                at = found;
            }
            from = found + 1;
        }
        int start = at + mark.length();
        int end = start;
        while (end < t.length() && t.charAt(end) != '\r' && t.charAt(end) != '\n') end++;
        return t.substring(start, end).trim();
    }

    public static int getInt(String t, String key) {
        return parseInt(readString(t, key));
    }

    public static byte getByte(String t, String key) {
        return (byte) getInt(t, key);
    }

    public static short parseShortField(String t, String key) {
        return (short) getInt(t, key);
    }

    public static boolean readBoolean(String t, String key) {
        return parseBoolean(readString(t, key));
    }

    public static short[] getShortArray(String t, String key) {
        return splitShorts(readString(t, key), ",");
    }

    public static byte[] parsePhases(String t, String key) {
        return splitBytes(readString(t, key), ",");
    }

    public static int[] parseIntList(String t, String key) {
        return splitInts(readString(t, key), ",");
    }

    public static String[] findValues(String t, String key) {
        String v = readString(t, key);
        // Pieces are not trimmed, so "a.png, b.png" gives " b.png".
        return v == null || v.length() == 0 ? null : split(v, ",");
    }

    // ---------------------------------------------------------------- sections and tables

    /** The text between the first start marker and the first end marker after it. */
    public static String extractSection(String t, String start, String end) {
        if (t == null || start == null || end == null) return null;
        int from = t.indexOf(start);
        if (from < 0) return null;
        from += start.length();
        // The end marker is searched only after the start marker.
        int to = t.indexOf(end, from);
        if (to < 0) return null;
        return t.substring(from, to);
    }

    /** Non-blank rows of a text, split on rowSep, or on line breaks when rowSep is null. */
    private static String[] rows(String section, String rowSep) {
        if (section == null) return null;
        // CRLF is split as LF with the trailing CR removed below, so both line endings give the
        // same rows.
        if (rowSep == null || rowSep.equals("\r\n")) {
            rowSep = "\n";
        }
        String[] parts = split(section, rowSep);
        Vector kept = new Vector();
        for (int i = 0; i < parts.length; i++) {
            String row = parts[i];
            if (row.endsWith("\r")) row = row.substring(0, row.length() - 1);
            if (row.trim().length() > 0) kept.addElement(row);
        }
        String[] r = new String[kept.size()];
        kept.copyInto(r);
        return r;
    }

    public static String[] extractLines(String t, String start, String end, String rowSep) {
        String[] r = rows(extractSection(t, start, end), rowSep);
        for (int i = 0; r != null && i < r.length; i++) r[i] = r[i].trim();
        return r;
    }

    /** Rows of a section, each split on cellSep; empty cells are kept. */
    public static String[][] parseTable(String t, String start, String end, String rowSep, String cellSep) {
        String[] r = rows(extractSection(t, start, end), rowSep);
        if (r == null) return null;
        String[][] table = new String[r.length][];
        // Cells are not trimmed, unlike readScripts.
        for (int i = 0; i < r.length; i++) table[i] = split(r[i], cellSep);
        return table;
    }

    /** The section's trimmed pieces between rowSep, a trailing empty one dropped. */
    private static String[] pieces(String t, String start, String end, String rowSep) {
        String[] r = split(extractSection(t, start, end), rowSep);
        if (r == null) return null;
        int n = r.length;
        // Only the last piece is dropped when blank: "1,2=3,4=" gives {"1,2","3,4"}. A blank piece
        // inside is kept.
        if (n > 0 && r[n - 1].trim().length() == 0) n--;
        String[] kept = new String[n];
        for (int i = 0; i < n; i++) kept[i] = r[i].trim();
        return kept;
    }

    /** Each "=" piece is a comma list of shorts; an empty piece gives a null row. */
    public static short[][] splitRows(String t, String start, String end, String rowSep) {
        String[] p = pieces(t, start, end, rowSep);
        if (p == null) return null;
        short[][] r = new short[p.length][];
        for (int i = 0; i < p.length; i++) r[i] = splitShorts(p[i], ",");
        return r;
    }

    public static int[][] extractItemTable(String t, String start, String end, String rowSep) {
        String[] p = pieces(t, start, end, rowSep);
        if (p == null) return null;
        int[][] r = new int[p.length][];
        for (int i = 0; i < p.length; i++) r[i] = splitInts(p[i], ",");
        return r;
    }

    /** Script rows, each split into TAB-separated tokens. */
    public static String[][] readScripts(String t, String start, String end, String rowSep) {
        String[] r = rows(extractSection(t, start, end), rowSep);
        if (r == null) return null;
        String[][] script = new String[r.length][];
        for (int i = 0; i < r.length; i++) {
            String[] tokens = split(r[i].trim(), "\t");
            for (int k = 0; k < tokens.length; k++) tokens[k] = tokens[k].trim();
            script[i] = tokens;
        }
        return script;
    }

    // ---------------------------------------------------------------- resources

    /** UTF-8 text of a resource, through ImageLoader's text cache; missing gives null. */
    public static String readText(String path) {
        // -1 reads without caching when text caching is off.
        return ImageLoader.loadText(path, false, Config.cacheTxt ? Config.cacheTxtGroup : -1);
    }

    public static byte[] readResource(String path) {
        return readResource(path, true);
    }

    /** The whole resource; with usePack, an entry of the icon pack is read from the pack. */
    public static byte[] readResource(String path, boolean usePack) {
        if (path == null) return null;
        // A pack entry takes precedence over a jar resource with the same path.
        if (usePack && IconLoader.contains(path)) {
            return IconLoader.readEntry(path);
        }
        try {
            InputStream in = ArrayUtil.class.getResourceAsStream(path);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The folder of the pictures that a data file names: relative to the file's own folder unless
     * it starts with "/"; null is the file's folder. Ends with "/".
     */
    public static String resolveDir(String file, String dir) {
        if (dir == null) {
            dir = "";
        }
        if (!dir.startsWith("/")) {
            // dir "pics" with file "/role/a.av" gives "/role/pics/". When dir is relative, file
            // must be non-null. A file without '/' adds no prefix.
            dir = file.substring(0, file.lastIndexOf('/') + 1) + dir;
        }
        return dir.endsWith("/") ? dir : dir + "/";
    }

    /** A resource read as UTF-8 text as it is (no .bin decoding); missing gives null. */
    public static String readUtf8(String path) {
        // Reads through the pack like any resource.
        byte[] data = readResource(path);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readImageData(String path) {
        return readResource(path);
    }

    public static Image readImage(String path) {
        return createImage(readImageData(path));
    }

    public static Image createImage(byte[] b) {
        if (b == null) return null;
        try {
            return Image.createImage(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static String baseName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** True when the path has a directory part. */
    public static boolean isFullPath(String path) {
        // The search starts at 1, so a single leading '/' does not count. "/a.png" is false, while
        // "/role/a.png" and "role/a.png" are true.
        return path != null && path.indexOf('/', 1) > 0;
    }

    /** Equal paths, a leading '/' aside. */
    public static boolean pathEquals(String a, String b) {
        if (a == null || b == null) return false;
        if (a.startsWith("/")) a = a.substring(1);
        if (b.startsWith("/")) b = b.substring(1);
        return a.equals(b);
    }

    /** The hidden-text transform is not provided: the bytes stay as they are. */
    public static void decodeBytes(byte[] b) {
    }

    // ---------------------------------------------------------------- text

    public static String[] wrapText(String text, int maxWidth) {
        return wrapText(text, null, maxWidth);
    }

    /**
     * Breaks at every sep (which is removed), then character by character so that no line is
     * wider than maxWidth. No other character is dropped.
     */
    public static String[] wrapText(String text, String sep, int maxWidth) {
        if (text == null || text.length() == 0) return null;
        String[] pieces = sep == null ? new String[] { text } : split(text, sep);
        Vector lines = new Vector();
        for (int p = 0; p < pieces.length; p++) {
            String piece = pieces[p];
            int start = 0;
            int width = 0;
            for (int i = 0; i < piece.length(); i++) {
                int w = font.charWidth(piece.charAt(i));
                // i > start keeps at least one character per line, even one wider than maxWidth,
                // so every pass moves forward.
                if (width + w > maxWidth && i > start) {
                    lines.addElement(piece.substring(start, i));
                    start = i;
                    width = 0;
                }
                width += w;
            }
            // An empty piece still adds an empty line: "ab|" with sep "|" gives {"ab",""}.
            lines.addElement(piece.substring(start));
        }
        String[] r = new String[lines.size()];
        lines.copyInto(r);
        return r;
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
        // Four one-pixel offset copies in the outline colour come first; the text drawn last
        // covers them. The colour is left set to color.
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Left and top of a w x h box placed at x, y by a Graphics anchor. */
    private static int alignX(int x, int w, int anchor) {
        // HCENTER is checked before RIGHT.
        if ((anchor & Graphics.HCENTER) != 0) return x - w / 2;
        if ((anchor & Graphics.RIGHT) != 0) return x - w;
        return x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) return y - h / 2;
        if ((anchor & Graphics.BOTTOM) != 0) return y - h;
        return y;
    }

    /** Draws cell frame of a sheet cut into fw x fh cells, left to right, then top to bottom. */
    public static void drawImageFrame(Graphics g, Image img, int fw, int fh, int frame, int x, int y, int anchor) {
        if (img == null || fw <= 0 || fh <= 0 || frame < 0) return;
        int cols = img.getWidth() / fw;
        // Leftover pixels past whole cells are ignored. A sheet 50 wide with fw 16 has 3 columns,
        // and a frame past the last cell draws nothing.
        if (cols <= 0 || frame >= cols * (img.getHeight() / fh)) return;
        g.drawRegion(img, (frame % cols) * fw, (frame / cols) * fh, fw, fh, 0,
                alignX(x, fw, anchor), alignY(y, fh, anchor), Graphics.TOP | Graphics.LEFT);
    }

    /** Draws |value| with the digit glyphs of a horizontal sheet, each spacing wide. */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int spacing, int height, int anchor) {
        // Widened to long so that Integer.MIN_VALUE works. No sign is drawn: -305 draws cells 3,
        // 0, 5.
        String text = String.valueOf(Math.abs((long) value));
        int left = alignX(x, text.length() * spacing, anchor);
        int top = alignY(y, height, anchor);
        for (int i = 0; i < text.length(); i++) {
            drawImageFrame(g, digits, spacing, height, text.charAt(i) - '0', left + i * spacing, top,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------- geometry

    /** Rectangles with inclusive edges, so a point on or inside another one hits. */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Touching edges count: 0,0,10,10 and 10,0,5,5 intersect.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /** True when the x,y,w,h rectangles a and b overlap. */
    public static boolean rectsOverlap(short[] a, short[] b) {
        return a != null && b != null && a.length > 3 && b.length > 3
                && rectsIntersect(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    private static int isqrt(long n) {
        // Digit-by-digit integer square root, rounded down: 25 gives 5, 24 gives 4. n must not be
        // negative.
        long r = 0;
        long bit = 1L << 62;
        while (bit > n) bit >>= 2;
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        // The squares are taken in long so they don't overflow int. (0,0) to (3,4) gives 5.
        return isqrt(dx * dx + dy * dy);
    }

    /** Direction from point 1 to point 2 in degrees 0..359: 0 is +x, 90 is +y (down). */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int r = distance(x1, y1, x2, y2);
        if (r == 0) return 0;
        // acos of dx/r gives 0..180, covering the half at or below the start point.
        int a = FixedMath.toInt(FixedMath.toDegrees(FixedMath.acos(
                FixedMath.divide(FixedMath.toFixed(dx), FixedMath.toFixed(r)))));
        // Points above mirror into 180..359: dx 0, dy -5 gives 270.
        if (dy < 0) a = 360 - a;
        // Folds 360 back to 0.
        return (a % 360 + 360) % 360;
    }

    // ---------------------------------------------------------------- network

    /** %XX-encodes the UTF-8 bytes of everything but A-Z, a-z, 0-9 and "-_.*". */
    public static String urlEncode(String s) {
        if (s == null) return null;
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding.
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else {
                // A space becomes "%20", not '+'. The high nibble is written first.
                sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
