/*
 * Loads the withdrawal settings on creation with BackgroundTask case 3, whose reply reaches the
 * main thread through handler as ActivityUpdateTask 10. The submit button stays disabled until
 * that load. submit checks the typed amount against minAmount and maxAmount, stores it in amount
 * and queues case 4, which reads amount and siteUrl on the executor thread. formatTime and
 * parseMinutes turn the settings' hh:mm:ss times into display text and into minutes after
 * midnight. loadImage wraps Glide with success and failure callbacks.
 */
package com.zenvavel.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BackgroundTask;
import unnamed.BaseActivity;

/**
 * Withdrawal: the settings (BackgroundTask 3 -> ActivityUpdateTask 10) give the limits and the
 * daily time window; inside it an amount is submitted (BackgroundTask 4 -> ActivityUpdateTask's
 * default case).
 */
public class WithdrawActivity extends BaseActivity {

    public String siteUrl = "";
    /**
     * Both stay 0 until the settings load; a maximum of 0 turns off the upper check in submit.
     */
    public int minAmount = 0;
    public int maxAmount = 0;
    public int amount = 0;
    /**
     * These are times as the settings give them, for formatTime and parseMinutes.
     */
    public String startTime = "";
    public String endTime = "";

    public View loadingProgress;
    public TextView limitsText;
    public View openLayout;
    public View closedLayout;
    public View inputLayout;
    public ImageView bannerImage;
    public ImageView closedImage;
    public TextView closedMessageText;
    public EditText amountInput;
    public View submitButton;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        siteUrl = getIntent().getStringExtra(MoreActivity.EXTRA_SITE_URL);
        if (siteUrl == null) siteUrl = "";

        loadingProgress = findViewById(R.id.loadingProgress);
        limitsText = findViewById(R.id.tvLimits);
        openLayout = findViewById(R.id.llOpen);
        closedLayout = findViewById(R.id.llClosed);
        inputLayout = findViewById(R.id.amountLayout);
        bannerImage = findViewById(R.id.ivBanner);
        closedImage = findViewById(R.id.ivClosed);
        closedMessageText = findViewById(R.id.tvClosedMessage);
        amountInput = findViewById(R.id.etAmount);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(v -> submit());
        // Enabled by the settings load.
        submitButton.setEnabled(false);
        // Settings are requested at once; only case 3 runs until they answer.
        executor.execute(new BackgroundTask(3, this));
    }

    private void submit() {
        String text = amountInput.getText().toString().trim();
        if (text.isEmpty()) {
            amountInput.setError("Enter amount");
            return;
        }
        int value;
        try {
            // Signs are accepted, so "-5" parses and then fails the minimum check.
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // Too many digits for an int: outside any limit.
            amountInput.setError("Enter amount between ₹" + minAmount + " - ₹" + maxAmount);
            return;
        }
        // Without loaded limits (maximum 0) only the minimum is checked.
        if (value < minAmount || (maxAmount > 0 && value > maxAmount)) {
            amountInput.setError("Enter amount between ₹" + minAmount + " - ₹" + maxAmount);
            return;
        }
        // The amount is stored in the field because case 4 reads it from the executor thread.
        amount = value;
        // This disables submit, so one amount at a time is sent.
        setLoading(true);
        executor.execute(new BackgroundTask(4, this));
    }

    public final void setLoading(boolean loading) {
        loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!loading);
    }

    /** Loads url into view with Glide; onLoaded (may be null) or onFailed runs after. */
    public final void loadImage(String url, ImageView view, Runnable onLoaded, Runnable onFailed) {
        Glide.with(this).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (onFailed != null) onFailed.run();
                // Returning false lets Glide carry on with its own handling, so the target still
                // gets its error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource) {
                if (onLoaded != null) onLoaded.run();
                // Returning false lets Glide still set the image on the view after the callback.
                return false;
            }
        }).into(view);
    }

    /** "16:00:00" -> "4:00" (12-hour clock); text it can't read comes back as it is. */
    public static String formatTime(String time) {
        try {
            String[] parts = time.split(":");
            // The modulo turns 0 and 12 into 0, which prints as 12: "00:15:00" gives "12:15" and
            // "13:05:00" gives "1:05". No AM or PM is added.
            int hour = Integer.parseInt(parts[0]) % 12;
            // Text with no colon throws on parts[1], and the input comes back unchanged.
            return (hour == 0 ? 12 : hour) + ":" + parts[1];
        } catch (Exception e) {
            return time;
        }
    }

    /** "07:30:00" -> 450 minutes after midnight; text it can't read gives 0. */
    public static int parseMinutes(String time) {
        try {
            String[] parts = time.split(":");
            // Seconds are ignored, so "23:59:59" gives 1439.
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            // A result of 0 is also midnight, so unreadable text can't be told apart from "00:00".
            return 0;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }
}
