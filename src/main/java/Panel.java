/*
 * Lists the challenges in a menu and launches the chosen one. Each row is a DifficultyItem holding
 * the challenge name, or a mask, plus its saved state. Choosing an open row records
 * currentChallengeId and changes scene through the world screen's action menu. clearChallenge and
 * recordChallengeWin work on static state between visits to this panel. A win raises that
 * challenge's counter up to 5, and when every counter reaches 5, item 30 is granted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row per challengeIds entry. A locked row shows "?????" unless its eventTable code passes or
 * debug is on.
 */
public final class Panel extends UiPanel {
    private Image starImage = DrawUtil.loadImageIfMissing(null, "/sys/starshow.png", 2, true);
    private Image hiddenStarImage = DrawUtil.loadImageIfMissing(null, "/sys/starhidden.png", 2, true);
    private Menu challengeGrid;
    private static boolean selectionCleared = true;
    public static byte currentChallengeId;

    public Panel() {
        // The row height is the taller of the star image and a text line, plus 10.
        byte rowH = (byte) (Math.max(this.hiddenStarImage.getHeight(), ArrayUtil.lineHeight) + 10);
        int gridX = getInnerX() + 5;
        // The grid leaves a margin of gridX on both sides.
        int gridW = GameCanvas.instance.screenWidth - (gridX << 1);
        byte gridY = getTextRowEnd();
        int gridH = GameCanvas.instance.screenHeight - gridY - getBottomBarHeight();
        this.challengeGrid = new Menu((byte) 3, gridX, gridY, gridW, gridH, 5, rowH, 17);

        for (int i = 0; i < GameData.challengeIds.length; i++) {
            String description = "?????";
            // Row i lines up with entry i of challengeIds, eventTable, challengeNames,
            // challengeStates and triggerTable.
            if (ScriptRunner.preEventsDone(GameData.eventTable[i]) || Config.debug) {
                description = GameData.challengeNames[i];
            }
            this.challengeGrid.appendItem(new DifficultyItem(this, description, SaveData.challengeStates[i]));
        }
    }

    public final void paintContent(Graphics g) {
        drawFrame(g);
        paintTitle(g);
        drawLabel(g, "挑战");
        this.challengeGrid.paint(g);
        drawBottomBar(g, (byte) 1);
    }

    public final void handleKey(int keyCode) {
        if (keyCode == 1 || keyCode == 6) {
            this.challengeGrid.navigate(keyCode, true);
        } else if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
            // The selected row index is used directly into eventTable, challengeIds and
            // triggerTable.
            short idx = this.challengeGrid.getSelected();
            if (!ScriptRunner.preEventsDone(GameData.eventTable[idx]) && !Config.debug) {
                PopupDialog.showTimed("尚未开启");
            } else {
                fireCallback();
                currentChallengeId = GameData.challengeIds[idx];
                // Clearing this flag makes the next clearChallenge call keep the id just set.
                selectionCleared = false;
                System.out.println(new StringBuffer().append("设置当前挑战编号：").append(currentChallengeId).toString());
                GameCanvas.instance.worldScreen.actionMenu.changeScene(GameData.triggerTable[idx]);
            }
        } else if (keyCode == KeyMap.softRightCode) {
            fireCallback();
        }
    }

    /**
     * Works as a two-call handshake: the first call after a selection only re-arms the flag, and a
     * later call resets the id to 0. A newly chosen id therefore survives exactly one clear.
     */
    public static void clearChallenge() {
        if (selectionCleared) {
            currentChallengeId = 0;
            System.out.println("清除当前挑战编号！");
        } else {
            selectionCleared = true;
        }
    }

    public static void recordChallengeWin(byte id) {
        short idx;
        if ((idx = GameData.indexOfByte(GameData.challengeIds, id)) >= 0) {
            // Counters already at 5 are left alone, so the reward can only come from the win that
            // brings the last unfinished challenge to 5.
            if (SaveData.challengeStates[idx] < 5) {
                SaveData.challengeStates[idx]++;
                boolean allDone = true;
                for (int i = 0; i < SaveData.challengeStates.length; i++) {
                    if (SaveData.challengeStates[i] < 5) {
                        allDone = false;
                        break;
                    }
                }
                if (allDone) {
                    ItemUsage.addItem(30, 1);
                    PopupDialog.showInfo("挑战全部完成，获得“英雄勋章”一枚。");
                }
            }
        } else {
            System.out.println("不存在的挑战编号！");
        }
    }

    /**
     * These static accessors give code outside the instance access to the grid and the two star
     * images.
     */
    static Menu getGrid(Panel panel) {
        return panel.challengeGrid;
    }

    static Image getStarImage(Panel panel) {
        return panel.starImage;
    }

    static Image getHiddenStarImage(Panel panel) {
        return panel.hiddenStarImage;
    }
}
