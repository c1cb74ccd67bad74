/*
 * Inflates activity_fullscreen into a FrameLayout root and looks up the web view and the controls
 * overlay once, so callers get typed views.
 */
package com.solderix.stor.it.dev.ctrl.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.solderix.stor.it.dev.ctrl.R

/** The view binding of res/layout/activity_fullscreen.xml, as Android's build would generate it. */
class ActivityFullscreenBinding private constructor(val root: FrameLayout) {

    /**
     * These are non-null properties, so a layout lacking either id throws here, at construction.
     */
    val webView: WebView = root.findViewById(R.id.webView)
    val fullscreenContentControls: LinearLayout = root.findViewById(R.id.fullscreen_content_controls)

    companion object {
        // The root is inflated with no parent, and the cast throws if the layout's root is not a
        // FrameLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityFullscreenBinding(inflater.inflate(R.layout.activity_fullscreen, null) as FrameLayout)
    }
}
