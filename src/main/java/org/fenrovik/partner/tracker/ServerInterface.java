/*
 * Sends JSON requests by HTTP POST and builds the common request envelope. prepareRequestBody
 * creates an object with a fresh request id, the client tag and, when a user is given, its name
 * and password. Callers add their own fields to that object and pass it to serverPost, which posts
 * it as UTF-8 JSON and returns the response body as one string. Each call builds its own client,
 * so calls share no state.
 */
package org.fenrovik.partner.tracker;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.tools.Helper;

public class ServerInterface {
	
	/**
	 * Both values are milliseconds: 100 seconds to open the connection, and 150 seconds of waiting
	 * for data on the socket.
	 */
	private static final int CONN_TIMEOUT = 100000;
	private static final int SO_TIMEOUT = 150000;
	
	public static String serverPost(String url, JsonObject body){
        StringBuilder responseStr = new StringBuilder();
        HttpClient httpclient = new DefaultHttpClient();
        
        // Set Http parameters and timeouts
		HttpParams httpParameters = httpclient.getParams();
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		
        HttpPost httpPost = new HttpPost(url);
        try {
        	
			httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));
			
			httpPost.addHeader("Content-Type", "application/json");
	        httpPost.addHeader("Accept","application/json,application/xml");
	        httpPost.addHeader("User-Agent", "Apache CXF");
	        httpPost.addHeader("Cache-Control", "no-cache");
	        httpPost.addHeader("Pragma", "no-cache");
	        httpPost.addHeader("Host", BL.HOST);
	        httpPost.addHeader("Connection", "keep-alive");

			// Status and reason are only logged. The body is read whatever the status, so callers
			// must judge success from the body itself.
			HttpResponse response = httpclient.execute(httpPost);
			Helper.logMessage("status code: "+ response.getStatusLine().getStatusCode());
			Helper.logMessage("reason: "+ response.getStatusLine().getReasonPhrase());
			
			String response_line = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            // readLine drops line breaks, so a body of several lines comes back joined into a
            // single line.
            while ((response_line = reader.readLine()) != null) {
            	responseStr.append(response_line);
            }

		} catch (Exception e) {
	            // Any failure, such as a timeout or an I/O error, is only printed. The method
	            // still returns what was read so far, which may be an empty string but is never
	            // null.
	            e.printStackTrace();
		}
        
        return responseStr.toString();
	}
	
	
	public static JsonObject prepareRequestBody(User user) {
		JsonObject obj = new JsonObject();
		
		// A new random UUID on each call gives every request a distinct id.
		obj.addProperty("RequestId", UUID.randomUUID().toString());
		obj.addProperty("ClientTag", BL.CLIENT_TAG);
		
		// With a null user, only the id and the tag are sent.
		if (user != null) {
			obj.addProperty("UserName", user.name);
			obj.addProperty("UserPassword", user.password);
		}
		
		return obj;
	}
	
	
	
	
}
