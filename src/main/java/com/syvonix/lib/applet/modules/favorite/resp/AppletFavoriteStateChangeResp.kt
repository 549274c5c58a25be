package com.syvonix.lib.applet.modules.favorite.resp

/** The store's answer to adding or removing a favorite: nothing beyond success. */
class AppletFavoriteStateChangeResp
