package com.pelvivan.healthring.x3;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.pelvivan.healthring.x3.utils.ConfigInfo;

import java.util.UUID;

/**
 * Stand-in for the ring, a Bluetooth LE device, on the test side. It offers the GATT services and
 * characteristics that BLEService looks for (ConfigInfo's UUIDs, with the properties that let them
 * be read, written and notified), connects when the phone opens a GATT connection to its address,
 * and answers battery reads with the level that a test gives it. Robolectric's Bluetooth shadows
 * are the phone's side.
 */
class Ring {
	static final String ADDRESS = "C8:FD:19:00:00:01";
	// Any service UUID: BLEService finds the QPP characteristics in whichever service holds them.
	private static final UUID QPP_SERVICE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129611");

	/**
	 * Each characteristic gets the one property the service needs from it.
	 */
	final BluetoothGattCharacteristic notify = characteristic(ConfigInfo.UUID_NOTIFY_CHARACTERISTIC_QPP,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	final BluetoothGattCharacteristic write = characteristic(ConfigInfo.UUID_WRITE_CHARACTERISTIC_QPP,
			BluetoothGattCharacteristic.PROPERTY_WRITE);
	final BluetoothGattCharacteristic battery = characteristic(ConfigInfo.UUID_READ_CHARACTERISTIC_QPP,
			BluetoothGattCharacteristic.PROPERTY_READ);
	final BluetoothGattCharacteristic setLost = characteristic(ConfigInfo.UUID_SET_RING_LOST_CHARACTERISTIC,
			BluetoothGattCharacteristic.PROPERTY_WRITE);
	private final String address;
	BluetoothGatt gatt;
	/** Whether the ring offers the set-lost service 0x1803. */
	boolean lostService = true;

	/**
	 * Create the Ring before the service connects. gatt stays null until then, so setRssi, drop
	 * and press need a connection first.
	 */
	Ring(String address, int batteryLevel, int rssi) {
		this.address = address;
		// One byte; levels above 127 come out negative.
		battery.setValue(new byte[] {(byte) batteryLevel});
		// BLEService writes ENABLE_NOTIFICATION_VALUE to this descriptor.
		notify.addDescriptor(new BluetoothGattDescriptor(ConfigInfo.UUID_NOTIFY_DESCRIPTOR_QPP,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			// The services are added before the connection is reported, so discovery after
			// connecting finds them.
			shadowOf(gatt).addDiscoverableService(service(QPP_SERVICE, notify, write, battery));
			if (lostService) {
				shadowOf(gatt).addDiscoverableService(service(ConfigInfo.UUID_SET_RING_LOST_SERVICE, setLost));
			}
			// This value is what the phone's signal reads return until setRssi changes it.
			shadowOf(gatt).setRssi(rssi);
			shadowOf(gatt).notifyConnection(address);
		});
	}

	void setRssi(int rssi) {
		shadowOf(gatt).setRssi(rssi);
	}

	/** Out of reach: the link drops. */
	void drop() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	/** The ring's key: a notification with the given value. */
	void press(int value) {
		byte[] data = {(byte) value};
		notify.setValue(data);
		// Calls the service's GATT callback directly, on the test thread.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, data);
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
		// Permissions 0: these tests never check access.
		return new BluetoothGattCharacteristic(uuid, property, 0);
	}

	private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			service.addCharacteristic(characteristic);
		}
		return service;
	}
}
