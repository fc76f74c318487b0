/*
 * Builds an enemy actor from one row of parallel GameData stat tables, then runs its per-tick AI
 * and damage handling. The constructor reads the row for the given id, scales hp and damage by
 * game mode, and loads the sprite. register adds the enemy to the world and to the static enemies
 * list, and updateAll walks that list once per call. For each enemy, updateAll either runs the
 * normal idle, move and attack logic and checks whether a special skill triggers, or, while
 * skillDone is set, steps the triggered skill through its numbered phases. onHit lowers currentHp,
 * may stagger or push the enemy, and calls die at zero hp. die sets state 10 and rolls loot;
 * updateAll later calls unregister on the corpse once its removal conditions hold.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy actor. Its stats come from the GameData tables at the row where its id sits in enemyTypeIds.
 * Every live instance is held in the static enemies list, which updateAll drives once per tick.
 */
public final class Bullet extends Actor
{
    /**
     * Id used to find this enemy's row in enemyTypeIds; the value 22 also switches off attacking
     * and blocking and enables the special check in checkHit, and die reports it to Stats and
     * PlayRecord.
     */
    public short enemyId;
    /**
     * Hp ceiling after the game-mode scaling in the constructor; onHit also divides by it for the
     * retreat percentage and the battle-target hp floor.
     */
    public int maxHp;
    /**
     * Upper distance bound for the facing-based range check in updateAll; the constructor doubles
     * it to get detectRange.
     */
    private short attackRange;
    /**
     * At or below this distance the target counts as in range whatever way the enemy faces;
     * setMinRange can overwrite the table value.
     */
    private short minRange;
    /**
     * While inRangeLatched is set, a target closer than this still counts as in range even outside
     * attackRange or the facing cone.
     */
    private short detectRange;
    public short attackDamage;
    /**
     * Subtracted from every incoming damage value in onHit before anything else, so hits at or
     * below armor do nothing.
     */
    private short armor;
    /**
     * Selects the attack style: 0 and -1 test reach against the target's type-2 boxes, -2 tests
     * type-1 boxes and kills itself when its attack animation ends, and any other value is looked
     * up in mapData to pick a projectile kind and range.
     */
    private short targetType;
    /**
     * Milliseconds between ranged shots, path recomputes and behaviour-5 area attacks; idle
     * wandering waits four times this value.
     */
    private short attackInterval;
    /**
     * Clamped to at most 10 in the constructor; onHit scales knockback by (10 - defenseRate) / 10,
     * so 4 turns a push of 20 into 12.
     */
    private byte defenseRate;
    /**
     * 0 means no special skill; 1 to 5 each select one skill trigger and phase sequence in
     * updateAll, and 4 also makes onHit ignore damage outside punctureMode 2.
     */
    private byte behaviorType;
    /**
     * Percent of maxHp that must pile up inside one retreatInterval window before a non-fatal hit
     * can stagger; 0 lets every hit stagger.
     */
    private byte retreatPercent;
    /**
     * Length in seconds of the damage window used with retreatPercent.
     */
    private byte retreatInterval;
    /**
     * When false and game mode 2 is not active, updateAll leaves the corpse of this enemy
     * registered.
     */
    private boolean alwaysChase;
    private byte attackKnockback;
    /**
     * Lets updateAll recompute a PathFinder route toward the target; a triggered skill also clears
     * the current route when this is set.
     */
    private boolean canRepath;
    public int currentHp;
    /**
     * Time of the last finished attack, stagger or walk; compared with attackInterval to gate
     * ranged shots and idle wandering.
     */
    private long lastActionTime;
    /**
     * Set by die; updateAll keeps the corpse for at least 2000 ms after it.
     */
    private long deathTime;
    /**
     * Start of the current retreat damage window, with 0 meaning no window is open.
     */
    private long windowStart;
    private int damageInWindow;
    /**
     * Set by each non-fatal hit and cleared when the target leaves detectRange, so a struck enemy
     * keeps chasing farther than attackRange.
     */
    private boolean inRangeLatched;
    /**
     * Distance to the target stored by the last range check; the skill triggers read this stored
     * value rather than measuring again.
     */
    private int distance;
    private int targetAngle;
    /**
     * Angle handed to Battle.spawn; set by computeAimAngle or fixed at 90 by behaviour 5's mode 2.
     */
    private int aimAngle;
    /**
     * When set and the target is not in range, updateAll walks the enemy toward the centre of this
     * rectangle.
     */
    private short[] targetBox;
    /**
     * Index of the next waypoint in path; the route is dropped once the index passes its last
     * entry.
     */
    private short pathIndex;
    /**
     * Waypoints from PathFinder, each read as an x,y pair; null means move straight at the target.
     */
    private short[][] path;
    /**
     * Time of the last route recompute, checked against attackInterval; a triggered skill resets
     * it to 0 so the next chase recomputes at once.
     */
    private long lastPathTime;
    /**
     * True once a skill has triggered; updateAll then runs only the skill phases until the last
     * phase sets it back to false.
     */
    private boolean skillDone;
    /**
     * Step counter inside the running skill, advanced by updateAll and reset to 0 when the skill
     * ends.
     */
    private byte phase;
    /**
     * Extra painter drawn after the enemy in paint; while it is non-null, getBounds reports the
     * whole map instead of the sprite box.
     */
    private Paintable effect;
    /**
     * Fixed-point x,y offset computed when behaviour 1 triggers and applied each tick during steps
     * 8 to 12 of the dash.
     */
    private long[] skillTarget;
    /**
     * Ticks spent with the stored distance between 90 and 110 for behaviour 1; reaching 100
     * triggers the dash and zeroes the count.
     */
    private byte chargeCounter;
    /**
     * Behaviour 2 sets this after 5000 ms of waiting; the skill then fires as soon as the target
     * is within 160.
     */
    private boolean chargingPhase;
    private long chargeStart;
    /**
     * Behaviour 3 skill kind: 1 is the lunge and strike, 2 is the area effect placed on the
     * target, 0 is none.
     */
    private byte punctureState;
    private byte punctureCounter;
    /**
     * Ticks the behaviour-3 lunge pauses with the animation stopped; three ticks pass before the
     * strike starts.
     */
    private byte waitCounter;
    /**
     * Area animation for behaviour 3, loaded on first use and then reused from the field on later
     * triggers.
     */
    private SpriteAnimation punctureEffect;
    /**
     * Behaviour 4 skill kind: 1 is the lunge and strike, 2 is the projectile attack during which
     * onHit accepts damage, 0 is none.
     */
    private byte punctureMode;
    private byte punctureTimer;
    private byte pierceCounter;
    /**
     * Start of behaviour 4's 15000 ms timer that forces punctureMode 2; 0 means the timer is not
     * running.
     */
    private long pierceStart;
    /**
     * Start of the 3000 ms wait after behaviour 4's projectile attack before the enemy returns to
     * state 0.
     */
    private long stunStart;
    /**
     * Behaviour 5 skill kind: 1 is the area effect every attackInterval ms, 2 is the projectile
     * attack every 15000 ms, 0 is none.
     */
    private byte mortarMode;
    private long mortarStart;
    private SpriteAnimation mortarEffect;
    private long ultimateStart;
    private long ultimateDelayStart;
    /**
     * Every registered enemy, kept in step with the world by register and unregister; it must be
     * assigned before either of them or updateAll runs.
     */
    public static Vector enemies;
    
