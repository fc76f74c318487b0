import javax.microedition.lcdui.Graphics;

/**
 * The game's purchase page. PurchaseScreen(id) offers the row of the data.txt "sms:" table with
 * that id; PurchaseScreen() lists the rows that are not one of the TYPE_ purchases and offers the
 * chosen one. Confirming opens a PayDialog (SMS, or coins with the "usecoin" property). Only a paid
 * purchase (PayDialog's onMessage) records the id in purchasedSms and grants what TYPE_ ids grant.
 * Columns of an "sms:" row, as GameData holds them: id (questLogData), name (guildNames),
 * billing-point id (guildRoles), price in yuan (guildData), text of this page (questLogTitles),
 * item text of the pay dialog (questLogLines).
 */
public final class PurchaseScreen extends UiPanel implements StatusListener {
    /** Revive on the spot (the death menus). */
    public static final byte TYPE_SHOP = 1;
    /** Opens game mode 1. */
    public static final byte TYPE_BUY_SMS = 2;
    /** Opens game mode 2. */
    public static final byte TYPE_UPGRADE_WEAPON = 3;

    /** Ids paid for; the ids paid since the last story save are also kept in RMS. */
    public static byte[] purchasedSms;
    /** Set by a paid revive: the next info popup heals the hero. */
    public static boolean needRefresh;

    /**
     * The RMS record name starts with Config.rmsNames[0].
     */
    private static String storeKey = Config.rmsNames[0] + "sms";

    private Menu list;
    private int[] listRows;
    /** The offered row of the sms table, -1 while the list shows. */
    private int row = -1;
    private String[] lines;
    private DriveScene driveScene;
    private boolean paid;

    public PurchaseScreen() {
        int x = getInnerX() + 10;
        int y = getContentY() + 10;
        // x << 1 leaves the same margin on both sides. A 240-pixel screen with x 20 gives a width
        // of 200.
        int width = GameCanvas.instance.screenWidth - (x << 1);
        list = new Menu((byte) 1, x, y, width, GameCanvas.instance.screenHeight - y - getBottomBarHeight() - 10, 5, ArrayUtil.lineHeight + 10, 17);
        for (int i = 0; GameData.questLogData != null && i < GameData.questLogData.length; i++) {
            byte id = GameData.questLogData[i];
            // The TYPE_ purchases never appear in the list; only PurchaseScreen(id) offers them.
            if (id != TYPE_SHOP && id != TYPE_BUY_SMS && id != TYPE_UPGRADE_WEAPON) {
                // listRows maps a list position to its row in the sms table.
                listRows = ArrayUtil.append(listRows, i);
                list.addTexts(new String[] { GameData.guildNames[i] });
            }
        }
    }

    public PurchaseScreen(byte id) {
        // When several rows share the id, the last one is offered. With no match, row stays -1 and
        // list is null, so the page shows no list or offer, and only the right soft key does
        // anything (closes).
        for (int i = 0; GameData.questLogData != null && i < GameData.questLogData.length; i++) {
            if (GameData.questLogData[i] == id) {
                offer(i);
            }
        }
    }

    /** Opened by DriveScene, which is told when this page closes. */
    public final void init(DriveScene scene) {
        driveScene = scene;
        setCallback(scene);
    }

    private void offer(int index) {
        row = index;
        // Wraps to the same width as the list.
        lines = ArrayUtil.wrapText(GameData.questLogTitles[index], "|", GameCanvas.instance.screenWidth - ((getInnerX() + 10) << 1));
    }

    public final void paintContent(Graphics g) {
        drawFrame(g);
        paintTitle(g);
        if (row < 0) {
            if (list != null) {
                list.paint(g);
            }
        } else {
            drawLabel(g, GameData.guildNames[row]);
            g.setColor(0xffffff);
            for (int i = 0; lines != null && i < lines.length; i++) {
                g.drawString(lines[i], getInnerX() + 10, getTextRowEnd() + ArrayUtil.lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawBottomBar(g, (byte) 2);
    }

    public final void handleKey(int key) {
        // Key 8 confirms like the left soft key.
        if (key == KeyMap.softLeftCode || key == 8) {
            if (row >= 0) {
                pay();
            } else if (listRows != null) {
                offer(listRows[list.getSelected()]);
            }
        } else if (key == KeyMap.softRightCode) {
            // Back from an offer to the list only when a list exists. A page opened for one id
            // closes instead.
            if (row >= 0 && list != null) {
                row = -1;
            } else {
                close();
            }
        } else if ((key == 1 || key == 6) && row < 0 && list != null) {
            list.navigate(key, false);
        }
    }

    private void pay() {
        // Cleared for each attempt, so only a payment in this dialog counts.
        paid = false;
        GameCanvas.instance.suppressFocusPause = true;
        new PayDialog(Main.instance, (short) GameCanvas.instance.screenWidth, (short) GameCanvas.instance.screenHeight, false, this)
                .showDialog(GameData.guildData[row], GameData.guildRoles[row], "00", GameData.questLogLines[row]);
    }

    /** The purchase is paid: the id is recorded at once, so an exit now does not lose it. */
    public final void onMessage(String billingId) {
        paid = true;
        // Each id is recorded only once.
        if (!ArrayUtil.contains(purchasedSms, GameData.questLogData[row])) {
            purchasedSms = ArrayUtil.append(purchasedSms, GameData.questLogData[row]);
        }
        // Stored on every payment, so the record is never behind purchasedSms.
        SaveData.writeRecord(storeKey, purchasedSms);
    }

    /** The pay dialog has ended. A paid purchase grants its effect; the page then closes. */
    public final void onStatus(int status, String text) {
        // Without a payment nothing is granted; the page only closes.
        if (paid) {
            byte id = GameData.questLogData[row];
            if (id == TYPE_SHOP) {
                needRefresh = true;
                if (driveScene != null) {
                    // A revive restarts the drive when DriveScene opened this page, and the battle
                    // otherwise.
                    DriveScene.restart();
                } else {
                    BattleScene.resetBattle();
                }
            } else if (id == TYPE_BUY_SMS) {
                SaveData.openStory((byte) 1);
            } else if (id == TYPE_UPGRADE_WEAPON) {
                SaveData.openStory((byte) 2);
            }
            PopupDialog.showInfo(text);
        }
        close();
    }

    /** A page opened by the script command 发送 (which pauses the game) moves the script on. */
    private void close() {
        // Read before fireCallback, so whatever the callback does to paused cannot change whether
        // the script moves on.
        boolean fromScript = GameController.paused;
        fireCallback();
        if (fromScript) {
            GameCanvas.instance.worldScreen.mapView.advanceStep(0);
        }
    }

    /** Reads the ids paid since the last story save, at data load. */
    public static void loadArchive() {
        purchasedSms = SaveData.readRecord(storeKey);
    }

    /** A story world is entered: it knows the purchases that no story save holds yet. */
    public static void open() {
        loadArchive();
    }

    /** The story was saved, and the save holds what the purchases granted. */
    public static void clearRecords() {
        // Stores an empty record rather than removing it.
        SaveData.writeRecord(storeKey, new byte[0]);
    }
}
