/*
 * Sends every backend call for the app. Each public method builds a Gson JsonObject request,
 * mostly starting from ServerInterface.prepareRequestBody for the given user. It adds its own
 * fields and hands the request to getResponse with an endpoint URL from BL. getResponse posts the
 * body, logs the endpoint and raw reply, and parses the reply into the requested Response
 * subclass. Any failure inside getResponse comes back as null instead of an exception, so every
 * caller must null-check the result. Server has no fields, so calls share no state and need no
 * particular order.
 */
package org.fenrovik.partner.tracker;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;

import org.fenrovik.partner.tracker.data.Email;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Friend;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.requests.GetFriendStatsRequest;
import org.fenrovik.partner.tracker.data.requests.GetMyStatsRequest;
import org.fenrovik.partner.tracker.data.responses.AddFriendResponse;
import org.fenrovik.partner.tracker.data.responses.BuyPartnerResponse;
import org.fenrovik.partner.tracker.data.responses.GetCitiesResponse;
import org.fenrovik.partner.tracker.data.responses.GetCountriesResponse;
import org.fenrovik.partner.tracker.data.responses.GetEventResponse;
import org.fenrovik.partner.tracker.data.responses.GetEventsResponse;
import org.fenrovik.partner.tracker.data.responses.GetFriendStatsResponse;
import org.fenrovik.partner.tracker.data.responses.GetFriendsResponse;
import org.fenrovik.partner.tracker.data.responses.GetMyStatsResponse;
import org.fenrovik.partner.tracker.data.responses.GetPartnerResponse;
import org.fenrovik.partner.tracker.data.responses.GetPartnersResponse;
import org.fenrovik.partner.tracker.data.responses.GetWorldStatsResponse;
import org.fenrovik.partner.tracker.data.responses.LoginResponse;
import org.fenrovik.partner.tracker.data.responses.Response;
import org.fenrovik.partner.tracker.data.responses.UpdateEventResponse;
import org.fenrovik.partner.tracker.data.responses.UpdatePartnerResponse;
import org.fenrovik.partner.tracker.data.responses.UpdateUserResponse;
import org.fenrovik.partner.tracker.tools.GsonHelper;
import org.fenrovik.partner.tracker.tools.Helper;

public class Server{
	
	/**
	 * Generic over the Response subclass so one method serves every endpoint, with the JSON reply
	 * mapped onto responseClass by the shared Gson instance. Posting and parsing sit in one try,
	 * so an exception from serverPost and one from parsing a malformed reply both print a stack
	 * trace and yield null.
	 */
	private static <T extends Response> T getResponse(JsonObject req, String url, Class<T> responseClass){
    	
			try {
				// the request body may carry passwords, so only the endpoint is logged
				Helper.logMessage("request: " + url);
				String responseBody = ServerInterface.serverPost( url, req);
				Helper.logMessage("response: " + responseBody);

				Gson gson = GsonHelper.getGsonInstance();
				
				return gson.fromJson(responseBody, responseClass);
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}		
	}
	
	/**
	 * Credentials go as UserName and UserPassword on top of the base body, and the reply is a
	 * LoginResponse or null on any failure.
	 */
	public static LoginResponse login(User user, String username, String password) {
		JsonObject req = ServerInterface.prepareRequestBody( user );
		req.addProperty( "UserName", username );
		req.addProperty( "UserPassword", password );

		return getResponse(req, BL.LOGIN_URL, LoginResponse.class);
	}
		
	/**
	 * Registration sends the whole User, converted to a JSON tree by the shared Gson, under the
	 * User key and reuses LoginResponse for the reply.
	 */
	public static LoginResponse register( User user ) {
				
		Gson gson = GsonHelper.getGsonInstance();		
		JsonObject userJSON = gson.toJsonTree( user, User.class ).getAsJsonObject();
		
        JsonObject req = ServerInterface.prepareRequestBody( user );
		req.add( "User", userJSON );        

		return getResponse(req, BL.REGISTER_URL, LoginResponse.class);		
	}
	
	
	/**
	 * Paging and sorting values pass through unchecked, and the server interprets them. A null
	 * sortMethod or sortAttribute is stored in the tree as JSON null by JsonObject.addProperty.
	 */
	public static GetPartnersResponse getPartners( User user, int itemsPerPage, int offset, String sortMethod, String sortAttribute ){
		
        JsonObject req = ServerInterface.prepareRequestBody( user ); 
       	
        req.addProperty( "ItemsPerPage", itemsPerPage );
        req.addProperty( "Offset", offset );
        req.addProperty( "SortMethod", sortMethod );
        req.addProperty( "SortAttribute", sortAttribute );
        
		return getResponse(req, BL.GET_PARTNERS_URL, GetPartnersResponse.class);		
		        
	}
	
