/*
 * Checks that the two text loaders fill the static settings they read. The expected values come
 * from /test/config.txt and /test/key.txt, and keys missing from a file keep their defaults. The
 * emulator is booted once before the tests, so the loaders run inside the MIDP runtime.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Config.loadConfig and KeyMap.load read the key=value text grammar. */
public class ConfigTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot("BootMidlet");
    }

    @Test
    public void configSettingsComeOutAsWritten() {
        Config.loadConfig("/test/config.txt");
        assertEquals(2, Config.cutMapImgFlag);
        assertTrue(Config.allowMusic);
        assertFalse(Config.allowDebug);
        assertTrue(Config.debug);
        assertArrayEquals(new short[] { 240, 320 }, Config.screenSize);
        assertArrayEquals(new String[] { "save1", "save2" }, Config.rmsNames);
        assertFalse(Config.outline);
        assertTrue(Config.cacheTxt);
        assertEquals(4, Config.cacheTxtGroup);
        assertFalse("a cache turns direct loading off", Config.directLoad);
        // missing keys: documented defaults
        assertEquals(3, Config.rmsCount);
        assertTrue(Config.alphaFill);
        assertNull(Config.crackKeys);
    }

    @Test
    public void keyCodesMapAsWritten() {
        KeyMap.load("/test/key.txt");
        // Negative codes are the device's special keys; each one the file names maps to the given
        // Canvas game action.
        assertEquals(Canvas.UP, KeyMap.mapKey(-11));
        assertEquals(Canvas.FIRE, KeyMap.mapKey(-15));
        assertEquals(KeyMap.softLeftCode, KeyMap.mapKey(-6));
        // The file moves the soft-key role to -6, so -21 falls through to 0, the result for an
        // unmapped code.
        assertEquals("-21 is no longer a soft key", 0, KeyMap.mapKey(-21));
        // row 2 is empty, so digit 2 keeps its default code
        assertEquals(50, KeyMap.mapKeyAlt(50, false));
        assertEquals(Canvas.UP, KeyMap.mapKey(50));
        // Row 9 of the file lists 58, so reading 58 gives back the digit's default code, 57.
        assertEquals("row 9 reads 58", 57, KeyMap.mapKeyAlt(58, false));
        // 57 no longer belongs to any row, so it maps to 0.
        assertEquals(0, KeyMap.mapKeyAlt(57, false));
        // 42 is named in no row and passes through unchanged.
        assertEquals(42, KeyMap.mapKey(42));
    }
}
