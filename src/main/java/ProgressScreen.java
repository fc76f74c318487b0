/*
 * Shows a full-screen account canvas with four views: login, register, account info and edit
 * profile. setScreen rebuilds the Layout's widgets for the chosen view and records it in state.
 * actionPerformed uses that state to decide what an activated widget does, such as switching view,
 * opening an editor, showing a dialog or calling sendRequest. Requests 3 and 4 go through
 * RequestCallback helpers, while request 15 is serialized here and posted through HttpPostTask.
 * startThread runs a repaint loop until leave clears running. The static accessors give
 * RequestCallback direct access to the credentials and the input fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 用户帐号相关界面
 */
public final class ProgressScreen extends Canvas implements ActionListener, Runnable {
	/**
	 * Credentials sent by request 3; they are filled from the stored account in the constructor or
	 * from the login fields when the login button is pressed.
	 */
	private String account;
	private String password;
	/**
	 * The current view code, 0 to 3, which is set only by setScreen; it decides which branch of
	 * actionPerformed handles a widget.
	 */
	private byte state;	
	/**
	 * Captured in the constructor before this canvas is made current, so that leave can return to
	 * it.
	 */
	private Displayable previousScreen;
	private Resettable listener;
	private Layout ui;
	/**
	 * Written by leave on the event thread and read by the run loop on its own thread, so it is
	 * volatile to make the change visible.
	 */
	private volatile boolean running;
	//------------------------登录
	private TextBlock accountLabel;
	private TextInput accountField;
	private TextBlock passwordLabel;
	private TextInput passwordField;
	private TextLabel loginButton;
	private TextLabel registerButton;
	//------------------------注册
	private TextInput nicknameField;
	private TextInput phoneField;
	private TextLabel submitButton;
	private TextBlock nicknameLabel;
	private TextBlock phoneLabel;
	private TextBlock noticeLabel;
	//------------------------账户
	private TextLabel editProfileButton;
	private TextLabel switchAccountButton;
	private TextBlock welcomeLabel;
	private TextLabel communityButton;
	//------------------------编辑
	private TextLabel saveButton;
	
	/**
	 * When a stored login exists, the account view is shown and the stored credentials are sent
	 * again as request 3, which refreshes the profile; otherwise the login view is shown.
	 */
	public ProgressScreen(MIDlet midlet,int w,int h) {
		setFullScreenMode(true);
		ui = new Layout(midlet,w,h);
		ui.setNavigator(this);
		previousScreen = Display.getDisplay(midlet).getCurrent();
		if(ScoreUploader.isLoggedIn()){
			setScreen((byte) 2);
			String[] info = ScoreUploader.getAccount();
			account = info[0];
			password = info[1];
			sendRequest((short) 3);
		}else{
			setScreen((byte) 0);
		}
	}
	
	// 0：登录 1：注册 2：账户信息 3：修改资料
	public final void setScreen(byte state0){
		state = state0;
		ui.clear();
		if(state == 0){
			String[] info = ScoreUploader.getAccount();
			accountLabel = new TextBlock("账号：",null);
			accountField = new TextInput((byte) 0,info[0],"账号");
			passwordLabel = new TextBlock("密码：",null);
			passwordField = new TextInput((byte) 1,info[1],"密码");
			loginButton = new TextLabel("登录");
			registerButton = new TextLabel("注册新账户");
			ui.addItem(accountLabel);
			ui.addItem(accountField);
			ui.addItem(passwordLabel);
			ui.addItem(passwordField);
			ui.addItem(loginButton);
			ui.addItem(registerButton);
		}else if(state == 1){
			accountLabel = new TextBlock("账号：(长度2到15位)",null);
			accountField = new TextInput((byte) 0,"","账号");
			passwordLabel = new TextBlock("密码：(长度6到15位)",null);
			passwordField = new TextInput((byte) 1,"","密码");
			nicknameLabel = new TextBlock("昵称：",null);
			nicknameField = new TextInput((byte) 0,"","昵称");
			phoneLabel = new TextBlock("电话号码：",null);
			phoneField = new TextInput((byte) 0,"","电话号码");
			noticeLabel = new TextBlock("注：不要起“游客”、“管理员”、“版主”等会引起混乱的用户名，请填写真实电话号码。",null);
			submitButton = new TextLabel("注册");
			ui.addItem(accountLabel);
			ui.addItem(accountField);
			ui.addItem(passwordLabel);
			ui.addItem(passwordField);
			ui.addItem(nicknameLabel);
			ui.addItem(nicknameField);
			ui.addItem(phoneLabel);
			ui.addItem(phoneField);
			ui.addItem(noticeLabel);
			ui.addItem(submitButton);
		}else if(state == 2){
			String[] info = ScoreUploader.getAccount();
			accountLabel = new TextBlock("账号："+info[0],null);
			nicknameLabel = new TextBlock("昵称："+info[2],null);
			phoneLabel = new TextBlock("电话号码："+info[3],null);
			editProfileButton = new TextLabel("修改资料");
			switchAccountButton = new TextLabel("切换账号");
			welcomeLabel = new TextBlock("欢迎访问wap.community.example与更多玩家交流游戏心得。",null);
			communityButton = new TextLabel("进入逍遥社区");
			ui.addItem(accountLabel);
			ui.addItem(nicknameLabel);
			ui.addItem(phoneLabel);
			ui.addItem(editProfileButton);
			ui.addItem(switchAccountButton);
			ui.addItem(welcomeLabel);
			ui.addItem(communityButton);
		}else if(state == 3){
			String[] info = ScoreUploader.getAccount();
			accountLabel = new TextBlock("账号："+info[0],null);
			nicknameLabel = new TextBlock("昵称：",null);
			nicknameField = new TextInput((byte) 0,info[2],"昵称");
			phoneLabel = new TextBlock("电话号码：",null);
			phoneField = new TextInput((byte) 0,info[3],"电话号码");
			saveButton = new TextLabel("保存");
			ui.addItem(accountLabel);
			ui.addItem(nicknameLabel);
			ui.addItem(nicknameField);
			ui.addItem(phoneLabel);
			ui.addItem(phoneField);
			ui.addItem(saveButton);
		}	
	}
	
