/*
 * Places interactive boxes on the map from a tab-separated table, runs their closed, opening and
 * spent states, and lets an actor grab, push and trigger them. loadBoxData fills parallel static
 * tables; spawnBox reads them for a key, appends each box whose conditions pass to
 * GameController.weapons and the world, and restores its saved position and opened state from
 * SaveData. Each box's animation frame doubles as its state, and updateTreasureBoxes advances it
 * every third frame; an opening box with flag 2 deals damage and chains into triggerBoxAt on the
 * others. grabBox, moveBattleCursor, renderBattleCursor and releaseBox share holdingBox,
 * activeIndex and the side fields, and releaseBox writes the box position back to
 * SaveData.moveBoxData.
 */
import javax.microedition.lcdui.Graphics;

public final class TreasureBox extends Sprite {
	/**
	 * Per-row box tables, all indexed by the same row of the "box:" blocks; boxBonusTables holds
	 * the spawn conditions checked by spawnBox.
	 */
	private static short[] boxKeys; 
	private static short[] boxIds;
    private static byte[] boxNameIndices; 
	private static short[][] boxPositions;
    private static byte[] boxLevels; 
	private static byte[] boxGroups;
    private static short[][][] boxDropTables; 
	private static short[][][] boxBonusTables;
    /**
     * Per-type tables from the "type:" blocks; a box row's boxNameIndices value is looked up in
     * typeIds to find its type row.
     */
    private static byte[] typeIds; 
	private static String[] boxAssetNames; 
	private static byte[][] typeFlagSets;
    private static short[][] typeProperties; 
	/**
	 * Flag 1 lets a box be grabbed, flag 2 makes its opening deal damage, and flag 2 or 3 lets it
	 * be opened.
	 */
	public byte[] flags;
    private short boxId; 
	private boolean repeatable; 
	private short pointValue; 
	/**
	 * Set on the first damaging step so later steps of the same opening pass 0 damage.
	 */
	private boolean rewardGiven;
    private static boolean holdingBox; 
	/**
	 * activeIndex indexes GameController.weapons for the held box and is -1 when none is held.
	 */
	public static short activeIndex = -1; 
	public static byte battleSide;
    public static byte[] battleAllowedDirs; 
	public static byte moveStep = 1;
    private static SpriteAnimation arrowSprite; 
	private static SpriteAnimation buttonSprite;

    private TreasureBox(SpriteAnimation anim) {
        this.direction = 12; 
		this.animation = anim; 
		this.timer = SaveData.takeNextId();
    }

    public final void paint(Graphics g) { 
		if (animation != null) animation.paint(g); 
	}
    public final void drawDebug(Graphics g) { 
		if (animation != null) animation.drawDebug(g); 
		}

    /**
     * Boxes of type 3 follow the current animation step; every other type uses step 0 of the
     * current frame.
     */
    public final short[] getBoxes(int type) {
        return type == 3 ? 
               animation.getBoxesFor(animation.getFrame(), animation.getStep(), type) :
               animation.getBoxesFor(animation.getFrame(), 0, type);
    }

    public final short[] getBounds() {
        return animation.getBounds();
    }

    private void applyState(byte state) {
        // The frame number is the box state, and the step is reset so the new state plays from its
        // start.
        animation.setFrame(state);
        animation.setStep(0);
    }

    public final void setPosition(int x, int y) {
        this.x = (short) x; 
		this.y = (short) y;
        animation.setPosition(x, y);
    }

    public final boolean isInState(byte state) {
        return animation.getFrame() == state ? true : false;
    }

    /**
     * Gives a y just above the top of the frame 0, step 0 bounds, e.g. y 100 with a top offset of
     * -20 gives 75.
     */
    public final short getDrawY() {
        short[] bb = animation.getBoundsAt(0, 0);
        return (short) (y + bb[1] - 5);
    }

