import java.util.TimerTask;

/**
 * Mode 4 of the SMS purchase: runs once a free request message has been sent and the wait is over.
 * It clears the "sending" strip and goes on to the paid message that follows it (step 6).
 */
final class DelayedResendTask extends TimerTask {
    private final SmsPurchaseFlow flow;

    DelayedResendTask(SmsPurchaseFlow flow) {
        this.flow = flow;
    }

    public final void run() {
        // The strip is cleared first, so step 6 does not open under the "sending" strip.
        SmsPurchaseFlow.getMidlet(flow).hideLoading();
        // The paid mark is set before the step changes, so it is already in place when step 6
        // starts.
        SmsPurchaseFlow.markPaid(flow, true);
        SmsPurchaseFlow.goToStep(flow, (byte) 6);
    }
}
