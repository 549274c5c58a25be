package com.syvonix.lib.applet.api

/** Which applet APIs the running applet may call: all but those the app withholds. */
class ApiChecker(private val withheld: Set<String> = emptySet()) {
    /**
     * Matching is exact and case-sensitive; with nothing withheld every name passes.
     */
    fun isAllowed(api: String) = api !in withheld
}
