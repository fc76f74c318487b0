import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.cldc.sms.Connection;

/**
 * Helpers for the online jobs' tests: the stand-in server of stubs/server (started as the JVM's
 * HTTP proxy), and the screens that the game shows outside its canvas (the pay dialog, the
 * account screen, the text forms), driven by keys and commands as a player drives them.
 */
final class OnlineDriver {
    static Process server;
    static int port;
    /** The stand-in's log: one line "PayServer: request ID -> ok|refused" a request. */
    static final java.util.List<String> served = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    /** Starts the stand-in server on a free port and points the game's HTTP at it. */
    static void startServer() throws Exception {
        // Port argument 0 lets the server pick a free port. Its errors are merged into the same
        // stream, so a failed start shows in the first line.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/PayServer.java", "0")
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // The first line must be the banner. The port is the text after its last ':', so a banner
        // ending ":40123" gives 40123.
        String first = out.readLine();
        if (first == null || !first.startsWith("PayServer listening")) {
            throw new AssertionError("stand-in server did not start: " + first);
        }
        // Keeps reading the server's output for the rest of the run, so the child never blocks on
        // a full pipe. Each line lands in served. A read error when the process stops just ends
        // the thread.
        Thread drain = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        served.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread, so it never keeps the JVM alive after the tests.
        drain.setDaemon(true);
        drain.start();
        port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        // The game's HTTP connections take these properties, so every host the game names is
        // reached through this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Stops the stand-in server; the proxy setting stays, so requests then fail as with no network. */
    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the exit, so the port is free before the next class starts its own server.
            server.waitFor();
        }
    }

    /** Sends a request to the stand-in as another player's phone would. */
    static void request(int id, Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        // Body layout: a short request id, then each field in order. A String is written as
        // writeUTF, a Byte as 1 byte, a Short as 2 bytes, and anything else as a 4-byte int. Any
        // other type fails the cast.
        body.writeShort(id);
        for (Object f : fields) {
            if (f instanceof String) {
                body.writeUTF((String) f);
            } else if (f instanceof Byte) {
                body.writeByte((Byte) f);
            } else if (f instanceof Short) {
                body.writeShort((Short) f);
            } else {
                body.writeInt((Integer) f);
            }
        }
        // The proxy is given explicitly, so the host name is never resolved and the request always
        // reaches this server's port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://wap.example/payServer.do")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream os = c.getOutputStream();
        os.write(bytes.toByteArray());
        os.close();
        // Opening the reply stream sends the request and waits for the answer. An HTTP error
        // status throws here.
        c.getInputStream().close();
    }

    /** Another player, registered and with a score in a mode (the mode byte the game sends). */
    static void otherPlayer(String account, String nickname, int mode, int score) throws Exception {
        request(4, account, "secret1", "13900000000", nickname);
        request(14, account, "secret1", "070", (byte) mode, score, "00", "", 1);
    }

    static Displayable current() {
        return Display.getDisplay(Main.instance).getCurrent();
    }

    static <T> T waitCurrent(final Class<T> type) throws Exception {
        Emulator.waitUntil("a " + type.getName() + " on the display", new Callable<Boolean>() {
            public Boolean call() {
                // isInstance(null) is false, so an empty display keeps the wait going.
                return type.isInstance(current());
            }
        }, 20000);
        return type.cast(current());
    }

    /** Presses a key on the pay dialog's canvas. */
    static void payKey(int keyCode) throws Exception {
        waitCurrent(MainCanvas.class).keyPressed(keyCode);
        Thread.sleep(50);
    }

    static SmsPurchaseFlow smsFlow() throws Exception {
        // Reads private fields by name through reflection, so renaming dialog, controller or
        // smsPurchase breaks these helpers.
        Object dialog = MenuDriver.get(waitCurrent(MainCanvas.class), "dialog");
        return (SmsPurchaseFlow) MenuDriver.get(MenuDriver.get(dialog, "controller"), "smsPurchase");
    }

    static int smsStep() throws Exception {
        return SmsPurchaseFlow.getState(smsFlow());
    }

    /**
     * On the pay dialog: passes the daily offer if it shows, reads the charge text to its end and
     * confirms the sending; returns once the sending has ended (the flow's step).
     */
    static int sendSms() throws Exception {
        return sendSms(false);
    }

    /**
     * The same; with join, the player takes the daily offer first: the stand-in server refuses
     * its request (13), and the player goes on with "下一步".
     */
    static int sendSms(boolean join) throws Exception {
        // Steps as used here: 1 the daily offer shows, 3 waiting for its answer, 5 it failed, 6
        // the charge page, 7 sending.
        if (smsStep() == 1 && join) {
            payKey(Emulator.SOFT_LEFT);
            Emulator.waitUntil("the offer's answer", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return smsStep() != 3;
                }
            }, 20000);
            if (smsStep() != 5) {
                throw new AssertionError("the offer did not fail: step " + smsStep());
            }
            payKey(Emulator.SOFT_LEFT);
        } else if (smsStep() == 1) {
            payKey(Emulator.SOFT_RIGHT);
        }
        if (smsStep() != 6) {
            throw new AssertionError("not at the charge page: step " + smsStep());
        }
        Layout page = (Layout) MenuDriver.get(smsFlow(), "midlet");
        // At most 50 DOWN presses, so a page that never reports its end cannot hang the test. The
        // confirm is pressed either way.
        for (int i = 0; i < 50 && !page.isAtEnd(); i++) {
            payKey(Emulator.DOWN);
        }
        payKey(Emulator.SOFT_LEFT);
        Emulator.waitUntil("the sending to end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return smsStep() != 7;
            }
        }, 20000);
        return smsStep();
    }

    /** Leaves an unsent purchase the way the pages offer: back to the charge page, back, confirm. */
    static void quitPurchase() throws Exception {
        payKey(Emulator.SOFT_RIGHT);
        payKey(Emulator.SOFT_RIGHT);
        payKey(Emulator.SOFT_LEFT);
        waitCurrent(GameCanvas.class);
    }

    /**
     * Opens a locked mode (1 or 2) from the main menu as a paying player does, behind the
     * test-only "sent" answer: its purchase page, the pay dialog's pages (one a message of the
     * charge), the result page, and the popup that tells the mode is open.
     */
    static void payForMode(int mode) throws Exception {
        MenuDriver.choose(mode);
        if (MenuDriver.menuState() != 6) {
            throw new AssertionError("no purchase page for mode " + mode);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        // Makes the SMS sending report success. The finally turns it back off, so later tests
        // never inherit it.
        Connection.reportSent(true);
        int step;
        try {
            step = sendSms();
            // Step 6 again means another charge page follows. Up to 10 more are sent before the
            // result must be step 9.
            for (int i = 0; i < 10 && step == 6; i++) {
                step = sendSms();
            }
        } finally {
            Connection.reportSent(false);
        }
        if (step != 9) {
            throw new AssertionError("the purchase did not go through: step " + step);
        }
        payKey(Emulator.SOFT_RIGHT);
        waitCurrent(GameCanvas.class);
        MenuDriver.closePopup();
    }

    /** Types text into a form's field and presses its command, as a player does. */
    static void submit(javax.microedition.lcdui.Form form, String text, String command) throws Exception {
        ((TextField) form.get(0)).setString(text);
        Command c = null;
        // The command is found by its label among the form's own Command fields. A changed label
        // or a command held elsewhere leaves it unmatched.
        for (java.lang.reflect.Field f : form.getClass().getDeclaredFields()) {
            if (f.getType() == Command.class) {
                f.setAccessible(true);
                Command candidate = (Command) f.get(form);
                if (candidate.getLabel().equals(command)) {
                    c = candidate;
                }
            }
        }
        ((javax.microedition.lcdui.CommandListener) form).commandAction(c, form);
    }

    /** Moves the focus of a screen drawn by a Layout up or down to the widget. */
    static void focus(javax.microedition.lcdui.Canvas screen, Layout ui, Object widget) throws Exception {
        java.util.Vector items = (java.util.Vector) MenuDriver.get(ui, "items");
        // Each press moves toward the widget by comparing its index with the focus index. 20
        // presses is the cap before the check below fails.
        for (int i = 0; i < 20 && MenuDriver.get(ui, "focusItem") != widget; i++) {
            key(screen, items.indexOf(widget) > ui.getFocusIndex() ? Emulator.DOWN : Emulator.UP);
        }
        if (MenuDriver.get(ui, "focusItem") != widget) {
            throw new AssertionError("cannot focus " + widget);
        }
    }

    /** Presses a key on a canvas shown instead of the game canvas. */
    static void key(javax.microedition.lcdui.Canvas screen, int keyCode) throws Exception {
        // getMethod finds public methods only, so the screen's class must make keyPressed public.
        screen.getClass().getMethod("keyPressed", int.class).invoke(screen, keyCode);
        Thread.sleep(50);
    }

    /** Focuses a button and presses OK on it. */
    static void press(javax.microedition.lcdui.Canvas screen, Layout ui, Object button) throws Exception {
        focus(screen, ui, button);
        key(screen, Emulator.SOFT_LEFT);
    }

    /** Focuses a text field, opens its editor with OK, types the text and confirms it. */
    static void type(javax.microedition.lcdui.Canvas screen, Layout ui, Object field, String text) throws Exception {
        press(screen, ui, field);
        submit(waitCurrent(NameInputForm.class), text, "确定");
        waitCurrent(screen.getClass());
    }

    /** The text of the dialog that a Layout shows, or null. */
    static String dialog(Layout ui) throws Exception {
        if (!((Boolean) MenuDriver.get(ui, "dialogShown"))) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        // The lines are joined with no separator, so callers compare the whole text.
        String[] lines = (String[]) MenuDriver.get(ui, "dialogLines");
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /**
     * Waits until a Layout has ended its loading strip and the request's thread has ended (its
     * reply handler hides the strip before it shows the reply's dialog), and returns the
     * dialog's text.
     */
    static String answer(final Layout ui) throws Exception {
        Emulator.waitUntil("the answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both must hold. The reply handler hides the strip before it shows the dialog, so
                // waiting on the strip alone could read the dialog too early.
                return !((Boolean) MenuDriver.get(ui, "loading")) && !Emulator.running("HttpPostTask", "run");
            }
        }, 20000);
        return dialog(ui);
    }

    /** Waits until the stand-in has answered this many requests in all. */
    static void waitServed(final int count) throws Exception {
        Emulator.waitUntil(count + " requests served", new Callable<Boolean>() {
            public Boolean call() {
                // count is the total since the server started. Callers pass the size read before
                // their action plus the requests they expect.
                return served.size() >= count;
            }
        }, 20000);
    }

}
