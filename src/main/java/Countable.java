/**
 * Lets implementing types report how many of something they hold, as a short.
 */
public interface Countable {

	public short getCount();
}
