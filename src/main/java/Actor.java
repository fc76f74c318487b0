/*
 * Movable sprite that belongs to one side, plays its pose animation on its own turns, walks
 * scripted paths, runs timed retreat loops, shows hit effects and moves with collision checks.
 * Each tick update() advances the animation when isMyTurn() allows it, then steps the actor toward
 * targetX/targetY. Long steps go through queueAction, moveByAngle and moveTo, which tests
 * collisions and slides or sidesteps when blocked. Every collision test runs collidesAt,
 * collidesWithList, buildMoveRects and collidesWithAny, which scans GameController.world.objects,
 * the world tiles and the map bounds. load() must run first, because most methods dereference
 * animation. Subclasses supply the pose switch (setState), hit reactions and blocking rules.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor extends Sprite {
    /**
     * One of PLAYER_SIDE, ENEMY_SIDE or ALLY_SIDE; hitOthers only strikes actors whose side
     * differs.
     */
    public byte side;
    /**
     * Set to 1, 2 and 3 by the static block at the end of the class.
     */
    public static byte PLAYER_SIDE;
    public static byte ENEMY_SIDE;
    public static byte ALLY_SIDE;
    /**
     * Pose code read by update(): 2, 4 and 5 play once, 6 and 8 hold still, 10 plays without
     * looping, and the rest loop.
     */
    public byte state4;
    /**
     * Pixels per move; moveByAngle uses it as the move length, and getAttackRect pushes the attack
     * box out by it.
     */
    public byte step;
    /**
     * While true, update() keeps effectAnim next to the body and advances it, and draw() paints
     * it.
     */
    private boolean effectPlaying;
    private short[] hitBoxes;
    public short power;
    public Sprite target;
    /**
     * Residue of GameCanvas.frameCounter on which isMyTurn() returns true.
     */
    private byte frameOffset;
    /**
     * Last value given to setMode; frameOffset is recomputed only when it changes.
     */
    private byte mode;
    /**
     * Set by markCharge; read and cleared when a state-5 animation ends, sending the actor to
     * state 3 instead of 0.
     */
    private boolean chargeReady;
    private SpriteAnimation effectAnim;
    /**
     * Vertical shift of the effect from the body centre. playEffect keeps the old value when the
     * hit falls outside the accepted band.
     */
    private short effectOffsetY;
    /**
     * -1 means none; moveTo applies it once in place of the default walking state 1, then clears
     * it.
     */
    private byte pendingAction;
    /**
     * Scripted walk, filled in by startMoveTo and finished by update() on exact arrival.
     */
    private boolean moving;
    /**
     * Type 4 (a horizontal walk) lets x be corrected before y even while y is still off.
     */
    private byte moveType;
    private short targetX;
    private short targetY;
    /**
     * Negative keeps the current facing on arrival.
     */
    private byte nextAction;
    /**
     * 1 joins the roster on arrival; 2 leaves it as soon as the walk starts.
     */
    private byte moveStyle;
    private boolean jumpOnArrive;
    /**
     * Step saved at the walk's start and restored on arrival, so any change to step during the
     * walk is undone.
     */
    private byte baseStep;
    private boolean retreating;
    private byte retreatAction;
    private byte retreatPose;
    private short nextActionIndex;
    /**
     * Loops left in the retreat animation; update() drops it by one each time the last step is
     * reached.
     */
    private int retreatFrames;
    private byte savedAction;
    private byte savedState;
    private boolean notifyOnRetreatEnd;

    /**
     * Starting at -1 makes moveTo use state 1 until setPendingAction is called.
     */
    public Actor() { this.pendingAction = -1; }

    /**
     * direction = 1 tags the sprite as an Actor; collidesWithAny and hitOthers cast sprites with
     * that tag to Actor. With a null animation only a message is printed, and the actor keeps its
     * other fields unset.
     */
    public final void load(byte side, SpriteAnimation animation, int step, int x, int y, int initialState, int state) {
        this.direction = 1;
        this.side = side;
        this.animation = animation;
        if (this.animation != null) {
            this.step = (byte)step;
            this.state = (byte)state;
            this.setState((byte)initialState);
            this.hitBoxes = this.animation.getBounds();
            this.setPosition(x, y);
        } else {
            System.out.println("\u4eba\u7269\u52a8\u753b\u52a0\u8f7d\u5931\u8d25\uff01");
        }
    }

    /**
     * Top of the frame-0, step-0 bounds in world space, minus 5. Example: a rect top of -40 with y
     * = 100 gives 60, then 55.
     */
    public final short getFootY() {
        return (short)(this.getAdjustedRect(0, 0)[1] - 5);
    }

    public final short[] getFrameRect() {
        return this.getAdjustedRect(this.animation.getFrame(), this.animation.getStep());
    }

    /**
     * Moves the rect returned by getBoundsAt from animation space to world space by adding the
     * actor's x and y.
     */
    private short[] getAdjustedRect(int frame, int step) {
        short[] rect = this.animation.getBoundsAt(frame, step);
        rect[0] += this.x;
        rect[1] += this.y;
        return rect;
    }

    /**
     * Pushes the type-1 box along the facing held in state: 0 moves it down by step, 1 up by step,
     * 2 left by twice step, 3 right by twice step. Example: step 4 and state 2 shift x by -8.
     */
    public final short[] getAttackRect() {
        short[] r = this.getBoxes(1);
        if (this.state == 0) {
            r[1] += this.step;
        }
        else if (this.state == 1) {
            r[1] -= this.step;
        }
        else if (this.state == 2) {
            r[0] -= this.step << 1;
        }
        else if (this.state == 3) {
            r[0] += this.step << 1;
        }
        return r;
    }

    /**
     * Uses the type-1 box when the frame has one. Otherwise it uses the frame bounds moved to
     * world space. With neither, it prints a message and returns a zero-size rect at (x, y).
     */
    public final short[] getCollisionArea() {
        short[] r = this.animation.getFrameBounds();
        short[] r2 = this.getBoxes(1);
        short[] r3 = { this.x, this.y, 0, 0 };
        if (r == null && r2 == null) {
            System.out.println("\u64cd\u4f5c\u5bf9\u8c61\u7684\u64cd\u4f5c\u533a\u57df\u4e3a\u7a7a");
        }
        else if (r2 == null) {
            if (r != null) {
                r3 = r;
                r[0] += this.x;
                r[1] += this.y;
            }
            else if (r[2] * r[3] >= r2[2] * r2[3]) {
                r3 = r;
                r[0] += this.x;
                r[1] += this.y;
            }
        }
        else {
            r3 = r2;
        }
        return r3;
    }

    /**
     * The coordinates are narrowed to short, and the animation is moved with the actor so drawing
     * and box lookups stay in sync.
     */
    public final void setPosition(int x, int y) {
        this.x = (short)x;
        this.y = (short)y;
        this.animation.setPosition(x, y);
    }

    /**
     * True only when the player has control, the game controller is idle and the pose is one that
     * accepts input.
     */
    public final boolean canAct() {
        return GameController.isPlayerInControl() && GameController.isIdle() && this.isInValidState();
    }

    /**
     * Accepts poses 0, 1, 3, 6, 7, 8 and 9; poses 2, 4, 5, 10 and any others are refused.
     */
    public final boolean isInValidState() {
        if (this.state4 != 1 && this.state4 != 0 && this.state4 != 3 && this.state4 != 7 && this.state4 != 9 && this.state4 != 6 && this.state4 != 8) {
            return false;
        }
        return true;
    }

    public final void update() {
        if (this.animation != null) {
            // The animation only advances on the actor's turn, but the effect and the scripted
            // walk below run on every tick.
            if (this.isMyTurn()) {
                if (this.retreating) {
                    final Actor actor = this;
                    // The retreat counts loops: retreatFrames drops each time the animation
                    // reaches its last step. At 0 it restores the saved action and state, then
                    // switches to the action index stored in nextActionIndex.
                    if (actor.retreatFrames > 0) {
                        // advance(true) loops the animation, so each pass over the last step
                        // counts as one loop.
                        actor.animation.advance(true);
                        if (actor.animation.getStep() >= actor.animation.getFrameLength() - 1) {
                            final Actor actor2 = actor;
                            --actor2.retreatFrames;
                        }
                    }
                    else if (actor.retreatFrames == 0) {
                        actor.setAction(actor.savedAction);
                        actor.setState(actor.savedState);
                        actor.retreating = false;
                        actor.setActionIndex(actor.nextActionIndex);
                        if (actor.notifyOnRetreatEnd) {
                            // Signals the map view with mode 2, the same call used when a scripted
                            // walk arrives.
                            GameCanvas.instance.worldScreen.mapView.advanceStep(2);
                            actor.notifyOnRetreatEnd = false;
                        }
                    }
                }
                else {
                    boolean b = false;
                    // While the player is in pose 4 with active type 1, steps 5 and 11 play the
                    // knife's sound if the knife is active. Otherwise b is set, which ends the
                    // one-shot pose at once.
                    if (this.side == Actor.PLAYER_SIDE && this.state4 == 4 && SaveData.hero.getActiveType() == 1 && (this.animation.getStep() == 5 || this.animation.getStep() == 11)) {
                        final Knife knife = (Knife)SaveData.hero.getActiveTarget();
                        if (knife.active) {
                            GameCanvas.playSoundEffect(knife.skillName);
                        }
                        else {
                            b = true;
                        }
                    }
                    // One-shot poses advance without looping until their last step, then switch: 4
                    // goes to 3, 5 goes to 3 if charged and otherwise 0, and 2 goes to 0.
                    if (this.state4 == 4 || this.state4 == 5 || this.state4 == 2) {
                        if (this.animation.getStep() < this.animation.getFrameLength() - 1 && !b) {
                            this.animation.advance(false);
                        }
                        else if (this.state4 == 4) {
                            this.setState((byte)3);
                        }
                        else if (this.state4 == 5) {
                            if (this.chargeReady) {
                                this.setState((byte)3);
                                this.chargeReady = false;
                            }
                            else {
                                this.setState((byte)0);
                            }
                        }
                        else if (this.state4 == 2) {
                            this.setState((byte)0);
                        }
                    }
                    else if (this.state4 != 6 && this.state4 != 8) {
                        if (this.state4 == 10) {
                            this.animation.advance(false);
                        }
                        else {
                            this.animation.advance(true);
                        }
                    }
                }
            }
            // The effect sits at the actor's x and at the vertical centre of its current frame
            // plus effectOffsetY. It is rewound to step 0 when it ends, so the next playEffect
            // starts clean.
            final Actor actor = this;
            if (actor.effectPlaying) {
                final short[] frameRect = actor.getFrameRect();
                actor.effectAnim.setPosition(actor.x, frameRect[1] + frameRect[3] / 2 + actor.effectOffsetY);
                if (actor.effectAnim.getStep() >= actor.effectAnim.getFrameLength() - 1) {
                    actor.effectPlaying = false;
                    actor.effectAnim.setStep(0);
                }
                else {
                    actor.effectAnim.advance(false);
                }
            }
            final Actor actor2 = this;
            // Arrival needs an exact match on both axes. Step is then restored to baseStep, and
            // the script is advanced with mode 2.
            if (actor2.moving) {
                // With jumpOnArrive set, pose 0 is applied after the facing from nextAction.
                if (actor2.x == actor2.targetX && actor2.y == actor2.targetY) {
                    actor2.moving = false;
                    if (actor2.nextAction >= 0) {
                        actor2.setAction(actor2.nextAction);
                    }
                    if (actor2.moveStyle == 1) {
                        actor2.updateRosterState((byte)1);
                    }
                    if (actor2.jumpOnArrive) {
                        actor2.setState((byte)0);
                    }
                    actor2.step = actor2.baseStep;
                    GameCanvas.instance.worldScreen.mapView.advanceStep(2);
                }
                else {
                    // Remaining gaps of at least step go through queueAction, which
                    // collision-checks and may slide. A smaller gap is closed exactly by
                    // moveSafely without a check. Example: x = 10, target 17, step 4: the gap of
                    // -7 queues direction 3 to x = 14, then a gap of -3 snaps x to 17.
                    if (actor2.x != actor2.targetX && (actor2.y == actor2.targetY || actor2.moveType == 4)) {
                        if (actor2.x - actor2.targetX <= -actor2.step) {
                            actor2.queueAction((byte)3);
                            return;
                        }
                        if (actor2.x - actor2.targetX >= actor2.step) {
                            actor2.setState((byte)1);
                            actor2.queueAction((byte)2);
                            return;
                        }
                        // Moves by the exact remainder so the x == targetX test can succeed.
                        moveSafely(actor2, actor2.targetX - actor2.x, 0, false);
                    }
                    else if (actor2.y != actor2.targetY) {
                        if (actor2.y - actor2.targetY <= -actor2.step) {
                            actor2.setState((byte)1);
                            actor2.queueAction((byte)0);
                            return;
                        }
                        if (actor2.y - actor2.targetY >= actor2.step) {
                            actor2.setState((byte)1);
                            actor2.queueAction((byte)1);
                            return;
                        }
                        // Same exact snap on the vertical axis once the gap is below one step.
                        moveSafely(actor2, 0, actor2.targetY - actor2.y, false);
                    }
                }
            }
        }
    }

    /**
     * The effect is painted after the body, so it appears on top.
     */
    public final void draw(final Graphics graphics) {
        if (this.animation != null) {
            this.animation.paint(graphics);
        }
        final Actor actor = this;
        if (actor.effectPlaying) {
            actor.effectAnim.paint(graphics);
        }
    }

    public final void drawDebug(final Graphics graphics) {
        if (this.animation != null) {
            this.animation.drawDebug(graphics);
        }
    }

    /**
     * Stores the facing (0 down, 1 up, 2 left, 3 right, as getAttackRect reads it) and reapplies
     * the current pose so its frames use the new facing.
     */
    public final void setAction(final int state) {
        this.state = (byte)state;
        this.setState(this.state4);
    }

    public final void setPendingAction(final byte pendingAction) {
        this.pendingAction = pendingAction;
    }

    /**
     * Turns a facing code into an angle and moves one step along it.
     */
    public final void queueAction(final byte b) {
        this.moveByAngle(DrawUtil.angleForDirection(b));
    }

    /**
     * computeAngleBounds returns fixed-point x and y offsets for a move of length step at the
     * angle. They are turned into ints, and the facing is taken from the same angle.
     */
    public final void moveByAngle(final int n) {
        final long[] computeAngleBounds = DrawUtil.computeAngleBounds(n, this.step);
        int int1 = FixedMath.toInt(computeAngleBounds[0]);
        int int2 = FixedMath.toInt(computeAngleBounds[1]);
        byte b = DrawUtil.directionForAngle(n, true);
        this.moveTo(b, int1, int2, true);
    }

    /**
     * Sets the facing and the walking pose, then moves by (n, n2), with a collision check only
     * when b2 is true.
     */
    public final void moveTo(byte b, int n, int n2, boolean b2) {
        this.state = b;
        if (this.pendingAction >= 0) {
            this.setState(this.pendingAction);
            this.pendingAction = -1;
        }
        else {
            this.setState((byte)1);
        }
        // During a scripted walk the collision check is dropped, so queued steps toward the target
        // are never blocked.
        if (this.moving) {
            b2 = false;
        }
        // When blocked, the move first slides. Only the player not holding a box, or an enemy, then
        // searches sideways; everyone else stops after the slide.
        if (b2) {
            final short[] boxes = this.getBoxes(1);
            if (collidesAt(this, boxes, n, n2)) {
                slideMove(this, n, n2);
                boolean b3 = false;
                if (this.side == Actor.PLAYER_SIDE) {
                    if (!TreasureBox.isHoldingBox()) {
                        b3 = true;
                    }
                }
                else if (this.side == Actor.ENEMY_SIDE) {
                    b3 = true;
                }
                if (!b3) {
                    return;
                }
				else {
                    // blocked: look up to 15 pixels sideways for a free lane and sidestep into it
                    final short[] boxes2 = boxes;
                    final Actor actor = this;
                    for (int i = 0; i < 15; ++i) {
                        // Facing up or down, the box is shifted i pixels left, then right, and a
                        // full vertical step is tested from there. The actor sidesteps by min(i,
                        // step) toward the first free lane. Example: with step 4, a free lane at i
                        // = 2 gives a 2-pixel sidestep.
                        if (actor.state == 1 || actor.state == 0) {
                            if (!collidesAt(actor, new short[] { (short)(boxes2[0] - i), boxes2[1], boxes2[2], boxes2[3] }, 0, (actor.state == 1) ? (-actor.step) : actor.step)) {
                                moveSafely(actor, (i < actor.step) ? (-i) : (-actor.step), 0, true);
                                break;
                            }
                            if (!collidesAt(actor, new short[] { (short)(boxes2[0] + i), boxes2[1], boxes2[2], boxes2[3] }, 0, (actor.state == 1) ? (-actor.step) : actor.step)) {
                                moveSafely(actor, (i < actor.step) ? i : actor.step, 0, true);
                                break;
                            }
                        }
                        else if (actor.state == 2 || actor.state == 3) {
                            if (!collidesAt(actor, new short[] { boxes2[0], (short)(boxes2[1] - i), boxes2[2], boxes2[3] }, (actor.state == 2) ? (-actor.step) : actor.step, 0)) {
                                moveSafely(actor, 0, (i < actor.step) ? (-i) : (-actor.step), true);
                                break;
                            }
                            if (!collidesAt(actor, new short[] { boxes2[0], (short)(boxes2[1] + i), boxes2[2], boxes2[3] }, (actor.state == 2) ? (-actor.step) : actor.step, 0)) {
                                moveSafely(actor, 0, (i < actor.step) ? i : actor.step, true);
                                break;
                            }
                        }
                    }
                }
            }
            else {
                // The path is free, so the checked move goes through.
                moveSafely(this, n, n2, true);
            }
        }
        else {
            // Unchecked move, used while a scripted walk is active.
            moveSafely(this, n, n2, false);
        }
    }

    /**
     * Types 1 and 2 use step 0 of the current frame, so they stay fixed for the whole frame; types
     * 3 and 4 follow the current step. Type 1 is used for movement collision, type 2 as the box
     * others hit, type 3 for strike(). Other values give null.
     */
    public final short[] getBoxes(final int n) {
        if (n == 1) {
            return this.getRectByType(this.animation.getFrame(), 0, n);
        }
        if (n == 2) {
            return this.getRectByType(this.animation.getFrame(), 0, n);
        }
        if (n == 3) {
            return this.getRectByType(this.animation.getFrame(), this.animation.getStep(), n);
        }
        if (n == 4) {
            return this.getRectByType(this.animation.getFrame(), this.animation.getStep(), n);
        }
        return null;
    }

    public final short[] getRectByType(final int frame, final int step, final int n) {
        if (this.animation != null) {
            return this.animation.getBoxesFor(frame, step, n);
        }
        return null;
    }

    /**
     * Called by collidesWithAny for each nearby sprite: -1 means blocked, 1 means ignore that
     * sprite, and any other value falls back to the type-1 box test.
     */
    public abstract int checkHit(final Sprite other, final short[] moveRects);

    public short[] getBounds() {
        return this.hitBoxes;
    }

    /**
     * Pose 1 gives a period of 1 and any other pose a period of 2. Example: with period 2 and
     * frameOffset 1, the actor acts on odd frames.
     */
    public final boolean isMyTurn() {
        return GameCanvas.instance.frameCounter % getTurnPeriod(this.state4) == this.frameOffset;
    }

    private static byte getTurnPeriod(final byte b) {
        short n = 2;
        if (b == 1) {
            n = 1;
        }
        return (byte)n;
    }

    /**
     * Records the current residue of the frame counter, so the actor's turns begin from the frame
     * on which the mode changed.
     */
    public final void setMode(final byte b) {
        if (b != this.mode) {
            this.frameOffset = (byte)(GameCanvas.instance.frameCounter % getTurnPeriod(b));
            this.mode = b;
        }
    }

    /**
     * Hits with the box that follows the current animation step.
     */
    public final void strike(final int damage, final int knockback) {
        this.hitOthers(this.getBoxes(3), damage, knockback);
    }

    /**
     * Runs only on the actor's turn. Sprites tagged 1 are actors: those on another side whose
     * type-2 box meets the rect get onHit with this actor's position and effect id 1. Sprites
     * tagged 12 are treasure boxes, and they are triggered by the rect whatever the side.
     */
    public final void hitOthers(final short[] array, final int damage, final int knockback) {
        if (this.isMyTurn() && array != null) {
            final Sprite[] members = GameController.world.objects;
            for (int i = 0; i < members.length; ++i) {
                if (members[i] != null) {
                    if (members[i].visible) {
                        if (members[i].direction == 1) {
                            final Actor actor = (Actor)members[i];
                            if (actor.side != this.side && DrawUtil.intersects(actor.getBoxes(2), array)) {
                                actor.onHit(damage, this.x, this.y, knockback, 1, null);
                            }
                        }
                        else if (members[i].direction == 12) {
                            TreasureBox.triggerBoxAt((TreasureBox)members[i], array);
                        }
                    }
                }
            }
        }
    }

    /**
     * Centre of the target's type-2 box. It is null when there is no target or that box is
     * missing, after a message is printed.
     */
    public final short[] getTargetCenter() {
        short[] array = null;
        if (this.target != null) {
            final short[] boxes = this.target.getBoxes(2);
            if (boxes == null) {
                this.target.getBoxes(1);
                System.out.println("\u76ee\u6807\u65e0\u88ab\u51fb\u78b0\u649e\u6846!!");
            }
            else {
                array = new short[] { (short)(boxes[0] + boxes[2] / 2), (short)(boxes[1] + boxes[3] / 2) };
            }
        }
        return array;
    }

    /**
     * Directions 2 and 3 are horizontal walks (type 4), and directions 0 and 1 change y by plus or
     * minus distance (type 5). Any other direction targets the current position, so the walk ends
     * on the next update.
     */
    public final void walkInDirection(final int direction, final int distance, final int jump) {
        int type = 5;
        int destX = this.x;
        int destY = this.y;
        if (direction == 2) {
            type = 4;
            destX -= distance;
        }
        else if (direction == 3) {
            type = 4;
            destX += distance;
        }
        else if (direction == 0) {
            destY += distance;
        }
        else if (direction == 1) {
            destY -= distance;
        }
        this.startMoveTo(type, destX, destY, -1, (byte)0, jump);
    }

    /**
     * Style 2 removes the actor from the roster here, before any movement. baseStep is taken last,
     * from the current step.
     */
    public final void startMoveTo(final int type, final int destX, final int destY, final int action, final byte style, final int jump) {
        this.moveType = (byte)type;
        this.targetX = (short)destX;
        this.targetY = (short)destY;
        this.nextAction = (byte)action;
        this.moveStyle = style;
        if (style == 2) {
            this.updateRosterState((byte)2);
        }
        this.jumpOnArrive = jump == 1;
        this.moving = true;
        this.baseStep = this.step;
    }

    /**
     * timer serves as the actor's id. Mode 1 adds the actor to the party, and an ally follower is
     * detached and hidden. Mode 2 attaches and shows an ally, then removes the match from
     * SaveData.teamRoles, keeping order. The array becomes null when its last member goes.
     */
    private void updateRosterState(final byte b) {
        // Joining looks the actor up by its timer. An ally is then unregistered and hidden, and
        // the return skips the rest of the method.
        if (b == 1) {
            GameController.addMember(GameController.findCharacter(this.timer));
            if (this.side == Actor.ALLY_SIDE) {
                BattleRole.unregister((BattleRole)this);
                this.visible = false;
                return;
            }
        }
        else if (b == 2) {
            if (this.side == Actor.ALLY_SIDE) {
                BattleRole.register((BattleRole)this);
                this.visible = true;
            }
            final short id = this.timer;
            boolean notFound = true;
            if (SaveData.teamRoles != null) {
                int index = -1;
                for (int i = 0; i < SaveData.teamRoles.length; ++i) {
                    // Every entry in SaveData.teamRoles must be non-null here.
                    if (id == SaveData.teamRoles[i].timer) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    if (SaveData.teamRoles.length == 1) {
                        SaveData.teamRoles = null;
                    }
                    else {
                        // Shifts later entries left over the removed one, then copies all but the
                        // last slot. Example: [A, B, C] removing B becomes [A, C, C], then [A, C].
                        for (int i = index; i < SaveData.teamRoles.length - 1; ++i) {
                            SaveData.teamRoles[i] = SaveData.teamRoles[i + 1];
                        }
                        final Actor[] shrunk = new Actor[SaveData.teamRoles.length - 1];
                        System.arraycopy(SaveData.teamRoles, 0, shrunk, 0, SaveData.teamRoles.length - 1);
                        SaveData.teamRoles = shrunk;
                    }
                    GameController.logPartySize();
                    notFound = false;
                }
            }
            if (notFound) {
                // Prints a message when no entry matches.
                System.out.println("\u8981\u79fb\u9664\u7684\u4eba\u7269\u4e0d\u5b58\u5728\uff01");
            }
        }
    }

    /**
     * Moves distance pixels along angle, sliding when blocked; a zero offset does nothing.
     */
    public final void pushByAngle(final int distance, final int angle) {
        final long[] offsets = DrawUtil.computeAngleBounds(angle, distance);
        moveWithCollision(this, FixedMath.toInt(offsets[0]), FixedMath.toInt(offsets[1]));
    }

    /**
     * Angle from (px, py) to the bottom centre of the type-2 box, or to the actor's position when
     * that box is missing.
     */
    public final int getBackAngle(final int px, final int py) {
        final short[] boxes = this.getBoxes(2);
        int angle;
        if (boxes != null) {
            angle = ArrayUtil.angleBetween(px, py, boxes[0] + boxes[2] / 2, boxes[1] + boxes[3]);
        }
        else {
            angle = ArrayUtil.angleBetween(px, py, this.x, this.y);
            System.out.println("getBackAngle \u88ab\u653b\u51fb\u78b0\u649e\u6846\u4e3a\u7a7a");
        }
        return angle;
    }

    /**
     * Unknown effect ids do nothing. The effect's frame is picked from the direction of angle, and
     * playback starts at step 0.
     */
    public final void playEffect(final int effectId, final int angle, final short[] hitRect) {
        final short index = GameData.indexOfByte(GameData.hitEffectIds, effectId);
        if (index >= 0) {
            if (hitRect != null) {
                final short[] frameRect = this.getFrameRect();
                // centre the effect on the hit only when it lands inside the body's upper half
                if (hitRect[1] + hitRect[3] / 2 >= frameRect[1] + 10 && hitRect[1] + hitRect[3] / 2 <= frameRect[1] + frameRect[3] / 2 - 10) {
                    this.effectOffsetY = (short)(hitRect[1] + hitRect[3] / 2 - (frameRect[1] + frameRect[3] / 2));
                }
            }
            this.effectAnim = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, "/battle/" + GameData.hitEffectFiles[index], 1, false);
            final byte direction = DrawUtil.directionForAngle(angle, true);
            this.effectAnim.setFrame(direction);
            this.effectAnim.setStep(0);
            this.effectPlaying = true;
        }
    }

    /**
     * Saves the facing and pose, switches to the retreat action and pose found from index, and
     * sets the loop count. nextIndex is applied when the count reaches zero.
     */
    public final void startRetreat(final int index, final int frames, final int nextIndex, final boolean notify) {
        this.savedAction = this.state;
        this.savedState = this.state4;
        this.retreatAction = this.getActionOf(index);
        this.retreatPose = this.getFrameOf(index);
        this.retreatFrames = frames;
        this.nextActionIndex = (short)nextIndex;
        this.setAction(this.retreatAction);
        this.setState(this.retreatPose);
        this.notifyOnRetreatEnd = notify;
        this.retreating = true;
    }

    /**
     * Only the upper bound is checked; an index past the last action prints a message and changes
     * nothing. The pose is set first, and setAction then reapplies it with the new facing.
     */
    public final void setActionIndex(final int index) {
        if (index <= this.animation.getFrameCount() - 1) {
            this.setState(this.getFrameOf(index));
            this.setAction(this.getActionOf(index));
            return;
        }
        System.out.println("\u6362\u52a8\u4f5c\u8d85\u51fa\u52a8\u753b\u52a8\u4f5c\u957f\u5ea6\uff01");
    }

    /**
     * Requires a non-null target.
     */
    public final int getTargetAngle() {
        return this.angleTo(this.getBoxes(2), this.target.getBoxes(2));
    }

    /**
     * Uses box centres only when both boxes exist; otherwise it uses the actor's position and the
     * target's position.
     */
    public final int angleTo(final short[] from, final short[] to) {
        int fromX = this.x;
        int fromY = this.y;
        int toX = this.target.x;
        int toY = this.target.y;
        if (from != null && to != null) {
            fromX = from[0] + from[2] / 2;
            fromY = from[1] + from[3] / 2;
            toX = to[0] + to[2] / 2;
            toY = to[1] + to[3] / 2;
        }
        return ArrayUtil.angleBetween(fromX, fromY, toX, toY);
    }

    /**
     * Ends the hit effect at once; it is shown again by the next playEffect.
     */
    public final void stopEffect() {
        this.effectPlaying = false;
    }

    /**
     * Only poses 3 and 4 can take a charge; in other poses the call is ignored.
     */
    public final void markCharge() {
        if (this.state4 == 3 || this.state4 == 4) {
            this.chargeReady = true;
        }
    }

    public abstract void onHit(final int damage, final int fromX, final int fromY, final int knockback, final int effectId, final short[] hitRect);

    public abstract boolean canAttack();

    public abstract boolean canBeBlocked();

    public abstract void setState(final byte p0);

    public abstract byte getActionOf(final int p0);

    public abstract byte getFrameOf(final int p0);

    /**
     * The vertical pass keeps the full horizontal part and shrinks the vertical part by one pixel
     * per try, moving on the first free fit. The horizontal pass then does the same with the axes
     * swapped. Both passes test against the box read before either move, while moveSafely rechecks
     * against the current box. Example: n2 = -5 tries -5, -4, -3, -2 and -1; zero is never tried.
     */
    private static void slideMove(final Sprite sprite, final int n, final int n2) {
        final short[] boxes = sprite.getBoxes(1);
        if (n2 < 0) {
            for (int i = 0; i > n2; --i) {
                if (!collidesAt(sprite, boxes, n, n2 - i)) {
                    moveSafely(sprite, n, n2 - i, true);
                    break;
                }
            }
        }
        else if (n2 > 0) {
            for (int j = 0; j < n2; ++j) {
                if (!collidesAt(sprite, boxes, n, n2 - j)) {
                    moveSafely(sprite, n, n2 - j, true);
                    break;
                }
            }
        }
        if (n < 0) {
            for (int k = 0; k > n; --k) {
                if (!collidesAt(sprite, boxes, n - k, n2)) {
                    moveSafely(sprite, n - k, n2, true);
                    break;
                }
            }
        }
        else if (n > 0) {
            for (int l = 0; l < n; ++l) {
                if (!collidesAt(sprite, boxes, n - l, n2)) {
                    moveSafely(sprite, n - l, n2, true);
                    break;
                }
            }
        }
    }

    /**
     * With b set, a blocked move is dropped without notice. Offsets are narrowed to short before
     * they are added.
     */
    public static void moveSafely(final Sprite sprite, final int n, final int n2, final boolean b) {
        if (b) {
            if (!collidesAt(sprite, sprite.getBoxes(1), n, n2)) {
                sprite.x += (short)n;
                sprite.y += (short)n2;
                sprite.animation.setPosition(sprite.x, sprite.y);
            }
        }
        else {
            sprite.x += (short)n;
            sprite.y += (short)n2;
            sprite.animation.setPosition(sprite.x, sprite.y);
        }
    }

    /**
     * A full move is tried first; only a blocked one falls back to sliding.
     */
    public static void moveWithCollision(final Sprite sprite, final int n, final int n2) {
        if (n == 0 && n2 == 0) {
            return;
        }
        if (collidesAt(sprite, sprite.getBoxes(1), n, n2)) {
            slideMove(sprite, n, n2);
        }
		else {
            moveSafely(sprite, n, n2, true);
        }
    }

    // builds the strips swept by the box when moving by (n, n2), one rect per moving axis
    public static short[] buildMoveRects(final short[] array, final int n, final int n2) {
        short[] array2 = null;
        if (array != null) {
            // Example: box (10, 20, 8, 12) moving by (3, -2) gives the x strip (18, 18, 3, 12) and
            // the y strip (13, 18, 8, 2), eight shorts in all. A move of (0, 0) gives null.
            if (n != 0) {
                final short[] array3 = new short[4];
                array3[2] = (short)Math.abs(n);
                array3[3] = array[3];
                if (n > 0) {
                    array3[0] = (short)(array[0] + array[2]);
                }else
					array3[0] = (short)(array[0] + n);
                array3[1] = (short)(array[1] + n2);
                for (int i = 0; i < array3.length; ++i) {
                    array2 = ArrayUtil.append(array2, array3[i]);
                }
            }
            if (n2 != 0) {
                final short[] array4 = new short[4];
                array4[2] = array[2];
                array4[3] = (short)Math.abs(n2);
                if (n2 > 0) {
                    array4[1] = (short)(array[1] + array[3]);
                }else
					array4[1] = (short)(array[1] + n2);
                array4[0] = (short)(array[0] + n);
                for (int j = 0; j < array4.length; ++j) {
                    array2 = ArrayUtil.append(array2, array4[j]);
                }
            }
        }
		else {
            System.out.println("\u751f\u6210\u79fb\u52a8\u68c0\u6d4b\u78b0\u649e\u6846\u5931\u8d25\uff0c\u4f20\u5165\u7684\u79fb\u52a8\u78b0\u649e\u6846\u4e3a\u7a7a");
        }
        return array2;
    }

    /**
     * Tests with no exclusion list.
     */
    public static boolean collidesAt(final Sprite sprite, final short[] array, final int n, final int n2) {
        return collidesWithList(sprite, null, array, n, n2);
    }

    public static boolean collidesWithList(final Sprite sprite, final Sprite[] array, final short[] array2, final int n, final int n2) {
        boolean collidesWithAny = false;
        if (array2 != null) {
            final short[] moveRects = buildMoveRects(array2, n, n2);
            collidesWithAny = collidesWithAny(sprite, array, moveRects);
        }
        return collidesWithAny;
    }

    /**
     * With no world screen or world it returns false. Sprites that are hidden, share the mover's
     * timer, are tagged 8 or appear in the exclusion list (matched by timer) are skipped. For an
     * actor mover, checkHit decides before the box test.
     */
    public static boolean collidesWithAny(final Sprite sprite, final Sprite[] array, final short[] array2) {
        if (GameCanvas.instance.worldScreen != null && GameController.world != null) {
            for (int i = 0; GameController.world.objects != null && i < GameController.world.objects.length; ++i) {
                Sprite sprite2;
                if ((sprite2 = GameController.world.objects[i]) != null) {
                    if (sprite2.visible) {
                        if (sprite2.timer != sprite.timer) {
                            if (sprite2.direction != 8) {
                                final Sprite sprite3 = sprite2;
                                final Sprite[] array3 = array;
                                boolean b = false;
                                for (short n = 0; array3 != null && n < array3.length; ++n) {
                                    if (sprite3.timer == array3[n].timer) {
                                        b = true;
                                        break;
                                    }
                                }
                                if (!b) {
                                    if (sprite.direction == 1) {
                                        final int hit = ((Actor)sprite).checkHit(sprite2, array2);
                                        if (hit == -1) {
                                            return true;
                                        }
                                        if (hit == 1) {
                                            continue;
                                        }
                                    }
                                    if (DrawUtil.intersects(array2, sprite2.getBoxes(1))) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // World tiles block non-actors always, and actors only when canAttack() is true.
            if (sprite.direction != 1 || ((Actor)sprite).canAttack()) {
                if (GameController.world.collidesWithTiles(array2, 1)) {
                    return true;
                }
            }
            // The action-menu tile map and the map edges block when canBeBlocked() allows it. Any
            // strip with a negative corner, or one past mapWidth or mapHeight, blocks; the edge
            // test only runs when a tile map exists.
            if (sprite.direction != 1 || ((Actor)sprite).canBeBlocked()) {
                if (GameCanvas.instance.worldScreen.actionMenu.tileMap != null) {
                    if (GameCanvas.instance.worldScreen.actionMenu.tileMap.checkCollision(array2, 1)) {
                        return true;
                    }
                    for (int j = 0; array2 != null && j < array2.length - 3; j += 4) {
                        if (array2[j] < 0 || array2[j + 1] < 0 || array2[j] + array2[j + 2] > GameCanvas.instance.worldScreen.actionMenu.mapWidth || array2[j + 1] + array2[j + 3] > GameCanvas.instance.worldScreen.actionMenu.mapHeight) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    static {
        Actor.PLAYER_SIDE = 1;
        Actor.ENEMY_SIDE = 2;
        Actor.ALLY_SIDE = 3;
    }
}
