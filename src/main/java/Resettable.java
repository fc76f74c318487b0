/**
 * Lets a holder return an object, such as StatusScreen, to its starting state.
 */
public interface Resettable
{
	public void reset();
}
