/*
 * Records whether a user marked an applet as a favorite.
 */
package com.syvonix.lib.applet.feature.favorite.model

data class FavoriteItem(val userId: String, val appId: String, val isFavorite: Boolean)
