/*
 * Models one chatbot character profile, serialized both as an Android Parcel and through the app's
 * Persistent DataWriter/DataReader pair, and buildable from a HelloPet. Per-character user choices
 * such as answer language, length, temperature, love points, nicknames and topic text are not
 * fields: they live in PrefUtil under keys suffixed with id, so changing id detaches them. Setters
 * that change what the chat screen shows announce it through EventDispatcher with numeric event
 * codes. The love-point flow runs through addLovePoint after a scored reply and through the
 * lastChatTime setter, which applies absence decay before storing the new time.
 */
package com.qualavik.mylittlepet.chatbot.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.global.Constants
import org.json.JSONException
import org.json.JSONObject
import java.util.Random

class Doctor: Parcelable, Persistent
{
    // Cache for doctorPrompt. It is not parcelled or serialized, so a restored instance builds a
    // fresh DoctorPrompt on first access.
    private var _doctorPrompt: DoctorPrompt? = null

    @Data("id")
    var id = ""
    @Data("petId")
    var petId: String? = null
    @Data("name")
    private var name = ""
    @Data("userName")
    var userName = ""
    @Data("copy")
    var copy // 설명
            : String? = ""
    @Data("intro")
    var intro : String? = null
    @Data("langAnswer")
    var langAnswer : String? = null
    @Data("resLength")
    var resLength : String? = null
    @Data("resStyle")
    var resStyle : String? = null// 답변 스타일

    @Data("color")
    private var colorCode // null이면 0
            : String? = null
    @Data("fields")
    var fields: Array<Field>? = null
    @Data("prompts")
    var prompts: Array<Prompt>? = null
    // Read back through type, which substitutes "doctors" for null. The HelloPet constructor sets
    // "HE" instead.
    @Data("type")
    private var typeName: String? = "doctors"
    @Data("rules")
    var rules : String? = null
    @Data("tone")
    var tone : String? = null

    // Not tagged @Data and not written by serialize, so a deserialized instance starts at
    // stage_chat. The Parcel path does carry it, as an ordinal.
    var curStage = StageType.stage_chat

    @Data("chatLinkId")
    var chatLinkId : String? = null
    @Data("profile")
    private var profileValue : String? = null
    @Data("imageUrl")
    var imageUrl : String? = null

    constructor()


    // Creates the DoctorPrompt on first read, passing this instance, then returns the same object
    // on every later read.
    val doctorPrompt: DoctorPrompt
        get() {
            if(_doctorPrompt == null)
            {
                _doctorPrompt = DoctorPrompt(this)
            }
            return _doctorPrompt!!
        }

    // Copies HelloPet's plain fields one to one. Multi-line text is turned into structures: each
    // question line goes into one Field named "Default", and each episode line becomes a Prompt
    // with an empty title. When questions or episode is empty, fields or prompts stays null.
    constructor(helloPet: HelloPet)
    {
        id = helloPet.id
        petId = helloPet.petId
        name = helloPet.name
        userName = helloPet.userName
        imageUrl = helloPet.imageUrl
        profileValue = helloPet.profile
        typeName = "HE"
        intro = helloPet.intro
        copy = helloPet.copy
        langAnswer = helloPet.langAnswer
        resLength = helloPet.resLength
        colorCode = helloPet.color
        resStyle = helloPet.resStyle
        rules = helloPet.rules
        tone = helloPet.tone
        chatLinkId = helloPet.chatLinkId

        if(!StringUtil.isEmpty(helloPet.questions))
        {
            val field = Field()
            field.name = "Default"
            // dropLastWhile removes only trailing empty lines, so "a\n\nb\n" gives ["a", "", "b"].
            // An interior blank line survives as an empty question.
            field.questions = helloPet.questions!!.split("\n", limit=0).dropLastWhile { it.isEmpty() }.toTypedArray()
            fields = arrayOf(field)
        }

        if(!StringUtil.isEmpty(helloPet.episode))
        {
            prompts = helloPet.episode!!.split("\n", limit=0).dropLastWhile { it.isEmpty() }.map {
                val prompt = Prompt()
                prompt.title = ""
                prompt.prompt = it
                prompt
            }.toTypedArray()
        }

        curStage = StageType.stage_chat
    }

