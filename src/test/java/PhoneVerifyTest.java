import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script's download verification (event 31 of scene 1: 下载文件, then 未验证): the phone form
 * sends request 16 to the stand-in server, which refuses; a refusal or Back shows its text, is not
 * stored as verified, and the script goes on.
 */
public class PhoneVerifyTest {
    @BeforeClass
    public static void start() throws Exception {
        OnlineDriver.startServer();
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT); // sound off
    }

    @AfterClass
    public static void stop() throws Exception {
        OnlineDriver.stopServer();
    }

    /** Starts the event by the key 3 and answers its phone form with the command. */
    private static void verify(String phone, String command) throws Exception {
        Emulator.press('3');
        OnlineDriver.submit(OnlineDriver.waitCurrent(PhoneVerifyForm.class), phone, command);
        OnlineDriver.waitCurrent(GameCanvas.class);
        // Two popups in this order: the server's refusal text, then the script's own line.
        assertEquals("验证失败", MenuDriver.closePopup());
        assertEquals("尚未通过下载验证。", MenuDriver.closePopup());
        assertNull("not verified", ScoreUploader.loadDownloadCode());
        WorldDriver.waitPlaying();
    }

    @Test
    public void aRefusalAndBackAreNotVerified() throws Exception {
        WorldDriver.newGame();
        GameController world = WorldDriver.world();
        WorldDriver.walkTo(Emulator.RIGHT, 144);
        // The count before, so what follows is measured against requests made by earlier tests.
        int served = OnlineDriver.served.size();
        verify("13700000000", "确定");
        OnlineDriver.waitServed(served + 1);
        assertEquals("PayServer: request 16 -> refused", OnlineDriver.served.get(served));
        verify("", "返回");
        // Back sends nothing, so the count stays at one more than before.
        assertEquals("nothing sent on Back", served + 1, OnlineDriver.served.size());
        assertFalse(world.mapView.active);
    }
}
