/**
 * Receives status changes as a numeric state with text, plus plain messages.
 */
public interface StatusListener {
	public void onStatus(int state, String statusText);
	
	public void onMessage(String message);
}
