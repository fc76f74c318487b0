/*
 * Builds projectile and area-effect objects from the GameData row that matches an ammunition id,
 * and keeps the live ones in a static list. spawn looks up the id and builds one or seven
 * BattleUnit objects or one BattleSprite, depending on the row's category. Each new object that
 * starts clear of the owner's type-3 box and its own type-1 box goes into activeEffects and into
 * the world. updateAll moves each listed effect through the subclass update and removes it once
 * overlapsRect reports a hit against its own type-1 box, playing its sound. applyToTargets damages
 * actors, treasure boxes and machines inside a square around getCenter.
 */
import java.util.Vector;

public abstract class Battle extends Sprite {
    private byte category;
    public byte speed;
    public int damage;
    public short size;
    public String label;
    public byte[] mask;
    private SoundPlayer hitSound;
    public String iconName;
    public String hitAnimName;
    public byte effectId;
    public byte side;
    public byte knockback;
    private static Vector activeEffects = new Vector();

    /**
     * Copies every per-id stat from the GameData row whose npcIds entry equals id, so id must be
     * present there; spawn checks this before building any effect. Direction 8 is the tag for this
     * kind of sprite, in the same way applyToTargets reads 1, 12 and 13 as actor, treasure box and
     * machine.
     */
    public Battle(int id, int bonusDamage, byte side, int knockback) {
        this.direction = 8;
        short index = GameData.indexOfShort(GameData.npcIds, id);
        this.category = GameData.flagData[index];
        this.speed = GameData.stateData[index];
        // Damage is the row's base value plus the bonus, cut to short; for example base 30 and
        // bonus 5 give 35.
        this.damage = (short) (GameData.bossIds[index] + bonusDamage);
        this.size = GameData.itemCounts[index];
        this.label = GameData.buttonLabels[index];
        this.mask = GameData.colorTable[index];
        this.hitSound = GameCanvas.getClip((short) GameData.volumeData[index]);
        this.iconName = GameData.tipTexts[index];
        this.hitAnimName = GameData.errorTexts[index];
        this.effectId = GameData.settingsData[index];
        this.side = side;
        this.knockback = (byte) knockback;
    }

    public abstract void update();

    public abstract short[] getBoxes(int type);

    public abstract boolean overlapsRect(short[] rect);

    public abstract short[] getCenter();

    /**
     * Nothing happens when size is zero or negative. Otherwise a size-by-size square is centred on
     * getCenter; a centre of (100,60) with size 20 gives {90,50,20,20}.
     */
    public final void applyToTargets() {
        if (this.size > 0) {
            Sprite[] sprites = GameController.world.objects;
            short[] center = getCenter();
            short[] area = new short[] { (short) (center[0] - this.size / 2), (short) (center[1] - this.size / 2),
                    this.size, this.size };

            for (int i = 0; sprites != null && i < sprites.length; ++i) {
                if (sprites[i] != null) {
                    // The direction tag decides which cast is made, so a sprite tagged 1, 12 or 13
                    // must really be an Actor, TreasureBox or Machine.
                    if (sprites[i].direction == 1) {
                        Actor enemy = (Actor) sprites[i];
                        if (DrawUtil.intersects(enemy.getBoxes(2), area)
                                && enemy.side != this.side) {
                            // The square's centre is passed as the hit origin, together with the
                            // knockback and the effect id.
                            enemy.onHit(this.damage, center[0], center[1], this.knockback, this.effectId, null);
                        }
                    } else if (sprites[i].direction == 12) {
                        if (TreasureBox.triggerBoxAt((TreasureBox) sprites[i], area)) {
                        }
                    } else if (sprites[i].direction == 13) {
                        Machine obstacle = (Machine) sprites[i];
                        if (DrawUtil.intersects(obstacle.getBoxes(2), area)) {
                            obstacle.applyDamage(this.damage);
                        }
                    }
                }
            }

            // The scene shake is set on every call with a positive size, even when nothing inside
            // the square was hit.
            BattleScene.setShakePattern((byte) 6, new byte[] { 3, -3, 2, -2, 1, -1, 1, -1 });
        }
    }

    /**
     * i only advances when an effect stays. Removing an element shifts the next one into slot i,
     * so stepping i after a removal would skip that element.
     */
    public static void updateAll() {
        if (activeEffects.size() > 0) {
            int i = 0;

            while (i < activeEffects.size()) {
                Battle effect = (Battle) activeEffects.elementAt(i);
                effect.update();
                // The end test runs after the move: an effect ends once it overlaps its own type-1
                // box, and the hit sound plays at that moment.
                if (effect.overlapsRect(effect.getBoxes(1))) {
                    GameCanvas.playClip(effect.hitSound);
                    activeEffects.removeElement(effect);
                    if (effect.category == 1) {
                        GameController.world.removeObject(effect);
                    } else if (effect.category == 2) {
                        GameController.world.removeObject(effect);
                    }
                } else {
                    ++i;
                }
            }

        }
    }

