package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.mylittlepet.commands.LoadPhotoCommand
import com.qualavik.mylittlepet.data.PhotoStateData
import com.qualavik.mylittlepet.data.RoomItemInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.SoundManager
import com.bumptech.glide.Glide
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.io.File

public class ItemControl : ObjControl {
    /**
     * Path of the temporary JPEG written after a local photo loads; deleteTempFile removes that
     * file and sets this back to null.
     */
    var thumbailFilename : String? = null
    /**
     * Pending local-photo load, or null; its own listener clears it once the load finishes.
     */
    private var loadPhotoCommand : Command? = null
    /**
     * Photo view inserted at child index 0, so it sits under the other children; null when no
     * photo is shown.
     */
    private var bgPhotoView : ImageView? = null

    public var userItemInfo : RoomItemInfo? = null
        set(value) {
            // Skipping an equal value avoids tearing down and reloading the photo for the same
            // info.
            if(field == value) return
            field = value
            applyItemData()
        }

    /**
     * Set only in setResInfo, from the id prefix; for example an id starting with "12" gives
     * Floor.
     */
    public var itemCategory : ItemCategory = ItemCategory.None
        private set

    public val itemInfo : ItemInfo?
        get() = objResource?.objInfo as ItemInfo?

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        petDirection = PetDirection.Left
    }
    constructor(context: Context, isDesktopMode:Boolean) : super(context, isDesktopMode) {
        petDirection = PetDirection.Left
    }


    override fun isBGControl(): Boolean
        = itemCategory == ItemCategory.Wallpaper

    override fun isFloorControl(): Boolean
        = itemCategory == ItemCategory.Floor

    override fun initControls() {
        super.initControls()
        blockPetting = true
    }

    override fun setResInfo(resType: String, objId: String) {
        // Set before calling the superclass, so the category already matches objId during that
        // call.
        itemCategory = ItemInfo.getItemCategoryFromUid(objId)
        super.setResInfo(resType, objId)
    }

    override fun playTapSound() {
        SoundManager.playSound(null, "[item_tap.ogg]", 0)
    }

    override fun playDoubleTapSound() {
        SoundManager.playSound(null, "[item_tap.ogg]", 0)
    }

    override fun playPickSound() {
        SoundManager.playSound(null, "[item_pick.ogg]", 0)
    }

    override fun playDropSound() {
        SoundManager.playSound(null, "[item_drop.ogg]", 0)
    }

    override fun clearAll(needDetachSubView: Boolean) {
        super.clearAll(needDetachSubView)

        // Removes the photo view, stops any pending load and deletes the temp file, so nothing
        // from the previous item stays behind.
        bgPhotoView?.let {
            this.removeView(it)
            bgPhotoView = null
        }
        cancelLoadPhotoCommand()
        deleteTempFile()
    }
    /**
     * Uses the same test that applyItemData uses to show a photo; returns false when there is no
     * ItemInfo or no param.
     */
    public fun hasPhotoConatiner() : Boolean {
        val itemInfo = itemInfo ?: return false
        return itemInfo.param?.let {
            it.host == "photo"
        } ?: false
    }
    /**
     * Builds the photo view from the param's query options: defAction, asCircle, round and margin.
     */
    private fun setBGPhoto(imgUrl: String?, param: Uri) {
        // In desktop mode no photo view is created at all.
        if(isDesktopMode) return

        bgPhotoView?.let {
            this.removeView(it)
            bgPhotoView = null
        }

        // The first frame of the "defAction" action is shown while the photo loads
        var defPose : BitmapDrawable?  = null
        // The value goes through toInt, so a non-numeric defAction throws NumberFormatException.
        param.getQueryParameter("defAction")?.let {
            val actionId = it.toInt()
            val action = objResource!!.getObjActionById(actionId)
            if (action != null) {
                objResource!!.getBitmapForFrame(action.frames[0], false)?.let {
                    defPose = BitmapDrawable(this.resources, it)
                }
            }
        }

        val asCircle = "Y" == param.getQueryParameter("asCircle")
        // Only the first comma-separated value counts: "round=8,4" gives radius 8, and a missing
        // value gives 0, which means no rounding.
        val roundRadius = (param.getQueryParameter("round")?.split(",")?.get(0)?.toFloat() ?: 0.0f)

        val iv = ImageView(this.context).also { bgPhotoView = it }
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        // One value pads all four sides. Four values go to setPadding as left, top, right, bottom.
        // Each value is scaled by baseImageScale and truncated, so 10 at scale 1.5 gives 15 px.
        // Any other count adds no padding.
        param.getQueryParameter("margin")?.split(",")?.let { sl ->
            if (sl.size == 1) {
                val imag = (sl[0].toFloat() * baseImageScale).toInt()
                iv.setPadding(imag, imag, imag, imag)
            } else if(sl.size == 4) {
                iv.setPadding(
                    (sl[0].toFloat() * baseImageScale).toInt(),
                    (sl[1].toFloat() * baseImageScale).toInt(),
                    (sl[2].toFloat() * baseImageScale).toInt(),
                    (sl[3].toFloat() * baseImageScale).toInt()
                )
            }
        }

        // The -1 values are MATCH_PARENT, so the photo fills the control behind the existing
        // children.
        this.addView(iv, 0, FrameLayout.LayoutParams(-1, -1))

        // Without a URL the padded, empty view still stays in place.
        if (imgUrl == null) return

        val imgUrl_ = AppInstance.getPhotoUrl(imgUrl!!)
        // Local URIs are thumbnailed and saved to a file before display instead of being given to
        // Glide directly.
        if (imgUrl_.startsWith("file://") || imgUrl_.startsWith("content://")) {
            loadFileThumbnail(imgUrl_, asCircle, roundRadius, defPose)
            return
        }

        // Other URLs are loaded directly.
        val uri = Uri.parse(imgUrl_)
        applyImage(iv, uri, asCircle, roundRadius, defPose)
    }

    /**
     * Applies circleCrop first, then rounded corners converted from vp to pixels when the radius
     * is above 0. Both can apply together. defPose is shown as the placeholder until the image
     * arrives.
     */
    private fun applyImage(iv:ImageView, uri:Uri, asCircle:Boolean, roundRadius:Float, defPose:BitmapDrawable?) {
        var builder = Glide.with(iv).load(uri)
        if(asCircle) {
            builder = builder.circleCrop()
        }
        if(roundRadius > 0.0f) {
            builder = builder.transform(RoundedCornersTransformation(AppConfig.vpToPixel(roundRadius), 0))
        }
        defPose?.run { builder = builder.placeholder(defPose) }

        builder.into(iv)

    }

    /**
     * Deletes the previous temp file and cancels any earlier command first, so at most one load is
     * pending.
     */
    private fun loadFileThumbnail(fileurl:String, asCircle:Boolean, roundRadius:Float, defPose:BitmapDrawable?) {
        deleteTempFile()
        cancelLoadPhotoCommand()

        val srcInfo2 = arrayOf(PhotoStateData(fileurl))
        loadPhotoCommand = LoadPhotoCommand(srcInfo2, 1024, 160, 160, false)
            .listener { cmd, ->
                (cmd as LoadPhotoCommand).let {pc ->
                    if (pc.isSucceeded && bgPhotoView != null) {
                        pc.photoList.get(0).thumbnail?.let {
                            // A new temp name is made for each result; the file gets a ".dat"
                            // extension but is written as JPEG at quality 90.
                            thumbailFilename = Constants.getNewPhotoFilename(true, ".dat")
                            ImageUtil.saveBitmapToJpg(it, thumbailFilename!!, 90)
                            applyImage(bgPhotoView!!, Uri.fromFile(File(thumbailFilename!!)), asCircle, roundRadius, defPose)
                        }
                    }

                }
                // Runs whether or not the load succeeded, so the field no longer holds the
                // finished command.
                this.cancelLoadPhotoCommand()
            }.execute()
    }

    private fun deleteTempFile() {
        // The field is cleared before deleting, so a second call finds null and does nothing.
        thumbailFilename?.let {
            thumbailFilename = null
            FileUtil.deleteFile(it)
        }
    }

    private fun cancelLoadPhotoCommand() {
        // Cleared before cancel, so the command is cancelled at most once through this field.
        loadPhotoCommand?.let {
            loadPhotoCommand = null
            it.cancel()
        }
    }


    override fun onObjResourceResult(res: ObjResource?) {
        super.onObjResourceResult(res)
        // itemInfo depends on objResource, so photo setup reruns once the resource arrives.
        applyItemData()
    }

    public fun applyItemData() {

        bgPhotoView?.let {
            this.removeView(it)
            bgPhotoView = null
        }
        cancelLoadPhotoCommand()

        // Returns after teardown when no resource has arrived yet; onObjResourceResult calls this
        // again later.
        val obj = objResource ?: return
        (obj.objInfo as? ItemInfo)?.let {item ->
            item.param?.let { param ->
                if (param.host == "photo") {
                    setBGPhoto(userItemInfo?.itemData, param)
                }
            }
        }

    }

    override fun canPlayDoubleTap(): Boolean {
        return true
    }
}
