/*
 * Runs the battle view: it loads the scene, map, role and scene-link tables once into static
 * parallel arrays, builds one scene at a time from pendingSceneData in loadScene, and then drives
 * it every frame through update and paint. A scene change goes through changeScene, which stores
 * the target scene id and entry number and asks the controller to enter loading; loadScene later
 * reads that data, frees the previous scene's objects and rebuilds the map, enemies, camera,
 * minimap scale and event script. update moves the camera toward the hero or a focus target, steps
 * the battle subsystems and tests the hero against exit areas. paint draws up to five layers (map,
 * overlays, effects, HUD) in map coordinates shifted by the camera, centring offset and shake.
 * Several static helpers reach the live instance through
 * GameCanvas.instance.worldScreen.actionMenu. loadImages must run before the constructor, because
 * the constructor measures those images.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold data shared by every scene, such as the tables, focus, effects and popups;
 * instance fields hold the current scene's map, camera, HUD layout and death screen.
 */
public final class BattleScene {
	/**
	 * Parallel arrays filled by loadSceneData from the data: table of /data/scene.txt; index k of
	 * each array describes the k-th row, and loadScene finds that row through sceneIds.
	 */
	private static short[] sceneIds;
	private static String[] sceneNames;
	private static int[] sceneLevels;
	private static String[] sceneMaps;
	private static String[] sceneBuildings;
	private static byte[] sceneTypes;
	private static byte[] sceneTerrains;
	/**
	 * Parallel arrays from the uimap: table of the same file, one entry per map row.
	 */
	public static byte[] mapIds;
	public static String[] mapNames;
	public static short[][] mapSizes;
	public static byte[][] mapPhases;
	public static short[][] mapSpawns;
	public static short[][] mapTriggers;
	private static String[] mapDescriptions;
	/**
	 * Parallel arrays from the role: table of /data/role.txt; getRoleName looks names up here by
	 * role id.
	 */
	public static short[] roleIds;
	public static String[] roleNames;
	public static String[] roleTitles;
	public static byte[] roleLevels;
	public static byte[] roleKinds;
	/**
	 * Parallel arrays from the face: table of /data/role.txt.
	 */
	public static short[] faceIds;
	public static String[] faceFiles;
	private static short[] sceneNumbers;
	/**
	 * Each row is read by update as from-scene id, exit number, target scene id and target entry
	 * number.
	 */
	private static short[][] sceneConnections;
	/**
	 * Per scene number, rows of x, y, width and height that the hero must touch to use an exit; a
	 * row's position plus one is its exit number.
	 */
	private static short[][][] sceneExitAreas;
	private static short[][][] sceneEntryPoints;
	private short sceneId;
	/**
	 * Position of sceneId in sceneIds; getSceneName, getSceneTerrain and nextScene index the scene
	 * tables with it.
	 */
	private short sceneIndex;
	/**
	 * Exit rectangles of the current scene, taken from sceneExitAreas in loadScene; null when the
	 * scene has no link data.
	 */
	private short[][] sceneBlockRects;
	/**
	 * Flat groups of four (x, y, width, height) read from tile rects of kinds 4 and 5; layer 2 of
	 * paint fills them.
	 */
	private short[] wallRects;
	private short[] exitRects;
	public short mapWidth;
	public short mapHeight;
	/**
	 * Camera top-left in map pixels; update and loadScene keep it between 0 and map size minus
	 * screen size.
	 */
	private short cameraX;
	private short cameraY;
	/**
	 * Smaller of screen and map size, passed as the visible window to the tile map and the world.
	 */
	private short viewWidth;
	private short viewHeight;
	/**
	 * Centring offset used when the map is smaller than the screen, e.g. a 200-pixel-wide map on a
	 * 240-pixel screen gives offsetX 20.
	 */
	private short offsetX;
	private short offsetY;
	/**
	 * Minimap marker blink state: markerBlinkTime is the current half-period, flashStartTime when
	 * it began, flashToggle whether markers are shown.
	 */
	private short markerBlinkTime;
	private long flashStartTime;
	private boolean flashToggle;
	/**
	 * Marker colour indexes and minimap coordinates, rebuilt each time the markers reappear.
	 */
	private byte[] markerColors;
	private short[] markerXs;
	private short[] markerYs;
	private GameController controller;
	public TileMap2 tileMap;
	/**
	 * Shake offsets added to the paint translation; shakePattern is stepped by shakeIndex every
	 * third frame and shakeMode picks the axes and signs.
	 */
	private byte shakeX;
	private byte shakeY;
	private boolean continuousShake;
	private boolean shakeActive;
	private byte shakeMode;
	private byte shakeIndex;
	private byte[] shakePattern;
	/**
	 * Tile map rects of kind 1 followed by world tile rects of kind 1, concatenated in loadScene;
	 * collectSpriteRects starts from a copy of it.
	 */
	private short[] interactRects;
	public BattleRole selectedRole;
	private static SpriteAnimation[] bloodEffects;
	/**
	 * Target of the next loadScene: [scene id, 1-based entry number], optionally followed by a
	 * focus kind (0 point, 1 character) and its x and y or character id.
	 */
	private static short[] pendingSceneData;
	/**
	 * Cycles 0 to 4 while GameData.isLoaded is set, so that each paint draws only one layer.
	 */
	private byte frameIndex;
	/**
	 * Scripted effect: effectSequence lists the condition ids updateEffect waits for in order,
	 * effectIndex is the next expected one, and effectStartTime marks the last match.
	 */
	private static boolean effectActive;
	private static SpriteAnimation effectAnimation;
	private static int[] effectSequence;
	private static long effectStartTime;
	private static byte effectIndex;
	private static Image imgWallLeft;
	private static Image imgWallRight;
	private static Image imgWallRightMid;
	private static Image imgWeaponIconSmall;
	private static Image imgWeaponIconHighlight;
	private static Image imgInfinity;
	private static Image imgReloading;
	private static Image imgMenuIcon;
	private static Image imgBarBg;
	private static Image imgHpBar;
	private static Image imgHpBarBg;
	private static Image imgPhyBar;
	private static Image imgButton1;
	private static Image imgButton3;
	private static Image imgButton7;
	private static Image imgButton9;
	private boolean drawBullets;
	private short rightHudX;
	private short bottomHudY;
	private short screenRightX;
	private short screenBottomY;
	private short weaponIconX;
	private short weaponIconY;
	private short weaponSlotX;
	private short weaponSlotY;
	private short ammoX;
	private short ammoY;
	private short shortcutBgX;
	private short shortcutBgY;
	private short shortcutIconX;
	private short shortcutIconY;
	private short shortcutCountX;
	private short shortcutCountY;
	private byte tileSize;
	private byte hudOffsetX;
	private byte hudOffsetY;
	private short textX;
	private short textY;
	private short statusX;
	private short statusY;
	private short messageStartY;
	private short buttonRowY;
	private short messageBaseY;
	private short messageAreaHeight;
	private short pauseButtonX;
	private boolean flashPending;
	private int flashColor;
	/**
	 * Parallel message lists: text, remaining life (starts at 10) and colour index (0 or 1).
	 */
	private String[] messageTexts;
	private byte[] messageLives;
	private byte[] messageColors;
	/**
	 * HP value shown by the trailing background bar; it lags behind real HP when HP drops.
	 */
	private int displayedHp;
	/**
	 * Starts at -1 so that the first firearm drawn always loads its bullet icon.
	 */
	private short cachedBulletIndex = -1;
	private Image weaponIconCache;
	/**
	 * scanning scrolls the weapon list after a delay; swapping runs the short slide animation that
	 * equips the next weapon.
	 */
	private boolean scanning;
	private long swapStartTime;
	private boolean swapping;
	private byte swapPhase;
	private byte swapOffsetY;
	private byte swapSelected;
	private byte swapScroll;
	private SpriteAnimation deathAnimation;
	private Menu2 deathMenu;
	/**
	 * 0 waits for the hero's death animation, 1 plays the died animation, 2 shows the death menu.
	 */
	private byte deathState;
	/**
	 * Map pixels per minimap pixel, computed in loadScene from tileSize.
	 */
	private short mapScale;
	private short minimapWidth;
	private short minimapHeight;
	/**
	 * Marker colours indexed 0 for the player side, 1 for enemies and active machines, and 2 for
	 * allies.
	 */
	private static final int[] minimapColors = new int[] { 689887, 16711680, 16235369 };
	/**
	 * Set once the player is told to clear enemies before leaving, so the popup is not repeated
	 * while the hero stays on the exit.
	 */
	private boolean scriptBlocked;
	/**
	 * Camera scroll step in pixels per frame; 0 means update should take it from the hero's speed.
	 */
	private static short moveSpeed;
	/**
	 * Camera focus: focusType 0 follows focusX and focusY, 1 follows focusMonster; snapToFocus
	 * asks update to advance the script once the camera arrives.
	 */
	private static boolean focusActive;
	private static short focusX;
	private static short focusY;
	private static Actor focusMonster;
	private static byte focusType;
	private static boolean snapToFocus;
	/**
	 * Popup animations and their remaining loop counts, kept in parallel.
	 */
	private static SpriteAnimation[] popupEffects;
	private static byte[] popupLives;
	private static SpriteAnimation[] emotionEffects;

	/**
	 * Lays out the HUD from screen size, image sizes and the "scene" UI row; the static images
	 * must already be loaded by loadImages.
	 */
	public BattleScene(GameController controller) {
		this.controller = controller;
		String uiRow = GameData.getUiPosition("scene");
		this.drawBullets = ArrayUtil.getByte(uiRow, "drawBul") == 1;
		this.screenRightX = (short) (GameCanvas.instance.screenWidth - 1);
		this.screenBottomY = (short) (GameCanvas.instance.screenHeight - 1);
		this.rightHudX = (short) (GameCanvas.instance.screenWidth - imgWallRight.getWidth() - 1);
		this.bottomHudY = (short) (GameCanvas.instance.screenHeight - 1);
		this.weaponIconX = (short) (this.screenRightX - 5);
		this.weaponIconY = (short) (this.screenBottomY - 5);
		this.weaponSlotX = (short) (this.screenRightX - 3);
		// Weapon icon sheets hold 11 frames stacked vertically, so one frame is the image height
		// divided by 11; the slot sits half a frame above the bottom bar.
		this.weaponSlotY = (short) (this.screenBottomY - imgWallLeft.getHeight()
				- imgWeaponIconSmall.getHeight() / 11 / 2);
		// Leaves room for eight digit widths plus 2 pixels to the left of the weapon count, where
		// the bullet row ends.
		this.ammoX = (short) (this.weaponIconX - (DrawUtil.whiteDigitSpacing << 3) - 2);
		this.ammoY = (short) (this.bottomHudY - 3);
		// With bullet drawing on, the pause button sits left of the weapon bar by half its width
		// plus 20 pixels; otherwise it is centred horizontally.
		if (this.drawBullets && imgWallLeft != null) {
			this.pauseButtonX = (short) (this.rightHudX - imgWallLeft.getWidth() - imgButton9.getWidth() / 2 - 20);
		} else {
			this.pauseButtonX = (short) (GameCanvas.instance.screenWidth / 2);
		}

		// Shortcut item background, icon and count positions come straight from the UI table
		// rather than from the screen size.
		this.shortcutBgX = ArrayUtil.parseShortField(uiRow, "shortCutBgX");
		this.shortcutBgY = ArrayUtil.parseShortField(uiRow, "shortCutBgY");
		this.shortcutIconX = ArrayUtil.parseShortField(uiRow, "shortCutIconX");
		this.shortcutIconY = ArrayUtil.parseShortField(uiRow, "shortCutIconY");
		this.shortcutCountX = ArrayUtil.parseShortField(uiRow, "shortCutCountX");
		this.shortcutCountY = ArrayUtil.parseShortField(uiRow, "shortCutCountY");
		// Minimap side is 80 pixels on screens at least 240 wide and scales down otherwise, e.g. a
		// 176-pixel screen gives 80 * 176 / 240 = 58.
		int minimapSize = 80;
		if (GameCanvas.instance.screenWidth < 240) {
			minimapSize = 80 * GameCanvas.instance.screenWidth / 240;
		}

		this.tileSize = (byte) Math.min(minimapSize, UiPanel.scaleForScreen(80));
		this.hudOffsetX = 0;
		this.hudOffsetY = 0;
		this.textX = (short) (this.hudOffsetX + 2);
		this.textY = (short) (this.hudOffsetY + imgBarBg.getHeight() + 2);
		this.statusX = this.textX;
		this.statusY = (short) (this.textY + ArrayUtil.lineHeight + 2);
		this.messageStartY = this.hudOffsetY;
		this.buttonRowY = (short) (this.statusY + ArrayUtil.lineHeight + 5);
		// The message area is four text lines tall.
		this.messageAreaHeight = (short) (ArrayUtil.lineHeight << 2);
		// Puts the message area just above the menu icon at the bottom, with a 5-pixel gap.
		this.messageBaseY = (short) (GameCanvas.instance.screenHeight - imgMenuIcon.getHeight() - 5
				- this.messageAreaHeight);
	}

