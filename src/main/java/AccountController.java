/*
 * Drives an in-app purchase dialog on a MIDP layout. open() loads the saved account record, shows
 * the purchase summary and, when both a saved name and password exist, logs in automatically.
 * actionPerformed() routes widget events by screenState, moving between the summary (1), login
 * (2), registration (3) and result (4) screens. startRequest() sends login, registration or
 * purchase requests through a new ServerMessageHandler. The package-level static accessors let
 * code outside the instance set the balance, discount, result text and credentials, show screens
 * and save the record; leaving the summary or result screen reports status 1 or 0 to the
 * StatusListener given to open().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Orchestrates account authentication & purchase confirmation flow.
 * 
 */
public final class AccountController implements ActionListener {

    /**
     * Screen currently shown. showScreen sets it and actionPerformed dispatches on it: 0 leaves
     * the layout empty, 1 is the purchase summary, 2 login, 3 registration, 4 result.
     */
    private byte screenState;

    private Layout layout;

    private String groupId;

    private String channelId;

    private String platformId;

    /**
     * Price shown on screen and sent with the purchase, converted in open() from the caller's
     * amount.
     */
    private int price;

    private String productName;

    private String phone;

    private StatusListener listener;

    private String message;

    /**
     * Set once login has been marked. It switches the summary between account details with a
     * confirm button and plain login/register buttons, and it gates clearSession's record update.
     */
    private boolean hasUser;

    private String disName;

    private int balance;

    private String userName;

    /**
     * Percentage of the price to pay: 100 means no discount, 0 means free, and other values such
     * as 85 are shown as 8.5 on the summary.
     */
    private byte discount;

    private String password;

    private TextLabel confirmButton;

    private TextLabel switchButton;

    private String resultText;

    private TextLabel registerButton;

    private TextBlock resultLabel;

    private TextInput nicknameField;

    private TextInput accountField;

    private TextInput phoneField;

    /**
     * When true, saveRecord stores the password and open() reads it back; the login screen's check
     * box toggles it.
     */
    private boolean rememberPassword;

    private TextBlock accountLabel;

    private TextLabel loginButton;

    private TextBlock nicknameLabel;

    private TextBlock phoneLabel;

    private TextInput passwordField;

    private TextBlock noteLabel;

    private TextLabel submitButton;

    private TextBlock infoText;

    private TextBlock passwordLabel;

    private TextBlock hintText;

    /**
     * Record store holding the single saved account record, read by open() and rewritten by
     * saveRecord().
     */
    private String recordName = "coin_userinfo_record";

    private TextLabel enterCommunityButton;

    /**
     * Reads cid, gid and pid from the MIDlet's application properties, falling back to fixed
     * defaults when a property is absent or empty, and starts on the empty screen 0.
     */
    public AccountController(Layout l) {
        this.layout = l;
        this.channelId = l.getMidlet().getAppProperty("cid");
        this.groupId = l.getMidlet().getAppProperty("gid");
        this.platformId = l.getMidlet().getAppProperty("pid");
        if (this.channelId == null || this.channelId.equals("")) {
            this.channelId = "18";
        }
        if (this.groupId == null || this.groupId.equals("")) {
            this.groupId = "100";
        }
        if (this.platformId == null || this.platformId.equals("")) {
            this.platformId = "58";
        }
        // Empty strings rather than null, because open() and the login screen test and display
        // these values.
        this.userName = "";
        this.password = "";
        showScreen((byte) 0);
    }

