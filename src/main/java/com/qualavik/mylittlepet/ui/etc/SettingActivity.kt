/*
 * Runs the settings screen: a ListView of ConfigListItem rows, filtered by resource flags and
 * drawn by an anonymous ConfigItemAdapter subclass. That subclass inflates custom rows for the
 * account, SNS linking and pet-cafe notices, and reacts to each value change by updating services,
 * managers or permissions. Profile, nickname, promotion-code, notification, SNS connect/disconnect
 * and deregister actions each send a JSONCommand tagged with a CID_ constant and listened to by
 * this activity. onCommandCompleted drops each reply if the activity is destroyed or
 * checkNeedUpdate takes it, then routes it by tag to a matching handle method. Permission requests
 * use codes 26 (microphone) and 27 (absence notices), both answered in onRequestPermissionsResult.
 * Launcher app names load on a ThreadCommand and reach the block-apps list when it finishes.
 */
package com.qualavik.mylittlepet.ui.etc

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.oauth.OAuthAdapter
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.multiphotoselector.MultiPhotoSelector
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.LoadPhotoCommand
import com.qualavik.mylittlepet.common.ConfigItemAdapter
import com.qualavik.mylittlepet.common.ConfigItemType
import com.qualavik.mylittlepet.common.ConfigListItem
import com.qualavik.mylittlepet.data.MString
import com.qualavik.mylittlepet.data.PhotoStateData
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.GlobalStateManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PushNotiManager
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.global.WordManager
import com.qualavik.mylittlepet.sns.SNSAccountActivity
import com.qualavik.mylittlepet.sns.SNSAccountType
import com.qualavik.mylittlepet.ui.home.PetService
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.popups.PetControlPopupView
import kotlinx.coroutines.Dispatchers

/**
 * Builds on SNSAccountActivity for connectSNS, requestResult and the Google and Facebook adapters,
 * and is itself the listener of every JSONCommand it sends.
 */
class SettingActivity : SNSAccountActivity(), OnCommandCompletedListener {
    companion object {
        /**
         * Tags put on each outgoing JSONCommand so onCommandCompleted can tell which request
         * finished; the six values must stay distinct.
         */
        private const val CID_CONNECT_SNS = 1
        private const val CID_DEREGISTER = 2
        private const val CID_DISCONNECT = 3
        private const val CID_SET_PROMOTION_CODE = 4
        private const val CID_SET_PROFILE = 5
        private const val CID_SET_NOTIFICATION = 6
    }

    @field:SetViewId(R.id.text_acccount_id)
    lateinit var tvAccountId: TextView
    @field:SetViewId(R.id.text_acccount_nickname)
    lateinit var tvAccountNickname: TextView
    @field:SetViewId(R.id.image_user_profile)
    lateinit var ivUserProfile: ImageView

    @field:SetViewId(R.id.btn_setting_facebook)
    lateinit var btnSettingFacebook: View
    @field:SetViewId(R.id.btn_setting_google)
    lateinit var btnSettingGoogle: View

    /**
     * Created in initControls; every notifyDataSetChanged caller, including the GetAppNameCommand
     * listener, must run after that.
     */
    lateinit var adapter: ConfigItemAdapter
    private var listView: ListView? = null
    /**
     * Holds the single version string that getListItemStrings returns for the version row.
     */
    internal var appVersionList: Array<String> = arrayOf()
    /**
     * Parallel arrays with the same index order, so packageNames[i] belongs to appNames[i]; both
     * stay empty until GetAppNameCommand finishes.
     */
    private var packageNames = arrayOf<String>()
    private var appNames = arrayOf<String>()

