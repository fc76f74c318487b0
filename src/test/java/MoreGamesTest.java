/*
 * Checks the main menu's sixth entry: a listener picks the URL out of the emulator's info message
 * for a platform request, the test confirms the popup, then waits up to 15 s for another MIDlet to
 * be current, and the caught URL must match the configured link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** More games: a confirm, then the link goes to the platform, then the MIDlet ends. */
public class MoreGamesTest {
    /**
     * Set on the emulator's message thread and read by the test thread, hence volatile.
     */
    private static volatile String request;

    @Test
    public void moreGamesHandsTheLinkToThePlatformAndExits() throws Exception {
        // MicroEmulator reports a platformRequest as an info message.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                if (text != null && text.indexOf("handle the following URL: ") >= 0) {
                    // Skips the five characters of "URL: " to keep only the link.
                    request = text.substring(text.indexOf("URL: ") + 5);
                }
            }
        });
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
        final Object game = MIDletBridge.getCurrentMIDlet();
        MenuDriver.choose(6);
        MenuDriver.waitPopup();
        assertEquals("the confirm comes first", 2, MenuDriver.menuState());
        Emulator.press(Emulator.FIRE);
        // A different current MIDlet means the game has ended.
        Emulator.waitUntil("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        }, 15000);
        assertEquals(AppConfig.moreGamesUrl, request);
        assertEquals("http://localhost/more-games", request);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
