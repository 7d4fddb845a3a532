/*
 * Shows a pet book screen, either for the signed-in user or, when the intent carries "friendUid",
 * for a friend whose data comes from a GetUserInfo request. initContentView scales the body and
 * starts loading. The user's own path ends in handleOnUserDataReady and the friend path in
 * handleGetUserInfoCommand, and both fill the title, master badge, five stars and pet grid. For
 * the user's own book only, checkNewMasterPopup compares the stored last grades with the profile's
 * grades, fetches pet info once if the grade changed, then shows NewGradePopupView and records the
 * grades it showed.
 */
package com.qualavik.mylittlepet.ui.friend

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.GetPetInfoCommand
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.ui.controls.PetMasterBadgeView
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity
import com.qualavik.mylittlepet.ui.popups.NewGradePopupView
import com.qualavik.mylittlepet.util.setMasterGrade

class PetBookActivity : BaseAppActivity() {
	override fun getContentLayoutId(): Int = R.layout.activity_pet_book
	override fun getScreenName(): String = "pet_book"

    @SetViewId(R.id.layer_body) lateinit var bodyView : View
    @SetViewId(R.id.tv_petbook_title) lateinit var tvPetBookTitle : TextView
    @SetViewId(R.id.iv_master_badge) lateinit var ivMasterBadge : ImageView
    @SetViewId(R.id.iv_profile_star_1) lateinit var ivProfileStar1: View
    @SetViewId(R.id.iv_profile_star_2) lateinit var ivProfileStar2: View
    @SetViewId(R.id.iv_profile_star_3) lateinit var ivProfileStar3: View
    @SetViewId(R.id.iv_profile_star_4) lateinit var ivProfileStar4: View
    @SetViewId(R.id.iv_profile_star_5) lateinit var ivProfileStar5: View
    @SetViewId(R.id.grid_view) lateinit var gridView : GridView

	/**
	 * Stays null for the user's own book; getPetBookAdapter relies on that null to fall back to
	 * MyProfile badge counts.
	 */
	var friendInfo : HelloPetFriend? = null
    /**
     * Set false after the first successful GetPetInfoCommand so checkNewMasterPopup stops fetching
     * and can reach its popup branch.
     */
    var needGetPetInfo = true

	override fun initContentView() {
		connectViewIds()
        // Scale the body to fit a 360x640 dp layout on the current screen
        var displaySize = DisplayUtil.getDisplaySize(false);
        var fWidth = displaySize.x.toFloat() / getDp2px(360F)
        var fHeight = displaySize.y.toFloat() / getDp2px(640F)
        // The smaller ratio wins so the whole layout fits; e.g. if getDp2px(360F) gives 1080 and
        // getDp2px(640F) gives 1920 on a 1080x2400 screen, fWidth is 1, fHeight is 1.25, and scale
        // is 1.
        var scale = if (fWidth < fHeight) fWidth else fHeight
        bodyView.scaleX = scale
        bodyView.scaleY = scale

		var friendUid = intent.getStringExtra("friendUid")
		// A missing friendUid means the user's own book, loaded through the base class's
		// requestAllUserData.
		if (friendUid == null) {
			requestAllUserData(true, 191)
		} else {
			requestGetUserInfo(friendUid)
		}
	}

    override fun onContentViewResume() {
        super.onContentViewResume()
        // Only the own book is redrawn and rechecked on resume, so grades and badge counts changed
        // elsewhere show up when the user returns; the friend book keeps its fetched data.
        if (intent.getStringExtra("friendUid") == null) {
			initMyControls()
            checkNewMasterPopup()
        }
    }

	override fun handleOnUserDataReady(succeeded: Boolean) {
		super.handleOnUserDataReady(succeeded)
		if (!succeeded) {
			// Relies on lastErrorCommand being set whenever succeeded is false; the !! throws
			// otherwise.
			val error = lastErrorCommand!!
			showConfirmMessage("", error.errorMsg, {
				requestAllUserData(true, 191)
			}, {
				finish()
			}, 3)
		} else {
			initMyControls()
            checkNewMasterPopup()
		}
	}

    fun checkNewMasterPopup() {
        val lastMasterGrade = MyProfile.mpUserActionData.lastMasterGrade
        val curMasterGrade = MyProfile.mpProfile.masterGrade
        val bNewMasterGrade = lastMasterGrade != curMasterGrade
        // E.g. last 2 and current 3 sets both flags, but last -1 (the no-value case) or current 0
        // keeps bAchieveMasterGrade false.
        val bAchieveMasterGrade = lastMasterGrade != -1 && lastMasterGrade != curMasterGrade && curMasterGrade != 0

        val lastMaxGrade = MyProfile.mpUserActionData.lastMasterMaxGrade
        val curMaxGrade = MyProfile.mpProfile.masterMaxGrade
        val bAchieveMaxGrade = lastMaxGrade != -1 && lastMaxGrade != curMaxGrade && curMaxGrade != 0

        // Refresh pet info once before showing the new grade popup
        if (bNewMasterGrade && needGetPetInfo) requestGetPetInfo()
        else if (bAchieveMasterGrade || bAchieveMaxGrade) {
            // Storing the shown grades makes later checks see no change, so the popup appears once
            // per change.
            MyProfile.mpUserActionData.lastMasterGrade = curMasterGrade;
            MyProfile.mpUserActionData.lastMasterMaxGrade = curMaxGrade
            NewGradePopupView(this, popupController, bAchieveMaxGrade).show()
        }
    }

