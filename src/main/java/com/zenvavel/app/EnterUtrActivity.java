/*
 * Shows the payment amount passed in the launching intent and lets the user type a UTR, filtered
 * by TextInputFilter. The submit button and each bottom-navigation item get an
 * EnterUtrClickListener that carries this activity and an integer code. The fields are public, so
 * the controller, progress bar and threading helpers can be reached from other classes. setLoading
 * locks the input during work, and onDestroy stops the executor.
 */
package com.zenvavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BaseActivity;
import unnamed.EnterUtrClickListener;
import unnamed.TextInputFilter;
import unnamed.UtrController;

/**
 * Screen where the user enters the UTR / reference number of a payment.
 */
public class EnterUtrActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Stays 0 when the intent has no "extra_amount" extra.
     */
    public int amount = 0;
    /**
     * After onCreate this is never null; a missing extra becomes "".
     */
    public String siteUrl = "";
    public TextInputEditText utrInput;
    public ProgressBar progressBar;
    public UtrController controller;
    /**
     * Runs submitted tasks one at a time, in order, on a single background thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runnables posted here run on the UI thread, where views may be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_utr);
        controller = new UtrController(this);

        Intent intent = getIntent();
        amount = intent.getIntExtra("extra_amount", 0);
        siteUrl = getIntent().getStringExtra("extra_site_url");
        if (siteUrl == null) siteUrl = "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar can be null under a theme without one; the up arrow is handled in
        // onOptionsItemSelected.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.tvAmount)).setText("₹ " + amount);
        utrInput = findViewById(R.id.etUtr);
        utrInput.setFilters(new InputFilter[]{new TextInputFilter(0)});
        progressBar = findViewById(R.id.progressBar);

        findViewById(R.id.btnSubmit).setOnClickListener(new EnterUtrClickListener(this, 0));

        // ── Bottom navigation ───────────────────────
        EnterUtrClickListener goHome = new EnterUtrClickListener(this, 1);
        // Home and Mumbai share the listener with code 1, so both lead to the same action.
        EnterUtrClickListener goWallet = new EnterUtrClickListener(this, 2);
        findViewById(R.id.navHome).setOnClickListener(goHome);
        findViewById(R.id.navMumbai).setOnClickListener(goHome);
        findViewById(R.id.navWallet).setOnClickListener(goWallet);
        findViewById(R.id.navMore).setOnClickListener(new EnterUtrClickListener(this, 3));

        // Show Mumbai button when active, Profile otherwise
        View mumbaiBtn = findViewById(R.id.navMumbai);
        View profileNav = findViewById(R.id.navProfile);
        boolean mumbaiActive = ApiManager.isMumbaiActive(this);
        // Exactly one of Mumbai and Profile is shown, chosen by ApiManager.isMumbaiActive.
        if (mumbaiBtn    != null) mumbaiBtn.setVisibility(mumbaiActive ? View.VISIBLE : View.GONE);
        if (profileNav   != null) profileNav.setVisibility(mumbaiActive ? View.GONE : View.VISIBLE);
        if (profileNav   != null) profileNav.setOnClickListener(new EnterUtrClickListener(this, 4));
    }

    public final void setLoading(boolean loading) {
        // progressBar is not null-checked, so this must be called only after onCreate.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        MaterialButton btn = findViewById(R.id.btnSubmit);
        // Disabling the button and input while loading stops a second submit or edit mid-request.
        if (btn != null) btn.setEnabled(!loading);
        if (utrInput != null) utrInput.setEnabled(!loading);
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones once the screen is gone.
     */
    @Override public final void onDestroy() { super.onDestroy(); executor.shutdownNow(); }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