	/**
	 * Parses all shared tables once; the null test on sceneIds skips the work on later calls, and
	 * every array grows one row at a time through ArrayUtil.append.
	 */
	public static void loadSceneData() {
		if (sceneIds == null) {
			String sceneScript = ArrayUtil.readText("/data/scene.txt");
			String[][] sceneSections = ArrayUtil.parseTable(sceneScript, "data:", "dataEnd", null, "\t");
			String[][] mapScript = ArrayUtil.parseTable(sceneScript, "uimap:", "uimapEnd", null, "\t");

			int i;
			for (i = 0; sceneSections != null && i < sceneSections.length; ++i) {
				// Scene row columns: id, name, level, map file, building file, type (used for
				// music) and terrain.
				sceneIds = ArrayUtil.append(sceneIds, ArrayUtil.parseShort(sceneSections[i][0]));
				sceneNames = ArrayUtil.append(sceneNames, sceneSections[i][1]);
				sceneLevels = ArrayUtil.append(sceneLevels, ArrayUtil.parseInt(sceneSections[i][2]));
				sceneMaps = ArrayUtil.append(sceneMaps, sceneSections[i][3]);
				sceneBuildings = ArrayUtil.append(sceneBuildings, sceneSections[i][4]);
				sceneTypes = ArrayUtil.append(sceneTypes, ArrayUtil.parseByte(sceneSections[i][5]));
				sceneTerrains = ArrayUtil.append(sceneTerrains, ArrayUtil.parseByte(sceneSections[i][6]));
			}

			// Phases stay aligned with the map rows by index. A row whose phase field is "0" leaves
			// a null entry.
			mapPhases = new byte[mapScript.length][];

			for (i = 0; mapScript != null && i < mapScript.length; ++i) {
				mapIds = ArrayUtil.append(mapIds, ArrayUtil.parseInt(mapScript[i][0]));
				mapNames = ArrayUtil.append(mapNames, mapScript[i][1]);
				// Size, spawn and trigger fields are comma-separated shorts.
				mapSizes = ArrayUtil.append(mapSizes, ArrayUtil.splitShorts(mapScript[i][2], ","));
				if (mapScript[i][3] != null && !mapScript[i][3].equals("0")) {
					mapPhases[i] = ArrayUtil.splitBytes(mapScript[i][3], ",");
				}

				mapSpawns = ArrayUtil.append(mapSpawns, ArrayUtil.splitShorts(mapScript[i][4], ","));
				mapTriggers = ArrayUtil.append(mapTriggers, ArrayUtil.splitShorts(mapScript[i][5], ","));
				mapDescriptions = ArrayUtil.append(mapDescriptions, mapScript[i][6]);
			}

			String roleScript = ArrayUtil.readText("/data/role.txt");
			String[][] roleSections = ArrayUtil.parseTable(roleScript, "role:", "roleEnd", null, "\t");
			String[][] faceSections = ArrayUtil.parseTable(roleScript, "face:", "faceEnd", null, "\t");

			for (i = 0; roleSections != null && i < roleSections.length; ++i) {
				roleIds = ArrayUtil.append(roleIds, ArrayUtil.parseShort(roleSections[i][0]));
				roleNames = ArrayUtil.append(roleNames, roleSections[i][1]);
				roleTitles = ArrayUtil.append(roleTitles, roleSections[i][2]);
				roleLevels = ArrayUtil.append(roleLevels, ArrayUtil.parseByte(roleSections[i][3]));
				roleKinds = ArrayUtil.append(roleKinds, ArrayUtil.parseByte(roleSections[i][4]));
			}

			for (i = 0; faceSections != null && i < faceSections.length; ++i) {
				faceIds = ArrayUtil.append(faceIds, ArrayUtil.parseShort(faceSections[i][0]));
				faceFiles = ArrayUtil.append(faceFiles, faceSections[i][1]);
			}

			// The scene-link file lists the scene numbers, the connection rows and, per scene
			// number, its exit and entry sections.
			String sceneLinkScript = ArrayUtil.readText("/bin/sceneChange.txt");
			sceneNumbers = ArrayUtil.getShortArray(sceneLinkScript, "SceneNum");
			sceneConnections = ArrayUtil.splitRows(sceneLinkScript, "Connect:", "ConnectEnd", "=");
			// Exit areas and entry points are indexed like sceneNumbers. Each scene number N reads
			// its sections SNA:/SNAEnd and SNP:/SNPEnd.
			sceneExitAreas = new short[sceneNumbers.length][][];
			sceneEntryPoints = new short[sceneNumbers.length][][];

			// Section names are built from the scene number, so a scene without such sections gets
			// whatever splitRows returns for a missing section.
			for (short key = 0; key < sceneNumbers.length; ++key) {
				sceneExitAreas[key] = ArrayUtil.splitRows(sceneLinkScript, "S" + sceneNumbers[key] + "A:",
						"S" + sceneNumbers[key] + "AEnd", "=");
				sceneEntryPoints[key] = ArrayUtil.splitRows(sceneLinkScript, "S" + sceneNumbers[key] + "P:",
						"S" + sceneNumbers[key] + "PEnd", "=");
			}

		}
	}

	/**
	 * Per-frame step: moves the camera, updates the world clip and battle subsystems, tests exits,
	 * then steps the screen shake.
	 */
	public final void update() {
		// Lazy initialisation: after clearFocus or a fresh start, the camera scrolls at the hero's
		// speed.
		if (moveSpeed == 0) {
			moveSpeed = (short) SaveData.hero.speed;
		}

		short targetX = 0;
		short targetY = 0;
		// The camera follows the focus point or character while focus is active, otherwise the
		// hero.
		if (focusActive) {
			if (focusType == 0) {
				targetX = focusX;
				targetY = focusY;
			} else if (focusType == 1) {
				targetX = focusMonster.x;
				targetY = focusMonster.y;
			}
		} else {
			targetX = SaveData.hero.x;
			targetY = SaveData.hero.y;
		}

		// Centres the target and clamps it to the map, e.g. with a 240-wide screen, a 1000-wide
		// map and the hero at x 900, 780 is clamped to 760; a map narrower than the screen gives a
		// negative limit and is clamped to 0.
		short desiredCameraX = (short) (targetX - GameCanvas.instance.screenWidth / 2);
		short desiredCameraY = (short) (targetY - GameCanvas.instance.screenHeight / 2);
		if (desiredCameraX < 0) {
			desiredCameraX = 0;
		} else if (desiredCameraX > this.mapWidth - GameCanvas.instance.screenWidth) {
			desiredCameraX = (short) (this.mapWidth - GameCanvas.instance.screenWidth);
			if (desiredCameraX < 0) {
				desiredCameraX = 0;
			}
		}

		if (desiredCameraY < 0) {
			desiredCameraY = 0;
		} else if (desiredCameraY > this.mapHeight - GameCanvas.instance.screenHeight) {
			desiredCameraY = (short) (this.mapHeight - GameCanvas.instance.screenHeight);
			if (desiredCameraY < 0) {
				desiredCameraY = 0;
			}
		}

		// scroll the camera toward the target by moveSpeed per frame
		if (this.cameraX < desiredCameraX && this.cameraX < this.mapWidth - GameCanvas.instance.screenWidth) {
			this.cameraX += moveSpeed;
			// The last step is capped, so with cameraX 124, a target of 130 and speed 8 the camera
			// stops at 130 instead of 132.
			if (this.cameraX > desiredCameraX) {
				this.cameraX = desiredCameraX;
			}
		} else if (this.cameraX > desiredCameraX && this.cameraX > 0) {
			this.cameraX -= moveSpeed;
			if (this.cameraX < desiredCameraX) {
				this.cameraX = desiredCameraX;
			}
		}

		if (this.cameraY < desiredCameraY && this.cameraY < this.mapHeight - GameCanvas.instance.screenHeight) {
			this.cameraY += moveSpeed;
			if (this.cameraY > desiredCameraY) {
				this.cameraY = desiredCameraY;
			}
		} else if (this.cameraY > desiredCameraY && this.cameraY > 0) {
			this.cameraY -= moveSpeed;
			if (this.cameraY < desiredCameraY) {
				this.cameraY = desiredCameraY;
			}
		}

		// The view never exceeds the map, so tile and world drawing stop at the map edge when the
		// map is smaller than the screen.
		this.viewWidth = GameCanvas.instance.screenWidth <= this.mapWidth ? GameCanvas.instance.screenWidth
				: this.mapWidth;
		this.viewHeight = GameCanvas.instance.screenHeight <= this.mapHeight ? GameCanvas.instance.screenHeight
				: this.mapHeight;
		if (this.tileMap != null) {
			this.tileMap.setView(this.cameraX, this.cameraY, this.viewWidth, this.viewHeight);
		}

		if (GameController.world != null) {
			GameController.world.setClip(this.cameraX, this.cameraY, this.viewWidth, this.viewHeight);
		}

		// Once the camera reaches the target with snapToFocus set, the script advances one step
		// and the flag clears, so this fires only once.
		if (snapToFocus && this.cameraX == desiredCameraX && this.cameraY == desiredCameraY) {
			GameCanvas.instance.worldScreen.mapView.advanceStep(0);
			snapToFocus = false;
		}

		// Subsystems update in a fixed order each frame; world animations advance only every third
		// frame.
		Bullet.updateAll();
		BattleRole.updateAll();
		FloatingReward.flushPending();
		FloatingReward.updateAll();
		ItemPanel.update(GameController.world.objects);
		Machine.updateAll();
		if (GameCanvas.instance.frameCounter % 3 == 0) {
			GameController.world.startAnimations();
		}

		SaveData.hero.updateState();
		Stats.updateAll();
		TreasureBox.updateTreasureBoxes();
		// scene exits: touching one moves the hero to the connected scene
		if (this.controller.state == 3) {
			// Records whether the hero is still touching an exit while it is blocked, so the block
			// can be lifted when the hero steps off.
			boolean triggeredEvent = false;

			// Only runs in controller state 3; each exit rectangle is tested against the hero's
			// kind-1 boxes.
			for (int i = 0; this.sceneBlockRects != null && i < this.sceneBlockRects.length; ++i) {
				if (DrawUtil.intersects(SaveData.hero.getBoxes(1), this.sceneBlockRects[i])) {
					if (this.scriptBlocked) {
						triggeredEvent = true;
						break;
					}

					// Exit numbers are 1-based, matching the second column of the connection rows.
					int exitNumber = i + 1;

					// The first connection row that matches this scene and exit number decides
					// what happens; the loop breaks after it.
					for (int idx = 0; idx < sceneConnections.length; ++idx) {
						if (sceneConnections[idx][0] == this.sceneId && sceneConnections[idx][1] == exitNumber) {
							// While the map script view is active, the exit only reacts during a
							// fight: it stops the hero, shows a timed message and blocks further
							// popups; outside a fight nothing happens.
							if (GameCanvas.instance.worldScreen.mapView.active) {
								if (GameController.inFight) {
									SaveData.hero.setState((byte) 0);
									PopupDialog.showTimed("先消灭场景里的全部敌人！");
									this.scriptBlocked = true;
									triggeredEvent = true;
								}
							} else {
								// With no active script view, the hero is sent to the target scene
								// and entry number from the row.
								this.changeScene(new short[] { sceneConnections[idx][2],
										sceneConnections[idx][3] });
							}
							break;
						}
					}
				}
			}

			// The block lifts on the first frame in which the hero touches no exit.
			if (this.scriptBlocked && !triggeredEvent) {
				this.scriptBlocked = false;
			}
		}

		// Marks the battle role that lies under the hero's attack rectangle.
		BattleRole.selectByPosition(SaveData.hero.getAttackRect());
		// Shake runs every third frame: the mode picks axes and signs (0 +y, 1 -y, 2 -x, 3 +x, 4
		// -x+y, 5 +x-y, 6 -x-y, 7 +x+y) applied to the current pattern entry.
		if (GameCanvas.instance.frameCounter % 3 == 0) {
			if (this.shakeActive) {
				if (this.shakeMode == 0) {
					this.shakeY = this.shakePattern[this.shakeIndex];
				} else if (this.shakeMode == 1) {
					this.shakeY = (byte) (-this.shakePattern[this.shakeIndex]);
				} else if (this.shakeMode == 2) {
					this.shakeX = (byte) (-this.shakePattern[this.shakeIndex]);
				} else if (this.shakeMode == 3) {
					this.shakeX = this.shakePattern[this.shakeIndex];
				} else if (this.shakeMode == 4) {
					this.shakeX = (byte) (-this.shakePattern[this.shakeIndex]);
					this.shakeY = this.shakePattern[this.shakeIndex];
				} else if (this.shakeMode == 5) {
					this.shakeX = this.shakePattern[this.shakeIndex];
					this.shakeY = (byte) (-this.shakePattern[this.shakeIndex]);
				} else if (this.shakeMode == 6) {
					this.shakeX = (byte) (-this.shakePattern[this.shakeIndex]);
					this.shakeY = (byte) (-this.shakePattern[this.shakeIndex]);
				} else if (this.shakeMode == 7) {
					this.shakeX = this.shakePattern[this.shakeIndex];
					this.shakeY = this.shakePattern[this.shakeIndex];
				}

				++this.shakeIndex;
				// After the last entry the offsets return to zero and the pattern is dropped, so a
				// new one must come through setShakePattern.
				if (this.shakeIndex >= this.shakePattern.length) {
					this.shakeIndex = 0;
					this.shakeX = 0;
					this.shakeY = 0;
					this.shakePattern = null;
					this.shakeActive = false;
				}
			}

			// When continuousShake is set, it toggles the vertical offset between 0 and 4. It only
			// toggles from exactly those values, so it does not disturb a shake that has another
			// offset.
			if (this.continuousShake) {
				if (this.shakeY == 4) {
					this.shakeY = 0;
				} else if (this.shakeY == 0) {
					this.shakeY = 4;
				}
			}
		}

		StatusBar.update();
	}

