/**
 * A road object of the driving stage, built from one row of the drive.txt sprite table. Kind 1
 * drifts in the direction of its frame (0 down, 1 up, 2 left, 3 right) and plays frame 4 when hit;
 * kind 2 is a pickup and kind 3 a fixed obstacle, both playing frame 1 when hit. DriveScene moves,
 * hits and removes it through the static accessors.
 */
public final class Enemy {
    private SpriteAnimation sprite;
    private byte state;
    /**
     * Starts true, meaning "not touched yet". Once cleared, the rewards are not paid again.
     */
    private boolean hit = true;
    private short[][] rewards;
    private int damage;
    private boolean shakes;
    private int position;

    /**
     * Columns of the sprite row used here: name (animation /drive/name), flag (shakes the screen
     * when hit), value (kind 1, 2 or 3), parts (reward rows), size (speed lost when hit) and
     * offset (draw band 1-30). The object starts at a random x just above the screen.
     */
    public Enemy(DriveScene scene, short spriteIndex) {
        this.sprite = DrawUtil.loadAnimationIfMissing(null, "/drive/" + DriveScene.getSpriteNames()[spriteIndex], 5, true);
        this.shakes = DriveScene.getSpriteFlags()[spriteIndex];
        this.state = DriveScene.getSpriteValues()[spriteIndex];
        this.rewards = DriveScene.getSpriteParts()[spriteIndex];
        this.damage = DriveScene.getSpriteSizes()[spriteIndex];
        this.position = DriveScene.getSpriteOffsets()[spriteIndex];
        // A drifting object picks one of the four directions; the others show frame 0.
        this.sprite.setFrame(this.state == 1 ? DrawUtil.randomRange(0, 3) : 0);
        this.sprite.setStep(0);
        short[] bounds = this.sprite.getFrameBounds();
        // The start y is minus (top offset + height) of the frame bounds, so the sprite ends just
        // above the screen. With offset -20 and height 40, y is -20 and the frame spans -40 to 0.
        this.sprite.setPosition(DrawUtil.randomRange(0, GameCanvas.instance.screenWidth), -(bounds[1] + bounds[3]));
    }

    static SpriteAnimation getSprite(Enemy enemy) {
        return enemy.sprite;
    }

    static byte getState(Enemy enemy) {
        return enemy.state;
    }

    /**
     * True until the car first touches the object; only then does it pay its rewards.
     */
    static boolean isHit(Enemy enemy) {
        return enemy.hit;
    }

    static void setHit(Enemy enemy, boolean hit) {
        enemy.hit = hit;
    }

    /**
     * Rows of {type, amount[, icon id]}: type 1 health, 2 coins, 3 score. Null gives nothing.
     */
    static short[][] getRewards(Enemy enemy) {
        return enemy.rewards;
    }

    static int getDamage(Enemy enemy) {
        return enemy.damage;
    }

    static boolean shakesOnHit(Enemy enemy) {
        return enemy.shakes;
    }

    static int getPosition(Enemy enemy) {
        return enemy.position;
    }

    /**
     * The main menu's check for a phone: false when the class of the KE emulator is present, as
     * SmsPurchaseFlow tells that emulator apart.
     */
    public static boolean isOnDevice() {
        // Only the presence of the class is tested; nothing in it is used.
        try {
            Class.forName("emulator.Emulator");
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }
}
