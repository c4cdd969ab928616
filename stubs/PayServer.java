/*
 * Runs an in-memory HTTP server on the loopback address that decodes each URL-encoded POST body
 * into a field map and then, holding a lock on the instance, answers by path. /login registers an
 * account on first use and issues a random token, /password needs that token, /gameLoginLog keeps
 * the fields, /pay/card stores an order as "commit", and /pay/query looks it up by its "msg"
 * field. Replies are always HTTP 200 with a flat JSON object of strings; tests read orders and
 * loginLogs and call markOrder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not the real service: a plain replacement for the pay SDK's billing and sign-in server,
 * so that the SDK and the demo run on this machine. JDK only; state lives in memory.
 * Run: java stubs/PayServer.java [port] (default 8080). POST form fields in, JSON {status, msg, ...} out.
 * An order stays unpaid ("commit") unless a test's own call to markOrder says otherwise.
 */
public class PayServer {
	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<>(); // account -> password
	private final Map<String, String> uids = new HashMap<>(); // account -> uid
	private final Map<String, String> tokens = new HashMap<>(); // token -> account
	/** tradeId -> the order's fields, with "status" (commit, success, fail) and "statusMsg" */
	public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	/** the fields of each game login log */
	public final List<Map<String, String>> loginLogs = new CopyOnWriteArrayList<>();

	public PayServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** For tests only: marks an order paid ("success") or failed ("fail" with msg). */
	public void markOrder(String tradeId, String status, String msg) {
		orders.get(tradeId).put("status", status);
		orders.get(tradeId).put("statusMsg", msg);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
		byte[] answer;
		synchronized (this) {
			answer = answer(exchange.getRequestURI().getPath(), fields, ip).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private String answer(String path, Map<String, String> fields, String ip) {
		switch (path) {
		case "/login": {
			String account = fields.getOrDefault("account", "");
			String password = fields.getOrDefault("password", "");
			if (account.isEmpty()) {
				return json("status", "fail", "msg", "账号不能为空");
			}
			if (!passwords.containsKey(account)) { // the first login registers the account
				passwords.put(account, password);
				uids.put(account, String.valueOf(10001 + uids.size()));
			} else if (!passwords.get(account).equals(password)) {
				return json("status", "fail", "msg", "密码错误");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, account);
			return json("status", "success", "msg", "登录成功", "token", token, "uid", uids.get(account), "ip", ip);
		}
		case "/password": {
			String account = tokens.get(fields.getOrDefault("token", ""));
			if (account == null) {
				return json("status", "fail", "msg", "请先登录");
			}
			if (!passwords.get(account).equals(fields.get("oldPassword"))) {
				return json("status", "fail", "msg", "原密码错误");
			}
			passwords.put(account, fields.getOrDefault("newPassword", ""));
			return json("status", "success", "msg", "密码已修改");
		}
		case "/gameLoginLog":
			loginLogs.add(fields);
			System.out.println("gameLoginLog " + fields);
			return json("status", "success", "msg", "已记录");
		case "/pay/card": {
			String tradeId = fields.getOrDefault("tradeId", "");
			if (tradeId.isEmpty()) {
				return json("status", "fail", "msg", "缺少订单号");
			}
			fields.put("status", "commit");
			orders.put(tradeId, fields);
			System.out.println("pay/card " + fields);
			return json("status", "success", "msg", tradeId);
		}
		case "/pay/query": {
			Map<String, String> order = orders.get(fields.getOrDefault("msg", ""));
			if (order == null) {
				return json("status", "fail", "msg", "订单不存在");
			}
			return json("status", order.get("status"), "msg", order.getOrDefault("statusMsg", ""));
		}
		default:
			return json("status", "fail", "msg", "unknown path " + path);
		}
	}

	private static String json(String... namesAndValues) {
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i < namesAndValues.length; i++) {
			out.append(i == 0 ? "" : i % 2 == 0 ? "," : ":").append('"');
			for (char c : namesAndValues[i].toCharArray()) {
				out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			out.append('"');
		}
		return out.append('}').toString();
	}

	public static void main(String[] args) throws IOException {
		PayServer payServer = new PayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("PayServer (stand-in) listening on http://localhost:" + payServer.port() + "/");
	}
}