    /**
     * Master row list in display order; one-argument items are section headers. The version row
     * must stay last, because initConfigListData writes the version into the final selected item.
     * Keys are matched as plain strings in getView, handleConfigItemChanged, handleOnItemClick and
     * findSelectedListItem, so renaming one means changing every match.
     */
    var configItems = arrayOf(
        ConfigListItem(
            ConfigItemType.Custom,
            "account",
            R.string.setting_section_my_profile,
            0,
            null
        ),
        ConfigListItem(ConfigItemType.List, "setting.user.gender", R.string.setting_item_user_gender, R.string.setting_item_user_gender_desc, "1", "gender_list", "gender_list_value", true),
        ConfigListItem(ConfigItemType.Custom, "userAuth", R.string.setting_section_user_auth, 0, null),
        ConfigListItem(R.string.setting_section_home),
        ConfigListItem(ConfigItemType.CheckBox, "setting.home.show_noti_control", R.string.setting_item_quick_menu, R.string.setting_item_quick_menu_desc, "1", null, null, true),
        ConfigListItem(ConfigItemType.CheckBox, "setting.home.enable_touch_pet", R.string.setting_item_touch_pet, R.string.setting_item_touch_pet_desc, "1", null, null, true),
        ConfigListItem(ConfigItemType.CheckBox, "setting.home.visible_pet", R.string.setting_item_show_pet, R.string.setting_item_show_pet_desc, "1", null, null, true),
        ConfigListItem(ConfigItemType.Button, "petControl", R.string.setting_item_pet_control, R.string.setting_item_pet_control_desc, "", null, null, false),
        ConfigListItem(ConfigItemType.CheckBox, "setting.home.flee", R.string.setting_item_flee_on_app, R.string.setting_item_flee_on_app_desc, "1", null, null, true, true),
        ConfigListItem(ConfigItemType.Button, "setting.app.accessibility", R.string.setting_item_usage_access, R.string.setting_item_usage_access_desc, "", null, null, false),
        ConfigListItem(ConfigItemType.MultiList, "setting.home.block_apps", R.string.setting_item_hide_app, R.string.setting_item_hide_app_desc, "", "xxx", "xxx", true, true),
        ConfigListItem(ConfigItemType.List, "setting.home.battery.rate", R.string.setting_item_save_mode, R.string.setting_item_save_mode_desc, "0", "battery_usage", "battery_usage_value", true),
        ConfigListItem(ConfigItemType.CheckBox, "setting.home.use.fence", R.string.setting_item_use_fence, R.string.setting_item_use_fence_desc, "1", null, null, true),
        ConfigListItem(ConfigItemType.MultiList, "setting.balloon.interest", R.string.setting_item_balloon_interest, R.string.setting_item_balloon_interest_desc, "f,w,n,s,p", "balloon_interest", "balloon_interest_value", true),
        ConfigListItem(ConfigItemType.CheckBox, "setting.home.touch_voice", R.string.setting_item_touch_voice, R.string.setting_item_touch_voice_desc, "0", null, null, true),
        ConfigListItem(ConfigItemType.CheckBox, "setting.home.show_exclamation", R.string.setting_item_show_exclamation, R.string.setting_item_show_exclamation_desc, "1", null, null, true),
        ConfigListItem(R.string.setting_section_notice),
        ConfigListItem(ConfigItemType.CheckBox, "setting.noti.use_status_noti", R.string.setting_item_use_push_noti, R.string.setting_item_use_push_noti_desc, "1", null, null, true),
        ConfigListItem(ConfigItemType.Custom, "petcafe", R.string.setting_item_use_petcafe_noti, 0, null),
        ConfigListItem(ConfigItemType.CheckBox, "setting.noti.absent_noti", R.string.setting_item_use_away_noti, R.string.setting_item_use_away_noti_desc, "0", null, null, true),
        ConfigListItem(ConfigItemType.CheckBox, "setting.noti.comment.noti", R.string.setting_item_use_comment_noti, R.string.setting_item_use_comment_noti_desc, "1", null, null, true),
        ConfigListItem(ConfigItemType.CheckBox, "setting.noti.use_friend_noti", R.string.setting_item_use_friend_noti, R.string.setting_item_use_friend_noti_desc, "", null, null, false),
        ConfigListItem(R.string.setting_section_sound),
        ConfigListItem(ConfigItemType.CheckBox, "setting.noti.pet_sound", R.string.setting_item_use_sound, R.string.setting_item_use_sound_desc, "1", null, null, true),
        ConfigListItem(R.string.setting_section_sensor),
        ConfigListItem(ConfigItemType.CheckBox, "setting.sensor.use_sensor", R.string.setting_item_use_sensor, R.string.setting_item_use_sensor_desc, "0", null, null, true),
        ConfigListItem(R.string.setting_section_etc),
        ConfigListItem(ConfigItemType.Button, "setting.deregister", R.string.setting_item_deregister, R.string.setting_item_deregister_desc, "", null, null, false),
        ConfigListItem(ConfigItemType.Button, "setting.app.report.bug", R.string.setting_item_report_bug, R.string.setting_item_report_bug_desc, "", null, null, false),
        ConfigListItem(ConfigItemType.Button, "setting.app.coupon", R.string.setting_item_promotion, R.string.setting_item_promotion_desc, "", null, null, false),
        ConfigListItem(ConfigItemType.Button, "setting.app.agreement", R.string.setting_item_agreement, 0, "", null, null, false),
        ConfigListItem(ConfigItemType.Button, "setting.app.privacy", R.string.setting_item_privacy, 0, "", null, null, false),
        ConfigListItem(ConfigItemType.List, "setting.app.version", R.string.setting_item_version, 0, "", null, null, false)
    )

    /**
     * Replaced in initConfigListData by the filtered copy; the adapter and findSelectedListItem
     * both read this array, never configItems.
     */
    var selectedListItems = configItems

    /**
     * Order matters: initConfigListData must fill selectedListItems before initControls hands it
     * to the adapter, and loadAppNameList comes last because its listener calls the adapter.
     */
    override fun initContentView() {
        initConfigListData()
        connectViewIds()
        initControls()

        loadAppNameList()
    }

    private fun initConfigListData() {
        // These two resource flags decide which optional rows survive filtering.
        val needGender = resources.getBoolean(R.bool.need_gender)
        val supportInteractiveBalloon = resources.getBoolean(R.bool.support_interactive_balloon)

        val filteredItems = ArrayList<ConfigListItem>()
        for (item in configItems) {
            // A row is dropped only when its own feature flag is off; for example, with
            // need_gender false and support_interactive_balloon true, only the gender row is
            // removed.
            if (needGender || "setting.user.gender" != item.key) {
                if (supportInteractiveBalloon || "setting.home.show_exclamation" != item.key) {
                    filteredItems.add(item)
                }
            }
        }
        selectedListItems = filteredItems.toTypedArray()

        val appVersion = AppUtil.getAppVersion(this)
        this.appVersionList = arrayOf(appVersion)
        // Relies on the version row being last in configItems; filtering never removes it.
        selectedListItems[selectedListItems.size - 1].value = appVersion

        // The friend row is never filtered, so the !! holds; mpProfile must already be loaded. The
        // row shows "0" when friendNoti is true and "1" when it is false.
        val item = findSelectedListItem("setting.noti.use_friend_noti")!!
        item.value = if (MyProfile.mpProfile!!.friendNoti) "0" else "1"
    }

    private fun loadAppNameList() {
        val cmd = GetAppNameCommand()
        // Runs after the thread work: copies both arrays into the activity and redraws, so the
        // block-apps dialog can list real apps from then on.
        cmd.listener { command ->
            val _cmd = command as GetAppNameCommand
            this.packageNames = _cmd.packageNames
            this.appNames = _cmd.appNames
            adapter.notifyDataSetChanged()
        }.execute()
    }

    private var needClearDefaultSNS: Boolean = false
    /**
     * Set just before a forced reconnect, read by sendConnectSNSAccount to add overWrite=Y, and
     * cleared again by signoutSNSAccount.
     */
    private var overwriteSNSAccount: Boolean = false

    /**
     * Each successful SNS login reported by the base class is forwarded to the server as a
     * SyncExternalAuth request.
     */
    override fun handleSNSConnected(result: SNSAccountActivity.SNSRequestResult) {
        sendConnectSNSAccount(result)
    }