	public final void actionPerformed(Widget item){
		if (state == 0) {
			if (item.equals(accountField)) {
				accountField.openEditor();
			} else if (item.equals(passwordField)) {
				passwordField.openEditor();
			} else if (item.equals(loginButton)) {
				// Both fields must be non-empty. Their text is copied into account and password
				// before the request, because request 3 reads those fields and not the inputs.
				if(!accountField.getText().equals("")&&!passwordField.getText().equals("")){
					account = accountField.getText();
					password = passwordField.getText();
					sendRequest((short) 3);
				}else{
					ui.showDialog("请输入您的账号和密码");
				}
			} else if (item.equals(registerButton)) {
				setScreen((byte) 1);
			} else if (item.equals(ui.getBackButton())) {
				// Back from the login view returns to the account view when a login is already
				// stored, and leaves the screen only when it is not.
				if(ScoreUploader.isLoggedIn()){
					setScreen((byte) 2);
				}else{
					leave();
				}
			}
		} else if (state == 1) {
			if (item.equals(ui.getBackButton())) {
				setScreen((byte) 0);
			} else if (item.equals(accountField)) {
				accountField.openEditor();
			} else if (item.equals(passwordField)) {
				passwordField.openEditor();
			} else if (item.equals(nicknameField)) {
				nicknameField.openEditor();
			} else if (item.equals(phoneField)) {
				phoneField.openEditor();
			} else if (item.equals(submitButton)) {
				String tmpAccount = accountField.getText();
				String tmpPassw = passwordField.getText();
				String tmpPhone = phoneField.getText();
				// The checks run in a fixed order, and the first one that fails shows its dialog.
				// The order is: account, password and phone are non-empty (the nickname is not
				// checked); account length is 2 to 15; password length is 6 to 15; the phone is
				// digits only. For example, account "ab", password "123456" and phone "138x" pass
				// the length checks but fail at 'x'.
				if(!tmpAccount.equals("") && !tmpPassw.equals("") && !tmpPhone.equals("")){
					if(tmpAccount.length() >= 2 && tmpAccount.length() <= 15){
						if(tmpPassw.length() >= 6 && tmpPassw.length() <= 15){
							//到这一步，只验证了帐号和密码信息
							boolean isDigital = true;
							//验证电话信息
							for(short k=0; k<tmpPhone.length(); k++){
								if(tmpPhone.charAt(k) < '0' || tmpPhone.charAt(k) > '9'){
									isDigital = false;
									break;
								}
							}
							if(isDigital){
								//这时候才能从客户端注册
								sendRequest((short) 4);
							}else{
								ui.showDialog("请输入正确的手机号码");
							}
						}else{
							ui.showDialog("密码长度必须在6到15位之间");
						}	
					}else{
						ui.showDialog("账号长度必须在2到15位之间");
					}	
				}else{
					ui.showDialog("请输入您的账号、密码和手机号码");
				}
			}
		} else if(state == 2){
			if (item.equals(editProfileButton)) {
				setScreen((byte) 3);
			} else if (item.equals(switchAccountButton)) {
				setScreen((byte) 0);
			} else if (item.equals(ui.getBackButton())) {
				leave();
			} else if(item.equals(communityButton)) {
				try {
					// Asks the device to open the address. A ConnectionNotFoundException is only
					// printed, and the screen stays on the account view.
					ui.getMidlet().platformRequest("http://wap.community.example");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			}
		}else if(state == 3){
			if (item.equals(ui.getBackButton())) {
				setScreen((byte) 2);
			} else if (item.equals(nicknameField)) {
				nicknameField.openEditor();
			} else if (item.equals(phoneField)) {
				phoneField.openEditor();
			} else if (item.equals(saveButton)) {
				// Only the phone must be non-empty; an empty nickname is still sent.
				if(!phoneField.getText().equals("")){
					sendRequest((short) 15);
				}else{
					ui.showDialog("请输入您的电话号码");
				}
			}
		}
	}

	// 3：登录 4：注册 15：修改资料
	private void sendRequest(short request){
		RequestCallback callback = new RequestCallback(this);
		if(request == 3){
			callback.sendCredentials(account,password);
			// The loading text depends on the login state after sendCredentials returns: "fetching
			// profile" if logged in, otherwise "logging in".
			if(ScoreUploader.isLoggedIn()){
				ui.showLoading("正在获取个人资料");
			}else{
				ui.showLoading("登录中，请稍候");
			}
		}else if(request == 15){
			// The edit view has no credential fields, so request 15 takes the account and password
			// from the stored account rather than from the inputs.
			String[] info = ScoreUploader.getAccount();
			String tmpPhone = phoneField.getText();
			String tmpNick = nicknameField.getText();
			String tmpAcnt = info[0];
			String tmpPass = info[1];
			HttpPostTask hpt = new HttpPostTask(callback);
			hpt.callback = callback;
			hpt.requestId = request;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				// Payload layout: the request id as a 2-byte short, then four length-prefixed UTF
				// strings. They are the account, the password, the URL-encoded phone and the
				// URL-encoded nickname.
				dos.writeShort(request);
				dos.writeUTF(tmpAcnt);
				dos.writeUTF(tmpPass);
				dos.writeUTF(ArrayUtil.urlEncode(tmpPhone));
				dos.writeUTF(ArrayUtil.urlEncode(tmpNick));
			} catch (IOException e) {
				e.printStackTrace();
			}
			hpt.payload = baos.toByteArray();
			hpt.send();
			ui.showLoading("操作中，请稍候");			
		}else if(request == 4){
			callback.sendRegistration(accountField.getText(),passwordField.getText(),phoneField.getText(),nicknameField.getText());
			ui.showLoading("注册中，请稍候");
		}else{
			// Any code other than 3, 4 or 15 is only logged, and no loading indicator appears.
			System.out.println("联网请求类型错误："+request);
		}
	}
	
