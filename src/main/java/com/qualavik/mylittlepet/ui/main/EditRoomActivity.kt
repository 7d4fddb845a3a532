/*
 * Adds a room-decoration editing mode on top of MyRoomActivity: entering it, choosing items by
 * category or theme from a horizontal list, then placing, dragging, flipping, reordering,
 * re-photographing and removing item controls before saving or discarding. Every edit is recorded
 * in the shared EditRoomManager, which answers whether anything changed, what it costs and which
 * items were added, removed or modified. This activity keeps itemControls, the container's
 * children and each RoomItemInfo in step with those records. Entry runs through onDecoClick, and
 * saving runs from confirmSaveDeco through sendSetRoomDecoRequest, sometimes through
 * LoadPhotoCommand, to handleSetRoomDecoCommand, which clears the manager and returns to Play
 * mode.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.DialogInterface
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.multiphotoselector.MultiPhotoSelector
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.GetItemInfoCommand
import com.qualavik.mylittlepet.commands.LoadPhotoCommand
import com.qualavik.mylittlepet.data.PhotoStateData
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.data.RoomItemInfo
import com.qualavik.mylittlepet.data.ThemeData
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.global.AchievementManager
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.EditRoomManager
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.pet.ItemCategory
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ItemInfo
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.PetDirection
import com.qualavik.mylittlepet.ui.controls.HorizontalListView
import com.qualavik.mylittlepet.ui.popups.ConfirmSaveDecoPopupView
import com.qualavik.mylittlepet.util.setTextView
import com.qualavik.mylittlepet.trackCookieEvent

/**
 * Members used here but not declared, such as itemControls, container, modePanel, scrollView,
 * bgWidth and bgHeight, come from the superclass chain. In this class the order of itemControls is
 * treated as z order: the last entry is the top item.
 */
