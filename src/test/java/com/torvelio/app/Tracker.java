/*
 * Simulates the onboard tracker under Robolectric. The constructor grants BLUETOOTH_CONNECT and
 * switches the adapter on, the fields build one primary GATT service with five characteristics,
 * and accept() completes the connection the app opened. send() and the frame builders then write
 * little-endian frames into a characteristic and call the app's own GATT callback. The Tracker
 * must exist before the app connects, and accept() must run before any send().
 */
package com.torvelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The onboard tracker, played through the GATT callback with frames laid out as its decoders read them. */
class Tracker {

    static final String MAC = "24:6F:28:AA:BB:CC";
    private static final String BASE = "beb5483e-36e1-4688-b7f5-ea07361b26a";

    /**
     * Tests switch it off through its shadow to make Bluetooth unavailable.
     */
    final BluetoothAdapter adapter;
    /**
     * Declared before the characteristics because their initializers add themselves to it, and
     * field initializers run in order.
     */
    final BluetoothGattService service = new BluetoothGattService(
        UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic status = characteristic('9', BluetoothGattCharacteristic.PROPERTY_READ);
    final BluetoothGattCharacteristic data = characteristic('a', BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic nav = characteristic('b', BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic ais = characteristic('c', BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic aisName = characteristic('d', BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    Tracker() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The status characteristic is only read, not notified; its JSON supplies fw and sats to
        // the onboard status.
        status.setValue("{\"fw\":\"1.4\",\"sats\":9}".getBytes(StandardCharsets.UTF_8));
    }

    private BluetoothGattCharacteristic characteristic(char last, int properties) {
        // The UUIDs differ only in the last character; each one carries the 2902 descriptor, the
        // standard client characteristic configuration descriptor a client writes to subscribe.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(BASE + last), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(c);
        return c;
    }

    /** The newest GATT connection the phone opened to the tracker. */
    BluetoothGatt gatt() {
        java.util.List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        // Null before the app has opened any connection; a reconnect adds a newer entry, which
        // this picks.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Accepts the phone's connection and offers the tracker service. */
    void accept() {
        BluetoothGatt gatt = gatt();
        shadowOf(gatt).addDiscoverableService(service);
        // The RSSI set here is what getOnboardStatus reports as bleRssi.
        shadowOf(gatt).setRssi(-61);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    void send(BluetoothGattCharacteristic c, byte[] frame) {
        c.setValue(frame);
        // The app's callback is invoked directly on the caller's thread.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), c);
    }

    static ByteBuffer frame(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    void nav(double lat, double lng, boolean drag) {
        // 9 bytes: latitude and longitude as degrees × 1e6 in signed ints, then a drag flag; 59.0
        // becomes 59 000 000.
        send(nav, frame(9).putInt((int) Math.round(lat * 1e6)).putInt((int) Math.round(lng * 1e6)).put((byte) (drag ? 1 : 0)).array());
    }

    /** sog 0.0, heading 90, cog 90, depth, tws 12.0, twd 180, aws, awa -90, 12.6 V, 11 °C, 1013 hPa, level. */
    void instruments(double depth, double aws) {
        // Eight shorts then four bytes fill 20 bytes; fractional values go in tenths, so depth 5.2
        // becomes 52 and aws 15.5 becomes 155.
        send(data, frame(20).putShort((short) 0).putShort((short) 90).putShort((short) 90)
            .putShort((short) Math.round(depth * 10)).putShort((short) 120).putShort((short) 180)
            .putShort((short) Math.round(aws * 10)).putShort((short) -90)
            .put((byte) 126).put((byte) 150).put((byte) 113).put((byte) 128).array());
    }

    void target(long mmsi, double lat, double lng, int cog, double sog) {
        // 20 bytes: MMSI, latitude and longitude × 1e6, cog, sog in tenths (6.5 becomes 65), cog
        // again, then two single bytes.
        send(ais, frame(20).putInt((int) mmsi).putInt((int) Math.round(lat * 1e6)).putInt((int) Math.round(lng * 1e6))
            .putShort((short) cog).putShort((short) Math.round(sog * 10)).putShort((short) cog).put((byte) 60).put((byte) 0).array());
    }

    void name(long mmsi, String name) {
        ByteBuffer b = frame(20).putInt((int) mmsi);
        // The name bytes follow the 4-byte MMSI and the rest stays zero; more than 16 bytes
        // overflows the 20-byte buffer with BufferOverflowException.
        b.put(name.getBytes(StandardCharsets.ISO_8859_1));
        send(aisName, b.array());
    }
}
