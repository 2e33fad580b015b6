/*
 * Runs one JSON HTTP request on an AsyncTask background thread and reports the outcome through a
 * JsonResponder callback. doInBackground takes a single PostJsonData or GetJsonData and hands its
 * URL, headers, callback and any body to executeRequest with one retry. executeRequest opens a
 * connection, sets the JSON content type, the caller's headers and the user token, writes the
 * body, and reads the response. Each path out of executeRequest calls JsonResponder.respond, and
 * only a 200 or 201 body is also returned as the task result. Gateway timeouts and I/O exceptions
 * are retried after a five-second sleep.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.draritia.PPPThurstonCountyMedicOne.R;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class JsonRequestTask extends AsyncTask<JsonRequestTask.JsonRequest, Integer, String> {
    JsonRequestTask() {}

    private String executeRequest(URL url, HashMap<String, String> headers, JsonObject body,
                                  JsonResponder.JsonCallback callback, boolean post, int retries) {
        HttpURLConnection connection = null;
        String errorMessage;
        // The total number of attempts is retries plus one. With the 1 passed by doInBackground,
        // attemptsLeft starts at 2 and drops to 1 before the first try, so one failure still
        // leaves one more attempt.
        int attemptsLeft = retries + 1;
        while (attemptsLeft > 0) {
            attemptsLeft--;
            try {
                Util.log((post ? "POSTing " : "GETting JSON ") + url);
                connection = (HttpURLConnection)url.openConnection();
                // setFollowRedirects is a static default that applies to HttpURLConnections
                // created in the process afterwards, not only to this request.
                HttpURLConnection.setFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod(post ? "POST" : "GET");
                if (body != null) {
                    connection.setDoOutput(true);
                    // The fixed length is the byte count of body.toString() in the platform
                    // default charset, which is the same conversion used when the body is written,
                    // so the declared and written lengths agree.
                    connection.setFixedLengthStreamingMode(body.toString().getBytes().length);
                }
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                if (headers != null) {
                    for (String key : headers.keySet())
                        connection.setRequestProperty(key, headers.get(key));
                }
                // The token is read again on every attempt, so a token that changes between
                // attempts is picked up on the retry.
                String userToken = UserAccount.getToken();
                if(userToken != null) {
                    connection.setRequestProperty("X-Auth-Token", "Token " + userToken);
                    Util.log("Found token, setting in headers.");
                }
                connection.connect();
                // The body is written after connect(); getResponseCode below then completes the
                // request and waits for the status line.
                if (body != null) {
                    OutputStream stream = connection.getOutputStream();
                    stream.write(body.toString().getBytes());
                    stream.flush();
                    stream.close();
                }
                int statusCode = connection.getResponseCode();
                // On a 504 with attempts left, the loop sleeps and continues. The finally block
                // still runs first and disconnects this connection.
                if(statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    if(attemptsLeft > 0) {
                        // Gateway timeout: try the request again after a few seconds.
                        SystemClock.sleep(5000);
                        continue;
                    }
                    else {
                        JsonResponder.respond(callback, null, statusCode, Util.getString(R.string.gatewayTimeout));
                        return null;
                    }
                }
                else if (statusCode > 300) {
                    String response = null;
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
                        // readLine strips line terminators, so a multi-line error body reaches the
                        // callback as one concatenated string without newlines.
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
                        String line;
                        while ((line = in.readLine()) != null) {
                            byte[] lineBytes = line.getBytes();
                            buffer.write(lineBytes, 0, lineBytes.length);
                        }
                        in.close();
                        response = buffer.toString();
                        Util.log("Result JSON:\n" + response);
                    } catch (IOException e) {
                        // Unable to read error data stream
                    }
                    // If reading the error stream failed, response stays null and the callback
                    // gets only the status code.
                    JsonResponder.respond(callback, response, statusCode, null);
                    return null;
                }
                else if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
                    JsonResponder.respond(callback, null, statusCode, Util.getString(R.string.unexpectedHttpStatusCode, statusCode));
                    return null;
                }
                // The body is read in chunks of up to 1024 chars into the writer until read
                // returns -1 at end of stream.
                int bufferSize = 1024;
                char[] buffer = new char[bufferSize];
                CharArrayWriter writer = new CharArrayWriter(512);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                while (true) {
                    int charsRead = in.read(buffer, 0, bufferSize);
                    if (charsRead == -1)
                        break;
                    writer.write(buffer, 0, charsRead);
                }
                in.close();
                writer.flush();
                String response = writer.toString();
                Util.log("Result JSON:\n" + response);
                JsonResponder.respond(callback, response, statusCode, null);
                return response;
            } catch (UnknownHostException e) {
                errorMessage = Util.getString(R.string.connectionErrorUnableToResolveHostMessage);
            } catch (ConnectException e) {
                errorMessage = Util.getString(R.string.connectionErrorUnknownMessage,
                        "Exception: " + e.getMessage());
            } catch (SocketTimeoutException e) {
                errorMessage = Util.getString(R.string.connectionErrorTimedOutMessage);
            } catch (IOException e) {
                errorMessage = Util.getString(R.string.connectionErrorUnknownMessage,
                        "IOException: " + e.getMessage());
            } catch (Exception e) {
                Util.logException(e);
                errorMessage = e.getLocalizedMessage();
                // Unexpected errors are not retried
                attemptsLeft = 0;
            } finally {
                // Runs on every return and continue inside the try as well, so each attempt gets
                // its own connection that is always released.
                if (connection != null)
                    connection.disconnect();
                connection = null;
            }
            // Once attempts are exhausted, the callback receives status 0, which here means no
            // usable HTTP response was received.
            if (attemptsLeft <= 0) {
                Util.log("Failed due to an exception: " + errorMessage + ". Out of retries.");
                JsonResponder.respond(callback, null, 0, errorMessage);
                return null;
            }
            Util.log("Failed due to an exception: " + errorMessage + ". Will retry in 5 seconds...");
            SystemClock.sleep(5000);
        }
        return null;
    }

    private String getRequest(URL url, HashMap<String, String> headers, JsonResponder.JsonCallback callback,
                              int retries) {
        return executeRequest(url, headers, null, callback, false, retries);
    }

    private String postRequest(URL url, HashMap<String, String> headers, JsonObject body,
                               JsonResponder.JsonCallback callback, int retries) {
        return executeRequest(url, headers, body, callback, true, retries);
    }

    /**
     * Holds the shared request data. A URL beginning with "http", which includes https, is used as
     * is. Any other URL is appended to DataManager's serverUrl, so "/users" becomes serverUrl +
     * "/users".
     */
    static abstract class JsonRequest {
        protected URL url;
        protected HashMap<String, String> headers;
        protected JsonResponder.JsonCallback callback;

        JsonRequest(String url, HashMap<String, String> headers, JsonResponder.JsonCallback callback)
                        throws MalformedURLException {
            DataManager dataManager = DataManager.getInstance();
            if(url.startsWith("http"))
                this.url = new URL(url);
            else
                this.url = new URL(dataManager.serverUrl + url);
            this.headers = headers;
            this.callback = callback;
        }
    }

    static class PostJsonData extends JsonRequest {
        private final JsonObject body;

        PostJsonData(String url, HashMap<String, String> headers, JsonObject body,
                     JsonResponder.JsonCallback callback) throws MalformedURLException {
            super(url, headers, callback);
            this.body = body;
        }
    }

    static class GetJsonData extends JsonRequest {
        GetJsonData(String url, HashMap<String, String> headers,
                    JsonResponder.JsonCallback callback) throws MalformedURLException {
            super(url, headers, callback);
        }
    }

    @Override
    protected String doInBackground(JsonRequest... args) {
        String response;
        // AsyncTask.execute is varargs, but exactly one request is handled per task. Any other
        // count is logged and the task returns null without calling a callback.
        if(args.length != 1) {
            // Only expecting one request at a time!
            Util.logError("Invalid number of JSONData in JSONTask: " + args.length);
            return null;
        }
        // Any argument that is not a PostJsonData is cast to GetJsonData.
        if(args[0] instanceof PostJsonData) {
            PostJsonData postJSON = (PostJsonData)args[0];
            response = postRequest(postJSON.url, postJSON.headers, postJSON.body, postJSON.callback, 1);
        }
        else { // Get JSON
            GetJsonData getJSON = (GetJsonData)args[0];
            response = getRequest(getJSON.url, getJSON.headers, getJSON.callback, 1);
        }
        return response;
    }
}