    /**
     * Rebuilds the layout from scratch for the given state. Widgets are created anew on every
     * call, so field references from an earlier call point to widgets no longer shown. Soft keys
     * are set last, and screen 4 gets only the back key.
     */
    private void showScreen(byte state) {
        this.screenState = state;
        this.layout.clear();
        StringBuffer b = new StringBuffer();
        if (state == 1) {
            b.append(this.message);
            b.append("\n ");
            // The display name is used unless it is empty, in which case the account name is
            // shown.
            if (this.hasUser) {
                b.append(new StringBuffer("\n用户：").append(this.disName.equals("") ? this.userName
                        : this.disName).toString());
                b.append(new StringBuffer("\n账户金额：").append(this.balance).append(" 逍遥币").toString());
                b.append(new StringBuffer("\n购买原价：").append(this.price).append(" 逍遥币").toString());
                String stringA = "";
                if (this.discount == 100) {
                    stringA = "无（欲享受折扣，登录官方网站wap.portal.example咨询）";
                } else {
                    if (this.discount == 0) {
                        stringA = "免费购买";
                    } else {
                        // The discount is shown in tenths: 75 gives "7" plus ".5", i.e. 7.5, while
                        // 80 gives just "8" because the remainder is zero.
                        String a1 = new StringBuffer(String.valueOf(this.discount / 10))
                                .toString();
                        String b1 = this.discount % 10 > 0 ? new StringBuffer(".").append(
                                this.discount % 10).toString() : "";
                        stringA = new StringBuffer(String.valueOf(a1)).append(b1).append(
                                " 折（欲享受更多折扣，登录官方网站wap.portal.example咨询）").toString();
                    }
                }
                b.append(new StringBuffer("\n享受折扣：").append(stringA).toString());
                // Integer arithmetic truncates: price 30 at discount 75 gives 2250 / 100 = 22.
                b.append(new StringBuffer("\n折后价格：")
                        .append(this.price * this.discount / 100).append(" 逍遥币").toString());
                b.append("\n(1元 = 10逍遥币)");
                b.append("\n ");
            }
            this.infoText = new TextBlock(b.toString(), "\n");
            this.layout.addItem(this.infoText);
            // A logged-in user gets confirm, switch and register buttons. Otherwise switchButton
            // becomes the login button, so actionPerformed can open the login screen the same way
            // in both cases.
            if (this.hasUser) {
                this.confirmButton = new TextLabel("确认购买");
                this.switchButton = new TextLabel("切换账户");
                this.registerButton = new TextLabel("注册新账户");
                this.layout.addItem(this.confirmButton);
                this.layout.addItem(this.switchButton);
                this.layout.addItem(this.registerButton);
            } else {
                this.switchButton = new TextLabel("登录账户");
                this.registerButton = new TextLabel("注册账户");
                this.layout.addItem(this.switchButton);
                this.layout.addItem(this.registerButton);
            }
            this.hintText = new TextBlock("可以使用逍遥社区wap.portal.example账号登录。", null);
            this.layout.addItem(this.hintText);
            this.enterCommunityButton = new TextLabel("进入逍遥社区");
            this.layout.addItem(this.enterCommunityButton);
        } else if (state == 2) {
            this.accountLabel = new TextBlock("账号：", null);
            // The fields are pre-filled from userName and password, which open() may have loaded
            // from the saved record.
            this.accountField = new TextInput((byte) 0, this.userName, "账号");
            this.passwordLabel = new TextBlock("密码：", null);
            this.passwordField = new TextInput((byte) 1, this.password, "密码");
            // The check box mirrors rememberPassword; actionPerformed flips the field and the box
            // together.
            this.rememberCheck = new LabeledCheckBox("记住密码");
            this.rememberCheck.setChecked(this.rememberPassword);
            this.loginButton = new TextLabel("登录");
            this.layout.addItem(this.accountLabel);
            this.layout.addItem(this.accountField);
            this.layout.addItem(this.passwordLabel);
            this.layout.addItem(this.passwordField);
            this.layout.addItem(this.rememberCheck);
            this.layout.addItem(this.loginButton);
        } else if (state == 3) {
            // The registration fields start empty; the length limits named in these labels are
            // enforced when the form is submitted.
            this.accountLabel = new TextBlock("账号：(长度2到15位)", null);
            this.accountField = new TextInput((byte) 0, "", "账号");
            this.passwordLabel = new TextBlock("密码：(长度6到15位)", null);
            this.passwordField = new TextInput((byte) 1, "", "密码");
            this.nicknameLabel = new TextBlock("昵称：", null);
            this.nicknameField = new TextInput((byte) 0, "", "昵称");
            this.phoneLabel = new TextBlock("电话号码：", null);
            this.phoneField = new TextInput((byte) 0, "", "电话号码");
            this.noteLabel = new TextBlock("注：不要起“游客”、“管理员”、“版主”等会引起混乱的用户名，请填写真实电话号码。", null);
            this.submitButton = new TextLabel("注册");
            this.layout.addItem(this.accountLabel);
            this.layout.addItem(this.accountField);
            this.layout.addItem(this.passwordLabel);
            this.layout.addItem(this.passwordField);
            this.layout.addItem(this.nicknameLabel);
            this.layout.addItem(this.nicknameField);
            this.layout.addItem(this.phoneLabel);
            this.layout.addItem(this.phoneField);
            this.layout.addItem(this.noteLabel);
            this.layout.addItem(this.submitButton);
        } else if (state == 4) {
            // resultText has to be set through setResultText before this screen is shown; a prompt
            // to press back follows it.
            b.append(this.resultText);
            b.append("\n请按“返回”回到游戏");
            this.resultLabel = new TextBlock(b.toString(), "\n");
            this.layout.addItem(this.resultLabel);
        }
        if (state == 4) {
            this.layout.setButtonTexts("", "返回");
        } else {
            this.layout.setButtonTexts("确认", "返回");
        }
    }

