/*
 * Shows the confirmation page after a complaint or feedback is submitted, choosing its title and
 * description from the question type in the launch intent. start stores the type under
 * "QUESTION_TYPE" and the applet id under "fin_app_id". initView reads only the type. onCreate
 * sets dark mode and orientation, inflates the layout, then fills the views.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.IntentUtils
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * 投诉反馈提交成功页面
 */
internal class FeedBackSubmitSuccessActivity : BaseFeedBackActivity() {
    companion object Launcher {
        fun start(context: Context, type: String, appId: String) {
            context.startActivity(
                IntentUtils.createIntent(
                    context,
                    FeedBackSubmitSuccessActivity::class.java,
                    arrayOf("QUESTION_TYPE" to type, "fin_app_id" to appId)
                )
            )
        }
    }

    private fun initView() {
        // The views are kept as locals rather than fields, so nothing outside initView can reach
        // them.
        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        val tvSubmitSuccessTitle = findViewById<TextView>(R.id.tv_submit_success_title)
        val tvSubmitSuccessDesc = findViewById<TextView>(R.id.tv_submit_success_desc)
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        // A missing extra becomes an empty string, which falls through to the generic submitted
        // texts.
        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        // Only the exact, case-sensitive value "complaint" gets the complaint texts. Any other
        // type, for example "Complaint" or "", shows the has-been-submitted texts instead.
        if (questionType == "complaint") {
            tvSubmitSuccessTitle.text = getString(R.string.fin_applet_fdbk_report_complaint_successful)
            tvSubmitSuccessDesc.text = getString(R.string.fin_applet_fdbk_report_complaint_successful_detail)
        } else {
            tvSubmitSuccessTitle.text = getString(R.string.fin_applet_fdbk_report_has_been_submitted)
            tvSubmitSuccessDesc.text = getString(R.string.fin_applet_fdbk_report_has_been_submitted_detail)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_submit_success)
        initStatusBar()
        initView()
    }
}
