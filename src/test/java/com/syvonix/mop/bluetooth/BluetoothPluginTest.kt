/*
 * Drives BluetoothPlugin through its invoke entry point on a Robolectric-shadowed adapter,
 * covering adapter state, discovery, GATT client calls, a GATT server with advertising, and beacon
 * ranging. The constructor grants the Bluetooth scope and runtime permissions, turns the adapter
 * on, builds the plugin and records the eight event types the tests check. Outcomes are read
 * either from a call's Answer or from the events list. Every call idles the main looper, so work
 * the plugin posts there has run before the answer is read.
 */
package com.syvonix.mop.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JSBridgeHandler
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val host = Host(activity, FinAppConfig(listOf(), "u1"), FinAppInfo("app"))
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val events = mutableListOf<Pair<String, JSONObject>>()
    private val plugin: BluetoothPlugin

    private val svc = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB")
    private val rw = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB")
    private val wo = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB")
    private val ind = UUID.fromString("0000FFE3-0000-1000-8000-00805F9B34FB")
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    init {
        // The scope is allowed before the plugin is built; withdrawing it later must make the
        // adapter report as unavailable.
        AppletScopeManager(app, "app").updateAppletScope(AppletScopeBean.getBean("scope.bluetooth")!!.apply { status = AppletScopeBean.Status.ALLOW })
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        adapterOn(true)
        plugin = BluetoothPlugin(host)
        // Subscribing in the constructor captures events from the start of each test; events()
        // below filters them by name.
        listOf("onBluetoothAdapterStateChange", "onBluetoothDeviceFound", "onBLEConnectionStateChange", "onBLECharacteristicValueChange",
            "onCharacteristicWriteRequest", "onBLEPeripheralConnectionStateChanged", "onBeaconServiceChange", "onBeaconUpdate").forEach { name ->
            host.getAppService().getEventChannel().subscribe(name) { events += name to JSONObject(it) }
        }
    }

    /** The answers one call got, as the bridge would pass them on. */
    class Answer : ICallback {
        /**
         * A call can answer more than once or not at all; ok, json and code read only the first
         * answer, and ok and json throw when none has come.
         */
        val results = mutableListOf<Pair<Boolean, JSONObject?>>()
        override fun onSuccess(result: JSONObject?) { results += true to result }
        override fun onFail(result: JSONObject?) { results += false to result }
        val ok get() = results.first().first
        val json get() = results.first().second!!
        val code get() = results.first().second?.optInt("errCode")
    }

    /**
     * Parameters default to an empty object; idling the main looper runs callbacks the plugin
     * posted before the Answer is returned.
     */
    private fun call(api: String, param: String = "{}") =
        Answer().also { plugin.invoke("app", api, JSONObject(param), it); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Sets the enabled flag and the state together so that both agree.
     */
    private fun adapterOn(on: Boolean) = shadowOf(adapter).run {
        setEnabled(on)
        setState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
    }

    private fun events(name: String) = events.filter { it.first == name }.map { it.second }

    @Test
    fun adapterOpenCloseAndState() {
        // Before openBluetoothAdapter succeeds, both the state query and discovery answer with
        // errCode 10000.
        assertEquals(10000, call("getBluetoothAdapterState").code)
        assertEquals(10000, call("startBluetoothDevicesDiscovery").code)

        adapterOn(false)
        // With the adapter off, opening fails with 10001 and leaves the adapter unopened, so the
        // state query still gets 10000.
        assertEquals(10001, call("openBluetoothAdapter").code)
        assertEquals(10000, call("getBluetoothAdapterState").code)
        // the adapter turns on: the open is retried and the applet is told
        adapterOn(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, events("onBluetoothAdapterStateChange").last().getBoolean("available"))
        // The state answer now succeeds with available true, so the retried open took effect;
        // discovering is false since no scan was started.
        call("getBluetoothAdapterState").run {
            assertTrue(ok)
            assertTrue(json.getBoolean("available"))
            assertFalse(json.getBoolean("discovering"))
        }

        assertTrue(call("closeBluetoothAdapter").ok)
        // After closing, calls answer 10000 again until the adapter is reopened.
        assertEquals(10000, call("getBluetoothDevices").code)
        assertTrue(call("openBluetoothAdapter").ok)
        // a withdrawn scope: the call succeeds, reporting the adapter unavailable to the applet
        AppletScopeManager(app, "app").updateAppletScope(AppletScopeBean.getBean("scope.bluetooth")!!.apply { status = AppletScopeBean.Status.DISALLOW })
        call("getBluetoothAdapterState").run { assertTrue(ok); assertFalse(json.getBoolean("available")) }
    }

    @Test
    fun apiManagerRoutesEveryBluetoothApiToThePlugin() {
        val answers = mutableMapOf<String?, JSONObject>()
        // The bridge only records callbacks by callback id. Each event uses its API name as the
        // id, so answers ends up keyed by API name.
        val bridge = object : JSBridgeHandler {
            override fun invokeSync(event: String?, param: String?): String? = null
            override fun invokeAsync(event: String?, param: String?, callbackId: String) {}
            override fun publish(event: String?, param: String?, callbackId: String?) {}
            override fun invokeCallback(callbackId: String?, res: String?) { answers[callbackId] = JSONObject(res!!) }
            override fun getBridgeTag() = "test"
        }
        val manager = ApiManager(host)
        // openBluetoothAdapter is left out, so every other API runs on an unopened adapter and
        // only needs to answer once.
        val apis = plugin.apis().filter { it != "openBluetoothAdapter" }
        apis.forEach { manager.callAsync(Event(it, "{}", it), bridge) }
        shadowOf(Looper.getMainLooper()).idle()
        // Equal key sets mean ApiManager routed every listed API to the plugin and each one called
        // back.
        assertEquals(apis.toSet(), answers.keys)
        assertEquals(10000, answers["getBluetoothAdapterState"]!!.getInt("errCode"))
    }

    @Test
    fun discoveryWithPermissionFoundEventsAndDuplicateFilter() {
        assertTrue(call("openBluetoothAdapter").ok)
        // location refused by the user
        val refused = call("startBluetoothDevicesDiscovery")
        // Discovery asks for permissions through the activity; denying both must fail the waiting
        // call with 103 and a message naming fine location.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals(103, refused.code)
        assertTrue(refused.json.getString("errMsg").contains(Manifest.permission.ACCESS_FINE_LOCATION))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(call("startBluetoothDevicesDiscovery", """{"services":["0000ffe0-0000-1000-8000-00805f9b34fb"]}""").ok)
        assertTrue(events("onBluetoothAdapterStateChange").last().getBoolean("discovering"))
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Band") }
        // manufacturer 0x004C with data 01 02, and the complete local name
        val record = ScanRecord.parseFromBytes(byteArrayOf(5, 0xFF.toByte(), 0x4C, 0, 1, 2, 5, 0x09, 'B'.code.toByte(), 'a'.code.toByte(), 'n'.code.toByte(), 'd'.code.toByte()))
        val result = ScanResult(device, record, -60, 0)
        // The same result is delivered twice under the default duplicate filter, yet only one
        // found event is expected.
        repeat(2) { scanner.scanCallbacks.single().onScanResult(1, result) }
        events("onBluetoothDeviceFound").single().getJSONArray("devices").getJSONObject(0).run {
            assertEquals("AA:BB:CC:DD:EE:01", getString("deviceId"))
            assertEquals("Band", getString("name"))
            assertEquals(-60, getInt("RSSI"))
            // advertisData is the manufacturer id in little-endian order followed by its data, so
            // 0x004C with 01 02 becomes 0x4C, 0x00, 1, 2.
            assertArrayEquals(byteArrayOf(0x4C, 0, 1, 2), Base64.decode(getString("advertisData"), 0))
        }
        // getBluetoothDevices reports the name parsed from the scan record as localName.
        call("getBluetoothDevices").json.getJSONArray("devices").getJSONObject(0).run {
            assertEquals("AA:BB:CC:DD:EE:01", getString("deviceId"))
            assertEquals("Band", getString("localName"))
        }

        assertTrue(call("stopBluetoothDevicesDiscovery").ok)
        // Stopping must remove the plugin's callback from the scanner.
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertFalse(call("getBluetoothAdapterState").json.getBoolean("discovering"))
        assertTrue(call("startBluetoothDevicesDiscovery", """{"allowDuplicatesKey":true}""").ok)
        repeat(2) { scanner.scanCallbacks.single().onScanResult(1, result) }
        // With allowDuplicatesKey both results are reported: one from the first scan plus two now
        // makes three.
        assertEquals(3, events("onBluetoothDeviceFound").size)
        // A service filter that does not parse as a UUID rejects the call with 10013.
        assertEquals(10013, call("startBluetoothDevicesDiscovery", """{"services":["not-a-uuid"]}""").code)
    }

    /** A peripheral with service FFE0: FFE1 read/write/notify with its CCCD, FFE2 write-only, FFE3 indicate with its CCCD. */
    private fun peripheral(address: String): BluetoothDevice {
        val service = BluetoothGattService(svc, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            // The permission 0x11 combines Android's read (0x01) and write (0x10) permission
            // flags.
            addCharacteristic(BluetoothGattCharacteristic(rw, 0x02 or 0x08 or 0x10, 0x11).apply {
                value = byteArrayOf(7, 8)
                addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
            // FFE2 has only the write property and the write permission.
            addCharacteristic(BluetoothGattCharacteristic(wo, 0x08, 0x10))
            addCharacteristic(BluetoothGattCharacteristic(ind, 0x20, 0).apply {
                addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
        return adapter.getRemoteDevice(address).also {
            shadowOf(it).setName("Lock")
            // The interceptor runs when the plugin connects to this device and gives that
            // connection's gatt the service, notification support for FFE1 and FFE3, and an RSSI
            // of -42.
            shadowOf(it).setGattConnectionInterceptor { gatt ->
                shadowOf(gatt).addDiscoverableService(service)
                shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(rw))
                shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(ind))
                shadowOf(gatt).setRssi(-42)
            }
        }
    }

    @Test
    fun connectionServicesCharacteristicsReadWriteNotify() {
        assertTrue(call("openBluetoothAdapter").ok)
        val device = peripheral("AA:BB:CC:DD:EE:02")
        val id = """"deviceId":"AA:BB:CC:DD:EE:02""""
        // The call answers ok before the link is up; the connected event follows only the
        // simulated state change.
        assertTrue(call("createBLEConnection", "{$id}").ok)
        val gatt: BluetoothGatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertTrue(events("onBLEConnectionStateChange").last().getBoolean("connected"))

        // The uuid comes back uppercase while later calls pass it lowercase, so lookups must not
        // depend on case.
        val service = call("getBLEDeviceServices", "{$id}").json.getJSONArray("services").getJSONObject(0)
        assertEquals("0000FFE0-0000-1000-8000-00805F9B34FB", service.getString("uuid"))
        assertTrue(service.getBoolean("isPrimary"))
        val ids = """$id,"serviceId":"0000ffe0-0000-1000-8000-00805f9b34fb""""
        call("getBLEDeviceCharacteristics", "{$ids}").json.getJSONArray("characteristics").run {
            // FFE1 and FFE2 map their properties to these flags, with writeDefault true and
            // writeNoResponse false for both; comparing toString also pins the key order.
            assertEquals("""{"read":true,"write":true,"notify":true,"indicate":false,"writeNoResponse":false,"writeDefault":true}""",
                getJSONObject(0).getJSONObject("properties").toString())
            assertEquals("""{"read":false,"write":true,"notify":false,"indicate":false,"writeNoResponse":false,"writeDefault":true}""",
                getJSONObject(1).getJSONObject("properties").toString())
        }
        // Only devices connected through the plugin that expose a listed service are returned.
        assertEquals("Lock", call("getConnectedBluetoothDevices", """{"services":["0000FFE0-0000-1000-8000-00805F9B34FB"]}""")
            .json.getJSONArray("devices").getJSONObject(0).getString("name"))

        val rwId = """$ids,"characteristicId":"0000FFE1-0000-1000-8000-00805F9B34FB""""
        assertTrue(call("readBLECharacteristicValue", "{$rwId}").ok)
        // A read answers ok, and the value set on FFE1 in peripheral() arrives base64-encoded in a
        // change event.
        assertEquals("Bwg=", events("onBLECharacteristicValueChange").last().getString("value"))
        assertTrue(call("writeBLECharacteristicValue", """{$rwId,"value":"AQID","writeType":"write"}""").ok)
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)
        // FFE1 lacks the write-without-response property, so asking for that write type fails with
        // 10007.
        assertEquals(10007, call("writeBLECharacteristicValue", """{$rwId,"value":"AQID","writeType":"writeNoResponse"}""").code)

        assertTrue(call("notifyBLECharacteristicValueChange", """{$rwId,"state":true}""").ok)
        // Enabling writes the enable value to FFE1's CCCD; disabling then writes the disable
        // value, and indicate-only FFE3 gets the indication value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        val rwChar = gatt.getService(svc).getCharacteristic(rw).apply { value = byteArrayOf(9) }
        // The gatt callback is invoked directly, standing for a notification from the device; the
        // event must carry device, characteristic and new value.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rwChar, byteArrayOf(9))
        events("onBLECharacteristicValueChange").last().run {
            assertEquals("AA:BB:CC:DD:EE:02", getString("deviceId"))
            assertEquals("0000FFE1-0000-1000-8000-00805F9B34FB", getString("characteristicId"))
            assertEquals("CQ==", getString("value"))
        }
        assertTrue(call("notifyBLECharacteristicValueChange", """{$rwId,"state":false}""").ok)
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        assertTrue(call("notifyBLECharacteristicValueChange", """{$ids,"characteristicId":"$ind","state":true}""").ok)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        assertEquals(-42, call("getBLEDeviceRSSI", "{$id}").json.getInt("RSSI"))
        // setBLEMTU answers with the MTU that was requested.
        assertEquals(185, call("setBLEMTU", """{$id,"mtu":185}""").json.getInt("mtu"))
        // The pin comes as base64 in the call and reaches the device as raw bytes.
        assertTrue(call("makeBluetoothPair", """{$id,"pin":"MTIzNA=="}""").ok)
        assertArrayEquals("1234".toByteArray(), shadowOf(device).pin)

        // Closing sends a disconnected event and closes the gatt; afterwards the device counts as
        // unconnected, so lookups get 10006.
        assertTrue(call("closeBLEConnection", "{$id}").ok)
        assertFalse(events("onBLEConnectionStateChange").last().getBoolean("connected"))
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(10006, call("getBLEDeviceServices", "{$id}").code)
    }

    @Test
    fun errorCodesAndConnectTimeout() {
        assertTrue(call("openBluetoothAdapter").ok)
        // A malformed address gives 10013 and an unconnected device 10006. Missing ids give 11006
        // for a read and 10008 for a service lookup.
        assertEquals(10013, call("createBLEConnection", """{"deviceId":"not-an-address"}""").code)
        assertEquals(10006, call("readBLECharacteristicValue", """{"deviceId":"AA:BB:CC:DD:EE:09","serviceId":"x","characteristicId":"y"}""").code)
        assertEquals(11006, call("readBLECharacteristicValue", """{}""").code)
        assertEquals(10008, call("getBLEDeviceServices", """{}""").code)

        peripheral("AA:BB:CC:DD:EE:03")
        val id = """"deviceId":"AA:BB:CC:DD:EE:03""""
        assertTrue(call("createBLEConnection", "{$id}").ok)
        // An unknown service gives 10004, an unknown characteristic 10005, and reading write-only
        // FFE2 gives 10007.
        assertEquals(10004, call("getBLEDeviceCharacteristics", """{$id,"serviceId":"0000FFF0-0000-1000-8000-00805F9B34FB"}""").code)
        val ids = """$id,"serviceId":"0000FFE0-0000-1000-8000-00805F9B34FB""""
        assertEquals(10005, call("notifyBLECharacteristicValueChange", """{$ids,"characteristicId":"0000FFF1-0000-1000-8000-00805F9B34FB","state":true}""").code)
        assertEquals(10007, call("readBLECharacteristicValue", """{$ids,"characteristicId":"0000FFE2-0000-1000-8000-00805F9B34FB"}""").code)

        // a device that never answers: the watchdog gives up after the timeout
        adapter.getRemoteDevice("AA:BB:CC:DD:EE:04")
        val slow = call("createBLEConnection", """{"deviceId":"AA:BB:CC:DD:EE:04","timeout":1000}""")
        // Nothing has answered yet. Two seconds of looper time pass the 1000 ms timeout, so the
        // call fails with 10012 and the device counts as unconnected.
        assertTrue(slow.results.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(10012, slow.code)
        assertEquals(10006, call("getBLEDeviceServices", """{"deviceId":"AA:BB:CC:DD:EE:04"}""").code)
        // connecting again meanwhile: the first attempt still times out, and the new connection stays
        val first = call("createBLEConnection", """{"deviceId":"AA:BB:CC:DD:EE:04","timeout":1000}""")
        // If the first attempt's timeout tore down whichever connection the device has at that
        // point, the final lookup would get 10006 instead of succeeding.
        call("createBLEConnection", """{"deviceId":"AA:BB:CC:DD:EE:04","timeout":0}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(10012, first.code)
        assertTrue(call("getBLEDeviceServices", """{"deviceId":"AA:BB:CC:DD:EE:04"}""").ok)
    }

    @Test
    fun readsAndWritesRefusedWhileAnotherOperationRunsAreRetriedOnce() {
        assertTrue(call("openBluetoothAdapter").ok)
        peripheral("AA:BB:CC:DD:EE:06")
        val id = """"deviceId":"AA:BB:CC:DD:EE:06""""
        assertTrue(call("createBLEConnection", "{$id}").ok)
        // Reflection reaches the plugin's private map of gatts, so a spy can take the real gatt's
        // place under the same address.
        @Suppress("UNCHECKED_CAST")
        val gatts = plugin.javaClass.getDeclaredField("gatts").apply { isAccessible = true }.get(plugin) as MutableMap<String, BluetoothGatt>
        // the stack refuses each first request, as it does while another operation is in flight
        val gatt = spy(gatts.getValue("AA:BB:CC:DD:EE:06")).also { gatts["AA:BB:CC:DD:EE:06"] = it }
        // Each first call returns false and later ones reach the real method, so an operation
        // succeeds only if the plugin tries it again.
        doReturn(false).doCallRealMethod().`when`(gatt).readCharacteristic(any())
        doReturn(false).doCallRealMethod().`when`(gatt).writeCharacteristic(any())
        val rwId = """$id,"serviceId":"$svc","characteristicId":"$rw""""
        val read = call("readBLECharacteristicValue", "{$rwId}")
        val write = call("writeBLECharacteristicValue", """{$rwId,"value":"AQID"}""")
        // One second of idling lets the retries run; each call must answer exactly once, and with
        // success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(true), read.results.map { it.first })
        assertEquals(listOf(true), write.results.map { it.first })
    }

    @Test
    fun peripheralServerServicesAndCharacteristicWrites() {
        // allowed before the adapter is opened
        val serverId = call("createBLEPeripheralServer").json.getString("serverId")
        val service = """{"uuid":"0000FFE0-0000-1000-8000-00805F9B34FB","characteristics":[{"uuid":"0000FFE1-0000-1000-8000-00805F9B34FB",
            "properties":{"read":true,"write":true,"notify":true},"permission":{"readable":true},"value":"AQ==",
            "descriptors":[{"uuid":"00002902-0000-1000-8000-00805F9B34FB","permission":{"read":true,"write":true},"value":"AAA="}]}]}"""
        assertTrue(call("addBLEPeripheralService", """{"serverId":"$serverId","service":$service}""").ok)
        // Without a service object the add is rejected with 10013.
        assertEquals(10013, call("addBLEPeripheralService", """{"serverId":"$serverId"}""").code)
        // the device's side: the server the plugin opened under that id
        @Suppress("UNCHECKED_CAST")
        val servers = plugin.javaClass.getDeclaredField("gattServers").apply { isAccessible = true }.get(plugin) as MutableMap<String, BluetoothGattServer>
        val server = spy(servers.getValue(serverId)).also { servers[serverId] = it }
        val characteristic = server.getService(svc).getCharacteristic(rw)
        // 0x1A combines read 0x02, write 0x08 and notify 0x10 from the JSON properties; the value
        // and the CCCD value come from their base64 fields.
        assertEquals(0x1A, characteristic.properties)
        assertArrayEquals(byteArrayOf(1), characteristic.value)
        assertArrayEquals(byteArrayOf(0, 0), characteristic.getDescriptor(cccd).value)

        // a central connects and writes
        val central = adapter.getRemoteDevice("AA:BB:CC:DD:EE:05")
        // The central connects through the server callback and is also listed as a connected
        // GATT_SERVER device in the manager's shadow.
        shadowOf(server).notifyConnection(central)
        shadowOf(app.getSystemService(BluetoothManager::class.java)).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, central)
        assertEquals(serverId, events("onBLEPeripheralConnectionStateChanged").last().getString("serverId"))
        // The write asks for a response, so the plugin must send back the written bytes with
        // success at offset 0, as verify checks.
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, characteristic, false, true, 0, byteArrayOf(5, 6))
        events("onCharacteristicWriteRequest").single().run {
            assertEquals("0000FFE1-0000-1000-8000-00805F9B34FB", getString("characteristicId"))
            assertEquals("BQY=", getString("value"))
        }
        verify(server).sendResponse(central, 1, BluetoothGatt.GATT_SUCCESS, 0, byteArrayOf(5, 6))
        // and reads: answered with the characteristic's value
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(central, 2, 0, characteristic)
        // A read is answered with the characteristic's stored value at offset 0.
        verify(server).sendResponse(central, 2, BluetoothGatt.GATT_SUCCESS, 0, byteArrayOf(1))

        // Writing a peripheral value needs the adapter opened, unlike creating the server.
        assertEquals(10000, call("writeBLEPeripheralCharacteristicValue").code)
        assertTrue(call("openBluetoothAdapter").ok)
        val ids = """"serverId":"$serverId","serviceId":"0000FFE0-0000-1000-8000-00805F9B34FB","characteristicId":"0000FFE1-0000-1000-8000-00805F9B34FB""""
        assertTrue(call("writeBLEPeripheralCharacteristicValue", """{$ids,"value":"CQ==","needNotify":true}""").ok)
        assertArrayEquals(byteArrayOf(9), characteristic.value)
        // needNotify sends the new value to the connected central.
        verify(server).notifyCharacteristicChanged(central, characteristic, true)
        // An unknown server id gives 10004.
        assertEquals(10004, call("writeBLEPeripheralCharacteristicValue", """{"serverId":"nope"}""").code)
        val advertise = """{"powerLevel":"high","advertiseRequest":{"serviceUuids":["0000FFE0-0000-1000-8000-00805F9B34FB"],
            "manufacturerData":[{"manufacturerId":"0x004C","manufacturerSpecificData":"AQI="}]}}"""
        assertTrue(call("startBLEPeripheralAdvertising", advertise).ok)
        assertTrue(call("stopBLEPeripheralAdvertising").ok)
        // Removing the service also closes the server.
        assertTrue(call("removeBLEPeripheralService", """{$ids}""").ok)
        assertNull(server.getService(svc))
        assertTrue(shadowOf(server).isClosed)

        // a request read once the user allows advertising: a missing one fails the call
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        val noRequest = call("startBLEPeripheralAdvertising")
        val ask = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Granting the permission after the prompt does not save a call made without an advertise
        // request; it still fails with 10008.
        assertEquals(10008, noRequest.code)
        // advertising when Bluetooth goes off (here through airplane mode): the plugin still closes
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        assertTrue(call("startBLEPeripheralAdvertising", advertise).ok)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        adapterOn(false)
        // onDestroy runs with advertising active and the adapter off; the test passes if nothing
        // throws.
        plugin.onDestroy()
    }

    @Test
    fun beaconsThroughBeaconServiceAndAltBeacon() {
        assertTrue(call("openBluetoothAdapter").ok)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // An empty uuids list is rejected with 11006, and starting again while discovering gives
        // 11003.
        assertEquals(11006, call("startBeaconDiscovery", """{"uuids":[]}""").code)
        val uuid = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825"
        assertTrue(call("startBeaconDiscovery", """{"uuids":["$uuid"]}""").ok)
        assertTrue(events("onBeaconServiceChange").last().getBoolean("discovering"))
        assertEquals(11003, call("startBeaconDiscovery", """{"uuids":["$uuid"]}""").code)

        // the plugin's BeaconService ranges the region with AltBeacon and broadcasts each update
        val start = shadowOf(app).nextStartedService
        assertEquals("startBeaconDiscovery", start.action)
        val region = start.getParcelableExtra<Region>("region")!!
        assertEquals(uuid.lowercase(), region.id1.toString())
        // Robolectric records startService without running it, so the service is built and started
        // by hand with the captured intent.
        Robolectric.buildService(BeaconService::class.java, start).create().startCommand(0, 1)
        // Beacons get major 10, minor 20, rssi -70 and tx power -59. range calls every ranging
        // notifier registered with AltBeacon's manager, then idles the looper so the broadcast
        // update reaches the plugin.
        fun beaconOf(id: String) = Beacon.Builder().setId1(id).setId2("10").setId3("20").setRssi(-70).setTxPower(-59).build()
        fun range(region: Region, vararg beacons: Beacon) {
            BeaconManager.getInstanceForApplication(app).rangingNotifiers.forEach { it.didRangeBeaconsInRegion(beacons.toList(), region) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        val beacon = beaconOf(uuid)
        range(region, beacon)
        events("onBeaconUpdate").last().getJSONArray("beacons").getJSONObject(0).run {
            assertEquals(uuid.lowercase(), getString("uuid"))
            assertEquals(10, getInt("major"))
            assertEquals(20, getInt("minor"))
            assertEquals(-70, getInt("rssi"))
        }
        assertEquals(1, call("getBeacons").json.getJSONArray("beacons").length())

        assertTrue(call("stopBeaconDiscovery").ok)
        assertEquals("stopBeaconDiscovery", shadowOf(app).nextStartedService.action)
        assertFalse(events("onBeaconServiceChange").last().getBoolean("discovering"))
        // Stopping clears the kept beacons, and a second stop gives 11004.
        assertEquals(0, call("getBeacons").json.getJSONArray("beacons").length())
        assertEquals(11004, call("stopBeaconDiscovery").code)
        // several UUIDs: the region takes their beacons, and updates keep only theirs
        val other = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"
        assertTrue(call("startBeaconDiscovery", """{"uuids":["$uuid","$other"]}""").ok)
        val both = shadowOf(app).nextStartedService.getParcelableExtra<Region>("region")!!
        assertTrue(both.matchesBeacon(beacon) && both.matchesBeacon(beaconOf(other)))
        // The third beacon's UUID matches neither requested UUID, so getBeacons keeps two of the
        // three ranged.
        range(both, beacon, beaconOf(other), beaconOf("11111111-2222-3333-4444-555555555555"))
        assertEquals(2, call("getBeacons").json.getJSONArray("beacons").length())
        adapterOn(false)
        // With the adapter off, getBeacons fails with 11001.
        assertEquals(11001, call("getBeacons").code)
    }
}
