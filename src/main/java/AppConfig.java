/**
 * Shared static settings with no logic: link text and URL, logo lists, about text.
 */
public final class AppConfig {

	public static String moreGamesLabel, moreGamesUrl;

	public static String[] logoPaths;
	public static short[] logoTimes;
	public static int[] logoColors;

	public static String aboutText;

}
