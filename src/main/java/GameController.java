/*
 * Top-level controller for the in-game screen: state 1 paints the loading screen, state 2 plays
 * the scene under a closing transition, and state 3 runs play, where subState picks which layer
 * updates, paints and receives keys. enterLoading, stop and the draw loop move through these
 * states in that order. pushScreen and reset swap a menu panel in and out by saving and restoring
 * subState. Static fields hold world, fight, event, timer and flash flags that other code reads
 * and that clearScene and resetWorld wipe.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Controls the overall game flow, rendering the main game screen.
 */
public final class GameController implements GameView, Resettable {

	/**
	 * The sub state saved by pushScreen and put back by reset.
	 */
	public byte previousState;
	/**
	 * While set, every state-3 frame ends by blacking the screen and calling showMainMenu; nothing
	 * here clears it.
	 */
	public boolean needsClear;
	public BattleScene actionMenu;
	public static TileMap world;
	public static TreasureBox[] weapons;
	public static Panel[] panels;
	public static Machine[] effects;
	public static boolean inFight;
	public static boolean inEvent;
	/**
	 * Countdown fields, set by startTimer and cleared by drawTimer on expiry and by clearScene.
	 */
	static boolean timerActive;
	public static boolean paused;
	public static byte battleType;
	public static Bullet battleTarget;
	public static byte endHpPercent;
	static long timerStart;
	static short timerSeconds;
	/**
	 * These pending values are cleared only by clearScene, and only when an event is running and
	 * pendingCount is positive.
	 */
	public static byte pendingCount;
	public static long pendingTime;
	public static short pendingValue;
	/**
	 * 屏幕闪烁标有
	 */
	private static boolean pendingFlash;
	/**
	 * The load screen.
	 */
	private LoadProgress loadingScreen;
	/**
	 * The current game state.
	 */
	public byte state;
	/**
	 * The sub state.
	 */
	public byte subState;
	private ScreenTransition transition;
	/**
	 * The screen shown while the sub state is 1.
	 */
	private UiPanel currentScreen;
	public ScriptRunner mapView;

	public GameController() {
		this.actionMenu = new BattleScene(this);
		this.transition = new ScreenTransition();
	}

	public final void draw(Graphics g) {
		if (this.state == 1) {
			// 界面页面loadingScreen等待加载
			this.loadingScreen.paint(g);
		} else if (this.state == 2) {
			// The scene keeps updating under the transition; once the transition reports finished,
			// play starts in subState 0.
			this.actionMenu.update();
			this.actionMenu.paint(g);
			this.transition.draw(g);
			if (this.transition.isFinished()) {
				this.state = 3;
				this.subState = 0;
			}
		} else if (this.state == 3) {
			if (this.subState == 0) {
				// Plain play runs the world update, event matching and the hero's action-key
				// handling before painting.
				this.actionMenu.update();
				this.mapView.matchEvents();// 事件
				SaveData.hero.handleActionKey();
				this.actionMenu.paint(g);
			} else if (this.subState == 1) {
				// With a menu panel open the world is not updated, so it stays frozen behind the
				// panel while events still match.
				this.currentScreen.paintContent(g);// 选择菜单显示
				this.mapView.matchEvents();
			} else if (this.subState == 4) {
				this.actionMenu.update();
				this.mapView.matchEvents();
				this.actionMenu.drawDeath(g);
			} else if (this.subState == 2) {
				// The world advances only while ActionHelper reports itself visible, but it is
				// painted every frame.
				if (ActionHelper.isVisible()) {
					this.actionMenu.update();
					this.mapView.matchEvents();
				}
				this.actionMenu.paint(g);
				ActionHelper.draw(g);
			} else if (this.subState == 3) {
				this.actionMenu.update();
				this.mapView.matchEvents();
				this.actionMenu.paint(g);
				CircleMenu.paintAll(g);
			} else if (this.subState == 6) {
				ChapterIntro.paint(g);
			} else if (this.subState == 7) {
				this.actionMenu.update();
				this.mapView.matchEvents();
				this.actionMenu.paint(g);
				StatusBar.drawMenu(g);
			} else if (this.subState == 8) {
				DriveScene.updateAndRender(g);
			} else if (this.subState == 9) {
				HelicopterScene.getInstance().paint(g);
			}
			// The dialog is drawn after the layer of any sub state, so it stays on top.
			if (DialogPanel.isShowing()) {
				DialogPanel.paint(g);
			}
			// Runs after the dialog and covers the whole frame in black.
			if (this.needsClear) {
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
				GameCanvas.instance.showMainMenu();
			}
		}
		// 屏幕闪烁渲染逻辑
		// The white flash lasts one frame; it is cleared right after it is drawn.
		if (pendingFlash) {
			g.setColor(16777215);
			g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			pendingFlash = false;
		}
	}

