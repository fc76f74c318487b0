import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Shows a PurchaseController on its own canvas. Once any status arrives, it restores the screen
 * that was current when this dialog was built.
 */
public class PayDialog implements StatusListener {
	private MIDlet midlet;
	private Displayable previousScreen;
	private MainCanvas dialogScreen;
	private PurchaseController gameCanvas;
	private StatusListener listener;

	public void paint(Graphics g) {
		this.gameCanvas.paint(g);
	}

	public void setPage(int type) {
		this.gameCanvas.keyPressed(type);
	}

	public void pointerPressed(int x, int y) {
		this.gameCanvas.pointerPressed(x, y);
	}

	public void pointerReleased(int x, int y) {
		this.gameCanvas.pointerReleased(x, y);
	}

	public PayDialog(MIDlet midlet, short codeA, short codeB, boolean isMonth,
			StatusListener listener) {
		this.midlet = midlet;
		// The previous screen is captured here, not in showDialog. A screen change between
		// construction and showDialog is therefore not what gets restored.
		this.previousScreen = Display.getDisplay(midlet).getCurrent();
		this.dialogScreen = new MainCanvas(this);
		this.gameCanvas = new PurchaseController(midlet, codeA, codeB);
		this.gameCanvas.setMenuVisible(false);
		this.listener = listener;
	}

	public void showDialog(int orderId, String productName, String description, String price) {
		this.dialogScreen.start();
		Display.getDisplay(this.midlet).setCurrent(this.dialogScreen);
		// The purchase starts after the canvas is shown. This dialog is passed as the listener so
		// that onStatus can close it.
		this.gameCanvas.purchase(orderId, productName, description, price, this);
	}

	public void onMessage(String message) {
		this.listener.onMessage(message);
	}

	/**
	 * The caller's listener is notified first, then the canvas stops and the previous screen
	 * returns. Every status ends the dialog.
	 */
	public void onStatus(int status, String message) {
		this.listener.onStatus(status, message);
		this.dialogScreen.stop();
		Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
	}
}
