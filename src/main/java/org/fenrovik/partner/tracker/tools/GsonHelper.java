/*
 * Provides one shared Gson, built on first request, that writes and reads Date values in the
 * "/Date(millis)/" string form. The serializer builds that form from a Date's millisecond time.
 * The deserializer strips the wrapper, parses the number and returns null on any failure.
 */
package org.fenrovik.partner.tracker.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class GsonHelper {

    private static Gson gsonInstance;

    /**
     * Builds the instance on the first call and returns the same one after that.
     */
    public static Gson getGsonInstance() {
        if(gsonInstance == null) {
            GsonBuilder builder = new GsonBuilder();

            // The two adapters implement different interfaces, so registering both for Date keeps
            // each one.
            builder.registerTypeAdapter(Date.class, new DotNetDateDeserializer());
            builder.registerTypeAdapter(Date.class, new DotNetDateSerializer());
            gsonInstance = builder.create();
        }

        return gsonInstance;
    }

    public static class DotNetDateSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            JsonElement date = null;
            if(src == null) {
                date = null;
            } else {
                // A Date at 1000 ms becomes "/Date(1000)/".
                String dateString = "/Date(" + src.getTime() + ")/";
                date = new JsonPrimitive(dateString);
            }

            return date;
        }
    }

    public static class DotNetDateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Date date;

            try {
                String dateVal = json.getAsString();

                if(dateVal != null) {
                    dateVal = dateVal.replace("/Date(", "");
                }

                if(dateVal != null) {
                    // The "+0000)/" suffix must go before ")/": "/Date(1000+0000)/" becomes
                    // "1000+0000)/" and then "1000", while the other order would leave
                    // "1000+0000", which cannot be parsed.
                    dateVal = dateVal.replace("+0000)/", "");
                }

                if(dateVal != null) {
                    dateVal = dateVal.replace(")/", "");
                }

                long millis = Long.parseLong(dateVal);

                date = new Date(millis);

            } catch (Exception e) {
                e.printStackTrace();
                date = null;
            }

            return date;
        }
    }
}
