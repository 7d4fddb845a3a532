/*
 * Keeps one voice-input session at a time, tied to the pet in recordingPet, and turns recognized
 * speech into actions or pet scenarios. startSession checks the pet, whether recognition is
 * available and the microphone permission, then calls restart. restart waits on DelayCommand
 * timers and calls internalRetry, which creates a text or audio adapter with this object as its
 * listener. Adapter callbacks lead either to onResultRecognizedStrings or to another retry through
 * onFailed, and stopSession ends the session. init must run before any results arrive, because the
 * voice-pattern checks dereference the pattern strings with !!.
 */
package com.qualavik.mylittlepet.global

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.qualavik.appframework.base.ActivityEventHandler
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.base.SimpleActivityEventHandler
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.FindContactByNameCommand
import com.qualavik.mylittlepet.pet.ObjControl
import com.qualavik.mylittlepet.pet.ObjSpeechControl
import com.qualavik.mylittlepet.ui.controls.OverlayPopupDialog
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity
import com.qualavik.mylittlepet.voice.AudioSpeechAdapter
import com.qualavik.mylittlepet.voice.BaseSpeechAdapter
import com.qualavik.mylittlepet.voice.SpeechAdapterListener
import com.qualavik.mylittlepet.voice.SpeechError
import com.qualavik.mylittlepet.voice.SpeechType
import com.qualavik.mylittlepet.voice.TextSpeechAdapter
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale

/**
 * Also listens for dispatcher events so it can resume after ReqPermissionActivity reports back.
 * All state lives in this singleton, so only one pet can own the session.
 */
object SpeechSessionMngr : SpeechAdapterListener, OnEventDispatchedListener {
    /**
     * Chooses which adapter internalRetry builds; with None, internalRetry returns without
     * starting any adapter.
     */
    var speechType: SpeechType = SpeechType.None
    /**
     * A non-null value means a session is active. Most entry points, and every delayed retry,
     * return early when it is null.
     */
    var recordingPet: ObjSpeechControl? = null

    private const val MAX_SPEECH_RETRY_COUNT = 1

    /**
     * Number of failures still allowed. Every path that starts or resets a session sets it to 1,
     * so one ordinary failure, or any Timeout (which subtracts 2), ends the session.
     */
    private var retryCount = MAX_SPEECH_RETRY_COUNT

    /**
     * The only running adapter. clearAdapter stops it before internalRetry replaces it.
     */
    private var currentAdpater: BaseSpeechAdapter? = null

    /**
     * Holds at most one permission-result handler per activity, so repeated requests on the same
     * activity do not register duplicates.
     */
    private val activityEventMap = HashMap<Activity, ActivityEventHandler?>()

    /**
     * Delay passed to SoundManager.restoreVolume when a session stops, except when
     * SPEECH_VOLUME_TYPE is 3.
     */
    private const val SOUND_DELAY = 1000

    /**
     * Set when a non-retry adapter start dispatches event 32. setRecordStopped uses it so event 33
     * goes out only once per start.
     */
    private var recordStarted = false

    /**
     * Stops a second alert dialog from opening while one is already shown. Both dialog buttons
     * clear it.
     */
    private var hasAlert = false

    /**
     * Localized phrases read from string resources by initVoicePatternText. They stay null until
     * it runs.
     */
    private var voicePatternExecute1: String? = null
    private var voicePatternExecute2: String? = null

    private var voicePatternSearch1: String? = null
    private var voicePatternSearch2: String? = null
    private var voicePatternSearch3: String? = null

    private var voicePatternPetName1: String? = null

    private var voicePatternSMS1: String? = null
    private var voicePatternSMS2: String? = null

    private var voicePatternSaying1: String? = null

    private var voicePatternCall1: String? = null
    private var voicePatternCall2: String? = null
    private var voicePatternCall3: String? = null
    private var voicePatternCall4: String? = null

