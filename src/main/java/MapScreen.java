/*
 * Location picker that scrolls a map image inside a clipped box and lets the player choose one of
 * the BattleScene locations whose phase currently matches. Each paint first moves the cursor from
 * held keys or, when none is held, pulls it toward nearby locations and sets hoverIndex once it
 * sits exactly on one, then draws the window centred on the cursor. handleKey acts on that
 * hoverIndex: in mode 1 it starts driving at the location's spawn point, in mode 2 it changes
 * scene to its trigger. The mode also picks the vehicle image for the current location.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends UiPanel {
    /**
     * Chooses the confirm action in handleKey, where only 1 and 2 act, and forms part of the
     * vehicle image name.
     */
    private byte mode;
    private Image mapImage;
    private Image posMarker;
    private Image vehicleImage;
    private Image arrowHoriz;
    private Image arrowVert;
    private Image blackHorn;
    private Image frameHorn;
    private SpriteAnimation chooseAnim;
    /**
     * Location index under the cursor, reset to -1 at the start of every paint and set only when
     * the cursor is exactly on a visible location.
     */
    private byte hoverIndex;
    /**
     * Top-left of the visible window in map pixels, recomputed each paint from the cursor.
     */
    private int viewX;
    private int viewY;
    /**
     * Cursor in map pixels, kept between 0 and the map's width and height by moveCursorX and
     * moveCursorY.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Screen rectangle that shows the map; after the constructor it is never larger than the map
     * image.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    

    public MapScreen(final byte mode) {
        this.mode = mode;
        this.arrowHoriz = DrawUtil.loadImageIfMissing(this.arrowHoriz, "/sys/ui_arrow_w.png", 2, true);
        this.arrowVert = DrawUtil.loadImageIfMissing(this.arrowVert, "/sys/ui_arrow_h.png", 2, true);
        this.mapImage = DrawUtil.loadImageIfMissing(this.mapImage, "/sys/ui_map.png", 2, true);
        this.posMarker = DrawUtil.loadImageIfMissing(this.posMarker, "/sys/ui_map_pos.png", 2, true);
        this.vehicleImage = DrawUtil.loadImageIfMissing(this.vehicleImage, "/sys/ui_map_veh" + this.mode + ".png", 2, true);
        this.blackHorn = DrawUtil.loadImageIfMissing(this.blackHorn, "/sys/ui_map_blackhorn.png", 2, true);
        this.frameHorn = DrawUtil.loadImageIfMissing(this.frameHorn, "/sys/ui_map_framehorn.png", 2, true);
        this.chooseAnim = DrawUtil.loadAnimationIfMissing(this.chooseAnim, "/sys/ui_map_choose.av", 2, true);
        // The box starts 13 px inside the inner frame and content top, and its width mirrors that
        // margin on the right so it stays horizontally centred.
        this.boxX = this.getInnerX() + 5 + 3 + 5;
        this.boxY = this.getContentY() + 5 + 2 + 5;
        this.boxW = GameCanvas.instance.screenWidth - (this.boxX << 1);
        this.boxH = GameCanvas.instance.screenHeight - this.boxY - this.getBottomBarHeight() - 15;
        // A map narrower than the box shrinks the box and recentres it horizontally; a shorter map
        // centres it vertically, e.g. a 200 px box over a 160 px map moves boxY down 20 and sets
        // the height to 160.
        if (this.boxW > this.mapImage.getWidth()) {
            this.boxW = this.mapImage.getWidth();
            this.boxX = (GameCanvas.instance.screenWidth - this.boxW) / 2;
        }
        if (this.boxH > this.mapImage.getHeight()) {
            this.boxY += (this.boxH - this.mapImage.getHeight()) / 2;
            this.boxH = this.mapImage.getHeight();
        }
        // The cursor starts at 0,0, so moving it by the current scene's location coordinates
        // places it there; with no matching scene it stays at the top-left corner.
        for (int i = 0; i < BattleScene.mapSizes.length; ++i) {
            if (GameCanvas.instance.worldScreen.actionMenu.getSceneId() == BattleScene.mapIds[i]) {
                this.moveCursorX(BattleScene.mapSizes[i][0]);
                this.moveCursorY(BattleScene.mapSizes[i][1]);
                break;
            }
        }
        GameCanvas.instance.keyStates = null;
    }

    public final void paintContent(final Graphics graphics) {
        this.hoverIndex = -1;
        // Only one direction moves per frame, 3 px at a time; held keys 2 and 5 move horizontally,
        // 1 and 6 vertically.
        if (GameCanvas.isKeyHeld(2)) {
            this.moveCursorX(-3);
        } else if (GameCanvas.isKeyHeld(5)) {
            this.moveCursorX(3);
        } else if (GameCanvas.isKeyHeld(1)) {
            this.moveCursorY(-3);
        } else if (GameCanvas.isKeyHeld(6)) {
            this.moveCursorY(3);
        } else {
            // 光标靠近地点时自动吸附
            for (int i = 0; i < BattleScene.mapSizes.length; ++i) {
                // The pull is 1 px per axis per frame within 15 px on both axes; e.g. a cursor at
                // 110,95 beside a location at 100,100 arrives after 10 frames, and hoverIndex is
                // set then.
                if (ScriptRunner.phaseMatches(BattleScene.mapPhases[i]) && Math.abs(BattleScene.mapSizes[i][0] - this.cursorX) <= 15 && Math.abs(BattleScene.mapSizes[i][1] - this.cursorY) <= 15) {
                    if (this.cursorX < BattleScene.mapSizes[i][0]) {
                        this.moveCursorX(1);
                    } else if (this.cursorX > BattleScene.mapSizes[i][0]) {
                        this.moveCursorX(-1);
                    }
                    if (this.cursorY < BattleScene.mapSizes[i][1]) {
                        this.moveCursorY(1);
                    } else if (this.cursorY > BattleScene.mapSizes[i][1]) {
                        this.moveCursorY(-1);
                    }
                    if (this.cursorX == BattleScene.mapSizes[i][0] && this.cursorY == BattleScene.mapSizes[i][1]) {
                        this.hoverIndex = (byte)i;
                    }
                }
            }
        }
        this.drawFrame(graphics);
        this.drawTitleBar(graphics, 8);// 框子画完之后根据x,y画内容
        graphics.setColor(0);
        // The black border reaches 7 px left and right and 5 px above and below the coloured frame
        // drawn next.
        graphics.fillRect(this.boxX - 1 - 7, this.boxY - 2 - 5, this.boxW + 2 + 14, this.boxH + 4 + 10);
        graphics.setColor(6456990);
        graphics.fillRect(this.boxX - 1, this.boxY - 2, this.boxW + 2, this.boxH + 4);
        short n;
        short n2;
        short width;
        short height;
        DrawUtil.pushClip(graphics, this.boxX, this.boxY, this.boxW, this.boxH);
        // The window is centred on the cursor, then clamped to the map; e.g. cursor 350 on a 400
        // px map with a 200 px box gives 250, clamped to 200.
        this.viewX = this.cursorX - this.boxW / 2;
        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > this.mapImage.getWidth() - this.boxW) {
            this.viewX = this.mapImage.getWidth() - this.boxW;
            if (this.viewX < 0) {
                this.viewX = 0;
            }
        }
        this.viewY = this.cursorY - this.boxH / 2;
        if (this.viewY < 0) {
            this.viewY = 0;
        } else if (this.viewY > this.mapImage.getHeight() - this.boxH) {
            this.viewY = this.mapImage.getHeight() - this.boxH;
            if (this.viewY < 0) {
                this.viewY = 0;
            }
        }
        // From here until the matching translate back, drawing uses map pixel coordinates; that
        // translate must come before popClip and the corner images, which use screen coordinates.
        graphics.translate(this.boxX - this.viewX, this.boxY - this.viewY);
        // Anchor 20 is TOP|LEFT; anchor 3 below is HCENTER|VCENTER, which centres markers on
        // location points.
        graphics.drawImage(this.mapImage, 0, 0, 20);
        graphics.setColor(1441773);
        graphics.drawLine(this.cursorX, 0, this.cursorX, this.mapImage.getHeight());
        graphics.drawLine(0, this.cursorY, this.mapImage.getWidth(), this.cursorY);
        for (int i = 0; i < BattleScene.mapSizes.length; ++i) {
            if (ScriptRunner.phaseMatches(BattleScene.mapPhases[i])) {
                // The current scene's location shows the vehicle instead of a marker, so the
                // choose animation is never drawn there.
                if (GameCanvas.instance.worldScreen.actionMenu.getSceneId() == BattleScene.mapIds[i]) {
                    graphics.drawImage(this.vehicleImage, BattleScene.mapSizes[i][0], BattleScene.mapSizes[i][1], 3);
                } else {
                    graphics.drawImage(this.posMarker, BattleScene.mapSizes[i][0], BattleScene.mapSizes[i][1], 3);
                    if (i == this.hoverIndex) {
                        this.chooseAnim.setPosition(BattleScene.mapSizes[i][0], BattleScene.mapSizes[i][1]);
                        this.chooseAnim.paint(graphics);
                        // The animation advances on even frames only, half the paint rate.
                        if (GameCanvas.instance.frameCounter % 2 == 0) {
                            this.chooseAnim.advance(true);
                        }
                    }
                }
                // A name label appears for every visible location within 15 px of the cursor, not
                // only the hovered one.
                if (Math.abs(BattleScene.mapSizes[i][0] - this.cursorX) <= 15) {
                    if (Math.abs(BattleScene.mapSizes[i][1] - this.cursorY) <= 15) {
                        // The label sits 10 px right of the point and above it, then is kept 3 px
                        // inside the map's right and top edges; e.g. a 40 px name gives width 50,
                        // and a point at x 380 on a 400 px map moves n from 390 to 347.
                        n = (short)(BattleScene.mapSizes[i][0] + 10);
                        width = (short)(ArrayUtil.font.stringWidth(BattleScene.mapNames[i]) + 5 + 5);
                        n2 = (short)(BattleScene.mapSizes[i][1] - 5 - ArrayUtil.fontHeight - 2);
                        height = (short)(ArrayUtil.fontHeight + 2);
                        if (n + width > this.mapImage.getWidth() - 3) {
                            n = (short)(this.mapImage.getWidth() - width - 3);
                        }
                        if (n2 < 3) {
                            n2 = 3;
                        }
                        graphics.setColor(1304792);
                        DrawUtil.drawRectOutline(graphics, n, n2, width, height);
                        graphics.setColor(22392);
                        graphics.fillRect(n + 1, n2 + 1, width - 2, height - 2);
                        DrawUtil.drawStringAligned(graphics, BattleScene.mapNames[i], n + 5, n2 + 1, 16448250, 18499, 20);
                    }
                }
            }
        }
        graphics.translate(-(this.boxX - this.viewX), -(this.boxY - this.viewY));// 还原位置
        DrawUtil.popClip(graphics);
        // Corner pieces sit 7 px in from the sides and 8 px from the top and bottom; anchors 24,
        // 36 and 40 are TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT.
        if (this.frameHorn != null) {
            graphics.drawImage(this.frameHorn, this.boxX + 7, this.boxY + 8, 20);
            DrawUtil.drawImageRegion(graphics, this.frameHorn, 2, this.boxX + this.boxW - 7, this.boxY + 8, 24);
            DrawUtil.drawImageRegion(graphics, this.frameHorn, 1, this.boxX + 7, this.boxY + this.boxH - 8, 36);
            DrawUtil.drawImageRegion(graphics, this.frameHorn, 3, this.boxX + this.boxW - 7, this.boxY + this.boxH - 8, 40);
        }
        // Dark corner pieces are drawn only when Config.alphaFill is set.
        if (Config.alphaFill) {
            if (this.blackHorn != null) {
                graphics.drawImage(this.blackHorn, this.boxX, this.boxY, 20);
                DrawUtil.drawImageRegion(graphics, this.blackHorn, 2, this.boxX + this.boxW, this.boxY, 24);
                DrawUtil.drawImageRegion(graphics, this.blackHorn, 1, this.boxX, this.boxY + this.boxH, 36);
                DrawUtil.drawImageRegion(graphics, this.blackHorn, 3, this.boxX + this.boxW, this.boxY + this.boxH, 40);
            }
        }
        // Each arrow appears only while the window can still scroll that way and is offset by
        // blinkToggle; frames 0 and 1 are the two halves of the arrow sheet.
        if (this.viewX > 0) {
            ArrayUtil.drawImageFrame(graphics, this.arrowHoriz, this.arrowHoriz.getWidth() / 2, this.arrowHoriz.getHeight(), 0, this.boxX + GameCanvas.instance.blinkToggle, this.boxY + this.boxH / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
        if (this.viewX < this.mapImage.getWidth() - this.boxW) {
            ArrayUtil.drawImageFrame(graphics, this.arrowHoriz, this.arrowHoriz.getWidth() / 2, this.arrowHoriz.getHeight(), 1, this.boxX + this.boxW - GameCanvas.instance.blinkToggle, this.boxY + this.boxH / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        if (this.viewY > 0) {
            ArrayUtil.drawImageFrame(graphics, this.arrowVert, this.arrowVert.getWidth(), this.arrowVert.getHeight() / 2, 0, this.boxX + this.boxW / 2, this.boxY + GameCanvas.instance.blinkToggle, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (this.viewY < this.mapImage.getHeight() - this.boxH) {
            ArrayUtil.drawImageFrame(graphics, this.arrowVert, this.arrowVert.getWidth(), this.arrowVert.getHeight() / 2, 1, this.boxX + this.boxW / 2, this.boxY + this.boxH - GameCanvas.instance.blinkToggle, Graphics.HCENTER | Graphics.TOP);
        }
        this.drawBottomBar(graphics, (byte)1);
    }

    /**
     * Adds delta, then clamps to 0 through the map width inclusive, e.g. 398 + 3 on a 400 px map
     * gives 400.
     */
    private void moveCursorX(final int delta) {
        this.cursorX += delta;
        if (this.cursorX > this.mapImage.getWidth()) {
            this.cursorX = this.mapImage.getWidth();
        } else if (this.cursorX < 0) {
            this.cursorX = 0;
        }
    }

    private void moveCursorY(final int delta) {
        this.cursorY += delta;
        if (this.cursorY > this.mapImage.getHeight()) {
            this.cursorY = this.mapImage.getHeight();
        } else if (this.cursorY < 0) {
            this.cursorY = 0;
        }
    }

    /**
     * Key 8 or the left soft key confirms only when hovering a location other than the current
     * scene, and fireCallback runs before the mode action; the right soft key leaves without
     * choosing and calls advanceStep(0) on the map view.
     */
    public final void handleKey(final int n) {
        if (n == 8 || n == KeyMap.softLeftCode) {
            if (this.hoverIndex >= 0 && BattleScene.mapIds[this.hoverIndex] != GameCanvas.instance.worldScreen.actionMenu.getSceneId()) {
                this.fireCallback();
                if (this.mode == 1) {
                    DriveScene.start(BattleScene.mapSpawns[this.hoverIndex][0], BattleScene.mapSpawns[this.hoverIndex][1], 0);
                    GameCanvas.instance.worldScreen.mapView.stopScript();
                } else if (this.mode == 2) {
                    GameCanvas.instance.worldScreen.actionMenu.changeScene(BattleScene.mapTriggers[this.hoverIndex]);
                }
            } else if (this.hoverIndex >= 0) {
                System.out.println("已经在这了！");
            } else {
                System.out.println("不可用的位置！");
            }
        } else if (n == KeyMap.softRightCode) {
            this.fireCallback();
            GameCanvas.instance.worldScreen.mapView.advanceStep(0);
        }
    }
}
