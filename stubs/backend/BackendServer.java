// A stand-in for the app's backend service, for runs and tests on this machine: it answers the app's
// POST /ServiceImplementation/Service.svc/<op> calls from data kept in memory, and serves the images
// it stores under GET /images/<name>. Plain JVM program: JDK and Gson only.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class BackendServer {

	static final String PATH = "/ServiceImplementation/Service.svc/";
	static final Set<String> OPS = Set.of("login", "register", "getpartners", "getpartner", "addpartner",
			"updatepartner", "removepartner", "getevents", "getevent", "addevent", "updateevent", "removeevent",
			"getmystats", "getfriendsstats", "setpassword", "updateuser", "getcities", "getcountries",
			"getworldstats", "addfriend", "getfriends", "getfriendspartners", "setpartnerpaid", "resetpassword");
	static final Pattern DATE = Pattern.compile("^(?:/Date\\()?(-?\\d+)");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final SecureRandom RANDOM = new SecureRandom();

	static class UserRec {
		String id = uuid(), name, email, password, gender, city, country;
		boolean priv, premium;
		int free, tooltip = 1;
		Map<String, String> friends = new LinkedHashMap<>(); // friend's user id -> friendship id
		Set<String> paid = new HashSet<>(); // ids of friends' partners this user bought
	}

	// A partner or an event: the client's fields as sent, plus what the server keeps itself.
	static class Rec {
		String id = uuid(), owner, img; // img: key of the stored images, or null
		boolean partner;
		long inserted = System.currentTimeMillis();
		JsonObject data;
		Set<String> links = new LinkedHashSet<>(); // a partner's event ids, an event's partner ids
	}

	static class Fail extends RuntimeException {
		Fail(String message) { super(message, null, false, false); }
	}

	// Requests are handled one at a time, on the HttpServer's own dispatcher thread.
	final Map<String, UserRec> users = new LinkedHashMap<>();
	final Map<String, Rec> partners = new LinkedHashMap<>(), events = new LinkedHashMap<>();
	final Map<String, String> placeIds = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	String imgBase; // "http://<address the current request came in on>/images/"

	public static void main(String[] args) throws IOException {
		System.out.println("Backend listening on " + start(Integer.parseInt(args[0])));
	}

	/** Starts a server with empty data on 127.0.0.1 (port 0 = any free port) and returns its base URL. */
	public static String start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BackendServer b = new BackendServer();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.createContext(PATH, b::service);
		s.createContext("/images/", b::image);
		s.start();
		return "http://127.0.0.1:" + s.getAddress().getPort() + PATH;
	}

	void service(HttpExchange ex) throws IOException {
		JsonObject out;
		try {
			InetSocketAddress a = ex.getLocalAddress();
			imgBase = "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/images/";
			String op = ex.getRequestURI().getPath().substring(PATH.length());
			JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!"POST".equals(ex.getRequestMethod()) || !body.isJsonObject())
				throw new Fail("Send a POST with a JSON object");
			out = call(op, body.getAsJsonObject());
		} catch (Fail f) {
			out = fail(f.getMessage());
		} catch (Exception e) {
			out = fail("Server error: " + e);
		}
		send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
	}

	void image(HttpExchange ex) throws IOException {
		byte[] b = images.get(ex.getRequestURI().getPath().substring("/images/".length()));
		if (b == null)
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "image/jpeg", b);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	JsonObject call(String op, JsonObject q) {
		if (!OPS.contains(op))
			throw new Fail("Unknown operation: " + op);
		if (op.equals("register"))
			return register(q);
		if (op.equals("resetpassword"))
			return resetPassword(q);
		String name = str(q, "UserName"), pass = str(q, "UserPassword");
		UserRec u = users.values().stream().filter(x -> x.name.equals(name) && x.password.equals(pass))
				.findFirst().orElseThrow(() -> new Fail("Wrong user name or password"));
		return switch (op) {
			case "login" -> ok("User", userJson(u, true));
			case "getpartners" -> ok("Partners", list(u, q, partners));
			case "getpartner" -> ok("Partner", json(own(partners, u, str(q, "PartnerId")), true));
			case "addpartner", "updatepartner" -> ok("Partner", save(u, obj(q, "Partner"), true, op.startsWith("add")));
			case "removepartner" -> remove(own(partners, u, str(obj(q, "Partner"), "PartnerId")));
			case "getevents" -> ok("Events", list(u, q, events));
			case "getevent" -> ok("Event", json(own(events, u, str(q, "EventId")), true));
			case "addevent", "updateevent" -> ok("Event", save(u, obj(q, "Event"), false, op.startsWith("add")));
			case "removeevent" -> remove(own(events, u, str(obj(q, "Event"), "EventId")));
			case "getmystats" -> stats(u, q);
			case "getfriendsstats" -> stats(friendOf(u, str(q, "FriendId")), q);
			case "setpassword" -> setPassword(u, q);
			case "updateuser" -> updateUser(u, obj(q, "User"));
			case "getcountries" -> places(null);
			case "getcities" -> places(q.has("CountryId") ? str(q, "CountryId") : "");
			case "getworldstats" -> world(u, q);
			case "addfriend" -> addFriend(u, obj(q, "Friend"));
			case "getfriends" -> friends(u, q);
			case "getfriendspartners" -> friendsPartners(u, q);
			default -> setPartnerPaid(u, obj(q, "Friend")); // setpartnerpaid
		};
	}

	// --- users ---

	JsonObject register(JsonObject q) {
		JsonObject j = obj(q, "User");
		String name = str(j, "UserName"), pass = str(j, "Password");
		if (blank(name) || blank(pass))
			throw new Fail("User name and password are required");
		if (users.values().stream().anyMatch(x -> x.name.equals(name)))
			throw new Fail("User name " + name + " is already taken");
		UserRec u = new UserRec();
		u.name = name;
		u.password = pass;
		u.email = str(j, "Email");
		u.gender = str(j, "Gender");
		u.city = str(j, "City");
		u.country = str(j, "Country");
		users.put(u.id, u);
		return ok("User", userJson(u, true));
	}

	JsonObject updateUser(UserRec u, JsonObject j) {
		if (str(j, "Email") != null) u.email = str(j, "Email");
		if (str(j, "Gender") != null) u.gender = str(j, "Gender");
		if (str(j, "City") != null) u.city = str(j, "City");
		if (str(j, "Country") != null) u.country = str(j, "Country");
		if (bool(j, "Private")) u.priv = true; // flags are bought, never taken back
		if (bool(j, "Premium")) u.premium = true;
		if (j.has("Tooltip")) u.tooltip = j.get("Tooltip").getAsInt();
		return ok("User", userJson(u, true));
	}

	JsonObject setPassword(UserRec u, JsonObject q) {
		if (!u.password.equals(str(q, "OldPassword")))
			throw new Fail("The old password does not match");
		if (blank(str(q, "NewPassword")))
			throw new Fail("The new password is empty");
		u.password = str(q, "NewPassword");
		return ok();
	}

	JsonObject resetPassword(JsonObject q) {
		String to = str(obj(q, "Email"), "To");
		UserRec u = users.values().stream().filter(x -> to != null && to.equalsIgnoreCase(x.email)).findFirst()
				.orElseThrow(() -> new Fail("No user has the e-mail " + to));
		StringBuilder pw = new StringBuilder();
		for (int i = 0; i < 8; i++)
			pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(31)));
		u.password = pw.toString();
		System.out.println("MAIL to " + to + ": your new password for " + u.name + " is " + pw);
		JsonObject r = ok();
		r.addProperty("Message", "A new password was sent to " + to);
		return r;
	}

	// The whole user for its owner; others (world list) see no e-mail, password or account flags.
	JsonObject userJson(UserRec u, boolean self) {
		JsonObject o = new JsonObject();
		o.addProperty("UserId", u.id);
		o.addProperty("UserName", u.name);
		o.addProperty("Gender", u.gender);
		o.addProperty("City", u.city);
		o.addProperty("CityId", placeId(u.country, u.city));
		o.addProperty("Country", u.country);
		o.addProperty("CountryId", placeId(u.country));
		o.addProperty("PartnersCount", count(partners, u));
		o.addProperty("EventsCount", count(events, u));
		o.addProperty("Private", u.priv);
		if (self) {
			o.addProperty("Email", u.email);
			o.addProperty("Password", u.password);
			o.addProperty("Premium", u.premium);
			o.addProperty("Free", u.free);
			o.addProperty("Tooltip", u.tooltip);
		}
		return o;
	}

	// Stable id per place name (case ignored); a city's id also depends on its country.
	String placeId(String... names) {
		StringBuilder key = new StringBuilder();
		for (String n : names) {
			if (blank(n))
				return null;
			key.append(n.trim().toLowerCase()).append('|');
		}
		return placeIds.computeIfAbsent(key.toString(), k -> uuid());
	}

	// getcountries (countryId null) or getcities (countryId "" = any country), from the users' places.
	JsonObject places(String countryId) {
		TreeMap<String, JsonObject> m = new TreeMap<>();
		for (UserRec x : users.values()) {
			String cid = placeId(x.country), tid = placeId(x.country, x.city);
			JsonObject o = new JsonObject();
			if (countryId == null && cid != null) {
				o.addProperty("CountryId", cid);
				o.addProperty("Description", x.country);
				m.putIfAbsent(x.country.toLowerCase(), o);
			} else if (countryId != null && tid != null && (countryId.isEmpty() || countryId.equals(cid))) {
				o.addProperty("CityId", tid);
				o.addProperty("CountryId", cid);
				o.addProperty("Description", x.city);
				m.putIfAbsent(x.city.toLowerCase() + "|" + x.country.toLowerCase(), o);
			}
		}
		return ok(countryId == null ? "Countries" : "Cities", array(new ArrayList<>(m.values())));
	}

	JsonObject world(UserRec u, JsonObject q) {
		String cid = str(q, "CountryId"), tid = str(q, "CityId"), g = str(q, "Gender");
		List<UserRec> l = users.values().stream()
				.filter(x -> x != u && !x.priv && (blank(cid) || cid.equals(placeId(x.country)))
						&& (blank(tid) || tid.equals(placeId(x.country, x.city)))
						&& (blank(g) || g.equals("All") || g.equals(x.gender)))
				.sorted(Comparator.comparingInt((UserRec x) -> count(partners, x)).reversed()).toList();
		List<JsonObject> out = new ArrayList<>();
		for (UserRec x : page(l, q)) {
			JsonObject o = userJson(x, false);
			o.addProperty("IsFriend", u.friends.containsKey(x.id));
			out.add(o);
		}
		return ok("Users", array(out));
	}

	// --- friends ---

	UserRec friendOf(UserRec u, String friendId) {
		if (friendId == null || !u.friends.containsKey(friendId))
			throw new Fail("This user is not your friend");
		return users.get(friendId);
	}

	JsonObject friendJson(UserRec u, UserRec f) {
		JsonObject o = new JsonObject();
		o.addProperty("FriendId", f.id);
		o.addProperty("FriendshipId", u.friends.get(f.id));
		o.addProperty("FriendsUserName", f.name);
		o.addProperty("City", f.city);
		o.addProperty("Country", f.country);
		o.addProperty("Private", f.priv);
		o.addProperty("PartnersCount", count(partners, f));
		return o;
	}

	JsonObject addFriend(UserRec u, JsonObject j) {
		UserRec f = users.get(str(j, "FriendId"));
		if (f == null || f == u)
			throw new Fail("No such user");
		u.friends.putIfAbsent(f.id, uuid());
		return ok("Friend", friendJson(u, f));
	}

	JsonObject friends(UserRec u, JsonObject q) {
		List<JsonObject> l = new ArrayList<>();
		for (String id : u.friends.keySet())
			l.add(friendJson(u, users.get(id)));
		String attr = str(q, "SortAttribute");
		if (!blank(attr)) {
			Comparator<JsonObject> c = Comparator.comparing(o -> str(o, attr), Comparator.nullsFirst(Comparator.naturalOrder()));
			l.sort("desc".equalsIgnoreCase(str(q, "SortMethod")) ? c.reversed() : c);
		}
		return ok("Friends", array(page(l, q)));
	}

	JsonObject friendsPartners(UserRec u, JsonObject q) {
		UserRec f = friendOf(u, str(q, "FriendId"));
		List<JsonObject> out = new ArrayList<>();
		for (Rec p : sorted(f, q, partners))
			out.add(friendView(u, p));
		return ok("Partners", array(page(out, q)));
	}

	// A friend's partner: name, birth date, rating and events; gender and blurred image once bought.
	JsonObject friendView(UserRec u, Rec p) {
		JsonObject full = json(p, true), o = new JsonObject();
		boolean paid = u.paid.contains(p.id);
		for (String k : paid ? List.of("PartnerId", "Name", "DateOfBirth", "Rating", "Events", "Gender", "BluredImageUrl")
				: List.of("PartnerId", "Name", "DateOfBirth", "Rating", "Events"))
			if (full.has(k))
				o.add(k, full.get(k));
		o.addProperty("Paid", paid);
		return o;
	}

	JsonObject setPartnerPaid(UserRec u, JsonObject j) {
		UserRec f = friendOf(u, str(j, "FriendId"));
		Rec p = partners.get(str(j, "PartnerId"));
		if (p == null || !p.owner.equals(f.id))
			throw new Fail("Your friend has no such partner");
		u.paid.add(p.id);
		return ok("Partner", friendView(u, p));
	}

	// --- partners and events ---

	Rec own(Map<String, Rec> m, UserRec u, String id) {
		Rec r = id == null ? null : m.get(id);
		if (r == null || !r.owner.equals(u.id))
			throw new Fail((m == partners ? "Partner" : "Event") + " not found");
		return r;
	}

	JsonObject save(UserRec u, JsonObject j, boolean partner, boolean add) {
		String idKey = partner ? "PartnerId" : "EventId", linkKey = partner ? "Events" : "Partners";
		Map<String, Rec> mine = partner ? partners : events, others = partner ? events : partners;
		Rec r = add ? new Rec() : own(mine, u, str(j, idKey));
		JsonObject data = j.deepCopy();
		for (String k : List.of(idKey, linkKey, "DateOfInsertion", "Image", "ImageUrl", "ImageThumbUrl", "BluredImageUrl", "Paid"))
			data.remove(k);
		for (String k : List.of("Date", "DateOfBirth"))
			if (data.has(k) && !data.get(k).isJsonNull()) {
				Long ms = ms(data.get(k));
				if (ms == null)
					throw new Fail("Bad date in " + k);
				data.addProperty(k, "/Date(" + ms + ")/");
			}
		String img = storeImages(str(j, "Image"), partner); // before any change: a bad image changes nothing
		r.data = data;
		if (img != null) {
			dropImages(r.img);
			r.img = img;
		}
		if (add) {
			r.owner = u.id;
			r.partner = partner;
			mine.put(r.id, r);
		}
		if (j.has(linkKey) && j.get(linkKey).isJsonArray()) { // link exactly the listed records
			Set<String> want = new LinkedHashSet<>();
			for (JsonElement e : j.getAsJsonArray(linkKey)) {
				Rec o = e.isJsonObject() ? others.get(str(e.getAsJsonObject(), partner ? "EventId" : "PartnerId")) : null;
				if (o != null && o.owner.equals(u.id))
					want.add(o.id);
			}
			for (String id : r.links)
				others.get(id).links.remove(r.id);
			for (String id : want)
				others.get(id).links.add(r.id);
			r.links = want;
		}
		return json(r, true);
	}

	JsonObject remove(Rec r) {
		(r.partner ? partners : events).remove(r.id);
		for (String id : r.links)
			(r.partner ? events : partners).get(id).links.remove(r.id);
		dropImages(r.img);
		return ok();
	}

	// A record as the app reads it; deep adds the linked records, themselves without links.
	JsonObject json(Rec r, boolean deep) {
		JsonObject o = r.data.deepCopy();
		o.addProperty(r.partner ? "PartnerId" : "EventId", r.id);
		if (r.partner)
			o.addProperty("DateOfInsertion", "/Date(" + r.inserted + ")/");
		if (r.img != null) {
			o.addProperty("ImageUrl", imgBase + r.img + ".jpg");
			o.addProperty("ImageThumbUrl", imgBase + r.img + "_t.jpg");
			if (r.partner)
				o.addProperty("BluredImageUrl", imgBase + r.img + "_b.jpg");
		}
		if (deep) {
			List<JsonObject> l = new ArrayList<>();
			for (String id : r.links)
				l.add(json((r.partner ? events : partners).get(id), false));
			o.add(r.partner ? "Events" : "Partners", array(l));
		}
		return o;
	}

	JsonArray list(UserRec u, JsonObject q, Map<String, Rec> m) {
		List<JsonObject> l = new ArrayList<>();
		for (Rec r : page(sorted(u, q, m), q))
			l.add(json(r, true));
		return array(l);
	}

	// The owner's records by SortAttribute (unknown: in order of creation) and SortMethod.
	static List<Rec> sorted(UserRec owner, JsonObject q, Map<String, Rec> m) {
		String attr = str(q, "SortAttribute");
		Comparator<String> text = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
		Comparator<Rec> c = switch (attr == null ? "" : attr) {
			case "DateOfInsertion" -> Comparator.comparingLong(r -> r.inserted);
			case "Date" -> Comparator.comparing(r -> ms(r.data.get("Date")), Comparator.nullsFirst(Comparator.naturalOrder()));
			case "Name" -> Comparator.comparing(r -> str(r.data, "Name"), text);
			case "CityId" -> Comparator.comparing(r -> str(r.data, "City"), text);
			default -> (a, b) -> 0;
		};
		List<Rec> l = new ArrayList<>(m.values().stream().filter(r -> r.owner.equals(owner.id)).toList());
		l.sort("desc".equalsIgnoreCase(str(q, "SortMethod")) ? c.reversed() : c);
		return l;
	}

	JsonObject stats(UserRec u, JsonObject q) {
		Long from = ms(q.get("DateFrom")), to = ms(q.get("DateTo"));
		int partnersIn = 0, eventsIn = 0;
		for (Rec p : partners.values())
			if (p.owner.equals(u.id) && in(p.inserted, from, to))
				partnersIn++;
		for (Rec e : events.values()) {
			Long d = ms(e.data.get("Date"));
			if (e.owner.equals(u.id) && d != null && in(d, from, to))
				eventsIn++;
		}
		JsonObject s = new JsonObject();
		s.addProperty("TotalPartnersCount", count(partners, u));
		s.addProperty("TotalEventsCount", count(events, u));
		s.addProperty("IntervalPartnersCount", partnersIn);
		s.addProperty("IntervalEventsCount", eventsIn);
		return ok("Statistics", s);
	}

	static boolean in(long t, Long from, Long to) {
		return (from == null || t >= from) && (to == null || t < to);
	}

	static int count(Map<String, Rec> m, UserRec u) {
		return (int) m.values().stream().filter(r -> r.owner.equals(u.id)).count();
	}

	// --- images: the upload, a copy of at most 150 px and (partners) a blur of that copy, all JPEG ---

	String storeImages(String base64, boolean blurred) {
		if (blank(base64))
			return null;
		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
		} catch (Exception e) {
			img = null;
		}
		if (img == null)
			throw new Fail("The image is not a readable JPEG or PNG");
		String key = uuid();
		BufferedImage thumb = scale(img, 150);
		images.put(key + ".jpg", jpeg(scale(img, Integer.MAX_VALUE)));
		images.put(key + "_t.jpg", jpeg(thumb));
		if (blurred)
			images.put(key + "_b.jpg", jpeg(blur(thumb, 6)));
		return key;
	}

	void dropImages(String key) {
		if (key != null)
			for (String s : List.of(".jpg", "_t.jpg", "_b.jpg"))
				images.remove(key + s);
	}

	// An RGB copy (transparency on white) whose longer side is at most max.
	static BufferedImage scale(BufferedImage src, int max) {
		double f = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		return out;
	}

	// Box blur: each pixel the mean of its (2r+1)^2 neighbourhood, clipped at the edges.
	static BufferedImage blur(BufferedImage src, int r) {
		int w = src.getWidth(), h = src.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int red = 0, green = 0, blue = 0, n = 0;
				for (int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++)
					for (int xx = Math.max(0, x - r); xx <= Math.min(w - 1, x + r); xx++) {
						int c = src.getRGB(xx, yy);
						red += c >> 16 & 255;
						green += c >> 8 & 255;
						blue += c & 255;
						n++;
					}
				out.setRGB(x, y, (red / n) << 16 | (green / n) << 8 | blue / n);
			}
		return out;
	}

	static byte[] jpeg(BufferedImage img) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", b);
			return b.toByteArray();
		} catch (IOException e) {
			throw new Fail("Cannot write the image");
		}
	}

	// --- JSON helpers ---

	static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("Acknowledge", 1);
		return o;
	}

	static JsonObject ok(String key, JsonElement value) {
		JsonObject o = ok();
		o.add(key, value);
		return o;
	}

	static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Acknowledge", 0);
		o.addProperty("Message", message);
		return o;
	}

	static JsonArray array(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		return a;
	}

	// Page number Offset of ItemsPerPage items; ItemsPerPage 0 or less: everything.
	static <T> List<T> page(List<T> l, JsonObject q) {
		int per = q.has("ItemsPerPage") ? q.get("ItemsPerPage").getAsInt() : 0;
		int from = Math.max(0, q.has("Offset") ? q.get("Offset").getAsInt() : 0) * per;
		return per <= 0 ? l : l.subList(Math.min(from, l.size()), Math.min(from + per, l.size()));
	}

	static JsonObject obj(JsonObject q, String key) {
		if (q.has(key) && q.get(key).isJsonObject())
			return q.getAsJsonObject(key);
		throw new Fail("Missing " + key);
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static boolean bool(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	// Milliseconds from "/Date(<ms>)/" or "/Date(<ms>+0000)/", or null.
	static Long ms(JsonElement e) {
		if (e == null || e.isJsonNull())
			return null;
		Matcher m = DATE.matcher(e.getAsString());
		return m.find() ? Long.valueOf(m.group(1)) : null;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String uuid() {
		return UUID.randomUUID().toString();
	}
}
