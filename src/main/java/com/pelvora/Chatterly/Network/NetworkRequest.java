package com.pelvora.Chatterly.Network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelvora.Chatterly.Database.Database;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Class used for sending network requests to the server. It uses a simple builder model with a
 * delegate object that is notified with the request state.
 */
@SuppressWarnings("UnusedDeclaration")
public class NetworkRequest extends ResultReceiver {

    //Simple delegate object used to signal request progress and success
    public interface Delegate {
        public abstract void progress(int send, int sendTtl, int recv, int recvTtl);
        public abstract void success(JSONObject data);
        public abstract void failed(String err, JSONObject data);
    }

    //Internal variables

    static final int STATE_SENDING = 0, STATE_RECEIVING = 1, STATE_COMPLETE = 2;

    /**
     * Holds each request until its completion result arrives, keeping the receiver and its
     * delegate reachable while the service works.
     */
    static ArrayList<NetworkRequest> activeRequests = new ArrayList<NetworkRequest>();

    String endpoint = null, contentType = null, payload = null;
    Delegate delegate = null;
    Context context = null;
    Uri inUri = null;
    File outFile = null;
    boolean complete = false, cancelled = false;

    //Constructor for file-based requests
    protected NetworkRequest(Context ctx, String endpoint, Uri inputFileUri, File outputFile) {
        // With a main-looper Handler, onReceiveResult() and therefore every delegate callback run
        // on the main thread.
        super(new Handler(ctx.getMainLooper()));
        this.context = ctx;
        this.endpoint = endpoint;
        this.inUri = inputFileUri;
        this.outFile = outputFile;
    }

    //Constructor for JSON-based requests
    protected NetworkRequest(Context ctx, String endpoint, String jsonPayload) {
        super(new Handler(ctx.getMainLooper()));
        this.context = ctx;
        this.endpoint = endpoint;
        this.payload = jsonPayload;
    }

    /**
     * Sends a network request to the given relative URL. The given callback delegate will be
     * notified of request progress.
     */
    public static NetworkRequest send(Context ctx, String url, Delegate delegate) {

        try {

            //Embed access token in request
            if (!url.contains("?")) url += "?_=1";
            url += "&d=" + URLEncoder.encode(Database.sharedInstance(ctx).getDeviceId(), "UTF-8");
            url += "&u=" + URLEncoder.encode(Database.sharedInstance(ctx).getUserId(), "UTF-8");
            url += "&a=" + URLEncoder.encode(Database.sharedInstance(ctx).getAppId(), "UTF-8");

            //Send request
            NetworkRequest request = new NetworkRequest(ctx, url, null);
            request.setDelegate(delegate);
            request.start();
            return request;
        }
        catch (Exception e) {
            e.printStackTrace();
            // On a local error the delegate is called synchronously before send() returns null.
            delegate.failed("local_error", null);
            return null;
        }
    }

    /**
     * Sends a network request to the given relative URL. The given callback delegate will be
     * notified of request progress.
     */
    public static NetworkRequest send(Context ctx, String url, File saveTo, Delegate delegate) {

        try {

            //Embed access token in request
            if (!url.contains("?")) url += "?_=1";
            url += "&d=" + URLEncoder.encode(Database.sharedInstance(ctx).getDeviceId(), "UTF-8");
            url += "&u=" + URLEncoder.encode(Database.sharedInstance(ctx).getUserId(), "UTF-8");
            url += "&a=" + URLEncoder.encode(Database.sharedInstance(ctx).getAppId(), "UTF-8");

            //Send request
            NetworkRequest request = new NetworkRequest(ctx, url, null, saveTo);
            request.setDelegate(delegate);
            request.start();
            return request;
        }
        catch (Exception e) {
            e.printStackTrace();
            delegate.failed("local_error", null);
            return null;
        }
    }

    /**
     * Uploads the given file to the given relative URL. The given callback delegate will be
     * notified of request progress.
     */
    public static NetworkRequest send(Context ctx, String url, Uri fileUri, Delegate delegate) {

        try {

            //Send request
            NetworkRequest request = new NetworkRequest(ctx, url, fileUri, null);
            request.setDelegate(delegate);
            request.start();
            return request;
        }
        catch (Exception e) {
            e.printStackTrace();
            delegate.failed("local_error", null);
            return null;
        }
    }

