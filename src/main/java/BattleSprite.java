import javax.microedition.lcdui.Graphics;

/**
 * Battle object that waits for an enemy actor inside its box, then moves onto it.
 */
public final class BattleSprite extends Battle {
	private boolean finished;
	private short targetX;
	private short targetY;
	public BattleSprite(int id, int type, byte camp, int level, int x, int y) {
		super(id, type, camp, level);
		this.animation = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/" + resourceId, 1, false);
		this.setPosition(x, y);
	}

	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
		this.animation.setPosition(x, y);
	}

	/**
	 * Phases never go back, and once finished is set the object stays still while its animation
	 * keeps advancing.
	 */
	public final void update() {
		if (this.isInState(battleState, (byte) 5) && !finished) {
			int oldFrame;
			// Frame 0 searches the frame's type-2 box; the first living non-neutral enemy actor
			// that overlaps it becomes the target.
			if ((oldFrame = this.animation.getFrame()) == 0) {
				// wait for a living enemy actor inside the search box
				short[] obstacles = findPath(2);
				BattleSprite self = this;
				int found = 0;
				Sprite[] array = GameController.world.objects;
				for (int i = 0; array != null && i < array.length; ++i) {
					Sprite s;
					final Actor actor;
					// The cast to Actor relies on direction 1 marking actor objects; array
					// elements are not null-checked.
					if ((s = array[i]).direction == 1 && (actor = (Actor) s).side != Actor.neutralSide
							&& actor.alive && actor.state != 10
							&& actor.side != self.team
							&& DrawUtil.intersects(actor.getHitBox(1), obstacles)) {
						self.targetX = actor.x;
						self.targetY = actor.y;
						found = 1;
						break;
					}
				}
				if (found != 0) {
					setState(1);
				}
			} else if (oldFrame == 1) {
				// Frames 1 and 3 hold until their last step has played before moving on.
				if (this.animation.getStep() >= this.animation.getFrameLength() - 1) {
					setState(2);
				}
			} else if (oldFrame == 2) {
				// move towards the target, at most 5 pixels per axis each frame
				byte stepX = (byte) Math.min(5, Math.abs(this.x - targetX));
				byte stepY = (byte) Math.min(5, Math.abs(y - targetY));
				// Collision is tested with the step size before the move is applied, so a hit
				// still lets this frame's move happen.
				final boolean collision = Actor.checkCollision(this, findPath(1),
						stepX, stepY);
				if (this.x < targetX) {
					this.x += stepX;
				} else if (this.x > targetX) {
					this.x -= stepX;
				}

				if (y < targetY) {
					y += stepY;
				} else if (y > targetY) {
					y -= stepY;
				}

				setPosition(this.x, y);
				// Stops on a collision or on reaching the target, whichever comes first.
				if (collision || this.x == targetX && y == targetY) {
					setState(3);
				}
			} else if (oldFrame == 3) {
				if (this.animation.getStep() >= this.animation.getFrameLength() - 1) {
					finished = true;
				}
			}
		}

		this.animation.advance(true);
	}

	/**
	 * Resets the step only when the frame really changes, so calling it again with the current
	 * frame restarts nothing.
	 */
	private void setState(int state) {
		if (state != animation.getFrame()) {
			animation.setFrame(state);
			this.animation.setStep(0);
		}
	}

	public final void paint(Graphics g) {
		this.animation.paint(g);
	}

	/**
	 * Outside state 5 it hits the first overlapping enemy; damage lands only while delay is at
	 * most 0, but the effect spawns either way.
	 */
	public final boolean attackTarget(short[] targets) {
		boolean hit = false;
		if (!isInState(battleState, (byte) 5)) {
			final Sprite[] array = GameController.world.objects;
			for (int i = 0; array != null && i < array.length; ++i) {
				Sprite s;
				Actor target;
				if ((s = array[i]).direction == 1
						&& (target = (Actor) s).side != team
						&& DrawUtil.intersects(target.getHitBox(1), targets)) {
					if (delay <= 0) {
						target.takeHit(damage, x,
								y, damageType, damageLevel,
								targets);
					}
					BattleEffect.spawn(
							this,
							targets, true);
					return true;
				}
			}
			return hit;
		}
		// In state 5 it never deals damage itself; it only spawns the effect once the sequence has
		// finished.
		if (finished) {
			BattleEffect.spawn(
					this,
					targets, true);
			hit = true;
		}
		return hit;
	}

	public final short[] findPath(int obstacle) {
		// The box depends on the current frame, so the search box and the collision box change by
		// phase.
		return this.animation.getBox(this.animation.getFrame(), 0,
				obstacle);
	}

	public final short[] getBounds() {
		return this.animation.getBounds();
	}

	public final short[] getPosition() {
		return new short[] { this.animation.x, this.animation.y };
	}

	public final void paintOverlay(Graphics g) {
		this.animation.drawDebug(g);
	}
}
