/*
 * Performs one blocking HTTP call and turns the reply into a JSONObject that carries responseCode.
 * sendRequest builds the URL from base and path, sets timeouts, JSON headers and basic
 * authorization, writes the body for POST, then reads and parses the reply. BaseRequest calls
 * sendRequest directly from its own background thread, and doInBackground also lets the task run
 * on its own.
 */
package app.booking;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class WebServiceTask extends AsyncTask<JSONObject, Void, JSONObject> {
    /**
     * Key under which a reply records the HTTP status, or 666 when nothing could be read.
     */
    public static final String RESPONSE_CODE_KEY = "responseCode";
    private static final int HTTP_OK = 200;
    private final String baseUrl, authorization, path;
    private final int timeoutMs;
    private final HttpMethod method;

    enum HttpMethod {
        POST,
        GET
    }

    protected WebServiceTask(String baseUrl, String path, int timeoutMs, String user, String pass) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.timeoutMs = timeoutMs;
        String login = user + ":" + pass;
        // Basic credentials are user:pass in Base64; NO_WRAP keeps the value on one line, as a
        // header requires.
        this.authorization = Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
        // This constructor always uses POST.
        this.method = HttpMethod.POST;
    }

    protected WebServiceTask(String baseUrl, String path, int timeoutMs, String user, String pass, HttpMethod method) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.timeoutMs = timeoutMs;
        String login = user + ":" + pass;
        this.authorization = Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
        this.method = method;
    }

    protected final JSONObject sendRequest(JSONObject... args) {
        String jsonString;
        JSONObject result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(baseUrl + path);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both connecting and reading are limited to timeoutMs. A timeout raises an
            // IOException, which leads to the 666 fallback.
            urlConnection.setConnectTimeout(timeoutMs);
            urlConnection.setReadTimeout(timeoutMs);
            if(method == HttpMethod.POST){
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
            }else
                urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");

            if(authorization!=null)
                urlConnection.setRequestProperty("Authorization", "Basic "+ authorization);

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            // One argument is sent as that object and several as a JSON array in order. With no
            // arguments no body is written.
            if(method == HttpMethod.POST) {
                if (args.length == 1)
                    jsonString = args[0].toString();
                else if (args.length > 1) {
                    JSONArray jsonArray = new JSONArray();
                    for (JSONObject object : args) {
                        jsonArray.put(object);
                    }
                    jsonString = jsonArray.toString();
                } else
                    jsonString = null;

                if (jsonString != null) {
                    // Content-Length is the UTF-8 byte count, not the character count, so
                    // non-ASCII text is measured correctly.
                    byte[] jsonBytes = jsonString.getBytes(StandardCharsets.UTF_8);
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(jsonBytes.length));
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoOutput(true);
                    try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                        wr.write(jsonBytes);
                        wr.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            int responseCode = urlConnection.getResponseCode();

            // The error stream is non-null for error statuses, so the body of a 4xx or 5xx reply
            // is still read and parsed.
            BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getErrorStream() != null ? urlConnection.getErrorStream() : urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null){
                buffer.append(line);
            }
            jsonString = buffer.toString();
            LogWriter.log("WebService", path+"["+responseCode+"]=>"+jsonString);
            // An object is used as is, an array is wrapped under the empty key, and any other
            // value gives an empty object. An empty body makes nextValue throw, so it ends in the
            // 666 fallback.
            Object tempResult = new JSONTokener(jsonString).nextValue();
            if(tempResult instanceof JSONObject)
                result = new JSONObject(jsonString);
            else if(tempResult instanceof JSONArray)
                result = new JSONObject().put("", new JSONArray(jsonString));
            if(result == null)
                result = new JSONObject();
            result.put(RESPONSE_CODE_KEY, responseCode);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The connection is released whether or not reading and parsing succeeded.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Any failure before result was built yields an object holding only responseCode 666, so
        // callers get an object rather than null.
        if(result==null){
            try {
                result = new JSONObject().put(RESPONSE_CODE_KEY, 666);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected final JSONObject doInBackground(JSONObject... args) {
        return sendRequest(args);
    }
}
