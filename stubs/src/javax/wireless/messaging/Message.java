/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator
 * 2.0.4 lacks. Own code, written from the game's one caller (BackgroundCall.sendSms): only the
 * members it uses. Sending goes through org.microemu.cldc.sms.Connection, which reports "not sent".
 */
package javax.wireless.messaging;

/** A message that a MessageConnection sends. */
public interface Message {
}
