/*
 * Reports orientation changes to one listener, only when the new orientation differs from the last
 * one seen. The starting value comes from the constructor's context, so a configuration change
 * that keeps the orientation, such as a locale change, reports nothing.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A layout that tells its listener when the screen's orientation changes. */
public class OrientationListenLayout extends FrameLayout {
    public interface OnOrientationChangedListener {
        void onOrientationChanged(int orientation);
    }

    private OnOrientationChangedListener listener;
    /**
     * The Configuration orientation last seen; it is updated before the listener runs.
     */
    private int orientation;

    public OrientationListenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        orientation = context.getResources().getConfiguration().orientation;
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            // With no listener the change is still recorded, just not reported.
            if (listener != null) {
                listener.onOrientationChanged(orientation);
            }
        }
    }
}
