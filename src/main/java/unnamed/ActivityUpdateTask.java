/*
 * Performs one of several deferred steps, picked by caseIndex, usually to apply the result of
 * background work to an activity or view. The constructor stores target, the object acted on, and
 * payload, the data for it. Each case casts both to the types it expects, so a mismatched pair
 * fails with a ClassCastException when run. Several cases read a result string or a [status, body]
 * array, then show content, limits or a dialog. Case 2 is the wrapper SerialExecutor puts around
 * each queued task so that the next task starts once it ends.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.ImageDownload;
import com.zenvavel.app.AddFundActivity;
import com.zenvavel.app.DownloadQrActivity;
import com.zenvavel.app.EnterUtrActivity;
import com.zenvavel.app.MainActivity;
import com.zenvavel.app.UploadScreenshotActivity;
import com.zenvavel.app.WithdrawActivity;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Applies the result of background work to its target; the case index selects the action.
 */
public final class ActivityUpdateTask implements Runnable {
    /**
     * Selects the branch of run(); any value other than 0 to 10 falls to the default case, which
     * handles a withdrawal request result.
     */
    public final int caseIndex;
    /**
     * Object acted on; its required type depends on caseIndex, for example an ImageView for case 0
     * or a SerialExecutor for case 2.
     */
    public final Object target;
    /**
     * Data for the chosen case, such as a PictureDrawable, a result string, a [status, body]
     * string array, a Runnable or a TaskCompletionSource.
     */
    public final Object payload;

