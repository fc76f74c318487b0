/**
 * Runs a grid search for a path between two points, stepping a fixed cell size in eight
 * directions. findPath() checks its inputs and seeds the open list with the start node. It then
 * keeps taking the open node with the lowest total cost, expands its neighbours through
 * considerNode() and moves it to the closed list. Rectangles are packed as groups of four shorts
 * (x, y, width, height), and offsetRect() places the sprite's box at a cell before it is tested
 * against obstacles. The lists and end node belong to a per-call instance, while the two timing
 * fields are static and shared across calls.
 */
public final class PathFinder {
    private PathNode[] openList;
    private PathNode[] closedList;
    private PathNode startNode;
    private PathNode endNode;
    private short cellSize;
    /**
     * Time spent expanding neighbours and updating the lists, summed over one findPath() call and
     * reset at its start.
     */
    private static long expandMillis;
    private static long pruneMillis;

    private PathFinder() {
    }

    /**
     * Adds the cell (x, y) as a child of parent unless that position is already in either list, so
     * the first parent to reach a cell keeps it. A cell inside the search area whose sprite box
     * misses every obstacle goes to the open list; any other cell goes straight to the closed
     * list, so later probes of the same cell stop in the scans below.
     */
    private void considerNode(PathNode parent, int x, int y, short[] spriteBox, short[] obstacles, short[] searchArea) {
        PathNode node;
        int i;
        for(i = 0; this.openList != null && i < this.openList.length; ++i) {
            if (PathNode.getX(this.openList[i]) == x && PathNode.getY(this.openList[i]) == y) {
                return;
            }
        }

        for(i = 0; this.closedList != null && i < this.closedList.length; ++i) {
            if (PathNode.getX(this.closedList[i]) == x && PathNode.getY(this.closedList[i]) == y) {
                return;
            }
        }

        node = new PathNode(this, x, y);
        node.connect(parent, PathNode.getX(this.endNode), PathNode.getY(this.endNode));
        // A zero-sized rectangle at the cell tests whether it lies inside the search area
        if (overlapsAny(new short[]{(short)x, (short)y, 0, 0}, searchArea) && !overlapsAny(offsetRect(x, y, spriteBox), obstacles)) {
            this.openList = appendNode(this.openList, node);
        } else {
            this.closedList = appendNode(this.closedList, node);
        }
    }

    /**
     * rect holds an offset and a size relative to the sprite position. For example, (100, 50) with
     * rect {-8, -16, 16, 16} gives {92, 34, 16, 16}.
     */
    private static short[] offsetRect(int x, int y, short[] rect) {
        short[] result = new short[]{(short)(x + rect[0]), (short)(y + rect[1]), rect[2], rect[3]};
        return result;
    }

    /**
     * Grows by copying into a new array one element longer, so each append costs the list's
     * length; a null list becomes a one-element array.
     */
    private static PathNode[] appendNode(PathNode[] nodes, PathNode node) {
        PathNode[] result;
        if (nodes == null) {
            result = new PathNode[]{node};
            return result;
        } else {
            result = new PathNode[nodes.length + 1];
            System.arraycopy(nodes, 0, result, 0, nodes.length);
            result[result.length - 1] = node;
            return result;
        }
    }

    /**
     * A null or one-element array returns null without checking the element. Otherwise the first
     * entry at the same coordinates is found, later entries are shifted down in the passed array
     * itself, and a copy one element shorter is returned; with no match, the array comes back
     * unchanged.
     */
    private static PathNode[] removeNode(PathNode[] nodes, PathNode node) {
        if (nodes != null && nodes.length != 1) {
            short found = -1;

            short i;
            for(i = 0; i < nodes.length; ++i) {
                if (PathNode.getX(nodes[i]) == PathNode.getX(node) && PathNode.getY(nodes[i]) == PathNode.getY(node)) {
                    found = i;
                    break;
                }
            }

            if (found >= 0) {
                for(i = found; i < nodes.length - 1; ++i) {
                    nodes[i] = nodes[i + 1];
                }

                PathNode[] result = new PathNode[nodes.length - 1];
                System.arraycopy(nodes, 0, result, 0, nodes.length - 1);
                nodes = result;
                return nodes;
            } else {
                return nodes;
            }
        } else {
            return null;
        }
    }

    private static void log(String message) {
        if (Config.debug) {
            System.out.println(message);
        }
    }

