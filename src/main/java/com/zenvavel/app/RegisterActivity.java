/*
 * Checks name, mobile and password in that order, stopping at the first empty one, and then queues
 * BackgroundTask case 8 on its own single-thread executor. The task reads the three fields and
 * hands its reply to onRegisterResult on the main thread. The register and WhatsApp buttons both
 * pass this activity to FormClickListener, with cases 1 and 4. perform is the ActionHandler
 * action. siteUrl, taken from the intent or left empty, goes in front of the register path.
 */
package com.zenvavel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActionHandler;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.FormClickListener;
import unnamed.PasswordField;

/**
 * Registration with name, mobile and password; a success returns to the login screen. The
 * WhatsApp button shows when the config marks WhatsApp active.
 */
public class RegisterActivity extends BaseActivity implements ActionHandler {

    public String siteUrl = "";
    public String name;
    public String mobile;
    public String password;
    public EditText nameInput;
    public EditText mobileInput;
    public EditText passwordInput;
    public View registerButton;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        siteUrl = getIntent().getStringExtra(MoreActivity.EXTRA_SITE_URL);
        // A missing extra leaves siteUrl empty rather than null, so the request URL can still be
        // built.
        if (siteUrl == null) siteUrl = "";

        nameInput = findViewById(R.id.etName);
        mobileInput = findViewById(R.id.etMobile);
        passwordInput = findViewById(R.id.etPassword);
        registerButton = findViewById(R.id.btnRegister);
        TextView toggle = findViewById(R.id.btnShowPassword);
        toggle.setOnClickListener(new FormClickListener(3, new PasswordField(passwordInput, toggle)));
        registerButton.setOnClickListener(new FormClickListener(1, this));
        View whatsApp = findViewById(R.id.btnWhatsApp);
        whatsApp.setOnClickListener(new FormClickListener(4, this));
        // The flag is read once at creation.
        whatsApp.setVisibility(new ApiManager(this).isWhatsAppActive() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void perform() {
        name = LoginActivity.required(nameInput, "Enter your name");
        // Each field is checked only when the one before it passed, so only the first empty field
        // shows its error.
        mobile = name == null ? null : LoginActivity.required(mobileInput, "Enter mobile number");
        password = mobile == null ? null : LoginActivity.required(passwordInput, "Enter password");
        if (password == null) return;
        // The button stays disabled until onRegisterResult turns it back on, so taps can't stack
        // up requests.
        registerButton.setEnabled(false);
        executor.execute(new BackgroundTask(8, this));
    }

    /** Result of BackgroundTask 8: its message is shown, and a success goes back to the login. */
    public final void onRegisterResult(String result) {
        registerButton.setEnabled(true);
        // The message after the first colon is shown for both outcomes, so "error:Server error
        // 404" shows "Server error 404".
        Toast.makeText(this, result.substring(result.indexOf(':') + 1), Toast.LENGTH_LONG).show();
        // Only a success closes the screen; after a failure the form stays filled for another try.
        if (result.startsWith("success:")) finish();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }
}