    private fun requestGetPetInfo() {
        showLoadingPopupView()

        GetPetInfoCommand(false).listener {
            // The reply can arrive after the activity is destroyed; returning early keeps it from
            // touching views or popups.
            if (isActivityDestroyed) return@listener
            hideLoadingPopupView()
            handleGetPetInfoCommand(it as JSONCommand)
        }.execute()
    }

    private fun handleGetPetInfoCommand(command: JSONCommand) {
        if (!command.isSucceeded) {
            showConfirmMessage("", command.errorMsg, {
                requestGetPetInfo()
            }, {
                finish()
            }, 3)
        } else {
            needGetPetInfo = false
            checkNewMasterPopup()
        }
    }

	private fun requestGetUserInfo(friendId: String) {
		showLoadingPopupView()
		JSONCommand(AppInstance.getAPIUrl("GetUserInfo"))
        	.param("targetUid", friendId)
        	.listener {
				if (isActivityDestroyed) return@listener
				hideLoadingPopupView()
				handleGetUserInfoCommand(it as JSONCommand)
			}.execute()
	}

	private fun handleGetUserInfoCommand(command: JSONCommand) {
		if (!command.isSucceeded) {
			showConfirmMessage("", command.errorMsg, {
				// Re-reads friendUid from the intent; it is non-null here because this request is
				// made only when friendUid was present.
				requestGetUserInfo(intent.getStringExtra("friendUid")!!)
			}, {
				finish()
			}, 3)
		} else {
			// friendInfo must be set before initUserControls, because the adapter reads it to
			// choose the friend's badge counts.
			friendInfo = HelloPetFriend(command.getBody())
			initUserControls()
		}
	}

	fun initMyControls() {
		tvPetBookTitle.text = MyProfile.mpProfile.getNickname(false)

        val masterGrade = MyProfile.mpProfile.masterGrade
        ControlUtil.setMasterGrade(ivMasterBadge, masterGrade)
        // A grade of 3 selects stars 1 to 3 and clears 4 and 5.
        ivProfileStar1.isSelected = masterGrade >= 1
        ivProfileStar2.isSelected = masterGrade >= 2
        ivProfileStar3.isSelected = masterGrade >= 3
        ivProfileStar4.isSelected = masterGrade >= 4
        ivProfileStar5.isSelected = masterGrade >= 5

		gridView.adapter = getPetBookAdapter()
	}

	fun initUserControls() {
        friendInfo!!.apply {
            tvPetBookTitle.text = name
            val masterGrade = this@apply.masterGrade
            ControlUtil.setMasterGrade(ivMasterBadge, masterGrade)
            ivProfileStar1.isSelected = masterGrade >= 1
            ivProfileStar2.isSelected = masterGrade >= 2
            ivProfileStar3.isSelected = masterGrade >= 3
            ivProfileStar4.isSelected = masterGrade >= 4
            ivProfileStar5.isSelected = masterGrade >= 5
            
            gridView.adapter = getPetBookAdapter()
        }
	}

	@OnClick(R.id.layer_bg) fun onBGClick() {
		finish()
	}

    @OnClick(R.id.btn_hall_of_fame) fun showHallOfFame() {
        val intent = Intent(this, HallOfFameActivity::class.java)
		startActivity(intent)
    }

    data class PetBookItem(var petId : String, var petCount : Int)

	fun getPetBookAdapter(): ArrayAdapter<PetBookItem> = object : ArrayAdapter<PetBookItem>(this, 0) {
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: safeInflate(R.layout.view_pet_book_item)
            val item = getItem(position)!!
            initPetBookItem(view, item)

			// Padding is set on every bind, not only the last row, so a recycled view that was
			// last can drop its extra bottom space.
			val paddingBottom = if (position == count-1) getDp2px(10F) else 0
			view.setPadding(0, 0, 0, paddingBottom)
			return view
		}
	}.apply {
		val petSequence = RawData.current.petSequence
		// Items follow rawDataPets order, and only pets that pass StringUtil.containsString
		// against petSequence are added.
		RawData.current.rawDataPets.forEach { pet ->
			val petId = pet.objId
			if (StringUtil.containsString(petSequence, petId, 0)) {
				// The friend's count is used when friendInfo is set, otherwise the user's own
				// count from MyProfile.mpPets.
				val cardsInfo = friendInfo?.getBadgeCountWithPetId(petId) ?: MyProfile.mpPets.getMyBadgeCount(petId)
				add(PetBookItem(petId, cardsInfo))
			}
		}
	}

	fun initPetBookItem(convertView: View, item: PetBookItem) {
		var view = convertView.findViewById<PetMasterBadgeView>(R.id.view_badge)
		view.tag = item
		view.setBadgeInfo(item.petId, item.petCount)
		// The click listener is replaced on every bind, so a recycled row opens the pet it
		// currently shows.
		view.singleClick {
			startPetDetailActivity(item.petId)
		}
	}

	private fun startPetDetailActivity(petId: String) {
		var intent = Intent(this, PetDetailActivity::class.java)
		intent.putExtra("petId", petId)
		startActivity(intent)
	}

}
