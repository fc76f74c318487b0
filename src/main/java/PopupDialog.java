/*
 * Shows one modal popup at a time and queues the rest. The static show methods build a PopupDialog
 * into current, or, when one is already up, append its type, text, parameter, duration and close
 * flag to five parallel queue arrays. dismiss clears current and promotes the head of the queue.
 * Types 0 and 1 are info and confirm boxes closed by key or tap, type 2 is a titled box closed by
 * time, and type 3 is a plain centered box closed by time. paint draws current and runs its
 * timeout, while onKey and onPointer route input to it.
 */
import javax.microedition.lcdui.Graphics;

public final class PopupDialog
{
    private byte type;
    /**
     * For confirm popups, this code picks which action runs on confirm or cancel in handleKey; 0
     * runs no action.
     */
    private byte selection;
    private short left;
    private short top;
    private short width;
    private short height;
    private String title;
    /**
     * When true, closing the popup also calls advanceStep(0) on the world map view.
     */
    private boolean dismissOnClose;
    /**
     * Timed popups close once more than duration milliseconds have passed since construction;
     * paint measures this.
     */
    private long startTime;
    private int duration;
    private String[] lines;
    private ScrollTextBox panel;
    private BubbleFrame frame;

    /**
     * The popup on screen, or null. At most one exists, because show only constructs a popup while
     * this is null.
     */
    private static PopupDialog current;
    /**
     * Pending popups are stored as five parallel arrays, with index 0 shown next. All five must be
     * appended and removed together to stay aligned.
     */
    private static byte[] queueType;
    private static String[] queueText;
    private static byte[] queueParam;
    private static int[] queueDuration;
    private static boolean[] queueDismiss;

    private PopupDialog(byte type, String text)
    {
        this.type = type;
        GameCanvas.instance.keyStates = null;
        left = 15;
        // The width leaves a 15-pixel margin on each side, for example 240 - 30 = 210 on a
        // 240-wide screen.
        width = (short)(GameCanvas.instance.screenWidth - 2 * left);
        if (type == 3)
        {
            lines = ArrayUtil.wrapText(text, width);
            // For example, three wrapped lines at lineHeight 16 give a height of 58, and on a
            // 320-high screen top is (320 - 58) / 2 = 131.
            height = (short)(ArrayUtil.lineHeight * lines.length + 10);
            top = (short)((GameCanvas.instance.screenHeight - height) / 2);
            startTime = System.currentTimeMillis();
        }
        else
        {
            String[] parts;
            if ((parts = ArrayUtil.wrapText(text, "|", width - 10)) != null)
            {
                // At most six lines set the box size; longer text stays inside the scrolling
                // panel.
                byte count = (byte)Math.min(parts.length, 6);
                // One extra line is reserved at the top for the title, and the text area starts
                // below it.
                height = (short)(ArrayUtil.lineHeight * count + 10 + ArrayUtil.lineHeight);
                top = (short)((GameCanvas.instance.screenHeight - height) / 2);
                int textH = height - ArrayUtil.lineHeight;
                int textY = top + ArrayUtil.lineHeight;
                if (type == 0)
                {
                    title = "\u4fe1\u606f";
                }
                else if (type == 1)
                {
                    title = "\u8be2\u95ee";
                    // Confirm boxes need a row for the button labels. Under six lines, the frame
                    // grows by a line after top was computed, so it extends downward; at six
                    // lines, the text area gives up a line instead.
                    if (count < 6)
                    {
                        height += ArrayUtil.lineHeight;
                    }
                    else
                    {
                        textH -= ArrayUtil.lineHeight;
                    }
                }
                else if (type == 2)
                {
                    title = "\u63d0\u793a";
                    startTime = System.currentTimeMillis();
                }
                panel = new ScrollTextBox((byte)1, left, textY, width, textH, 5);
                // A single line is laid out centered (anchor 17); longer text is anchored left and
                // top (anchor 20).
                if (parts.length == 1)
                {
                    panel.addTextStyled(text, "|", 17, 16448250, 1251875);
                }
                else
                {
                    panel.addTextStyled(text, "|", 20, 16448250, 1251875);
                }
            }
        }
        frame = new BubbleFrame(3, left, top, width, height, 3);
    }

