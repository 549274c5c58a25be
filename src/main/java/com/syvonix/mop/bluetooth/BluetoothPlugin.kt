/*
 * Bridges an applet's Bluetooth calls to Android's Bluetooth LE stack, answering each call through
 * an ICallback and reporting asynchronous changes as named JSON events sent to the host's service
 * JS bridge. invoke logs the call, lets ensureAdapterReady reject it early, and then invokeApi
 * dispatches by name to the central-role handlers (scan, connect, read, write, notify), the
 * peripheral-role handlers (GATT server, advertising) or the beacon handlers. Shared state ties
 * these together: eventsEnabled is set by openBluetoothAdapter and cleared by closeAdapter, gatts
 * and gattServers hold live connections and servers by id, and readQueue and writeQueue on the
 * main-thread handler keep one read and one write in flight. Two broadcast receivers registered in
 * init turn adapter state changes and beacon updates into events until onDestroy unregisters them.
 * Most calls need openBluetoothAdapter first, and closeAdapter tears all of this state down.
 */
package com.syvonix.mop.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.Parcelable
import android.text.TextUtils
import android.util.Base64

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.google.gson.Gson

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import java.util.LinkedList
import java.util.UUID

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.json.JSONArray
import org.json.JSONObject

/**
 * State such as gatts, eventsEnabled and the read and write queues is held per instance and is not
 * keyed by appId, so calls from different appIds share one adapter session.
 */
