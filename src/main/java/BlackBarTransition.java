/*
 * Draws two black bars that grow in from the top and bottom edges of the screen, then shrink back
 * out, as a scene transition. begin creates the single shared instance, and draw must then be
 * called once per frame to animate and paint it. close switches the bars from growing to
 * shrinking. Each phase ends by advancing the map view's script step.
 */
import javax.microedition.lcdui.Graphics;

public final class BlackBarTransition
{

	private final byte maxOffset;

	private short offset;

	private boolean opening;

	private boolean finished;

	private static BlackBarTransition instance;

	private BlackBarTransition()
	{

		// The bar height is capped at an eighth of the screen height; for example, a
		// 320-pixel-high screen gives 40.
		this.maxOffset = (byte) (GameCanvas.instance.screenHeight / 8);
		this.opening = true;
	}

	public static void draw(Graphics g)
	{

		if (BlackBarTransition.instance != null)
		{
			BlackBarTransition transition = instance;
			Graphics g2 = g;
			BlackBarTransition t = transition;
			if (transition.opening)
			{
				if (t.offset < t.maxOffset)
				{
					// The bars grow 2 pixels per frame, so an odd cap is overshot by one: with a
					// cap of 25 they stop at 26.
					t.offset += 2;
				}

				else if (!t.finished)
				{
					// The waiting script step advances once when fully open and again when fully
					// closed; the instance is then dropped.
					GameCanvas.instance.worldScreen.mapView.advanceStep(0);
					t.finished = true;
				}
			}

			else if (t.offset > 0)
			{
				t.offset -= 2;
			}

			else
			{
				GameCanvas.instance.worldScreen.mapView.advanceStep(0);
				BlackBarTransition.instance = null;
			}

			g2.setColor(0);
			g2.fillRect(0, 0, GameCanvas.instance.screenWidth, t.offset);
			// The bottom bar mirrors the top bar, using the same height measured up from the
			// bottom edge.
			g2.fillRect(0, GameCanvas.instance.screenHeight - t.offset, GameCanvas.instance.screenWidth, t.offset);
		}
	}

	public static void begin()
	{
		instance = new BlackBarTransition();
	}

	public static void close()
	{
		// Must follow begin, because it dereferences the shared instance.
		instance.opening = false;
	}
}
