/*
 * Launches MainActivity through AppHost under Robolectric and checks the Capacitor bridge it
 * builds: four named plugins registered, and a WebView set to LOAD_NO_CACHE whose cache is cleared
 * on the first launch only. It also checks that a delivered new intent replaces the activity's
 * intent.
 */
package com.torvelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchBuildsTheBridgeWithItsPluginsAndClearsTheCacheOncePerInstall() {
        // Each new AppHost launches a fresh activity, and this is the first launch in the test's
        // install, so clearCache is expected here.
        Bridge bridge = new AppHost().activity.get().getBridge();
        for (String plugin : new String[] {"AlarmSound", "SaveVideo", "AppUpdate", "ScreenCapture"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        WebView webView = bridge.getWebView();
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // The same install launched again keeps its cache.
        WebView again = new AppHost().activity.get().getBridge().getWebView();
        assertFalse(shadowOf(again).wasClearCacheCalled());
    }

    @Test
    public void aNewIntentBecomesTheActivityIntent() {
        AppHost host = new AppHost();
        Intent tapped = new Intent(host.activity.get(), MainActivity.class).putExtra("alarmRoute", "anchor");
        host.activity.newIntent(tapped);
        // assertSame demands the very instance delivered, not an equal copy, so extras such as
        // alarmRoute that are read later come from the tapped intent.
        assertSame(tapped, host.activity.get().getIntent());
    }
}
