package com.qualavik.mylittlepet.nativead

// 네이티브 광고 로딩후 호출할 리스너 인터페이스
interface NativeAdItemListener {
    // 로딩 성공
    fun onNativeAdItemLoaded(adItem : BaseNativeAdItem)
    // 로딩에러
    fun onNativeAdItemError(adItem: BaseNativeAdItem, errorMsg: String)
}
