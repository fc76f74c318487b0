/*
 * Keeps at most one modal dialog in the static instance. show builds a panel from a mode and a
 * text array, and keeps it only if it produced a text box or a choice menu. paint and dispatchKey
 * forward drawing and keys to that panel. close clears it and calls advanceStep(3) on the map
 * view. Modes 0 and 1 become a speech box, tied to the speaker with a tail image when the speaker
 * is on screen; mode 2 becomes a choice menu at the bottom. A speech panel always ends with mode
 * 0, so later code tests only 0 and 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel {
    /**
     * Holds the requested style during construction. Afterwards it is 0 for speech or 2 for
     * choices; any other value leaves both boxes null, so show drops the panel.
     */
    private byte mode;
    private short margin;
    private short bubbleY;
    private short bubbleWidth;
    private short bubbleHeight;
    /**
     * True only when the bubble was placed next to an on-screen speaker, which makes paint draw
     * the tail at anchorX, anchorY.
     */
    private boolean anchored;
    /**
     * Quarter of bubbleImage used as the tail. It is 0 or 1 when the bubble goes above the speaker
     * and 2 or 3 when it goes below; odd values are for a speaker on the left half of the screen.
     */
    private byte tailSide;
    /**
     * Anchor for the tail image in Graphics terms, also handed to BubbleFrame: 36 is BOTTOM|LEFT,
     * 40 BOTTOM|RIGHT, 20 TOP|LEFT and 24 TOP|RIGHT, matching where the bubble sits.
     */
    private int tailAlign;
    private short anchorX;
    private short anchorY;
    private short npcId;
    private String speakerName;
    private Image portrait;
    private ScrollTextBox textBox;
    private Menu choiceBox;
    private BubbleFrame frame;
    private Image bubbleImage;
    private static DialogPanel instance;

    private DialogPanel(byte mode, String[] texts) {
        GameCanvas.instance.keyStates = null;
        this.mode = mode;
        if (this.mode != 0 && this.mode != 1) {
            if (this.mode == 2) {
                // The choice box holds three text lines plus 10 pixels of padding and sits 3
                // pixels above the bottom edge with 3-pixel side margins. For example, lineHeight
                // 16 on a 240x320 screen gives height 58, y 259 and width 234.
                this.bubbleHeight = (short)(ArrayUtil.lineHeight * 3 + 10);
                this.bubbleY = (short)(GameCanvas.instance.screenHeight - this.bubbleHeight - 3);
                this.margin = 3;
                this.bubbleWidth = (short)(GameCanvas.instance.screenWidth - (this.margin << 1));
                if (texts != null) {
                    // The menu is inset 5 pixels inside the bubble on every side, and its rows are
                    // lineHeight apart.
                    this.choiceBox = new Menu((byte) 0, this.margin + 5, this.bubbleY + 5, this.bubbleWidth - 10, this.bubbleHeight - 10, 0, ArrayUtil.lineHeight, 17);
                    this.choiceBox.addTexts(texts);
                    this.mode = 2;
                } else {
                    System.out.println("选择内容为空！");
                    // close sets instance to null and moves the script on; show then leaves the
                    // dialog without choices out.
                    close();
                }

                this.frame = new BubbleFrame(2, this.margin, this.bubbleY, this.bubbleWidth, this.bubbleHeight, 3);
            }
        } else {
            int dotIndex;
            String text;
            // A speech text may start with a numeric speaker id before the first dot. For example,
            // "12.Hello" gives npcId 12 and the text "Hello". Without a dot the whole string is
            // the text and npcId stays 0.
            if ((text = texts[0]) != null && (dotIndex = text.indexOf(".")) >= 0) {
                this.npcId = ArrayUtil.parseShort(text.substring(0, dotIndex));
                short roleIndex = GameData.indexOfShort(BattleScene.roleIds, this.npcId);
                text = text.substring(dotIndex + 1);
                // The name is looked up only when the id is in roleIds. The portrait also needs
                // the id in faceIds with a non-empty file entry at that index.
                if (roleIndex >= 0) {
                    this.speakerName = BattleScene.getRoleName(this.npcId);
                    short faceIndex;
                    if ((faceIndex = GameData.indexOfShort(BattleScene.faceIds, this.npcId)) >= 0 && !BattleScene.faceFiles[faceIndex].equals("")) {
                        this.portrait = DrawUtil.loadImageIfMissing((Image)null, "/face/" + BattleScene.faceFiles[faceIndex], 0, true);
                    }
                }
            }

            // Only a null first entry gets here. close runs at once, and since no text box is
            // made, show drops this panel.
            if (text == null) {
                System.out.println("对话内容为空！");
                close();
            } else {
                Actor speaker = GameController.findCharacter(this.npcId);
                boolean onScreen = false;
                short[] camera;
                // The bubble is tied to the speaker only when the speaker's position lies inside
                // the screen-sized rectangle starting at getCameraPosition. Otherwise a plain box
                // is drawn at the bottom.
                if (speaker != null && (camera = BattleScene.getCameraPosition())[0] <= speaker.x && speaker.x <= camera[0] + GameCanvas.instance.screenWidth && camera[1] <= speaker.y && speaker.y <= camera[1] + GameCanvas.instance.screenHeight) {
                    onScreen = true;
                }

                if (onScreen) {
                    // An anchored bubble holds two lines plus padding and has 15-pixel side
                    // margins. The bubbleY set here is replaced below once the speaker position is
                    // known.
                    this.bubbleHeight = (short)((ArrayUtil.lineHeight << 1) + 10);
                    this.bubbleY = 0;
                    this.margin = 15;
                    this.bubbleWidth = (short)(GameCanvas.instance.screenWidth - (this.margin << 1));
                    this.anchorX = BattleScene.toScreenX(speaker.x);
                    this.anchorY = BattleScene.toScreenY(speaker.getFootY());
                    if (this.mode == 0) {
                        this.bubbleImage = DrawUtil.loadImageIfMissing((Image)null, "/sys/chatcor.png", 1, true);
                    } else if (this.mode == 1) {
                        this.bubbleImage = DrawUtil.loadImageIfMissing((Image)null, "/sys/chatcor2.png", 1, true);
                    }

                    // The bubble goes above the speaker only if the space above the tail's top is
                    // at least the portrait height, or the bubble height when there is no
                    // portrait. Otherwise it goes below.
                    int requiredSpace = this.portrait != null ? this.portrait.getHeight() : this.bubbleHeight;
                    int tailY = this.anchorY;
                    if (this.anchorX <= GameCanvas.instance.screenWidth / 2) {
                        //左侧
                        if (tailY - this.bubbleImage.getHeight() / 2 >= requiredSpace) {
                            this.tailSide = 1;
                            this.tailAlign = 36;
                            // The bubble's bottom overlaps the tail's top by one pixel. For
                            // example, anchorY 200, a 20-pixel tail frame (image 40 high) and
                            // bubbleHeight 42 give bubbleY = 200 - 20 - 42 + 1 = 139.
                            this.bubbleY = (short)(tailY - this.bubbleImage.getHeight() / 2 - this.bubbleHeight + 1);
                        } else {
                            this.tailSide = 3;
                            this.tailAlign = 20;
                            // Below the speaker, the anchor moves down by half the height of the
                            // speaker animation's bounds (index 3). The bubble then starts one
                            // pixel above the tail frame's bottom.
                            this.anchorY = (short)(tailY +=  speaker.animation.getBounds()[3] / 2);
                            this.bubbleY = (short)(tailY + this.bubbleImage.getHeight() / 2 - 1);
                        }
                    } else if (tailY - this.bubbleImage.getHeight() / 2 >= requiredSpace) {
                        //右侧
                        this.tailSide = 0;
                        this.tailAlign = 40;
                        this.bubbleY = (short)(tailY - this.bubbleImage.getHeight() / 2 - this.bubbleHeight + 1);
                    } else {
                        this.tailSide = 2;
                        this.tailAlign = 24;
                        this.anchorY = (short)(tailY +=  speaker.animation.getBounds()[3] / 2);
                        this.bubbleY = (short)(tailY + this.bubbleImage.getHeight() / 2 - 1);
                    }

                    this.anchored = true;
                    this.frame = new BubbleFrame(1, this.margin, this.bubbleY, this.bubbleWidth, this.bubbleHeight, this.tailAlign);
                } else {
                    // When the speaker is missing or off screen, the box uses the same bottom
                    // layout as the choice mode.
                    this.bubbleHeight = (short)(ArrayUtil.lineHeight * 3 + 10);
                    this.bubbleY = (short)(GameCanvas.instance.screenHeight - this.bubbleHeight - 3);
                    this.margin = 3;
                    this.bubbleWidth = (short)(GameCanvas.instance.screenWidth - (this.margin << 1));
                    this.anchored = false;
                    this.frame = new BubbleFrame(1, this.margin, this.bubbleY, this.bubbleWidth, this.bubbleHeight, 3);
                }

                StringBuffer buffer = new StringBuffer();
                if (this.speakerName != null) {
                    buffer.append("<0xffff00" + this.speakerName + ">：");
                }

                buffer.append(text);
                byte textOffset = 0;
                byte widthReduction = 0;
                // With a portrait, the text starts a portrait width further right and is that much
                // narrower, which leaves room for the portrait drawn at the bubble's left edge.
                if (this.portrait != null) {
                    textOffset = widthReduction = (byte)this.portrait.getWidth();
                }

                this.textBox = new ScrollTextBox((byte) 3, this.margin + textOffset + 5, this.bubbleY, this.bubbleWidth - widthReduction - 10, this.bubbleHeight, 5);
                this.textBox.addTextStyled(buffer.toString(), "|", 20, 16448250, 1251875);
                // Every speech dialog continues as mode 0, so mode 1 differs only in which tail
                // image was loaded.
                this.mode = 0;
            }
        }
    }

    /**
     * Input is ignored until the frame is open. Confirm keys page the text until it reaches the
     * end, then close. In choice mode, 6 and 1 move the selection and confirm reports the chosen
     * text before closing.
     */
    private void handleKey(int key) {
        // Confirm here means softLeftCode, 8 or 51; any other key is dropped in speech mode.
        if (this.frame.isOpen()) {
            if (this.mode == 0) {
                if (key != KeyMap.softLeftCode && key != 8 && key != 51) {
                    return;
                }

                if (!this.textBox.isScrolledToEnd()) {
                    this.textBox.handleKey(key);
                    return;
                }
            } else {
                if (this.mode != 2) {
                    return;
                }

                if (key == 6 || key == 1) {
                    this.choiceBox.navigate(key, true);
                    return;
                }

                if (key != KeyMap.softLeftCode && key != 8 && key != 51) {
                    return;
                }

                // The selected text is passed to recordSelection only when a map view exists.
                if (GameCanvas.instance.worldScreen.mapView != null) {
                    GameCanvas.instance.worldScreen.mapView.recordSelection(this.choiceBox.getSelectedText());
                }
            }

            // Reached for speech once the text has scrolled to its end, and for a confirmed
            // choice.
            close();
        }
    }

    public static void paint(Graphics g) {
        if (instance != null) {
            // The frame is painted on every call; text, tail and portrait appear only once the
            // frame reports open.
            instance.frame.paint(g);
            if (instance.frame.isOpen()) {
                if (instance.mode == 0) {
                    instance.textBox.paint(g);
                    if (instance.anchored) {
                        // drawImageFrame gets half the image width and height as the frame size,
                        // so bubbleImage is read as a 2x2 sheet. tailSide picks the quarter and
                        // tailAlign anchors it at the speaker point.
                        ArrayUtil.drawImageFrame(g, instance.bubbleImage, instance.bubbleImage.getWidth() / 2, instance.bubbleImage.getHeight() / 2, instance.tailSide, instance.anchorX, instance.anchorY, instance.tailAlign);
                    }

                    if (instance.portrait != null) {
                        // The portrait is drawn BOTTOM|LEFT (36), one pixel inside the bubble's
                        // lower-left corner, so a tall portrait rises above the bubble.
                        g.drawImage(instance.portrait, instance.margin + 1, instance.bubbleY + instance.bubbleHeight - 1, 36);
                    }
                } else if (instance.mode == 2) {
                    instance.choiceBox.paint(g);
                }
            }

        }
    }

    public static void dispatchKey(int key) {
        if (instance != null) {
            instance.handleKey(key);
        }

    }

    /**
     * A tap in speech mode behaves like key 8, paging or closing the text as a confirm key would.
     * The coordinates are not used.
     */
    public static void advanceText(int pointerX, int pointerY) {
        DialogPanel dialog;
        if (instance != null && (dialog = instance).mode == 0) {
            dialog.handleKey(8);
        }

    }

    public static void show(byte mode, String[] texts) {
        // The constructor may already have called close for empty input, in which case neither box
        // exists and the panel is not kept.
        DialogPanel dialog = new DialogPanel(mode, texts);
        if (dialog.textBox != null || dialog.choiceBox != null) {
            instance = dialog;
        }
    }

    public static boolean isShowing() {
        if (instance != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * mapView must exist here, because it is dereferenced without a null check.
     */
    private static void close() {
        // Every close, normal or for empty input, passes 3 to advanceStep before clearing the
        // current dialog.
        GameCanvas.instance.worldScreen.mapView.advanceStep(3);
        instance = null;
    }
}
