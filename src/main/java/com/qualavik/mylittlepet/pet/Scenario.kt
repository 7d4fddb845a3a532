/*
 * Holds one pet scenario rule: the conditions under which it may fire and the ScenarioAction list
 * it carries. An instance is built from a JSON definition, from a Parcel or from a DataReader, and
 * writeToParcel and serialize write the fields back in the order the matching constructor reads
 * them. Callers test a situation with canIgnore and the canApply* checks. An empty value lifts the
 * limit for modes, packages and time, but gives no match for events, preActions and states.
 * canApplyEventsParams also stores the param that matched in selectedEventParam.
 */
package com.qualavik.mylittlepet.pet

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.data.MString
import org.json.JSONObject
import java.lang.reflect.Constructor
import java.util.regex.Pattern

class Scenario : Parcelable, Persistent {
    var scenarioId: String
    var name: String
    var applyModes: String
    var packages: String
    var events: String
    /**
     * Null when the JSON value is missing, empty or "all"; its string form is what
     * canApplyEventsParams and hasEventsParamConstraints inspect.
     */
    var eventsParam: MString?
    var applyTimes: String
    var goNext : Array<String>
    var actions : Array<ScenarioAction>
    var preActions: String
    var states: Array<String>
    var ignore: Array<String>
    var scenarioStates: Array<String>
    var stateAction: String
    var uICmd: String   // UI 동작
    /**
     * Compared against AppInstance.getRandomInt(100) in canIgnore; 0 turns the random check off
     * entirely.
     */
    var ignorePercent: Float

    /**
     * Reads must follow the exact order of writeToParcel; shifting or adding one read misaligns
     * every field after it.
     */
    constructor(parcel: Parcel) {
        scenarioId = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        applyModes = parcel.readString() ?: ""
        packages = parcel.readString() ?: ""
        events = parcel.readString() ?: ""
        eventsParam = parcel.readParcelable<MString>(MString::class.java.classLoader)
        applyTimes = parcel.readString() ?: ""
        goNext = StringUtil.getStringArrayForCommaString(parcel.readString())
        // The count always precedes the actions, but the typed array itself is present only when
        // the count is positive, mirroring the conditional write in writeToParcel.
        val arrayCount = parcel.readInt()
        actions = if(arrayCount > 0) {
            val array = arrayOfNulls<ScenarioAction>(arrayCount)
            parcel.readTypedArray(array, ScenarioAction.CREATOR)
            // The !! throws if any slot came back null, so a parcel with fewer actions than its
            // count fails here.
            array.map { it!! }.toTypedArray()
        } else emptyArray()
        preActions = parcel.readString() ?: ""
        states = StringUtil.getStringArrayForCommaString(parcel.readString())
        ignore = StringUtil.getStringArrayForCommaString(parcel.readString())
        scenarioStates = StringUtil.getStringArrayForCommaString(parcel.readString())
        stateAction = parcel.readString() ?: ""
        uICmd = parcel.readString() ?: ""
        ignorePercent = parcel.readFloat()
    }

    /**
     * Follows the field order written by serialize.
     */
    constructor(reader: DataReader) {
        scenarioId = reader.readString() ?: ""
        name = reader.readString() ?: ""
        applyModes = reader.readString() ?: ""
        packages = reader.readString() ?: ""
        events = reader.readString() ?: ""
        eventsParam = reader.readPersistent() as MString?
        applyTimes = reader.readString() ?: ""
        goNext = StringUtil.getStringArrayForCommaString(reader.readString())
        // A null array from the reader yields an empty actions array; an element that is not a
        // ScenarioAction throws ClassCastException.
        actions = reader.readPersistentArray()?.map { it as ScenarioAction }?.toTypedArray() ?: emptyArray()
        preActions = reader.readString() ?: ""
        states = StringUtil.getStringArrayForCommaString(reader.readString())
        ignore = StringUtil.getStringArrayForCommaString(reader.readString())
        scenarioStates = StringUtil.getStringArrayForCommaString(reader.readString())
        stateAction = reader.readString() ?: ""
        uICmd = reader.readString() ?: ""
        ignorePercent = reader.readFloat()
    }