    // Reads in exactly the order writeToParcel writes. A null id, name or userName makes the !!
    // throw. curStage comes back by ordinal, so reordering StageType changes which stage a
    // parcelled value restores to.
    protected constructor(parcel: Parcel)
    {
        id = parcel.readString()!!
        petId = parcel.readString()
        name = parcel.readString()!!
        userName = parcel.readString()!!
        copy = parcel.readString()
        intro = parcel.readString()
        langAnswer = parcel.readString()
        resLength = parcel.readString()
        resStyle = parcel.readString()
        colorCode = parcel.readString()
        fields = parcel.createTypedArray(Field.CREATOR)
        prompts = parcel.createTypedArray(Prompt.CREATOR)
        profileValue = parcel.readString()
        imageUrl = parcel.readString()
        typeName = parcel.readString()
        rules = parcel.readString()
        tone = parcel.readString()
        curStage = StageType.values()[parcel.readInt()]
        chatLinkId = parcel.readString()
    }

    override fun describeContents(): Int
    {
        return 0
    }

    // Any field added here must be added at the same position in the Parcel constructor, or every
    // later read shifts.
    override fun writeToParcel(dest: Parcel, flags: Int)
    {
        dest.writeString(id)
        dest.writeString(petId)
        dest.writeString(name)
        dest.writeString(userName)
        dest.writeString(copy)
        dest.writeString(intro)
        dest.writeString(langAnswer)
        dest.writeString(resLength)
        dest.writeString(resStyle)
        dest.writeString(colorCode)
        dest.writeTypedArray(fields, flags)
        dest.writeTypedArray(prompts, flags)
        dest.writeString(profileValue)
        dest.writeString(imageUrl)
        dest.writeString(typeName)
        dest.writeString(rules)
        dest.writeString(tone)
        dest.writeInt(curStage.ordinal)
        dest.writeString(chatLinkId)
    }

    // Mirrors serialize field for field. The version short is consumed only to keep the stream
    // aligned. Each persistent array is cast element-wise to Field or Prompt.
    override fun deserialize(reader: DataReader)
    {
        val version = reader.readShort()
        id = reader.readString()!!
        petId = reader.readString()
        name = reader.readString()!!
        userName = reader.readString()!!
        copy = reader.readString()
        intro = reader.readString()
        langAnswer = reader.readString()
        resLength = reader.readString()
        resStyle = reader.readString()
        colorCode = reader.readString()
        fields = reader.readPersistentArray()?.map { it as Field }?.toTypedArray()
        prompts = reader.readPersistentArray()?.map { it as Prompt }?.toTypedArray()
        profileValue = reader.readString()
        imageUrl = reader.readString()
        typeName = reader.readString()
        rules = reader.readString()
        tone = reader.readString()
        chatLinkId = reader.readString()
    }

    // Writes format version 0 first. Each array is written as a count followed by its elements,
    // with -1 standing for a null array. curStage is not written.
    override fun serialize(writer: DataWriter)
    {
        val version: Short = 0
        writer.writeShort(version)

        writer.writeString(id)
        writer.writeString(petId)
        writer.writeString(name)
        writer.writeString(userName)
        writer.writeString(copy)
        writer.writeString(intro)
        writer.writeString(langAnswer)
        writer.writeString(resLength)
        writer.writeString(resStyle)
        writer.writeString(colorCode)
        if (fields == null)
        {
            writer.writeInt(-1)
        }
        else
        {
            writer.writeInt(fields!!.size)
            for (field in fields!!)
                writer.writePersistent(field)
        }
        if (prompts == null)
        {
            writer.writeInt(-1)
        }
        else
        {
            writer.writeInt(prompts!!.size)
            for (prompt in prompts!!)
                writer.writePersistent(prompt)
        }
        writer.writeString(profileValue)
        writer.writeString(imageUrl)
        writer.writeString(typeName)
        writer.writeString(rules)
        writer.writeString(tone)
        writer.writeString(chatLinkId)
    }

