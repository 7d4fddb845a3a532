/*
 * Adds pet-specific behaviour to the balloon-capable object control. It keeps each pet's on-screen
 * position and boolean states in per-pet files, and moves older-format files into the newer format
 * the first time they are loaded. It also shows hearts, daily gifts, exclamation popups and speech
 * indicators as decoration views. Setting userPetInfo triggers the state load, and deco views
 * report back through notifyAddDecoView and notifyRemoveDecoView, which clear the matching field
 * and, for hearts, record cool-down times and save state. The companion heartPool is shared by all
 * instances, so a showing heart can be rebuilt when a control is recreated before the heart
 * expires.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.os.SystemClock
import android.util.AttributeSet

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.AddHeartInfo
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.InteractiveLog
import com.qualavik.mylittlepet.data.PetHeartCoolTime
import com.qualavik.mylittlepet.data.ScenarioHistory
import com.qualavik.mylittlepet.data.TAG_HEART
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.TAG_DECO
import com.qualavik.mylittlepet.global.GlobalStateManager
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.util.NetUtil

import java.util.Locale

/**
 * Holds one field per kind of decoration view. While heartDecoView, giftDecoView or
 * exclamationDecoView is set, addHeart does nothing, and notifyRemoveDecoView resets each field to
 * null when its view goes away.
 */
class PetControl : ObjBalloonControl {
    companion object {
        /**
         * Heart info keyed by pet uid and shared by every instance. notifyAddDecoView writes an
         * entry, and onObjResourceResult and notifyRemoveDecoView remove it.
         */
        var heartPool = HashMap<String, AddHeartInfo>()
        /**
         * For example, a hungry scenario that ends after 5000 ms updates the feed time, while one
         * that ends after 2000 ms only resets the timer.
         */
        private const val HUNGRY_EVENT_DURATION: Long = 3 * 1000    // 배고픔 시나리오 종료시 먹이준 시간 업데이트까지 걸리는 시간

        /**
         * Writes a starting state file for a pet. Only keys mapped to true are kept, under
         * "state", in the same PetState_<uid>2.dat name that getPetStateDataFilename(false) builds
         * when objId equals the uid, so loadPetState reads them back.
         */
        fun setInitialState(petUid: String, initialState: HashMap<String, Boolean>) {
            val output = PersistentBundle()
            var stateBundle: PersistentBundle? = null
            var it = initialState.keys.iterator()

            if (Logger.canLog) Logger.writeLog (Logger.TAG_STATE, "Save Initial States")

            while (it.hasNext()) {
                it.next().let {
                    // The key comes from the map's own key set, so the lookup finds a value;
                    // entries mapped to false are skipped and never written.
                    if (initialState[it]!!) {
                        // Created lazily, so a map whose values are all false leaves stateBundle
                        // null.
                        if (stateBundle == null) stateBundle = PersistentBundle()
                        if (Logger.canLog) Logger.writeLog (Logger.TAG_STATE, "Save Initial State : key - $it")
                        (stateBundle as PersistentBundle).putBoolean(it, true)
                    }
                }
            }
            // The "state" slot receives null when no entry was true.
            output.putPersistent("state", stateBundle)

            val petStateDataFilename: String = AppInstance.context.filesDir.toString() + "/PetState_" + petUid +"2.dat"
            // Uses the same WriteBundleCommand path that the instance save methods use when
            // isSyncMode is false.
            WriteBundleCommand(output, petStateDataFilename).execute();
        }
    }

    /**
     * Assigning a value that is not == to the current one clears and reloads persisted states for
     * that pet. Assigning an equal value returns early and keeps the current state map.
     */
    var userPetInfo: UserPetInfo? = null
        set(value) {
            if (field == value) return
            field = value
            loadPetState()
        }


    /**
     * Checked by addHeart and by onObjResourceResult before any heart is shown or restored.
     */
    var canReceiveHeart = false

    /**
     * Null until canFly() first computes it from objId. After that the cached value is returned,
     * so a later objId change does not alter it.
     */
    private var canFly: Boolean? = null

    private var heartDecoView: HeartDecoView? = null
    private var inDateView: InDateDecoView? = null
    private var giftDecoView: DailyGiftBalloonDecoView? = null

    private var exclamationDecoView: BaseDecoView? = null

    /**
     * Wall-clock ms at which a hungry scenario started; 0 means no hungry scenario is being timed.
     */
    private var hungryScenarioTime: Long = 0
    /**
     * Y position as a fraction of background height that was last accepted as valid.
     * saveHomePetSetting writes this value instead of the current y while the fence state is set
     * and force is false.
     */
    var lastFenceRY: Float = 0.0f
        private set

    private var micDecoView: BaseDecoView? = null
    /**
     * Requested visibility only; the view itself is created by checkShowInDateView once resources
     * and the control are ready.
     */
    private var showInDateView = false

