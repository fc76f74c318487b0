/*
 * Stand-in for a phone's SMS sending, for tests only. MicroEmulator's Connector opens
 * "sms://NUMBER" with the class org.microemu.cldc.sms.Connection; on the test class path this one
 * comes before the JSR-120 package's own. Nothing is ever sent: send() fails with "not sent", so an
 * SMS purchase stays unpaid, unless a test's own call to reportSent(true) makes it report "sent".
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /**
     * Static, so one call to reportSent affects every connection, and the setting stays until a
     * test sets it again.
     */
    private static boolean sent;

    /** Whether send() reports the message as sent. Off by default. */
    public static void reportSent(boolean value) {
        sent = value;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        // The number in name and the mode are ignored; every connection gets a fresh object that
        // shares the one flag.
        return new Connection();
    }

    public Message newMessage(String type) {
        // The type is ignored, so every message is a text message.
        return new TextMessage() {
            private String address;
            private String text;

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public Date getTimestamp() {
                return null;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public Message newMessage(String type, String address) {
        Message message = newMessage(type);
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        // Always 1, however long the text is.
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("SMS stand-in: nothing to receive");
    }

    public void send(Message message) throws IOException {
        // The message is never read; it only succeeds or fails according to the flag.
        if (!sent) {
            throw new IOException("SMS stand-in: not sent");
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
