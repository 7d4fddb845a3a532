/*
 * Report screen for a post, a user, a comment or a general bug. initContentView reads the target
 * from the intent extras and pre-fills the text box with a hint naming the reported member. The
 * send button checks the agreement box and the text, then adds tracked problem logs and unmasked
 * target details, and posts them with device and setting values to the ReportBug API. The fields
 * set once in initContentView are read by every later helper, so none of them is valid before it
 * runs.
 */
package com.qualavik.mylittlepet.ui.etc

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.ui.petcafe.ArticleComment
import com.qualavik.mylittlepet.ui.petcafe.ArticleData

class BugReportActivity : BaseAppActivity() {
    @SetViewId(R.id.tvTitle) lateinit var tvTitle: TextView
    @SetViewId(R.id.tvDesc) lateinit var tvDesc: TextView
    @SetViewId(R.id.edit_bug_report) lateinit var etBugReport: EditText
    @SetViewId(R.id.et_email) lateinit var etEmail: EditText
    @SetViewId(R.id.check_agree) lateinit var checkAgree: CheckBox

    /**
     * Only "post", "user" and "comment" change the title and description. Null or any other value
     * keeps the layout's own text and sends type "1".
     */
    private var reportType: String? = null
    private var articleUid: String? = null
    private var commentUid: String? = null
    /**
     * When both are present, commentData wins in getUserName, getMemberUid and getHiddenReport, so
     * the article is only used for a post or user report.
     */
    private var articleData: ArticleData? = null
    private var commentData: ArticleComment? = null

    override fun initContentView() {
        connectViewIds()
        reportType = intent.getStringExtra("reportType")
        articleUid = intent.getStringExtra("articleUid")
        commentUid = intent.getStringExtra("commentUid")
        // The typed getParcelableExtra overload exists from API 33 on, and older devices fall back
        // to the untyped call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            articleData = intent.getParcelableExtra("articleData", ArticleData::class.java)
            commentData = intent.getParcelableExtra("commentData", ArticleComment::class.java)
        } else {
            articleData = intent.getParcelableExtra("articleData")
            commentData = intent.getParcelableExtra("commentData")
        }
        // The three branches differ only in title and description. Hint and starting text come
        // from the same template, and the trailing newline puts the cursor below it.
        when(reportType) {
            "post" -> { // 게시물 신고
                tvTitle.text = getString(R.string.petcafe_btn_report_post)
                tvDesc.text = getString(R.string.bug_report_ui_report_post_desc)
                val desc = getString(R.string.bug_report_ui_report_common_hint)
                    .replace("[[USER_NAME]]", getUserName())
                    .replace("[[MEMBER_UID]]", getMemberUid())
                etBugReport.hint = desc
                etBugReport.setText(desc + "\n")
            }
            "user" -> { // 사용자 신고
                tvTitle.text = getString(R.string.petcafe_btn_report_user)
                tvDesc.text = getString(R.string.bug_report_ui_report_user_desc)
                val desc = getString(R.string.bug_report_ui_report_common_hint)
                    .replace("[[USER_NAME]]", getUserName())
                    .replace("[[MEMBER_UID]]", getMemberUid())
                etBugReport.hint = desc
                etBugReport.setText(desc + "\n")
            }
            "comment" -> { // 댓글 신고
                tvTitle.text = getString(R.string.petcafe_btn_report_user)
                tvDesc.text = getString(R.string.bug_report_ui_report_comment_desc)
                val desc = getString(R.string.bug_report_ui_report_common_hint)
                    .replace("[[USER_NAME]]", getUserName())
                    .replace("[[MEMBER_UID]]", getMemberUid())
                etBugReport.hint = desc
                etBugReport.setText(desc + "\n")
            }
        }

