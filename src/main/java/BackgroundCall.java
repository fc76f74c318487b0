/**
 * Runs callback on a new thread; the only status it sends is code 0 with a null message.
 */
public final class BackgroundCall implements Runnable {
    private String name = null;
    private String value = null;
    private ResultListener callback;

    private BackgroundCall() {
    }

    public static final void start(String name, String value, ResultListener callback) {
        BackgroundCall bc = new BackgroundCall();
        bc.name = name;
        bc.value = value;
        bc.callback = callback;
        new Thread(bc).start();
    }

    public final void run() {
        this.callback.onStatus(0, null);
    }
}
