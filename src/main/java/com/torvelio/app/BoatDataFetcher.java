package com.torvelio.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the boat's remote feed (apiUrl) and its AIS targets (aisApiUrl) over HTTP. The reads
 * block, so they run on the heartbeat's thread; each gives null when there is nothing usable.
 */
class BoatDataFetcher {

    private static final String TAG = "AlarmSoundPlugin";

    // A read that takes longer than this gives up rather than hold up the heartbeat.
    private static final int TIMEOUT_MS = 10_000;

    private volatile String apiUrl;
    private volatile String authToken;
    private volatile String aisApiUrl;

    /** Any value may be null or "", which means not set. */
    void configure(String apiUrl, String authToken, String aisApiUrl) {
        this.apiUrl = apiUrl;
        this.authToken = authToken;
        this.aisApiUrl = aisApiUrl;
    }

    /** The boat's latest data object, or null without an apiUrl or on any failure. */
    JSONObject fetchBoatData() {
        String body = get(apiUrl);
        try {
            return body != null ? new JSONObject(body) : null;
        } catch (Exception e) {
            Log.w(TAG, "Boat data unreadable: " + e.getMessage());
            return null;
        }
    }

    /** The AIS targets around the boat, or null without an aisApiUrl or on any failure. */
    JSONArray getAisTargets() {
        String body = get(aisApiUrl);
        try {
            return body != null ? new JSONArray(body) : null;
        } catch (Exception e) {
            Log.w(TAG, "AIS targets unreadable: " + e.getMessage());
            return null;
        }
    }

    /** The body of a 2xx answer to a GET of url, with the bearer token when there is one. */
    private String get(String url) {
        if (url == null || url.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            String token = authToken;
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                Log.w(TAG, "GET " + url + " answered " + code);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            Log.w(TAG, "GET " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