	/**
	 * Same body as getPartners plus FriendId, sent to the friends' partners endpoint and parsed
	 * with the same GetPartnersResponse type.
	 */
	public static GetPartnersResponse getFriendPartners( User user, int itemsPerPage, int offset, String sortMethod, String sortAttribute, String friendId ){
		
        JsonObject req = ServerInterface.prepareRequestBody( user ); 
       	
        req.addProperty( "ItemsPerPage", itemsPerPage );
        req.addProperty( "Offset", offset );
        req.addProperty( "SortMethod", sortMethod );
        req.addProperty( "SortAttribute", sortAttribute );
        req.addProperty( "FriendId", friendId );
        
		return getResponse(req, BL.GET_FRIEND_PARTNERS_URL, GetPartnersResponse.class);		
		        
	}
	
	
	/**
	 * Fetches one partner, adding only PartnerId to the base body.
	 */
	public static GetPartnerResponse getPartner( User user, String partnerId ){
				
        JsonObject req = ServerInterface.prepareRequestBody( user ); 
       	
        req.addProperty( "PartnerId", partnerId );

		return getResponse(req, BL.GET_PARTNER_URL, GetPartnerResponse.class);		
		        
	}
	
	
	/**
	 * The whole Partner is serialised under the Partner key before the endpoint is chosen.
	 */
	public static UpdatePartnerResponse updatePartner( User user, Partner partner ){
		
		Gson gson = GsonHelper.getGsonInstance();
        JsonObject partnerJSON = gson.toJsonTree( partner, Partner.class ).getAsJsonObject();
        JsonObject req = ServerInterface.prepareRequestBody( user );
        req.add( "Partner", partnerJSON );        
		
		// A null partner.id throws NullPointerException here, outside getResponse's catch. An id
		// equal to Partner.ZERO_ID goes to the add endpoint and any other id goes to update. Both
		// send the same body.
		if ( partner.id.equals( Partner.ZERO_ID ) ){
			return getResponse(req, BL.ADD_PARTNER_URL, UpdatePartnerResponse.class);		
		        
		}else{
			return getResponse(req, BL.UPDATE_PARTNER_URL, UpdatePartnerResponse.class);		
		        
		}	
		
	}
	
	/**
	 * Removal sends the whole Partner object, not just its id, and reads back only the base
	 * Response fields.
	 */
	public static Response removePartner( User user, Partner partner ){

		Gson gson = GsonHelper.getGsonInstance();
        JsonObject partnerJSON = gson.toJsonTree( partner, Partner.class ).getAsJsonObject();
		JsonObject req = ServerInterface.prepareRequestBody( user );
        req.add( "Partner", partnerJSON );        
	
		return getResponse(req, BL.REMOVE_PARTNER_URL, Response.class);		
	        		
	}	
	
	/**
	 * Event paging mirrors getPartners field for field, and only the endpoint and response type
	 * differ.
	 */
	public static GetEventsResponse getEvents( User user, int itemsPerPage, int offset, String sortMethod, String sortAttribute ){

        JsonObject req = ServerInterface.prepareRequestBody( user ); 
       	
        req.addProperty( "ItemsPerPage", itemsPerPage );
        req.addProperty( "Offset", offset );
        req.addProperty( "SortMethod", sortMethod );
        req.addProperty( "SortAttribute", sortAttribute );
        
		return getResponse(req, BL.GET_EVENTS_URL, GetEventsResponse.class);		
		   
	}	
	
	/**
	 * Looks up one event by EventId.
	 */
	public static GetEventResponse getEvent( User user, String eventId ){

        JsonObject req = ServerInterface.prepareRequestBody( user ); 
       	
        req.addProperty( "EventId", eventId);
        
		return getResponse(req, BL.GET_EVENT_URL, GetEventResponse.class);		
		   
	}

