/*
 * A portrait loader that adds nothing to HomeAppletLoader.
 */
package com.syvonix.lib.applet.loader.portrait

import com.syvonix.lib.applet.loader.HomeAppletLoader
import com.syvonix.lib.applet.main.FinAppHomeActivity

class PortraitAppletLoader(activity: FinAppHomeActivity): HomeAppletLoader(activity) {
}
