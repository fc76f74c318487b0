/*
 * Runs one item purchase through a Layout menu, choosing between an SMS flow and a coin flow
 * according to the "usecoin" application property. purchase records the item and either shows a
 * payment-choice screen or goes straight into the SMS flow. Menu actions are routed by state to
 * the choice logic or to the active flow, and the flows report back through onStatus. onStatus
 * either ends the purchase on the caller's listener or, when coins are enabled, returns to the
 * choice screen. In state 0 the menu is hidden and all input is dropped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PurchaseController implements StatusListener, ActionListener {
  private byte state;
  private SmsPurchaseFlow smsPurchase;
  private AccountController coinPurchase;
  private StatusListener listener;
  private Layout menu;
  private int itemId;
  private String itemName;
  private String itemCode;
  private String priceText;
  private boolean useCoin;
  private int pendingSelection;
  private TextBlock dialog;
  private TextLabel smsButton;
  private TextLabel coinButton;
  
  public PurchaseController(MIDlet midlet, int width, int height) {
    String property;
    if((property = midlet.getAppProperty("usecoin")) != null) {
      useCoin = ArrayUtil.parseBoolean(property);
    }
    // -1 means there is no focus position to restore on the next choice screen.
    pendingSelection = -1;
    menu = new Layout(midlet, width, height);
    menu.setNavigator(this);
    menu.enableTitle(true);
    smsPurchase = new SmsPurchaseFlow(menu);
    coinPurchase = new AccountController(menu);
    setState((byte)0);
  }
  
  public final void paint(Graphics g) {
    if(state == 0) {
      return;
    }
    menu.paint(g);
  }
  
  public final void keyPressed(int keyCode) {
    if(state == 0) {
      return;
    }
    menu.handleKey(keyCode);
  }
  
  public final void pointerPressed(int x, int y) {
    if(state == 0) {
      return;
    }
    menu.handlePointer(x, y);
  }
  
  public final void pointerDragged(int x, int y) {
    if(state == 0) {
      return;
    }
    // Only the y coordinate is forwarded on a drag.
    menu.dragBy(y);
  }
  
  // 0: idle, 1: payment choice, 2: SMS purchase, 3: coin purchase
  private void setState(byte state) {
    this.state = state;
    menu.clear();
    StringBuffer intro = new StringBuffer();
    // Only state 1 builds items here; states 2 and 3 leave the menu cleared for their flow to
    // fill.
    if(state == 1) {
      intro.append(String.valueOf(priceText) + "\n ");
      dialog = new TextBlock(intro.toString(), "\n");
      smsButton = new TextLabel("\u77ed\u4fe1\u8d2d\u4e70");
      coinButton = new TextLabel("\u900d\u9065\u5e01\u8d2d\u4e70");
      menu.addItem(dialog);
      menu.addItem(smsButton);
      menu.addItem(coinButton);
      // Restores the focus saved by actionPerformed, so returning from a failed flow puts the
      // cursor back on the button last used.
      if(pendingSelection >= 0) {
        menu.focusAt(pendingSelection);
        pendingSelection = -1;
      }
    }
    menu.setButtonTexts("\u786e\u8ba4", "\u8fd4\u56de");
  }
  
  public final void purchase(int id, String name, String code, String price, StatusListener listener) {
    itemId = id;
    itemName = name;
    itemCode = code;
    priceText = price;
    this.listener = listener;
    // Without coin support there is no choice screen, and the SMS flow starts at once.
    if(useCoin) {
      setState((byte)1);
    } else {
      setState((byte)2);
      smsPurchase.startPurchase(id, name, code, price, this);
    }
  }
  
  /**
   * Status 0 is success. Any other status sends coin-enabled purchases back to the choice screen,
   * where another method can be tried, and otherwise reports failure to the caller.
   */
  public final void onStatus(int status, String message) {
    if(status == 0) {
      setState((byte)0);
      listener.onStatus(0, "\u8d2d\u4e70\u6210\u529f");
    } else if(useCoin) {
      setState((byte)1);
    } else {
      setState((byte)0);
      listener.onStatus(1, "\u8d2d\u4e70\u5931\u8d25");
    }
  }
  
  public final void onMessage(String message) {
    listener.onMessage(message);
  }
  
  public final void actionPerformed(Widget item) {
    if(state == 1) {
      // The focus is saved before the flow replaces the menu items.
      pendingSelection = menu.getFocusIndex();
      if(item.equals(smsButton)) {
        setState((byte)2);
        smsPurchase.startPurchase(itemId, itemName, itemCode, priceText, this);
      } else if(item.equals(coinButton)) {
        setState((byte)3);
        coinPurchase.open(itemId, itemName, itemCode, priceText, this);
      } else if(item.equals(menu.getBackButton())) {
        setState((byte)0);
        listener.onStatus(1, "\u8d2d\u4e70\u5931\u8d25");
      }
    } else if(state == 2) {
      smsPurchase.actionPerformed(item);
    } else if(state == 3) {
      coinPurchase.actionPerformed(item);
    }
  }
  
  public final void setMenuVisible(boolean visible) {
    menu.setButtonStyle(visible);
  }
}
