package com.syvonix.lib.applet.rest.model

/** The store's entries of an applet's more menu. */
class MenuInfo(val list: List<MenuInfoItem?>? = null)

/**
 * Each field may be missing from the store's answer.
 */
class MenuInfoItem(val name: String? = null, val image: String? = null, val darkImage: String? = null)
