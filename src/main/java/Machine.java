import javax.microedition.lcdui.Graphics;

/**
 * A breakable mechanism ("机关") placed in a scene. Its rows come from /bin/machine.txt and are
 * kept in parallel static tables; SaveData.machines holds the remaining hit points of each row,
 * so a broken machine stays broken. The animation frame is the state: 0 standing, 1 hit, 2 broken.
 */
public final class Machine extends Sprite {
    private static short[] sceneKeys;
    private static String[] animNames;
    private static short[][] positions;
    /**
     * Hit points of each row at the start of a game; SaveData.reset copies them.
     */
    public static short[] defaultHp;
    public short hp;
    /**
     * The full hit points.
     */
    public short maxHp;
    private short row;

    private Machine(short row) {
        this.direction = 13;
        // Like every world object it takes a fresh id, which collision tests use to skip itself.
        this.timer = SaveData.takeNextId();
        this.row = row;
        this.animation = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/machine/" + animNames[row], 0, true);
        this.x = positions[row][0];
        this.y = positions[row][1];
        this.animation.setPosition(this.x, this.y);
        this.maxHp = defaultHp[row];
        // The hit points come from the save, so damage done earlier in this scene is kept. A row
        // with 0 starts broken (frame 2).
        this.hp = SaveData.machines[row];
        setState(this.hp > 0 ? 0 : 2);
    }

    public final void paint(Graphics g) {
        this.animation.paint(g);
    }

    public final short[] getBounds() {
        return this.animation.getBounds();
    }

    /**
     * Boxes of step 0 of the current frame; type 2 is where the machine can be hit.
     */
    public final short[] getBoxes(int type) {
        return this.animation.getBoxesFor(this.animation.getFrame(), 0, type);
    }

    public final void drawDebug(Graphics g) {
        this.animation.drawDebug(g);
    }

    private void setState(int state) {
        this.animation.setFrame(state);
        this.animation.setStep(0);
    }

    public final int getState() {
        return this.animation.getFrame();
    }

    public final boolean isActive() {
        return this.hp > 0;
    }

    /**
     * Takes hit points, at most down to 0, and keeps them in SaveData.machines. The last hit
     * breaks the machine; a broken one takes no more damage.
     */
    public final void applyDamage(int damage) {
        // Zero or negative damage, and any hit on a broken machine, change nothing.
        if (this.hp > 0 && damage > 0) {
            // The result lies between 0 and the old hit points, so it fits in a short. For
            // example, 5 hit points and damage 8 give 0, not -3.
            this.hp = (short) Math.max(0, this.hp - damage);
            // Written at once, so leaving the scene keeps the damage.
            SaveData.machines[this.row] = this.hp;
            setState(this.hp > 0 ? 1 : 2);
        }
    }

    /**
     * Reads /bin/machine.txt once. Rows of "machine:" … "end", TAB separated: scene id, animation
     * (in /machine/), position "x,y", hit points.
     */
    public static void loadConfig() {
        // Reads the file only once. Each row appends to all four tables, keeping them the same
        // length.
        if (sceneKeys == null) {
            String[][] rows = ArrayUtil.parseTable(ArrayUtil.readText("/bin/machine.txt"), "machine:", "end", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                sceneKeys = ArrayUtil.append(sceneKeys, ArrayUtil.parseShort(rows[i][0]));
                animNames = ArrayUtil.append(animNames, rows[i][1]);
                positions = ArrayUtil.append(positions, ArrayUtil.splitShorts(rows[i][2], ","));
                defaultHp = ArrayUtil.append(defaultHp, ArrayUtil.parseShort(rows[i][3]));
            }
        }
    }

    /**
     * Places the machines of the scene in the world and in GameController.effects.
     */
    public static void loadForScene(short sceneId) {
        for (short i = 0; sceneKeys != null && i < sceneKeys.length; i++) {
            if (sceneKeys[i] == sceneId) {
                Machine m = new Machine(i);
                // Machines are appended to GameController.effects; nothing here empties it.
                Machine[] grown = new Machine[GameController.effects == null ? 1 : GameController.effects.length + 1];
                if (GameController.effects != null) {
                    System.arraycopy(GameController.effects, 0, grown, 0, GameController.effects.length);
                }
                grown[grown.length - 1] = m;
                GameController.effects = grown;
                GameController.world.addObject(m);
            }
        }
    }

    /**
     * A hit plays once and the machine stands again; standing and broken machines loop their
     * frame.
     */
    public static void updateAll() {
        for (int i = 0; GameController.effects != null && i < GameController.effects.length; i++) {
            Machine m = GameController.effects[i];
            if (m.getState() == 1) {
                // The hit frame plays once without looping. With a frame length of 6, it runs
                // steps 0-5 and returns to frame 0 at step 5.
                if (m.animation.getStep() >= m.animation.getFrameLength() - 1) {
                    m.setState(0);
                } else {
                    m.animation.advance(false);
                }
            } else {
                // Only frame 1 ever changes state here, so a broken machine keeps looping frame 2.
                m.animation.advance(true);
            }
        }
    }
}
