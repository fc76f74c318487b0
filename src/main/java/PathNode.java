/**
 * Holds one grid cell for a path search: its coordinates, a parent link and a score. connect links
 * the cell to its predecessor and sets the score, and the static getters let callers compare
 * scores and walk the parents back to the start.
 */
final class PathNode {

    private PathNode parent;
    private short x;
    private short y;
    private short totalCost;
    private short depth;
    private short heuristic;

    public PathNode(PathFinder pathFinder, int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public final void connect(PathNode parent, int targetX, int targetY) {
        this.parent = parent;
        this.depth = (short) ((parent != null ? parent.depth : (short) 0) + 1);
        // Manhattan distance to the target; e.g. cell (3,4), target (6,8), parent depth 2 gives
        // depth 3, heuristic 7, total 10.
        this.heuristic = (short) (Math.abs(this.x - targetX) + Math.abs(this.y - targetY));
        this.totalCost = (short) (depth + heuristic);
    }

    static short getX(PathNode pathNode) {
        return pathNode.x;
    }

    static short getY(PathNode pathNode) {
        return pathNode.y;
    }

    static PathNode getParent(PathNode pathNode) {
        return pathNode.parent;
    }

    static short getTotalCost(PathNode pathNode) {
        return pathNode.totalCost;
    }
}
