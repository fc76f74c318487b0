import javax.microedition.lcdui.Graphics;

/**
 * A switch ("机关") placed in a scene: a lever, a gate or both. Its rows come from
 * /bin/itemPanel.txt; the state of each row is kept in SaveData.mechState at the same index as
 * mechIds, and the animation frame shows that state. The boxes of the current frame make it
 * solid (type 1) or a wall for shots (types 6 and 7); type 4 is where the hero can operate it
 * with key 3, which turns state 0 into 1 and any other state into 0. Scripts read the state
 * with "机关状态" and set it with "操作机关".
 */
public final class ItemPanel extends Sprite {
    /**
     * This table and sceneKeys, animNames, positions, defaultStates and SaveData.mechState share
     * one index per row.
     */
    public static short[] mechIds;
    /**
     * States at the start of a game; SaveData.reset copies them to SaveData.mechState.
     */
    public static byte[] defaultStates;
    private static short[] sceneKeys;
    private static String[] animNames;
    private static short[][] positions;
    private static ItemPanel[] panels;
    private short row;

    private ItemPanel(short row) {
        // Direction 5 is the tag that update uses to find switches among the world's objects.
        this.direction = 5;
        this.row = row;
        // Like every world object it takes a fresh id, which collision tests use to skip itself.
        this.timer = SaveData.takeNextId();
        this.animation = DrawUtil.loadAnimationIfMissing((SpriteAnimation) null, "/item/" + animNames[row], 0, true);
        this.x = positions[row][0];
        this.y = positions[row][1];
        this.animation.setPosition(this.x, this.y);
        // The saved state is used directly as the frame number, so every state must have a frame.
        this.animation.setFrame(SaveData.mechState[row]);
    }

    public final void paint(Graphics g) {
        this.animation.paint(g);
    }

    public final short[] getBounds() {
        return this.animation.getBounds();
    }

    public final short[] getBoxes(int type) {
        return this.animation.getBoxesFor(this.animation.getFrame(), 0, type);
    }

    public final void drawDebug(Graphics g) {
        this.animation.drawDebug(g);
    }

    /**
     * Reads /bin/itemPanel.txt once. Rows of "item:" … "end", TAB separated: id, scene id,
     * animation (in /item/), position "x,y", state at the start of a game.
     */
    public static void loadItems() {
        // Reads the file only once. Every row appends to all five tables together, keeping them
        // the same length.
        if (mechIds == null) {
            String[][] rows = ArrayUtil.parseTable(ArrayUtil.readText("/bin/itemPanel.txt"), "item:", "end", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                mechIds = ArrayUtil.append(mechIds, ArrayUtil.parseShort(rows[i][0]));
                sceneKeys = ArrayUtil.append(sceneKeys, ArrayUtil.parseShort(rows[i][1]));
                animNames = ArrayUtil.append(animNames, rows[i][2]);
                positions = ArrayUtil.append(positions, ArrayUtil.splitShorts(rows[i][3], ","));
                defaultStates = ArrayUtil.append(defaultStates, ArrayUtil.parseByte(rows[i][4]));
            }
        }
    }

    public static void loadForScene(short sceneId) {
        for (short i = 0; sceneKeys != null && i < sceneKeys.length; i++) {
            if (sceneKeys[i] == sceneId) {
                // The panel is appended to panels and to the world. panels is only emptied by
                // clear(), so loading the same scene twice adds each switch twice.
                ItemPanel p = new ItemPanel(i);
                ItemPanel[] grown = new ItemPanel[panels == null ? 1 : panels.length + 1];
                if (panels != null) {
                    System.arraycopy(panels, 0, grown, 0, panels.length);
                }
                grown[grown.length - 1] = p;
                panels = grown;
                GameController.world.addObject(p);
            }
        }
    }

    /**
     * Steps the animation of every switch among the world's objects.
     */
    public static void update(Sprite[] objects) {
        for (int i = 0; objects != null && i < objects.length; i++) {
            // Any world object with direction 5 is advanced here, switch or not.
            if (objects[i] != null && objects[i].direction == 5) {
                objects[i].animation.advance(true);
            }
        }
    }

    public static void clear() {
        panels = null;
    }

    /**
     * True while the hero stands in the operating area of a switch, so the key-3 prompt shows.
     */
    public static boolean isOpen() {
        return touched(new Sprite[] { SaveData.hero }) != null;
    }

    /**
     * Operates the first switch whose operating area holds one of the sprites' positions.
     */
    public static boolean touches(Sprite[] sprites) {
        ItemPanel p = touched(sprites);
        if (p != null) {
            // The toggle maps 0 to 1 and any other state to 0, e.g. 2 becomes 0.
            operate(mechIds[p.row], SaveData.mechState[p.row] == 0 ? 1 : 0);
            return true;
        }
        return false;
    }

    private static ItemPanel touched(Sprite[] sprites) {
        for (int i = 0; panels != null && i < panels.length; i++) {
            for (int j = 0; sprites != null && j < sprites.length; j++) {
                // A zero-size box at the sprite's position, so only that point is tested. The
                // type-4 boxes come from the current frame, so the operating area can differ per
                // state.
                if (sprites[j] != null && DrawUtil.intersects(new short[] { sprites[j].x, sprites[j].y, 0, 0 }, panels[i].getBoxes(4))) {
                    return panels[i];
                }
            }
        }
        return null;
    }

    /**
     * Sets the state of the switch with this id, also when it is in another scene; the switch in
     * the current scene shows the new state at once. An unknown id changes nothing.
     */
    public static void operate(int id, int state) {
        // The index into mechIds is also the index into SaveData.mechState and the row of a panel.
        short index = GameData.indexOfShort(mechIds, id);
        if (index >= 0) {
            SaveData.mechState[index] = (byte) state;
            for (int i = 0; panels != null && i < panels.length; i++) {
                // Only switches built for the current scene are on screen. Others show the new
                // state from mechState when they are next built.
                if (panels[i].row == index) {
                    panels[i].animation.setFrame(state);
                    // Restarts the new frame from its first step.
                    panels[i].animation.setStep(0);
                }
            }
        } else {
            System.out.println("机关编号不存在：" + id);
        }
    }
}