	public final void onKeyPressed(int keyCode) {
		if (this.state == 3) {
			// Keys go first to an open dialog, then to BattleScene.updateEffect. They reach
			// dispatchKey only if neither consumes them and isPlayerInControl allows it; outside
			// state 3 keys are dropped.
			if (DialogPanel.isShowing()) {
				DialogPanel.dispatchKey(keyCode);
				return;
			}
			if (BattleScene.updateEffect(keyCode)) {
				return;
			}
			if (isPlayerInControl()) {
				this.dispatchKey(keyCode);
			}
		}
	}

	public final void dispatchKey(int keyCode) {
		// In plain play each key code maps to one action, gated by its SaveData unlock flag; every
		// branch returns, so one key triggers at most one action.
		if (this.subState == 0) {
			if (keyCode == KeyMap.softLeftCode) {
				if (SaveData.openSysUI) {
					this.changeScene((byte) 5);
				}
				return;
			}
			// While a box is held, key 8 acts on it and the direction keys 6, 1, 2 and 5 are
			// ignored.
			if (keyCode == 8) {
				if (TreasureBox.isHoldingBox()) {
					TreasureBox.grabBox(SaveData.hero);
				}
				return;
			}
			if (keyCode == 6 || keyCode == 1 || keyCode == 2
					|| keyCode == 5) {
				if (!TreasureBox.isHoldingBox()) {
					SaveData.hero.onDirectionPressed(keyCode);
				}
				return;
			}
			if (keyCode == KeyMap.softRightCode) {
				if (SaveData.openWeaponUI) {
					this.actionMenu.startWeaponSwap();
				}
				return;
			}
			if (keyCode == 49) {
				if (SaveData.openMapUI) {
					SaveData.allowShowRadar = !SaveData.allowShowRadar;
				}
				return;
			}
			if (keyCode == 51) {
				// Key 51 tries actions in priority order and stops at the first that applies: an
				// item panel touching the hero, grabbing a box, a triggered map event (only with
				// no fight, event or timer running), then the selected role's script.
				if (SaveData.openFindUI) {
					if (ItemPanel.touches(new Sprite[] { SaveData.hero })) {
						SaveData.hero.setState((byte) 0);
						return;
					}
					if (TreasureBox.grabBox(SaveData.hero)) {
						return;
					}
					if (this.mapView.hasTriggered && !inFight && !inEvent && !timerActive) {
						this.mapView.startEvent(this.mapView.triggeredEvent);
						SaveData.hero.setState((byte) 0);
						return;
					}
					if (this.actionMenu.selectedRole != null) {
						this.actionMenu.loadScript();
					}
				}
				return;
			}
			if (keyCode == 55) {
				if (SaveData.openShortCutUI) {
					// A count of zero or less shows a message instead of using the item.
					if (ItemUsage.getItemCount(SaveData.hero.getShortcutItemNum()) <= 0) {
						this.actionMenu.addMessage("\u6CA1\u6709\u836F\u7269\u53EF\u4F7F\u7528", 1);
					} else {
						String result;
						result = ItemUsage.useItem(SaveData.hero.getShortcutItemNum(), false);
						this.actionMenu.addMessage(result, (byte) 1);
					}
				}
				return;
			}
			if (keyCode == 57) {
				if (SaveData.openWeaponUI) {
					SaveData.hero.reloadNextTarget();
				}
				return;
			}
			if (keyCode == 48) {
				if (Config.allowDebug) {
					this.actionMenu.toggleInfo();
				}
				return;
			}
			// Key 35 returns the same way whether or not debugging is allowed.
			if (keyCode == 35) {
				if (Config.allowDebug) {
					return;
				}
				return;
			}
			return;
		}
		// Other sub states send every key to the layer they draw; sub state 6 takes no keys.
		if (this.subState == 1) {
			this.currentScreen.handleKey(keyCode);
			return;
		}
		if (this.subState == 3) {
			CircleMenu.handleKey(keyCode);
			return;
		}
		if (this.subState == 4) {
			this.actionMenu.handleDeathMenuKey(keyCode);
			return;
		}
		if (this.subState == 2) {
			ActionHelper.keyPressed(keyCode);
			return;
		}
		if (this.subState == 7) {
			StatusBar.handleKey(keyCode);
			return;
		}
		if (this.subState == 8) {
			DriveScene.handleKey(keyCode);
			return;
		}
		if (this.subState == 9) {
			HelicopterScene.getInstance().onKey(keyCode);
		}
	}