    /**
     * Only "sid" is required: getString throws JSONException when it is missing, while the string
     * keys read with a "" default fall back to "".
     */
    constructor(data: JSONObject) {
        scenarioId = data.getString("sid")
        name = JSONUtil.getJsonString(data, "name", "")!!
        goNext = StringUtil.getStringArrayForCommaString(JSONUtil.getJsonString(data, "goNext", null))
        applyModes = JSONUtil.getJsonString(data, "modes", "")!!
        // The literal "all" is normalized to "" so that the isDefault* and canApply* checks treat
        // the field as unconstrained; packages, events and applyTimes get the same treatment
        // below.
        if("all" == applyModes) applyModes = ""
        packages = JSONUtil.getJsonString(data, "packages", "")!!
        if("all" == packages) packages = ""
        events = JSONUtil.getJsonString(data, "events", "")!!
        if("all" == events) events = ""
        val eventParam = JSONUtil.getJsonString(data, "eventsParam")
        // The raw string is checked first; only a non-empty value other than "all" is parsed again
        // through the MString JSON constructor.
        eventsParam = if(eventParam != null && "all" != eventParam && eventParam.isNotEmpty()) MString(data, "eventsParam") else null
        applyTimes = JSONUtil.getJsonString(data, "applyTime", "")!!
        if("all" == applyTimes) applyTimes = ""
        states = StringUtil.getStringArrayForCommaString(JSONUtil.getJsonString(data, "states"))
        ignore = StringUtil.getStringArrayForCommaString(JSONUtil.getJsonString(data, "ignore"))
        ignorePercent = JSONUtil.getJsonFloat(data, "ignorePercent", 0.0f)
        stateAction = JSONUtil.getJsonString(data, "stateAction", "")!!
        uICmd = JSONUtil.getJsonString(data, "uiCmd", "")!!
        val jsonActions = JSONUtil.getJsonArray(data, "actions")
        actions = if(jsonActions != null) {
            val list = ArrayList<ScenarioAction>()
            for(i in 0 until jsonActions.length()) {
                val item = jsonActions.getJSONObject(i)
                // prefer a JSONObject constructor, otherwise fall back to generic parsing
                try {
                    // Catching Throwable means both a missing public JSONObject constructor and an
                    // exception thrown inside it send that item to parseDataObject instead.
                    val constructor: Constructor<ScenarioAction> = ScenarioAction::class.java.getConstructor(JSONObject::class.java)
                    constructor.isAccessible = true
                    list.add(constructor.newInstance(item) as ScenarioAction)
                } catch (e: Throwable) {
                    list.add(JSONUtil.parseDataObject(ScenarioAction::class.java, item) as ScenarioAction)
                }
            }
            list.toTypedArray()
        } else emptyArray()
        preActions = JSONUtil.getJsonString(data, "preActions", "")!!
        scenarioStates = StringUtil.getStringArrayForCommaString(JSONUtil.getJsonString(data, "scenarioStates"))
    }

    /**
     * Only non-empty fields are listed, and actions are joined with "|", e.g. "id : s1, actions :
     * a|b".
     */
    override fun toString(): String {
        var s = "id : $scenarioId"

        if(!StringUtil.isEmpty(name)) {
            s += ", name : $name"
        }
        if(events.isNotEmpty()) {
            s += ", events : $events"
        }
        if(eventsParam != null) {
            s += ", eventsParam : $eventsParam"
        }
        if(applyModes.isNotEmpty()) {
            s += ", applyModes : $applyModes"
        }
        if(applyTimes.isNotEmpty()) {
            s += ", time : $applyTimes"
        }
        if(preActions.isNotEmpty()) {
            s += ", preActions : $preActions"
        }
        if(states.isNotEmpty()) {
            s += ", state : ${StringUtil.getCommaStringForArray(states)}"
        }
        if(ignore.isNotEmpty()) {
            s += ", ignore : ${StringUtil.getCommaStringForArray(ignore)}"
        }
        if(goNext.isNotEmpty()) {
            s += ", goNext : ${StringUtil.getCommaStringForArray(goNext)}"
        }
        if(actions.isNotEmpty()) {
            s += ", actions : "
            actions.forEachIndexed { index, a ->
                s += if(index == 0) a.toString() else "|$a"
            }
        }
        if(packages.isNotEmpty()) {
            s += ", package : $packages"
        }
        if(scenarioStates.isNotEmpty()) {
            s += ", scenarioState : ${StringUtil.getCommaStringForArray(scenarioStates)}"
        }
        if(stateAction.isNotEmpty()) {
            s += ", stateAction : $stateAction"
        }
        if(uICmd.isNotEmpty()) {
            s += ", uiCmd : $uICmd"
        }
        return s
    }

