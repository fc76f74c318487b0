/*
 * Sends score uploads and rank queries to a server and keeps the player's account details. Each
 * request writes a binary payload led by its request id, puts it on a new HttpPostTask owned by
 * this uploader's ScoreUploadListener, and sends it. Results come back through reportResult to the
 * caller's ShopCallback, which also clears the static wait dialog so isWaiting turns false. The
 * account fields are static and shared by all instances, and are saved in a record keyed from
 * Config.rmsNames[0].
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScoreUploader {

	/**
	 * Replaced by each request. reportResult calls it, so a request must set it before any result
	 * arrives.
	 */
	private ShopCallback listener;
	private int stage;
	private int points;
	private String token;
	private ScoreUploadListener connection = new ScoreUploadListener(this);

	/**
	 * An empty username means logged out; loadAccount or saveAccount fills it.
	 */
	private static String username = "";
	private static String password = "";
	private static String nickName = "";
	private static String phoneNumber = "";
	private static LoadingIndicator waitDialog;
	private static String netStoreKey = Config.rmsNames[0] + "net";
	private static String downloadStoreKey = Config.rmsNames[0] + "download";

	private ScoreUploader() {
	}

	/**
	 * Checks run in order: login, phone, negative points, zero points. The first to fail reports
	 * kind 0 with code 1, 2, 3 or 3 and sends nothing. The wait dialog is shown first so that
	 * reportResult can clear it.
	 */
	public final void uploadScore(int stage, int points, String token, ShopCallback listener) {
		showWaitDialog();
		this.listener = listener;

		if (!isLoggedIn())	{
			reportResult((byte) 0, (byte) 1, "登录逍遥游后才可上传积分，您尚未登录");
			return;
		}
		if (phoneNumber.equals(""))	{
			reportResult((byte) 0, (byte) 2, "您个人资料中的电话号码尚未填写，无法上传积分");
			return;
		}
		if (points < 0) {
			reportResult((byte) 0, (byte) 3, "当前挑战积分无效，无法上传");
			return;
		}
		if (points == 0) {
			reportResult((byte) 0, (byte) 3, "当前挑战积分为0，无法上传");
			return;
		}

		// Stage, points and token are kept for the listener, which reads them through getMode,
		// getScore and getToken. The payload below carries only the credentials and stage.
		this.stage = stage;
		this.points = points;
		this.token = token;

		HttpPostTask request = connection.request = new HttpPostTask(connection);
		request.callback = connection;
		request.requestId = 9;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(request.requestId);
			dos.writeUTF("070");
			dos.writeUTF(username);
			dos.writeUTF(password);
			// writeByte keeps only the low 8 bits of stage.
			dos.writeByte(stage);
		} catch (IOException e) {
			e.printStackTrace();
		}
		request.payload = baos.toByteArray();
		request.send();
	}

	/**
	 * Request id 8. There is no login check, so an empty username is sent when logged out.
	 */
	public final void fetchRank(int rankType, ShopCallback listener) {
		showWaitDialog();

		this.listener = listener;

		HttpPostTask request = connection.request = new HttpPostTask(connection);
		request.callback = connection;
		request.requestId = 8;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(request.requestId);
			dos.writeUTF("070");
			dos.writeByte(rankType);
			dos.writeUTF(username);
			dos.writeShort(1);
			dos.writeShort(10);
		} catch (IOException e) {
			e.printStackTrace();
		}
		request.payload = baos.toByteArray();
		request.send();
	}

	/**
	 * Sets suppressFocusPause on the canvas before replacing the current display with a
	 * PhoneVerifyForm.
	 */
	public final void showDialog(String command, ShopCallback listener) {
		showWaitDialog();

		this.listener = listener;

		GameCanvas.instance.suppressFocusPause = true;
		Main.display.setCurrent(new PhoneVerifyForm(this, command));
	}

	/**
	 * Calls the listener first, then clears the dialog.
	 */
	private void reportResult(byte kind, byte code, String message) {
		listener.onResult(kind, code, message);
		ScoreUploader.waitDialog = null;
	}

	public static ScoreUploader create() {
		return new ScoreUploader();
	}

	/**
	 * The static fields change before writing, so they keep the new values even if the write
	 * fails. The four fields are written in a fixed order that loadAccount reads back in the same
	 * order.
	 */
	public static void saveAccount(String username, String password, String nickName, String phoneNumber) {
		ScoreUploader.username = username;
		ScoreUploader.password = password;
		ScoreUploader.nickName = nickName;
		ScoreUploader.phoneNumber = phoneNumber;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			SaveData.writeStringField(dos, username, "username");
			SaveData.writeStringField(dos, password, "password");
			SaveData.writeStringField(dos, nickName, "nickName");
			SaveData.writeStringField(dos, phoneNumber, "phonenumber");
			System.out.println("------Net 存档-------");
			byte[] data = baos.toByteArray();
			if (data != null) {
				SaveData.writeRecord(netStoreKey, data);
				System.out.println("------存档完成,数据长度 : " + data.length +"------");
			} else System.out.println("获取存储数据失败,数据为空！");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new array each call, in the order username, password, nickName, phoneNumber.
	 */
	public static String[] getAccount() {
		return new String[]{username, password, nickName, phoneNumber};
	}

	public static boolean isLoggedIn() {
		if (!username.equals("")) {
			return true;
		}
		return false;
	}

	public static void paintWaitDialog(Graphics g) {
		if (waitDialog != null) {
			waitDialog.paint(g);
		}
	}

	private static void showWaitDialog() {
		waitDialog = new LoadingIndicator("服务器交互中");
	}

	public static boolean isWaiting() {
		if (waitDialog != null) {
			return true;
		}
		return false;
	}

	/**
	 * With no stored record, the current account fields are left unchanged.
	 */
	public static void loadAccount() {
		try {
			System.out.println("------Net 取挡-------");
			byte[] data = SaveData.readRecord(netStoreKey);
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				username = SaveData.readStringField(dis, "username");
				password = SaveData.readStringField(dis, "password");
				nickName = SaveData.readStringField(dis, "nickName");
				phoneNumber = SaveData.readStringField(dis, "phonenumber");
				System.out.println("------取挡完成,数据长度 : " + data.length +"------");
			} else System.out.println("读取存档数据失败,数据为空！");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveDownloadCode(String code) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			SaveData.writeStringField(dos, code, "");
			byte[] data = baos.toByteArray();
			if (data != null) SaveData.writeRecord(downloadStoreKey, data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no code is stored or reading fails.
	 */
	public static String loadDownloadCode() {
		String str = null;
		try {
			byte[] data = SaveData.readRecord(downloadStoreKey);
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				str = SaveData.readStringField(dis, "");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return str;
	} 

	/**
	 * Reports a result of this uploader's request to its listener and clears the wait dialog.
	 */
	static void forwardResult(ScoreUploader uploader, byte kind, byte code, String text) {
		uploader.reportResult(kind, code, text);
	}

	/**
	 * These package-level getters let the listener reach this uploader's connection, credentials
	 * and stored request values.
	 */
	static ScoreUploadListener getConnection(ScoreUploader uploader) {
		return uploader.connection;
	}

	static String getUsername() {
		return username;
	}

	static String getPassword() {
		return password;
	}

	static String getToken(ScoreUploader uploader) {
		return uploader.token;
	}

	static int getScore(ScoreUploader uploader) {
		return uploader.points;
	}

	/**
	 * Returns the stage passed to uploadScore.
	 */
	static int getMode(ScoreUploader uploader) {
		return uploader.stage;
	}

}