abstract class EditRoomActivity : MyRoomActivity() {
// Edit mode
    private val editBottomLimit : Int by lazy { 180.0f.dp2px }
    /**
     * Smallest allowed distance, in pixels, between a dragged item's position and the left, right
     * and top edges of the background.
     */
    private val editSideLimit : Int by lazy { AppConfig.vpToPixel(50.0f) }

// internal variables
    private var orderId = 0L
    /**
     * This class only ever sets it to true, when the resource check in setEditModeWithResCheck
     * does not pass. It is protected so subclasses can read it.
     */
    protected var needEditMode = false
    /**
     * Remembers the notification choice of the last send, so the retry offered by the failure
     * dialog resends with the same value.
     */
    private var notiToFriend = false
    /**
     * Set once item info has been fetched, or once cached raw data exists. After that, onDecoClick
     * goes straight to the resource check.
     */
    private var hasItemInfo = false
    /**
     * Cleared by clearSelectedControls only outside Edit mode, so the category stays while
     * editing.
     */
    private var selectedCategory : ItemCategory? = null
    private var itemListView : HorizontalListView? = null
    private var itemMenuView : View? = null
    /**
     * "0" lists every theme by category, "-1" lists the items the user owns, and any other value
     * is matched against RawDataItem.theme in selectTheme.
     */
    private var currentTheme : String = "0"
    /**
     * The control whose floating item menu is shown. It is null whenever no menu is shown;
     * wallpaper and floor controls are never stored here.
     */
    private var selectedItemControl : ItemControl? = null
    /**
     * Control just created by addItemToMyRoom. onObjResourceReady selects it once its resources
     * are loaded.
     */
    private var addedItemControl : ItemControl? = null
    /**
     * Measured on the first menu placement and reused for every later placement.
     */
    private var menuViewSize : Point? = null
    /**
     * Replaced on each category or theme change. Cost updates and event 90 refresh it.
     */
    private var adapter : ArrayAdapter<RawDataItem>? = null
// Edit Mode End

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)

        // Reading both lazy properties here computes them once during creation rather than in the
        // middle of the first drag.
        editBottomLimit
        editSideLimit
    }

    override fun initContentView() {
        super.initContentView()
        // Event 90 stays registered until onDecoy's counterpart in onDestroy runs. While editing,
        // it refreshes the cost mode and the item list.
        EventDispatcher.registerObserver(90, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.unregisterObserver(90, this)
        // Releases the list view's own resources after the observer is removed.
        itemListView?.destroy()
    }

    override fun onContentViewResume() {
        super.onContentViewResume()
        // Event 47 is received only while the content is resumed, so items chosen from the list
        // are added only while this screen is visible.
        EventDispatcher.registerObserver(47, this)
    }

    override fun onContentViewPause() {
        super.onContentViewPause()
        EventDispatcher.unregisterObserver(47, this)
    }

    override fun saveContentState(outState: Bundle) {
        super.saveContentState(outState)
        // State is stored only while editing. The room info is read back by preInitRoomControls,
        // selIndex is the selected control's position in itemControls for
        // selectInitialSelectedItem, and EditRoomManager stores its own pending edits.
        if(isEditingMode()) {
            outState.putParcelable("savedRoomInfo", currentRoomInfo)
            selectedItemControl?.also {
                val sel = itemControls.indexOf(it)
                outState.putInt("selIndex", sel)
            }
            EditRoomManager.saveContentState(outState)
        }
    }

    override fun onBackPressed() {
        // An open popup takes precedence over everything else. In Edit mode, back asks before
        // discarding edits instead of leaving the screen.
        if(tryDismissPopupView())
            return
        if(uiMode == UIMode.Edit) {
            confirmCancelEdit()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Hides the play-mode controls and wires the edit panel. The cost-mode buttons only set
     * EditRoomManager.costMode; the panel itself is redrawn by updateCostMode, which runs here
     * once and again whenever event 90 arrives while editing.
     */
    override fun initEditControls() {
        layerChance.visibility = View.GONE
        btnDeco.visibility = View.GONE
        layerMyRoomButton.visibility = View.GONE
        layerProfilePanel.visibility = View.GONE
        btnPetPark.visibility = View.GONE
        btnMound.visibility = View.GONE
        btnPetCafe.visibility = View.GONE
        btnBranch.visibility = View.GONE
        setMastRoadImage(View.GONE)

        val rootView = findViewById<FrameLayout>(R.id.layer_edit_panel)
        rootView.findViewById<View>(R.id.btn_edit_save).singleClick { confirmSaveDeco() }
        rootView.findViewById<View>(R.id.btn_category_wallpaper).singleClick { selectItemCategory(ItemCategory.Wallpaper) }
        rootView.findViewById<View>(R.id.btn_category_floor).singleClick { selectItemCategory(ItemCategory.Floor) }
        rootView.findViewById<View>(R.id.btn_category_wall_deco).singleClick { selectItemCategory(ItemCategory.WallDeco) }
        rootView.findViewById<View>(R.id.btn_category_floor_deco).singleClick { selectItemCategory(ItemCategory.FloorDeco) }
        rootView.findViewById<View>(R.id.btn_category_pet_item).singleClick { selectItemCategory(ItemCategory.PetItem) }
        rootView.findViewById<View>(R.id.btn_edit_close).singleClick { confirmCancelEdit() }
        rootView.findViewById<View>(R.id.btn_change_theme).singleClick { onChangeThemeClick() }
        rootView.findViewById<View>(R.id.btn_to_cookie_mode).singleClick { EditRoomManager.costMode = EditRoomManager.CostMode.Cookie }
        rootView.findViewById<View>(R.id.btn_to_heart_mode).singleClick { EditRoomManager.costMode = EditRoomManager.CostMode.Heart }

        updateCostMode()

        itemListView = rootView.findViewById<View>(R.id.item_list_view) as HorizontalListView

        // The hint balloon shows on the first three openings only. The counter defaults to 3 and
        // drops by one on each showing, so it shows at 3, 2 and 1 and never again once it reaches
        // 0.
        val cnt = PrefUtil.getIntValue("ToggleBalloonCounter", 3)
        if(cnt > 0) {
            PrefUtil.setIntValue("ToggleBalloonCounter", cnt - 1)
            rootView.findViewById<View>(R.id.tv_toggle_balloon).let {
                it.visibility = View.VISIBLE
                AnimUtil.fadeOutAndHideView(it, 1000L, 3000L)
            }
        }
    }

    /**
     * Entering edit mode can take up to three passes. First, if a deco achievement reward exists
     * and has not yet been achieved, it is reported, and the success message calls back here.
     * Next, item info is fetched once. Finally, resources are checked and the mode is switched.
     */
    @OnClick(2131296470)
    fun onDecoClick() {
        if(AchievementManager.getAchievementReward("deco") != null && false == AchievementManager.isAchieved("deco")) {
            requestReportAchievement()
        } else if(false == hasItemInfo) {
            requestItemInfo()
        } else {
            setEditModeWithResCheck()
        }
    }

    /**
     * Confirm Edit Work
     */
    private fun confirmSaveDeco() {
        // A room needs both a wallpaper and a floor before it can be saved. Wallpaper is checked
        // first, so a room missing both reports only the wallpaper.
        if(false == EditRoomManager.hasItemCategory(ItemCategory.Wallpaper)) {
            showMessage(getString(R.string.myroom_ui_edit_no_wallpaper))
            return
        }

        // Validate
        if(false == EditRoomManager.hasItemCategory(ItemCategory.Floor)) {
            showMessage(getString(R.string.myroom_ui_edit_no_floor))
            return
        }

        val isHeartMode = EditRoomManager.costMode == EditRoomManager.CostMode.Heart
        // change checked
        if(!EditRoomManager.isModified()) {
            // No changed
            showMessage(getString(R.string.myroom_alert_no_change))
            return
        }

        // The amount is in whichever currency costMode names. When it is zero, a plain
        // confirmation sends the request with no notification.
        val neededCookie = EditRoomManager.getNeededCost()
        if(neededCookie == 0) {
            showConfirmMessage(getString(R.string.myroom_alert_save_changes), {
                sendSetRoomDecoRequest(false)
            }, null)
        } else {
            val myCookie = MyProfile.mpProfile.getMyCost()
            // With 120 needed and 80 held, the message is formatted with "120" and "40". In heart
            // mode this is only a message; in cookie mode, confirming opens onMyCookieClick.
            if(myCookie < neededCookie) {
                if(isHeartMode) {
                    // Not Enough Cookie
                    var format = getString(R.string.myroom_alert_save_need_more_heart)
                    var msg = String.format(format, StringUtil.getCommaNumber(neededCookie), StringUtil.getCommaNumber(neededCookie - myCookie))
                    showMessage(msg)
                } else {
                    var format = getString(R.string.myroom_alert_save_need_more_cookie)
                    var msg = String.format(format, StringUtil.getCommaNumber(neededCookie), StringUtil.getCommaNumber(neededCookie - myCookie))
                    showConfirmMessage(msg, { onMyCookieClick() }, null)
                }
            } else {
                // Costs below 50 get a simple confirmation without a notify choice. For example,
                // 30 gives the plain dialog, while 50 or more opens ConfirmSaveDecoPopupView.
                if(neededCookie < 50) {
                    val formatId = if(isHeartMode) R.string.myroom_alert_save_changes_some_heart else R.string.myroom_alert_save_changes_some_cookie
                    var format = getString(formatId)
                    var msg = String.format(format, StringUtil.getCommaNumber(neededCookie))
                    showConfirmMessage(msg, { sendSetRoomDecoRequest(false) }, null)
                } else {
                    val hasFriend = MyProfile.mpProfile.friendCount > 0
                    // True when the room being edited is not the profile's default room. It is
                    // passed to the popup along with hasFriend.
                    val otherRoomTag = MyProfile.mpRooms.getDefaultRoomInfo().roomNo != currentRoomInfo.roomNo

                    // Many Items
                    val formatId = if(isHeartMode) R.string.myroom_alert_save_changes_some_heart else R.string.myroom_alert_save_confirm_many_cookie
                    var format = getString(formatId)
                    var msg = String.format(format, StringUtil.getCommaNumber(neededCookie))
                    ConfirmSaveDecoPopupView(this,
                        popupController as LightPopupViewController,
                        hasFriend, otherRoomTag, msg, {
                                // The popup reports whether the user confirmed and whether friends
                                // should be notified. Only a confirmation sends the request.
                                confirm, noti ->
                            if(!confirm) return@ConfirmSaveDecoPopupView
                            sendSetRoomDecoRequest(noti)
                        }).show()
                }
            }
        }
    }

    private fun sendSetRoomDecoRequest(noti: Boolean) {
        // A retry keeps the orderId from the first attempt, so both attempts carry the same id.
        if(orderId == 0L)
            orderId = AppConfig.getCurrentServerTime()

        notiToFriend = noti
        showLoadingPopupView()

        // make request
        EditRoomManager.checkAddedItems()
        // Filled as a side effect by getAddedItemsString and getModifiedItemsString. Any entry in
        // it means photos must be loaded and attached before the request can be sent.
        val uploadList = ArrayList<RoomItemInfo>()

        val cmd = JSONCommand(AppInstance.getAPIUrl("SetRoomDeco"))
            .param("costType", if(EditRoomManager.costMode == EditRoomManager.CostMode.Heart) "H" else "C")
            .param("roomNo", currentRoomInfo.roomNo.toString())
            .param("orderId", orderId.toString())

        // isNotice is sent only when true, and empty item strings are left out entirely.
        if(noti) cmd.param("isNotice", "Y")
        val addedItem = EditRoomManager.getAddedItemsString(uploadList)
        val delItems = EditRoomManager.getRemovedItemsString()
        val modItems = EditRoomManager.getModifiedItemsString(uploadList)
        if(addedItem.isNotEmpty()) cmd.param("itemsAdd", addedItem)
        if(delItems.isNotEmpty()) cmd.param("itemsDel", delItems)
        if(modItems.isNotEmpty()) cmd.param("itemsMod", modItems)

        // The needed cost is captured at send time as the command's data. handleSetRoomDecoCommand
        // clears EditRoomManager before reading the spent amount from this value.
        val cmdRequest = cmd.data(EditRoomManager.getNeededCost())
            .listener {
                // A result arriving after the activity is destroyed is dropped without touching
                // any views.
                if (isActivityDestroyed) return@listener
                hideLoadingPopupView()
                handleSetRoomDecoCommand(it as JSONCommand)
            }

        // With no photos to upload, the request goes out at once. Otherwise the photo loader runs
        // first and then executes this same command.
        if (uploadList.size == 0)
            cmdRequest.execute()
        else
            loadPhotoWithSetRoomCommand(cmdRequest as JSONCommand, uploadList)
    }

    private fun loadPhotoWithSetRoomCommand(command: JSONCommand, uploadList: ArrayList<RoomItemInfo>) {
        // Each photo is named by its objId, or by its position when objId is empty. For example,
        // two items with empty objIds become "img_1" and "img_2". These names are later joined
        // into imageInfo.
        val photoArray : Array<PhotoStateData> = uploadList.mapIndexed { index, it ->
            var photo = PhotoStateData(it.itemData)
            photo.data = if (it.objId.isEmpty()) "img_${index + 1}" else it.objId
            photo
        }.toTypedArray()

        // The SetRoomDeco command travels as the loader's data. requestSetRoomDecoWithPhoto takes
        // it back out, attaches the images and executes it.
        val cmdLoadPhoto = LoadPhotoCommand(photoArray, 1024, 160, 160, false)
            .data(command)
            .listener {
                requestSetRoomDecoWithPhoto(it as LoadPhotoCommand)
            }
        cmdLoadPhoto.execute()
    }

    private fun requestSetRoomDecoWithPhoto(command: LoadPhotoCommand) {
        if(isActivityDestroyed) return

        //check ImgCommand Status
        val imgList = command.photoList
        // If any bitmap or thumbnail failed to load, the whole save is abandoned. The loading
        // popup is hidden here because the JSON listener that would normally hide it never runs.
        var imgItem = imgList.find { it.bitmap ==  null || it.thumbnail == null }
        if (imgItem != null) {
            hideLoadingPopupView()
            showMessage(getString(R.string.photo_alert_low_memory))
            return
        }

        // image[i] and thumb[i] are attached as JPEG parts in photo order. imageInfo lists the
        // photo names in the same order, comma-separated, for example "img_1,img_2", so each name
        // pairs with its index.
        var execCmd = command.data as JSONCommand
        var imgInfo = StringBuffer()
        var index = 0
        for (imgObj in imgList) {
            execCmd.param("image[$index]", "img.jpg", imgObj.bitmap!!, true, 85)
            execCmd.param("thumb[$index]", "thumb.jpg", imgObj.thumbnail!!, true, 85)
            if (index > 0) {
                imgInfo.append(",")
            }
            imgInfo.append(imgObj.data)
            ++index
        }
        execCmd.param("imageInfo", imgInfo.toString())
        execCmd.execute()
    }

    private fun confirmCancelEdit() {
        // Discarding after modifications also refreshes the room infos, so changes already applied
        // to the on-screen controls are rebuilt from stored data. With no modifications, clearing
        // the manager is enough.
        if(EditRoomManager.isModified()) {
            showConfirmMessage(getString(R.string.myroom_alert_cancel_deco), {
                EditRoomManager.clear()
                refreshCurrentRoomInfos(false)
                setUIMode(BaseUserRoomActivity.UIMode.Play, true)
            }, null)
        } else {
            EditRoomManager.clear()
            setUIMode(BaseUserRoomActivity.UIMode.Play, true)
        }
    }

    private fun handleSetRoomDecoCommand(command: JSONCommand) {
        if(command.isFailed) {
            // On failure, a confirmation offers a retry with the same notify choice and the same
            // orderId.
            showConfirmMessage("", command.errorMsg, { sendSetRoomDecoRequest(notiToFriend) }, null, 3)
        }
        else {
            // Only a success frees orderId, so the next save gets a new one. The login data in the
            // response body then updates the profile.
            orderId = 0L
            MyProfile.setLoginData(command.getBody(), false)

            // data update
            EditRoomManager.clear()
            refreshCurrentRoomInfos(false)
            setUIMode(BaseUserRoomActivity.UIMode.Play, true)

            // The cost stored when the request was sent decides the reaction. A spend of 10 plays
            // the deco1 scenario and the completion sound, while 11 or more plays deco2 and the
            // cookie sound. The amount is also tracked.
            var spentCookie = command.data as Int
            val isLargeSpend = spentCookie > 10
            val eventId = if(isLargeSpend) "deco2" else "deco1"

            for(petControl in petControls) {
                petControl.playNewScenarioByEvent(eventId, true)
            }

            if(isLargeSpend) {
                SoundManager.playSound(null, "[use_cookie.ogg]", 0L)
            } else {
                SoundManager.playSound(null, "[deco_complete.ogg]", 0L)
            }

            AppInstance.trackCookieEvent("deco", spentCookie)
        }
    }

    // Nudges the position randomly until no item sits exactly on it
    private fun getUnoverlappedPosition(orgX: Float, orgY: Float) : PointF {
        // Positions are relative to the background, so both axes are held to 0..1 first. The
        // recursive call re-clamps the jittered point and rescans every control. Only an exact
        // float match with another item counts as overlap.
        var posX = orgX
        var posY = orgY
        if(posX < 0)
            posX = 0.0f
        else if(posX > 1.0f)
            posX = 1.0f
        if(posY < 0)
            posY = 0.0f
        if(posY > 1.0f)
            posY = 1.0f

        itemControls.forEach {
            val pt = it.userItemInfo ?: return@forEach
            if(pt.posX == posX && pt.posY == posY) {
                // The offset is (r - 72) / 1440, so for r between 0 and 144 a single step moves by
                // at most 0.05 of the background on each axis.
                var dx = posX + (AppInstance.getRandomInt(144) - 72) / 1440.0f
                var dy = posY + (AppInstance.getRandomInt(144) - 72) / 1440.0f
                return getUnoverlappedPosition(dx, dy)
            }
        }

        return PointF(posX, posY)
    }

    /**
     * Heart mode shows the heart layer and heart count and hides the cookie layer and main cookie
     * button; cookie mode does the reverse. The cost text is then refreshed for the new mode.
     */
    private fun updateCostMode() {
        val isHearMode = EditRoomManager.costMode == EditRoomManager.CostMode.Heart
        val rootView = findViewById<FrameLayout>(R.id.layer_edit_panel)
        val layerHeart = rootView.findViewById<View>(R.id.layer_heart_mode)
        val layerCookie = rootView.findViewById<View>(R.id.layer_cookie_mode)

        layerHeart.visibility = if (isHearMode) View.VISIBLE else View.GONE
        layerCookie.visibility = if (isHearMode) View.GONE else View.VISIBLE
        tvEditHeart.visibility = if (isHearMode) View.VISIBLE else View.GONE
        btnMainCookie.visibility = if (isHearMode) View.GONE else View.VISIBLE

        updateNeedCookieCount()
    }

    /**
     * In Edit mode the category is kept so the item list stays put, and in PetMenu mode the
     * selected pet is kept.
     */
    private fun clearSelectedControls() {
        selectedItemControl = null
        if(uiMode != UIMode.Edit) {
            selectedCategory = null
        }
        if(uiMode != UIMode.PetMenu) {
            setSelectedPetControl(null)
        }
    }

    /**
     * Reselects the control saved in selIndex when it is still in range; otherwise it takes the
     * top-z control. It then switches the list to the "my items" theme and selects the control
     * without a tap sound.
     */
    private fun selectInitialSelectedItem(savedState: Bundle? = null) {
        if(itemControls.size == 0)
            return

        var selectedControl : ItemControl? = null

        // select top z
        if(savedState != null) {
            // The default is -1 when nothing was saved. The upper bound matters because the
            // rebuilt room can have fewer controls than before.
            val i = savedState.getInt("selIndex", -1)
            if(i != -1 && i < itemControls.size) {
                selectedControl = itemControls[i]
            }
        }

        if(selectedControl == null)
            selectedControl = getTopZOrderItemControl()

        if(selectedControl == null) {
            selectItemCategory(ItemCategory.Wallpaper)
            return
        }

        // show by my items
        val theme = ThemeData("-1", getString(R.string.myroom_ui_theme_my_items))
        selectTheme(theme)

        selectItemControl(selectedControl, false)

        updateNeedCookieCount()
    }

    /**
     * While editing, the room info saved in saveContentState replaces the loaded one, so unsaved
     * placements survive a recreation of the activity.
     */
    override fun preInitRoomControls(srcRoomInfo: UserRoomInfo, state: Bundle?, isInitial: Boolean): UserRoomInfo {
        var roomInfo = super.preInitRoomControls(srcRoomInfo, state, isInitial)
        if(isEditingMode() && state != null) {
            val info = state.getParcelable<UserRoomInfo>("savedRoomInfo")
            if (info != null) {
                roomInfo = info
            }
        }
        return roomInfo
    }

    override fun postInitRoomControls(state: Bundle?, isInitial: Boolean) {
        super.postInitRoomControls(state, isInitial)

        if(isEditingMode()) {
            // The manager starts editing before the initial selection, because that selection's
            // cost refresh reads the manager.
            EditRoomManager.startEdit(currentRoomInfo, state)
            selectInitialSelectedItem(state)
        }
        resumeActivityResult()
    }

    /**
     * The item menu is removed before the superclass handles the mode change, and the selection is
     * cleared after it.
     */
    override fun handlePreModeChange() {
        hideItemMenu()
        super.handlePreModeChange()
        clearSelectedControls()
    }

    private fun setEditModeWithResCheck() {
        // Heart counts are synced and the resource check is forced to run again. Edit mode starts
        // at once only when checkNeedDownloadResource returns true; otherwise needEditMode is set.
        HeartManager.syncCount(true)
        resDownloadChecked = false
        if(checkNeedDownloadResource()) {
            setUIMode(BaseUserRoomActivity.UIMode.Edit, true)
        } else {
            needEditMode = true
        }
    }

    /**
     * While editing, a dragged item is clamped. For example, with bgWidth 2000 and editSideLimit
     * 150, x stays within 150..1850. With bgHeight 1200, editBottomLimit 540 and halfHeight 100, y
     * is capped at 760. The vertical limits are skipped while the image height is still 0.
     */
    override fun onObjMoved(objControl: ObjControlBase, pt: Point) {
        if(isEditingMode() && objControl is ItemControl) {
            var posX = pt.x
            var posY = pt.y

            if (posX < editSideLimit) {
                posX = editSideLimit
            } else if (posX > bgWidth - editSideLimit) {
                posX = bgWidth - editSideLimit
            }

            var halfHeight = objControl.imageViewHeight / 2
            if (halfHeight != 0) {
                if (posY < editSideLimit) {
                    posY = editSideLimit
                } else if (posY - halfHeight > bgHeight - editBottomLimit) {
                    posY = bgHeight - editBottomLimit + halfHeight
                }
            }

            // The control is moved again only when clamping changed a coordinate. The menu follows
            // the item in both cases.
            if(posX != pt.x || posY != pt.y)
                objControl.moveObjPosition(Point(posX, posY), true)

            updateItemMenuViewPosition()
        } else {
            super.onObjMoved(objControl, pt)
        }
    }

    override fun onObjStartDragging(objControl: ObjControlBase, pt: Point) {
        super.onObjStartDragging(objControl, pt)
        if(uiMode == UIMode.Edit && objControl is ItemControl) {
            // Starting a drag on an item selects it, so its menu appears while it moves.
            selectItemControl(objControl)
        }
    }

    override fun onObjEndDragging(objControl: ObjControlBase, pt: Point) {
        if(uiMode == UIMode.Edit && objControl is ItemControl) {
            // The final pixel position is stored as relative coordinates in the item info before
            // it is reselected and before the superclass handles the drag end.
            handleMoveEditingControl(objControl)
            selectItemControl(objControl)
        }
        super.onObjEndDragging(objControl, pt)
    }

    override fun onObjSingleTapped(objControl: ObjControlBase, pt: Point) {
        if(objControl is ItemControl) {
            if (uiMode == UIMode.Edit) {
                selectItemControl(objControl)
            } else {
                val itemCategory = objControl.itemCategory
                // Outside Edit mode, tapping the wallpaper or floor toggles the menu unless a
                // capture is running. Taps on other items do nothing here.
                if (!isCapturing && (itemCategory == ItemCategory.Wallpaper || itemCategory == ItemCategory.Floor))
                    toggleMenuVisibility()
            }
        } else {
            super.onObjSingleTapped(objControl, pt)
        }
    }

    private fun handleMoveEditingControl(objControl: ObjControlBase?) {
        // Tolerates null because the move button passes selectedItemControl, which may be empty.
        // getRelativePosition turns the pixel position into the 0..1 form kept in RoomItemInfo,
        // and the change is then recorded in the manager.
        val itemControl = objControl as ItemControl? ?: return
        val itemInfo = itemControl.userItemInfo ?: return
        val pt = itemControl.objPosition

        val relativePt = getRelativePosition(pt.x, pt.y)
        itemInfo.setPosXY(relativePt.x, relativePt.y)

        EditRoomManager.modifyItem(itemInfo)
    }

    private fun selectItemControl(itemControl: ItemControl, playSound: Boolean = true) {
        // Reselecting the current control does nothing. Wallpaper and floor get no menu, and
        // hideItemMenu also clears the selection for them.
        if(selectedItemControl == itemControl)
            return

        val category = itemControl.itemCategory
        if(category == ItemCategory.Wallpaper || category == ItemCategory.Floor) {
            hideItemMenu()
        } else {
            showItemMenu(itemControl, playSound)
        }
    }

    private fun hideItemMenu() {
        itemMenuView?.let {
            // The field is cleared before the view is removed, and the selection is cleared even
            // when no menu existed.
            itemMenuView = null
            container.removeView(it)
        }
        selectedItemControl = null
    }

    private fun showItemMenu(control: ItemControl, playSound: Boolean = true) {
        selectedItemControl = control
        // The menu is inflated only once. Later selections bring the existing view to the front so
        // it sits above any control that was reordered. The button handlers read
        // selectedItemControl when clicked, so one menu serves whichever item is selected.
        itemMenuView?.let {
            it.bringToFront()
        } ?: let {
            var parent = safeInflate(R.layout.view_item_menu)
            parent.findViewById<View>(R.id.btn_remove_item).apply {
                singleClick { removeCurrentItem() }
            }

            parent.findViewById<View>(R.id.btn_flip_item).apply {
                setOnClickListener { flipCurrentItem() }
            }

            parent.findViewById<View>(R.id.btn_zorder_item).apply {
                setOnClickListener {
                    val curItem = selectedItemControl ?: return@setOnClickListener
                    changeZOrder(curItem)
                }
            }

            parent.findViewById<View>(R.id.btn_change_photo).apply {
                setOnClickListener { selectItemPhoto() }
            }

            parent.findViewById<View>(R.id.btn_move_item).apply {
                initMoveButton(this)
            }

            itemMenuView = parent
            container.addView(parent)
        }

        updateEditMenuState()
        updateItemMenuViewPosition()
        if(playSound) {
            SoundManager.playSound(null, "[item_tap.ogg]", 0L)
        }
    }

    /**
     * Drags use raw screen coordinates, so moving the button with the menu does not distort the
     * deltas. Each move adds the finger's change since the last event to the item's position.
     * Returning isDragging consumes DOWN and MOVE; UP returns false.
     */
    private fun initMoveButton(button: View) {
        button.setOnTouchListener(object: View.OnTouchListener {
            var isDragging = false
            var ptLast : Point? = null
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val ev = event ?: return isDragging
                when(ev.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        isDragging = true
                        ptLast = Point(ev.rawX.toInt(), ev.rawY.toInt())
                        (v?.parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(true)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if(isDragging) {
                            val itemControl = selectedItemControl ?: return true
                            val mx = ev.rawX.toInt()
                            val my = ev.rawY.toInt()

                            // ptLast is set on DOWN, and MOVE only uses it while isDragging is
                            // true.
                            val dx = mx - ptLast!!.x
                            val dy = my - ptLast!!.y

                            val pt = itemControl.objPosition
                            itemControl.moveObjPosition(Point(pt.x + dx, pt.y + dy), true)

                            ptLast!!.set(mx, my)
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isDragging = false
                        (v?.parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(false)
                        // The position is written to the item info only when the finger lifts, not
                        // on every move.
                        handleMoveEditingControl(selectedItemControl)
                    }
                }
                return isDragging
            }
        })
    }

    private fun updateEditMenuState() {
        val itemControl = selectedItemControl ?: return
        val btnRoot = itemMenuView ?: return

        // Items with a photo container show the change-photo button instead of the flip button.
        // The z-order button is marked selected when the item is already on top.
        val editable =  itemControl.hasPhotoConatiner()
        val isLastIndex = getTopZOrderItemControl() == selectedItemControl
        btnRoot.findViewById<View>(R.id.btn_change_photo).visibility = if (editable) View.VISIBLE else View.GONE
        btnRoot.findViewById<View>(R.id.btn_flip_item).visibility = if (!editable) View.VISIBLE else View.GONE
        btnRoot.findViewById<View>(R.id.btn_zorder_item).apply {
            isSelected = isLastIndex
        }
    }

    private fun selectItemPhoto() {
        // A photo selection starts only when an item is selected, and the result is applied to
        // whatever is selected when it returns.
        if(selectedItemControl == null)
            return
        var destPath = Constants.getNewPhotoFilename(true)
        var photoSelector = MultiPhotoSelector(3, 28, 1, false)
        selectPhotoFromCamera(photoSelector, destPath)
    }

    override fun handleOnSelectPhotoResult(selector: PhotoSelector, reqId: Int, isSucceeded: Boolean, photoUries: Array<Uri>?): Boolean {
        when (reqId) {
            // The first returned URI becomes the item's data, is applied to the control and is
            // recorded as a modification. True is returned even when there is no selection or no
            // URI, so the superclass never handles request 3.
            3 -> {
                val itemControl = selectedItemControl ?: return true
                val itemInfo = itemControl.userItemInfo ?: return true
                if (photoUries != null && photoUries.isNotEmpty()) {
                    val photoData = photoUries[0].toString()
                    itemInfo.itemData = photoData
                    itemControl.applyItemData()
                    EditRoomManager.modifyItem(itemInfo)
                }
                return true
            }
        }

        return super.handleOnSelectPhotoResult(selector, reqId, isSucceeded, photoUries)
    }

    private fun updateItemMenuViewPosition() {
        val selItem = selectedItemControl ?: return
        val btnRoot = itemMenuView ?: return

        val pt = selItem.objPosition
        // The size is measured on the first placement only. For an item at (400, 300) with a
        // 200x120 menu, the margins become (300, 240), which centres the menu on the item.
        if(menuViewSize == null) {
            menuViewSize = DisplayUtil.getViewSize(btnRoot)
        }
        val sz = menuViewSize!!
        val X = pt.x - sz.x / 2
        val Y = pt.y - sz.y / 2

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(X, Y, 0, 0)
        btnRoot.layoutParams = params
    }

    private fun getLastZOrder() : Int {
        // Empty lists give 0, so the first added item gets z 1. Otherwise the last control's
        // zOrder is taken as the highest.
        return if(itemControls.size == 0) 0 else itemControls[itemControls.size-1].userItemInfo!!.zOrder
    }

    private fun getTopZOrderItemControl(): ItemControl? {
        return if(itemControls.size == 0) null else itemControls[itemControls.size-1]
    }

    private fun changeZOrder(control: ItemControl) {
        val menuView = itemMenuView ?: return
        val itemInfo = control.userItemInfo ?: return
        val isLastIndex = getTopZOrderItemControl() == control
        val btn = menuView.findViewById<View>(R.id.btn_zorder_item)
        // The button's selected state is flipped first, because the item either leaves the top or
        // becomes the top.
        btn.isSelected = !btn.isSelected

        // Sending the top item to the back puts it directly above the wallpaper. With the
        // wallpaper at z 5, the wallpaper becomes 4, the floor 3 and the item takes 5. The item is
        // also moved right after the wallpaper in both the container and itemControls.
        if(isLastIndex) {
            var maxItem = findItemControlByItemType(ItemCategory.Wallpaper) ?: return
            val maxInfo = maxItem.userItemInfo ?: return
            val zOrder = maxInfo.zOrder
            maxInfo.zOrder = zOrder - 1
            EditRoomManager.modifyItem(maxInfo)

            // floor update z
            val currentItem = findItemControlByItemType(ItemCategory.Floor) ?: return
            val currentItemInfo = currentItem.userItemInfo ?: return
            currentItemInfo.zOrder = zOrder - 2
            EditRoomManager.modifyItem(currentItemInfo)

            // move the control right above the wallpaper
            control.isTemporaryDetach = true
            container.removeView(control)

            container.addView(control, container.indexOfChild(maxItem) + 1 )
            control.isTemporaryDetach = false

            itemControls.remove(control)
            itemControls.add(itemControls.indexOf(maxItem) + 1, control)
            itemInfo.zOrder = zOrder
            EditRoomManager.modifyItem(itemInfo)
        } else {
            // ui icon change
            val maxZ = getLastZOrder() + 1
            control.bringToFront()
            itemControls.remove(control)
            itemControls.add(control)
            showItemMenu(control)
            itemInfo.zOrder = maxZ
            EditRoomManager.modifyItem(itemInfo)
        }
    }

    private fun removeCurrentItem() {
        val control = selectedItemControl ?: return
        val itemInfo = control.userItemInfo ?: return

        // The item leaves the manager, the container and itemControls, in that order, before the
        // cost is refreshed and the menu is removed.
        EditRoomManager.removeItem(itemInfo)
        container.removeView(control)
        itemControls.remove(control)
        updateNeedCookieCount()
        selectedItemControl = null
        try {
            hideItemMenu()
        } catch(e: Throwable) {

        }
    }

    private fun flipCurrentItem() {
        val control = selectedItemControl ?: return
        val itemInfo = control.userItemInfo ?: return

        // flip image
        if(control.petDirection == PetDirection.Left) {
            control.petDirection = PetDirection.Right
        } else {
            control.petDirection = PetDirection.Left
        }
        control.reloadCurrentFrame()
        itemInfo.direction = control.petDirection
        EditRoomManager.modifyItem(itemInfo)
    }

    private fun addItemToMyRoom(itemData: RawDataItem) {
        val itemCategory = ItemInfo.getItemCategoryFromUid(itemData.objId)

        // a floor must exist before anything else is added
        if(itemCategory != ItemCategory.Floor && findItemControlByItemType(ItemCategory.Floor) == null)
            return

        if(itemCategory != ItemCategory.Wallpaper && itemCategory != ItemCategory.Floor && findItemControlByItemType(ItemCategory.Wallpaper) == null)
            return

        // Items in theme "00" are limited to the number owned. For example, owning 2 with 2
        // already placed means a third is ignored.
        if("00" == itemData.theme) {
            val totalCount = EditRoomManager.getMyItemCount(itemData.objId)
            val existCount = EditRoomManager.getEditingItemCount(itemData.objId)
            if(existCount >= totalCount) {
                return
            }
        }

        // New items start at the horizontal centre of the visible area, at half height. With
        // scrollX 600, width 1000 and bgWidth 2200, x is (600 + 500) / 2200 = 0.5.
        val pt = getUnoverlappedPosition((scrollView.scrollX + scrollView.width / 2.0f) / bgWidth, 0.5f)
        var zOrder : Int? = null
        var editIndex = -1
        // A wallpaper or floor replaces the existing ones. With none present, an error reloads the
        // room. Choosing the one already in place changes nothing. Otherwise all are removed, and
        // the new one takes the first one's z and container index, at position 0,0.
        if(itemCategory == ItemCategory.Wallpaper || itemCategory == ItemCategory.Floor) {
            val controls = findItemControlsByItemType(itemCategory)

            if(controls.isEmpty()) {
                showMessage(getString(R.string.myroom_ui_edit_room_error), {
                    refreshCurrentRoomInfos(false)
                    reloadRoomControls()
                })
                return
            }

            if(controls.size == 1 && itemData.objId == controls[0].objId) {
                return
            }

            controls.forEach {
                val itemInfo = it.userItemInfo ?: return@forEach
                pt.x = 0.0f
                pt.y = 0.0f
                if(zOrder == null) {
                    zOrder = itemInfo.zOrder
                    editIndex = container.indexOfChild(it)
                }

                EditRoomManager.removeItem(itemInfo)
                container.removeView(it)
                itemControls.remove(it)
            }
        } else {
            // Any other item goes above everything. editIndex stays -1, leaving the placement to
            // addItem.
            zOrder = getLastZOrder() + 1
        }

        var itemInfo = RoomItemInfo(currentRoomInfo.roomNo, itemData.objId, pt.x, pt.y, zOrder!!)
        var itemControl =  addItem(itemInfo, Point(), editIndex)
        // Stored so that onObjResourceReady can select the control once its image is ready.
        addedItemControl = itemControl

        EditRoomManager.addItem(itemInfo)
        EditRoomManager.checkAddedItems()

        updateNeedCookieCount()
    }

    private fun findItemControlByItemType(category: ItemCategory): ItemControl? {
        // Returns the lowest-z control of the category.
        return itemControls.firstOrNull {it.itemCategory == category }
    }

    private fun findItemControlsByItemType(category: ItemCategory): List<ItemControl> {
        return itemControls.filter {it.itemCategory == category }
    }

    private fun updateNeedCookieCount() {
        // Only the cost text of the active mode is updated. notifyDataSetInvalidated makes the
        // item list redraw its rows.
        val isHeartMode = EditRoomManager.costMode == EditRoomManager.CostMode.Heart
        val cost = EditRoomManager.getNeededCost()
        val costStr = StringUtil.getCommaNumber(cost)
        if(isHeartMode) {
            ControlUtil.setTextView(modePanel!!, R.id.tv_heart_cost, costStr)
        } else {
            ControlUtil.setTextView(modePanel!!, R.id.tv_cookie_cost, costStr)
        }
        adapter?.notifyDataSetInvalidated()
    }

    private fun selectItemCategory(category: ItemCategory) {
        if(selectedCategory == category) return
        // A category list always uses theme "00". Each item is the display width divided by 5.5,
        // so about five and a half show at once; a 1080-pixel display gives 196.
        val theme = "00"
        val itemList = RawData.current.getItemInfos(category, theme)
        adapter = BGItemAdapter(this, itemList)
        val w = DisplayUtil.getDisplayWidth(false)
        val itemWidth = (w / 5.5f).toInt()
        itemListView?.setAdapter(adapter!!, itemWidth)

        findViewById<View>(R.id.btn_category_wallpaper).isSelected = category == ItemCategory.Wallpaper
        findViewById<View>(R.id.btn_category_floor).isSelected = category == ItemCategory.Floor
        findViewById<View>(R.id.btn_category_wall_deco).isSelected = category == ItemCategory.WallDeco
        findViewById<View>(R.id.btn_category_floor_deco).isSelected = category == ItemCategory.FloorDeco
        findViewById<View>(R.id.btn_category_pet_item).isSelected = category == ItemCategory.PetItem
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        when(eventId) {
            // Event 47 carries the chosen RawDataItem. Event 90 matters only in Edit mode.
            47 -> addItemToMyRoom(param as RawDataItem)
            90 -> {
                if(uiMode == UIMode.Edit) {
                    updateCostMode()
                    adapter?.notifyDataSetChanged()
                }
            }
            else -> super.onEventDispatched(eventId, param)
        }
    }

    private fun requestReportAchievement() {
        showLoadingPopupView()

        // On success, the response updates the profile, new icons are checked, and the reward
        // message's dismissal calls onDecoClick again to continue toward edit mode.
        JSONCommand(AppInstance.getAPIUrl("SetAchievement"))
                .param("type", "deco")
                .listener { command ->
                    if(isActivityDestroyed) return@listener
                    hideLoadingPopupView()
                    handleReportAchievementCommand(command as JSONCommand)
                }
                .execute()
    }

    private fun handleReportAchievementCommand(command: JSONCommand) {
        if(command.isFailed) showMessage(command.errorMsg)
        else {
            MyProfile.setLoginData(command.getBody(), false)
            checkNewIcons()
            showMessage(getString(R.string.achievement_alert_edit_reward)) { onDecoClick() }
        }
    }

    private fun requestItemInfo() {
        showLoadingPopupView()

        var cmd = GetItemInfoCommand(false)
                .listener { resultCmd ->
                    if(isActivityDestroyed) return@listener
                    hideLoadingPopupView()
                    handleGetItemInfoCommand(resultCmd as JSONCommand)
                }

        cmd.execute()
    }

    private fun handleGetItemInfoCommand(command: JSONCommand) {
        // A failed fetch is an error only when no raw item data was loaded before
        // (rawDataItemsDate 0). With cached data, editing goes ahead.
        if(command.isFailed && RawData.current.rawDataItemsDate == 0) {
            showMessage(command.errorMsg)
        } else {
            hasItemInfo = true
            setEditModeWithResCheck()
        }
    }

    override fun onObjResourceReady(objControl: ObjControlBase) {
        if(isEditingMode()) {
            if(objControl is ItemControl) {
                // A newly added control is selected 50ms after its resources are ready. The field
                // is cleared before selecting, so this happens only once per added item.
                if (objControl == addedItemControl) {
                    DelayCommand(50L)
                        .listener {
                            if (isActivityDestroyed) return@listener
                            addedItemControl?.also { control ->
                                addedItemControl = null
                                selectItemControl(control)
                            }
                        }.execute()
                }

                // The selected item's menu buttons are re-evaluated now that its resources are
                // loaded.
                if (objControl == selectedItemControl) {
                    updateEditMenuState()
                }
            }
        }
        super.onObjResourceReady(objControl)
    }

    private fun onChangeThemeClick() {
        // The first two entries are fixed, so choice 0 is "all", 1 is "my items", and any later
        // choice maps to themes[which - 2]; for example, choice 3 picks themes[1].
        var themeList = ArrayList<String>()
        themeList.add(getString(R.string.myroom_ui_theme_all))
        themeList.add(getString(R.string.myroom_ui_theme_my_items))

        RawData.current.themes.forEach { themeList.add(it.themeName.toString()) }

        var builder = AlertDialog.Builder(this)
        builder.setItems(themeList.toTypedArray(), DialogInterface.OnClickListener { dialog, which ->
            if(which == 0) {
                selectTheme(ThemeData("0", getString(R.string.myroom_ui_theme_all)))
            } else if(which == 1) {
                selectTheme(ThemeData("-1", getString(R.string.myroom_ui_theme_my_items)))
            } else {
                selectTheme(RawData.current.themes[which - 2])
            }
        })
        builder.show()
    }

    protected fun selectTheme(themeData: ThemeData) {
        // Nothing happens without a mode panel. "0" shows the category bar and falls back to the
        // wallpaper list. Any other theme hides the category bar and shows the theme name.
        val panel = modePanel ?: return
        currentTheme = themeData.theme
        if("0" == currentTheme) { //is ALL
            panel.findViewById<View>(R.id.layer_category_panel).visibility = View.VISIBLE
            panel.findViewById<View>(R.id.tv_theme_name).visibility = View.GONE
            selectItemCategory(ItemCategory.Wallpaper)
        } else {
            panel.findViewById<View>(R.id.layer_category_panel).visibility = View.GONE
            panel.findViewById<TextView>(R.id.tv_theme_name).apply {
                visibility = View.VISIBLE
                text = themeData.themeName.toString()
            }

            var itemList : Array<RawDataItem>
            // "My items" lists each owned itemId once, in the order owned, and skips ids with no
            // raw item data.
            if("-1" == currentTheme) {
                var list = ArrayList<RawDataItem>()
                var map = HashMap<String, Boolean>()
                MyProfile.mpItems.myItemInfos.forEach {
                    val itemId = it.itemId
                    val itemData = RawData.current.findItemData(itemId)
                    if(itemData != null && false == map.containsKey(itemId)) {
                        map.put(itemId, true)
                        list.add(itemData)
                    }
                }
                itemList = list.toTypedArray()
            } else {
                // Any other theme lists every raw item whose theme equals currentTheme.
                var list = ArrayList<RawDataItem>()
                RawData.current.rawDataItems.forEach {
                    if(currentTheme == it.theme) {
                        list.add(it)
                    }
                }
                itemList = list.toTypedArray()
            }
            adapter = BGItemAdapter(this, itemList)
            val w = DisplayUtil.getDisplayWidth(false)
            val itemWidth = (w / 5.5f).toInt()
            itemListView?.setAdapter(adapter!!, itemWidth)
        }
    }

    override fun onUICommand(uiCommand: UICommand) {
        when(uiCommand.commandId) {
            // UI command 26 carries the ThemeData to show.
            26 -> {
                selectTheme(uiCommand.objParam as ThemeData)
            }

            else -> super.onUICommand(uiCommand)
        }
    }
}
