/*
 * Shows the main "mound" screen: the signed-in user's profile strip, menu badges, small pet
 * figures in three areas, and looping cloud, balloon and frame animations. initContentView binds
 * views, restores the menu-balloon visibility saved under "HideMainMenu" and starts the
 * animations. Each resume refreshes profile text and badges, rebuilds the pet figures after a 50
 * ms managed timer, and restarts the animation chain, which each pause stops. Menu taps go through
 * handleMenuCommand, which refuses to act without an account and launches at most one activity per
 * tap. The menu container is rescaled against a 360 x 640 dp layout whenever the root view's size
 * changes.
 */
package com.qualavik.mylittlepet.ui.main

import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.controls.OnViewSizeChangedListener
import com.qualavik.appframework.controls.SizeCheckFrameLayout
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.HungryBallonDecoView
import com.qualavik.mylittlepet.pet.IDecoControl
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.controls.PetMasterBadgeView
import com.qualavik.mylittlepet.ui.etc.HelpListActivity
import com.qualavik.mylittlepet.ui.etc.SettingActivity
import com.qualavik.mylittlepet.ui.friend.FriendListActivity
import com.qualavik.mylittlepet.ui.friend.PetBookActivity
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity
import com.qualavik.mylittlepet.ui.noti.NotiListActivity
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity
import com.qualavik.mylittlepet.util.setMasterGrade

class MoundActivity : BaseAppActivity(), OnViewSizeChangedListener
{
    @SetViewId(R.id.root_view)
    lateinit var rootView:SizeCheckFrameLayout

    // menu views
    @SetViewId(R.id.menu_container)
    lateinit var menuContainer:View
    @SetViewId(R.id.layer_hide_menu)
    lateinit var vHideMenu:View
    @SetViewId(R.id.layer_menu_balloon)
    lateinit var vMenuBalloon:View
    @SetViewId(R.id.btn_main_cookie)
    lateinit var btnMainCookie:TextView
    @SetViewId(R.id.iv_anim_cat)
    lateinit var ivAnimCat:ImageView
    @SetViewId(R.id.iv_anim_cup)
    lateinit var ivAnimCup:ImageView
    @SetViewId(R.id.iv_anim_parrot)
    lateinit var ivAnimParrot:ImageView
    @SetViewId(R.id.iv_big_cloud)
    lateinit var ivBigCloud:View
    @SetViewId(R.id.iv_small_cloud)
    lateinit var ivSmallCloud:View
    @SetViewId(R.id.iv_main_balloon)
    lateinit var ivMainBalloon:View
    @SetViewId(R.id.iv_comment_new)
    lateinit var ivCommentNew:View
    @SetViewId(R.id.iv_myroom_new)
    lateinit var ivMyRoomNew:View
    @SetViewId(R.id.iv_friend_new)
    lateinit var ivFriendNew:View
    @SetViewId(R.id.iv_notice_new)
    lateinit var ivNoticeNew:View
    @SetViewId(R.id.iv_pet_cafe_new)
    lateinit var ivPetCafeNew:View
    @SetViewId(R.id.iv_pet_cafe_new_2)
    lateinit var ivPetCafeNew2:View
    @SetViewId(R.id.iv_store_event)
    lateinit var ivStoreEvent:View
    @SetViewId(R.id.tv_spin_count)
    lateinit var tvSpinCount:TextView
    @SetViewId(R.id.tv_spin_count_2)
    lateinit var tvSpinCount2:TextView

    // my profile views
    @SetViewId(R.id.iv_my_profile)
    lateinit var ivMyProfile:ImageView
    @SetViewId(R.id.tv_my_nickname)
    lateinit var tvMyNickName:TextView
    @SetViewId(R.id.tv_heart_count)
    lateinit var tvHeartCount:TextView
    @SetViewId(R.id.iv_master_grade)
    lateinit var ivMasterGrade:ImageView
    @SetViewId(R.id.btn_pet_book)
    lateinit var btnPetBook:PetMasterBadgeView

    // Each container holds PetControl children built in code: home pets, pet park pets, and the
    // single puzzle-game pet.
    @SetViewId(R.id.layer_pet_container)
    lateinit var vPetContainer:FrameLayout
    @SetViewId(R.id.layer_petpark_container)
    lateinit var vPetParkContainer:FrameLayout
    @SetViewId(R.id.layer_game_container)
    lateinit var vGameContainer:FrameLayout

