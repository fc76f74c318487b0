import javax.microedition.lcdui.Graphics;

/**
 * The handler of the world's subState 3: GameController paints it and passes it keys, and
 * GameCanvas passes it touches. No code in the game enters subState 3 and no entries for it are
 * defined, so it draws nothing and only leads back to the world (subState 0).
 */
final class CircleMenu {

    /**
     * Everything is static; there are no instances.
     */
    private CircleMenu() {
    }

    public static void paintAll(Graphics g) {
    }

    /**
     * The right soft key closes the overlay.
     */
    public static void handleKey(int keyCode) {
        if (keyCode == KeyMap.softRightCode) {
            close();
        }
    }

    /**
     * A touch picks nothing; the overlay closes when it is let go (release).
     */
    public static void onPointer(int x, int y) {
    }

    public static void release() {
        close();
    }

    private static void close() {
        // Going back to subState 0 hands painting and keys back to the world.
        GameCanvas.instance.worldScreen.subState = 0;
    }
}
