// Stand-in for the app's web service (the Sync2 REST server, the help and rating pages, logos and web pages),
// for tests and local runs only. It keeps its data in wire format (stubs/server/data.json) and answers from it
// and from the state it keeps per user. Keys beginning with "_" in the data are the server's own and never sent.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {

	/** Sync2Manager.DATE_FORMAT of the app. */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/** The list each list call answers with; a refused call still carries it, empty (the app reads it unchecked). */
	private static final Map<String, String> LISTS = Map.ofEntries(Map.entry("GetCategories", "Categories"), Map.entry("GetRegions", "Regions"),
			Map.entry("GetCompanies", "Companies"), Map.entry("GetCompanyDetails", "Companies"), Map.entry("GetBranches", "Branches"),
			Map.entry("GetVouchers", "Vouchers"), Map.entry("GetVoucherDetails", "Vouchers"), Map.entry("GetAlerts", "Alerts"),
			Map.entry("GetAlertDetails", "Alerts"), Map.entry("GetMembershipCards", "MembershipCards"), Map.entry("GetMembershipCardDetails", "MembershipCards"));

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final JsonObject data;
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final List<JsonObject> interactions = new ArrayList<>();
	private final List<Map<String, String>> helpPosts = new ArrayList<>();
	private final List<Map<String, String>> ratings = new ArrayList<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer http;

	private StandInServer(JsonObject data) {
		this.data = data;
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port) with the data of the given JSON file. */
	public static StandInServer start(int port, Path dataFile) throws IOException {
		JsonObject data;
		try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		StandInServer server = new StandInServer(data);
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server::handle);
		server.http.setExecutor(server.executor);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Stand-in server at " + server.url());
	}

	/** "http://127.0.0.1:port", the value for Sync2Manager.setServer. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Received interactions, each with the sender's "UserId" added. */
	public synchronized List<JsonObject> getInteractions() {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject o : interactions) list.add(o.deepCopy());
		return list;
	}

	/** Accepted help/feedback posts: tags, email, message, languageCode. */
	public synchronized List<Map<String, String>> getHelpPosts() {
		return new ArrayList<>(helpPosts);
	}

	/** Saved ratings: CompanyId, UserId, Rating, EmailAddress, Comments. */
	public synchronized List<Map<String, String>> getRatings() {
		return new ArrayList<>(ratings);
	}

	/**
	 * Users: Id, DeviceId2, Device, LanguageCode, RegionId, Firstname, Lastname, Dob, TesterIds [string],
	 * Companies {companyId: submitted fields}, Cards {cardId: submitted fields}, Ratings {companyId: rating},
	 * Revisions {"company5": changes made for this user}.
	 */
	public synchronized List<JsonObject> getUsers() {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject o : users.values()) list.add(o.deepCopy());
		return list;
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			boolean post = "POST".equals(ex.getRequestMethod());
			if (path.startsWith("/api/sync/")) {
				String endpoint = path.substring("/api/sync/".length());
				JsonObject reply;
				try {
					reply = sync(endpoint, JsonParser.parseString(query.get("serialisedModel")).getAsJsonObject());
				} catch (RuntimeException e) {
					reply = fail("Bad request: " + e.getMessage());
				}
				if (!reply.get("Success").getAsBoolean() && LISTS.containsKey(endpoint)) reply.add(LISTS.get(endpoint), new JsonArray());
				send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply));
			} else if (path.equals("/api/Help/Submit") && post) {
				help(ex, body(ex));
			} else if (path.equals("/api/Feedback/Rating")) {
				send(ex, 200, "text/html; charset=utf-8", post ? rate(body(ex)) : ratingPage(query, null));
			} else if (path.startsWith("/images/") && path.endsWith(".png")) {
				logo(ex, path);
			} else if (path.startsWith("/page/")) {
				String[] parts = path.split("/");
				String[] page = parts.length == 4 ? page(parts[2], Integer.parseInt(parts[3])) : null;
				if (page == null) send(ex, 404, "text/plain", "Not found");
				else send(ex, 200, "text/html; charset=utf-8", html(page[0], page[1], ""));
			} else {
				send(ex, 404, "application/json; charset=utf-8", gson.toJson(fail("Unknown address " + path)));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** Form fields of a POST body; UrlEncodedFormEntity sends ISO-8859-1 unless the Content-Type names a charset. */
	private static Map<String, String> body(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("charset=");
		Charset cs = at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(at + 8).trim());
		return form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs);
	}

	/** Parses a=b&c=d; a repeated key keeps its last value. */
	private static Map<String, String> form(String text, Charset cs) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
		}
		return map;
	}

	// ---- Sync2 endpoints ----

	private JsonObject sync(String endpoint, JsonObject req) {
		JsonObject u = user(req);
		if (u == null && str(req, "UserId") != null && !endpoint.contains("EndUser")) return fail("Unknown user " + str(req, "UserId"));
		JsonObject reply = ok();
		switch (endpoint) {
		case "GetEndUser":
		case "SetEndUserDeviceDetails":
			if (u == null) u = newUser(req);
			if (u == null) return fail("DeviceId2 missing");
			if (endpoint.equals("SetEndUserDeviceDetails")) {
				JsonObject device = new JsonObject();
				for (String k : new String[] { "DeviceName", "DeviceModel", "DeviceOS", "ScreenSettings" })
					if (req.has(k)) device.add(k, req.get(k));
				u.add("Device", device);
				return reply;
			}
			reply.addProperty("Id", str(u, "Id"));
			reply.addProperty("LanguageCode", str(u, "LanguageCode").toLowerCase(Locale.ROOT));
			reply.add("RegionId", u.get("RegionId"));
			for (String k : new String[] { "Firstname", "Lastname", "Dob" })
				if (u.has(k)) reply.add(k, u.get(k));
			JsonArray testerIds = new JsonArray();
			for (JsonElement t : u.getAsJsonArray("TesterIds")) testerIds.add(obj("TesterId", t));
			reply.add("TesterIds", testerIds);
			return reply;
		case "GetLatestCategoryRevision":
			reply.addProperty("Revision", maxRevision("Categories"));
			return reply;
		case "GetLatestRegionRevision":
			reply.addProperty("Revision", maxRevision("Regions"));
			return reply;
		case "GetCategories":
		case "GetRegions":
			reply.add(endpoint.substring(3), out(data.getAsJsonArray(endpoint.substring(3))));
			return reply;
		case "GetCompanies":
		case "GetCompanyDetails":
			JsonArray companies = new JsonArray();
			for (JsonObject c : endpoint.equals("GetCompanies") ? inRegion(u) : byIds("Companies", ids(req, "CompanyIds")))
				companies.add(endpoint.equals("GetCompanies") ? summary("CompanyId", c, company(c, u)) : company(c, u));
			reply.add("Companies", companies);
			return reply;
		case "GetBranches":
			reply.add("Branches", branches(req));
			return reply;
		case "GetVouchers":
		case "GetVoucherDetails":
			JsonArray vouchers = new JsonArray();
			for (JsonObject v : endpoint.equals("GetVouchers") ? ofCompanies("Vouchers", ids(req, "CompanyIds")) : byIds("Vouchers", ids(req, "VoucherIds")))
				if (current(v)) vouchers.add(endpoint.equals("GetVouchers") ? summary("Id", v, voucher(v, u), "CompanyId") : voucher(v, u));
			reply.add("Vouchers", vouchers);
			return reply;
		case "GetAlerts":
		case "GetAlertDetails":
			List<JsonObject> regional = inRegion(u);
			JsonArray alerts = new JsonArray();
			for (JsonObject a : endpoint.equals("GetAlerts") ? list("Alerts") : byIds("Alerts", ids(req, "AlertIds")))
				for (JsonObject c : regional)
					if (num(c, "Id") == num(a, "CompanyId"))
						alerts.add(endpoint.equals("GetAlerts") ? summary("Id", a, a) : out(a));
			reply.add("Alerts", alerts);
			return reply;
		case "GetMembershipCards":
		case "GetMembershipCardDetails":
			JsonArray cards = new JsonArray();
			for (JsonObject c : endpoint.equals("GetMembershipCards") ? ofCompanies("Cards", ids(req, "CompanyIds")) : byIds("Cards", ids(req, "MembershipCardIds")))
				cards.add(endpoint.equals("GetMembershipCards") ? summary("Id", c, card(c, u)) : card(c, u));
			reply.add("MembershipCards", cards);
			return reply;
		case "ValidateMembershipCardActivationCode":
			JsonObject toCheck = byId("Cards", num(req, "CardId"));
			reply.addProperty("Valid", toCheck != null && String.valueOf(str(req, "ActivationCode")).trim().equalsIgnoreCase(str(toCheck, "_ActivationCode")));
			if (toCheck == null) {
				reply.addProperty("Success", false);
				reply.addProperty("Message", "Unknown card");
			}
			return reply;
		case "AddInteractions":
			if (!req.has("Interactions") || req.getAsJsonArray("Interactions").size() == 0) return fail("No interactions");
			for (JsonElement i : req.getAsJsonArray("Interactions")) {
				JsonObject kept = i.getAsJsonObject().deepCopy();
				kept.add("UserId", req.get("UserId"));
				interactions.add(kept);
			}
			return reply;
		}
		// The rest change a known user.
		if (u == null) return fail(List.of("SetLanguage", "SetRegion", "AddTesterId", "RemoveTesterId", "RegisterWithCompany", "AddCardMember",
				"RemoveCardMember").contains(endpoint) ? "Unknown user" : "Unknown endpoint " + endpoint);
		switch (endpoint) {
		case "SetLanguage":
			if (str(req, "LanguageCode") == null || str(req, "LanguageCode").isEmpty()) return fail("LanguageCode missing");
			u.addProperty("LanguageCode", str(req, "LanguageCode"));
			return reply;
		case "SetRegion":
			String regionId = str(req, "RegionId");
			int region = regionId == null || regionId.isEmpty() ? num(data, "DefaultRegionId") : Integer.parseInt(regionId);
			if (byId("Regions", region) == null) return fail("Unknown region " + regionId);
			u.addProperty("RegionId", region);
			return reply;
		case "AddTesterId":
		case "RemoveTesterId":
			String testerId = str(req, "TesterId");
			JsonArray held = u.getAsJsonArray("TesterIds");
			boolean has = testerId != null && held.contains(gson.toJsonTree(testerId));
			if (testerId == null || testerId.isEmpty()) return fail("TesterId missing");
			if (endpoint.equals("AddTesterId") && has) return fail("Tester id " + testerId + " is already added");
			if (endpoint.equals("RemoveTesterId") && !has) return fail("Tester id " + testerId + " is not added");
			if (has) held.remove(gson.toJsonTree(testerId));
			else held.add(testerId);
			return reply;
		case "RegisterWithCompany":
			JsonObject company = byId("Companies", num(req, "CompanyId"));
			if (company == null || !company.has("Registration")) return fail("This company takes no registration");
			String missing = missing(company.getAsJsonObject("Registration"), req);
			if (missing != null) return fail("Please fill in " + missing);
			keep(u, "Companies", num(req, "CompanyId"), req);
			bump(u, "company", num(company, "Id"));
			for (JsonObject v : ofCompanies("Vouchers", List.of(num(company, "Id"))))
				if (v.has("Locked") && v.get("Locked").getAsBoolean()) bump(u, "voucher", num(v, "Id"));
			return reply;
		case "AddCardMember":
			JsonObject card = byId("Cards", num(req, "CardId"));
			if (card == null) return fail("Unknown card");
			String lacking = card.has("Form") ? missing(card.getAsJsonObject("Form"), req) : null;
			if (lacking != null) return fail("Please fill in " + lacking);
			String code = submitted(req, "activation_code");
			if (code != null && !code.trim().equalsIgnoreCase(str(card, "_ActivationCode"))) return fail("The activation code is not valid");
			keep(u, "Cards", num(card, "Id"), req);
			bump(u, "card", num(card, "Id"));
			bump(u, "company", num(card, "CompanyId"));
			return reply;
		case "RemoveCardMember":
			JsonObject left = byId("Cards", num(req, "cardId"));
			if (left == null || !u.getAsJsonObject("Cards").has(str(left, "Id"))) return fail("Not a member of this card");
			u.getAsJsonObject("Cards").remove(str(left, "Id"));
			bump(u, "card", num(left, "Id"));
			bump(u, "company", num(left, "CompanyId"));
			return reply;
		}
		return fail("Unknown endpoint " + endpoint);
	}

	// ---- users ----

	private JsonObject user(JsonObject req) {
		if (str(req, "UserId") != null && users.containsKey(str(req, "UserId"))) return users.get(str(req, "UserId"));
		for (JsonObject u : users.values())
			if (str(req, "DeviceId2") != null && str(req, "DeviceId2").equals(str(u, "DeviceId2"))) return u;
		return null;
	}

	private JsonObject newUser(JsonObject req) {
		if (str(req, "DeviceId2") == null) return null;
		JsonObject u = new JsonObject();
		u.addProperty("Id", UUID.randomUUID().toString());
		u.addProperty("DeviceId2", str(req, "DeviceId2"));
		u.add("LanguageCode", data.get("DefaultLanguageCode"));
		u.add("RegionId", data.get("DefaultRegionId"));
		u.add("TesterIds", new JsonArray());
		for (String k : new String[] { "Companies", "Cards", "Ratings", "Revisions" }) u.add(k, new JsonObject());
		users.put(str(u, "Id"), u);
		return u;
	}

	/** Keeps submitted fields under u[kind][id]; first and last name (and a card's date of birth) go to the profile. */
	private void keep(JsonObject u, String kind, int id, JsonObject req) {
		JsonArray fields = req.has("SubmittedFields") ? req.getAsJsonArray("SubmittedFields") : new JsonArray();
		u.getAsJsonObject(kind).add(String.valueOf(id), fields);
		for (String[] k : new String[][] { { "firstname", "Firstname" }, { "lastname", "Lastname" }, { "dob", "Dob" } }) {
			String value = submitted(req, k[0]);
			if (value != null && !value.isEmpty() && (!k[0].equals("dob") || date(value) != null)) u.addProperty(k[1], value);
		}
	}

	private static String submitted(JsonObject req, String variable) {
		if (req.has("SubmittedFields"))
			for (JsonElement f : req.getAsJsonArray("SubmittedFields"))
				if (variable.equals(str(f, "Variable"))) return str(f, "Value");
		return null;
	}

	/** The first field of the form that has no value ("00.00.0000" is an unpicked date), or null. */
	private static String missing(JsonObject form, JsonObject req) {
		for (JsonElement f : form.getAsJsonArray("Fields")) {
			String value = submitted(req, str(f, "Variable"));
			if (value == null || value.trim().isEmpty() || value.startsWith("00.00.0000")) return str(f, "Variable");
		}
		return null;
	}

	private static void bump(JsonObject u, String kind, int id) {
		JsonObject revisions = u.getAsJsonObject("Revisions");
		revisions.addProperty(kind + id, revisions.has(kind + id) ? revisions.get(kind + id).getAsInt() + 1 : 1);
	}

	/** The stored revision plus one for each change of this user's state of the object. */
	private static long revision(JsonObject u, String kind, JsonObject o) {
		String key = kind + num(o, "Id");
		return o.get("Revision").getAsLong() + (u != null && u.getAsJsonObject("Revisions").has(key) ? u.getAsJsonObject("Revisions").get(key).getAsLong() : 0);
	}

	private static boolean holds(JsonObject u, String kind, int id) {
		return u != null && u.getAsJsonObject(kind).has(String.valueOf(id));
	}

	// ---- answers built from the data ----

	private JsonObject company(JsonObject c, JsonObject u) {
		JsonObject o = out(c);
		int id = num(c, "Id");
		o.addProperty("Revision", revision(u, "company", c));
		boolean joined = holds(u, "Companies", id);
		for (JsonObject card : ofCompanies("Cards", List.of(id))) joined |= holds(u, "Cards", num(card, "Id"));
		if (joined) for (JsonElement s : o.getAsJsonArray("Settings")) s.getAsJsonObject().addProperty("Value", true);
		JsonArray simple = new JsonArray();
		for (JsonObject b : ofCompanies("Branches", List.of(id))) {
			JsonObject point = obj("Latitude", b.get("Latitude"));
			point.add("Longitude", b.get("Longitude"));
			simple.add(point);
		}
		o.add("Branches", simple);
		o.addProperty("NumberOfBranches", simple.size());
		int count = 0;
		for (JsonObject v : ofCompanies("Vouchers", List.of(id))) if (current(v)) count++;
		o.addProperty("VoucherCount", count);
		o.addProperty("MembershipCards", ofCompanies("Cards", List.of(id)).size());
		if (u != null && o.has("RatingService")) {
			JsonObject rs = o.getAsJsonObject("RatingService");
			rs.addProperty("Url", str(rs, "Url") + (str(rs, "Url").contains("?") ? "&" : "?") + "UserId=" + str(u, "Id"));
		}
		return o;
	}

	private JsonObject voucher(JsonObject v, JsonObject u) {
		JsonObject o = out(v);
		o.addProperty("Revision", revision(u, "voucher", v));
		if (holds(u, "Companies", num(v, "CompanyId"))) o.addProperty("Locked", false);
		return o;
	}

	private JsonObject card(JsonObject c, JsonObject u) {
		JsonObject o = out(c);
		o.addProperty("Revision", revision(u, "card", c));
		if (!holds(u, "Cards", num(c, "Id"))) o.remove("Hologram");
		return o;
	}

	private JsonArray branches(JsonObject req) {
		JsonObject at = req.has("SearchLocation") ? req.getAsJsonObject("SearchLocation") : null;
		boolean located = at != null && at.has("Latitude") && (dbl(at, "Latitude") != 0 || dbl(at, "Longitude") != 0);
		JsonArray branches = new JsonArray();
		for (JsonObject b : ofCompanies("Branches", List.of(num(req, "CompanyId")))) {
			JsonObject o = out(b);
			o.remove("CompanyId");
			if (located) {
				double km = km(dbl(at, "Latitude"), dbl(at, "Longitude"), dbl(b, "Latitude"), dbl(b, "Longitude"));
				if (req.has("Range") && km > dbl(req, "Range")) continue;
				o.addProperty("Distance", Math.round(km * 100) / 100.0);
			}
			branches.add(o);
		}
		return branches;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** An entry of a list reply: the id under the app's name, the revision as answered, and the given keys of the source. */
	private static JsonObject summary(String idName, JsonObject source, JsonObject answered, String... keys) {
		JsonObject o = obj(idName, source.get("Id"));
		o.add("Revision", answered.get("Revision"));
		for (String k : keys) o.add(k, source.get(k));
		return o;
	}

	/** Companies of the user's region (the default region without a user). */
	private List<JsonObject> inRegion(JsonObject u) {
		JsonElement region = u != null && u.has("RegionId") && !u.get("RegionId").isJsonNull() ? u.get("RegionId") : data.get("DefaultRegionId");
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject c : list("Companies")) if (num(c, "Region") == region.getAsInt()) found.add(c);
		return found;
	}

	private static boolean current(JsonObject v) {
		Date end = v.has("End") ? date(str(v, "End")) : null;
		return end != null && end.after(new Date());
	}

	private static Date date(String text) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	private long maxRevision(String name) {
		long max = 0;
		for (JsonObject o : list(name)) max = Math.max(max, o.get("Revision").getAsLong());
		return max;
	}

	/** A copy for the wire: server keys ("_…") left out, relative URLs ("/…" under a key ending in Url/URL) made absolute. */
	private JsonElement out(JsonElement e) {
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) a.add(out(x));
			return a;
		}
		if (!e.isJsonObject()) return e.deepCopy();
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
			JsonElement v = m.getValue();
			if (m.getKey().startsWith("_")) continue;
			if (m.getKey().toLowerCase(Locale.ROOT).endsWith("url") && v.isJsonPrimitive() && v.getAsString().startsWith("/"))
				o.addProperty(m.getKey(), url() + v.getAsString());
			else
				o.add(m.getKey(), out(v));
		}
		return o;
	}

	private JsonObject out(JsonObject o) {
		return out((JsonElement) o).getAsJsonObject();
	}

	// ---- help, rating, logos and pages ----

	private void help(HttpExchange ex, Map<String, String> post) throws IOException {
		String message = post.get("message"), email = post.get("email");
		String problem = message == null || message.trim().isEmpty() ? "The message is empty" : email == null || !email.contains("@") ? "The e-mail address is not valid" : null;
		if (problem == null) helpPosts.add(post);
		send(ex, problem == null ? 200 : 400, "application/json; charset=utf-8", gson.toJson(problem == null ? ok() : fail(problem)));
	}

	/** The rating page: a form (with text) while the user has not rated the company, a thank-you after. */
	private String ratingPage(Map<String, String> q, String notice) {
		JsonObject c = q.containsKey("CompanyId") ? byId("Companies", Integer.parseInt(q.get("CompanyId"))) : null;
		JsonObject u = users.get(q.get("UserId"));
		if (c == null || u == null || !c.has("RatingService")) return html("Rating", "Unknown company or user.", "");
		JsonObject rs = c.getAsJsonObject("RatingService");
		if (holds(u, "Ratings", num(c, "Id")))
			return html("Thank you", "Your rating of " + str(c, "Title") + " has been received.", "");
		return html(str(rs, "Title"), notice != null ? notice : str(rs, "Subline"),
				"<form method=\"post\" action=\"/api/Feedback/Rating\"><label>Rating (1-5)</label> <input name=\"Rating\">"
						+ " <label>E-mail</label> <input name=\"EmailAddress\"> <label>Comments</label> <textarea name=\"Comments\"></textarea>"
						+ " <input type=\"hidden\" name=\"CompanyId\" value=\"" + num(c, "Id") + "\"><input type=\"hidden\" name=\"UserId\" value=\""
						+ str(u, "Id") + "\"><button>Send</button></form>");
	}

	private String rate(Map<String, String> post) {
		JsonObject c = post.containsKey("CompanyId") ? byId("Companies", Integer.parseInt(post.get("CompanyId"))) : null;
		JsonObject u = users.get(post.get("UserId"));
		if (c == null || u == null || holds(u, "Ratings", num(c, "Id"))) return ratingPage(post, null);
		int rating;
		try {
			rating = Integer.parseInt(String.valueOf(post.get("Rating")).trim());
		} catch (NumberFormatException e) {
			rating = 0;
		}
		if (rating < 1 || rating > 5) return ratingPage(post, "Please give 1 to 5 stars.");
		Map<String, String> kept = new LinkedHashMap<>();
		for (String k : new String[] { "CompanyId", "UserId", "Rating", "EmailAddress", "Comments" }) kept.put(k, post.get(k));
		kept.put("Rating", String.valueOf(rating));
		ratings.add(kept);
		u.getAsJsonObject("Ratings").addProperty(str(c, "Id"), rating);
		return ratingPage(post, null);
	}

	private static String html(String title, String text, String extra) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1 class=\"titlebar\">"
				+ esc(title) + "</h1><p class=\"block\">" + esc(text) + "</p>" + extra + "</body></html>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** /images/<kind>/<companyId>.png: a solid PNG in the company's "_LogoColour"; "CompanyThumbnail" small, others large. */
	private void logo(HttpExchange ex, String path) throws IOException {
		String file = path.substring(path.lastIndexOf('/') + 1);
		JsonObject c = file.matches("\\d+\\.png") ? byId("Companies", Integer.parseInt(file.substring(0, file.length() - 4))) : null;
		if (c == null) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		boolean thumb = path.contains("/CompanyThumbnail/");
		BufferedImage image = new BufferedImage(thumb ? 64 : 240, thumb ? 64 : 80, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(str(c, "_LogoColour")).getRGB();
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	/** /page/<kind>/<id>: title and text of a company, a card registration, an offer or a menu-service item. */
	private String[] page(String kind, int id) {
		JsonObject o = switch (kind) {
		case "company" -> byId("Companies", id);
		case "register" -> byId("Cards", id);
		case "offer" -> byId("Vouchers", id);
		case "menu" -> {
			JsonObject item = null;
			for (JsonObject c : list("Companies"))
				for (JsonElement m : c.getAsJsonArray("MenuServiceItems")) if (num(m, "Id") == id) item = m.getAsJsonObject();
			yield item;
		}
		default -> null;
		};
		String[] keys = switch (kind) {
		case "register" -> new String[] { "RegistrationTitle", "RegistrationText" };
		case "offer" -> new String[] { "Name", "Description" };
		default -> new String[] { "Title", "Subline" };
		};
		return o == null ? null : new String[] { str(o, keys[0]), str(o, keys[1]) };
	}

	// ---- small helpers ----

	private List<JsonObject> list(String name) {
		List<JsonObject> found = new ArrayList<>();
		if (data.has(name)) for (JsonElement e : data.getAsJsonArray(name)) found.add(e.getAsJsonObject());
		return found;
	}

	private JsonObject byId(String name, int id) {
		for (JsonObject o : list(name)) if (num(o, "Id") == id) return o;
		return null;
	}

	private List<JsonObject> byIds(String name, List<Integer> ids) {
		List<JsonObject> found = new ArrayList<>();
		for (int id : ids) if (byId(name, id) != null) found.add(byId(name, id));
		return found;
	}

	private List<JsonObject> ofCompanies(String name, List<Integer> companyIds) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject o : list(name)) if (companyIds.contains(num(o, "CompanyId"))) found.add(o);
		return found;
	}

	private static List<Integer> ids(JsonObject req, String name) {
		List<Integer> ids = new ArrayList<>();
		if (req.has(name) && req.get(name).isJsonArray()) for (JsonElement e : req.getAsJsonArray(name)) ids.add(e.getAsInt());
		return ids;
	}

	private static JsonObject obj(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("Success", true);
		return o;
	}

	private static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", false);
		o.addProperty("Message", message);
		return o;
	}

	private static String str(JsonElement o, String key) {
		JsonElement e = o.getAsJsonObject().get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static int num(JsonElement o, String key) {
		JsonElement e = o.getAsJsonObject().get(key);
		return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? -1 : e.getAsInt();
	}

	private static double dbl(JsonElement o, String key) {
		return o.getAsJsonObject().get(key).getAsDouble();
	}
}
