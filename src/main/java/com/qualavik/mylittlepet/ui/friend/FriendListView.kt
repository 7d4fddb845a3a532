package com.qualavik.mylittlepet.ui.friend

import android.content.Context
import android.util.AttributeSet
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.ui.controls.JSONListViewBase
import org.json.JSONObject

class FriendListView : JSONListViewBase<HelloPetFriend> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun parseItemData(data: JSONObject) = HelloPetFriend(data)

    // 데이터 일괄 변경
    fun updateChanged() = this.adapter.notifyDataSetChanged()

    // 펫 친구 태그 정보 일괄 클리어
    fun clearFriendTags() {
        for (i in 0 until listItems.size) {
            listItems[i].tag = 0
        }
    }

    // 마지막 요청이 첫 페이지 요청인지 여부
    var isFirstPage = true

    // 목록 요청 처리
    override fun sendRequest(prevUid: Int) {
        // Any prevUid of zero or less counts as a first-page request. It is set before the super
        // call so that code handling the reply sees the current value.
        isFirstPage = prevUid < 1
        super.sendRequest(prevUid)
    }

    // 갱신 진행 상태 변경
    fun showLoadingProgress(show: Boolean) {
        swipeRefreshLayout.isRefreshing = show
    }
}
