/**
 * Places one ground item on the map and hands it to FloatingReward.enqueue. run first checks the
 * item data by its first entry: type 1 needs at least 2 entries, type 2 at least 3, other types
 * pass, and invalid data is only logged. With scatter on, it tries random points within 8 pixels
 * of the centre until one neither collides with the tile map nor lies outside the map bounds.
 */
final class Task implements Buffer {
    private short[] points;
    private short centerX;
    private short centerY;
    private boolean scatter;

    public Task(short[] points, int x, int y, boolean scatter) {
        this.points = points;
        this.centerX = (short) x;
        this.centerY = (short) y;
        this.scatter = scatter;
    }

    public final void run() {
        boolean valid = true;
        if (this.points[0] == 1) {
            valid = this.points.length >= 2;
        } else if (this.points[0] == 2) {
            valid = this.points.length >= 3;
        }
        if (valid) {
            short x = this.centerX;
            short y = this.centerY;
            if (this.scatter) {
                byte attempts = 0;
                boolean occupied;
                do {
                    x = (short) DrawUtil.randomRange(this.centerX - 8, this.centerX + 8);
                    y = (short) DrawUtil.randomRange(this.centerY - 8, this.centerY + 8);
                    boolean inHitbox = GameCanvas.instance.worldScreen.actionMenu.tileMap.checkCollision(new short[]{x, y, 0, 0}, 1);
                    boolean outsideMap = !DrawUtil.intersectsAny(x, y, new short[]{0, 0,
                            GameCanvas.instance.worldScreen.actionMenu.mapWidth,
                            GameCanvas.instance.worldScreen.actionMenu.mapHeight});
                    occupied = inHitbox || outsideMap;
                    if (occupied) {
                        attempts++;
                    }
                    // After 10 rejected points it falls back to the centre and logs, which ends
                    // the loop.
                    if (attempts >= 10) {
                        x = this.centerX;
                        y = this.centerY;
                        occupied = false;
                        System.out.println("循环次数满，强行设置地面物品位置");
                    }
                } while (occupied);
            }
            FloatingReward.enqueue(new FloatingReward(this.points, x, y));
        } else {
            System.out.println(
                    new StringBuffer().append("地面物品信息参数错误！ length : ")
                            .append(this.points != null ? this.points.length : 0).toString());
        }
    }
}
