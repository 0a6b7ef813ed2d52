// Stand-in for PayPal's Adaptive Payments service (a payment service is not rebuilt here). It
// hands out preapproval and pay keys as an unpaid payment has them: no preapproval is ever
// approved and no payment is ever completed.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayPal {

    final Set<String> preapprovals = new HashSet<>();

    synchronized void handle(HttpExchange ex) throws Exception {
        JSONObject req = new JSONObject(new String(Http.body(ex), StandardCharsets.UTF_8));
        JSONObject res = new JSONObject().put("responseEnvelope", new JSONObject().put("ack", "Success"));
        String op = ex.getRequestURI().getPath().replace("/AdaptivePayments/", "");

        if (op.equals("Preapproval")) {
            String key = "PA-" + UUID.randomUUID();
            preapprovals.add(key);
            res.put("preapprovalKey", key);
        }
        else if (op.equals("PreapprovalDetails")) {
            if (!preapprovals.contains(req.optString("preapprovalKey")))
                res = error("The preapproval key is not valid");
            else
                res.put("approved", "false").put("status", "ACTIVE").put("senderEmail", "");
        }
        else if (op.equals("Pay")) {
            // Each payment waits for the sender's approval on PayPal's site
            res.put("payKey", "AP-" + UUID.randomUUID()).put("paymentExecStatus", "CREATED");
        }
        else
            res = error("Unknown operation");

        Http.reply(ex, 200, "application/json", res.toString());
    }

    static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", new JSONArray().put(new JSONObject().put("message", message)));
    }
}
