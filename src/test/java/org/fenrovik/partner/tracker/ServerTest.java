/*
 * Tests the app's Server calls against the backend JobTest starts, each with fresh users so that
 * tests do not see each other's data. Some tests swap a static URL field of BL and restore it in a
 * finally block, because later tests share those fields. capture does this with a one-shot
 * loopback HTTP server, to read the exact JSON body the app posts.
 */
package org.fenrovik.partner.tracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.LoginResponse;
import org.junit.Test;

public class ServerTest extends JobTest {

	@Test
	public void requestBodiesHaveAFreshIdTheClientTagAndCredentialsOnlyWithAUser() {
		User u = new User();
		u.name = "ann";
		u.password = "pw";
		JsonObject a = ServerInterface.prepareRequestBody(u), b = ServerInterface.prepareRequestBody(u);
		// Two bodies built for the same user must still differ in RequestId.
		assertNotEquals(a.get("RequestId"), b.get("RequestId"));
		assertEquals(BL.CLIENT_TAG, a.get("ClientTag").getAsString());
		assertEquals("ann", a.get("UserName").getAsString());
		assertEquals("pw", a.get("UserPassword").getAsString());
		// With no user, the body holds only these two keys and no credentials.
		assertEquals(Set.of("RequestId", "ClientTag"), ServerInterface.prepareRequestBody(null).keySet());
	}

	@Test
	public void loginSendsTheGivenCredentialsOverTheUsers() {
		User u = newUser("Brno", "Czechia");
		User stale = new User();
		stale.name = "nobody";
		stale.password = "old";
		// The login succeeds only if the name and password given as arguments are sent, not the
		// stale user's credentials.
		assertEquals(u.id, Server.login(stale, u.name, "secret").user.id);

		LoginResponse wrong = Server.login(u, u.name, "wrong");
		// A rejected login returns a response with acknowledge 0 and a message, not null; null is
		// kept for an unreachable server.
		assertEquals(Integer.valueOf(0), wrong.acknowledge);
		assertEquals("Wrong user name or password", wrong.message);
	}

	@Test
	public void aPartnerWithTheZeroIdIsAddedAndWithItsOwnIdUpdated() {
		User u = newUser("Brno", "Czechia");
		Partner p = new Partner();
		p.name = "Anna";
		Partner added = Server.updatePartner(u, p).partner;
		// The zero id asks the server to add the partner; the reply carries the new id.
		assertNotEquals(Partner.ZERO_ID, added.id);

		added.name = "Hana";
		Partner updated = Server.updatePartner(u, added).partner;
		assertEquals(added.id, updated.id);
		assertEquals("Hana", updated.name);
		// Still one partner, which proves the second call updated the partner rather than adding
		// another.
		assertEquals(1, Server.getPartners(u, 0, 0, "asc", "Name").partners.size());
	}

	@Test
	public void anEventWithTheZeroIdIsAddedAndWithItsOwnIdUpdated() {
		User u = newUser("Brno", "Czechia");
		Event e = new Event();
		e.description = "dinner";
		Event added = Server.updateEvent(u, e).event;
		assertNotEquals(Event.ZERO_ID, added.id);

		added.description = "lunch";
		Event updated = Server.updateEvent(u, added).event;
		assertEquals(added.id, updated.id);
		assertEquals("lunch", updated.description);
		// One event only, so the call with its own id updated the event instead of adding a second
		// one.
		assertEquals(1, Server.getEvents(u, 0, 0, "desc", "Date").events.size());
	}

	@Test
	public void worldStatsFilterByTheCityAndCountryIdsSent() {
		// A country name unique to this run keeps other tests' users out of the results.
		String country = "Land" + System.nanoTime();
		User me = newUser("Aton", country);
		User near = newUser("Aton", country);
		User far = newUser("Beton", country);
		// Same city name in another country; both queries must leave this user out.
		newUser("Aton", "Other" + country);

		// A null city id filters by country only, and the asking user is not part of the result.
		assertEquals(ids(near, far), ids(Server.getWorldStats(me, null, me.countryId, 0, 0, "All").users));
		assertEquals(ids(near), ids(Server.getWorldStats(me, me.cityId, me.countryId, 0, 0, "All").users));
	}

	@Test
	public void setLocalitySendsOnlyThePlaceAndTheEmail() throws Exception {
		User u = newUser("Brno", "Czechia");
		JsonObject body = capture(() -> Server.setLocality(u, "Praha", "Czechia"));
		assertEquals(u.name, body.get("UserName").getAsString());
		JsonObject sent = body.getAsJsonObject("User");
		assertEquals("Praha", sent.get("City").getAsString());
		assertEquals("Czechia", sent.get("Country").getAsString());
		assertEquals(u.email, sent.get("Email").getAsString());
		// Each key must be absent from the sent user, not just empty.
		for (String key : List.of("CityId", "CountryId", "UserName", "Password", "Gender")) {
			assertNull(key, sent.get(key));
		}
		// The local user object is updated as well.
		assertEquals("Praha", u.city);
	}

	@Test
	public void anUnreachableServerGivesNull() throws Exception {
		String url = BL.LOGIN_URL;
		// Nothing normally listens on loopback port 1, so the connection fails.
		BL.LOGIN_URL = "http://127.0.0.1:1/login";
		try {
			assertNull(Server.login(null, "ann", "pw"));
		} finally {
			BL.LOGIN_URL = url;
		}
	}

	private static Set<String> ids(User... users) {
		return ids(List.of(users));
	}

	private static Set<String> ids(List<User> users) {
		// A sorted set makes the comparison independent of the server's order.
		Set<String> ids = new TreeSet<String>();
		for (User u : users) {
			ids.add(u.id);
		}
		return ids;
	}

	/** The body that the call posts to BL.UPDATE_USER, answered with a bare acknowledge. */
	private static JsonObject capture(Runnable call) throws Exception {
		List<JsonObject> bodies = new ArrayList<JsonObject>();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", ex -> {
			// Each body is stored before the answer is sent, so it is in the list by the time the
			// app's call has its reply.
			bodies.add(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject());
			byte[] answer = "{\"Acknowledge\":1}".getBytes(UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		s.start();
		String url = BL.UPDATE_USER;
		try {
			BL.UPDATE_USER = "http://127.0.0.1:" + s.getAddress().getPort() + "/updateuser";
			call.run();
		} finally {
			// Restored and stopped even when the call throws, so later tests reach the backend
			// again.
			BL.UPDATE_USER = url;
			s.stop(0);
		}
		// The call must post exactly one request.
		assertEquals(1, bodies.size());
		return bodies.get(0);
	}
}
