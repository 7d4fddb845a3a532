package com.qualavik.mylittlepet.base

import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.popup.BaseLoadingPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.applepiebase.HellopetPopupHandler

/**
 * BaseActivity 에서 popup 을 생성할 때 사용되는 PopupHandler.
 * 로딩 popup 으로 MyLoadingPopupView 를 생성한다.
 */
class MyPopupHandler : HellopetPopupHandler() {
    override fun createLoadingPopupView(baseActivity: BaseActivity): BaseLoadingPopupView {
        return MyLoadingPopupView(baseActivity.applicationContext, baseActivity.popupController!! as LightPopupViewController)
    }
}
