/*
 * Stand-in for a phone's SMS sending (the "sms:" protocol of JSR-120), which MicroEmulator 2.0.4
 * lacks. MicroEmulator's Connector opens a URL "PROTOCOL://..." with the class
 * org.microemu.cldc.PROTOCOL.Connection, so Connector.open("sms://NUMBER") lands here.
 * Nothing is ever sent: send() fails with "not sent", so an SMS purchase stays unpaid. Only a
 * test's own call to reportSent(true) makes it report "sent" (and still sends nothing).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean sent;

    /** Only for tests: whether send() reports the message as sent. Off by default. */
    public static void reportSent(boolean value) {
        sent = value;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!sent) {
            throw new IOException("SMS stand-in: not sent");
        }
    }

    public void close() {
    }
}
