package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

fun getGSon(): Gson = gSon