    // Set only by startAnimations and cleared only by stopAnimations; updateAnimViewPositions
    // keeps rescheduling itself while this is true.
    private var animStarted:Boolean = false
    // Display width in pixels, read once in initContentView, used as the span the clouds travel.
    private var animScreenWidth:Int = 0
    // Last position of each home pet keyed by its objId, saved before the pet container is rebuilt
    // so pets reappear where they were.
    private val petPoints:HashMap<String, Point> = HashMap()
    // Mirrors the "HideMainMenu" preference; true means the balloon is hidden and the hide layer
    // is shown.
    private var hideMenuBalloon:Boolean = false
    // Subtracted from the current time to get the cloud and balloon animation phase.
    private var startAnimTime:Long = 0

    override fun getContentLayoutId(): Int = R.layout.activity_mound

    override fun getScreenName(): String = "동산"

    override fun initContentView() {
        connectViewIds()
        rootView.setOnViewSizeListener(this)

        this.animScreenWidth = DisplayUtil.getDisplayWidth(false)
        // The two layers are shown in opposite states, so exactly one of the balloon or the hide
        // layer is visible at start.
        hideMenuBalloon = PrefUtil.getConfigBool("HideMainMenu", false)
        vMenuBalloon.visibility = if (hideMenuBalloon) View.INVISIBLE else View.VISIBLE
        vHideMenu.visibility = if (hideMenuBalloon) View.VISIBLE else View.INVISIBLE

        startAnimations()
    }

    override fun onViewSizeChanged(view: SizeCheckFrameLayout, w: Int, h: Int, oldw: Int, oldh: Int) {
        // A zero height is skipped so the vertical scale is not set to zero.
        if (h == 0)
            return
        updateViewScale(w.toFloat(), h.toFloat())
    }

    @OnClick(value = R.id.menu_container, isSingle = true)
    fun onMenuContainerClick() {
        // Without an account the toggle is ignored and the saved preference is left unchanged.
        if (!MyProfile.hasAccount)
            return
        hideMenuBalloon(!hideMenuBalloon)
    }

    @OnClick(ids = [R.id.btn_close, R.id.layer_close_menu])
    fun onCloseClick() {
        finish()
    }

    // The menu handlers below only pass a command key to handleMenuCommand, which does the account
    // check and picks the activity.
    @OnClick(ids = [R.id.menu_petpark, R.id.layer_petpark])
    fun onPetParkClick() {
        handleMenuCommand("petpark")
    }

    @OnClick(ids = [R.id.menu_petcafe, R.id.layer_petcafe])
    fun onPetCafeClick() {
        handleMenuCommand("petcafe")
    }

    @OnClick(ids = [R.id.menu_petspin, R.id.layer_petspin])
    fun onPetSpinClick() {
        handleMenuCommand("petspin")
    }

    @OnClick(ids = [R.id.menu_cookie, R.id.layer_cookie, R.id.btn_main_cookie])
    fun onCookieStoreClick() {
        handleMenuCommand("cookie")
    }

    @OnClick(ids = [R.id.menu_offerwall, R.id.layer_offerwall])
    fun onOfferwallClick() {
        handleMenuCommand("offerwall")
    }

    @OnClick(R.id.menu_event)
    fun onAttendanceClick() {
        handleMenuCommand("attendance")
    }

    @OnClick(R.id.menu_notice)
    fun onNoticeClick() {
        handleMenuCommand("noti")
    }

    @OnClick(R.id.menu_friend)
    fun onFriendClick() {
        handleMenuCommand("friend")
    }

    @OnClick(R.id.menu_help)
    fun onHelpClick() {
        handleMenuCommand("help")
    }

    @OnClick(R.id.menu_setting)
    fun onSettingClick() {
        handleMenuCommand("setting")
    }

    @OnClick(R.id.iv_my_profile)
    fun onMyProfileClick() {
        // Same account gate as handleMenuCommand, applied here because this handler opens the
        // profile screen directly.
        if (!MyProfile.hasAccount)
            return

        val intent = Intent(this, UserProfileActivity::class.java)
        startActivity(intent)
    }

    @OnClick(R.id.btn_pet_book)
    fun onPetBookClick() {
        handleMenuCommand("petbook")
    }

    @OnClick(R.id.menu_game)
    fun onGameClick() {
        handleMenuCommand("game")
    }