    // delay after onFailed callbak (for DeviceError, No Match, Timeout...)
    private const val DEF_ERROR_RETRY_DELAY = 1000L
    /**
     * A value of 0 or less makes restart call internalRetry at once, with no timers.
     */
    var errorRetryDelay = DEF_ERROR_RETRY_DELAY

    /**
     * Results of the latest recognition. checkCall reads this field rather than taking a
     * parameter.
     */
    var lastRecognizedTexts = emptyArray<String>()

    /**
     * Reads the retry delay from config, defaulting to 1000 ms, and loads the voice patterns once.
     */
    fun init() {
        errorRetryDelay = PrefUtil.getConfigLong("SpeechErrorRetryDelay", DEF_ERROR_RETRY_DELAY)
        if (Logger.canLog) Logger.writeLog("SpeechErrorRetryDelay : $errorRetryDelay")
        initVoicePatternText()
    }

    /**
     * With firstSession false, the call is a restart and is ignored unless the same pet already
     * owns the session. recordingPet and speechType are stored before the permission check, so
     * checkPermissionResult can start again with them later.
     */
    fun startSession(activity: BaseAppActivity?, petControl: ObjSpeechControl, speechType: SpeechType, firstSession: Boolean) {
        if(!firstSession && recordingPet != petControl) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Invalid Pet Control")
            return
        }