    // Takes the second comma-separated part of name and turns literal backslash-n pairs into
    // newlines: "Max,Little\\nMax" gives "Little" and "Max" on two lines. With no second part the
    // whole name is returned. Because trailing empty parts are dropped, "Max," also returns
    // "Max,".
    val nickname: String
        get()
        {
            val arr = name.split(",", limit=0).dropLastWhile { it.isEmpty() }
            return if (arr.size > 1)
                arr[1].replace("\\n", "\n")
            else
                name
        }

    // Per-character switch stored in preferences. It defaults to true until set.
    var useGesture: Boolean
        get()
        {
            return PrefUtil.getBoolValue("use.gesture.$id", true)
        }
        set(useGesture)
        {
            PrefUtil.setBoolValue("use.gesture.$id", useGesture)
        }

    var useEmoticon: Boolean
        get()
        {
            return PrefUtil.getBoolValue("use.emoticon.$id", true)
        }
        set(useEmoticon)
        {
            PrefUtil.setBoolValue("use.emoticon.$id", useEmoticon)
        }

    fun getRawColor(): String?
    {
        return colorCode
    }

    // Returns 0 when colorCode is null or not an integer.
    fun getRawIntColor(): Int
    {
        return try
        {
            colorCode!!.toInt()
        }
        catch(e: Throwable)
        {
            0
        }

    }

    // Converts the 1-based code to a 0-based palette index, so "3" gives Constants.getColor(2). A
    // null or non-numeric code, or any exception from the lookup, falls back to index 0.
    fun getColor(): Int
    {
        return try
        {
            Constants.getColor(colorCode!!.toInt() - 1)
        }
        catch(e: Throwable)
        {
            Constants.getColor(0)
        }
    }

    // Same index rule as getColor, applied to the pastel palette.
    val pastelColor: Int
        get()
        {
            return try
            {
                Constants.getPastelColor(colorCode!!.toInt() - 1)
            }
            catch(e: Throwable)
            {
                Constants.getPastelColor(0)
            }
        }

    val profile: String
        get() = profileValue ?: ""

    // Trims the likes list first, then trims the dislikes list in that result. Each list is
    // handled independently with its own count.
    fun getShortProfile(likeNum: Int, dislikeNum: Int): String
    {
        val shortStr = extractLike(profile, likeNum)
        return extractDislike(shortStr, dislikeNum)
    }

    // Finds the likes label, Korean first and then "Favorites:", and treats the text up to the
    // next newline as a comma list. If num is 0, the label and list are removed but the newline is
    // kept. If the list has num items or fewer, the profile is returned unchanged. Otherwise num
    // items are picked at random without repeats. Example: "Favorites: a, b, c\nX" with num 2 can
    // give "Favorites:b, a\nX"; the space after the colon is lost because the items are trimmed.
    private fun extractLike(profile: String, num: Int): String
    {
        if(StringUtil.isEmpty(profile)) return profile
        var ix = profile.indexOf("좋아하는 것:")
        var prefix = "좋아하는 것:"
        if(ix == -1)
        {
            ix = profile.indexOf("Favorites:")
            if(ix == -1) return profile

            prefix = "Favorites:"
        }

        val si = ix + prefix.length
        var ei = profile.indexOf('\n', si)
        if(ei == -1) ei = profile.length

        if(num == 0)
        {
            // si minus the prefix length is the label's own start, so the label is cut along with
            // its list.
            val ret1 = profile.substring(0, si-prefix.length)
            val ret2 = profile.substring(ei)
            return ret1 + ret2
        }

        val subStr = profile.substring(si, ei)
        val list = subStr.split(",", limit=0).dropLastWhile { it.isEmpty() }
        if(list.size <= num) return profile

        val mutableList = list.toMutableList()
        val fcount = list.size.coerceAtMost(num)
        val str = StringBuffer()
        for(i in 0..<fcount)
        {
            if(str.isNotEmpty()) str.append(", ")

            val itemIndex = AppInstance.getRandomInt(mutableList.size)
            // removeAt keeps an item from being picked twice. trim drops the spaces and control
            // characters around each item.
            str.append(mutableList.removeAt(itemIndex).trim { it <= ' ' })
        }

        val ret1 = profile.substring(0,si)
        val ret2 = profile.substring(ei)

        return ret1 + str + ret2
    }

