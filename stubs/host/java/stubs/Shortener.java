// Replacement for the URL shortener service: it keeps each long URL under a new short id and
// expands a short URL back.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Shortener {

    final Map<String, String> longUrls = new HashMap<>();

    synchronized void handle(HttpExchange ex) throws Exception {
        if (ex.getRequestMethod().equals("POST")) {
            String longUrl = new JSONObject(new String(Http.body(ex), StandardCharsets.UTF_8)).getString("longUrl");
            // Short ids count up in base 36 from the number of URLs kept (the first is 1, the
            // thirty-seventh 11), unlike the real service's ids, which do not follow a count.
            String shortUrl = "https://goo.gl/" + Integer.toString(longUrls.size() + 1, 36);
            longUrls.put(shortUrl, longUrl);
            Http.reply(ex, 200, "application/json", new JSONObject().put("id", shortUrl).put("longUrl", longUrl).toString());
        }
        else {
            String longUrl = longUrls.get(Http.query(ex).get("shortUrl"));
            if (longUrl == null)
                Http.reply(ex, 404, "application/json", "{\"error\":\"not found\"}");
            else
                Http.reply(ex, 200, "application/json", new JSONObject().put("longUrl", longUrl).toString());
        }
    }
}