    override fun onContentViewResume() {
        super.onContentViewResume()
        updateProfile()
        // Pet rebuilding is deferred by this 50 ms managed timer instead of running inline in
        // resume.
        addManagedTimer(50L, 0, null) {
            showMyPets()
            showPetparkPets()
            showGamePet()
        }
        // The animStarted guard makes this a no-op when the chain is already running, such as
        // right after initContentView.
        startAnimations()
    }

    override fun onContentViewPause() {
        super.onContentViewPause()
        // Only clears the flag; the position chain ends at its next tick.
        stopAnimations()
    }

    // Cookie count, profile strip and badge icons are all read from MyProfile on every resume.
    private fun updateProfile() {
        updateMyCookies()
        updateMyInfo()
        updateNewIcons()
    }

    private fun updateNewIcons() {
        updatePetcafeNewIcon()
        updateSpinCount()
        updateMyRoomNewIcon()
        updateFriendNewIcon()
        updateNoticeNewIcon()
        updateStoreEventIcon()
    }

    // Both pet cafe markers follow the same flag, so they are always shown or hidden together.
    private fun updatePetcafeNewIcon() {
        val hasPetCafeNoti = MyProfile.mpUserActionData.hasPetCafeNoti
        ivPetCafeNew.visibility = if (hasPetCafeNoti) View.VISIBLE else View.GONE
        ivPetCafeNew2.visibility = if (hasPetCafeNoti) View.VISIBLE else View.GONE
    }

    private fun updateMyRoomNewIcon() {
        val hasNewLog = MyProfile.mpUserActionData.hasNewLog()
        // The comment icon uses its selected state for new log entries while the room marker uses
        // visibility.
        ivCommentNew.setSelected(hasNewLog)
        ivMyRoomNew.visibility = if (hasNewLog) View.VISIBLE else View.GONE
    }

    private fun updateFriendNewIcon() {
        val hasNewFriendInfo = MyProfile.mpProfile.hasNewFriendInfo()
        ivFriendNew.visibility = if (hasNewFriendInfo) View.VISIBLE else View.GONE
    }

    private fun updateNoticeNewIcon() {
        val hasNewNotification = MyProfile.mpUserActionData.hasNewNotification()
        ivNoticeNew.visibility = if (hasNewNotification) View.VISIBLE else View.GONE
    }

    private fun updateStoreEventIcon() {
        val showPackage = MyProfile.mpProfile.showPackage
        ivStoreEvent.visibility = if (showPackage) View.VISIBLE else View.GONE
    }

    private fun updateSpinCount() {
        val spinCount = MyProfile.mpProfile.spin
        tvSpinCount.text = spinCount.toString()
        // A count of zero or less hides both labels; each label shows the same number.
        tvSpinCount.visibility = if (spinCount > 0) View.VISIBLE else View.GONE
        tvSpinCount2.text = spinCount.toString()
        tvSpinCount2.visibility = if (spinCount > 0) View.VISIBLE else View.GONE
    }

    private fun updateMyInfo() {
        val vProfile: View = findViewById(R.id.layer_my_profile)

        Constants.setProfileImage(ivMyProfile, MyProfile.mpProfile.profileImage)
        tvMyNickName.text = MyProfile.mpProfile.getNickname(false)
        ControlUtil.setMasterGrade(ivMasterGrade, MyProfile.mpProfile.masterGrade)
        tvHeartCount.text = MyProfile.mpProfile.getHeartCountString()

        // When there is no last badge the pet book button keeps whatever it showed before.
        val badgeInfo = MyProfile.mpPets.getLastBadgeInfo()
        if (badgeInfo != null) {
            btnPetBook.setBadgeInfo(badgeInfo.petId, MyProfile.mpPets.getMyBadgeCount(badgeInfo.petId))
            btnPetBook.setUseWhiteBack()
        }

    }

    // Positions are saved first because removeAllViews discards the PetControl instances that hold
    // them.
    private fun showMyPets() {
        // remember current positions
        for (i in 0 until vPetContainer.childCount) {
            val v = vPetContainer.getChildAt(i)
            val petControl = v as? PetControl
            if (petControl != null) {
                // The !! assumes every PetControl in this container was given userPetInfo, which
                // addHomePet always sets.
                petPoints[petControl.userPetInfo!!.objId] = petControl.objPosition
            }
        }

        vPetContainer.removeAllViews()

        val infos = MyProfile.mpPets.getMyPetInfos()
        for (petInfo in infos) {
            // Only pets with status 1 that are also at home get a figure.
            if (petInfo.status != 1) continue
            if (!MyProfile.mpPets.isPetAtHome(petInfo.objId)) continue
            addHomePet(petInfo.objId)
        }
    }

