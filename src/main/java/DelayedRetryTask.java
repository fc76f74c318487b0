import java.util.TimerTask;

/**
 * Mode 3 of the SMS purchase: runs once the free request message has been sent and the wait is
 * over. It clears the "sending" strip and goes on to the paid messages (step 6).
 */
final class DelayedRetryTask extends TimerTask {
    private final SmsPurchaseFlow flow;

    DelayedRetryTask(SmsPurchaseFlow flow) {
        this.flow = flow;
    }

    public final void run() {
        // The strip is cleared first, so step 6 does not open under the "sending" strip.
        SmsPurchaseFlow.getMidlet(flow).hideLoading();
        // The free-message mark is set before the step changes, so step 6 already sees it.
        SmsPurchaseFlow.markFreeSms(flow, true);
        SmsPurchaseFlow.goToStep(flow, (byte) 6);
    }
}