    /**
     * Reads the table row whose index matches id in enemyTypeIds, copies each stat, applies mode
     * scaling, loads the sprite, and aims the enemy at the hero. super.timer gets a fresh id from
     * SaveData, which unregister later uses to choose how to remove the enemy from the world.
     */
    public Bullet(int id, final int posX, final int posY, final int state, final int resourceFlag) {
        final short index = GameData.indexOfShort(GameData.enemyTypeIds, id);
        super.timer = SaveData.takeNextId();
        this.enemyId = (short) id;
        // Picks one of the sprite variants listed in tileRows for this row at random; the chosen
        // entry decides below how the sprite is loaded.
        final byte variant = (byte) DrawUtil.randomRange(0, GameData.tileRows[index].length - 1);
        this.maxHp = GameData.enemyMaxHps[index];
        this.attackRange = GameData.enemyAttackRanges[index];
        this.minRange = GameData.enemyMinRanges[index];
        // Shifting left by one doubles the range, so an attackRange of 80 gives a detectRange of
        // 160.
        this.detectRange = (short)(this.attackRange << 1);
        this.attackDamage = GameData.enemyDamages[index];
        this.armor = GameData.enemyArmors[index];
        this.targetType = GameData.enemyTargetTypes[index];
        this.attackInterval = GameData.enemyAttackIntervals[index];
        // The clamp keeps the knockback factor (10 - defenseRate) in onHit at zero or above for
        // table values over 10.
        this.defenseRate = ((GameData.enemyDefenseRates[index] > 10) ? 10 : GameData.enemyDefenseRates[index]);
        this.behaviorType = GameData.enemyBehaviors[index];
        this.retreatPercent = GameData.enemyRetreatPercents[index];
        this.retreatInterval = GameData.enemyRetreatIntervals[index];
        this.alwaysChase = (GameData.enemyAlwaysChase[index] == 1);
        this.attackKnockback = GameData.enemyKnockbacks[index];
        this.canRepath = (GameData.enemyCanRepath[index] == 1);
        if (SaveData.isGameMode(0)) {
            // Row of the current difficulty level in the difficulty rate tables.
            final short difficultyIndex = GameData.indexOfByte(GameData.friendData, SaveData.difficultyNumber);
            // In mode 0, difficulty scales hp and attackDamage as percentages. For example, 500 hp at
            // 150 becomes 750.
            this.maxHp = this.maxHp * GameData.difficultyHpRates[difficultyIndex] / 100;
            // The product is computed in int and then cast back to short, so the scaled damage
            // must fit in a short.
            this.attackDamage = (short)(this.attackDamage * GameData.difficultyDamageRates[difficultyIndex] / 100);
        }
        else if (SaveData.isGameMode(2)) {
            // In mode 2, hp grows by PlayRecord.getHp percent; for example a getHp of 20 turns 500
            // hp into 600.
            this.maxHp = this.maxHp * (100 + PlayRecord.getHp()) / 100;
        }
        // Starts at full hp after scaling, so the onHit and retreat math work against the scaled
        // maximum.
        this.currentHp = this.maxHp;
        SpriteAnimation sprite = new SpriteAnimation();
        // A positive variant entry picks a named picture group through rankIconData; otherwise the
        // whole animation file for the stage name is loaded.
        if (GameData.tileRows[index][variant] > 0) {
            final short picIndex = GameData.indexOfByte(GameData.rankIconData, GameData.tileRows[index][variant]);
            sprite.load("/enemy/" + GameData.stageNames[index], "pics", GameData.menuGroups[picIndex], GameData.subMenuGroups[picIndex], resourceFlag);
        }
        else {
            sprite = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/enemy/" + GameData.stageNames[index], resourceFlag, true);
        }
        // Places the actor on the enemy side at the given position with the starting state.
        this.load(Actor.ENEMY_SIDE, sprite, GameData.menuFlags[index], posX, posY, 0, state);
        // Every distance, angle and reach test in updateAll reads this target, so the hero must
        // exist before an enemy is built.
        super.target = SaveData.hero;
    }
    
    /**
     * Draws the sprite first, then an optional debug label, then any active skill effect on top.
     */
    public final void paint(final Graphics graphics) {
        this.draw(graphics);
        if (Config.debug) {
            // 16777215 is 0xFFFFFF, white; anchor 33 is Graphics.HCENTER | Graphics.BOTTOM,
            // centring the label above the foot position.
            graphics.setColor(16777215);
            graphics.drawString("\u8840\u91cf\uff1a" + this.currentHp, this.x, this.getFootY(), 33);
        }
        // Set only while a behaviour 3 or 5 area skill runs, so the effect animation is painted
        // over the enemy.
        if (this.effect != null) {
            this.effect.paint(graphics);
        }
    }
    
    /**
     * Turns an animation group plus the facing direction in state into a frame index. Groups 0 to
     * 4 hold four directions each (frames 0 to 19), while groups from 5 on hold eight directions
     * starting at 20. For example group 1 facing 2 gives frame 6, and group 6 facing 5 gives 20 +
     * 8 + 5 = 33.
     */
    private void setAnimationFrame(final int group) {
        if (this.animation != null) {
            int frame;
            if (group <= 4) {
                // Four-direction groups fold diagonal states 4 to 7 back onto 0 to 3 before the
                // index is built.
                if (this.state > 3) {
                	this.state -= 4;
                }
                frame = group * 4 + this.state;
            }
            else {
                frame = 20 + ((group - 5) * 8 + this.state);
            }
            // When the chosen frame has no steps, it falls back to the frame four slots earlier
            // and adjusts state to match.
            if (this.animation.getLengthOf(frame) <= 0) {
            	this.state -= 4;
                frame -= 4;
            }
            // The step is reset only when the frame actually changes, so calling this each tick
            // with the same group does not restart the animation.
            if (this.animation.getFrame() != frame) {
                this.animation.setFrame(frame);
                this.animation.setStep(0);
            }
        }
    }
    
    /**
     * Maps a status code to an animation group and then hands it to setMode. Once hp is 0, only
     * the death status 10 is accepted, so a dead enemy cannot be sent back into any other state.
     * The mapping is 0 to group 0, 1 to 1, 11 to 2, 5 to 3, 10 to 4, 3 to 5 and 4 to 6.
     */
    public final void setState(final byte newStatus) {
        if (this.currentHp <= 0 && newStatus != 10) {
            return;
        }
        this.state4 = newStatus;
        if (this.state4 == 0) {
            this.setAnimationFrame(0);
        }
        else if (this.state4 == 1) {
            this.setAnimationFrame(1);
        }
        else if (this.state4 == 11) {
            this.setAnimationFrame(2);
        }
        else if (this.state4 == 3) {
            this.setAnimationFrame(5);
        }
        else if (this.state4 == 4) {
            this.setAnimationFrame(6);
        }
        else if (this.state4 == 5) {
            this.setAnimationFrame(3);
        }
        else if (this.state4 == 10) {
            this.setAnimationFrame(4);
        }
        else if (this.state4 == 12) {
            // Status 12 replays the raw frame saved in power by getFrameOf instead of using a
            // group.
            this.animation.setFrame(super.power);
            this.animation.setStep(0);
        }
        this.setMode(this.state4);
    }
    
