/*
 * Reads a mobile number and password, stops at the first empty one, and queues BackgroundTask case
 * 6 on a single-thread executor. The task posts its reply string back to onLoginResult on the main
 * thread. The login button gets a FormClickListener with case 2, and handleLoginClick does the
 * checks and starts the task. The mobile and password fields are set on the main thread before the
 * task is queued, because the task reads them from there. On success, control goes to MainActivity
 * with a url action and this screen closes.
 */
package com.zenvavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.ClearableInput;
import unnamed.FormClickListener;
import unnamed.PasswordField;

/**
 * Login with mobile and password. The site's session cookie is kept in CookieManager (by
 * BackgroundTask), so the home WebView and the other screens share it.
 */
public class LoginActivity extends BaseActivity {

    public String siteUrl = "";
    public String mobile;
    public String password;
    public EditText mobileInput;
    public EditText passwordInput;
    public View loginButton;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Without the extra, siteUrl stays empty and case 6 posts to the login path alone.
        siteUrl = getIntent().getStringExtra(MoreActivity.EXTRA_SITE_URL);
        if (siteUrl == null) siteUrl = "";

        mobileInput = findViewById(R.id.etMobile);
        passwordInput = findViewById(R.id.etPassword);
        loginButton = findViewById(R.id.btnLogin);
        TextView toggle = findViewById(R.id.btnShowPassword);
        findViewById(R.id.btnClear).setOnClickListener(new FormClickListener(0, new ClearableInput(mobileInput)));
        toggle.setOnClickListener(new FormClickListener(3, new PasswordField(passwordInput, toggle)));
        loginButton.setOnClickListener(new FormClickListener(2, this));
        findViewById(R.id.tvRegister).setOnClickListener(v -> startActivity(
                new Intent(this, RegisterActivity.class).putExtra(MoreActivity.EXTRA_SITE_URL, siteUrl)));
    }

    public static void handleLoginClick(LoginActivity activity, View view) {
        // The password is checked only when a mobile number was given, so only the first empty
        // field shows an error, and a null password covers both failures.
        activity.mobile = required(activity.mobileInput, "Enter mobile number");
        activity.password = activity.mobile == null ? null : required(activity.passwordInput, "Enter password");
        if (activity.password == null) return;
        // The button stays disabled until onLoginResult turns it back on, so a second tap can't
        // queue a second request while one is running.
        view.setEnabled(false);
        activity.executor.execute(new BackgroundTask(6, activity));
    }

    /** Result of BackgroundTask 6; a success opens the home screen on the site with the session. */
    public final void onLoginResult(String result) {
        // This runs before the branch, so the button comes back on for failures and successes
        // alike.
        loginButton.setEnabled(true);
        if (!result.startsWith("success:")) {
            // Everything after the first colon is shown, so "error:Server error 500" shows "Server
            // error 500".
            Toast.makeText(this, result.substring(result.indexOf(':') + 1), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is reused and gets
        // this intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity takes the text after "url:" as the page to load, here the site root.
        intent.putExtra(MoreActivity.EXTRA_MORE_ACTION, "url:" + siteUrl);
        startActivity(intent);
        finish();
    }

    /** The field's text, or null after the error is shown on the field when it is empty. */
    static String required(EditText input, String error) {
        // Input that is only whitespace counts as empty.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            input.setError(error);
            return null;
        }
        return text;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow drops a queued task and interrupts a running one.
        executor.shutdownNow();
    }
}
