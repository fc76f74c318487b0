/*
 * Translates raw device key codes into game actions or plain codes. Each input kind has a table of
 * accepted codes with built-in defaults, and load can replace any table from a text file.
 * mapKeyAlt scans the tables in a fixed order and returns the first match. The digit keys 2, 4, 5,
 * 6 and 8 double as directions and fire when playerDirection is true, which mapKey always passes.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMap {

    /**
     * A table may hold several codes; each of them maps to the same result.
     */
    private static short[] upKeys    = {-1};
    private static short[] downKeys  = {-2};
    private static short[] leftKeys  = {-3};
    private static short[] rightKeys = {-4};
    private static short[] okKeys    = {-5};

    private static short[] softLeftKeys  = {-6, -21, 21};
    private static short[] softRightKeys = {-7, -22, 22};

    /**
     * Row i lists the codes for digit i. The defaults are 48..57, the character codes of '0'..'9'.
     */
    private static short[][] digitKeys = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};

    private static short[] starKeys = {42};
    private static short[] poundKeys = {35};

    /**
     * These values differ from every other result of mapKeyAlt, so callers can tell the soft keys
     * apart.
     */
    public static short softLeftCode = 998;
    public static short softRightCode = 999;
    
    public static void load(String url) {
        // A key missing from the file leaves that table's current value, so a partial file
        // overrides only what it names.
        String String_texts = ArrayUtil.readText(url);

        short[] tmp;

        tmp = ArrayUtil.getShortArray(String_texts, "u");
        if (tmp != null) {upKeys = tmp;}
        tmp = ArrayUtil.getShortArray(String_texts, "d");
        if (tmp != null) {downKeys = tmp;}
        tmp = ArrayUtil.getShortArray(String_texts, "l");
        if (tmp != null) {leftKeys = tmp;}
        tmp = ArrayUtil.getShortArray(String_texts, "r");
        if (tmp != null) {rightKeys = tmp;}

        tmp = ArrayUtil.getShortArray(String_texts, "ok");
        if (tmp != null) {okKeys = tmp;}

        tmp = ArrayUtil.getShortArray(String_texts, "sl");
        if (tmp != null) {softLeftKeys = tmp;}
        tmp = ArrayUtil.getShortArray(String_texts, "sr");
        if (tmp != null) {softRightKeys = tmp;}

        // Rows come from the number: section up to end. Row i replaces digit i's codes and null
        // rows keep the old ones. The section must have at most ten rows, one per digit.
        short[][] tmp1 = ArrayUtil.splitRows(String_texts, "number:", "end", "=");

        for (int i = 0; tmp1 != null && i < tmp1.length; i++) {
            if (tmp1[i] != null) {
                digitKeys[i] = tmp1[i];
            }
        }

        tmp = ArrayUtil.getShortArray(String_texts, "star");
        if (tmp != null) {starKeys = tmp;}
        tmp = ArrayUtil.getShortArray(String_texts, "pound");
        if (tmp != null) {poundKeys = tmp;}
    }

    public static int mapKey(int keyCode) {
        return mapKeyAlt(keyCode, true);
    }
    
    /**
     * Check order decides ties: a code found in both okKeys and a digit row maps to FIRE, because
     * ok is checked first.
     */
    public static int mapKeyAlt(int keyCode, boolean playerDirection) {
        for (int i = 0; i < okKeys.length; i++) {
            if (keyCode == okKeys[i]) {
                return Canvas.FIRE;
            }
        }

        for (int i = 0; i < upKeys.length; i++) {
            if (keyCode == upKeys[i]) {
                return Canvas.UP;
            }
        }

        for (int i = 0; i < downKeys.length; i++) {
            if (keyCode == downKeys[i]) {
                return Canvas.DOWN;
            }
        }

        for (int i = 0; i < leftKeys.length; i++) {
            if (keyCode == leftKeys[i]) {
                return Canvas.LEFT;
            }
        }

        for (int i = 0; i < rightKeys.length; i++) {
            if (keyCode == rightKeys[i]) {
                return Canvas.RIGHT;
            }
        }

        for (int i = 0; i < softLeftKeys.length; i++) {
            if (keyCode == softLeftKeys[i]) {
                return softLeftCode;
            }
        }

        for (int i = 0; i < softRightKeys.length; i++) {
            if (keyCode == softRightKeys[i]) {
                return softRightCode;
            }
        }

        for (int i = 0; i < starKeys.length; i++) {
            if (keyCode == starKeys[i]) {
                // Star and pound return their character codes, 42 and 35.
                return 42;
            }
        }

        for (int i = 0; i < poundKeys.length; i++) {
            if (keyCode == poundKeys[i]) {
                return 35;
            }
        }
        
        for (int i = 0; i < digitKeys.length; i++) {
            for (int j = 0; j < digitKeys[i].length; j++) {
                if (digitKeys[i][j] == keyCode) {
                    // Example with the defaults: code 52 is digit 4, which gives Canvas.LEFT
                    // through mapKey but 52 when playerDirection is false.
                    if (i == 0) return 48;
                    else if (i == 1) return 49;
                    else if (i == 2) {
                        if (playerDirection) {
                            return Canvas.UP;
                        } else {
                            return 50;
                        }
                    }
                    else if (i == 3) return 51;
                    else if (i == 4) {
                            if (playerDirection) {
                                return Canvas.LEFT;
                            } else {
                                return 52;
                            }
                    }
                    else if (i == 5) {
                            if (playerDirection) {
                                return Canvas.FIRE;
                            } else {
                                return 53;
                            }
                    }
                    else if (i == 6) {
                            if (playerDirection) {
                                return Canvas.RIGHT;
                            } else {
                                return 54;
                            }
                    }
                    else if (i == 7) return 55;
                    else if (i == 8) {
                        if (playerDirection) {
                            return Canvas.DOWN;
                        } else {
                            return 56;
                        }
                    }
                    else if (i == 9) return 57;
                }
            }
        }

        // 0 means the code matched no table.
        return 0;
    }
}
