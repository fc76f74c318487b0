/*
 * Reward pickups dropped in the world. spawn wraps a drop in a Task handed to the ObjectPool.
 * enqueue adds a reward to a pending list under rewardLock, and flushPending moves the pending
 * rewards into the active list and the world. updateAll tests each state-1 reward against the
 * hero's box; on a hit it credits money or an item, posts a message, takes the reward out of the
 * world and sets state 2. paintAll then draws each state-2 reward as its icon with "+amount"
 * rising above the hero. Once age passes 20, the reward removes itself.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FloatingReward extends Sprite {
    private byte state;
    private byte type;
    private short itemId;
    private short amount;
    private byte age;

    private static Vector activeRewards = new Vector();
    private static Vector pendingRewards = new Vector();
    private static byte[] rewardLock = new byte[0];

    /**
     * Layout of ss: ss[0] is the type. For type 1, ss[1] is the money amount and icon category 1
     * is used. For type 2, ss[1] is the item id and ss[2] is the amount, and the category comes
     * from dropData at the item's index in rewardIds. Any other type keeps category 0.
     */
    public FloatingReward(short[] ss, int x, int y) {
        this.direction = 2;
        this.type = (byte)ss[0];
        byte loadType = 0;
        if (this.type == 1) {
            this.amount = ss[1];
            loadType = 1;
        } else if (this.type == 2) {
            this.itemId = ss[1];
            this.amount = ss[2];
            short idx = GameData.indexOfShort(GameData.rewardIds, this.itemId);
            loadType = GameData.dropData[idx];
        }
        // The icon file is named by the achievementNames entry at the position where the category
        // is found in achievementData.
        String path = new StringBuffer().append("/icon/").append(GameData.achievementNames[GameData.indexOfByte(GameData.achievementData, loadType)]).toString();
        this.animation = DrawUtil.loadAnimationIfMissing((SpriteAnimation)null, path, 1, false);
        this.animation.setFrame(0);
        this.animation.setStep(0);
        this.setPosition(x, y);
        this.state = 1;
    }

    public final void paint(Graphics g) {
        short drawX = 0;
        short drawY = 0;
        short[] bounds = this.animation.getBounds();
        short iconWidth = bounds[2];
        if (this.state == 1) {
            drawX = this.x;
            drawY = this.y;
        } else if (this.state == 2) {
            String label = new StringBuffer().append(" +").append(this.amount).toString();
            // age runs 0..20, lifting the icon one pixel per frame; on the frame after that it is
            // removed and not drawn.
            if (this.age <= 20) {
                drawX = (short)(SaveData.hero.x - ArrayUtil.font.stringWidth(label) / 2);
                drawY = (short)(SaveData.hero.getFootY() - this.age);
                this.age++;
            } else {
                activeRewards.removeElement(this);
                return;
            }
            g.setColor(16777215);
            g.drawString(label, drawX + iconWidth / 2, drawY - iconWidth / 2 - (ArrayUtil.fontHeight - iconWidth) / 2, 20);
        }
        // In state 1 the icon sits at the reward's own world position; in state 2 it follows the
        // hero's x and foot position.
        this.animation.setPosition(drawX, drawY);
        this.animation.paint(g);
        this.animation.advance(true);
    }

    /**
     * Only box kind 2 is supplied, taken from the current frame. updateAll uses it for the pickup
     * hit test, and every other kind returns null.
     */
    public final short[] getBoxes(int which) {
        short[] result = null;
        if (which == 2) {
            result = this.animation.getBoxesFor(this.animation.getFrame(), 0, 2);
        }
        return result;
    }

    public final short[] getBounds() {
        return this.animation.getBounds();
    }

    public final void drawDebug(Graphics g) {
        this.animation.drawDebug(g);
    }

    private boolean isState(byte s) {
        return this.state == s;
    }

    public static void paintAll(Graphics g, int offsetX, int offsetY) {
        g.translate(-offsetX, -offsetY);
        // Only state 2 is painted here; icons in state 1 are drawn by the world after
        // flushPending adds them.
        for (int i = 0; i < activeRewards.size(); i++) {
            FloatingReward r = (FloatingReward)activeRewards.elementAt(i);
            if (r.isState((byte)2)) {
                r.paint(g);
                // A reward that removed itself leaves its place to the next one.
                if (!activeRewards.contains(r)) {
                    i--;
                }
            }
        }
        g.translate(offsetX, offsetY);
    }

    public static void updateAll() {
        // A picked-up reward stays in activeRewards, only changing state, so the indices do not
        // shift during this loop.
        for (short i = 0; i < activeRewards.size(); i++) {
            FloatingReward r = (FloatingReward)activeRewards.elementAt(i);
            if (!r.isState((byte)1)) {
                continue;
            }
            FloatingReward reward = r;
            if (reward.state != 1) {
                continue;
            }
            FloatingReward reward2 = reward;
            if (!DrawUtil.intersects(SaveData.hero.getBoxes(1), reward2.getBoxes(2))) {
                continue;
            }
            FloatingReward current = reward2;
            if (reward2.type == 1) {
                // Money rewards add straight to SaveData.money; item rewards go through ItemUsage
                // with their id and amount.
                SaveData.money += current.amount;
            } else if (current.type == 2) {
                ItemUsage.addItem(current.itemId, current.amount);
            }
            String name = "";
            if (reward2.type == 1) {
                name = "金钱";
            } else if (reward2.type == 2) {
                short nameIdx = GameData.indexOfShort(GameData.rewardIds, reward2.itemId);
                name = GameData.nicknameLabels[nameIdx];
            }
            GameCanvas.instance.worldScreen.actionMenu.addMessage(new StringBuffer().append(name).append(" +").append(reward2.amount).toString(), 0);
            // Removing the reward from the world stops the world from drawing the icon. It stays
            // in activeRewards, though, so paintAll can draw its rising label until it removes
            // itself.
            GameController.world.removeObject(reward2);
            reward2.state = 2;
        }
    }

    public static void spawn(short[] payload, int x, int y, boolean active) {
        ObjectPool.getInstance().release(new Task(payload, x, y, active));
    }

    public static void flushPending() {
        // rewardLock is shared with enqueue, so a reward queued from another thread during the
        // move is neither lost nor moved twice.
        synchronized (rewardLock) {
            if (pendingRewards.size() > 0) {
                for (int i = 0; i < pendingRewards.size(); i++) {
                    FloatingReward r = (FloatingReward)pendingRewards.elementAt(i);
                    activeRewards.addElement(r);
                    GameController.world.addObject(r);
                }
                pendingRewards.removeAllElements();
            }
        }
    }

    /**
     * Replaces both lists without touching rewardLock, so the lock object stays the same for later
     * enqueue and flushPending calls.
     */
    public static void reset() {
        activeRewards = new Vector();
        pendingRewards = new Vector();
    }

    static void enqueue(FloatingReward reward) {
        FloatingReward item = reward;
        synchronized (rewardLock) {
            pendingRewards.addElement(item);
        }
    }
}