    /**
     * With onlyCheck true, called when the user turns absence notices on: missing permissions are
     * requested under code 27. With onlyCheck false, called from that request's result: the
     * setting is kept only if everything was granted.
     */
    fun checkAbsentPermissions(onlyCheck: Boolean) {
        // Runtime permissions exist only from API 23; below that, nothing is checked and the
        // toggle stays as set.
        if (Build.VERSION.SDK_INT < 23) return

        val permissionList = ArrayList<String>()
        if (this.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(android.Manifest.permission.READ_CONTACTS)
        if (this.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(android.Manifest.permission.READ_PHONE_STATE)
        // the caller's number reaches PhoneCallReceiver only with the call log permission (Android 9 on)
        if (this.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(android.Manifest.permission.READ_CALL_LOG)
        // Granted means none of the three permissions is missing.
        val isGranted = permissionList.size == 0
        if (onlyCheck) {
            if (isGranted) return
            // NOT Granted
            PrefUtil.setConfigString("setting.noti.absent_noti", "0")
            var showExplain = false
            for (permission in permissionList) {
                // If even one missing permission wants a rationale, the explanation is shown first
                // and the request is sent after it is dismissed.
                if (shouldShowRequestPermissionRationale(permission)) {
                    showExplain = true
                }
            }
            if (showExplain) {
                showMessage(getString(R.string.etc_permission_absent)) {
                    if (Build.VERSION.SDK_INT < 23)
                        return@showMessage
                    requestPermissions(permissionList.toTypedArray(), 27)
                }
            } else {
                requestPermissions(permissionList.toTypedArray(), 27)
            }
        } else {
            // Every permission was granted, so the stored setting is turned back on.
            if (isGranted) {
                PrefUtil.setConfigString("setting.noti.absent_noti", "1")
                return
            }
            // Only the on-screen row is reset here; the stored value was already set to "0" when
            // the request was made.
            val item = findSelectedListItem("setting.noti.absent_noti")!!
            item.value = "0"
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Linear search over the filtered rows; it returns null for a key removed by
     * initConfigListData, so callers using !! must pass keys that are never filtered.
     */
    private fun findSelectedListItem(key: String): ConfigListItem? {
        for (item in selectedListItems) {
            if (key == item.key) {
                return item
            }
        }
        return null
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun getScreenName(): String {
        return "settings"
    }

    /**
     * The first resume comes right after initContentView built the list, so the redraw is skipped
     * once.
     */
    private var isFirstResume = true
    override fun onContentViewResume() {
        super.onContentViewResume()
        if (this.isFirstResume) {
            isFirstResume = false
            return
        }
        // Later resumes redraw so that rows depending on outside state, such as usage access or
        // permissions, are shown again.
        adapter.notifyDataSetChanged()
    }

    override fun handleOnSelectPhotoResult(selector: PhotoSelector, reqId: Int, isSucceeded: Boolean, photoUries: Array<Uri>?): Boolean {
        // Request id 3 matches the first argument passed to MultiPhotoSelector in
        // inputNewProfileImage; other ids fall through to the base class.
        if (reqId == 3) {
            onPhotoLoaded(photoUries)
            return true
        }
        return super.handleOnSelectPhotoResult(selector, reqId, isSucceeded, photoUries)
    }

    private fun onPhotoLoaded(photoUris: Array<Uri>?) {
        // Only the first chosen photo is used; a null or empty result does nothing.
        if (photoUris == null || photoUris.isEmpty()) return
        val photoUri = photoUris[0].toString()

        val stateData = arrayOf(PhotoStateData(photoUri))
        showLoadingPopupView()
        val cmd2 = LoadPhotoCommand(stateData, 1024, 160, 160, false)
        cmd2.listener { command ->
            if (this.isActivityDestroyed) return@listener

            this.hideLoadingPopupView()
            val data = (command as LoadPhotoCommand).photoList[0]
            // Both the full image and its thumbnail are needed for the upload; if either is
            // missing, the low-memory message is shown instead.
            if (data.bitmap == null || data.thumbnail == null) {
                showMessage(getString(R.string.photo_alert_low_memory));
            } else {
                // The current nickname is resent with the new image.
                sendSetProfileReuqest(MyProfile.mpProfile!!.getNickname(true), data.bitmap, data.thumbnail)
            }
        }.execute()
    }

    /**
     * After the base class reloads user data, redraw so the account and SNS rows show the new
     * profile.
     */
    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)
        adapter.notifyDataSetChanged()
    }

    private fun initControls() {
        // The anonymous adapter adds three custom rows, per-key side effects, dynamic list strings
        // and a usage-access mask on top of ConfigItemAdapter.
        adapter = object : ConfigItemAdapter(this, selectedListItems) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = this.getItem(position) as ConfigListItem
                if ("account" == item.key) {
                    // Custom rows are inflated fresh on each call and ignore convertView, so the
                    // cell init methods always bind against a new view.
                    val layout = safeInflate(R.layout.row_config_account, parent)
                    initAccountCell(layout)
                    return layout
                }
                if ("userAuth" == item.key) {
                    val layout = safeInflate(R.layout.row_config_user_auth, parent)
                    initUserAuthCell(layout)
                    return layout
                }
                if ("petcafe" == item.key) {
                    val layout = safeInflate(R.layout.row_config_petcafe, parent)
                    initPetCafeCell(layout)
                    return layout
                }
                return super.getView(position, convertView, parent)
            }

            // Called after a row's value changes; each branch pushes the new value to the part of
            // the app that uses it. Keys without a branch need nothing beyond the stored value.
            override fun handleConfigItemChanged(item: ConfigListItem) {
                when (item.key) {
                    "setting.home.block_apps" -> {
                        // Several keys only tell PetService which action to apply; the service
                        // reads the updated settings itself.
                        PetService.startService(this@SettingActivity, "pet.action.update.blocked")
                    }
                    "setting.home.show_noti_control", "setting.home.enable_touch_pet", "setting.home.visible_pet" -> {
                        PetService.startService(this@SettingActivity, "pet.action.update.notification")
                    }
                    "setting.noti.use_friend_noti" -> {
                        // 친구 알림 설정
                        sendSetNotification(!MyProfile.mpProfile.friendNoti)
                    }
                    "setting.home.battery.rate" -> {
                        AppConfig.updateBatteryUsage()
                    }
                    "setting.noti.absent_noti" -> {
                        // Turning the setting off needs no permission, so only the switch to "1"
                        // triggers the check.
                        if ("1" == item.value) {
                            // request permissions!
                            checkAbsentPermissions(true)
                        }
                    }
                    "setting.home.use.fence" -> {
                        PetService.startService(this@SettingActivity, "pet.action.fence.mode")
                    }
                    "setting.home.flee" -> {
                        // Event 23 is broadcast so listeners elsewhere pick up the flee setting.
                        EventDispatcher.dispatchEvent(23, null)
                    }
                    "setting.home.show_exclamation" -> {
                        // The flag is kept in ExclamationMngr so it takes effect without rereading
                        // settings.
                        ExclamationMngr.canShow = "1" == item.value
                    }
                    "setting.home.touch_voice" -> {
                        // Microphone permission is checked only when voice is switched on.
                        if ("1" == item.value) {
                            // request mic permission
                            checkAudioPermissions(true)
                        }
                    }
                    "setting.noti.pet_sound" -> {
                        val isEnabled = "1" == item.value
                        SoundManager.updateSoundSetting(isEnabled)
                    }
                    "setting.user.gender" -> {
                        // The stored value is used as an index into UserGender; a non-numeric or
                        // null value falls back to index 0. Any numeric value must be a valid
                        // index.
                        MString.userGender = MString.UserGender.values()[item.value?.toIntOrNull() ?: 0]
                    }
                    "setting.balloon.interest" -> {
                        GlobalStateManager.updateTimeStateEnable()
                    }
                    "setting.sensor.use_sensor" -> {
                        PetService.startService(this@SettingActivity, "pet.action.update.sensor")
                    }
                }
            }

            // The version row lists its single version string, and block-apps lists installed
            // launcher apps: package names when isValue is true, labels otherwise.
            override fun getListItemStrings(item: ConfigListItem, isValue: Boolean): Array<String>? {
                if ("setting.app.version" == item.key) {
                    return appVersionList
                } else if ("setting.home.block_apps" == item.key) {
                    return getAllAppsStrings(isValue)
                }
                return super.getListItemStrings(item, isValue)
            }

            // Returns an overlay asking for usage access, or null when usage stats are already
            // enabled.
            override fun createMaskView(item: ConfigListItem): View? {
                if (AppUtil.checkUsageStatOn(this@SettingActivity)) return null
                // The flee row gets a downward arrow below the text; every other masked row gets
                // an upward arrow above it.
                var guideUp = "setting.home.flee" != item.key
                var convertView = safeInflate(R.layout.view_helper_mask)
                val tvGuide = convertView.findViewById<TextView>(R.id.tv_helper_guide)
                val img = ImageUtil.getDrawable(context,
                    if (guideUp) R.drawable.img_guide_arrow_up else R.drawable.img_guide_arrow)!!
                img.setBounds(0, 0, img.intrinsicWidth, img.intrinsicHeight)
                if (guideUp)
                    tvGuide.setCompoundDrawables(null, img, null, null)
                else
                    tvGuide.setCompoundDrawables(null, null, null, img)
                // Tapping the mask starts the same helper action as the accessibility row.
                convertView.setOnClickListener {
                    onHellopetAccesibility()
                }
                return convertView
            }

        }
        // The click handler is routed through handleOnItemClick.
        listView = this.findViewById(R.id.list_view)
        listView!!.adapter = this.adapter
        listView!!.setOnItemClickListener { parent, view, position, id -> this.handleOnItemClick(view, position, id) }
        // add footer
        val margin = getDp2px(10.0f)
        val tvCopyright = TextView(this)
        tvCopyright.setText(R.string.app_copyright)
        tvCopyright.setTextColor(0xFF808080.toInt())
        tvCopyright.setTextSize(11.0f)
        tvCopyright.setPadding(margin, margin, margin, margin)
        listView!!.addFooterView(tvCopyright)
    }

    // request permissions!
    internal fun checkAudioPermissions(onlyCheck: Boolean) {
        // Same pattern as checkAbsentPermissions, with code 26 and RECORD_AUDIO, applied to the
        // touch_voice setting.
        if (Build.VERSION.SDK_INT < 23) return

        // Only RECORD_AUDIO is needed, so one check decides the result.
        val isGranted = this.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (onlyCheck) {
            if (isGranted) return
            // NOT Granted
            PrefUtil.setConfigString("setting.home.touch_voice", "0")
            // The stored touch_voice value was just forced to "0"; the request's result comes back
            // as code 26 and calls this method with onlyCheck false.
            requestPermission(
                android.Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio,
                26)
        } else {
            // Granted after the request, so voice is switched back on in storage.
            if (isGranted) {
                PrefUtil.setConfigString("setting.home.touch_voice", "1")
                return
            }
            // Denied: the row is set to "0" to match the stored value.
            val item = findSelectedListItem("setting.home.touch_voice")!!
            item.value = "0"
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Sends the wanted friend-notice state as "Y" or "N"; the reply goes to
     * handleSetNotificationCommand.
     */
    internal fun sendSetNotification(isFriendNoti: Boolean) {
        showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("SetNotification"))
        cmd.param("friendNoti", if (isFriendNoti) "Y" else"N")
            .tag(CID_SET_NOTIFICATION).listener(this).execute()
    }

    /**
     * On failure, the row is rebuilt from the unchanged profile, which undoes the user's toggle
     * before the error is shown.
     */
    private fun handleSetNotificationCommand(command: JSONCommand) {
        if (!command.isSucceeded) {
            // restore
            updateFriendNotification()
            showMessage(command.errorMsg)
            return
        }
        // On success, the profile's flag is flipped to match what the server accepted. For
        // example, if friendNoti was false (row "1"), toggling sends "Y", and on success
        // friendNoti becomes true and the row shows "0".
        MyProfile.mpProfile.friendNoti = !MyProfile.mpProfile.friendNoti
        updateFriendNotification()
    }

    private fun updateFriendNotification() {
        // Always derives the row from MyProfile, so the screen can never drift from the profile's
        // state.
        val item = findSelectedListItem("setting.noti.use_friend_noti")!!
        item.value = if (MyProfile.mpProfile!!.friendNoti) "0" else "1"
        adapter.notifyDataSetChanged()
    }

    /**
     * Binds the two pet-cafe checkboxes directly to their stored values, which default to "1";
     * they skip the adapter's change handling.
     */
    internal fun initPetCafeCell(convertView: View) {
        val chkComment = convertView.findViewById<CheckBox>(R.id.check_value_comment)
        // isChecked is set before the listener is attached, so filling in the initial state does
        // not write it back.
        chkComment.isChecked = "1" == PrefUtil.getConfigString("setting.noti.petcafe.comment", "1")
        chkComment.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefUtil.setConfigString("setting.noti.petcafe.comment", if (isChecked) "1" else "0")
        }
        val chkFriend = convertView.findViewById<CheckBox>(R.id.check_value_friend)
        chkFriend.isChecked = "1" == PrefUtil.getConfigString("setting.noti.petcafe.friend", "1")
        chkFriend.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefUtil.setConfigString("setting.noti.petcafe.friend", if (isChecked) "1" else "0")
        }
    }

    /**
     * Collects the launchable apps once, off the main flow; results are read by the listener in
     * loadAppNameList.
     */
    inner class GetAppNameCommand : ThreadCommand() {
        var packageNames = arrayOf<String>()
        var appNames = arrayOf<String>()

        override suspend fun handleCommandProc() {
            val packageManager = this@SettingActivity.packageManager
            val packList = ArrayList<String>()
            val appList = ArrayList<String>()
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Queries activities that answer MAIN plus LAUNCHER, that is, the apps shown in a
            // launcher.
            val pkgAppsList = ArrayList(packageManager.queryIntentActivities(mainIntent, 0))

            // remove duplicated packages
            val hasDupMap = HashMap<String, Boolean>()
            // A package with several launcher activities is kept once, with its first activity.
            // For example, two entries for the same package yield one package name and the first
            // entry's label.
            val list = java.util.ArrayList<ResolveInfo>()
            for (info in pkgAppsList) {
                if (hasDupMap.containsKey(info.activityInfo.packageName) == false) {
                    hasDupMap.put(info.activityInfo.packageName, true)
                    list.add(info)
                }
            }
            // Fills both lists in the same order so that labels and package names stay
            // index-aligned.
            for (info in list) {
                val title = info.loadLabel(packageManager).toString()
                packList.add(info.activityInfo.packageName)
                appList.add(title)
            }
            this.packageNames = packList.toTypedArray()
            this.appNames = appList.toTypedArray()
        }
    }

    /**
     * Returns package names as stored values and app labels for display; both are empty before
     * loading finishes.
     */
    internal fun getAllAppsStrings(isValue: Boolean): Array<String> {
        return if (isValue)  packageNames else appNames
    }

    /**
     * Action rows are handled by key first and return early; only the remaining List and MultiList
     * rows open choice dialogs.
     */
    private fun handleOnItemClick(view: View, position: Int, id: Long) {
        if (position >= adapter.count) return
        val item = adapter.getItem(position) as ConfigListItem
        // The version row has type List but must not open a dialog, so it returns before the type
        // switch.
        if ("setting.app.version" == item.key) {
            return
        }
        if ("setting.app.report.bug" == item.key) {
            onClickBugReport()
            return
        }
        if ("setting.app.coupon" == item.key) {
            onClickPromotion("")
            return
        }
        if ("setting.app.agreement" == item.key) {
            onClickAgreement()
            return
        }
        if ("setting.app.privacy" == item.key) {
            onClickPrivacy()
            return
        }
        if ("setting.app.accessibility" == item.key) {
            onHellopetAccesibility()
            return
        }
        if ("petControl" == item.key) {
            showPetControlPopup()
            return
        }
        if ("setting.deregister" == item.key) {
            handleDeregister(false)
            return
        }

        // CheckBox rows and anything else fall through with no extra action here.
        when (item.itemType) {
            ConfigItemType.List -> {
                adapter.showListItemDialog(this@SettingActivity, item)
            }
            ConfigItemType.MultiList -> {
                adapter.showMultiListItemDialog(this@SettingActivity, item)
            }
            else -> {
            }
        }
    }

    /**
     * Asks PetService to start its helper flow; the application context is used because the
     * service call does not need this screen.
     */
    internal fun onHellopetAccesibility() {
        PetService.startService(applicationContext, "pet.action.start.helper")
    }

    /**
     * Two-step confirmation: the first call (false) shows the second-level message, its OK calls
     * again with true to show the final warning, and only that OK sends the request.
     */
    private fun handleDeregister(deregister: Boolean) {
        var message = ""
        if (deregister) {
            message = getString(R.string.setting_alert_deregister)
        } else {
            message = getString(R.string.setting_alert_deregister_2)
        }
        // Cancel is null at both steps, so backing out at either step leaves the account
        // untouched.
        showConfirmMessage(message, { dlg ->
            if (!deregister) {
                handleDeregister(true)
            } else {
                sendDeregister()
            }
        }, null).buttonText(PopupButtonType.OK, getString(R.string.setting_button_deregister))
    }

    /**
     * The reply reaches handleDeregisterCommand, which logs out on success.
     */
    private fun sendDeregister() {
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("Deregister"))
            .tag(CID_DEREGISTER).listener(this).execute()
    }

