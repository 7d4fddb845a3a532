package com.qualavik.mylittlepet.ui.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.PlayingToy
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.data.RoomItemInfo
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.global.ToyManager
import com.qualavik.mylittlepet.pet.ItemCategory
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjControlEvent
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PositionMode
import com.qualavik.mylittlepet.pet.PositionType
import com.qualavik.mylittlepet.pet.ToyControl
import com.qualavik.mylittlepet.ui.controls.HorizontalScrollViewEx
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import java.io.File

/**
 * A pet room: a horizontally scrolled background (bgWidth x bgHeight) holding the room's item
 * controls (ordered by z), its pets and the toys being played with. Item positions are stored
 * relative to the background size; images are scaled to a background 1280 px high.
 */
abstract class BasePetRoomActivity : BaseAppActivity(), OnObjControlEvent, OnObjResourceReadyEvent,
    OnEventDispatchedListener, OnUICommandListener {
    companion object {
        private const val ROOM_BASE_HEIGHT = 1280f
        // The room background is 1.6 times as wide as it is high (2048 x 1280).
        private const val ROOM_WIDTH_RATIO = 1.6f
        private const val TOY_PLAY_TIME = 60 * 1000L
    }

    protected lateinit var rootView: FrameLayout
    protected lateinit var scrollView: HorizontalScrollViewEx
    protected lateinit var container: FrameLayout
    protected lateinit var ivTransition: ImageView

    val petControls = ArrayList<PetControl>()
    /**
     * Kept in z order: the last entry is the topmost item.
     */
    val itemControls = ArrayList<ItemControl>()
    val splashControls = ArrayList<ObjControl>()
    /**
     * Pets, pet items and toys: moving ones are checked against the others for overlap scenarios.
     */
    val overlapCheckControls = ArrayList<ObjControl>()
    private val toyControls = ArrayList<ToyControl>()

    var roomInfos: Array<UserRoomInfo> = arrayOf()
    var petInfos: Array<UserPetInfo> = arrayOf()
    lateinit var currentRoomInfo: UserRoomInfo
    var selectedRoomNo = -1

    var bgWidth = 0; protected set
    var bgHeight = 0; protected set
    // Part of the background height, from the bottom, where pets walk (the floor).
    private var bottomRatio = 0.4f

    private var selectedPetControl: PetControl? = null
    fun getSelectedPetControl(): PetControl? = selectedPetControl
    fun setSelectedPetControl(control: PetControl?) {
        selectedPetControl = control
    }

    open fun isEditingMode(): Boolean = false
    open fun getExtBalloonPossibility(): Float = 1f
    open fun canReceiveHeart(): Boolean = true
    open fun canPlayToy(): Boolean = true
    // Items can't be touched or moved outside edit mode.
    open fun isReadyOnly(): Boolean = false
    // Pets can't be dragged around.
    open fun isPetInactive(): Boolean = false
    open fun getInitialPlayScenario(): String = "start"
    protected abstract fun getToyMemberUid(): String
    protected abstract fun isNamingPet(petUid: String): Boolean
    protected abstract fun updateCookieCount()

    open fun startCaptureUI() {}
    open fun finishCaptureUI(needReloadPet: Boolean) {}
    protected open fun saveContentState(outState: Bundle) {}

    override fun initContentView() {
        rootView = findViewById(R.id.layer_room_root)
        scrollView = findViewById(R.id.scroll_room)
        container = findViewById(R.id.layer_room_container)
        ivTransition = findViewById(R.id.iv_transition)

        // Pet UI commands from scenarios and finished toys, for the whole life of the room.
        EventDispatcher.registerObserver(31, this)
        EventDispatcher.registerObserver(53, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.unregisterObserver(31, this)
        EventDispatcher.unregisterObserver(53, this)
        if (isContentViewReady) {
            clearRoomControls()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (isContentViewReady) {
            saveContentState(outState)
        }
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {}

    override fun onUICommand(command: UICommand) {}

    protected fun showFreeOfferWall() {
        startActivity(Intent(this, OfferwallActivity::class.java))
    }

    /**
     * Rebuilds the room: the background is sized to the scroll view's height, then the room's
     * items, its pets (skipping the one being named) and its playing toys are added.
     */
    open fun initRoomControls(roomInfo: UserRoomInfo, petInfos: Array<UserPetInfo>) {
        // The old room's picture covers the new one until its resources are ready.
        if (container.childCount > 0) {
            snapshotRoom(true)?.let { ivTransition.setImageBitmap(it) }
        }
        clearRoomControls()

        bgHeight = scrollView.height
        bgWidth = (bgHeight * ROOM_WIDTH_RATIO).toInt()
        container.layoutParams = FrameLayout.LayoutParams(bgWidth, bgHeight)
        // The scroll view measures it by its content: it holds the background's size now, for the room to scroll at once.
        container.minimumWidth = bgWidth
        container.layout(0, 0, bgWidth, bgHeight)

        roomInfo.itemInfos.sortedBy { it.zOrder }.forEach { addItem(it, Point(), -1) }
        // A tag of 0 marks the transition image as hidden; an empty room has nothing to wait for.
        ivTransition.tag = if (itemControls.isEmpty()) 0 else null
        ivTransition.visibility = if (itemControls.isEmpty()) View.INVISIBLE else View.VISIBLE

        petInfos.forEach {
            if (it.status == 1 && it.roomNo == roomInfo.roomNo && !isNamingPet(it.objId)) {
                addPet(it, Point())
            }
        }

        if (canPlayToy()) {
            ToyManager.getPlayingToyItems(getToyMemberUid()).forEach {
                if (it.roomNo == roomInfo.roomNo) addToyControl(it)
            }
        }
    }

    private fun clearRoomControls() {
        for (i in 0 until container.childCount) {
            (container.getChildAt(i) as? ObjControlBase)?.clearAll(true)
        }
        container.removeAllViews()
        petControls.clear()
        itemControls.clear()
        splashControls.clear()
        overlapCheckControls.clear()
        toyControls.clear()
        selectedPetControl = null
    }

    private fun getImageScale(): Float = bgHeight / ROOM_BASE_HEIGHT

    /**
     * Position relative to the background size.
     */
    protected fun getRelativePosition(x: Int, y: Int): PointF {
        if (bgWidth == 0 || bgHeight == 0) return PointF(0f, 0f)
        return PointF(x.toFloat() / bgWidth, y.toFloat() / bgHeight)
    }

    /**
     * A random floor position within the part of the room it opens at (its middle, a screen wide),
     * on the floor's back half: its front lies under the room's bottom panel.
     */
    private fun getRandomFloorPosition(): Point {
        val top = (bgHeight * (1f - bottomRatio)).toInt()
        val width = if (scrollView.width in 1 until bgWidth) scrollView.width else bgWidth
        val x = (bgWidth - width) / 2 + width / 10 + AppInstance.getRandomInt(Math.max(1, width * 8 / 10))
        val y = top + AppInstance.getRandomInt(Math.max(1, (bgHeight - top) / 2))
        return Point(x, y)
    }

    /**
     * Sets the floor height as a part of the background height, read from the floor item.
     */
    protected fun setBottomRatio(ratio: Float) {
        if (ratio > 0f && ratio <= 1f) {
            bottomRatio = ratio
        }
    }

    /**
     * Adds an item control at the item's stored position, or at pt when it is not (0,0). index is
     * the view index in the room, -1 for the top; the control list keeps the z order.
     */
    protected fun addItem(itemInfo: RoomItemInfo, pt: Point, index: Int): ItemControl {
        val control = ItemControl(this, false)
        control.changeBaseImageScale(getImageScale())
        control.userItemInfo = itemInfo
        control.petDirection = itemInfo.direction
        control.isEditingMode = isEditingMode()
        control.isDraggable = isEditingMode()
        control.isTouchable = isEditingMode() || !isReadyOnly()
        control.canMove = false
        control.controlEvent = this
        control.resourceEvent = this

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (index < 0 || index > container.childCount) container.addView(control, params) else container.addView(control, index, params)

        val pos = itemControls.indexOfFirst { (it.userItemInfo?.zOrder ?: 0) > itemInfo.zOrder }
        if (pos < 0) itemControls.add(control) else itemControls.add(pos, control)
        if (itemInfo.category == ItemCategory.PetItem) {
            overlapCheckControls.add(control)
        }

        control.setResInfo("item", itemInfo.itemId)
        val position = if (pt.x == 0 && pt.y == 0) Point((itemInfo.posX * bgWidth).toInt(), (itemInfo.posY * bgHeight).toInt()) else pt
        control.moveObjPosition(position, true)
        return control
    }

    /**
     * Adds a pet at a random floor position, or at pt when it is not (0,0).
     */
    protected fun addPet(petInfo: UserPetInfo, pt: Point): PetControl {
        val control = PetControl(this, false)
        control.changeBaseImageScale(getImageScale())
        control.userPetInfo = petInfo
        control.canMove = true
        control.isDraggable = !isPetInactive() && !isEditingMode()
        control.supportDoubleTap = true
        control.canReceiveHeart = canReceiveHeart()
        control.extBalloonPossibility = getExtBalloonPossibility()
        control.isEditingMode = isEditingMode()
        control.resetEvent = getInitialPlayScenario()
        control.controlEvent = this
        control.resourceEvent = this

        container.addView(control, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        petControls.add(control)
        overlapCheckControls.add(control)

        control.setResInfo("pet", petInfo.petId)
        control.moveObjPosition(if (pt.x == 0 && pt.y == 0) getRandomFloorPosition() else pt, true)
        return control
    }

    private fun addToyControl(toy: PlayingToy): ToyControl {
        val control = ToyControl(this, false, toy)
        control.changeBaseImageScale(getImageScale())
        control.canMove = false
        control.controlEvent = this
        control.resourceEvent = this
        container.addView(control, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        toyControls.add(control)
        overlapCheckControls.add(control)
        control.setResInfo("item", toy.itemId)
        control.moveObjPosition(Point((toy.x * bgWidth).toInt(), (toy.y * bgHeight).toInt()), true)
        return control
    }

    /**
     * Starts playing a toy in the current room, at a random floor position in the visible part.
     * memberUid is the owner of the room the toy is played in ("" for one's own rooms).
     */
    protected fun addNewToy(item: RawDataItem, memberUid: String) {
        val pt = getRandomFloorPosition()
        if (scrollView.width in 1 until bgWidth) {
            pt.x = scrollView.scrollX + scrollView.width / 4 + AppInstance.getRandomInt(Math.max(1, scrollView.width / 2))
        }
        val rel = getRelativePosition(pt.x, pt.y)
        val toy = PlayingToy(memberUid, item.objId, TOY_PLAY_TIME, rel.x, rel.y, currentRoomInfo.roomNo)
        ToyManager.addToyItem(toy)
        addToyControl(toy)
    }

    protected fun handlePlayToyFinished(toy: PlayingToy) {
        val control = toyControls.firstOrNull { it.playingToy == toy } ?: return
        toyControls.remove(control)
        overlapCheckControls.remove(control)
        control.clearAll(true)
        container.removeView(control)
    }

    /**
     * UI commands that scenarios of the room's own controls send (event 31): scenario events for
     * other pets and hearts. Commands of home screen pets are left to the home screen.
     */
    protected fun executePetUICommand(cmdMap: HashMap<String, Any?>) {
        val srcObj = cmdMap["srcObj"] as ObjControl? ?: return
        if (srcObj.isDesktopMode || srcObj.parent != container) return

        when (cmdMap["uiCmd"] as String?) {
            "addHeart" -> {
                if (canReceiveHeart()) (srcObj as? PetControl)?.addHeart(cmdMap["type"] as String? ?: "")
            }
            "event" -> {
                val event = cmdMap["name"] as String? ?: return
                val target = cmdMap["target"] as String? ?: ""
                val params = cmdMap["param"] as String? ?: ""
                val isForce = "1" == cmdMap["force"] as String?
                val eventParams = if (params.isNotEmpty()) params.split(",").toTypedArray() else null
                when (target) {
                    "self" -> if (!srcObj.isPlayStopped) srcObj.playNewScenarioByEvent(event, eventParams, isForce, null)
                    "recent" -> srcObj.recentControl?.playNewScenarioByEvent(event, eventParams, isForce, srcObj)
                    "", "all" -> petControls.forEach { it.playNewScenarioByEvent(event, eventParams, isForce, srcObj) }
                    "others" -> petControls.forEach {
                        if (it != srcObj) it.playNewScenarioByEvent(event, eventParams, isForce, srcObj)
                    }
                    "one" -> {
                        val others = petControls.filter { it != srcObj }
                        if (others.isNotEmpty()) others[AppInstance.getRandomInt(others.size)].playNewScenarioByEvent(event, eventParams, isForce, srcObj)
                    }
                    else -> {
                        // Any other target is a list of pet ids.
                        val ids = target.split(",")
                        petControls.forEach {
                            if (ids.contains(it.userPetInfo?.petId)) it.playNewScenarioByEvent(event, eventParams, isForce, srcObj)
                        }
                    }
                }
            }
        }
    }

    /**
     * The visible part of the room, without the pets unless includePet; null when it has no size or
     * memory is short.
     */
    private fun snapshotRoom(includePet: Boolean): Bitmap? {
        val width = scrollView.width
        val height = scrollView.height
        if (width == 0 || height == 0) return null

        val hiddenPets = if (includePet) emptyList() else petControls.filter { it.visibility == View.VISIBLE }
        hiddenPets.forEach { it.visibility = View.INVISIBLE }
        try {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.translate(-scrollView.scrollX.toFloat(), 0f)
            container.draw(canvas)
            return bitmap
        } catch (e: OutOfMemoryError) {
            return null
        } finally {
            hiddenPets.forEach { it.visibility = View.VISIBLE }
        }
    }

    /**
     * Saves the visible part of the room as a JPEG, without the pets unless includePet, and shares
     * it.
     */
    open fun captureScreen(includePet: Boolean) {
        var saved = false
        try {
            val bitmap = snapshotRoom(includePet)
            if (bitmap != null) {
                val file = File(cacheDir, "room_capture.jpg")
                saved = ImageUtil.saveBitmapToJpg(bitmap, file.absolutePath, 90)
                bitmap.recycle()
                if (saved) {
                    saved = shareEpisodeImages(listOf(Uri.fromFile(file)))
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        finishCaptureUI(false)
        if (!saved) {
            showMessage(getString(R.string.myroom_alert_insufficient_storage))
        }
    }

    override fun onObjMoved(objControl: ObjControlBase, pt: Point) {
        val control = objControl as? ObjControl ?: return
        if (!overlapCheckControls.contains(control)) return
        if (control.isDragging || control.isMoveOrRunning) {
            for (other in overlapCheckControls) {
                if (other != control) {
                    control.checkOverlappedControl(other, control.isDragging)
                }
            }
        }
    }

    override fun onObjStartDragging(objControl: ObjControlBase, pt: Point) {
        // The room must not scroll while something is dragged in it.
        scrollView.requestDisallowInterceptTouchEvent(true)
    }

    override fun onObjEndDragging(objControl: ObjControlBase, pt: Point) {
        scrollView.requestDisallowInterceptTouchEvent(false)
    }

    override fun onObjStartPetting(objControl: ObjControlBase, pt: Point) {
        scrollView.requestDisallowInterceptTouchEvent(true)
    }

    override fun onObjEndPetting(objControl: ObjControlBase, pt: Point) {
        scrollView.requestDisallowInterceptTouchEvent(false)
    }

    override fun onObjSingleTapped(objControl: ObjControlBase, pt: Point) {}

    override fun onObjDoubleTapped(objControl: ObjControlBase, pt: Point) {}

    /**
     * Pets stay on the floor and inside the background, except while dragged.
     */
    override fun onObjNeedLimitPosition(objControl: ObjControlBase, positionType: PositionType, positionMode: PositionMode, pt: Point, width: Int, height: Int) {
        if (positionType == PositionType.Dragging) return
        if (objControl !is PetControl) return

        val halfWidth = objControl.imageViewWidth / 2
        if (pt.x < halfWidth) pt.x = halfWidth
        else if (pt.x > width - halfWidth) pt.x = width - halfWidth

        val top = (height * (1f - bottomRatio)).toInt()
        if (pt.y < top) pt.y = top
        else if (pt.y > height) pt.y = height
    }

    override fun onObjResourceReady(objControl: ObjControlBase) {}

    override fun onObjResourceFailed(objControl: ObjControlBase) {}
}
