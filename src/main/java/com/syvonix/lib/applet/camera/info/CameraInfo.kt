package com.syvonix.lib.applet.camera.info

/** What a camera API knows of the device's cameras. */
class CameraInfo {
    /** The ids of the back and the front camera. */
    class FacingIds<ID>(val backId: ID, val frontId: ID)
}
