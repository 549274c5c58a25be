/*
 * Shows the applet complaint-and-feedback menu, whose function-error, suggestion and report rows
 * each get a click listener bound to the applet id. start packs the id into the launch intent, and
 * initView reads it back. onCreate applies dark mode and orientation, inflates the layout, then
 * sets up the status bar and the views.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.IntentUtils
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * 小程序投诉与反馈
 */
internal class FeedBackAppletActivity : BaseFeedBackActivity() {
    private lateinit var navigationBar: NavigationBar
    private lateinit var llFunctionError: View
    private lateinit var llSuggestion: View
    private lateinit var llReport: View

    companion object Launcher {
        /**
         * The id goes in under both the class simple name and "fin_app_id", and initView reads it
         * through the simple-name key.
         */
        fun start(context: Context, appId: String) {
            context.startActivity(
                IntentUtils.createIntent(
                    context,
                    FeedBackAppletActivity::class.java,
                    arrayOf(FeedBackAppletActivity::class.java.simpleName to appId, "fin_app_id" to appId)
                )
            )
        }
    }

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        llFunctionError = findViewById(R.id.ll_function_error)
        llSuggestion = findViewById(R.id.ll_suggestion)
        llReport = findViewById(R.id.ll_report)
        // A missing extra falls back to an empty app id, so the listeners never receive null.
        val appId = intent.getStringExtra(FeedBackAppletActivity::class.java.simpleName) ?: ""
        llFunctionError.setOnClickListener(FunctionErrorClickListener(llFunctionError, 500L, this, appId))
        llSuggestion.setOnClickListener(SuggestionClickListener(llSuggestion, 500L, this, appId = appId))
        llReport.setOnClickListener(ReportClickListener(llReport, 500L, this, appId = appId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        // The layout must be inflated before initView, because the findViewById lookups there
        // would otherwise return null and the lateinit assignments would fail.
        setContentView(R.layout.fin_applet_activity_feedback_applet)
        initStatusBar()
        initView()
    }
}
