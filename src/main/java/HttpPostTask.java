/*
 * Sends one POST body and turns the outcome into a status code for the NetConfig callback. send
 * starts run on a new thread when payload is set, marks the owner busy and starts a TimeoutWatcher
 * thread. run waits half a second, then writes the payload to the server URL; if that fails it
 * retries on the backup URL with an X-Online-Host header. On an HTTP 200 reply it parses a short,
 * a byte and a UTF string from the body. The finally block in run clears owner.busy and closes the
 * connection on every path.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

import javax.microedition.io.Connector;

/**
 * Sends a POST request on its own thread and reports the result to the
 * callback.
 */
final class HttpPostTask implements Runnable {

    /**
     * Holds the connection opened last, so the finally block in run can close it.
     */
    private HttpConnection connection;
    /**
     * requestId, callback and payload are set by the caller before send. requestId labels failure
     * reports, while a successful reply reports the id read from the response.
     */
    public int requestId;
    public NetConfig callback;
    byte[] payload;
    private NetConfig owner;

    public HttpPostTask(NetConfig owner) {
        this.owner = owner;
    }

    private HttpConnection openConnection(boolean useFallback, String url, String proxyUrl, String onlineHost)
            throws IOException {
        // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions. The fallback opens
        // the backup URL and adds X-Online-Host naming the real host.
        connection = (HttpConnection) Connector.open(useFallback ? proxyUrl
                : url, 3, true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("User-Agent",
                "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Language", "zh-cn");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept", "text/plain");
        if (useFallback) {
            connection.setRequestProperty("X-Online-Host", onlineHost);
        }
        return connection;
    }

    public final void run() {
        try {
            Thread.sleep(500);
            // --- Attempt the "direct" route first ---
            boolean directSucceeded = false;
            // Any exception from the direct attempt is swallowed so the fallback can run.
            try {
                connection = openConnection(false, NetConfig.getServerUrl(), NetConfig.getBackupUrl(), NetConfig.getHost());
                OutputStream os = connection.openOutputStream();
                os.write(payload);
                os.close();
                directSucceeded = true;
            } catch (Exception e) {
            }

            // --- On failure, fall back to the proxy relay ---
            if (!directSucceeded) {
                try {
                    connection = openConnection(true, NetConfig.getServerUrl(), NetConfig.getBackupUrl(), NetConfig.getHost());
                    OutputStream os = connection.openOutputStream();
                    os.write(payload);
                    os.close();
                } catch (Exception e) {
                    // Both routes failed, so status 2 is reported and run returns; the finally
                    // block still runs.
                    e.printStackTrace();
                    owner.busy = false;
                    callback.onResult(requestId, 2, "\u8054\u7f51\u5931\u8d25");
                    return;
                }
            }

            // --- Read the response ---
            int code = connection.getResponseCode();
            // Cleared as soon as the server answers, before the body is read.
            owner.busy = false;

            if (code == HttpConnection.HTTP_OK) {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }
                byte[] bytes = bos.toByteArray();
                DataInputStream dis =
                        new DataInputStream(new ByteArrayInputStream(bytes));
                // The reply holds a short id, a result byte and a UTF string. A result byte of 1
                // maps to status 0, and any other value maps to 3.
                short taskId = dis.readShort();
                int rawResult = dis.readByte();
                String payloadStr = dis.readUTF();
                in.close();

                System.out.println("result=" + rawResult);
                int statusCode = (rawResult == 1) ? 0 : 3;
                callback.onResult(taskId, statusCode, payloadStr);
            } else {
                System.out.println("\u8054\u7f51\u5931\u8d25 responseCode=" + code);
                callback.onResult(requestId, 2,
                        "\u8054\u7f51\u5931\u8d25 responseCode=" + code);
            }
        } catch (IOException e) {
            // Status codes passed to onResult: 0 success, 1 security refusal, 2 network or IO
            // failure, 3 any other failure.
            e.printStackTrace();
            callback.onResult(requestId, 2, "\u8054\u7f51IO\u5f02\u5e38");
        } catch (SecurityException e) {
            e.printStackTrace();
            callback.onResult(requestId, 1, "\u7528\u6237\u62d2\u7edd\u8054\u7f51");
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(requestId, 3, "\u5176\u4ed6\u5f02\u5e38");
        } finally {
            // Always clear the busy flag and close the connection.
            owner.busy = false;
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the request thread and a watcher thread for the owner.
     */
    public final void send() {
        // busy is set and the watcher is started even when payload is null and no request thread
        // runs.
        if (payload != null) {
            new Thread(this).start();
        }
        owner.busy = true;
        TimeoutWatcher w = new TimeoutWatcher(owner);
        new Thread(w).start();
    }
}
