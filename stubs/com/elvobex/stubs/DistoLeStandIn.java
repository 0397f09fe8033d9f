// Stand-in for a Leica Disto laser meter reached over Bluetooth LE (its GATT service).
package com.elvobex.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The meter's service: a distance characteristic (indicated, float32 little-endian metres) and a command
 * characteristic. answer(command) measures on "gm" and returns the distance characteristic holding the
 * new value (null for the other commands); aim() sets what the laser points at.
 */
public class DistoLeStandIn
{
	private static final String BASE = "-f831-4395-b29d-570977d5bf94";
	private final BluetoothGattService service = new BluetoothGattService(UUID.fromString("3ab10100" + BASE),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic distance = new BluetoothGattCharacteristic(UUID.fromString("3ab10101" + BASE),
			BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_READ,
			BluetoothGattCharacteristic.PERMISSION_READ);
	private float metres;

	public DistoLeStandIn()
	{
		distance.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
		service.addCharacteristic(distance);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("3ab10109" + BASE),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
	}

	public BluetoothGattService service()
	{
		return service;
	}

	public synchronized void aim(float metres)
	{
		this.metres = metres;
	}

	public synchronized BluetoothGattCharacteristic answer(byte[] command)
	{
		if (command == null || !new String(command, StandardCharsets.US_ASCII).trim().equals("gm"))
			return null;
		distance.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(metres).array());
		return distance;
	}
}
