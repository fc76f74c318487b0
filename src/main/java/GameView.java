/*
 * Lifecycle contract for views: start, paint each frame, then stop.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 视图接口。
 */
public interface GameView {

	void start();

	/** 绘制画面 */
	void paint(Graphics g);

	void stop();

}
