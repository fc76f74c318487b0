final class RequestCallback
        extends NetConfig {

    private final ProgressScreen owner;

    RequestCallback(ProgressScreen owner) {
        this.owner = owner;
    }

    /**
     * The status box is hidden before any branch runs, and only the paths that set a message show
     * it again. On error the server response is shown as the message. Action 3 saves the returned
     * nickname and phone together with the entered credentials. Action 15 keeps the stored id and
     * password but takes the nickname and phone from the fields. Action 4 copies the entered
     * credentials into the owner and sends the login request 3.
     */
    public final void onResult(int action, int errorCode, String response) {
        ProgressScreen.getStatusBox(owner).hideLoading();
        if (errorCode == 0) {
            if (action == 3) {
                String nickname = ArrayUtil.readString(response, "nickname");
                String phone = ArrayUtil.readString(response, "phonenumber");
                ScoreUploader.saveAccount(ProgressScreen.getUserId(owner), ProgressScreen.getPassword(owner), nickname, phone);
                owner.setScreen((byte) 2);
            } else if (action == 15) {
                String[] account;
                ScoreUploader.saveAccount((account = ScoreUploader.getAccount())[0], account[1], ProgressScreen.getNicknameField(owner).getText(), ProgressScreen.getPhoneField(owner).getText());
                owner.setScreen((byte) 2);
                ProgressScreen.getStatusBox(owner).showDialog("操作已成功");
            } else if (action == 4) {
                ProgressScreen.setUserId(owner, ProgressScreen.getUserIdField(owner).getText());
                ProgressScreen.setPassword(owner, ProgressScreen.getPasswordField(owner).getText());
                ProgressScreen.startRequest(owner, (short) 3);
            }
        } else {
            ProgressScreen.getStatusBox(owner).showDialog(response);
        }
        CheatForm.debugLog(response);
    }
}