@SuppressLint("NewApi")
class BluetoothPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Error table shared by all handlers; toJson sends only errCode and errMsg to the applet,
     * while desc appears only in toString.
     */
    companion object {

        /**
         * Code 0 with an empty errMsg; most success answers start from ok.toJson() and add their
         * own fields to it.
         */
        val ok =
            ErrorInfo(
                0,
                "",
                "正常"
            )

        /**
         * Sent when the scope request for scope.bluetooth is refused; the location-permission
         * denials in invokeApi reuse code 103 but build their own errMsg.
         */
        val authDenied =
            ErrorInfo(
                103,
                "auth deny",
                "无蓝牙权限"
            )

        private val errAlreadyConnect =
            ErrorInfo(
                -1,
                "already connet",
                "已连接"
            )

        /**
         * Catch-all code: invokeApi's catch, a GATT read or write that completes with a
         * non-success status, a refused scope or runtime permission in scan and advertising, and
         * failed RSSI or MTU requests all answer with it.
         */
        val systemError =
            ErrorInfo(
                10008,
                "system error",
                "其余所有系统上报的异常"
            )

        /**
         * Returned by ensureAdapterReady when openBluetoothAdapter has not succeeded yet and the
         * api is not in allowedBeforeOpen.
         */
        private val errCodeNotInit =
            ErrorInfo(
                10000,
                "not init",
                "未初始化蓝牙适配器"
            )

        /**
         * Returned when the adapter is missing or switched off, for the open call itself and for
         * all non-beacon calls.
         */
        private val errCodeNotAvailable =
            ErrorInfo(
                10001,
                "not available",
                "当前蓝牙适配器不可用"
            )

        private val errCodeNoDevice =
            ErrorInfo(
                10002,
                "no device",
                "没有找到指定设备"
            )

        /**
         * Used only when a connection attempt reports GATT_FAILURE; other non-success statuses map
         * to errCodeSystemError.
         */
        val errCodeConnectionFail =
            ErrorInfo(
                10003,
                "connection fail",
                "连接失败"
            )

        /**
         * Besides a missing GATT service, this code also answers an unknown serverId in every
         * peripheral-server call.
         */
        private val errCodeNoService =
            ErrorInfo(
                10004,
                "no service ",
                "没有找到指定服务"
            )

        private val errCodeNoCharacteristic =
            ErrorInfo(
                10005,
                "no characteristic",
                "没有找到指定特征"
            )

        /**
         * Means there is no entry in gatts for the given deviceId, whether or not the radio link
         * is still up.
         */
        private val errCodeNoConnection =
            ErrorInfo(
                10006,
                "no connection",
                "当前连接已断开"
            )

        /**
         * Returned when GattPropertyChecks says the characteristic lacks the read or write
         * property the call needs.
         */
        private val errCodePropertyNotSupport =
            ErrorInfo(
                10007,
                "property not support",
                "当前特征不支持此操作"
            )

        /**
         * Used by the connection watchdog in createConnection and by reads and writes that are
         * still rejected after their last retry.
         */
        val operateTimeout =
            ErrorInfo(
                10012,
                "operate time out",
                "连接超时"
            )
        private val errCodeSystemNotSupport =
            ErrorInfo(
                10009,
                "system not support",
                "Android 系统特有，系统版本低于 4.3 不支持 BLE"
            )
        private val errCodeUnsupport =
            ErrorInfo(
                11000,
                "unsupport",
                "系统或设备不支持"
            )
        /**
         * Beacon APIs get this code instead of errCodeNotAvailable when the adapter is off, so the
         * applet can tell beacon failures apart.
         */
        private val errCodeBluetoothServiceUnavailable =
            ErrorInfo(
                11001,
                "bluetooth service unavailable",
                "蓝牙服务不可用"
            )
        val errCodeLocationServiceUnavailable =
            ErrorInfo(
                11002,
                "location service unavailable",
                "位置服务不可用"
            )

        /**
         * Returned when startBeaconDiscovery is called while beaconRegion is already set.
         */
        private val errCodeAlreadyStart =
            ErrorInfo(
                11003,
                "already start",
                "已经开始搜索"
            )
        /**
         * Returned by stopBeaconDiscovery when beaconRegion is null, that is, nothing was started.
         */
        private val errCodeNotStartBeaconDiscovery =
            ErrorInfo(
                11004,
                "not startBeaconDiscovery",
                "还未开始搜索"
            )
        /**
         * Used for a deviceId that BluetoothAdapter.getRemoteDevice rejects, an unparsable service
         * UUID in a scan filter, and a missing service object in addBLEPeripheralService.
         */
        val errCodeInvalidParams =
            ErrorInfo(
                10013,
                "invalid_data",
                "连接 deviceId 为空或者是格式不正确"
            )
        /**
         * Answers a connection attempt whose status is neither success nor GATT_FAILURE.
         */
        val errCodeSystemError =
            ErrorInfo(
                11005,
                "system error",
                "系统错误"
            )
        /**
         * Used for empty ids in readBLECharacteristicValue and for a missing, empty or unparsable
         * uuids list in startBeaconDiscovery.
         */
        private val errCodeInvalidParameters =
            ErrorInfo(
                11006,
                "invalid data",
                "参数不正确"
            )

        /**
         * Plain value type for an error; equality comes from the data class, and toJson builds a
         * fresh JSONObject each time, so callers may add fields to it freely.
         */
        data class ErrorInfo(val errCode: Int, val errMsg: String, val desc: String) {

            fun toJson() =
                JSONObject()
                    .put("errCode", errCode)
                    .put("errMsg", errMsg)

            override fun toString(): String = "Err(errCode=$errCode, errMsg=$errMsg, desc=$desc)"
        }
    }

    /**
     * True only between a successful openBluetoothAdapter and closeAdapter; it gates most APIs in
     * ensureAdapterReady, decides whether adapter state events are sent, and makes runWithScope
     * check an existing grant instead of prompting.
     */
    private var eventsEnabled = false
    /**
     * True from a started scan until stopScan; it is reported in onBluetoothAdapterStateChange and
     * getBluetoothAdapterState.
     */
    private var discovering = false
    /**
     * Taken from allowDuplicatesKey of the latest scan start and kept until the next start; when
     * false, handleResults drops addresses already in foundDeviceIds.
     */
    private var allowDuplicates = false
    /**
     * Holds the appId of an open call made while the adapter was off, so notifyAdapterStateChange
     * can complete the open once the adapter reports available; only first is read.
     */
    private var pendingOpen: Pair<String, Boolean>? = null

    private val activity: FragmentActivity = host.activity
    private val gson = Gson()
    /**
     * May be null on hardware without Bluetooth; ensureAdapterReady checks it before any handler
     * that reaches invokeApi.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Used for opening GATT servers and for listing devices connected to them when a peripheral
     * value is notified.
     */
    private val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Keyed by the upper-cased random UUID handed to the applet as serverId; the server callbacks
     * look their server up here, so a removed server no longer answers requests.
     */
    private val gattServers = linkedMapOf<String, BluetoothGattServer>()
    /**
     * Keyed by the deviceId string exactly as the applet passed it to createBLEConnection, so
     * later calls must use the same spelling to find the connection.
     */
    private val gatts = linkedMapOf<String, BluetoothGatt>()
    /**
     * One pending RSSI callback per device address; a new getBLEDeviceRSSI call for the same
     * device replaces the earlier one, and onReadRemoteRssi answers whichever is stored.
     */
    private val rssiCallbacks = linkedMapOf<String, ICallback>()

    /**
     * Non-null exactly while beacon discovery is running, so it doubles as the started flag for
     * the beacon APIs and the adapter broadcast.
     */
    private var beaconRegion: Region? = null
    /**
     * Turns system adapter broadcasts into state events; bond-state broadcasts are matched but
     * each bond state leads to no action.
     */
    private val bondStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as 0, which is not STATE_ON, so it and every
                    // transitional state such as turning on or off are reported as unavailable.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    // The current scan flag is passed unchanged, so an adapter switching off still
                    // reports discovering as it was.
                    notifyAdapterStateChange(state == BluetoothAdapter.STATE_ON, discovering)

                    // Unlike notifyAdapterStateChange, this event is not deduplicated and is sent
                    // on every adapter state broadcast, even when no beacon discovery was started.
                    notifyBeaconServiceChange(state == BluetoothAdapter.STATE_ON, beaconRegion != null)
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    when (intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.bondState) {
                        BluetoothDevice.BOND_BONDING -> {
                        }
                        BluetoothDevice.BOND_BONDED -> {
                        }
                        BluetoothDevice.BOND_NONE -> {
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives beacon lists broadcast by BeaconService, keeps those whose first identifier equals
     * one of the requested UUIDs, stores them as the current list and pushes onBeaconUpdate.
     */
    private val beaconReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_BEACON_UPDATE" -> {
                    // Identifier equality is by value, so a beacon passes when its id1 matches any
                    // entry built by startBeaconDiscovery; with several UUIDs the region does not
                    // filter, and this filter is the only one.
                    beacons = intent.getParcelableArrayListExtra<Beacon>("beacons")!!.filter { it.id1 in beaconUuids }
                    sendEvent("onBeaconUpdate", buildBeaconsJson())
                }
            }
        }
    }

    /**
     * All GATT completions are posted onto this main-looper handler, so readCallback,
     * writeCallback, both queues and the pending retry tasks are touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One timeout runnable per connecting BluetoothGatt; it is removed when the connection
     * succeeds or fails and all are cancelled in onDestroy.
     */
    private val timeoutWatchdogs = HashMap<BluetoothGatt, Runnable>()
    /**
     * Reads that found another read in flight wait here in arrival order; each completed read
     * starts the head of this queue after 200 ms.
     */
    private val readQueue = LinkedList<Runnable>()
    private val writeQueue = LinkedList<Runnable>()
    /**
     * The latest scheduled read retry or queued read, kept so closeAdapter can cancel it on the
     * handler.
     */
    private var pendingReadTask: Runnable? = null
    private var pendingWriteTask: Runnable? = null

    /**
     * The receivers registered here must be unregistered in onDestroy;
     * ACTION_CONNECTION_STATE_CHANGED is subscribed but bondStateReceiver has no branch for it.
     */
    init {
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context.registerReceiverCompat(bondStateReceiver, filter, null, null)

        val beaconFilter = IntentFilter()
        beaconFilter.addAction("ACTION_BEACON_UPDATE")
        // Registered with the permission from broadcastPermission, so only senders holding that
        // permission can deliver beacon updates.
        context.registerReceiverCompat(beaconReceiver, beaconFilter, context.broadcastPermission(), null)
    }

    /**
     * Addresses already reported in the current scan; cleared by stopScan so the next scan reports
     * every device again.
     */
    private val foundDeviceIds = linkedSetOf<String>()
    /**
     * Every device seen since the last closeAdapter, across scans, with the latest scan data per
     * address; getBluetoothDevices returns these.
     */
    private val devices = linkedMapOf<String, Device>()

    /**
     * A single instance is passed to both startScan and stopScan, because the scanner identifies a
     * scan by its callback object.
     */
    private val scanCallback = object : ScanCallback() {

        // Turns scan results into Device records keyed by address, applies the duplicate rule,
        // stores the new ones and sends one onBluetoothDeviceFound event per call; within one
        // batch a later result for the same address wins in toMap.
        private fun Sequence<ScanResult>.handleResults() {
            var newDevices = map {
                val address = it.device.address
                val scanRecord = it.scanRecord
                // Name falls back from the device's cached name to the advertised local name and
                // then to an empty string, so name is never null.
                val name = it.device.name ?: scanRecord?.deviceName ?: ""
                val manufacturerData = it.scanRecord?.manufacturerSpecificData
                    var advertisData: String? = null
                    if (manufacturerData != null && manufacturerData.size() > 0) {
                        // each entry is the 2-byte manufacturer id followed by its data
                        val records = LinkedList<ByteArray>()
                        (0.until(manufacturerData.size())).forEach {
                            val key = manufacturerData.keyAt(it)
                            val value = manufacturerData.valueAt(it)
                            // The 16-bit manufacturer id is written in the device's native byte
                            // order, so on a little-endian device the id 0x1234 becomes the bytes
                            // 34 12 in front of its data.
                            val keyBuffer = ByteArray(2)
                            ByteBuffer
                                .wrap(keyBuffer)
                                .order(ByteOrder.nativeOrder())
                                .asShortBuffer()
                                .put(key.toShort())
                            ByteArray(2 + value.size).apply {
                                System.arraycopy(keyBuffer, 0, this, 0, 2)
                                System.arraycopy(value, 0, this, 2, value.size)
                            }.let {
                                records.add(it)
                            }
                        }
                        // Records are concatenated in SparseArray order; for example two entries
                        // with 3 and 5 data bytes give 5 + 7 = 12 bytes, then Base64 without line
                        // breaks.
                        val size = records.fold(0) { acc, byteArray -> acc + byteArray.size }
                        val result = ByteArray(size)
                        var offset = 0
                        records.forEach {
                            System.arraycopy(it, 0, result, offset, it.size)
                            offset += it.size
                        }
                        advertisData = Base64.encodeToString(result, Base64.NO_WRAP)
                    }

                address to Device(
                    name = name,
                    deviceId = address,
                    RSSI = it.rssi,
                    advertisData = advertisData,
                    advertisServiceUUIDs = scanRecord?.serviceUuids?.map { i ->
                        UuidUtils.uuidToUpperCase(i.toString())
                    },
                    localName = it.scanRecord?.deviceName,
                    serviceData = scanRecord?.serviceData?.let {
                        // serviceData is keyed by the ParcelUuid string with byte-array values,
                        // which gson later renders as JSON arrays of numbers.
                        val map = linkedMapOf<String, Any>()
                        it.entries.forEach { entry ->
                            map.put(entry.key.toString(), entry.value)
                        }
                        map
                    }
                )
            }.toMap()

            // With duplicates off, an address reported earlier in this scan is dropped even if its
            // RSSI or data changed.
            if (!allowDuplicates) {
                newDevices = newDevices.filterKeys { key ->
                    !foundDeviceIds.contains(key)
                }
            }

            // No event is sent when every result was a duplicate.
            if (newDevices.isEmpty()) {
                return
            }

            // Addresses are recorded before the event goes out, so results arriving during the
            // send are already filtered.
            foundDeviceIds.addAll(newDevices.keys)
            devices.putAll(newDevices)
            // org.json drops a key whose value is null, so advertisData and localName are absent
            // rather than null when missing; UUID lists and serviceData are added only when
            // non-empty.
            JSONArray().let { array ->
                newDevices.values.forEach {
                    JSONObject()
                        .put("name", it.name)
                        .put("RSSI", it.RSSI)
                        .put("deviceId", it.deviceId)
                        .put("advertisData", it.advertisData)
                        .put("localName", it.localName).also { json ->
                            it.advertisServiceUUIDs?.let { list ->
                                if (list.isNotEmpty()) {
                                    val uuidArray = JSONArray()
                                    list.forEach { uuid ->
                                        uuidArray.put(UuidUtils.uuidToUpperCase(uuid))
                                    }
                                    json.put("advertisServiceUUIDs", uuidArray)
                                }
                            }
                            it.serviceData?.let {
                                if (it.isNotEmpty()) {
                                    json.put("serviceData", JSONObject(gson.toJson(it)))
                                }
                            }
                        }.let {
                            array.put(it)
                        }
                }
                JSONObject().put("devices", array)
            }.let {
                sendEvent("onBluetoothDeviceFound", it)
            }
        }

        // Single results arrive here when the scan's report delay is 0.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            sequenceOf(result).handleResults()
        }

        override fun onScanFailed(errorCode: Int) {
            // scan failures are not reported to the applet
        }

        // Batches arrive here when startBluetoothDevicesDiscovery set a positive interval as the
        // report delay.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.asSequence().handleResults()
        }
    }

    /**
     * Returns false only after it has already answered the callback, so invoke just stops. For
     * openBluetoothAdapter with the adapter off it prompts for scope (ignoring the result),
     * records pendingOpen and fails not-available; the open then completes without a callback once
     * the adapter turns on. Other APIs fail not-init before open unless listed in
     * allowedBeforeOpen, fail 11001 for beacon calls or 10001 otherwise when the adapter is off,
     * and finally need an existing scope grant.
     */
    private fun ensureAdapterReady(appId: String, api: String, callback: ICallback): Boolean {
        when (api) {
            "openBluetoothAdapter" -> {
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    requestScopeAndCall(appId, api, null) { }
                    pendingOpen = (appId to true)
                    callback.onFail(errCodeNotAvailable.toJson())
                    return false
                }
            }
            else -> {
                if (!eventsEnabled && !allowedBeforeOpen.contains(api)) {
                    callback.onFail(errCodeNotInit.toJson())

                    return false
                }
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    // For example getBeacons while open but with Bluetooth switched off answers
                    // 11001, while getBLEDeviceServices in the same state answers 10001.
                    if (listOf("startBeaconDiscovery", "stopBeaconDiscovery", "getBeacons").contains(api)) {
                        callback.onFail(errCodeBluetoothServiceUnavailable.toJson())
                    } else {
                        callback.onFail(errCodeNotAvailable.toJson())
                    }
                    return false
                }
                if (!isScopeAllowed(appId)) {
                    // A missing grant is reported through onSuccess with available false, not
                    // through onFail, and the handler is not run.
                    callback.onSuccess(ok.toJson().put("available", false))
                    return false
                }
            }
        }

        return true
    }

    /**
     * Initialised at construction although declared after its first use; of these names only
     * createBLEPeripheralServer, addBLEPeripheralService and stopBLEPeripheralAdvertising are
     * dispatched by invokeApi, the others are event names.
     */
    private val allowedBeforeOpen = listOf(
        "onBLEPeripheralConnectionStateChanged",
        "createBLEPeripheralServer",
        "addBLEPeripheralService",
        "stopBLEPeripheralAdvertising",
        "onCharacteristicReadRequest",
        "onCharacteristicSubscribed",
        "onCharacteristicUnsubscribed"
    )

    /**
     * Asks the host to grant scope.bluetooth for this appId and hands the outcome to onComplete,
     * which decides how to answer the applet.
     */
    private fun requestScopeAndCall(appId: String, api: String, callback: ICallback?, onComplete: (Boolean) -> Unit) {
        val scopeManager = AppletScopeManager(context, appId)
        val request = ScopeRequest()
        request.addScope("scope.bluetooth")
        scopeManager.requestScope(host, request) { success ->
            onComplete(success)
        }
    }

    /**
     * Checks an existing grant without prompting; when the scope bean cannot be found the scope
     * counts as not granted. It runs at most one of the two lambdas and returns the same result.
     */
    private fun isScopeAllowed(appId: String, allowed: (() -> Unit)? = null, disallow: (() -> Unit)? = null): Boolean {
        val scopeManager = AppletScopeManager(context, appId)
        val bean = AppletScopeBean.getBean("scope.bluetooth")
        val granted = if (bean != null) scopeManager.isAllowed(bean) else false
        if (granted) {
            allowed?.invoke()
        } else {
            disallow?.invoke()
        }
        return granted
    }

    /**
     * Before open the user is prompted for the scope; after open only the stored grant is checked,
     * so a missing grant fails with authDenied without a prompt.
     */
    private fun runWithScope(
        appId: String,
        api: String,
        callback: ICallback?,
        action: () -> Unit
    ) {
        if (!eventsEnabled) {
            requestScopeAndCall(appId, api, callback) { success ->
                if (success) {
                    action()
                } else {
                    callback?.onFail(authDenied.toJson())
                }
            }
        } else {
            isScopeAllowed(appId, {
                action()
            }) {
                callback?.onFail(authDenied.toJson())
            }
        }
    }

    /**
     * Every call passes here: it is logged, gated by ensureAdapterReady and then dispatched by
     * name.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        // the pairing PIN is masked before logging
        val loggedParam = if (param.has("pin")) JSONObject(param.toString()).put("pin", "***") else param
        FLog.d("BluetoothPlugin", "invoke (event:$event params:$loggedParam)")
        if (!ensureAdapterReady(appId, event, callback)) {
            return
        }
        invokeApi(appId, event, param, callback)
    }

    /**
     * Only request code 1002 is answered; an OK result succeeds and anything else is reported as
     * unauthorized, and other codes get no answer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: ICallback) {
        when (requestCode) {
            1002 -> {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(ok.toJson())
                } else {
                    callback.unauthorized("")
                }
            }
        }
    }

    /**
     * closeAdapter runs only while open; the receivers are unregistered in every case, and pending
     * connection watchdogs are cancelled here because closeAdapter leaves them.
     */
    override fun onDestroy() {
        if (eventsEnabled) {
            closeAdapter(null)
        }

        context.unregisterReceiver(bondStateReceiver)
        context.unregisterReceiver(beaconReceiver)
        timeoutWatchdogs.forEach {
            handler.removeCallbacks(it.value)
        }
        timeoutWatchdogs.clear()
        super.onDestroy()
    }

    /**
     * Exceptions thrown while a handler runs synchronously, such as getString on a missing key or
     * UUID.fromString on a bad id, become systemError; work done later in callbacks is outside
     * this try.
     */
    private fun invokeApi(appId: String, api: String, param: JSONObject, callback: ICallback) {
        try {
            when (api) {
                "openBluetoothAdapter" -> openBluetoothAdapter(appId, api, callback)
                "closeBluetoothAdapter" -> closeAdapter(callback)
                "getBluetoothAdapterState" -> getAdapterState(callback)
                "startBluetoothDevicesDiscovery" -> {
                    // Scanning first needs location permission; startScanWithScope then asks for
                    // the scope and, on Android 12 and later, BLUETOOTH_SCAN. A user denial
                    // answers 103 with the denied names, a block by the applet 104.
                    if (isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {
                        startScanWithScope(appId, param, callback)
                    } else {
                        askForPermissions(
                            activity,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ).onGranted {
                            startScanWithScope(appId, param, callback)
                        }.onDenied { deniedPermissions ->
                            callback.onFail(ErrorInfo(
                                103,
                                "$api:fail permissions are denied[${deniedPermissions.joinToString()}]",
                                "定位授权被拒绝"
                            ).toJson())
                        }.onDisallowByApplet {
                            callback.onFail(ErrorInfo(
                                104,
                                "$api:fail permission is disallowed by applet",
                                "定位授权被禁止"
                            ).toJson())
                        }.go()
                    }
                }
                "stopBluetoothDevicesDiscovery" -> stopScan(callback)
                "getBluetoothDevices" -> getBluetoothDevices(callback)
                "getConnectedBluetoothDevices" -> getConnectedDevices(param, callback)
                "makeBluetoothPair" -> makePair(param, callback)
                "getBLEDeviceServices" -> getServices(param, callback)
                "getBLEDeviceCharacteristics" -> getCharacteristics(param, callback)
                "createBLEConnection" -> createConnection(param, callback)
                "closeBLEConnection" -> closeConnection(param, callback)
                "readBLECharacteristicValue" -> readCharacteristic(param, callback)
                "writeBLECharacteristicValue" -> writeCharacteristicValue(param, callback)
                "notifyBLECharacteristicValueChange" -> notifyCharacteristicChange(
                    param,
                    callback
                )
                "getBLEDeviceRSSI" -> getRssi(param, callback)
                "setBLEMTU" -> setMtu(param, callback)
                "createBLEPeripheralServer" -> createPeripheralServerWithScope(appId, api, callback)
                "closeBLEPeripheralServer" -> closePeripheralServer(param, callback)
                "addBLEPeripheralService" -> addPeripheralService(param, callback)
                "removeBLEPeripheralService" -> removePeripheralService(param, callback)
                "startBLEPeripheralAdvertising" -> startAdvertising(appId, param, callback)
                "stopBLEPeripheralAdvertising" -> stopAdvertising(callback)
                "writeBLEPeripheralCharacteristicValue" -> writePeripheralCharacteristic(param, callback)
                "startBeaconDiscovery" -> {
                    // Beacon discovery needs the same location grant, then starts directly without
                    // a further scope request.
                    if (isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {
                        startBeaconDiscoveryNow(param, callback)
                    } else {
                        askForPermissions(
                            activity,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ).onGranted {
                            startBeaconDiscoveryNow(param, callback)
                        }.onDenied { deniedPermissions ->
                            callback.onFail(ErrorInfo(
                                103,
                                "startBeaconDiscovery:fail permissions are denied[${deniedPermissions.joinToString()}]",
                                "定位授权被拒绝"
                            ).toJson())
                        }.onDisallowByApplet {
                            callback.onFail(ErrorInfo(
                                104,
                                "startBeaconDiscovery:fail permission is disallowed by applet",
                                "定位授权被禁止"
                            ).toJson())
                        }.go()
                    }
                }
                "stopBeaconDiscovery" -> stopBeaconDiscovery(callback)
                "getBeacons" -> getBeacons(param, callback)
            }
        } catch (e: Exception) {
            callback.onFail(systemError.toJson())
        }
    }

    /**
     * Deduplicates on the pair of values, so repeated calls with the same state neither retry a
     * pending open nor send an event. openBluetoothAdapter stores both last values before calling
     * this, so its own call returns at once; stopScan's call with (true, false) after a running
     * scan does send an event.
     */
    fun notifyAdapterStateChange(available: Boolean, discovering: Boolean) {
        if (lastAvailable == available && lastDiscovering == discovering) {
            return
        }
        // The deferred open has no callback, so its result reaches the applet only as later state
        // events.
        if (available && pendingOpen != null) {
            openBluetoothAdapter(pendingOpen!!.first, "openBluetoothAdapter")
            pendingOpen = null
        }
        if (eventsEnabled) {
            JSONObject().put("available", available).put("discovering", discovering).let {
                sendEvent("onBluetoothAdapterStateChange", it)
            }
        }
        // Stored after the event even when events are off, so turning events on later does not
        // replay an unchanged state.
        lastAvailable = available
        lastDiscovering = discovering
    }

    /**
     * Every event and its JSON payload go to the host's service JS bridge as a string, from
     * whatever thread calls it.
     */
    fun sendEvent(event: String, params: JSONObject) {
        host.sendToServiceJSBridge(event, params.toString())
    }

    /**
     * Opens a GATT server whose callbacks report reads, writes and connection changes as events
     * tagged with a fresh serverId; the server is stored before success is answered, and the
     * callbacks find it through gattServers by that id.
     */
    @SuppressLint("MissingPermission")
    private fun createPeripheralServer(callback: ICallback) {
        val serverId = UuidUtils.uuidToUpperCase(UUID.randomUUID().toString())
        bluetoothManager.openGattServer(activity, object : BluetoothGattServerCallback() {

            // Read requests are forwarded as events, and the remote device is answered with the
            // characteristic's value, which writeBLEPeripheralCharacteristicValue sets.
            override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
                // drop(offset) answers with the tail of the stored value; for a 10-byte value and
                // offset 4 the response carries bytes 4 to 9. With no stored value the response
                // carries no bytes.
                gattServers[serverId]?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.value?.drop(offset)?.toByteArray())
                JSONObject().put("serviceId", UuidUtils.uuidToUpperCase(characteristic.service.uuid.toString()))
                    .put("characteristicId", UuidUtils.uuidToUpperCase(characteristic.uuid.toString())).let { json ->
                        sendEvent("onCharacteristicReadRequest", json)
                    }
            }

            // Each server reports its own connection changes, so the event carries the serverId
            // along with the remote address.
            override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                JSONObject().put("deviceId", device.address).put("serverId", serverId).put("connected", newState == BluetoothProfile.STATE_CONNECTED)
                    .let { json ->
                        sendEvent("onBLEPeripheralConnectionStateChanged", json)
                    }
            }

            // The written bytes are forwarded Base64-encoded; the remote device is answered when
            // it asks for a response.
            override fun onCharacteristicWriteRequest(
                    device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
                preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
                // The response echoes the written bytes; the characteristic's stored value is not
                // changed here.
                if (responseNeeded) gattServers[serverId]?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                JSONObject().put("serviceId", UuidUtils.uuidToUpperCase(characteristic.service.uuid.toString()))
                    .put("characteristicId", UuidUtils.uuidToUpperCase(characteristic.uuid.toString()))
                    .put("value", Base64.encodeToString(value, Base64.NO_WRAP)).let { json ->
                    sendEvent("onCharacteristicWriteRequest", json)
                }
            }
        }).let { server ->
            gattServers[serverId] = server
            callback.onSuccess(JSONObject().put("serverId", serverId))
        }
    }

    /**
     * The server is closed and dropped from gattServers, so later calls with its id fail with
     * no-service.
     */
    @SuppressLint("MissingPermission")
    private fun closePeripheralServer(param: JSONObject, callback: ICallback) {
        // The id is passed through the same uuidToUpperCase call that formed the stored key, so
        // the case of the applet's id does not matter.
        val serverId = UuidUtils.uuidToUpperCase(param.optString("serverId"))
        val server = gattServers.remove(serverId)
        if (server == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        server.close()
        callback.onSuccess(ok.toJson())
    }

    /**
     * Builds one primary service from the applet's JSON and adds it to the server; success is
     * answered once addService has been called, without waiting for the stack's service-added
     * callback.
     */
    @SuppressLint("MissingPermission")
    private fun addPeripheralService(param: JSONObject, callback: ICallback) {
        val serverId = UuidUtils.uuidToUpperCase(param.optString("serverId"))
        val server = gattServers[serverId]
        if (server == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        val serviceJson = param.optJSONObject("service")
        if (serviceJson == null) {
            callback.onFail(errCodeInvalidParams.toJson())
            return
        }

        // the given bit when the flag is set, else 0
        fun bitIf(enabled: Boolean?, bit: Int): Int = if (enabled == true) bit else 0

        // Parsed with Gson, so a malformed service object throws and invokeApi answers
        // systemError.
        val service = gson.fromJson(serviceJson.toString(), BluetoothService::class.java)
        val characteristics = ArrayList<BluetoothGattCharacteristic>()

        BluetoothGattService(
            UUID.fromString(UuidUtils.uuidToUpperCase(service.uuid)),
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        ).run {
            (service.characteristics).forEach {
                // Each flag that is true sets its bit; for example read and notify give
                // PROPERTY_READ or PROPERTY_NOTIFY, which is 0x02 or 0x10 = 0x12, and absent flags
                // add nothing.
                val properties = bitIf(it.properties?.indicate, BluetoothGattCharacteristic.PROPERTY_INDICATE) or
                        bitIf(it.properties?.notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY) or
                        bitIf(it.properties?.read, BluetoothGattCharacteristic.PROPERTY_READ) or
                        bitIf(it.properties?.write, BluetoothGattCharacteristic.PROPERTY_WRITE) or
                        bitIf(it.properties?.writeNoResponse, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                // Permission bits are built the same way; readable and writeable give
                // PERMISSION_READ or PERMISSION_WRITE, 0x01 or 0x10 = 0x11.
                val permission = bitIf(it.permission?.readable, BluetoothGattCharacteristic.PERMISSION_READ) or
                        bitIf(it.permission?.writeable, BluetoothGattCharacteristic.PERMISSION_WRITE) or
                        bitIf(it.permission?.readEncryptionRequired, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) or
                        bitIf(it.permission?.writeEncryptionRequired, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED)
                BluetoothGattCharacteristic(
                    UUID.fromString(UuidUtils.uuidToUpperCase(it.uuid)), properties, permission
                ).apply {
                    it.value?.let {
                        // Initial values arrive Base64-encoded and are stored so
                        // onCharacteristicReadRequest can answer with them.
                        value = Base64.decode(it, Base64.DEFAULT)
                    }
                    it.descriptors?.forEach { descriptor ->
                        val descriptorPermission = bitIf(descriptor.permission?.read, BluetoothGattDescriptor.PERMISSION_READ) or
                                bitIf(descriptor.permission?.write, BluetoothGattDescriptor.PERMISSION_WRITE)
                        BluetoothGattDescriptor(UUID.fromString(UuidUtils.uuidToUpperCase(descriptor.uuid)), descriptorPermission).let {
                            descriptor.value?.let { encoded ->
                                it.setValue(Base64.decode(encoded, Base64.DEFAULT))
                            }
                            addDescriptor(it)
                        }
                    }
                }.let {
                    characteristics.add(it)
                }
            }

            // All characteristics are built first and then attached in input order.
            characteristics.forEach {
                addCharacteristic(it)
            }
            this
        }.also {
            server.addService(it)
        }.let {
            callback.onSuccess(ok.toJson())
        }
    }

    @SuppressLint("MissingPermission")
    private fun removePeripheralService(param: JSONObject, callback: ICallback) {
        val serverId = UuidUtils.uuidToUpperCase(param.optString("serverId"))
        val server = gattServers[serverId]
        if (server == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        // getString throws when serviceId is missing, which invokeApi turns into systemError.
        val serviceId = UuidUtils.uuidToUpperCase(param.getString("serviceId"))
        // When the server has no such service the call fails with no-service and returns before
        // the success answer.
        server.getService(UUID.fromString(serviceId))?.let {
            server.removeService(it)
            // Once a service is removed the whole server is closed and dropped from the map, so
            // later calls with this serverId fail with no-service.
            gattServers.remove(serverId)?.close()
        } ?: callback.onFail(errCodeNoService.toJson()).also { return }
        callback.onSuccess(ok.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising(appId: String, param: JSONObject, callback: ICallback) {
        fun startAction() {
            // One powerLevel drives both settings: low gives low-power mode and low TX power, high
            // gives low-latency mode and high TX power, and medium or any other value gives
            // balanced mode with medium power.
            val powerLevel = param.optString("powerLevel", "medium")
            val advertiseRequest = param.getJSONObject("advertiseRequest")

            val connectable = advertiseRequest.optBoolean("connectable", true)
            val deviceName = advertiseRequest.optString("deviceName")
            val serviceUuids = advertiseRequest.optJSONArray("serviceUuids")?.let {
                (0 until it.length()).map { i ->
                    it.getString(i)
                }
            }
            val manufacturerData = advertiseRequest.optJSONArray("manufacturerData")?.run {
                (0 until length()).map { i ->
                    getJSONObject(i)
                }
            }

            val advertiser = bluetoothAdapter.bluetoothLeAdvertiser

            if (!deviceName.isNullOrEmpty()) {
                // The local adapter's name is changed system-wide, because setIncludeDeviceName
                // advertises the adapter's name rather than a string of its own.
                bluetoothAdapter.name = deviceName
            }

            val advertiseCallback = object : AdvertiseCallback() {

                override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                    super.onStartSuccess(settingsInEffect)
                    callback.onSuccess(JSONObject())
                }

                override fun onStartFailure(errorCode: Int) {
                    super.onStartFailure(errorCode)
                    callback.onFail()
                }
            }

            AdvertiseSettings.Builder().run {
                setConnectable(connectable)
                when (powerLevel) {
                    "low" -> AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                    "medium" -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
                    "high" -> AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                    else -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
                }.let { mode ->
                    setAdvertiseMode(mode)
                }
                when (powerLevel) {
                    "low" -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                    "medium" -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                    "high" -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                    else -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                }.let {
                    setTxPowerLevel(it)
                }
                build()
            }.let { setting ->
                AdvertiseData.Builder().run {
                    if (!deviceName.isNullOrEmpty()) {
                        setIncludeDeviceName(true)
                    }

                    serviceUuids?.forEach {
                        addServiceUuid(
                            ParcelUuid.fromString(UuidUtils.uuidToUpperCase(it))
                        )
                    }

                    manufacturerData?.forEach {
                        addManufacturerData(
                            it.getString("manufacturerId").removePrefix("0x").toInt(16),
                            Base64.decode(it.getString("manufacturerSpecificData"), Base64.DEFAULT)
                        )
                    }

                    build()
                }.let {
                    advertiser.startAdvertising(setting, it, advertiseCallback)
                    // The callback is kept before the start result is known, so stopAdvertising
                    // also stops an advertisement that is still starting.
                    advertiseCallbacks.add(advertiseCallback)
                }
            }
        }
        // Run from the scope and permission callbacks, outside invokeApi's try, a bad parameter
        // fails the call here as it would there.
        fun startOrFail() = try { startAction() } catch (e: Exception) { callback.onFail(systemError.toJson()) }
        // The scope is requested on every call, whether or not the adapter was opened.
        val scopeManager = AppletScopeManager(activity, appId)
        val request = ScopeRequest()
        request.addScope("scope.bluetooth")
        scopeManager.requestScope(host, request) { success ->
            if (!success) {
                callback.onFail(systemError.toJson())
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                askForPermissions(activity, Manifest.permission.BLUETOOTH_ADVERTISE)
                    .onGranted {
                        startOrFail()
                    }
                    .onDenied {
                        callback.onFail(systemError.toJson())
                    }
                    .go()
            } else {
                startOrFail()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopAdvertising(callback: ICallback?) {
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser

        // With the adapter off there is no advertiser, and nothing is advertising.
        advertiseCallbacks.forEach {
            advertiser?.stopAdvertising(it)
        }
        advertiseCallbacks.clear()
        callback?.onSuccess(JSONObject())
    }

    /**
     * Initialised at construction although declared after the methods that use it.
     */
    private val advertiseCallbacks = LinkedList<AdvertiseCallback>()

    @SuppressLint("MissingPermission")
    private fun writePeripheralCharacteristic(param: JSONObject, callback: ICallback) {
        val serverId = UuidUtils.uuidToUpperCase(param.optString("serverId"))
        val server = gattServers[serverId]
        if (server == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        val serviceId = UuidUtils.uuidToUpperCase(param.getString("serviceId"))
        val service = server.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        val characteristicId = UuidUtils.uuidToUpperCase(param.getString("characteristicId"))
        val value = param.getString("value")
        val needNotify = param.optBoolean("needNotify")
        val callbackId = param.optInt("callbackId")
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))?.apply {
            this.value = Base64.decode(value, Base64.DEFAULT)
        } ?: BluetoothGattCharacteristic(
            UUID.fromString(characteristicId), 0, 0
        ).apply {
            this.value = Base64.decode(value, Base64.DEFAULT)
            service.addCharacteristic(this)
        }

        if (needNotify) {
            bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).forEach {
                // confirm is true, so the change is sent as an indication to each device connected
                // to the GATT server.
                server.notifyCharacteristicChanged(it, characteristic, true)
            }
        }

        callback.onSuccess(ok.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun notifyCharacteristicChange(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val bluetoothGatt = gatts[deviceId]
        if (bluetoothGatt == null) {
            callback.onFail(errCodeNoConnection.toJson())
            return
        }
        val serviceId = UuidUtils.uuidToUpperCase(param.getString("serviceId"))
        val characteristicId = UuidUtils.uuidToUpperCase(param.getString("characteristicId"))
        val state = param.getBoolean("state")
        // The descriptor is written to turn off, or on as indications where the characteristic
        // has them and the type asks for them, else as notifications.
        val type = param.optString("type", "indication")
        val service = bluetoothGatt.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
        if (characteristic == null) {
            callback.onFail(errCodeNoCharacteristic.toJson())
            return
        }
        val res = bluetoothGatt.setCharacteristicNotification(characteristic, state)
        if (res) {
            characteristic.descriptors?.let { descs ->
                if (descs.isNotEmpty()) {
                    descs.forEach { desc ->
                        desc.value = when {
                            !state -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                            type == "indication" && GattPropertyChecks.canIndicate(characteristic) -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        }
                        // the write is retried until the stack accepts it
                        var count = 0
                        // The loop stops after 1,000,001 rejected writes, and the next descriptor
                        // is then tried anyway.
                        while (!bluetoothGatt.writeDescriptor(desc)) {
                            if (count++ >= 1000_000) {
                                break
                            }
                        }
                    }
                }
            }
        }
        if (res) {
            callback.onSuccess(ok.toJson())
        }
        else {
            callback.onFail()
        }
    }

    /**
     * Prompts for the scope on every call; with a grant and an enabled adapter it turns events on
     * and succeeds. The callback is null when notifyAdapterStateChange completes a deferred open.
     */
    private fun openBluetoothAdapter(appId: String, api: String, callback: ICallback? = null) {
        requestScopeAndCall(appId, api, callback) { success ->
            if (success) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                    eventsEnabled = true
                    // The last values are set before notifyAdapterStateChange is called, so that
                    // call finds no change and sends no event.
                    lastAvailable = true
                    lastDiscovering = discovering
                    callback?.onSuccess(ok.toJson())
                    notifyAdapterStateChange(true, discovering)
                } else {
                    callback?.onFail(errCodeNotAvailable.toJson())
                }
            } else {
                callback?.onFail(authDenied.toJson())
            }
        }
    }

    /**
     * Peripheral servers may be created before open, as allowedBeforeOpen permits, so runWithScope
     * prompts in that case and only checks afterwards.
     */
    private fun createPeripheralServerWithScope(appId: String, api: String, callback: ICallback) {
        runWithScope(appId, api, callback) {
            createPeripheralServer(callback)
        }
    }

    @SuppressLint("MissingPermission")
    private fun closeAdapter(callback: ICallback?) {
        stopScan(null)
        stopBeaconDiscovery(null)
        stopAdvertising(null)
        gattServers.forEach {
            it.value.close()
        }
        gattServers.clear()
        gatts.forEach {
            it.value.apply {
                disconnect()
                close()
            }
        }
        gatts.clear()
        rssiCallbacks.clear()
        devices.clear()
        // Clearing the in-flight callbacks means a GATT completion arriving after close answers
        // nobody.
        readCallback = null
        readQueue.clear()
        pendingReadTask?.let{ handler.removeCallbacks(it) }
        writeCallback = null
        writeQueue.clear()
        pendingWriteTask?.let {handler.removeCallbacks(it)}

        eventsEnabled = false
        callback?.onSuccess(ok.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun stopScan(callback: ICallback?) {
        // The scanner is null while the adapter is off, and then nothing is stopped.
        val scanner = bluetoothAdapter.bluetoothLeScanner
        scanner?.stopScan(scanCallback)
        // Clearing the found set lets the next scan report every device again even with duplicates
        // off.
        foundDeviceIds.clear()
        discovering = false
        notifyAdapterStateChange(true, discovering)
        callback?.onSuccess(JSONObject())
    }

    /**
     * Asks for the scope and, on Android 12 and later, BLUETOOTH_SCAN, then starts the scan; a
     * refusal of either answers systemError.
     */
    private fun startScanWithScope(appId: String, param: JSONObject, callback: ICallback) {
        @SuppressLint("MissingPermission")
        fun startScanNow() {
            val serviceUuids =
                    param.optJSONArray("services")?.let { array ->
                        (0 until array.length()).map { array.optString(it) }
                    }
            allowDuplicates = param.optBoolean("allowDuplicatesKey", false)
            // interval becomes the report delay in milliseconds; above 0 results arrive batched
            // through onBatchScanResults.
            val reportDelay = param.optLong("interval", 0)
            val powerLevel = param.optString("powerLevel", "medium")
            val scanner = bluetoothAdapter.bluetoothLeScanner
            if (scanner != null) {
                // Without a services array no filter is set and every advertiser is reported.
                val scanFilters =
                        serviceUuids?.let {
                            it.map {
                                try {
                                    ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(UuidUtils.uuidToUpperCase(it)))).build()
                                } catch (e: Exception) {
                                    callback.onFail(errCodeInvalidParams.toJson())
                                    // The map is inline, so this return leaves startScanNow
                                    // itself; no scan starts and the call has already failed with
                                    // 10013.
                                    return
                                }
                            }
                        }
                val scanMode =
                    when (powerLevel) {
                        "low" -> ScanSettings.SCAN_MODE_LOW_POWER
                        "medium" -> ScanSettings.SCAN_MODE_BALANCED
                        "high" -> ScanSettings.SCAN_MODE_LOW_LATENCY
                        else -> ScanSettings.SCAN_MODE_BALANCED
                    }
                val scanSettings = ScanSettings.Builder().setScanMode(scanMode).setReportDelay(reportDelay).build()
                scanner.startScan(scanFilters, scanSettings, scanCallback)
            }
            discovering = true
            notifyAdapterStateChange(true, discovering)
            callback.onSuccess(ok.toJson())
        }

        val scopeManager = AppletScopeManager(activity, appId)
        val request = ScopeRequest()
        request.addScope("scope.bluetooth")
        scopeManager.requestScope(host, request) { success ->
            if (!success) {
                callback.onFail(systemError.toJson())
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                askForPermissions(
                        activity,
                        Manifest.permission.BLUETOOTH_SCAN
                    )
                    .onGranted {
                        startScanNow()
                    }
                    .onDenied {
                        callback.onFail(systemError.toJson())
                    }
                    .go()
            } else {
                startScanNow()
            }
        }
    }

    /**
     * Returns every device recorded since the last closeAdapter, including ones from earlier
     * scans, serialised by Gson from the Device objects.
     */
    private fun getBluetoothDevices(callback: ICallback) {
        JSONObject()
                .put("devices", JSONArray(gson.toJson(devices.values)))
                .let {
                    callback.onSuccess(it)
                }
    }

    @SuppressLint("MissingPermission")
    private fun getConnectedDevices(param: JSONObject, callback: ICallback) {
        val services = param.optJSONArray("services")?.let {
            (0 until it.length()).map { i ->
                it.optString(i)
            }
        }
        val deviceList =
                if (services == null) gatts.values.toList() else gatts.values.filter { gatt ->
                    services.isEmpty().run {
                        if (this) return@run false
                        services.any {
                            gatt.services?.map { service -> UuidUtils.uuidToUpperCase(service.uuid.toString()) }
                                ?.contains(UuidUtils.uuidToUpperCase(it)) == true
                        }
                    }
                }
        JSONObject().put(
                "devices",
                JSONArray().also {
                    deviceList.forEach { gatt ->
                        it.put(JSONObject().put("name", gatt.device.name).put("deviceId", gatt.device.address))
                    }
                }
        ).let { json -> callback.onSuccess(json) }
    }

    @SuppressLint("MissingPermission")
    private fun makePair(param: JSONObject, callback: ICallback) {
        val address = param.optString("deviceId")
        val pin = param.optString("pin")
        val timeout = param.optLong("timeout", 20000)

        // getRemoteDevice answers an invalid address itself and returns null, so nothing more
        // happens then.
        getRemoteDevice(address, callback)?.apply {
            setPin(Base64.decode(pin, Base64.DEFAULT))
            createBond()
            callback.onSuccess(ok.toJson())
        }
    }

    @SuppressLint("MissingPermission")
    private fun getServices(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val bluetoothGatt = gatts[deviceId]
        if (bluetoothGatt == null) {
            callback.onFail(errCodeNoConnection.toJson())
            return
        }
        val services = bluetoothGatt.services
        val servicesArray = services.map {
            JSONObject()
                    .put("uuid", UuidUtils.uuidToUpperCase(it.uuid.toString()))
                    .put("isPrimary", it.type == BluetoothGattService.SERVICE_TYPE_PRIMARY)
        }
        callback.onSuccess(JSONObject().put("services", JSONArray().also { array -> servicesArray.forEach { array.put(it) } }))
    }

    @SuppressLint("MissingPermission")
    private fun getCharacteristics(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val bluetoothGatt = gatts[deviceId]
        if (bluetoothGatt == null) {
            callback.onFail(errCodeNoConnection.toJson())
            return
        }
        val serviceId = UuidUtils.uuidToUpperCase(param.getString("serviceId"))
        val service = bluetoothGatt.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        service.characteristics?.map {
            JSONObject()
                    .put("uuid", UuidUtils.uuidToUpperCase(it.uuid.toString()))
                    .put(
                            "properties",
                            JSONObject()
                                    .put("read", GattPropertyChecks.canRead(it))
                                    .put("write", GattPropertyChecks.canWrite(it))
                                    .put("notify", GattPropertyChecks.canNotify(it))
                                    .put("indicate", GattPropertyChecks.canIndicate(it))
                                    .put("writeNoResponse", GattPropertyChecks.canWriteNoResponse(it))
                                    .put("writeDefault", GattPropertyChecks.canWriteDefault(it))
                    )
        }.let {
            // A null characteristic list becomes an empty array.
            callback.onSuccess(JSONObject().put("characteristics", JSONArray().also { array -> it?.forEach { array.put(it) } }))
        }
    }

    @SuppressLint("MissingPermission")
    private fun createConnection(param: JSONObject, callback: ICallback) {
        val deviceId = param.optString("deviceId")
        val timeout = param.optLong("timeout", 32_000).coerceAtMost(32_000)

        getRemoteDevice(deviceId, callback)?.let { device ->
            val gattCallback = object : BluetoothGattCallback() {

                override fun onCharacteristicRead(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                ) {
                        // Completions arrive on a binder thread and are posted to the main
                        // handler, which owns readCallback and readQueue.
                        handler.post {
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                readCallback?.onFail(systemError.toJson())
                            } else {
                                readCallback?.onSuccess(ok.toJson())
                                JSONObject().put("deviceId", gatt.device.address)
                                        .put("serviceId", UuidUtils.uuidToUpperCase(characteristic.service.uuid.toString()))
                                        .put("characteristicId", UuidUtils.uuidToUpperCase(characteristic.uuid.toString()))
                                        .put("value", Base64.encodeToString(characteristic.value, Base64.NO_WRAP)).let { json ->
                                    sendEvent("onBLECharacteristicValueChange", json)
                                }
                            }
                            // Cleared before the next queued read starts, so that read can install
                            // its own callback.
                            readCallback = null

                            // The next queued read is started 200 ms after this one completes,
                            // whether it succeeded or not; the queue is used on the main thread only.
                            if (readQueue.isNotEmpty()) {
                                readQueue.removeAt(0).let {
                                    pendingReadTask = it
                                    handler.postDelayed(it, 200)
                                }
                            }
                        }
                }

                override fun onCharacteristicWrite(
                        gatt: BluetoothGatt?,
                        characteristic: BluetoothGattCharacteristic?,
                        status: Int
                ) {
                        // Mirrors the read path: answer the in-flight write, clear it, then start
                        // the next queued write 200 ms later.
                        handler.post {
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                writeCallback?.onFail(systemError.toJson())
                            } else {
                                writeCallback?.onSuccess(ok.toJson())
                            }
                            writeCallback = null
                            if (writeQueue.isNotEmpty()) {
                                writeQueue.removeAt(0).let {
                                    // The queued write runnable is stored in pendingWriteTask,
                                    // which is the field closeAdapter cancels.
                                    pendingWriteTask = it
                                    handler.postDelayed(it, 200)
                                }
                            }
                        }
                }

                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    JSONObject().put("deviceId", gatt.device.address).put("connected", newState == BluetoothProfile.STATE_CONNECTED).let { json ->
                        sendEvent("onBLEConnectionStateChange", json)
                    }

                    // Any non-success status ends the attempt: the watchdog is cancelled and the
                    // callback fails with 10003 for GATT_FAILURE or 11005 for other statuses,
                    // while the connection event has already been sent.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        timeoutWatchdogs.remove(gatt)?.let(handler::removeCallbacks)
                        activity.runOnUiThread {
                            when (status) {
                                BluetoothGatt.GATT_FAILURE -> callback.onFail(errCodeConnectionFail.toJson())
                                else -> callback.onFail(errCodeSystemError.toJson())
                            }
                        }
                        return
                    }
                    // A connection is not reported as success here; the watchdog stops and the
                    // answer waits for onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices()
                        timeoutWatchdogs.remove(gatt)?.let(handler::removeCallbacks)
                    }
                }

                // Answers the latest getBLEDeviceRSSI call for this address; the entry stays in
                // rssiCallbacks until replaced or cleared by closeAdapter.
                override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                    rssiCallbacks[gatt.device.address]?.let { cb ->
                        cb.onSuccess(JSONObject().put("RSSI", rssi))
                    }
                }

                // Answers the createBLEConnection callback on the UI thread for each discovery
                // completion, without checking its status.
                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    activity.runOnUiThread {
                        callback.onSuccess(ok.toJson())
                    }
                }

                // Notifications and indications use the same event name as completed reads, so the
                // applet receives values the same way either way.
                override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                    JSONObject().put("deviceId", gatt.device.address)
                            .put("serviceId", UuidUtils.uuidToUpperCase(characteristic.service.uuid.toString()))
                            .put("characteristicId", UuidUtils.uuidToUpperCase(characteristic.uuid.toString()))
                            .put("value", Base64.encodeToString(characteristic.value, Base64.NO_WRAP)).let {
                        sendEvent("onBLECharacteristicValueChange", it)
                    }
                }
            }

            // An older connection to the same id is disconnected and closed before the new one
            // replaces it.
            gatts.remove(deviceId)?.apply {
                disconnect()
                close()
            }
            device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE).let { bluetoothGatt ->
                if (timeout > 0) {
                    // If no connection or failure arrives within timeout ms, the attempt is closed
                    // and fails with 10012.
                    val watchdog = Runnable {
                        bluetoothGatt.disconnect()
                        bluetoothGatt.close()
                        // a newer connection to the device, made meanwhile, stays
                        gatts.remove(deviceId, bluetoothGatt)
                        timeoutWatchdogs.remove(bluetoothGatt)
                        callback.onFail(operateTimeout.toJson())
                    }
                    handler.postDelayed(watchdog, timeout)
                    timeoutWatchdogs[bluetoothGatt] = watchdog
                }
                bluetoothGatt.discoverServices()
                // Stored at once, so reads, writes and closeBLEConnection can find the connection
                // before it is up.
                gatts[deviceId] = bluetoothGatt
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun closeConnection(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val bluetoothGatt = gatts[deviceId]
        if (bluetoothGatt == null) {
            callback.onFail(errCodeNoConnection.toJson())
            return
        }
        bluetoothGatt.disconnect()
        bluetoothGatt.close()
        JSONObject().put("deviceId", deviceId).put("connected", false).let { json ->
            sendEvent("onBLEConnectionStateChange", json)
        }
        gatts.remove(deviceId)

        callback.onSuccess(ok.toJson())
    }

    /**
     * Only one read and one write are tracked at a time across all connections; a second read
     * started while one is in flight waits in readQueue.
     */
    private var readCallback: ICallback? = null
    private var writeCallback: ICallback? = null

    @SuppressLint("MissingPermission")
    private fun readCharacteristic(param: JSONObject, callback: ICallback, count: Int = 0) {
        val deviceId = param.optString("deviceId")
        if (deviceId.isNullOrEmpty()) {
            callback.onFail(errCodeInvalidParameters.toJson())
            return
        }
        val bluetoothGatt =
                gatts[deviceId]
        if (bluetoothGatt == null) {
            callback.onFail(errCodeNoConnection.toJson())
            return
        }
        val serviceId = UuidUtils.uuidToUpperCase(param.optString("serviceId"))
        if (serviceId.isNullOrEmpty()) {
            callback.onFail(errCodeInvalidParameters.toJson())
            return
        }
        val characteristicId = UuidUtils.uuidToUpperCase(param.optString("characteristicId"))
        if (characteristicId.isNullOrEmpty()) {
            callback.onFail(errCodeInvalidParameters.toJson())
            return
        }
        val service = bluetoothGatt.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
        if (characteristic == null) {
            callback.onFail(errCodeNoCharacteristic.toJson())
            return
        }
        if (!GattPropertyChecks.canRead(characteristic)) {
            callback.onFail(errCodePropertyNotSupport.toJson())
            return
        }
        if (bluetoothGatt.readCharacteristic(characteristic)) {
            // Set only when the stack accepted the read, so onCharacteristicRead answers the read
            // that is actually running.
            readCallback = callback
        } else {
            // a first failure waits for a running read to finish, if any; later ones retry after 200 ms
            Runnable {
                // Each retry repeats every lookup, so a connection closed meanwhile ends the
                // retries with a no-connection failure.
                readCharacteristic(param, callback, count.inc())
                pendingReadTask = null
            }.let {
                // Attempt 0 waits in the queue for a running read to complete; without one, and for
                // attempts 1 to 3, it fires after 200 ms; after that the call fails with a timeout,
                // so at most 5 attempts are made.
                when {
                    count == 0 && readCallback != null -> readQueue.add(it)
                    count <= 3 -> {
                        pendingReadTask = it
                        handler.postDelayed(it, 200)
                    }
                    else -> {
                        callback.onFail(operateTimeout.toJson())
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeCharacteristicValue(param: JSONObject, callback: ICallback, count: Int = 0) {
        val deviceId = param.getString("deviceId")
        val bluetoothGatt =
                gatts[deviceId]
        if (bluetoothGatt == null) {
            callback.onFail(errCodeNoConnection.toJson())
            return
        }
        val serviceId = UuidUtils.uuidToUpperCase(param.getString("serviceId"))
        val characteristicId = UuidUtils.uuidToUpperCase(param.getString("characteristicId"))
        val writeType = param.optString("writeType")
        val value = param.getString("value")
        val service = bluetoothGatt.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(errCodeNoService.toJson())
            return
        }
        val characteristic =
                service.getCharacteristic(UUID.fromString(characteristicId))
                        ?: return callback.onFail(errCodeNoCharacteristic.toJson())
        // An empty writeType leaves the characteristic's current write type in place, including
        // one set by an earlier call.
        if (!TextUtils.isEmpty(writeType)) {
            characteristic.writeType = if (writeType == "writeNoResponse") {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
        }
        // && binds tighter than ||, so this fails when the requested type is unsupported, or when
        // the characteristic is not writable at all.
        if (writeType == "writeNoResponse" && !GattPropertyChecks.canWriteNoResponse(characteristic) || writeType == "write" && !GattPropertyChecks.canWriteDefault(characteristic) ||
            !GattPropertyChecks.canWrite(characteristic)) {
            callback.onFail(errCodePropertyNotSupport.toJson())
            return
        }
        // The value is Base64-decoded before each attempt, including retries, since each retry
        // recomputes it from param.
        characteristic.value = Base64.decode(value, Base64.DEFAULT)
        if (bluetoothGatt.writeCharacteristic(characteristic)) {
            writeCallback = callback
        } else {
            Runnable {
                writeCharacteristicValue(param, callback, count.inc())
                pendingWriteTask = null
            }.let {
                // Same retry plan as reads: queue behind a running write, then up to three 200 ms
                // retries, then a timeout.
                when {
                    count == 0 && writeCallback != null -> writeQueue.add(it)
                    count <= 3 -> {
                        pendingWriteTask = it
                        handler.postDelayed(it, 200)
                    }
                    else -> {
                        callback.onFail(operateTimeout.toJson())
                    }
                }
            }
        }
    }

    /**
     * Tells BeaconService to stop, forgets the current beacons and reports the beacon service as
     * available but not discovering. With a null callback, as from closeAdapter, nothing happens
     * when no discovery was running.
     */
    private fun stopBeaconDiscovery(callback: ICallback?) {
        if (beaconRegion == null) {
            callback?.onFail(errCodeNotStartBeaconDiscovery.toJson())
            return
        }
        Intent(context, BeaconService::class.java).run {
            action = "stopBeaconDiscovery"
            context.startService(this)
        }
        beacons = emptyList()
        notifyBeaconServiceChange(true, false)
        beaconRegion = null
        callback?.onSuccess(ok.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun getRssi(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val bluetoothGatt =
                gatts[deviceId]
        if (bluetoothGatt == null) {
            callback.onFail(errCodeNoConnection.toJson())
            return
        }
        rssiCallbacks[deviceId] = callback
        val result = bluetoothGatt.readRemoteRssi()
        if (!result) {
            callback.onFail(systemError.toJson())
        }
    }

    @SuppressLint("MissingPermission")
    private fun setMtu(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val mtu = param.getInt("mtu")
        val bluetoothGatt =
                gatts[deviceId]
        if (bluetoothGatt == null) {
            callback.onFail(errCodeNoConnection.toJson())
            return
        }
        val result = bluetoothGatt.requestMtu(mtu)
        if (result) {
            callback.onSuccess(JSONObject().put("mtu", mtu))
        } else {
            callback.onFail(systemError.toJson())
        }
    }

    /**
     * Reads the adapter state live instead of using lastAvailable, so it reflects the current
     * radio state even while events are off.
     */
    private fun getAdapterState(callback: ICallback) {
        val adapterState = bluetoothAdapter.state
        JSONObject()
                .put("discovering", discovering)
                .put("available", adapterState == BluetoothAdapter.STATE_ON)
                .let {
                    callback.onSuccess(it)
                }
    }

    @SuppressLint("MissingPermission")
    private fun getRemoteDevice(id: String, callback: ICallback): BluetoothDevice? {
        try {
            return bluetoothAdapter.getRemoteDevice(id)
        } catch (e: Exception) {
            callback.onFail(errCodeInvalidParams.toJson())
        }
        return null
    }

    /**
     * Both start as null, so the first notifyAdapterStateChange never counts as unchanged.
     */
    private var lastAvailable: Boolean? = null
    private var lastDiscovering: Boolean? = null

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * The names the host may route to invoke; invokeApi switches on the same strings.
     */
    override fun apis(): Array<String> = arrayOf(
        "openBluetoothAdapter",
        "closeBluetoothAdapter",
        "startBluetoothDevicesDiscovery",
        "stopBluetoothDevicesDiscovery",
        "getConnectedBluetoothDevices",
        "getBluetoothDevices",
        "getBluetoothAdapterState",
        "makeBluetoothPair",
        "writeBLECharacteristicValue",
        "setBLEMTU",
        "readBLECharacteristicValue",
        "notifyBLECharacteristicValueChange",
        "getBLEDeviceServices",
        "getBLEDeviceRSSI",
        "getBLEDeviceCharacteristics",
        "createBLEConnection",
        "closeBLEConnection",

        // 蓝牙外设
        "createBLEPeripheralServer",
        "closeBLEPeripheralServer",
        "addBLEPeripheralService",
        "removeBLEPeripheralService",
        "startBLEPeripheralAdvertising",
        "stopBLEPeripheralAdvertising",
        "writeBLEPeripheralCharacteristicValue",

        // iBeacon
        "startBeaconDiscovery",
        "stopBeaconDiscovery",
        "getBeacons"
    )

    /**
     * Not deduplicated: every call sends onBeaconServiceChange with the given values.
     */
    fun notifyBeaconServiceChange(available: Boolean, discovering: Boolean) {
        JSONObject()
            .put("available", available)
            .put("discovering", discovering)
            .let {
                sendEvent("onBeaconServiceChange", it)
            }
    }

    /**
     * Fails if discovery is already running, parses the requested UUIDs, builds the region and
     * starts BeaconService with it; beacons then arrive through beaconReceiver. Any UUID that
     * cannot be parsed fails the whole call with 11006 before beaconRegion is set.
     */
    private fun startBeaconDiscoveryNow(param: JSONObject, callback: ICallback) {
        if (beaconRegion != null) {
            callback.onFail(errCodeAlreadyStart.toJson())
            return
        }

        var uuids: ArrayList<String>? = null
        try {
            val uuidsArray = param.optJSONArray("uuids")
            if (uuidsArray != null) {
                val len = uuidsArray.length()
                uuids = ArrayList(len)
                var i = 0
                while (i < len) {
                    uuids.add(uuidsArray.getString(i))
                    i++
                }
            }

            if (uuids == null || uuids.isEmpty()) {

                callback.onFail(errCodeInvalidParameters.toJson())
                return
            }

            val idList = uuids.map{
                Identifier.fromUuid(UUID.fromString(UuidUtils.uuidToUpperCase(it)))
            }

            // A region's identifiers are one beacon's uuid, major and minor, so several UUIDs are
            // ranged as any beacon and kept by UUID when updates arrive.
            beaconUuids = idList
            // With one UUID the region filters on it; with several, singleOrNull gives null and
            // the region matches every beacon.
            beaconRegion = Region("myRegion", idList.singleOrNull(), null, null)
        } catch (e: Exception) {
            callback.onFail(errCodeInvalidParameters.toJson())
            return
        }

        Intent(context, BeaconService::class.java).run {
            action = "startBeaconDiscovery"
            // The Region is passed as a Parcelable extra, which BeaconService reads back on the
            // start action.
            putExtra("region", beaconRegion as Parcelable)
            context.startService(this)
        }
        notifyBeaconServiceChange(true, true)
        callback.onSuccess(ok.toJson())
    }

    /**
     * Returns the list from the latest beacon broadcast, or an empty array before the first one
     * and after a stop.
     */
    private fun getBeacons(param: JSONObject, callback: ICallback) {
        val beaconsJson = buildBeaconsJson()
        callback.onSuccess(beaconsJson)
    }

    /**
     * Major and minor are sent as integers and accuracy is the distance estimate held on each
     * Beacon; proximity is fixed at 0.
     */
    private fun buildBeaconsJson(): JSONObject {
        val beaconsJson = JSONObject()
        val array = JSONArray()

        for (it in beacons) {
            JSONObject()
                .put("uuid", it.id1.toString())
                .put("major", it.id2.toInt())
                .put("minor", it.id3.toInt())
                .put("accuracy", it.distance)
                .put("proximity", 0)
                .put("rssi", it.rssi)
                .let {
                    array.put(it)
                }
        }
        beaconsJson.put("beacons", array)
        return beaconsJson
    }

    /**
     * Replaced by every beacon broadcast and emptied by stopBeaconDiscovery.
     */
    private var beacons: List<Beacon> = emptyList()
    /**
     * Identifiers built from the UUIDs of the latest startBeaconDiscovery, used by beaconReceiver
     * to filter updates.
     */
    private var beaconUuids: List<Identifier> = emptyList()
}
