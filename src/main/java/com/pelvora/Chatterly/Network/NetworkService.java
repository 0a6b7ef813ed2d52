/*
 * Carries out each network request described by an incoming intent, as built by
 * NetworkRequest.start, and reports back through the ResultReceiver in its "callback" extra.
 * onHandleIntent picks one of three shapes: a POST with a JSON body, a multipart POST uploading a
 * file from a URI, or a plain GET. It then streams the response either into memory, to be returned
 * as a JSON string, or into the file named by "outputTo". Progress goes out with NetworkRequest's
 * STATE_SENDING and STATE_RECEIVING codes, and the outcome with STATE_COMPLETE plus an "httpCode"
 * of 0 (exception), the failing status, or 200. Every path ends by releasing the wake lock that
 * startWakefulService took.
 */
package com.pelvora.Chatterly.Network;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelvora.Shared.ServerSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Service that handles network operations like uploading.
 */
public class NetworkService extends ParallelIntentService {

    public NetworkService() {
        super("Network Service");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        //Extract callback, file, and other parameters from the incoming intent
        final ResultReceiver receiver = intent.getParcelableExtra("callback");
        String endpoint = intent.getStringExtra("endpoint");
        String jsonPayload = intent.getStringExtra("jsonPayload");
        Uri inputFrom = intent.getParcelableExtra("inputFrom");
        String outputTo = intent.getStringExtra("outputTo");
        String backendURL = ServerSettings.getString("backendURL");
        // Relative endpoints such as "/publicSearch" get the configured backendURL prepended, or a
        // fixed default base when that setting is null; anything already containing "://" is used
        // unchanged.
        if (!endpoint.contains("://")) endpoint = (backendURL != null ? backendURL : "https://backend.example") + endpoint;

        //Start the request, get response. The query string carries the access ids, so it is not logged.
        System.out.println("Starting request to: " + (endpoint.contains("?") ? endpoint.substring(0, endpoint.indexOf('?')) : endpoint));
        try {

            //Send the request
            HttpResponse resp;
            // A new client is built for every intent, so no connection state carries over between
            // requests.
            HttpClient httpClient = new DefaultHttpClient();

            //If JSON payload, use POST
            if (jsonPayload != null && !jsonPayload.isEmpty()) {

                //Construct the HTTP POST with the content type
                HttpPost post = new HttpPost(endpoint);
                post.setHeader("User-Agent", "Chatterly");
                // The JSON text is sent as the whole body, encoded as UTF-8.
                post.setHeader("Content-Type", "text/json");
                post.setEntity(new StringEntity(jsonPayload, "UTF-8"));

                //Update send progress
                Bundle updateBundle = new Bundle();
                updateBundle.putInt("sendProgress", 0);
                // The total is the payload's character count, which matches the byte count only
                // for ASCII text; JSON posts report send progress only this once, at 0.
                updateBundle.putInt("sendTotal", jsonPayload.length());
                receiver.send(NetworkRequest.STATE_SENDING, updateBundle);

                //Execute request
                resp = httpClient.execute(post);
            }

            //If no payload, just execute
            else {

                //If file to upload, set up
                if (inputFrom != null) {

                    //Discover upload size
                    long inputSize = -1;
                    // A file URI is sized from the file itself, and a content URI from the SIZE
                    // column of the first cursor row. Any exception, such as a null scheme or an
                    // empty cursor, leaves the size at -1, which is then reported as the upload
                    // total.
                    try {
                        if (inputFrom.getScheme().equalsIgnoreCase("file")) {
                            String filePath = inputFrom.getPath();
                            inputSize = new File(filePath).length();
                        } else if (inputFrom.getScheme().equalsIgnoreCase("content")) {
                            Cursor c = getContentResolver().query(inputFrom, null, null, null, null);
                            c.moveToFirst();
                            inputSize = c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
                            c.close();
                        }
                    } catch (Exception ignore) {
                    }

                    HttpPost post = new HttpPost(endpoint);
                    post.setHeader("User-Agent", "Chatterly");
                    // Narrowed to int for the progress bundle, so sizes beyond Integer.MAX_VALUE
                    // wrap around.
                    final int ttlUpload = (int) inputSize;
                    CustomMultipartEntity.ProgressListener listener = new CustomMultipartEntity.ProgressListener() {

                        long lastUp = 0;

                        @Override
                        public void transferred(long num) {
                            // Updates are throttled to at most one per 500 ms. Because lastUp
                            // starts at 0, the first call always reports, while calls inside the
                            // window are dropped, so the last bytes sent may never be reported.
                            if (System.currentTimeMillis() - lastUp > 500) {
                                Bundle updateBundle = new Bundle();
                                updateBundle.putInt("sendProgress", (int) num);
                                updateBundle.putInt("sendTotal", ttlUpload);
                                receiver.send(NetworkRequest.STATE_SENDING, updateBundle);
                                lastUp = System.currentTimeMillis();
                            }
                        }
                    };
                    CustomMultipartEntity multipart = new CustomMultipartEntity(listener);
                    InputStream stream = getContentResolver().openInputStream(inputFrom);
                    String lastPathSegment = inputFrom.getLastPathSegment();
                    // The stream goes out as a single part named "file", with the URI's last path
                    // segment as its filename.
                    multipart.addPart("file", new InputStreamBody(stream, lastPathSegment));
                    post.setEntity(multipart);

                    //Notify service
                    Bundle updateBundle = new Bundle();
                    // An initial zero-progress update is sent before execute, which blocks until
                    // the upload finishes.
                    updateBundle.putInt("sendProgress", 0);
                    updateBundle.putInt("sendTotal", (int) inputSize);
                    receiver.send(NetworkRequest.STATE_SENDING, updateBundle);

                    //Head out
                    resp = httpClient.execute(post);
                } else {
                    // A GET is used when there is neither a JSON payload nor an input URI.
                    HttpGet get = new HttpGet(endpoint);
                    get.setHeader("User-Agent", "Chatterly");
                    resp = httpClient.execute(get);
                }
            }

            //Download task has purred like a kitten. Save response data to memory or an open file.
            OutputStream os;
            // Memory buffering is needed when the body must come back as JSON. With an output
            // path, missing parent directories are created first so that FileOutputStream can open
            // the file.
            if (outputTo == null) os = new ByteArrayOutputStream();
            else {
                File outFile = new File(outputTo);
                outFile.getParentFile().mkdirs();
                os = new FileOutputStream(outFile);
            }

            //Ensure we got 200 OK, else notify service with failure and abort
            if (resp.getStatusLine().getStatusCode() != 200) {
                // Only the status code is sent here; NetworkRequest maps any non-200 code to
                // "server_error".
                Bundle b = new Bundle();
                b.putInt("httpCode", resp.getStatusLine().getStatusCode());
                receiver.send(NetworkRequest.STATE_COMPLETE, b);
                os.close();
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
                return;
            }

            //Receive data
            InputStream is = resp.getEntity().getContent();
            // getContentLength is -1 when the server gives no length, so receiveTotal can be -1.
            int recvTtl = (int) resp.getEntity().getContentLength();
            int transferBuffer = 1024 * 32; //32k
            long ttl = 0;
            byte[] bfr = new byte[transferBuffer]; //32k
            long lastUpdate = 0;
            while (true) {
                int amt = is.read(bfr);
                // read returns -1 at end of stream; for this blocking read, 0 is also treated as
                // the end.
                if (amt <= 0) {

                    //If no output file, convert bytes to JSON and broadcast back
                    if (outputTo == null) {
                        ByteArrayOutputStream baos = (ByteArrayOutputStream) os;
                        byte[] bs = baos.toByteArray();
                        // The whole buffered body is decoded as UTF-8 and handed to NetworkRequest
                        // to parse.
                        String json = new String(bs, "UTF-8");
                        Bundle b = new Bundle();
                        b.putInt("httpCode", 200);
                        b.putString("json", json);
                        receiver.send(NetworkRequest.STATE_COMPLETE, b);
                    }
                    //If output file, notify completion
                    else {
                        Bundle b = new Bundle();
                        b.putInt("httpCode", 200);
                        receiver.send(NetworkRequest.STATE_COMPLETE, b);
                    }

                    //Close stream
                    os.close();
                    break;
                }

                //Append data
                os.write(bfr, 0, amt);
                ttl += amt;

                //Notify service ~ every 500ms
                if (System.currentTimeMillis() - lastUpdate > 500) {
                    Bundle b = new Bundle();
                    b.putInt("receiveTotal", recvTtl);
                    b.putInt("receiveProgress", (int) ttl);
                    receiver.send(NetworkRequest.STATE_RECEIVING, b);
                    lastUpdate = System.currentTimeMillis();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Bundle b = new Bundle();
            // Any exception, from connecting through file writes, is reported as httpCode 0, which
            // NetworkRequest turns into "connection_error".
            b.putInt("httpCode", 0);
            receiver.send(NetworkRequest.STATE_COMPLETE, b);
        }

        // Reached after normal completion or an exception; the non-200 branch releases the wake
        // lock itself and returns early, so it does not release it twice.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