    /**
     * Handles a widget event according to screenState. Events that match none of the current
     * screen's widgets are ignored.
     */
    public final void actionPerformed(Widget c) {
        if (this.screenState == 1) {
            // Back on the summary ends the session, empties the screen and reports status 1 to the
            // listener.
            if (c.equals(this.layout.getBackButton())) {
                clearSession();
                showScreen((byte) 0);
                this.listener.onStatus(1, "购买失败");
            }
            // Opens the community site through the platform; a ConnectionNotFoundException is only
            // printed.
            if (c.equals(this.enterCommunityButton)) {
                try {
                    this.layout.getMidlet().platformRequest("http://wap.portal.example");
                } catch (ConnectionNotFoundException ex) {
                    ConnectionNotFoundException e = ex;
                    e.printStackTrace();
                }
            } else {
                if (this.hasUser) {
                    if (c.equals(this.confirmButton)) {
                        // Confirm sends the purchase request (code 5).
                        startRequest((short) 5);
                    } else if (c.equals(this.switchButton)) {
                        showScreen((byte) 2);
                    } else if (c.equals(this.registerButton)) {
                        showScreen((byte) 3);
                    }
                } else if (c.equals(this.switchButton)) {
                    showScreen((byte) 2);
                } else if (c.equals(this.registerButton)) {
                    showScreen((byte) 3);
                }
            }
        } else if (this.screenState == 2) {
            if (c.equals(this.accountField)) {
                this.accountField.openEditor();
            } else if (c.equals(this.passwordField)) {
                this.passwordField.openEditor();
            } else if (c.equals(this.rememberCheck)) {
                // The check box only changes the in-memory flag; it is written to storage when
                // saveRecord runs.
                this.rememberPassword = !this.rememberPassword;
                this.rememberCheck.setChecked(this.rememberPassword);
            } else if (c.equals(this.loginButton)) {
                // Both fields must be non-empty. The values are copied into userName and password
                // before the login request, so a later saveRecord persists them.
                if (this.accountField.getText().equals("") || this.passwordField.getText().equals("")) {
                    this.layout.showDialog("请输入您的账号和密码");
                } else {
                    this.userName = this.accountField.getText();
                    this.password = this.passwordField.getText();
                    startRequest((short) 3);
                }
            } else if (c.equals(this.layout.getBackButton())) {
                // Back from login returns to the summary without touching the session.
                showScreen((byte) 1);
            }
        } else if (this.screenState == 3) {
            if (c.equals(this.accountField)) {
                this.accountField.openEditor();
            } else if (c.equals(this.passwordField)) {
                this.passwordField.openEditor();
            } else if (c.equals(this.phoneField)) {
                this.phoneField.openEditor();
            } else if (c.equals(this.nicknameField)) {
                this.nicknameField.openEditor();
            } else if (c.equals(this.submitButton)) {
                String stringUser = this.accountField.getText();
                String stringPass = this.passwordField.getText();
                String stringPhone = this.phoneField.getText();
                // Checks run in order: empty account, password or phone first, then account length
                // 2–15, then password length 6–15, then phone digits. The nickname is optional.
                if (stringUser.equals("") || stringPass.equals("") || stringPhone.equals("")) {
                    this.layout.showDialog("请输入您的账号、密码和手机号码");
                } else if (stringUser.length() < 2 || stringUser.length() > 15) {
                    this.layout.showDialog("账号长度必须在2到15位之间");
                } else if (stringPass.length() < 6 || stringPass.length() > 15) {
                    this.layout.showDialog("密码长度必须在6到15位之间");
                } else {
                    boolean validPhone = true;
                    // The phone may contain only the digits 0–9; the loop stops at the first other
                    // character. Empty input was already rejected above.
                    for (short b = 0; b < stringPhone.length(); b++) {
                        if (stringPhone.charAt(b) < '0' || stringPhone.charAt(b) > '9') {
                            validPhone = false;
                            break;
                        }
                    }
                    if (validPhone) {
                        // startRequest reads the registration fields again when it builds the
                        // request.
                        startRequest((short) 4);
                    } else {
                        this.layout.showDialog("请输入正确的手机号码");
                    }
                }
            } else if (c.equals(this.layout.getBackButton())) {
                showScreen((byte) 1);
            }
        } else if (this.screenState == 4 && c.equals(this.layout.getBackButton())) {
            clearSession();
            showScreen((byte) 0);
            this.listener.onStatus(0, "购买成功");
        }
    }