    // Silently adds nothing when the uid does not match any of the user's pets.
    private fun addHomePet(petUid: String) {
        val petInfo = MyProfile.mpPets.findMyPetInfoFromPetUid(petUid) ?: return
        val screenWidth = 160
        val screenHeight = 180

        // Pets "1014" and "1021" get fixed spots and cannot move; every other pet wanders inside a
        // movable rectangle.
        val addByClick = (petInfo.petId != "1014" && petInfo.petId != "1021")

        val pet = PetControl(applicationContext, false)
        // -2 is FrameLayout.LayoutParams.WRAP_CONTENT for both width and height.
        vPetContainer.addView(pet, FrameLayout.LayoutParams(-2, -2))
        pet.isTouchable = false
        pet.canMove = addByClick
        pet.viewScale = 0.4f
        pet.userPetInfo = petInfo
        pet.blockPetBalloon = true

        var movedPoint:Point? = null
        if (addByClick) {
            val offset = 20
            val bottomOffset = 60
            val topOffset = 100
            // The wander area is 160 x 180 dp in pixels, with 20 dp side margins, 100 dp top and
            // 60 dp bottom margins.
            val moveAreaWidth = getDp2px(screenWidth.toFloat())
            val moveAreaHeight = getDp2px(screenHeight.toFloat())
            val sideMargin = getDp2px(offset.toFloat())
            val bottomMargin = getDp2px(bottomOffset.toFloat())
            val topMargin = getDp2px(topOffset.toFloat())
            // In dp this is Rect(20, 100, 140, 120), a 120 x 20 dp strip near the top of the area.
            val moveableRect = Rect(sideMargin, topMargin, moveAreaWidth - sideMargin, moveAreaHeight - bottomMargin)
            movedPoint = petPoints[petInfo.objId]
            if (movedPoint == null) {
                // The x range is 20 dp plus getRandomInt(120 dp) and the y range is 100 dp plus
                // getRandomInt(20 dp), both in pixels, which keeps new pets within the strip
                // above.
                val x = sideMargin + AppInstance.getRandomInt(moveAreaWidth - sideMargin * 2)
                val y = topMargin + AppInstance.getRandomInt(moveAreaHeight - topMargin - bottomMargin)
                movedPoint = Point(x, y)
            }
            pet.setMovableRect(moveableRect, 0, false)
        } else {
            // Fixed spots in dp: (30, 80) for "1014" and (90, 50) for "1021".
            if (petInfo.petId == "1014") {
                movedPoint = Point(getDp2px(30f), getDp2px(80f))
            } else if (petInfo.petId == "1021") {
                movedPoint = Point(getDp2px(90f), getDp2px(50f))
            }
        }
        // movedPoint is non-null on every path: a saved or random point for movable pets, or one
        // of the two fixed spots otherwise.
        pet.moveObjPosition(movedPoint!!, true)
        pet.setResInfo("pet", petInfo.petId)
    }

    private fun updateMyCookies() {
        val strCookie = StringUtil.getCommaNumber(MyProfile.mpProfile.cookieCount)
        btnMainCookie.text = strCookie
    }

    private fun showPetparkPets() {
        // The pet park figures are built once and kept until clearSmallPets empties the container.
        if (vPetParkContainer.childCount > 0)
            return
        val strPetSequence = RawData.current.petSequence
        if (strPetSequence.isEmpty())
            return
        // The sequence must hold at least five comma-separated ids, since the loop below reads
        // indexes 0 to 4.
        val petIds = strPetSequence.split(",")
        val ivEvent = findViewById<View>(R.id.iv_petpark_event)
        ivEvent.visibility = View.GONE
        for (i in 0 until 5)
        {
            // Ids are placed in reverse: slot 0 gets petIds[4] and slot 4 gets petIds[0], so the
            // first id lands at (60, 70) dp.
            addPetParkPet(petIds[5 - i - 1], vPetParkContainer, i)
        }

        // The event marker, hidden above, is shown when any raw pet is an event pet; the loop
        // stops at the first match.
        val rawDataPets = RawData.current.rawDataPets
        for (pet in rawDataPets)
        {
            if (pet.isEvent())
            {
                ivEvent.visibility = View.VISIBLE
                break
            }
        }
    }