	public final void paint(Graphics g) {
		// Clips to the centred map area shifted by the shake, shrinking it by twice the offset on
		// each axis, then translates so that map drawing starts at the offset.
		DrawUtil.pushClip(g, this.offsetX + this.shakeX, this.offsetY + this.shakeY,
				GameCanvas.instance.screenWidth - (this.offsetX + this.shakeX << 1),
				GameCanvas.instance.screenHeight - (this.offsetY + this.shakeY << 1));
		g.translate(this.offsetX + this.shakeX, this.offsetY + this.shakeY);
		// Layers 0 to 4 are drawn in order; while GameData.isLoaded is set, isLayerVisible passes
		// only the layer equal to frameIndex.
		if (this.isLayerVisible(0)) {
			if (this.tileMap != null) {
				this.tileMap.drawBack(g, 0, 0);
			}

			BattleEffect.paintFading(g, this.cameraX, this.cameraY);
			// Particles are drawn in two passes with opposite flags depending on whether the hero
			// is in state 3, 5 or 7, so some particles go under the world layers and some over
			// them.
			Particle.drawAll(g, this.cameraX, this.cameraY,
					SaveData.hero.state != 3 && SaveData.hero.state != 5
							&& SaveData.hero.state != 7);

			if (GameController.world != null) {
				GameController.world.paintLayers(g, 0, 0);
			}

			Particle.drawAll(g, this.cameraX, this.cameraY,
					SaveData.hero.state == 3 || SaveData.hero.state == 5
							|| SaveData.hero.state == 7);
			BattleEffect.paintActive(g, this.cameraX, this.cameraY);
		}

		if (this.isLayerVisible(1)) {
			if (this.tileMap != null) {
				this.tileMap.drawFront(g, 0, 0);
			}

			Stats.paintAll(g, this.cameraX, this.cameraY);
			// Popups use map coordinates, so the camera is subtracted for drawing and added back
			// afterwards.
			short sx = this.cameraX;
			short sy = this.cameraY;
			g.translate(-sx, -sy);

			for (int i = 0; popupEffects != null && i < popupEffects.length; ++i) {
				if (popupEffects[i] != null) {
					popupEffects[i].paint(g);
					if (GameCanvas.instance.frameCounter % 2 == 0) {
						popupEffects[i].advance(false);
						// When an animation reaches its last step it loses one life and restarts;
						// on its last life it is removed and the script advances with step kind 2.
						if (popupEffects[i].getStep() >= popupEffects[i].getFrameLength() - 1) {
							--popupLives[i];
							popupEffects[i].setStep(0);
							if (popupLives[i] <= 0) {
								popupEffects = DrawUtil.removeAnimationAt(popupEffects, i);
								popupLives = ArrayUtil.removeAt(popupLives, i);
								GameCanvas.instance.worldScreen.mapView.advanceStep(2);
							}
						}
					}
				}
			}

			g.translate(sx, sy);
			if (GameController.world != null) {
				GameController.world.paintTopObjects(g, 0, 0);
			}

			if (GameController.world != null) {
				GameController.world.paintTopTiles(g, 0, 0);
			}
		}

		if (this.isLayerVisible(2)) {
			short sx = this.cameraX;
			short sy = this.cameraY;
			g.translate(-sx, -sy);
			// Walls of kind 4 are filled with colour 0, that is black in RGB.
			g.setColor(0);

			int i;
			for (i = 0; this.wallRects != null && i < this.wallRects.length; i += 4) {
				g.fillRect(this.wallRects[i], this.wallRects[i + 1], this.wallRects[i + 2], this.wallRects[i + 3]);
			}

			// Builds the hero's foot box from the collision area, taking x and width from the
			// kind-2 boxes.
			short[] feet = SaveData.hero.getCollisionArea();
			short[] feetRect = SaveData.hero.getBoxes(2);
			if (feet != null && feetRect != null) {
				feet[0] = feetRect[0];
				feet[2] = feetRect[2];
			}

			// Each kind-5 rectangle is filled unless the hero's feet overlap it, which reveals the
			// area while the hero stands in it.
			for (i = 0; this.exitRects != null && i < this.exitRects.length; i += 4) {
				if (!DrawUtil.intersects(feet, new short[] { this.exitRects[i], this.exitRects[i + 1],
						this.exitRects[i + 2], this.exitRects[i + 3] })) {
					g.fillRect(this.exitRects[i], this.exitRects[i + 1], this.exitRects[i + 2], this.exitRects[i + 3]);
				}
			}

			g.translate(sx, sy);
			FloatingReward.paintAll(g, this.cameraX, this.cameraY);
			short tx1 = this.cameraX;
			short ty1 = this.cameraY;
			g.translate(-tx1, -ty1);
			byte[] removeIndices = null;

			for (i = 0; emotionEffects != null && i < emotionEffects.length; ++i) {
				emotionEffects[i].paint(g);
				if (GameCanvas.instance.frameCounter % 2 == 0) {
					emotionEffects[i].advance(false);
				}

				// Finished emotions are collected first and removed after drawing. Indices are
				// removed in increasing order, so each stored index is moved back by the number of
				// removals before it.
				if (emotionEffects[i].getStep() >= emotionEffects[i].getFrameLength() - 1) {
					removeIndices = ArrayUtil.append(removeIndices, i);
				}
			}

			g.translate(tx1, ty1);

			for (i = 0; removeIndices != null && i < removeIndices.length; ++i) {
				emotionEffects = DrawUtil.removeAnimationAt(emotionEffects, removeIndices[i] - i);
				GameCanvas.instance.worldScreen.mapView.advanceStep(2);
			}

			TreasureBox.renderBattleCursor(g, this.cameraX, this.cameraY);
			BattleRole.drawPointer(g, this.cameraX, this.cameraY);
		}

		if (this.isLayerVisible(3)) {
			Player2.drawIndicator(g, this.cameraX, this.cameraY);
			short tx1 = this.cameraX;
			short ty1 = this.cameraY;
			// The scripted effect animation loops every frame while it exists; 399 ms after the
			// last matched condition, the start time is cleared and effectIndex goes back to 0.
			if (effectAnimation != null) {
				g.translate(-tx1, -ty1);
				effectAnimation.paint(g);
				effectAnimation.advance(true);
				g.translate(tx1, ty1);
				if (effectStartTime > 0L && System.currentTimeMillis() - effectStartTime >= 399L) {
					effectStartTime = 0L;
					effectIndex = 0;
				}
			}
		}

		// Undoes the offset and shake translation and the clip before the HUD, which uses screen
		// coordinates.
		g.translate(-this.offsetX - this.shakeX, -this.offsetY - this.shakeY);
		DrawUtil.popClip(g);
		if (this.isLayerVisible(4)) {
			// Debug overlay: tile debug, exit rectangles, event areas (one colour when finished,
			// another when not) with their names, world debug and the scene id in the centre.
			if (Config.debug) {
				g.translate(this.offsetX, this.offsetY);
				g.translate(-this.cameraX, -this.cameraY);
				if (this.tileMap != null) {
					this.tileMap.drawDebug(g);
				}

				g.setColor(8255092);

				int i;
				for (i = 0; this.sceneBlockRects != null && i < this.sceneBlockRects.length; ++i) {
					g.drawRect(this.sceneBlockRects[i][0], this.sceneBlockRects[i][1], this.sceneBlockRects[i][2],
							this.sceneBlockRects[i][3]);
				}

				ScriptRunner runner = this.controller.mapView;

				for (i = 0; runner.events != null && i < runner.events.length; ++i) {
					if (ArrayUtil.contains(SaveData.finishedEvents, runner.events[i].id)) {
						g.setColor(15597568);
					} else {
						g.setColor(16777215);
					}

					g.drawRect(runner.events[i].area[0], runner.events[i].area[1], runner.events[i].area[2],
							runner.events[i].area[3]);
					g.drawString("" + runner.events[i].name, runner.events[i].area[0],
							runner.events[i].area[1], 20);
				}

				GameController.world.drawDebug(g);
				g.translate(this.cameraX, this.cameraY);
				g.translate(-this.offsetX, -this.offsetY);
				g.setColor(65280);
				// Anchor 17 is Graphics.TOP | HCENTER.
				g.drawString("场景：" + this.sceneId, GameCanvas.instance.screenWidth / 2,
						GameCanvas.instance.screenHeight / 2, 17);
			}

			this.drawMinimap(g);
			if (SaveData.openSysUI) {
				// Anchor 36 is Graphics.BOTTOM | LEFT, so the icon sits in the bottom-left corner.
				g.drawImage(imgMenuIcon, 0, GameCanvas.instance.screenHeight, 36);
			}

			if (SaveData.openShortCutUI) {
				// Anchor 40 is Graphics.BOTTOM | RIGHT; the shortcut icon is drawn enabled only
				// while the item count is above zero.
				g.drawImage(imgButton7, this.shortcutBgX, this.shortcutBgY, 40);
				if (SaveData.hero.getShortcutItemNum() > 0) {
					short slot = GameData.indexOfShort(GameData.rewardIds, SaveData.hero.getShortcutItemNum());
					UiPanel.drawIcon(g, GameData.animKeys[slot], this.shortcutIconX, this.shortcutIconY, 40,
							ItemUsage.getItemCount(SaveData.hero.getShortcutItemNum()) > 0);
					DrawUtil.drawNumberLeft(g, (byte) 1, ItemUsage.getItemCount(SaveData.hero.getShortcutItemNum()),
							this.shortcutCountX, this.shortcutCountY, 40);
				}
			}

			this.drawWeaponHud(g);
			this.drawMessages(g);
			if (SaveData.openFindUI && imgButton3 != null) {
				g.drawImage(imgButton3, 0, this.buttonRowY, 20);
			}

			// The flash draws three nested one-pixel outlines around the screen for a single
			// frame, then clears itself.
			if (this.flashPending) {
				g.setColor(this.flashColor);
				DrawUtil.drawRectOutline(g, 0, 0, GameCanvas.instance.screenWidth,
						GameCanvas.instance.screenHeight);
				DrawUtil.drawRectOutline(g, 1, 1, GameCanvas.instance.screenWidth - 2,
						GameCanvas.instance.screenHeight - 2);
				DrawUtil.drawRectOutline(g, 2, 2, GameCanvas.instance.screenWidth - 4,
						GameCanvas.instance.screenHeight - 4);
				this.flashPending = false;
			}

			if (SaveData.openRoleInfoUI) {
				g.drawImage(imgBarBg, 0, 0, 20);
				// the background bar drains slowly toward the current hp
				if (SaveData.hero.stats[1] > this.displayedHp) {
					// The trailing value jumps up at once but falls by one every third frame, so a
					// drop from 50 to 40 HP takes 30 frames to catch up.
					this.displayedHp = SaveData.hero.stats[1];
				} else if (SaveData.hero.stats[1] < this.displayedHp && GameCanvas.instance.frameCounter % 3 == 0) {
					--this.displayedHp;
				}

				// Clip width scales the bar image by the ratio, e.g. displayedHp 40 of max 80 on a
				// 100-pixel image shows 50 pixels.
				DrawUtil.pushClip(g, 4, 8, this.displayedHp * imgHpBarBg.getWidth() / SaveData.hero.stats[0],
						imgHpBarBg.getHeight());
				g.drawImage(imgHpBarBg, 4, 8, 20);
				DrawUtil.popClip(g);
				DrawUtil.pushClip(g, 4, 8, SaveData.hero.stats[1] * imgHpBar.getWidth() / SaveData.hero.stats[0],
						imgHpBar.getHeight());
				// At half of max HP or below, the HP bar is skipped every fourth frame, which
				// makes it blink.
				if (SaveData.hero.stats[1] > SaveData.hero.stats[0] / 2
						|| GameCanvas.instance.frameCounter % 4 != 0) {
					g.drawImage(imgHpBar, 4, 8, 20);
				}

				DrawUtil.popClip(g);
				DrawUtil.pushClip(g, 4, 15, SaveData.hero.stats[3] * imgPhyBar.getWidth() / SaveData.hero.stats[2],
						imgPhyBar.getHeight());
				// The bar measuring stats[3] against stats[2] blinks the same way while the hero
				// is invincible.
				if (!SaveData.hero.isInvincible() || GameCanvas.instance.frameCounter % 4 != 0) {
					g.drawImage(imgPhyBar, 4, 15, 20);
				}

				DrawUtil.popClip(g);
				UiPanel.drawAlignedImages(g, SaveData.hero.stats[1], SaveData.hero.stats[0], 6, 10, 36);
				// In game mode 2 the score is shown instead of the scene name.
				if (SaveData.isGameMode(2)) {
					DrawUtil.drawStringAligned(g, "挑战积分：" + PlayRecord.getScore(), this.textX, this.textY,
							16448250, 793636, 20);
				} else {
					DrawUtil.drawStringAligned(g, this.getSceneName(), this.textX, this.textY, 16448250, 793636,
							20);
				}

				StatusBar.drawCountdown(g, this.statusX, this.statusY);
			}

			// countdown panel in the top right corner
			if (GameController.timerSeconds > 0) {
				long currentTimeMillis = System.currentTimeMillis();
				// Panel is five digit widths plus 10 pixels wide and sits 5 pixels from the
				// top-right corner.
				int panelWidth = DrawUtil.eleDigit2Spacing * 5 + 10;
				int panelHeight = DrawUtil.eleDigit2Height + 10;
				int centerX = GameCanvas.instance.screenWidth - panelWidth / 2 - 5;
				int centerY = panelHeight / 2 + 5;
				int left = centerX - panelWidth / 2;
				int top = centerY - panelHeight / 2;
				// Splits elapsed time into a countdown of whole seconds and a two-digit fraction,
				// e.g. timerSeconds 10 and 2350 ms elapsed give a fraction of (1000 - 350) / 10 =
				// 65 and seconds 10 - 2 - 1 = 7.
				int tenths = (int) (1000L - (currentTimeMillis - GameController.timerStart) % 1000L) / 10;
				int seconds = (int) (GameController.timerSeconds
						- (currentTimeMillis - GameController.timerStart) / 1000L - (tenths > 0 ? 1 : 2));
				// Once seconds falls below zero the panel is no longer drawn, even before the
				// expiry test below fires.
				if (seconds >= 0) {
					g.setColor(8459541);
					g.fillRect(left, top, panelWidth, panelHeight);
					g.setColor(14287365);
					DrawUtil.drawRectOutline(g, left, top, panelWidth, panelHeight);
					g.setColor(16692919);
					DrawUtil.drawRectOutline(g, left + 1, top + 1, panelWidth - 2, panelHeight - 2);
					DrawUtil.drawNumberRight(g, (byte) 4, 10, centerX, centerY, 3);
					DrawUtil.drawNumberLeft(g, (byte) 4, seconds, centerX - DrawUtil.eleDigit2Spacing / 2, centerY, 10);
					DrawUtil.drawNumberLeft(g, (byte) 4, tenths, centerX + DrawUtil.eleDigit2Spacing / 2, centerY, 6);
				}

				// Expiry is measured against the raw elapsed time, independent of whether the
				// panel is drawn. The timer callback clears the timer, so the script advances
				// once.
				if (currentTimeMillis - GameController.timerStart >= GameController.timerSeconds * 1000) {
					ScriptRunner.onTimerExpired(GameController.timerSeconds);
					GameCanvas.instance.worldScreen.mapView.advanceStep(0);
				}
			}

			GameController.drawTimer(g);
			drawBloods(g);
			BlackBarTransition.draw(g);
		}

		if (GameData.isLoaded) {
			// Advances the layer cycle 0, 1, 2, 3, 4, 0 used by isLayerVisible.
			this.frameIndex++;
			if (this.frameIndex > 4) {
				this.frameIndex = 0;
			}
		}

	}

