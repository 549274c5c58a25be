package com.syvonix.lib.applet.modules.common

import android.content.Context

/** The app's signature permission that senders of the runtime's in-app broadcasts must hold. */
fun Context.broadcastPermission(): String? = "$packageName.permission.APPLET_BROADCAST"
