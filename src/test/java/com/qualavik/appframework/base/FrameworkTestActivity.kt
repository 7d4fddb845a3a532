package com.qualavik.appframework.base

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.R
import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.data.types.IntData

/**
 * Test helper: a screen written as the app writes one, on the photo grid cell layout; its count of
 * treats is served to data views under the name "treats".
 */
class FrameworkTestActivity : BaseActivity() {
    @SetViewId(R.id.iv_image)
    var ivImage: ImageView? = null
    @SetViewId(R.id.item_container)
    var itemContainer: FrameLayout? = null
    @Data("treats")
    val treats = IntData(1)
    var clickedView: View? = null

    override fun getContentLayoutId() = R.layout.view_photo_grid
    override fun getScreenName() = "FrameworkTest"

    override fun initContentView() {
        connectViewIds()
        connectDataBinds()
    }

    @OnClick(R.id.btn_image)
    fun onImageClick(view: View) {
        clickedView = view
    }
}