	public static UpdateEventResponse updateEvent( User user, Event event ){
		
		Gson gson = GsonHelper.getGsonInstance();
        JsonObject eventJSON = gson.toJsonTree( event, Event.class ).getAsJsonObject();
        JsonObject req = ServerInterface.prepareRequestBody( user );
        req.add( "Event", eventJSON );        
		
		// Mirrors updatePartner: an id equal to Event.ZERO_ID marks a new event and goes to the
		// add endpoint, and any other id goes to update. A null id throws before getResponse runs.
		if ( event.id.equals( Event.ZERO_ID ) ){
			return getResponse(req, BL.ADD_EVENT_URL, UpdateEventResponse.class);		
		        
		}else{
			return getResponse(req, BL.UPDATE_EVENT_URL, UpdateEventResponse.class);		
		        
		}	
		
	}	
	
	/**
	 * Like removePartner, this sends the full Event under the Event key.
	 */
	public static Response removeEvent( User user, Event event ){

		Gson gson = GsonHelper.getGsonInstance();
        JsonObject eventJSON = gson.toJsonTree( event, Event.class ).getAsJsonObject();
		JsonObject req = ServerInterface.prepareRequestBody( user );
        req.add( "Event", eventJSON );        
	
		return getResponse(req, BL.REMOVE_EVENT_URL, Response.class);		
	        		
	}	
	
	/**
	 * Unlike most calls, this body comes from serialising a GetMyStatsRequest built from the user
	 * with the date range set as fields. How the Dates are written depends on the shared Gson
	 * instance.
	 */
	public static GetMyStatsResponse getMyStats( User u, Date from, Date to ){
		
		// with date
		Gson gson = GsonHelper.getGsonInstance();
		GetMyStatsRequest req = new GetMyStatsRequest(u);
		req.dateFrom = from;
		req.dateTo = to;
		JsonObject jReq = gson.toJsonTree( req, GetMyStatsRequest.class ).getAsJsonObject();

		return getResponse(jReq, BL.GET_MY_STATS_URL, GetMyStatsResponse.class);		
		
	}

	/**
	 * Same as getMyStats with the friend's id added as FriendId, posted to the friends stats
	 * endpoint.
	 */
	public static GetFriendStatsResponse getFriendStats( User u, Date from, Date to, String friendId ){
		
		// with date
		Gson gson = GsonHelper.getGsonInstance();
		GetFriendStatsRequest req = new GetFriendStatsRequest(u);
		req.dateFrom = from;
		req.dateTo = to;
		req.FriendId = friendId;
		JsonObject jReq = gson.toJsonTree( req, GetFriendStatsRequest.class ).getAsJsonObject();

		return getResponse(jReq, BL.GET_FRIENDS_STATS_URL, GetFriendStatsResponse.class);		
		
	}
	
	/**
	 * Location is updated in two places: the caller's User is changed in memory first, then a
	 * fresh User carrying only city, country and email is sent. The in-memory change stays even
	 * when the request fails and null comes back.
	 */
	public static UpdateUserResponse setLocality(User user, String city, String country){
		Gson gson = GsonHelper.getGsonInstance();
		user.setLocation(city, country);
		User newUser = new User();
        newUser.setLocation(city, country);
        // The ids are nulled after setLocation, so this request carries no id values for city or
        // country.
        newUser.cityId=null;
        newUser.countryId=null;
        newUser.email = user.email;
        
        
        JsonObject req = ServerInterface.prepareRequestBody( user );
        JsonObject userJSON = gson.toJsonTree( newUser, User.class ).getAsJsonObject();
		req.add( "User", userJSON );
		
		return getResponse( req, BL.UPDATE_USER, UpdateUserResponse.class);
	}
	
	/**
	 * The old password is read from the User object itself, so u.password must hold the current
	 * password when this is called.
	 */
	public static Response setPassword(final User u, String pass){
		JsonObject req = ServerInterface.prepareRequestBody( u );
		req.addProperty("OldPassword", u.password);
		req.addProperty("NewPassword", pass);

		return getResponse(req, BL.SET_PASSWORD_URL, Response.class);
	}
	
	
	/**
	 * u only feeds the base body; the changes come from newUser, serialised whole under the User
	 * key to the same endpoint setLocality uses.
	 */
	public static UpdateUserResponse updateUser(final User u, User newUser){
		Gson gson = GsonHelper.getGsonInstance();
		JsonObject userJSON = gson.toJsonTree( newUser, User.class ).getAsJsonObject();
        JsonObject req = ServerInterface.prepareRequestBody( u );
        req.add( "User", userJSON );
		
		return getResponse( req, BL.UPDATE_USER, UpdateUserResponse.class);
	}
	
