package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.main.host.Host
import java.util.WeakHashMap

/** The live cameras of one applet host, for the camera APIs to find by their tags. */
class FinCameraManager private constructor() {
    private val cameras = mutableListOf<RealisticCamera1>()

    fun registerCamera(camera: RealisticCamera1) {
        // Registering twice keeps one entry.
        if (camera !in cameras) cameras += camera
    }

    fun unregisterCamera(camera: RealisticCamera1) {
        cameras -= camera
    }

    /** The camera whose tag [key] holds [value], e.g. R.id.fin_applet_camera_id and the component's id. */
    fun findCamera(key: Int, value: Any?): RealisticCamera1? = cameras.firstOrNull { it[key] == value }

    companion object {
        /**
         * Weak keys let a manager go with its host; the lock guards the map, which is not
         * thread-safe itself.
         */
        private val managers = WeakHashMap<Host, FinCameraManager>()

        fun of(host: Host): FinCameraManager = synchronized(managers) { managers.getOrPut(host) { FinCameraManager() } }
    }
}
