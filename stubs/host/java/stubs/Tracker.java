// Replacement for the sales tracker: it records each install, update and sale report and serves
// ads.json from the ads it holds (none unless one is added).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Tracker {

    public final List<Map<String, String>> reports = new ArrayList<>();
    public final JSONArray ads = new JSONArray();

    synchronized void handle(HttpExchange ex) throws Exception {
        if (ex.getRequestURI().getPath().equals("/ads.json"))
            Http.reply(ex, 200, "application/json", ads.toString());
        else {
            reports.add(Http.query(ex));
            Http.reply(ex, 200, "text/plain", "OK");
        }
    }

}