    public static void updateTreasureBoxes() {
		for (int i = 0; GameController.weapons != null && i < GameController.weapons.length; ++i) {
			TreasureBox b = GameController.weapons[i];
			// Box animations advance only on frames where the counter is a multiple of 3.
			if (GameCanvas.instance.frameCounter % 3 == 0) {
				// Boxes in state 1 step their animation with false, all others with true
				if (b.animation.getFrame() == 1) {
					b.animation.advance(false); 
					short[] targets;
					if (ArrayUtil.contains(b.flags, 2) && (targets = b.getBoxes(3)) != null) {
						short dmg = 0;
						if (!b.rewardGiven) {
							// Damage is the box's pointValue only on its first hit step; knockback
							// is a tenth of it, e.g. 50 gives 5.
							BattleScene.setShakePattern((byte) 6, new byte[]{3, -3, 2, -2, 1, -1, 1, -1});
							dmg = b.pointValue;
							b.rewardGiven = true;
						}
						for (int j = 0; j < Bullet.enemies.size(); ++j) {
							Bullet bul = (Bullet) Bullet.enemies.elementAt(j);
							if (DrawUtil.intersects(bul.getBoxes(2), targets))
								bul.onHit(dmg, b.x, b.y, dmg / 10, 1, null);
						}
						if (DrawUtil.intersects(SaveData.hero.getBoxes(2), targets)) // Damage Hero
							SaveData.hero.onHit(dmg, b.x, b.y, dmg / 10, 2, null);
						// Each other box overlapping the hit area is passed to triggerBoxAt, which
						// can open it and set off a chain.
						for (int j = 0; GameController.weapons != null && j < GameController.weapons.length; ++j)
							if (GameController.weapons[j].boxId != b.boxId) // Ignore itself
								triggerBoxAt(GameController.weapons[j], targets); // Chain explosions
						for (int j = 0; GameController.effects != null && j < GameController.effects.length; ++j)
							if (DrawUtil.intersects(GameController.effects[j].getBoxes(2), targets))
								GameController.effects[j].applyDamage(dmg);
					}
					// The opening continues until its last step; only then does the box become
					// spent.
					if (b.animation.getStep() < b.animation.getFrameLength() - 1) continue;
					if (ArrayUtil.contains(b.flags, 3) || ArrayUtil.contains(b.flags, 2)) {
						b.applyState((byte) 2);
						// The id is recorded in openedBoxNums, so spawnBox brings the box back as
						// spent; a repeatable box also leaves the world.
						if (b.repeatable) GameController.world.removeObject(b);
						SaveData.openedBoxNums = ArrayUtil.append(SaveData.openedBoxNums, b.boxId);
					}
				} else {
					b.animation.advance(true);
				}
			}
		}
	}

    public static boolean isHoldingBox() {
        // A held box that has left state 0, such as one opened by a blast, is dropped before the
        // hold flag is reported.
        if (holdingBox && GameController.weapons[activeIndex].animation.getFrame() != 0)
            releaseBox(SaveData.hero); 
		return holdingBox;
    }

    public static void moveBattleCursor(byte dir) {
        if (holdingBox && activeIndex >= 0) {
            TreasureBox b = GameController.weapons[activeIndex]; 
			int dx = 0, dy = 0;
			// Directions: 2 is left, 3 right, 1 up and 0 down, each by moveStep pixels, with
			// collision.
			b.state = dir;
            if (b.state == 2) dx = -moveStep; 
			else if (b.state == 3) dx = moveStep;
            else if (b.state == 1) dy = -moveStep; 
			else if (b.state == 0) dy = moveStep;
            Actor.moveWithCollision(b, dx, dy);
        }
    }

    public static boolean tryMoveCursor(byte actualMoveDir, Sprite b, Sprite b2) {
        int dx = 0, dy = 0;
        if (actualMoveDir == 2) dx = -moveStep; 
		else if (actualMoveDir == 3) dx = moveStep;
        else if (actualMoveDir == 1) dy = -moveStep; 
		else if (actualMoveDir == 0) dy = moveStep;
        // Tests b's type 1 boxes, offset by one step in the given direction, against b2 alone.
        return Actor.collidesWithList(b, new Sprite[]{b2}, b.getBoxes(1), dx, dy);
    }

