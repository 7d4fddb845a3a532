/*
 * Pop-up menu with block and report actions, placed under the view that opened it. createView
 * inflates the layout and binds the annotated views. It then waits for the root's first real size
 * before placing the item list from the source view's window coordinates. Each item passes its
 * clicked view to the shared listener and then closes the pop-up, so the listener tells the
 * actions apart by view.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.controls.SizeCheckFrameLayout
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.R

class MoreMenuPopupView(context: Context, controller: LightPopupViewController, val srcView: View, val clickListener: View.OnClickListener) : LightPopupView(context, controller) {

    @SetViewId(R.id.llItems)
    lateinit var llItems: LinearLayout

    @SetViewId(R.id.root_view)
    lateinit var rootView: SizeCheckFrameLayout

    override fun createView(): View {
        val view = ControlUtil.safeInflate(context, R.layout.popup_more_menu, this)
        AnnotationUtil.connectViewIds(this, view)

        // 레이아웃이 끝난 다음에 실제 size가 나오므로 화면의 사이즈값도 이때 즉시 확인
        rootView.setOnViewSizeListener { v, w, h, oldw, oldh ->
            // 최초로 사이즈가 발생된 경우에만 팝업으로 떠올림
            if (oldw != null && oldw == 0) {
                if (w > 0) startPopup()
            }
        }

        return view
    }

    private fun startPopup() {
        // 클릭한 아이콘버튼 밑으로 팝업뷰를 띄우도록 함
        val location = intArrayOf(0, 0)
        // Window coordinates are used so the position does not depend on which parent holds the
        // source view.
        srcView.getLocationInWindow(location)     // 버튼의 부모기준(패널이 아닌 Window기준) 좌표

        // Shifts the list 170 dp left of the button's right edge and 15 dp above its bottom edge.
        val x = location[0] + srcView.width - 170f.dp2px
        val y = location[1] + srcView.height - 15f.dp2px

        llItems.translationX = x.toFloat()
        llItems.translationY = y.toFloat()

        // Shown only after translation, so the list appears at its final position.
        llItems.visibility = View.VISIBLE
    }

    @OnClick(R.id.tvBlockUser)
    fun onBlockUserClick(v: View) {
        clickListener.onClick(v)
        this.closePopupView()
    }

    @OnClick(R.id.tvReportPost)
    fun onReportPostClick(v: View) {
        clickListener.onClick(v)
        this.closePopupView()
    }

    @OnClick(R.id.tvReportUser)
    fun onReportUserClick(v: View) {
        clickListener.onClick(v)
        this.closePopupView()
    }
}
