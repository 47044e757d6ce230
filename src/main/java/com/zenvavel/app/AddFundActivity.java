/*
 * Collects a top-up amount, checks it against a minimum and a maximum, and hands it on to the QR
 * payment screen. onCreate reads the site URL and an optional prefill amount from the launching
 * Intent. It then wires the preset buttons and the bottom navigation, and queues a BackgroundTask
 * on a single-thread executor while a progress bar shows. minAmount and maxAmount start at 0 and
 * are public fields, and the Proceed button starts disabled. proceedToUtr validates the entered
 * text against those limits and launches DownloadQrActivity; a RESULT_OK coming back is passed up
 * to this screen's caller before it finishes.
 */
package com.zenvavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AmountPresetClickListener;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;

/**
 * AddFundActivity
 * Amount entry with quick presets; limits are loaded in the background.
 */
public class AddFundActivity extends BaseActivity {

    /**
     * Never left null: onCreate replaces a missing extra with an empty string, so the URL
     * concatenations in the navigation listeners never produce "null".
     */
    public String siteUrl = "";
    /**
     * proceedToUtr accepts only amounts within minAmount..maxAmount inclusive, so while both are
     * still 0 only an entered 0 would pass.
     */
    public int minAmount = 0;
    public int maxAmount = 0;

    public TextInputEditText etAmount;
    public TextView tvLimits;
    public TextView tvAnnouncement;
    public ImageView ivAnnouncement;
    public ProgressBar progressBar;
    public MaterialButton btnProceed;
    /**
     * One worker thread, so background tasks queued from this screen run one at a time, in order;
     * onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread, where views may be
     * touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires. Only RESULT_OK is forwarded: this activity returns RESULT_OK to its own caller and
     * closes, so a finished payment unwinds the whole flow, while a cancel leaves the user here.
     */
    public final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                    setResult(android.app.Activity.RESULT_OK);
                    finish();
                }
            });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund);

        siteUrl          = getIntent().getStringExtra("extra_site_url");
        if (siteUrl == null) siteUrl = "";
        // 0 when the extra is absent; only positive values prefill the field, so 0 or a negative
        // value leaves it empty.
        int prefillAmount = getIntent().getIntExtra("extra_amount", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tvLimits        = findViewById(R.id.tvLimits);
        progressBar     = findViewById(R.id.configProgress);
        etAmount        = findViewById(R.id.etAmount);
        ivAnnouncement  = findViewById(R.id.ivAnnouncement);
        tvAnnouncement  = findViewById(R.id.tvAnnouncement);
        btnProceed      = findViewById(R.id.btnProceed);

        if (prefillAmount > 0) {
            etAmount.setText(String.valueOf(prefillAmount));
        }

        // Quick amount buttons
        int[] btnIds = {R.id.btn100, R.id.btn200, R.id.btn500, R.id.btn1000};
        // amounts[i] pairs with btnIds[i] by index, so both arrays must keep the same length and
        // order; for example, R.id.btn500 gets 500.
        int[] amounts = {100, 200, 500, 1000};
        for (int i = 0; i < btnIds.length; i++) {
            MaterialButton btn = findViewById(btnIds[i]);
            btn.setOnClickListener(new AmountPresetClickListener(this, amounts[i]));
        }

        // Starts disabled so proceedToUtr cannot run until something enables the button; the
        // listener is attached now so it works as soon as that happens.
        btnProceed.setEnabled(false);
        btnProceed.setOnClickListener(v -> proceedToUtr());

        // Bottom Navigation
        android.view.View.OnClickListener hListener = v -> {
            Intent intent = new Intent(AddFundActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP drops every activity above an existing MainActivity and
            // delivers this Intent to that instance instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        };
        android.view.View.OnClickListener wListener = v -> {
            Intent intent = new Intent(AddFundActivity.this, MainActivity.class);
            intent.putExtra(MoreActivity.EXTRA_MORE_ACTION, "url:" + siteUrl + "/wallet.php");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        };
        // Home and Mumbai share one listener, and the profile button reuses it below, so all three
        // return to MainActivity without extras.
        findViewById(R.id.navHome).setOnClickListener(hListener);
        findViewById(R.id.navMumbai).setOnClickListener(hListener);
        findViewById(R.id.navWallet).setOnClickListener(wListener);
        findViewById(R.id.navMore).setOnClickListener(v -> {
            Intent intent = new Intent(AddFundActivity.this, MoreActivity.class);
            intent.putExtra(MoreActivity.EXTRA_SITE_URL, siteUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
        // ── Mumbai nav visibility ──────────────────────────────────────
        android.view.View mumbaiNav = findViewById(R.id.navMumbai);
        android.view.View profileBtn = findViewById(R.id.navProfile);
        // The cached status defaults to Active when none was saved; Mumbai and profile are
        // alternatives, and exactly one of them is made visible.
        boolean showMumbai = ApiManager.isMumbaiActive(this);
        if (mumbaiNav != null) mumbaiNav.setVisibility(showMumbai ? android.view.View.VISIBLE : android.view.View.GONE);
        if (profileBtn != null) {
            profileBtn.setVisibility(showMumbai ? android.view.View.GONE : android.view.View.VISIBLE);
            profileBtn.setOnClickListener(hListener);
        }

        // Load limits in the background
        progressBar.setVisibility(android.view.View.VISIBLE);
        tvLimits.setText("लोड हो रहा है...");
        // BackgroundTask, built with 2 and this activity, runs on the executor's worker thread
        // while the placeholder text and progress bar show.
        executor.execute(new BackgroundTask(2, this));
    }


    /**
     * Text is trimmed first, so " 250 " parses as 250. With limits 100 and 5000 that passes, while
     * "50" or "99999999999" (too large for int) both set the error "Enter amount between ₹100 -
     * ₹5000" on the field. A blank field shows a toast instead.
     */
    private void proceedToUtr() {
        String amtText = etAmount.getText() != null
                ? etAmount.getText().toString().trim() : "";
        if (TextUtils.isEmpty(amtText)) {
            Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show();
            return;
        }
        int amount;
        try {
            amount = Integer.parseInt(amtText);
        } catch (NumberFormatException e) {
            // Too many digits for an int: outside any limit.
            etAmount.setError("Enter amount between ₹" + minAmount + " - ₹" + maxAmount);
            return;
        }
        // Both bounds are inclusive: an amount equal to minAmount or maxAmount is accepted.
        if (amount < minAmount || amount > maxAmount) {
            etAmount.setError("Enter amount between ₹" + minAmount + " - ₹" + maxAmount);
            return;
        }

        Intent intent = new Intent(this, DownloadQrActivity.class);
        intent.putExtra("extra_amount", amount);
        intent.putExtra("extra_site_url", siteUrl);
        // The limits go along with the amount; the QR screen reads only the amount and site URL.
        intent.putExtra("extra_min_amount", minAmount);
        intent.putExtra("extra_max_amount", maxAmount);
        // Launched through resultLauncher rather than startActivity, so the RESULT_OK handler
        // above can react when the payment flow completes.
        resultLauncher.launch(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, behaves as Back; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running BackgroundTask and drops queued ones.
        executor.shutdownNow();
    }
}
