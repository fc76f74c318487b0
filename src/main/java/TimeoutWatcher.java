/**
 * Started by HttpPostTask.send() with the request's owner. It waits until the owner is no longer
 * busy; a request still busy after TIMEOUT_MS is reported to the owner as a network failure
 * (status 2), so that a waiting screen is released. The request id is known only where the owner
 * keeps its request (NetConfig.request).
 */
final class TimeoutWatcher implements Runnable {
    /**
     * Checked every 200 ms, so the wait ends at most 150 sleeps (30000 / 200) after it starts, or
     * sooner once the owner is no longer busy.
     */
    private static final int TIMEOUT_MS = 30000;
    private final NetConfig owner;

    TimeoutWatcher(NetConfig owner) {
        this.owner = owner;
    }

    public final void run() {
        for (int waited = 0; owner.busy && waited < TIMEOUT_MS; waited += 200) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (owner.busy) {
            // Cleared before the report, so the owner is no longer busy while it handles the
            // failure.
            owner.busy = false;
            // Id 0 is reported when the owner holds no request.
            owner.onResult(owner.request != null ? owner.request.requestId : 0, 2, "联网超时");
        }
    }
}
