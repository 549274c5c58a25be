package com.syvonix.lib.applet.media.video

/** How a player is set up: [imageLoaderPath] is where cover images are cached. */
class PlayerConfig(val imageLoaderPath: String)
