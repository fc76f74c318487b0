/*
 * Full-screen canvas that forwards painting, mapped key codes and pointer events to a PayDialog,
 * and repaints it on its own thread about every 30 ms while running. start does nothing while the
 * flag is already set; stop clears the volatile flag and the loop ends after its current pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {

	private PayDialog dialog;
	private volatile boolean running;

	public MainCanvas(PayDialog dialog) {
		this.setFullScreenMode(true);
		this.dialog = dialog;
	}

	public final void paint(Graphics g) {
		this.dialog.paint(g);
	}

	public final void keyPressed(int keyCode) {
		int key = KeyMap.mapKey(keyCode);

		this.dialog.keyPressed(key);
	}

	public final void pointerPressed(int x, int y) {
		this.dialog.pointerPressed(x, y);
	}

	public final void pointerDragged(int x, int y) {
		this.dialog.pointerDragged(x, y);
	}

	public final void start() {
		if (!running) {
			this.running = true;
			(new Thread(this)).start();
		}
	}

	public final void stop() {
		this.running = false;
	}

	public final void run() {
		while (running) {
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(30L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
