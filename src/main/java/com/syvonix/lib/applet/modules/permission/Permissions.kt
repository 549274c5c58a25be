/*
 * Checks runtime permissions and asks the user for any that are missing, using a one-off launcher
 * registered on the activity's result registry. A request is made with askForPermissions, given
 * its callbacks through the chained setters, and started with go, which ends by calling either the
 * granted or the denied callback.
 */
package com.syvonix.lib.applet.modules.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.UUID

/**
 * True only when every permission is granted; with no permissions given, all answers true.
 */
fun isPermissionGranted(context: Context, vararg permissions: String) =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

fun askForPermissions(activity: FragmentActivity, vararg permissions: String) = PermissionRequest(activity, permissions)

/** Asks the user for runtime permissions through the activity and tells which answer came. */
class PermissionRequest(private val activity: FragmentActivity, private val permissions: Array<out String>) {
    private var granted: () -> Unit = {}
    private var denied: (List<String>) -> Unit = {}
    private var disallowed: () -> Unit = {}

    fun onGranted(block: () -> Unit) = apply { granted = block }
    fun onDenied(block: (List<String>) -> Unit) = apply { denied = block }
    /** Told when the applet may not use these permissions; no such rule is configured yet. */
    fun onDisallowByApplet(block: () -> Unit) = apply { disallowed = block }

    fun go() {
        // When all are already granted, the granted callback runs at once and no dialog shows.
        if (isPermissionGranted(activity, *permissions)) return granted()
        // lateinit lets the result callback reach its own launcher to unregister it, and the
        // random key keeps each request's registration apart from the others.
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "permissions_" + UUID.randomUUID(), ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            // A permission counts as refused unless the result maps it to true, so one missing
            // from the result is refused too; e.g. asking for camera and audio with only camera
            // allowed calls denied with [audio].
            val refused = permissions.filter { result[it] != true }
            if (refused.isEmpty()) granted() else denied(refused)
        }
        launcher.launch(arrayOf(*permissions))
    }
}