	/**
	 * Cities are requested for one country via CountryId.
	 */
	public static GetCitiesResponse getCities(User user, String countryId){
		
		JsonObject req = ServerInterface.prepareRequestBody(user);
		req.addProperty("CountryId", countryId);
		
		return getResponse(req, BL.GET_CITIES_URL, GetCitiesResponse.class);
	}
	
	/**
	 * Needs nothing beyond the base body.
	 */
	public static GetCountriesResponse getCountries(User user){
		
		JsonObject req = ServerInterface.prepareRequestBody(user);
		return getResponse(req, BL.GET_COUNTRIES_URL, GetCountriesResponse.class);
	}
	
	/**
	 * Filters by city, country and gender and pages with ItemsPerPage and Offset. UserId is also
	 * set explicitly from user.id, so a null user throws NullPointerException here, outside
	 * getResponse's catch.
	 */
	public static GetWorldStatsResponse getWorldStats(User user, String cityId, String countryId, int itemsPerPage, int offset, String gender){
		
		JsonObject req = ServerInterface.prepareRequestBody(user);

		req.addProperty("CityId", cityId);
		req.addProperty("CountryId", countryId);
		req.addProperty("Gender", gender);
		req.addProperty("ItemsPerPage", itemsPerPage);
		req.addProperty("Offset", offset);

		req.addProperty("UserId", user.id);
		
		return getResponse(req, BL.GET_WORLD_STATS_URL, GetWorldStatsResponse.class);
	}
	
	
	/**
	 * Friend paging uses the same four fields as getPartners.
	 */
	public static GetFriendsResponse getFriends( User user, int itemsPerPage, int offset, String sortMethod, String sortAttribute ){
		
        JsonObject req = ServerInterface.prepareRequestBody( user ); 
       	
        req.addProperty( "ItemsPerPage", itemsPerPage );
        req.addProperty( "Offset", offset );
        req.addProperty( "SortMethod", sortMethod );
        req.addProperty( "SortAttribute", sortAttribute );
        
		return getResponse(req, BL.GET_FRIENDS_URL, GetFriendsResponse.class);		
		        
	}
	
	/**
	 * Serialises the Friend object whole under the Friend key.
	 */
	public static AddFriendResponse addFriend( User user, Friend friend ){

		Gson gson = GsonHelper.getGsonInstance();		
        JsonObject friendJSON = gson.toJsonTree( friend, Friend.class ).getAsJsonObject();
        
        JsonObject req = ServerInterface.prepareRequestBody( user );
		req.add( "Friend", friendJSON );
		
		return getResponse(req, BL.ADD_FRIEND_URL, AddFriendResponse.class);
	}
	
	
	/**
	 * Posts the same Friend body as addFriend to the set-partner-paid endpoint and parses a
	 * BuyPartnerResponse.
	 */
	public static BuyPartnerResponse buyPartner( User user, Friend friend ){
		
		Gson gson = GsonHelper.getGsonInstance();		
        JsonObject friendJSON = gson.toJsonTree( friend, Friend.class ).getAsJsonObject();
        
        JsonObject req = ServerInterface.prepareRequestBody( user );
		req.add( "Friend", friendJSON );
		
		return getResponse(req, BL.SET_PARTNER_PAID_URL, BuyPartnerResponse.class);		
		 
	}
	
	
	/**
	 * Password reset runs without a logged-in user, so prepareRequestBody receives null and the
	 * serialised Email object is the payload.
	 */
	public static Response resetPass ( Email e ){
		Gson gson = GsonHelper.getGsonInstance();
		
        JsonObject req = ServerInterface.prepareRequestBody( null );
		JsonObject mail = gson.toJsonTree( e, Email.class ).getAsJsonObject();
        req.add( "Email", mail );	
		
		return getResponse(req, BL.RESET_PASS, Response.class);

		
	}
	
	
}