    private void handleKey(int key)
    {
        // Input is ignored while the frame is still opening, and always for the timed types 2 and
        // 3.
        if (!frame.isOpen() || (type != 0 && type != 1))
        {
            return;
        }
        if (key == KeyMap.softLeftCode || key == 8 || key == 51)
        {
            // Confirm only acts once the text is scrolled to its end, so a long message must be
            // read through before it can be accepted.
            if (panel.isScrolledToEnd())
            {
                if (type == 0)
                {
                    // When PurchaseScreen.needRefresh is set, closing an info box heals the hero
                    // by 10000. The flag is then cleared, so this happens only once.
                    if (PurchaseScreen.needRefresh)
                    {
                        System.out.println("\u542f\u52a8\u590d\u6d3b\u65e0\u654c\u65f6\u95f4");
                        SaveData.hero.heal(10000);
                        PurchaseScreen.needRefresh = false;
                    }
                    dismiss();
                    return;
                }
                if (type == 1)
                {
                    // selection picks one of the confirm actions 1 to 7; any other value just
                    // closes the box.
                    if (selection == 1)
                    {
                        GameCanvas.instance.worldScreen.mapView.recordSelection("\u8be2\u95ee\u786e\u5b9a");
                        GameCanvas.instance.worldScreen.mapView.advanceStep(0);
                    }
                    else if (selection == 2)
                    {
                        GameCanvas.instance.showMainMenu();
                    }
                    else if (selection == 3)
                    {
                        GameCanvas.instance.suppressFocusPause = true;
                        ProgressScreen progressScreen;
                        (progressScreen = new ProgressScreen(Main.instance, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight)).startThread();
                        Main.display.setCurrent(progressScreen);
                    }
                    else if (selection == 4)
                    {
                        GameCanvas.instance.mainMenuScreen.startMenuCue();
                    }
                    else if (selection == 5)
                    {
                        ScoreUploader.create().uploadScore(PlayRecord.recordMode(), PlayRecord.getScore(), PlayRecord.toReportString(), new VerificationSuccessHandler());
                    }
                    else if (selection == 6)
                    {
                        GameCanvas.instance.worldScreen.mapView.stopScript();
                    }
                    else if (selection == 7)
                    {
                        RemodelScreen.instance.onConfirm();
                    }
                    dismiss();
                    return;
                }
            }
        }
        else if (key == KeyMap.softRightCode)
        {
            // Cancel closes the box at any scroll position. Only selections 1 and 6 do extra work,
            // each advancing the map view, and selection 1 records its choice string first.
            if (type == 1)
            {
                if (selection == 1)
                {
                    GameCanvas.instance.worldScreen.mapView.recordSelection("\u8be2\u95ee\u8fd4\u56de");
                    GameCanvas.instance.worldScreen.mapView.advanceStep(0);
                }
                else if (selection == 6)
                {
                    GameCanvas.instance.worldScreen.mapView.advanceStep(0);
                }
            }
            dismiss();
        }
    }

    private void dismiss()
    {
        if (dismissOnClose)
        {
            GameCanvas.instance.worldScreen.mapView.advanceStep(0);
        }
        frame.close();
        // current must be null before show below runs. Otherwise show would append the queued
        // popup to the queue again instead of displaying it.
        current = null;
        // Show the next queued popup, if any
        if (queueType != null)
        {
            // The head is shown before it is removed from every array, which keeps the five arrays
            // aligned.
            show(queueType[0], queueText[0], queueParam[0], queueDuration[0], queueDismiss[0]);
            queueType = ArrayUtil.removeAt(queueType, 0);
            queueText = ArrayUtil.removeAt(queueText, 0);
            queueParam = ArrayUtil.removeAt(queueParam, 0);
            queueDuration = ArrayUtil.removeAt(queueDuration, 0);
            queueDismiss = ArrayUtil.removeAt(queueDismiss, 0);
        }
    }

    public static void showInfo(String text)
    {
        if (text != null)
        {
            show((byte)0, text, 0, 0, false);
        }
    }

    public static void showConfirm(String text, byte value)
    {
        if (text != null)
        {
            show((byte)1, text, value, 0, false);
        }
    }

    public static void showTip(String text, int duration)
    {
        if (text != null)
        {
            show((byte)2, text, 0, 500, false);
        }
    }

    public static void showTimed(String text)
    {
        if (text != null)
        {
            show((byte)3, text, 0, 0, false);
        }
    }

    public static void showInfoPersistent(String text)
    {
        if (text != null)
        {
            show((byte)0, text, 0, 0, true);
        }
    }

    public static void showTimedPersistent(String text)
    {
        if (text != null)
        {
            show((byte)3, text, 0, 0, true);
        }
    }

