/*
 * Whether an applet is a favorite; null when the answer leaves it out.
 */
package com.syvonix.lib.applet.modules.favorite.resp

data class AppletFavoriteStateResp(val isFavorite: Boolean?)
