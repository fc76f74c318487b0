/*
 * Stand-in for the game's server (the payServer.do requests of NetConfig/HttpPostTask), for runs
 * and tests on this machine. It answers as an HTTP proxy: start the JVM that hosts MicroEmulator
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT and every POST .../payServer.do lands here.
 * It never connects anywhere else.
 *
 * Run: java stubs/server/PayServer.java [PORT]   (default 8765; 0 picks a free port). It prints
 * "PayServer listening on 127.0.0.1:PORT" once ready. State lives in memory only.
 *
 * Request body: short id, then the fields of that id (writeUTF strings, bytes, shorts, ints).
 * Reply body: short id (echoed), byte result (1 = ok), UTF text.
 *   3  login          account, password                 -> ok "nickname=..\r\nphonenumber=..\r\ncoin=0\r\ndiscount=100"
 *   4  register       account, password, phone, nick    -> ok unless the account exists
 *   15 edit profile   account, password, phone, nick    -> ok for a known account and password
 *   9  best score     "070", user, password, mode       -> ok, the decimal best score of user in mode
 *   14 upload score   user, password, "070", mode, score, cid, report, 1 -> kept if higher
 *   8  ranking        "070", mode, user, from, count    -> ok "rank:" rows "rank\tname\tnick|0\tscore" "rankEnd",
 *                                                          yourRank, yourScore
 *   5  coin purchase, 16 download verification, 13 lottery, others: always refused.
 * Phone and nickname (and cid, report) arrive URL-encoded (UTF-8) and are decoded.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayServer {
    /** account -> {password, phone, nickname} */
    private static final Map<String, String[]> accounts = new HashMap<>();
    /** mode + "\t" + account -> best score */
    private static final Map<String, Integer> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("PayServer listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            int length = -1;
            boolean chunked = false;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                    chunked = true;
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = s.getOutputStream();
            if (parts.length < 2 || !parts[0].equals("POST") || !parts[1].endsWith("/payServer.do")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            byte[] body = chunked ? readChunked(in) : readFully(in, Math.max(length, 0));
            byte[] reply = answer(body);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(reply);
            out.flush();
        } catch (IOException e) {
            System.out.println("PayServer: " + e);
        }
    }

    static synchronized byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        short id = in.readShort();
        boolean ok = false;
        String text;
        if (id == 3) {
            String account = in.readUTF();
            String password = in.readUTF();
            String[] a = accounts.get(account);
            if (a == null) {
                text = "账号不存在";
            } else if (!a[0].equals(password)) {
                text = "密码错误";
            } else {
                ok = true;
                text = "nickname=" + a[2] + "\r\nphonenumber=" + a[1] + "\r\ncoin=0\r\ndiscount=100\r\n";
            }
        } else if (id == 4 || id == 15) {
            String account = in.readUTF();
            String password = in.readUTF();
            String phone = decode(in.readUTF());
            String nickname = decode(in.readUTF());
            String[] a = accounts.get(account);
            if (id == 4 && a != null) {
                text = "账号已存在";
            } else if (id == 15 && (a == null || !a[0].equals(password))) {
                text = "账号或密码错误";
            } else {
                accounts.put(account, new String[] { password, phone, nickname });
                ok = true;
                text = id == 4 ? "注册成功" : "修改成功";
            }
        } else if (id == 9) {
            in.readUTF();
            String user = in.readUTF();
            String password = in.readUTF();
            byte mode = in.readByte();
            if (!known(user, password)) {
                text = "账号或密码错误";
            } else {
                ok = true;
                text = String.valueOf(scores.getOrDefault(mode + "\t" + user, 0));
            }
        } else if (id == 14) {
            String user = in.readUTF();
            String password = in.readUTF();
            in.readUTF();
            byte mode = in.readByte();
            int score = in.readInt();
            if (!known(user, password)) {
                text = "账号或密码错误";
            } else {
                scores.merge(mode + "\t" + user, score, Math::max);
                ok = true;
                text = "积分上传成功";
            }
        } else if (id == 8) {
            in.readUTF();
            byte mode = in.readByte();
            String user = in.readUTF();
            int from = in.readShort();
            int count = in.readShort();
            List<String> users = new ArrayList<>();
            for (String key : scores.keySet()) {
                if (key.startsWith(mode + "\t")) {
                    users.add(key.substring(key.indexOf('\t') + 1));
                }
            }
            users.sort((x, y) -> scores.get(mode + "\t" + y) - scores.get(mode + "\t" + x));
            StringBuilder b = new StringBuilder("rank:\r\n");
            for (int i = from - 1; i >= 0 && i < users.size() && i < from - 1 + count; i++) {
                String name = users.get(i);
                String nickname = accounts.get(name)[2];
                b.append(i + 1).append('\t').append(name).append('\t')
                        .append(nickname.isEmpty() ? "0" : nickname).append('\t')
                        .append(scores.get(mode + "\t" + name)).append("\r\n");
            }
            b.append("rankEnd\r\n");
            b.append("yourRank=").append(users.indexOf(user) + 1).append("\r\n");
            b.append("yourScore=").append(scores.getOrDefault(mode + "\t" + user, 0)).append("\r\n");
            ok = true;
            text = b.toString();
        } else if (id == 5) {
            text = "购买失败：本服务器不受理逍遥币购买";
        } else if (id == 16) {
            text = "验证失败";
        } else {
            text = "暂不提供此服务";
        }
        System.out.println("PayServer: request " + id + " -> " + (ok ? "ok" : "refused"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        out.writeByte(ok ? 1 : 0);
        out.writeUTF(text);
        return bytes.toByteArray();
    }

    private static boolean known(String account, String password) {
        String[] a = accounts.get(account);
        return a != null && a[0].equals(password);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        new DataInputStream(in).readFully(b);
        return b;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            body.write(readFully(in, size));
        }
        return body.toByteArray();
    }
}