    constructor(context: Context, isDesktopMode: Boolean) : super(context, isDesktopMode) {    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun clearAll(needDetachSubView: Boolean) {
        // Hunger timing and the running scenario are closed out first, using this control's
        // currentScenario and scenarioStartTime, and only then does super.clearAll run.
        checkHungryScenarioFinished()
        currentScenario?.let { handleScenarioEnd(it, System.currentTimeMillis() - scenarioStartTime) }
        super.clearAll(needDetachSubView)

        inDateView = null
        // 말풍선 종료처리:
        if (heartDecoView != null) {
            heartDecoView = null
            // Dropping a showing heart here saves states and cool times asynchronously, without
            // the cool-down update that notifyRemoveDecoView performs.
            savePetState(false);
        }
        if (giftDecoView != null) {
            giftDecoView = null
        }
        closeMicDecoView()
    }

    fun canFly(): Boolean {
        if (canFly == null) {
            // True only for the four objId values listed; any other or null objId gives false.
            canFly = (objId == "1014" || objId == "1021" || objId == "1023" || objId == "1024")
        }
        return canFly!!
    }

    private fun getHomeSettingDataFilename(isOld: Boolean): String {
        // isOld true gives Pet_<objId>.dat and false gives Pet_<objId>2.dat. It requires
        // userPetInfo to be non-null.
        return context.filesDir.toString() + "/Pet_" + userPetInfo!!.objId + if (isOld) ".dat" else "2.dat"
    }

    private fun getPetStateDataFilename(isOld: Boolean): String {
        // Same naming scheme as the home setting file, with the PetState_ prefix.
        return context.filesDir.toString() + "/PetState_" + userPetInfo!!.objId + if (isOld) ".dat" else "2.dat"
    }

    // 홈 가구펫의 경우, 마지막 위치 복원:
    fun loadHomePetSetting() {
        // 별도로 값을 지정하지 않은 경우에는, 임의의 위치에 자동으로 표시한다.
        if (isDesktopMode && userPetInfo != null) {
            // The old-format file is checked first. When it exists it is converted and deleted, so
            // the newer file is read only once no old file remains.
            val setting_filename = getHomeSettingDataFilename(true)
            var need_random_settings = true

            if (FileUtil.fileExists(setting_filename)) { // 일단 옛버전 파일을 로딩해서 값을 변환한 뒤에 2번으로 공통처리:
                val classLoader: ClassLoader = context.classLoader
                val prefBundle = FileUtil.readBundleFromFile(classLoader, setting_filename)

                prefBundle?.let {
                    try {
                        val mapW = getBGWidth()
                        val mapH = getBGHeight()

                        // Missing keys fall back to a random fraction; for example, getRandomInt
                        // returning 300 gives x = 500 / 1000 = 0.5.
                        var px = it.getFloat("x", (200 + AppInstance.getRandomInt(600)) / 1000f)
                        var py = it.getFloat("y", (250 + AppInstance.getRandomInt(500)) / 1000f)

                        // X is clamped to 0..1 and y to 0.1..0.9, so a stored y of 0.95 becomes
                        // 0.9.
                        if (px < 0f) {
                            px = 0f
                        } else if (px > 1f) {
                            px = 1f
                        }

                        if (py < 0.1f) {
                            py = 0.1f
                        } else if (py > 0.9f) {
                            py = 0.9f
                        }

                        lastFenceRY = py;

                        // Fractions are scaled by the current background size, so x 0.5 on an
                        // 800-wide background places the pet at 400.
                        objPosition.x = (mapW * px).toInt()
                        objPosition.y = (mapH * py).toInt()

                        need_random_settings = false

                        // Rewrites the values synchronously in the new format. force is true so y
                        // is written even while the fence state is set, and the old file can then
                        // be deleted.
                        saveHomePetSetting(inDockingArea, true, true)
                    } catch (ex: Throwable) {
                    }
                }

                // 변환 끝났으니까 이 파일은 삭제한다:
                FileUtil.deleteFileWthBackup(setting_filename)
            } else {
                // Reached only when no old-format file exists; a null result leaves
                // need_random_settings true.
                val pref = PersistentMngr.readFromFile(getHomeSettingDataFilename(false))
                pref?.let {
                    try {
                        // Cleared before parsing, so an exception sets it back to true below and a
                        // random position is used.
                        need_random_settings = false

                        val mapW = getBGWidth()
                        val mapH = getBGHeight()

                        var px = it.getFloat("x", (200 + AppInstance.getRandomInt(600)) / 1000f)
                        var py = it.getFloat("y", (250 + AppInstance.getRandomInt(500)) / 1000f)
                        if (px < 0f) {
                            px = 0f
                        } else if (px > 1f) {
                            px = 1f
                        }

                        if (py < 0.1f) {
                            py = 0.1f
                        } else if (py > 0.9f) {
                            py = 0.9f
                        }

                        lastFenceRY = py

                        objPosition.x = (mapW * px).toInt()
                        objPosition.y = (mapH * py).toInt()

                    } catch (ex: Throwable) {
                        need_random_settings = true
                    }
                }

            }
            // Taken when no file exists, a file reads as null, or parsing threw. The same clamps
            // as for loaded values keep the random fractions in range.
            if (need_random_settings) {
                val mapW = getBGWidth()
                val mapH = getBGHeight()

                var px = (200 + AppInstance.getRandomInt(600)) / 1000f
                var py = (250 + AppInstance.getRandomInt(500)) / 1000f

                if (px < 0f) {
                    px = 0f
                } else if (px > 1f) {
                    px = 1f
                }

                if (py < 0.1f) {
                    py = 0.1f
                } else if (py > 0.9f) {
                    py = 0.9f
                }

                objPosition.x = (mapW * px).toInt()
                objPosition.y = (mapH * py).toInt()
                // Unlike the loading branches, the random position is not saved here.
                lastFenceRY = py;
            }
        }
    }

    private fun loadPetState() {
        if (userPetInfo == null) return;

        // Cleared so that keys from a previously assigned pet do not carry over.
        this.state.clear()

        // Runs before the files are read, so anything it puts in state can be replaced by the
        // loaded keys.
        checkFleeState()

        val petStateDataFilename: String = getPetStateDataFilename(true)
        if (FileUtil.fileExists(petStateDataFilename)) {
            val classLoader: ClassLoader = context.classLoader
            FileUtil.readBundleFromFile(classLoader, petStateDataFilename)?.also { stateBundle ->
                try {
                    if (Logger.canLog) Logger.writeLog (Logger.TAG_STATE, "Load States")

                    // Every key in the saved "state" bundle is restored as true and its stored
                    // value is not read, which matches saves that store only true keys.
                    stateBundle.getBundle("state")?.also {
                        val keys = it.keySet()
                        for(key in keys) {
                            this.state.put(key, true)
                            if (Logger.canLog) Logger.writeLog (Logger.TAG_STATE, "Load State : key - $key")
                        }
                    }

                    val lastHeartTimes = ArrayList<PetHeartCoolTime>()
                    // Array entries that are not PetHeartCoolTime are skipped.
                    stateBundle.getParcelableArray("coolTimes")?.also {
                        for (obj in it) {
                            if (obj is PetHeartCoolTime) lastHeartTimes.add(obj)
                        }
                    }
                    userPetInfo?.updateLastHeartTimes(lastHeartTimes.toTypedArray());

                    // The new-format file is written synchronously, so it exists before the old
                    // file is deleted below.
                    savePetState(true)  // 새 형식 파일로 다시 저장한다.
                } catch (ex: Throwable) {}
            }

            // The old file is deleted even when reading it threw; in that case its states and cool
            // times do not reach the new file.
            FileUtil.deleteFileWthBackup(petStateDataFilename)
        } else {
            PersistentMngr.readFromFile(getPetStateDataFilename(false))?.also { stateBundle ->
                try {
                    if (Logger.canLog) Logger.writeLog (Logger.TAG_STATE, "Load States")

                    (stateBundle.getPersistent("state") as PersistentBundle?)?.also {
                        it.getKeys().forEach { key ->
                            this.state.put(key, true)
                            if (Logger.canLog) Logger.writeLog (Logger.TAG_STATE, "Load State : key - $key")
                        }
                    }

                    val lastHeartTimes = ArrayList<PetHeartCoolTime>()
                    stateBundle.getPersistentArray("coolTimes")?.also {
                        for (obj in it) {
                            if (obj is PetHeartCoolTime) lastHeartTimes.add(obj)
                        }
                    }
                    userPetInfo?.updateLastHeartTimes(lastHeartTimes.toTypedArray());
                } catch (ex: Throwable) {}
            }
        }

        // Chick rules: an empty state gains "chick", {egg} stays as it is, and {chick, egg}
        // becomes {chick}.
        if (PetInfo.CREATOR.isChick(userPetInfo!!.petId)) { // 병아리 표시용 상태 없으면 추가:
            val chickState = state.containsKey("chick")
            val eggState = state.containsKey("egg")
            if (!chickState && !eggState) { // 상태가 둘 다 없으면 병아리 상태 추가:
                state.put("chick", true)
            }
            if (chickState) { // 병아리 상태면 알 상태 지우기
                state.remove("egg")
            }
        }
    }

    /**
     * Saves position as fractions of the background size; it does nothing outside desktop mode or
     * without userPetInfo.
     */
    fun saveHomePetSetting(moveSide: Boolean, force: Boolean, isSyncMode: Boolean) {
        if (isDesktopMode && userPetInfo != null) {
            val data = PersistentBundle()

            val mapW: Int = getBGWidth()
            val mapH: Int = getBGHeight()

            val mapX: Int = objPosition.x
            val mapY: Int = objPosition.y

            // For example, mapX 300 on mapW 1000 gives 0.3, which moveSide snaps to 0; 0.6 would
            // snap to 1.
            var px = mapX.toFloat() / mapW
            val py = mapY.toFloat() / mapH // 양쪽 딱붙기 설정인 경우:

            if (moveSide) {
                if (px < 0.5f) {
                    px = 0f
                } else {
                    px = 1f
                }
            }

            // When y is exactly 0, neither x nor y is written, but the empty bundle is still
            // saved, so the next load falls back to random fractions.
            if (py != 0f) {
                data.putFloat("x", px)
                // When force is false and the "fence" state is set, the last accepted y is kept
                // and lastFenceRY is not updated.
                if (force || !getObjState("fence")) { // 펜스 침범 안한 상태:
                    data.putFloat("y", py)
                    lastFenceRY = py;
                } else {
                    data.putFloat("y", lastFenceRY)
                }
            }

            val filename = getHomeSettingDataFilename(false)
            // The synchronous write completes before returning, which the conversion in
            // loadHomePetSetting needs before it deletes the old file.
            if (isSyncMode) {
                PersistentMngr.writeToFile(filename, data);
            } else {
                val command = WriteBundleCommand(data, filename)
                command.execute()
            }
        }
    }

    /**
     * Persists every true state key together with the heart cool times, in the layout loadPetState
     * reads from the new-format file.
     */
    fun savePetState(isSyncMode: Boolean) {
        if (userPetInfo == null) return

        val stateSaveBundle = PersistentBundle();

        val it = state.keys.iterator();
        var stateBundle: PersistentBundle? = null;

        if (Logger.canLog) Logger.writeLog (Logger.TAG_STATE, "Save States")

        while (it.hasNext()) {
            it.next().let { key ->
                if (state[key]!!) {
                    if (stateBundle == null) stateBundle = PersistentBundle()
                    if (Logger.canLog) Logger.writeLog (Logger.TAG_STATE, "Save State : key - $key")
                    stateBundle!!.putBoolean(key, true)
                }
            }
        }
        // stateBundle is still null here when no key is true.
        stateSaveBundle.putPersistent("state", stateBundle)

        // Read back by loadPetState into updateLastHeartTimes.
        stateSaveBundle.putPersistentArray("coolTimes", userPetInfo!!.getLastHeartTimes())

        val filename = getPetStateDataFilename(false)
        if (isSyncMode) {
            PersistentMngr.writeToFile(filename, stateSaveBundle)
        } else {
            val command = WriteBundleCommand(stateSaveBundle, filename)
            command.execute()
        }
    }

    /**
     * Deletes only the new-format files, and requires userPetInfo because both names use its
     * objId.
     */
    fun removeSavedData() {
        var setting_filename = getHomeSettingDataFilename(false)
        FileUtil.deleteFileWthBackup(setting_filename)

        setting_filename = getPetStateDataFilename(false)
        FileUtil.deleteFileWthBackup(setting_filename)
    }

    /**
     * Builds a one-line debug string such as "id:..-pos:120,340-...-state:fence|chick", with
     * optional parts left out when their value is null.
     */
    fun getSnapshot(): String {
        val sb = StringBuilder()
        sb.append ("id:").append (objId)
        userPetInfo?.let { sb.append ("-name:").append (it.name).append ("-uid:").append(it.objId) }
        sb.append ("-pos:").append (objPosition.x).append (',').append(objPosition.y)
        currentScenario?.let { sb.append ("-ScAction:").append (it.scenarioId) }
        currentAction?.let { sb.append ("-Act:").append (it.actionId).append('.').append(it.name) }

        sb  .append ("-viewScale:").append (viewScale)
            .append ("-viewAlpha:").append (viewAlpha)
            .append ("-actScaleX:").append (etcScaleX)
            .append ("-actScaleY:").append (etcScaleY)
            .append ("-distScale:").append (distanceScale)

        val keys = state.keys.iterator()
        var body = ""

        // State keys are joined with "|", and an empty state gives an empty body.
        while (keys.hasNext()) {
            if (body.isEmpty()) {
                body = keys.next()
            } else {
                body += "|" + keys.next();
            }
        }
        sb.append ("-state:").append (body)

        return sb.toString()
    }

    /**
     * Both a finished and a too-short hungry run reset the start time, so each run is judged only
     * once.
     */
    fun checkHungryScenarioFinished() {
        if (hungryScenarioTime != 0L && userPetInfo != null) {
            val curTime = System.currentTimeMillis();
            if (curTime - hungryScenarioTime > HUNGRY_EVENT_DURATION) {
                userPetInfo!!.updateFeedTime(curTime)
            }
            hungryScenarioTime = 0
        }
    }

    override fun normalizeRecognizedTexts(texts: Array<String>) {
        // 문자열 소문자로 만들기:
        for (i in texts!!.indices) {
            texts[i] = texts[i].lowercase(Locale.getDefault())
        }
        // 이름으로 시작하는 문자열 찾아서 [PET_NAME] 태그로 치환 처리:
        userPetInfo?.let {
            val petName: String = Constants.formalizePetName(it.name).lowercase(Locale.getDefault())
            if (petName.isNotEmpty()) {
                for (i in texts.indices) {
                    // Only the first text that starts with the name is changed, and replace swaps
                    // every occurrence within it. For example, the name "coco" turns "coco sit"
                    // into "[PET_NAME] sit".
                    if (texts[i].startsWith(petName)) {
                        texts[i] = texts[i].replace(petName, "[PET_NAME]", false)
                        break
                    }
                }
            }
        }
    }

    override fun checkRealtimeState(hash: Int) : Boolean? {
        // Hunger uses server time rather than device time. Any other hash goes to super first, and
        // GlobalStateManager is asked only when super returns null.
        return if (hash == Constants.STATE_HASH_HUNGRY) {
            // 마지막 먹이 후 6시간 경과시 배고픔:
            if (userPetInfo == null) false else (AppConfig.getCurrentServerTime() - userPetInfo!!.lastFeedTime > 21600000L)
        } else {
            super.checkRealtimeState(hash) ?: GlobalStateManager.checkRealtimeState(hash)
        }
    }

    fun isMyPet() : Boolean {
        // True only when the pet uid is found among the profile's own pets.
        return if (userPetInfo == null) {
            false
        } else
            MyProfile.mpPets.findMyPetInfoFromPetUid(userPetInfo!!.objId) != null
    }

    fun isWildPet() : Boolean {
        // True only for a VisitingPetInfo flagged as a street pet.
        return if (userPetInfo == null) {
            false
        } else {
            if (userPetInfo is VisitingPetInfo) {
                (userPetInfo as VisitingPetInfo).isStreetPet
            } else false
        }
    }

    override fun setObjPersistentState(stateKey: String, value: Boolean) {
        super.setObjPersistentState(stateKey, value);

        // Every persistent state change triggers an asynchronous save of all states.
        savePetState(false);
    }

    override fun playNewScenario(scenario: Scenario?, isUserAction: Boolean, srcPet: ObjControl?) {
        // 시나리오 History 저장:
        if (Constants.IS_SCENARIO_HISTORY_ON && scenario != null) {
            val objInfo = objResource!!.objInfo as PetInfo;
            val curTime = System.currentTimeMillis()
            val history = ScenarioHistory(objInfo, scenario, curTime);
            EventDispatcher.dispatchEvent(37, history)
        }

        // The right to show balloons is released first. It is requested again at once for user
        // actions or outside desktop mode; otherwise it stays released.
        releaseBalloonRight(); // 시나리오 동작하면 말풍선 권한 해제

        // 액션/시나리오 동작 전에 오른쪽 말풍선 요청/해제:
        if (!isDesktopMode || isUserAction) { // 로비의 경우, 유저 동작은 바로 실행:
            requestBalloonRight(true);
        }

        // A hungry scenario starts the timer. Any other scenario, including null, closes out a
        // running hungry timer first.
        if (scenario != null && scenario.name.startsWith("hungry")) {
            hungryScenarioTime = System.currentTimeMillis()
        } else {
            checkHungryScenarioFinished()
        }
        super.playNewScenario(scenario, isUserAction, srcPet)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isDesktopMode) {
            // Registered only in desktop mode, and unregistered in onDetachedFromWindow under the
            // same condition.
            EventDispatcher.registerObserver(24, this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isDesktopMode) EventDispatcher.unregisterObserver(24, this)
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        if (eventId == 24) {
            // Re-applies the final position through updateObjPosition with true for that event.
            updateObjPosition(finalObjPosition.x, finalObjPosition.y, true)
        } else {
            super.onEventDispatched(eventId, param)
        }
    }

    /**
     * Scales ptDest to the new display size. For example, ptDest.x 540 on a 1080 width is a ratio
     * of 0.5, which becomes 960 on a 1920 width. pt must be non-null.
     */
    fun updateRotation(pt: Point?, lastDisplaySize: Point, displaySize: Point) {
        val ratioX: Float = (ptDest.x.toFloat()) / lastDisplaySize.x
        val ratioY: Float = (ptDest.y.toFloat()) / lastDisplaySize.y
        val newX = (displaySize.x * ratioX).toInt()
        val newY = (displaySize.y * ratioY).toInt()

        ptDest.x = newX
        ptDest.y = newY
        moveObjPosition(pt!!, true)
    }

    override fun decodeBalloonTag(tag: String): String {
        // Tags not listed here go to super; "pet_name" falls back to the resource name and then to
        // an empty string.
        return when(tag) {
            "pet_name" -> {
                userPetInfo?.name ?: (objResource!!.objInfo?.name ?: "")
            }
            "nickname" -> { // 현재 로그인한 유저의 닉네임 표시
                MyProfile.mpProfile.getNickname(false)
            }
            "pet_date" -> { // 키운지 몇일되었는지 표시
                (if (userPetInfo == null) "" else StringUtil.getCommaNumber(userPetInfo!!.day))
            }
            "pet_type" -> { // 펫 종류 이름 표시
                (objResource!!.objInfo as PetInfo?)!!.name
            }
            else -> super.decodeBalloonTag(tag)
        }
    }

    fun clearDailyGiftBalloon() {
        // Acts only when the current balloon is a daily gift balloon; any other balloon stays. The
        // field and the block flag are reset before hide is called.
        if (balloonDecoView != null) {
            if (balloonDecoView is DailyGiftBalloonDecoView) {
                val decoView = balloonDecoView
                balloonDecoView = null
                blockPetBalloon = false;
                decoView?.hide()
            }
        }
    }

    override fun onObjResourceResult(resource: ObjResource?) {
        // The in-date view may have been waiting for objResource, so it is checked again here.
        super.onObjResourceResult(resource)
        checkShowInDateView();

        // 펫하트 받으려면 미리 크기가 확정되어있어야 하므로 objResource가 로딩되고 나서 처리:
        userPetInfo?.also { userPetInfo ->
            if (canReceiveHeart && heartDecoView == null && parent != null) {
                // A pooled heart is restored only when the control is attached, allowed to receive
                // hearts, and not already showing one.
                val lastHeartInfo: AddHeartInfo? = heartPool[userPetInfo.objId]
                if (lastHeartInfo != null) {
                    // The entry is removed whether or not it has expired. A heart is rebuilt only
                    // when its stored expiry is still ahead of SystemClock.elapsedRealtime().
                    heartPool.remove(userPetInfo.objId)
                    val expireTime = lastHeartInfo.expireTime
                    if (SystemClock.elapsedRealtime() < expireTime) {
                        heartDecoView = HeartDecoView(context, isDesktopMode, this)
                        // Passes 0 as the duration and the stored expiry, whereas addHeart passes
                        // a duration and an expiry of 0.
                        heartDecoView!!.setHeartCount(lastHeartInfo.type, lastHeartInfo.heart, objId!!, userPetInfo.objId, 0, lastHeartInfo.expireTime, userPetInfo.friendUid);
                        heartDecoView!!.show(getBGWidth(), getBGHeight())
                    }
                }
            }
        }
    }

    override fun notifyAddDecoView(decoView: BaseDecoView) {
        super.notifyAddDecoView(decoView);

        // Records the heart's current expiry in its info and pools it under the pet uid, so a
        // rebuilt control can restore it.
        if (decoView == heartDecoView) {
            // noti 종료 시간 갱신:
            val info = heartDecoView!!.heartInfo
            info.expireTime = heartDecoView!!.expireTime

            userPetInfo?.also {
                val userPetId = it.objId
                heartPool[userPetId] = info;
            }
        }
    }

    override fun notifyRemoveDecoView(decoView: BaseDecoView) {
        super.notifyRemoveDecoView(decoView);
        // Identity checks match only the view held in each field; a removed view matching none of
        // them changes no field here.
        if (exclamationDecoView === decoView) {
            exclamationDecoView = null
            blockPetBalloon = false
        } else if (micDecoView === decoView) {
            micDecoView = null;
        } else if (decoView === inDateView) {
            inDateView = null
        } else if (decoView === heartDecoView) {
            userPetInfo?.also {
                // The pool entry is dropped so a removed heart is not restored later.
                heartPool.remove(it.objId)

                // 해당 펫의 하트 최종 받은 시간 갱신:
                val info = heartDecoView!!.heartInfo
                // The cool time comes from the heart table for the heart's type and the pet's
                // grade. Without a table, no receive time is recorded, but the field is still
                // cleared and state saved.
                val table = RawData.current.getHeartTable(info.type)
                table?.also { table ->
                    val gradeIndex = RawData.current.getPetGradeIndex(objId!!)
                    val coolTime = table.getCoolTime(gradeIndex);
                    // Stored on userPetInfo and written out by the savePetState call below, so
                    // canReceiveHeart in addHeart sees it.
                    it.setHeartReceived(heartDecoView!!.heartInfo.type, System.currentTimeMillis(), coolTime)
                }

                heartDecoView = null
                savePetState(false)
            }
        } else if (decoView === giftDecoView) {
            giftDecoView = null;
        }
    }

    fun showInDateView(isShow: Boolean) {
        showInDateView = isShow
        // Showing creates the view only if none exists; hiding keeps the field until the removal
        // notice clears it.
        if (showInDateView) {
            checkShowInDateView()
        } else {
            inDateView?.hide()
        }
    }

    private fun checkShowInDateView() {
        // All four conditions are needed, so this runs again from onObjResourceResult when
        // resources arrive.
        if (showInDateView && objResource != null && isControlInitialized && inDateView == null) {
            userPetInfo?.let {
                inDateView = InDateDecoView(context, isDesktopMode, this, it, isMyPet());
                inDateView!!.show(getBGWidth(), getBGHeight());
            }
        }
    }

    override fun handleSingleTapAction() {
        if (isHiddenAction) return

        // While an exclamation is shown, taps reopen its popup instead of running the default
        // action.
        if (exclamationDecoView != null) { // 팝업 다시 표시:
            (exclamationDecoView as ExclamationDecoView).showPopup()
        } else {
            super.handleSingleTapAction()
        }
    }

    override fun handleStartPettingScenario() {
        if (isHiddenAction) return

        if (exclamationDecoView != null) { // 팝업 다시 표시:
            (exclamationDecoView as ExclamationDecoView).showPopup()
        } else {
            super.handleStartPettingScenario()

            // 쓰담쓰담 등의 액션으로 간주해서 쓰다듬기 이벤트 리셋:
            ExclamationMngr.resetExclamation(ExclamationData.ExclamationType.PlayPet)
        }
    }

    override fun handleDoubleTapAction() {
        if (isHiddenAction) return

        if (exclamationDecoView != null) { // 팝업 다시 표시:
            (exclamationDecoView as ExclamationDecoView).showPopup()
        } else {
            super.handleDoubleTapAction()
        }
    }

    /**
     * Chance-based heart or gift award. It requires canReceiveHeart, userPetInfo, no heart, gift
     * or exclamation view, a table for the type, today's info, and an elapsed cool time.
     */
    fun addHeart(heartType: String) {
        // 하트 추가 요청:
        if (!canReceiveHeart) return

        if (userPetInfo == null || heartDecoView != null || giftDecoView != null || exclamationDecoView != null) return

        val table = RawData.current.getHeartTable(heartType)

        if (table == null) {
            if (Logger.canLog) Logger.writeLog (Logger.TAG_HEART, String.format("No Heart Table!! : %s", heartType))
            return
        }

        val gradeIndex = RawData.current.getPetGradeIndex(objId!!)
        val rate = table.getRate(gradeIndex)
        var count = table.getHeartCount(gradeIndex)
        val randomValue = AppInstance.getRandomInt(100)
        var coolTime = table.getDuration(gradeIndex)

        // Zero hearts or a failed roll ends here; with rate 30, for example, a random value of 31
        // or more gets nothing.
        if (count == 0 || randomValue > rate) return

        val todayInfo = userPetInfo?.objId?.let { HeartManager.getTodayHeartInfo(it, heartType) }
        if (todayInfo == null) {
            if (Logger.canLog) Logger.writeLog (Logger.TAG_HEART, String.format("No Today Heart Info"))
            return
        }

        // The cool time checked here comes from getCoolTime, while the duration passed to the
        // heart view comes from getDuration.
        val coolTime2 = table.getCoolTime(gradeIndex)
        val todayHeartCount = todayInfo.todayHeart
        val showingHeartCount = HeartDecoView.getShowingHeart(heartType)
        val curTime = System.currentTimeMillis()

        if (!userPetInfo!!.canReceiveHeart(heartType, coolTime2, curTime)) return

        val maxValue = table.getMaxHeart(gradeIndex)
        if (Logger.canLog) Logger.writeLog (Logger.TAG_HEART, String.format("Today Heart Count : %d / %d", todayHeartCount, maxValue))

        // A max of -1 means no cap. For example, max 10 with 6 received today, 2 showing and 5
        // rolled gives 13 > 10, so count becomes 2.
        if (maxValue != -1) {
            if (todayHeartCount + count + showingHeartCount > maxValue) {
                count = maxValue - todayHeartCount - showingHeartCount
            }
            if (count <= 0) { // 최대 하트치 꽉 찬 경우:
                if (Logger.canLog) Logger.writeLog (Logger.TAG_HEART, String.format("Max Reached!!"))
                return
            }
        }

        // An "adopt" heart that passes every check clears the new-adopted flag.
        if ("adopt" == heartType) {
            userPetInfo!!.setNewAdopted(false)
        }

        hideBalloon(null, false)

        // A daily gift, when allowed, replaces the heart for this award.
        if (canReceiveSmallGift()) {
            giftDecoView = DailyGiftBalloonDecoView(context, isDesktopMode, this, userPetInfo!!)
            giftDecoView!!.show(getBGWidth(), getBGHeight());
        } else {
            heartDecoView = HeartDecoView(context, isDesktopMode, this)
            heartDecoView!!.setHeartCount(heartType, count, objId!!, userPetInfo!!.objId, coolTime, 0, userPetInfo!!.friendUid);
            heartDecoView!!.show(getBGWidth(), getBGHeight());
        }
    }

    fun canReceiveSmallGift() : Boolean {
        if (userPetInfo == null) return false
        // Only one gift balloon at a time, and at most one gift per server day.
        if (DailyGiftBalloonDecoView.hasInstance()) return false

        val lastReceivedTime = MyProfile.mpProfile.lastSmallGiftDate
        val curTime = AppConfig.getCurrentServerTime()

        if (MyTime.isSameDay(lastReceivedTime, curTime)) return false;
        val random = AppInstance.getRandomInt(1000)

        // Gives a threshold out of the 1000-range roll. For example, a rate of 2.0 gives 20, which
        // becomes 100 for a user with one pet, or 50 with two; more pets, or a pet that is not the
        // user's, keeps 20.
        var randomRangeMax = (RawData.current.heartRewardRate * 10).toInt()

        if (MyProfile.mpPets.findMyPetInfoFromPetUid(userPetInfo!!.objId) != null) {
            when (MyProfile.mpPets.getMyPetInfos().size) {
                1 -> {
                    randomRangeMax *= 5
                }
                2 -> {
                    randomRangeMax = (randomRangeMax * 2.5).toInt()
                }
            }
        }

        // Even after a winning roll, the gift is given only with an internet connection.
        if (random >= randomRangeMax) return false;

        // 인터넷 접속 안되는 상태에서는 보상 획득 안함:
        return NetUtil.isInternetConnected(context)
    }

    override fun playTapSound() {
        // The sound handlers play only outside desktop mode, the opposite of the speech UI below.
        if (!isDesktopMode) SoundManager.playSound(null, "[pet_tap.ogg]", 0)
    }

    override fun playDoubleTapSound() {
        if (!isDesktopMode) SoundManager.playSound(null, "[pet_tap.ogg]", 0)
    }

    override fun playPickSound() {
        if (!isDesktopMode) SoundManager.playSound(null, "[pet_pick.ogg]", 0)
    }

    override fun playDropSound() {
        if (!isDesktopMode) SoundManager.playSound(null, "[pet_drop.ogg]", 0)
    }

    override fun playStartPettingSound() {
        if (!isDesktopMode) SoundManager.playSound(null, "[pet_petting.ogg]", 0)
    }

    // 마이크 어뎁터 관련:
    override fun showSpeechStartUI() {
        // Speech UI views are shown only in desktop mode; an existing start view is kept, and any
        // other mic view is closed first.
        if (!isDesktopMode) return

        if (micDecoView == null || micDecoView !is SpeechStartDecoView) {
            closeMicDecoView();
            micDecoView = SpeechStartDecoView.getInstance(context, isDesktopMode, this)
            micDecoView!!.show(getBGWidth(), getBGHeight())
        }
    }

    override fun showSpeechPlayUI() {
        if (!isDesktopMode) return

        // Any current mic view, including a start view, is replaced.
        closeMicDecoView()
        micDecoView = SpeechPlayDecoView(context, isDesktopMode, this)
        micDecoView!!.show(getBGWidth(), getBGHeight())
    }

    override fun hideSpeechUI() {
        if (!isDesktopMode) return
        closeMicDecoView()
    }

    override fun showSpeechErrorUI() {
        // Unlike the other speech views, this one does not check desktop mode; it is shown only
        // while play has not stopped. An exception while building or showing it is ignored.
        if (!isPlayStopped) {
            closeMicDecoView()
            try {
                micDecoView = SpeechErrorDecoView(context, isDesktopMode, this)
                micDecoView!!.show(getBGWidth(), getBGHeight())
            } catch (ex: Throwable) {
            }
        }
    }

    fun closeMicDecoView() {
        // Hides and forgets the current mic view; it does nothing when none is set.
        if (micDecoView != null) {
            micDecoView!!.hide()
            micDecoView = null
        }
    }

    val isShowingExclamation: Boolean
        get() = exclamationDecoView != null

    fun hasSpecialNotiViews(): Boolean {
        // A daily gift balloon counts as special and any other balloon does not.
        if (exclamationDecoView != null) return true
        if (balloonDecoView != null) {
            return balloonDecoView is DailyGiftBalloonDecoView;
        }
        return false;
    }

    fun hasExclamation(isInteractive: Boolean): Boolean {
        // False when no exclamation is shown; otherwise compares the view's interactive flag.
        return exclamationDecoView != null && isInteractive == (exclamationDecoView as ExclamationDecoView).isInteractive()
    }

    fun clearAllSpecialNotiViews() {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_DECO, "clearAllSpecialNotiViews : $objId");
        }
        if (exclamationDecoView != null) {
            // Only hide is called here; the field is cleared by notifyRemoveDecoView.
            exclamationDecoView!!.hide()
        }
        clearDailyGiftBalloon()
    }

    // 느낌표 생성:
    fun showExclamation(data: ExclamationData?) {
        // A new exclamation replaces any existing one, unlike showInteractiveBalloon, which keeps
        // it.
        if (data == null) return

        if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "showExclamation : $data")

        if (exclamationDecoView != null) {
            (exclamationDecoView as ExclamationDecoView).dismiss(true)
        }

        // Speech is stopped before the other deco views are hidden.
        SpeechSessionMngr.stopSession(this, false)

        // 기존 데코뷰 닫기:
        while (decoViews.size > 0) {
            // The loop ends only when hiding takes the first view out of decoViews, so it expects
            // hide to remove each view from that list.
            val decoView: BaseDecoView = decoViews[0]
            decoView.hide()
        }

        // Set before the view is created, so ordinary pet balloons stay blocked until removal of
        // the exclamation resets the flag.
        blockPetBalloon = true
        exclamationDecoView = ExclamationDecoView(context, isDesktopMode, this, data, objId!!)
        exclamationDecoView!!.show(getBGWidth(), getBGHeight())

        // 해당 타입 시나리오 reactions 있으면 재생:
        playNewScenarioByEvent("exclamation", true)
    }

    // 상호작용 보여주기 (펫별)
    fun showInteractiveBalloon(log: InteractiveLog?) {
        // An existing exclamation or interactive view wins, and this call then does nothing.
        if (log == null) return

        if (exclamationDecoView != null) {
            if (Logger.canLog) Logger.writeLog (Logger.TAG_DECO, "Already have interactive balloon")
            return
        }

        if (Logger.canLog) Logger.writeLog(Logger.TAG_DECO, "showInteractiveBalloon : $log")
        SpeechSessionMngr.stopSession(this, false)

        // 기존 데코뷰 닫기:
        while (decoViews.size > 0) {
            val decoView: BaseDecoView = decoViews[0]
            decoView.hide()
        }

        blockPetBalloon = true
        // Uses the log-based constructor; the removal and tap handling are the same as for
        // exclamations.
        exclamationDecoView = ExclamationDecoView(context, isDesktopMode, this, log)
        exclamationDecoView!!.show(getBGWidth(), getBGHeight())

        // 해당 타입 시나리오 reactions 있으면 재생:
        playNewScenarioByEvent("exclamation", true)
    }

    fun hasExclamationRes(): Boolean {
        // False only when objId is "1021".
        return "1021" != objId;
    }
}
