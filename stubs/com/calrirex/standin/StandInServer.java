// Stand-in for the AirportLife web service (https://service.example/webservices/*.php) and the travel deals feed: a small replacement server, not the real service.
package com.calrirex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the functions AirportLifeServiceImpl calls (the "function" parameter of
 * /webservices/&lt;x&gt;.php), the deals feed /deals/offers.xml, deal pages /deals/&lt;id&gt;.html and
 * placeholder images under /files/ and /upload/map/. All state is kept in memory, starting from
 * data.json beside this class on the classpath.
 */
public class StandInServer {

	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	static final String SEED_DATE = "2024-01-01 00:00:00";

	private final HttpServer http;
	private final String base;

	private final JSONObject data;
	/** Synchronised tables by lower-case name */
	private final Map<String, JSONArray> tables = new HashMap<String, JSONArray>();
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final List<JSONObject> itineraries = new ArrayList<JSONObject>();
	/** Legs by kind: flight, lodging, car, cruise */
	private final Map<String, List<JSONObject>> legs = new HashMap<String, List<JSONObject>>();
	/** Ratings and reviews by "airport:CODE", "airline:CODE", "tenant:ID" */
	private final Map<String, List<Integer>> ratings = new HashMap<String, List<Integer>>();
	private final Map<String, JSONArray> reviews = new HashMap<String, JSONArray>();
	private final List<JSONObject> posts = new ArrayList<JSONObject>();
	private int nextId = 1000;

	private static StandInServer running;

	/** Starts a server on 127.0.0.1 with a free port; returns the port. */
	public static int start() throws Exception {
		running = new StandInServer(0);
		return running.getPort();
	}

	/** For tests: what the started server holds for a user (JSON text), or null */
	public static String user(String username) {
		synchronized (running) {
			JSONObject u = running.findUser("username", username);
			return u == null ? null : u.toString();
		}
	}

