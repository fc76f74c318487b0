/**
 * Handles server replies for an AccountController. Every reply first hides the loading indicator
 * and is finally printed to the console. A nonzero status shows the reply text in a dialog. On
 * success, request code 3 marks the account logged in, reads nickname, coin and discount from the
 * reply, shows screen 1 and persists the result. Code 5 passes the product name to the listener
 * and shows the text on screen 4. Code 4 copies the typed account and password and starts a login
 * request with code 3.
 */
final class ServerMessageHandler extends NetConfig {
    private AccountController game;
    
    ServerMessageHandler(final AccountController game) {
        this.game = game;
    }
    
    public final void onResult(final int n, final int n2, final String s) {
        AccountController.getHost(this.game).hideLoading();
        if (n2 == 0) {
            if (n == 3) {
                AccountController.markLoggedIn(this.game, true);
                AccountController.setDisplayName(this.game, ArrayUtil.readString(s, "nickname"));
                AccountController.setBalance(this.game, ArrayUtil.getInt(s, "coin"));
                AccountController.setDiscount(this.game, ArrayUtil.getByte(s, "discount"));
                AccountController.showScreenFor(this.game, (byte)1);
                AccountController.persist(this.game);
            }
            else if (n == 5) {
                AccountController.getListener(this.game).onMessage(AccountController.getProductName(this.game));
                AccountController.setResultText(this.game, s);
                AccountController.showScreenFor(this.game, (byte)4);
            }
            else if (n == 4) {
                AccountController.setUserName(this.game, AccountController.getAccountField(this.game).getText());
                AccountController.setPassword(this.game, AccountController.getPasswordField(this.game).getText());
                AccountController.startLogin(this.game, (short)3);
            }
        }
        else {
            AccountController.getHost(this.game).showDialog(s);
        }
        System.out.println(s);
    }
}
