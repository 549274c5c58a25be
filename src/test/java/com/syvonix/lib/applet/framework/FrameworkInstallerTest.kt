/*
 * Tests the framework installer. Each archive built here is an AES-encrypted zip whose password is
 * itself encrypted with a key that depends on the version. A successful install, first synchronous
 * and then asynchronous, must unpack the page into that version's framework directory, write a
 * version marker and record the version in the store's info file. A wrong password must delete the
 * archive and leave no marker or info file. Further tests check archive file-name matching and the
 * order of the gray-version configs.
 */
package com.syvonix.lib.applet.framework

import android.util.Base64
import com.syvonix.lib.applet.awaitMain
import com.syvonix.lib.applet.client.AppletHandler
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric supplies a real application, so cacheDir and the StorageUtil paths resolve to actual
 * files that the assertions can read.
 */
@RunWith(RobolectricTestRunner::class)
class FrameworkInstallerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The store name "store" is the key StorageUtil is queried with below for the framework
     * directory, the version file and the info path.
     */
    private val store = FinStoreConfig("store")

    /** A framework archive as the store serves it, and its info with the password encrypted. */
    private fun archive(version: String, password: String): Pair<File, FrameworkInfo> {
        // This is the only entry put into the zip; the install test reads it back from the
        // framework directory to prove it was extracted and decrypted.
        val page = File(app.cacheDir, "game-frame.html").apply { writeText("<html/>") }
        val zip = File(app.cacheDir, "framework-$version.zip")
        ZipFile(zip, password.toCharArray()).addFile(page, ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
        })
        // With ECB and PKCS5 padding, the password bytes are padded to whole 16-byte blocks, so a
        // short password like "pw" encrypts to a single block.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key is built from "miniprogram" followed by the version, so a password encrypted for
        // one version cannot be decrypted with another version's key.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MD5Utils.getMD5String("miniprogram$version").toByteArray(), "AES"))
        // NO_WRAP keeps the Base64 text on one line, as the FrameworkInfo password field carries
        // it.
        return zip to FrameworkInfo(version, Base64.encodeToString(cipher.doFinal(password.toByteArray()), Base64.NO_WRAP))
    }

    @Test
    fun installsAndMarksTheFramework() {
        val (zip, info) = archive("1.0.0", "pw")
        assertTrue(FrameworkInstaller.installFramework(app, store, zip, info))
        val dir = StorageUtil.getFrameworkDir(app, "store", "1.0.0")
        assertEquals("<html/>", File(dir, "game-frame.html").readText())
        assertTrue(StorageUtil.getFrameworkVersionFile(app, "store", "1.0.0").exists())
        // This checks for the exact text "version":"1.0.0" with no spaces, so the test depends on
        // how the info file is serialized, not just on its content.
        assertTrue(File(StorageUtil.getFrameworkInfoPath(app, "store")).readText().contains("\"version\":\"1.0.0\""))

        // A second version is installed over the first with the same password; its encrypted form
        // still differs because the key follows the version.
        val (zip2, info2) = archive("2.0.0", "pw")
        // The flag stays null until one of the listener's callbacks runs, which lets the wait
        // below tell "no answer yet" apart from a failure.
        var installed: Boolean? = null
        FrameworkInstaller.installFrameworkAsync(app, store, zip2, info2, object : FrameworkInstaller.InstallListener {
            override fun onFailure() { installed = false }
            override fun onSuccess() { installed = true }
        })
        // The flag is only set once the async install reports back, so the asserts wait until it
        // is non-null.
        awaitMain { installed != null }
        assertEquals(true, installed)
        assertTrue(StorageUtil.getFrameworkVersionFile(app, "store", "2.0.0").exists())
    }

    @Test
    fun aWrongPasswordDiscardsTheArchive() {
        val zip = archive("3.0.0", "pw").first
        // The password comes from an archive of another version with another password, so
        // decrypting it with the "3.0.0" key cannot give "pw".
        val wrong = FrameworkInfo("3.0.0", archive("3.0.0-x", "other").second.password)
        assertFalse(FrameworkInstaller.installFramework(app, store, zip, wrong))
        // A failed install deletes the downloaded archive as well as reporting false.
        assertFalse(zip.exists())
        assertFalse(StorageUtil.getFrameworkVersionFile(app, "store", "3.0.0").exists())
        // Nothing is installed in this test, so no info file for the store may exist after the
        // failure.
        assertFalse(File(StorageUtil.getFrameworkInfoPath(app, "store")).exists())
    }

    @Test
    fun frameworkArchiveNames() {
        // The name must be "framework-" followed by exactly this version, and anything from a dash
        // up to ".zip" may follow, as "-arm" does.
        assertTrue(FrameworkInstaller.isFrameworkArchive("framework-1.2.zip", "1.2"))
        assertTrue(FrameworkInstaller.isFrameworkArchive("framework-1.2-arm.zip", "1.2"))
        // Prefix matching is on the whole version, so 1.3 is refused for 1.2, and a ".tar" ending
        // is refused even when the version matches.
        assertFalse(FrameworkInstaller.isFrameworkArchive("framework-1.3.zip", "1.2"))
        assertFalse(FrameworkInstaller.isFrameworkArchive("framework-1.2.tar", "1.2"))
    }

    @Test
    fun grayConfigsAreTheDevicesThenTheApps() {
        // Client init with the store list and user id must come before the handler is swapped in.
        FinAppClient.init(app, FinAppConfig(listOf(store), "u1"))
        FinAppClient.appletHandler = object : AppletHandler {
            // The handler returns one app-specific config keyed "channel" whose value carries the
            // app id, so the last entry can be traced to this call.
            override fun getGrayAppletVersionConfigs(appId: String) = listOf(GrayAppletVersionConfig("channel", "beta-$appId"))
        }
        val configs = GrayVersionManager.getGrayVersionConfigs("app-1")
        // The four device-derived keys come first in this fixed order, and the handler's configs
        // follow after them.
        assertEquals(listOf("phoneModels", "aSysVer", "aRunTimeVer", "netType", "channel"), configs.map { it.key })
        assertEquals("beta-app-1", configs.last().value)
        // appletHandler is held on FinAppClient, so it is put back to a bare handler to keep this
        // stub out of later tests.
        FinAppClient.appletHandler = object : AppletHandler {}
    }
}
