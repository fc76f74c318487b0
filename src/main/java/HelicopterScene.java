/*
 * Runs a singleton aiming minigame. The player steers a scope over a wandering helicopter, and
 * holding it on the target box for 40 painted frames locks the aim. paint() does both the
 * per-frame update and the drawing, and onKey() reads and changes the same state byte. Firing uses
 * one of 5 bullets and plays a missile at the scope. A locked hit costs the helicopter one of its
 * 3 HP. The scene ends either with the helicopter falling out of view, which returns to the world
 * screen, or, when ammo runs out, with a fail menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelicopterScene {
	private byte state; // 0: 瞄准, 1: 导弹发射中, 2: 直升机坠落, 3: 弹药耗尽
	private TileMap2 map;
	private SpriteAnimation copter;
	private SpriteAnimation mirror;
	private SpriteAnimation missile;
	private Image bulletImage;
	/**
	 * Set once aimTicks reaches 40 while the scope anchor stays on the target box. While it is
	 * set, paint pins the scope to that box, and it is read when the missile finishes.
	 */
	private boolean aimed;
	private byte aimTicks;
	private boolean blink;
	private byte blinkTimer;
	private byte hp;
	private byte bullets;
	/**
	 * Direction code picked at random: 2 left, 3 right, 1 up, 0 down. moveTimer counts the moves
	 * left before a new pick.
	 */
	private byte moveDir;
	private byte moveTimer;
	private Menu2 menu;
	/**
	 * Singleton handle; null means no scene is active, and getInstance() rebuilds it with full HP
	 * and ammo.
	 */
	private static HelicopterScene instance;

	private HelicopterScene() {
		this.map = new TileMap2();
		this.map.load("/sys/aim_map.map");
		this.map.loadTiles("pics", -1);
		// The view covers the whole map, and both helicopter and scope start at the screen centre.
		this.map.setView(0, 0, this.map.getWidth(), this.map.getHeight());
		this.copter = DrawUtil.loadAnimationIfMissing(null, "/sys/aim_copter.av", -1, false);
		this.copter.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
		this.mirror = DrawUtil.loadAnimationIfMissing(null, "/sys/aim_mirror.av", -1, false);
		this.mirror.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
		this.missile = DrawUtil.loadAnimationIfMissing(null, "/sys/aim_missle.av", -1, false);
		this.bulletImage = DrawUtil.loadImageIfMissing(null, "/sys/bul_baz.png", -1, false);
		this.hp = 3;
		this.bullets = 5;
	}

	public final void paint(Graphics g) {
		if (this.state == 0) {
			// Only one held key moves the scope per frame, tested in this priority order, 2 px at
			// a time.
			if (GameCanvas.isKeyHeld(2)) {
				this.mirror.x -= 2;
			} else if (GameCanvas.isKeyHeld(5)) {
				this.mirror.x += 2;
			} else if (GameCanvas.isKeyHeld(1)) {
				this.mirror.y -= 2;
			} else if (GameCanvas.isKeyHeld(6)) {
				this.mirror.y += 2;
			}

			// Only the scope anchor is clamped, so part of the scope image can still leave the
			// screen.
			if (this.mirror.x < 0) {
				this.mirror.x = 0;
			} else if (this.mirror.x > GameCanvas.instance.screenWidth) {
				this.mirror.x = GameCanvas.instance.screenWidth;
			}

			if (this.mirror.y < 0) {
				this.mirror.y = 0;
			} else if (this.mirror.y > GameCanvas.instance.screenHeight) {
				this.mirror.y = GameCanvas.instance.screenHeight;
			}
		}

		this.map.drawBack(g, 0, 0);
		this.map.drawFront(g, 0, 0);
		this.copter.paint(g);
		if (GameCanvas.instance.frameCounter % 2 == 0) {
			// Every second frame the helicopter animation advances. On odd frames, reaching the
			// last step moves it to the next frame, and the hit handling below also steps the
			// frame by one.
			if (this.copter.getFrame() % 2 == 0) {
				this.copter.advance(true);
			} else {
				this.copter.advance(false);
				if (this.copter.getStep() >= this.copter.getFrameLength() - 1) {
					this.copter.setFrame(this.copter.getFrame() + 1);
				}
			}
		}

		// Wandering only happens while aiming, and only on every third frame.
		if (this.state == 0 && GameCanvas.instance.frameCounter % 3 == 0) {
			if (this.moveTimer <= 0) {
				this.moveDir = (byte)DrawUtil.randomRange(0, 3);
				this.moveTimer = (byte)DrawUtil.randomRange(5, 8);
			}

			if (this.moveDir == 2) {
				this.copter.x -= 2;
			} else if (this.moveDir == 3) {
				this.copter.x += 2;
			} else if (this.moveDir == 1) {
				this.copter.y -= 2;
			} else if (this.moveDir == 0) {
				this.copter.y += 2;
			}

			short[] bounds = this.copter.getFrameBounds();
			// Frame bounds are made absolute by adding the position, and the screen test uses
			// these absolute bounds.
			bounds[0] = (short)(bounds[0] + this.copter.x);
			bounds[1] = (short)(bounds[1] + this.copter.y);
			if (bounds[0] >= 0 && bounds[0] + bounds[2] <= GameCanvas.instance.screenWidth && bounds[1] >= 0 && bounds[1] + bounds[3] <= GameCanvas.instance.screenHeight) {
				--this.moveTimer;
			} else {
				// 超出屏幕时拉回并重新选择方向
				if (bounds[0] < 0) {
					// Pushes the helicopter back by the overshoot; for example, bounds[0] = -4
					// moves x right by 4.
					this.copter.x -= bounds[0];
				} else if (bounds[0] + bounds[2] > GameCanvas.instance.screenWidth) {
					this.copter.x -= bounds[0] + bounds[2] - GameCanvas.instance.screenWidth;
				}

				if (bounds[1] < 0) {
					this.copter.y -= bounds[1];
				} else if (bounds[1] + bounds[3] > GameCanvas.instance.screenHeight) {
					this.copter.y -= bounds[1] + bounds[3] - GameCanvas.instance.screenHeight;
				}

				// Zeroing the timer forces a fresh direction on the next movement tick.
				this.moveTimer = 0;
			}
		}

		if (this.state == 0 && this.aimed) {
			short[] target = this.copter.getBoxesFor(this.copter.getFrame(), 0, 2);
			// Pins the scope to the centre of the first target box; a box of 10,20,30,16 gives a
			// scope at 25,28.
			this.mirror.x = (short)(target[0] + target[2] / 2);
			this.mirror.y = (short)(target[1] + target[3] / 2);
		}

		if (this.state == 1) {
			this.missile.paintAt(g, this.mirror.x, this.mirror.y);
			if (GameCanvas.instance.frameCounter % 2 == 0) {
				this.missile.advance(false);
				if (this.missile.getStep() >= this.missile.getFrameLength() - 1) {
					// aimed cannot change during state 1, so a hit depends on whether the aim was
					// locked when the missile was fired.
					if (this.aimed) {
						this.copter.setFrame(this.copter.getFrame() + 1);
						--this.hp;
					}

					this.missile.setStep(0);
					// Every shot clears the lock, so the next one needs a full 40-frame lock
					// again.
					this.resetAim();
					// HP is checked first, so a kill with the last bullet leads to the fall and
					// not to the out-of-ammo state.
					if (this.hp <= 0) {
						this.state = 2;
					} else if (this.bullets <= 0) {
						this.state = 3;
					} else {
						this.state = 0;
					}
				}
			}
		}

		// 瞄准镜以外的区域涂黑
		short[] view = this.mirror.getFrameBounds();
		g.setColor(0);
		// Four black strips (left, right, top, bottom) mask everything outside the scope's frame
		// bounds; the top and bottom strips span the full width.
		g.fillRect(0, 0, this.mirror.x + view[0], GameCanvas.instance.screenHeight);
		g.fillRect(this.mirror.x + view[0] + view[2], 0, GameCanvas.instance.screenWidth - (this.mirror.x + view[0] + view[2]), GameCanvas.instance.screenHeight);
		g.fillRect(0, 0, GameCanvas.instance.screenWidth, this.mirror.y + view[1]);
		g.fillRect(0, this.mirror.y + view[1] + view[3], GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight - (this.mirror.y + view[1] + view[3]));
		this.mirror.paint(g);
		if (this.state == 0) {
			short[] target = this.copter.getBoxesFor(this.copter.getFrame(), 0, 2);
			if (DrawUtil.intersectsAny(this.mirror.x, this.mirror.y, target)) {
				// The counter climbs by one each frame the anchor is on the box, so the lock sets
				// on the 41st consecutive frame; leaving the box resets it.
				if (this.aimTicks >= 40) {
					this.aimed = true;
				} else {
					++this.aimTicks;
				}

				if (this.aimed) {
					g.setColor(458500);
					DrawUtil.drawRectOutline(g, this.mirror.x - 10, this.mirror.y - 10, 20, 20);
				} else {
					// Before the lock, a 20x20 box around the anchor blinks, toggling every 5
					// frames.
					++this.blinkTimer;
					if (this.blinkTimer >= 5) {
						this.blink = !this.blink;
						this.blinkTimer = 0;
					}

					if (this.blink) {
						g.setColor(14136064);
						DrawUtil.drawRectOutline(g, this.mirror.x - 10, this.mirror.y - 10, 20, 20);
					}
				}
			} else {
				this.resetAim();
			}
		}

		for(int i = 0; i < this.bullets; ++i) {
			// Anchor 40 is BOTTOM|RIGHT, so bullets stack leftwards from the bottom-right corner;
			// with a 6 px image the x values are W-5, W-13, W-21.
			g.drawImage(this.bulletImage, GameCanvas.instance.screenWidth - 5 - (this.bulletImage.getWidth() + 2) * i, GameCanvas.instance.screenHeight - 5, 40);
		}

		// The bar starts 10 px past the label width and leaves a 5 px right margin.
		int barX = ArrayUtil.font.stringWidth("\u76f4\u5347\u673a") + 5 + 5;
		int barWidth = GameCanvas.instance.screenWidth - barX - 5;
		int barY = 5 + (ArrayUtil.labelHeight - 5) / 2;
		g.setColor(16777215);
		g.drawString("\u76f4\u5347\u673a", 5, 5, 20);
		g.setColor(16711680);
		DrawUtil.drawRectOutline(g, barX, barY, barWidth, 5);
		// Multiplying before dividing keeps precision; for example, barWidth 90 and hp 2 give a 60
		// px fill.
		g.fillRect(barX, barY, barWidth * this.hp / 3, 5);
		if (this.state == 2) {
			// While falling, the helicopter drifts 1 px left and 3 px down per frame until it is
			// clear of the scope's left or bottom edge. It then releases the singleton and hands
			// control back to the world screen.
			--this.copter.x;
			this.copter.y += 3;
			short[] copterBounds = this.copter.getFrameBounds();
			short[] mirrorBounds = this.mirror.getFrameBounds();
			if (this.copter.x + copterBounds[0] + copterBounds[2] < this.mirror.x + mirrorBounds[0] || this.copter.y + copterBounds[1] > this.mirror.y + mirrorBounds[1] + mirrorBounds[3]) {
				instance = null;
				GameCanvas.instance.worldScreen.subState = 0;
				GameCanvas.instance.worldScreen.mapView.advanceStep(0);
			}
		}

		if (this.state == 3) {
			if (this.menu == null) {
				short[] copterBounds = this.copter.getFrameBounds();
				short[] mirrorBounds = this.mirror.getFrameBounds();
				// Once the helicopter's right edge has flown past the scope's left edge, the menu
				// and popup are created a single time; after that, the menu is painted every
				// frame.
				if (this.copter.x + copterBounds[0] + copterBounds[2] < this.mirror.x + mirrorBounds[0]) {
					this.menu = new Menu2(new String[]{"\u8bfb\u53d6\u5b58\u6863", "\u56de\u4e3b\u83dc\u5355"});
					PopupDialog.showInfo("\u4efb\u52a1\u5931\u8d25\uff01");
					return;
				}

				this.copter.x -= 3;
			} else {
				this.menu.paint(g);
			}
		}

	}

	private void resetAim() {
		this.aimTicks = 0;
		this.aimed = false;
	}

	/**
	 * In state 0, key 8 fires while bullets remain. In the fail menu, the soft-left key or 8
	 * confirms the current entry, and keys 1 and 6 move the selection.
	 */
	public final void onKey(int key) {
		if (this.state == 0) {
			if (key == 8 && this.bullets > 0) {
				--this.bullets;
				this.state = 1;
			}
		} else if (this.state == 3 && this.menu != null) {
			if (key != KeyMap.softLeftCode && key != 8) {
				if (key == 1 || key == 6) {
					this.menu.navigate(key, false);
				}
			} else if (this.menu.getSelected().equals("\u8bfb\u53d6\u5b58\u6863")) {
				GameCanvas.instance.worldScreen.pushScreen(new SaveLoadMenu((byte)1));
			} else if (this.menu.getSelected().equals("\u56de\u4e3b\u83dc\u5355")) {
				GameCanvas.instance.showMainMenu();
			}
		}

	}

	public static void reset() {
		instance = null;
	}

	public static HelicopterScene getInstance() {
		if (instance == null) {
			instance = new HelicopterScene();
		}

		return instance;
	}

	public static boolean isActive() {
		return instance != null;
	}
}