    /**
     * Returns rows of {x, y, cellSize, cellSize, sprite width, sprite height}, running from the
     * first step after the start through the end point. It returns null when a check fails, the
     * open list empties or the step limit is passed without a path.
     */
    public static short[][] findPath(int startX, int startY, int endX, int endY, int unusedValue, short[] spriteBox, short[] obstacles, short[] searchArea, boolean unusedFlag, int unusedMode) {
        PathFinder finder = new PathFinder();
        short[][] path = null;
        byte defaultCellSize = 16;
        boolean allowDiagonal = true;
        if (spriteBox == null) {
            log("精灵碰撞框为空，无法寻路！");
        } else if (searchArea == null) {
            log("搜索范围为空，无法寻路！");
        } else if (startX > searchArea[0] && startY > searchArea[1] && startX < searchArea[0] + searchArea[2] && startY < searchArea[1] + searchArea[3]) {
            if (endX > searchArea[0] && endY > searchArea[1] && endX < searchArea[0] + searchArea[2] && endY < searchArea[1] + searchArea[3]) {
                if (overlapsAny(offsetRect(startX, startY, spriteBox), obstacles)) {
                    log("始节点不可用，无法寻路");
                } else if (overlapsAny(offsetRect(endX, endY, spriteBox), obstacles)) {
                    log("终节点不可用，无法寻路");
                } else if (startX == endX && startY == endY) {
                    log("起点与终点相同，不需要寻路");
                } else {
                    expandMillis = 0L;
                    pruneMillis = 0L;
                    int steps = 0;
                    if (defaultCellSize > 0) {
                        finder.cellSize = (short)defaultCellSize;
                    } else {
                        finder.cellSize = (short)Math.max(spriteBox[2], spriteBox[3]);
                    }

                    finder.startNode = new PathNode(finder, startX, startY);
                    finder.endNode = new PathNode(finder, endX, endY);
                    finder.startNode.connect(null, endX, endY);
                    finder.openList = appendNode(finder.openList, finder.startNode);
                    boolean searching = true;

                    while(searching) {
                        ++steps;
                        PathNode best = null;
                        // Only nodes with a total cost below 9999 can be picked. On ties the
                        // earlier entry wins, because the comparison is strict.
                        short bestCost = 9999;

                        for(int i = 0; finder.openList != null && i < finder.openList.length; ++i) {
                            PathNode candidate;
                            if (PathNode.getTotalCost(candidate = finder.openList[i]) < bestCost) {
                                bestCost = PathNode.getTotalCost(candidate);
                                best = candidate;
                            }
                        }

                        PathNode current = best;
                        if (current == null) {
                            System.out.println("无法到达 无可用节点");
                            searching = false;
                        } else if (ArrayUtil.rectsIntersect(endX - finder.cellSize / 2, endY - finder.cellSize / 2, finder.cellSize, finder.cellSize, PathNode.getX(current) - finder.cellSize / 2, PathNode.getY(current) - finder.cellSize / 2, finder.cellSize, finder.cellSize)) {
                            // The chain is gathered backwards, starting with the exact end point.
                            // The loop stops at the node with no parent, so the start itself is
                            // left out.
                            PathNode[] reversed = appendNode((PathNode[])null, finder.endNode);

                            while(PathNode.getParent(current) != null) {
                                reversed = appendNode(reversed, current);
                                current = PathNode.getParent(current);
                            }

                            path = new short[reversed.length][6];

                            // Reading reversed from its tail restores start-to-end order. For
                            // example, start S, nodes A and B, and end E give reversed [E, B, A]
                            // and rows A, B, E.
                            for(int i = 0; i < reversed.length; ++i) {
                                path[i][0] = PathNode.getX(reversed[reversed.length - i - 1]);
                                path[i][1] = PathNode.getY(reversed[reversed.length - i - 1]);
                                path[i][2] = finder.cellSize;
                                path[i][3] = finder.cellSize;
                                path[i][4] = spriteBox[2];
                                path[i][5] = spriteBox[3];
                            }

                            searching = false;
                            log("找到路径 步数: " + steps);
                        } else {
                            long expandStart = System.currentTimeMillis();
                            // Neighbours are probed up, down, left and right, then along the four
                            // diagonals, each one cell away.
                            finder.considerNode(current, PathNode.getX(current), PathNode.getY(current) - finder.cellSize, spriteBox, obstacles, searchArea);
                            finder.considerNode(current, PathNode.getX(current), PathNode.getY(current) + finder.cellSize, spriteBox, obstacles, searchArea);
                            finder.considerNode(current, PathNode.getX(current) - finder.cellSize, PathNode.getY(current), spriteBox, obstacles, searchArea);
                            finder.considerNode(current, PathNode.getX(current) + finder.cellSize, PathNode.getY(current), spriteBox, obstacles, searchArea);

                            if (allowDiagonal) {
                                finder.considerNode(current, PathNode.getX(current) - finder.cellSize, PathNode.getY(current) - finder.cellSize, spriteBox, obstacles, searchArea);
                                finder.considerNode(current, PathNode.getX(current) + finder.cellSize, PathNode.getY(current) - finder.cellSize, spriteBox, obstacles, searchArea);
                                finder.considerNode(current, PathNode.getX(current) - finder.cellSize, PathNode.getY(current) + finder.cellSize, spriteBox, obstacles, searchArea);
                                finder.considerNode(current, PathNode.getX(current) + finder.cellSize, PathNode.getY(current) + finder.cellSize, spriteBox, obstacles, searchArea);
                            }

                            long pruneStart = System.currentTimeMillis();
                            // When the expanded node is the last open node, removeNode returns
                            // null, so the next step finds no candidate and the search ends.
                            finder.closedList = appendNode(finder.closedList, current);
                            finder.openList = removeNode(finder.openList, current);
                            long pruneEnd = System.currentTimeMillis();
                            expandMillis += pruneStart - expandStart;
                            pruneMillis += pruneEnd - pruneStart;
                        }

                        // The limit is checked after the goal test, so a path found on step 101 is
                        // still returned. Beyond that the search gives up and path stays null.
                        if (steps > 100) {
                            System.out.println("无法到达 步数: " + steps);
                            searching = false;
                        }
                    }
                }
            } else {
                log("终点在搜索范围之外，无法寻路！");
            }
        } else {
            log("精灵在搜索范围之外，无法寻路！");
        }

        return path;
    }

    /**
     * Groups of four shorts are compared pairwise. A trailing group shorter than four is ignored,
     * and a null array on either side gives false.
     */
    private static boolean overlapsAny(short[] rects, short[] others) {
        boolean overlaps = false;
        if (rects != null && others != null) {
            for(int i = 0; i < rects.length - 3; i += 4) {
                for(int j = 0; j < others.length - 3; j += 4) {
                    if (ArrayUtil.rectsIntersect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], others[j], others[j + 1], others[j + 2], others[j + 3])) {
                        overlaps = true;
                        break;
                    }
                }
            }

            return overlaps;
        } else {
            return overlaps;
        }
    }
}
