/**
 * Background thread, started by its own constructor, that takes messages from an ObjectPool one at
 * a time and runs each.
 */
final class MessageDispatchThread extends Thread {
    private boolean running;
    private final ObjectPool source;

    public MessageDispatchThread(ObjectPool source) {
        this.source = source;
        this.running = true;
        this.start();
    }

    public final void run() {
        while (this.running) {
            // Polls every 30 ms while the pool is empty instead of blocking.
            while (ObjectPool.getEntries(this.source).isEmpty()) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Buffer message;
            if ((message = ObjectPool.acquireFrom(this.source)) != null) {
                message.run();
            }
        }

    }
}