    // Same algorithm as extractLike, keyed on the Korean dislikes label or "Dislikes:". It runs on
    // extractLike's output, so only the dislikes line changes here.
    private fun extractDislike(profile: String, num: Int): String
    {
        if(StringUtil.isEmpty(profile)) return profile
        var ix = profile.indexOf("싫어하는 것:")
        var prefix = "싫어하는 것:"
        if(ix == -1)
        {
            ix = profile.indexOf("Dislikes:")
            if(ix == -1) return profile
            prefix = "Dislikes:"
        }

        val si = ix + prefix.length
        var ei = profile.indexOf('\n', si)
        if(ei == -1) ei = profile.length

        if(num == 0)
        {
            val ret1 = profile.substring(0,si-prefix.length)
            val ret2 = profile.substring(ei)
            return ret1 + ret2
        }

        val subStr = profile.substring(si, ei)
        val list = subStr.split(",", limit=0).dropLastWhile { it.isEmpty() }
        if(list.size <= num) return profile

        val mutableList = list.toMutableList()
        val fcount = list.size.coerceAtMost(num)
        val str = StringBuffer()
        for(i in 0..<fcount)
        {
            if(str.isNotEmpty()) str.append(", ")

            val itemIndex = AppInstance.getRandomInt(mutableList.size)
            str.append(mutableList.removeAt(itemIndex).trim { it <= ' ' })
        }

        val ret1 = profile.substring(0,si)
        val ret2 = profile.substring(ei)

        return ret1 + str + ret2
    }

    // Uses the stored per-character choice if one exists. Otherwise the default is langAnswer, or
    // the system language when langAnswer is empty.
    val selectedLangAnswer: String
        get()
        {
            var defCode = langAnswer
            if(StringUtil.isEmpty(defCode))
                defCode = Constants.systemLang
            return PrefUtil.getStrValue("doctor.answer.lang.$id", defCode) ?: ""
        }

    fun getSelectedLangAnswerName(): String?
    {
        return ChatbotRawData.getLangTypeName(selectedLangAnswer)
    }

    fun selectLangAnswer(langCode: String)
    {
        PrefUtil.setStrValue("doctor.answer.lang.${id}", langCode)
    }

    // Picks a random field, then a random question within it. Returns null only when there are no
    // fields.
    fun getRandomQuestion(): String?
    {
        if(fields.isNullOrEmpty()) return null
        val fldIndex = AppInstance.getRandomInt(fields!!.size)
        val questions = fields!![fldIndex].questions!!
        return questions[AppInstance.getRandomInt(questions.size)]
    }

    // The default comes from resStyle parsed as a float, or 0.7 when resStyle is empty. A value
    // stored through the setter overrides it.
    var temperature: Float
        get()
        {
            val defValue = if(!StringUtil.isEmpty(resStyle)) resStyle!!.toFloat() else 0.7f
            return PrefUtil.getFloatValue("doctor.answer.temperature.$id", defValue)
        }
        set(temperature)
        {
            PrefUtil.setFloatValue("doctor.answer.temperature.${id}", temperature)
        }

    fun getSelectedResLength(): String?
    {
        // The fallback length code is "2" when resLength is empty.
        val defLength = if(StringUtil.isEmpty(resLength)) "2" else resLength!!
        return PrefUtil.getStrValue("doctor.answer.length.$id", defLength)
    }

    fun getSelectedResLengthName(): String
    {
        return Constants.getAnswerLengthStr(getSelectedResLength() ?: "")
    }

