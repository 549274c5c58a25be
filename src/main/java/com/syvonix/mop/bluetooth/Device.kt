package com.syvonix.mop.bluetooth

/** A device found by a scan, as the applet sees it; the property names are its JSON keys. */
data class Device(
    val name: String,
    val deviceId: String,
    val RSSI: Int,
    val advertisData: String?,
    val advertisServiceUUIDs: List<String>?,
    val localName: String?,
    val serviceData: Map<String, Any>?
)
