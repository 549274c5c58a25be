package com.syvonix.lib.applet.core.domain

import android.net.Uri

/** Which hosts an applet may reach: any, when it names none. */
class DomainChecker(private val domains: Collection<String>?) {
    class Result(private val allowed: Boolean) {
        fun isAllowed() = allowed
    }

    /**
     * With a list set, a URL with no host is refused, and hosts must match exactly.
     */
    fun checkUrl(url: String): Result =
        Result(domains.isNullOrEmpty() || Uri.parse(url).host in domains)
}
