/*
 * Runs as a started, unbound service: a start command carrying a Region begins ranging it and
 * remembers it, the stop command ends the service, and onDestroy stops ranging the remembered
 * region. The BeaconManager is built on first use, with its parser and a range notifier that turns
 * each batch of beacons into a broadcast limited to this package.
 */
package com.syvonix.mop.bluetooth

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonix.lib.applet.modules.common.broadcastPermission
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Region

/**
 * Ranges iBeacons in the region of `startBeaconDiscovery` with AltBeacon and broadcasts each
 * update as ACTION_BEACON_UPDATE with the list "beacons"; `stopBeaconDiscovery` ends it.
 */
class BeaconService : Service() {
    private var region: Region? = null

    /**
     * onDestroy touches the manager only when a region is set, so a service that never ranged
     * never builds it.
     */
    private val beaconManager by lazy {
        BeaconManager.getInstanceForApplication(this).apply {
            beaconParsers.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))
            addRangeNotifier { beacons, _ ->
                Intent("ACTION_BEACON_UPDATE").setPackage(packageName)
                    .putParcelableArrayListExtra("beacons", ArrayList(beacons))
                    .let { sendBroadcast(it, broadcastPermission()) }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "startBeaconDiscovery" -> intent.getParcelableExtra<Region>("region")?.let {
                region = it
                beaconManager.startRangingBeacons(it)
            }
            "stopBeaconDiscovery" -> stopSelf()
        }
        // Not sticky: if the process is killed, the system does not restart the service to resume
        // ranging.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        region?.let(beaconManager::stopRangingBeacons)
        region = null
        super.onDestroy()
    }
}
