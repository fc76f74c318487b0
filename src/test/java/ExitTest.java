/*
 * Boots to the main menu and chooses entry 7, then passes once MicroEmulator's current MIDlet is
 * no longer the Main instance seen before.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit: the MIDlet ends. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
        final Object game = MIDletBridge.getCurrentMIDlet();
        assertTrue(game instanceof Main);
        MenuDriver.choose(7);
        Emulator.waitUntil("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                // The check compares by identity, so a new MIDlet and no MIDlet both count as
                // ended.
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        }, 15000);
    }
}
