/*
 * Shows a purchase flow on its own canvas and returns to the caller's screen when it ends. The
 * constructor records the screen current at that moment and builds a PurchaseController of the
 * given size. showDialog starts and displays the canvas, then starts the purchase with this object
 * as status listener. Painting and key and pointer input are forwarded to the controller.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PayDialog implements StatusListener {
	private MIDlet midlet;
	private Displayable previousScreen;
	private MainCanvas dialogScreen;
	private PurchaseController controller;
	private StatusListener listener;

	public void paint(Graphics g) {
		this.controller.paint(g);
	}

	public void keyPressed(int keyCode) {
		this.controller.keyPressed(keyCode);
	}

	public void pointerPressed(int x, int y) {
		this.controller.pointerPressed(x, y);
	}

	public void pointerDragged(int x, int y) {
		this.controller.pointerDragged(x, y);
	}

	public PayDialog(MIDlet midlet, short width, short height, boolean isMonth,
			StatusListener listener) {
		this.midlet = midlet;
		this.previousScreen = Display.getDisplay(midlet).getCurrent();
		this.dialogScreen = new MainCanvas(this);
		this.controller = new PurchaseController(midlet, width, height);
		this.controller.setMenuVisible(false);
		this.listener = listener;
	}

	public void showDialog(int orderId, String productName, String description, String price) {
		this.dialogScreen.start();
		Display.getDisplay(this.midlet).setCurrent(this.dialogScreen);
		this.controller.purchase(orderId, productName, description, price, this);
	}

	public void onMessage(String message) {
		this.listener.onMessage(message);
	}

	/**
	 * A status report ends the dialog: the listener hears it first, then the canvas stops and the
	 * recorded screen returns.
	 */
	public void onStatus(int status, String message) {
		this.listener.onStatus(status, message);
		this.dialogScreen.stop();
		Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
	}
}
