/*
 * Runs timed enemy waves for the current scene through one static instance that start sets and
 * stop clears. update waits out each countdown, then passes the instance to ObjectPool.release and
 * flags a spawn as pending. run builds the wave's monsters into a list guarded by lock and clears
 * that flag. update then moves the monsters into Bullet's enemy set and starts the next wait once
 * the wave is cleared. In mode 2 an enemy reaching the guarded boxes fails the mission, and
 * drawMenu and handleKey then drive a failure popup and a two-option menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StatusBar implements Buffer {
	/**
	 * Zero-length array used only as the monitor for monsters, which run fills and update drains.
	 */
	private static byte[] lock = new byte[0];
	private Vector monsters = new Vector();
	private static StatusBar current;
	private byte mode;
	private short[] spawnConfig;
	private short[] monsterIds;
	private byte[] monsterCounts;
	private byte waveCount;
	private byte[] waveDurations;
	private short[] spawnAreas;
	private byte wavesLeft;
	private long startTime;
	private byte currentDuration;
	private boolean spawnPending;
	private boolean active;
	private boolean waiting;
	private Menu2 menu;
	private byte state;

	/**
	 * Loads one row from the parallel GameData tables, all at id's index in frameData, and starts
	 * the first wait at once with waveDurations[0], so that array needs at least one entry.
	 */
	private StatusBar(byte id) {
		short index = GameData.indexOfByte(GameData.frameData, id);
		this.mode = GameData.layoutData[index];
		this.spawnConfig = GameData.pathTable[index];
		this.monsterIds = GameData.routeTable[index];
		this.waveCount = GameData.ambientData[index];
		this.monsterCounts = GameData.routeKeys[index];
		this.spawnAreas = GameData.zoneTable[index];
		this.waveDurations = GameData.zoneKeys[index];
		this.wavesLeft = this.waveCount;
		this.startTime = System.currentTimeMillis();
		this.currentDuration = this.waveDurations[0];
		this.waiting = true;
		this.active = true;
	}

	public final void run() {
		System.out.println("\u8fdb\u653b\u6a21\u5f0f\uff1a\u7b49\u5f85\u65f6\u95f4\u7ed3\u675f\uff0c\u52a0\u5165\u602a\u7269\u5230\u573a\u666f\uff01");
		short hpBonus = 0;
		short damageBonus = 0;
		short challengeIndex;
		// In challenge mode the monsters get extra hp and speed, in percent
		if (Panel.currentChallengeId > 0 && (challengeIndex = GameData.indexOfByte(GameData.challengeIds,
				Panel.currentChallengeId)) >= 0) {
			// Challenge state 2 gives 40 percent more hp and 20 percent more damage, so 150 hp
			// becomes 150 + 150 * 40 / 100 = 210; damage is raised only when hpBonus is positive.
			hpBonus = (short) (SaveData.challengeStates[challengeIndex] * 20);
			damageBonus = (short) (SaveData.challengeStates[challengeIndex] * 10);
			System.out.println(new StringBuffer()
					.append("\u6311\u6218\u6a21\u5f0f\u4e2d\uff0c\u589e\u52a0\u602a\u7269\u8840\u91cf\uff1a")
					.append(hpBonus).toString());
		}

		// Each spawn area is four values: x, y, width, height
		for (int area = 0; this.spawnAreas != null && area < this.spawnAreas.length - 3; area += 4) {
			// Each area spawns monsterCounts[type] monsters of every type; the bound area < length
			// - 3 skips a trailing incomplete group of four.
			for (int type = 0; type < this.monsterIds.length; ++type) {
				for (int count = 0; count < this.monsterCounts[type]; ++count) {
					int x = DrawUtil.randomRange(this.spawnAreas[area],
							this.spawnAreas[area] + this.spawnAreas[area + 2]);
					int y = DrawUtil.randomRange(this.spawnAreas[area + 1], this.spawnAreas[area + 1]
							+ this.spawnAreas[area + 3]);
					int direction = DrawUtil.randomRange(0, 3);
					Bullet monster = new Bullet(this.monsterIds[type], x, y, direction, 3);
					if (hpBonus > 0) {
						monster.maxHp += monster.maxHp * hpBonus / 100;
						monster.currentHp = monster.maxHp;
						monster.attackDamage += monster.attackDamage * damageBonus / 100;
					}

					// Mode 1 monsters get min range 2000, and mode 2 monsters get 0 plus the
					// guarded boxes in spawnConfig as their target.
					if (this.mode == 1) {
						monster.setMinRange(2000);
					} else if (this.mode == 2) {
						monster.setMinRange(0);
						monster.setTargetBox(this.spawnConfig);
					}

					synchronized (lock) {
						this.monsters.addElement(monster);
					}
				}
			}
		}

		this.spawnPending = false;
	}

	public static void drawCountdown(Graphics g, int x, int y) {
		if (current != null) {
			if (current.waiting) {
				StatusBar attack;
				long remaining;
				// currentDuration 90 with 15000 ms elapsed leaves 75000 ms, shown as 01:15, and a
				// single digit gets a leading zero.
				if ((remaining = (attack = current).currentDuration * 1000
						- (System.currentTimeMillis() - attack.startTime)) > 0L
						&& attack.currentDuration > 0) {
					byte minutes = (byte) ((int) (remaining / 1000L / 60L));
					byte seconds = (byte) ((int) (remaining / 1000L % 60L));
					String minuteText = ArrayUtil.digitCount(minutes) == 2 ? "" + minutes : "0" + minutes;
					String secondText = ArrayUtil.digitCount(seconds) == 2 ? "" + seconds : "0" + seconds;
					DrawUtil.drawStringAligned(g, "\u4e0b\u4e00\u6ce2 " + minuteText + ":" + secondText, x, y,
							16777215, 12590879, 20);
				}
			}
		}

	}

	public static void update() {
		if (current != null && current.active) {
			StatusBar attack;
			int i;
			if ((attack = current).waiting) {
				// currentDuration is a byte, so a wait lasts at most 127 seconds; after the last
				// wave startTime is 0, so this passes at once and stop runs.
				if (System.currentTimeMillis() - attack.startTime >= attack.currentDuration * 1000) {
					if (attack.wavesLeft > 0) {
						if (!attack.spawnPending) {
							ObjectPool.getInstance().release(attack);
							attack.spawnPending = true;
							--attack.wavesLeft;
							attack.waiting = false;
						}
					} else {
						stop();
					}
				}
			} else {
				// Registering and clearing under lock keeps run from adding monsters halfway
				// through.
				synchronized (lock) {
					if (attack.monsters.size() > 0) {
						for (i = 0; i < attack.monsters.size(); ++i) {
							Bullet.register((Bullet) attack.monsters.elementAt(i));
						}

						attack.monsters.removeAllElements();
					}
				}

				// The next wait starts only after run has finished and Bullet reports no active
				// enemies; later waits use waveDurations[1] when it exists, otherwise the first
				// duration stays.
				if (!attack.spawnPending && !Bullet.hasActiveEnemies()) {
					if (attack.waveDurations.length >= 2) {
						attack.currentDuration = attack.waveDurations[1];
					}

					if (attack.wavesLeft > 0) {
						attack.startTime = System.currentTimeMillis();
					} else {
						attack.startTime = 0L;
					}

					attack.waiting = true;
				}
			}

			// In mode 2 the mission fails as soon as an enemy reaches the guarded area
			Bullet enemy;
			if (attack.mode != 1 && attack.mode == 2) {
				for (i = 0; i < Bullet.enemies.size(); ++i) {
					// Enemies with enemyId 10 are ignored; clearing active stops all later
					// updates, then the world screen's subState becomes 7 and the enemy is
					// focused.
					if ((enemy = (Bullet) Bullet.enemies.elementAt(i)).enemyId != 10
							&& DrawUtil.intersectsAny(enemy.x, enemy.y, attack.spawnConfig)) {
						attack.active = false;
						GameCanvas.instance.worldScreen.subState = 7;
						BattleScene.setFocusMonster(enemy, SaveData.hero.speed, false);
						return;
					}
				}
			}
		}

	}

	public static void drawMenu(Graphics g) {
		if (current != null) {
			StatusBar attack;
			if ((attack = current).mode == 2) {
				// state steps from 0 to 2 over frames: the menu is built once the action menu is
				// at the camera, the failure popup is shown once, then the menu is painted while
				// no popup is open.
				if (attack.state == 0) {
					if (GameCanvas.instance.worldScreen.actionMenu.isAtCamera()) {
						String[] options = new String[] { "\u8bfb\u53d6\u5b58\u6863", "\u56de\u4e3b\u83dc\u5355" };
						attack.menu = new Menu2(options);
						++attack.state;
					}
				} else if (attack.state == 1) {
					PopupDialog.showInfo("\u4efb\u52a1\u5931\u8d25\uff01");
					++attack.state;
				} else if (attack.state == 2 && !PopupDialog.isShowing()) {
					attack.menu.paint(g);
				}
			}
		}

	}

	public static void handleKey(int key) {
		if (current != null) {
			StatusBar attack;
			if ((attack = current).state == 2 && !PopupDialog.isShowing()) {
				// softLeftCode, 8 or 51 act on the selected option, matched by its text, and 1 or
				// 6 move the selection.
				if (key == KeyMap.softLeftCode || key == 8 || key == 51) {
					if (attack.menu.getSelected().equals("\u8bfb\u53d6\u5b58\u6863")) {
						GameCanvas.instance.worldScreen.pushScreen(new SaveLoadMenu((byte) 1));
						return;
					}

					if (attack.menu.getSelected().equals("\u56de\u4e3b\u83dc\u5355")) {
						GameCanvas.instance.showMainMenu();
					}
				} else if (key == 1 || key == 6) {
					attack.menu.navigate(key, false);
				}
			}
		}

	}

	public static void start(byte id) {
		short index;
		// Succeeds only when the id exists and its skillCosts entry equals the current scene id,
		// and it replaces any running instance; a negative index skips the skillCosts lookup.
		if ((index = GameData.indexOfByte(GameData.frameData, id)) >= 0
				&& GameData.skillCosts[index] == GameCanvas.instance.worldScreen.actionMenu.getSceneId()) {
			current = new StatusBar(id);
		} else if (index < 0) {
			System.out.println(new StringBuffer()
					.append("\u672a\u627e\u5230\u8be5\u7f16\u53f7\u7684\u8fdb\u653b\u6a21\u5f0f\uff01 \u7f16\u53f7\uff1a")
					.append(id).toString());
		} else {
			System.out.println(new StringBuffer()
					.append("\u6b64\u8fdb\u653b\u6a21\u5f0f\u4e0d\u5c5e\u4e8e\u6b64\u573a\u666f\uff01 \u7f16\u53f7\uff1a")
					.append(id).toString());
		}

	}

	/**
	 * Plays effect 3 and clears the instance, and does nothing when none is running.
	 */
	public static void stop() {
		if (current != null) {
			DrawUtil.playEffect((byte) 3);
			current = null;
		}

	}

	public static boolean isRunning() {
		return current != null;
	}
}
