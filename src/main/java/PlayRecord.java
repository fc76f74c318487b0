/**
 * Static statistics for one play session in two modes, chosen by recordMode from SaveData. Mode 1
 * (game mode 2) counts kills per enemy type plus HP figures. Mode 2 (game mode 1) counts
 * low-speed, high-speed and zombie events, and the score is recomputed from these. start allocates
 * the kill counts and stamps the start time, and toReportString formats a tab- and CRLF-separated
 * report for the current mode. Because every method reads the mode afresh, start, recording,
 * reporting and reset all depend on the game mode staying the same between calls; in mode 0, start
 * does nothing and the report is empty.
 */
public final class PlayRecord {
    /** Accumulated score for this session. */
    private static int score;

    private static long startTime;
    private static short relives;

    /** Per-type kill counts; indexed like GameData.enemyTypeIds. */
    private static short[] killCounts;

    /**
     * Grows by 20 on each addHp call and is cleared only by reset in mode 1.
     */
    private static short enemyHpBonus;

    public static int curHp;
    public static int damageHp;
    public static int recoverHp;

    private static int lowSpeedCount;
    private static int highSpeedCount;
    private static int zombieCount;

    public static void start() {
        // Only mode 1 allocates killCounts, sized to enemyTypeIds, and recordKill needs it. Mode 2
        // only stamps the time.
        if (recordMode() == 1) {
            killCounts = new short[GameData.enemyTypeIds.length];
            startTime = System.currentTimeMillis();
        } else if (recordMode() == 2) {
            startTime = System.currentTimeMillis();
        }
    }

    public static int recordMode() {
        int mode = 0;
        // Game mode 2 is checked first, so it wins if both game modes report true.
        if (SaveData.isGameMode(2)) {
            mode = 1;
        } else if (SaveData.isGameMode(1)) {
            mode = 2;
        }
        return mode;
    }

    public static int getScore() {
        return score;
    }

    public static void addRelive() {
        relives++;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static String toReportString() {
        StringBuffer buf = new StringBuffer();
        if (recordMode() == 1) {
            buf.append("data:\r\n");
            int i = 0;
            // Each enemy type with at least one kill becomes a row "id\tname\tscore per
            // kill\tcount". If killCounts is null, the section is empty.
            while (killCounts != null && i < killCounts.length) {
                if (killCounts[i] > 0) {
                    buf.append(new StringBuffer().append(GameData.enemyTypeIds[i]).append("\t").toString());
                    buf.append(new StringBuffer().append(GameData.enemyNames[i]).append("\t").toString());
                    buf.append(new StringBuffer().append(GameData.enemyScores[i]).append("\t").toString());
                    buf.append(killCounts[i]);
                    buf.append("\r\n");
                }
                i++;
            }
            buf.append("dataEnd\r\n");
            buf.append(new StringBuffer().append("relive=").append(relives).append("\r\n").toString());
            buf.append(new StringBuffer().append("startTime=").append(DrawUtil.formatTime(startTime)).append("\r\n").toString());
            buf.append(new StringBuffer().append("endTime=").append(DrawUtil.currentTimeString()).append("\r\n").toString());
            buf.append(new StringBuffer().append("curHp=").append(curHp).append("\r\n").toString());
            buf.append(new StringBuffer().append("damageHp=").append(damageHp).append("\r\n").toString());
            buf.append(new StringBuffer().append("recoverHp=").append(recoverHp).append("\r\n").toString());
            StringBuffer bulletBuf = new StringBuffer();
            // Entries of kind 1 are skipped; each other entry is written as
            // "weaponId,ammo,reserve" with "|" between entries, and the line ends after them.
            for (int bi = 0; SaveData.teamEquips != null && bi < SaveData.teamEquips.length; bi++) {
                if (SaveData.teamEquips[bi].type != 1) {
                    // Every non-kind-1 entry is cast to Firearm. The third field is the item count
                    // for the weapon's slot id.
                    Firearm bullet = (Firearm)SaveData.teamEquips[bi];
                    if (bulletBuf.length() > 0) {
                        bulletBuf.append("|");
                    }
                    bulletBuf.append(new StringBuffer().append(bullet.code).append(",").toString());
                    bulletBuf.append(new StringBuffer().append(bullet.getAmmo()).append(",").toString());
                    bulletBuf.append(ItemUsage.getItemCount(bullet.getSlotId()));
                }
            }
            bulletBuf.append("\r\n");
            buf.append(new StringBuffer().append("bulletData=").append(bulletBuf.toString()).toString());
        } else if (recordMode() == 2) {
            buf.append("data:\r\n");
            // Counts are divided by 15 with integer division, so 44 low-speed events report as 2.
            // The per-row scores 1, 3 and 1 match the score formula in addSpeedScore.
            buf.append(new StringBuffer().append("1\t低速\t1\t").append(lowSpeedCount / 15).append("\r\n").toString());
            buf.append(new StringBuffer().append("2\t高速\t3\t").append(highSpeedCount / 15).append("\r\n").toString());
            buf.append(new StringBuffer().append("3\t丧尸\t1\t").append(zombieCount).append("\r\n").toString());
            buf.append("dataEnd\r\n");
            buf.append(new StringBuffer().append("relive=").append(relives).append("\r\n").toString());
            buf.append(new StringBuffer().append("startTime=").append(DrawUtil.formatTime(startTime)).append("\r\n").toString());
            buf.append(new StringBuffer().append("endTime=").append(DrawUtil.currentTimeString()).append("\r\n").toString());
        }
        CheatForm.debugLog(buf.toString());
        return buf.toString();
    }

    public static void reset() {
        score = 0;
        startTime = 0L;
        relives = 0;
        // Only the current mode's counters are cleared; the counters of the other mode keep their
        // values.
        if (recordMode() == 1) {
            killCounts = null;
            enemyHpBonus = 0;
            curHp = 0;
            damageHp = 0;
            recoverHp = 0;
        } else if (recordMode() == 2) {
            lowSpeedCount = 0;
            highSpeedCount = 0;
            zombieCount = 0;
        }
    }

    public static void recordKill(short id) {
        short idx = GameData.indexOfShort(GameData.enemyTypeIds, id);
        // Requires start() in mode 1 first; killCounts is null otherwise.
        score += GameData.enemyScores[idx];
        killCounts[idx]++;
    }

    public static void addHp() {
        enemyHpBonus += 20;
    }

    public static short getHp() {
        return enemyHpBonus;
    }

    public static void addSpeedScore(boolean isHighSpeed, int count) {
        if (isHighSpeed) {
            highSpeedCount += count;
        } else {
            lowSpeedCount += count;
        }
        // The score is rebuilt from the totals each time. For example, low 31, high 47 and zombie
        // 2 give 2 + 3 * 3 + 2 = 13.
        score = lowSpeedCount / 15 + highSpeedCount / 15 * 3 + zombieCount;
    }

    public static void addZombieScore(int delta) {
        zombieCount += delta;
        // Uses the same formula as addSpeedScore, so the order of speed and zombie updates does
        // not change the score.
        score = lowSpeedCount / 15 + highSpeedCount / 15 * 3 + zombieCount;
    }
}
