/*
 * Answers capability questions about a remote GATT characteristic by masking its property bits;
 * each check is true when any of the bits it asks about is set.
 */
package com.syvonix.mop.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE

/** What a remote characteristic allows, from its property bits. */
object GattPropertyChecks {
    /**
     * Infix and binds tighter than !=, so this reads (properties and bits) != 0.
     */
    private fun BluetoothGattCharacteristic.has(bits: Int) = properties and bits != 0

    fun canRead(c: BluetoothGattCharacteristic) = c.has(PROPERTY_READ)
    /**
     * Either write bit is enough: a characteristic with only PROPERTY_WRITE_NO_RESPONSE gives
     * canWrite and canWriteNoResponse true but canWriteDefault false.
     */
    fun canWrite(c: BluetoothGattCharacteristic) = c.has(PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
    fun canNotify(c: BluetoothGattCharacteristic) = c.has(PROPERTY_NOTIFY)
    fun canIndicate(c: BluetoothGattCharacteristic) = c.has(PROPERTY_INDICATE)
    fun canWriteNoResponse(c: BluetoothGattCharacteristic) = c.has(PROPERTY_WRITE_NO_RESPONSE)
    fun canWriteDefault(c: BluetoothGattCharacteristic) = c.has(PROPERTY_WRITE)
}
