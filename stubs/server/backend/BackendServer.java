package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the app's REST backend, which can't be had: a small in-memory server on the JDK's
 * com.sun.net.httpserver doing the real work behind every call the app makes (accounts, tokens,
 * SMS codes printed to System.out as the SMS gateway stand-in, capsules and share codes, photo
 * uploads, image serving over HTTP and HTTPS, comments, likes, shares, notifications). Its JSON
 * follows the contract at the top of com.evveren.util.ParseUtility. The state is public for
 * tests; requests are handled one at a time, synchronized on the server.
 */
public class BackendServer {

	/** An account; password is null for one made by Google or Facebook login. */
	public static class User {
		public String id, phone, countryCode = "", firstName = "", lastName = "", email = "";
		public String password;
		public boolean verified;

		/** The full name, else the phone number. */
		public String name() {
			String name = (firstName + " " + lastName).trim();
			return name.isEmpty() && phone != null ? phone : name;
		}
	}

	public static class Capsule {
		public String id, name, description = "", ownerId, shareCode;
		public long created, updated;
		public final Set<String> members = new LinkedHashSet<>();
		public final List<String> photoIds = new ArrayList<>(); // oldest first
	}

	public static class Photo {
		public String id, ownerId, caption = "";
		public long uploaded;
		public byte[] bytes;
		public final Set<String> capsuleIds = new LinkedHashSet<>();
		public final Set<String> sharedWith = new LinkedHashSet<>(); // user ids
		public final Set<String> likes = new LinkedHashSet<>(); // user ids
		public final List<Comment> comments = new ArrayList<>(); // oldest first
	}

	public static class Comment {
		public String id, userId, text;
		public long date;
	}

	/** A notification for userId; the ones about the same thing share a groupId. */
	public static class Notice {
		public int groupId;
		public String userId, type, capsuleId, capsuleName, photoId, message;
		public long date;
		public boolean read;
	}

	/** An upload URL handed out by photo/upload, waiting for its file. */
	public static class Upload {
		public String ownerId, caption;
		public final List<Capsule> capsules = new ArrayList<>();
		public final List<User> users = new ArrayList<>();
	}

	/** A refused call, answered with status and {"message"}. */
	private static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<>(); // by id
	public final Map<String, User> usersByPhone = new LinkedHashMap<>();
	public final Map<String, User> usersByToken = new LinkedHashMap<>();
	public final Map<String, User> usersByFacebookToken = new LinkedHashMap<>();
	public final Map<String, Capsule> capsules = new LinkedHashMap<>();
	public final Map<String, Photo> photos = new LinkedHashMap<>();
	public final Map<String, Upload> uploads = new LinkedHashMap<>(); // by last segment of the upload URL
	public final List<Notice> notifications = new ArrayList<>(); // oldest first
	public final Map<String, String> smsCodes = new LinkedHashMap<>(); // phone -> last verification code
	public final Map<String, String> resetCodes = new LinkedHashMap<>(); // phone -> last reset code

	private static final char[] STORE_PASS = "backend".toCharArray();
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1, nextGroupId = 1;
	private HttpServer http;
	private HttpsServer https;
	private static KeyStore keyStore; // made once per run