    /**
     * Inverse of the setState mapping: it finds the frame's group and returns the status that
     * plays it. Frames past the last known group store the frame in power and return 12, so
     * setState(12) can replay it. For example frame 30 gives (30 - 20) / 8 + 5 = 6 and status 4,
     * while frame 36 gives group 7, sets power to 36 and returns 12.
     */
    public final byte getFrameOf(final int frame) {
        int group;
        if (frame / 4 <= 5) {
            group = frame / 4;
        }
        else {
            group = (frame - 20) / 8 + 5;
        }
        final byte kind = (byte)group;
        byte result;
        if (kind == 1) {
            result = 1;
        }
        else if (kind == 2) {
            result = 11;
        }
        else if (kind == 0) {
            result = 0;
        }
        else if (kind == 3) {
            result = 5;
        }
        else if (kind == 4) {
            result = 10;
        }
        else if (kind == 5) {
            result = 3;
        }
        else if (kind == 6) {
            result = 4;
        }
        else {
            super.power = (short)frame;
            result = 12;
        }
        return result;
    }
    
    /**
     * Recovers the facing direction encoded in a frame index, matching the layout used by
     * setAnimationFrame. For example frame 6 gives 6 % 4 = 2, and frame 29 gives (29 - 12) % 8 =
     * 1, the same direction that built it. Frames that map to status 12 have no encoded direction,
     * so the current state is returned. Calling getFrameOf here may also overwrite power.
     */
    public final byte getActionOf(final int frame) {
        int direction;
        if (this.getFrameOf(frame) != 12) {
            if (frame / 4 <= 4) {
                direction = frame % 4;
            }
            else {
                direction = (frame - 12) % 8;
            }
        }
        else {
            direction = super.state;
        }
        return (byte)direction;
    }
    
    public final short[] getBounds() {
        // While an area effect is active, the reported bounds start at minus the map size and span
        // twice it, covering the whole map instead of the sprite box.
        if (this.effect != null) {
            return new short[] { (short)(-GameCanvas.instance.worldScreen.actionMenu.mapWidth), (short)(-GameCanvas.instance.worldScreen.actionMenu.mapHeight), (short)(GameCanvas.instance.worldScreen.actionMenu.mapWidth << 1), (short)(GameCanvas.instance.worldScreen.actionMenu.mapHeight << 1) };
        }
        return super.getBounds();
    }
    
    /**
     * Returns the angle from the anchor point of the given attack boxes to the centre of the
     * target's type-2 box. Without a type-2 box it aims at the target's x and half its frame
     * height above its y. When no attack boxes are passed it prints a message and returns 0.
     */
    private int computeAimAngle(final short[] attackBoxes) {
        int angle = 0;
        if (attackBoxes != null) {
            final short[] anchorPoint = Battle.getAnchorPoint(this.state, attackBoxes);
            int targetX = super.target.x;
            int targetY = super.target.y - super.target.animation.getFrameBounds()[3] / 2;
            final short[] boxes;
            if ((boxes = super.target.getBoxes(2)) != null) {
                targetX = boxes[0] + boxes[2] / 2;
                targetY = boxes[1] + boxes[3] / 2;
            }
            angle = ArrayUtil.angleBetween(anchorPoint[0], anchorPoint[1], targetX, targetY);
        }
        else {
            System.out.println("Enemy \u8ba1\u7b97\u8fdc\u7a0b\u653b\u51fb\u89d2\u5ea6\u5931\u8d25\uff0c\u653b\u51fb\u6846\u4e3a\u7a7a");
        }
        return angle;
    }
    
    /**
     * Joins the type-3 rectangles from every step of the given frame into one flat array, or
     * returns null when no step has any. updateAll probes frames 28 plus a direction this way to
     * learn the enemy's attack reach.
     */
    private short[] collectTargetBoxes(final int frame) {
        short[] array = null;
        for (int i = 0; i < this.animation.getLengthOf(frame); ++i) {
            final short[] rectByType;
            if ((rectByType = this.getRectByType(frame, i, 3)) != null) {
                for (int j = 0; j < rectByType.length; ++j) {
                    array = ArrayUtil.append(array, rectByType[j]);
                }
            }
        }
        return array;
    }
    
    /**
     * Fires one projectile from the anchor of the current step's type-3 boxes along aimAngle;
     * steps without such boxes fire nothing. Since callers invoke this every tick, the number of
     * shots follows how many animation steps carry type-3 boxes.
     */
    private void spawnProjectile(final int kind, final int range) {
        final short[] boxes;
        if ((boxes = this.getBoxes(3)) != null) {
            final short[] anchorPoint = Battle.getAnchorPoint(this.state, boxes);
            Battle.spawn(kind, this.attackDamage, Actor.ENEMY_SIDE, this.attackKnockback, range, anchorPoint[0], anchorPoint[1], this.aimAngle, this, super.target);
        }
    }
    
    public final void onHit(final int damage, final int hitX, final int hitY, final int knockback, final int effectId, final short[] hitBox) {
        // Dead, hidden or zero-damage hits are ignored outright, with no hp change and no hit
        // effect.
        if (this.state4 != 10 && this.visible && damage > 0) {
            boolean immune = false;
            // Behaviour 4 takes damage only while punctureMode is 2, the projectile attack.
            if (this.behaviorType == 4) {
                immune = (this.punctureMode != 2);
            }
            if (immune) {
                return;
            }
            // Armor is a flat reduction; for example 30 damage against armor 12 deals 18, and any
            // result of 0 or less does nothing.
            int dealt = damage - this.armor;
            // The kill cheat replaces the damage with the remaining hp so the hit is always fatal.
            if (CheatForm.kill) {
                dealt = this.currentHp;
            }
            if (dealt > 0) {
                int capped = dealt;
                if (GameController.inFight && GameController.battleTarget != null && this.equals(GameController.battleTarget)) {
                    // On battleTarget, damage may not push hp below endHpPercent percent of
                    // maxHp. For example, with maxHp 1000, endHpPercent 30 and currentHp 400, the
                    // cap is 100, so hp stops at 300.
                    final int floor = this.currentHp - this.maxHp * GameController.endHpPercent / 100;
                    if (capped > floor) {
                        capped = floor;
                    }
                }
                // Clamps damage to the hp left so currentHp stops at 0 instead of going negative.
                int applied = capped;
                if (capped > this.currentHp) {
                    applied = this.currentHp;
                }
                this.currentHp -= applied;
                // The angle is taken before die runs so the hit effect below still gets a
                // direction on a fatal hit.
                final int hitAngle = this.getBackAngle(hitX, hitY);
                if (this.currentHp <= 0) {
                    this.die();
                }
                else {
                    // With retreatPercent set, a hit staggers only when damage in the current
                    // window reaches that percent of maxHp. For example, with maxHp 1000, 20
                    // percent and a 3 second window, hits of 100 then 120 inside 3 s reach 22
                    // percent, so the second hit staggers and the window resets. An expired window
                    // restarts from this hit's damage.
                    boolean stagger = true;
                    if (this.retreatPercent > 0) {
                        if (this.windowStart == 0L) {
                            this.windowStart = System.currentTimeMillis();
                        }
                        else if (System.currentTimeMillis() - this.windowStart >= this.retreatInterval * 1000) {
                            this.windowStart = System.currentTimeMillis();
                            this.damageInWindow = 0;
                        }
                        this.damageInWindow += applied;
                        if (this.damageInWindow * 100 / this.maxHp >= this.retreatPercent) {
                            this.windowStart = 0L;
                            this.damageInWindow = 0;
                        }
                        else {
                            stagger = false;
                        }
                    }
                    // When the hero's active type is 1, half of the staggers are cancelled at
                    // random.
                    if (SaveData.hero.getActiveType() == 1 && (byte)DrawUtil.randomRange(0, 100) < 50) {
                        stagger = false;
                    }
                    if (stagger) {
                        // A stagger stops any running effect, plays the hurt status 5 and restarts
                        // the action timer so idle wandering waits again.
                        this.stopEffect();
                        this.setState((byte)5);
                        this.lastActionTime = System.currentTimeMillis();
                        // Knockback is applied only when step is non-zero, scaled by defenseRate
                        // as described on that field.
                        if (this.step != 0) {
                            this.pushByAngle(knockback * (10 - this.defenseRate) / 10, hitAngle);
                        }
                    }
                    this.inRangeLatched = true;
                }
                // The hit effect is played for fatal and non-fatal hits alike.
                this.playEffect(effectId, hitAngle, hitBox);
            }
        }
    }
    
