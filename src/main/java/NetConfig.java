/*
 * Builds binary requests for a payment server and hands each one to an HttpPostTask that has this
 * object as its callback, while subclasses supply onResult. Every payload is the request id as a
 * short, followed by the fields in DataOutputStream's modified UTF-8 form. The constructor resets
 * the shared static host and URLs each time an instance is made.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class NetConfig {
	HttpPostTask request;
	boolean busy;
	private static String host;
	private static String backupUrl;
	private static String serverUrl;

	public NetConfig() {
		host = "wap.example";
		backupUrl = "http://10.0.0.172:80/payServer.do";
		serverUrl = new StringBuffer("http://").append(host)
				.append("/payServer.do").toString();
	}

	static String getServerUrl() {
		return serverUrl;
	}

	static String getBackupUrl() {
		return backupUrl;
	}

	public abstract void onResult(int code, int status, String message);

	public final void sendCredentials(String account, String password) {
		HttpPostTask task;
		(task = new HttpPostTask(this)).callback = this;
		task.requestId = 3;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// If a string encodes to more than 65535 bytes, writeUTF throws, the trace is printed,
			// and the partly written payload is still sent.
			out.writeShort(task.requestId);
			out.writeUTF(account);
			out.writeUTF(password);
		} catch (IOException e) {
			e.printStackTrace();
		}

		task.payload = bytes.toByteArray();
		task.send();
	}

	public final void sendOrder(String account, String item, int count) {
		// Unlike the other two senders, this one keeps its task in the request field.
		this.request = new HttpPostTask(this);
		this.request.callback = this;
		this.request.requestId = 13;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(this.request.requestId);
			out.writeUTF(account);
			out.writeUTF(item);
			// writeShort keeps only the low 16 bits of count.
			out.writeShort(count);
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.request.payload = bytes.toByteArray();
		this.request.send();
	}

	public final void sendRegistration(String account, String password, String phone,
			String nickname) {
		HttpPostTask task;
		(task = new HttpPostTask(this)).callback = this;
		task.requestId = 4;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(task.requestId);
			out.writeUTF(account);
			out.writeUTF(password);
			// Only phone and nickname are URL-encoded before they are written.
			out.writeUTF(ArrayUtil.urlEncode(phone));
			out.writeUTF(ArrayUtil.urlEncode(nickname));
		} catch (IOException e) {
			e.printStackTrace();
		}

		task.payload = bytes.toByteArray();
		task.send();
	}

	static String getHost() {
		return host;
	}
}
