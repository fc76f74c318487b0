/*
 * Form that asks for the current phone number during download verification. It is built with an
 * uploader and a code, and it remembers whatever screen was current at construction. OK writes
 * request 16, carrying the cid, platform code, phone number and code, and sends it through the
 * uploader's connection config. Back reports result op 2, code 3. After any command, the form
 * returns to the remembered screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

final class PhoneVerifyForm extends Form implements CommandListener {
    private Command okCommand;

    private Command backCommand;

    private TextField phoneField;

    private MIDlet midlet;

    private Displayable previous;

    private String code;

    private final ScoreUploader account;

    public PhoneVerifyForm(ScoreUploader account, String code) {
        super("下载验证");
        this.account = account;
        this.okCommand = new Command("确定", 8, 1);
        this.backCommand = new Command("返回", 2, 1);
        // Constraint 0 is TextField.ANY, with at most 20 characters.
        this.phoneField = new TextField("当前手机号码", "", 20, 0);
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        append(this.phoneField);
        setCommandListener(this);
        this.midlet = Main.instance;
        // The previous screen is captured here, so the form must be built before it is made
        // current; otherwise it would return to itself.
        this.previous = Display.getDisplay(this.midlet).getCurrent();
        this.code = code;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd.equals(this.okCommand)) {
            String cid = Main.instance.getAppProperty("cid");
            // If the cid application property is missing, "00" is sent instead.
            if (cid == null)
                cid = "00";
            String phone = this.phoneField.getString();
            if (phone == null)
                phone = "";
            NetConfig config = ScoreUploader.getConnection(this.account);
            String randomCode = this.code;
            String phoneNumber = phone;
            String platformCode = "070";
            String cidValue = cid;
            config.request = new HttpPostTask(config);
            // The config both owns and receives the request, so the reply to request 16 comes back
            // to the config.
            config.request.callback = config;
            config.request.requestId = 16;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Payload order: a short request id, then UTF strings for cid, platform "070", phone
            // and code. An IOException is only printed, and whatever was written by then is sent.
            try {
                dos.writeShort(config.request.requestId);
                dos.writeUTF(cidValue);
                dos.writeUTF(platformCode);
                dos.writeUTF(phoneNumber);
                dos.writeUTF(randomCode);
            } catch (IOException e) {
                e.printStackTrace();
            }
            config.request.payload = bos.toByteArray();
            config.request.send();
        } else if (cmd.equals(this.backCommand)) {
            ScoreUploader.forwardResult(this.account, (byte)2, (byte)3, "验证失败");
        }
        // This runs after OK and Back alike, and after any other command too.
        Display.getDisplay(this.midlet).setCurrent(this.previous);
    }
}
