/**
 * Holds the game's shared tables and flags as static fields that the rest of the program reads and
 * writes directly, along with a few loaders and lookups. The two index helpers do a linear search
 * for the first matching element and return -1 when nothing matches. loadTeamData turns the team
 * ids in rawGameData into battle actors stored in SaveData, records the finished events, and then
 * drops the raw text. UI position text is loaded once by loadUiPositions; getUiPosition then cuts
 * a keyed section out of it, so the load must come first.
 */
public final class GameData {

    public static short[] enemyTypeIds;
    public static String[] enemyNames;
    public static byte[][] tileRows;
    public static String[] stageNames;
    public static int[] enemyMaxHps;
    public static byte[] menuFlags;
    public static short[] enemyAttackRanges;
    public static short[] enemyMinRanges;
    public static short[] enemyDamages;
    public static short[] enemyArmors;
    public static short[] enemyTargetTypes;
    public static short[] enemyAttackIntervals;
    public static byte[] enemyDefenseRates;
    public static short[][][] animFrames;
    public static short[][] spriteSheets;
    public static byte[] enemyScores;
    public static byte[] enemyBehaviors;
    public static byte[] enemyRetreatPercents;
    public static byte[] enemyRetreatIntervals;
    public static byte[] enemyAlwaysChase;
    public static byte[] enemyKnockbacks;
    public static byte[] enemyCanRepath;
    public static byte[] mapData;
    public static short[] hitBoxes;
    public static short[] damageTable;
    public static short[] weaponIds;
    public static String[] dialogLines;
    public static byte[] cutsceneData;
    public static short[] trapIds;
    public static byte[] goldData;
    public static byte[][] playerData;
    public static short[] expTable;
    public static short[][] weaponTable;
    public static short[] armorTable;
    public static byte[] questData;
    public static int[] priceTable;
    public static byte[] shopData;
    public static String[] helpTexts;
    public static int[] timeRecords;
    public static byte[] rankData;
    public static String[] chapterNames;
    public static String[] menuLabels;
    public static byte[] keyMap;
    public static short[] npcIds;
    public static byte[] flagData;
    public static byte[] stateData;
    public static short[] bossIds;
    public static short[] itemCounts;
    public static String[] buttonLabels;
    public static byte[][] colorTable;
    public static byte[] volumeData;
    public static String[] tipTexts;
    public static String[] errorTexts;
    public static String[] successTexts;
    public static byte[] saveSlots;
    public static byte[] settingsData;
    public static byte[] hitEffectIds;
    public static String[] hitEffectFiles;
    public static short[] rewardIds;
    public static String[] nicknameLabels;
    public static byte[][] animKeys;
    public static byte[] dropData;
    public static byte[] lootData;
    public static short[][] attackTable;
    public static byte[] defenseData;
    public static short[] speedTable;
    public static String[] promptTexts;
    public static byte[] musicIds;
    public static String[] musicFiles;
    public static byte[] musicTypes;
    public static byte[] weatherData;
    public static String[] creditNames;
    public static String[] creditRoles;
    public static byte[] tutorialData;
    public static byte[] achievementData;
    public static String[] achievementNames;
    public static byte[] rankIconData;
    public static String[][] menuGroups;
    public static String[][] subMenuGroups;
    public static byte[] cursorData;
    public static String[] hintTexts;
    public static short[] skillCosts;
    public static byte[] frameData;
    public static byte[] layoutData;
    public static short[][] pathTable;
    public static short[][] routeTable;
    public static byte[][] routeKeys;
    public static byte[] ambientData;
    public static short[][] zoneTable;
    public static byte[][] zoneKeys;
    public static byte[] challengeIds;
    public static String[] challengeNames;
    public static short[][] eventTable;
    public static short[][] triggerTable;
    public static byte[] friendData;
    public static String[] friendNames;
    public static boolean[] unlockFlags;
    public static short[] difficultyHpRates;
    public static short[] difficultyDamageRates;
    public static byte[] tradeData;
    public static String[] tradeLabels;
    public static byte[] guildData;
    public static String[] guildNames;
    public static String[] guildRoles;
    public static byte[] questLogData;
    public static String[] questLogTitles;
    public static String[] questLogLines;
    static byte[] scratchA;
    static byte[] scratchB;
    static byte[] scratchC;
    static byte[] scratchD;
    static byte[] scratchE;
    static byte[] scratchF;
    static byte[] scratchG;
    static byte[] scratchH;
    /**
     * Raw text that loadTeamData reads the "team" and "finishedEvent" entries from; loadTeamData
     * sets it to null afterwards, so it must be filled again before any later call.
     */
    public static String rawGameData;
    public static short[] storyStart;
    public static short[] survivalStart;
    public static short[] driveStart;
    public static byte pendingFlag;
    public static byte pendingMode;
    public static boolean isLoaded;
    public static boolean isNetworkBusy;
    public static boolean isPaidVersion;
    public static boolean isDemoMode;
    public static short[] noAimEnemyIds;
    public static short currentLevel;

    /**
     * Comparison sign-extends each byte to int, so a value above 127 never matches; pass it as the
     * signed byte, e.g. -1 rather than 255. Example: for {3, 7, 7} and value 7 the first hit, 1,
     * is returned.
     */
    public static short indexOfByte(byte[] bytes, int value) {
        short index = 0;
        // A null array skips the loop and yields -1, the same result as no match, so callers can't
        // tell the two apart.
        while (bytes != null && index < bytes.length) {
            if (bytes[index] == value) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Same first-match linear search as indexOfByte but over shorts; e.g. for {10, 20} and 30 it
     * returns -1.
     */
    public static short indexOfShort(short[] shorts, int value) {
        short index = 0;
        while (shorts != null && index < shorts.length) {
            if (shorts[index] == value) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static void loadTeamData() {
        short[] ids;
        // When the "team" entry is absent, teamRoles is left exactly as it was rather than
        // cleared; when it is present, one BattleRole is built per id, in order, with the other
        // three constructor arguments set to 0.
        if ((ids = ArrayUtil.getShortArray(rawGameData, "team")) != null) {
            SaveData.teamRoles = new Actor[ids.length];
            for (int index = 0; index < ids.length; index++) {
                SaveData.teamRoles[index] = new BattleRole(ids[index], 0, 0, 0);
            }
        }
        // Runs whether or not a team was found, so finishedEvents is always overwritten from the
        // raw text.
        SaveData.finishedEvents = ArrayUtil.parseIntList(rawGameData, "finishedEvent");
        // Releases the raw text after both entries are read; anything needing other keys from it
        // must read them before this call.
        rawGameData = null;
    }

    /**
     * Null until loadUiPositions runs; getUiPosition reads whatever is here.
     */
    private static String uiPositionData;

    public static void loadUiPositions() {
        uiPositionData = ArrayUtil.readText("/data/uiPos.txt");
    }

    // Returns the text between "<key>:" and "<key>End" in the UI position data.
    public static String getUiPosition(String key) {
        // Example: key "menu" looks for the text between "menu:" and "menuEnd".
        return ArrayUtil.extractSection(
                uiPositionData,
                new StringBuffer().append(key).append(":").toString(),
                new StringBuffer().append(key).append("End").toString());
    }
}
