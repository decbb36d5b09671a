package gov.welnonex.pdac;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

    /**
     * With 5 attempts there are at most 4 sleeps. The wait starts at 2000 ms plus a random 0–999
     * and doubles each time. For example, 2500 ms gives waits of 2500, 5000, 10000 and 20000 ms.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();


    /**
     * Register this account/device pair within the server.
     */
    public static boolean register(Context context, String projectId) {

        return register(context, projectId, false);
    }

    /**
     * Register this account/device pair within the server.
     */
    public static boolean register(Context context, String projectId,
                                   boolean update) {

        // Does a POST request to the given URL
        // --data "DeviceToken=device_unique_id&Development=production&Status=active"
        FormBody.Builder builderBody = new FormBody.Builder();

        String serverUrl = "http://push.example:90/api.php?m=Device&a=Register&Mobile=android&AppID=YOUR_APP_ID&Secret=YOUR_SECRET";


        Log.i("GCMDemo",
                "registering device (DeviceToken = " + projectId + ")");
        builderBody.add("DeviceToken", projectId);
        builderBody.add("Development", "production");
        builderBody.add("Status", "active");

        // The language is stored as a string. "1" gives "pt" and anything else gives "zh-hant". A
        // non-numeric value throws before any attempt.
        String lang = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("setLanguage", "0").toString();

        builderBody.add("Lang", Integer.valueOf(lang) == 1 ? "pt" : "zh-hant");

        builderBody.add("AppVersion", "1.0");

        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple
        // times.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("GCMDemo", "Attempt #" + i
                    + " to register");
            try {
                CommonUtilities.displayMessage(
                        context,
                        context.getString(R.string.server_registering, i,
                                MAX_ATTEMPTS));

                // An IOException or a status other than 2xx leads to a retry; only a 2xx answer
                // marks the device registered.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(serverUrl).post(builderBody.build()).build();
                Response response = client.newCall(request).execute();
                response.close();
                if (!response.isSuccessful()) {
                    throw new IOException("Server Result: " + response.code());
                }

                GCMRegistrar.setRegisteredOnServer(context, true);
                String message = context.getString(R.string.server_registered);
                CommonUtilities.displayMessage(context, message);
                return true;
            } catch (IOException e) {
                // Here we are simplifying and retrying on any error;
                // in a
                // real application, it should retry only on
                // unrecoverable
                // errors
                // (like HTTP error code 503).
                Log.e("GCMDemo",
                        "Failed to register on attempt " + i,
                        e);
                // There is no sleep after the final attempt.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d("GCMDemo",
                            "Sleeping for " + backoff
                                    + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Activity finished before we complete - exit.
                    Log.d("GCMDemo",
                            "Thread interrupted: abort remaining retries!");
                    // The interrupt flag is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        String message = context.getString(
                R.string.server_register_error, MAX_ATTEMPTS);
        CommonUtilities.displayMessage(context, message);
        return false;
    }

    /**
     * Unregister this account/device
     */
    public static void unregister(final Context context,
                                  final String endid) {
        Log.i("GCMDemo", "unregistering device (DeviceToken = " + endid + ")");
        // Same endpoint as register. The "uninstalled" status is what distinguishes this request.
        String serverUrl = "http://push.example:90/api.php?m=Device&a=Register&Mobile=android&AppID=YOUR_APP_ID&Secret=YOUR_SECRET";
        Map<String, String> params = new HashMap<String, String>();
        params.put("DeviceToken", endid);
        params.put("Status", "uninstalled");
        try {
            post(serverUrl, params);
            // The registered flag is cleared only after the POST returns without an IOException.
            GCMRegistrar.setRegisteredOnServer(context, false);
            String message = context.getString(R.string.server_unregistered);
            CommonUtilities.displayMessage(context, message);
        } catch (IOException e) {
            // At this point the device is unregistered from GCM, but still
            // registered in the server.
            // We could try to unregister again, but it is not necessary:
            // if the server tries to send a message to the device, it will get
            // a "NotRegistered" error message and should unregister the device.
            String message = context.getString(R.string.server_unregister_error,
                    e.getMessage());
            CommonUtilities.displayMessage(context, message);
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     * @throws IOException propagated from POST, or for a status other than 2xx.
     */
    private static void post(final String endpoint, Map<String, String> params) throws IOException {
        // The URL is parsed only to validate it. A malformed endpoint raises
        // IllegalArgumentException, not IOException.
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        // bodyBuilder feeds only the log line. The request body comes from nameValuePairs, which
        // UrlEncodedFormEntity encodes.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        HttpPost request = new HttpPost(endpoint);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            nameValuePairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v("GCMDemo", "Posting '" + body + "' to " + url);

        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);

            Log.i("GCMDemo", "Server Result: " +
                    EntityUtils.toString(response.getEntity()));
            // as in register, only a 2xx answer counts
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                throw new IOException("Server Result: " + response.getStatusLine());
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

}
