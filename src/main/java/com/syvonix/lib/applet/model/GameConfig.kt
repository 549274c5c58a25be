package com.syvonix.lib.applet.model

/** A game applet's game.json: its orientation, "portrait" or "landscape". */
class GameConfig(val deviceOrientation: String? = null)
