/*
 * Shows the payment QR code and UPI details for the amount chosen on the previous screen, and
 * routes the user to one of two proof steps. onCreate reads the amount and site URL from the
 * Intent, wires the copy, UTR, upload, retry and navigation buttons, and calls loadQrData. That
 * switches to the loading state and queues a BackgroundTask on a single-thread executor. idx,
 * upiId and qrImageUrl start empty; they and the three state views are public fields. Both proof
 * paths return through resultLauncher, which passes RESULT_OK up to this screen's caller and
 * closes it.
 */
package com.zenvavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BackgroundTask;
import unnamed.BaseActivity;

/**
 * DownloadQrActivity
 * Shows the payment QR code.
 * Options: Enter UTR or Upload Screenshot
 */
public class DownloadQrActivity extends BaseActivity {

    public String siteUrl = "";
    public int amount = 0;
    public String idx = "";
    /**
     * Read by the copy button, which treats null or empty as not loaded yet.
     */
    public String upiId = "";
    public String qrImageUrl = "";

    public View loadingView;
    public View contentView;
    public View errorView;
    public SwipeRefreshLayout swipeRefresh;
    public ImageView qrImage;
    public TextView amountText;
    public TextView upiText;
    public TextView errorText;

    /**
     * One worker thread, so repeated loads run one after another; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Serves both EnterUtrActivity and UploadScreenshotActivity. RESULT_OK from either is passed
     * to this screen's caller, which is AddFundActivity's resultLauncher when started from there,
     * so the whole flow closes.
     */
    public final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                    setResult(android.app.Activity.RESULT_OK);
                    finish();
                }
            });

    // Launcher for picking screenshot from gallery
    public final ActivityResultLauncher<Intent> screenshotLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only a successful pick with a non-null Uri continues; cancelling the picker does
                // nothing. The Uri travels as the string extra "screenshot_uri" with the amount
                // and site URL, and the start goes through resultLauncher so its RESULT_OK is
                // forwarded too.
                if (result.getResultCode() == android.app.Activity.RESULT_OK &&
                        result.getData() != null) {
                    android.net.Uri uri = result.getData().getData();
                    if (uri != null) {
                        Intent intent = new Intent(this, UploadScreenshotActivity.class);
                        intent.putExtra("extra_amount", amount);
                        intent.putExtra("extra_site_url", siteUrl);
                        intent.putExtra("screenshot_uri", uri.toString());
                        resultLauncher.launch(intent);
                    }
                }
            });

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_qr);

        // Defaults to 0 when absent; a missing site URL becomes empty so later concatenations
        // never contain "null".
        amount   = getIntent().getIntExtra("extra_amount", 0);
        siteUrl  = getIntent().getStringExtra("extra_site_url");
        if (siteUrl == null) siteUrl = "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loadingView    = findViewById(R.id.llLoading);
        contentView    = findViewById(R.id.llContent);
        errorView      = findViewById(R.id.llError);
        swipeRefresh   = findViewById(R.id.swipeRefresh);
        qrImage        = findViewById(R.id.ivQr);
        amountText     = findViewById(R.id.tvAmount);
        upiText        = findViewById(R.id.tvUpi);
        errorText      = findViewById(R.id.tvError);

        // Set from the Intent value; for example, 500 shows "₹ 500".
        amountText.setText("₹ " + amount);

        // Copy UPI ID button
        findViewById(R.id.btnCopyUpi).setOnClickListener(v -> {
            String upiToCopy = upiId != null ? upiId : "";
            if (!upiToCopy.isEmpty()) {
                android.content.ClipboardManager cm =
                        (android.content.ClipboardManager) getSystemService(
                                android.content.Context.CLIPBOARD_SERVICE);
                // Replaces the clipboard contents with a plain-text clip labelled "UPI ID".
                cm.setPrimaryClip(android.content.ClipData.newPlainText("UPI ID", upiToCopy));
                Toast.makeText(this, "UPI ID copied!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "UPI ID not loaded yet", Toast.LENGTH_SHORT).show();
            }
        });

        // Enter UTR button
        findViewById(R.id.btnEnterUtr).setOnClickListener(v -> {
            // Passes only the amount and site URL; launched through resultLauncher so a completed
            // UTR entry closes this screen too.
            Intent intent = new Intent(this, EnterUtrActivity.class);
            intent.putExtra("extra_amount", amount);
            intent.putExtra("extra_site_url", siteUrl);
            resultLauncher.launch(intent);
        });

        // Upload screenshot button
        findViewById(R.id.btnUploadScreenshot).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            screenshotLauncher.launch(intent);
        });

        // Retry button
        findViewById(R.id.btnRetry).setOnClickListener(v -> loadQrData());

        // SwipeRefreshLayout colours
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
            // Pull-to-refresh and Retry both call loadQrData, so one background load serves the
            // first load, a retry after an error and a refresh.
            swipeRefresh.setOnRefreshListener(this::loadQrData);
        }

        // Bottom Navigation
        android.view.View.OnClickListener hListener = v -> {
            Intent intent = new Intent(DownloadQrActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, clearing everything above
            // it, and finish() removes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        };
        android.view.View.OnClickListener wListener = v -> {
            Intent intent = new Intent(DownloadQrActivity.this, MainActivity.class);
            intent.putExtra(MoreActivity.EXTRA_MORE_ACTION, "url:" + siteUrl + "/wallet.php");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        };
        findViewById(R.id.navHome).setOnClickListener(hListener);
        findViewById(R.id.navMumbai).setOnClickListener(hListener);
        findViewById(R.id.navWallet).setOnClickListener(wListener);
        findViewById(R.id.navMore).setOnClickListener(v -> {
            Intent intent = new Intent(DownloadQrActivity.this, MoreActivity.class);
            intent.putExtra(MoreActivity.EXTRA_SITE_URL, siteUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
        // ── Mumbai nav visibility ──────────────────────────────────────
        android.view.View mumbaiNav = findViewById(R.id.navMumbai);
        android.view.View profileBtn = findViewById(R.id.navProfile);
        // The cached status defaults to Active; exactly one of Mumbai and profile is made visible,
        // and both lead home.
        boolean showMumbai = ApiManager.isMumbaiActive(this);
        if (mumbaiNav != null) mumbaiNav.setVisibility(showMumbai ? android.view.View.VISIBLE : android.view.View.GONE);
        if (profileBtn != null) {
            profileBtn.setVisibility(showMumbai ? android.view.View.GONE : android.view.View.VISIBLE);
            profileBtn.setOnClickListener(hListener);
        }

        loadQrData();
    }


    /**
     * Shows the loading state (unless a swipe refresh is running) and loads the QR data in the background.
     */
    public final void loadQrData() {
        // While a swipe refresh is running, the current views stay as they are, so refreshing does
        // not blank a QR already on screen; otherwise only the loading view is visible.
        if (swipeRefresh == null || !swipeRefresh.isRefreshing()) {
            loadingView.setVisibility(android.view.View.VISIBLE);
            contentView.setVisibility(android.view.View.GONE);
            errorView.setVisibility(android.view.View.GONE);
        }

        // Each call queues one more BackgroundTask, built with 7 and this activity.
        executor.execute(new BackgroundTask(7, this));
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, behaves as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running load and drops queued ones.
        executor.shutdownNow();
    }
}
