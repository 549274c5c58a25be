package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

/** The Referer of an applet's requests: the applet's page frame at its store. */
object RefererUtils {
    /**
     * Trailing slashes are trimmed; a null version leaves an empty segment:
     * …/appId//page-frame.html.
     */
    fun getReferer(info: FinAppInfo): CharSequence =
        "${info.finStoreConfig.apiServer.trimEnd('/')}/${info.appId}/${info.appVersion.orEmpty()}/page-frame.html"
}
