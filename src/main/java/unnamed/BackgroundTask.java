/*
 * Runs one site request per instance on a screen's executor thread; caseIndex decides what target
 * is cast to, which URL is called and what body is sent. Every case goes through request, which
 * sends and saves CookieManager cookies, so the session set at login goes with all later requests
 * and with the WebView. Settings replies are passed on raw, while submits go through submit to
 * become a prefixed string. Each result goes back to the main thread through the target's handler,
 * mainHandler or runOnUiThread. The target's fields must be set before the task is queued, because
 * the cases read them from this thread.
 */
package unnamed;

import android.net.Uri;
import android.webkit.CookieManager;

import com.zenvavel.app.AddFundActivity;
import com.zenvavel.app.ApiManager;
import com.zenvavel.app.DownloadQrActivity;
import com.zenvavel.app.EnterUtrActivity;
import com.zenvavel.app.LoginActivity;
import com.zenvavel.app.MainActivity;
import com.zenvavel.app.RegisterActivity;
import com.zenvavel.app.UploadScreenshotActivity;
import com.zenvavel.app.WithdrawActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A screen's request to the site, run off the main thread; the case index selects it. The result
 * goes back to the main thread, mostly as an ActivityUpdateTask: settings as {"ok", body} or
 * {"error", message}, submits as "success:message" or "error:message".
 */
public final class BackgroundTask implements Runnable {
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Any index without its own case, 7 included, falls to default and is treated as a QR request.
     */
    public final int caseIndex;
    /**
     * This must be the type its case casts to, or run throws ClassCastException on the executor
     * thread.
     */
    public final Object target;

