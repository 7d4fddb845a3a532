package com.qualavik.mylittlepet.global

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Environment
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetMoveMode
import java.io.File
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Game-wide settings and helpers: the server address, state keys, resource and photo file names,
 * names and colours shown in the UI.
 */
object Constants {
    /** Java system property holding the game server as host:port. */
    const val SERVER_PROPERTY = "mylittlepet.server"
    private const val DEF_SERVER_DOMAIN = "localhost:8080"

    /** Game server host:port, read from the SERVER_PROPERTY setting (again in init). */
    var SERVER_DOMAIN: String = System.getProperty(SERVER_PROPERTY) ?: DEF_SERVER_DOMAIN

    /** Dev mode takes server time from the device clock and uses test ad units. */
    const val IS_DEV_MODE = false
    var IS_SCENARIO_HISTORY_ON = false
    /** 0: volume untouched, 1: muted for the speech session, 2: muted on each attempt, 3: as 2, restored at once. */
    var SPEECH_VOLUME_TYPE = 1

    // Realtime state keys of pets and items, compared by their hash (ObjControlBase.getObjState).
    val STATE_HASH_LEFT = "left".hashCode()
    val STATE_HASH_RIGHT = "right".hashCode()
    val STATE_HASH_TOP = "top".hashCode()
    val STATE_HASH_BOTTOM = "bottom".hashCode()
    val STATE_HASH_TURN_LEFT = "turnLeft".hashCode()
    val STATE_HASH_TURN_RIGHT = "turnRight".hashCode()
    val STATE_HASH_OVERLAP = "overlap".hashCode()
    val STATE_HASH_BIND = "bind".hashCode()
    val STATE_HASH_DAY = "day".hashCode()
    val STATE_HASH_NIGHT = "night".hashCode()
    val STATE_HASH_HUNGRY = "hungry".hashCode()
    val STATE_HASH_NO_TOUCH = "noTouch".hashCode()
    val STATE_HASH_BUBBLE = "bubble".hashCode()

    /** The chatbot behind the list's default button; default chatbots have no love points. */
    const val defChatbotId = "1"

    // Chatbot palette (Doctor colour codes are 1-based indexes into it) and its pastel shades.
    private val colors = intArrayOf(0xFFEC6F8E.toInt(), 0xFF5C9CE6.toInt(), 0xFFF2B233.toInt(),
        0xFF5DB075.toInt(), 0xFFB8A07E.toInt(), 0xFF9575CD.toInt())
    private val pastelColors = intArrayOf(0xFFF8C8D4.toInt(), 0xFFC4DCF6.toInt(), 0xFFFFF1C4.toInt(),
        0xFFC9E8D1.toInt(), 0xFFF3ECE2.toInt(), 0xFFDCD0F0.toInt())

    /** Language of the device as "xx-YY", the form of the lang_types entries. */
    val systemLang: String
        get() {
            val locale = Locale.getDefault()
            return if (locale.country.isEmpty()) locale.language else "${locale.language}-${locale.country}"
        }

    fun init(context: Context) {
        SERVER_DOMAIN = System.getProperty(SERVER_PROPERTY) ?: DEF_SERVER_DOMAIN
        FileUtil.makeDirectory(getBasePhotoDir(true))
    }

    // ---- object resource files: <filesDir>/res/<resType>/<objId>/<type>/<file name of the URL>

    private fun getObjResDir(context: Context, resType: String, objId: String, zipResType: ZipResType): String {
        return "${context.filesDir}/res/$resType/$objId/${zipResType.name.lowercase(Locale.ROOT)}"
    }

    /** Resource files kept for the object, newest name last (".cache" siblings left out). */
    private fun listObjResFiles(context: Context, resType: String, objId: String, zipResType: ZipResType): List<File> {
        val files = File(getObjResDir(context, resType, objId, zipResType)).listFiles() ?: return listOf()
        return files.filter { it.isFile && !it.name.endsWith(".cache") }.sortedBy { it.name }
    }

