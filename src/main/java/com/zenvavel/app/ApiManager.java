/*
 * Fetches the app's remote configuration over HTTP and caches it in the private SharedPreferences
 * file AppConfigPrefs. fetchBaseUrl starts a FetchUrlTask. Its background step requests the
 * primary config URL with app_id appended, tries the backup URL only when that yields nothing, and
 * parses the first element of the returned JSON array. Along the way it stores the second base
 * URL, the contact fields and the Mumbai status. The foreground step then caches the main base URL
 * and calls the listener on the main thread. The getters, both isMumbaiActive forms and clearCache
 * all read or edit that same preferences file.
 */
package com.zenvavel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiManager
 * Handles:
 * - Base URL fetching with the app_id parameter, falling back to a backup URL
 * - WhatsApp data management
 * - Mumbai active status
 */
public class ApiManager {
    private static final String TAG = "ApiManager";
    private static final String PREF_NAME = "AppConfigPrefs";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_BASE_URL_2 = "base_url_2";
    private static final String KEY_WHATSAPP = "whatsapp";
    private static final String KEY_WP_STATUS = "wp_status";
    private static final String KEY_MUMBAI_STATUS = "mumbai";
    /**
     * Sent as the app_id query parameter, for example API_URL + "?app_id=49".
     */
    private static final int APP_ID = 49;

    // Base API URL for fetching config; the system properties config.api_url and
    // config.backup_api_url point them elsewhere (the stand-in server of stubs/).
    private static final String API_URL = System.getProperty("config.api_url", "https://config.example/v3/api.php");
    /**
     * Both URLs are static finals read once when the class loads, so setting the system properties
     * afterwards changes nothing.
     */
    private static final String BACKUP_API_URL = System.getProperty("config.backup_api_url", "https://config-backup.example/v3/api.php");

    private final Context context;

    public ApiManager(Context context) {
        this.context = context;
    }

    /**
     * FetchUrlTask calls exactly one of these, from onPostExecute on the main thread, and only
     * when a listener was given.
     */
    public interface ApiResponseListener {
        void onSuccess(String baseUrl);

        void onError(String error);
    }

    // --- Mumbai status helpers ----------------------------------------------

    /** Returns true if the cached mumbai status is "Active" */
    public boolean isMumbaiActive() {
        // Compares ignoring case, so "active" also counts, and a missing key reads as "Active"
        // through the default and counts too.
        return "Active".equalsIgnoreCase(getCachedMumbaiStatus());
    }

