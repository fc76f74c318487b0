/*
 * Battle object whose animation frame doubles as its state: frame 0 waits for an enemy Actor to
 * overlap its search box, frame 1 plays out, frame 2 walks to the captured target point, and frame
 * 3 plays out before the object is marked finished. update drives these steps only while
 * checkMask(mask, 5) holds, and it changes frames through setState. overlapsRect reports hits from
 * the same data.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Battle object that waits for an enemy actor inside its box, then moves onto it.
 */
public final class BattleSprite extends Battle {
	/**
	 * Set once closing frame 3 reaches its last step; nothing in this class clears it, and once
	 * set update stops changing frames.
	 */
	private boolean finished;
	/**
	 * Copied from the enemy when it is found in frame 0, so the approach heads to that fixed
	 * point, not to where the enemy moves later.
	 */
	private short targetX;
	private short targetY;
	public BattleSprite(int id, int bonusDamage, byte side, int knockback, int x, int y) {
		super(id, bonusDamage, side, knockback);
		this.animation = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/" + label, 1, false);
		this.setPosition(x, y);
	}

	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
		// Keeps the object's coordinates and the animation's equal, so boxes and painting follow
		// each move.
		this.animation.setPosition(x, y);
	}

	public final void update() {
		if (checkMask(mask, (byte) 5) && !finished) {
			int oldFrame;
			if ((oldFrame = this.animation.getFrame()) == 0) {
				// wait for a living enemy actor inside the search box
				short[] obstacles = getBoxes(2);
				BattleSprite self = this;
				int found = 0;
				Sprite[] array = GameController.world.objects;
				for (int i = 0; array != null && i < array.length; ++i) {
					Sprite s;
					final Actor actor;
					// The cast relies on every object with direction 1 being an Actor; the first
					// match wins and the loop breaks.
					if ((s = array[i]).direction == 1 && (actor = (Actor) s).side != Actor.ALLY_SIDE
							&& actor.active && actor.state4 != 10
							&& actor.side != self.side
							&& DrawUtil.intersects(actor.getBoxes(1), obstacles)) {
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
				if (this.animation.getStep() >= this.animation.getFrameLength() - 1) {
					setState(2);
				}
			} else if (oldFrame == 2) {
				// move towards the target, at most 5 pixels per axis each frame
				byte stepX = (byte) Math.min(5, Math.abs(this.x - targetX));
				byte stepY = (byte) Math.min(5, Math.abs(y - targetY));
				final boolean collision = Actor.collidesAt(this, getBoxes(1),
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
				// Hitting something and reaching the point both end the approach.
				if (collision || this.x == targetX && y == targetY) {
					setState(3);
				}
			} else if (oldFrame == 3) {
				if (this.animation.getStep() >= this.animation.getFrameLength() - 1) {
					finished = true;
				}
			}
		}

		// The animation advances on every call, including when the mask check fails or the object
		// is finished.
		this.animation.advance(true);
	}

	private void setState(int state) {
		// Asking for the current frame leaves the step alone, so repeated requests do not restart
		// the frame.
		if (state != animation.getFrame()) {
			animation.setFrame(state);
			this.animation.setStep(0);
		}
	}

	public final void paint(Graphics g) {
		this.animation.paint(g);
	}

	/**
	 * Outside state 5 it hits the first overlapping enemy; damage lands only while size is at
	 * most 0, but the effect spawns either way.
	 */
	public final boolean overlapsRect(short[] targets) {
		boolean hit = false;
		// While checkMask(mask, 5) is false, the first overlapping object with direction 1 on
		// another side decides the result, and later objects are not checked.
		if (!checkMask(mask, (byte) 5)) {
			final Sprite[] array = GameController.world.objects;
			for (int i = 0; array != null && i < array.length; ++i) {
				Sprite s;
				Actor target;
				if ((s = array[i]).direction == 1
						&& (target = (Actor) s).side != side
						&& DrawUtil.intersects(target.getBoxes(1), targets)) {
					if (size <= 0) {
						target.onHit(damage, x,
								y, knockback, effectId,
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
		// With the check true, only a finished sprite reports a hit, and it spawns the effect on
		// each such call.
		if (finished) {
			BattleEffect.spawn(
					this,
					targets, true);
			hit = true;
		}
		return hit;
	}

	public final short[] getBoxes(int obstacle) {
		// Boxes come from the current frame at index 0, so the frame-0 search box and the hit
		// boxes change with the state.
		return this.animation.getBoxesFor(this.animation.getFrame(), 0,
				obstacle);
	}

	public final short[] getBounds() {
		return this.animation.getBounds();
	}

	public final short[] getCenter() {
		return new short[] { this.animation.x, this.animation.y };
	}

	public final void drawDebug(Graphics g) {
		this.animation.drawDebug(g);
	}
}