    /**
     * position is {x, y, width, height}. Anchors 0 to 7 pick bottom-centre, top-centre,
     * left-middle, right-middle, bottom-left, top-right, top-left and bottom-right. Any other
     * value returns (0,0). For example, {10,20,40,30} with anchor 0 gives (30,50).
     */
    public static short[] getAnchorPoint(byte anchor, short[] position) {
        short x = 0, y = 0;
        if (anchor == 0) {
            x = (short) (position[0] + position[2] / 2);
            y = (short) (position[1] + position[3]);
        } else if (anchor == 1) {
            x = (short) (position[0] + position[2] / 2);
            y = position[1];
        } else if (anchor == 2) {
            x = position[0];
            y = (short) (position[1] + position[3] / 2);
        } else if (anchor == 3) {
            x = (short) (position[0] + position[2]);
            y = (short) (position[1] + position[3] / 2);
        } else if (anchor == 4) {
            x = position[0];
            y = (short) (position[1] + position[3]);
        } else if (anchor == 5) {
            x = (short) (position[0] + position[2]);
            y = position[1];
        } else if (anchor == 6) {
            x = position[0];
            y = position[1];
        } else if (anchor == 7) {
            x = (short) (position[0] + position[2]);
            y = (short) (position[1] + position[3]);
        }

        return new short[] { x, y };
    }

    /**
     * An unknown id logs the id and spawns nothing. A category other than 1 or 2 leaves effects
     * null, so the loop below adds nothing.
     */
    public static void spawn(int id, int bonusDamage, byte side, int knockback, int range, int x, int y,
            int angle, Sprite owner, Sprite target) {
        short index;
        if ((index = GameData.indexOfShort(GameData.npcIds, id)) < 0) {
            System.out.println("不存在的弹药编号，错误码：" + id);
        } else {
            byte category = GameData.flagData[index];
            Battle[] effects = null;
            if (category == 1) {
                // When mask holds 4, seven units are built with angle shifted by (i-3)*5, i.e.
                // -15 to +15 in steps of 5.
                if (hasFlag(id, (byte) 4)) {
                    effects = new BattleUnit[7];

                    for (int i = 0; i < 7; ++i) {
                        effects[i] = new BattleUnit(id, bonusDamage, side, knockback, range, x, y,
                                angle + (i - 3) * 5, owner, target);
                    }
                } else {
                    effects = new BattleUnit[] { new BattleUnit(id, bonusDamage, side, knockback, range, x, y,
                            angle, owner, target) };
                }
            } else if (category == 2) {
                effects = new BattleSprite[] { new BattleSprite(id, bonusDamage, side, knockback, x, y) };
            }

            // owner is read here, so it must be non-null whenever an effect was built. A
            // candidate that already overlaps either box is dropped, not added.
            for (int i = 0; effects != null && i < effects.length; ++i) {
                if (!effects[i].overlapsRect(owner.getBoxes(3))
                        && !effects[i].overlapsRect(effects[i].getBoxes(1))) {
                    activeEffects.addElement(effects[i]);
                    if (category == 1) {
                        GameController.world.addObject(effects[i]);
                    } else if (category == 2) {
                        GameController.world.addObject(effects[i]);
                    }
                }
            }

        }
    }

    public static void clearAll() {
        // The list is replaced rather than emptied. Effects that were already added to the world
        // are not removed from it here.
        activeEffects = new Vector();
    }

    /**
     * Stops at the first live effect on ENEMY_SIDE. An empty list gives false.
     */
    public static boolean hasEnemyShots() {
        boolean has = false;

        for (short i = 0; i < activeEffects.size(); ++i) {
            if (((Battle) activeEffects.elementAt(i)).side == Actor.ENEMY_SIDE) {
                has = true;
                break;
            }
        }

        return has;
    }

    /**
     * True when the id's mask row contains flag; id must exist in npcIds.
     */
    public static boolean hasFlag(int id, byte flag) {
        short index = GameData.indexOfShort(GameData.npcIds, id);
        byte[] patterns = GameData.colorTable[index];
        return checkMask(patterns, flag);
    }

    /**
     * A match means any element of patterns equals target, as decided by ArrayUtil.contains.
     */
    public static boolean checkMask(byte[] patterns, byte target) {
        return ArrayUtil.contains(patterns, target);
    }
}