    public ActivityUpdateTask(Object target, int caseIndex, Object payload) {
        this.caseIndex = caseIndex;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only case 3 uses this; it stays empty when a success result has no part after the
        // separator.
        String upiId = "";
        switch (caseIndex) {
            case 0:
                {
                    ImageView view = (ImageView) target;
                    // Renders the view in a software layer so the Picture inside the drawable is
                    // drawn without hardware acceleration.
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    view.setImageDrawable((PictureDrawable) payload);
                    view.setVisibility(View.VISIBLE);
                    return;
                }
            case 1:
                {
                    AddFundActivity addFundActivity = (AddFundActivity) target;
                    // The form is re-enabled before parsing, so it is usable whatever the outcome
                    // below.
                    addFundActivity.progressBar.setVisibility(View.GONE);
                    addFundActivity.btnProceed.setEnabled(true);
                    // Expected as [status, body]; only status "ok" leads to parsing body as JSON.
                    String[] strArr = (String[]) payload;
                    if ("ok".equals(strArr[0])) {
                        try {
                            // A malformed body throws here and lands in the catch, which leads to
                            // the generic hint.
                            JSONObject jSONObject = new JSONObject(strArr[1]);
                            if ("success".equals(jSONObject.optString("status"))) {
                                addFundActivity.minAmount = jSONObject.optInt("min_deposit", 0);
                                // Missing keys read as 0, which selects the generic hint.
                                addFundActivity.maxAmount = jSONObject.optInt("max_deposit", 0);
                                // Limits are shown only when both are positive; for example min
                                // 100 with max 0 shows the generic hint instead.
                                if (addFundActivity.minAmount > 0 && addFundActivity.maxAmount > 0) {
                                    addFundActivity.tvLimits.setText("\u0928\u094d\u092f\u0942\u0928\u0924\u092e \u20b9"
                                            + addFundActivity.minAmount
                                            + " \u2014 \u0905\u0927\u093f\u0915\u0924\u092e \u20b9"
                                            + addFundActivity.maxAmount);
                                } else {
                                    addFundActivity.tvLimits.setText("Amount \u0926\u0930\u094d\u091c \u0915\u0930\u0947\u0902");
                                }
                                // Only values starting with "http" are loaded; an empty or other
                                // value leaves the announcement image untouched.
                                String imageUrl = jSONObject.optString("amn_image_url", "").trim();
                                if (imageUrl.startsWith("http")) {
                                    ImageView icon = addFundActivity.ivAnnouncement;
                                    // The suffix check is done in lowercase so ".SVG" also
                                    // matches; SVGs go to SvgLoadTask on the activity's executor,
                                    // other formats go through Glide with an ImageLoadListener
                                    // attached.
                                    if (imageUrl.toLowerCase().endsWith(".svg")) {
                                        addFundActivity.executor.execute(new SvgLoadTask(addFundActivity, imageUrl, icon, 0));
                                    } else {
                                        Glide.with(addFundActivity).load(imageUrl)
                                                .listener(new ImageLoadListener(icon)).into(icon);
                                    }
                                }
                                String announcement = jSONObject.optString("amn_text", "");
                                // Empty text leaves the announcement view's visibility unchanged;
                                // otherwise the text is rendered as compact HTML.
                                if (!announcement.isEmpty()) {
                                    addFundActivity.tvAnnouncement.setVisibility(View.VISIBLE);
                                    addFundActivity.tvAnnouncement.setText(Html.fromHtml(announcement, Html.FROM_HTML_MODE_COMPACT));
                                }
                                // Returning here skips the generic hint, which is reached only for
                                // a non-"ok" status, a JSON status other than "success", or a
                                // parse error.
                                return;
                            }
                        } catch (Exception unused) {
                            // Falls through to the default hint below.
                        }
                    }
                    addFundActivity.tvLimits.setText("Amount \u0926\u0930\u094d\u091c \u0915\u0930\u0947\u0902");
                    return;
                }
            case 2:
                {
                    Runnable runnable = (Runnable) payload;
                    SerialExecutor serialExecutor = (SerialExecutor) target;
                    // The finally block asks the executor for the next queued task even if this
                    // one throws; without it, active would stay set and every later task would
                    // wait forever.
                    try {
                        runnable.run();
                    } finally {
                        serialExecutor.runNext();
                    }
                    return;
                }
            case 3:
                {
                    DownloadQrActivity activity = (DownloadQrActivity) target;
                    String result = (String) payload;
                    // The success format is "success:" followed by the image URL, then optionally
                    // "||" and the UPI id; for example "success:IMG||ID" gives qrImageUrl "IMG"
                    // and upiId "ID".
                    if (result.startsWith("success:")) {
                        // substring(8) drops the eight-character prefix, and the limit of 2 keeps
                        // any further "||" inside the UPI part.
                        String[] parts = result.substring(8).split("\\|\\|", 2);
                        activity.qrImageUrl = parts.length > 0 ? parts[0] : "";
                        if (parts.length > 1) {
                            upiId = parts[1];
                        }
                        activity.upiId = upiId;
                        // A placeholder is shown when no UPI id came back.
                        activity.upiText.setText(upiId.isEmpty() ? "\u2014" : activity.upiId);
                        // With an empty URL no load is started and the image view keeps whatever
                        // it had.
                        if (!activity.qrImageUrl.isEmpty()) {
                            Glide.with(activity)
                                    .load(activity.qrImageUrl).placeholder(android.R.drawable.ic_menu_gallery)
                                    .error(android.R.drawable.ic_dialog_alert).into(activity.qrImage);
                        }
                        activity.loadingView.setVisibility(View.GONE);
                        activity.contentView.setVisibility(View.VISIBLE);
                        activity.errorView.setVisibility(View.GONE);
                        // swipeRefresh may be null, so it is checked before the refresh indicator
                        // is stopped; the error branch does the same.
                        if (activity.swipeRefresh != null) {
                            activity.swipeRefresh.setRefreshing(false);
                        }
                    } else {
                        // The message is everything after the first colon. For
                        // example, "error:Timed out" shows "Timed out", and text without a colon
                        // is shown whole.
                        String message = result.contains(":") ? result.substring(result.indexOf(':') + 1) : result;
                        // The error branch hides both loading and content, so only the error view
                        // is visible.
                        activity.errorText.setText(message);
                        activity.loadingView.setVisibility(View.GONE);
                        activity.contentView.setVisibility(View.GONE);
                        activity.errorView.setVisibility(View.VISIBLE);
                        if (activity.swipeRefresh != null) {
                            activity.swipeRefresh.setRefreshing(false);
                        }
                    }
                    return;
                }
            case 4:
                {
                    EnterUtrActivity activity = (EnterUtrActivity) target;
                    // The loading state is cleared before the result dialog is shown.
                    activity.setLoading(false);
                    String result = (String) payload;
                    // Any result starting with "success" counts as success; the message uses the
                    // text after the first colon, so "success:Saved" shows "Saved".
                    boolean success = result.startsWith("success");
                    String message = result.contains(":") ? result.substring(result.indexOf(':') + 1) : result;
                    // The dialog cannot be cancelled by back or an outside touch; OK is handled by
                    // ResultDialogListener, given the activity, the success flag and variant 0.
                    new AlertDialog.Builder(activity).setTitle(success ? "\u2705 Success" : "\u274c Error")
                            .setMessage(message).setCancelable(false)
                            .setPositiveButton("OK", new ResultDialogListener(activity, success, 0)).show();
                    return;
                }
            case 5:
                {
                    TaskCompletionSource source = (TaskCompletionSource) payload;
                    try {
                        // blockingDownload runs on whichever thread runs this task; its result or
                        // any exception completes the source, so whatever waits on its Task is
                        // released either way.
                        source.setResult(((ImageDownload) target).blockingDownload());
                    } catch (Exception e) {
                        source.setException(e);
                    }
                    return;
                }
            case 6:
                ((JobInfoSchedulerService) target).jobFinished((JobParameters) payload, false);
                return;
            case 7:
                {
                    String result = (String) payload;
                    // The raw result string goes to MainActivity unchanged; all parsing happens
                    // there.
                    MainActivity.handleBackgroundResult((MainActivity) target, result);
                    return;
                }
            case 8:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) payload);
                return;
            case 9:
                {
                    UploadScreenshotActivity activity = (UploadScreenshotActivity) target;
                    // Same flow as case 4, except that ResultDialogListener gets variant 1.
                    activity.setLoading(false);
                    String result = (String) payload;
                    boolean success = result.startsWith("success");
                    String message = result.contains(":") ? result.substring(result.indexOf(':') + 1) : result;
                    new AlertDialog.Builder(activity).setTitle(success ? "\u2705 Success" : "\u274c Error")
                            .setMessage(message).setCancelable(false)
                            .setPositiveButton("OK", new ResultDialogListener(activity, success, 1)).show();
                    return;
                }
            case 10:
                {
                    WithdrawActivity activity = (WithdrawActivity) target;
                    // Only the loading indicator is hidden here; the form is enabled later by
                    // whichever path runs.
                    activity.loadingProgress.setVisibility(View.GONE);
                    String[] strArr = (String[]) payload;
                    if ("ok".equals(strArr[0])) {
                        try {
                            JSONObject jSONObject = new JSONObject(strArr[1]);
                            if ("success".equals(jSONObject.optString("status"))) {
                                // Missing limits read as 0, and missing window times default to
                                // 07:00:00 and 16:00:00.
                                activity.minAmount = jSONObject.optInt("min_withdrawl", 0);
                                activity.maxAmount = jSONObject.optInt("max_withdrawl", 0);
                                activity.startTime = jSONObject.optString("withdrawl_start_time", "07:00:00");
                                activity.endTime = jSONObject.optString("withdrawl_end_time", "16:00:00");
                                // As for deposits, limits are shown only when both are positive;
                                // otherwise the limits line is hidden.
                                if (activity.minAmount > 0 && activity.maxAmount > 0) {
                                    activity.limitsText.setText("\u0928\u094d\u092f\u0942\u0928\u0924\u092e \u20b9"
                                            + activity.minAmount + " \u2014 \u0905\u0927\u093f\u0915\u0924\u092e \u20b9"
                                            + activity.maxAmount);
                                    activity.limitsText.setVisibility(View.VISIBLE);
                                } else {
                                    activity.limitsText.setVisibility(View.GONE);
                                }
                                // Current time of day in minutes, compared against the withdrawal window.
                                Calendar now = Calendar.getInstance();
                                // Minutes since midnight; for example 14:30 gives 870.
                                int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                                int start = WithdrawActivity.parseMinutes(activity.startTime);
                                int end = WithdrawActivity.parseMinutes(activity.endTime);
                                // The window includes its start and excludes its end: if start
                                // parses to 420 and end to 960, a time of 959 is open and 960 is
                                // closed. A window whose end is not after its start never opens.
                                if (minutes >= start && minutes < end) {
                                    activity.closedImage.setVisibility(View.GONE);
                                    activity.closedLayout.setVisibility(View.GONE);
                                    activity.openLayout.setVisibility(View.VISIBLE);
                                    activity.inputLayout.setVisibility(View.VISIBLE);
                                    activity.submitButton.setEnabled(true);
                                    // The banner is loaded only in the open state and only for an
                                    // http URL; WithdrawCallback variant 2 is passed as the last
                                    // loadImage argument.
                                    String url = jSONObject.optString("wdn_image_url", "").trim();
                                    if (url.startsWith("http")) {
                                        activity.bannerImage.setVisibility(View.VISIBLE);
                                        activity.loadImage(url, activity.bannerImage, null, new WithdrawCallback(activity, 2));
                                        return;
                                    }
                                    activity.bannerImage.setVisibility(View.GONE);
                                    return;
                                }
                                // The closed state hides the form and banner and disables submit,
                                // so no request can be sent outside the window.
                                activity.openLayout.setVisibility(View.GONE);
                                activity.inputLayout.setVisibility(View.GONE);
                                activity.bannerImage.setVisibility(View.GONE);
                                activity.submitButton.setEnabled(false);
                                activity.closedLayout.setVisibility(View.VISIBLE);
                                // closedMessageText may be null; when present it shows both window
                                // times as formatted by WithdrawActivity.formatTime.
                                if (activity.closedMessageText != null) {
                                    String startText = WithdrawActivity.formatTime(activity.startTime);
                                    String endText = WithdrawActivity.formatTime(activity.endTime);
                                    activity.closedMessageText.setText("\u0928\u093f\u0915\u093e\u0938\u0940 \u0915\u093e \u0938\u092e\u092f \u0938\u0941\u092c\u0939 "
                                            + startText + " \u0938\u0947 \u0936\u093e\u092e " + endText
                                            + " \u0924\u0915 \u0939\u0948\u0964");
                                }
                                // The closed image is loaded only for an http URL, with
                                // WithdrawCallback variants 0 and 1 as the two callbacks.
                                String closedUrl = jSONObject.optString("wd_close_image_url", "").trim();
                                if (closedUrl.startsWith("http")) {
                                    activity.loadImage(closedUrl, activity.closedImage, new WithdrawCallback(activity, 0),
                                            new WithdrawCallback(activity, 1));
                                }
                                return;
                            }
                        } catch (Exception unused) {
                            // Falls through to the default hint below.
                        }
                    }
                    // Fallback for a non-"ok" status, a JSON status other than "success", or a
                    // parse error; it shows the generic hint and enables input without checking
                    // the time window.
                    activity.limitsText.setText("Amount \u0926\u0930\u094d\u091c \u0915\u0930\u0947\u0902");
                    activity.inputLayout.setVisibility(View.VISIBLE);
                    activity.submitButton.setEnabled(true);
                    return;
                }
            default:
                {
                    // Any caseIndex not listed lands here and is treated as a withdrawal request
                    // result; OK is handled by DialogClickHandler variant 2 rather than
                    // ResultDialogListener.
                    WithdrawActivity activity = (WithdrawActivity) target;
                    activity.setLoading(false);
                    String result = (String) payload;
                    boolean success = result.startsWith("success");
                    String message = result.contains(":") ? result.substring(result.indexOf(':') + 1) : result;
                    new AlertDialog.Builder(activity).setTitle(success ? "\u2705 Success" : "\u274c Error")
                            .setMessage(message).setCancelable(false)
                            .setPositiveButton("OK", new DialogClickHandler(activity, 2)).show();
                    return;
                }
        }
    }
}
