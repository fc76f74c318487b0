import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing: it gives the tests the MIDP runtime before Main builds. */
public class BootMidlet extends MIDlet {
    /**
     * Empty: the runtime needs a MIDlet to exist, not any behaviour from it.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