    /**
     * The file of the object's current resource (named as in its raw-data URL); null when raw data
     * has no URL for it. With useLast, a file already on hand is taken when the current one is not
     * there yet, and the path always lies in the object's folder (where assets are copied to).
     */
    fun getObjResFilename(context: Context, resType: String?, objId: String, zipResType: ZipResType, useLast: Boolean): String? {
        if (resType == null) return null
        val url = RawData.current.getResourceUrl(resType, objId, zipResType)
        val current = if (StringUtil.isEmpty(url)) null
            else getObjResDir(context, resType, objId, zipResType) + "/" + FileUtil.extractFileName(url!!.substringBefore('?'))
        if (!useLast || (current != null && FileUtil.fileExists(current))) return current
        return getObjResDownloadedFilename(context, resType, objId, zipResType) ?: current
            ?: (getObjResDir(context, resType, objId, zipResType) + "/" + objId + ".zip")
    }

    /** The newest resource file on hand for the object, or null. */
    fun getObjResDownloadedFilename(context: Context, resType: String?, objId: String, zipResType: ZipResType): String? {
        if (resType == null) return null
        return listObjResFiles(context, resType, objId, zipResType).lastOrNull()?.path
    }

    /** Deletes the older resource files of the object (and their caches), keeping the newest. */
    fun clearLastResFiles(context: Context, resType: String?, objId: String, zipResType: ZipResType) {
        if (resType == null) return
        val files = listObjResFiles(context, resType, objId, zipResType)
        for (file in files.dropLast(1)) {
            FileUtil.deleteFile(file.path)
            FileUtil.deleteFile(file.path + ".cache")
        }
    }

    // ---- photo and temporary files

    /** Folder for the app's own photos; the temp folder is emptied at every start. */
    fun getBasePhotoDir(isTemp: Boolean): String {
        val dir = "${AppInstance.context.filesDir}/photos"
        return if (isTemp) "$dir/temp" else dir
    }

    private fun getExternalPhotoDir(isTemp: Boolean): String {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/HelloPet"
        return if (isTemp) "$dir/temp" else dir
    }

    private fun newFilename(dir: String, ext: String): String {
        FileUtil.makeDirectory(dir)
        val base = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        var filename = "$dir/$base$ext"
        var n = 1
        while (File(filename).exists()) {
            filename = "$dir/${base}_${n++}$ext"
        }
        return filename
    }

    fun getNewPhotoFilename(isTemp: Boolean, ext: String = ".jpg"): String = newFilename(getBasePhotoDir(isTemp), ext)

    fun getNewExternalPhotoFilename(isTemp: Boolean, ext: String = ".jpg"): String = newFilename(getExternalPhotoDir(isTemp), ext)

    fun getTempSoundFilename(soundPath: String): String {
        val file = File("${getBasePhotoDir(true)}/sounds/$soundPath")
        file.parentFile?.mkdirs()
        return file.path
    }

    /** Empties the temp folder, the app's own (internal) or the one beside the saved photos. */
    fun clearTempFolder(internal: Boolean) {
        try {
            val dir = File(if (internal) getBasePhotoDir(true) else getExternalPhotoDir(true))
            if (dir.exists()) FileUtil.deleteDirectory(dir)
        } catch (e: Throwable) {
        }
    }

    // ---- names and texts

    /** Names a friend by their pet, e.g. "Coco's parent"; the pet's kind stands in for an empty name. */
    fun getPetParentName(petId: String?, petName: String?, isHtml: Boolean): String {
        var name = petName ?: ""
        if (name.isEmpty() && !petId.isNullOrEmpty()) name = ObjResManager.getPetName(petId)
        if (name.isEmpty()) return AppInstance.getString(R.string.global_pet_parent_unknown)
        if (isHtml) name = String.format("&lt;font color=\\'#ffce55\\'&gt;%1\$s&lt;/font&gt;", name)
        return String.format(AppInstance.getString(R.string.global_pet_parent_name), name)
    }

    fun getUnnamedPetAlertMessage(petInfo: UserPetInfo): String {
        return String.format(AppInstance.getString(R.string.popup_ui_need_name_for_pet), ObjResManager.getPetName(petInfo.petId))
    }

    /** The pet name as spoken: letters and digits only. */
    fun formalizePetName(name: String): String = name.filter { it.isLetterOrDigit() }

    fun getHeartCountString(heart: Number): String = StringUtil.getCommaNumber(heart.toLong())

    /** In-app product of a pet: "pet_" and the pet id (PetParkActivity takes the id back from index 4). */
    fun getProductId(petId: String): String = "pet_$petId"

    /** Scenario/balloon mode key: "fixed" while the pet can't move, else "free" or "limited". */
    fun getModeString(mode: PetMoveMode, canMove: Boolean): String {
        if (!canMove) return "fixed"
        return if (mode == PetMoveMode.Limited) "limited" else "free"
    }