    /**
     * Starts a purchase. It stores the product details and listener, loads the saved account,
     * shows the summary and logs in when both name and password are non-empty. Amounts of 100 or
     * more are divided by 10 and smaller ones multiplied by 10: 300 gives 30, 50 gives 500.
     */
    public final void open(int i, String s, String t, String p,
            StatusListener a) {
        if (i >= 100) {
            this.price = i / 10;
        } else {
            this.price = i * 10;
        }
        this.productName = s;
        this.phone = t;
        this.message = p;
        this.listener = a;
        AccountController b = this;
        RecordStore recordStore = null;
        RecordEnumeration iter = null;
        byte[] buffer = null;
        try {
            // The store is opened without creating it. A missing store leaves buffer null, so the
            // current name and password stay. Only the first enumerated record is read, matching
            // saveRecord, which keeps exactly one record.
            recordStore = RecordStore.openRecordStore(b.recordName, false);
            if (recordStore != null) {
                iter = recordStore.enumerateRecords(null, null, false);
                if (iter.hasNextElement()) {
                    buffer = recordStore.getRecord(iter.nextRecordId());
                }
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreFullException ex) {
            RecordStoreFullException e = ex;
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ex1) {
        } catch (RecordStoreException ex2) {
        }
        try {
            if (buffer != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                // Record layout: a boolean remember flag, the UTF user name, then the UTF
                // password, which is read only when the flag is set. A failed read keeps whichever
                // fields were already assigned.
                b.rememberPassword = dis.readBoolean();
                b.userName = dis.readUTF();
                if (b.rememberPassword) {
                    b.password = dis.readUTF();
                }
            }
        } catch (Exception ex3) {
            Exception e = ex3;
            e.printStackTrace();
        }
        showScreen((byte) 1);
        // Automatic login needs both values. Without a saved record both stay the empty strings
        // set in the constructor, so nothing is sent.
        if (!this.userName.equals("") && !this.password.equals("")) {
            startRequest((short) 3);
        }
    }

    /**
     * Sends one request and shows a loading message: code 5 is purchase, 3 login and 4
     * registration, and any other code is only printed. A new ServerMessageHandler bound to this
     * controller is created on each call; for code 5 it is also set as the task's callback.
     */
    private void startRequest(short code) {
        ServerMessageHandler h = new ServerMessageHandler(this);
        if (code == 5) {
            String userName = this.userName;
            String pass = this.password;
            String gid = this.groupId;
            String cid = this.channelId;
            String pid = this.platformId;
            String name = this.productName;
            String p = this.phone;
            int price = this.price;
            HttpPostTask e1 = new HttpPostTask(h);
            e1.callback = h;
            e1.requestId = 5;
            // Purchase payload: the request id as a short, then user, password, group id and
            // product name as UTF strings, the price as an int, and finally channel id, platform
            // id and phone, each URL-encoded before writing.
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);
            try {
                dos.writeShort(e1.requestId);
                dos.writeUTF(userName);
                dos.writeUTF(pass);
                dos.writeUTF(gid);
                dos.writeUTF(name);
                dos.writeInt(price);
                dos.writeUTF(ArrayUtil.urlEncode(cid));
                dos.writeUTF(ArrayUtil.urlEncode(pid));
                dos.writeUTF(ArrayUtil.urlEncode(p));
            } catch (IOException ex) {
                IOException e = ex;
                e.printStackTrace();
            }
            e1.payload = bais.toByteArray();
            e1.send();
            this.layout.showLoading("购买中，请稍候");
        } else if (code == 3) {
            h.sendCredentials(this.userName, this.password);
            this.layout.showLoading("登录中，请稍候");
        } else if (code == 4) {
            // Registration sends the values in the form's fields, not userName and password.
            h.sendRegistration(this.accountField.getText(), this.passwordField.getText(),
                    this.phoneField.getText(), this.nicknameField.getText());
            this.layout.showLoading("注册中，请稍候");
        } else {
            System.out.println(new StringBuffer("联网请求类型错误：").append(code)
                    .toString());
        }
    }

    /**
     * Ends the logged-in state. When the password is not remembered, it is blanked and the record
     * rewritten, keeping the user name. Does nothing if no user is logged in.
     */
    private void clearSession() {
        if (this.hasUser) {
            if (!this.rememberPassword) {
                this.password = "";
                saveRecord();
            }
            this.hasUser = false;
        }
    }