    /**
     * Runtime state only: neither writeToParcel nor serialize writes it, so a parceled or restored
     * copy starts with false and "".
     */
    var isCompleted = false
    var selectedEventParam = ""

    val isDefaultPackages get() = packages.isEmpty()
    val isDefaultApplyModes get() = applyModes.isEmpty()
    val isDefaultApplyTime get() = applyTimes.isEmpty()
    val isDefaultPreActions get() = preActions.isEmpty()
    /**
     * Tests only for null, whereas hasEventsParamConstraints also treats an empty string as no
     * constraint.
     */
    val isDefaultEventsParam get() = eventsParam == null
    val isDefaultState get() = states.isEmpty()


    /**
     * The random check runs first, then any true ignore state wins. With ignorePercent 25, a
     * random value of 10 returns true at once; a value of 40 falls through to the ignore list, and
     * an empty list then gives false.
     */
    fun canIgnore(control: ObjControl):Boolean   {
        if(ignorePercent != 0f) {
            if(AppInstance.getRandomInt(100) < ignorePercent) return true
        }

        val c = ignore.size
        if(c == 0) return false

        for(i in 0 until c) {
            if(control.getObjState(ignore[i])) return true
        }
        return false
    }

    /**
     * Plain substring test: applyModes "walk,sleep" accepts "sleep", and also any fragment such as
     * "slee".
     */
    fun canApplyMode(mode: String): Boolean {
        if(applyModes.isEmpty()) return true
        return applyModes.indexOf(mode) != -1
    }

    /**
     * Empty packages means every package is allowed.
     */
    fun canApplyPackage(packageName: String) : Boolean {
        return if(packages.isNotEmpty()) StringUtil.containsString(packages, packageName, 0) else true
    }

    /**
     * Unlike packages, an empty events string never matches.
     */
    fun canApplyEvent(event: String): Boolean {
        return if(events.isNotEmpty()) StringUtil.containsString(events, event, 0) else false
    }

    /**
     * True when "bind_" occurs anywhere in events, e.g. "tap,bind_call".
     */
    fun isBindScenario() : Boolean {
        return events.isNotEmpty() && events.indexOf("bind_") != -1
    }

