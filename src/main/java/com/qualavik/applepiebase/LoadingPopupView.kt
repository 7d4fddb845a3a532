package com.qualavik.applepiebase

import android.content.Context
import com.qualavik.appframework.popup.BaseLoadingPopupView
import com.qualavik.appframework.popup.LightPopupViewController

/**
 * 데이터 처리 중이라는 정보를 표시하는 "잠시만 기다려 주세요" 류의 팝업창
 *
 */
class LoadingPopupView(context: Context, controller: LightPopupViewController) : BaseLoadingPopupView(context, controller) {

    // 팝업창의 layout ID 값을 리턴한다.
    override fun getLayoutId(): Int = R.layout.popup_loading

    // 팝업창의 animation control View 객체의 ID 값을 리턴한다.
    override fun getAnimControlId(): Int = 0
}