	public StandInServer(int port) throws Exception {
		InputStream in = StandInServer.class.getResourceAsStream("data.json");
		if (in == null)
			throw new IllegalStateException("data.json is not on the classpath: stubs/ must be a resource directory");
		data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();

		JSONObject seedTables = data.getJSONObject("tables");
		for (Iterator<String> names = seedTables.keys(); names.hasNext();) {
			String name = names.next();
			JSONArray rows = seedTables.getJSONArray(name);
			for (int i = 0; i < rows.length(); i++) {
				if (!rows.getJSONObject(i).has("modified_date"))
					rows.getJSONObject(i).put("modified_date", SEED_DATE);
			}
			tables.put(name.toLowerCase(Locale.US), rows);
		}
		tables.put("tblairline_rating", new JSONArray());
		for (String kind : new String[] { "flight", "lodging", "car", "cruise" })
			legs.put(kind, new ArrayList<JSONObject>());

		JSONArray seedUsers = data.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			JSONObject u = seedUsers.getJSONObject(i);
			newUser(u.getString("username"), u.getString("email"), md5(u.getString("password")));
		}
		JSONArray seedPosts = data.getJSONArray("posts");
		for (int i = 0; i < seedPosts.length(); i++) {
			JSONObject p = seedPosts.getJSONObject(i);
			addPost(findUser("username", p.getString("username")), p.getString("airport_code"), p.getString("post"));
		}

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	// ---- HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<String, String>();
			parseParams(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parseParams(new String(body, StandardCharsets.UTF_8), p);
			else if (body.length > 0)
				p.put("body", new String(body, StandardCharsets.UTF_8));

			if (path.startsWith("/webservices/")) {
				JSONObject result;
				try {
					result = call(path.substring("/webservices/".length()), p);
				} catch (Exception e) {
					result = error("Bad request: " + e.getMessage());
				}
				byte[] out = new JSONArray().put(result).toString().getBytes(StandardCharsets.UTF_8);
				if (path.endsWith("getDataCompress.php")) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					GZIPOutputStream gz = new GZIPOutputStream(zipped);
					gz.write(out);
					gz.close();
					ex.getResponseHeaders().set("Content-Encoding", "gzip");
					out = zipped.toByteArray();
				}
				send(ex, 200, "application/json; charset=utf-8", out);
			} else if (path.equals("/deals/offers.xml")) {
				send(ex, 200, "text/xml; charset=utf-8", dealsXml().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/deals/") && path.endsWith(".html")) {
				JSONObject deal = findDeal(path.substring(7, path.length() - 5));
				String page = deal == null ? "<html><body>No such deal</body></html>"
						: "<html><body><h1>" + xml(deal.getString("title")) + "</h1><p>" + xml(deal.getString("detail")) + "</p></body></html>";
				send(ex, deal == null ? 404 : 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/files/") || path.startsWith("/upload/map/")) {
				send(ex, 200, "image/png", placeholderPng(path));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void parseParams(String query, Map<String, String> into) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	// ---- the web service

	private JSONObject call(String script, Map<String, String> p) throws Exception {
		String function = p.get("function");
		JSONObject user = authenticate(p);
		switch (script + ":" + function) {
		// user.php
		case "user.php:userRegistration": return register(p);
		case "user.php:userLogin": return login(p);
		case "user.php:userChangePassword":
			if (user == null) return badToken();
			if (!user.getString("password").equals(p.get("old_password"))) return error("Old password is incorrect");
			user.put("password", p.get("new_password"));
			return ok("Password changed");
		case "user.php:usrForgotPassword": {
			String email = p.get("email");
			JSONObject u = email == null ? null : findUser("email", email);
			if (u == null) u = email == null ? null : findUser("username", email);
			if (u == null) return error("No account with this e-mail").put("realerror", 1);
			return ok("A new password has been sent to " + u.getString("email")).put("realerror", 0);
		}
		case "user.php:userFaceBookLogin": {
			String token = p.get("facebookAccessToken");
			if (token == null || token.isEmpty() || token.equals("(null)")) return error("Invalid Facebook access token");
			JSONObject u = findUser("facebook_token", token);
			if (u == null) {
				String name = "facebook" + (nextId + 1);
				u = newUser(name, name + "@facebook.example", md5(UUID.randomUUID().toString()));
				u.put("facebook_token", token);
			}
			return userAnswer(u);
		}
		case "user.php:userAndroidSubscription": return subscribe(user, p);
		case "user.php:userAndroidPurchaseList":
			if (user == null) return badToken();
			user.put("purchase_list", new JSONObject(p.get("body")));
			return ok("Purchase list received");
		case "user.php:flightsVerify":
			if (user == null) return badToken();
			return ok("Flights verified");

		// itinerary.php
		case "itinerary.php:itineraryNameList": {
			if (user == null) return badToken();
			JSONArray list = new JSONArray();
			for (JSONObject itin : itineraries)
				if (itin.getInt("user_id") == user.getInt("user_id")) list.put(itin);
			return ok(list);
		}
		case "itinerary.php:itineraryNameAdd": return addItinerary(user, p);
		case "itinerary.php:itineraryNameDel": {
			JSONObject itin = itinerary(user, p.get("itinerary_id"));
			if (itin == null) return user == null ? badToken() : error("Itinerary not found");
			itineraries.remove(itin);
			for (List<JSONObject> kind : legs.values())
				kind.removeIf(leg -> leg.optString("itinerary_id").equals(itin.optString("id")));
			return ok("Itinerary deleted");
		}
		case "itinerary.php:flightInfoList": return listLegs("flight", user, p);
		case "itinerary.php:flightInfoAdd": return addLeg("flight", "flight_no", user, p);
		case "itinerary.php:flightInfoDel": return deleteLeg("flight", user, p);
		case "itinerary.php:lodgingList": return listLegs("lodging", user, p);
		case "itinerary.php:lodgingAdd": return addLeg("lodging", "name", user, p);
		case "itinerary.php:lodgingDel": return deleteLeg("lodging", user, p);
		case "itinerary.php:carRentalList": return listLegs("car", user, p);
		case "itinerary.php:carRentalAdd": return addLeg("car", "name", user, p);
		case "itinerary.php:carRentalDel": return deleteLeg("car", user, p);
		case "itinerary.php:cruiseList": return listLegs("cruise", user, p);
		case "itinerary.php:cruiseAdd": return addLeg("cruise", "name", user, p);
		case "itinerary.php:cruiseDel": return deleteLeg("cruise", user, p);

		// airport.php, airline.php, tenant.php
		case "airport.php:airportList": {
			JSONObject airport = row("tblairport", "code", p.get("id"));
			if (airport == null) return error("Airport not found");
			JSONObject out = new JSONObject(airport.toString());
			if ("1".equals(p.get("weather"))) out.put("weather", weather(airport.getString("code")));
			if ("1".equals(p.get("rating"))) out.put("rating", rating("airport:" + airport.getString("code")));
			if ("1".equals(p.get("comments"))) out.put("comments", reviewsOf("airport:" + airport.getString("code")));
			return ok(new JSONArray().put(out));
		}
		case "airport.php:airportRatingAdd": return addRating(user, "airport", "tblairport", p.get("airport_id"), p.get("rating"));
		case "airport.php:airportCommentAdd": return addReview(user, "airport", "tblairport", p.get("airport_id"), "comment", p.get("comment"));
		case "airline.php:airlineList": {
			JSONObject airline = row("tblairline", "code", p.get("id"));
			if (airline == null) return error("Airline not found");
			JSONObject out = new JSONObject(airline.toString());
			if ("1".equals(p.get("rating"))) out.put("rating", rating("airline:" + airline.getString("code")));
			if ("1".equals(p.get("reviews"))) out.put("reviews", reviewsOf("airline:" + airline.getString("code")));
			return ok(new JSONArray().put(out));
		}
		case "airline.php:airlineRatingAdd": {
			JSONObject answer = addRating(user, "airline", "tblairline", p.get("airline_code"), p.get("rating"));
			if (answer.getInt("iserror") == 0)
				tables.get("tblairline_rating").put(new JSONObject().put("id", ++nextId).put("airline_code", p.get("airline_code"))
						.put("rating", Integer.parseInt(p.get("rating"))).put("is_active", "1").put("modified_date", now()));
			return answer;
		}
		case "airline.php:airlineReviewAdd": return addReview(user, "airline", "tblairline", p.get("airline_code"), "review", p.get("review"));
		case "tenant.php:tenantList": return tenants(p);
		case "tenant.php:tenantRatingAdd": return addRating(user, "tenant", "tbltenant", p.get("tenant_id"), p.get("rating"));
		case "tenant.php:tenantReviewAdd": return addReview(user, "tenant", "tbltenant", p.get("tenant_id"), "review", p.get("review"));

		// airportwall_post.php
		case "airportwall_post.php:arptwallPostList": {
			JSONObject airport = airportAt(Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")));
			JSONArray list = new JSONArray();
			for (int i = posts.size() - 1; i >= 0; i--)
				if (airport != null && posts.get(i).getString("airport_code").equals(airport.getString("code")))
					list.put(postAnswer(posts.get(i), false));
			return ok(list);
		}
		case "airportwall_post.php:arptwallPostAdd": {
			if (user == null) return badToken();
			if (row("tblairport", "code", p.get("airport_id")) == null) return error("Airport not found");
			String text = p.get("post");
			if (text == null || text.trim().isEmpty()) return error("Post is empty");
			return ok(new JSONObject().put("id", addPost(user, p.get("airport_id"), text).getInt("id")));
		}
		case "airportwall_post.php:airportWall": {
			if (user == null) return badToken();
			JSONObject post = post(p.get("id"));
			if (post == null) return error("Post not found");
			return ok(new JSONArray().put(postAnswer(post, "1".equals(p.get("comments")))));
		}
		case "airportwall_post.php:airportWallCommentAdd": {
			if (user == null) return badToken();
			JSONObject post = post(p.get("post_id"));
			if (post == null) return error("Post not found");
			String text = p.get("comment");
			if (text == null || text.trim().isEmpty()) return error("Comment is empty");
			String date = now();
			post.getJSONArray("comment_data").put(new JSONObject().put("id", ++nextId).put("user_id", user.getInt("user_id"))
					.put("username", user.getString("username")).put("comment", text).put("created_date", date).put("modified_date", date));
			return ok("Comment added");
		}

		// getDataCompress.php
		case "getDataCompress.php:gzipDatabaseTable": {
			JSONArray table = tables.get(String.valueOf(p.get("tablename")).toLowerCase(Locale.US));
			if (table == null) return error("Unknown table " + p.get("tablename"));
			String since = p.containsKey("modified_date") ? p.get("modified_date") : "";
			JSONArray rows = new JSONArray();
			for (int i = 0; i < table.length(); i++)
				if (table.getJSONObject(i).getString("modified_date").compareTo(since) > 0) rows.put(table.getJSONObject(i));
			return ok(rows);
		}
		}
		return error("Unknown function " + function + " in " + script);
	}

	// ---- users

	private JSONObject newUser(String username, String email, String md5password) throws JSONException {
		JSONObject u = new JSONObject().put("user_id", ++nextId).put("username", username).put("email", email)
				.put("password", md5password).put("token", UUID.randomUUID().toString().replace("-", ""))
				.put("expires_date", "0000-00-00 00:00:00").put("purchases", new JSONArray());
		users.add(u);
		return u;
	}

	private JSONObject findUser(String key, String value) {
		for (JSONObject u : users)
			if (value.equalsIgnoreCase(u.optString(key)))
				return u;
		return null;
	}

	/** The user named by username whose token is authentication_token, or null */
	private JSONObject authenticate(Map<String, String> p) {
		String name = p.get("username");
		JSONObject u = name == null ? null : findUser("username", name);
		return u != null && u.optString("token").equals(p.get("authentication_token")) ? u : null;
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String username = p.get("username"), email = p.get("email"), password = p.get("password");
		if (username == null || username.trim().isEmpty()) return error("Username is required");
		if (email == null || !email.contains("@")) return error("A valid e-mail is required");
		if (password == null || password.isEmpty()) return error("Password is required");
		if (findUser("username", username) != null) return error("Username already exists");
		if (findUser("email", email) != null) return error("E-mail is already registered");
		JSONObject u = newUser(username, email, password);
		u.put("device_token", p.get("device_token"));
		return ok("Registration successful");
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		JSONObject u = p.get("username") == null ? null : findUser("username", p.get("username"));
		if (u == null || !u.getString("password").equals(p.get("password")))
			return error("Invalid username or password");
		u.put("device_token", p.get("device_token"));
		return userAnswer(u);
	}

	private JSONObject userAnswer(JSONObject u) throws JSONException {
		String expires = u.getString("expires_date");
		boolean subscribed = expires.compareTo(now()) > 0;
		boolean expired = !subscribed && !expires.startsWith("0000");
		return ok(u.getString("token")).put("user_id", u.getInt("user_id")).put("username", u.getString("username"))
				.put("email", u.getString("email")).put("is_subscribed", subscribed ? "1" : "0")
				.put("is_expired", expired ? "1" : "0").put("expires_date", expires);
	}

	/** Records the purchase and extends the subscription by a month (a year for a yearly item) from its later end or purchase */
	private JSONObject subscribe(JSONObject user, Map<String, String> p) throws JSONException {
		if (user == null) return badToken();
		String item = p.get("item_id"), order = p.get("order_id");
		if (item == null || item.isEmpty() || order == null || order.isEmpty()) return error("Item and order are required");
		JSONArray purchases = user.getJSONArray("purchases");
		for (int i = 0; i < purchases.length(); i++)
			if (purchases.getJSONObject(i).getString("order_id").equals(order))
				return ok("Purchase already recorded");
		LocalDateTime from;
		try {
			from = LocalDateTime.parse(p.get("purchase_date"), DATE_TIME);
		} catch (Exception e) {
			from = LocalDateTime.now();
		}
		String expires = user.getString("expires_date");
		if (expires.compareTo(from.format(DATE_TIME)) > 0)
			from = LocalDateTime.parse(expires, DATE_TIME);
		from = item.contains("year") ? from.plusYears(1) : from.plusMonths(1);
		user.put("expires_date", from.format(DATE_TIME));
		purchases.put(new JSONObject().put("item_id", item).put("order_id", order).put("quantity", p.get("quantity"))
				.put("purchase_date", p.get("purchase_date")));
		return ok("Subscription active until " + user.getString("expires_date"));
	}

	// ---- itineraries

	private JSONObject itinerary(JSONObject user, String id) {
		if (user != null)
			for (JSONObject itin : itineraries)
				if (itin.optString("id").equals(id) && itin.optInt("user_id") == user.optInt("user_id"))
					return itin;
		return null;
	}

	private JSONObject addItinerary(JSONObject user, Map<String, String> p) throws JSONException {
		if (user == null) return badToken();
		String name = p.get("itinerary_name");
		if (name == null || name.trim().isEmpty()) return error("Itinerary name is required");
		JSONObject itin;
		if ("edit".equals(p.get("method"))) {
			itin = itinerary(user, p.get("id"));
			if (itin == null) return error("Itinerary not found");
		} else {
			itin = new JSONObject().put("id", ++nextId).put("user_id", user.getInt("user_id")).put("created_date", now());
			itineraries.add(itin);
		}
		itin.put("itinerary_name", name).put("is_tripit", p.getOrDefault("is_tripit", "0"))
				.put("start_date", p.get("start_date")).put("end_date", p.get("end_date")).put("modified_date", now());
		return ok(new JSONObject().put("id", itin.getInt("id")));
	}

	private JSONObject listLegs(String kind, JSONObject user, Map<String, String> p) throws JSONException {
		if (user == null) return badToken();
		if (itinerary(user, p.get("itinerary_id")) == null) return error("Itinerary not found");
		JSONArray list = new JSONArray();
		for (JSONObject leg : legs.get(kind))
			if (leg.getString("itinerary_id").equals(p.get("itinerary_id"))) list.put(leg);
		return ok(list);
	}

	/** The leg is stored as the parameters sent plus its id; an add replaces the leg with the same key in that itinerary */
	private JSONObject addLeg(String kind, String key, JSONObject user, Map<String, String> p) throws JSONException {
		if (user == null) return badToken();
		if (itinerary(user, p.get("itinerary_id")) == null) return error("Itinerary not found");
		if (p.get(key) == null || p.get(key).trim().isEmpty()) return error(key + " is required");
		JSONObject leg = null;
		for (JSONObject old : legs.get(kind))
			if (old.getString("itinerary_id").equals(p.get("itinerary_id")) && old.optString(key).equals(p.get(key)))
				leg = old;
		if (leg == null) {
			leg = new JSONObject().put("id", ++nextId).put("created_date", now());
			legs.get(kind).add(leg);
		}
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("function") && !e.getKey().equals("method") && !e.getKey().equals("username")
					&& !e.getKey().equals("authentication_token"))
				leg.put(e.getKey(), e.getValue());
		if (kind.equals("flight")) {
			// subscribers send no arrival: the service tracks the flight, here it lands two hours later
			if (!p.containsKey("arrival_date"))
				leg.put("arrival_date", LocalDateTime.parse(p.get("departure_date"), DATE_TIME).plusHours(2).format(DATE_TIME));
			leg.put("status", "Scheduled").put("status_code", "S");
		}
		leg.put("modified_date", now());
		return ok(new JSONObject().put("id", leg.getInt("id")));
	}

	private JSONObject deleteLeg(String kind, JSONObject user, Map<String, String> p) throws JSONException {
		if (user == null) return badToken();
		for (JSONObject leg : legs.get(kind))
			if (leg.optString("id").equals(p.get("id")) && itinerary(user, leg.getString("itinerary_id")) != null) {
				legs.get(kind).remove(leg);
				return ok("Deleted");
			}
		return error("Not found");
	}

	// ---- airports, airlines, tenants

	private JSONObject row(String table, String key, String value) {
		JSONArray rows = tables.get(table);
		for (int i = 0; value != null && i < rows.length(); i++)
			if (value.equalsIgnoreCase(rows.optJSONObject(i).optString(key)))
				return rows.optJSONObject(i);
		return null;
	}

	private JSONObject airportAt(double latitude, double longitude) {
		JSONArray rows = tables.get("tblairport");
		JSONObject nearest = null;
		double best = 0.01;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject a = rows.optJSONObject(i);
			double d = Math.abs(a.optDouble("latitude") - latitude) + Math.abs(a.optDouble("longitude") - longitude);
			if (d < best) {
				best = d;
				nearest = a;
			}
		}
		return nearest;
	}

	/** Seven days from today, a morning and an evening forecast each, from the airport's forecast texts */
	private JSONArray weather(String code) throws JSONException {
		JSONArray texts = data.getJSONObject("weather").optJSONArray(code);
		if (texts == null) texts = new JSONArray().put("Fair");
		JSONArray days = new JSONArray();
		LocalDate day = LocalDate.now();
		for (int i = 0; i < 7; i++, day = day.plusDays(1)) {
			JSONArray forecasts = new JSONArray();
			for (int j = 0; j < 2; j++) {
				String text = texts.getString((2 * i + j) % texts.length());
				forecasts.put(new JSONObject().put("forecast_type", j == 0 ? "morning" : "evening").put("forecast", text)
						.put("medium_weather_icon_url", base + "/files/weather/" + text.toLowerCase(Locale.US).replaceAll("[^a-z]+", "_") + ".png"));
			}
			days.put(new JSONObject().put("day", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))
					.put("date", day.format(DAY)).put("weather_forecast", forecasts));
		}
		return days;
	}

	private JSONObject rating(String key) throws JSONException {
		List<Integer> list = ratings.get(key);
		double sum = 0;
		if (list != null)
			for (int r : list) sum += r;
		return new JSONObject().put("average_rating", list == null ? 0 : sum / list.size()).put("total_rating", list == null ? 0 : list.size());
	}

	private JSONArray reviewsOf(String key) {
		return reviews.containsKey(key) ? reviews.get(key) : new JSONArray();
	}

	private JSONObject addRating(JSONObject user, String kind, String table, String id, String value) throws JSONException {
		if (user == null) return badToken();
		if (row(table, kind.equals("tenant") ? "id" : "code", id) == null) return error("Not found: " + id);
		int rating = Integer.parseInt(value);
		if (rating < 1 || rating > 5) return error("Rating must be 1 to 5");
		ratings.computeIfAbsent(kind + ":" + id.toUpperCase(Locale.US), k -> new ArrayList<Integer>()).add(rating);
		return ok("Rating added");
	}

	private JSONObject addReview(JSONObject user, String kind, String table, String id, String field, String text) throws JSONException {
		if (user == null) return badToken();
		if (row(table, kind.equals("tenant") ? "id" : "code", id) == null) return error("Not found: " + id);
		if (text == null || text.trim().isEmpty()) return error("Review is empty");
		reviews.computeIfAbsent(kind + ":" + id.toUpperCase(Locale.US), k -> new JSONArray())
				.put(new JSONObject().put(field, text).put("username", user.getString("username")).put("created_date", now()));
		return ok("Review added");
	}

	private JSONObject tenants(Map<String, String> p) throws JSONException {
		JSONObject airport = row("tblairport", "code", p.get("airport_id"));
		if (airport == null) return error("Airport not found");
		boolean wholeAirport = "airport".equals(p.get("fetchby"));
		JSONArray rows = tables.get("tbltenant"), list = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject t = rows.getJSONObject(i);
			if (t.getInt("airport_id") != airport.getInt("id")) continue;
			if (!wholeAirport && !t.getString("terminal_id").equals(p.get("terminal_id"))) continue;
			JSONObject out = new JSONObject(t.toString()).put("tenant_name", t.getString("name"));
			if (!"0".equals(p.get("rating"))) out.put("rating", rating("tenant:" + t.getString("id")));
			if ("1".equals(p.get("reviews"))) out.put("reviews", reviewsOf("tenant:" + t.getString("id")));
			list.put(out);
		}
		return ok(list);
	}

