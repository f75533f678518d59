package com.torvelio.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge that loads
        // them.
        registerPlugin(AlarmSoundPlugin.class);
        registerPlugin(SaveVideoPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(ScreenCapturePlugin.class);
        super.onCreate(savedInstanceState);

        // Never load from the WebView cache
        WebView webView = getBridge().getWebView();
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

        // Clear the cache once per new APK install so the first launch after
        // an update doesn't load stale JS from before
        try {
            // The APK file's modification time changes with each install or update. The default of
            // 0 means the very first launch always clears.
            long lastUpdate = new java.io.File(getApplicationInfo().sourceDir).lastModified();
            android.content.SharedPreferences prefs = getSharedPreferences("app_cache", MODE_PRIVATE);
            long stored = prefs.getLong("apk_modified", 0);
            if (lastUpdate != stored) {
                webView.clearCache(true);
                prefs.edit().putLong("apk_modified", lastUpdate).apply();
            }
        } catch (Exception e) {
            // If the check itself fails, the cache is cleared anyway rather than risk serving old
            // files.
            webView.clearCache(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() would keep returning the launch intent instead of the one from
        // a tapped notification.
        setIntent(intent);
    }
}
