/*
 * Stand-in for the app's web service (<site>/webservice.asmx), which can't be had: a small SOAP 1.1
 * server with the eight operations the app calls, on an in-memory H2 database made at start from
 * webservice.sql. It reads and writes the wire types with the app's own classes.
 * Start: mvn -q test-compile exec:exec -Dport=8080; uploads go to the folder that the system
 * property standin.uploads names (default target/uploads).
 */
package com.welnera.standin;

import com.neurospeech.wsclient.SoapWebService;
import com.neurospeech.wsclient.WSHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welnera.manager.dsCrypto;
import com.welnera.manager.dsDataTable;
import com.welnera.webservice.LoginResult;
import com.welnera.webservice.dsDataField;
import com.welnera.webservice.dsDataRow;
import com.welnera.webservice.dsDataSet;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebServiceStandIn implements HttpHandler {
	private static final String NS = "http://welnera/";
	private static final DateTimeFormatter WIRE_DATE = DateTimeFormatter.ofPattern("yyyy:MM:dd:HH:mm");
	private static final Set<String> BASE64_FIELDS = new HashSet<String>(Arrays.asList(
			"CaseName", "CaseDescription", "CaseSolution", "CaseNotes", "CaseEventText"));
	private static final Set<String> CASE_COLUMNS = new HashSet<String>(Arrays.asList(
			"CaseName", "CaseDescription", "CaseSolution", "CaseNotes", "CaseCalcDate", "CaseStatus", "CaseType",
			"CaseGroupID", "CaseAssignedTo", "CasePriority", "CaseCategory1", "CaseCategory2", "CaseCategory3",
			"CaseCustomerID", "CaseChangedDate"));
	private static final Set<String> EVENT_COLUMNS = new HashSet<String>(Arrays.asList(
			"CaseEventText", "CaseEventTime", "CaseEventCreatedDate", "CaseEventCreatedUser", "CaseEventType"));
	private static final Set<String> SORT_COLUMNS = new HashSet<String>(Arrays.asList("CaseChangedDate", "CaseID", "CaseName"));

	private final HttpServer mServer;
	private final Connection mDb;
	private final File mUploads;

	private static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Port 0 takes a free port.
	 */
	public WebServiceStandIn(int port, File uploads) throws Exception {
		mUploads = uploads;
		mDb = new org.h2.Driver().connect("jdbc:h2:mem:;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", new Properties());
		try (InputStream in = WebServiceStandIn.class.getResourceAsStream("/webservice.sql");
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";\\s*\n");
				Statement st = mDb.createStatement()) {
			while (scanner.hasNext()) {
				String sql = scanner.next().replaceAll("(?m)^--.*$", "").trim();
				if (!sql.isEmpty()) {
					st.execute(sql);
				}
			}
		}
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/webservice.asmx", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() throws SQLException {
		mServer.stop(0);
		mDb.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		WebServiceStandIn server = new WebServiceStandIn(port, new File(System.getProperty("standin.uploads", "target/uploads")));
		System.out.println("Web service stand-in at http://localhost:" + server.getPort() + "/webservice.asmx");
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			Document answer = factory.newDocumentBuilder().newDocument();
			Element envelope = answer.createElementNS(SoapWebService.SOAP_NS, "soap:Envelope");
			Element body = answer.createElementNS(SoapWebService.SOAP_NS, "soap:Body");
			answer.appendChild(envelope);
			envelope.appendChild(body);
			int status = 200;
			try {
				Element method = WSHelper.getChild(WSHelper.getChild(request.getDocumentElement(), "Body"), action.substring(action.lastIndexOf('/') + 1));
				Object value = call(action, method);
				Element response = answer.createElementNS(NS, method.getLocalName() + "Response");
				Element result = answer.createElementNS(NS, method.getLocalName() + "Result");
				if (value instanceof dsDataSet) {
					((dsDataSet) value).fillXML(result);
				} else if (value instanceof LoginResult) {
					((LoginResult) value).fillXML(result);
				} else if (value != null) {
					result.setTextContent(String.valueOf(value));
				}
				if (value != null) {
					response.appendChild(result);
				}
				body.appendChild(response);
			} catch (Exception e) {
				status = 500;
				Element fault = answer.createElementNS(SoapWebService.SOAP_NS, "soap:Fault");
				WSHelper.addChild(fault, "faultcode", e instanceof Fault ? ((Fault) e).code : "soap:Server", false);
				WSHelper.addChild(fault, "faultstring", String.valueOf(e.getMessage()), false);
				body.appendChild(fault);
			}
			byte[] bytes = SoapWebService.toXml(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	/**
	 * The body's element must be the one the SOAPAction names, in the service's namespace.
	 */
	private Object call(String action, Element request) throws Exception {
		switch (request == null || !action.startsWith(NS) ? "" : request.getLocalName()) {
			case "Login":
				return login(string(request, "Username"), string(request, "Password"));
			case "ExecuteQuery":
				return executeQuery(new String(decode(string(request, "query")), StandardCharsets.UTF_8));
			case "GetCases":
				return getCases(string(request, "Filters"), string(request, "Sorting"), WSHelper.getInteger(request, "SortOrder", false),
						new String(decode(string(request, "SearchText")), StandardCharsets.UTF_8));
			case "GetCase":
				return getCase(WSHelper.getInteger(request, "CaseID", false));
			case "CreateCase":
				return createCase(fields(request, "CaseInfo"));
			case "UpdateCase": {
				Map<String, Object> values = fields(request, "CaseInfo");
				values.put("CaseChangedDate", Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC)));
				return update("Cases", CASE_COLUMNS, values, "CaseID", WSHelper.getInteger(request, "CaseID", false));
			}
			case "UpdateCaseEvent":
				return update("CaseEvents", EVENT_COLUMNS, fields(request, "data"), "CaseEventID", WSHelper.getInteger(request, "CaseEventID", false));
			case "UploadData":
				return uploadData(string(request, "FileName"), string(request, "Data"));
			default:
				throw new Fault("soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + action + ".");
		}
	}

	/**
	 * The credentials come encrypted by dsCrypto; a group\ or group/ prefix of the name is dropped.
	 */
	private LoginResult login(String cryptedUsername, String cryptedPassword) throws Exception {
		String username = dsCrypto.decodeDecrypt(cryptedUsername);
		String[] parts = String.valueOf(username).replace('\\', '/').split("/");
		LoginResult result = new LoginResult();
		try (PreparedStatement st = mDb.prepareStatement("SELECT u.UserID, u.UserFullName, u.UserAdministrator, u.UserHandler, "
				+ "u.UserDecisionmaker, s.SiteVersion FROM Users u, System s WHERE u.UserLoginName = ? AND u.UserPassword = ?")) {
			st.setString(1, parts[parts.length > 1 ? 1 : 0]);
			st.setString(2, dsCrypto.decodeDecrypt(cryptedPassword));
			ResultSet rs = st.executeQuery();
			boolean found = rs.next();
			result.setSuccess(found);
			result.setUserAdministrator(found && rs.getInt("UserAdministrator") != 0);
			result.setUserHandler(found && rs.getInt("UserHandler") != 0);
			result.setUserDecisionmaker(found && rs.getInt("UserDecisionmaker") != 0);
			if (found) {
				result.setUserID(rs.getString("UserID"));
				result.setUserFullName(rs.getString("UserFullName"));
				result.setSiteVersion(rs.getString("SiteVersion"));
			} else {
				result.setErrorMessage("Felaktigt användarnamn eller lösenord");
			}
		}
		return result;
	}

	private dsDataSet executeQuery(String sql) throws SQLException {
		try (Statement st = mDb.createStatement()) {
			return st.execute(sql) ? toDataSet(st.getResultSet()) : new dsDataSet();
		}
	}

	/**
	 * Filters is "type,status,group": type n is CaseType n - 1, status 1 open and 2 closed (cancelled
	 * or finished), group a CaseGroupID; 0 is all. SortOrder 1 is descending.
	 */
	private dsDataSet getCases(String filters, String sorting, Integer sortOrder, String searchText) throws Exception {
		String[] filter = filters.split(",");
		int type = Integer.parseInt(filter[0]);
		int status = Integer.parseInt(filter[1]);
		int group = Integer.parseInt(filter[2]);
		if (!SORT_COLUMNS.contains(sorting)) {
			throw new Fault("soap:Client", "Okänd sorteringskolumn: " + sorting);
		}
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT CaseID, CaseName, CaseType, CaseStatus, CasePriority, CaseChangedDate FROM Cases "
				+ "WHERE (CaseName LIKE ? OR CaseDescription LIKE ?)");
		values.add("%" + searchText + "%");
		values.add("%" + searchText + "%");
		if (type > 0) {
			sql.append(" AND CaseType = ?");
			values.add(type - 1);
		}
		if (status == 1) {
			sql.append(" AND CaseStatus NOT IN (8, 9)");
		} else if (status == 2) {
			sql.append(" AND CaseStatus IN (8, 9)");
		}
		if (group > 0) {
			sql.append(" AND CaseGroupID = ?");
			values.add(group);
		}
		String order = sortOrder != null && sortOrder == 1 ? " DESC" : " ASC";
		sql.append(" ORDER BY ").append(sorting).append(order).append(", CaseID").append(order);
		return query(sql.toString(), values.toArray());
	}

	/**
	 * An unknown case answers no result.
	 */
	private dsDataSet getCase(Integer caseId) throws SQLException {
		dsDataSet ds = query("SELECT c.CaseName, c.CaseDescription, c.CaseSolution, c.CaseNotes, c.CaseCalcDate, c.CaseReportedDate, "
				+ "u.UserFullName AS CaseReportedByFull, c.CaseStatus, c.CaseType, c.CasePriority, c.CaseGroupID, c.CaseAssignedTo, "
				+ "c.CaseCategory1, c.CaseCategory2, c.CaseCategory3, c.CaseCustomerID FROM Cases c "
				+ "LEFT JOIN Users u ON u.UserLoginName = c.CaseReportedBy WHERE c.CaseID = ?", caseId);
		return ds.getdataRows().isEmpty() ? null : ds;
	}

	/**
	 * A new case, status 0, reported now by the user, with a first event of the given type.
	 */
	private Integer createCase(Map<String, Object> values) throws SQLException {
		Timestamp now = Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC));
		int caseId;
		try (PreparedStatement st = mDb.prepareStatement("INSERT INTO Cases (CaseName, CaseDescription, CaseType, CaseStatus, "
				+ "CaseReportedBy, CaseReportedDate, CaseChangedDate) VALUES (?, ?, ?, 0, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			setValues(st, values.get("CaseName"), values.get("CaseDescription"), values.get("CaseType"), values.get("UserLoginName"), now, now);
			st.executeUpdate();
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			caseId = keys.getInt(1);
		}
		try (PreparedStatement st = mDb.prepareStatement("INSERT INTO CaseEvents (CaseID, CaseEventText, CaseEventCreatedDate, "
				+ "CaseEventCreatedUser, CaseEventType) VALUES (?, ?, ?, ?, ?)")) {
			setValues(st, caseId, values.get("CaseDescription"), now, values.get("UserLoginName"), values.get("CaseEventType"));
			st.executeUpdate();
		}
		return caseId;
	}

	/**
	 * Sets the given columns of one row; false when no row has that key.
	 */
	private Boolean update(String table, Set<String> columns, Map<String, Object> values, String key, Integer id) throws Exception {
		StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
		for (String column : values.keySet()) {
			if (!columns.contains(column)) {
				throw new Fault("soap:Client", "Okänt fält: " + column);
			}
			sql.append(column).append(" = ?, ");
		}
		sql.setLength(sql.length() - 2);
		sql.append(" WHERE ").append(key).append(" = ?");
		List<Object> params = new ArrayList<Object>(values.values());
		params.add(id);
		try (PreparedStatement st = mDb.prepareStatement(sql.toString())) {
			setValues(st, params.toArray());
			return st.executeUpdate() > 0;
		}
	}

	private Boolean uploadData(String fileName, String data) throws Exception {
		mUploads.mkdirs();
		Files.write(new File(mUploads, new File(fileName).getName()).toPath(), decode(data));
		return true;
	}

	/**
	 * A dsDataSet parameter's first row as typed values: texts that the app sends in Base64 are
	 * decoded, an empty value of another type is NULL, and date-times come as yyyy:MM:dd:HH:mm.
	 */
	private Map<String, Object> fields(Element request, String name) throws Exception {
		dsDataSet data = dsDataSet.loadFrom(WSHelper.getChild(request, name));
		dsDataTable table = new dsDataTable();
		table.Assign(data);
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (dsDataField field : data.getdataFields()) {
			String column = field.getfieldName();
			String value = table.getString(0, column);
			if (BASE64_FIELDS.contains(column)) {
				values.put(column, new String(decode(value), StandardCharsets.UTF_8));
			} else if (value.equals("")) {
				values.put(column, null);
			} else if (field.getdataType().equals("Integer")) {
				values.put(column, Integer.valueOf(value));
			} else if (field.getdataType().equals("Float")) {
				values.put(column, Double.valueOf(value));
			} else if (field.getdataType().equals("DateTime")) {
				values.put(column, Timestamp.valueOf(LocalDateTime.parse(value, WIRE_DATE)));
			} else {
				values.put(column, value);
			}
		}
		return values;
	}

	private dsDataSet query(String sql, Object... values) throws SQLException {
		try (PreparedStatement st = mDb.prepareStatement(sql)) {
			setValues(st, values);
			return toDataSet(st.executeQuery());
		}
	}

	private static void setValues(PreparedStatement st, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			st.setObject(i + 1, values[i]);
		}
	}

	/**
	 * Columns keep their names; values are written as dsDataTable reads them.
	 */
	private static dsDataSet toDataSet(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		String[] names = new String[md.getColumnCount()];
		String[] types = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = md.getColumnLabel(i + 1);
			types[i] = dataType(md.getColumnType(i + 1));
		}
		dsDataTable table = new dsDataTable();
		table.addFields(names, types);
		while (rs.next()) {
			dsDataRow row = new dsDataRow();
			for (int i = 0; i < names.length; i++) {
				Object value = rs.getObject(i + 1);
				if (value == null) {
					row.getvalues().add(null);
				} else if (types[i].equals("DateTime")) {
					row.getvalues().add(rs.getTimestamp(i + 1).toLocalDateTime().format(WIRE_DATE));
				} else {
					row.getvalues().add(String.valueOf(value));
				}
			}
			table.addRow(row);
		}
		return table.getData();
	}

	private static String dataType(int sqlType) {
		switch (sqlType) {
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.BIGINT:
				return "Integer";
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DECIMAL:
			case Types.NUMERIC:
				return "Float";
			case Types.BOOLEAN:
			case Types.BIT:
				return "Boolean";
			case Types.DATE:
			case Types.TIMESTAMP:
				return "DateTime";
			default:
				return "String";
		}
	}

	private static String string(Element request, String name) {
		return WSHelper.getString(request, name, false);
	}

	/**
	 * The app's Base64 breaks lines every 76 characters.
	 */
	private static byte[] decode(String base64) {
		return Base64.getMimeDecoder().decode(String.valueOf(base64));
	}
}
