import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the online jobs: where a request goes and what it carries, how a reply is read,
 * and that only a paid purchase grants. A recording proxy stands in for the server here, so that
 * a test sees the request as sent and can give the reply it needs.
 */
public class OnlineRulesTest {
    /**
     * Bound to loopback on a free port. It serves one connection at a time, in arrival order.
     */
    private static ServerSocket proxy;
    private static volatile String requestLine;
    private static volatile byte[] body;
    /**
     * A test sets status and reply before its request. They are served to every request until
     * changed again.
     */
    private static volatile String status = "200 OK";
    private static volatile byte[] reply = new byte[0];

    @BeforeClass
    public static void start() throws Exception {
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    // The loop ends when stop closes the socket and accept throws.
                    while (true) {
                        record(proxy.accept());
                    }
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        MenuDriver.bootToMainMenu(Emulator.SOFT_RIGHT);
    }

    @AfterClass
    public static void stop() throws Exception {
        proxy.close();
    }

    private static void record(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        String line = readLine(in);
        int length = 0;
        // Reads headers up to the blank line and uses only Content-Length. Without that header the
        // body is taken as empty.
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                // 15 is the length of "content-length:".
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        byte[] b = new byte[length];
        new DataInputStream(in).readFully(b);
        body = b;
        requestLine = line;
        OutputStream out = s.getOutputStream();
        // Content-Length with Connection: close lets the client read exactly the reply and no
        // more.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(reply);
        s.close();
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuffer b = new StringBuffer();
        // Reads one byte at a time, so no bytes past the header are buffered away before readFully
        // takes the body. CR is dropped, so CRLF and LF both end a line.
        for (int c; (c = in.read()) != '\n' && c != -1;) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    /**
     * Reply layout: short request id, result byte, then the text as writeUTF.
     */
    private static byte[] reply(int id, int result, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        out.writeByte(result);
        out.writeUTF(text);
        return bytes.toByteArray();
    }

    /** What a ScoreUploader reports to its listener. */
    static final class Result implements ShopCallback {
        volatile String text;

        public void onResult(byte kind, byte code, String message) {
            // Joined with spaces: kind 1, code 0, message m gives "1 0 m".
            text = kind + " " + code + " " + message;
        }
    }

    private static String waitFor(final Result r) throws Exception {
        Emulator.waitUntil("the result", new Callable<Boolean>() {
            public Boolean call() {
                return r.text != null;
            }
        }, 20000);
        return r.text;
    }

    /** Request 16 goes to the server's named host (never a fixed address) with its fields in order. */
    @Test
    public void theVerificationRequestNamesTheHostAndCarriesItsFields() throws Exception {
        reply = reply(16, 0, "验证失败");
        Result r = new Result();
        ScoreUploader.create().showDialog("8341", r);
        OnlineDriver.submit(OnlineDriver.waitCurrent(PhoneVerifyForm.class), "13700000000", "确定");
        assertEquals("2 3 验证失败", waitFor(r));
        assertEquals("POST http://wap.example/payServer.do HTTP/1.1", requestLine);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        assertEquals(16, in.readShort());
        assertEquals("00", in.readUTF()); // no "cid" property
        assertEquals("070", in.readUTF());
        assertEquals("13700000000", in.readUTF());
        assertEquals("8341", in.readUTF());
        assertNull(ScoreUploader.loadDownloadCode());
    }

    /**
     * An upload is checked here before anything is sent. A reply's result byte 1 is ok, any other
     * is a refusal with the server's text; an HTTP error is a network failure with its code.
     */
    @Test
    public void uploadIsCheckedBeforeSendingAndRepliesAreReadByTheirResult() throws Exception {
        requestLine = null;
        Result r = new Result();
        ScoreUploader.create().uploadScore(1, 10, "", r); // not signed in
        assertEquals("0 1 登录逍遥游后才可上传积分，您尚未登录", waitFor(r));
        assertNull("nothing sent", requestLine);
        String[] replies = { "1 0 rank:\r\nrankEnd\r\n", "1 3 暂不提供此服务" };
        for (int i = 0; i < replies.length; i++) {
            // Result byte 1 for the first reply (ok, code 0) and 0 for the second (a refusal, code
            // 3). substring(4) drops the "1 0 " or "1 3 " prefix, leaving the text the reply
            // carries.
            reply = reply(8, 1 - i, replies[i].substring(4));
            r = new Result();
            ScoreUploader.create().fetchRank(1, r);
            assertEquals(replies[i], waitFor(r));
        }
        status = "500 Internal Server Error";
        try {
            r = new Result();
            ScoreUploader.create().fetchRank(1, r);
            assertEquals("1 3 联网失败 responseCode=500", waitFor(r));
        } finally {
            // Put back so later tests get 200 replies.
            status = "200 OK";
        }
    }

    /** Only a purchase reported paid grants: a bare "sent" status (BackgroundCall.run's) opens nothing. */
    @Test
    public void onlyAPaidPurchaseGrants() throws Exception {
        assertNull("no freePay", Main.instance.getAppProperty("freePay"));
        final PurchaseScreen page = new PurchaseScreen(PurchaseScreen.TYPE_BUY_SMS);
        final boolean[] told = { false };
        BackgroundCall.start(null, null, new StatusListener() {
            public void onStatus(int state, String statusText) {
                page.onStatus(state, statusText);
                // Set only after the page has handled the status, so the checks below see its
                // effect.
                told[0] = true;
            }

            public void onMessage(String message) {
                page.onMessage(message);
            }
        });
        Emulator.waitUntil("the page told", new Callable<Boolean>() {
            public Boolean call() {
                return told[0];
            }
        }, 5000);
        assertFalse(SaveData.isStoryOpen(1));
        assertFalse(PurchaseScreen.purchasedSms != null && ArrayUtil.contains(PurchaseScreen.purchasedSms, PurchaseScreen.TYPE_BUY_SMS));
    }
}
