/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator
 * 2.0.4 lacks. Own code, written from the game's one caller (BackgroundCall.sendSms): only the
 * members it uses.
 */
package javax.wireless.messaging;

/** A message with a text payload. */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
