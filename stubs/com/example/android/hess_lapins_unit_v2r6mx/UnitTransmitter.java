/*
 * Stand-in for the gas unit's Bluetooth LE transmitter, a device that is not rebuilt here. Given a
 * packet's bytes it appends byte 22 as the unit does (255 minus the low byte of the sum of bytes 0
 * to 21) when it gets 22 bytes, and sends 23 bytes as they are, so that a wrong checksum can be
 * sent too. It wraps the packet as manufacturer-specific data in advertising bytes, makes a real
 * ScanRecord and ScanResult from them, and hands the result to every scan callback that the app
 * registered with Robolectric's Bluetooth LE scanner, which stands in for the tablet's radio.
 */
package com.example.android.hess_lapins_unit_v2r6mx;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

public final class UnitTransmitter {

    private UnitTransmitter() {
    }

    /** Sends one packet of 22 bytes (the checksum is appended) or 23 bytes (sent as given). */
    public static void send(int... bytes) {
        byte[] packet = new byte[23];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
            if (i < 22) sum += bytes[i] & 0xFF;
        }
        if (bytes.length == 22) packet[22] = (byte) (255 - (sum & 0xFF));

        // Advertising data: flags, the 16-bit service UUID 0x1802 that the app's scan filter names,
        // and the manufacturer-specific structure (length, 0xFF, company id 0xFFFF, the packet).
        byte[] advertisement = new byte[7 + 4 + packet.length];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x02, 0x18, (byte) (3 + packet.length), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(head, 0, advertisement, 0, head.length);
        System.arraycopy(packet, 0, advertisement, head.length, packet.length);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return; // the radio is off: nothing is heard
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