	public final void reset() {
		// Undoes pushScreen by returning to the saved sub state: a panel opened from plain play
		// saves 0, so closing it resumes play.
		this.subState = this.previousState;
		this.currentScreen = null;
		UiPanel.clearIconCache();
		paused = false;
	}

	public final void enterLoading() {
		// The load screen runs its own thread while draw paints it in state 1.
		this.loadingScreen = new LoadProgress(this, (byte) 1);
		this.loadingScreen.startThread();
		this.state = 1;
	}

	public final void start() {
		this.actionMenu.loadScene(this.loadingScreen);
	}

	/** Draw without clearing — only update and paint the game view layer. */
	public final void paint(Graphics g) {
		// Nothing is drawn until GameData reports loaded.
		if (GameData.isLoaded) {
			this.actionMenu.update();
			this.actionMenu.paint(g);
		}
	}

	public final void stop() {
		// Closing the transition and entering state 2 lets draw run the transition until it
		// finishes, then hand over to state 3.
		this.transition.close();
		this.state = 2;
		this.loadingScreen = null;
	}

	public final void changeScene(byte scene) {
		// Scene codes 0 and 5 both open the status screen; codes with no branch, such as 8 to 10,
		// do nothing.
		if (scene == 0) {
			this.pushScreen(new StatusScreen());
			return;
		}
		if (scene == 1) {
			this.pushScreen(new WeaponScreen());
			return;
		}
		if (scene == 2) {
			this.pushScreen(new ItemScreen());
			return;
		}
		if (scene == 3) {
			this.pushScreen(new SkillScreen());
			return;
		}
		if (scene == 4) {
			this.pushScreen(new PurchaseScreen());
			return;
		}
		if (scene == 5) {
			this.pushScreen(new StatusScreen());
			return;
		}
		if (scene == 6) {
			// Remodelling needs equipment; without it a timed popup shows and the sub state is
			// unchanged.
			if (SaveData.teamEquips != null) {
				this.pushScreen(new RemodelScreen());
				return;
			}
			PopupDialog.showTimed("\u80CC\u5305\u4E2D\u6CA1\u6709\u53EF\u4EE5\u6539\u9020\u7684\u6B66\u5668\uFF01");
			return;
		}
		if (scene == 7) {
			// The challenge list (script command 打开界面 7).
			this.pushScreen(new Panel());
			return;
		}
		if (scene == 11) {
			this.pushScreen(new HomeScreen());
			return;
		}
	}

	public final void pushScreen(UiPanel screen) {
		this.currentScreen = screen;
		this.currentScreen.setCallback(this);
		// The sub state is saved before switching to 1, so reset can return to it.
		this.previousState = this.subState;
		this.subState = 1;
	}

	/**
	 * Returns false while a dialog or popup shows or while the map is active
	 * with nothing else running. By operator precedence the popup and dialog checks are ORed with
	 * the whole chain.
	 */
	public static boolean isPlayerInControl() {
		if (GameCanvas.instance.worldScreen.mapView.active
				&& !inFight
				&& !inEvent
				&& !timerActive
				&& !ActionHelper.isShowing()
				&& !paused
				&& !HelicopterScene.isActive() || PopupDialog.isShowing()
				|| DialogPanel.isShowing()) {
			return false;
		}
		return true;
	}

	public static boolean isIdle() {
		// Reads the canvas's current world screen rather than this instance, so it is true only
		// when the active controller is in plain play.
		if (GameCanvas.instance.worldScreen.state == 3
				&& GameCanvas.instance.worldScreen.subState == 0) {
			return true;
		}
		return false;
	}

	public static void startTimer(int seconds) {
		timerSeconds = (short) seconds;
		// The countdown uses wall-clock time and is checked only when drawTimer runs.
		timerStart = System.currentTimeMillis();
		timerActive = true;
	}

