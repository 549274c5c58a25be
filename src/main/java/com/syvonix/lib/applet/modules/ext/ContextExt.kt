package com.syvonix.lib.applet.modules.ext

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler

/** Registers an app-internal receiver (system broadcasts still reach it), flagged as API 33+ needs. */
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver, filter: IntentFilter, broadcastPermission: String?, scheduler: Handler?
): Intent? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_NOT_EXPORTED)
    else registerReceiver(receiver, filter, broadcastPermission, scheduler)
