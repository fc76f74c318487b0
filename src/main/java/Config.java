/**
 * Holds process-wide settings as static fields that the rest of the program reads directly.
 * loadConfig fills them from a key-value text resource read through ImageLoader.loadText. Until it
 * runs, every field holds its initializer, so it must be called before any of them are consulted.
 * Assigned fields come either straight from ArrayUtil's readers or, for four display flags, only
 * when the raw value is a non-empty string. A few values are derived after the reads: a default
 * model string, a default rmsCount and the directLoad switch.
 */
public final class Config {
	public static byte cutMapImgFlag;
	public static byte cutAvImgFlag;
	public static boolean allowMusic;
	public static boolean notUseMusicClose;
	public static boolean allowDebug;
	public static boolean debug;
	private static String model;
	public static String[] rmsNames;
	public static short[] screenSize;
	public static byte rmsCount;
	public static String[] crackKeys;
	public static boolean cacheTxt;
	public static byte cacheTxtGroup;
	public static boolean cacheMap;
	public static byte cacheMapGroup;
	public static boolean cacheAv;
	public static byte cacheAvGroup;
	public static boolean cacheMusic;
	public static byte cacheMusicGroup;
	public static boolean needCopyRight;
	public static boolean useImgColorTable;
	/**
	 * Starts true and is only ever cleared, by loadConfig when any of the four cache flags is on;
	 * a later load with caching off leaves it false.
	 */
	public static boolean directLoad = true;
	public static boolean useGlassMirror = true;

	public static boolean useAlphaMirror = true;

	/**
	 * Stays true unless the config supplies a non-empty useCarmarkCache value; unlike
	 * useGlassMirror above, this initializer survives a missing key.
	 */
	public static boolean useCarmarkCache = true;

	public static boolean fillMapBackColor;
	public static boolean outline = true;
	public static boolean alphaFill = true;
	// No setting feeds these two: mode stays 0 (sprites are mirrored on the map), and the
	// in-game menu always offers saving.
	public static byte mode;
	public static boolean canSave = true;

	public static void loadConfig(String configFileName) {
		String rawData = ImageLoader.loadText(configFileName,
				false, -1);
		cutMapImgFlag = ArrayUtil.getByte(rawData, "cutMapImg");
		cutAvImgFlag = ArrayUtil.getByte(rawData, "cutAvImg");
		ArrayUtil.getByte(rawData, "cutImg");
		allowMusic = ArrayUtil.readBoolean(rawData, "allowMusic");
		ArrayUtil.readBoolean(rawData, "playMusic");
		notUseMusicClose = ArrayUtil.readBoolean(rawData, "notUseMusicClose");
		ArrayUtil.readBoolean(rawData, "touchScreen");
		allowDebug = ArrayUtil.readBoolean(rawData, "alowDebug");
		debug = ArrayUtil.readBoolean(rawData, "debug");
		model = ArrayUtil.readString(rawData, "model");
		ArrayUtil.readBoolean(rawData, "allowUseFrameSkip");
		useGlassMirror = ArrayUtil.readBoolean(rawData, "useGlassMirror");
		ArrayUtil.readBoolean(rawData, "useWaterMirror");
		useAlphaMirror = ArrayUtil.readBoolean(rawData, "useAlphaMirror");
		ArrayUtil.readBoolean(rawData, "useMoonicNetPay");
		String carmarkConfig;
		// Reading the value as a string first lets a missing or empty key keep the field
		// initializer; the same pattern repeats for the next three flags.
		if (((carmarkConfig = ArrayUtil.readString(rawData, "useCarmarkCache")) != null)
				&& (!carmarkConfig.equals("")))
			useCarmarkCache = ArrayUtil.parseBoolean(carmarkConfig);
		String fillMapConfig;
		if (((fillMapConfig = ArrayUtil.readString(rawData, "fillMapBackColor")) != null)
				&& (!fillMapConfig.equals("")))
			fillMapBackColor = ArrayUtil.parseBoolean(fillMapConfig);
		String outlineConfig;
		if (((outlineConfig = ArrayUtil.readString(rawData, "outline")) != null)
				&& (!outlineConfig.equals("")))
			outline = ArrayUtil.parseBoolean(outlineConfig);
		String alphaFillConfig;
		if (((alphaFillConfig = ArrayUtil.readString(rawData, "alphaFill")) != null)
				&& (!alphaFillConfig.equals("")))
			alphaFill = ArrayUtil.parseBoolean(alphaFillConfig);
		String useSmsConfig;
		if (((useSmsConfig = ArrayUtil.readString(rawData, "useSms")) != null)
				&& (!useSmsConfig.equals("")))
			ArrayUtil.parseBoolean(useSmsConfig);
		// model is only assigned here, so after loading it is never null: a missing key yields a
		// single space.
		if (model == null)
			model = " ";
		ArrayUtil.readString(rawData, "modelNo");
		screenSize = ArrayUtil.getShortArray(rawData, "screenSize");
		rmsCount = ArrayUtil.getByte(rawData, "rmsCount");
		rmsNames = ArrayUtil.findValues(rawData, "rmsName");
		// A missing or zero rmsCount falls back to 3; the names read just before are not checked
		// against the count.
		if (rmsCount == 0)
			rmsCount = 3;
		crackKeys = ArrayUtil.findValues(rawData, "crack");
		cacheTxt = ArrayUtil.readBoolean(rawData, "cacheTxt");
		cacheTxtGroup = ArrayUtil.getByte(rawData, "cacheTxtGroup");
		cacheMap = ArrayUtil.readBoolean(rawData, "cacheMap");
		cacheMapGroup = ArrayUtil.getByte(rawData, "cacheMapGroup");
		cacheAv = ArrayUtil.readBoolean(rawData, "cacheAv");
		cacheAvGroup = ArrayUtil.getByte(rawData, "cacheAvGroup");
		cacheMusic = ArrayUtil.readBoolean(rawData, "cacheMusic");
		cacheMusicGroup = ArrayUtil.getByte(rawData, "cacheMusicGroup");
		needCopyRight = ArrayUtil.readBoolean(rawData, "needCopyRight");
		useImgColorTable = ArrayUtil.readBoolean(rawData, "useImgColorTable");
		if ((cacheTxt) || (cacheMap) || (cacheAv) || (cacheMusic))
			directLoad = false;
		ArrayUtil.readBoolean(rawData, "useStart");
		ArrayUtil.readBoolean(rawData, "useEnemyFlash");
		ArrayUtil.readBoolean(rawData, "unloadBeforeBattle");
		ArrayUtil.readBoolean(rawData, "moreSleep");
		ArrayUtil.getByte(rawData, "pansShowType");
		ArrayUtil.findValues(rawData, "logo");
		ArrayUtil.getShortArray(rawData, "logoTime");
		ArrayUtil.parseIntList(rawData, "logoBgColor");
	}
}
