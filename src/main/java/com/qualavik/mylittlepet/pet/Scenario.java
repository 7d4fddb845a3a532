package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.manager.PetUtils;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtil;
import util.StringHelper;

public class Scenario implements Parcelable {

    String scenarioId;
    String name;
    String applyModes;
    String packages;
    String events;
    /**
     * Stays null when the JSON value is missing, empty or "all"; otherwise its toString() is
     * either a comma list or a ':'-prefixed pattern list that canApplyEventsParams matches
     * against.
     */
    MString eventsParam;
    String applyTime;
    String []goNext;
    ScenarioAction []actions;
    String preActions;
    String []states;
    String []ignore;
    String []scenarioStates;
    String stateAction;
    String uiCmd;
    /**
     * A chance out of 100 that canIgnore compares against PetUtils.getRandomInt(100); 0 turns the
     * random skip off.
     */
    float ignorePercent;
    String selectedEventParam;  // Transient State
    boolean completed;  // Transient State

    public Scenario(Parcel p) {
        readFromParcel(p);
    }

    /**
     * Only "sid" is required: JSONObject.getString throws JSONException when it is absent, while
     * every other key is optional.
     */
    public Scenario(JSONObject jsonData) throws JSONException {
        scenarioId = jsonData.getString("sid");

        // The scenario id is recorded as the last error while parsing, so a failure in any nested
        // parse can be traced to this scenario; it is cleared at the end only when parsing reaches
        // that point without throwing.
        ObjResourceManager.getInstance().setLastError("Scenario : " + scenarioId);

        name = JsonUtil.getJsonString(jsonData, "name");
        goNext = StringHelper.getStringArrayForCommadString(JsonUtil.getJsonString(jsonData, "goNext", null));
        applyModes = JsonUtil.getJsonString(jsonData, "modes");
        // Missing, empty or "all" all collapse to null, meaning no mode restriction; packages,
        // events, eventsParam and applyTime below follow the same rule.
        if (applyModes == null || "all".equals(applyModes) || applyModes.length() == 0)
            applyModes = null;
        packages = JsonUtil.getJsonString(jsonData, "packages");
        if (packages == null || "all".equals(packages) || packages.length() == 0)
            packages = null;
        events = JsonUtil.getJsonString(jsonData, "events");
        if (events == null || "all".equals(events) || events.length() == 0)
            events = null;

        String tempString = JsonUtil.getJsonString(jsonData, "eventsParam");
        if (tempString == null || "all".equals(tempString) || tempString.length() == 0)
            eventsParam = null;
        else
            eventsParam = new MString(jsonData, "eventsParam");

        applyTime = JsonUtil.getJsonString(jsonData, "applyTime");
        if (applyTime == null || "all".equals(applyTime) || applyTime.length() == 0)
            applyTime = null;

        states = StringHelper.getStringArrayForCommadString(JsonUtil.getJsonString(jsonData, "states"));
        ignore = StringHelper.getStringArrayForCommadString(JsonUtil.getJsonString(jsonData, "ignore"));
        ignorePercent = JsonUtil.getJsonFloat(jsonData, "ignorePercent", 0);
        stateAction = JsonUtil.getJsonString(jsonData, "stateAction");
        // stateAction, uiCmd and preActions treat only the empty string as absent, so a literal
        // "all" is kept as text for them.
        if (stateAction != null && stateAction.length() == 0)
            stateAction = null;
        uiCmd = JsonUtil.getJsonString(jsonData, "uiCmd");
        if ( uiCmd != null && uiCmd.length() == 0 )
            uiCmd = null;

        // Each array element becomes a ScenarioAction, whose constructor throws on an invalid
        // entry and so aborts the whole scenario; without the key the result is an empty array
        // rather than null.
        JSONArray arr = JsonUtil.getJsonArray(jsonData, "actions");
        if (arr != null) {
            int cnt = arr.length();
            actions = new ScenarioAction[cnt];

            for (int i=0; i<cnt; i++) {
                JSONObject item = JsonUtil.getJsonObject(arr, i);
                actions[i] = new ScenarioAction(item);
            }
        } else {
            actions = new ScenarioAction[0];
        }

        preActions = JsonUtil.getJsonString(jsonData, "preActions");
        if (preActions == null || preActions.length() == 0)
            preActions = null;
        scenarioStates = StringHelper.getStringArrayForCommadString(JsonUtil.getJsonString(jsonData, "scenarioStates"));

        ObjResourceManager.getInstance().setLastError(null);
    }