    public static void loadBattleSprites() {
        arrowSprite = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/pro_arrow.av", 1, true);
        buttonSprite = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/battle/pro_button_3.av", 1, true);
    }

    public static void renderBattleCursor(Graphics g, int scrollX, int scrollY) {
		// When the player is not in control, no prompt is drawn.
		if (!GameController.isPlayerInControl()) return;
		short active = -1;
		// With nothing held, the prompt goes to the first grabbable box that is active or whose
		// type 4 area contains the hero's position.
		if (!holdingBox) {
			for (int i = 0; GameController.weapons != null && i < GameController.weapons.length; ++i)
				if (GameController.weapons[i] != null)
					if (ArrayUtil.contains(GameController.weapons[i].flags, 1)
							&& (activeIndex == i || DrawUtil.intersects(new short[]{SaveData.hero.x, SaveData.hero.y, 0, 0}, GameController.weapons[i].getBoxes(4)))) {
						active = (short) i; break;
					}
		}
		else active = activeIndex;
		if (active < 0) return;
		g.translate(-scrollX, -scrollY);
		TreasureBox b = GameController.weapons[active];
		// The arrow sits just above a held box; the button sits above the box's frame height,
		// measured up from the bottom of its type 1 box.
		if (holdingBox) 
			arrowSprite.setPosition(b.x, b.getBoxes(1)[1] - 5);
        else 
			buttonSprite.setPosition(b.x, b.getBoxes(1)[1] + b.getBoxes(1)[3] - b.animation.getFrameBounds()[3] - 5);
        // The arrow shows frame 1 when movement is horizontal and frame 0 when it is vertical.
        if (ArrayUtil.contains(battleAllowedDirs, 2))
			arrowSprite.setFrame(1);
        else if (ArrayUtil.contains(battleAllowedDirs, 0)) arrowSprite.setFrame(0);
        if (holdingBox) arrowSprite.paint(g); else buttonSprite.paint(g);
        if (GameCanvas.instance.frameCounter % 3 == 0) { arrowSprite.advance(true); buttonSprite.advance(true);}
        g.translate(scrollX, scrollY);
    }

    public static boolean grabBox(Actor a) {
        // Calling this while holding acts as a toggle and releases the box.
        if (holdingBox) { releaseBox(a); return true; }
        for (short i = 0; GameController.weapons != null && i < GameController.weapons.length; ++i)
            if (GameController.weapons[i] != null && ArrayUtil.contains(GameController.weapons[i].flags, 1)
					&& DrawUtil.intersects(new short[]{a.x, a.y, 0, 0}, GameController.weapons[i].getBoxes(4))) {
                holdingBox = true; activeIndex = i;
                short[] ab = a.getBoxes(1), bb = GameController.weapons[i].getBoxes(1);
                // The side is where the actor stands relative to the box's type 1 box, e.g. an
                // actor box [10,0,8,8] ends at 18 on or before a box starting at 20, so the side
                // is 2 (left).
                if (ab[0] + ab[2] <= bb[0]) battleSide = 2;
                else if (ab[0] >= bb[0] + bb[2]) battleSide = 3;
                else if (ab[1] + ab[3] <= bb[1]) battleSide = 1;
                else if (ab[1] >= bb[1] + bb[3]) battleSide = 0;
                if (battleSide == 0 || battleSide == 1) {
                    battleAllowedDirs = new byte[]{0, 1};
                    // The actor is snapped flush against the side it came from and aligned with
                    // the box on the other axis; on the left side above it moves right by 20 - 18
                    // = 2.
                    if (battleSide == 0) Actor.moveWithCollision(a, GameController.weapons[i].x - a.x, bb[1] + bb[3] - ab[1]);
                    else Actor.moveWithCollision(a, GameController.weapons[i].x - a.x, bb[1] - (ab[1] + ab[3]));
                }
                else if (battleSide == 2 || battleSide == 3) {
                    battleAllowedDirs = new byte[]{2, 3};
                    if (battleSide == 2) Actor.moveWithCollision(a, bb[0] - (ab[0] + ab[2]), GameController.weapons[i].y - a.y + 6);
                    else Actor.moveWithCollision(a, bb[0] + bb[2] - ab[0], GameController.weapons[i].y - a.y + 6);
                }
                // The actor faces the allowed direction other than its side, e.g. side 2 faces 3,
                // toward the box, and then takes state 6.
                a.setAction(battleAllowedDirs[0] == battleSide ? battleAllowedDirs[1] : battleAllowedDirs[0]);
                a.setState((byte) 6); return true;
            }
		return false;
    }

