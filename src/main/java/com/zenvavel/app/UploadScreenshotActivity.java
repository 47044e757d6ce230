/*
 * Shows the amount and a Glide preview of the picked image. On submit it disables the button and
 * queues BackgroundTask case 5, which builds a multipart upload from amount, siteUrl and
 * screenshotUri. The reply comes back to the main thread through handler. The fields are set in
 * onCreate before any submit, since the task reads them from its own thread.
 */
package com.zenvavel.app;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BackgroundTask;
import unnamed.BaseActivity;

/**
 * Sends the picked payment screenshot (extra screenshot_uri) for the amount: BackgroundTask 5 ->
 * ActivityUpdateTask 9.
 */
public class UploadScreenshotActivity extends BaseActivity {

    public int amount = 0;
    public String siteUrl = "";
    public String screenshotUri = "";
    public View progressBar;
    public View submitButton;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_screenshot);
        // A missing extra gives 0.
        amount = getIntent().getIntExtra("extra_amount", 0);
        siteUrl = getIntent().getStringExtra("extra_site_url");
        if (siteUrl == null) siteUrl = "";
        screenshotUri = getIntent().getStringExtra("screenshot_uri");

        ((TextView) findViewById(R.id.tvAmount)).setText("₹ " + amount);
        // The same URI string is parsed again by case 5 when it reads the file.
        Glide.with(this).load(Uri.parse(screenshotUri)).into((ImageView) findViewById(R.id.ivPreview));
        progressBar = findViewById(R.id.progressBar);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(v -> {
            // Loading is set first, so the disabled button stops a second upload from being
            // queued.
            setLoading(true);
            executor.execute(new BackgroundTask(5, this));
        });
    }

    /**
     * This shows the progress bar and disables the button together, and the reverse for false.
     */
    public final void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!loading);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }
}
