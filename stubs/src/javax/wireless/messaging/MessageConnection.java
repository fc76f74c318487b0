/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator
 * 2.0.4 lacks. Own code, written from the game's one caller (BackgroundCall.sendSms): only the
 * members it uses. Connector.open("sms://NUMBER") returns one (org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that builds and sends messages. */
public interface MessageConnection extends Connection {
    /** The type name of a text message, for newMessage. */
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
