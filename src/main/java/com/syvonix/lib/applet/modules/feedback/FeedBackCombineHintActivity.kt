/*
 * Displays a static hint page where the only runtime setup is the navigation bar title, and the
 * rest comes from the inflated layout. start passes the applet id under "fin_app_id". The id may
 * be null because the parameter is nullable, and nothing in this class reads it back.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.IntentUtils
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * 小程序&小游戏投诉举报合作提示
 */
internal class FeedBackCombineHintActivity : BaseFeedBackActivity() {
    companion object Launcher {
        fun start(context: Context, appId: String?) {
            context.startActivity(
                IntentUtils.createIntent(
                    context,
                    FeedBackCombineHintActivity::class.java,
                    arrayOf("fin_app_id" to appId)
                )
            )
        }
    }

    /**
     * This field is public lateinit, so reading it before onCreate has run initView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navigationBar: NavigationBar

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        navigationBar.setTitle(getString(R.string.fin_applet_fdbk_report_combine_hint_title))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        // Inflation has to come before initView so that the navigation bar lookup finds the view.
        setContentView(R.layout.fin_applet_activity_feedback_combine_hint)
        initStatusBar()
        initView()
    }
}
