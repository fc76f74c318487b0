/*
 * A projectile fired by an owner sprite: it moves in fixed point along a heading in degrees, can
 * home on a target, leaves a trail of earlier positions, and ends when overlapsRect reports a hit,
 * a wall, its range or a finished target. The constructor loads the sprites, sets the position and
 * calls updateHeading, which turns heading into a body frame and into velX/velY. Each update moves
 * by that velocity, shifts the trail and, after the cooldown, may turn by 30 degrees and call
 * updateHeading again. paint draws the trail first, then the body. overlapsRect tests the rects it
 * is given and returns true once the shot is over.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends Battle {

    /**
     * Drawn at the current position, with a frame chosen from the heading. It is null when label
     * is null, and then paint draws a line instead.
     */
    private SpriteAnimation bodySprite;
    /**
     * One trail frame per remembered position; its frame count sets the trail length.
     */
    private SpriteAnimation trailSprite;

    /**
     * Firing point. Besides the constructor, only the range check in overlapsRect reads it.
     */
    private short startX, startY;

    /**
     * Position in FixedMath fixed point, so a fractional velocity adds up across updates.
     * screenX/screenY hold its integer part for drawing and collision.
     */
    private long fixedX, fixedY;
    private short screenX, screenY;
    /**
     * Per-update displacement in fixed point, rebuilt by updateHeading from heading and speed.
     */
    private long velX, velY;
    /**
     * Degrees, normalised to 0..359 after each change. hitsRect treats 0 and 180 as special cases.
     */
    private short heading;
    /**
     * Flattened x,y pairs, two shorts per trail frame, with the newest pair at index 0.
     */
    private short[] trail;

    /**
     * The owner's type-1 box at firing. hitsRect compares its second value with wall bottoms to
     * decide which one-way walls apply.
     */
    private short[] frameRect;

    /**
     * Maximum distance from the firing point before the shot ends.
     */
    private short range;
    private short[] hitMemory; // contains instanceIds of objects hit (for immune)
    /**
     * Sprite to steer toward. When it is null the unit flies straight. It is cleared when the shot
     * ends.
     */
    private Sprite target;

    private byte cooldown = 3; // updates to wait before homing in on the target

    public BattleUnit(int id, int bonusDamage, byte side, int knockback, int range, int cx, int cy, int dir, Sprite owner, Sprite target) {
        super(id, bonusDamage, side, knockback);

        if (label != null) {
            bodySprite = DrawUtil.loadAnimationIfMissing(null, "/battle/" + label, 1, false);
        }
        if (iconName != null) {
            trailSprite = DrawUtil.loadAnimationIfMissing(null, "/battle/" + iconName, 1, false);
        }

        startX = (short)cx;
        startY = (short)cy;
        x = (short)cx;
        // The sum cancels, so y starts at the second value of the owner's type-1 box rather than
        // at cy. x and the fixed-point position still use cx and cy.
        y = (short)(cy + (owner.getBoxes(1)[1] - cy));

        this.fixedX = FixedMath.toFixed(cx);
        this.fixedY = FixedMath.toFixed(cy);
        screenX = (short)cx;
        screenY = (short)cy;
        heading = (short)((dir+360) % 360);

        frameRect = owner.getBoxes(1);

        // Jittered by DrawUtil.randomRange(-10, 10), so shots from the same source end at slightly
        // different distances; for example, range 100 lands at around 90 to 110.
        this.range = (short)(range + DrawUtil.randomRange(-10, 10));

        // Homing is kept only when flag 1 is set in mask. Otherwise target stays null and update
        // never steers.
        if (BattleUnit.checkMask(this.mask, (byte) 1)) {
            this.target = target;
        }

        if (trailSprite != null) {
            // Twice the frame count: with 4 trail frames the array holds 8 shorts. Every pair
            // starts at the firing point, so the trail grows out from it.
            this.trail = new short[(trailSprite.getFrameLength()<<1)];
            // init trail position
            for (int i = 0; i < trail.length-1; i+=2) {
                trail[i] = screenX;
                trail[i+1] = screenY;
            }
        }

        // Sets the first body frame and the initial velocity. Without this call velX/velY stay
        // zero and the unit never moves.
        updateHeading();
    }

    public final void update() {
        // fixedX/fixedY keep the fraction. x and y are rebuilt from their own short values each
        // step, so they drop any fraction every update.
        fixedX += velX; fixedY += velY;
        this.x = (short)FixedMath.toInt(FixedMath.toFixed(this.x) + velX);
        this.y = (short)FixedMath.toInt(FixedMath.toFixed(this.y) + velY);
        screenX = (short)FixedMath.toInt(fixedX);
        screenY = (short)FixedMath.toInt(fixedY);

        if (trailSprite != null) {
            // Shifts every pair one slot toward the end and drops the oldest. With 6 shorts, pair
            // 2 takes pair 1, pair 1 takes pair 0, and then pair 0 takes the new position.
            int count = trail.length-2;
            while (count >= 2) {
                trail[count] = trail[count-2];
                trail[count+1] = trail[count-1];

                count -= 2;
            }
            trail[0] = screenX;
            trail[1] = screenY;
        }

        if (bodySprite != null) {
            bodySprite.advance(true);
        }

        if (target != null) {
            // The movement above still happens during the cooldown; only steering waits, for three
            // updates with the initial value.
            if (cooldown != 0) {
                cooldown--;
                return;
            }

            short[] temp;
            int nextDir;
            int delta;
            // Steering happens only when the target has a type-2 box and the angle to that box's
            // centre differs from heading.
            if (
                   (temp = target.getBoxes(2)) != null
                   &&
                   (delta = ((nextDir = ArrayUtil.angleBetween(screenX, screenY, temp[0] + temp[2]/2, temp[1] + temp[3]/2)) - heading)) != 0
            ) {
                // Within 180 degrees, the sign of delta gives the shorter turn; beyond that,
                // turning the other way is shorter. Example: heading 350 with the target at 10
                // gives delta -340, so heading += 30 and wraps to 20.
                if (Math.abs(delta) <= 180) {
                    if (delta <= 0) {
                        heading -= 30;
                    } else {
                        heading += 30;
                    }
                } else {
                    if (delta > 0) {
                        heading -= 30;
                    } else {
                        heading += 30;
                    }
                }
                // Each turn is a fixed 30 degrees, whatever delta is. Adding 360 before % brings
                // results from -30..389 back into 0..359.
                heading = (short)((360+heading) % 360);

                // Refreshes the body frame and the velocity for the new heading.
                updateHeading();
            }
        }
    }

    public final void paint(Graphics g) {

        // Pair k is drawn with trail frame k, so frame 0 sits at the newest position.
        if (trailSprite != null) {
            for (int i = 0; i < trail.length-1; i += 2) {
                trailSprite.setStep((int)(i/2));
                trailSprite.paintAt(g, trail[i], trail[i+1]);
            }
        }

        if (bodySprite != null) {
            bodySprite.paintAt(g, screenX, screenY);
        } else {
            g.setColor(0xffff00);
            // Without a body sprite the unit is a yellow streak from one step ahead back to the
            // current position.
            g.drawLine(FixedMath.toInt(fixedX + velX), FixedMath.toInt(fixedY + velY), screenX, screenY);
        }
    }

    /**
     * Tests each 4-value rect in bullet against actors, boxes, panels, machines, scene rects and
     * the scene map walls, then range and target state; the first rect that ends the shot
     * clears the target and returns true.
     */
    public final boolean overlapsRect(short[] bullet) {
        // box marks that the current rect ended the shot. tmp only becomes true just before the
        // method returns.
        boolean box;
        boolean tmp = false;
        BATTLE:
        for (int i = 0; bullet != null && i < bullet.length-3; i+=4) {
            short[] copy;
            box = false;
            ACTOR:{
                short[] shoot = {bullet[i], bullet[i+1], bullet[i+2], bullet[i+3]};
                // shoot, hit and copy all refer to the same new array.
                short[] hit = copy = shoot;
                BattleUnit _this = this;
                Sprite[] sprites = GameController.world.objects;
                int count = 0;
                while (sprites != null && count < sprites.length) {
                    if (sprites[count] != null) {
                        if (sprites[count].visible) {
                            // direction is used as a kind tag here: 1 is an actor, 12 a treasure
                            // box, 5 a panel and 13 a machine.
                            if (sprites[count].direction == 1) {

                                Actor actor = (Actor)sprites[count];
                                // With flag 2 in mask the shot pierces: an actor already in
                                // hitMemory is skipped, and each new one is recorded by its timer.
                                // Without that flag the first hit ends the shot. Actors on this
                                // unit's side are never hit.
                                if (
                                    (!BattleUnit.checkMask(_this.mask, (byte) 2)
                                    ||
                                    !ArrayUtil.contains(_this.hitMemory, actor.timer))
                                    && actor.side != _this.side
                                    && DrawUtil.intersects(actor.getBoxes(2), shoot)
                                   ) {
                                   // The actor only takes the attack while this unit's splash size is 0 or
                                   // less; the hit effect spawns either way.
                                   if (_this.size <= 0) {
                                      actor.onHit(_this.damage, _this.screenX, _this.screenY, _this.knockback, _this.effectId, shoot);
                                   }

                                   BattleEffect.spawn(_this, copy, false);

                                   if (BattleUnit.checkMask(_this.mask, (byte) 2)) {
                                       // hitMemory grows by one entry per distinct actor hit. box
                                       // stays false, so the scan and the flight go on.
                                       _this.hitMemory = ArrayUtil.append(_this.hitMemory, actor.timer);
                                   } else {
                                       box = true;
                                       break ACTOR;
                                   }
                                   
                                }
                            } else if (sprites[count].direction == 12) {

                                TreasureBox box3 = (TreasureBox)sprites[count];
                                // triggerBoxAt decides whether the box reacts; any trigger ends
                                // the shot.
                                if (TreasureBox.triggerBoxAt(box3, shoot)) {
                                    BattleEffect.spawn(_this, copy, false);

                                    box = true;
                                    break ACTOR;
                                }
                            } else if (sprites[count].direction == 5) {
                                ItemPanel panel = (ItemPanel)sprites[count];
                                // The non-short-circuit | runs both tests: one-way walls (type 6)
                                // through hitsRect and solid rects (type 7) through intersects.
                                if (_this.hitsRect(hit, panel.getBoxes(6)) | DrawUtil.intersects(hit, panel.getBoxes(7))) {
                                    BattleEffect.spawn(_this, copy, false);

                                    box = true;
                                    break ACTOR;
                                }
                            } else if (sprites[count].direction == 13) {

                                Machine machine = (Machine)sprites[count];
                                if (DrawUtil.intersects(machine.getBoxes(2), shoot)) {
                                    // Machines take the base damage with no splash-size check,
                                    // unlike actors.
                                    machine.applyDamage(_this.damage);
                                    BattleEffect.spawn(_this, copy, false);

                                    box = true;
                                    break ACTOR;
                                }
                            }
                        }
                    }
                    count++;
                }

            }

            // Scene checks run only if no object ended the shot for this rect.
            if (!box) {

                short[] shoot2 = copy;
                BattleUnit _this = this;

                boolean box2;
                SCENE:{
                    box2 = false;
                    // Each placement row holds a tile index, x and y. offsetRects is given that x
                    // and y along with the rect type.
                    short[][] spawnTable = GameController.world.tilePlacements;
                    int count = 0;
                    while (spawnTable != null && count < spawnTable.length) {
                        SpriteTarget target = (GameController.world.tiles[spawnTable[count][0]]);

                        // There is no break, so every overlapping placement spawns its own effect
                        // in the same call.
                        if (target != null && _this.hitsRect(shoot2, target.offsetRects(spawnTable[count][1], spawnTable[count][2], 6))) {
                            BattleEffect.spawn(_this, copy, false);

                            box2 = true;
                        }

                        if (target != null && DrawUtil.intersects(shoot2, target.offsetRects(spawnTable[count][1], spawnTable[count][2], 7))) {
                            BattleEffect.spawn(_this, copy, false);

                            box2 = true;
                        }

                        count++;
                    }
                }

                if (box2) {
                    box = true;
                } else {

                    boolean box2TargetSprite;
                    TARGET_SPRITE:{
                         box2TargetSprite = false;
                         if (GameCanvas.instance.worldScreen.actionMenu.tileMap != null) {
                            // Map walls of type 6 use the one-way test. The effect variant flag is
                            // true only for headings 181..359.
                            if (_this.hitsRect(copy, GameCanvas.instance.worldScreen.actionMenu.tileMap.getRects(6))) {

                                if (_this.heading > 180 && _this.heading < 360) {
                                    BattleEffect.spawn(_this, copy, true);
                                } else {
                                    BattleEffect.spawn(_this, copy, false);
                                }

                                box2TargetSprite = true;
                            }

                            if (DrawUtil.intersects(copy, GameCanvas.instance.worldScreen.actionMenu.tileMap.getRects(7))) {
                                BattleEffect.spawn(_this, copy, false);
                                box2TargetSprite = true;
                            }

                         }

                    }

                    if (box2TargetSprite) {
                        box = true;
                    } else {

                        boolean box2Range;
                        RANGE:{
                            box2Range = false;
                            // Distance runs from the firing point to the current screen position.
                            // For example, with range 100 the shot ends on the first call after it
                            // has moved more than 100 from the start.
                            if (ArrayUtil.distance(_this.startX, _this.startY, _this.screenX, _this.screenY) > _this.range) {
                                // The effect spawns at the unit's own box, not at the tested rect.
                                BattleEffect.spawn(_this, _this.getBoxes(1), true);
                                box2Range = true;
                            }
                        }

                        if (box2Range) {
                            box = true;
                        } else {

                            boolean box2Target;
                            TARGET:{
                                box2Target = false;
                                // The shot also ends once its target is done: an actor in state
                                // 10, a box in state 2 or a machine in state 2.
                                if (_this.target != null) {
                                    if (_this.target.direction == 1) {
                                        if (((Actor)_this.target).state4 == 10) {
                                            box2Target = true;
                                        }
                                    } else if (_this.target.direction == 12) {
                                        if (((TreasureBox)_this.target).isInState((byte) 2)) {
                                            box2Target = true;
                                        }
                                    } else if (_this.target.direction == 13) {
                                        if (((Machine)_this.target).getState() == 2) {
                                           box2Target = true;
                                        }
                                    }
                                }
                            }

                            if (box2Target) {
                                box = true;
                            }
                        }
                    }
                }
            }

            tmp = tmp || box;

            // The first rect that ends the shot stops the loop, so later rects go untested.
            // Clearing target also stops homing.
            if (box) {
                target = null;
                return box;
            }
        } // end for

        return tmp;
    }

    /**
     * Returns a new array on each call, holding the integer position.
     */
    public final short[] getCenter() {
        return new short[]{screenX, screenY};
    }

    /**
     * Only type 1 yields a rect; any other type returns null.
     */
    public final short[] getBoxes(int type) {
        short[] rect = null;
        if (type == 1) {
            if (bodySprite != null) {
                // Moves the sprite to the current position first, so the returned box follows the
                // unit.
                bodySprite.setPosition(screenX, screenY);
                rect = bodySprite.getBoxesFor(bodySprite.getFrame(), 0, type);
            }
            if (rect == null) {
                // Fallback 5x5 box running from screenX-2 to screenX+2, and the same for y.
                rect = new short[]{(short)(screenX-2), (short)(screenY-2), (short)5, (short)5};
            }
        }
        return rect;
    }

    public final short[] getBounds() {
        short[] rect = null;
        if (bodySprite != null) {
           rect = bodySprite.getBounds();
        } else {
           // Relative fallback bounds used when there is no body sprite.
           rect = new short[]{-2, -5, 5, 5};
        }
        return rect;
    }

    public final void drawDebug(Graphics g) {
        short[] box = getBoxes(1);
        // Outlines each four-value rect of the type-1 box.
        for (int j = 0; box != null && j < box.length-3; j+=4) {
            CheatForm.debugRect(g, box[j], box[j+1], box[j+2], box[j+3]);
        }
    }


    // ===================
    private void updateHeading() {
        if (bodySprite != null) {
            int tmp;
            // The +8 offset centres each of the 24 frames on a 15-degree sector. Headings 352..359
            // and 0..6 pick frame 0. Heading 7 gives tmp 15 and frame 1, and heading 351 gives tmp
            // 359 and frame 23.
            if (
                (tmp = (heading+8)%360) < 15
            ) {
                bodySprite.setFrame(0);
            } else if (
                tmp >= 15
                &&
                tmp < 30
            ) {
                bodySprite.setFrame(1);
            } else if (
                tmp >= 30
                &&
                tmp < 45
            ) {
                bodySprite.setFrame(2);
            } else if (
                tmp >= 45
                &&
                tmp < 60
            ) {
                bodySprite.setFrame(3);
            } else if (
                tmp >= 60
                &&
                tmp < 75
            ) {
                bodySprite.setFrame(4);
            } else if (
                tmp >= 75
                &&
                tmp < 90
            ) {
                bodySprite.setFrame(5);
            } else if (
                tmp >= 90
                &&
                tmp < 105
            ) {
                bodySprite.setFrame(6);
            } else if (
                tmp >= 105
                &&
                tmp < 120
            ) {
                bodySprite.setFrame(7);
            } else if (
                tmp >= 120
                &&
                tmp < 135
            ) {
                bodySprite.setFrame(8);
            } else if (
                tmp >= 135
                &&
                tmp < 150
            ) {
                bodySprite.setFrame(9);
            } else if (
                tmp >= 150
                &&
                tmp < 165
            ) {
                bodySprite.setFrame(10);
            } else if (
                tmp >= 165
                &&
                tmp < 180
            ) {
                bodySprite.setFrame(11);
            } else if (
                tmp >= 180
                &&
                tmp < 195
            ) {
                bodySprite.setFrame(12);
            } else if (
                tmp >= 195
                &&
                tmp < 210
            ) {
                bodySprite.setFrame(13);
            } else if (
                tmp >= 210
                &&
                tmp < 225
            ) {
                bodySprite.setFrame(14);
            } else if (
                tmp >= 225
                &&
                tmp < 240
            ) {
                bodySprite.setFrame(15);
            } else if (
                tmp >= 240
                &&
                tmp < 255
            ) {
                bodySprite.setFrame(16);
            } else if (
                tmp >= 255
                &&
                tmp < 270
            ) {
                bodySprite.setFrame(17);
            } else if (
                tmp >= 270
                &&
                tmp < 285
            ) {
                bodySprite.setFrame(18);
            } else if (
                tmp >= 285
                &&
                tmp < 300
            ) {
                bodySprite.setFrame(19);
            } else if (
                tmp >= 300
                &&
                tmp < 315
            ) {
                bodySprite.setFrame(20);
            } else if (
                tmp >= 315
                &&
                tmp < 330
            ) {
                bodySprite.setFrame(21);
            } else if (
                tmp >= 330
                &&
                tmp < 345
            ) {
                bodySprite.setFrame(22);
            } else if (
                tmp >= 345
                &&
                tmp < 360
            ) {
                bodySprite.setFrame(23);
            }
        }

        // Velocity is rebuilt from heading and speed on every heading change.
        long vel[] = DrawUtil.computeAngleBounds(heading, speed);
        velX = vel[0]; velY = vel[1];
    }

    /**
     * Tests rect against one-way walls. All walls are skipped at heading 0 or 180. At 1..179 a
     * wall is skipped when frameRect[1] >= its y + h, and at 181..359 when frameRect[1] < y + h.
     * Example: a wall at y 100 with height 4 has bottom 104; an owner value of 90 tests it at
     * heading 90 but skips it at heading 270.
     */
    private boolean hitsRect(short[] rect, short[] lines) {
        boolean hit = false;
        if (lines != null) {
            for (int j = 0; j < lines.length-3; j+=4) {
                boolean tmp = false;
                if (heading==0 || heading==180) {
                    tmp = true;
                } else if (heading>0 && heading<180) {
                    if ( (frameRect[1] >= (lines[j+1]+lines[j+3])) ) {
                        tmp = true;
                    }
                } else if (heading>180 && heading<360) {
                    if ( (frameRect[1] < (lines[j+1]+lines[j+3])) ) {
                        tmp = true;
                    }
                }
                // Returns true on the first wall that applies and overlaps. Trailing groups of
                // fewer than four values are ignored.
                if (!tmp && DrawUtil.intersects(rect, new short[]{lines[j],lines[j+1],lines[j+2],lines[j+3]})) {
                    hit = true;
                    break;
                }
            }
        }
        return hit;
    }

}