    private void die() {
        // Setting hp to 0 first makes setState reject every status except 10 from here on.
        this.currentHp = 0;
        final Bullet self = this;
        final short index = GameData.indexOfShort(GameData.enemyTypeIds, self.enemyId);
        // Each loot entry in animFrames for this row is rolled once against its percent in
        // spriteSheets; a row with no entries drops nothing.
        for (int i = 0; GameData.animFrames[index] != null && i < GameData.animFrames[index].length; ++i) {
            if (DrawUtil.randomRange(0, 100) < GameData.spriteSheets[index][i]) {
                // The entry is copied so FloatingReward gets its own array and the table row is
                // left untouched.
                final short[] reward = DrawUtil.cloneShorts(GameData.animFrames[index][i]);
                // For a behaviour-0 enemy while the hero's active type is 1, rewards of kind 2
                // whose loot type is 3 are skipped.
                if (self.behaviorType == 0 && SaveData.hero.getActiveType() == 1 && reward[0] == 2) {
                    final short rewardIndex = GameData.indexOfShort(GameData.rewardIds, reward[1]);
                    if (GameData.lootData[rewardIndex] == 3) {
                        continue;
                    }
                }
                FloatingReward.spawn(reward, self.x, self.y, true);
            }
        }
        // Status 10 plays the death group; updateAll later removes the corpse using deathTime.
        this.setState((byte)10);
        GameController.world.relocateObject(this);
        this.deathTime = System.currentTimeMillis();
        Stats.advanceProgress(this.enemyId);
        if (SaveData.isGameMode(2)) {
            PlayRecord.recordKill(this.enemyId);
        }
    }
    
    /**
     * Returns -1 when enemy 22 overlaps a player-side actor's type-1 box with the given
     * rectangles, and 0 in every other case. Only sprites whose direction field is 1 are cast to
     * Actor and tested.
     */
    public final int checkHit(final Sprite sprite, final short[] array) {
        int result = 0;
        if (sprite.direction == 1) {
            final Actor actor = (Actor)sprite;
            if (this.enemyId == 22 && actor.side == Actor.PLAYER_SIDE && DrawUtil.intersects(array, actor.getBoxes(1))) {
                result = -1;
            }
        }
        return result;
    }
    
    /**
     * False only for enemy 22, which relies on checkHit instead.
     */
    public final boolean canAttack() {
        return this.enemyId != 22;
    }
    
    public final boolean canBeBlocked() {
        return this.enemyId != 22;
    }
    
    /**
     * Replaces the table minimum range used by the range check in updateAll.
     */
    public final void setMinRange(final int range) {
        this.minRange = (short)range;
    }
    
    /**
     * A null rectangle stops the walk toward a box when the target is out of range.
     */
    public final void setTargetBox(final short[] targetBox) {
        this.targetBox = targetBox;
    }
    
    public final boolean isExcluded() {
        // True when the enemy's id is not listed in noAimEnemyIds.
        return !ArrayUtil.contains(GameData.noAimEnemyIds, this.enemyId);
    }
    
