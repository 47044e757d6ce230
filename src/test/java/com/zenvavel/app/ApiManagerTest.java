/*
 * Tests of ApiManager's config fetch against the stub server: the URLs and flags it caches, the
 * backup config source, URL cleanup and its error messages. fetch turns the listener's two
 * callbacks into one string prefixed success: or error:, waiting with await until either has run.
 */
package com.zenvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ApiManagerTest extends AppTest {
    private ApiManager api;

    @Before
    public void createApiManager() {
        api = new ApiManager(RuntimeEnvironment.getApplication());
    }

    private String fetch() {
        // A one-slot array lets the anonymous listener store a result that fetch reads back.
        String[] result = new String[1];
        api.fetchBaseUrl(new ApiManager.ApiResponseListener() {
            @Override
            public void onSuccess(String baseUrl) {
                result[0] = "success:" + baseUrl;
            }

            @Override
            public void onError(String error) {
                result[0] = "error:" + error;
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void fetchesAndCachesTheSiteUrlAndFlags() {
        stub.config.put("mumbai", "Inactive");
        assertEquals("success:" + stub.url, fetch());
        assertTrue(api.hasCachedUrl());
        assertEquals(stub.url, api.getCachedBaseUrl());
        assertEquals("+91 90000 00049", api.getCachedWhatsApp());
        assertTrue(api.isWhatsAppActive());
        assertFalse(ApiManager.isMumbaiActive(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void usesTheBackupConfigUrlWhenThePrimaryFails() {
        stub.primaryDown = true;
        assertEquals("success:" + stub.url, fetch());
    }

    @Test
    public void cutsIndexPhpAndSlashesAndDoesNotCacheNa() {
        stub.config.put("base_url_1", stub.url + "//");
        // Trailing slashes and a trailing index.php are both cut; na means no second URL, so
        // nothing is cached for it.
        stub.config.put("base_url_2", "http://backup.example/index.php");
        assertEquals("success:" + stub.url, fetch());
        assertEquals("http://backup.example", api.getCachedBaseUrl2());
        api.clearCache();
        stub.config.put("base_url_2", "na");
        fetch();
        assertNull(api.getCachedBaseUrl2());
    }

    @Test
    public void reportsAMissingBaseUrlAndAnEmptyArray() {
        stub.config.remove("base_url_1");
        assertEquals("error:base_url_1 field not found in response", fetch());
        // A missing base_url_1 key and an empty config give different errors, and neither caches a
        // URL.
        stub.config.clear();
        assertEquals("error:Empty response array from server", fetch());
        assertFalse(api.hasCachedUrl());
    }

    @Test
    public void clearCacheBringsMumbaiBackToActive() {
        stub.config.put("mumbai", "Inactive");
        fetch();
        assertFalse(api.isMumbaiActive());
        api.clearCache();
        // Clearing the cache also drops the stored mumbai flag, and with no flag stored it reads
        // as active.
        assertTrue(api.isMumbaiActive());
        assertFalse(api.hasCachedUrl());
        assertNull(api.getCachedWhatsApp());
    }
}