    private fun showPetControlPopup() {
        PetControlPopupView(this, popupController as LightPopupViewController).show()
    }

    /**
     * Binds the annotated account fields against this freshly inflated row, then fills them from
     * MyProfile.
     */
    internal fun initAccountCell(parentView: View) {
        // The lateinit view fields point at the latest inflated row, so they must be rebound each
        // time before they are used.
        AnnotationUtil.connectViewIds(this, parentView)
        tvAccountNickname.setText(MyProfile.mpProfile!!.getNickname(false))
        var strAcount = getString(R.string.setting_ui_account_no)
        // The account-number text is a format string filled with memberUid.
        strAcount = String.format(strAcount, MyProfile.memberUid)
        tvAccountId.setText(strAcount)

        Constants.setProfileImage(ivUserProfile, MyProfile.mpProfile!!.profileImage)
    }

    /**
     * Shows which SNS accounts are linked: the warning text depends on whether any link exists,
     * and the buttons' selected state marks each linked service.
     */
    internal fun initUserAuthCell(parentView: View?) {
        AnnotationUtil.connectViewIds(this, parentView!!)
        val isSNSConnected = MyProfile.mpProfile!!.isSNSConnected()
        val tvWarning = parentView!!.findViewById<TextView>(R.id.tv_sns_warning)
        tvWarning.setText(if (isSNSConnected) R.string.setting_item_connect_account_warning_on else R.string.setting_item_connect_account_warning_off)
        // In a Korean locale the Facebook button is visible only while Facebook is linked, so
        // there it can only be used to disconnect.
        if (StringUtil.isKoreanLocale()) {
            val isFBConnected = MyProfile.mpProfile!!.isFacebookConnected
            if (isFBConnected) {
                btnSettingFacebook.setSelected(isFBConnected)
                btnSettingFacebook.setVisibility(View.VISIBLE)
            } else {
                btnSettingFacebook.setVisibility(View.GONE)
            }
        } else {
            val isFBConnected = MyProfile.mpProfile!!.isFacebookConnected
            btnSettingFacebook.setSelected(isFBConnected)
        }
        // The Google button is shown everywhere; selected means linked.
        val isGPConnected = MyProfile.mpProfile!!.isGoogleConnected
        btnSettingGoogle.setSelected(isGPConnected)
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    /**
     * Asks for a new nickname limited to max_name_length and trims leading and trailing
     * whitespace; an empty result sends the profile request without a nickname.
     */
    @OnClick(R.id.text_acccount_nickname)
    fun inputNewNickname() {
        showEditMessage(
            getString(R.string.setting_alert_edit_nickname),
            getString(R.string.setting_alert_edit_nickname_desc),
            "",
            ""
        ) { text ->
            val nickname = text.trim { it <= ' ' }
            sendSetProfileReuqest(nickname, null, null)
        }.maxLength(resources.getInteger(R.integer.max_name_length))
    }

    /**
     * Shared by nickname, photo and SNS-import flows. It truncates the name, stops if WordManager
     * returns a non-empty bad-word message, then uploads the name if non-empty and the images if
     * given. profileImage requires a thumbnail, or the !! throws.
     */
    private fun sendSetProfileReuqest(nickname: String, profileImage: Bitmap?, thumbnail: Bitmap?) {
        var nicknameTmp = nickname
        // A name longer than the limit is cut to exactly max_name_length characters.
        if (nicknameTmp.length > resources.getInteger(R.integer.max_name_length)) {
            nicknameTmp = nicknameTmp.substring(0, resources.getInteger(R.integer.max_name_length))
        }
        val badWord = WordManager.checkBadWords(nicknameTmp)
        if (badWord.isNotEmpty()) {
            showMessage(badWord)
            return
        }

        this.showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("SetProfile"))
        // The user-data serial is added before the profile parameters.
        MyProfile.addUserDataSerial(cmd, 0, false)
        if (nicknameTmp.isNotEmpty()) cmd.param("nickname", nicknameTmp)
        if (profileImage != null) {
            cmd.param("image", "image.jpg", profileImage, false)
                .param("thumb", "thumb.jpg", thumbnail!!, false)
        }
        // The sent nickname rides along as command data, so handleSetProfileCommand can apply it
        // when the reply body is empty.
        cmd.tag(CID_SET_PROFILE).data(nicknameTmp).listener(this@SettingActivity).execute()
    }