    /**
     * Without a leading ":", the whole string is one value tested with containsString against each
     * param, and selectedEventParam becomes the matching param. With a leading ":", it is a comma
     * list tried in token order. Example: ":ab.*,xyz" accepts "abc" by regex or "xyz" exactly.
     * Here selectedEventParam takes the matching param.
     */
    fun canApplyEventsParams(params: Array<String>): Boolean {
        val param = eventsParam ?: return false
        val pStr = param.toString()
        if(pStr.isEmpty()) return false

        if(pStr.startsWith(":") == false) {
            // case 1 : contains check(Singe String)
            val c = params.size
            for(i in 0 until c) {
                if(StringUtil.containsString(pStr, params[i], 0)) {
                    selectedEventParam = params[i]
                    return true
                }
            }
        } else {
            val token = pStr.split(",")
            val tokenCount = token.size
            val ppCount = params.size

            // Tokens form the outer loop, so token order sets priority. With ":x.*,abc" and params
            // ["abc","xy"], the regex token is tried first, rejects "abc", accepts "xy", and "xy"
            // is selected even though "abc" comes first in params.
            for(j in 0 until tokenCount) {
                for(i in 0 until ppCount) {
                    val s = token[j]
                    if(s.startsWith(":")) { // regular expression
                        val p = s.substring(1)
                        // The pattern is compiled again for each token and param pair; matches()
                        // requires the whole param to match, and an invalid expression throws
                        // PatternSyntaxException out of this method.
                        val pattern = Pattern.compile(p)
                        val mat = pattern.matcher(params[i])
                        if(mat.matches()) {
                            selectedEventParam = params[i]
                            return true
                        }
                    } else {    // exact match
                        if(s == params[i]) {
                            selectedEventParam = params[i]
                            return true
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Every listed state must be true; an empty list returns false, the opposite of the mode and
     * time checks.
     */
    fun canApplyState(control: ObjControl) : Boolean {
        val c = states.size
        if(c == 0) return false

        for(i in 0 until c) {
            if(control.getObjState(states[i]) == false) return false
        }
        return true
    }

    /**
     * Same substring test as canApplyMode: applyTimes "morning,night" accepts "night".
     */
    fun canApplyTime(time: String): Boolean {
        if(applyTimes.isEmpty()) return true
        return applyTimes.indexOf(time) != -1
    }

    /**
     * Empty preActions never match.
     */
    fun canApplyPreActions(actionId: String): Boolean {
        return if(preActions.isNotEmpty()) StringUtil.containsString(preActions, actionId, 0) else false
    }

    fun hasTimeConstraints() : Boolean {
        return applyTimes.isNotEmpty()
    }

    fun hasPackageConstraints() : Boolean {
        return packages.isNotEmpty()
    }

    fun hasModeConstraints() : Boolean {
        return applyModes.isNotEmpty()
    }

    fun hasPreActionsConstraints() : Boolean {
        return preActions.isNotEmpty()
    }

    fun hasEventsParamConstraints() : Boolean {
        return eventsParam?.toString()?.isNotEmpty() ?: false
    }

    fun hasStateConstraints() : Boolean {
        return states.isNotEmpty()
    }

    /**
     * Field order here defines what the Parcel constructor must read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(scenarioId)
        dest.writeString(name)
        dest.writeString(applyModes)
        dest.writeString(packages)
        dest.writeString(events)
        dest.writeParcelable(eventsParam, flags)
        dest.writeString(applyTimes)
        dest.writeString(StringUtil.getCommaStringForArray(goNext))
        dest.writeInt(actions.size)
        // The count is always written, but the array only when non-empty, so the reader skips
        // readTypedArray for zero.
        if(actions.isNotEmpty()) dest.writeTypedArray(actions, 0)
        dest.writeString(preActions)
        dest.writeString(StringUtil.getCommaStringForArray(states))
        dest.writeString(StringUtil.getCommaStringForArray(ignore))
        dest.writeString(StringUtil.getCommaStringForArray(scenarioStates))
        dest.writeString(stateAction)
        dest.writeString(uICmd)
        dest.writeFloat(ignorePercent)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Scenario> {
        @SuppressLint("ParcelClassLoader")
        override fun createFromParcel(parcel: Parcel): Scenario {
            return Scenario(parcel)
        }

        override fun newArray(size: Int): Array<Scenario?> {
            return arrayOfNulls(size)
        }
    }

    override
    /**
     * Writes actions as an int count followed by each action through writePersistent.
     */
    fun serialize(writer: DataWriter) {
        writer.writeString(scenarioId)
        writer.writeString(name)
        writer.writeString(applyModes)
        writer.writeString(packages)
        writer.writeString(events)
        writer.writePersistent(eventsParam)
        writer.writeString(applyTimes)
        writer.writeString(StringUtil.getCommaStringForArray(goNext))
        writer.writeInt(actions.size)
        actions.forEach {
            writer.writePersistent(it)
        }
        writer.writeString(preActions)
        writer.writeString(StringUtil.getCommaStringForArray(states))
        writer.writeString(StringUtil.getCommaStringForArray(ignore))
        writer.writeString(StringUtil.getCommaStringForArray(scenarioStates))
        writer.writeString(stateAction)
        writer.writeString(uICmd)
        writer.writeFloat(ignorePercent)
    }

    override
    /**
     * Reading is done by the DataReader constructor; this override leaves the object unchanged.
     */
    fun deserialize(reader: DataReader) {}
}