    fun selectResLength(length: String)
    {
        PrefUtil.setStrValue("doctor.answer.length.${id}", length)
        // 답변 길이 변경 알림
        EventDispatcher.dispatchEvent(1011, null)
    }

    // Uses the field index stored under doctor.field.id. An index at or beyond the array size
    // falls back to field 0.
    fun getRandom3Questions(): Array<String>?
    {
        if(fields.isNullOrEmpty()) return null
        val size = fields!!.size
        val fieldIndex = PrefUtil.getIntValue("doctor.field.$id", 0)
        val index = if(fieldIndex < size) fieldIndex else 0
        return fields!![index].getRandom3Questions()
    }

    // Returns the first prompt whose typeId equals the argument, or null if there are none.
    fun findPrompt(typeId: String): Prompt?
    {
        if(prompts == null) return null

        return prompts!!.find { typeId == it.typeId }
    }

    val type: String
        get() = typeName ?: "doctors"

    // Defaults to 50 and is clamped to 0..1000 on every read. Stored values may sit outside that
    // range, because the writers do not clamp.
    val lovePoint: Int
        get() = Math.max(0, PrefUtil.getIntValue("love.point.$id", 50)).coerceAtMost(1000)

    // Scores one reply. xn is clamped to 0..10 and compared with the previous score, which
    // defaults to 5. The gap is then bent by fixed rules, pushed one step away from zero and
    // halved. Example: last 5, x 8 gives gap 3, plus a random 1–2, capped to 3, bumped to 4, so
    // +2. Example: x 5 after 5 gives gap 0, which becomes -1, then 0, so nothing is announced.
    // Example: x 1 after 5 gives -4, minus 1–2, floored to -4, bumped to -5, so -2.
    fun addLovePoint(xn: Int, chat: Chat): Int
    {
        var x = xn.coerceAtLeast(0).coerceAtMost(10)
        var baseGap = x - lastLovePoint
        if(x >= 7)
            // The generator is reseeded from the clock on each call, so the bonus is 1 or 2.
            baseGap += 1 + Random(System.currentTimeMillis()).nextInt(2)
        if(baseGap >= 3) baseGap = 3

        if(x >= 5 && baseGap < 0)
        {
            // High scores soften a drop: -3 becomes -1, because integer division truncates toward
            // zero.
            baseGap /= 2
        }

        if(x <= 2)
        {
            baseGap -= 1 + Random(System.currentTimeMillis()).nextInt(2)
        }
        if (baseGap <= -4) baseGap = -4

        if(x <= 4 && baseGap > 0)
        {
            // Low scores shrink a rise: a gap of 3 becomes 2.
            baseGap = (baseGap /2) + 1
        }

        if(baseGap > 0) baseGap++
        else baseGap--

        val addPoint = if(baseGap > 0) baseGap /2 else baseGap/2
        val loveAfter = lovePoint + addPoint

        // The raw clamped score becomes the baseline for the next call's gap.
        PrefUtil.setIntValue("love.point.last$id", x)
        PrefUtil.setIntValue("love.point.$id", loveAfter)

        // 애정 포인트 변경 알림
        if(addPoint != 0)
            EventDispatcher.dispatchEvent(1009, addPoint)

        return addPoint
    }

    // Adds the point to the clamped current value and stores the sum without clamping. Event 1009
    // fires even when the point is 0.
    fun addManualLovePoint(point: Int)
    {
        val lovePoint = lovePoint + point
        PrefUtil.setIntValue("love.point.$id", lovePoint)
        EventDispatcher.dispatchEvent(1009, point)
    }

    // Clears the previous score, so the next addLovePoint compares against the default 5.
    fun resetKPoint()
    {
        PrefUtil.removeValue("love.point.last$id")
    }

    val lastLovePoint: Int
        get() = PrefUtil.getIntValue("love.point.last$id", 5)

    // Picks one of five symbols by threshold: below 30, below 70, below 80, below 90, and 90 or
    // more.
    val heartStr: String
        get()
        {
            val x = lovePoint
            return if(x < 30)
                "\uD83D\uDDA4"
            else if(x < 70)
                "\uD83E\uDDE1"
            else if(x < 80)
                "❤\uFE0F"
            else if(x < 90)
                "\uD83D\uDC96"
            else
                "\uD83D\uDC98"
        }

