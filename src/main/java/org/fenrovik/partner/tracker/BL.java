package org.fenrovik.partner.tracker;

/**
 * Endpoint URLs are built by appending an operation name to PROJECT_URL, which ends in "/", so
 * LOGIN_URL becomes ".../Service.svc/login". Each URL is computed once, when the class is
 * initialised.
 */
public class BL {

	/**
	 * This must stay above every field that uses it, because static fields initialise in textual
	 * order. Declared below them, it would still be null and LOGIN_URL would read "nulllogin".
	 * The system property partner.tracker.url points the app at another server, such as the
	 * backend stand-in on this machine.
	 */
	private static String PROJECT_URL = System.getProperty("partner.tracker.url",
			"https://api.sample-service.example/ServiceImplementation/Service.svc/");

	public static String HOST = "backend.sample-service.example";
	public static String CLIENT_TAG = "YOUR_CLIENT_TAG";

	public static String LOGIN_URL = PROJECT_URL + "login";
	public static String REGISTER_URL = PROJECT_URL + "register";

	public static String GET_PARTNERS_URL = PROJECT_URL + "getpartners";
	public static String GET_PARTNER_URL = PROJECT_URL + "getpartner";
	public static String UPDATE_PARTNER_URL = PROJECT_URL + "updatepartner";
	public static String ADD_PARTNER_URL = PROJECT_URL + "addpartner";
	public static String REMOVE_PARTNER_URL = PROJECT_URL + "removepartner";
	
	public static String GET_EVENTS_URL = PROJECT_URL + "getevents";
	public static String GET_EVENT_URL = PROJECT_URL + "getevent";
	public static String UPDATE_EVENT_URL = PROJECT_URL + "updateevent";
	public static String ADD_EVENT_URL = PROJECT_URL + "addevent";
	public static String REMOVE_EVENT_URL = PROJECT_URL + "removeevent";
	
	public static String GET_MY_STATS_URL = PROJECT_URL + "getmystats";
	
	public static String SET_PASSWORD_URL = PROJECT_URL + "setpassword";
	public static String UPDATE_USER = PROJECT_URL + "updateuser";
	public static String GET_CITIES_URL = PROJECT_URL + "getcities";
	public static String GET_COUNTRIES_URL = PROJECT_URL + "getcountries";
	
	public static String GET_WORLD_STATS_URL = PROJECT_URL + "getworldstats";
	public static String GET_FRIENDS_STATS_URL = PROJECT_URL + "getfriendsstats";
	public static String ADD_FRIEND_URL = PROJECT_URL + "addfriend";
	public static String GET_FRIENDS_URL = PROJECT_URL + "getfriends";
	public static String GET_FRIEND_PARTNERS_URL = PROJECT_URL + "getfriendspartners";
	public static String REMOVE_FRIEND_URL = PROJECT_URL + "removefriend";
	public static String SET_PARTNER_PAID_URL = PROJECT_URL + "setpartnerpaid";
	
	public static String RESET_PASS = PROJECT_URL + "resetpassword";

}
