import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runs callback on a new thread; the only status it sends is code 0 with a null message.
 * sendSms is the SMS sender: it reports 0 only when the message went out.
 */
public final class BackgroundCall implements Runnable {
    private String name = null;
    private String value = null;
    private StatusListener callback;

    private BackgroundCall() {
    }

    public static final void start(String name, String value, StatusListener callback) {
        BackgroundCall bc = new BackgroundCall();
        bc.name = name;
        bc.value = value;
        bc.callback = callback;
        new Thread(bc).start();
    }

    public final void run() {
        this.callback.onStatus(0, null);
    }

    /**
     * Sends text to number as an SMS (JSR-120) on a new thread, then reports to listener: 0 sent,
     * 2 sending refused (SecurityException), 1 any other failure.
     */
    public static final void sendSms(final String text, final String number, final StatusListener listener) {
        new Thread() {
            public void run() {
                int status = 1;
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open("sms://" + number);
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(text);
                    connection.send(message);
                    status = 0;
                } catch (SecurityException e) {
                    status = 2;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onStatus(status, null);
            }
        }.start();
    }
}