    // Formats the value with StringUtil's comma grouping and a leading minus for negatives.
    val lovePointStr: String
        get()
        {
            val value = lovePoint
            return if (value < 0) "-" + StringUtil.getCommaNumber(-value) else StringUtil.getCommaNumber(value)
        }

    // Per-character free text stored in preferences. It reads as "" when unset, as do
    // gameScenario, studyInfo and topic below.
    var situation: String
        get() = PrefUtil.getStrValue("chatbot.situation.$id", "") ?: ""
        set(situation)
        {
            PrefUtil.setStrValue("chatbot.situation.$id", situation)
        }

    var gameScenario: String
        get() = PrefUtil.getStrValue("chatbot.game.$id", "") ?: ""
        set(scenario)
        {
            PrefUtil.setStrValue("chatbot.game.$id", scenario)
        }

    var studyInfo: String
        get() = PrefUtil.getStrValue("chatbot.study.$id", "") ?: ""
        set(info)
        {
            PrefUtil.setStrValue("chatbot.study.$id", info)
        }

    var topic: String
        get() = PrefUtil.getStrValue("chatbot.topic.$id", "") ?: ""
        set(topic)
        {
            PrefUtil.setStrValue("chatbot.topic.$id", topic)
        }

    // setLongTimeNoSee must run first, so it sees the old timestamp before the new one overwrites
    // it. The absence flag it may raise is cleared right after, so this setter always leaves
    // isLongTimeNoSee false.
    var lastChatTime: Long
        get() = PrefUtil.getLongValue("chatbot.last.msg.time.$id", 0L)
        set(time)
        {
            setLongTimeNoSee(time)

            PrefUtil.setLongValue("chatbot.last.msg.time.$id", time)
            PrefUtil.setBoolValue("chatbot.long.time.no.see.$id", false)
            if(Logger.canLog)
            {
                val msg = String.format("Update LastChatTime(%s) : %s", nickname, getLogTime(time))
                Logger.writeLog(Logger.TAG_POINT, msg)
            }
        }

    // Does nothing if no chat time was ever stored, or if less than one full 36-hour period has
    // passed. The stored time advances by whole periods only, so the remainder carries into the
    // next check. Each period costs 5 points, but love never drops below 50 this way. Example: 80
    // hours gives 2 periods, so -10; at 55 love that is limited to -5, ending at 50.
    fun setLongTimeNoSee(now: Long)
    {
        val lastChatTime = lastChatTime
        if(lastChatTime == 0L) return

        // 36시간 단위 경과 횟수
        val diff = (now - lastChatTime) / (1000L * 60 * 60 * 36)
        val days = diff.toInt()
        if(days < 1) return

        PrefUtil.setBoolValue("chatbot.long.time.no.see.$id", true)
        val newLastTime = lastChatTime + 1000L * 60 * 60 * 36 * days
        PrefUtil.setLongValue("chatbot.last.msg.time.$id", newLastTime)

        var lovePoint = - days*5
        val currentLove = this.lovePoint
        if(currentLove > 50)
        {
            if(currentLove + lovePoint < 50)
                lovePoint = 50-currentLove
        }
        else
        {
            // At 50 or below there is no deduction, but addManualLovePoint still runs with 0 and
            // fires event 1009.
            lovePoint = 0
        }
        addManualLovePoint(lovePoint)

        if(Logger.canLog)
        {
            val msg = String.format("LongTimeNoSee!!(%s) - minus : %d, Last Date : %s, New Last : %s",
                nickname, lovePoint, getLogTime(lastChatTime), getLogTime(newLastTime))
            Logger.writeLog(Logger.TAG_POINT, msg)
        }
    }

    val isLongTimeNoSee: Boolean
        get() = PrefUtil.getBoolValue("chatbot.long.time.no.see.$id", false)

