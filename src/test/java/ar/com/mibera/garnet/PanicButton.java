/*
 * Tests create one PanicButton before the app connects. The constructor hooks every connection the
 * app opens to Host.MAC so that it finds the button service and may enable notifications on its
 * characteristic. advertise feeds one scan result to the default LE scanner. connection,
 * acceptConnection, notify and lastWritten all act on the newest connection, so at least one must
 * exist, or connection() fails on the empty list.
 */
package ar.com.mibera.garnet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the BLE panic button for the tests: it advertises the pairing UUID, offers its button
 * service on every connection the app opens, and notifies messages.
 */
final class PanicButton {
    final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.MAC);
    /**
     * The characteristic that notify sends values through; it allows both notifications and
     * writes, and lastWritten reads back what the app wrote.
     */
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    PanicButton() {
        // 0x2902 is the Client Characteristic Configuration descriptor, which a client writes to
        // turn notifications on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        });
    }

    /** Advertises the pairing service UUID (a 128-bit UUID list, little-endian). */
    void advertise() {
        UUID uuid = UUID.fromString("55e405d2-af9f-a98f-e54a-7dfe43535349");
        // The record is 18 bytes: a length byte of 17 covering the type byte and the 16 UUID
        // bytes, then type 0x07 (complete list of 128-bit service UUIDs), then the UUID with its
        // least significant half first, since the advertising format is little-endian.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    List<BluetoothGatt> connections() {
        return shadowOf(device).getBluetoothGatts();
    }

    /** For each connection the app opened, oldest first: whether it is closed. */
    List<Boolean> closedConnections() {
        List<Boolean> closed = new ArrayList<>();
        for (BluetoothGatt gatt : connections()) {
            closed.add(shadowOf(gatt).isClosed());
        }
        return closed;
    }

    BluetoothGatt connection() {
        return connections().get(connections().size() - 1);
    }

    /** Accepts the app's newest connection: the app discovers the service and enables notifications. */
    void acceptConnection() {
        shadowOf(connection()).notifyConnection(Host.MAC);
    }

    /**
     * The value is set on the characteristic as well as passed to the callback, so a callback that
     * reads either one sees the message.
     */
    void notify(String message) {
        byte[] value = message.getBytes(StandardCharsets.UTF_8);
        characteristic.setValue(value);
        shadowOf(connection()).getGattCallback().onCharacteristicChanged(connection(), characteristic, value);
    }

    String lastWritten() {
        return new String(shadowOf(connection()).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }
}
