final class ServerMessageHandler extends RequestListener {
    private AccountScreen game;
    
    ServerMessageHandler(final AccountScreen game) {
        this.game = game;
    }
    
    public final void onMessage(final int n, final int n2, final String s) {
        AccountScreen.getStatusDialog(this.game).reset();
        if (n2 == 0) {
            if (n == 3) {
                AccountScreen.setLoggedIn(this.game, true);
                AccountScreen.setNickname(this.game, ArrayUtil.readString(s, "nickname"));
                AccountScreen.setCoins(this.game, ArrayUtil.getInt(s, "coin"));
                AccountScreen.setDiscount(this.game, ArrayUtil.getByte(s, "discount"));
                AccountScreen.setPage(this.game, (byte)1);
                AccountScreen.onLoggedIn(this.game);
            }
            else if (n == 5) {
                AccountScreen.getPurchase(this.game).setProduct(AccountScreen.getProduct(this.game));
                AccountScreen.setOrderResult(this.game, s);
                AccountScreen.setPage(this.game, (byte)4);
            }
            else if (n == 4) {
                AccountScreen.setAccount(this.game, AccountScreen.getAccountField(this.game).getText());
                AccountScreen.setPassword(this.game, AccountScreen.getPasswordField(this.game).getText());
                AccountScreen.setState(this.game, (short)3);
            }
        }
        else {
            AccountScreen.getStatusDialog(this.game).showError(s);
        }
        System.out.println(s);
    }
}