    private fun getLogTime(time: Long): String
    {
        return MyTime(time).simpleFormat("MM/dd HH:mm:ss")
    }

    // With canEmpty true, returns the stored name even if empty. Otherwise an empty stored name
    // falls back to userName.
    fun getCallMe(canEmpty: Boolean): String
    {
        var nick = PrefUtil.getStrValue("call.me.$id", "") ?: ""
        if(!canEmpty) nick = if(nick.isEmpty()) userName else nick
        return nick
    }

    fun setCallMe(newNick: String?)
    {
        PrefUtil.setStrValue("call.me.$id", newNick)
        // 호칭 변경 알림
        EventDispatcher.dispatchEvent(1013, null)
    }

    // Exports a subset of fields. id is included only when non-empty, and the optional fields only
    // when non-null. Putting a null color drops that key, per org.json put semantics. A
    // JSONException is rethrown unchecked.
    fun toJSONObject(): JSONObject
    {
        val json = JSONObject()
        try
        {
            if(!StringUtil.isEmpty(id)) json.put("id", id)
            json.put("name", name)
            if(imageUrl != null) json.put("imageUrl", imageUrl)
            if(intro != null) json.put("intro", intro)
            if(langAnswer != null) json.put("langAnswer", langAnswer)
            if(resLength != null) json.put("resLength", resLength)
            if(profileValue != null) json.put("profile", profileValue)
            if(rules != null) json.put("rules", rules)
            json.put("color", colorCode)
        }
        catch (ex: JSONException)
        {
            throw RuntimeException(ex)
        }

        return json;
    }


    // Returns early when the stage is unchanged, so neither the log nor the event repeats. The new
    // stage is saved by ordinal under doctor.stage.id. Event 1019 carries this instance only when
    // notify is true.
    fun changeStage(newStage: StageType, notify: Boolean)
    {
        if(newStage == curStage) return

        if(Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_DOCTOR, "changeStage : $curStage -> $newStage, notify: $notify")
        }
        curStage = newStage
        PrefUtil.setIntValue("doctor.stage.$id", newStage.ordinal)
        // 스테이지 변경 알림
        if(notify)
            EventDispatcher.dispatchEvent(1019, this)
    }

    // True for exactly six stages. stage_chat and any other stage give false.
    val isSpecialStage: Boolean
        get()
        {
            return when(curStage)
            {
                StageType.stage_situation,
                StageType.stage_game,
                StageType.stage_study,
                StageType.stage_topic,
                StageType.stage_consult,
                StageType.stage_praise ->
                {
                    true
                }
                else -> false
            }
        }

    // Same fallback rule as getCallMe, but the fallback is nickname.
    fun getCallPet(canEmpty: Boolean): String
    {
        var nick = PrefUtil.getStrValue("call.pet.$id", "") ?: ""
        if(!canEmpty) nick = if(nick.isEmpty()) nickname else nick
        return nick
    }

    fun setCallPet(name: String)
    {
        PrefUtil.setStrValue("call.pet.$id", name)
        // 펫 호칭 변경 알림
        EventDispatcher.dispatchEvent(1024, null)
    }

    // Compares the time stored by updateLastTime with the current time. It reports true whenever
    // they fall on different days.
    val isTodayFirst: Boolean
        get()
        {
            val lastTime = PrefUtil.getLongValue("doctor.last.time.$id", 0)
            return !MyTime.isSameDay(lastTime, System.currentTimeMillis())
        }

    fun updateLastTime()
    {
        PrefUtil.setLongValue("doctor.last.time.$id", System.currentTimeMillis())
    }

    override fun toString(): String
    {
        return "Doctor{id='$id', name='$name'}"
    }

    // Named CREATOR so Parcelable can find it. createFromParcel delegates to the protected Parcel
    // constructor.
    companion object CREATOR : Parcelable.Creator<Doctor>
    {
        override fun createFromParcel(parcel: Parcel): Doctor
        {
            return Doctor(parcel)
        }

        override fun newArray(size: Int): Array<Doctor?>
        {
            return arrayOfNulls(size)
        }
    }
}
