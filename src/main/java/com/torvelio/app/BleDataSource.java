package com.torvelio.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BLE data source for the TorveLio GATT tracker.
 *
 * <p>Connects to the tracker, discovers its service, subscribes to the DATA, NAV, AIS and
 * AIS-name characteristics and decodes their packed little-endian frames. Status is read as
 * UTF-8 JSON. {@link #getBoatData()} renames the decoded instrument keys
 * ({@code sog, heading, tws, aws, awa…}) to the names the alarm engine reads
 * ({@code speed_over_ground, true_wind_speed, …}).
 */
class BleDataSource {
    private static final String TAG = "AlarmSoundPlugin";

    // Tracker service + characteristic UUIDs.
    private static final UUID SERVICE         = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
    private static final UUID CHAR_STATUS     = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a9"); // read: JSON status
    private static final UUID CHAR_DATA       = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26aa"); // notify 20 B instruments
    private static final UUID CHAR_NAV        = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26ab"); // read+notify: lat/lng/drag
    private static final UUID CHAR_AIS        = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26ac"); // notify 20 B per target
    private static final UUID CHAR_AISN       = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26ad"); // notify 20 B name
    private static final UUID CCCD            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // AIS targets not refreshed for this long are dropped from the cache.
    private static final long AIS_STALE_MS = 300_000;
    private final Context ctx;
    private BluetoothGatt gatt;
    private String deviceMac;
    /**
     * True only once service discovery has found the tracker service; cleared on disconnect.
     * Volatile because it is written from asynchronous BLE callbacks.
     */
    private volatile boolean connected = false;
    /** True while a deferred gatt.close() is pending; blocks a proactive reconnect until then. */
    private volatile boolean closing = false;
    private volatile Runnable onLinkUp;
    private volatile Runnable onFirstFix;  // first nav update
    private volatile Runnable onFirstData; // first instruments frame on this link
    private volatile Runnable onNav;       // fired on every nav update

    // Cleared by connect()/disconnect() on the app's thread while the GATT callbacks poll it.
    private final ConcurrentLinkedQueue<BluetoothGattCharacteristic> toSubscribe = new ConcurrentLinkedQueue<>();

    /** Latest decoded NAV and DATA frames, combined by getBoatData(). */
    private volatile JSONObject latestNav;
    private volatile JSONObject latestInstruments;

    /** Tracker's self-reported status, read from CHAR_STATUS. */
    private volatile JSONObject latestStatus;
    /** Millis the last status frame was parsed. */
    private volatile long statusAt = 0;
    /** Link-layer RSSI (dBm) from readRemoteRssi. */
    private volatile Integer linkRssi;
    /** Millis of the last NAV update — staleness signal. */
    private volatile long lastNavUpdate = 0;
    /** Millis of the last DATA frame parse. */
    private volatile long lastDataUpdate = 0;
    /** First-DATA-this-link guard for onFirstData. */
    private volatile boolean dataSeen = false;

    /** AIS targets keyed by MMSI. */
    private final Map<Long, JSONObject> aisTargets = new ConcurrentHashMap<>();

    BleDataSource(Context ctx) {
        // The application context is held so this long-lived object does not keep an Activity
        // alive.
        this.ctx = ctx.getApplicationContext();
    }

    void setOnLinkUp(Runnable r) { this.onLinkUp = r; }
    void setOnFirstFix(Runnable r) { this.onFirstFix = r; }
    void setOnFirstData(Runnable r) { this.onFirstData = r; }
    void setOnNav(Runnable r) { this.onNav = r; }

    @SuppressLint("MissingPermission")
    boolean bluetoothOn() {
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            // If there is no BluetoothManager, this falls back to the default adapter. Any
            // exception counts as Bluetooth off.
            BluetoothAdapter adapter = bm != null ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) { return false; }
    }

    @SuppressLint("MissingPermission")
    void connect(String address) {
        if (address == null || address.isEmpty()) {
            Log.w(TAG, "[BLE] connect: no device address"); return;
        }
        if (!bluetoothOn()) {
            Log.w(TAG, "[BLE] Bluetooth is off \u2014 not connecting to " + address); return;
        }
        // Same mac already live or handshaking → nothing to do.
        if (gatt != null && address.equals(deviceMac)) {
            Log.d(TAG, "[BLE] connect: already connecting/connected to " + address); return;
        }
        // Switching to a different address tears down the old link and clears every cached frame
        // and AIS target first.
        disconnect();
        deviceMac = address;
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bm != null ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) { Log.e(TAG, "[BLE] no Bluetooth adapter"); return; }
            BluetoothDevice dev = adapter.getRemoteDevice(address);
            Log.d(TAG, "[BLE] connecting to " + address);
            lastReconnectAttempt = System.currentTimeMillis();
            // autoConnect is false, so this is a direct connection attempt. If it fails, recovery
            // relies on reconnectIfNeeded(), because deviceMac stays set.
            gatt = dev.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) { Log.e(TAG, "[BLE] connect failed: " + e.getMessage()); }
    }

    @SuppressLint("MissingPermission")
    void disconnect() {
        connected = false;
        toSubscribe.clear();
        if (gatt != null) {
            closing = true;   // block reconnectIfNeeded() until gatt.close() finishes
            try { gatt.disconnect(); } catch (Exception ignored) {}
            // Defer close() so the disconnect can complete first.
            final BluetoothGatt old = gatt;
            // The close runs 1200 ms later on the main looper. If STATE_DISCONNECTED arrives
            // first, the callback cancels this post and closes at once. Capturing old means a
            // later connect() that replaces gatt is not closed by this post.
            closeHandler.postDelayed(() -> closeGatt(old), 1200);
        }
        deviceMac = null;
        latestNav = null;
        latestInstruments = null;
        latestStatus = null; statusAt = 0; linkRssi = null;
        lastNavUpdate = 0; lastDataUpdate = 0;
        aisTargets.clear();
    }

    // Main-looper handler that runs the deferred close().
    private final Handler closeHandler = new Handler(Looper.getMainLooper());

    private synchronized void closeGatt(BluetoothGatt g) {
        if (g == null) return;
        try { g.close(); } catch (Exception ignored) {}
        // closeGatt can run from both the delayed post and the GATT callback; synchronized keeps
        // the compare-and-clear of gatt atomic.
        if (gatt == g) gatt = null; // only clear if nobody called connect() since disconnect()
        closing = false;            // safe to reconnect now that the handle is released
    }

    // ── Proactive reconnect ──────────────────────────────────────────────────
    private static final long RECONNECT_INTERVAL_MS = 20_000;  // retry at most every 20 s
    // While connected, no NAV update for this long counts as a dead link.
    private static final long LINK_DEAD_MS = 45_000;
    private long lastReconnectAttempt = 0;

    /**
     * Drops the link while Bluetooth is off; otherwise rebuilds the GATT connection when it is
     * down or has gone silent (no NAV update for LINK_DEAD_MS), at most every
     * RECONNECT_INTERVAL_MS.
     */
    @SuppressLint("MissingPermission")
    void reconnectIfNeeded() {
        if (!bluetoothOn()) {
            // With Bluetooth off, the handle is closed at once rather than deferred, and closing
            // is not set. deviceMac is kept so the tick can reconnect once Bluetooth is back on.
            // Cached frames are kept until the next connect() clears them.
            if (connected || gatt != null) {
                Log.w(TAG, "[BLE] Bluetooth is off \u2014 dropping the tracker link");
                connected = false;
                toSubscribe.clear();
                if (gatt != null) {
                    try { gatt.disconnect(); } catch (Exception ignored) {}
                    try { gatt.close(); } catch (Exception ignored) {}
                    gatt = null;
                }
            }
            return;
        }

        boolean dead = connected && !isFresh(LINK_DEAD_MS);
        if ((connected && !dead) || closing || deviceMac == null) return;  // healthy / awaiting gatt.close() / no address
        // A link that has never delivered NAV counts as dead too, since isFresh() is false while
        // lastNavUpdate is 0. connect() stamps lastReconnectAttempt, so such a link is rebuilt
        // about 20 s after the attempt that opened it.
        long now = System.currentTimeMillis();
        if (now - lastReconnectAttempt < RECONNECT_INTERVAL_MS) return;  // rate-limit

        String mac = deviceMac;
        Log.d(TAG, "[BLE] proactive reconnect to " + mac);
        // Close the old handle so connect() gets a fresh GATT interface
        if (gatt != null) {
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
            gatt = null;
        }
        // connect() then calls disconnect() with gatt already null. No deferred close is queued,
        // but all cached frames, status and AIS targets are still cleared. lastNavUpdate returns
        // to 0, so onFirstFix fires again on the new link.
        deviceMac = null;  // allow connect() to proceed
        connect(mac);
    }

    // ── NAV freshness ───────────────────────────────────────────────────────
    /** True while a nav update arrived within maxAgeMs AND the link is up. */
    boolean isFresh(long maxAgeMs) {
        return connected && lastNavUpdate > 0
                && System.currentTimeMillis() - lastNavUpdate <= maxAgeMs;
    }

    boolean isConnected() { return connected; }

    long getNavTime() { return lastNavUpdate; }

    /** Tracker's self-reported status frame, or null until the first STATUS read. */
    JSONObject getStatus() {
        return latestStatus;
    }

    long getStatusAt() { return statusAt; }
    /**
     * A stale RSSI is hidden once the link drops. disconnect() also clears it.
     */
    Integer getLinkRssi() { return connected ? linkRssi : null; }

    /** Reads NAV once; if that isn't possible, falls back to a status read. */
    private void readNav(BluetoothGatt g) {
        try {
            BluetoothGattService svc = g.getService(SERVICE);
            if (svc != null) {
                BluetoothGattCharacteristic ch = svc.getCharacteristic(CHAR_NAV);
                // A refused read returns false, so there is no callback; in that case fall back to
                // the status read.
                if (ch != null && g.readCharacteristic(ch)) return;
            }
        } catch (Exception e) { Log.w(TAG, "[BLE] readNav error: " + e.getMessage()); }
        refreshStatus(); // nothing to read (or refused) → at least pull tracker status
    }

    /** Reads CHAR_STATUS now; the response lands in onCharacteristicRead → parseStatus. */
    void refreshStatus() {
        BluetoothGatt g = gatt;
        if (g == null || !connected) return;
        try {
            BluetoothGattService svc = g.getService(SERVICE);
            if (svc == null) return;
            BluetoothGattCharacteristic ch = svc.getCharacteristic(CHAR_STATUS);
            if (ch != null) g.readCharacteristic(ch);
        } catch (Exception e) { Log.e(TAG, "[BLE] refreshStatus error: " + e.getMessage()); }
    }

    // Link-layer RSSI; the reply arrives in onReadRemoteRssi.
    @SuppressLint("MissingPermission")
    private void readLinkRssi(BluetoothGatt gatt) {
        try {
            if (gatt != null && connected) gatt.readRemoteRssi();
        } catch (Exception e) { Log.w(TAG, "[BLE] readRemoteRssi error: " + e.getMessage()); }
    }

    /** Decode the tracker's status frame: UTF-8 JSON up to the first NUL. Empty input is ignored. */
    private void parseStatus(byte[] v) {
        if (v == null || v.length == 0) return;
        int end = 0;
        while (end < v.length && v[end] != 0) end++; // up to first NUL
        try {
            latestStatus = new JSONObject(new String(v, 0, end, StandardCharsets.UTF_8));
            statusAt = System.currentTimeMillis();
        } catch (Exception e) { Log.w(TAG, "[BLE] status parse failed: " + e.getMessage()); }
    }

    /**
     * Assemble a boat object from the latest NAV and DATA frames, renaming the tracker keys
     * ({@code sog, cog, heading, depth, aws, awa, tws, twd…}) to the engine's names.
     * Returns null until the first NAV frame.
     */
    JSONObject getBoatData() {
        JSONObject nav = latestNav;
        if (nav == null) return null;
        JSONObject out = new JSONObject();
        try {
            if (nav.has("lat")) out.put("latitude", nav.getDouble("lat"));
            if (nav.has("lng")) out.put("longitude", nav.getDouble("lng"));
            out.put("anchor_dragging", nav.optBoolean("drag", false));
            JSONObject ins = latestInstruments;
            if (ins != null) {
                copyAs(ins, "sog", out, "speed_over_ground");
                copyAs(ins, "cog", out, "course_over_ground");
                // The tracker's heading is copied to both names.
                copyAs(ins, "heading", out, "magnetic_heading");
                copyAs(ins, "heading", out, "heading");
                copyAs(ins, "depth", out, "depth_below_surface");
                copyAs(ins, "aws", out, "apparent_wind_speed");
                // The same aws reading also fills max_apparent_wind_speed, so both fields always
                // hold the same value.
                copyAs(ins, "aws", out, "max_apparent_wind_speed");
                copyAs(ins, "awa", out, "apparent_wind_angle");
                copyAs(ins, "tws", out, "true_wind_speed");
                copyAs(ins, "twd", out, "true_wind_direction");
                copyAs(ins, "waterTemp", out, "water_temperature");
                copyAs(ins, "pressure", out, "barometric_pressure");
                copyAs(ins, "batteryVoltage", out, "battery_voltage");
            }
            // updated_at is the newer of the NAV and DATA timestamps. For example, NAV at 1000 and
            // DATA at 1500 gives 1500.
            out.put("updated_at", Math.max(lastNavUpdate, lastDataUpdate));
        } catch (Exception e) {
            Log.e(TAG, "[BLE] getBoatData build error: " + e.getMessage());
        }
        return out;
    }

    private static void copyAs(JSONObject src, String from, JSONObject dst, String to) {
        // Missing or JSON-null keys are skipped, and values that are not numeric are dropped
        // silently.
        try { if (src.has(from) && !src.isNull(from)) dst.put(to, src.getDouble(from)); }
        catch (Exception ignored) {}
    }

    /** Cached AIS targets; targets older than AIS_STALE_MS are removed from the cache. */
    JSONArray getAisTargets() {
        long now = System.currentTimeMillis();
        JSONArray arr = new JSONArray();
        for (Map.Entry<Long, JSONObject> e : aisTargets.entrySet()) {
            JSONObject t = e.getValue();
            long upd = t.optLong("updated_at", 0);
            // Entries that have only a name (no updated_at) are never expired here. Removing
            // during iteration is allowed because ConcurrentHashMap's iterator is weakly
            // consistent.
            if (upd > 0 && now - upd > AIS_STALE_MS) { aisTargets.remove(e.getKey()); continue; }
            arr.put(t);
        }
        return arr;
    }

    // ── GATT sequence — discover → subscribe → read ──────────────────────────

    private void subscribeNext(BluetoothGatt g) {
        BluetoothGattCharacteristic ch = toSubscribe.poll();
        if (ch == null) {
            Log.d(TAG, "[BLE] all characteristics subscribed");
            // One early NAV read gives an initial fix without waiting for a notification.
            readNav(g);
            return;
        }
        try {
            g.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Only one descriptor write is issued at a time; the next one starts from
                // onDescriptorWrite. When a write is refused or the CCCD is missing, no callback
                // will come, so the chain is advanced here instead. Otherwise subscription would
                // stall.
                if (!g.writeDescriptor(cccd)) subscribeNext(g); // write refused → move on
            } else subscribeNext(g);
        } catch (Exception e) { Log.e(TAG, "[BLE] subscribe error: " + e.getMessage()); subscribeNext(g); }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "[BLE] connected, discovering services");
                try { g.discoverServices(); } catch (Exception e) {
                    Log.e(TAG, "[BLE] discoverServices failed: " + e.getMessage());
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w(TAG, "[BLE] disconnected (status=" + status + ")");
                connected = false;
                // A close is pending from disconnect(): do it now instead.
                if (closing) {
                    // The null token removes every pending message on closeHandler. This works
                    // because the deferred close is the only thing this handler posts.
                    closeHandler.removeCallbacksAndMessages(null); // cancel any pending close
                    closeGatt(g);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "[BLE] service discovery failed: " + status);
                return; // no connected=true → the reconnect tick retries
            }
            BluetoothGattService svc = g.getService(SERVICE);
            if (svc == null) { Log.w(TAG, "[BLE] tracker service not found"); return; }
            // The link counts as up only once the tracker service is present.
            connected = true;
            toSubscribe.clear();
            // onLinkUp runs after the first CCCD write has been issued, not after all
            // subscriptions finish.
            dataSeen = false; // every fresh link re-arms the first-data edge
            for (UUID u : new UUID[]{CHAR_DATA, CHAR_NAV, CHAR_AIS, CHAR_AISN}) {
                BluetoothGattCharacteristic ch = svc.getCharacteristic(u);
                if (ch != null) toSubscribe.add(ch);
            }
            subscribeNext(g);
            Runnable r = onLinkUp;
            if (r != null) r.run();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            subscribeNext(g); // CCCD written → next step
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            handleNotify(ch.getUuid(), ch.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            UUID u = ch.getUuid();
            if (CHAR_NAV.equals(u)) {
                if (status == BluetoothGatt.GATT_SUCCESS) applyNav(ch.getValue());
                // This runs even when the NAV read failed, so the status and RSSI reads still
                // happen.
                refreshStatus(); // status read follows the NAV read
            } else if (CHAR_STATUS.equals(u)) {
                if (status == BluetoothGatt.GATT_SUCCESS) parseStatus(ch.getValue());
                readLinkRssi(g);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) linkRssi = rssi;
        }
    };

    private void handleNotify(UUID u, byte[] v) {
        if (v == null) return;
        long ts = System.currentTimeMillis();
        if (CHAR_DATA.equals(u)) {
            JSONObject data = decodeData(v);
            if (data != null) {
                latestInstruments = data;
                lastDataUpdate = ts;
                // onFirstData fires once per link, and only for a frame of at least 20 B. Shorter
                // frames are dropped and neither arm nor fire it.
                if (!dataSeen) {
                    dataSeen = true;
                    Runnable r = onFirstData;
                    if (r != null) r.run();
                }
            }
        } else if (CHAR_NAV.equals(u)) {
            applyNav(v);
        } else if (CHAR_AIS.equals(u)) {
            decodeAisInto(v, ts);
        } else if (CHAR_AISN.equals(u)) {
            decodeAisNameInto(v);
        }
    }

    private void applyNav(byte[] v) {
        // A NAV frame where both lat and lng are all-0xFF decodes to an empty object. It is
        // ignored, so it neither counts as a fix nor refreshes lastNavUpdate.
        JSONObject n = decodeNav(v); if (n == null || n.length() == 0) return;
        // lastNavUpdate returns to 0 only in disconnect(), so onFirstFix fires once per connect().
        boolean first = lastNavUpdate == 0;
        latestNav = n;
        lastNavUpdate = System.currentTimeMillis();
        if (first) { Runnable r = onFirstFix; if (r != null) r.run(); }
        Runnable r = onNav; if (r != null) r.run(); // every update
    }

    // ── Little-endian decoders ──────────────────────────────────────────────

    private static int u8(byte[] b, int o) { return b[o] & 0xff; }
    private static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }
    private static int i16(byte[] b, int o) { return (short) u16(b, o); }
    private static long i32(byte[] b, int o) {
        return ((long) (b[o] & 0xff)) | ((long) (b[o + 1] & 0xff) << 8)
                | ((long) (b[o + 2] & 0xff) << 16) | ((long) b[o + 3] << 24);
    }
    private static long u32(byte[] b, int o) { return i32(b, o) & 0xffffffffL; }
    private static boolean ff16(byte[] b, int o) { return u8(b, o) == 0xff && u8(b, o + 1) == 0xff; }
    private static boolean ff32(byte[] b, int o) { return ff16(b, o) && ff16(b, o + 2); }

    /** CHAR_DATA: sog(0/10) heading(2) cog(4) depth(6/10) tws(8/10) twd(10) aws(12/10) awa(14)
     *  batteryVoltage(16) waterTemp(17) pressure(18) roll(19) = 20 B; all-0xFF = absent. */
    private static JSONObject decodeData(byte[] b) {
        // Frames shorter than 20 B are rejected. Extra bytes beyond 20 are ignored.
        if (b.length < 20) return null;
        JSONObject o = new JSONObject();
        try {
            // A field is absent only when both bytes are 0xFF. For example, 0x00FA is 250, giving
            // sog 25.0. For the signed awa, 0xFFFF is reserved, so -1 cannot be sent.
            if (!ff16(b, 0)) o.put("sog", u16(b, 0) / 10.0);
            if (!ff16(b, 2)) o.put("heading", u16(b, 2));
            if (!ff16(b, 4)) o.put("cog", u16(b, 4));
            if (!ff16(b, 6)) o.put("depth", u16(b, 6) / 10.0);
            if (!ff16(b, 8)) o.put("tws", u16(b, 8) / 10.0);
            if (!ff16(b, 10)) o.put("twd", u16(b, 10));
            if (!ff16(b, 12)) o.put("aws", u16(b, 12) / 10.0);
            // awa is signed. For example, 0xFFA6 gives -90.
            if (!ff16(b, 14)) o.put("awa", i16(b, 14));
            if (u8(b, 16) != 0xff) o.put("batteryVoltage", u8(b, 16) / 10.0); // V, 0xFF = absent
            // The byte is offset by 128 in half-degree steps. For example, 150 gives (150 - 128) /
            // 2 = 11.0.
            if (u8(b, 17) != 0xff) o.put("waterTemp", (u8(b, 17) - 128) / 2.0);
            // The byte is offset by 900. For example, 113 gives 1013.
            if (u8(b, 18) != 0xff) o.put("pressure", u8(b, 18) + 900);
            if (u8(b, 19) != 0xff) o.put("roll", (u8(b, 19) - 128) / 2.0);
        } catch (Exception ignored) {}
        return o;
    }

    /** CHAR_NAV: lat*1e6(0) lng*1e6(4) optional drag(8) = 8/9 B. */
    private static JSONObject decodeNav(byte[] b) {
        if (b.length < 8) return null;
        JSONObject o = new JSONObject();
        try {
            // Coordinates are scaled by 1e6. For example, 59329300 gives 59.3293. All four bytes
            // at 0xFF means absent.
            if (!ff32(b, 0)) o.put("lat", i32(b, 0) / 1e6);
            if (!ff32(b, 4)) o.put("lng", i32(b, 4) / 1e6);
            // drag is true only for the value 1. Any other value except 0xFF reads as false. An
            // 8-byte frame leaves drag unset, and getBoatData then reports false.
            if (b.length > 8 && u8(b, 8) != 0xff) o.put("drag", u8(b, 8) == 1);
        } catch (Exception ignored) {}
        return o;
    }

    /** CHAR_AIS: mmsi(0/4) lat*1e6(4/4) lng*1e6(8/4) cog(12) sog*10(14) heading(16) vesselType(18). */
    private void decodeAisInto(byte[] b, long ts) {
        if (b.length < 20) return;
        long mmsi = u32(b, 0);
        // MMSI 0 and 0xFFFFFFFF are treated as empty slots. The name decoder rejects only 0.
        if (mmsi == 0 || mmsi == 0xffffffffL) return;
        try {
            // An existing entry is updated in place, so a name from CHAR_AISN survives position
            // updates. Fields that are all-0xFF in this frame keep their previous values.
            JSONObject t = aisTargets.get(mmsi);
            if (t == null) t = new JSONObject();
            t.put("mmsi", mmsi);
            if (!ff32(b, 4)) t.put("latitude", i32(b, 4) / 1e6);
            if (!ff32(b, 8)) t.put("longitude", i32(b, 8) / 1e6);
            if (!ff16(b, 12)) t.put("cog", u16(b, 12));
            if (!ff16(b, 14)) t.put("sog", u16(b, 14) / 10.0);
            if (!ff16(b, 16)) t.put("heading", u16(b, 16));
            if (u8(b, 18) != 0xff) t.put("vesselType", u8(b, 18));
            t.put("updated_at", ts);
            aisTargets.put(mmsi, t);
        } catch (Exception ignored) {}
    }

    /** CHAR_AISN: mmsi(0/4) name(4/16, null-padded). */
    private void decodeAisNameInto(byte[] b) {
        if (b.length < 20) return;
        long mmsi = u32(b, 0);
        if (mmsi == 0) return;
        StringBuilder name = new StringBuilder();
        // Each byte becomes one char (Latin-1 style). Decoding stops at the first NUL or after 16
        // bytes, and trailing spaces are trimmed.
        for (int i = 4; i < 20 && b[i] != 0; i++) name.append((char) (b[i] & 0xff));
        try {
            JSONObject t = aisTargets.get(mmsi);
            if (t == null) t = new JSONObject();
            t.put("mmsi", mmsi);
            t.put("name", name.toString().trim());
            aisTargets.put(mmsi, t);
        } catch (Exception ignored) {}
    }
}