    /**
     * On success an empty body means only the nickname changed, and it is applied locally;
     * otherwise the body is full login data and replaces the profile.
     */
    private fun handleSetProfileCommand(command: JSONCommand) {
        if (!command.isSucceeded) {
            this.showMessage(command.errorMsg)
            return
        }
        if (command.getBody().length() == 0) {
            MyProfile.mpProfile!!.changeNickname(command.data as String)
        } else {
            MyProfile.setLoginData(command.getBody(), false)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Both the profile image and the edit label start a camera capture into a new photo file; the
     * result returns through handleOnSelectPhotoResult with id 3.
     */
    @OnClick(ids = [R.id.image_user_profile, R.id.text_edit])
    fun inputNewProfileImage() {
        val photoFile = Constants.getNewPhotoFilename(true)
        val selector = MultiPhotoSelector(3, 28, 1, false)
        selectPhotoFromCamera(selector, photoFile)
    }

    /**
     * Opens the bug report screen on top of settings.
     */
    private fun onClickBugReport() {
        this.startActivity(Intent(this, BugReportActivity::class.java))
    }

    /**
     * Agreement and privacy rows open URLs taken from string resources.
     */
    private fun onClickAgreement() {
        val url = getString(R.string.etc_url_agreement)
        AppUtil.executeUrl(this, url)
    }

    private fun onClickPrivacy() {
        val url = getString(R.string.etc_url_privacy)
        AppUtil.executeUrl(this, url)
    }

    /**
     * Shows a numeric field limited to 19 characters, which is 16 digits plus 3 dashes; the text
     * is passed back in when the length check fails.
     */
    private fun onClickPromotion(promotionCode: String) {
        val view = showEditMessage("", getString(R.string.setting_alert_coupon), promotionCode, "XXXX-XXXX-XXXX-XXXX") { text ->
            sendPromotionCode(text)
        }.maxLength(19).inputType(InputType.TYPE_CLASS_NUMBER)
        // formats the input as XXXX-XXXX-XXXX-XXXX
        val edit = view.control()
        // Re-inserts dashes after each group of four digits on every edit and shifts the cursor by
        // the number of characters added or removed.
        view.textWatcher(object : SimpleTextWatcher(edit) {
            var doing = false
            override fun afterTextChanged(s: Editable) {
                // setText below fires this watcher again; the doing flag makes that nested call
                // return at once.
                if (this.doing) return
                this.doing = true
                val cursorPos = edit!!.selectionStart
                val orgText = edit!!.text.toString()
                val orgLength = orgText.length
                // Dashes are stripped first, so any edit regroups from raw digits.
                val editedText = orgText.replace("-", "")
                var tempText = editedText
                var newText = ""
                // Strictly greater than 4, so a dash appears only once a fifth digit exists. For
                // example, "12345" becomes "1234-5", while "1234" stays unchanged.
                while (tempText.length > 4) {
                    if (newText.isNotEmpty()) newText += "-"
                    newText += tempText.substring(0, 4)
                    tempText = tempText.substring(4)
                }
                // Appends the final group of up to four digits; 16 digits give
                // "1234-5678-9012-3456".
                if (tempText.isNotEmpty()) {
                    if (newText.isNotEmpty()) newText += "-"
                    newText += tempText.substring(0, tempText.length)
                }
                val newLength = newText.length
                if (orgText != newText) {
                    edit!!.setText(newText)
                    // The cursor moves by the length change; in the "12345" case the cursor at 5
                    // moves to 6, past the new dash.
                    edit!!.setSelection(cursorPos + newLength - orgLength)
                }
                this.doing = false
            }

        })
    }

    /**
     * Only a complete 19-character code is sent; a shorter one shows a message and reopens the
     * dialog with the typed text.
     */
    private fun sendPromotionCode(code: String) {
        if (code.length != 19) {
            showMessage(getString(R.string.setting_alert_coupon_length)) {
                onClickPromotion(code)
            }
            return
        }
        this.showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("SetPromotionCode"))
        cmd.param("pCode", code).tag(CID_SET_PROMOTION_CODE).listener(this).execute()
    }

    /**
     * On success the reply body holds login data that refreshes the profile, and the server
     * message in errorMsg is shown as well.
     */
    private fun handleSetPromotionCodeCommand(command: JSONCommand) {
        if (!command.isSucceeded) {
            this.showMessage(command.errorMsg)
            return
        }

        MyProfile.setLoginData(command.getBody(), false)
        showMessage(command.errorMsg)
    }

    /**
     * When Facebook is not linked, this starts linking it; when it is linked, it asks to
     * disconnect.
     */
    @OnClick(R.id.btn_setting_facebook)
    fun onClickFacebook() {
        if (!MyProfile.mpProfile!!.isFacebookConnected) {
            this.connectSNS(SNSAccountType.Facebook, false)
        } else {
            var message = getString(R.string.setting_alert_disconnect_facebook)
            // An extra warning is added when Google is not linked either, since this would remove
            // the last SNS link.
            if (!MyProfile.mpProfile!!.isGoogleConnected)
                message += getString(R.string.setting_alert_warning_disconnect)
            showConfirmMessage(message, { dialog ->
                this.sendDisconnectRequest(SNSAccountType.Facebook)
            }, null)
        }
    }

    /**
     * Mirrors onClickFacebook with Google and Facebook swapped.
     */
    @OnClick(R.id.btn_setting_google)
    fun onClickGooglePlus() {
        if (!MyProfile.mpProfile!!.isGoogleConnected) {
            this.connectSNS(SNSAccountType.Google, false)
        } else {
            var message = getString(R.string.setting_alert_disconnect_google)
            if (!MyProfile.mpProfile!!.isFacebookConnected)
                message += getString(R.string.setting_alert_warning_disconnect)
            showConfirmMessage(message, { dialog ->
                this.sendDisconnectRequest(SNSAccountType.Google)
            }, null)
        }
    }

    private fun sendDisconnectRequest(accountType: SNSAccountType) {
        showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("DisconnectExternalAuth"))
        // The server gets "G" for Google and "F" for any other type.
        cmd.param("type", if ( accountType == SNSAccountType.Google) "G" else "F")
            .tag(CID_DISCONNECT).listener(this).execute()
    }