    /** Static convenience method — reads from SharedPreferences directly */
    public static boolean isMumbaiActive(Context context) {
        // Same rule as the instance form, needing only a Context; for example, a stored "INACTIVE"
        // gives false and no stored value gives true.
        String status = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_MUMBAI_STATUS, "Active");
        return "Active".equalsIgnoreCase(status);
    }

    private void saveMumbaiStatus(String status) {
        try {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
            // A null or empty status writes nothing, so the earlier cached value, or the "Active"
            // default, stays.
            if (status != null && !status.isEmpty()) {
                editor.putString(KEY_MUMBAI_STATUS, status);
                editor.apply();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    // --- Base URL + WhatsApp ------------------------------------------------

    public void fetchBaseUrl(ApiResponseListener listener) {
        // Returns at once, and the outcome arrives later through the listener; AsyncTask.execute
        // must be called on the main thread.
        new FetchUrlTask(listener).execute();
    }

    /**
     * Called only from onPostExecute, with a non-empty URL that parseJsonResponse has already
     * trimmed and cut.
     */
    private void saveBaseUrl(String baseUrl) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_BASE_URL, baseUrl);
        editor.apply();
    }

    /**
     * Called only for a base_url_2 that passed the "NA"/blank filter, so a response without a
     * usable second URL leaves the older cached one in place.
     */
    private void saveBaseUrl2(String baseUrl2) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_BASE_URL_2, baseUrl2);
        editor.apply();
    }

    /**
     * null until a fetch has succeeded, and again after clearCache.
     */
    public String getCachedBaseUrl() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, null);
    }

    public String getCachedBaseUrl2() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL_2, null);
    }

    private void saveWhatsAppData(String whatsapp, String wpStatus) {
        try {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
            // Each field is written only when non-empty, so a response missing one keeps that
            // field's earlier cached value; both go out in one apply.
            if (whatsapp != null && !whatsapp.isEmpty()) {
                editor.putString(KEY_WHATSAPP, whatsapp);
            }
            if (wpStatus != null && !wpStatus.isEmpty()) {
                editor.putString(KEY_WP_STATUS, wpStatus);
            }
            editor.apply();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public String getCachedWhatsApp() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_WHATSAPP, null);
    }

    public String getCachedWhatsAppStatus() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_WP_STATUS, null);
    }

    public boolean isWhatsAppActive() {
        // Unlike the Mumbai status there is no default here, so a status that was never saved
        // makes this false.
        return "Active".equalsIgnoreCase(getCachedWhatsAppStatus());
    }

    public String getCachedMumbaiStatus() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_MUMBAI_STATUS, "Active");
    }

    /**
     * Removes all five config keys in one edit. Afterwards the base URL getters return null,
     * hasCachedUrl is false, and the Mumbai status reads as "Active" again through its default.
     */
    public void clearCache() {
        try {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
            editor.remove(KEY_BASE_URL);
            editor.remove(KEY_BASE_URL_2);
            editor.remove(KEY_WHATSAPP);
            editor.remove(KEY_WP_STATUS);
            editor.remove(KEY_MUMBAI_STATUS);
            editor.apply();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public String getLoginApiPath() {
        // Both paths begin with "/", and cached base URLs have their trailing slashes removed, so
        // joining the two leaves exactly one slash between them.
        return "/api/login.php";
    }

    public String getRegisterApiPath() {
        return "/api/register.php";
    }

    public boolean hasCachedUrl() {
        // Unlike getCachedBaseUrl, treats an empty stored string the same as none.
        String cached = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, null);
        return cached != null && !cached.isEmpty();
    }

    /**
     * errorMessage is written only by parseJsonResponse. After pure network failures it stays null
     * and onError gets "Unknown error". A parse error from the primary attempt survives a backup
     * attempt that fails at the network level.
     */
    public class FetchUrlTask extends AsyncTask<Void, Void, String> {
        private final ApiResponseListener listener;
        private String errorMessage = null;

        public FetchUrlTask(ApiResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public String doInBackground(Void... voids) {
            // The backup is tried only when the primary returns null: a non-200 status, a network
            // exception, an empty body or a response that parseJsonResponse rejects.
            String result = tryFetchFromUrl(API_URL);
            if (result == null) {
                result = tryFetchFromUrl(BACKUP_API_URL);
            }
            return result;
        }

        @Override
        public void onPostExecute(String baseUrl) {
            // An empty string counts as failure as well as null; the URL is cached before the
            // listener runs, so getCachedBaseUrl already returns it inside onSuccess.
            if (baseUrl != null && !baseUrl.isEmpty()) {
                saveBaseUrl(baseUrl);
                if (listener != null)
                    listener.onSuccess(baseUrl);
            } else {
                if (listener != null) {
                    listener.onError(errorMessage != null ? errorMessage : "Unknown error");
                }
            }
        }

        private String tryFetchFromUrl(String urlString) {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                // Each attempt gets 5 seconds to connect and 5 more to read, so an unresponsive
                // primary delays the backup by several seconds.
                String urlWithParams = urlString + "?app_id=" + APP_ID;
                URL url = new URL(urlWithParams);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int responseCode = conn.getResponseCode();
                // Any status other than 200 falls through to return null without reading the body;
                // lines are joined with no separator, which JSON parsing does not need.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder json = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        json.append(line);
                    }
                    String response = json.toString();
                    // A body of only whitespace counts as empty.
                    if (response == null || response.trim().isEmpty())
                        return null;
                    return parseJsonResponse(response);
                }
            } catch (SocketTimeoutException e) {
            } catch (UnknownHostException e) {
            } catch (ConnectException e) {
            } catch (Exception e) {
                e.getMessage();
            } finally {
                // Runs on success and failure alike, so the stream and connection are released
                // even after an early return.
                try {
                    if (reader != null)
                        reader.close();
                    if (conn != null)
                        conn.disconnect();
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * Later array elements are ignored. The contact fields, Mumbai status and base_url_2 are
         * saved as they are read, before base_url_1 is checked for emptiness, so they are cached
         * even when this method then returns null.
         */
        private String parseJsonResponse(String response) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                if (jsonArray.length() > 0) {
                    JSONObject firstObj = jsonArray.getJSONObject(0);

                    if (firstObj.has("base_url_1")) {
                        String baseUrl = firstObj.getString("base_url_1");

                        // base_url_2 - save separately; "NA" means no backup
                        String baseUrl2 = null;
                        // "NA" in any letter case, or a blank value, means no second URL.
                        if (firstObj.has("base_url_2") && !firstObj.isNull("base_url_2")) {
                            baseUrl2 = firstObj.getString("base_url_2");
                            if (baseUrl2 != null && (baseUrl2.equalsIgnoreCase("NA")
                                    || baseUrl2.trim().isEmpty())) {
                                baseUrl2 = null;
                            }
                        }

                        // WhatsApp fields
                        String whatsAppUrl = null;
                        String wpStatus = null;
                        if (firstObj.has(KEY_WHATSAPP) && !firstObj.isNull(KEY_WHATSAPP))
                            whatsAppUrl = firstObj.getString(KEY_WHATSAPP);
                        if (firstObj.has(KEY_WP_STATUS) && !firstObj.isNull(KEY_WP_STATUS))
                            wpStatus = firstObj.getString(KEY_WP_STATUS);
                        saveWhatsAppData(whatsAppUrl, wpStatus);

                        // Mumbai status
                        String mumbaiStatus = "Active"; // default
                        // An absent or JSON-null value stores "Active", so each parse that gets
                        // this far refreshes the key.
                        if (firstObj.has(KEY_MUMBAI_STATUS) && !firstObj.isNull(KEY_MUMBAI_STATUS)) {
                            mumbaiStatus = firstObj.getString(KEY_MUMBAI_STATUS);
                        }
                        saveMumbaiStatus(mumbaiStatus);

                        // app_id is read but not checked
                        Object appIdDisplay = "N/A";
                        // If present but not numeric, getInt throws JSONException, and the whole
                        // response counts as a parse failure.
                        if (firstObj.has("app_id"))
                            appIdDisplay = firstObj.getInt("app_id");

                        if (baseUrl != null) {
                            baseUrl = baseUrl.trim();
                            if (baseUrl.endsWith("/index.php"))
                                baseUrl = baseUrl.substring(0, baseUrl.length() - 10);
                            while (baseUrl.endsWith("/"))
                                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                        }
                        if (baseUrl2 != null) {
                            baseUrl2 = baseUrl2.trim();
                            if (baseUrl2.endsWith("/index.php"))
                                baseUrl2 = baseUrl2.substring(0, baseUrl2.length() - 10);
                            while (baseUrl2.endsWith("/"))
                                baseUrl2 = baseUrl2.substring(0, baseUrl2.length() - 1);
                            // Saved as cut, like base_url_1, so the home screen can fall back to it.
                            saveBaseUrl2(baseUrl2);
                        }

                        // A base_url_1 that is empty after cutting, such as "/index.php" alone,
                        // yields null without setting errorMessage.
                        if (baseUrl != null && !baseUrl.isEmpty()) {
                            return baseUrl;
                        }
                    } else {
                        errorMessage = "base_url_1 field not found in response";
                    }
                } else {
                    errorMessage = "Empty response array from server";
                }
            } catch (JSONException e) {
                errorMessage = "JSON parsing error: " + e.getMessage();
            } catch (Exception e) {
                errorMessage = "Unexpected parsing error: " + e.getMessage();
            }
            return null;
        }
    }
}
