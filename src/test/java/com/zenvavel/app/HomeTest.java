/*
 * Robolectric tests of the home screen's web view and of the screens that send it somewhere: the
 * More menu and the payment screens' bottom navigation. Those screens do not load pages; they
 * start MainActivity, or MoreActivity for More, and pass a more_action extra, either url: followed
 * by a full page URL or the words refresh and full_refresh, which home's onNewIntent acts on. The
 * tests read the web view's shadow for the last loaded URL and reload count, and set the mumbai
 * config flag to Inactive to check that the related items hide.
 */
package com.zenvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class HomeTest extends AppTest {

    private static ShadowWebView web(MainActivity home) {
        return shadowOf(home.webView);
    }

    private MainActivity loaded() {
        logIn();
        MainActivity home = launch();
        // Home loads its first page only after the site URL is fetched in the background, so the
        // test waits until some URL has loaded.
        await(() -> web(home).getLastLoadedUrl() != null);
        return home;
    }

    @Test
    public void withASessionHomeShowsTheSiteAndItsNavigation() {
        MainActivity home = loaded();
        assertEquals(stub.url, web(home).getLastLoadedUrl());
        click(home, R.id.navWallet);
        assertEquals(stub.url + "/wallet.php", web(home).getLastLoadedUrl());
        click(home, R.id.navMumbai);
        assertEquals(stub.url, web(home).getLastLoadedUrl());
        // navProfile is hidden here, while homeFollowsTheMoreActions sees it visible once mumbai
        // is Inactive.
        assertEquals(View.GONE, home.findViewById(R.id.navProfile).getVisibility());
        click(home, R.id.navMore);
        Intent more = next(home);
        assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(stub.url, more.getStringExtra("extra_site_url"));
    }

    @Test
    public void eachMoreButtonReachesItsPageOrScreen() {
        // ids and actions are parallel arrays: entry i is a button and the more_action it must
        // send; entries starting with / are expected as url: plus the site URL, the others as
        // literal words.
        int[] ids = {R.id.btnDelhiBetting, R.id.btnMumbaiBetting, R.id.btnWinningHistory, R.id.btnCommissionHistory,
                R.id.btnDelhiResult, R.id.btnMumbaiResult, R.id.navWallet, R.id.navProfile, R.id.btnRefreshApp, R.id.btnResetUrl};
        String[] actions = {"/delhi_betting_history_load_more.php", "/mumbai_betting_history_load_more.php",
                "/winning_history.php", "/commission_history.php", "/delhi_result_history_list.php",
                "/mumbai_result_history_list.php", "/wallet.php", "/profile.php", "refresh", "full_refresh"};
        for (int i = 0; i < ids.length; i++) {
            // A fresh More screen for each button, since each click finishes it.
            MoreActivity more = open(MoreActivity.class, intent(MoreActivity.class));
            click(more, ids[i]);
            Intent sent = next(more);
            assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
            String expected = actions[i].startsWith("/") ? "url:" + stub.url + actions[i] : actions[i];
            assertEquals(expected, sent.getStringExtra("more_action"));
            assertTrue(more.isFinishing());
        }
        MoreActivity more = open(MoreActivity.class, intent(MoreActivity.class));
        Toolbar bar = more.findViewById(R.id.toolbar);
        // The toolbar's navigation button is found by type among its children; clicking it
        // finishes the screen.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(more.isFinishing());
        more = open(MoreActivity.class, intent(MoreActivity.class));
        click(more, R.id.btnAddFund);
        assertEquals(stub.url, next(more).getStringExtra("extra_site_url"));
        click(more, R.id.btnWithdraw);
        Intent withdraw = next(more);
        assertEquals(WithdrawActivity.class.getName(), withdraw.getComponent().getClassName());
        assertEquals(stub.url, withdraw.getStringExtra("extra_site_url"));
    }

    @Test
    public void thePaymentScreensNavigateWithTheSiteUrl() {
        stub.config.put("mumbai", "Inactive");
        ApiManager api = new ApiManager(RuntimeEnvironment.getApplication());
        api.fetchBaseUrl(null);
        // Fetching the config first caches the Inactive mumbai flag that the payment screens read,
        // which hides their Mumbai item.
        await(api::hasCachedUrl);
        for (Class<? extends Activity> screen : List.of(AddFundActivity.class, DownloadQrActivity.class, EnterUtrActivity.class)) {
            int[] ids = {R.id.navHome, R.id.navWallet, R.id.navMore};
            // Home sends no more_action and only returns to MainActivity, More opens MoreActivity
            // with the site URL, and Wallet sends a url: action.
            String[] actions = {null, "url:" + stub.url + "/wallet.php", null};
            for (int i = 0; i < ids.length; i++) {
                Activity activity = open(screen, intent(screen));
                assertEquals(View.GONE, activity.findViewById(R.id.navMumbai).getVisibility());
                click(activity, ids[i]);
                Intent sent = next(activity);
                assertEquals(ids[i] == R.id.navMore ? MoreActivity.class.getName() : MainActivity.class.getName(),
                        sent.getComponent().getClassName());
                assertEquals(actions[i], sent.getStringExtra("more_action"));
                assertEquals(ids[i] == R.id.navMore ? stub.url : null, sent.getStringExtra("extra_site_url"));
                assertTrue(activity.isFinishing());
            }
        }
        EnterUtrActivity utr = open(EnterUtrActivity.class, intent(EnterUtrActivity.class));
        click(utr, R.id.navProfile);
        assertEquals("url:" + stub.url + "/profile.php", next(utr).getStringExtra("more_action"));
    }

    @Test
    public void homeFollowsTheMoreActions() {
        MainActivity home = loaded();
        // onNewIntent is called directly, as the platform would for the already running home.
        home.onNewIntent(new Intent().putExtra("more_action", "url:" + stub.url + "/winning_history.php"));
        assertEquals(stub.url + "/winning_history.php", web(home).getLastLoadedUrl());
        home.onNewIntent(new Intent().putExtra("more_action", "refresh"));
        // refresh reloads the current page instead of loading a URL.
        assertEquals(1, web(home).getReloadInvocations());

        stub.config.put("mumbai", "Inactive");
        // full_refresh drops siteUrl and the ApiManager cache at once, then fetches the config
        // again; the new mumbai flag then shows on both home and More.
        home.onNewIntent(new Intent().putExtra("more_action", "full_refresh"));
        assertNull(home.siteUrl);
        assertFalse(new ApiManager(home).hasCachedUrl());
        await(() -> stub.url.equals(home.siteUrl));
        assertEquals(View.GONE, home.findViewById(R.id.navMumbai).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.navProfile).getVisibility());
        click(home, R.id.navProfile);
        assertEquals(stub.url + "/profile.php", web(home).getLastLoadedUrl());
        MoreActivity more = open(MoreActivity.class, intent(MoreActivity.class));
        assertEquals(View.GONE, more.findViewById(R.id.btnMumbaiResult).getVisibility());
    }

    @Test
    public void fallsBackToBaseUrl2WhenTheSiteDoesNotAnswer() {
        // base_url_1 points at a failing path, so home falls back to base_url_2, whose index.php
        // is cut, leaving the site URL itself.
        stub.config.put("base_url_1", stub.url + "/down");
        stub.config.put("base_url_2", stub.url + "/index.php");
        MainActivity home = loaded();
        assertEquals(stub.url, web(home).getLastLoadedUrl());
    }

    @Test
    public void showsTheErrorWhenNoSiteIsFound() {
        // With an empty config the fetch error's message reaches the user as a toast.
        stub.config.clear();
        launch();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Empty response array from server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageWithALoginFormOpensLogin() {
        MainActivity home = loaded();
        // After a finished page load, clicking Home makes home evaluate JavaScript in the page;
        // the test answers its callback by hand: false starts nothing, true opens the login
        // screen.
        shadowOf(home.webView).performSuccessfulPageLoadClientCallbacks();
        click(home, R.id.navHome);
        await(() -> shadowOf(home.webView).getLastEvaluatedJavascriptCallback() != null);
        ValueCallback<String> poll = shadowOf(home.webView).getLastEvaluatedJavascriptCallback();
        poll.onReceiveValue("false");
        assertNull(next(home));
        poll.onReceiveValue("true");
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
    }
}