	/**
	 * Every layer is visible normally; while GameData.isLoaded is set, only the one matching
	 * frameIndex is.
	 */
	private boolean isLayerVisible(int layerIndex) {
		return !GameData.isLoaded || GameData.isLoaded && layerIndex == this.frameIndex;
	}

	/**
	 * Loads the named animation at the anchor and arms the sequence; updateEffect then steps
	 * through the given condition ids in order.
	 */
	public static void startEffect(String effectName, int anchorX, int anchorY, int[] phases) {
		effectAnimation = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, effectName, -1, true);
		effectAnimation.setPosition(anchorX, anchorY);
		BattleScene.effectSequence = phases;
		effectActive = true;
	}

	/**
	 * A call advances the sequence only when conditionId equals the next expected id; after the
	 * last one it clears the effect and advances the script, then returns false.
	 */
	public static boolean updateEffect(int conditionId) {
		if (effectActive) {
			if (conditionId == effectSequence[effectIndex]) {
				effectStartTime = System.currentTimeMillis();
				++effectIndex;
			}

			if (effectIndex > effectSequence.length - 1) {
				effectActive = false;
				effectAnimation = null;
				effectSequence = null;
				effectStartTime = 0L;
				effectIndex = 0;
				GameCanvas.instance.worldScreen.mapView.advanceStep(0);
			}
		}

		return effectActive;
	}

	/**
	 * Arms a border flash in a fixed colour that the next HUD paint draws once.
	 */
	public final void flashScreen(int level) {
		this.flashColor = 10223616;
		this.flashPending = true;
	}

	/**
	 * Queues a HUD message with a life of 10; drawMessages counts the life down and removes it.
	 */
	public final void addMessage(String rewardText, int colorIndex) {
		if (rewardText != null) {
			this.messageTexts = ArrayUtil.append(this.messageTexts, rewardText);
			this.messageLives = ArrayUtil.append(this.messageLives, 10);
			this.messageColors = ArrayUtil.append(this.messageColors, colorIndex);
		} else {
			System.out.println("物品提示加入失败： " + rewardText);
		}

	}

	/**
	 * Shows at most the four newest messages, bottom line newest; every fifth frame each life
	 * drops by one, and a message already at zero is removed without advancing the index.
	 */
	private void drawMessages(Graphics g) {
		if (this.messageTexts != null) {
			short index = 0;

			while (this.messageTexts != null && index < this.messageTexts.length) {
				// Older messages sit higher: the newest has offset 0, the one before it one line
				// up, and so on.
				short lineOffset = (short) (ArrayUtil.lineHeight * (this.messageTexts.length - 1 - index));
				if (this.messageAreaHeight - ArrayUtil.lineHeight - lineOffset >= 0
						&& index >= this.messageTexts.length - 1 - 3) {
					if (Config.alphaFill) {
						// With alpha fill, the translucent strip is drawn once per remaining life,
						// so it grows fainter as the life drops.
						for (int i = 0; i < this.messageLives[index]; ++i) {
							DrawUtil.fillTranslucentRect(g, 0, this.messageBaseY + this.messageAreaHeight
									- ArrayUtil.lineHeight - lineOffset,
									ArrayUtil.font.stringWidth(this.messageTexts[index]) + 4,
									ArrayUtil.lineHeight, 1778471, 20);
						}
					}

					// The text itself is hidden in the last two life steps; colour indexes other
					// than 0 and 1 keep the previous colour.
					if (this.messageLives[index] >= 2) {
						if (Config.alphaFill) {
							if (this.messageColors[index] == 0) {
								g.setColor(10008776);
							} else if (this.messageColors[index] == 1) {
								g.setColor(13146264);
							}
						} else if (this.messageColors[index] == 0) {
							g.setColor(9685989);
						} else if (this.messageColors[index] == 1) {
							g.setColor(15239304);
						}

						g.drawString(this.messageTexts[index], 2,
								this.messageBaseY + this.messageAreaHeight - lineOffset, 36);
					}
				}

				boolean moveNext = true;
				if (GameCanvas.instance.frameCounter % 5 == 0) {
					if (this.messageLives[index] > 0) {
						--this.messageLives[index];
					} else {
						this.messageTexts = ArrayUtil.removeAt(this.messageTexts, index);
						this.messageLives = ArrayUtil.removeAt(this.messageLives, index);
						this.messageColors = ArrayUtil.removeAt(this.messageColors, index);
						moveNext = false;
					}
				}

				if (moveNext) {
					++index;
				}
			}

		}
	}

	/**
	 * Draws the bottom-right weapon panel for the hero's current weapon; melee type 1 and network
	 * games show the infinity image instead of counts.
	 */
	private void drawWeaponHud(Graphics g) {
		if (SaveData.openWeaponUI && SaveData.hero.getNextTarget() != null) {
			Weapon weapon = SaveData.hero.getNextTarget();
			if (weapon.type == 1) {
				g.drawImage(imgWallRightMid, this.rightHudX, this.bottomHudY, 40);
				g.drawImage(imgWallRight, this.screenRightX, this.screenBottomY, 40);
				g.drawImage(imgInfinity, this.weaponIconX, this.weaponIconY, 40);
			} else {
				Firearm firearm = (Firearm) weapon;
				if (Firearm.isNetworkGame()) {
					g.drawImage(imgWallRightMid, this.rightHudX, this.bottomHudY, 40);
					g.drawImage(imgWallRight, this.screenRightX, this.screenBottomY, 40);
					g.drawImage(imgInfinity, this.weaponIconX, this.weaponIconY, 40);
				} else {
					short ammo = firearm.getAmmo();
					short count = ItemUsage.getItemCount(firearm.getSlotId());
					short countX = this.weaponIconX;
					// Counts are laid out right to left from the icon, e.g. a count of 25 with
					// 6-pixel digits puts the separator 12 pixels left of countX and the ammo 6
					// pixels further left.
					short slashX = (short) (countX - ArrayUtil.digitCount(count) * DrawUtil.whiteDigitSpacing);
					short ammoTextX = (short) (slashX - DrawUtil.whiteDigitSpacing);
					g.drawImage(imgWallRight, this.screenRightX, this.screenBottomY, 40);
					if (this.drawBullets) {
						g.drawImage(imgWallLeft, this.rightHudX, this.bottomHudY, 40);
					} else {
						g.drawImage(imgWallRightMid, this.rightHudX, this.bottomHudY, 40);
					}

					if (firearm.isReloading()) {
						g.drawImage(imgReloading, countX, this.weaponIconY, 40);
					} else {
						DrawUtil.drawNumberLeft(g, (byte) 1, count, countX, this.weaponIconY, 40);
						DrawUtil.drawNumberRight(g, (byte) 1, 10, slashX, this.weaponIconY, 40);
						DrawUtil.drawNumberLeft(g, (byte) 1, ammo, ammoTextX, this.weaponIconY, 40);
						if (this.drawBullets) {
							// The bullet icon is reloaded only when the firearm's row in
							// GameData.npcIds changes.
							short bulletIndex = GameData.indexOfShort(GameData.npcIds, firearm.getSlotId());
							if (this.cachedBulletIndex != bulletIndex) {
								this.cachedBulletIndex = bulletIndex;
								this.weaponIconCache = DrawUtil.loadImageIfMissing((Image) null,
										"/sys/" + GameData.successTexts[bulletIndex], 1, true);
							}

							if (this.weaponIconCache != null) {
								// Draws one bullet per round of ammo, capped by the slot value in
								// GameData.saveSlots, stepping left by the icon width.
								short bulletCount = (short) Math.min(ammo, (short) GameData.saveSlots[bulletIndex]);

								for (int i = 0; i < bulletCount; ++i) {
									g.drawImage(this.weaponIconCache, this.ammoX - i * this.weaponIconCache.getWidth(),
											this.ammoY, 40);
								}
							}
						}
					}

					g.drawImage(imgButton9, this.pauseButtonX, GameCanvas.instance.screenHeight, 33);
				}
			}

			// While scanning or swapping, the swap list replaces the single weapon frame.
			if (this.scanning || this.swapping) {
				this.drawWeaponSwap(g);
			} else {
				ArrayUtil.drawImageFrame(g, imgWeaponIconSmall, imgWeaponIconSmall.getWidth(),
						imgWeaponIconSmall.getHeight() / 11, weapon.type, this.weaponSlotX,
						this.weaponSlotY, 24);
			}
		}

	}

	/**
	 * Starts the swap only when no swap is running, a weapon is equipped and at least two equipped
	 * weapons exist; otherwise it just logs.
	 */
	public final void startWeaponSwap() {
		if (!this.swapping) {
			if (SaveData.hero.getNextTarget() != null) {
				Weapon[] ownedList = Weapon.getEquippedFrom(Weapon.indexOfCurrent());
				if (ownedList == null || ownedList.length < 2) {
					System.out.println("没有其他可用武器");
					return;
				}

				this.swapping = true;
				this.scanning = true;
				this.swapStartTime = System.currentTimeMillis();
				this.swapScroll = 0;
			} else {
				System.out.println("当前使用武器为空");
			}
		}

	}

	/**
	 * Draws the equipped list upward from the weapon slot and steps the slide animation on even
	 * frames.
	 */
	private void drawWeaponSwap(Graphics g) {
		Weapon[] ownedList = Weapon.getEquippedFrom(Weapon.indexOfCurrent());
		short baseY = this.weaponSlotY;
		int spacing = imgWeaponIconSmall.getHeight() / 11;
		g.translate(0, this.swapOffsetY);

		// Rows leave the list from the end as swapScroll grows; the row at swapSelected gets the
		// normal icon over the highlight icon.
		for (int i = 0; i < ownedList.length - this.swapScroll; ++i) {
			ArrayUtil.drawImageFrame(g, imgWeaponIconHighlight, imgWeaponIconSmall.getWidth(),
					imgWeaponIconSmall.getHeight() / 11, ownedList[i].type, this.weaponSlotX,
					baseY - spacing * i, 24);
			if (i == this.swapSelected) {
				ArrayUtil.drawImageFrame(g, imgWeaponIconSmall, imgWeaponIconSmall.getWidth(),
						imgWeaponIconSmall.getHeight() / 11, ownedList[i].type, this.weaponSlotX,
						baseY - spacing * i, 24);
			}
		}

		g.translate(0, -this.swapOffsetY);
		if (this.swapping && GameCanvas.instance.frameCounter % 2 == 0) {
			// The slide runs through five even frames, moving the list by -1, +11, +7 and -1
			// pixels, then resets and equips the second entry of the list as both next and active
			// target.
			if (this.swapPhase == 0) {
				--this.swapOffsetY;
				++this.swapPhase;
			} else if (this.swapPhase == 1) {
				this.swapSelected = 1;
				this.swapOffsetY += 11;
				++this.swapPhase;
			} else if (this.swapPhase == 2) {
				this.swapOffsetY += 7;
				++this.swapPhase;
			} else if (this.swapPhase == 3) {
				--this.swapOffsetY;
				++this.swapPhase;
			} else if (this.swapPhase == 4) {
				this.swapping = false;
				this.swapOffsetY = 0;
				this.swapPhase = 0;
				this.swapSelected = 0;
				SaveData.hero.setNextTarget(ownedList[1]);
				SaveData.hero.setActiveTarget(ownedList[1]);
			}
		}

		// One second after the swap starts, the list shrinks one row every even frame; scanning
		// ends when at most one row is left.
		if (System.currentTimeMillis() - this.swapStartTime >= 1000L
				&& GameCanvas.instance.frameCounter % 2 == 0) {
			if (ownedList.length - this.swapScroll > 0) {
				++this.swapScroll;
				if (ownedList.length - this.swapScroll <= 1) {
					this.scanning = false;
				}
			} else {
				this.swapStartTime = 0L;
				this.swapScroll = 0;
			}
		}

	}

	/**
	 * Maps a touch to a key: the minimap corner, the find button, the shortcut button, the pause
	 * button and the weapon panel are tested in that order, and the first hit dispatches its fixed
	 * key code.
	 */
	public final void handlePointer(int x, int y) {
		if (DrawUtil.intersectsAny(x, y, new short[] { (short) (GameCanvas.instance.screenWidth - this.tileSize),
				0, this.tileSize, this.tileSize })) {
			this.controller.dispatchKey(49);
		} else if (DrawUtil.intersectsAny(x, y,
				new short[] { 0, (short) (this.buttonRowY - 30),
						(short) (imgButton3.getWidth() + 30),
						(short) (imgButton3.getHeight() + 60) })) {
			this.controller.dispatchKey(51);
		} else if (DrawUtil.intersectsAny(x, y, new short[] {
				(short) (this.shortcutBgX - imgButton7.getWidth() - 30),
				(short) (this.shortcutBgY - imgButton7.getHeight()),
				(short) (imgButton7.getWidth() + 30), (short) imgButton7.getHeight() })) {
			this.controller.dispatchKey(55);
		} else if (DrawUtil.intersectsAny(x, y,
				new short[] { (short) (this.pauseButtonX - imgButton9.getWidth() / 2),
						(short) (GameCanvas.instance.screenHeight - imgButton9.getHeight() - 30),
						(short) imgButton9.getWidth(),
						(short) (imgButton9.getHeight() + 30) })) {
			this.controller.dispatchKey(57);
		} else {
			if (DrawUtil.intersectsAny(x, y, new short[] { (short) (this.rightHudX - imgWallLeft.getWidth()),
					(short) (this.bottomHudY - imgWallLeft.getHeight()),
					(short) (GameCanvas.instance.screenWidth
							- (this.rightHudX - imgWallLeft.getWidth())),
					(short) imgWallLeft.getHeight() })) {
				this.controller.dispatchKey(KeyMap.softRightCode);
			}

		}
	}

	/**
	 * Draws the death screen over black: the hero alone, then the died animation and a menu,
	 * following deathState.
	 */
	public final void drawDeath(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		g.translate(this.offsetX + this.shakeX, this.offsetY + this.shakeY);
		g.translate(-this.cameraX, -this.cameraY);
		SaveData.hero.paint(g);
		g.translate(this.cameraX, this.cameraY);
		g.translate(-this.offsetX - this.shakeX, -this.offsetY - this.shakeY);
		if (this.deathState == 0) {
			// State 0 waits until the hero's own animation reaches its last step, then plays the
			// sound, loads the died animation and builds the menu.
			if (SaveData.hero.animation.getStep() >= SaveData.hero.animation.getFrameLength() - 1) {
				GameCanvas.instance.playSound(35);
				this.deathAnimation = DrawUtil.loadAnimationIfMissing(this.deathAnimation,
						"/battle/died.av", -1, true);
				this.deathAnimation.setPosition(GameCanvas.instance.screenWidth / 2,
						GameCanvas.instance.screenHeight / 3);
				String[] opts;
				if (SaveData.isGameMode(2)) {
					opts = new String[] { "原地复活", "上传积分", "重新开始", "回主菜单" };
				} else {
					opts = new String[] { "原地复活", "读取存档", "回主菜单" };
				}

				// The first option is dropped when GameData.isNetworkBusy is false, so the menu
				// then starts with the second label.
				if (!GameData.isNetworkBusy) {
					opts = ArrayUtil.removeAt(opts, 0);
				}

				this.deathMenu = new Menu2(opts);
				this.deathState++;
			}
		} else if (this.deathState == 1 || this.deathState == 2) {
			if (!GameController.inEvent) {
				this.deathAnimation.paint(g);
			}

			if (this.deathState == 1) {
				// The died animation advances every second frame; at its last step the menu state
				// begins.
				if (GameCanvas.instance.frameCounter % 2 == 0) {
					this.deathAnimation.advance(false);
				}

				if (this.deathAnimation.getStep() >= this.deathAnimation.getFrameLength() - 1) {
					this.deathState++;
				}
			} else {
				// During a script event the menu is not drawn and the script is advanced instead.
				if (GameController.inEvent) {
					GameCanvas.instance.worldScreen.mapView.advanceStep(0);
					return;
				}

				this.deathMenu.paint(g);
			}
		}

	}

	/**
	 * Plays a sound and switches the world screen to sub-state 4.
	 */
	public static void openDeathMenu() {
		GameCanvas.instance.playSound(10);
		GameCanvas.instance.worldScreen.subState = 4;
	}

	/**
	 * Acts only once the menu is showing and no event runs; the selected label is compared with
	 * the exact strings built in drawDeath, so both places must change together.
	 */
	public final void handleDeathMenuKey(int keyCode) {
		if (this.deathState == 2 && !GameController.inEvent) {
			if (keyCode == KeyMap.softLeftCode || keyCode == 8 || keyCode == 51) {
				if (this.deathMenu.getSelected().equals("原地复活")) {
					this.controller.pushScreen(new PurchaseScreen(PurchaseScreen.TYPE_SHOP));
				} else if (this.deathMenu.getSelected().equals("读取存档")) {
					this.controller.pushScreen(new SaveLoadMenu((byte) 1));
				} else if (this.deathMenu.getSelected().equals("回主菜单")) {
					GameCanvas.instance.showMainMenu();
				} else if (this.deathMenu.getSelected().equals("上传积分")) {
					PopupDialog.showConfirm("上传积分成功将结束当前挑战，确定上传吗？", (byte) 5);
				} else if (this.deathMenu.getSelected().equals("重新开始")) {
					GameCanvas.instance.enterWorld();
				}
			} else if (keyCode == 1 || keyCode == 6) {
				this.deathMenu.navigate(keyCode, false);
			}
		}

	}

	/**
	 * Clears the death screen so the next death starts again at state 0.
	 */
	private void resetDeath() {
		if (this.deathAnimation != null) {
			this.deathAnimation = null;
			this.deathMenu = null;
			this.deathState = 0;
		}

	}

	/**
	 * Draws the radar in the top-right corner when the map UI and radar are enabled; with the
	 * radar off, only the map button is drawn.
	 */
	private void drawMinimap(Graphics g) {
		if (SaveData.openMapUI) {
			if (SaveData.allowShowRadar) {
				short baseX = (short) (GameCanvas.instance.screenWidth - this.minimapWidth - 3);
				// the markers blink: rebuilt when shown, hidden for a shorter time
				if (System.currentTimeMillis() - this.flashStartTime >= this.markerBlinkTime) {
					this.flashToggle = !this.flashToggle;
					if (this.flashToggle) {
						this.markerColors = null;
						this.markerXs = null;
						this.markerYs = null;

						// Only actors (direction value 1) and active machines (13) get markers;
						// inactive allies are skipped.
						for (int i = 0; i < GameController.world.objects.length; ++i) {
							Sprite sprite = GameController.world.objects[i];
							if (sprite != null) {
								int colorIndex = -1;
								if (sprite.direction == 1) {
									Actor actor = (Actor) sprite;
									if (actor.side == Actor.ALLY_SIDE && !((BattleRole) actor).active) {
										continue;
									}

									if (actor.side == Actor.PLAYER_SIDE) {
										colorIndex = 0;
									} else if (actor.side == Actor.ENEMY_SIDE) {
										colorIndex = 1;
									} else if (actor.side == Actor.ALLY_SIDE) {
										colorIndex = 2;
									}
								} else if (sprite.direction == 13 && ((Machine) sprite).isActive()) {
									colorIndex = 1;
								}

								if (colorIndex >= 0) {
									this.markerColors = ArrayUtil.append(this.markerColors, colorIndex);
									// Markers scale map positions by mapScale, e.g. a sprite at x
									// 520 with scale 13 sits 40 pixels right of the minimap's left
									// edge.
									this.markerXs = ArrayUtil.append(this.markerXs, baseX + sprite.x / this.mapScale);
									this.markerYs = ArrayUtil.append(this.markerYs, 3 + sprite.y / this.mapScale);
								}
							}
						}

						this.markerBlinkTime = 500;
					} else {
						this.markerBlinkTime = 200;
					}

					this.flashStartTime = System.currentTimeMillis();
				}

				// The minimap shows kind-1 tile rects and the scene's exit rectangles over a
				// translucent background.
				DrawUtil.fillTranslucentRect(g, baseX, 3, this.minimapWidth, this.minimapHeight, 13948116, 60);
				this.drawMinimapRects(g, this.tileMap.getRects(1), baseX, 3, 6184542);

				for (int i = 0; this.sceneBlockRects != null && i < this.sceneBlockRects.length; ++i) {
					this.drawMinimapRects(g, this.sceneBlockRects[i], baseX, 3, 2089031);
				}

				if (this.flashToggle) {
					for (int i = 0; this.markerXs != null && this.markerYs != null && i < this.markerXs.length; ++i) {
						// A marker is drawn only when its point lies inside the tileSize square of
						// the minimap.
						if (ArrayUtil.rectsIntersect(baseX, 3, this.tileSize, this.tileSize, this.markerXs[i],
								this.markerYs[i], 0, 0)) {
							g.setColor(minimapColors[this.markerColors[i]]);
							g.fillRect(this.markerXs[i] - 1, this.markerYs[i] - 1, 3, 3);
						}
					}
				}

				g.setColor(16774611);
				DrawUtil.drawRectOutline(g, baseX - 3, 0, this.minimapWidth + 6, this.minimapHeight + 6);
				g.setColor(13881019);
				DrawUtil.drawRectOutline(g, baseX - 2, 1, this.minimapWidth + 4, this.minimapHeight + 4);
				g.setColor(16774611);
				DrawUtil.drawRectOutline(g, baseX - 1, 2, this.minimapWidth + 2, this.minimapHeight + 2);
				g.drawImage(imgButton1, GameCanvas.instance.screenWidth, 3 + this.minimapHeight + 2, 24);
			} else {
				g.drawImage(imgButton1, GameCanvas.instance.screenWidth, 0, 24);
			}

		}
	}

	/**
	 * Scales flat x, y, width, height groups into minimap space; the trailing part of an array
	 * shorter than four is ignored.
	 */
	private void drawMinimapRects(Graphics g, short[] rects, int originX, int originY, int color) {
		if (rects != null) {
			g.setColor(color);

			for (short i = 0; i < rects.length - 3; i += 4) {
				short x = (short) (originX + rects[i] / this.mapScale);
				short y = (short) (originY + rects[i + 1] / this.mapScale);
				// Nonzero scaled sizes gain one pixel and zero sizes become one pixel, e.g. a
				// width of 30 at scale 13 draws 3 pixels and a width of 10 draws 1.
				short w = (short) (rects[i + 2] / this.mapScale
						+ (rects[i + 2] / this.mapScale > 0 ? 1 : 0));
				short h = (short) (rects[i + 3] / this.mapScale
						+ (rects[i + 3] / this.mapScale > 0 ? 1 : 0));
				g.fillRect(x, y, w == 0 ? 1 : w, h == 0 ? 1 : h);
			}

		}
	}

	/**
	 * Stores the target for loadScene and asks the controller to enter loading; the value 1000 in
	 * either slot cancels the change, logging only when just one slot holds it.
	 */
	public final void changeScene(short[] sceneData) {
		if (sceneData != null && sceneData[0] != 1000 && sceneData[1] != 1000) {
			pendingSceneData = sceneData;
			this.controller.enterLoading();
		} else if (sceneData == null) {
			System.out.println("换场景数据为空");
		} else {
			if (sceneData[0] != 1000 || sceneData[1] != 1000) {
				System.out.println("无效换场景碰撞框 错误码：" + sceneData[0]);
			}

		}
	}

	/**
	 * Rebuilds the scene from pendingSceneData, reporting progress; with no pending data it starts
	 * from the start data of the current game mode.
	 */
	public final void loadScene(LoadProgress progress) {
		progress.setTarget(20);
		if (pendingSceneData == null) {
			if (SaveData.isGameMode(0)) {
				pendingSceneData = GameData.storyStart;
			} else if (SaveData.isGameMode(2)) {
				pendingSceneData = GameData.survivalStart;
				PlayRecord.start();
			} else if (SaveData.isGameMode(1)) {
				pendingSceneData = GameData.driveStart;
			}
		}

		// Frees the previous scene before loading, then collects garbage and waits briefly.
		releaseResources();

		try {
			System.gc();
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		progress.setTarget(60);
		// The scene table and the link table are searched separately, since they may order scenes
		// differently.
		short dataIndex = GameData.indexOfShort(sceneIds, pendingSceneData[0]);
		short linkIndex = GameData.indexOfShort(sceneNumbers, pendingSceneData[0]);
		// Entry numbers in the data are 1-based. Here they index the entry rows of the linked
		// scene, and each row holds x, y and direction.
		short entryIndex = (short) (pendingSceneData[1] - 1);
		progress.setTarget(65);
		short entryX = sceneEntryPoints[linkIndex][entryIndex][0];
		short entryY = sceneEntryPoints[linkIndex][entryIndex][1];
		short entryDirection = sceneEntryPoints[linkIndex][entryIndex][2];
		// A hero restored from a save keeps its position once; otherwise it is placed at the entry
		// point, facing the entry direction modulo 4, in state 0.
		if (SaveData.hero.loaded) {
			SaveData.hero.loaded = false;
		} else {
			SaveData.hero.setPosition(entryX, entryY);
			SaveData.hero.setAction(entryDirection % 4);
			SaveData.hero.setState((byte) 0);
		}

		GameController.world.addObject(SaveData.hero);
		// Installs two remapping tables in TileMap before the building is loaded.
		TileMap.setRemapTables(new int[] { 0, 1, 4, 5, 8, 9, 12, 13, 16, 17, 20, 21, 24, 25, 28, 29, 36, 37, 44, 45,
				48, 49, 50, 51, 52, 53, 56, 57, 58, 59, 60, 61, 64, 65, 66, 67, 68, 69, 72, 73, 74, 75, 76, 77, 80,
				81, 82, 83, 84, 85, 88, 89, 90, 91, 92, 93, 96, 97, 98, 99, 100, 101, 104, 105, 106, 107, 108, 109,
				112, 113, 114, 115, 116, 117, 120, 121, 122, 123, 124, 125, 132, 133, 140, 141, 148, 149, 156, 157,
				160, 161, 162, 163, 164, 165, 168, 169, 170, 171, 172, 173, 176, 177, 178, 179, 180, 181, 184, 185,
				186, 187 },
				new int[] { 1, 0, 5, 4, 9, 8, 13, 12, 17, 16, 21, 20, 25, 24, 29, 28, 37, 36, 45, 44, 50, 51, 48,
						49, 53, 52, 58, 59, 56, 57, 61, 60, 66, 67, 64, 65, 69, 68, 74, 75, 72, 73, 77, 76, 82, 83,
						80, 81, 85, 84, 90, 91, 88, 89, 93, 92, 98, 99, 96, 97, 101, 100, 106, 107, 104, 105, 109,
						108, 114, 115, 112, 113, 117, 116, 122, 123, 120, 121, 125, 124, 133, 132, 141, 140, 149,
						148, 157, 156, 162, 163, 160, 161, 165, 164, 170, 171, 168, 169, 173, 172, 178, 179, 176,
						177, 181, 180, 186, 187, 184, 185 });
		GameController.world.setExtraObjects(new Sprite[] { SaveData.hero });
		progress.setTarget(75);
		short enemySceneId = pendingSceneData[0];
		String enemyScript = ArrayUtil.readText("/bin/enemyarea.txt");
		// Enemy rows for this scene come from the section named after the scene id in
		// /bin/enemyarea.txt.
		String[][] enemyRows = ArrayUtil.parseTable(enemyScript,
				"scene" + enemySceneId + ":", "scene" + enemySceneId + "End", null, "\t");

		for (int enemyIndex = 0; enemyRows != null && enemyIndex < enemyRows.length; ++enemyIndex) {
			// Column 2 lists teams as "id,count" separated by "|"; column 4 gives the spawn
			// rectangle; columns 6 and 7 give phase and event limits, where "0" means no limit.
			short[][] allowedTeams = ArrayUtil.parseShortTable(enemyRows[enemyIndex][2], "|", ",");
			short[] enemyBounds = ArrayUtil.splitShorts(enemyRows[enemyIndex][4], ",");
			byte[] phaseLimits = !enemyRows[enemyIndex][6].equals("0")
					? ArrayUtil.splitBytes(enemyRows[enemyIndex][6], ",") : null;
			short[] flagLimits = !enemyRows[enemyIndex][7].equals("0")
					? ArrayUtil.splitShorts(enemyRows[enemyIndex][7], ",") : null;

			for (int i = 0; i < allowedTeams.length; ++i) {
				if (ScriptRunner.phaseMatches(phaseLimits) && ScriptRunner.preEventsDone(flagLimits)) {
					// Each team registers count Bullet objects at random points in the rectangle,
					// with a random fourth argument from 0 to 3.
					for (int attempt = 0; allowedTeams[i][1] > 0 && attempt < allowedTeams[i][1]; ++attempt) {
						short spawnX = (short) DrawUtil.randomRange(enemyBounds[0],
								enemyBounds[0] + enemyBounds[2]);
						short spawnY = (short) DrawUtil.randomRange(enemyBounds[1],
								enemyBounds[1] + enemyBounds[3]);
						Bullet.register(new Bullet(allowedTeams[i][0], spawnX, spawnY, DrawUtil.randomRange(0, 3), 0));
					}
				}
			}
		}

		Stats.activateForGroup(pendingSceneData[0]);
		TreasureBox.spawnBox(pendingSceneData[0]);
		ItemPanel.loadForScene(pendingSceneData[0]);
		Machine.loadForScene(pendingSceneData[0]);
		BattleRole.loadRoles(pendingSceneData[0]);
		short buildingIndex = GameData.indexOfShort(sceneIds, pendingSceneData[0]);
		// The building file is loaded only when the scene row names one, after the world receives
		// the current phase and finished events.
		if (!"".equals(sceneBuildings[buildingIndex])) {
			GameController.world.setCurrentState(SaveData.phase);
			GameController.world.setFlags(SaveData.finishedEvents);
			GameController.world.load(
					"/building/" + sceneBuildings[buildingIndex] + ".dat", "/sprite/", "/sprite/pics");
		}

		progress.setTarget(80);
		this.tileMap = new TileMap2();
		this.tileMap.load("/map/" + sceneMaps[dataIndex]);
		this.tileMap.loadTiles("pics", 0);
		this.mapWidth = this.tileMap.getWidth();
		this.mapHeight = this.tileMap.getHeight();
		this.offsetX = 0;
		// A map smaller than the screen is centred through offsetX and offsetY.
		if (this.mapWidth < GameCanvas.instance.screenWidth) {
			this.offsetX = (short) ((GameCanvas.instance.screenWidth - this.mapWidth) / 2);
		}

		this.offsetY = 0;
		if (this.mapHeight < GameCanvas.instance.screenHeight) {
			this.offsetY = (short) ((GameCanvas.instance.screenHeight - this.mapHeight) / 2);
		}

		// Extra pending data sets a focus: kind 0 is a point at the given x and y, kind 1 a
		// character found by id.
		if (pendingSceneData.length > 2) {
			if (pendingSceneData[2] == 0) {
				setFocusPoint(pendingSceneData[3], pendingSceneData[4], SaveData.hero.speed, false);
			} else if (pendingSceneData[2] == 1) {
				Actor focusTarget = GameController.findCharacter(pendingSceneData[3]);
				if (focusTarget != null) {
					setFocusMonster(focusTarget, SaveData.hero.speed, false);
				} else {
					System.out.println("焦点对象不存在，人物编号：" + pendingSceneData[3]);
				}
			}
		}

		short targetX = 0;
		short targetY = 0;
		if (focusActive) {
			if (focusType == 0) {
				targetX = focusX;
				targetY = focusY;
			} else if (focusType == 1) {
				targetX = focusMonster.x;
				targetY = focusMonster.y;
			}
		} else {
			targetX = SaveData.hero.x;
			targetY = SaveData.hero.y;
		}

		// Unlike update, the camera is placed directly on the clamped target, so a new scene opens
		// without scrolling.
		this.cameraX = (short) (targetX - GameCanvas.instance.screenWidth / 2);
		this.cameraY = (short) (targetY - GameCanvas.instance.screenHeight / 2);
		this.viewWidth = GameCanvas.instance.screenWidth <= this.mapWidth
				? GameCanvas.instance.screenWidth : this.mapWidth;
		this.viewHeight = GameCanvas.instance.screenHeight <= this.mapHeight
				? GameCanvas.instance.screenHeight : this.mapHeight;
		if (this.cameraX < 0) {
			this.cameraX = 0;
		} else if (this.cameraX > this.mapWidth - GameCanvas.instance.screenWidth) {
			this.cameraX = (short) (this.mapWidth - GameCanvas.instance.screenWidth);
			if (this.cameraX < 0) {
				this.cameraX = 0;
			}
		}

		if (this.cameraY < 0) {
			this.cameraY = 0;
		} else if (this.cameraY > this.mapHeight - GameCanvas.instance.screenHeight) {
			this.cameraY = (short) (this.mapHeight - GameCanvas.instance.screenHeight);
			if (this.cameraY < 0) {
				this.cameraY = 0;
			}
		}

		this.tileMap.setView(this.cameraX, this.cameraY, this.viewWidth, this.viewHeight);
		this.wallRects = this.tileMap.getRects(4);
		this.exitRects = this.tileMap.getRects(5);
		GameController.world.setClip(this.cameraX, this.cameraY, this.viewWidth, this.viewHeight);
		progress.setTarget(85);
		short musicIndex = GameData.indexOfByte(GameData.musicIds, sceneTypes[dataIndex]);
		if (musicIndex >= 0) {
			GameCanvas.playMusic(GameData.musicFiles[musicIndex]);
		} else {
			GameCanvas.stopBgm();
		}

		// minimap scale: the larger map side rounded up to whole minimap units
		byte restX = (byte) (this.mapWidth % this.tileSize);
		byte restY = (byte) (this.mapHeight % this.tileSize);
		short scaledSize = (short) Math.max((short) (this.mapWidth - restX + (restX > 0 ? this.tileSize : (byte) 0)),
				(short) (this.mapHeight - restY + (restY > 0 ? this.tileSize : (byte) 0)));
		this.mapScale = (short) (scaledSize / this.tileSize);
		this.minimapWidth = (short) (this.tileSize - (scaledSize - this.mapWidth) / this.mapScale);
		this.minimapHeight = (short) (this.tileSize - (scaledSize - this.mapHeight) / this.mapScale);
		progress.setTarget(90);
		this.controller.mapView = new ScriptRunner();
		// The current level's events come from the downloaded code; other scenes read
		// /bin/s<id>e.txt.
		if (pendingSceneData[0] == GameData.currentLevel) {
			this.controller.mapView.loadEvents(DrawUtil.decodeLatin1ToUtf8(ScoreUploader.loadDownloadCode()));
		} else {
			this.controller.mapView.loadEvents(ArrayUtil.readText("/bin/s" + pendingSceneData[0] + "e.txt"));
		}

		progress.setTarget(95);
		this.sceneId = pendingSceneData[0];
		this.sceneIndex = GameData.indexOfShort(sceneIds, this.sceneId);
		if (sceneNumbers != null) {
			// Exit rectangles for the scene come from its position in sceneNumbers, which is
			// separate from sceneIndex.
			short groupIndex = GameData.indexOfShort(sceneNumbers, pendingSceneData[0]);
			this.sceneBlockRects = sceneExitAreas[groupIndex];
		}

		// Clears held keys so a key held during loading does not act in the new scene.
		GameCanvas.instance.keyStates = null;
		short[] mapRects = this.tileMap.getRects(1);
		short[] worldRects = GameController.world.findTileRects(this.getViewBounds(), 1);
		int mapRectCount = mapRects != null ? mapRects.length : 0;
		this.interactRects = new short[mapRectCount + (worldRects != null ? worldRects.length : 0)];
		if (mapRects != null) {
			System.arraycopy(mapRects, 0, this.interactRects, 0, mapRects.length);
		}

		if (worldRects != null) {
			System.arraycopy(worldRects, 0, this.interactRects, mapRectCount, worldRects.length);
		}

		// While GameData.isLoaded is set, progress is marked ready and then rises from 96 to 100
		// over five 2-second waits before the flag clears.
		if (GameData.isLoaded) {
			progress.markReady();

			for (int step = 1; step <= 5; ++step) {
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				progress.setTarget(step + 95);
			}

			GameData.isLoaded = false;
		} else {
			progress.setTarget(100);
		}

	}

	/**
	 * Repeats the target and clamp computation of update and reports whether the camera has
	 * arrived.
	 */
	public final boolean isAtCamera() {
		short targetX = 0;
		short targetY = 0;
		if (focusActive) {
			if (focusType == 0) {
				targetX = focusX;
				targetY = focusY;
			} else if (focusType == 1) {
				targetX = focusMonster.x;
				targetY = focusMonster.y;
			}
		} else {
			targetX = SaveData.hero.x;
			targetY = SaveData.hero.y;
		}

		short desiredCameraX = (short) (targetX - GameCanvas.instance.screenWidth / 2);
		short desiredCameraY = (short) (targetY - GameCanvas.instance.screenHeight / 2);
		if (desiredCameraX < 0) {
			desiredCameraX = 0;
		} else if (desiredCameraX > this.mapWidth - GameCanvas.instance.screenWidth) {
			desiredCameraX = (short) (this.mapWidth - GameCanvas.instance.screenWidth);
			if (desiredCameraX < 0) {
				desiredCameraX = 0;
			}
		}

		if (desiredCameraY < 0) {
			desiredCameraY = 0;
		} else if (desiredCameraY > this.mapHeight - GameCanvas.instance.screenHeight) {
			desiredCameraY = (short) (this.mapHeight - GameCanvas.instance.screenHeight);
			if (desiredCameraY < 0) {
				desiredCameraY = 0;
			}
		}

		return this.cameraX == desiredCameraX && this.cameraY == desiredCameraY;
	}

	/**
	 * Starts the talk script of the selected role from /bin/s<sceneId>c.txt: the first group whose
	 * phases contain the current phase wins, otherwise the fallback group.
	 */
	public final void loadScript() {
		String script = ArrayUtil.readText("/bin/s" + this.sceneId + "c.txt");
		if (script != null) {
			String roleScript = ArrayUtil.extractSection(script,
					"role" + this.selectedRole.timer + ":",
					"role" + this.selectedRole.timer + "End");
			byte roleCount = ArrayUtil.getByte(roleScript, "amount");
			String[][] defaultScript = null;

			// a group without phases (or only phase 0) is the fallback script
			for (int i = 0; i < roleCount; ++i) {
				String groupText = ArrayUtil.extractSection(roleScript,
						"group" + (i + 1) + ":",
						"group" + (i + 1) + "End");
				byte[] phases = ArrayUtil.parsePhases(groupText, "phase");
				if (phases == null || phases != null && phases.length == 1 && phases[0] == 0) {
					defaultScript = ArrayUtil.readScripts(groupText, "script:", "scriptEnd", null);
					break;
				}
			}

			boolean foundGroup = false;
			String[][] groupScript = null;

			for (int i = 0; i < roleCount; ++i) {
				String groupText = ArrayUtil.extractSection(roleScript,
						"group" + (i + 1) + ":",
						"group" + (i + 1) + "End");
				byte[] phases = ArrayUtil.parsePhases(groupText, "phase");
				if (ArrayUtil.contains(phases, SaveData.phase)) {
					groupScript = ArrayUtil.readScripts(groupText, "script:", "scriptEnd", null);
					foundGroup = true;
					break;
				}
			}

			if (!foundGroup && defaultScript != null) {
				groupScript = defaultScript;
				foundGroup = true;
			}

			if (foundGroup && groupScript != null) {
				ScriptEvent event = new ScriptEvent();
				event.script = groupScript;
				GameCanvas.instance.worldScreen.mapView.startEvent(event);
			}
		}
	}

	public final String getSceneName() {
		return sceneNames[this.sceneIndex];
	}

	public final byte getSceneTerrain() {
		return sceneTerrains[this.sceneIndex];
	}

	/**
	 * Returns a new array with interactRects followed by the kind-1 boxes of sprites with
	 * direction value 12 or 5 and of ally actors.
	 */
	public final short[] collectSpriteRects() {
		short[] collected = new short[this.interactRects.length];
		System.arraycopy(this.interactRects, 0, collected, 0, this.interactRects.length);

		for (int i = 0; i < GameController.world.objects.length; ++i) {
			Sprite sprite = GameController.world.objects[i];
			short[] hitRects = null;
			Actor actor;
			if (sprite.direction == 12) {
				hitRects = sprite.getBoxes(1);
			} else if (sprite.direction == 5) {
				hitRects = sprite.getBoxes(1);
			} else if (sprite.direction == 1 && (actor = (Actor) sprite).side == Actor.ALLY_SIDE) {
				hitRects = actor.getBoxes(1);
			}

			for (int j = 0; hitRects != null && j < hitRects.length; ++j) {
				collected = ArrayUtil.append(collected, hitRects[j]);
			}
		}

		return collected;
	}

	/**
	 * The whole map as x, y, width and height.
	 */
	public final short[] getViewBounds() {
		return new short[] { 0, 0, this.tileMap.getWidth(), this.tileMap.getHeight() };
	}

	/**
	 * Moves to the next row of the scene table at entry 1, wrapping from the last row to the
	 * first.
	 */
	public final void nextScene() {
		short nextIndex = (short) (this.sceneIndex + 1);
		if (nextIndex > sceneIds.length - 1) {
			nextIndex = 0;
		}

		this.changeScene(new short[] { sceneIds[nextIndex], 1 });
	}

	public final short getSceneId() {
		return this.sceneId;
	}

	/**
	 * Key 0 under allowDebug: shows or hides the debug overlay that paint draws under Config.debug.
	 */
	public final void toggleInfo() {
		Config.debug = !Config.debug;
	}

	/**
	 * Points the camera at a fixed map position with the given scroll speed; a true snap makes
	 * update advance the script on arrival.
	 */
	public static void setFocusPoint(int x, int y, int speed, boolean snap) {
		focusType = 0;
		focusX = (short) x;
		focusY = (short) y;
		focusActive = true;
		snapToFocus = snap;
		moveSpeed = (short) speed;
	}

	/**
	 * Makes the camera follow the actor's current position each frame.
	 */
	public static void setFocusMonster(Actor monster, int speed, boolean snap) {
		focusType = 1;
		focusMonster = monster;
		focusActive = true;
		snapToFocus = snap;
		moveSpeed = (short) speed;
	}

	/**
	 * Returns the camera to the hero and restores the hero's speed; it does nothing while there is
	 * no hero.
	 */
	public static void clearFocus(boolean snap) {
		if (SaveData.hero != null) {
			focusActive = false;
			focusX = 0;
			focusY = 0;
			focusMonster = null;
			focusType = -1;
			snapToFocus = snap;
			SaveData.hero.setState((byte) 0);
			moveSpeed = (short) SaveData.hero.speed;
		}

	}

	/**
	 * Returns the camera position, not the hero's.
	 */
	public static short[] getCameraPosition() {
		return new short[] { GameCanvas.instance.worldScreen.actionMenu.cameraX,
				GameCanvas.instance.worldScreen.actionMenu.cameraY };
	}

	/**
	 * Converts a map x to screen x, e.g. offset 20, camera 100 and map x 150 give 70.
	 */
	public static short toScreenX(int worldX) {
		return (short) (GameCanvas.instance.worldScreen.actionMenu.offsetX + worldX
				- GameCanvas.instance.worldScreen.actionMenu.cameraX);
	}

	public static short toScreenY(int worldY) {
		return (short) (GameCanvas.instance.worldScreen.actionMenu.offsetY + worldY
				- GameCanvas.instance.worldScreen.actionMenu.cameraY);
	}

	/**
	 * Names set in SaveData.cnIds take priority over the role table.
	 */
	public static String getRoleName(short roleId) {
		String roleName = null;
		if (ArrayUtil.contains(SaveData.cnIds, roleId)) {
			for (int i = 0; i < SaveData.cnIds.length; ++i) {
				if (SaveData.cnIds[i] == roleId) {
					return SaveData.cnNames[i];
				}
			}
		} else {
			short index = GameData.indexOfShort(roleIds, roleId);
			roleName = roleNames[index];
		}

		return roleName;
	}

	/**
	 * Adds a popup at map coordinates that plays count times; a loopFlag of 1 flips it.
	 */
	public static void addPopupEffect(String animationPath, int worldX, int worldY, byte loopFlag, byte count) {
		SpriteAnimation animation = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, animationPath, -1,
				true);
		animation.setPosition(worldX, worldY);
		if (loopFlag == 1) {
			animation.flipped = true;
		}

		popupLives = ArrayUtil.append(popupLives, count);
		popupEffects = DrawUtil.appendAnimation(popupEffects, animation);
	}

	/**
	 * Places an emotion animation at the actor's feet; GameData.cursorData gives the index into
	 * the emotion file names.
	 */
	public static void addEmotion(Actor actor, int emotionId) {
		short emotionIndex = GameData.indexOfByte(GameData.cursorData, emotionId);
		SpriteAnimation emotionAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null,
				"/emotion/" + GameData.hintTexts[emotionIndex], 1, true);
		emotionAnim.setPosition(actor.x, actor.getFootY());
		emotionEffects = DrawUtil.appendAnimation(emotionEffects, emotionAnim);
	}

	/**
	 * Clears active effects, resets the hero and the death screen, and returns the world screen to
	 * sub-state 0.
	 */
	public static void resetBattle() {
		BattleEffect.clearActive();
		SaveData.hero.reset();
		GameCanvas.instance.worldScreen.actionMenu.resetDeath();
		GameCanvas.instance.worldScreen.subState = 0;
	}

	public static void startBloodEffects() {
		// Adds one to three blood splats with a random frame and a random screen position.
		byte emitCount = (byte) DrawUtil.randomRange(1, 3);

		for (int i = 0; i < emitCount; ++i) {
			SpriteAnimation blood = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null,
					"/battle/scrBlood.av", 1, true);
			blood.setFrame(DrawUtil.randomRange(0, blood.getFrameCount() - 1));
			blood.setStep(0);
			blood.setPosition(DrawUtil.randomRange(0, GameCanvas.instance.screenWidth),
					DrawUtil.randomRange(0, GameCanvas.instance.screenHeight));
			bloodEffects = DrawUtil.appendAnimation(bloodEffects, blood);
		}

	}

	/**
	 * Splats advance every fifth frame and are removed at their last step; the index stays put
	 * after a removal.
	 */
	private static void drawBloods(Graphics g) {
		int idx = 0;

		while (bloodEffects != null && idx < bloodEffects.length) {
			bloodEffects[idx].paint(g);
			if (bloodEffects[idx].getStep() >= bloodEffects[idx].getFrameLength() - 1) {
				bloodEffects = DrawUtil.removeAnimationAt(bloodEffects, idx);
				continue;
			}

			if (GameCanvas.instance.frameCounter % 5 == 0) {
				bloodEffects[idx].advance(false);
			}

			++idx;
		}

	}

	/**
	 * Starts a one-shot shake on the live scene, replacing any running pattern.
	 */
	public static void setShakePattern(byte mode, byte[] pattern) {
		BattleScene scene = GameCanvas.instance.worldScreen.actionMenu;
		scene.shakeMode = mode;
		scene.shakePattern = pattern;
		scene.shakeIndex = 0;
		// An empty pattern (the firearms' recoil) shakes nothing.
		scene.shakeActive = pattern.length > 0;
	}

	/**
	 * Turns on the 0 and 4 pixel vertical toggle that update keeps running until stopShake.
	 */
	public static void startShake() {
		BattleScene scene = GameCanvas.instance.worldScreen.actionMenu;
		scene.continuousShake = true;
	}

	/**
	 * Stops the toggle and zeroes both offsets, cutting any pattern shake short as well.
	 */
	public static void stopShake() {
		BattleScene scene = GameCanvas.instance.worldScreen.actionMenu;
		scene.continuousShake = false;
		scene.shakeX = 0;
		scene.shakeY = 0;
	}

	/**
	 * Writes the scene id and entry number; focus entries at index 2 and later are not saved.
	 */
	public static void saveState(DataOutputStream out) throws IOException {
		for (int idx = 0; idx < 2; ++idx) {
			SaveData.writeShortField(out, pendingSceneData[idx], "changeSceneData");
		}

	}

	/**
	 * Restores a two-entry array, so a loaded game opens without a focus.
	 */
	public static void loadState(DataInputStream in) throws IOException {
		pendingSceneData = new short[2];

		for (int idx = 0; idx < 2; ++idx) {
			pendingSceneData[idx] = SaveData.readShortField(in, "changeSceneData");
		}

	}

	/**
	 * Clears the focus, frees the scene, forgets the pending target and resets the play record.
	 */
	public static void resetScene() {
		clearFocus(false);
		releaseResources();
		pendingSceneData = null;
		PlayRecord.reset();
	}

	/**
	 * Loads the HUD images the constructor measures and caches the blood animation ahead of use.
	 */
	public static void loadImages() {
		imgWallLeft = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_wp_left.png", 1, true);
		imgWallRight = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_wp_right.png", 1, true);
		imgWallRightMid = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_wp_right_m.png", 1, true);
		imgWeaponIconSmall = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_wea_icon_s.png", 1, true);
		imgWeaponIconHighlight = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_wea_icon_h.png", 1, true);
		imgInfinity = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_infnum.png", 1, true);
		imgReloading = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_reloading.png", 1, true);
		imgMenuIcon = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_menuicon.png", 1, true);
		imgBarBg = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_barbg.png", 1, true);
		imgHpBar = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_barhp.png", 1, true);
		imgHpBarBg = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_barhpbg.png", 1, true);
		imgPhyBar = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_barphy.png", 1, true);
		imgButton1 = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_but1.png", 1, true);
		imgButton3 = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_but3.png", 1, true);
		imgButton7 = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_but7.png", 1, true);
		imgButton9 = DrawUtil.loadImageIfMissing((Image) null, "/sys/ui_but9.png", 1, true);
		DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/scrBlood.av", 1, true);
	}

	/**
	 * Empties every battle subsystem, replaces the world with a new TileMap and clears the death
	 * screen and focus before a new scene loads.
	 */
	private static void releaseResources() {
		BattleEffect.clearActive();
		BattleEffect.clearFading();
		FloatingReward.reset();
		Particle.clear();
		TreasureBox.clearBoxes();
		Bullet.enemies = new Vector<>();
		ItemPanel.clear();
		GameController.effects = null;
		BattleRole.initRegistry();
		Stats.clearActive();
		Battle.clearAll();
		StatusBar.stop();
		Panel.clearChallenge();
		bloodEffects = null;
		ImageLoader.release((byte) 0);
		GameController.world = new TileMap();
		GameController.clearScene();
		GameCanvas.instance.worldScreen.actionMenu.resetDeath();
		clearFocus(false);
		TreasureBox.releaseBox(SaveData.hero);
	}
}
