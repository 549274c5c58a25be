/*
 * Shows a bottom-anchored dialog that asks the user to grant one applet permission scope, then
 * records the answer and reports it to every callback queued under requestScopeKey in the shared
 * requestScopeMap. onCreate builds and styles the UI from AuthViewConfig light or dark values.
 * allow() or deny() sets scopeBean.status, saves it through appletScopeManager, notifies and
 * clears the queued callbacks, then dismisses. onStop then removes the map entry and unregisters
 * the lifecycle observer that onStart added. A ViewSwitcher slides between the scope page and an
 * authorization-notice page, whose text is built the first time it is opened, from default strings
 * or through an IAuthInfoHandler. An optional ScopeDialogCustomHandler can hide sections, insert
 * its own view and trigger allow or deny.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Application
import android.app.Dialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.db.store.StoreManager
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.formatKeyword
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.isFalse
import com.syvonix.lib.applet.modules.ext.isVisible
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.ext.toDisplayText
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.CustomAuthInfo
import com.syvonix.lib.applet.sdk.api.CustomAuthInfoCallback
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * Owns one pending scope request. requestScopeMap is shared with the caller, and this dialog both
 * drains the callback list for requestScopeKey and removes that key when it stops. scopeBean is
 * changed in place before it is saved.
 */
