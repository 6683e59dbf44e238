// Stand-in for the license server and the back office, for tests and tries only (never part of the app).
// Serves on 127.0.0.1 what the app's client code sends and expects (shared/protocol.md), computed from the
// rows of data.xml: the license check (always refused), the sign-up page, the WCF startup/command services,
// the REST services and the WebSocket channel. Start: see README.md; in tests: BackOffice.start(0).
package stubs.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.*;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class BackOffice {
	/** A 16-character license key a try may store; the license server refuses it like any other. */
	public static final String TEST_LICENSE_KEY = "STANDIN-TESTKEY1";
	/** REST login key, handed to the app encrypted as SimonSync in getLicenseDataXml(). */
	private static final String REST_KEY = "stand-in-rest-key";
	private static final int ROWS_PER_SYNC = 50;

	/** One request received: channel license|wcf|rest|ws, type (ct, MessageType or REST path) and body. */
	public static final class Received {
		public final String channel, type, body;

		Received(String channel, String type, String body) {
			this.channel = channel;
			this.type = type;
			this.body = body;
		}

		@Override
		public String toString() {
			return channel + " " + type + ": " + body;
		}
	}

	private static final class Device {
		final Map<String, String> sent = new HashMap<>();
		long synced = -1;
	}

	private final Store store;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Ws ws;
	private final String base;
	private final List<Received> received = new ArrayList<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Device> devices = new HashMap<>();
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);

	private BackOffice(int httpPort, int wsPort, File data) throws Exception {
		store = new Store(data != null ? data : findData());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", x -> {
			try {
				handle(x);
			} catch (Exception e) {
				send(x, 500, "text/plain", String.valueOf(e));
			} finally {
				x.close();
			}
		});
		http.setExecutor(pool);
		ws = new Ws(wsPort);
		http.start();
		ws.start();
		if (!ws.started.await(10, TimeUnit.SECONDS) || !ws.ok) {
			stop();
			throw new IOException("WebSocket server did not start on port " + wsPort);
		}
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Starts on port (HTTP) and port + 1 (WebSocket); 0 picks two free loopback ports. */
	public static BackOffice start(int port) throws Exception {
		return new BackOffice(port, port == 0 ? 0 : port + 1, null);
	}

	/** data: a data file, or null for stubs/backoffice/data.xml (property backoffice.data, else searched upwards from the working directory). */
	public static BackOffice start(int httpPort, int wsPort, File data) throws Exception {
		return new BackOffice(httpPort, wsPort, data);
	}

	private static File findData() throws IOException {
		String p = System.getProperty("backoffice.data");
		if (p != null) return new File(p);
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/backoffice/data.xml");
			if (f.isFile()) return f;
		}
		throw new IOException("stubs/backoffice/data.xml not found; set -Dbackoffice.data=FILE");
	}

	public void stop() {
		http.stop(0);
		try {
			ws.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		pool.shutdownNow();
	}

	public String getLicenseServerUrl() { return base + "/license"; }
	public String getStartAppUrl() { return base + "/start"; }
	public String getWcfUrl() { return base + "/wcf"; }
	public String getRestUrl() { return base + "/rest"; }
	public String getBackOfficeUrl() { return base + "/backoffice"; }
	public String getWebSocketUrl() { return "ws://127.0.0.1:" + ws.getPort() + "/ws"; }

	/** Simon/MAConfigurationFile.txt as ConfigFileUtils reads it (key::value lines, ';' comments). */
	public String getConfigFileText() {
		return ";stand-in back office (stubs/backoffice), for tests and tries\nlicServerURI::" + getLicenseServerUrl()
				+ "\nstartAppURI::" + getStartAppUrl() + "\nwssURI::" + getWebSocketUrl() + "\n";
	}

	/** Writes externalStorageDir/Simon/MAConfigurationFile.txt naming this server. */
	public File writeConfigFile(File externalStorageDir) throws IOException {
		File f = new File(externalStorageDir, "Simon/MAConfigurationFile.txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), getConfigFileText().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Cached license data in LicenseManager's format (preference "LicenseData"), naming this server's addresses. */
	public String getLicenseDataXml() {
		return "<LicenseData><Status>ActiveLicense</Status><DbServer>" + store.dbServer + "</DbServer><DbName>" + store.dbName
				+ "</DbName><WcfUrl>" + getWcfUrl() + "</WcfUrl><WsUrl>" + getWebSocketUrl() + "</WsUrl><EncKey></EncKey><RestUrl>"
				+ getRestUrl() + "</RestUrl><CustLang>" + store.customerLanguage + "</CustLang><SimonSync>" + encrypt(REST_KEY)
				+ "</SimonSync><BackOfficeURL>" + getBackOfficeUrl() + "</BackOfficeURL><EmailAddress>office@standin.example</EmailAddress><CultureInfo>"
				+ store.cultureInfo + "</CultureInfo><TimeZone>" + TimeZone.getDefault().getID() + "</TimeZone></LicenseData>";
	}

	/** The default shared preferences a try stores to begin behind the license check: LicenseKey, LicenseData, LicenseDataDate. */
	public Map<String, String> getLicensePreferences() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("LicenseKey", Base64.getEncoder().encodeToString(TEST_LICENSE_KEY.getBytes(StandardCharsets.UTF_8)));
		m.put("LicenseData", getLicenseDataXml());
		m.put("LicenseDataDate", Store.FMT.format(LocalDateTime.now()));
		return m;
	}

	public List<Received> getReceived() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	public List<Received> getReceived(String type) {
		List<Received> list = getReceived();
		list.removeIf(r -> !r.type.equals(type));
		return list;
	}

	public void clearReceived() {
		synchronized (received) {
			received.clear();
		}
	}

	/** Waits until a request of this type was received; returns the first one, or null after the timeout. */
	public Received awaitReceived(String type, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (received) {
			while (true) {
				for (Received r : received) if (r.type.equals(type)) return r;
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				received.wait(left);
			}
		}
	}

	private void record(String channel, String type, String body) {
		synchronized (received) {
			received.add(new Received(channel, type, body));
			received.notifyAll();
		}
	}

	/** A row as a later sync serves it, or null. */
	public Map<String, String> getRow(String table, long id) {
		return store.row(table, id);
	}

	/** Changes (or, for an unknown id, adds) a row as the back office would, then asks the app to sync. Returns the row id. */
	public long setValue(String table, long id, String column, String value) {
		Map<String, String> v = new HashMap<>();
		v.put(column, value);
		long rowId = store.apply(table, id, v);
		sendSyncRequest();
		return rowId;
	}

	/** Sends a SyncRequest to every connected app; returns the number of connections. */
	public int sendSyncRequest() {
		return broadcast("SyncRequest", true, "");
	}

	/** Sends the Disconnect command to every connected app; returns the number of connections. */
	public int sendDisconnect() {
		return broadcast("Command", false, "<CommandName>Disconnect</CommandName>");
	}

	private int broadcast(String type, boolean receipt, String content) {
		String data = encode(wsMessage(type, receipt, true, content));
		int n = 0;
		for (WebSocket c : ws.getConnections())
			if (c.isOpen()) {
				c.send(data);
				n++;
			}
		return n;
	}

	// --- HTTP

	private void handle(HttpExchange x) throws Exception {
		String path = x.getRequestURI().getPath();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/license/SimonLicenseService.asmx/SimonCheckLicense")) {
			record("license", "SimonCheckLicense", body);
			// no key, setting or date is ever accepted
			send(x, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><LicenseResponse><LicenseStatus>InvalidValidationKey</LicenseStatus></LicenseResponse>");
		} else if (path.equals("/start")) {
			send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><link rel=\"icon\" href=\"data:,\"><title>Sign up</title></head>"
					+ "<body><h3>Sign up (stand-in page)</h3><p>License key (16 characters):</p><input id=\"key\" maxlength=\"16\">"
					+ "<button id=\"send\" onclick=\"signUp()\">Sign up</button><p id=\"msg\"></p><script>function signUp(){"
					+ "var k=document.getElementById('key').value.trim();"
					+ "if(!window.SimonBridge){document.getElementById('msg').textContent='No SimonBridge here.';return;}"
					+ "window.SimonBridge.postMessage(JSON.stringify({eventSource:'Simon.Signup',eventData:{LicenseKey:k}}));}</script></body></html>");
		} else if (path.equals("/backoffice")) {
			send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><link rel=\"icon\" href=\"data:,\"><title>Back office</title></head>"
					+ "<body><h3>Back office (stand-in page)</h3></body></html>");
		} else if (path.startsWith("/wcf/SmartWorkServices/MARequestWS/")) {
			wcf(x, path.substring(35), body);
		} else if (path.startsWith("/rest/")) {
			rest(x, path.substring(5), body);
		} else {
			send(x, 404, "text/plain", "Not found");
		}
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	// --- WCF

	private void wcf(HttpExchange x, String op, String body) throws IOException {
		if (op.equals("online")) {
			send(x, 200, "application/json", "true");
			return;
		}
		String q = x.getRequestURI().getQuery();
		String ct = op.equals("startup") ? "MAStartUp" : q != null && q.startsWith("ct=") ? q.substring(3) : "";
		Document env = parse(body);
		String message = env == null ? null : text(env.getDocumentElement(), "XmlMessage");
		record("wcf", ct, message != null ? message : body);
		if (message == null || (!op.equals("startup") && !op.equals("command"))) {
			send(x, 400, "text/xml", response(false, "<Error><Message>Not a RequestData message.</Message></Error>"));
			return;
		}
		Matcher lic = Pattern.compile("<License>([^<]*)</License>").matcher(message);
		String tag = lic.find() ? decrypt(lic.group(1)) : null;
		if (!("<DbServer>" + store.dbServer + "</DbServer><DbName>" + store.dbName + "</DbName>").equals(tag)) {
			send(x, 200, "text/xml", response(false, "<Error><Message>Unknown license.</Message></Error>"));
			return;
		}
		Document doc = parse(message);
		String reply;
		if (op.equals("startup")) {
			reply = response(false, "<Content>" + store.startupXml() + "<IsOnSimon2Interface>" + esc(store.setting("IsOnSimon2Interface")) + "</IsOnSimon2Interface></Content>");
		} else if (doc == null && ct.matches("SyncData|UpdateTable|InsertUsedItem")) {
			reply = response(false, "<Error><Message>Message is not valid XML.</Message></Error>");
		} else if (ct.equals("SyncData")) {
			reply = syncData(doc);
		} else {
			// other commands (MAStarted, LogInformation, ...) are only recorded
			boolean changed = ct.equals("UpdateTable") ? updateTable(doc) : ct.equals("InsertUsedItem") ? insertUsedItems(doc) : ct.equals("PlanningResult") && reportedFinished(doc);
			if (changed) sendSyncRequest();
			reply = response(false, "<Content/>");
		}
		send(x, 200, "text/xml; charset=utf-8", reply);
	}

	private static String response(boolean syncRequired, String inner) {
		return "<Response><SyncRequired>" + syncRequired + "</SyncRequired>" + inner + "</Response>";
	}

	/** One table's changed rows per reply (SyncRequired true), until nothing is left for this device. */
	private String syncData(Document doc) {
		Map<String, String[]> info = new HashMap<>();
		NodeList tables = doc.getElementsByTagName("Table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element t = (Element) tables.item(i);
			info.put(text(t, "TableName"), new String[] { text(t, "MutationDate"), text(t, "RowId") });
		}
		synchronized (devices) {
			Device d = devices.computeIfAbsent(text(doc.getDocumentElement(), "Imei"), k -> new Device());
			for (Store.Table t : store.tables.values()) {
				String[] c = info.get(t.name);
				if (!t.sync || c == null) continue;
				String cursor = c[0] + "|" + c[1];
				// the same position again means the rows sent for it were not applied: go on with the next table
				if (cursor.equals(d.sent.get(t.name))) continue;
				List<Long> rows = store.pending(t, c[0], parseLong(c[1]), ROWS_PER_SYNC);
				if (rows.isEmpty()) continue;
				d.sent.put(t.name, cursor);
				String m = store.syncMessage(String.valueOf(ids.incrementAndGet()), t, rows);
				return response(true, "<Content>" + Base64.getEncoder().encodeToString(m.getBytes(StandardCharsets.UTF_8)) + "</Content>");
			}
			d.sent.clear();
			d.synced = store.version();
			return response(false, "<Content/>");
		}
	}

	private boolean updateTable(Document doc) {
		long newWorkOrder = 0;
		NodeList cmds = doc.getElementsByTagName("UpdateTableCommand");
		for (int i = 0; i < cmds.getLength(); i++) {
			Element cmd = (Element) cmds.item(i);
			String table = text(cmd, "TableName");
			long id = parseLong(text(cmd, "RecordId"));
			Map<String, String> v = new LinkedHashMap<>();
			NodeList cols = cmd.getElementsByTagName("Column");
			for (int j = 0; j < cols.getLength(); j++)
				v.put(text((Element) cols.item(j), "Name"), text((Element) cols.item(j), "Value"));
			// a new planning sent with a new work order (macro InsertWorkorderWithPlannings) belongs to that work order
			if (table.equals("Planning") && "0".equals(v.get("WorkOrderId")) && newWorkOrder > 0) v.put("WorkOrderId", String.valueOf(newWorkOrder));
			boolean isNew = store.row(table, id) == null;
			// a new work order at a new address (no LocationId, the Location* columns) gets a new location
			if (table.equals("WorkOrder") && isNew && parseLong(v.getOrDefault("LocationId", "0")) == 0 && v.containsKey("LocationAddress")) {
				Map<String, String> l = new HashMap<>();
				for (String c : new String[] { "Name", "Address", "City", "Zipcode", "PhoneNumber", "EmailAddress" })
					l.put(c, v.getOrDefault("Location" + (c.equals("Zipcode") ? "ZipCode" : c), ""));
				v.put("LocationId", String.valueOf(store.apply("Location", 0, l)));
			}
			long rowId = store.apply(table, id, v);
			if (table.equals("WorkOrder") && isNew && rowId > 0) {
				newWorkOrder = rowId;
				// a new work order gets a real identification
				if (v.getOrDefault("Identification", "temp||").startsWith("temp||"))
					store.apply(table, rowId, Collections.singletonMap("Identification", "WO-" + (2000 + rowId)));
			}
		}
		return cmds.getLength() > 0;
	}

	/** A work order reported finished keeps the user who reported it. */
	private boolean reportedFinished(Document doc) {
		Element root = doc.getDocumentElement();
		long id = parseLong(text(root, "WorkOrderId"));
		if (!text(root, "Action").equals("WorkOrderReportedFinished") || store.row("WorkOrder", id) == null) return false;
		return store.apply("WorkOrder", id, Collections.singletonMap("ReportedFinishedUserId", text(root, "UserId"))) > 0;
	}

	private boolean insertUsedItems(Document doc) {
		String user = text(doc.getDocumentElement(), "UserId");
		NodeList rows = doc.getElementsByTagName("UsedItemSheetRow");
		for (int i = 0; i < rows.getLength(); i++) {
			Element r = (Element) rows.item(i);
			Map<String, String> v = new HashMap<>();
			for (String c : new String[] { "WorkOrderId", "ItemId", "Quantity", "QuantityDecimals", "Remark", "SimonGUID" }) v.put(c, text(r, c));
			v.put("Date", text(r, "RowDate"));
			v.put("UserId", user);
			// a message sent again updates the row of its first send
			List<Long> same = v.get("SimonGUID").isEmpty() ? new ArrayList<>() : store.find("UsedItem", "SimonGUID", v.get("SimonGUID"));
			store.apply("UsedItem", same.isEmpty() ? 0 : same.get(0), v);
		}
		return rows.getLength() > 0;
	}

	// --- REST

	private void rest(HttpExchange x, String path, String body) throws IOException {
		record("rest", path, body);
		if (path.equals("/login")) {
			String token = login(body);
			if (token == null) send(x, 401, "application/xml", "<AuthResponse><data></data></AuthResponse>");
			else send(x, 200, "application/xml", "<AuthResponse><data>" + token + "</data></AuthResponse>");
			return;
		}
		if (path.equals("/version")) {
			send(x, 200, "application/json", "{\"status\":1,\"data\":\"stand-in 1.0\"}");
			return;
		}
		String token = x.getRequestHeaders().getFirst("Simon-token");
		boolean known = token != null && tokens.contains(token);
		Matcher m = Pattern.compile("/workorder/(\\d+)/(pdf|digitalpresentation|digitalpresentation/pdf)").matcher(path);
		if (path.equals("/user/list")) {
			if (!known) {
				send(x, 200, "application/json", "{\"status\":0,\"errorCode\":2,\"message\":\"Token refused.\"}");
				return;
			}
			StringBuilder b = new StringBuilder("{\"status\":1,\"data\":[");
			for (long id : store.find("User", "DeletionDate", Store.EMPTY_DATE)) {
				b.append(b.charAt(b.length() - 1) == '[' ? "{" : ",{").append("\"Id\":").append(id);
				for (Map.Entry<String, String> e : store.row("User", id).entrySet())
					if (!e.getKey().equals("Id")) b.append(",\"").append(e.getKey()).append("\":\"").append(json(e.getValue())).append('"');
				b.append('}');
			}
			send(x, 200, "application/json", b.append("]}").toString());
		} else if (m.matches()) {
			boolean isXml = m.group(2).equals("digitalpresentation");
			List<String> lines = workOrderText(Long.parseLong(m.group(1)));
			if (!known || lines == null) {
				if (isXml) send(x, known ? 404 : 401, "application/xml", "<Response><status>0</status></Response>");
				else send(x, 200, "application/json", "{\"status\":0,\"errorCode\":" + (known ? 1 : 2) + "}");
			} else if (isXml) {
				StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(lines.get(0))).append("</title></head><body>");
				for (String l : lines) h.append("<p>").append(esc(l)).append("</p>");
				// the app drops the last character
				String html = h.append("</body></html>\n").toString();
				String b64 = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(html.getBytes(StandardCharsets.UTF_8)));
				send(x, 200, "application/xml", "<DigitalPresentation><data>" + b64 + "</data></DigitalPresentation>");
			} else {
				byte[] pdf = pdf(lines);
				if (m.group(2).equals("digitalpresentation/pdf")) pdf = Base64.getEncoder().encode(pdf);
				StringBuilder b = new StringBuilder("{\"status\":1,\"data\":[");
				for (int i = 0; i < pdf.length; i++) b.append(i == 0 ? "" : ",").append(pdf[i] & 0xff);
				send(x, 200, "application/json", b.append("]}").toString());
			}
		} else {
			send(x, 404, "application/json", "{\"status\":0,\"errorCode\":1,\"message\":\"Unknown service.\"}");
		}
	}

	/** Body: AuthRequest with key = license key (16) + REST key, or + password + user name (or id), as RestClient.login sends it. */
	private String login(String body) {
		int a = body.indexOf("<key>"), e = body.indexOf("</usr>");
		if (e < 0) e = body.indexOf("</key>");
		String key = a < 0 || e < a ? "" : body.substring(a + 5, e);
		if (key.length() < 16) return null;
		String rest = key.substring(16);
		boolean ok = rest.equals(REST_KEY);
		for (long id : store.find("User", "DeletionDate", Store.EMPTY_DATE)) {
			Map<String, String> u = store.row("User", id);
			for (String name : new String[] { u.get("Name"), String.valueOf(id) })
				if (!ok && !name.isEmpty() && rest.endsWith(name) && hashMatches(rest.substring(0, rest.length() - name.length()), u.get("Password"))) ok = true;
		}
		if (!ok) return null;
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	private List<String> workOrderText(long id) {
		Map<String, String> w = store.row("WorkOrder", id);
		if (w == null) return null;
		List<String> l = new ArrayList<>();
		l.add("Work order " + w.get("Identification") + (w.get("IdentificationUsedByClient").isEmpty() ? "" : " (" + w.get("IdentificationUsedByClient") + ")"));
		l.add(w.get("WorkDescription"));
		l.add("Location: " + w.get("LocationName") + ", " + w.get("LocationAddress") + ", " + w.get("LocationZipCode") + " " + w.get("LocationCity"));
		for (long p : store.find("Planning", "WorkOrderId", String.valueOf(id))) {
			Map<String, String> r = store.row("Planning", p);
			Map<String, String> u = store.row("User", parseLong(r.get("UserId")));
			String end = r.get("PlannedEnd");
			l.add(String.format("Planned: %.16s - %.5s", r.get("PlannedStart").replace('T', ' '), end.substring(Math.min(11, end.length()))) + (u == null ? "" : ", " + u.get("Name")));
		}
		for (long we : store.find("WorkOrderEquipment", "WorkOrderId", String.valueOf(id))) {
			Map<String, String> e = store.row("Equipment", parseLong(store.row("WorkOrderEquipment", we).get("EquipmentId")));
			if (e != null) l.add("Equipment: " + e.get("Description") + " (" + e.get("SerialNumber") + ")");
		}
		return l;
	}

	/** A one-page PDF (Helvetica) of the lines. */
	static byte[] pdf(List<String> lines) {
		StringBuilder c = new StringBuilder("BT /F1 11 Tf 50 800 Td 15 TL");
		for (String line : lines)
			for (int i = 0; i < Math.max(1, line.length()); i += 90) {
				String part = line.substring(i, Math.min(line.length(), i + 90));
				c.append(" (").append(part.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
			}
		c.append(" ET");
		String[] objs = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
				"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length " + c.length() + ">>\nstream\n" + c + "\nendstream" };
		StringBuilder p = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = p.length();
			p.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = p.length();
		p.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets) p.append(String.format("%010d 00000 n \n", o));
		p.append("trailer\n<</Size ").append(objs.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return p.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// --- WebSocket

	private final class Ws extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);
		volatile boolean ok;

		Ws(int port) {
			super(new InetSocketAddress("127.0.0.1", port));
			setReuseAddr(true);
		}

		@Override
		public void onStart() {
			ok = true;
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) started.countDown();
		}

		/** Text frames: Base64 of the GZIP of the message XML. A message asking for a receipt gets a Confirmation. */
		@Override
		public void onMessage(WebSocket conn, String data) {
			Document doc;
			String xml;
			try {
				xml = new String(gunzip(Base64.getMimeDecoder().decode(data.trim())), StandardCharsets.UTF_8);
				doc = parse(xml);
			} catch (Exception e) {
				record("ws", "Invalid", data);
				return;
			}
			if (doc == null) {
				record("ws", "Invalid", xml);
				return;
			}
			Element root = doc.getDocumentElement();
			record("ws", text(root, "MessageType"), xml);
			String receipt = text(root, "ReceiptRequired").trim();
			if (receipt.equalsIgnoreCase("true") || receipt.equals("1")) {
				boolean syncRequired;
				synchronized (devices) {
					Device d = devices.get(text(root, "Imei"));
					syncRequired = d == null || d.synced < store.version();
				}
				conn.send(encode(wsMessage("Confirmation", false, syncRequired, "<ConfirmationId>" + text(root, "Id").trim() + "</ConfirmationId>")));
			}
		}
	}

	private String wsMessage(String type, boolean receipt, boolean syncRequired, String content) {
		return "<Message><Id>" + ids.incrementAndGet() + "</Id><Date>" + Store.FMT.format(LocalDateTime.now()) + "</Date><MessageType>" + type
				+ "</MessageType><ReceiptRequired>" + receipt + "</ReceiptRequired><SyncRequired>" + syncRequired + "</SyncRequired><Content>"
				+ content + "</Content></Message>";
	}

	private static String encode(String xml) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] gunzip(byte[] data) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	// --- formats

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray())
			if (ch == '"' || ch == '\\') b.append('\\').append(ch);
			else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		return b.toString();
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			return db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/** Text of the first descendant with this tag, or "". */
	private static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() > 0 ? l.item(0).getTextContent() : "";
	}

	/** The app's SmartCrypto key: the first 16 bytes of SHA-256 of its label. */
	private static SecretKeySpec cryptoKey() throws Exception {
		byte[] h = MessageDigest.getInstance("SHA-256").digest("com.dalnolia.app.common.SmartCrypto".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(h, 16), "AES");
	}

	/** SmartCrypto format: Base64 (no line breaks) of a random 16-byte IV and the AES/CBC/PKCS5 cipher text of the UTF-8 text. */
	static String encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, cryptoKey(), new IvParameterSpec(iv));
			byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, 16 + enc.length);
			System.arraycopy(enc, 0, all, 16, enc.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reverse of encrypt; null when the text is not in that format. */
	static String decrypt(String b64) {
		try {
			byte[] d = Base64.getMimeDecoder().decode(b64);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, cryptoKey(), new IvParameterSpec(d, 0, 16));
			return new String(c.doFinal(d, 16, d.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** SmartHash: Base64 of SHA-1(password + salt) followed by the salt. */
	static boolean hashMatches(String password, String hash) {
		try {
			byte[] raw = Base64.getDecoder().decode(hash);
			if (password.isEmpty() || raw.length <= 20) return false;
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(password.getBytes(StandardCharsets.UTF_8));
			sha.update(raw, 20, raw.length - 20);
			return MessageDigest.isEqual(sha.digest(), Arrays.copyOf(raw, 20));
		} catch (Exception e) {
			return false;
		}
	}

	// --- main

	/** Arguments: [httpPort [wsPort]] (default 8090, WebSocket on httpPort + 1). Console: sync, disconnect, log, quit. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		BackOffice bo = start(port, args.length > 1 ? Integer.parseInt(args[1]) : port + 1, null);
		System.out.println("License server " + bo.getLicenseServerUrl() + " (always refuses)\nSign-up page " + bo.getStartAppUrl()
				+ "\nWCF " + bo.getWcfUrl() + "\nREST " + bo.getRestUrl() + "\nBack office " + bo.getBackOfficeUrl() + "\nWebSocket "
				+ bo.getWebSocketUrl() + "\n\nSimon/MAConfigurationFile.txt:\n" + bo.getConfigFileText() + "\nPreferences of a try behind the license check:");
		bo.getLicensePreferences().forEach((k, v) -> System.out.println(k + " = " + v));
		System.out.println("\nCommands: sync, disconnect, log, quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.equals("sync")) System.out.println("SyncRequest sent to " + bo.sendSyncRequest());
			else if (line.equals("disconnect")) System.out.println("Disconnect sent to " + bo.sendDisconnect());
			else if (line.equals("log")) bo.getReceived().forEach(System.out::println);
			else if (line.equals("quit")) {
				bo.stop();
				return;
			}
		}
		Thread.currentThread().join();
	}
}