    void readFromParcel(Parcel p) {
        scenarioId = p.readString();
        name = p.readString();
        applyModes = p.readString();
        if (applyModes != null && applyModes.length() == 0)
            applyModes = null;
        packages = p.readString();
        if (packages != null && packages.length() == 0)
            packages = null;
        events = p.readString();
        if (events != null && events.length() == 0)
            events = null;
        eventsParam = p.readParcelable(MString.class.getClassLoader());
        applyTime = p.readString();
        if (applyTime != null && applyTime.length() == 0)
            applyTime = null;
        // Arrays arrive as comma-joined strings and are split back with the same helper the JSON
        // constructor uses.
        goNext = StringHelper.getStringArrayForCommadString(p.readString());

        // The count comes before the elements so the array can be sized before readTypedArray
        // fills it; a count of zero skips the read, matching the writer.
        int cnt = p.readInt();
        actions = new ScenarioAction[cnt];
        if (cnt > 0)
            p.readTypedArray(actions, ScenarioAction.CREATOR);

        preActions = p.readString();
        if (preActions != null && preActions.length() == 0)
            preActions = null;
        states = StringHelper.getStringArrayForCommadString(p.readString());
        ignore = StringHelper.getStringArrayForCommadString(p.readString());
        scenarioStates = StringHelper.getStringArrayForCommadString(p.readString());
        stateAction = p.readString();
        if (stateAction != null && stateAction.length() == 0)
            stateAction = null;
        uiCmd = p.readString();
        if (uiCmd != null && uiCmd.length() == 0)
            uiCmd = null;
        ignorePercent = p.readFloat();
    }

    /**
     * With no events the scenario never matches by event, unlike the mode, time and package
     * checks, where null means any value.
     */
    public boolean canApplyEvent(String eventName) {
        // Events Check
        if (events == null) {
            return false;
        }
        if (!StringHelper.containsString(events, eventName, 0)) {
            return false;
        }
        return true;
    }

    /**
     * Besides returning a boolean, a match stores the matching input in selectedEventParam for
     * getSelectedEventParam to read later. With no eventsParam or no match, it returns false and
     * leaves the stored value untouched.
     */
    public boolean canApplyEventsParams(String []eventParams) {
        // EventsParam Check
        if (eventsParam == null)
            return false;

        String param = eventsParam.toString();
        if ( param == null )
            return false;

        // Without a leading ':' the whole configured string is tested against each input in turn
        // with StringHelper.containsString, and the first input that passes is stored.
        if ( param.startsWith(":") == false ) { // not regex
            for (int i=0; i<eventParams.length; i++) {
                if (StringHelper.containsString(param, eventParams[i], 0)) {
                    // In this branch the matched event param is stored.
                    selectedEventParam = eventParams[i];
                    return true;
                }
            }
        } else {
            // With a leading ':' the string is split on commas. Entries that start with ':' are
            // regular expressions that must match the whole input, and the other entries need
            // exact equality. For ":walk_.*,ball", the pattern walk_.* matches "walk_left", while
            // "ball" matches only "ball". Configured entries drive the outer loop, so the earliest
            // entry with any match decides which input is stored.
            String []params = param.split(",");
            int paramCount = params.length;
            int testcount = eventParams.length;

            for (int i = 0; i < paramCount; i++)
                for (int j = 0; j < testcount; j++) {
                    if (params[i].startsWith(":")) {
                        // The pattern is compiled again for every pair; an invalid pattern throws
                        // PatternSyntaxException to the caller.
                        if (Pattern.compile(params[i].substring(1)).matcher(eventParams[j]).matches()) {
                            selectedEventParam = eventParams[j];
                            return true;
                        }
                    } else
                    if ( params[i].equals(eventParams[j]) ) {
                        selectedEventParam = eventParams[j];
                        return true;
                    }
                }
        }

        return false;
    }

    public boolean canApplyMode(String appMode) {
        // Mode Check
        if ( applyModes == null )
            return true;

        // This is a plain substring test on the raw string, so applyModes "sleep,walk" accepts the
        // mode "walk".
        if ( applyModes.indexOf(appMode) == -1 )
            return false;

        return true;
    }

    public boolean canApplyPackage(String pkgName) {
        // Package Check
        if (packages == null)
            return true;

        // The null case above allows every package; otherwise StringHelper.containsString decides.
        return StringHelper.containsString(packages, pkgName, 0);
    }

    public boolean canApplyPreActions(String lastActionId) {
        // Previous Action Check
        if (preActions == null)
            return false;

        // Unlike packages, a missing preActions list rejects every last action.
        return StringHelper.containsString(preActions, lastActionId, 0);
    }

    /**
     * Every listed state must be set on ctrl. An empty list returns false rather than true, so a
     * scenario without states never passes this check.
     */
    public boolean canApplyState(ObjControl ctrl) {
        // States Check
        int stateLen = states.length;
        if ( stateLen == 0 )
            return false;

        for (int i=0; i<stateLen; i++) {
            if (ctrl.getObjState(states[i]) == false)
                return false;
        }

        return true;
    }

    public boolean canApplyTime(String appTime) {
        // Time Check
        if ( applyTime == null )
            return true;

        // This is the same raw substring test as canApplyMode, applied to applyTime.
        if ( applyTime.indexOf(appTime) == -1 )
            return false;

        return true;
    }