    /**
     * Replaces the store with one record holding the current account. Opening with create first
     * makes the store exist, so the delete finds it; a fresh store is then created. The layout
     * matches what open() reads.
     */
    private void saveRecord() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(this.recordName, true);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(this.recordName);
            recordStore = RecordStore.openRecordStore(this.recordName, true);
        } catch (RecordStoreFullException ex) {
            RecordStoreFullException e = ex;
            e.printStackTrace();
        } catch (RecordStoreNotFoundException ex1) {
        } catch (RecordStoreException ex2) {
            RecordStoreException e = ex2;
            e.printStackTrace();
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.rememberPassword);
            dos.writeUTF(this.userName);
            // An empty password is still written when not remembering, although open() skips
            // reading it in that case.
            dos.writeUTF(this.rememberPassword ? this.password : "");
            byte[] buffer = baos.toByteArray();
            recordStore.addRecord(buffer, 0, buffer.length);
            recordStore.closeRecordStore();
        } catch (Exception ex3) {
            Exception e = ex3;
            e.printStackTrace();
        }
    }

    /**
     * Getter for {@link AccountController#layout} field.
     * 
     * @param c
     *            account controller
     * @return value of layout
     */
    static Layout getHost(AccountController c) {
        return c.layout;
    }

    /**
     * Sets {@link AccountController#hasUser} field to true.
     * 
     * @param c
     *            account controller
     * @param flag
     *            ignored
     */
    static void markLoggedIn(AccountController c, boolean flag) {
        c.hasUser = true;
    }

    /**
     * Setter for {@link AccountController#disName} field.
     * 
     * @param c
     *            account controller
     * @param s
     *            value of disName
     */
    static void setDisplayName(AccountController c, String s) {
        c.disName = s;
    }

    /**
     * Setter for {@link AccountController#balance} field.
     * 
     * @param c
     *            account controller
     * @param i
     *            value of balance
     */
    static void setBalance(AccountController c, int i) {
        c.balance = i;
    }

    /**
     * Setter for {@link AccountController#discount} field.
     * 
     * @param c
     *            account controller
     * @param b
     *            value of discount
     */
    static void setDiscount(AccountController c, byte b) {
        c.discount = b;
    }

    /**
     * Alias for {@link AccountController#showScreen(byte)} method.
     * 
     * @param c
     *            account controller
     * @param state
     */
    static void showScreenFor(AccountController c, byte state) {
        c.showScreen(state);
    }

    /**
     * Alias for {@link AccountController#saveRecord()} method.
     * 
     * @param c
     *            account controller
     */
    static void persist(AccountController c) {
        c.saveRecord();
    }

    /**
     * Getter for {@link AccountController#listener} field.
     * 
     * @param c
     *            account controller
     * @return value of listener
     */
    static StatusListener getListener(AccountController c) {
        return c.listener;
    }

    /**
     * Getter for {@link AccountController#productName} field.
     * 
     * @param c
     *            account controller
     * @return value of productName
     */
    static String getProductName(AccountController c) {
        return c.productName;
    }

    /**
     * Setter for {@link AccountController#resultText} field.
     * 
     * @param c
     *            account controller
     * @param s
     *            value of resultText
     */
    static void setResultText(AccountController c, String s) {
        c.resultText = s;
    }

    /**
     * Getter for {@link AccountController#accountField} field.
     * 
     * @param c
     *            account controller
     * @return value of accountField
     */
    static TextInput getAccountField(AccountController c) {
        return c.accountField;
    }

    /**
     * Setter for {@link AccountController#userName} field.
     * 
     * @param c
     *            account controller
     * @param s
     *            value of userName
     */
    static void setUserName(AccountController c, String s) {
        c.userName = s;
    }

    /**
     * Getter for {@link AccountController#passwordField} field.
     * 
     * @param c
     *            account controller
     * @return value of passwordField
     */
    static TextInput getPasswordField(AccountController c) {
        return c.passwordField;
    }

    /**
     * Setter for {@link AccountController#password} field.
     * 
     * @param c
     *            account controller
     * @param s
     *            value of password
     */
    static void setPassword(AccountController c, String s) {
        c.password = s;
    }

    /**
     * Alias for {@link AccountController#startRequest(short)} method.
     * 
     * @param c
     *            account controller
     * @param code
     */
    static void startLogin(AccountController c, short code) {
        // The code argument is not passed on; this always starts a login request (code 3).
        c.startRequest((short) 3);
    }

    /**
     * Remember-password check box on the login screen, recreated on each showScreen(2).
     */
    private LabeledCheckBox rememberCheck;

}