    private static void show(byte type, String text, int value, int duration, boolean dismissOnClose)
    {
        if (current == null)
        {
            // Type 1 stores value as its selection, type 2 keeps the passed duration, and type 3
            // always gets 1000 ms.
            if (type == 0)
            {
                current = new PopupDialog((byte)0, text);
            }
            else if (type == 1)
            {
                (current = new PopupDialog((byte)1, text)).selection = (byte)value;
            }
            else if (type == 2)
            {
                (current = new PopupDialog((byte)2, text)).duration = duration;
            }
            else if (type == 3)
            {
                (current = new PopupDialog(type, text)).duration = 1000;
            }
            current.dismissOnClose = dismissOnClose;
            return;
        }
        // While a popup is showing, the request waits at the end of the queue, so popups appear in
        // arrival order.
        queueType = ArrayUtil.append(queueType, type);
        queueText = ArrayUtil.append(queueText, text);
        queueParam = ArrayUtil.append(queueParam, value);
        queueDuration = ArrayUtil.append(queueDuration, duration);
        queueDismiss = ArrayUtil.append(queueDismiss, dismissOnClose);
    }

    public static void paint(Graphics graphics)
    {
        if (PopupDialog.current != null)
        {
            PopupDialog dialog = PopupDialog.current;
            dialog.frame.paint(graphics);
            // Content and timers are handled only once the frame reports open; before that, only
            // the frame is drawn.
            if (dialog.frame.isOpen())
            {
                if (dialog.type == 3)
                {
                    for (int i = 0; i < dialog.lines.length; i++)
                    {
                        DrawUtil.drawStringAligned(graphics, dialog.lines[i], GameCanvas.instance.screenWidth / 2, dialog.top + 5 + ArrayUtil.lineHeight * i, 16777215, 1251875, 17);
                    }
                    // startTime is set in the constructor, so the frame's opening time counts
                    // toward duration. For example, a 1000 ms type 3 popup closes on the first
                    // paint after one second.
                    if (System.currentTimeMillis() - dialog.startTime > dialog.duration)
                    {
                        dialog.dismiss();
                        return;
                    }
                }
                else
                {
                    graphics.setColor(16777215);
                    graphics.drawString(dialog.title, dialog.left + dialog.width / 2, dialog.top, 17);
                    graphics.drawLine(dialog.left + 5, dialog.top + ArrayUtil.lineHeight, dialog.left + dialog.width - 5, dialog.top + ArrayUtil.lineHeight);
                    dialog.panel.paint(graphics);
                    // Scroll keys are polled during paint.
                    dialog.panel.handleScrollKeys();
                    if (dialog.type == 2)
                    {
                        if (System.currentTimeMillis() - dialog.startTime > dialog.duration)
                        {
                            dialog.dismiss();
                            return;
                        }
                    }
                    else if (dialog.type == 1)
                    {
                        // The two button labels sit in the bottom-left and bottom-right corners,
                        // matching the tap areas in onPointer.
                        DrawUtil.drawTextPair(graphics, "\u786e\u8ba4", "\u8fd4\u56de", dialog.left + 3, dialog.top + dialog.height - 3, dialog.left + dialog.width - 3, dialog.top + dialog.height - 3);
                    }
                }
            }
        }
    }

    public static boolean onKey(int key)
    {
        // Returns true whenever a popup exists, so input is consumed even when handleKey ignores
        // it, for example during a timed tip.
        boolean z = false;
        if (current != null)
        {
            current.handleKey(key);
            z = true;
        }
        return z;
    }

    public static boolean onPointer(int x, int y)
    {
        boolean z = false;
        if (current != null)
        {
            if (current.type == 0)
            {
                // Any tap on an info box counts as key 8, one of the confirm keys.
                current.handleKey(8);
            }
            else if (current.type == 1)
            {
                // Defines two 40 by 40 boxes above the bottom corners. With left 15, top 100,
                // width 210 and height 80, the left box starts at (18, 137) and the right one at
                // (182, 137). Taps elsewhere do nothing but are still consumed.
                if (DrawUtil.intersectsAny(x, y, new short[]
                {
                    (short)(current.left + 3), (short)(current.top + current.height - 3 - 40), 40, 40
                }))
                {
                    current.handleKey(KeyMap.softLeftCode);
                }
                else if (DrawUtil.intersectsAny(x, y, new short[]
                {
                    (short)(current.left + current.width - 3 - 40), (short)(current.top + current.height - 3 - 40), 40, 40
                }))
                {
                    current.handleKey(KeyMap.softRightCode);
                }
            }
            z = true;
        }
        return z;
    }

    public static boolean isShowing()
    {
        if (current != null)
        {
            return true;
        }
        return false;
    }
}