class AppletScopeDialog(
        private val host: Host,
        private val appletScopeManager: AppletScopeManager,
        private val requestScopeMap: MutableMap<String, MutableList<AppletScopeRequestCallback>>,
        private val requestScopeKey: String,
        private val scopeBean: AppletScopeBean
) : Dialog(host.activity, R.style.FinCommonDialogTheme) {

    /**
     * Host values are read once at construction and reused by every method below.
     */
    private val activity = host.activity
    private val appId = host.appId
    private val finAppInfo = host.finAppInfo
    private val finAppConfig = host.finAppConfig

    /**
     * Read once, on first use, so a theme switch while the dialog is open does not restyle the
     * colors already applied or the link colors drawn later.
     */
    private val systemDarkMode: Boolean by lazy {
        ThemeModeUtil.getCurrentThemeMode(activity) == ThemeModeUtil.DARK
    }

    /**
     * Lazy, so that onStart's addObserver and onStop's removeObserver get the same instance, which
     * removal needs. When the host reaches ON_DESTROY, it dismisses a dialog that is still showing
     * and unregisters itself.
     */
    private val lifecycleObserver by lazy {
        object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    if (isShowing) {
                        dismiss()
                    }
                    host.lifecycleRegistry.removeObserver(this)
                }
            }
        }
    }

    private val animationInterpolator: AccelerateDecelerateInterpolator by lazy {
        AccelerateDecelerateInterpolator()
    }

    /**
     * Serves both as the slide duration and as the delay after which isInAnimation is reset, so
     * the click guard lasts exactly as long as one slide.
     */
    private val animationDuration = 300L

    private val inAnimationFromLeft: TranslateAnimation by lazy {
        TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }

    /**
     * Moves the outgoing page along X from 0 to one full parent width, that is, off to the right,
     * when going back.
     */
    private val outAnimationToRight: TranslateAnimation by lazy {
        TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }

    /**
     * Starts the incoming page one parent width to the right and slides it to 0, used when opening
     * the notice page.
     */
    private val inAnimationFromRight: TranslateAnimation by lazy {
        TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }

    private val outAnimationToLeft: TranslateAnimation by lazy {
        TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }

    /**
     * Click guard for the notice and back icons. It is set when a page switch starts and cleared
     * by a delayed post, so taps during the 300 ms slide are ignored and cannot queue extra
     * showNext or showPrevious calls.
     */
    private var isInAnimation: Boolean = false

    /**
     * Falls back to a default-constructed AuthViewConfig when the app config has no uiConfig or no
     * authViewConfig, so the styling code below never deals with null.
     */
    private val authViewConfig: FinAppConfig.UIConfig.AuthViewConfig by lazy {
        finAppConfig.uiConfig?.authViewConfig ?: FinAppConfig.UIConfig.AuthViewConfig()
    }

    /**
     * Built on first access, which is in onCreate. When the configured class yields a handler, its
     * allow and deny invokers are wired to this dialog's allow() and deny(), so a custom UI ends
     * the request the same way the buttons do. It stays null when no handler is produced.
     */
    private val scopeDialogCustomHandler: ScopeDialogCustomHandler? by lazy {
        val scopeDialogCustomHandler = ScopeDialogCustomHandler.getInstance(finAppConfig.scopeDialogCustomHandlerClass)
        scopeDialogCustomHandler?.setAllowInvoker {
            allow()
        }
        scopeDialogCustomHandler?.setDenyInvoker {
            deny()
        }
        return@lazy scopeDialogCustomHandler
    }

    /**
     * The order matters. The content view is set first, then static styling, then the scope texts,
     * and only then the handler's hide flags and custom view, so the handler's choices override
     * the visibility set earlier. Back press and outside taps cannot cancel, so the dialog only
     * closes through allow, deny or host destruction.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_applet_scope_dialog)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val root: OrientationListenLayout = findViewById(R.id.root)
        // Relays layout orientation changes so the button widths and system bar mode follow
        // rotation.
        root.setOnOrientationChangedListener {
            onOrientationChanged(it)
        }

        findViewById<TextView>(R.id.finTvAllowUsing).text = context.getString(R.string.fin_applet_scope_location_allow_using_short).toDisplayText()
        findViewById<TextView>(R.id.finTvAllowBackground).text = context.getString(R.string.fin_applet_scope_location_allow_short).toDisplayText()
        // Sizes come in four groups: applet name, authorization title, authorization description
        // and agreement texts.
        findViewById<TextView>(R.id.finTvTitle).textSize = authViewConfig.appletNameTextSize
        findViewById<TextView>(R.id.finTvApply).textSize = authViewConfig.appletNameTextSize
        findViewById<TextView>(R.id.finTvDesc).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(R.id.finTvAllowUsing).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(R.id.finTvAllowBackground).textSize = authViewConfig.authorizeTitleTextSize
        findViewById<TextView>(R.id.finTvDetail).textSize = authViewConfig.authorizeDescriptionTextSize
        findViewById<TextView>(R.id.finTvAuthNoticeTitle).textSize = authViewConfig.agreementTitleTextSize
        findViewById<TextView>(R.id.finTvAuthNotice).textSize = authViewConfig.agreementDescriptionTextSize
        // Each group takes its dark or light color from the same config, and the button colors and
        // backgrounds are built from per-mode button configs.
        if (systemDarkMode) {
            findViewById<TextView>(R.id.finTvTitle).setTextColor(authViewConfig.appletNameDarkColor)
            findViewById<TextView>(R.id.finTvApply).setTextColor(authViewConfig.appletNameDarkColor)
            findViewById<TextView>(R.id.finTvDesc).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvAllowUsing).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvAllowBackground).setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvDetail).setTextColor(authViewConfig.authorizeDescriptionDarkColor)
            findViewById<TextView>(R.id.finTvAuthNoticeTitle).setTextColor(authViewConfig.agreementTitleDarkColor)
            findViewById<TextView>(R.id.finTvAuthNotice).setTextColor(authViewConfig.agreementDescriptionDarkColor)
            findViewById<ImageView>(R.id.finIvAuthInfo).setImageResource(authViewConfig.agreementDarkImage)
            findViewById<ImageView>(R.id.finIvAllowUsing).setImageResource(authViewConfig.authorizeSelectedDarkImage)
            findViewById<ImageView>(R.id.finIvAllowBackground).setImageResource(authViewConfig.authorizeSelectedDarkImage)
            findViewById<Button>(R.id.finBtnDeny).setTextColor(getButtonTextColor(authViewConfig.rejectButtonDarkConfig))
            findViewById<Button>(R.id.finBtnDeny).background = getButtonBackground(authViewConfig.rejectButtonDarkConfig)
            findViewById<Button>(R.id.finBtnAllow).setTextColor(getButtonTextColor(authViewConfig.allowButtonDarkConfig))
            findViewById<Button>(R.id.finBtnAllow).background = getButtonBackground(authViewConfig.allowButtonDarkConfig)
        } else {
            findViewById<TextView>(R.id.finTvTitle).setTextColor(authViewConfig.appletNameLightColor)
            findViewById<TextView>(R.id.finTvApply).setTextColor(authViewConfig.appletNameLightColor)
            findViewById<TextView>(R.id.finTvDesc).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(R.id.finTvAllowUsing).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(R.id.finTvAllowBackground).setTextColor(authViewConfig.authorizeTitleLightColor)
            findViewById<TextView>(R.id.finTvDetail).setTextColor(authViewConfig.authorizeDescriptionLightColor)
            findViewById<TextView>(R.id.finTvAuthNoticeTitle).setTextColor(authViewConfig.agreementTitleLightColor)
            findViewById<TextView>(R.id.finTvAuthNotice).setTextColor(authViewConfig.agreementDescriptionLightColor)
            findViewById<ImageView>(R.id.finIvAuthInfo).setImageResource(authViewConfig.agreementLightImage)
            findViewById<ImageView>(R.id.finIvAllowUsing).setImageResource(authViewConfig.authorizeSelectedLightImage)
            findViewById<ImageView>(R.id.finIvAllowBackground).setImageResource(authViewConfig.authorizeSelectedLightImage)
            findViewById<Button>(R.id.finBtnDeny).setTextColor(getButtonTextColor(authViewConfig.rejectButtonLightConfig))
            findViewById<Button>(R.id.finBtnDeny).background = getButtonBackground(authViewConfig.rejectButtonLightConfig)
            findViewById<Button>(R.id.finBtnAllow).setTextColor(getButtonTextColor(authViewConfig.allowButtonLightConfig))
            findViewById<Button>(R.id.finBtnAllow).background = getButtonBackground(authViewConfig.allowButtonLightConfig)
        }
        context.loadImage(findViewById<RoundedImageView>(R.id.finIvAvatar), finAppInfo.appAvatar)
        // A null or empty title is replaced by a fixed fallback literal.
        val appTitle = finAppInfo.appTitle.orEmpty()
        if (appTitle.isEmpty()) {
            findViewById<TextView>(R.id.finTvTitle).text = "小程序".toDisplayText()
        } else {
            findViewById<TextView>(R.id.finTvTitle).text = appTitle
        }
        setAppType()
        setScopeInfo()
        setNotice()
        // Background-location requests show two options, with "background" checked by default.
        // Which check image is visible is the only record of the choice, and allow() reads it
        // back.
        if (scopeBean.isLocationBackgroundScope) {
            findViewById<LinearLayout>(R.id.finLlLocationBackground).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.finIvAllowUsing).visibility = View.GONE
            findViewById<ImageView>(R.id.finIvAllowBackground).visibility = View.VISIBLE
            // Selecting "while using" shows its check and hides the other, so exactly one check
            // stays visible.
            findViewById<RelativeLayout>(R.id.finRlAllowUsing).setOnClickListener {
                findViewById<ImageView>(R.id.finIvAllowUsing).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.finIvAllowBackground).visibility = View.GONE
            }
            findViewById<RelativeLayout>(R.id.finRlAllowBackground).setOnClickListener {
                findViewById<ImageView>(R.id.finIvAllowUsing).visibility = View.GONE
                findViewById<ImageView>(R.id.finIvAllowBackground).visibility = View.VISIBLE
            }
        }
        findViewById<Button>(R.id.finBtnDeny).setOnClickListener {
            deny()
        }
        findViewById<Button>(R.id.finBtnAllow).setOnClickListener {
            allow()
        }
        // Swallows clicks on the notice area
        findViewById<RelativeLayout>(R.id.finRlAuthNotice).setOnClickListener { }
        // With no handler, all three flags are false and everything stays shown.
        val hideTitleAndDescription = scopeDialogCustomHandler?.isHideTitleAndDescription(context, finAppInfo, scopeBean) ?: false
        val hideLocationScopeOption = scopeDialogCustomHandler?.isHideLocationScopeOption(context, finAppInfo, scopeBean) ?: false
        val hideButton = scopeDialogCustomHandler?.isHideButton(context, finAppInfo, scopeBean) ?: false
        // Runs after setScopeInfo, so this branch decides the final visibility of finTvDetail in
        // either case.
        if (hideTitleAndDescription) {
            findViewById<TextView>(R.id.finTvDesc).visibility = View.GONE
            findViewById<TextView>(R.id.finTvDetail).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.finTvDesc).visibility = View.VISIBLE
            findViewById<TextView>(R.id.finTvDetail).visibility = View.VISIBLE
        }
        // Only hides. When the flag is false, the section keeps whatever visibility the scope
        // check above gave it.
        if (hideLocationScopeOption) {
            findViewById<LinearLayout>(R.id.finLlLocationBackground).visibility = View.GONE
        }
        if (hideButton) {
            findViewById<LinearLayout>(R.id.finLlButton).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.finLlButton).visibility = View.VISIBLE
        }
        // A non-null view from the handler is added to the custom frame, and the frame shows only
        // then.
        val customView = scopeDialogCustomHandler?.onCustomView(context, finAppInfo, scopeBean)
        if (customView != null) {
            findViewById<FrameLayout>(R.id.finFlCustom).addView(customView)
            findViewById<FrameLayout>(R.id.finFlCustom).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.finFlCustom).visibility = View.GONE
        }
    }

    /**
     * Returns a two-state drawable: a pressed shape, and a not-pressed shape used for every other
     * state. Both are rectangles with a 0.5 dp border and the configured corner radius, which is
     * given in dp and converted to pixels for the current screen.
     */
    private fun getButtonBackground(buttonConfig: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): Drawable {
        return StateListDrawable().apply {
            val borderSize = activity.dp2px(0.5f)
            val radiusSize = activity.dp2px(buttonConfig.cornerRadius)
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(buttonConfig.pressedBackgroundColor)
                setStroke(borderSize, buttonConfig.pressedBorderColor)
                cornerRadius = radiusSize.toFloat()
            })
            addState(intArrayOf(-android.R.attr.state_pressed), GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(buttonConfig.normalBackgroundColor)
                setStroke(borderSize, buttonConfig.normalBorderColor)
                cornerRadius = radiusSize.toFloat()
            })
        }
    }

    /**
     * A ColorStateList pairs each states row with the color at the same index and uses the first
     * row that matches. Pressed is listed first, and the negated-pressed row covers all other
     * cases.
     */
    private fun getButtonTextColor(buttonConfig: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): ColorStateList {
        val states = arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(-android.R.attr.state_pressed)
        )
        val colors = intArrayOf(buttonConfig.pressedTextColor, buttonConfig.normalTextColor)
        return ColorStateList(states, colors)
    }

    /**
     * Landscape gives both buttons a fixed 200 dp width and zero weight and switches the window to
     * full screen. Portrait sets width 0 and weight 1 so the two buttons split the row equally,
     * and restores a transparent status bar. The layout params are cast to LinearLayout params,
     * which assumes the buttons sit in a LinearLayout.
     */
    private fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.window?.fullScreenOnBySystemUiFlags(null, -1)
            findViewById<Button>(R.id.finBtnDeny).run {
                val layoutParams = layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = 0f
                layoutParams.width = context.dp2px(200)
                requestLayout()
            }
            findViewById<Button>(R.id.finBtnAllow).run {
                val layoutParams = layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = 0f
                layoutParams.width = context.dp2px(200)
                requestLayout()
            }
        } else {
            this.window?.setStatusBarTransparent(null, -1, false)
            findViewById<Button>(R.id.finBtnDeny).run {
                val layoutParams = layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = 1f
                layoutParams.width = 0
                requestLayout()
            }
            findViewById<Button>(R.id.finBtnAllow).run {
                val layoutParams = layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = 1f
                layoutParams.width = 0
                requestLayout()
            }
        }
    }

    /**
     * Registers the host lifecycle observer while the dialog is started. The window is sized full
     * width and content height and anchored to the bottom after super.onStart, once the window
     * exists.
     */
    public override fun onStart() {
        super.onStart()
        this.host.lifecycleRegistry.addObserver(this.lifecycleObserver)
        this.window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    /**
     * allow() and deny() both dismiss, so this runs after the callbacks have been notified and
     * cleared. It then drops the whole key from the shared map, so a later request under the same
     * key starts with a fresh list.
     */
    public override fun onStop() {
        super.onStop()
        this.host.lifecycleRegistry.removeObserver(this.lifecycleObserver)
        requestScopeMap.remove(requestScopeKey)
    }

    /**
     * Applies the current orientation whenever focus is gained, including the first show, because
     * the orientation listener reports only changes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    /**
     * The status comes from the first rule that applies. An explicit status argument wins, then a
     * background-location scope reads the visible check image, and otherwise the status is ALLOW.
     * In the location case, if neither check is visible, status keeps its previous value and is
     * saved unchanged. Buttons and the custom handler call this with no argument.
     */
    private fun allow(status: AppletScopeBean.Status? = null) {
        if (status != null) {
            scopeBean.status = status
            appletScopeManager.updateAppletScope(scopeBean)
        } else if (scopeBean.isLocationBackgroundScope) {
            if (findViewById<ImageView>(R.id.finIvAllowUsing).isVisible()) {
                scopeBean.status = AppletScopeBean.Status.ALLOW_WHEN_USING
            } else if (findViewById<ImageView>(R.id.finIvAllowBackground).isVisible()) {
                scopeBean.status = AppletScopeBean.Status.ALLOW
            }
            appletScopeManager.updateAppletScope(scopeBean)
        } else {
            scopeBean.status = AppletScopeBean.Status.ALLOW
            appletScopeManager.updateAppletScope(scopeBean)
        }
        // Callbacks receive scopeBean.isAllow, so ALLOW_WHEN_USING is reported according to that
        // property. Clearing the list keeps a repeated call from notifying the same callbacks
        // twice.
        requestScopeMap[requestScopeKey]?.forEach {
            it?.allow(scopeBean.isAllow)
        }
        requestScopeMap[requestScopeKey]?.clear()
        dismiss()
    }

    /**
     * Always saves DISALLOW and reports false to every queued callback, then clears and dismisses
     * like allow().
     */
    private fun deny() {
        scopeBean.status = AppletScopeBean.Status.DISALLOW
        appletScopeManager.updateAppletScope(scopeBean)
        requestScopeMap[requestScopeKey]?.forEach {
            it?.allow(false)
        }
        requestScopeMap[requestScopeKey]?.clear()
        dismiss()
    }

    /**
     * A "release" app hides the type label. Any other type shows the text from getAppTypeText when
     * it is not blank and hides the label otherwise. The text is reset to empty whenever the label
     * is hidden.
     */
    private fun setAppType() {
        if (finAppInfo.appType == "release") {
            findViewById<TextView>(R.id.finTvAppType).run {
                visibility = View.GONE
                text = ""
            }
        } else {
            val appTypeText = finAppInfo.getAppTypeText(context)
            if (!appTypeText.isNullOrBlank()) {
                findViewById<TextView>(R.id.finTvAppType).run {
                    visibility = View.VISIBLE
                    text = appTypeText
                }
            } else {
                findViewById<TextView>(R.id.finTvAppType).run {
                    visibility = View.GONE
                    text = ""
                }
            }
        }
    }

    /**
     * The short description comes from the scope alone. The detail text also uses the privacy
     * settings saved for appId and whether authDescStrategy equals 1, and its label is hidden when
     * the result is null or empty.
     */
    private fun setScopeInfo() {
        findViewById<TextView>(R.id.finTvDesc).text = scopeBean.getDesc(context)

        val scopeSettings = StoreManager.getInstance(context.applicationContext as Application)
                .getPrivacySettingStore()
                .getPrivacySetting(appId)
        val detail = scopeBean.getDetailDesc(context, scopeSettings, finAppConfig.authDescStrategy == 1)
        findViewById<TextView>(R.id.finTvDetail).text = detail
        if (detail.isNullOrEmpty()) {
            findViewById<TextView>(R.id.finTvDetail).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.finTvDetail).visibility = View.VISIBLE
        }
    }

    /**
     * The info icon that opens the notice page is hidden for local applets and local-interface
     * applets, so those never reach the notice content.
     */
    private fun setNotice() {
        if (finAppInfo.isLocalApplet || finAppInfo.isLocalInterfaceApplet) {
            findViewById<ImageView>(R.id.finIvAuthInfo).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.finIvAuthInfo).visibility = View.VISIBLE
        }
        // Slides forward to the notice page, then builds its text only when finTvAuthNotice is
        // still empty. The first opening fills it, and later openings reuse it. With a custom
        // handler that has not called back yet, the text can still be empty, and the next opening
        // asks again.
        findViewById<ImageView>(R.id.finIvAuthInfo).setOnClickListener { v ->
            if (isInAnimation) {
                return@setOnClickListener
            }
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).setInAnimation(inAnimationFromRight)
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).setOutAnimation(outAnimationToLeft)
            isInAnimation = true
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).showNext()
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).postDelayed({ isInAnimation = false }, animationDuration)
            val authNotice = findViewById<TextView>(R.id.finTvAuthNotice).text
            if (authNotice.isNotEmpty()) {
                return@setOnClickListener
            }
            val scopeSettings = StoreManager.getInstance(context.applicationContext as Application)
                    .getPrivacySettingStore()
                    .getPrivacySetting(appId)
            val customDocName = scopeSettings?.customDocName
            val customDocUrl = scopeSettings?.customDocUrl
            // A handler built from the configured class takes priority. Without one, the built-in
            // notice text is used and doc clicks have no handler to consult.
            val authInfoHandler = IAuthInfoHandler.getInstance(finAppConfig.authInfoHandlerClass)
            if (authInfoHandler == null) {
                setAuthInfoWithDefault(null, customDocName, customDocUrl)
            } else {
                setAuthInfoWithCustom(authInfoHandler, customDocName, customDocUrl)
            }
        }
        // Slides back to the scope page. It needs no rebuild because the notice text is kept.
        findViewById<ImageView>(R.id.finIvBack).setOnClickListener { v ->
            if (isInAnimation) {
                return@setOnClickListener
            }
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).setInAnimation(inAnimationFromLeft)
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).setOutAnimation(outAnimationToRight)
            isInAnimation = true
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).showPrevious()
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).postDelayed({ isInAnimation = false }, animationDuration)
        }
    }

    /**
     * The custom doc is used only when both its name and URL are non-empty, with the name wrapped
     * in double angle brackets. Otherwise a guide title built from the app title is used.
     * privacySettingType 2 selects the third-party template, which embeds that protocol name and
     * makes it a link. Any other value uses the default template with the scope description and
     * feedback text only.
     */
    private fun setAuthInfoWithDefault(authInfoHandler: IAuthInfoHandler?, customDocName: String?, customDocUrl: String?) {
        val useCustom = !customDocName.isNullOrEmpty() && !customDocUrl.isNullOrEmpty()
        val protocol = if (useCustom) "《$customDocName》"
        else context.getString(R.string.fin_applet_privacy_protect_guide_title, finAppInfo.appTitle)
        val feedback = context.getString(R.string.fin_applet_complaint)
        val realText = if (finAppInfo.privacySettingType == 2) {
            context.getString(R.string.fin_applet_third_userinfo_auth_notice, scopeBean.getDesc(activity), protocol, feedback).formatKeyword(protocol)
        } else {
            context.getString(R.string.fin_applet_default_userinfo_auth_notice, scopeBean.getDesc(activity), feedback).formatKeyword(protocol)
        }
        // Spans are placed at the first occurrence of each keyword. For example, if the protocol
        // is "《Terms》" (7 chars) and is found at index 10, the link covers 10 to 17.
        val spannableStringBuilder = SpannableStringBuilder(realText)
        if (finAppInfo.privacySettingType == 2) {
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The link opens the custom URL when useCustom holds, and otherwise a default
                    // doc URL from resources, under the displayed protocol name.
                    val docUrl = if (useCustom) customDocUrl else context.getString(R.string.fin_applet_default_third_privacy_doc)
                    onDocLinkClicked(authInfoHandler, protocol, docUrl)
                }

                // Only the color is set and super is not called, so the link is drawn in the
                // configured color without the underline that ClickableSpan would add by default.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = if (systemDarkMode) authViewConfig.linkDarkColor else authViewConfig.linkLightColor
                }
            }, realText.indexOf(protocol), realText.indexOf(protocol) + protocol.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val uiConfig = finAppConfig.uiConfig
        // The feedback link is added unless a uiConfig exists and its hide flag is set. With no
        // uiConfig at all, the link is always shown.
        if (uiConfig == null || uiConfig.isHideFeedbackAndComplaints.isFalse()) {
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    MoreMenuHelper.goToFeedbackPage(host)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = if (systemDarkMode) authViewConfig.linkDarkColor else authViewConfig.linkLightColor
                }
            }, realText.indexOf(feedback), realText.indexOf(feedback) + feedback.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod is required for ClickableSpan taps to reach onClick in a TextView.
        findViewById<TextView>(R.id.finTvAuthNotice).run {
            movementMethod = LinkMovementMethod.getInstance()
            text = spannableStringBuilder
        }
    }

    /**
     * The customDocUrl argument is only passed through to WebViewActivity. The handler is asked
     * with the concealed name and URL alone.
     */
    private fun onDocLinkClicked(authInfoHandler: IAuthInfoHandler?, concealedDocName: String?, concealedDocUrl: String?, customDocUrl: String? = null) {
        // The handler may take the click by returning true. A null handler or any other result
        // opens the built-in web view with the doc URL, where a null URL becomes an empty string
        // through orEmpty().
        if (true != authInfoHandler?.onDocLinkClicked(context, finAppInfo, concealedDocName, concealedDocUrl)) {
            WebViewActivity.start(context, appId, finAppInfo.isDisableTbs, concealedDocUrl.orEmpty(), concealedDocName, null, 0, customDocUrl)
        }
    }

    /**
     * Clears the notice title first, then lets the handler supply the text through a callback. A
     * null info or empty displayedContent falls back to the default text. The handler is still
     * passed along, so doc clicks go through it first.
     */
    private fun setAuthInfoWithCustom(authInfoHandler: IAuthInfoHandler, customDocName: String?, customDocUrl: String?) {
        findViewById<TextView>(R.id.finTvAuthNoticeTitle).text = ""
        authInfoHandler.customizeAuthInfo(context, scopeBean.scope, finAppInfo, object : CustomAuthInfoCallback {
            override fun process(info: CustomAuthInfo?) {
                if (info == null) {
                    setAuthInfoWithDefault(authInfoHandler, customDocName, customDocUrl)
                    return
                }
                val displayedContent = info.displayedContent
                if (displayedContent.isEmpty()) {
                    setAuthInfoWithDefault(authInfoHandler, customDocName, customDocUrl)
                    return
                }
                val sourceString = info.sourceString
                val concealedDocName = info.concealedDocName
                val concealedDocUrl = info.concealedDocUrl
                // Only displayedContent becomes a link, at its first occurrence in sourceString.
                // For example, with sourceString "See Policy now" and displayedContent "Policy",
                // the span covers indexes 4 to 10, and a tap opens the concealed name and URL.
                val spannableStringBuilder = SpannableStringBuilder(sourceString)
                spannableStringBuilder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onDocLinkClicked(authInfoHandler, concealedDocName, concealedDocUrl, customDocUrl)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = if (systemDarkMode) authViewConfig.linkDarkColor else authViewConfig.linkLightColor
                    }
                }, sourceString.indexOf(displayedContent), sourceString.indexOf(displayedContent) + displayedContent.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.finTvAuthNotice).run {
                    movementMethod = LinkMovementMethod.getInstance()
                    text = spannableStringBuilder
                }
            }
        })
    }
}
