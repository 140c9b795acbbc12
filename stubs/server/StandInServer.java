package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the booking server (the ticket shop under /vrmobiili and /mobileapp and its REST
 * web API under /webapi/rest), which can't be had here. JDK-only HTTP on 127.0.0.1, serving the
 * calls the app makes from the data files in stubs/server/data (or the directory named by the
 * system property vrmobile.serverData): users and passwords, their favourite stations, series
 * tickets and orders, disruption messages, text resources and the station list. Logins create
 * session cookies and auth tokens, which are checked on every call and refused once ended or
 * idle past the timeout.
 */
public final class StandInServer {

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";

	private final HttpServer http;
	private final ExecutorService pool;
	private final int timeoutMinutes;
	private final String cookieName;
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> orders;
	private final Map<String, Object> messages;
	private final List<Object> stations = new ArrayList<Object>();
	private final String stationHash;
	/** Session cookie value to [user name, last use in millis]. */
	private final Map<String, Object[]> sessions = new ConcurrentHashMap<String, Object[]>();
	/** REST auth token to user name. */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	@SuppressWarnings("unchecked")
	private StandInServer(int port) throws IOException {
		// Unlike the booking server, all users, orders and sessions live only in memory, read once
		// from the data files here, so a change such as cancelTicket is never written back and is
		// gone once the server stops.
		File dir = new File(System.getProperty("vrmobile.serverData", "stubs/server/data"));
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "server.properties"))) {
			settings.load(in);
		}
		timeoutMinutes = Integer.parseInt(settings.getProperty("teematimeout", "30").trim());
		cookieName = settings.getProperty("sessionCookie", "JSESSIONID").trim();
		for (Object u : (List<Object>) Json.parse(read(new File(dir, "users.json")))) {
			users.put((String) ((Map<String, Object>) u).get("username"), (Map<String, Object>) u);
		}
		orders = (List<Map<String, Object>>) Json.parse(read(new File(dir, "orders.json")));
		for (Map<String, Object> order : orders) {
			// The booking day, as a day offset from today, gives the order's last update time.
			order.put("lastUpdate", DATE_TIME.format(LocalDate.now().plusDays(((Number) order.get("booked")).longValue()).atTime(12, 0)));
		}
		messages = (Map<String, Object>) Json.parse(read(new File(dir, "messages.json")));
		byte[] stationFile = Files.readAllBytes(new File(dir, "stations.tsv").toPath());
		for (String line : new String(stationFile, StandardCharsets.UTF_8).split("\n")) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 7) continue;
			List<Object> names = List.of(map("lang", "fi", "name", f[2]), map("lang", "sv", "name", f[3]), map("lang", "en", "name", f[4]));
			stations.add(map("stationCode", f[0], "stationAbbreviation", f[1], "stationNames", names,
					"coordinates", List.of(Double.valueOf(f[6].trim()), Double.valueOf(f[5].trim()))));
		}
		stationHash = hex(digest("MD5", stationFile));

		// Unlike the booking server, which the app reaches over the network, this binds the
		// loopback address only, so it answers only on the same machine.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/**
	 * Starts the server on 127.0.0.1; port 0 takes a free port.
	 */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/**
	 * Cancels an order on the server, as a customer would on the web shop: its state becomes
	 * CANCELLED and its last update now. Returns false for an unknown or already cancelled order.
	 */
	public synchronized boolean cancelTicket(String orderItemSyncId) {
		Map<String, Object> order = findOrder(orderItemSyncId, null);
		if (order == null || "CANCELLED".equals(order.get("orderItemState"))) return false;
		order.put("orderItemState", "CANCELLED");
		order.put("lastUpdate", DATE_TIME.format(LocalDateTime.now()));
		return true;
	}

	/**
	 * The hash of the served station list (MD5 of stations.tsv).
	 */
	public String getStationListHash() {
		return stationHash;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			boolean post = "POST".equals(ex.getRequestMethod());
			if (post) q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (post != (path.endsWith("/LoginNativeUser.do") || path.endsWith("/rest/user/login"))) {
				send(ex, 405, TEXT, "method not allowed");
				return;
			}
			switch (path) {
			case "/vrmobiili/LoginNativeUser.do": login(ex, q); break;
			case "/vrmobiili/Logout.do": logout(ex); break;
			case "/webapi/rest/user/login": restLogin(ex, q); break;
			case "/webapi/rest/user/logout": restLogout(ex, q); break;
			case "/webapi/rest/station/favourites": userData(ex, q, "FavouriteStations", "stations", "favourites"); break;
			case "/webapi/rest/ticket/serialtickets": userData(ex, q, "SerialTickets", "serialTickets", "seriesTickets"); break;
			case "/webapi/rest/message/messages": disruptions(ex, q); break;
			case "/webapi/rest/message/textresources": textResources(ex, q); break;
			case "/webapi/rest/station/stations": stations(ex, q); break;
			case "/vrmobiili/OrderSyncList.do": case "/mobileapp/OrderSyncList.do": orderList(ex); break;
			case "/vrmobiili/OrderSyncData.do": orderData(ex, q); break;
			case "/vrmobiili/OrderSyncBarcodeImage.do": barcode(ex, q); break;
			default: send(ex, 404, TEXT, "not found: " + path);
			}
		} catch (Exception e) {
			send(ex, 500, TEXT, "stand-in server error: " + e);
		} finally {
			ex.close();
		}
	}

	// Base login: a session cookie and the key=value lines the app reads.
	private void login(HttpExchange ex, Map<String, String> q) throws IOException {
		Map<String, Object> user = checkPassword(q.get("j_username"), q.get("j_password"));
		if (user == null) {
			send(ex, 404, TEXT, "unknown user name or wrong password");
			return;
		}
		String session = newId();
		sessions.put(session, new Object[] { user.get("username"), System.currentTimeMillis() });
		ex.getResponseHeaders().add("Set-Cookie", cookieName + "=" + session + "; Path=/");
		send(ex, 200, TEXT, "teematimeout=" + timeoutMinutes + "\nUSER_NAME="
				+ htmlEscape(user.get("firstName") + " " + user.get("lastName")) + "\n");
	}

	private void logout(HttpExchange ex) throws IOException {
		String session = cookie(ex);
		boolean ended = session != null && sessions.remove(session) != null;
		send(ex, 200, TEXT, ended ? "logged out" : "no session");
	}

	private void restLogin(HttpExchange ex, Map<String, String> q) throws IOException {
		Map<String, Object> user = checkPassword(q.get("username"), q.get("password"));
		if (user == null) {
			send(ex, 401, JSON, error("unknown user name or wrong password"));
			return;
		}
		String token = newId();
		tokens.put(token, (String) user.get("username"));
		send(ex, 200, JSON, typed("LoginResult", map("firstName", user.get("firstName"), "lastName", user.get("lastName"),
				"id", user.get("id"), "authtoken", token)));
	}

	private void restLogout(HttpExchange ex, Map<String, String> q) throws IOException {
		String token = q.get("authtoken");
		if (token == null || tokens.remove(token) == null) {
			send(ex, 401, JSON, error("unknown or ended auth token"));
			return;
		}
		send(ex, 200, JSON, typed("LogoutResult", map()));
	}

	// The favourites or series tickets of the token's user, under data.<field>.
	private void userData(HttpExchange ex, Map<String, String> q, String type, String field, String userKey) throws IOException {
		String name = q.get("authtoken") == null ? null : tokens.get(q.get("authtoken"));
		if (name == null) {
			send(ex, 401, JSON, error("unknown or ended auth token"));
			return;
		}
		Object list = users.get(name).get(userKey);
		send(ex, 200, JSON, typed(type, map(field, list == null ? List.of() : list)));
	}

	@SuppressWarnings("unchecked")
	private synchronized void disruptions(HttpExchange ex, Map<String, String> q) throws IOException {
		List<Object> list = new ArrayList<Object>();
		for (Object o : (List<Object>) messages.get("disruptions")) {
			Map<String, Object> m = (Map<String, Object>) o;
			if (!m.get("channel").equals(q.get("channel"))) continue;
			Map<String, Object> texts = (Map<String, Object>) inLanguage(m, q.get("locale"));
			list.add(map("msgId", m.get("msgId"), "priority", m.get("priority"), "type", m.get("type"), "title", texts.get("title"),
					"text", texts.get("text"), "linkText", texts.get("linkText"), "linkUrl", m.get("linkUrl"), "date", m.get("date"),
					"presentation", m.get("presentation")));
		}
		send(ex, 200, JSON, typed("DisruptionMessages", map("messages", list)));
	}

	@SuppressWarnings("unchecked")
	private void textResources(HttpExchange ex, Map<String, String> q) throws IOException {
		List<Object> list = new ArrayList<Object>();
		for (Object o : (List<Object>) messages.get("textResources")) {
			Map<String, Object> r = (Map<String, Object>) o;
			list.add(map("key", r.get("key"), "text", inLanguage(r, q.get("locale")), "lang", r.containsKey(q.get("locale")) ? q.get("locale") : "fi"));
		}
		send(ex, 200, JSON, typed("TextResources", map("resources", list)));
	}

	// The whole list when the app's hash differs from ours; 304 Not Modified when it is the same.
	private void stations(HttpExchange ex, Map<String, String> q) throws IOException {
		if (stationHash.equals(q.get("currentStations"))) {
			send(ex, 304, TEXT, "");
			return;
		}
		send(ex, 200, JSON, Json.write(map("type", "DomesticStations", "hash", stationHash, "data", map("stations", stations))));
	}

	private synchronized void orderList(HttpExchange ex) throws IOException {
		String user = sessionUser(ex);
		if (user == null) {
			send(ex, 200, JSON, syncError(1, "Session has ended, please log in again."));
			return;
		}
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> order : orders) {
			if (!user.equals(order.get("user"))) continue;
			list.add(map("orderItemSyncId", order.get("orderItemSyncId"), "orderItemState", order.get("orderItemState"),
					"lastUpdate", order.get("lastUpdate")));
		}
		send(ex, 200, JSON, Json.write(map("orderSyncList", list)));
	}

	@SuppressWarnings("unchecked")
	private synchronized void orderData(HttpExchange ex, Map<String, String> q) throws IOException {
		String user = sessionUser(ex);
		if (user == null) {
			send(ex, 200, JSON, syncError(1, "Session has ended, please log in again."));
			return;
		}
		Map<String, Object> order = findOrder(q.get("orderItemSyncId"), user);
		if (order == null) {
			send(ex, 200, JSON, syncError(2, "Order " + q.get("orderItemSyncId") + " was not found."));
			return;
		}
		List<Object> tickets = new ArrayList<Object>();
		List<Object> segments = (List<Object>) order.get("segments");
		for (int i = 0; i < segments.size(); i++) tickets.add(ticket(order, i));
		send(ex, 200, JSON, Json.write(map("mmsMessages", tickets)));
	}

	@SuppressWarnings("unchecked")
	private synchronized void barcode(HttpExchange ex, Map<String, String> q) throws Exception {
		String user = sessionUser(ex);
		if (user == null) {
			send(ex, 401, TEXT, "no valid session");
			return;
		}
		Map<String, Object> order = findOrder(q.get("orderItemSyncId"), user);
		int index = q.get("segmentIndex") == null || !q.get("segmentIndex").matches("\\d+") ? -1 : Integer.parseInt(q.get("segmentIndex"));
		if (order == null || index >= ((List<Object>) order.get("segments")).size() || index < 0
				|| "CANCELLED".equals(order.get("orderItemState"))) {
			send(ex, 404, TEXT, "no barcode for this ticket");
			return;
		}
		Map<String, Object> t = ticket(order, index);
		byte[] png = barcodePng(t.get("orderItemSyncId") + "-" + t.get("segmentIndex") + "|" + t.get("ticketNumber") + "|"
				+ t.get("departurePlace") + "|" + t.get("arrivalPlace") + "|" + t.get("ticketUsageBeginTime"));
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		ex.getResponseBody().write(png);
	}

	/**
	 * One ticket (segment) of an order with the fields the app reads; its dates are the segment's
	 * day offset from today and its times.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> ticket(Map<String, Object> order, int index) {
		Map<String, Object> seg = (Map<String, Object>) ((List<Object>) order.get("segments")).get(index);
		// Unlike dates stored by the booking server, the day is worked out from today on every
		// call: a segment with day 1 departs tomorrow whenever it is fetched, so its date moves on
		// each midnight.
		LocalDate day = LocalDate.now().plusDays(((Number) seg.get("day")).longValue());
		LocalDateTime begin = day.atTime(LocalTime.parse((String) seg.get("departureTime")));
		LocalDateTime end = day.atTime(LocalTime.parse((String) seg.get("arrivalTime")));
		if (end.isBefore(begin)) end = end.plusDays(1);
		Map<String, Object> t = map("orderItemSyncId", order.get("orderItemSyncId"), "segmentIndex", String.valueOf(index),
				"orderItemState", order.get("orderItemState"), "lastUpdate", order.get("lastUpdate"), "ticketActivationStatus", "NO_ACT");
		t.putAll(seg);
		t.remove("day");
		// A ticket without a seat has one coach whose place is JSON null.
		if (!seg.containsKey("coachList")) t.put("coachList", List.of(map("placePartList", List.of(map("place", null)))));
		t.put("departureDate", day.toString());
		t.put("departureDateForSms", day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
		t.put("departureTimeForSms", begin.format(DateTimeFormatter.ofPattern("HH:mm")));
		t.put("arrivalTimeForSms", end.format(DateTimeFormatter.ofPattern("HH:mm")));
		t.put("ticketUsageBeginTime", DATE_TIME.format(begin));
		t.put("ticketUsageEndTime", DATE_TIME.format(end));
		t.put("isBarcodeAllowed", String.valueOf(!"CANCELLED".equals(order.get("orderItemState"))));
		return t;
	}

	/**
	 * The ticket text as a QR code (zxing), 8 pixels a module with a 4-module quiet zone.
	 */
	private static byte[] barcodePng(String text) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
		BufferedImage img = new BufferedImage(code.getWidth() * 8, code.getHeight() * 8, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, code.get(x / 8, y / 8) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private Map<String, Object> findOrder(String orderItemSyncId, String user) {
		for (Map<String, Object> order : orders) {
			if (order.get("orderItemSyncId").equals(orderItemSyncId) && (user == null || user.equals(order.get("user")))) return order;
		}
		return null;
	}

	private Map<String, Object> checkPassword(String username, String password) {
		Map<String, Object> user = username == null ? null : users.get(username.trim());
		return user != null && user.get("password").equals(password) ? user : null;
	}

	/**
	 * The user of the request's session cookie, or null when there is none or it has ended or
	 * been idle longer than the timeout; a valid session's idle time starts again.
	 */
	private String sessionUser(HttpExchange ex) {
		String id = cookie(ex);
		Object[] s = id == null ? null : sessions.get(id);
		if (s == null) return null;
		long now = System.currentTimeMillis();
		if (now - (Long) s[1] > timeoutMinutes * 60000L) {
			sessions.remove(id);
			return null;
		}
		s[1] = now;
		return (String) s[0];
	}

	private String cookie(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		for (String header : headers == null ? new ArrayList<String>() : headers) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(cookieName)) return kv[1].replace("\"", "");
			}
		}
		return null;
	}

	private static Object inLanguage(Map<String, Object> entry, String lang) {
		return entry.containsKey(lang) ? entry.get(lang) : entry.get("fi");
	}

	/** An ordered map of the given key, value pairs. */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static String typed(String type, Map<String, Object> data) {
		return Json.write(map("type", type, "data", data));
	}

	private static String error(String message) {
		return typed("Error", map("message", message));
	}

	private static String syncError(int code, String message) {
		return Json.write(map("errorCode", code, "errorMessage", message));
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String newId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static String htmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> params(String query) {
		Map<String, String> m = new HashMap<String, String>();
		if (query == null) return m;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) ex.getResponseBody().write(bytes);
	}
}