    private fun addPetParkPet(petId:String, container:FrameLayout, index:Int) {
        // Slot positions in dp for the five pet park figures; index must be 0 to 4.
        val points = arrayOf(Point(112, 33), Point(75, 37), Point(35, 58), Point(104, 68), Point(60, 70))

        val point = Point(getDp2px(points[index].x.toFloat()), getDp2px(points[index].y.toFloat()))

        val pet = PetControl(applicationContext, false)
        container.addView(pet, FrameLayout.LayoutParams(-2, -2))
        pet.isTouchable = false
        pet.canMove = false
        pet.viewScale = 0.5f
        pet.blockPetBalloon = true
        pet.moveObjPosition(point, true)
        pet.setResInfo("pet", petId)

    }

    // 애니메이션
    private fun startAnimations() {
        if (animStarted)
            return
        animStarted = true
        updateAnimViewPositions()
        // A drawable that is not an AnimationDrawable throws on the cast and the exception is
        // swallowed, so the frame animations that follow the failed cast do not start.
        try {
            (ivAnimCat.drawable as AnimationDrawable).start()
            (ivAnimCup.drawable as AnimationDrawable).start()
            (ivAnimParrot.drawable as AnimationDrawable).start()
        } catch (e: Throwable) {}
    }

    private fun updateAnimViewPositions() {
        if (!animStarted)
            return
        val self = this
        // The next tick is scheduled before the positions are computed, so the chain runs about
        // every 20 ms until animStarted goes false.
        DelayCommand(20L).listener { self.updateAnimViewPositions() }.execute()

        var MOVE_TIME = 60000
        // Both clouds are driven by wall-clock time modulo their period, so their positions follow
        // the clock, not the time since start.
        var timeS = System.currentTimeMillis() - startAnimTime + 6000
        var ratio = (timeS % MOVE_TIME) / MOVE_TIME.toFloat()
        // The cloud travels a total of width plus a third of width, starting a sixth off-screen
        // left; for width 1080 and ratio 0.5, 0.5 * 1440 - 180 = 540.
        var xPos = ((ratio * (animScreenWidth + (animScreenWidth / 6 * 2))).toInt() - (animScreenWidth / 6))
        ivBigCloud.x = xPos.toFloat()

        MOVE_TIME = 110000
        // The small cloud uses a 110 s period and a further 44 s phase shift, so it drifts
        // independently of the big cloud.
        timeS += 44000
        ratio = (timeS % MOVE_TIME) / MOVE_TIME.toFloat()
        xPos = ((ratio * (animScreenWidth + (animScreenWidth / 6 * 2))).toInt() - (animScreenWidth / 6))
        ivSmallCloud.x = xPos.toFloat()

        // The balloon pulses every 2 s using the already shifted time.
        val GROW_TIME = 2000
        timeS = timeS % GROW_TIME
        ratio = timeS / GROW_TIME.toFloat()
        val scaleY:Float
        // scaleY rises from 0.975 to 1.025 over the first half and falls back over the second;
        // ratio 0.25 gives 0.975 + 0.025 = 1.0.
        if (ratio < 0.5f) {
            scaleY = 0.975f + (ratio * 2 * 0.05f)
        } else {
            scaleY = 1.025f - (ratio - 0.5f) * 2 * 0.05f
        }
        ivMainBalloon.scaleY = scaleY
    }

    private fun stopAnimations() {
        if (!animStarted) return
        // The guard keeps a repeated pause from doing anything when no chain is running.
        animStarted = false
    }

    // The shown layer is made visible before fading in, and the other is faded out and hidden over
    // 200 ms; the choice is saved so initContentView restores it next time.
    private fun hideMenuBalloon(hide:Boolean) {
        hideMenuBalloon = hide
        if (hide) {
            vHideMenu.visibility = View.VISIBLE
            AnimUtil.fadeInView(vHideMenu, 200)
            AnimUtil.fadeOutAndHideView(vMenuBalloon, 200, 0)
        } else {
            vMenuBalloon.visibility = View.VISIBLE
            AnimUtil.fadeInView(vMenuBalloon, 200)
            AnimUtil.fadeOutAndHideView(vHideMenu, 200, 0)
        }
        PrefUtil.setConfigBool("HideMainMenu", hide)
    }