    /**
     * Returns true when the scenario should be skipped. First comes a random roll: with
     * ignorePercent 25, it skips when getRandomInt(100) returns a value below 25. After that, any
     * one ignore state set on ctrl also skips. The roll is made on every call, so repeated calls
     * can disagree.
     */
    public boolean canIgnore(ObjControl ctrl) {
        if ( ignorePercent != 0 ) {

            int randomValue = PetUtils.getRandomInt(100);
            if (randomValue < ignorePercent)
                return true;
        }

        int ignoreLen = ignore.length;
        if (ignoreLen == 0)
            return false;

        for (int i = 0; i < ignoreLen; i++) {
            if (ctrl.getObjState(ignore[i]) == true)
                return true;
        }

        return false;
    }

    public ScenarioAction[] getActions() {
        return actions;
    }

    public String[] getGoNext() {
        return goNext;
    }

    public String getName() {
        return name;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public String[] getScenarioStates() {
        return scenarioStates;
    }

    public String getSelectedEventParam() {
        return selectedEventParam;
    }

    public String getStateAction() {
        return stateAction;
    }

    public String[] getStates() {
        return states;
    }

    public String getUICmd() {return uiCmd;}

    public boolean hasEventsParamConstraints() {
        return eventsParam != null;
    }

    public boolean hasModeConstraints() {
        return applyModes != null;
    }

    public boolean hasPackageConstraints() {
        return packages != null;
    }

    public boolean hasPreActionsConstraints() {
        return preActions != null;
    }

    public boolean hasStateConstraints() {
        return states.length > 0;
    }

    public boolean hasTimeConstraints() {
        return applyTime != null;
    }

    public boolean isBindScenario() {
        if (events == null)
            return false;
        // The scenario counts as a bind scenario when the events text contains "bind_" anywhere in
        // it.
        return events.indexOf("bind_") != -1;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isDefaultApplyModes() {
        return applyModes == null;
    }

    public boolean isDefaultApplyTime() {
        return applyTime == null;
    }

    public boolean isDefaultEventsParam() {
        return eventsParam == null;
    }

    public boolean isDefaultPackages() {
        return packages  == null;
    }

    public boolean isDefaultPreActions() {
        return preActions  == null;
    }

    public boolean isDefaultState() {
        return states.length == 0;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public String toString() {
        // Builds a one-line summary that lists only fields that are set; actions appear as their
        // comma-joined ids, separated by '|'.
        String msg = "id : " + scenarioId ;

        if (StringHelper.isEmpty(name) ==  false)
            msg += ", name : " + name ;
        if ( events != null )
            msg += ", events : " + events;
        if ( eventsParam != null )
            msg += ", eventsParam : " + eventsParam;
        if (applyModes != null)
            msg += ", applyModes : " + applyModes ;
        if (applyTime != null)
            msg += ", time : " + applyTime ;
        if (preActions != null )
            msg += ", preActions : " + preActions ;
        if (states.length > 0 )
            msg += ", state : " + StringHelper.getCommaStringForArray(states) ;
        if (ignore.length > 0 )
            msg += ", ignore : " + StringHelper.getCommaStringForArray(ignore) ;
        if ( goNext.length > 0 )
            msg += ", goNext : " + StringHelper.getCommaStringForArray(goNext) ;

        if (actions != null && actions.length > 0 ) {
            msg += ", actions : " ;
            for (int i=0; i<actions.length; i++) {
                ScenarioAction action = actions[i];
                if ( i ==  0)
                    msg += action.toString();
                else
                    msg += "|" + action.toString();
            }
        }

        if (packages != null)
            msg += ", package : " + packages ;
        if (scenarioStates.length > 0)
            msg += ", scenarioState : " + StringHelper.getCommaStringForArray(scenarioStates) ;
        if (stateAction != null)
            msg += ", stateAction : " + stateAction;
        if (uiCmd != null)
            msg += ", uiCmd : " + uiCmd ;

        return msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with readFromParcel. selectedEventParam and completed are
     * not written, so a parceled copy starts with null and false.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(scenarioId);
        out.writeString(name);
        out.writeString(applyModes);
        out.writeString(packages);
        out.writeString(events);
        // writeParcelable accepts null, so a scenario without eventsParam reads back with null
        // there.
        out.writeParcelable(eventsParam, flags);
        out.writeString(applyTime);
        out.writeString(StringHelper.getCommaStringForArray(goNext));
        // A null actions array is written as count zero, which readFromParcel restores as an empty
        // array.
        int cnt = (actions == null) ? 0 : actions.length;
        out.writeInt(cnt);
        if (cnt > 0)
            out.writeTypedArray(actions,  0);
        out.writeString(preActions);
        out.writeString(StringHelper.getCommaStringForArray(states));
        out.writeString(StringHelper.getCommaStringForArray(ignore));
        out.writeString(StringHelper.getCommaStringForArray(scenarioStates));
        out.writeString(stateAction);
        out.writeString(uiCmd);
        out.writeFloat(ignorePercent);
    }

    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Scenario createFromParcel(Parcel source) {
            return new Scenario(source);
        }

        @Override
        public Scenario[] newArray(int size) {
            return new Scenario[size];
        }
    };
}