    /**
     * Either way all user data is reloaded so the rows reflect the server; on failure this happens
     * only after the error message is dismissed.
     */
    private fun handleDisconnectCommand(command: JSONCommand) {
        if (!command.isSucceeded) {
            showMessage(command.errorMsg) {
                requestAllUserData(true, 0)
            }
        } else {
            requestAllUserData(true, 0)
        }
    }

    /**
     * Codes 26 and 27 were sent by checkAudioPermissions and checkAbsentPermissions; each re-runs
     * its check in result mode, which reads the permission state again instead of grantResults.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            26 -> {
                checkAudioPermissions(false)
            }
            27 -> {
                checkAbsentPermissions(false)
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Sends the SNS identity and token; the reply goes to handleConnectSNSCommand.
     */
    private fun sendConnectSNSAccount(requestResult: SNSAccountActivity.SNSRequestResult) {
        this.showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("SyncExternalAuth"))
        MyProfile.addUserDataSerial(cmd, 191, false)
        // loginType "S" is added only for Google logins.
        if (requestResult.snsAccountType == SNSAccountType.Google) {
            cmd.param("loginType", "S")
        }
        // Set only after the user confirms overwriting in handleConnectSNSCommand.
        if (overwriteSNSAccount) {
            cmd.param("overWrite", "Y")
        }
        // The SNS result must carry a profile uid and a token, or these !! throw.
        cmd.param("userId", requestResult.myProfile!!.getUid()!!)
            .param("token", requestResult.authToken!!)
            .param("type", requestResult.SNSAccountTypeStr)
            .tag(CID_CONNECT_SNS).listener(this).execute()
    }

    /**
     * Single entry point for all JSONCommand replies of this screen.
     */
    override fun onCommandCompleted(command: Command) {
        // Replies can arrive after the screen closed; nothing, not even the loading popup, is
        // touched then.
        if (this.isActivityDestroyed) return
        hideLoadingPopupView()
        val cmd = command as JSONCommand
        // When checkNeedUpdate returns true it has handled the reply, and no handler runs.
        if (checkNeedUpdate(cmd))
            return

        when (command.tag) {
            CID_CONNECT_SNS -> handleConnectSNSCommand(cmd)
            CID_DEREGISTER -> handleDeregisterCommand(cmd)
            CID_DISCONNECT -> handleDisconnectCommand(cmd)
            CID_SET_PROMOTION_CODE -> handleSetPromotionCodeCommand(cmd)
            CID_SET_PROFILE -> handleSetProfileCommand(cmd)
            CID_SET_NOTIFICATION -> handleSetNotificationCommand(cmd)
        }
    }

    /**
     * Clears the overwrite flag and signs out of both SNS adapters; the link already lives on the
     * server.
     */
    private fun signoutSNSAccount() {
        overwriteSNSAccount = false
        super.signOutAdapter(googleAdapter as OAuthAdapter)
        super.signOutAdapter(fbAdapter as OAuthAdapter)
    }

    /**
     * Handles the sync reply. On failure it signs out, shows the error, then reloads data. When
     * the returned memberUid matches, it applies the login data and offers a profile import. A
     * different memberUid means the SNS account belongs to another member.
     */
    private fun handleConnectSNSCommand(command: JSONCommand) {
        if (!command.isSucceeded) {
            signoutSNSAccount()
            showMessage(command.errorMsg) {
                requestAllUserData(true, -1)
            }
            return
        }
        // The server's member id for this SNS account; it is compared with the signed-in member
        // below.
        val memberUid = JSONUtil.getJsonString(command.getBody(), "memberUid", "")!!
        val responseData = command.getBody()
        // A mismatch with an existing SNS link on this profile is refused; without a link, the
        // user picks between the two accounts.
        if (memberUid != MyProfile.memberUid) {
            // can need overwriting.
            if (MyProfile.mpProfile!!.isSNSConnected()) {
                // Cannot overwrite. you have already connected another SNS account
                showMessage(getString(R.string.setting_alert_duplicate_account))
                adapter.notifyDataSetChanged()
                return
            }
            needClearDefaultSNS = true
            // OK ("use existing") switches this device to the SNS account's member; Cancel
            // ("overwrite") asks a second confirmation before reconnecting with overWrite=Y.
            showConfirmMessage(getString(R.string.setting_alert_overwrite_account),
                { dlg ->
                    // 기본계정 사용
                    needClearDefaultSNS = false
                    // The stored last-GCM date key is removed when switching members.
                    PrefUtil.removeValue(PushNotiManager.getLastGCMDateKey())
                    // responseData was captured outside the dialog because this lambda runs after
                    // the user answers.
                    MyProfile.mpProfile!!.changeMemberUid(JSONUtil.getJsonString(responseData, "memberUid", "")!!)
                    MyProfile.setLoginData(responseData, true)
                    // Event 15 is broadcast after the login data is replaced.
                    EventDispatcher.dispatchEvent(15, null)
                    adapter.notifyDataSetChanged()
                    checkNicknameEmpty(true)
                    // signout from sns account
                    signoutSNSAccount()
                },
                { dlg ->
                    // 덮어쓰기
                    showConfirmMessage("", getString(R.string.setting_alert_warning_overwrite),
                        { dlg ->
                            // overwrite!
                            overwriteSNSAccount = true
                            // The reconnect goes back through connectSNS with the flag set, so the
                            // next sendConnectSNSAccount includes overWrite=Y; the second dialog's
                            // cancel re-runs this handler to show the first choice again.
                            val requestResult = requestResult
                            connectSNS(requestResult!!.snsAccountType!!, true)
                        },
                        { dlg ->
                            // ask again
                            handleConnectSNSCommand(command)
                        },
                        4)
                })
                .buttonText(PopupButtonType.OK, getString(R.string.setting_button_use_existing))
                .buttonText(PopupButtonType.Cancel, getString(R.string.setting_button_overwrite))
                .buttonGravity(PopupButtonType.OK, Gravity.LEFT)
        } else {
            MyProfile.setLoginData(command.getBody(), false)
            checkNicknameEmpty(true)

            // signout from sns account
            signoutSNSAccount()
        }
        // This runs right away, before any dialog above is answered; each dialog branch redraws
        // again itself.
        adapter.notifyDataSetChanged()
    }

    /**
     * Offers to import the SNS nickname and picture. It is skipped if the profile was already
     * edited or there is no successful SNS result; withConfirm asks first, and the confirmation
     * calls back with false.
     */
    private fun checkNicknameEmpty(withConfirm: Boolean) {
        if (MyProfile.mpProfile.isProfileModified) return
        if (requestResult == null || requestResult!!.isSucceeded == false) return    // no sns data

        if (withConfirm) {
            showConfirmMessage(getString(R.string.setting_alert_confirm_import_profile), { dlg ->
                checkNicknameEmpty(false)
            }, null)
            return
        }

        val myProfile = requestResult!!.myProfile
        // With no picture URL only the SNS name is sent; otherwise the picture is downloaded
        // first.
        if (StringUtil.isEmpty(myProfile!!.profileUrl)) {
            sendSetProfileReuqest(myProfile.getCheckedName(), null, null)
            return
        }

        downloadSNSProfileImage(myProfile.profileUrl)
    }

    /**
     * Downloads on Dispatchers.IO, makes a 160 px thumbnail when the download succeeds, and passes
     * both bitmaps as a Pair in command data.
     */
    private fun downloadSNSProfileImage(url: String) {
        this.showLoadingPopupView()
        ThreadCommand().threadProc { command ->
            val newProfile = Constants.getNewPhotoFilename(true)
            val profileImage = ImageUtil.downloadImageFromUrl(url, newProfile, false)
            // The thumbnail is null whenever the download returned null.
            val thumbnail = if ( profileImage != null ) ImageUtil.createThumbnail(profileImage, 160) else null
            command.data(Pair(profileImage, thumbnail))
        }.dispatcher(Dispatchers.IO).listener { command ->
            hideLoadingPopupView()

            val pair = command.data as Pair<Bitmap?, Bitmap?>
            if (command.data == null) {
                sendSetProfileReuqest(requestResult!!.myProfile!!.getCheckedName(),
                    null, null)
            } else {
                // When the download failed, pair.first is null, so sendSetProfileReuqest sends the
                // SNS name alone.
                sendSetProfileReuqest(requestResult!!.myProfile!!.getCheckedName(),
                    pair.first, pair.second)
            }
        }.execute()
    }

    /**
     * Clears local mission data and the login, restarts PetService so it runs without the old
     * account, opens the main menu and closes settings.
     */
    private fun processLogout() {
        RawData.current.deleteMissionData()
        MyProfile.logout()

        // restart service
        PetService.stopService(this)
        PetService.startService(this, "pet.action.update.notification")
        MainActivity.startMainMenu(this, "")
        finish()
    }

    /**
     * Logs out only on success; a failed deregister shows the error and keeps the account signed
     * in.
     */
    private fun handleDeregisterCommand(command: JSONCommand) {
        if (!command.isSucceeded) {
            showMessage(command.errorMsg)
            return
        }
        processLogout()
    }
}