    private fun showGamePet() {
        val petId = GameDataManager.todayPetId
        val oldPet = vGameContainer.findViewWithTag<PetControl?>("pet")
        // The existing pet is kept when today's pet id matches its objId, so resumes do not
        // rebuild it.
        if (oldPet != null && petId == oldPet.objId)
            return

        vGameContainer.removeAllViews()

        val pet = PetControl(this, false)
        vGameContainer.addView(pet, FrameLayout.LayoutParams(-2, -2))

        pet.isDraggable = false
        pet.isTouchable = false
        pet.viewScale = 0.5f
        // The "pet" tag is how the next call finds this figure again.
        pet.setTag("pet")
        pet.resetEvent = "puzzle_main"

        // The game pet may move within a 215 x 35 dp box whose top-left is at (85, 525) dp, that
        // is (85, 525) to (300, 560).
        val moveableRect = Rect(0, 0, getDp2px(215f), getDp2px(35f))
        moveableRect.offset(getDp2px(85f), getDp2px(525f))
        pet.setMovableRect(moveableRect, 0, false)

        // The start point (228, 544) dp lies inside that box.
        val point = Point(getDp2px(228f), getDp2px(544f))
        pet.moveObjPosition(point, true)

        pet.setResInfo("pet", petId)

        // 배고픔 오픈
        val decoControl:IDecoControl = pet
        // The hunger balloon is attached to the pet through its IDecoControl side and shown with a
        // 360 x 640 dp size, the same reference size updateViewScale uses.
        val deco = HungryBallonDecoView(this, false, decoControl, petId)
        deco.show(getDp2px(360f), getDp2px(640f))
    }

    // Emptying all three containers forces every pet area to be rebuilt on the next resume,
    // including the pet park area that is otherwise built once.
    private fun clearSmallPets() {
        vGameContainer.removeAllViews()
        vPetContainer.removeAllViews()
        vPetParkContainer.removeAllViews()
    }

    // Returns true only when an activity was started; no account, a ban message, an unknown key,
    // the blocked game case and "myroom" all return false.
    private fun handleMenuCommand(menu: String): Boolean {
        if (!MyProfile.hasAccount) return false
        if (Logger.canLog) Logger.writeLog("handleHelloPetLink : $menu")
        var intent: Intent? = null
        when (menu) {
            "playHello" -> intent = Intent(this, PlayHelloActivity::class.java)
            "cookie" -> intent = Intent(this, MyCookieActivity::class.java)
            "friend" -> intent = Intent(this, FriendListActivity::class.java)
            "myroom" -> {
                // "myroom" closes this screen instead of starting an activity, and leaves intent
                // null.
                finish()
            }
            "petbook" -> intent = Intent(this, PetBookActivity::class.java)
            "petcafe" -> {
                if (MyProfile.mpProfile.showBannedMessage(this)) return false
                intent = Intent(this, ArticleListActivity::class.java)
            }
            "petpark" -> intent = Intent(this, PetParkActivity::class.java)
            "petspin" -> intent = Intent(this, FortuneWheelActivity::class.java)
            "game" -> if (MyProfile.mpProfile.isAllowHungry) {
                intent = Intent(this, PuzzleGameActivity::class.java)
                clearSmallPets()
            } else {
                showMessage(getString(R.string.game_ui_need_more_heart))
            }
            "gift" -> intent = Intent(this, ReceiveGiftActivity::class.java)
            "help" -> intent = Intent(this, HelpListActivity::class.java)
            "noti" -> intent = Intent(this, NotiListActivity::class.java)
            "hello" -> {
                if (MyProfile.mpProfile.showBannedMessage(this)) return false
                intent = Intent(this, SendHelloActivity::class.java)
            }
            "petDetail" -> intent = Intent(this, PetDetailActivity::class.java)
            "attendance" -> intent = Intent(this, AttendanceCheckActivity::class.java)
            "offerwall" -> intent = Intent(this, OfferwallActivity::class.java)
            "setting" -> intent = Intent(this, SettingActivity::class.java)
            else -> {
            }
        }
        // Cases that set no intent fall through to return false.
        if (intent != null) {
            startActivity(intent)
            return true
        }
        return false
    }

    private fun updateViewScale(w:Float, h:Float) {
        // Each axis is scaled separately against a 360 x 640 dp layout; at 3x density a 1080 x
        // 1800 px view gives scaleX 1.0 and scaleY 0.9375.
        val scaleX = w / getDp2px(360f)
        val scaleY = h / getDp2px(640f)
        val menu = findViewById<View>(R.id.menu_container)
        menu.scaleX = scaleX
        menu.scaleY = scaleY
    }
}