	public static void drawTimer(Graphics g) {
		if (timerActive) {
			// This is the number of whole seconds elapsed, and the text shows the seconds left:
			// startTimer(10) shows 7 after 3.4 s.
			long remaining = (System.currentTimeMillis() - timerStart) / 1000L;
			DrawUtil.drawStringAligned(g, timerSeconds - remaining + "秒后离开场景",
					GameCanvas.instance.screenWidth / 2,
					GameCanvas.instance.screenHeight / 2, 16777215, 12590879, 33);
			// Expiry needs strictly more than timerSeconds * 1000 ms; it then advances the map
			// script once and stops the timer.
			if (System.currentTimeMillis() - timerStart > timerSeconds * 1000) {
				GameCanvas.instance.worldScreen.mapView.advanceStep(0);
				timerStart = 0L;
				timerSeconds = 0;
				timerActive = false;
			}
		}
	}

	public static void resetFlags() {
		inFight = false;
		battleType = 0;
		battleTarget = null;
		endHpPercent = 0;
	}

	public static void clearScene() {
		resetFlags();
		if (inEvent) {
			// Pending fields are cleared only during an event with a positive count, but the timer
			// is stopped in every case.
			if (pendingCount > 0) {
				pendingCount = 0;
				pendingTime = 0L;
				pendingValue = 0;
			}
			SaveData.hero.resetTiming();
			inEvent = false;
		}
		timerActive = false;
		timerStart = 0L;
		timerSeconds = 0;
		paused = false;
		ActionHelper.clear();
	}

	public static Actor findCharacter(int id) {
		for (int i = 0; world != null && world.objects != null && i < world.objects.length; i++) {
			Sprite s;
			// Characters are found by their timer field matching id; the first match is returned,
			// and null comes back if the world or its object list is missing.
			if ((s = world.objects[i]) != null && s.direction == 1
					&& s.timer == id) {
				return (Actor) s;
			}
		}
		return null;
	}

	public static void removeMember(short characterId) {
		Actor s;
		if ((s = findCharacter(characterId)) != null) {
			// The id is recorded once, so removing the same character twice leaves no duplicate.
			if (!ArrayUtil.contains(SaveData.deleteRoleIds,
					characterId)) {
				SaveData.deleteRoleIds = ArrayUtil.append(SaveData.deleteRoleIds,
						characterId);
			}
			BattleRole.unregister((BattleRole) s);
			world.sortByY(world.objects);
			world.compactObjects();
		}
		// The map script advances even when no character matched.
		GameCanvas.instance.worldScreen.mapView.advanceStep(0);
	}

	public static void addMember(Actor person) {
		if (person != null) {
			// The party array grows by one copy for each add, appending at the end; duplicates are
			// not checked.
			if (SaveData.teamRoles == null) {
				SaveData.teamRoles = new Actor[1];
				SaveData.teamRoles[0] = person;
			} else {
				Actor[] newParty = new Actor[SaveData.teamRoles.length + 1];
				System.arraycopy(SaveData.teamRoles, 0, newParty, 0,
						SaveData.teamRoles.length);
				newParty[newParty.length - 1] = person;
				SaveData.teamRoles = newParty;
			}
			logPartySize();
		} else {
			System.out.println("添加到队伍中的人物不存在！");
		}
	}

	public static void logPartySize() {
		System.out.println("当前队伍人数："
				+ (SaveData.teamRoles != null ? SaveData.teamRoles.length
				: 0));
		for (int i = 0; SaveData.teamRoles != null && i < SaveData.teamRoles.length; i++) {
			// Each null slot prints its own warning.
			if (SaveData.teamRoles[i] == null) {
				System.out.println("数据异常，队伍中有空人物");
			}
		}
	}

	/**
	 * Resets the world state and drops the world screen.
	 */
	public static void resetWorld() {
		// Does nothing without a world screen; otherwise it clears the scene, save, cheat and
		// scene caches, then drops both the world and the screen, so a new controller must be
		// created before worldScreen is used again.
		if (GameCanvas.instance.worldScreen != null) {
			BattleScene.resetScene();
			UiPanel.clearIconCache();
			SaveData.reset();
			CheatForm.noLimit = false;
			CheatForm.closeAi = false;
			CheatForm.god = false;
			CheatForm.kill = false;
			DrawUtil.resetAll();
			DriveScene.unloadAssets();
			HelicopterScene.reset();
			world = null;
			GameCanvas.instance.worldScreen = null;
		}
	}

	public static void requestFlash() {
		// Takes effect at the end of the next draw call, whatever the state.
		pendingFlash = true;
	}

}