    // ---- rooms: colours 1..14 share the 7 room colours (as BaseUserRoomActivity folds them)

    fun getRoomImageRes(color: Int): Int {
        return when ((color - 1).mod(7) + 1) {
            2 -> R.drawable.bg_btn_room_2
            3 -> R.drawable.bg_btn_room_3
            4 -> R.drawable.bg_btn_room_4
            5 -> R.drawable.bg_btn_room_5
            6 -> R.drawable.bg_btn_room_6
            7 -> R.drawable.bg_btn_room_7
            else -> R.drawable.bg_btn_room_1
        }
    }

    fun getRoomColor(color: Int): Int {
        val roomColors = AppInstance.context.resources.getStringArray(R.array.room_colors)
        return Color.parseColor(roomColors[(color - 1).mod(roomColors.size)])
    }

    // ---- images

    fun setProfileImage(iv: ImageView, url: String?, defResId: Int = R.drawable.img_default_profile) {
        if (url.isNullOrEmpty()) {
            Glide.with(iv).clear(iv)
            iv.setImageResource(defResId)
            return
        }
        Glide.with(iv).load(AppInstance.getPhotoUrl(url)).placeholder(defResId).error(defResId).circleCrop().into(iv)
    }

    fun setChatbotImage(iv: ImageView, url: String?) {
        Glide.with(iv).asBitmap().load(url).circleCrop().into(iv)
    }

    /** Chatbot picture on the doctor's pastel colour; an animated one loops, or plays once. */
    fun setChatbotListGifImage(iv: ImageView, url: String?, doctor: Doctor, loop: Boolean = true) {
        Glide.with(iv).load(url).placeholder(ColorDrawable(doctor.pastelColor))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean) = false
                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    if (resource is GifDrawable) resource.setLoopCount(if (loop) GifDrawable.LOOP_FOREVER else 1)
                    return false
                }
            }).into(iv)
    }

    // ---- chatbot

    fun getDefChatbotIds(): List<String> = listOf(defChatbotId)

    fun isDefaultChatbotId(id: String?): Boolean = id != null && getDefChatbotIds().contains(id)

    fun getColor(index: Int): Int = colors[index.mod(colors.size)]

    fun getPastelColor(index: Int): Int = pastelColors[index.mod(pastelColors.size)]

    /** Rounded box in the pastel colour; radius in dp, alpha 0..255. */
    fun getPastelDrawable(index: Int, radius: Float, alpha: Int): Drawable {
        val drawable = GradientDrawable()
        val color = getPastelColor(index)
        drawable.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)))
        drawable.cornerRadius = DisplayUtil.PixelFromDP(radius).toFloat()
        return drawable
    }

    /** Length limits are set for Korean, Japanese and Chinese text; other languages get twice the letters. */
    fun getAdjustedTextLength(lang: String?, length: Int): Int {
        val code = lang?.substringBefore('-') ?: ""
        return if (code == "ko" || code == "ja" || code == "zh") length else length * 2
    }

    /** Name of the answer length setting "0".."3" (Doctor.getSelectedResLength). */
    fun getAnswerLengthStr(length: String): String {
        val names = intArrayOf(R.string.answer_very_short, R.string.answer_one_line, R.string.answer_short, R.string.answer_free)
        val index = (length.toIntOrNull() ?: 2).coerceIn(0, names.size - 1)
        return AppInstance.getString(names[index])
    }

    fun getStageRandom(bound: Int): Int = AppInstance.getRandomInt(bound)

    /** English day name of MyTime.dayOfWeek (0 = Sunday). */
    fun getDayName(dayOfWeek: Int): String = DateFormatSymbols(Locale.US).weekdays[dayOfWeek + 1]

    /** The JSON object inside a reply text, from the first '{' to the last '}'. */
    fun extractJSONString(text: String): String {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start >= 0 && end > start) text.substring(start, end + 1) else text
    }

    fun getEpisodeTime(time: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))

    /** Time of day for today's chats, the date for older ones. */
    fun getChatbotListTime(time: Long): String {
        return if (MyTime.isSameDay(time, System.currentTimeMillis())) getEpisodeTime(time)
            else DateFormat.getDateInstance(DateFormat.SHORT).format(Date(time))
    }
}