    /**
     * Drives every registered enemy for one tick, by index over the enemies list. Each enemy is
     * updated first; the AI below is skipped entirely while the closeAi cheat is on. A living
     * enemy either runs normal idle, chase and attack logic followed by the skill trigger checks,
     * or, with skillDone set, advances the running skill. A dead enemy is unregistered once its
     * removal conditions all hold.
     */
    public static void updateAll() {
        for (int i = 0; i < Bullet.enemies.size(); ++i) {
            final Bullet enemy = (Bullet)Bullet.enemies.elementAt(i);
            enemy.update();
            final Bullet current = enemy;
            if (!CheatForm.closeAi) {
                if (current.state4 != 10) {
                    // Outside player-controlled idle play, every living enemy is forced back to status
                    // 0.
                    if (GameController.isPlayerInControl() && GameController.isIdle()) {
                        // Inactive enemies get their update call but make no AI decisions.
                        if (current.active) {
                            if (!current.skillDone) {
                                final Bullet mover = current;
                                // No new decision is made while attacking (4) or playing status 11
                                // or 12; those are finished further below.
                                if (current.state4 != 4 && mover.state4 != 11 && mover.state4 != 12) {
                                    final Bullet seeker = mover;
                                    boolean inRange = false;
                                    rangeCheck: {
                                        // The range test runs only when the target is an Actor
                                        // still alive; otherwise inRange stays false and distance
                                        // keeps its last value.
                                        if (seeker.target.direction == 1 && ((Actor)seeker.target).state4 != 10) {
                                            seeker.distance = ArrayUtil.distance(seeker.x, seeker.y, seeker.target.x, seeker.target.y);
                                            if (seeker.distance > seeker.minRange) {
                                                if (seeker.distance <= seeker.attackRange) {
                                                    final Sprite target = seeker.target;
                                                    // Example: facing state 0 accepts angles 45 to 134,
                                                    // so a target at angle 100 within attackRange is in
                                                    // range at once.
                                                    final int angle = ArrayUtil.angleBetween(seeker.x, seeker.y, target.x, target.y);
                                                    boolean facing = false;
                                                    // Only counts when the target lies in the quarter the enemy faces
                                                    if (seeker.state == 0 ? angle >= 45 && angle < 135
                                                            : seeker.state == 1 ? angle >= 225 && angle < 315
                                                            : seeker.state == 2 ? angle >= 135 && angle < 225
                                                            : seeker.state == 3 && (angle < 45 || angle >= 315 && angle < 359 || angle == 0)) {
                                                        facing = true;
                                                    }
                                                    if (facing) {
                                                        inRange = true;
                                                        break rangeCheck;
                                                    }
                                                }
                                                // A target outside the cone or attackRange still
                                                // counts while the enemy is latched from a hit and
                                                // the target is closer than detectRange; otherwise
                                                // the latch is dropped.
                                                if (seeker.inRangeLatched && seeker.distance < seeker.detectRange) {
                                                    inRange = true;
                                                }
                                                else {
                                                    seeker.inRangeLatched = false;
                                                }
                                            }
                                            else {
                                                // Closer than minRange, the target counts as in
                                                // range with no facing test.
                                                inRange = true;
                                            }
                                        }
                                    }
                                    if (inRange) {
                                        boolean blocked = false;
                                        final Bullet attacker = mover;
                                        // Probes frame 28 plus the direction toward the target; if
                                        // that frame has no type-3 boxes, blocked stays false and
                                        // the enemy moves instead of attacking.
                                        final byte direction = DrawUtil.directionForAngle(attacker.angleTo((short[])null, (short[])null), false);
                                        short[] array;
                                        if ((array = attacker.collectTargetBoxes(direction + 28)) != null) {
                                            // Melee types compare the probe boxes with the
                                            // target's hit boxes; a ranged type compares distance
                                            // with its projectile range, so a range of 150 accepts
                                            // a target 120 away.
                                            if (attacker.targetType == 0) {
                                                if (DrawUtil.intersects(array, attacker.target.getBoxes(2))) {
                                                    blocked = true;
                                                }
                                            }
                                            else if (attacker.targetType == -1) {
                                                if (DrawUtil.intersects(array, attacker.target.getBoxes(2))) {
                                                    blocked = true;
                                                }
                                            }
                                            else if (attacker.targetType == -2) {
                                                if (DrawUtil.intersects(array, attacker.target.getBoxes(1))) {
                                                    blocked = true;
                                                }
                                            }
                                            else {
                                                final short projectileIndex = GameData.indexOfByte(GameData.mapData, attacker.targetType);
                                                if (attacker.distance <= GameData.damageTable[projectileIndex]) {
                                                    blocked = true;
                                                }
                                            }
                                        }
                                        if (blocked) {
                                            // Turns to face the target whenever it is within
                                            // reach, whether or not an attack starts this tick.
                                            attacker.setAction(direction);
                                        }
                                        if (blocked) {
                                            if (mover.isMyTurn()) {
                                                boolean inAction = false;
                                                // Type 0 waits for the current animation to reach
                                                // its last step, types -1 and -2 start at once, and
                                                // ranged types re-aim and wait attackInterval ms
                                                // since lastActionTime before computing aimAngle
                                                // from the probe frame.
                                                if (mover.targetType == 0) {
                                                    if (mover.animation.getStep() >= mover.animation.getFrameLength() - 1) {
                                                        inAction = true;
                                                    }
                                                }
                                                else if (mover.targetType == -1) {
                                                    inAction = true;
                                                }
                                                else if (mover.targetType == -2) {
                                                    inAction = true;
                                                }
                                                else {
                                                    mover.targetAngle = mover.getTargetAngle();
                                                    mover.setAction(DrawUtil.directionFromAngle(mover.targetAngle));
                                                    if (System.currentTimeMillis() - mover.lastActionTime >= mover.attackInterval) {
                                                        mover.aimAngle = mover.computeAimAngle(mover.collectTargetBoxes(28 + mover.state));
                                                        inAction = true;
                                                    }
                                                }
                                                if (inAction) {
                                                    mover.setState((byte)4);
                                                }
                                            }
                                        }
                                        else {
                                            // With canRepath, a fresh route from the current
                                            // position to the target is requested at most once per
                                            // attackInterval ms and followed from its first
                                            // waypoint.
                                            if (mover.canRepath && System.currentTimeMillis() - mover.lastPathTime >= mover.attackInterval) {
                                                mover.pathIndex = 0;
                                                mover.path = PathFinder.findPath(mover.x, mover.y, mover.target.x, mover.target.y, 16, mover.animation.getBoxesAt(mover.animation.getFrame(), 0, 1, 0, 0), GameCanvas.instance.worldScreen.actionMenu.collectSpriteRects(), GameCanvas.instance.worldScreen.actionMenu.getViewBounds(), true, 100);
                                                mover.lastPathTime = System.currentTimeMillis();
                                            }
                                            if (mover.path != null) {
                                                // Heads for the current waypoint, but only moves if
                                                // the sprite's rectangle placed at that waypoint
                                                // collides with nothing; otherwise it waits this
                                                // tick.
                                                mover.targetAngle = mover.angleTo(new short[] { mover.x, mover.y, 1, 1 }, new short[] { mover.path[mover.pathIndex][0], mover.path[mover.pathIndex][1], 1, 1 });
                                                final short[] rect = mover.animation.getBoxesAt(mover.animation.getFrame(), 0, 1, 0, 0);
                                                if (!collidesWithAny(mover, null, new short[] { (short)(mover.path[mover.pathIndex][0] + rect[0]), (short)(mover.path[mover.pathIndex][1] + rect[1]), rect[2], rect[3] })) {
                                                    // computeAngleBounds gives a fixed-point offset of
                                                    // step length along the angle, converted to whole
                                                    // pixels by FixedMath.toInt.
                                                    final long[] computeAngleBounds = DrawUtil.computeAngleBounds(mover.targetAngle, mover.step);
                                                    final int stepX = FixedMath.toInt(computeAngleBounds[0]);
                                                    final int stepY = FixedMath.toInt(computeAngleBounds[1]);
                                                    final int dx = mover.path[mover.pathIndex][0] - mover.x;
                                                    final int dy = mover.path[mover.pathIndex][1] - mover.y;
                                                    // Never step past the next waypoint
                                                    final int moveX = Math.abs(stepX) < Math.abs(dx) ? stepX : dx;
                                                    final int moveY = Math.abs(stepY) < Math.abs(dy) ? stepY : dy;
                                                    mover.moveTo(DrawUtil.directionForAngle(mover.targetAngle, false), moveX, moveY, false);
                                                    // A waypoint counts as reached only on an exact
                                                    // position match, which the clamped move above makes
                                                    // possible.
                                                    if (mover.x == mover.path[mover.pathIndex][0] && mover.y == mover.path[mover.pathIndex][1]) {
                                                        ++mover.pathIndex;
                                                    }
                                                    if (mover.pathIndex > mover.path.length - 1) {
                                                        mover.path = null;
                                                    }
                                                }
                                            }
                                            else {
                                                // Without a route, the enemy moves straight along
                                                // the angle toward the target.
                                                mover.targetAngle = mover.angleTo((short[])null, (short[])null);
                                                mover.moveByAngle(mover.targetAngle);
                                            }
                                        }
                                    }
                                    else if (mover.targetBox != null) {
                                        mover.targetAngle = ArrayUtil.angleBetween(mover.x, mover.y, mover.targetBox[0] + mover.targetBox[2] / 2, mover.targetBox[1] + mover.targetBox[3] / 2);
                                        mover.moveByAngle(mover.targetAngle);
                                    }
                                    else if (mover.state4 == 0) {
                                        boolean inAction = false;
                                        if (mover.attackInterval <= 0) {
                                            if (mover.animation.getStep() >= mover.animation.getFrameLength() - 1) {
                                                inAction = true;
                                            }
                                        }
                                        else if (System.currentTimeMillis() - mover.lastActionTime >= mover.attackInterval << 2) {
                                            inAction = true;
                                        }
                                        if (inAction) {
                                            // Picks a random direction from 0 to 3 and starts
                                            // walking with status 1.
                                            mover.setAction(DrawUtil.randomRange(0, 3));
                                            mover.setState((byte)1);
                                        }
                                    }
                                    else if (mover.state4 == 1) {
                                        // Walking lasts one pass of the walk animation, then
                                        // returns to idle and restarts the wait.
                                        if (mover.animation.getStep() >= mover.animation.getFrameLength() - 1) {
                                            mover.setState((byte)0);
                                            mover.lastActionTime = System.currentTimeMillis();
                                        }
                                        else {
                                            mover.setActionIndex(mover.state);
                                        }
                                    }
                                    else {
                                        mover.setState((byte)0);
                                    }
                                }
                                // The attack hits or fires on every tick of status 4; strike and
                                // spawnProjectile themselves depend on the current step's boxes.
                                if (mover.state4 == 4) {
                                    final Bullet striker = mover;
                                    if (mover.state4 == 4) {
                                        if (striker.targetType == 0) {
                                            striker.strike(striker.attackDamage, striker.attackKnockback);
                                        }
                                        else if (striker.targetType != -1 && striker.targetType != -2) {
                                            final short projectileIndex = GameData.indexOfByte(GameData.mapData, striker.targetType);
                                            striker.spawnProjectile(GameData.hitBoxes[projectileIndex], GameData.damageTable[projectileIndex]);
                                        }
                                        else {
                                            striker.strike(striker.attackDamage, striker.attackKnockback);
                                            if (striker.animation.getStep() >= striker.animation.getFrameLength() - 1) {
                                                striker.die();
                                            }
                                        }
                                    }
                                    // The end of each attack animation restarts the attackInterval
                                    // wait used by ranged types.
                                    if (mover.animation.getStep() >= mover.animation.getFrameLength() - 1) {
                                        mover.lastActionTime = System.currentTimeMillis();
                                    }
                                }
                                else if (mover.state4 == 11 && mover.animation.getStep() >= mover.animation.getFrameLength() - 1) {
                                    mover.setState((byte)0);
                                }
                                // Decide whether the special skill of this behaviour type triggers
                                final Bullet caster = current;
                                if (current.behaviorType == 1) {
                                    // Behaviour 1 counts ticks whose stored distance lies in 90 to
                                    // 110; the count is kept while outside that window, and at 100
                                    // the dash offset is set with length (distance - 10) / 6, so
                                    // 100 gives 15.
                                    if (caster.distance >= 90 && caster.distance <= 110) {
                                        if (caster.chargeCounter >= 100) {
                                            caster.distance = ArrayUtil.distance(caster.x, caster.y, caster.target.x, caster.target.y);
                                            caster.targetAngle = caster.getTargetAngle();
                                            caster.skillTarget = DrawUtil.computeAngleBounds(caster.targetAngle, (caster.distance - 10) / 6);
                                            caster.skillDone = true;
                                            caster.chargeCounter = 0;
                                        }
                                        else {
                                            ++caster.chargeCounter;
                                        }
                                    }
                                }
                                else if (caster.behaviorType == 2) {
                                    // Behaviour 2 first waits 5000 ms, then triggers on the first
                                    // tick the stored distance is 160 or less.
                                    if (!caster.chargingPhase) {
                                        if (caster.chargeStart <= 0L) {
                                            caster.chargeStart = System.currentTimeMillis();
                                        }
                                        if (System.currentTimeMillis() - caster.chargeStart >= 5000L) {
                                            caster.chargingPhase = true;
                                            caster.chargeStart = 0L;
                                        }
                                    }
                                    else if (caster.distance <= 160) {
                                        caster.skillDone = true;
                                        caster.chargingPhase = false;
                                    }
                                }
                                else if (caster.behaviorType == 3) {
                                    // Behaviour 3 triggers the lunge after 100 ticks at 100 to
                                    // 200, while a target farther than 200 triggers the area
                                    // attack at once, with the effect animation rewound to its
                                    // start.
                                    if (caster.distance >= 100 && caster.distance <= 200) {
                                        if (caster.punctureCounter >= 100) {
                                            caster.punctureState = 1;
                                            caster.skillDone = true;
                                            caster.punctureCounter = 0;
                                        }
                                        else {
                                            ++caster.punctureCounter;
                                        }
                                    }
                                    if (!caster.skillDone && caster.distance > 200) {
                                        caster.punctureEffect = DrawUtil.loadAnimationIfMissing(caster.punctureEffect, "/enemy/kdf_puncture.av", 0, true);
                                        caster.punctureEffect.setFrame(0);
                                        caster.punctureEffect.setStep(0);
                                        caster.punctureState = 2;
                                        caster.skillDone = true;
                                    }
                                }
                                else if (caster.behaviorType == 4) {
                                    // Behaviour 4 starts a 15000 ms timer on its first tick and
                                    // forces the projectile mode when it expires; otherwise 100
                                    // ticks at 100 to 200 trigger the lunge.
                                    if (caster.pierceStart == 0L) {
                                        caster.pierceStart = System.currentTimeMillis();
                                    }
                                    else if (System.currentTimeMillis() - caster.pierceStart >= 15000L) {
                                        caster.punctureMode = 2;
                                        caster.skillDone = true;
                                        caster.pierceStart = 0L;
                                    }
                                    if (!caster.skillDone && caster.distance >= 100 && caster.distance <= 200) {
                                        if (caster.punctureTimer >= 100) {
                                            caster.punctureMode = 1;
                                            caster.skillDone = true;
                                            caster.punctureTimer = 0;
                                        }
                                        else {
                                            ++caster.punctureTimer;
                                        }
                                    }
                                }
                                else if (caster.behaviorType == 5) {
                                    // Behaviour 5 forces the projectile mode every 15000 ms;
                                    // failing that, it starts the area attack every attackInterval
                                    // ms, rewinding the effect animation.
                                    if (caster.ultimateStart == 0L) {
                                        caster.ultimateStart = System.currentTimeMillis();
                                    }
                                    else if (System.currentTimeMillis() - caster.ultimateStart >= 15000L) {
                                        caster.mortarMode = 2;
                                        caster.skillDone = true;
                                        caster.ultimateStart = 0L;
                                    }
                                    if (!caster.skillDone) {
                                        if (caster.mortarStart == 0L) {
                                            caster.mortarStart = System.currentTimeMillis();
                                        }
                                        else if (System.currentTimeMillis() - caster.mortarStart >= caster.attackInterval) {
                                            caster.mortarMode = 1;
                                            caster.mortarEffect = DrawUtil.loadAnimationIfMissing(caster.mortarEffect, "/enemy/kdf_puncture.av", 0, true);
                                            caster.mortarEffect.setFrame(0);
                                            caster.mortarEffect.setStep(0);
                                            caster.skillDone = true;
                                            caster.mortarStart = 0L;
                                        }
                                    }
                                }
                                // Clearing the route and zeroing lastPathTime makes the enemy
                                // recompute a path on its first chase after the skill.
                                if (caster.skillDone && caster.canRepath) {
                                    caster.pathIndex = 0;
                                    caster.path = null;
                                    caster.lastPathTime = 0L;
                                }
                            }
                            else {
                                // Run the triggered skill step by step
                                final Bullet caster = current;
                                // Behaviour 1 phases: 0 faces the target and starts frame 36 plus
                                // the direction through startRetreat, 1 moves by skillTarget on
                                // steps 8 to 12 while striking each tick, and 2 waits for status 0
                                // before clearing the skill.
                                if (current.behaviorType == 1) {
                                    if (caster.phase == 0) {
                                        caster.targetAngle = caster.getTargetAngle();
                                        caster.setAction(DrawUtil.directionForAngle(caster.targetAngle, true));
                                        caster.startRetreat(36 + caster.state, 1, caster.state, false);
                                        ++caster.phase;
                                    }
                                    else if (caster.phase == 1) {
                                        if (caster.animation.getStep() >= 8 && caster.animation.getStep() <= 12) {
                                            moveWithCollision(caster, FixedMath.toInt(caster.skillTarget[0]), FixedMath.toInt(caster.skillTarget[1]));
                                        }
                                        // During the skill, strikes pass attackDamage + 10 instead of
                                        // attackDamage.
                                        caster.strike(caster.attackDamage + 10, caster.attackKnockback);
                                        if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                            ++caster.phase;
                                        }
                                    }
                                    else if (caster.phase == 2 && caster.state4 == 0) {
                                        caster.phase = 0;
                                        caster.skillTarget = null;
                                        caster.skillDone = false;
                                    }
                                }
                                else if (caster.behaviorType == 2) {
                                    // Behaviour 2 phases: 0 faces the target, starts frame 36 plus
                                    // the direction and aims from that frame's boxes; 1 fires; 2
                                    // waits for status 0.
                                    if (caster.phase == 0) {
                                        caster.targetAngle = caster.getTargetAngle();
                                        caster.setAction(DrawUtil.directionForAngle(caster.targetAngle, true));
                                        caster.startRetreat(36 + caster.state, 1, caster.state, false);
                                        caster.aimAngle = caster.computeAimAngle(caster.collectTargetBoxes(caster.animation.getFrame()));
                                        ++caster.phase;
                                    }
                                    else if (caster.phase == 1) {
                                        final short[] boxes;
                                        if ((boxes = caster.getBoxes(3)) != null) {
                                            final short[] anchorPoint = Battle.getAnchorPoint(caster.state, boxes);
                                            // Each tick with type-3 boxes fires five kind-52 shots
                                            // of range 160 in a fan; aimAngle 90 gives 45, 65, 90,
                                            // 115 and 135.
                                            Battle.spawn(52, caster.attackDamage, Actor.ENEMY_SIDE, caster.attackKnockback, 160, anchorPoint[0], anchorPoint[1], caster.aimAngle, caster, caster.target);
                                            Battle.spawn(52, caster.attackDamage, Actor.ENEMY_SIDE, caster.attackKnockback, 160, anchorPoint[0], anchorPoint[1], caster.aimAngle - 45, caster, caster.target);
                                            Battle.spawn(52, caster.attackDamage, Actor.ENEMY_SIDE, caster.attackKnockback, 160, anchorPoint[0], anchorPoint[1], caster.aimAngle + 45, caster, caster.target);
                                            Battle.spawn(52, caster.attackDamage, Actor.ENEMY_SIDE, caster.attackKnockback, 160, anchorPoint[0], anchorPoint[1], caster.aimAngle - 25, caster, caster.target);
                                            Battle.spawn(52, caster.attackDamage, Actor.ENEMY_SIDE, caster.attackKnockback, 160, anchorPoint[0], anchorPoint[1], caster.aimAngle + 25, caster, caster.target);
                                        }
                                        if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                            ++caster.phase;
                                        }
                                    }
                                    else if (caster.phase == 2 && caster.state4 == 0) {
                                        caster.phase = 0;
                                        caster.skillDone = false;
                                    }
                                }
                                else if (caster.behaviorType == 3) {
                                    // Lunge phases: wind up on frame 36 plus the direction; at its
                                    // end jump to distance - 10 toward the target (150 gives 140)
                                    // and freeze the animation; wait three ticks; play frame 8
                                    // plus the direction striking with attackDamage + 10; then
                                    // wait for status 0.
                                    if (caster.punctureState == 1) {
                                        if (caster.phase == 0) {
                                            caster.targetAngle = caster.getTargetAngle();
                                            caster.setAction(DrawUtil.directionForAngle(caster.targetAngle, true));
                                            caster.startRetreat(36 + caster.state, 1, caster.state, false);
                                            ++caster.phase;
                                        }
                                        else if (caster.phase == 1) {
                                            if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                                caster.distance = ArrayUtil.distance(caster.x, caster.y, caster.target.x, caster.target.y);
                                                caster.targetAngle = caster.getTargetAngle();
                                                final long[] computeAngleBounds = DrawUtil.computeAngleBounds(caster.targetAngle, caster.distance - 10);
                                                moveWithCollision(caster, FixedMath.toInt(computeAngleBounds[0]), FixedMath.toInt(computeAngleBounds[1]));
                                                caster.animation.animating = false;
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 2) {
                                            ++caster.waitCounter;
                                            if (caster.waitCounter >= 3) {
                                                caster.waitCounter = 0;
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 3) {
                                            caster.animation.animating = true;
                                            caster.startRetreat(8 + caster.state, 1, caster.state, false);
                                            ++caster.phase;
                                        }
                                        else if (caster.phase == 4) {
                                            caster.strike(caster.attackDamage + 10, caster.attackKnockback);
                                            if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 5 && caster.state4 == 0) {
                                            caster.punctureState = 0;
                                            caster.phase = 0;
                                            caster.skillDone = false;
                                        }
                                    }
                                    else if (caster.punctureState == 2) {
                                        // Area phases: frames 40 then 41 play; at their end the
                                        // effect is placed on the target and painted through
                                        // MenuPainter; each tick it advances and hits with its
                                        // type-3 boxes; at its last step the effect is cleared and
                                        // frame 42 plays.
                                        if (caster.phase == 0) {
                                            caster.startRetreat(40, 1, 41, false);
                                            ++caster.phase;
                                        }
                                        else if (caster.phase == 1) {
                                            if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                                caster.punctureEffect.setPosition(caster.target.x, caster.target.y);
                                                caster.effect = new MenuPainter(caster);
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 2) {
                                            caster.hitOthers(caster.punctureEffect.getBoxes(3), caster.attackDamage, caster.attackKnockback);
                                            caster.punctureEffect.advance(false);
                                            if (caster.punctureEffect.getStep() >= caster.punctureEffect.getFrameLength() - 1) {
                                                caster.effect = null;
                                                caster.startRetreat(42, 1, caster.state, false);
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 3 && caster.state4 == 0) {
                                            caster.punctureState = 0;
                                            caster.phase = 0;
                                            caster.skillDone = false;
                                        }
                                    }
                                }
                                else if (caster.behaviorType == 4) {
                                    // Behaviour 4 mode 1 runs the same lunge, pause and strike
                                    // sequence as behaviour 3's punctureState 1.
                                    if (caster.punctureMode == 1) {
                                        if (caster.phase == 0) {
                                            caster.targetAngle = caster.getTargetAngle();
                                            caster.setAction(DrawUtil.directionForAngle(caster.targetAngle, true));
                                            caster.startRetreat(36 + caster.state, 1, caster.state, false);
                                            ++caster.phase;
                                        }
                                        else if (caster.phase == 1) {
                                            if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                                caster.distance = ArrayUtil.distance(caster.x, caster.y, caster.target.x, caster.target.y);
                                                caster.targetAngle = caster.getTargetAngle();
                                                final long[] computeAngleBounds = DrawUtil.computeAngleBounds(caster.targetAngle, caster.distance - 10);
                                                moveWithCollision(caster, FixedMath.toInt(computeAngleBounds[0]), FixedMath.toInt(computeAngleBounds[1]));
                                                caster.animation.animating = false;
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 2) {
                                            ++caster.pierceCounter;
                                            if (caster.pierceCounter >= 3) {
                                                caster.pierceCounter = 0;
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 3) {
                                            caster.animation.animating = true;
                                            caster.startRetreat(8 + caster.state, 1, caster.state, false);
                                            ++caster.phase;
                                        }
                                        else if (caster.phase == 4) {
                                            caster.strike(caster.attackDamage + 10, caster.attackKnockback);
                                            if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 5 && caster.state4 == 0) {
                                            caster.punctureMode = 0;
                                            caster.phase = 0;
                                            caster.skillDone = false;
                                        }
                                    }
                                    else if (caster.punctureMode == 2) {
                                        // Projectile mode: frames 40 and 50 plus the direction
                                        // toward the target play, aimed from the current frame's
                                        // boxes; kind-51 shots of range 300 fire each tick with
                                        // boxes; then a 3000 ms wait ends with status 0 and
                                        // removes the damage immunity.
                                        if (caster.phase == 0) {
                                            caster.targetAngle = caster.getTargetAngle();
                                            caster.startRetreat(40 + DrawUtil.directionForAngle(caster.targetAngle, false), 1, 50 + DrawUtil.directionForAngle(caster.targetAngle, false), false);
                                            caster.aimAngle = caster.computeAimAngle(caster.collectTargetBoxes(caster.animation.getFrame()));
                                            ++caster.phase;
                                        }
                                        else if (caster.phase == 1) {
                                            caster.spawnProjectile(51, 300);
                                            if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                                caster.stunStart = System.currentTimeMillis();
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 2 && System.currentTimeMillis() - caster.stunStart >= 3000L) {
                                            caster.setState((byte)0);
                                            caster.stunStart = 0L;
                                            caster.punctureMode = 0;
                                            caster.phase = 0;
                                            caster.skillDone = false;
                                        }
                                    }
                                }
                                else if (caster.behaviorType == 5) {
                                    // Behaviour 5 mode 1: plays frame 24 plus the direction,
                                    // places the effect on the target painted through
                                    // StatusBarPainter, then advances it and hits with its type-3
                                    // boxes each tick until its last step.
                                    if (caster.mortarMode == 1) {
                                        if (caster.phase == 0) {
                                            caster.startRetreat(24 + caster.state, 1, caster.state, false);
                                            caster.mortarEffect.setPosition(caster.target.x, caster.target.y);
                                            caster.effect = new StatusBarPainter(caster);
                                            ++caster.phase;
                                        }
                                        else if (caster.phase == 1) {
                                            caster.hitOthers(caster.mortarEffect.getBoxes(3), caster.attackDamage, caster.attackKnockback);
                                            caster.mortarEffect.advance(false);
                                            if (caster.mortarEffect.getStep() >= caster.mortarEffect.getFrameLength() - 1) {
                                                caster.effect = null;
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 2 && caster.state4 == 0) {
                                            caster.mortarMode = 0;
                                            caster.phase = 0;
                                            caster.skillDone = false;
                                        }
                                    }
                                    else if (caster.mortarMode == 2) {
                                        // Mode 2 faces the target but fires kind-51 shots of range
                                        // 300 at a fixed angle of 90, then waits 3000 ms before
                                        // returning to status 0.
                                        if (caster.phase == 0) {
                                            caster.targetAngle = caster.getTargetAngle();
                                            caster.startRetreat(DrawUtil.directionForAngle(caster.targetAngle, false), 1, DrawUtil.directionForAngle(caster.targetAngle, false), false);
                                            caster.aimAngle = 90;
                                            ++caster.phase;
                                        }
                                        else if (caster.phase == 1) {
                                            caster.spawnProjectile(51, 300);
                                            if (caster.animation.getStep() >= caster.animation.getFrameLength() - 1) {
                                                caster.ultimateDelayStart = System.currentTimeMillis();
                                                ++caster.phase;
                                            }
                                        }
                                        else if (caster.phase == 2 && System.currentTimeMillis() - caster.ultimateDelayStart >= 3000L) {
                                            caster.setState((byte)0);
                                            caster.ultimateDelayStart = 0L;
                                            caster.mortarMode = 0;
                                            caster.phase = 0;
                                            caster.skillDone = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        current.setState((byte)0);
                    }
                }
                else {
                    // A corpse is removed only when it has an animation, is allowed to go
                    // (alwaysChase or mode 2), its death animation has ended and 2000 ms have
                    // passed since death.
                    final Bullet corpse = current;
                    if (current.animation == null) {
                        continue;
                    }
                    if (!corpse.alwaysChase && !SaveData.isGameMode(2)) {
                        continue;
                    }
                    if (corpse.animation.getStep() < corpse.animation.getFrameLength() - 1) {
                        continue;
                    }
                    if (System.currentTimeMillis() - corpse.deathTime < 2000L) {
                        continue;
                    }
                    // Removal takes the corpse out of both the world and the enemies list.
                    unregister(corpse);
                }
            }
        }
    }
    
    /**
     * True as soon as any enemy has a status other than 10; an empty list gives false.
     */
    public static boolean hasActiveEnemies() {
        boolean found = false;
        for (int i = 0; i < Bullet.enemies.size(); ++i) {
            if (((Bullet)Bullet.enemies.elementAt(i)).state4 != 10) {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * The world draws and collides the enemy, while the list is what updateAll drives, so both
     * additions are needed.
     */
    public static void register(final Bullet bullet) {
        GameController.world.addObject(bullet);
        Bullet.enemies.addElement(bullet);
    }
    
    /**
     * If the world can still find the enemy's character by its timer id it is removed as a plain
     * object, otherwise as a dynamic one; the list entry is dropped either way.
     */
    public static void unregister(final Bullet element) {
        if (GameController.findCharacter(element.timer) != null) {
            GameController.world.removeObject(element);
        }
        else {
            GameController.world.removeDynamicObject(element);
        }
        Bullet.enemies.removeElement(element);
    }
    
    /**
     * Gives same-package code the behaviour 3 area animation that updateAll positions on the
     * target and advances each tick.
     */
    static SpriteAnimation getPunctureEffect(final Bullet bullet) {
        return bullet.punctureEffect;
    }
    
    /**
     * Gives same-package code the behaviour 5 area animation that updateAll positions on the
     * target and advances each tick.
     */
    static SpriteAnimation getMortarEffect(final Bullet bullet) {
        return bullet.mortarEffect;
    }
}
