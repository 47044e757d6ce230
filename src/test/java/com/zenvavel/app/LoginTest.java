/*
 * Robolectric tests of logging in and registering against the stub server, starting from the
 * launcher with no session. Login and register send their forms in the background and finish their
 * screen on success; a refusal shows a toast or a field error and keeps the screen open. Helpers
 * fill and submit each form. The tests also cover the password show/hide toggle, the clear button
 * and the chat button that reads the cached number.
 */
package com.zenvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private LoginActivity logInAs(String mobile, String password) {
        LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class));
        type(login, R.id.etMobile, mobile);
        type(login, R.id.etPassword, password);
        click(login, R.id.btnLogin);
        return login;
    }

    private static RegisterActivity register(RegisterActivity register, String name, String mobile, String password) {
        type(register, R.id.etName, name);
        type(register, R.id.etMobile, mobile);
        type(register, R.id.etPassword, password);
        click(register, R.id.btnRegister);
        return register;
    }

    @Test
    public void fromTheLauncherAUserLogsInAndHomeShowsTheSiteWithTheSession() {
        MainActivity home = launch();
        // With no session home starts the login screen instead of loading the site; it decides
        // this in the background, so the test waits for the started activity.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = next(home);
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(shadowOf(home.webView).getLastLoadedUrl());

        LoginActivity login = open(LoginActivity.class, opened);
        type(login, R.id.etMobile, "9000000001");
        type(login, R.id.etPassword, "demo123");
        click(login, R.id.btnLogin);
        await(login::isFinishing);
        // Login finishes by sending an intent back to home; handing it to onNewIntent makes home
        // load the site with the new session cookie.
        home.onNewIntent(next(login));
        assertEquals(stub.url, shadowOf(home.webView).getLastLoadedUrl());
        assertNotNull(CookieManager.getInstance().getCookie(stub.url));
    }

    @Test
    public void aNewUserRegistersFromTheLoginScreenThenLogsIn() {
        LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class));
        click(login, R.id.tvRegister);
        Intent opened = next(login);
        assertEquals(RegisterActivity.class.getName(), opened.getComponent().getClassName());

        RegisterActivity register = open(RegisterActivity.class, opened);
        register(register, "Asha", "9111111111", "pass42");
        await(register::isFinishing);
        // A successful registration finishes its screen and asks for a log-in, which then succeeds
        // with the new mobile number and password.
        assertEquals("Registered Asha, please log in", ShadowToast.getTextOfLatestToast());
        LoginActivity again = logInAs("9111111111", "pass42");
        await(again::isFinishing);
    }

    @Test
    public void refusedFormsShowTheirError() {
        // An empty mobile number is caught before any request, as a field error.
        LoginActivity login = logInAs("", "demo123");
        assertEquals("Enter mobile number", ((EditText) login.findViewById(R.id.etMobile)).getError().toString());
        login = logInAs("9000000001", "wrong");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid mobile number or password", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the screen open and the login button enabled again for another
        // try.
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

        RegisterActivity register = register(open(RegisterActivity.class, intent(RegisterActivity.class)), "Demo", "9000000001", "x");
        // The exact text is awaited because an earlier toast could still be the latest one.
        await(() -> "Mobile number 9000000001 is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
        // An empty password is refused locally with an error on the password field.
        register(register, "Demo", "9222222222", "");
        assertEquals("Enter password", ((EditText) register.findViewById(R.id.etPassword)).getError().toString());
    }

    @Test
    public void passwordShowHideKeepsTheCursorAndClearEmptiesTheMobile() {
        LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class));
        EditText password = login.findViewById(R.id.etPassword);
        TextView toggle = login.findViewById(R.id.btnShowPassword);
        password.setText("secret");
        password.setSelection(3);
        toggle.performClick();
        assertNull(password.getTransformationMethod());
        // The cursor set at 3 is still at 3 after the text is shown, and the button word offers
        // the opposite action.
        assertEquals(3, password.getSelectionEnd());
        assertEquals("Hide", toggle.getText().toString());
        toggle.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Show", toggle.getText().toString());

        type(login, R.id.etMobile, "900");
        password.requestFocus();
        // Clear empties the mobile field and moves focus there from the password field.
        click(login, R.id.btnClear);
        assertEquals("", ((EditText) login.findViewById(R.id.etMobile)).getText().toString());
        assertTrue(login.findViewById(R.id.etMobile).hasFocus());
    }

    @Test
    public void whatsAppOpensTheChatOrSaysThereIsNoNumber() {
        // Fetching the config caches the contact number that the register screen reads on click.
        new ApiManager(RuntimeEnvironment.getApplication()).fetchBaseUrl(null);
        await(() -> new ApiManager(RuntimeEnvironment.getApplication()).hasCachedUrl());
        RegisterActivity register = open(RegisterActivity.class, intent(RegisterActivity.class));
        assertTrue(register.findViewById(R.id.btnWhatsApp).isShown());
        click(register, R.id.btnWhatsApp);
        // The cached number, +91 90000 00049 in the API test, goes into the opened chat address
        // with the plus and spaces removed.
        assertEquals("https://wa.me/919000000049", next(register).getDataString());

        // The word none counts as no number: once it is cached the click only toasts and starts
        // nothing.
        stub.config.put("whatsapp", "none");
        new ApiManager(RuntimeEnvironment.getApplication()).fetchBaseUrl(null);
        await(() -> "none".equals(new ApiManager(RuntimeEnvironment.getApplication()).getCachedWhatsApp()));
        click(register, R.id.btnWhatsApp);
        assertEquals("WhatsApp number not available", ShadowToast.getTextOfLatestToast());
        assertNull(next(register));
    }
}