    public static void releaseBox(Actor a) {
        if (!holdingBox || a == null) return;
        TreasureBox b = GameController.weapons[activeIndex]; 
		boolean found = false;
        // Each moved box has one row of id, x and y, updated in place or appended, which spawnBox
        // later reads through findBoxEntry.
        for (int i = 0; SaveData.moveBoxData != null && i < SaveData.moveBoxData.length; ++i)
            if (SaveData.moveBoxData[i][0] == b.boxId) {
			SaveData.moveBoxData[i][1] = b.x; 
			SaveData.moveBoxData[i][2] = b.y; 
			found = true; break;
            }
        if (!found) SaveData.moveBoxData = ArrayUtil.append(SaveData.moveBoxData, new short[]{b.boxId, b.x, b.y});
        holdingBox = false; activeIndex = -1; battleSide = -1; battleAllowedDirs = null;
        a.setState((byte) 0);
    }

    /**
     * Returns true whenever the area touches the box's type 2 boxes, even when the box does not
     * open.
     */
    public static boolean triggerBoxAt(TreasureBox b, short[] targets) {
		if (DrawUtil.intersects(b.getBoxes(2), targets)) {
			// Only a closed box opens; one already opening or spent is left as it is.
			if (b.isInState((byte) 0) && (ArrayUtil.contains(b.flags, 3) || ArrayUtil.contains(b.flags, 2))) {
				b.applyState((byte) 1);
				short id = b.boxId;
				// The drop table row is found by box id, and each entry spawns a floating reward
				// at the box position.
				short index = GameData.indexOfShort(boxIds, id);
				for (int i = 0; boxDropTables[index] != null && i < boxDropTables[index].length; ++i)
					FloatingReward.spawn(boxDropTables[index][i], b.x, b.y, true);
			}
			return true;
		}
		return false;
    }

    /**
     * Returns the saved row itself, not a copy, or null when the box was never moved.
     */
    private static short[] findBoxEntry(short bId) {
		short[] result = null;
        for (int i = 0; SaveData.moveBoxData != null && i < SaveData.moveBoxData.length; ++i)
			if (bId == SaveData.moveBoxData[i][0]) { result = SaveData.moveBoxData[i]; break;	}
		return result;
    }

