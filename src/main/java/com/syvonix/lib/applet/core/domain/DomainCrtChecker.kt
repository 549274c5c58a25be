package com.syvonix.lib.applet.core.domain

import com.syvonix.lib.applet.db.entity.DomainCrt

/** The certificates an applet's domains are pinned to. */
class DomainCrtChecker {
    /**
     * [update] swaps the whole list, so readers see the old list or the new one, never a mix.
     */
    @Volatile
    private var domainCrts: List<DomainCrt> = emptyList()

    fun update(domainCrts: List<DomainCrt>?) {
        this.domainCrts = domainCrts.orEmpty()
    }

    /**
     * Exact host match, first entry wins; none found gives null.
     */
    fun getDomainCrt(hostname: String?): DomainCrt? = domainCrts.firstOrNull { it.domain == hostname }

    /** The certificate's PEM text. */
    fun getCertificate(domainCrt: DomainCrt): String? = domainCrt.crt
}
