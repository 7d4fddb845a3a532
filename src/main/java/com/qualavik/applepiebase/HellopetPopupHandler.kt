package com.qualavik.applepiebase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.popup.BaseLoadingPopupView
import com.qualavik.appframework.popup.CommonPopupHandler
import com.qualavik.appframework.popup.DialogPopupConfig
import com.qualavik.appframework.popup.EditDialogPopupConfig
import com.qualavik.appframework.popup.LightPopupViewController

/**
 * 다이얼로그 팝업창에 대한 공통 정보 등을 가져오는 핸들러
 *
 */
open class HellopetPopupHandler : CommonPopupHandler {
    companion object {
        /** 일반적(default)인 공용 다이얼로그 타입 : OK 만 있는 다이얼로그 */
        const val DT_COMMON_OK_DIALOG = 0

        /** 일반적(default)인 공용 다이얼로그 타입 : 확인(OK) + 취소 다이얼로그 */
        const val DT_COMMON_CONFIRM_DIALOG = 1

        /** 일반적(default)인 공용 다이얼로그 타입 : 입력창을 포함한 다이얼로그 */
        const val DT_COMMON_EDIT_DIALOG = 2

        /** 일반적(default)인 공용 다이얼로그 타입 : 재시도/취소 버튼 다이얼로그 */
        const val DT_COMMON_CONFIRM_RETRY_DIALOG = 3

        /** 일반적(default)인 공용 다이얼로그 타입 : yes + no 다이얼로그 */
        const val DT_COMMON_CONFIRM_YES_NO_DIALOG = 4

        /** 일반적(default)인 공용 다이얼로그 타입 : delete + cancel 다이얼로그 */
        const val DT_COMMON_CONFIRM_DELETE_DIALOG = 5
    }

    /** 다형성 타입에 해당하는 다이얼로그 팝업창의 정보 */
    private var configMap: HashMap<Int, DialogPopupConfig>? = null

    /**
     * LoadingPopupView 객체 생성. 업무 처리 진행 시 "잠시만 기다려 주세요"와 같이 "처리중"의 의미를 가진 팝업뷰
     * @param baseActivity BaseActivity 객체
     * @return BaseLoadingPopupView 를 상속한 팝업뷰
     */
    override fun createLoadingPopupView(baseActivity: BaseActivity): BaseLoadingPopupView {
        // The cast requires the activity's popupController to be a LightPopupViewController;
        // otherwise ClassCastException.
        return LoadingPopupView(baseActivity, baseActivity.popupController as LightPopupViewController)
    }

    /**
     * 데이터 요청 처리 등의 로딩 중을 표시하는 팝업의 ContentView 객체를 생성해서 리턴
     * @param parent 로딩 팝업창의 ContentView 가 add 되는 parent ViewGroup
     * @return 로딩 팝업창의 ContentView 로 추가되는 View 객체
     */
    override fun createLoadingView(parent: ViewGroup): View {
        // attachToRoot is false, so the view takes its layout params from parent but is not added
        // to it here.
        return LayoutInflater.from(parent.context).inflate(R.layout.popup_loading, parent, false)
    }

    /**
     * CommonPopup 의 dialog type 별로 UI 정보를 리턴한다.
     * @param dialogType 다형성 타입(type constant)
     * @return 스타일 등 정보가 포함된 DialogPopupConfig 객체
     */
    override fun getDialogPopupConfig(dialogType: Int): DialogPopupConfig {
        // The map is built on the first request and reused for every later call.
        if (configMap == null) {
            configMap = HashMap<Int, DialogPopupConfig>()
            // The OK and confirm entries share the layout, view ids and button labels. They differ
            // only in the final argument: 1 here, 0 for confirm.
            configMap!![DT_COMMON_OK_DIALOG] = DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.ok, R.string.cancel, true, 1)
            configMap!![DT_COMMON_CONFIRM_DIALOG] = DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.ok, R.string.cancel, true, 0)
            // Unlike the other entries, this one has its own layout and passes a real title view
            // id plus the edit_input field instead of 0 for the title.
            configMap!![DT_COMMON_EDIT_DIALOG] = EditDialogPopupConfig(R.layout.popup_custom_edit_dialog, R.id.text_title, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.id.edit_input, R.string.ok, R.string.cancel, 256, 1, 6, 0)
            // Retry, yes/no and delete reuse the common layout and ids. Only the two button label
            // strings change.
            configMap!![DT_COMMON_CONFIRM_RETRY_DIALOG] = DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.retry, R.string.cancel, true, 0)
            configMap!![DT_COMMON_CONFIRM_YES_NO_DIALOG] = DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.yes, R.string.no, true, 0)
            configMap!![DT_COMMON_CONFIRM_DELETE_DIALOG] = DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.delete, R.string.cancel, true, 0)
        }
        // Only types 0 to 5 are registered. Any other dialogType fails on !! with a
        // NullPointerException.
        return configMap!![dialogType]!!
    }

    /** OK/취소 버튼 조합에서의 디폴트로 사용되는 다이얼로그 타입을 리턴한다. */
    override fun getDefaultDialogType(isSingleButton: Boolean): Int {
        // A single button maps to type 0 (OK only); otherwise type 1 (OK plus cancel).
        return if (isSingleButton) DT_COMMON_OK_DIALOG else DT_COMMON_CONFIRM_DIALOG
    }

    /** Edit 다이얼로그의 디폴트로 사용되는 다이얼로그 타입을 리턴한다. */
    override fun getDefaultEditDialogType(): Int {
        return DT_COMMON_EDIT_DIALOG
    }
}
