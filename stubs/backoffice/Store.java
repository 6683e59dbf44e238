// Stand-in back office, for tests and tries only: the tables and rows of data.xml, held in memory.
// It builds the structure and sync XML the app's client code reads and applies the app's updates.
package stubs.backoffice;

import java.io.File;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Store {
	static final String EMPTY_DATE = "1900-01-01T00:00:00.000";
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	static final class Table {
		final String name;
		final boolean sync;
		/** column name to short type (int, date, xml, dec, bin or text); Id is implicit */
		final Map<String, String> cols = new LinkedHashMap<>(), defaults = new HashMap<>();
		final TreeMap<Long, Map<String, String>> rows = new TreeMap<>();

		Table(String name, boolean sync) {
			this.name = name;
			this.sync = sync;
		}
	}

	final Map<String, Table> tables = new LinkedHashMap<>();
	final String dbServer, dbName, customerLanguage, cultureInfo;
	private final String loadTime;
	private LocalDateTime lastMutation = LocalDateTime.MIN;
	private long version;

	Store(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		dbServer = root.getAttribute("dbServer");
		dbName = root.getAttribute("dbName");
		customerLanguage = root.getAttribute("customerLanguage");
		cultureInfo = root.getAttribute("cultureInfo");
		loadTime = nextMutation();
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		for (Element te : children(root, "Table")) {
			Table t = new Table(te.getAttribute("name"), !"0".equals(te.getAttribute("sync")));
			t.cols.put("ExtKey", "text");
			t.cols.put("DeletionDate", "date");
			t.cols.put("MutationDate", "date");
			if (te.hasAttribute("like")) t.cols.putAll(tables.get(te.getAttribute("like")).cols);
			for (String c : te.getAttribute("cols").trim().split("\\s+")) {
				String[] d = c.split("=", 2), p = d[0].split(":");
				if (!p[0].isEmpty()) t.cols.putIfAbsent(p[0], p.length > 1 ? p[1] : "text");
				if (d.length > 1) t.defaults.put(p[0], d[1]);
			}
			for (Element re : children(te, "Row")) {
				Map<String, String> row = new LinkedHashMap<>();
				for (String c : t.cols.keySet())
					if (re.hasAttribute(c)) row.put(c, re.getAttribute(c));
				for (Element xe : children(re, null)) {
					StringWriter w = new StringWriter();
					for (Node n = strip(xe).getFirstChild(); n != null; n = n.getNextSibling())
						tf.transform(new DOMSource(n), new StreamResult(w));
					row.put(xe.getTagName(), w.toString());
				}
				row.put("MutationDate", loadTime);
				t.rows.put(Long.parseLong(re.getAttribute("Id")), row);
			}
			tables.put(t.name, t);
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) list.add((Element) n);
		return list;
	}

	/** Drops whitespace-only text, which the app would take for a value. */
	private static Node strip(Node n) {
		for (Node c = n.getFirstChild(); c != null; ) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty() && n.getChildNodes().getLength() > 1) n.removeChild(c);
			else strip(c);
			c = next;
		}
		return n;
	}

	synchronized long version() {
		return version;
	}

	private String nextMutation() {
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
		lastMutation = now.isAfter(lastMutation) ? now : lastMutation.plus(1, ChronoUnit.MILLIS);
		return FMT.format(lastMutation);
	}

	static LocalDateTime time(String s) {
		try {
			return LocalDateTime.parse(s.trim().replace(' ', 'T'));
		} catch (Exception e) {
			return LocalDateTime.MIN;
		}
	}

	/**
	 * The value as served: a missing value gets the column's default, a work order's Location* columns that of its
	 * location, else the type's default; "now+N" (minutes) and "thisyear" are computed now.
	 */
	synchronized String value(Table t, Map<String, String> row, String col) {
		String v = row.get(col), type = t.cols.getOrDefault(col, "text");
		if (v == null || v.isEmpty()) v = t.defaults.get(col);
		if ((v == null || v.isEmpty()) && t.name.equals("WorkOrder") && col.startsWith("Location") && !col.equals("LocationId")) {
			String lid = row.getOrDefault("LocationId", "");
			Map<String, String> loc = lid.matches("\\d+") ? row("Location", Long.parseLong(lid)) : null;
			if (loc != null)
				for (String c : loc.keySet())
					if (c.equalsIgnoreCase(col.substring(8))) v = loc.get(c);
		}
		if (v == null || v.isEmpty()) return type.equals("int") || type.equals("dec") ? "0" : type.equals("date") ? EMPTY_DATE : "";
		if (type.equals("date") && v.startsWith("now"))
			return FMT.format(LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(v.length() > 3 ? Long.parseLong(v.substring(3)) : 0));
		return v.equals("thisyear") ? String.valueOf(Year.now().getValue()) : v;
	}

	synchronized Map<String, String> row(String table, long id) {
		Table t = tables.get(table);
		Map<String, String> r = t == null ? null : t.rows.get(id);
		if (r == null) return null;
		Map<String, String> copy = new LinkedHashMap<>();
		copy.put("Id", String.valueOf(id));
		for (String c : t.cols.keySet()) copy.put(c, value(t, r, c));
		return copy;
	}

	synchronized List<Long> find(String table, String col, String value) {
		List<Long> ids = new ArrayList<>();
		Table t = tables.get(table);
		if (t != null)
			for (Map.Entry<Long, Map<String, String>> e : t.rows.entrySet())
				if (value.equals(value(t, e.getValue(), col))) ids.add(e.getKey());
		return ids;
	}

	String setting(String key) {
		List<Long> ids = find("RuntimeSetting", "Key", key);
		return ids.isEmpty() ? "" : row("RuntimeSetting", ids.get(0)).get("Value");
	}

	/**
	 * Updates row id, or inserts a row with the next free id when id is 0, negative or unknown.
	 * Only the table's columns are kept. Returns the row id, or 0 for an unknown table.
	 */
	synchronized long apply(String table, long id, Map<String, String> values) {
		Table t = tables.get(table);
		if (t == null) return 0;
		Map<String, String> row = t.rows.get(id);
		if (row == null) {
			id = t.rows.isEmpty() ? 1 : Math.max(1, t.rows.lastKey() + 1);
			row = new LinkedHashMap<>();
			t.rows.put(id, row);
		}
		for (Map.Entry<String, String> e : values.entrySet())
			if (t.cols.containsKey(e.getKey())) row.put(e.getKey(), e.getValue());
		row.put("MutationDate", nextMutation());
		version++;
		return id;
	}

	/** Ids of rows changed after the client's last synced row (mutation date, then id), at most max. */
	synchronized List<Long> pending(Table t, String mutationDate, long rowId, int max) {
		LocalDateTime m = time(mutationDate);
		List<Long> ids = new ArrayList<>();
		t.rows.entrySet().stream()
				.filter(e -> {
					int c = time(e.getValue().get("MutationDate")).compareTo(m);
					return c > 0 || (c == 0 && e.getKey() > rowId);
				})
				.sorted((a, b) -> {
					int c = time(a.getValue().get("MutationDate")).compareTo(time(b.getValue().get("MutationDate")));
					return c != 0 ? c : Long.compare(a.getKey(), b.getKey());
				})
				.limit(max).forEach(e -> ids.add(e.getKey()));
		return ids;
	}

	/** The SyncTable message the SyncData reply carries (Base64) for these rows. */
	synchronized String syncMessage(String messageId, Table t, List<Long> ids) {
		StringBuilder b = new StringBuilder("<Message><Id>").append(messageId).append("</Id><Date>")
				.append(FMT.format(LocalDateTime.now())).append("</Date><MessageType>SyncTable</MessageType><Content><TableName>")
				.append(t.name).append("</TableName><Rows>");
		for (long id : ids) {
			Map<String, String> r = t.rows.get(id);
			b.append("<Row><Id>").append(id).append("</Id>");
			// XML columns go last: the app reads each column as the first element of that name in the row
			for (int xml = 0; xml < 2; xml++)
				for (Map.Entry<String, String> c : t.cols.entrySet())
					if (c.getValue().equals("xml") == (xml == 1)) {
						String v = value(t, r, c.getKey());
						b.append('<').append(c.getKey()).append('>').append(xml == 1 ? v : BackOffice.esc(v)).append("</").append(c.getKey()).append('>');
					}
			b.append("</Row>");
		}
		return b.append("</Rows></Content></Message>").toString();
	}

	/** MobileDataBaseStructure and SyncTableContent of the startup reply. */
	synchronized String startupXml() {
		StringBuilder s = new StringBuilder("<MobileDataBaseStructure>"), c = new StringBuilder("<SyncTableContent>");
		int i = 0;
		for (Table t : tables.values()) {
			i++;
			s.append("<Row><Id>").append(i).append("</Id><ExtKey/><DeletionDate>").append(EMPTY_DATE).append("</DeletionDate><MutationDate>")
					.append(loadTime).append("</MutationDate><TableName>").append(t.name).append("</TableName><SortOrderToExecuteInSyncProcess>")
					.append(i).append("</SortOrderToExecuteInSyncProcess><TableStructure>");
			column(s, "Id", "bigint", "0", 1);
			for (Map.Entry<String, String> col : t.cols.entrySet()) {
				String type = col.getValue();
				column(s, col.getKey(), type.equals("int") ? "bigint" : type.equals("date") ? "datetime" : type.equals("xml") ? "xml"
								: type.equals("dec") ? "decimal(18,2)" : type.equals("bin") ? "varbinary(max)" : "nvarchar(max)",
						type.equals("int") || type.equals("dec") ? "0" : type.equals("date") ? EMPTY_DATE : "", 0);
			}
			s.append("</TableStructure></Row>");
			if (t.sync)
				c.append("<Row><Id>").append(i).append("</Id><TableName>").append(t.name).append("</TableName><SortOrderToExecuteInSyncProcess>")
						.append(i).append("</SortOrderToExecuteInSyncProcess><Condition/></Row>");
		}
		return s.append("</MobileDataBaseStructure>").append(c).append("</SyncTableContent>").toString();
	}

	private static void column(StringBuilder b, String name, String type, String def, int key) {
		b.append("<Column><Name>").append(name).append("</Name><DataType>").append(type).append("</DataType><Default>").append(def)
				.append("</Default><IsIdentity>").append(key).append("</IsIdentity><IsPrimaryKey>").append(key).append("</IsPrimaryKey></Column>");
	}
}
