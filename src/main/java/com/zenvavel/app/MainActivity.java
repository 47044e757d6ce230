/*
 * Hosts the site in a WebView and decides what to load from the more_action extra of each intent,
 * whether it arrives in onCreate or in onNewIntent. Until siteUrl is known, ApiManager supplies it
 * from its cache or a fetch, which answers through onSuccess or onError. onSuccess queues
 * BackgroundTask case 0 to probe the site, and its result reaches handleBackgroundResult. That
 * method sets siteUrl, then opens the login screen when CookieManager has no cookie for the site,
 * or else loads pendingUrl or the root. After every page load a script looks for a password input,
 * and a "true" answer opens the login screen again.
 */
package com.zenvavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.JsValueCallback;

/**
 * Home and launcher: the site in a WebView, above the bottom navigation. The site URL comes from
 * the cache or the config server, and BackgroundTask 0 checks that it, or the backup URL, answers.
 * Other screens send more_action ("url:<page>", "refresh", "full_refresh"); a push offer sends
 * show_offer.
 */
public class MainActivity extends BaseActivity implements ApiManager.ApiResponseListener {

    /** Polled after each page load: true when the page shows a login form, so the session has gone. */
    private static final String LOGIN_FORM_CHECK = "document.querySelector('input[type=password]') != null";

    /**
     * Null until a probe succeeds; while it is null, openPage ignores the tabs.
     */
    public String siteUrl;
    /** A page asked for before the site URL was known; it is loaded once it is. */
    public String pendingUrl;
    public WebView webView;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        // The login check in onPageFinished runs as script, so JavaScript is turned on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // evaluateJavascript returns the expression's value as JSON, so a page with a
                // password field yields the string "true".
                view.evaluateJavascript(LOGIN_FORM_CHECK, new JsValueCallback(MainActivity.this, view, 0));
            }
        });

        findViewById(R.id.navHome).setOnClickListener(v -> openPage(""));
        // Home and Mumbai both load the site root; showNav makes only one of Mumbai and Profile
        // visible.
        findViewById(R.id.navMumbai).setOnClickListener(v -> openPage(""));
        findViewById(R.id.navWallet).setOnClickListener(v -> openPage("/wallet.php"));
        findViewById(R.id.navProfile).setOnClickListener(v -> openPage("/profile.php"));
        findViewById(R.id.navMore).setOnClickListener(v -> startActivity(
                new Intent(this, MoreActivity.class).putExtra(MoreActivity.EXTRA_SITE_URL, siteUrl)));
        // The tabs are set from the config before any page is loaded.
        showNav();
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the latest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getStringExtra(MoreActivity.EXTRA_MORE_ACTION);
        // Forgetting siteUrl makes the check below fetch the URL again and repeat the probe.
        if ("full_refresh".equals(action)) {
            new ApiManager(this).clearCache();
            siteUrl = null;
        } else if ("refresh".equals(action)) {
            // This reloads the current page; if siteUrl is still null, the site is loaded below
            // anyway.
            webView.reload();
        } else if (action != null && action.startsWith("url:")) {
            // The 4 skips "url:", so "url:<site>/wallet.php" leaves the full page URL, not just a
            // path.
            pendingUrl = action.substring(4);
        }
        // With no site yet, the page waits for handleBackgroundResult. Otherwise it loads now and
        // is cleared, so a later intent won't load it again.
        if (siteUrl == null) {
            loadSite();
        } else if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);
            pendingUrl = null;
        }
        // The offer is checked independently of any more_action.
        if (intent.getBooleanExtra("show_offer", false)) {
            OfferDialog.show(this, getString(R.string.app_name), intent.getStringExtra("offer_text"),
                    intent.getStringExtra("offer_image"));
        }
    }

    private void loadSite() {
        ApiManager api = new ApiManager(this);
        // A cached URL skips the config fetch but still goes through the probe in onSuccess.
        if (api.hasCachedUrl()) {
            onSuccess(api.getCachedBaseUrl());
        } else {
            api.fetchBaseUrl(this);
        }
    }

    @Override
    public final void onSuccess(String baseUrl) {
        // Case 0 takes both URLs from ApiManager's cache, tries the main one and then the backup,
        // and answers through handleBackgroundResult.
        executor.execute(new BackgroundTask(0, this));
    }

    @Override
    public final void onError(String error) {
        // The "error:" prefix sends the message to handleBackgroundResult's toast branch.
        handleBackgroundResult(this, "error:" + error);
    }

    /** Result of BackgroundTask 0, through ActivityUpdateTask 7: "success:<site>" or "error:<message>". */
    public static void handleBackgroundResult(MainActivity activity, String result) {
        if (!result.startsWith("success:")) {
            Toast.makeText(activity, result.substring(result.indexOf(':') + 1), Toast.LENGTH_LONG).show();
            return;
        }
        // 8 is the length of "success:", so the rest is the site URL.
        activity.siteUrl = result.substring(8);
        activity.showNav();
        // No cookie for the site means no session, so login comes first and pendingUrl stays set.
        if (CookieManager.getInstance().getCookie(activity.siteUrl) == null) {
            activity.openLogin();
            return;
        }
        // Clearing pendingUrl after loading it keeps a later probe from loading it again.
        activity.webView.loadUrl(activity.pendingUrl != null ? activity.pendingUrl : activity.siteUrl);
        activity.pendingUrl = null;
    }

    /** The value of LOGIN_FORM_CHECK (mode 0) for the page in webView. */
    public static void onLoginPollResult(MainActivity activity, int mode, WebView webView, String value) {
        // Only the exact string "true" counts; "false" or "null" leave the page as it is.
        if ("true".equals(value)) {
            activity.openLogin();
        }
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class).putExtra(MoreActivity.EXTRA_SITE_URL, siteUrl));
    }

    private void openPage(String path) {
        if (siteUrl != null) webView.loadUrl(siteUrl + path);
    }

    private void showNav() {
        // When the config marks Mumbai active, the Mumbai tab takes the Profile tab's place, so
        // exactly one of the two is shown.
        boolean mumbai = ApiManager.isMumbaiActive(this);
        findViewById(R.id.navMumbai).setVisibility(mumbai ? View.VISIBLE : View.GONE);
        findViewById(R.id.navProfile).setVisibility(mumbai ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }
}