	/** Starts HTTP on port (0 = any free port) and HTTPS on a free port, both on loopback. */
	public static synchronized BackendServer start(int port) {
		System.setProperty("java.awt.headless", "true");
		BackendServer server = new BackendServer();
		try {
			if (keyStore == null) {
				keyStore = makeKeyStore();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, STORE_PASS);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			});
			InetAddress loopback = InetAddress.getLoopbackAddress();
			server.http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
			server.https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
			server.https.setHttpsConfigurator(new HttpsConfigurator(tls));
			for (HttpServer s : new HttpServer[] { server.http, server.https }) {
				s.createContext("/", server::handle);
				s.setExecutor(executor);
				s.start();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Backend stand-in did not start", e);
		}
		return server;
	}

	/** Port from args[0] (default 8080); prints the base URL and runs until killed. */
	public static void main(String[] args) throws InterruptedException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.baseUrl());
		System.out.println("HTTPS on port " + server.httpsPort());
		Thread.currentThread().join();
	}

	public String baseUrl() {
		return "http://localhost:" + port() + "/";
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	/** A client socket factory that trusts this server's self-signed certificate. */
	public SSLSocketFactory trustingSocketFactory() {
		try {
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			trust.load(null, null);
			trust.setCertificateEntry("backend", keyStore.getCertificate("backend"));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			return context.getSocketFactory();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates a registered account directly and returns a token for it. */
	public synchronized String addUser(String phone, String password, String firstName, boolean verified) {
		User user = newUser(phone);
		user.password = password;
		user.firstName = firstName;
		user.verified = verified;
		return newToken(user);
	}

	/** A self-signed CN=localhost certificate made with the JDK's keytool in a temp PKCS12 store. */
	private static KeyStore makeKeyStore() throws Exception {
		Path dir = Files.createTempDirectory("backend-tls");
		Path file = dir.resolve("server.p12");
		String pass = new String(STORE_PASS);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "backend", "-keyalg", "EC", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:" + InetAddress.getLoopbackAddress().getHostAddress(),
				"-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass)
				.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + output);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			store.load(in, STORE_PASS);
		}
		Files.delete(file);
		Files.delete(dir);
		return store;
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		String[] seg = path.split("/");
		int status = 200;
		Object answer;
		try {
			byte[] raw = ex.getRequestBody().readAllBytes();
			if (seg.length == 2 && seg[0].equals("image") && method.equals("GET")) {
				serveImage(ex, seg[1]);
				System.out.println("GET /" + path + " -> 200");
				return;
			}
			if (seg.length == 2 && seg[0].equals("upload") && method.equals("POST")) {
				answer = receiveUpload(seg[1], ex.getRequestHeaders().getFirst("Content-Type"), raw);
			} else {
				String text = new String(raw, StandardCharsets.UTF_8).trim();
				Object body = text.isEmpty() ? new LinkedHashMap<String, Object>() : Json.parse(text);
				if (!(body instanceof Map)) {
					throw new Fail(400, "The body must be a JSON object");
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> b = (Map<String, Object>) body;
				answer = route(method, seg, query(ex.getRequestURI().getRawQuery()), b,
						ex.getRequestHeaders().getFirst("Authorization"));
			}
		} catch (Fail f) {
			status = f.status;
			answer = obj("message", f.getMessage());
		} catch (IllegalArgumentException e) {
			status = 400;
			answer = obj("message", "Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			answer = obj("message", "Server error: " + e);
		}
		System.out.println(method + " /" + path + " -> " + status);
		send(ex, status, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/** True when the method matches and the path matches pattern, where "*" matches one segment. */
	private static boolean is(String method, String[] seg, String wantMethod, String pattern) {
		String[] want = pattern.split("/");
		if (!method.equals(wantMethod) || want.length != seg.length) {
			return false;
		}
		for (int i = 0; i < want.length; i++) {
			if (!want[i].equals("*") && !want[i].equals(seg[i])) {
				return false;
			}
		}
		return true;
	}

	private Object route(String m, String[] s, Map<String, String> q, Map<String, Object> b, String token) {
		// the calls the app makes without a token
		if (is(m, s, "POST", "user/login")) {
			return login(b);
		}
		if (is(m, s, "POST", "user/register")) {
			return register(b);
		}
		if (is(m, s, "POST", "user/password/reset")) {
			return resetPassword(b);
		}
		User me = token == null ? null : usersByToken.get(token);
		if (me == null) {
			throw new Fail(401, "Please log in");
		}
		if (is(m, s, "POST", "user/logout")) {
			usersByToken.remove(token);
			return obj("message", "Logged out");
		}
		if (is(m, s, "PUT", "user/verify/phone")) {
			return verifyPhone(me, b);
		}
		if (is(m, s, "POST", "user/verify/code/*")) {
			return verifyCode(me, s[3]);
		}
		if (is(m, s, "PUT", "user/password")) {
			return changePassword(me, b);
		}
		if (is(m, s, "PUT", "user/profile")) {
			return editProfile(me, b);
		}
		if (is(m, s, "GET", "capsule")) {
			return capsuleList(me, Comparator.comparingLong((Capsule c) -> -c.created));
		}
		if (is(m, s, "GET", "capsule/top")) {
			return capsuleList(me, Comparator.comparingLong((Capsule c) -> -c.updated));
		}
		if (is(m, s, "POST", "capsule")) {
			return createCapsule(me, b);
		}
		if (is(m, s, "GET", "capsule/*")) {
			return capsuleInfo(me, capsule(s[1], me));
		}
		if (is(m, s, "PUT", "capsule/*")) {
			return renameCapsule(me, capsule(s[1], me), b);
		}
		if (is(m, s, "DELETE", "capsule/*")) {
			return deleteCapsule(me, capsule(s[1], me));
		}
		if (is(m, s, "GET", "capsule/*/photo")) {
			return capsulePhotos(me, capsule(s[1], me), q);
		}
		if (is(m, s, "GET", "capsule/*/photourl")) {
			return photoUrls(capsule(s[1], me));
		}
		if (is(m, s, "POST", "capsule/*/share")) {
			return shareCapsule(me, capsule(s[1], me), b);
		}
		if (is(m, s, "DELETE", "capsule/*/photo/*")) {
			return deleteCapsulePhoto(me, s[1], photo(s[3], me));
		}
		if (is(m, s, "GET", "share/confirm/*")) {
			return importCapsule(me, s[2]);
		}
		if (is(m, s, "GET", "friend/top")) {
			return topFriends(me);
		}
		if (is(m, s, "GET", "photo")) {
			return feed(me, q);
		}
		if (is(m, s, "POST", "photo/upload")) {
			return uploadUrls(me, b);
		}
		if (is(m, s, "POST", "photo/share")) {
			return sharePhotos(me, b);
		}
		if (is(m, s, "GET", "photo/*")) {
			return photoInfo(me, photo(s[1], me));
		}
		if (is(m, s, "PUT", "photo/*")) {
			return editCaption(me, photo(s[1], me), b);
		}
		if (is(m, s, "DELETE", "photo/*")) {
			return deletePhoto(me, photo(s[1], me));
		}
		if (is(m, s, "GET", "photo/*/comment")) {
			return comments(me, photo(s[1], me), q);
		}
		if (is(m, s, "POST", "photo/*/comment")) {
			return addComment(me, photo(s[1], me), b);
		}
		if (is(m, s, "DELETE", "photo/*/comment/*")) {
			return deleteComment(me, photo(s[1], me), s[3]);
		}
		if (is(m, s, "GET", "photo/*/like")) {
			return names(photo(s[1], me).likes);
		}
		if (is(m, s, "POST", "photo/*/like")) {
			return like(me, photo(s[1], me), true);
		}
		if (is(m, s, "POST", "photo/*/unlike")) {
			return like(me, photo(s[1], me), false);
		}
		if (is(m, s, "GET", "photo/*/share")) {
			return names(photo(s[1], me).sharedWith);
		}
		if (is(m, s, "GET", "notification")) {
			return notices(me);
		}
		if (is(m, s, "POST", "notification/clear")) {
			return clearNotices(me);
		}
		if (is(m, s, "POST", "notification/*/read")) {
			return readNotices(me, Integer.parseInt(s[1]));
		}
		throw new Fail(404, "No such call: " + m + " /" + String.join("/", s));
	}

	// ---- helpers ----

	/** A JSON object from key, value pairs, in order. */
	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/** A body field as text, "" when absent or null. */
	private static String str(Map<String, Object> b, String key) {
		return b.get(key) == null ? "" : b.get(key).toString();
	}

	/** A body array, empty when absent. */
	private static List<?> list(Map<String, Object> b, String key) {
		return b.get(key) instanceof List ? (List<?>) b.get(key) : Collections.emptyList();
	}

	private String randomCode(int minLength, int maxLength) {
		int length = minLength + random.nextInt(maxLength - minLength + 1);
		StringBuilder code = new StringBuilder().append(1 + random.nextInt(9));
		while (code.length() < length) {
			code.append(random.nextInt(10));
		}
		return code.toString();
	}

	private String randomHex(int bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			hex.append(String.format("%02x", random.nextInt(256)));
		}
		return hex.toString();
	}

	/** Newest-first paging; the cursor is the id of the last item of the previous page. */
	private static <T> Map<String, Object> page(List<T> newestFirst, Function<T, String> id, Map<String, String> q,
			Function<T, Object> json) {
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 15;
		int from = 0;
		if (q.get("cursor") != null && !q.get("cursor").isEmpty()) {
			long after = Long.parseLong(q.get("cursor"));
			while (from < newestFirst.size() && Long.parseLong(id.apply(newestFirst.get(from))) >= after) {
				from++;
			}
		}
		int to = Math.min(newestFirst.size(), from + limit);
		List<Object> items = new ArrayList<>();
		for (T t : newestFirst.subList(from, to)) {
			items.add(json.apply(t));
		}
		Map<String, Object> out = obj("items", items);
		if (to > from && to < newestFirst.size()) {
			out.put("cursor", id.apply(newestFirst.get(to - 1)));
		}
		return out;
	}

	private static long newestFirst(String id) {
		return -Long.parseLong(id);
	}

	// ---- accounts ----

	private User newUser(String phone) {
		User user = new User();
		user.id = String.valueOf(nextId++);
		users.put(user.id, user);
		if (phone != null) {
			setPhone(user, phone);
		}
		return user;
	}

	private void setPhone(User user, String phone) {
		if (user.phone != null) {
			usersByPhone.remove(user.phone);
		}
		user.phone = phone;
		usersByPhone.put(phone, user);
	}

	/** The account with this phone: the same text, else the same digits give or take a country prefix. */
	private User findByPhone(String phone) {
		String digits = phone.replaceAll("\\D", "");
		if (usersByPhone.containsKey(phone) || digits.length() < 7) {
			return usersByPhone.get(phone);
		}
		for (User u : usersByPhone.values()) {
			String other = u.phone.replaceAll("\\D", "");
			if (other.length() >= 7 && (other.endsWith(digits) || digits.endsWith(other))) {
				return u;
			}
		}
		return null;
	}

	private User findByEmail(String email) {
		for (User u : users.values()) {
			if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	/** The account for a login or reset "id": an email or a phone number. */
	private User findById(String id) {
		return id.contains("@") ? findByEmail(id) : findByPhone(id);
	}

	private String newToken(User user) {
		String token = randomHex(16);
		usersByToken.put(token, user);
		return token;
	}

	private void sendSmsCode(String phone) {
		String code = randomCode(4, 6);
		smsCodes.put(phone, code);
		System.out.println("[SMS to " + phone + "] Your CapsuleShots verification code is " + code);
	}

	private static Map<String, Object> userInfo(User u) {
		return obj("phoneExist", u.phone != null, "phoneVerified", u.verified, "firstName", u.firstName,
				"lastName", u.lastName, "email", u.email, "location", u.countryCode, "profileUrl", "", "uploadUrl", "");
	}

	/** The login answer: a new token and the account's info. */
	private Map<String, Object> session(User u) {
		Map<String, Object> out = obj("token", newToken(u));
		out.putAll(userInfo(u));
		return out;
	}

	/** The account of a phone contact {"name","phone"}; an unknown number gets an SMS invite and null. */
	private User contact(Object contact, User inviter) {
		String phone = contact instanceof Map ? String.valueOf(((Map<?, ?>) contact).get("phone")).trim() : "";
		User user = findByPhone(phone);
		if (user == null) {
			System.out.println("[SMS to " + phone + "] " + inviter.name() + " invites you to CapsuleShots");
		}
		return user;
	}

	private Object register(Map<String, Object> b) {
		String phone = str(b, "phone").trim(), password = str(b, "password"), email = str(b, "email").trim();
		if (phone.isEmpty()) {
			throw new Fail(400, "Phone number is required");
		}
		if (password.isEmpty()) {
			throw new Fail(400, "Password is required");
		}
		if (!password.equals(str(b, "passwordAgain"))) {
			throw new Fail(400, "Passwords do not match");
		}
		if (findByPhone(phone) != null) {
			throw new Fail(409, "This phone number is already registered");
		}
		if (findByEmail(email) != null) {
			throw new Fail(409, "This email is already registered");
		}
		User user = newUser(phone);
		user.password = password;
		user.countryCode = str(b, "countryCode");
		user.firstName = str(b, "firstName").trim();
		user.lastName = str(b, "lastName").trim();
		user.email = email;
		user.verified = false;
		sendSmsCode(phone);
		return session(user);
	}

	/** Login by phone (or email) and password, or Google login by email or Facebook login by token, which make the account if new. */
	private Object login(Map<String, Object> b) {
		User user;
		if (b.containsKey("googleId")) {
			String email = str(b, "email").trim();
			if (email.isEmpty()) {
				throw new Fail(400, "Email is required");
			}
			user = findByEmail(email);
			if (user == null) {
				user = newUser(null);
				user.email = email;
				user.firstName = str(b, "firstName").trim();
			}
		} else if (b.containsKey("facebookToken")) {
			// Facebook can't be asked here, so the token itself stands for the Facebook account
			String facebookToken = str(b, "facebookToken").trim();
			if (facebookToken.isEmpty()) {
				throw new Fail(400, "Facebook token is required");
			}
			user = usersByFacebookToken.computeIfAbsent(facebookToken, t -> newUser(null));
		} else {
			user = findById(str(b, "id").trim());
			if (user == null || user.password == null || !user.password.equals(str(b, "password"))) {
				throw new Fail(401, "Invalid phone number or password");
			}
		}
		// an unverified phone: the app asks for the SMS code next
		if (user.phone != null && !user.verified) {
			sendSmsCode(user.phone);
		}
		return session(user);
	}

	private Object verifyPhone(User me, Map<String, Object> b) {
		String phone = str(b, "phone").trim();
		if (phone.isEmpty()) {
			throw new Fail(400, "Phone number is required");
		}
		User other = findByPhone(phone);
		if (other != null && other != me) {
			throw new Fail(409, "This phone number belongs to another account");
		}
		setPhone(me, phone);
		if (!str(b, "countryCode").isEmpty()) {
			me.countryCode = str(b, "countryCode");
		}
		me.verified = false;
		sendSmsCode(phone);
		return obj("message", "Verification code sent");
	}

	private Object verifyCode(User me, String code) {
		if (me.phone == null || !code.trim().equals(smsCodes.get(me.phone))) {
			throw new Fail(400, "Invalid verification code");
		}
		smsCodes.remove(me.phone);
		me.verified = true;
		return userInfo(me);
	}

	/** {"id"} sends a reset code; {"id","password","resetCode"} sets the password. */
	private Object resetPassword(Map<String, Object> b) {
		String id = str(b, "id").trim();
		User user = findById(id);
		if (user == null) {
			throw new Fail(404, "No account with this phone number");
		}
		String key = user.phone != null ? user.phone : id;
		if (!b.containsKey("resetCode")) {
			String code = randomCode(4, 6);
			resetCodes.put(key, code);
			System.out.println("[SMS to " + key + "] Your CapsuleShots password reset code is " + code);
			return obj("message", "Reset code sent");
		}
		if (!str(b, "resetCode").trim().equals(resetCodes.get(key))) {
			throw new Fail(400, "Invalid reset code");
		}
		if (str(b, "password").isEmpty()) {
			throw new Fail(400, "Password is required");
		}
		resetCodes.remove(key);
		user.password = str(b, "password");
		return obj("message", "Password changed");
	}

	private Object changePassword(User me, Map<String, Object> b) {
		if (me.password == null || !me.password.equals(str(b, "currentPassword"))) {
			throw new Fail(400, "The current password is wrong");
		}
		if (str(b, "newPassword").isEmpty()) {
			throw new Fail(400, "The new password is empty");
		}
		me.password = str(b, "newPassword");
		return obj("message", "Password changed");
	}

	private Object editProfile(User me, Map<String, Object> b) {
		String email = str(b, "email").trim();
		User sameEmail = findByEmail(email);
		if (sameEmail != null && sameEmail != me) {
			throw new Fail(409, "This email is already registered");
		}
		me.firstName = str(b, "firstName").trim();
		me.lastName = str(b, "lastName").trim();
		me.email = email;
		return userInfo(me);
	}

	// ---- capsules ----

	private static boolean inCapsule(User u, Capsule c) {
		return c.ownerId.equals(u.id) || c.members.contains(u.id);
	}

	private Capsule capsule(String id, User me) {
		Capsule c = capsules.get(id);
		if (c == null || !inCapsule(me, c)) {
			throw new Fail(404, "Capsule not found");
		}
		return c;
	}

	private String imageUrl(String photoId) {
		return baseUrl() + "image/" + photoId;
	}

	private Map<String, Object> capsuleJson(Capsule c, User me) {
		List<String> covers = new ArrayList<>();
		for (int i = c.photoIds.size() - 1; i >= 0 && covers.size() < 3; i--) {
			covers.add(imageUrl(c.photoIds.get(i)));
		}
		return obj("id", c.id, "capsuleName", c.name, "description", c.description,
				"ownerName", users.get(c.ownerId).name(), "isOwner", c.ownerId.equals(me.id), "canDelete", true,
				"totalNoOfPhotos", c.photoIds.size(), "noOfShare", c.members.size(), "createdDate", DATE.format(Instant.ofEpochMilli(c.created)),
				"shareCode", c.shareCode, "covers", covers);
	}

	private Object capsuleList(User me, Comparator<Capsule> order) {
		List<Capsule> mine = new ArrayList<>();
		for (Capsule c : capsules.values()) {
			if (inCapsule(me, c)) {
				mine.add(c);
			}
		}
		mine.sort(order.thenComparing(c -> newestFirst(c.id)));
		List<Object> items = new ArrayList<>();
		for (Capsule c : mine) {
			items.add(capsuleJson(c, me));
		}
		return obj("items", items);
	}

	private Object createCapsule(User me, Map<String, Object> b) {
		String name = str(b, "capsuleName").trim();
		if (name.isEmpty()) {
			throw new Fail(400, "The capsule name is empty");
		}
		Capsule c = new Capsule();
		c.id = String.valueOf(nextId++);
		c.name = name;
		c.description = str(b, "description");
		c.ownerId = me.id;
		c.created = c.updated = System.currentTimeMillis();
		do {
			c.shareCode = randomHex(3).toUpperCase();
		} while (findByShareCode(c.shareCode) != null);
		capsules.put(c.id, c);
		return capsuleJson(c, me);
	}

	private Capsule findByShareCode(String code) {
		for (Capsule c : capsules.values()) {
			if (c.shareCode.equalsIgnoreCase(code)) {
				return c;
			}
		}
		return null;
	}

	private Object capsuleInfo(User me, Capsule c) {
		Map<String, Object> out = capsuleJson(c, me);
		out.put("sharedWith", names(c.members).get("items"));
		return out;
	}

	private Object renameCapsule(User me, Capsule c, Map<String, Object> b) {
		if (!c.ownerId.equals(me.id)) {
			throw new Fail(403, "Only the owner can rename this capsule");
		}
		String name = str(b, "capsuleName").trim();
		if (name.isEmpty()) {
			throw new Fail(400, "The capsule name is empty");
		}
		c.name = name;
		if (b.containsKey("description")) {
			c.description = str(b, "description");
		}
		return capsuleJson(c, me);
	}

	/** The owner deletes the capsule (its photos stay with their owners); a member leaves it. */
	private Object deleteCapsule(User me, Capsule c) {
		if (!c.ownerId.equals(me.id)) {
			c.members.remove(me.id);
			return obj("message", "Capsule removed");
		}
		capsules.remove(c.id);
		for (String id : c.photoIds) {
			photos.get(id).capsuleIds.remove(c.id);
		}
		return obj("message", "Capsule deleted");
	}

	private Object capsulePhotos(User me, Capsule c, Map<String, String> q) {
		List<Photo> list = new ArrayList<>();
		for (String id : c.photoIds) {
			list.add(photos.get(id));
		}
		list.sort(Comparator.comparingLong(p -> newestFirst(p.id)));
		boolean capsuleOwner = c.ownerId.equals(me.id);
		return page(list, p -> p.id, q, p -> photoJson(p, me, c.id, capsuleOwner || p.ownerId.equals(me.id)));
	}

	/** Host and path with no scheme: the app prepends "https://" and appends "=s1920". */
	private Object photoUrls(Capsule c) {
		List<Object> items = new ArrayList<>();
		for (String id : c.photoIds) {
			items.add(obj("photoUrl", "localhost:" + httpsPort() + "/image/" + id));
		}
		return obj("items", items);
	}

	/** Adds friends ("ids", user ids) and phone "contacts" as members. */
	private Object shareCapsule(User me, Capsule c, Map<String, Object> b) {
		List<User> people = new ArrayList<>();
		for (Object id : list(b, "ids")) {
			User u = users.get(String.valueOf(id));
			if (u == null) {
				throw new Fail(404, "Unknown friend " + id);
			}
			people.add(u);
		}
		for (Object contact : list(b, "contacts")) {
			people.add(contact(contact, me));
		}
		int added = 0;
		for (User u : people) {
			if (u == null || inCapsule(u, c)) {
				continue;
			}
			c.members.add(u.id);
			added++;
			notify(u, "capsule", c, null, me.name() + " shared a capsule \"" + c.name + "\" with you");
		}
		return obj("message", "Capsule shared with " + added + (added == 1 ? " person" : " people"));
	}

	private Object importCapsule(User me, String code) {
		Capsule c = findByShareCode(code.trim());
		if (c == null) {
			throw new Fail(404, "No capsule has this share code");
		}
		if (!inCapsule(me, c)) {
			c.members.add(me.id);
			notify(users.get(c.ownerId), "capsule", c, null, me.name() + " joined your capsule \"" + c.name + "\"");
		}
		return capsuleJson(c, me);
	}

	/** The people the user shares capsules or photos with, most shared first. */
	private Object topFriends(User me) {
		Map<String, Integer> score = new LinkedHashMap<>();
		for (Capsule c : capsules.values()) {
			if (!inCapsule(me, c)) {
				continue;
			}
			score.merge(c.ownerId, 1, Integer::sum);
			for (String id : c.members) {
				score.merge(id, 1, Integer::sum);
			}
		}
		for (Photo p : photos.values()) {
			if (p.ownerId.equals(me.id)) {
				for (String id : p.sharedWith) {
					score.merge(id, 1, Integer::sum);
				}
			} else if (p.sharedWith.contains(me.id)) {
				score.merge(p.ownerId, 1, Integer::sum);
			}
		}
		score.remove(me.id);
		List<String> ids = new ArrayList<>(score.keySet());
		ids.sort(Comparator.comparing((String id) -> -score.get(id)).thenComparing(id -> users.get(id).name()));
		List<Object> items = new ArrayList<>();
		for (String id : ids) {
			items.add(obj("id", id, "ownerName", users.get(id).name(), "phoneNumber", users.get(id).phone));
		}
		return obj("items", items);
	}

	// ---- photos ----

	/** Own uploads, photos shared with the user and photos in capsules the user is in. */
	private boolean canSee(User u, Photo p) {
		return p.ownerId.equals(u.id) || p.sharedWith.contains(u.id) || homeCapsule(u, p) != null;
	}

	/** The first capsule holding the photo that the user is in, else null. */
	private String homeCapsule(User u, Photo p) {
		for (String id : p.capsuleIds) {
			if (inCapsule(u, capsules.get(id))) {
				return id;
			}
		}
		return null;
	}

	private Photo photo(String id, User me) {
		Photo p = photos.get(id);
		if (p == null || !canSee(me, p)) {
			throw new Fail(404, "Photo not found");
		}
		return p;
	}

	private Map<String, Object> photoJson(Photo p, User me, String capsuleId, boolean canDelete) {
		User owner = users.get(p.ownerId);
		return obj("id", p.id, "capsuleId", capsuleId == null ? "-1" : capsuleId, "imageUrl", imageUrl(p.id),
				"caption", p.caption, "ownerName", owner.name(), "ownerNumber", owner.phone == null ? "" : owner.phone,
				"numOfLikes", p.likes.size(), "numOfComments", p.comments.size(), "numOfShares", p.sharedWith.size(),
				"isLiked", p.likes.contains(me.id), "canDelete", canDelete);
	}

	private Object feed(User me, Map<String, String> q) {
		List<Photo> list = new ArrayList<>();
		for (Photo p : photos.values()) {
			if (canSee(me, p)) {
				list.add(p);
			}
		}
		list.sort(Comparator.comparingLong(p -> newestFirst(p.id)));
		return page(list, p -> p.id, q, p -> photoJson(p, me, homeCapsule(me, p), p.ownerId.equals(me.id)));
	}

	private Object photoInfo(User me, Photo p) {
		Map<String, Object> out = photoJson(p, me, homeCapsule(me, p), p.ownerId.equals(me.id));
		List<String> capsuleNames = new ArrayList<>();
		for (String id : p.capsuleIds) {
			capsuleNames.add(capsules.get(id).name);
		}
		out.put("capsules", capsuleNames);
		out.put("sharedWith", names(p.sharedWith).get("items"));
		out.put("uploadDate", DATE.format(Instant.ofEpochMilli(p.uploaded)) + "Z");
		return out;
	}

	private Object editCaption(User me, Photo p, Map<String, Object> b) {
		if (!p.ownerId.equals(me.id)) {
			throw new Fail(403, "Only the owner can edit the caption");
		}
		p.caption = str(b, "caption");
		return obj();
	}

	private Object deletePhoto(User me, Photo p) {
		if (!p.ownerId.equals(me.id)) {
			throw new Fail(403, "Only the owner can delete this photo");
		}
		photos.remove(p.id);
		for (String id : p.capsuleIds) {
			capsules.get(id).photoIds.remove(p.id);
		}
		return obj("message", "Photo deleted");
	}

	/** The photo's owner deletes it everywhere; the capsule's owner takes it out of the capsule. */
	private Object deleteCapsulePhoto(User me, String capsuleId, Photo p) {
		if (p.ownerId.equals(me.id)) {
			return deletePhoto(me, p);
		}
		Capsule c = capsules.get(capsuleId);
		if (c == null || !c.ownerId.equals(me.id) || !p.capsuleIds.contains(c.id)) {
			throw new Fail(403, "You can't delete this photo");
		}
		c.photoIds.remove(p.id);
		p.capsuleIds.remove(c.id);
		return obj("message", "Photo removed from the capsule");
	}

	/** {"items":[{"name"}]} for user ids. */
	private Map<String, Object> names(Set<String> userIds) {
		List<Object> items = new ArrayList<>();
		for (String id : userIds) {
			items.add(obj("name", users.get(id).name()));
		}
		return obj("items", items);
	}

	private Object like(User me, Photo p, boolean like) {
		if (!like) {
			p.likes.remove(me.id);
		} else if (p.likes.add(me.id) && !p.ownerId.equals(me.id)) {
			notify(users.get(p.ownerId), "like", null, p, me.name() + " liked your photo");
		}
		return obj("numOfLikes", p.likes.size(), "isLiked", like);
	}

	private Map<String, Object> commentJson(Comment c, Photo p, User me) {
		return obj("id", c.id, "photoId", p.id, "userId", c.userId, "userName", users.get(c.userId).name(),
				"comment", c.text, "date", c.date, "isEditable", c.userId.equals(me.id));
	}

	private Object comments(User me, Photo p, Map<String, String> q) {
		List<Comment> list = new ArrayList<>(p.comments);
		Collections.reverse(list);
		return page(list, c -> c.id, q, c -> commentJson(c, p, me));
	}

	private Object addComment(User me, Photo p, Map<String, Object> b) {
		String text = str(b, "comment").trim();
		if (text.isEmpty()) {
			throw new Fail(400, "The comment is empty");
		}
		Comment c = new Comment();
		c.id = String.valueOf(nextId++);
		c.userId = me.id;
		c.text = text;
		c.date = System.currentTimeMillis();
		p.comments.add(c);
		if (!p.ownerId.equals(me.id)) {
			notify(users.get(p.ownerId), "comment", null, p, me.name() + " commented on your photo: " + text);
		}
		return commentJson(c, p, me);
	}

	private Object deleteComment(User me, Photo p, String commentId) {
		for (Comment c : p.comments) {
			if (!c.id.equals(commentId)) {
				continue;
			}
			if (!c.userId.equals(me.id)) {
				throw new Fail(403, "You can only delete your own comments");
			}
			p.comments.remove(c);
			return obj("message", "Comment deleted");
		}
		throw new Fail(404, "Comment not found");
	}

	/** Splits "capsuleIds" (capsule ids and friends' user ids alike) and "contacts" into capsules and users. */
	private void targets(User me, Map<String, Object> b, List<Capsule> toCapsules, List<User> toUsers) {
		for (Object o : list(b, "capsuleIds")) {
			String id = String.valueOf(o);
			Capsule c = capsules.get(id);
			if (c != null && inCapsule(me, c)) {
				toCapsules.add(c);
			} else if (c == null && users.containsKey(id)) {
				toUsers.add(users.get(id));
			} else {
				throw new Fail(404, "Unknown capsule or friend " + id);
			}
		}
		for (Object contact : list(b, "contacts")) {
			User u = contact(contact, me);
			if (u != null) {
				toUsers.add(u);
			}
		}
	}

	private void addToCapsule(Photo p, Capsule c, User by) {
		if (!p.capsuleIds.add(c.id)) {
			return;
		}
		c.photoIds.add(p.id);
		c.updated = System.currentTimeMillis();
		Set<String> people = new LinkedHashSet<>(c.members);
		people.add(c.ownerId);
		people.remove(by.id);
		for (String id : people) {
			notify(users.get(id), "photo", c, p, by.name() + " added a photo to \"" + c.name + "\"");
		}
	}

	private void shareWith(Photo p, User u, User by) {
		if (!p.ownerId.equals(u.id) && p.sharedWith.add(u.id)) {
			notify(u, "photo", null, p, by.name() + " shared a photo with you");
		}
	}

	private Object sharePhotos(User me, Map<String, Object> b) {
		List<Photo> list = new ArrayList<>();
		for (Object id : list(b, "photoIds")) {
			list.add(photo(String.valueOf(id), me));
		}
		List<Capsule> toCapsules = new ArrayList<>();
		List<User> toUsers = new ArrayList<>();
		targets(me, b, toCapsules, toUsers);
		for (Photo p : list) {
			for (Capsule c : toCapsules) {
				addToCapsule(p, c, me);
			}
			for (User u : toUsers) {
				shareWith(p, u, me);
			}
		}
		return obj("message", list.size() == 1 ? "Photo shared" : list.size() + " photos shared");
	}

	/** One upload URL per file name, same order; the file posted to it becomes the photo. */
	private Object uploadUrls(User me, Map<String, Object> b) {
		List<Capsule> toCapsules = new ArrayList<>();
		List<User> toUsers = new ArrayList<>();
		targets(me, b, toCapsules, toUsers);
		List<?> fileNames = list(b, "fileNames"), captions = list(b, "captions");
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < fileNames.size(); i++) {
			Upload up = new Upload();
			up.ownerId = me.id;
			// the app sends one caption for all its files
			Object caption = captions.isEmpty() ? null : captions.get(Math.min(i, captions.size() - 1));
			up.caption = caption == null ? "" : caption.toString();
			up.capsules.addAll(toCapsules);
			up.users.addAll(toUsers);
			String key = randomHex(8);
			uploads.put(key, up);
			items.add(obj("uploadUrl", baseUrl() + "upload/" + key));
		}
		return obj("items", items);
	}

	/** Stores the "video_file" part of a multipart POST to an upload URL as a new photo. */
	private Object receiveUpload(String key, String contentType, byte[] body) {
		Upload up = uploads.get(key);
		if (up == null) {
			throw new Fail(404, "Unknown upload URL");
		}
		byte[] file = contentType == null ? null : part(body, contentType, "video_file");
		if (file == null || file.length == 0) {
			throw new Fail(400, "No file in part \"video_file\"");
		}
		uploads.remove(key);
		User owner = users.get(up.ownerId);
		Photo p = new Photo();
		p.id = String.valueOf(nextId++);
		p.ownerId = owner.id;
		p.caption = up.caption;
		p.uploaded = System.currentTimeMillis();
		p.bytes = file;
		photos.put(p.id, p);
		for (Capsule c : up.capsules) {
			if (capsules.containsKey(c.id)) {
				addToCapsule(p, c, owner);
			}
		}
		for (User u : up.users) {
			shareWith(p, u, owner);
		}
		return photoJson(p, owner, homeCapsule(owner, p), true);
	}

	/** The bytes of the named part of a multipart/form-data body, else null. */
	private static byte[] part(byte[] body, String contentType, String name) {
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0) {
			int start = pos + delimiter.length - 2;
			int headersEnd = indexOf(body, blankLine, start);
			int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
			if (end < 0) {
				return null;
			}
			if (new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).contains("name=\"" + name + "\"")) {
				return Arrays.copyOfRange(body, headersEnd + 4, end);
			}
			pos = end + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] target, int from) {
		outer:
		for (int i = from; i <= data.length - target.length; i++) {
			for (int j = 0; j < target.length; j++) {
				if (data[i + j] != target[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** image/<id>[=sNNN]: the photo, scaled down so that its longer side is at most NNN. */
	private void serveImage(HttpExchange ex, String name) throws IOException {
		int at = name.indexOf("=s");
		Photo p = photos.get(at < 0 ? name : name.substring(0, at));
		if (p == null) {
			throw new Fail(404, "Image not found");
		}
		byte[] data = p.bytes;
		boolean png = data.length > 1 && (data[0] & 0xff) == 0x89 && data[1] == 'P';
		BufferedImage image = at < 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
		int size = at < 0 ? 0 : Integer.parseInt(name.substring(at + 2));
		if (image != null && Math.max(image.getWidth(), image.getHeight()) > size) {
			double scale = (double) size / Math.max(image.getWidth(), image.getHeight());
			int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
			png = image.getColorModel().hasAlpha();
			BufferedImage scaled = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(scaled, png ? "png" : "jpg", out);
			data = out.toByteArray();
		}
		send(ex, 200, png ? "image/png" : "image/jpeg", data);
	}

	// ---- notifications ----

	/** Adds a notification for to; the ones of one type about the same photo or capsule share a group. */
	private void notify(User to, String type, Capsule c, Photo p, String message) {
		Notice n = new Notice();
		n.userId = to.id;
		n.type = type;
		n.capsuleId = c == null ? null : c.id;
		n.capsuleName = c == null ? null : c.name;
		n.photoId = p == null ? null : p.id;
		n.message = message;
		n.date = System.currentTimeMillis();
		n.groupId = 0;
		for (Notice old : notifications) {
			if (old.userId.equals(n.userId) && old.type.equals(type) && String.valueOf(old.photoId).equals(String.valueOf(n.photoId))
					&& String.valueOf(old.capsuleId).equals(String.valueOf(n.capsuleId))) {
				n.groupId = old.groupId;
			}
		}
		if (n.groupId == 0) {
			n.groupId = nextGroupId++;
		}
		notifications.add(n);
	}

	private int unread(User me) {
		int count = 0;
		for (Notice n : notifications) {
			if (n.userId.equals(me.id) && !n.read) {
				count++;
			}
		}
		return count;
	}

	private Object notices(User me) {
		List<Object> items = new ArrayList<>();
		for (int i = notifications.size() - 1; i >= 0; i--) {
			Notice n = notifications.get(i);
			if (n.userId.equals(me.id)) {
				items.add(obj("groupId", n.groupId, "type", n.type, "capsuleId", n.capsuleId,
						"capsuleName", n.capsuleName, "photoId", n.photoId, "message", n.message, "date", n.date, "read", n.read));
			}
		}
		return obj("items", items);
	}

	/** Drops the user's notifications that were already read; answers the unread count. */
	private Object clearNotices(User me) {
		notifications.removeIf(n -> n.userId.equals(me.id) && n.read);
		return obj("count", unread(me));
	}

	/** Marks a group read; answers the unread count left. */
	private Object readNotices(User me, int groupId) {
		for (Notice n : notifications) {
			if (n.userId.equals(me.id) && n.groupId == groupId) {
				n.read = true;
			}
		}
		return obj("count", unread(me));
	}
}
