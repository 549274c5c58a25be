/*
 * Plain classes that Gson fills from the JSON service description: one service UUID with its
 * characteristics, each with optional property flags, permissions, a value and descriptors; a
 * nullable field is left null when its key is missing.
 */
package com.syvonix.mop.bluetooth

/** The `service` object of `addBLEPeripheralService`, read with Gson; field names are its keys. */
class BluetoothService(val uuid: String, val characteristics: List<Characteristic>) {
    class Characteristic(
        val uuid: String,
        val properties: Properties?,
        val permission: Permission?,
        val value: String?,
        val descriptors: List<Descriptor>?
    )

    class Properties(val write: Boolean?, val writeNoResponse: Boolean?, val read: Boolean?, val notify: Boolean?, val indicate: Boolean?)

    class Permission(val readable: Boolean?, val writeable: Boolean?, val readEncryptionRequired: Boolean?, val writeEncryptionRequired: Boolean?)

    class Descriptor(val uuid: String, val permission: DescriptorPermission?, val value: String?)

    class DescriptorPermission(val read: Boolean?, val write: Boolean?)
}
