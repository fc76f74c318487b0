/**
 * Global settings held in static fields. They stay null until assigned.
 */
public final class AppConfig {

	public static String appName, appVersion;

	public static String[] menuLabels;
	public static short[] menuIcons;
	public static int[] menuColors;

	public static String serverUrl;

}
