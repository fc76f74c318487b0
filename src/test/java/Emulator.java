import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator without a window, once per test JVM, so that tests can use the MIDP runtime
 * (fonts, images, RecordStore, app properties). The MIDlet's classes come from the test class
 * path, so a test sees the same statics as the running MIDlet.
 */
public final class Emulator {
    private static boolean booted;

    /** Starts the named MIDlet with the manifest's attributes as app properties. */
    public static synchronized void boot(String midlet) throws Exception {
        if (booted) {
            return;
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Game, /icon.png, " + midlet + "\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        w.close();
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                jad.getPath(), midlet });
        booted = true;
    }
}