	// ---- airport wall

	private JSONObject addPost(JSONObject user, String airportCode, String text) throws JSONException {
		String date = now();
		JSONObject post = new JSONObject().put("id", ++nextId).put("airport_code", airportCode.toUpperCase(Locale.US))
				.put("user_id", user.getInt("user_id")).put("username", user.getString("username")).put("post", text)
				.put("post_original", text).put("created_date", date).put("modified_date", date).put("comment_data", new JSONArray());
		posts.add(post);
		return post;
	}

	private JSONObject post(String id) {
		for (JSONObject post : posts)
			if (post.optString("id").equals(id))
				return post;
		return null;
	}

	private static JSONObject postAnswer(JSONObject post, boolean withComments) throws JSONException {
		JSONObject out = new JSONObject(post.toString());
		if (!withComments) out.remove("comment_data");
		return out;
	}

	// ---- deals feed

	private JSONObject findDeal(String id) throws JSONException {
		JSONArray deals = data.getJSONArray("deals");
		for (int i = 0; i < deals.length(); i++)
			if (deals.getJSONObject(i).getString("id").equals(id))
				return deals.getJSONObject(i);
		return null;
	}

	/** Each deal runs from start_days to end_days days from today */
	private String dealsXml() throws JSONException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<deals>\n");
		JSONArray deals = data.getJSONArray("deals");
		LocalDate today = LocalDate.now();
		for (int i = 0; i < deals.length(); i++) {
			JSONObject d = deals.getJSONObject(i);
			xml.append("\t<deal>\n")
				.append("\t\t<deal_id>").append(d.getString("id")).append("</deal_id>\n")
				.append("\t\t<deal_category>").append(xml(d.getString("category"))).append("</deal_category>\n")
				.append("\t\t<deal_start>").append(today.plusDays(d.getInt("start_days")).format(DAY)).append("</deal_start>\n")
				.append("\t\t<deal_end>").append(today.plusDays(d.getInt("end_days")).format(DAY)).append("</deal_end>\n")
				.append("\t\t<deal_title>").append(xml(d.getString("title"))).append("</deal_title>\n")
				.append("\t\t<deal_image_url>").append(base).append("/files/deals/").append(d.getString("id")).append(".png</deal_image_url>\n")
				.append("\t\t<deal_detail>").append(xml(d.getString("detail"))).append("</deal_detail>\n")
				.append("\t\t<deal_target>").append(base).append("/deals/").append(d.getString("id")).append(".html</deal_target>\n")
				.append("\t</deal>\n");
		}
		return xml.append("</deals>\n").toString();
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A 32x32 square in a colour made from the path */
	private static byte[] placeholderPng(String path) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int colour = (path.hashCode() & 0x7f7f7f) | 0x404040;
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				image.setRGB(x, y, x < 2 || y < 2 || x > 29 || y > 29 ? 0x202020 : colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- answers

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("iserror", 0).put("data", data);
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("iserror", 1).put("data", message);
	}

	private static JSONObject badToken() throws JSONException {
		return error("Invalid username or authentication token");
	}

	private static String now() {
		return LocalDateTime.now().format(DATE_TIME);
	}

	/** md5 as the app writes it: lower-case hex without leading zeros */
	static String md5(String text) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		return new BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
	}
}
