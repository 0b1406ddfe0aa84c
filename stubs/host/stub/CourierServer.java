/*
 * Stand-in for the app's server (StaticString.URL_Server), which can't be had. It answers every
 * endpoint the app calls from its own state, kept in memory and seeded from seed.json beside this
 * file, and prints each SMS code it "sends". The API is served over HTTPS with the keystore the app
 * ships (res/raw/certstore); the item images are served over HTTP, as the app's image prefix was.
 * Run it on its own with: mvn -q test-compile exec:exec@server
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CourierServer {
	/** The keystore password the app's MyPostThread uses. */
	private static final char[] KEYSTORE_PASSWORD = "CHANGE_ME_KEYSTORE_PASSWORD".toCharArray();
	private static final String KEYSTORE = "src/main/res/raw/certstore";
	private static final String[] WEEKDAYS = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	private static final String WAITING = "等待配送", PROCESSING = "正在配送", DONE = "已完成";

	private static CourierServer running;

	private final HttpsServer api;
	private final HttpServer images;
	private final SecureRandom random = new SecureRandom();
	private JsonObject state;
	private Map<String, String> smsCodes;
	private int ids;

	private CourierServer(int apiPort, int imagePort) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		api = HttpsServer.create(new InetSocketAddress(loopback, apiPort), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		api.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveApi(exchange);
			}
		});
		images = HttpServer.create(new InetSocketAddress(loopback, imagePort), 0);
		images.createContext("/image/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveImage(exchange);
			}
		});
		reset();
		api.start();
		images.start();
	}

	/** Starts the server once per class loader, on the given ports; later calls return it. */
	public static synchronized CourierServer start(int apiPort, int imagePort) throws Exception {
		if (running == null) {
			running = new CourierServer(apiPort, imagePort);
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		CourierServer server = start(freePort(), freePort());
		System.out.println("API:    https://127.0.0.1:" + server.api.getAddress().getPort());
		System.out.println("Images: http://127.0.0.1:" + server.images.getAddress().getPort() + "/image/");
		System.out.println("Point the app at it: -Dcourier.server=<API> -Dcourier.image=<Images>");
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Forgets every change and goes back to the seed state. */
	public synchronized void reset() throws IOException {
		InputStream in = CourierServer.class.getResourceAsStream("seed.json");
		state = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		in.close();
		smsCodes = new HashMap<String, String>();
		for (String list : new String[] { "tasks", "incomes", "bills", "withdraws" }) {
			for (JsonElement e : state.getAsJsonArray(list)) {
				JsonObject o = e.getAsJsonObject();
				o.addProperty("time", at(o.get("day").getAsInt(), o.get("hour").getAsInt(), o.get("minute").getAsInt()));
			}
		}
		for (JsonElement e : state.getAsJsonArray("tasks")) {
			JsonObject task = e.getAsJsonObject();
			String seeded = task.get("state").getAsString();
			long time = task.get("time").getAsLong();
			task.addProperty("start_time", seeded.equals("waiting") ? 0 : time + 30 * 60 * 1000L);
			task.addProperty("done_time", seeded.equals("done") ? time + 2 * 3600 * 1000L : 0);
			for (JsonElement st : task.getAsJsonArray("sts")) {
				JsonObject subtask = st.getAsJsonObject();
				boolean done = subtask.has("done") || seeded.equals("done");
				subtask.addProperty("done_time", done ? time + 3600 * 1000L : 0);
			}
		}
		for (JsonElement e : state.getAsJsonArray("users")) {
			JsonObject user = e.getAsJsonObject();
			if (!user.has("plan")) {
				user.add("plan", newPlan());
			}
			if (!user.has("accounts")) {
				user.add("accounts", new JsonObject());
			}
		}
	}

	/** The SMS code last sent to this number: what the phone with that number received. */
	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** A user's record, as the server keeps it. */
	public synchronized JsonObject user(String mobile) {
		return find("users", "mobile", mobile);
	}

	private static long at(int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(KEYSTORE);
		keyStore.load(in, KEYSTORE_PASSWORD);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void serveImage(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/image/".length()).replace(".jpg", "");
		InputStream in = name.matches("\\w+") ? CourierServer.class.getResourceAsStream("images/" + name + ".png") : null;
		if (in == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = readAll(in);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private void serveApi(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		JsonObject reply;
		if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/api.")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = type != null && type.startsWith("multipart/form-data") ? multipart(body) : form(body);
		synchronized (this) {
			reply = answer(path.substring("/api.".length()), form);
		}
		byte[] out = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
		if (out == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** "a=1&b=2&", as MyPostThread writes it, each value URL-encoded as UTF-8. */
	private static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** Parts between "--******" lines; a file part is kept as its size in bytes. */
	private static Map<String, String> multipart(byte[] body) {
		Map<String, String> form = new HashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--\\*\\*\\*\\*\\*\\*")) {
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			int start = part.indexOf("\r\n\r\n");
			if (!name.find() || start < 0) {
				continue;
			}
			String value = part.substring(start + 4, part.length() - 2);
			boolean file = part.substring(0, start).contains("filename=");
			form.put(name.group(1), file ? String.valueOf(value.length())
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static JsonObject ok(JsonObject data) {
		JsonObject reply = new JsonObject();
		reply.addProperty("flag", "ok");
		reply.add("data", data == null ? new JsonObject() : data);
		return reply;
	}

	private static JsonObject fail(String key, int code) {
		JsonObject reply = new JsonObject();
		reply.addProperty("flag", "fail");
		reply.addProperty(key, code);
		return reply;
	}

	private static JsonObject fail(int code) {
		return fail("code", code);
	}

	private static JsonObject data(String key, JsonElement value) {
		JsonObject data = new JsonObject();
		data.add(key, value);
		return data;
	}

	private JsonObject find(String list, String key, String value) {
		for (JsonElement e : state.getAsJsonArray(list)) {
			JsonElement field = e.getAsJsonObject().get(key);
			if (field != null && value != null && field.getAsString().equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : "";
	}

	/** The user whose id and both tokens the request carries, or null. */
	private JsonObject session(Map<String, String> form) {
		JsonObject user = find("users", "_id", form.get("cid"));
		if (user == null || !user.has("server_token") || !str(user, "server_token").equals(form.get("server_token"))
				|| !str(user, "user_token").equals(form.get("user_token"))) {
			return null;
		}
		return user;
	}

	private String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private JsonObject issueTokens(JsonObject user, String userToken) {
		user.addProperty("server_token", newToken());
		user.addProperty("user_token", userToken == null ? "" : userToken);
		JsonObject data = new JsonObject();
		data.addProperty("server_token", str(user, "server_token"));
		data.addProperty("_id", str(user, "_id"));
		return data;
	}

	private void sendSms(String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
	}

	private static JsonObject newPlan() {
		JsonObject plan = new JsonObject();
		for (String week : new String[] { "this", "next" }) {
			JsonArray days = new JsonArray();
			for (int d = 0; d < 7; d++) {
				JsonArray cells = new JsonArray();
				for (int c = 0; c < 3; c++) {
					cells.add(1);
				}
				days.add(cells);
			}
			plan.add(week, days);
		}
		return plan;
	}

	/** Monday is 1 and Sunday 7, as the app's plan grid counts them. */
	private static int today() {
		int w = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		return w == 0 ? 7 : w;
	}

	private static boolean clickable(String week, int day) {
		return "next".equals(week) || day + 1 >= today();
	}

	private List<JsonObject> mine(String list, JsonObject user) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonElement e : state.getAsJsonArray(list)) {
			if (str(e.getAsJsonObject(), "courier_id").equals(str(user, "_id"))) {
				result.add(e.getAsJsonObject());
			}
		}
		Collections.sort(result, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong());
			}
		});
		return result;
	}

	/** One page, newest first, each entry cut down to the given fields; "time" goes out as timeKey. */
	private static JsonArray page(List<JsonObject> all, Map<String, String> form, String timeKey, String... fields) {
		int skip = Integer.parseInt(form.containsKey("skip") ? form.get("skip") : "0");
		int limit = Integer.parseInt(form.containsKey("limit") ? form.get("limit") : "20");
		JsonArray page = new JsonArray();
		for (int i = skip; i < all.size() && i < skip + limit; i++) {
			JsonObject o = new JsonObject();
			for (String field : fields) {
				if (all.get(i).has(field)) {
					o.add(field, all.get(i).get(field));
				}
			}
			o.add(timeKey, all.get(i).get("time"));
			page.add(o);
		}
		return page;
	}

	private String taskStatus(JsonObject task) {
		return task.get("done_time").getAsLong() > 0 ? DONE : task.get("start_time").getAsLong() > 0 ? PROCESSING : WAITING;
	}

	private static JsonObject subtaskIn(JsonObject task, String id) {
		for (JsonElement st : task.getAsJsonArray("sts")) {
			if (str(st.getAsJsonObject(), "_id").equals(id)) {
				return st.getAsJsonObject();
			}
		}
		return null;
	}

	/** The user's task that holds this subtask, or null. */
	private JsonObject taskOf(JsonObject user, String subtaskId) {
		for (JsonObject task : mine("tasks", user)) {
			if (subtaskIn(task, subtaskId) != null) {
				return task;
			}
		}
		return null;
	}

	private JsonObject record(String list, JsonObject user, long money) {
		JsonObject o = new JsonObject();
		o.addProperty("_id", list.charAt(0) + String.valueOf(++ids) + "n");
		o.addProperty("courier_id", str(user, "_id"));
		o.addProperty("money", money);
		o.addProperty("time", System.currentTimeMillis());
		state.getAsJsonArray(list).add(o);
		return o;
	}

	private JsonObject answer(String name, Map<String, String> form) {
		String mobile = form.get("mobile");
		switch (name) {
		case "login": {
			JsonObject user = find("users", "mobile", mobile);
			if (user == null || !str(user, "password").equals(form.get("password"))) {
				return fail(11);
			}
			JsonObject data = issueTokens(user, form.get("user_token"));
			String status = str(user, "status");
			if (status.equals("verified") && !user.get("first_login_done").getAsBoolean()) {
				status = "firstlogin";
			}
			if (status.equals("verified") || status.equals("firstlogin")) {
				user.addProperty("first_login_done", true);
			}
			data.addProperty("status", status);
			return ok(data);
		}
		case "signup.sms":
			if (find("users", "mobile", mobile) != null) {
				return fail(70);
			}
			sendSms(mobile);
			return ok(null);
		case "signup": {
			if (find("users", "mobile", mobile) != null) {
				return fail(70);
			}
			if (mobile == null || !form.get("code").equals(smsCodes.get(mobile))) {
				return fail(40);
			}
			smsCodes.remove(mobile);
			JsonObject user = new JsonObject();
			user.addProperty("_id", "u" + (++ids) + "n");
			user.addProperty("mobile", mobile);
			user.addProperty("password", form.get("password"));
			user.addProperty("status", "unsubmitted");
			user.addProperty("first_login_done", false);
			user.addProperty("balance", 0);
			user.add("plan", newPlan());
			user.add("accounts", new JsonObject());
			state.getAsJsonArray("users").add(user);
			return ok(issueTokens(user, form.get("user_token")));
		}
		case "password.reset.sms":
			if (find("users", "mobile", mobile) == null) {
				return fail(60);
			}
			sendSms(mobile);
			return ok(null);
		case "password.reset": {
			JsonObject user = find("users", "mobile", mobile);
			if (user == null) {
				return fail(60);
			}
			if (!form.get("code").equals(smsCodes.get(mobile))) {
				return fail(40);
			}
			smsCodes.remove(mobile);
			user.addProperty("password", form.get("password"));
			user.remove("server_token");
			return ok(null);
		}
		}
		JsonObject user = session(form);
		if (user == null) {
			return fail(name.equals("profile.update") ? "error_code" : "code", 10);
		}
		return answer(name, form, user);
	}

	private JsonObject answer(String name, Map<String, String> form, JsonObject user) {
		switch (name) {
		case "login.check":
			return ok(data("status", user.get("status")));
		case "profile.update":
			for (String key : new String[] { "name", "birthday", "school", "graduate_year", "qq", "photo" }) {
				user.addProperty(key, form.get(key));
			}
			if (str(user, "status").equals("unsubmitted") || str(user, "status").equals("failed")) {
				user.addProperty("status", "verifying");
			}
			return ok(null);
		case "schools.list": {
			JsonArray schools = state.getAsJsonObject("schools").getAsJsonArray(form.get("pid"));
			return ok(data("schools", schools == null ? new JsonArray() : schools));
		}
		case "device.token.update":
			user.addProperty("device_token", form.get("device_token"));
			return ok(null);
		case "location.update": {
			JsonObject location = new JsonObject();
			location.addProperty("longitude", Double.parseDouble(form.get("longitude")));
			location.addProperty("latitude", Double.parseDouble(form.get("latitude")));
			user.add("location", location);
			return ok(null);
		}
		case "task.list": {
			List<JsonObject> tasks = new ArrayList<JsonObject>();
			for (JsonObject task : mine("tasks", user)) {
				String status = taskStatus(task);
				boolean done = status.equals(DONE);
				String wanted = form.get("status");
				if ("all".equals(wanted) || ("done".equals(wanted) && done) || ("processing".equals(wanted) && !done)) {
					JsonObject row = new JsonObject();
					row.add("_id", task.get("_id"));
					row.add("time", task.get("time"));
					row.addProperty("status", status);
					row.add("shop", state.getAsJsonObject("shops").get(str(task, "shop")));
					row.addProperty("sts", task.getAsJsonArray("sts").size());
					tasks.add(row);
				}
			}
			return ok(data("tasks", page(tasks, form, "time", "_id", "status", "shop", "sts")));
		}
		case "task.detail": {
			JsonObject task = find("tasks", "_id", form.get("tid"));
			if (task == null || !str(task, "courier_id").equals(str(user, "_id"))) {
				return fail(20);
			}
			JsonObject data = new JsonObject();
			data.add("_id", task.get("_id"));
			data.add("ready_time", task.get("time"));
			data.add("start_time", task.get("start_time"));
			data.add("done_time", task.get("done_time"));
			data.addProperty("status", taskStatus(task));
			data.add("shop", state.getAsJsonObject("shops").get(str(task, "shop")));
			JsonArray sts = new JsonArray();
			for (JsonElement e : task.getAsJsonArray("sts")) {
				JsonObject st = new JsonObject();
				st.add("_id", e.getAsJsonObject().get("_id"));
				st.add("addr", e.getAsJsonObject().get("addr"));
				st.addProperty("status", e.getAsJsonObject().get("done_time").getAsLong() > 0 ? 10 : 0);
				sts.add(st);
			}
			data.add("sts", sts);
			return ok(data);
		}
		case "task.start": {
			JsonObject task = find("tasks", "_id", form.get("tid"));
			if (task == null || !str(task, "courier_id").equals(str(user, "_id"))) {
				return fail(20);
			}
			if (task.get("start_time").getAsLong() == 0) {
				task.addProperty("start_time", System.currentTimeMillis());
			}
			return ok(null);
		}
		case "subtask.detail": {
			JsonObject task = taskOf(user, form.get("stid"));
			if (task == null) {
				return fail(20);
			}
			JsonObject st = subtaskIn(task, form.get("stid"));
			JsonObject data = new JsonObject();
			data.add("_id", st.get("_id"));
			data.add("ready_time", task.get("time"));
			data.add("start_time", task.get("start_time"));
			data.add("done_time", st.get("done_time"));
			data.add("comment", st.get("comment"));
			data.add("receiving", st.get("receiving"));
			boolean done = st.get("done_time").getAsLong() > 0;
			data.addProperty("status", done ? "已送达" : task.get("start_time").getAsLong() > 0 ? "配送中" : WAITING);
			JsonArray items = new JsonArray();
			int total = 0;
			for (JsonElement e : st.getAsJsonArray("items")) {
				JsonObject item = e.getAsJsonObject().deepCopy();
				int sum = item.remove("price").getAsInt() * item.get("num").getAsInt();
				item.addProperty("sum", sum);
				total += sum;
				items.add(item);
			}
			data.add("items", items);
			data.addProperty("total", total);
			return ok(data);
		}
		case "subtask.update": {
			JsonObject task = taskOf(user, form.get("stid"));
			if (task == null || !"done".equals(form.get("status"))) {
				return fail(20);
			}
			JsonObject st = subtaskIn(task, form.get("stid"));
			if (!str(st, "code").equals(form.get("code"))) {
				return fail(40);
			}
			if (st.get("done_time").getAsLong() == 0) {
				st.addProperty("done_time", System.currentTimeMillis());
				closeTaskWhenDone(user, task);
			}
			return ok(null);
		}
		case "schedule.list": {
			JsonObject schedule = schedule(user, form.get("week"));
			return schedule == null ? fail(20) : ok(schedule);
		}
		case "schedule.update": {
			String week = form.get("week");
			JsonArray days = user.getAsJsonObject("plan").getAsJsonArray(week);
			if (days == null || form.get("indexs") == null
					|| !form.get("indexs").matches("\\[(\\(\\d+,\\d+\\)(,\\(\\d+,\\d+\\))*)?\\]")) {
				return fail(20);
			}
			List<String> rest = new ArrayList<String>();
			Matcher m = Pattern.compile("\\((\\d+),(\\d+)\\)").matcher(form.get("indexs"));
			while (m.find()) {
				rest.add(m.group(1) + "," + m.group(2));
			}
			for (int d = 0; d < days.size(); d++) {
				JsonArray cells = days.get(d).getAsJsonArray();
				for (int c = 0; c < cells.size() && clickable(week, d); c++) {
					cells.set(c, new JsonPrimitive(rest.contains((c + 1) + "," + (d + 1)) ? 0 : 1));
				}
			}
			return ok(null);
		}
		case "balance.list":
			return ok(data("balance", user.get("balance")));
		case "income.list":
			return ok(data("incomes", page(mine("incomes", user), form, "datetime", "_id", "courier_id", "money")));
		case "bill.list":
			return ok(data("bills", page(mine("bills", user), form, "created_time", "_id", "courier_id", "money", "type",
					"withdraw_id")));
		case "withdraw.records.list":
			return ok(data("withdraws", page(mine("withdraws", user), form, "created_time", "_id", "courier_id", "money",
					"account_type", "account", "name", "status")));
		case "withdraw.info.list": {
			JsonArray withdraws = new JsonArray();
			for (Map.Entry<String, JsonElement> account : user.getAsJsonObject("accounts").entrySet()) {
				withdraws.add(account.getValue());
			}
			return ok(data("withdraws", withdraws));
		}
		case "withdraw":
			return withdraw(form, user);
		case "bank.branch.list": {
			JsonArray branches = new JsonArray();
			for (JsonElement e : state.getAsJsonArray("branches")) {
				JsonObject b = e.getAsJsonObject();
				if (str(b, "bankId").equals(form.get("bank_id")) && str(b, "cityId").equals(form.get("city_id"))) {
					branches.add(b);
				}
			}
			return ok(data("branches", branches));
		}
		default:
			return null;
		}
	}

	private void closeTaskWhenDone(JsonObject user, JsonObject task) {
		for (JsonElement e : task.getAsJsonArray("sts")) {
			if (e.getAsJsonObject().get("done_time").getAsLong() == 0) {
				return;
			}
		}
		task.addProperty("done_time", System.currentTimeMillis());
		long income = task.get("income").getAsLong();
		user.addProperty("balance", user.get("balance").getAsLong() + income);
		record("incomes", user, income);
		record("bills", user, income).addProperty("type", "配送收入");
	}

	private JsonObject schedule(JsonObject user, String week) {
		JsonArray days = user.getAsJsonObject("plan").getAsJsonArray(week);
		if (days == null) {
			return null;
		}
		JsonArray schedules = new JsonArray();
		for (int d = 0; d < days.size(); d++) {
			JsonArray cells = new JsonArray();
			for (JsonElement selected : days.get(d).getAsJsonArray()) {
				JsonObject cell = new JsonObject();
				cell.add("selected", selected);
				cell.addProperty("clickable", clickable(week, d) ? 1 : 0);
				cells.add(cell);
			}
			JsonObject row = new JsonObject();
			row.addProperty("label", WEEKDAYS[d]);
			row.add("schedule", cells);
			schedules.add(row);
		}
		JsonObject data = data("schedules", schedules);
		data.add("title", state.get("schedule_titles"));
		return data;
	}

	private JsonObject withdraw(Map<String, String> form, JsonObject user) {
		String type = form.get("type");
		if (!str(user, "password").equals(form.get("password"))) {
			return fail(11);
		}
		long money;
		try {
			money = Long.parseLong(form.get("money"));
		} catch (NumberFormatException e) {
			return fail(20);
		}
		if (money <= 0 || !("alipay".equals(type) || "bank".equals(type))) {
			return fail(20);
		}
		if (money > user.get("balance").getAsLong()) {
			return fail(50);
		}
		user.addProperty("balance", user.get("balance").getAsLong() - money);
		JsonObject account = new JsonObject();
		account.addProperty("type", type);
		for (String key : new String[] { "account_id", "account_name", "bank_name", "bank_branch", "bank_province_city" }) {
			if (form.containsKey(key)) {
				account.addProperty(key, form.get(key));
			}
		}
		user.getAsJsonObject("accounts").add(type, account);
		JsonObject withdraw = record("withdraws", user, money);
		withdraw.addProperty("account_type", type);
		withdraw.addProperty("account", form.get("account_id"));
		withdraw.addProperty("name", form.get("account_name"));
		withdraw.addProperty("status", "审核中");
		JsonObject bill = record("bills", user, -money);
		bill.addProperty("type", "提现");
		bill.add("withdraw_id", withdraw.get("_id"));
		return ok(null);
	}
}