        // When the recognizer service is missing, only an alert is shown and no state changes.
        if (speechType == SpeechType.Recognizer && !SpeechRecognizer.isRecognitionAvailable(AppInstance.context)) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "No Speech Module")
            alertNeedGoogleQuickSearch()
            return
        }

        recordingPet = petControl
        this.speechType = speechType
        retryCount = 1

        // A false result means a permission request is under way. The session resumes through
        // checkPermissionResult, not through this call.
        if (!checkPermission(activity)) return

        // 세션을 새로 시작할 때만 처리 --------------------------------
        if (firstSession) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session Started : $speechType")

            EventDispatcher.dispatchEvent(73, null)

            if (speechType == SpeechType.Recognizer) {
                // Volume type 1 mutes once for the whole session. Higher types mute around each
                // adapter start in internalRetry instead.
                if (Constants.SPEECH_VOLUME_TYPE == 1) {
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Mute Volume")
                    SoundManager.muteVolume(0)
                }
            }
        }
        else {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session restart : $speechType")
        }

        // isFirst is true here for both first starts and restarts, so the adapter starts after the
        // short 200 ms delay rather than the error delay.
        restart(false, firstSession, false)
    }

    /**
     * Returns true only if RECORD_AUDIO is already granted. Otherwise it starts a request and
     * returns false.
     */
    private fun checkPermission(activity: BaseAppActivity?): Boolean {
        // runtime permissions exist from API 23 on
        if(Build.VERSION.SDK_INT < 23) return true

        // Without an activity, the application context is used for both the check and the launch.
        val context = activity ?: AppInstance.context
        if(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        if(activity == null) {
            // Unregistering first means repeated calls leave a single observer for event 78.
            // onEventDispatched removes it again after one event.
            EventDispatcher.unregisterObserver(78, this)
            EventDispatcher.registerObserver(78, this)
            val intent = Intent(context, ReqPermissionActivity::class.java)
            intent.putExtra("permission", Manifest.permission.RECORD_AUDIO)
            intent.putExtra("message", context.getString(R.string.etc_permission_audio))
            // NEW_TASK is needed to start an activity from a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
        else {
            if(activityEventMap[activity] == null) {
                val eventHandler = object: SimpleActivityEventHandler() {
                    override fun handleOnRequestPermissionsResult(activity: BaseActivity, requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
                        // Handles only request code 34, the code passed to requestPermission
                        // below. It removes itself before resuming so it fires once.
                        if(requestCode == 34) {
                            val handler = activityEventMap.remove(activity)
                            if(handler != null) activity.unregisterActivityEventHandler(handler)

                            checkPermissionResult()
                            return true
                        }
                        return false
                    }

                    // Removes the handler if the activity is destroyed before an answer arrives,
                    // so the map does not hold a destroyed activity.
                    override fun handleOnDestroy(activity: BaseActivity) {
                        val handler = activityEventMap.remove(activity)
                        if(handler != null) activity.unregisterActivityEventHandler(handler)
                    }
                }
                activityEventMap[activity] = eventHandler
                activity.registerActivityEventHandler(eventHandler)
            }
            activity.requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, 34)
        }
        return false
    }

    /**
     * Sends one string through the normal result path, as if it had been recognized. It does
     * nothing if no pet is recording.
     */
    fun simulateRecognizedVoice(text: String) {
        val list = ArrayList<String>()
        list.add(text)
        onResultRecognizedStrings(list)
    }

    /**
     * retry and showError travel through the DelayCommand as data and tag (tag 1 means showError),
     * so the delayed listener gets them back. For example, with the default 1000 ms, a non-first
     * restart runs internalRetry after about 1000 + 200 ms, and a first restart after 200 ms. Each
     * timer checks recordingPet again, so a session stopped during the wait is not restarted.
     */
    fun restart(retry: Boolean, isFirst: Boolean, showError: Boolean) {
        if(!isFirst) {
            if(errorRetryDelay > 0) {
                DelayCommand(errorRetryDelay).data(retry).tag(if (showError) 1 else 0).listener { cmd ->
                    if (recordingPet != null) {
                        DelayCommand(200).data(cmd.data).tag(cmd.tag).listener {
                            if (recordingPet != null) {
                                internalRetry(it.data as Boolean, it.tag == 1)
                            }
                        }.execute()
                    }
                }.execute()
            } else {
                internalRetry(retry, showError)
            }
        }
        else {
            DelayCommand(200).data(retry).tag(if (showError) 1 else 0).listener {
                if (recordingPet != null) {
                    internalRetry(it.data as Boolean, it.tag == 1)
                }
            }.execute()
        }
    }

    /**
     * Always stops the previous adapter first. With retryCount at 0 or below, it ends the session
     * instead of starting a new adapter, passing showError on as the failed flag.
     */
    private fun internalRetry(retry: Boolean, showError: Boolean) {
        clearAdapter()
        if(retryCount <= 0) {
            stopSession(null, showError)
            return
        }
        // The start UI, event 32 and recordStarted apply only to fresh starts. Retries after an
        // error keep the UI already shown.
        if(!retry) {
            recordingPet!!.showSpeechStartUI()
        }
        currentAdpater = when(speechType) {
            SpeechType.Recognizer -> TextSpeechAdapter()
            SpeechType.Recorder -> AudioSpeechAdapter()
            else -> return
        }

        if(speechType == SpeechType.Recognizer) {
            // For volume types above 1, a fresh start restores and then mutes again, while a retry
            // just mutes again.
            if(Constants.SPEECH_VOLUME_TYPE > 1) {
                if(!retry) {
                    SoundManager.restoreVolume(0)
                }
                SoundManager.muteVolume(0)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Mute Volume")
            }
        }
        // The listener must be set before start, so no callbacks from the new adapter are missed.
        currentAdpater!!.setListener(this)
        currentAdpater!!.start(AppInstance.context)
        if(!retry) {
            recordStarted = true
            EventDispatcher.dispatchEvent(32, true)
        }
    }

    /**
     * A null petControl stops whatever session is active. A non-null one must match the recording
     * pet, or nothing happens.
     */
    fun stopSession(petControl: ObjSpeechControl?, isFailed: Boolean) {
        if(recordingPet == null) return

        if(petControl != null && recordingPet != petControl) {
            return
        }

        // Volume type 3 restores at once; other non-zero types restore after SOUND_DELAY. Only
        // Recognizer sessions changed the volume.
        if(Constants.SPEECH_VOLUME_TYPE != 0) {
            if (speechType == SpeechType.Recognizer) {
                if(Constants.SPEECH_VOLUME_TYPE != 3) {
                    SoundManager.restoreVolume(SOUND_DELAY)
                }
                else {
                    SoundManager.restoreVolume(0)
                }
                if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Restore Volume")
            }
        }

        clearAdapter()

        // The pet is captured before recordingPet is cleared. setRecordStopped must run while
        // recordingPet is still set, because it returns early when it is null and would never
        // dispatch event 33.
        val currentPet = recordingPet!!
        setRecordStopped()
        recordingPet = null

        if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session Stopped")

        EventDispatcher.dispatchEvent(74, null)

        if(isFailed) {
            currentPet.showSpeechErrorUI()
        }
        else {
            currentPet.hideSpeechUI()
        }
    }

    /**
     * Clears the field before calling stop, so a second call finds nothing and does nothing.
     */
    private fun clearAdapter() {
        val speech = currentAdpater
        if(speech != null) {
            currentAdpater = null
            speech.stop()
        }
    }

    /**
     * Moves an active session to another pet without ending it. It hides the old pet's UI, stops
     * the adapter, resets the retry count and starts a first-start restart for the new pet. Unlike
     * stopSession and startSession, it dispatches neither event 74 nor event 73.
     */
    fun changePet(petControl: ObjSpeechControl) {
        if(recordingPet == null || recordingPet == petControl)
            return

        recordingPet!!.hideSpeechUI()
        recordingPet = petControl

        if(Constants.SPEECH_VOLUME_TYPE != 0) {
            if(speechType == SpeechType.Recognizer) {
                // Restores at once for every non-zero volume type. Volume type 1 then mutes again
                // below for the new pet.
                SoundManager.restoreVolume(0)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Restore Volume")
            }
        }
        clearAdapter()
        setRecordStopped()

        if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session Stopped")

        retryCount = 1

        if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Session Started")

        if(speechType == SpeechType.Recognizer) {
            if(Constants.SPEECH_VOLUME_TYPE == 1) {
                SoundManager.muteVolume(0)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Mute Volume")
            }
        }
        restart(false, true, false)

        if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Pet Changed : " + petControl.objId)
    }

    /**
     * Partial results are only forwarded on event 55. They do not affect retries or session state.
     */
    override fun onPartialRecognizedStrings(strings: ArrayList<String>) {
        EventDispatcher.dispatchEvent(55, strings)
    }

    /**
     * A successful result resets the retry budget. The command checks then run in a fixed order
     * (app launch, web search, SMS, call), and any check that returns true ends the session before
     * the pet scenario runs.
     */
    override fun onResultRecognizedStrings(strings: ArrayList<String>) {
        val pet = recordingPet ?: return

        retryCount = 1

        lastRecognizedTexts = strings.toTypedArray()
        // normalizeRecognizedTexts gets the same array object that every later check and the
        // scenario read.
        pet.normalizeRecognizedTexts(lastRecognizedTexts)

        if(checkExecApp(lastRecognizedTexts)) { stopSession(null, false); return }
        if(checkWebSearch(lastRecognizedTexts)) { stopSession(null, false); return }

        if(checkSMS(lastRecognizedTexts)) { stopSession(null, false); return }
        if(checkCall()) { stopSession(null, false); return }

        // only for Recognizer Type, not 'Call, SMS, ...
        if (speechType == SpeechType.Recognizer) {
            if (Constants.SPEECH_VOLUME_TYPE > 1) {
                SoundManager.restoreVolume(0)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "Restore Volume")
            }
        }
        pet.playNewScenarioByEvent("speech", lastRecognizedTexts, true, null)

        // Assumes playNewScenarioByEvent always leaves a current scenario; the !! throws
        // otherwise. Event 28 carries the scenario's chosen parameter, or falls back to the top
        // recognition result.
        val scenario = pet.currentScenario!!
        if (scenario.canApplyEvent("speech")) {
            if (!scenario.isDefaultEventsParam) {
                EventDispatcher.dispatchEvent(28, scenario.selectedEventParam)
            }
            else {
                EventDispatcher.dispatchEvent(28, lastRecognizedTexts[0])
            }

            pet.showSpeechPlayUI()
        }
    }

    override fun onRecordStarted() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "onRecordStarted")
    }

    /**
     * Ends the recording flag for both adapter types. Only Recorder sessions play the recordEnd
     * scenario and show play UI. Any exception thrown here is swallowed.
     */
    override fun onRecordSucceeded() {
        val pet = recordingPet ?: return

        if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "onRecordSucceeded")

        try {
            setRecordStopped()

            if(speechType == SpeechType.Recorder) {
                (pet as ObjControl).playNewScenarioByEvent("recordEnd", true)
                pet.showSpeechPlayUI()
            }
        }
        catch(t: Throwable) {

        }
    }

    override fun onFailed(error: SpeechError, message: String) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_SPEECH, "onFailed : $error")

        // Failures that arrive after the session ended are only logged.
        if (recordingPet == null) return

        if(speechType == SpeechType.Recorder) {
            (recordingPet as ObjControl).playNewScenarioByEvent("recordError", true)
        }

        // Worked case: retryCount is 1 and NoMatch arrives, so it becomes 0, a non-empty message
        // is toasted, and restart runs internalRetry, which then sees 0 and calls stopSession with
        // showError true. A Timeout takes it to -1, with the same outcome.
        retryCount -= if(error == SpeechError.Timeout) 2 else 1
        if(retryCount <= 0 && message.isNotEmpty()) Toast.makeText(AppInstance.context, message, Toast.LENGTH_LONG).show()
        restart(true, false, message.isNotEmpty())

        // Event 75 is dispatched after the retry has been scheduled, and only for Timeout and
        // NoMatch.
        if (error == SpeechError.Timeout || error == SpeechError.NoMatch) {
            EventDispatcher.dispatchEvent(75, null)
        }
    }

    // Looks for an SMS keyword and, in the text before it, for a recipient
    // (followed by "에게"/"애개"/"한테") and a message (followed by "내용으로"/"라고"/"고").
    fun checkSMS(texts: Array<String>): Boolean {
        // Returns true as soon as any text contains an SMS keyword, even if no recipient or
        // message is found, so later texts are never examined.
        texts.forEach { str ->
            val text = str
            var delimPos = text.indexOf("문자")
            if (delimPos == -1) delimPos = text.indexOf("문짜")
            if (delimPos == -1) delimPos = text.indexOf("에스엠에스")
            if (delimPos != -1) {
                // recipient and message are only looked for in front of the SMS keyword
                var subText = text.substring(0, delimPos)
                var pos1 = subText.indexOf("에게")
                if (pos1 == -1) pos1 = subText.indexOf("애개")
                if (pos1 == -1) pos1 = subText.indexOf("한테")

                var pos2 = subText.indexOf("내용으로")
                if (pos2 == -1) pos2 = subText.indexOf("라고")
                if (pos2 == -1) {
                    pos2 = subText.indexOf("고")
                    // a single "고" only counts right before the SMS keyword
                    if (pos2 != -1 && pos2 != delimPos - 1) {
                        if (pos2 != delimPos - 2) {
                            pos2 = -1
                        }
                    }
                }

                if (pos1 != -1 || pos2 != -1) {
                    var targetName: String? = null
                    var targetMsg: String? = null
                    // With a message marker but no recipient marker, the text before the marker
                    // becomes the body and the composer opens with no address.
                    if (pos1 == -1) {
                        subText = subText.substring(0, pos2).trim { it <= ' ' }
                        startSMSActivity(null, subText)
                        return true
                    }
                    else if (pos2 == -1) {
                        subText = subText.substring(0, pos1).trim { it <= ' ' }
                        findContactForSMS(subText, null)
                        return true
                    }
                    else if (pos1 < pos2) {
                        var data1 = subText.substring(0, pos1).trim { it <= ' ' }
                        pos1 += 2
                        subText = subText.substring(pos1, pos2).trim { it <= ' ' }
                        targetName = data1
                        targetMsg = subText
                    }
                    else {
                        // Message marker first: the body is the text before it, and the name is
                        // the text between the end of that marker and the recipient marker.
                        var data1 = subText.substring(0, pos2).trim { it <= ' ' }
                        pos2 += if (subText.startsWith("내용으로", pos2)) 4 else 2
                        subText = subText.substring(pos2, pos1).trim { it <= ' ' }
                        targetName = subText
                        targetMsg = data1
                    }
                    findContactForSMS(targetName!!, targetMsg)
                    return true
                }
                else {
                    startSMSActivity(null, null)
                }
                return true
            }
        }
        return false
    }

    /**
     * Stores the spoken name, then looks the contact up asynchronously. The message body travels
     * through the command's data to the listener.
     */
    fun findContactForSMS(target: String, content: String?) {
        ObjSpeechControl.currentContactName = target

        FindContactByNameCommand(target).data(content).listener { sender ->
            val cmd = sender as FindContactByNameCommand
            val phoneNumber = cmd.contact.phoneNumber
            startSMSActivity(phoneNumber, sender.data as String?)
        }.execute()
    }

    /**
     * Opens the platform SMS composer, filling address and body only when they are given. Launch
     * failures are ignored, and event 38 is dispatched either way.
     */
    fun startSMSActivity(target: String?, content: String?) {
        val sendIntent = Intent(Intent.ACTION_VIEW)
        sendIntent.type = "vnd.android-dir/mms-sms"
        sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (target != null) {
            sendIntent.putExtra("address", target)
        }

        if (content != null) {
            sendIntent.putExtra("sms_body", content)
        }
        try {
            AppInstance.context.startActivity(sendIntent)
        } catch (e: Throwable) {
        }

        EventDispatcher.dispatchEvent(38, null)
    }

    /**
     * Tries the first execute pattern and falls back to the second. The text after the pattern is
     * reduced with extractLocalString and lowercased before the app-name lookup. An unknown name
     * moves on to the next text, and true is returned only when a launch succeeds.
     */
    private fun checkExecApp(texts: Array<String>): Boolean {
        for(text in texts) {
            var idx = text.indexOf(voicePatternExecute1!!)
            if (idx != -1) {
                idx = idx + voicePatternExecute1!!.length
                var item = text.substring(idx).trim { it <= ' ' }
                item = StringUtil.extractLocalString(item)
                item = item.lowercase(Locale.getDefault())

                val pkg = AppConfig.getPackageNameForAppName(item) ?: continue

                if (executeApp(pkg)) return true
            } else {
                idx = text.indexOf(voicePatternExecute2!!)
                if (idx != -1) {
                    idx = idx + voicePatternExecute2!!.length
                    val item = text.substring(idx).trim { it <= ' ' }
                    val name = StringUtil.extractLocalString(item).lowercase(Locale.getDefault())

                    val pkg = AppConfig.getPackageNameForAppName(name) ?: continue

                    if (executeApp(pkg)) return true
                }
            }
        }
        return false
    }

    /**
     * Uses the first of the three search patterns found in each text, and takes the trimmed
     * remainder as the query. An empty remainder moves on to the next text.
     */
    private fun checkWebSearch(texts: Array<String>): Boolean {
        for(text in texts) {
            var idx = text.indexOf(voicePatternSearch1!!)
            if (idx == -1) {
                idx = text.indexOf(voicePatternSearch2!!)
                if (idx == -1) {
                    idx = text.indexOf(voicePatternSearch3!!)
                    if(idx == -1) continue
                    else idx += voicePatternSearch3!!.length
                }
                else idx += voicePatternSearch2!!.length
            }
            else idx += voicePatternSearch1!!.length

            val item = text.substring(idx).trim { it <= ' ' }
            if (item.isNotEmpty()) {
                // The [PET_NAME] placeholder is removed, and the rest is URL-encoded as UTF-8
                // before being placed into the search URL resource.
                var word = item.replace("[PET_NAME]", "")
                try {
                    word = URLEncoder.encode(word, "utf-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                val url = String.format(AppInstance.getString(R.string.etc_url_search_web), word)
                val context: Context = AppInstance.context
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse(url)
                try {
                    context.startActivity(intent)

                    EventDispatcher.dispatchEvent(30, null)
                }
                catch(e: Throwable) {
                    e.printStackTrace()
                }
                // Returns true once a non-empty query is found, whether or not the browser launch
                // succeeded.
                return true
            }
        }
        return false
    }

    /**
     * Only the first text containing one of the four call patterns is handled. Its trimmed
     * remainder is looked up as a contact; if it is empty, a blank dialer opens.
     */
    fun checkCall(): Boolean {
        for(text in lastRecognizedTexts) {
            var idx = text.indexOf(voicePatternCall1!!)
            if (idx != -1) {
                idx += voicePatternCall1!!.length
            } else {
                idx = text.indexOf(voicePatternCall2!!)
                if (idx != -1) {
                    idx += voicePatternCall2!!.length
                } else {
                    idx = text.indexOf(voicePatternCall3!!)
                    if (idx != -1) {
                        idx += voicePatternCall3!!.length
                    } else {
                        idx = text.indexOf(voicePatternCall4!!)
                        if (idx != -1) {
                            idx += voicePatternCall4!!.length
                        } else continue
                    }
                }
            }

            val target = text.substring(idx).trim { it <= ' ' }

            if (target.isNotEmpty()) {
                findContactForCall(target)
            }
            else {
                startCallActivity(null)
            }
            return false
        }
        return false
    }

    /**
     * Stores the spoken name, then looks it up asynchronously. A contact without a phone number
     * makes the recording pet play noTarget instead of dialing.
     */
    fun findContactForCall(target: String) {
        ObjSpeechControl.currentContactName = target

        FindContactByNameCommand(target).listener { sender ->
            val cmd = sender as FindContactByNameCommand
            val cinfo = cmd.contact

            if(StringUtil.isEmpty(cinfo.phoneNumber)) {
                if(recordingPet != null) {
                    (recordingPet as ObjControl).playNewScenarioByEvent("noTarget", true)
                }
            }
            else {
                startCallActivity(cinfo.phoneNumber)
            }
        }.execute()
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * session is stopped only when the launch succeeds.
     */
    fun startCallActivity(target: String?) {
        val intent: Intent = if(target == null) {
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
        }
        else {
            Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", target, null))
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            AppInstance.context.startActivity(intent)
        } catch (t: Throwable) {
            return
        }
        stopSession(null, false)
    }

    /**
     * Any exception during lookup or launch gives false, so the caller can try the next recognized
     * text.
     */
    fun executeApp(packageName: String): Boolean {
        try {
            val context = AppInstance.context
            context.startActivity(context.packageManager.getLaunchIntentForPackage(packageName))

            EventDispatcher.dispatchEvent(30, null)
            return true
        }
        catch(t: Throwable) {
            return false
        }
    }

    /**
     * Shows the install prompt at most once at a time, and only when overlay drawing is allowed,
     * because the dialog is an overlay started from the application context.
     */
    private fun alertNeedGoogleQuickSearch() {
        if (hasAlert) {
            return
        }

        if (!AppUtil.checkCanDrawOverlays(AppInstance.context))
            return

        hasAlert = true
        showSystemConfirm(AppInstance.context, AppInstance.getString(R.string.etc_alert_need_google_app),
            AppInstance.getString(R.string.common_button_navigate), AppInstance.getString(R.string.cancel),
                { dlg: DialogInterface?, which: Int ->
                    hasAlert = false
                    // The navigate button opens the package's store page through a market: URI. A
                    // missing store app is ignored.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.data = Uri.parse("market://details?id=com.google.android.googlequicksearchbox")
                        AppInstance.context.startActivity(intent)
                    } catch (t: Throwable) {
                    }
                },
            { dlg: DialogInterface?, which: Int ->
                hasAlert = false
            })
    }

    /**
     * Pairs with the start in internalRetry: event 33 is dispatched only if a start was recorded
     * and a pet is still set.
     */
    fun setRecordStopped() {
        if(recordingPet == null || !recordStarted) return

        recordStarted = false
        EventDispatcher.dispatchEvent(33, null)
    }

    /**
     * The check on voicePatternExecute1 makes this run once. All patterns are read from the
     * application context's current resources.
     */
    fun initVoicePatternText() {
        if(voicePatternExecute1 != null) return

        val context = AppInstance.context
        voicePatternExecute1 = context.getString(R.string.voice_pattern_execute1)
        voicePatternExecute2 = context.getString(R.string.voice_pattern_execute2)

        voicePatternSearch1 = context.getString(R.string.voice_pattern_search1)
        voicePatternSearch2 = context.getString(R.string.voice_pattern_search2)
        voicePatternSearch3 = context.getString(R.string.voice_pattern_search3)

        voicePatternPetName1 = context.getString(R.string.voice_pattern_petname1)

        voicePatternSMS1 = context.getString(R.string.voice_pattern_sms1)
        voicePatternSMS2 = context.getString(R.string.voice_pattern_sms2)

        voicePatternSaying1 = context.getString(R.string.voice_pattern_saying1)

        voicePatternCall1 = context.getString(R.string.voice_pattern_call1)
        voicePatternCall2 = context.getString(R.string.voice_pattern_call2)
        voicePatternCall3 = context.getString(R.string.voice_pattern_call3)
        voicePatternCall4 = context.getString(R.string.voice_pattern_call4)
    }

    /**
     * Event 78 is the only event this object registers for. It unregisters before resuming, so one
     * answer from ReqPermissionActivity is handled once.
     */
    override fun onEventDispatched(evtId: Int, param: Any?) {
        EventDispatcher.unregisterObserver(78, this)
        checkPermissionResult()
    }

    /**
     * If the permission is now granted, the stored pet and type start again as a first session. If
     * not, clearing recordingPet ends the pending session without any UI or events.
     */
    fun checkPermissionResult() {
        if(recordingPet == null) {
            return
        }
        if(AppInstance.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) {
            startSession(null, recordingPet!!, speechType, true)
        }
        else {
            recordingPet = null
        }
    }

    /**
     * Builds an overlay dialog from the custom popup layout. Each button dismisses the dialog
     * before calling its listener, passing a null dialog and 0 as which.
     */
    private fun showSystemConfirm(context: Context, message: String, okString: String, cancelString: String,
                                  okListener: DialogInterface.OnClickListener,
                                  cancelListener: DialogInterface.OnClickListener): Dialog {
        val dialog = object : OverlayPopupDialog(context, null) {
            override fun createContentView(): View {
                val ret = ControlUtil.safeInflate(this.context, R.layout.popup_custom_dialog, null)
                ret.findViewById<TextView>(R.id.text_message)?.text = message

                val okButton = ret.findViewById<TextView>(R.id.btn_ok)
                okButton.text = okString
                // Each button's tag is set to the dialog itself.
                okButton.tag = this
                okButton.setOnClickListener {
                    dismiss()
                    okListener.onClick(null, 0)
                }

                val cancelButton = ret.findViewById<TextView>(R.id.btn_cancel)
                cancelButton.text = cancelString
                cancelButton.tag = this
                cancelButton.setOnClickListener {
                    dismiss()
                    cancelListener.onClick(null, 0)
                }
                return ret
            }
        }
        dialog.show()
        return dialog
    }
}
