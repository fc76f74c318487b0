import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Sign-in and purchases against the stand-ins: the server of stubs/server (started here, reached
 * as the HTTP proxy) and the test SMS stand-in (org.microemu.cldc.sms.Connection), which reports "not sent".
 */
public class NetTest {
    private static Process server;
    private static MIDlet midlet;

    /** The listener a purchase reports to; status -1 until it ends. */
    static final class Recorder implements StatusListener {
        volatile int status = -1;
        volatile String paid;

        public void onStatus(int state, String statusText) {
            status = state;
        }

        public void onMessage(String message) {
            paid = message;
        }
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/PayServer.java", "0")
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = out.readLine();
        assertTrue("stand-in server did not start: " + first, first != null && first.startsWith("PayServer listening"));
        Thread drain = new Thread() {
            public void run() {
                try {
                    while (out.readLine() != null) {
                    }
                } catch (Exception e) {
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", first.substring(first.lastIndexOf(':') + 1));
        Emulator.boot("BootMidlet");
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void registerAndLoginReachTheServer() throws Exception {
        assertEquals("Alice", get(register("alice", "secret1", "Alice", new Recorder()), "disName"));
        assertEquals("Bob", get(register("bob", "secret2", "Bob", new Recorder()), "disName"));

        AccountController login = open(new Recorder());
        login.actionPerformed((Widget) get(login, "switchButton"));
        AccountController.getAccountField(login).setText("alice");
        AccountController.getPasswordField(login).setText("wrong12");
        login.actionPerformed((Widget) get(login, "loginButton"));
        assertEquals("密码错误", waitForDialog(AccountController.getHost(login)));
        assertFalse((Boolean) get(login, "hasUser"));
    }

    @Test
    public void smsPurchaseEndsNotSentAndUnpaid() throws Exception {
        Recorder r = new Recorder();
        PurchaseController pc = new PurchaseController(midlet, 240, 320);
        pc.purchase(2, "7", "00", "开启模式", r);
        SmsPurchaseFlow flow = (SmsPurchaseFlow) get(pc, "smsPurchase");
        if (SmsPurchaseFlow.getState(flow) == 1) {
            pc.keyPressed(KeyMap.softRightCode); // no daily offer
        }
        assertEquals(6, SmsPurchaseFlow.getState(flow));
        for (int i = 0; i < 10; i++) {
            pc.keyPressed(6); // read the charge text to its end
        }
        pc.keyPressed(KeyMap.softLeftCode); // send
        for (int i = 0; i < 200 && SmsPurchaseFlow.getState(flow) == 7; i++) {
            Thread.sleep(50);
        }
        assertEquals(11, SmsPurchaseFlow.getState(flow)); // "短信发送失败"
        pc.keyPressed(KeyMap.softRightCode);
        pc.keyPressed(KeyMap.softRightCode);
        pc.keyPressed(KeyMap.softLeftCode); // leave the purchase
        assertEquals(1, r.status);
        assertNull(r.paid);
    }

    @Test
    public void coinPurchaseIsRefused() throws Exception {
        Recorder r = new Recorder();
        AccountController ac = register("carol", "secret3", "Carol", r);
        ac.actionPerformed((Widget) get(ac, "confirmButton"));
        assertTrue(waitForDialog(AccountController.getHost(ac)).startsWith("购买失败"));
        ac.actionPerformed(AccountController.getHost(ac).getBackButton());
        assertEquals(1, r.status);
        assertNull(r.paid);
    }

    /** Registers through the coin-purchase account form; the client then logs in. */
    private static AccountController register(String user, String password, String nickname, Recorder r)
            throws Exception {
        AccountController ac = open(r);
        ac.actionPerformed((Widget) get(ac, "registerButton"));
        AccountController.getAccountField(ac).setText(user);
        AccountController.getPasswordField(ac).setText(password);
        ((TextInput) get(ac, "nicknameField")).setText(nickname);
        ((TextInput) get(ac, "phoneField")).setText("13800000000");
        ac.actionPerformed((Widget) get(ac, "submitButton"));
        for (int i = 0; i < 200 && !((Boolean) get(ac, "hasUser")); i++) {
            Thread.sleep(50);
        }
        assertTrue("not logged in: " + user, (Boolean) get(ac, "hasUser"));
        return ac;
    }

    private static AccountController open(Recorder r) {
        AccountController ac = new AccountController(new Layout(midlet, 240, 320));
        ac.open(20, "7", "00", "开启模式", r);
        return ac;
    }

    /** Waits until the layout shows a dialog, and returns its text. */
    private static String waitForDialog(Layout layout) throws Exception {
        for (int i = 0; i < 200 && !((Boolean) get(layout, "dialogShown")); i++) {
            Thread.sleep(50);
        }
        assertTrue("no dialog", (Boolean) get(layout, "dialogShown"));
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) get(layout, "dialogLines");
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