    public BackgroundTask(int caseIndex, Object target) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0: {
                // Home: the cached site URL must answer, else the backup one.
                MainActivity activity = (MainActivity) target;
                ApiManager api = new ApiManager(activity);
                // The result stays an error if both URLs are null or neither one answers.
                String result = "error:Site not reachable";
                for (String url : new String[]{api.getCachedBaseUrl(), api.getCachedBaseUrl2()}) {
                    // The probe is a GET of the root with a trailing slash; a code other than 200
                    // or a network error moves on to the backup URL.
                    if (url != null && "ok".equals(request(url + "/", null, null)[0])) {
                        result = "success:" + url;
                        break;
                    }
                }
                activity.runOnUiThread(new ActivityUpdateTask(activity, 7, result));
                return;
            }
            case 1: {
                UtrController controller = (UtrController) target;
                EnterUtrActivity activity = controller.activity;
                // For amount 500 and UTR 123 the body is "amount=500&utr=123".
                String result = submit(request(activity.siteUrl + "/api/deposit.php", FORM,
                        form("amount", activity.amount, "utr", controller.utr)));
                activity.mainHandler.post(new ActivityUpdateTask(activity, 4, result));
                return;
            }
            case 2: {
                AddFundActivity activity = (AddFundActivity) target;
                // The settings reply is passed on unparsed, as {"ok", body} or {"error", message}.
                activity.handler.post(new ActivityUpdateTask(activity, 1, request(activity.siteUrl + "/api/settings.php", null, null)));
                return;
            }
            case 3: {
                WithdrawActivity activity = (WithdrawActivity) target;
                activity.handler.post(new ActivityUpdateTask(activity, 10, request(activity.siteUrl + "/api/settings.php", null, null)));
                return;
            }
            case 4: {
                WithdrawActivity activity = (WithdrawActivity) target;
                // The amount set by WithdrawActivity.submit is the only form field sent.
                String result = submit(request(activity.siteUrl + "/api/withdraw.php", FORM, form("amount", activity.amount)));
                activity.handler.post(new ActivityUpdateTask(activity, 11, result));
                return;
            }
            case 5: {
                UploadScreenshotActivity activity = (UploadScreenshotActivity) target;
                String result;
                try {
                    Uri uri = Uri.parse(activity.screenshotUri);
                    // The resolver's MIME type labels the file part, or image/jpeg when it reports
                    // none.
                    String type = activity.getContentResolver().getType(uri);
                    // The timestamp varies the boundary from one upload to the next.
                    String boundary = "----screenshot" + System.currentTimeMillis();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The body has two parts: a plain amount field, then the screenshot file,
                    // whose bytes follow the blank line that ends its headers.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"amount\"\r\n\r\n" + activity.amount
                            + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"screenshot\"; filename=\"screenshot\""
                            + "\r\nContent-Type: " + (type != null ? type : "image/jpeg") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // The whole image is held in memory before sending, and read closes the
                    // resolver's stream.
                    body.write(read(activity.getContentResolver().openInputStream(uri)));
                    // The closing boundary, with two trailing dashes, ends the body.
                    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    result = submit(request(activity.siteUrl + "/api/upload_screenshot.php",
                            "multipart/form-data; boundary=" + boundary, body.toByteArray()));
                } catch (Exception e) {
                    // A failure while reading the image becomes "error:" plus its message, so the
                    // screen still gets an answer.
                    result = "error:" + e.getMessage();
                }
                activity.handler.post(new ActivityUpdateTask(activity, 9, result));
                return;
            }
            case 6: {
                LoginActivity activity = (LoginActivity) target;
                // The login path comes from ApiManager and is added after siteUrl.
                String result = submit(request(activity.siteUrl + new ApiManager(activity).getLoginApiPath(), FORM,
                        form("mobile", activity.mobile, "password", activity.password)));
                activity.runOnUiThread(() -> activity.onLoginResult(result));
                return;
            }
            case 8: {
                RegisterActivity activity = (RegisterActivity) target;
                String result = submit(request(activity.siteUrl + new ApiManager(activity).getRegisterApiPath(), FORM,
                        form("name", activity.name, "mobile", activity.mobile, "password", activity.password)));
                activity.runOnUiThread(() -> activity.onRegisterResult(result));
                return;
            }
            default: {
                // 7: the QR for the amount, as "success:<qr_image_url>||<upi_id>".
                DownloadQrActivity activity = (DownloadQrActivity) target;
                // The amount is sent in the query string of a GET.
                String[] reply = request(activity.siteUrl + "/api/qr.php?amount=" + activity.amount, null, null);
                // submit checks the status first; on success the same reply is parsed again for
                // the QR fields.
                String result = submit(reply);
                if (result.startsWith("success:")) {
                    JSONObject json = json(reply[1]);
                    // optString gives empty text for a missing key, so a reply without upi_id ends
                    // in "||".
                    result = "success:" + json.optString("qr_image_url") + "||" + json.optString("upi_id");
                }
                activity.handler.post(new ActivityUpdateTask(activity, 3, result));
            }
        }
    }

    /**
     * GET (body null) or POST to url, with the session cookie that CookieManager holds for it; a
     * cookie that the reply sets is kept there. Gives {"ok", reply} or {"error", message}.
     */
    public static String[] request(String url, String contentType, byte[] body) {
        try {
            CookieManager cookies = CookieManager.getInstance();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The limits are 10 s to connect and 15 s to read; a timeout becomes an error reply
            // through the catch.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            String cookie = cookies.getCookie(url);
            // The cookie CookieManager holds for this URL, shared with the WebView, carries the
            // session.
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (body != null) {
                // setDoOutput makes HttpURLConnection send a POST instead of a GET.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request, so the headers below can be read after it.
            int code = conn.getResponseCode();
            // Header names are case-insensitive.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                // Cookies are saved even from a non-200 reply, since the code is checked only
                // afterwards.
                for (String setCookie : header.getValue()) cookies.setCookie(url, setCookie);
            }
            if (code != HttpURLConnection.HTTP_OK) return new String[]{"error", "Server error " + code};
            // Only a 200 body is read, as UTF-8; read closes the stream.
            return new String[]{"ok", new String(read(conn.getInputStream()), StandardCharsets.UTF_8)};
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            return new String[]{"error", String.valueOf(e.getMessage())};
        }
    }

    /** A submit's reply as "success:message" or "error:message". */
    static String submit(String[] reply) {
        // An error from request keeps its message, so "Server error 503" becomes "error:Server
        // error 503".
        if (!"ok".equals(reply[0])) return "error:" + reply[1];
        JSONObject json = json(reply[1]);
        // A 200 reply that isn't a JSON object, such as an HTML page, ends here.
        if (json == null) return "error:Invalid response from server";
        // Only the status "success" counts: {"status":"fail","message":"Wrong password"} gives
        // "error:Wrong password".
        return ("success".equals(json.optString("status")) ? "success:" : "error:") + json.optString("message");
    }

    /**
     * Returns null for text that doesn't parse as a JSON object.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** A form body from name, value pairs. */
    static byte[] form(Object... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Only the values are encoded, and keys are added as they are: ("mobile", "98 76")
            // gives "mobile=98%2076". An odd number of arguments throws on the missing value.
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(Uri.encode(String.valueOf(pairs[i + 1])));
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] read(InputStream in) throws java.io.IOException {
        // The try closes the given stream, even when reading fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops at the end of the stream, when read returns -1.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