	/**
	 * The listener is reset first, then the previous screen is restored. Clearing running stops
	 * the repaint loop after its current pass.
	 */
	private void leave(){
		if(listener != null){
			listener.reset();
		}	
		Display.getDisplay(ui.getMidlet()).setCurrent(previousScreen);
		running = false;
	}
	
	public final void setListener(Resettable obj){
		listener = obj;
	}
	
	public final void paint(Graphics g) {
		ui.paint(g);
	}

	public final void keyPressed(int keyCode) {
		// Device key codes are mapped through KeyMap before the Layout sees them.
		int key = KeyMap.mapKey(keyCode);
		ui.handleKey(key);
	}

	public final void pointerPressed(int x,int y){
		ui.handlePointer(x,y);
	}

	public final void pointerDragged(int x,int y){
		// Only the vertical drag position is passed on, so dragging scrolls the layout vertically.
		ui.dragBy(y);
	}
		
	public final void startThread(){
		// The check stops a second repaint thread from starting while one is already running.
		if(!running){
			running = true;
			new Thread(this).start();
		}
	}
	
	public final void run(){
		while(running){
			// serviceRepaints makes each frame paint before the sleep. With a 30 ms pause, the
			// loop runs at most about 33 frames per second.
			repaint();
			serviceRepaints();
			try{
				Thread.sleep(30);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	

	// Accessors for RequestCallback, which reports the replies to requests 3, 4 and 15.
	static Layout getStatusBox(ProgressScreen ps) {
		return ps.ui;
	}

	static String getUserId(ProgressScreen ps) {
		return ps.account;
	}

	static String getPassword(ProgressScreen ps) {
		return ps.password;
	}

	static void setUserId(ProgressScreen ps, String account) {
		ps.account = account;
	}

	static void setPassword(ProgressScreen ps, String password) {
		ps.password = password;
	}

	static TextInput getUserIdField(ProgressScreen ps) {
		return ps.accountField;
	}

	static TextInput getPasswordField(ProgressScreen ps) {
		return ps.passwordField;
	}

	static TextInput getNicknameField(ProgressScreen ps) {
		return ps.nicknameField;
	}

	static TextInput getPhoneField(ProgressScreen ps) {
		return ps.phoneField;
	}

	static void startRequest(ProgressScreen ps, short request) {
		// Runs sendRequest with whatever credentials and field values the screen holds at that
		// moment.
		ps.sendRequest(request);
	}
}
