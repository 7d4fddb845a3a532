/*
 * Keeps the chatbot configuration as process-wide state in a companion object: the GPT URL, the vk
 * value, the stream flag, the doctor list and a map of doctors by id. init first fills the
 * language lists from resources. It then restores the rest from a cache file for the current UI
 * language, or, failing that, from a bundled asset JSON that is parsed and written to the cache.
 * Last, it asks the server for newer data. A usable server reply replaces the list, dispatches
 * event 1023 and rewrites the cache on a thread, and the remaining helpers look up doctors and
 * fill placeholders in prompt text.
 */
package com.qualavik.mylittlepet.chatbot.data

import android.content.Context
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class ChatbotRawData {
    companion object {
        const val DEF_VK = "YOUR_VK"
        const val DEF_CAL_GPT_URL = "http://gpt-stream.example:10305/api/CallGPTHellopet"

        val uiLang get() = AppInstance.getString(R.string.ui_lang)
        /**
         * Evaluated once when the companion is first used, so the cache name keeps the UI language
         * of that moment, while assetFilename reads uiLang on each call.
         */
        val filename = AppInstance.context.filesDir.toString() + "/ChatbotRawData_${uiLang}.dat"

        /**
         * Non-null while a server request is pending; tryReload starts no second request until the
         * listener clears it.
         */
        var infoCommand: Command? = null
        var langTypes = ArrayList<String>()
        var langTargets = ArrayList<String>()
        /**
         * Sent to the server as chatVersion and compared with the profile's chat version; "0"
         * stands for no known version.
         */
        var infoVersion = "0"

        var callGPTUrl = DEF_CAL_GPT_URL
        var vk = DEF_VK
        var callGPTSteam = true

        /**
         * Indexes doctors by id for the lookups below, while hellopets keeps list order. Only
         * parseRawData replaces the map; the cache and server paths add to it, so ids from an
         * earlier list stay findable.
         */
        var doctorMap = HashMap<String, Doctor>()
        var hellopets = ArrayList<Doctor>()

        fun init(context: Context) {
            loadLangTypes(context)
            loadLangTargets(context)
            // The asset is read only when the cache is missing or incomplete; tryReload runs
            // either way.
            if(loadFromFile() == false)
                loadFromAssets()

            tryReload()
        }

        /**
         * Returns true only when the file exists and every required key is present; a missing key
         * throws through !! and ends in false, but the fields assigned before it keep their new
         * values.
         */
        private fun loadFromFile() : Boolean {
            try {
                PersistentMngr.readFromFile(filename)?.let { data ->
                    infoVersion = data.getString("infoVersion") ?: "0"
                    callGPTUrl = data.getString("callGPTUrl")!!
                    vk = data.getString("vk2")!!
                    callGPTSteam = data.getBoolean("callGPTSteam")
                    hellopets = data.getPersistentArrayList("hellopets") as ArrayList<Doctor>
                    for(doctor in hellopets)
                        doctorMap[doctor.id] = doctor
                    return true
                }
            } catch (e: Throwable) {
            }
            return false
        }

        private fun assetFilename() : String {
            return "chatbot_raw_data_$uiLang.json"
        }

        /**
         * Saves to the cache only when parseRawData produced at least one doctor, so a later start
         * takes the file path instead.
         */
        private fun loadFromAssets() : Boolean {
            try {
                JSONUtil.parseJSONString(FileUtil.getStringFromAssets(AppInstance.context, assetFilename()))?.let { data ->
                    if(parseRawData(data.getJSONObject("body"))) {
                        saveToFile()
                        return true
                    }
                }
            } catch (e: Throwable) {
            }

            return false
        }

        /**
         * Writes the keys that loadFromFile reads, with vk stored as "vk2"; inThread selects the
         * threaded write used after a server update.
         */
        private fun saveToFile(inThread: Boolean = false) {
            val data = PersistentBundle()
            data.putString("infoVersion", infoVersion)
            data.putString("callGPTUrl", callGPTUrl)
            data.putString("vk2", vk)
            data.putBoolean("callGPTSteam", callGPTSteam)
            data.putPersistentArrayList("hellopets", hellopets)

            if(inThread) PersistentMngr.writeToFileOnThread(filename, data)
            else PersistentMngr.writeToFile(filename, data)
        }

        /**
         * Returns true only when a request was started; it skips without an account, when the
         * local version already equals the profile's version, or while a request is pending. For
         * example, local "0" and profile "5" sends chatVersion "0".
         */
        fun tryReload() : Boolean {
            if(MyProfile.hasAccount == false) return false
            if(infoVersion == MyProfile.mpChat.chatVersion) return false
            if(infoCommand != null) return false

            // The listener clears infoCommand before handling the result, so the next tryReload
            // can start a new request even if handling returns early.
            infoCommand = JSONCommand(AppInstance.getAPIUrl("GetChatbotInfos"))
                .resultClass(GetChatbotInfoResult::class.java)
                .param("chatVersion", infoVersion)
                .threadProc { cmd ->
                    try {
                        ((cmd as JSONCommand).result as GetChatbotInfoResult?)?.let {
                            it.parse()
                        }
                    } catch (e: Throwable) {
                        // A parse failure marks the command with error code 3 and the
                        // invalid-format message instead of passing the exception on.
                        e.printStackTrace()
                        cmd.errorCode(3)
                        cmd.errorMsg(AppInstance.getString(R.string.json_err_invalid_format))
                    }
                }
                .listener { cmd -> infoCommand = null ; handleGetChatbotInfos(cmd as JSONCommand) }
                .execute()

            return true
        }

        /**
         * Leaves the current data unchanged on failure, on a missing version or on an empty list;
         * vk and callGPTUrl change only when the reply carries them. Event 1023 is dispatched
         * before the cache write starts.
         */
        private fun handleGetChatbotInfos(command: JSONCommand) {
            if(command.isSucceeded == false) return

            try {
                (command.getResultData() as GetChatbotInfoResult).let { data ->
                    if (data.chatVersion == null) return
                    if (data.infos.size == 0) return

                    infoVersion = data.chatVersion!!
                    hellopets = data.infos
                    for(doctor in hellopets)
                        doctorMap[doctor.id] = doctor

                    data.vk?.let { vk = it }
                    data.callGPTUrl?.let { callGPTUrl = it }

                    EventDispatcher.dispatchEvent(1023, null)

                    saveToFile(true)
                }
            } catch(e: Throwable) {
            }
        }

        private fun parseRawData(body: JSONObject) : Boolean {
            try {
                // The map is reset before anything can throw, so a failed parse leaves it empty.
                doctorMap = HashMap<String, Doctor>()

                // 1. chat version
                infoVersion = body.getString("chatVersion") ?: "0"

                // 2. vk
                JSONUtil.getJsonString(body, "vk")?.let {
                    vk = it
                }

                // 2.5. call GPT url
                JSONUtil.getJsonString(body, "callGPTUrl")?.let {
                    callGPTUrl = it
                }

                // 3. chatbot info
                loadHellopets(JSONArray(body.getString("chatbotInfos")))

                // Success means at least one doctor was parsed; any exception, such as a missing
                // chatbotInfos, gives false, while values set before it stay.
                return hellopets.size > 0
            } catch (e: Throwable) {
            }
            return false
        }

        private fun loadLangTypes(context: Context) {
            langTypes.clear()
            for (item in context.resources.getStringArray(R.array.lang_types)) {
                langTypes.add(item)
            }
        }

        fun loadLangTargets(context: Context) {
            langTargets.clear()
            for (item in context.resources.getStringArray(R.array.lang_targets)) {
                langTargets.add(item)
            }
        }

        /**
         * Each element is parsed as HelloPet and only its doctor is kept; an element that parses
         * to null is skipped, and a null element throws and ends the whole parse.
         */
        private fun loadHellopets(jsonHellopets: JSONArray) {
            hellopets = ArrayList<Doctor>()
            for(i in 0 until jsonHellopets.length()) {
                (JSONUtil.parseDataObject(HelloPet::class.java, JSONUtil.getJsonObject(jsonHellopets, i)!! ) as HelloPet?)?.let {
                    it.doctor.let {
                        hellopets.add(it)
                        doctorMap[it.id] = it
                    }
                }
            }
        }

        fun getLangTypesList(): List<String> {
            return langTypes
        }

        fun getLangTargetsList(): List<String> {
            return langTargets
        }

        /**
         * Expects a tag such as "en-US" and names its language in the device locale, so on a
         * French device it gives "anglais". A tag without a hyphen fails on the index and returns
         * ""; an empty tag gives the system-language label.
         */
        fun getLangTypeName(langType: String): String {
            if (StringUtil.isEmpty(langType)) {
                return AppInstance.getString(R.string.user_system_lang)
            }

            var strName = ""
            try {
                val strSplit = langType.split("-")

                val locale = Locale.getDefault() // System locale
                val langDefault = Locale(strSplit[0], strSplit[1])
                strName = langDefault.getDisplayLanguage(locale)
            } catch (e: Throwable) {
            }

            return strName
        }

        /**
         * Same parsing, but the name is always in English, so "ko-KR" gives "Korean"; an empty
         * value is replaced by Constants.systemLang, and a malformed one leaves "English".
         */
        fun getLangTypeString(langType: String?): String {
            if(StringUtil.isEmpty(langType) && StringUtil.isEmpty(langType)) {
                return getLangTypeString(Constants.systemLang)
            }

            var strName = "English"
            try {
                val strSplit = langType!!.split("-")

                val locale = Locale("en", "US") // Default locale
                val langDefault = Locale(strSplit[0], strSplit[1])
                strName = langDefault.getDisplayLanguage(locale)
            } catch (e: Throwable) {
            }

            return strName
        }

        fun findDoctor(doctorId: String) : Doctor? {
            return doctorMap[doctorId]
        }

        fun findDoctorWithPetId(petId: String) : Doctor? {
            return doctorMap.values.firstOrNull { petId == it.petId }
        }

        /**
         * Language placeholders are filled first, then [RESPONSE_LENGTH].
         */
        fun applyDoctorVariables(message: String, doctor: Doctor) : String {
            return applyRetLength(applyDoctorLangTypes(message, doctor), doctor)
        }

        fun applyRetLength(message: String, doctor: Doctor) : String {
            val _len = doctor.getSelectedResLength()
            // Any value other than "1" or "2" selects "detail".
            val strRetLength = if(_len == "1") "one or two sentences" else if(_len == "2") "short" else "detail"

            return message.replace("[RESPONSE_LENGTH]", strRetLength)
        }

        /**
         * Every occurrence of each placeholder is replaced with an English language name; the
         * target language comes from the def_lang_target resource.
         */
        fun applyDoctorLangTypes(message: String, doctor: Doctor) : String {
            val strCurLang = getLangTypeString(Constants.systemLang)
            val strAnswerLang = getLangTypeString(doctor.selectedLangAnswer)
            val strTargetLang = getLangTypeString(getLangTarget())

            return message.replace("[LANG_SYSTEM]", strCurLang)
                .replace("[LANG_ANSWER]", strAnswerLang)
                .replace("[LANG_TARGET]", strTargetLang)
        }

        fun getLangTarget() : String {
            return AppInstance.getString(R.string.def_lang_target)
        }

        // 영상 보기 cool time
        fun getVideoCoolTimeMin() : Int {
            // mcInfo is read as "reward/minutes", so "5/10" gives a cool time of 10; a missing
            // part or a non-number gives 3.
            try {
                val vals = RawData.current.mcInfo.split("/")
                return vals[1].toInt()
            } catch(e: Throwable) {
                return 3
            }
        }

        // 영상 보기 보상
        fun getVideoReward() : Int {
            // Takes the first part of the same value, so "5/10" gives 5, with the same fallback of
            // 3.
            try {
                val vals = RawData.current.mcInfo.split("/")
                return vals[0].toInt()
            } catch(e: Throwable) {
                return 3
            }
        }

        fun isMissionAvail() : Boolean {
            return false
        }

    }

}