        // Focus goes to the email field, not the pre-filled report text.
        etEmail.requestFocus()
    }

    /**
     * Returns the comment's nickname first, then the article friend's name. It returns "" when
     * neither exists or the name is null.
     */
    private fun getUserName(): String {
        val cmt = commentData
        if(cmt != null) {
            return cmt.nickname
        }
        val article = articleData
        if(article != null) {
            val user = article.friendInfo
            if (user != null) {
                return user.name ?: ""
            }
        }
        return ""
    }

    /**
     * Uses the same comment-then-article priority as getUserName, but masks the uid, so the
     * visible text never shows a full uid of 9 or more characters.
     */
    private fun getMemberUid(): String {
        val cmt = commentData
        if(cmt != null) {
            return protectUid(cmt.memberUid)
        }
        val article = articleData
        return protectUid(article?.friendInfo?.memberUid ?: "")
    }

    // 9자 이상이면 앞 3자리만 남기고 가림
    private fun protectUid(uid: String): String {
        // For example, "123456789" becomes "123******", while "12345678" is shown unchanged.
        if(uid.length < 9) return uid
        val head = uid.substring(0, 3)
        return head + "******"
    }

    @OnClick(R.id.btnSend)
    fun onSendClick() {
        sendReportRequest()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.tvPrivacy)
    fun onPrivacyClick() {
        AppUtil.executeUrl(this, getString(R.string.etc_url_privacy))
    }

    /**
     * Maps the screen's report type to the code sent as the "type" parameter: post gives 2,
     * comment gives 3, user gives 4, and anything else gives 1.
     */
    private fun getReportTypeString(): String {
        when(reportType) {
            "post" -> {
                return "2"
            }
            "user" -> {
                return "4"
            }
            "comment" -> {
                return "3"
            }
        }
        return "1"
    }

    /**
     * Built only for the request text and never shown, so it carries the full member uid where the
     * hint has the masked one. A comment report adds the comment body, and a post or user report
     * adds the article number.
     */
    private fun getHiddenReport(): String {
        val sb = StringBuffer()
        val cmt = commentData
        if(cmt != null) {
            if (cmt != null) {
                sb.append("\n\n신고받은 회원번호 : ")
                    .append(cmt.memberUid)
                    .append("\n댓글 내용 : ")
                    .append(cmt.comment)
                    .append("\n")
            }
        } else {
            val article = articleData
            if(article != null) {
                sb.append("\n\n신고받은 회원번호 : ")
                    .append(article.friendInfo.memberUid)
                    .append("\n게시글 번호 : ")
                    .append(article.articleUid)
                    .append("\n")
            }
        }
        return sb.toString()
    }

    /**
     * Both checks run before the loading popup, so a rejected tap returns without any network call
     * or popup.
     */
    private fun sendReportRequest() {
        // 동의 여부 검사
        if(!checkAgree.isChecked) {
            showMessage(getString(R.string.bug_report_ui_need_check))
            return
        }
        // 채워진 내용 검사
        var report = etBugReport.text.toString().trim { it <= ' ' }
        if(report.isEmpty()) {
            showMessage(getString(R.string.bug_report_ui_no_content))
            return
        }
        // report 하면서 문제 트랙킹 로그 보냄.
        val problems = ProblemManager.getProblems()
        if(problems.isNotEmpty()) {
            val sb = StringBuffer()
            // Each tracked problem is added as "\nkey : log" after the user's text.
            for(log in problems) {
                sb.append("\n").append(log.key).append(" : ").append(log.getLog())
            }
            report += sb.toString()
            ProblemManager.clearProblems()
        }
        val email = etEmail.text.toString().trim { it <= ' ' }
        showLoadingPopupView()
        // The server receives the user's text with the hidden details appended. articleUid and
        // commentUid are added only when the intent supplied them.
        val request = JSONCommand(AppInstance.getAPIUrl("ReportBug"))
            .param("text", report+getHiddenReport())
            .param("osVersion", Build.VERSION.SDK_INT.toString())
            .param("deviceModel", Build.MODEL)
            .param("email", email)
            .param("env", getPrefValues())
            .param("type", getReportTypeString())
        articleUid?.let {
            request.param("articleUid", it)
        }
        commentUid?.let {
            request.param("commentUid", it)
        }
        // The popup is hidden whatever the outcome. Only on success does finishReport run, from
        // the message's callback, so the screen stays open after an error.
        request.listener {
            hideLoadingPopupView()
            if(it.isSucceeded) {
                showMessage(getString(R.string.bug_report_alert_reported)) {
                    finishReport()
                }
            } else {
                showMessage(it.errorMsg)
            }
        }.execute()
    }

    private fun finishReport() {
        // Event 101 carries the article only for user and post reports that had article data.
        // Comment reports just close.
        if(reportType == "user" || reportType == "post") {
            articleData?.let {
                EventDispatcher.dispatchEvent(101, it)
            }
        }
        finish()
    }

    /**
     * 사용자 환경설정값 목록을 리턴
     * 포맷은 value|value|value 형식으로 구성됨.
     */
    private fun getPrefValues(): String {
        val sb = StringBuffer()

        // This gives eleven pipe-separated values in a fixed order: nine stored settings, then the
        // accessibility flag and the usage-stats flag. The second argument to getConfigString is
        // the fallback, so with nothing stored and both flags off the result is
        // "1|1|1|1|1|0|1|0|1|0|0".
        sb.append(PrefUtil.getConfigString("setting.home.show_noti_control", "1"))
            .append('|')
            .append(PrefUtil.getConfigString("setting.home.enable_touch_pet", "1"))
            .append('|')
            .append(PrefUtil.getConfigString("setting.home.visible_pet", "1"))
            .append('|')
            .append(PrefUtil.getConfigString("setting.home.flee", "1"))
            .append('|')
            .append(PrefUtil.getConfigString("setting.home.use.fence", "1"))
            .append('|')
            .append(PrefUtil.getConfigString("setting.home.noti_always", "0"))
            .append('|')
            .append(PrefUtil.getConfigString("setting.noti.use_status_noti", "1"))
            .append('|')
            .append(PrefUtil.getConfigString("setting.noti.absent_noti", "0"))
            .append('|')
            .append(PrefUtil.getConfigString("setting.noti.pet_sound", "1"))
            .append('|')
            .append(
                if (isAccessibilitySettingsOn(this)) {
                    "1"
                } else {
                    "0"
                }
            )
            .append('|')
            .append(
                if(isUsageStatsOn()) {
                    "1"
                } else {
                    "0"
                }
            )
        return sb.toString()
    }

    private fun isAccessibilitySettingsOn(mContext: Context): Boolean {
        // If the system setting is missing, the exception is ignored, the value stays 0 and the
        // method returns false.
        var accessibilityEnabled = 0
        // Entries in the colon-separated list look like "package/service". Matching the "package/"
        // prefix counts any service of this app, e.g. "pkg/.A:other/.B" matches for pkg.
        val service: String = packageName + "/"
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                mContext.applicationContext.contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED
            )
        } catch (e: Settings.SettingNotFoundException) {

        }
        val colonSplitter = TextUtils.SimpleStringSplitter(':')
        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(
                mContext.applicationContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            if (settingValue != null) {
                colonSplitter.setString(settingValue)
                while (colonSplitter.hasNext()) {
                    val accessibilityService = colonSplitter.next()
                    if (accessibilityService.startsWith(service)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun isUsageStatsOn(): Boolean {
        // Only passes the activity to AppUtil.checkUsageStatOn, which decides the last flag in
        // getPrefValues.
        return AppUtil.checkUsageStatOn(this);
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_bug_report
    }

    override fun getScreenName(): String {
        return "bug_report"
    }
}