    /**
     * Sends a network request to the given relative URL including the specified dictionary
     * in the request payload. The given callback delegate will be notified of request progress.
     */
    public static NetworkRequest send(Context ctx, String url, JSONObject requestForm, Delegate delegate) {

        try {

            //Embed access token in JSON dict
            requestForm.put("deviceId", Database.sharedInstance(ctx).getDeviceId());
            requestForm.put("userId", Database.sharedInstance(ctx).getUserId());
            requestForm.put("appId", Database.sharedInstance(ctx).getAppId());

            //Send request
            String asJson = requestForm.toString();
            NetworkRequest request = new NetworkRequest(ctx, url, asJson);
            request.setDelegate(delegate);
            request.start();
            return request;
        }
        catch (Exception e) {
            e.printStackTrace();
            delegate.failed("local_error", null);
            return null;
        }
    }

    //Sets the request delegate
    protected void setDelegate(Delegate d) {
        this.delegate = d;
    }

    //Starts the request.
    protected void start() {

        //Add request to active list
        activeRequests.add(this);
        System.out.println("Active network requests: " + activeRequests.size());

        //Construct intent for service
        Intent i = new Intent(context, NetworkService.class);
        // The request itself is passed as the ResultReceiver, so the service's send() calls reach
        // onReceiveResult() on this instance.
        i.putExtra("callback", this);
        i.putExtra("endpoint", endpoint);
        // An empty payload is not passed, so the service treats the request as a GET.
        if (payload != null && !payload.isEmpty()) i.putExtra("jsonPayload", payload);
        if (inUri != null) i.putExtra("inputFrom", inUri);
        if (outFile != null) i.putExtra("outputTo", outFile.getAbsolutePath());
        // The wake lock is held until the service calls completeWakefulIntent().
        WakefulBroadcastReceiver.startWakefulService(context, i);
    }

    //Called when the service receives results
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        if (resultCode == STATE_COMPLETE) {

            //We're done with download, notify delegate
            complete = true;

            //Remove this request from active request list
            NetworkRequest.activeRequests.remove(this);
            System.out.println("Active network requests: " + activeRequests.size());

            //Notify delegate
            if (cancelled) return;

            //If HTTP failed
            int httpCode = resultData.getInt("httpCode", 0);
            // 0 means the service got no response (its exception path) or sent no code.
            if (httpCode == 0) {
                delegate.failed("connection_error", null);
            } else if (httpCode != 200) {
                delegate.failed("server_error", null);
            } else {

                //Load results
                String json = resultData.getString("json");

                //If no JSON at all, just signal success
                if (json == null || json.isEmpty()) {
                    delegate.success(new JSONObject());
                    return;
                }

                try {
                    //Parse JSON, get success status
                    JSONObject o = new JSONObject(json);
                    // A 200 body must contain "success": true. Otherwise the server's "error"
                    // text, or "json_error", is reported with the parsed object.
                    if (!o.optBoolean("success", false)) {
                        String error = o.optString("error", "json_error");
                        delegate.failed(error, o);
                    } else {
                        delegate.success(o);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    delegate.failed("json_error", null);
                }
            }
        }
        else if ((resultCode == STATE_SENDING || resultCode == STATE_RECEIVING) && !complete) {
            if (cancelled) return;

            //Notify periodic progress updates
            int receiveProgress = resultData.getInt("receiveProgress", 0);
            int receiveTotal = resultData.getInt("receiveTotal", 0);
            int sendProgress = resultData.getInt("sendProgress", 0);
            int sendTotal = resultData.getInt("sendTotal", 0);

            delegate.progress(sendProgress, sendTotal, receiveProgress, receiveTotal);
        }
    }

    public void cancel() {
        // Only callbacks are suppressed. The transfer continues and the request stays in
        // activeRequests until completion.
        cancelled = true;
    }
}