    /**
     * The key can match several rows, and each matching row whose conditions all pass spawns its
     * own box.
     */
    public static void spawnBox(short key) {
		for (int i = 0; boxIds != null && i < boxIds.length; ++i) {
			if (boxKeys[i] == key) {
				short[][] conditions = boxBonusTables[i];
				boolean pass = true;
				for (int j = 0; conditions != null && j < conditions.length; ++j) {
					// In a condition row, the first value picks the kind: 2 checks that events are
					// done, 1 checks the phase; the remaining values are the argument.
					if (conditions[j][0] == 2) {
						short[] cond = new short[conditions[j].length - 1];
						System.arraycopy(conditions[j], 1, cond, 0, conditions[j].length - 1);
						if (!ScriptRunner.preEventsDone(cond)) pass = false;
					} else if (conditions[j][0] == 1) {
						byte[] cond = new byte[conditions[j].length - 1];
						for (int k = 0; k < cond.length; ++k) cond[k] = (byte) conditions[j][k + 1];
						if (!ScriptRunner.phaseMatches(cond)) pass = false;
					}
				}
				if (!pass) continue;
				byte type = (byte) GameData.indexOfByte(typeIds, boxNameIndices[i]);
				SpriteAnimation sa = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/box/" + boxAssetNames[type], 0, true);
				TreasureBox b = new TreasureBox(sa);
				short[] boxPos;
				// A saved position from an earlier release wins over the position in the table.
				if ((boxPos = findBoxEntry(boxIds[i])) != null) b.setPosition(boxPos[1], boxPos[2]); else b.setPosition(boxPositions[i][0], boxPositions[i][1]);
				b.flags = typeFlagSets[type];
				// A type property of 1 makes the box repeatable; a second property, if present,
				// becomes the damage value.
				b.repeatable = typeProperties[type][0] == 1;
				if (typeProperties[type].length >= 2) b.pointValue = typeProperties[type][1];
				if (ArrayUtil.contains(SaveData.openedBoxNums, boxIds[i]))
					b.applyState((byte) 2);
				else
					b.applyState((byte) 0); 
				b.boxId = boxIds[i];
				// The weapons array grows by one per box, so each box's index stays stable until
				// clearBoxes.
				if (GameController.weapons == null) {
					GameController.weapons = new TreasureBox[1];
					GameController.weapons[0] = b;
				} else {
					TreasureBox[] grown = new TreasureBox[GameController.weapons.length + 1];
					System.arraycopy(GameController.weapons, 0, grown, 0, GameController.weapons.length);
					grown[grown.length - 1] = b;
					GameController.weapons = grown;
				}
				GameController.world.addObject(b);
				// A repeatable box that was already opened is added to the list but taken out of
				// the world.
				if (b.repeatable && b.isInState((byte) 2))
					GameController.world.removeObject(b);
			}
		}
    }

    public static void clearBoxes() { 
		// Only the list is dropped; world objects, the hold state and saved data stay as they are.
		GameController.weapons = null; 
	}
	
    public static void loadBoxData() {
        // Both tables are parsed only while boxIds is still null.
        if (boxIds == null) {
            String text = ArrayUtil.readText("/bin/treasureBox.txt");
            // Box columns in order: key, id, type index, "x,y" position, level, group, drop table
            // and condition table, where "0" means none and tables use "|" between rows and ","
            // between values.
            String[][] blocks = ArrayUtil.parseTable(text, "box:", "end", null, "\t");
            if (blocks != null) {
                boxDropTables = new short[blocks.length][][]; 
				boxBonusTables = new short[blocks.length][][];
                for (int i = 0; i < blocks.length; ++i) {
                    boxKeys = ArrayUtil.append(boxKeys, ArrayUtil.parseShort(blocks[i][0]));
                    boxIds = ArrayUtil.append(boxIds, ArrayUtil.parseShort(blocks[i][1]));
                    boxNameIndices = ArrayUtil.append(boxNameIndices, ArrayUtil.parseByte(blocks[i][2]));
                    boxPositions = ArrayUtil.append(boxPositions, ArrayUtil.splitShorts(blocks[i][3], ","));
                    boxLevels = ArrayUtil.append(boxLevels, ArrayUtil.parseByte(blocks[i][4]));
                    boxGroups = ArrayUtil.append(boxGroups, ArrayUtil.parseByte(blocks[i][5]));
                    if (!blocks[i][6].equals("0")) 
						boxDropTables[i] = ArrayUtil.parseShortTable(blocks[i][6], "|", ",");
                    if (!blocks[i][7].equals("0")) 
						boxBonusTables[i] = ArrayUtil.parseShortTable(blocks[i][7], "|", ",");
                }
            }
            // Type columns: type id, asset file under /box/, comma-separated flags and
            // comma-separated properties.
            blocks = ArrayUtil.parseTable(text, "type:", "typeEnd", null, "\t");
            for (int i = 0; blocks != null && i < blocks.length; ++i) {
                typeIds = ArrayUtil.append(typeIds, ArrayUtil.parseByte(blocks[i][0]));
                boxAssetNames = ArrayUtil.append(boxAssetNames, blocks[i][1]);
                typeFlagSets = ArrayUtil.append(typeFlagSets, ArrayUtil.splitBytes(blocks[i][2], ","));
                typeProperties = ArrayUtil.append(typeProperties, ArrayUtil.splitShorts(blocks[i][3], ","));
            }
        }
    }
}
