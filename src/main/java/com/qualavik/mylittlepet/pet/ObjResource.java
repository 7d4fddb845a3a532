/*
 * Loads an object resource whose type is "pet" or "item" from zip archives and answers lookups
 * against it. An info part holds object data and actions, a scenario part holds scenarios, and a
 * media part holds images. Parsed data is kept in Parcel-based Bundle cache files beside the
 * archives, so later loads can skip JSON parsing. loadResource or loadSingleResource must run
 * first: they fill objInfo, actions with actionsById, and scenarios with scenariosById, and open
 * mediaZipFile, which the bitmap methods read from. Choosing a scenario gathers the candidates for
 * an event, narrows them through a fixed chain of filters that fall back to default scenarios, and
 * picks one at random; release closes the media archive.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;

import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.BitmapCache;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.home.PetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.BitmapUtils;
import util.FileUtils;
import util.JsonUtil;
import util.Logger;

public class ObjResource {
    String resId;
    String resType;
    ObjInfo objInfo;
    ObjAction[] actions;
    /**
     * Rebuilt together with actions on every info load and keyed by getActionId; if two actions
     * share an id, the later one in the array replaces the earlier one.
     */
    HashMap<Integer, ObjAction> actionsById = new HashMap<>();
    Scenario[] scenarios;
    /**
     * Rebuilt together with scenarios and keyed by getScenarioId; if two scenarios share an id,
     * the later one wins.
     */
    HashMap<String, Scenario> scenariosById = new HashMap<>();
    /**
     * Stays open after a load so images can be read on demand; it is null before the first load
     * and after release.
     */
    ZipFile mediaZipFile;
    String mediaPath;
    /**
     * Read and written only through the synchronized getLastError and setLastError, so a message
     * set while loading is seen as a whole by other threads.
     */
    String lastError;

    /**
     * Set while scenarios are built, from zip or from cache, and true once any scenario accepts
     * the "doubleTap" event; it is reset to false before each rebuild.
     */
    boolean doubleTapScenario;

    public ObjResource(String resType, String resId) {
        this.resType = resType;
        this.resId = resId;
    }

    /**
     * Every select method below follows the same rule: keep the scenarios that match, and set
     * aside those that are merely default for this constraint. Defaults are used only when nothing
     * matched. For example, candidates A (matches), B (default) and C (neither) give [A], while B
     * and C alone give [B]. When nothing matches and there are no defaults, the list comes back
     * empty and the caller returns null.
     */
    ArrayList<Scenario> selectByEventsParam(String[] eventsParams, ArrayList<Scenario> scenarioArrayList) {
        ArrayList<Scenario> result = new ArrayList<>();
        ArrayList<Scenario> defResult = new ArrayList<>();

        for (Scenario item : scenarioArrayList) {
            // The else-if means a scenario that matches is never also counted as a default, so the
            // two lists never overlap.
            if (item.canApplyEventsParams(eventsParams)) {
                result.add(item);
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by eventsParam - " + item.toString());
            } else if (item.isDefaultEventsParam()) {
                defResult.add(item);
            }
        }
        if (result.size() == 0) {
            if (defResult.size() == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                // Defaults replace the empty result whole, so defaults are never mixed with
                // explicit matches.
                result = defResult;
            }
        }
        return result;
    }

    /**
     * Filters on the mode string built by the caller, using the same match-else-default fallback
     * as the other select methods.
     */
    ArrayList<Scenario> selectByMode(String modeConstraint, ArrayList<Scenario> scenarioArrayList) {
        ArrayList<Scenario> result = new ArrayList<>(scenarioArrayList.size());
        ArrayList<Scenario> defResult = new ArrayList<>();

        for (Scenario item : scenarioArrayList) {
            if (item.canApplyMode(modeConstraint)) {
                result.add(item);
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by Mode " + modeConstraint + " - action : " + item.toString());
            } else if (item.isDefaultApplyModes()) {
                defResult.add(item);
            }
        }
        if (result.size() == 0) {
            if (defResult.size() == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                result = defResult;
            }
        }
        return result;
    }

    /**
     * A null package name, meaning no current package is known, skips the filter and returns the
     * same list object unchanged.
     */
    ArrayList<Scenario> selectByPackage(String pkgName, ArrayList<Scenario> sList) {
        if (pkgName == null) {
            return sList;
        }

        ArrayList<Scenario> sList2 = new ArrayList<>();
        ArrayList<Scenario> defResult = new ArrayList<>();

        for (Scenario s : sList) {
            if (s.canApplyPackage(pkgName)) {
                sList2.add(s);
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by package " + pkgName + " - " + s.toString());
            } else if (s.isDefaultPackages()) {
                defResult.add(s);
            }
        }
        if (sList2.size() == 0) {
            if (defResult.size() == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                sList2 = defResult;
            }
        }
        return sList2;
    }

    /**
     * With no previous action id there is nothing to compare, so the input list is returned
     * unfiltered and no default fallback applies.
     */
    ArrayList<Scenario> selectByPreAction(String preActionId, ArrayList<Scenario> sList) {
        if (preActionId == null)
            return sList;

        ArrayList<Scenario> result = new ArrayList<>(sList.size());
        ArrayList<Scenario> defResult = new ArrayList<>();

        for (Scenario item : sList) {
            if (item.canApplyPreActions(preActionId)) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by pre-action Id : " + preActionId + " - " + item.toString());
                result.add(item);
            } else if (item.isDefaultPreActions()) {
                defResult.add(item);
            }
        }
        if (result.size() == 0) {
            if (defResult.size() == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                result = defResult;
            }
        }
        return result;
    }

    /**
     * Passes the whole control state to each scenario, which decides for itself whether it
     * applies.
     */
    ArrayList<Scenario> selectByState(ObjControl state, ArrayList<Scenario> scenariosList) {
        ArrayList<Scenario> result = new ArrayList<>(scenariosList.size());
        ArrayList<Scenario> defResult = new ArrayList<>();

        for (Scenario action : scenariosList) {
            if (action.canApplyState(state)) {
                result.add(action);
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by State - action : " + action.toString());
            } else if (action.isDefaultState()) {
                defResult.add(action);
            }
        }
        if (result.size() == 0) {
            if (defResult.size() == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                result = defResult;
            }
        }
        return result;
    }

    ArrayList<Scenario> selectByTime(String currentTimeRange, ArrayList<Scenario> sList) {
        // The capacity of 20 is only an initial size; the list grows if more scenarios match.
        ArrayList<Scenario> sList2 = new ArrayList<>(20);
        ArrayList<Scenario> defResult = new ArrayList<>();

        for (Scenario s : sList) {
            if (s.canApplyTime(currentTimeRange)) {
                sList2.add(s);
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by time " + currentTimeRange + " - " + s.toString());
            } else if (s.isDefaultApplyTime()) {
                defResult.add(s);
            }
        }
        if (sList2.size() == 0) {
            if (defResult.size() == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario");
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario");
                sList2 = defResult;
            }
        }
        return sList2;
    }

    /**
     * Any dot counts as an extension. "walk" becomes "walk.png", while "walk.gif" and "a.b" are
     * returned unchanged.
     */
    String toImageFileName(String imgFileName) {
        String outFileName;
        if (imgFileName.contains("."))
            outFileName = imgFileName;
        else
            outFileName = imgFileName + ".png";

        return outFileName;
    }

    /**
     * Returns a new array in the order of actions, which is empty when no action has the type.
     */
    public ObjAction[] getActionsByType(ObjAction.ActionType aType) {
        ArrayList<ObjAction> aList = new ArrayList<>();
        for (ObjAction action : actions) {
            if (action.getActionType() == aType)
                aList.add(action);
        }
        return aList.toArray(new ObjAction[0]);
    }

    /**
     * Appends matches to the caller's list and returns an array of that list's whole contents, so
     * entries the list already held come first.
     */
    public ObjAction[] getActionsByType(ObjAction.ActionType aType, ArrayList<ObjAction> retList) {
        for (ObjAction action : actions) {
            if (action.getActionType() == aType)
                retList.add(action);
        }
        return retList.toArray(new ObjAction[0]);
    }

    /**
     * Reads the frame's image from "images/" inside the media archive. With useCache, the shared
     * BitmapCache is checked first under the frame's resource key, and only a newly decoded bitmap
     * is added to it. Without useCache, a freshly decoded bitmap is returned and never stored.
     */
    public Bitmap getBitmapForFrame(ActionFrame frame, boolean useCache) {
        Bitmap retBitmap;
        if (useCache == false) {
            String bitmapPath = "images/" + toImageFileName(frame.getFilename());
            try {
                retBitmap = BitmapUtils.createBitmapFromZipFile(mediaZipFile, bitmapPath);
            } catch (Throwable e) {
                // Any Throwable, including an out-of-memory error, clears the whole shared cache
                // to free bitmaps and then retries once. A second failure yields null instead of
                // an exception.
                BitmapCache.getInstance().clearCache();
                try {
                    retBitmap = BitmapUtils.createBitmapFromZipFile(mediaZipFile, bitmapPath);
                } catch (Throwable err2) {
                    retBitmap = null;
                }
            }
        } else {
            retBitmap = BitmapCache.getInstance().getCache(frame.getResKey());
            if (retBitmap == null) {
                String bitmapPath = "images/" + toImageFileName(frame.getFilename());
                try {
                    retBitmap = BitmapUtils.createBitmapFromZipFile(mediaZipFile, bitmapPath);
                } catch (Throwable e) {
                    BitmapCache.getInstance().clearCache();
                    try {
                        retBitmap = BitmapUtils.createBitmapFromZipFile(mediaZipFile, bitmapPath);
                    } catch (Throwable err2) {
                        retBitmap = null;
                    }
                }
                // Failed decodes are not cached, so a later call tries the archive again.
                if (retBitmap != null)
                    BitmapCache.getInstance().addCache(frame.getResKey(), retBitmap);
            }
        }

        return retBitmap;
    }

    /**
     * A cached bitmap gives its size directly. Otherwise BitmapUtils reads the size from the
     * archive and its boolean result is returned, so outSize is meaningful only when true comes
     * back.
     */
    public boolean getBitmapSizeForFrame(ActionFrame frame, Point outSize) {
        Bitmap cacheBitmap = BitmapCache.getInstance().getCache(frame.getResKey());
        if (cacheBitmap != null) {
            outSize.set(cacheBitmap.getWidth(), cacheBitmap.getHeight());
            return true;
        }

        String bitmapPath = "images/" + toImageFileName(frame.getFilename());
        return BitmapUtils.createBitmapSizeFromZipFile(mediaZipFile, bitmapPath, outSize);
    }

    public synchronized String getLastError() {
        return lastError;
    }

    public ZipFile getMediaZipFile() {
        return mediaZipFile;
    }

    /**
     * Collects every action in the category and uses PetUtils.getRandomInt(aSize) as the index, so
     * each match has an equal chance. It returns null when there is no match.
     */
    public ObjAction getObjActionByCategory(String categoryName) {
        ArrayList<ObjAction> sList = new ArrayList<>();
        for (ObjAction action : actions) {
            if (action.isCategory(categoryName)) {
                sList.add(action);
            }
        }
        int aSize = sList.size();
        if (aSize == 0)
            return null;
        return sList.get(PetUtils.getRandomInt(aSize));
    }

    public ObjAction getObjActionById(int actionId) {
        return actionsById.get(actionId);
    }

    public ObjAction[] getObjActions() {
        return actions;
    }

    public ObjInfo getObjInfo() {
        return objInfo;
    }

    public String getResType() {
        return resType;
    }

    /**
     * Collects the scenarios for the event and notes which kinds of constraint at least one of
     * them has. Only those filters run, in the fixed order time, package, mode, event params,
     * state, pre-action. The order matters because each default fallback works on whatever the
     * previous filter left. For example, with A limited by time and B default in time, a time
     * range A rejects leaves [B] for the later filters.
     */
    public Scenario getScenarioByEvent(String preActionId, String eventName, String[] eventsParams, ObjControl state) {
        ArrayList<Scenario> scenariosList = new ArrayList<>();
        boolean checkTime = false;
        boolean checkPackage = false;
        boolean checkMode = false;
        boolean checkEvents = false;
        boolean checkPreActions = false;
        boolean checkState = false;

        for (Scenario item : scenarios) {
            if (item.canApplyEvent(eventName)) {
                scenariosList.add(item);

                if (!checkTime && item.hasTimeConstraints())
                    checkTime = true;
                if (!checkPackage && item.hasPackageConstraints())
                    checkPackage = true;
                if (!checkMode && item.hasModeConstraints())
                    checkMode = true;
                if (!checkPreActions && item.hasPreActionsConstraints())
                    checkPreActions = true;
                if (!checkEvents && item.hasEventsParamConstraints())
                    checkEvents = true;
                if (!checkState && item.hasStateConstraints())
                    checkState = true;
            }
        }
        // Returns early when no scenario handles the event, before any AppState or PetService
        // lookup.
        if (scenariosList.size() == 0)
            return null;

        if (checkTime) {
            String currentTimeRange = AppState.getInstance().getCurrentTimeRange();
            scenariosList = selectByTime(currentTimeRange, scenariosList);
        }
        if (checkPackage) {
            String currentPackageName = PetService.getCurrentPackagename();
            scenariosList = selectByPackage(currentPackageName, scenariosList);
        }
        if (checkMode) {
            // state must be non-null whenever a candidate has mode or state constraints, because
            // its move mode and canMove are read here and it is passed to selectByState.
            scenariosList = selectByMode(PetUtils.getModeString(state.getPetMoveMode(), state.canMove), scenariosList);
        }
        // The event-param filter also needs parameters from the caller; a null eventsParams skips
        // it even when candidates have such constraints.
        if (checkEvents && eventsParams != null) {
            scenariosList = selectByEventsParam(eventsParams, scenariosList);
        }
        if (checkState) {
            scenariosList = selectByState(state, scenariosList);
        }
        if (checkPreActions) {
            scenariosList = selectByPreAction(preActionId, scenariosList);
        }
        int aSize = scenariosList.size();
        if (aSize == 0)
            return null;
        // One survivor is picked at random with equal weight.
        return scenariosList.get(PetUtils.getRandomInt(aSize));
    }

    public Scenario getScenarioById(String scenarioId) {
        return scenariosById.get(scenarioId);
    }

    /**
     * Resolves the given ids to scenarios and then applies the same filter chain as
     * getScenarioByEvent, except the event-param filter. scenarioIds must be non-null, and an
     * empty array returns null at once.
     */
    public Scenario getScenarioByIds(String preActionId, String[] scenarioIds, ObjControl state) {
        if (scenarioIds.length == 0)
            return null;

        ArrayList<Scenario> scenariosList = new ArrayList<>();

        boolean checkTime = false;
        boolean checkPackage = false;
        boolean checkMode = false;
        boolean checkPreActions = false;
        boolean checkState = false;

        Scenario lastScenario = null;

        for (String scenarioId : scenarioIds) {
            // A repeat of the previous id reuses the scenario without another map lookup; its
            // constraint flags were already recorded. Repeats stay in the list, so ["a","a","b"]
            // gives a two-in-three chance of a if no filter removes it.
            if (lastScenario != null && scenarioId.equals(lastScenario.getScenarioId())) {
                scenariosList.add(lastScenario);
                continue;
            }

            lastScenario = scenariosById.get(scenarioId);
            // Ids with no loaded scenario are skipped silently.
            if (lastScenario == null)
                continue;
            scenariosList.add(lastScenario);

            if (!checkTime && lastScenario.hasTimeConstraints())
                checkTime = true;
            if (!checkPackage && lastScenario.hasPackageConstraints())
                checkPackage = true;
            if (!checkMode && lastScenario.hasModeConstraints())
                checkMode = true;
            if (!checkPreActions && lastScenario.hasPreActionsConstraints())
                checkPreActions = true;
            if (!checkState && lastScenario.hasStateConstraints())
                checkState = true;
        }

        if (scenariosList.size() == 0)
            return null;

        if (checkTime) {
            String currentTimeRange = AppState.getInstance().getCurrentTimeRange();
            scenariosList = selectByTime(currentTimeRange, scenariosList);
        }
        if (checkPackage) {
            String currentPackageName = PetService.getCurrentPackagename();
            scenariosList = selectByPackage(currentPackageName, scenariosList);
        }
        if (checkMode) {
            scenariosList = selectByMode(PetUtils.getModeString(state.getPetMoveMode(), state.canMove), scenariosList);
        }
        if (checkState) {
            scenariosList = selectByState(state, scenariosList);
        }
        if (checkPreActions) {
            scenariosList = selectByPreAction(preActionId, scenariosList);
        }
        int aSize = scenariosList.size();
        if (aSize == 0)
            return null;
        return scenariosList.get(PetUtils.getRandomInt(aSize));
    }

    /**
     * With requireConstraint, scenarios that are default for event params are left out, so only
     * those with explicit parameter constraints remain.
     */
    public ArrayList<Scenario> getScenariosByEvents(String eventNames, boolean requireConstraint) {
        ArrayList<Scenario> result = new ArrayList<>();
        for (Scenario item : scenarios) {
            if (item.canApplyEvent(eventNames)) {
                if (requireConstraint && item.isDefaultEventsParam())
                    continue;
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Reads info.json from the archive, builds objInfo for a "pet" or "item" type, then builds an
     * ObjAction for each entry of "actions". Each action takes objInfo's id, so objInfo has to
     * exist before the loop.
     */
    void parseInfoFile(ZipFile zipFile) throws Throwable {
        JSONObject infoObj = JsonUtil.parseJSONStringFromZipFile(zipFile, "info.json");
        if (infoObj == null)
            throw new Exception("Invalid Info Zip File!!");

        JSONObject curObj = null;
        try {
            // For any other resType objInfo is left as it was, and the loading methods report a
            // null objInfo as "Invalid Info File!!".
            if ("pet".equals(resType)) {
                objInfo = new PetInfo(infoObj);
            } else if ("item".equals(resType)) {
                objInfo = new ItemInfo(infoObj);
            }

            JSONArray actionArray = JsonUtil.getJsonArray(infoObj, "actions");
            int aSize = actionArray.length();
            int idx;

            actionsById.clear();
            actions = new ObjAction[aSize];
            for (idx = 0; idx < aSize; idx++) {
                curObj = actionArray.getJSONObject(idx);
                ObjAction action = new ObjAction(objInfo.getObjId(), curObj);
                actions[idx] = action;
                actionsById.put(action.getActionId(), action);
            }

        } catch (JSONException err) {
            // JSON errors are mapped by how far parsing got. A null objInfo means the info object
            // itself failed. A null curObj means the failure came before the first action and the
            // original exception is rethrown. Otherwise the message names the action that failed.
            if (objInfo == null)
                throw new Exception("Parse Info Error - PetInfo");
            else if (curObj == null)
                throw err;
            else
                throw new Exception(String.format("Parse Info Error - name : %s, error : %s", JsonUtil.getJsonString(curObj, "name"), err.getMessage()));
        }
    }

    public boolean hasDoubleTapScenario() {
        return doubleTapScenario;
    }

    public boolean hasScenario(String eventName) {
        for (Scenario s : scenarios) {
            if (s.canApplyEvent(eventName))
                return true;
        }
        return false;
    }

    /**
     * Needs a "scenario.json" entry in the archive and builds scenarios, scenariosById and the
     * double-tap flag from its "scenarios" array.
     */
    void parseScenarioFile(ZipFile zipFile) throws Throwable {
        JSONObject scenarioObj = null;

        ZipEntry zipEntry = zipFile.getEntry("scenario.json");
        if (zipEntry != null) {
            scenarioObj = JsonUtil.parseJSONStringFromZipFile(zipFile, "scenario.json");
        }
        if (scenarioObj == null)
            throw new Exception("Invalid Scenario Zip File!!");

        JSONObject curObj = null;
        // Reset before the loop so a reload reflects only the new scenarios.
        doubleTapScenario = false;

        try {
            JSONArray scArray = scenarioObj.getJSONArray("scenarios");

            int aSize = scArray.length();

            scenarios = new Scenario[aSize];
            scenariosById.clear();
            for (int idx = 0; idx < aSize; idx++) {
                curObj = scArray.getJSONObject(idx);
                Scenario scenario = new Scenario(curObj);
                scenarios[idx] = scenario;
                scenariosById.put(scenario.getScenarioId(), scenario);
                if (doubleTapScenario == false && scenario.canApplyEvent("doubleTap"))
                    doubleTapScenario = true;
            }
        } catch (JSONException err) {
            // A null curObj means the "scenarios" array itself was missing or unreadable.
            // Otherwise the error names the failing scenario by its "sid" value.
            if (curObj == null)
                throw new Exception("Parse Scenario Error - No Valid Scenario Info");
            else
                throw new Exception(String.format("Parse Scenario Error - sid : %s, error : %s", JsonUtil.getJsonString(curObj, "sid"), err.getMessage()));
        }
    }

    /**
     * An unreadable cache file counts as a miss, which makes the caller parse the zip and rewrite
     * the cache.
     */
    boolean loadInfoCacheFile(String infoCacheFile) {
        byte[] fileData = FileUtils.readFromFile(infoCacheFile);
        if (fileData == null)
            return false;

        return loadInfoFromBytes(fileData, infoCacheFile);
    }

    /**
     * Restores objInfo and actions from a Bundle written by saveInfoCache. Every false return is
     * treated by the caller as a cache miss rather than an error.
     */
    boolean loadInfoFromBytes(byte[] infoData, String cacheFileName) {
        Parcel parcel = Parcel.obtain();
        Bundle bundle = null;

        try {
            bundle = FileUtils.readBundleFromMemory(this.getClass().getClassLoader(), parcel, infoData);
        } catch (Throwable err) {
            err.printStackTrace();
        }
        // The parcel is recycled as soon as the bundle has been read, whether or not reading
        // succeeded.
        if (parcel != null)
            parcel.recycle();

        if (bundle == null)
            return false;


        try {
            // 버전이 맞지 않으면 다시 Load 해야 함
            if (bundle.getInt("ve") != 10) {
                Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Invalid Version " + cacheFileName );
                return false;
            }
            objInfo = bundle.getParcelable("oi");

            actionsById.clear();
            int aSize = bundle.getInt("oa_c");
            // A cache with zero actions is treated as a miss. saveInfoCache writes zero when
            // actions was null, so such a cache always forces a reparse.
            if (aSize == 0)
                return false;
            actions = new ObjAction[aSize];
            for (int i = 0; i < aSize; i++) {
                ObjAction oAction = bundle.getParcelable("oa_" + i);
                // An entry missing from the "oa_" sequence makes the whole cache a miss.
                if (oAction == null)
                    return false;
                actions[i] = oAction;
                actionsById.put(oAction.getActionId(), oAction);
            }
        } catch (Throwable err) {
            Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Failed " + cacheFileName );
            return false;
        }

        Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Succeeded " + cacheFileName );
        return true;
    }

    boolean loadScenarioCacheFile(String scenarioCacheFile) {
        byte[] fileData = FileUtils.readFromFile(scenarioCacheFile);
        if (fileData == null)
            return false;

        return loadScenarioFromBytes(fileData, scenarioCacheFile);
    }

    /**
     * Loads three separate files: info, scenario and media. A missing info or scenario file fails
     * the load. Otherwise, unless bForce is set, the "<path>.cache" Bundle is tried first; on a
     * miss the zip is parsed and the cache rewritten. errMsg is updated before each step, so a
     * failure reports the last step reached. Info and scenario parse errors fail the load.
     */
    public boolean loadResource(String pathInfo, String pathScenario, String pathImage, boolean bForce) {
        // Recorded on every call, including calls that fail.
        this.mediaPath = pathImage;
        boolean bRet;
        long startTime = System.currentTimeMillis();
        String errMsg = null;

        try {
            AppState.getInstance().getContext().getAssets();

            if (pathInfo == null) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Skip Load Info Resource : " + pathInfo);
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Load Info Resource : " + pathInfo);
                ZipFile infoZipFile;

                if (!FileUtils.fileExists(pathInfo)) {
                    errMsg = "No Info File : " + pathInfo;
                    throw new Exception(errMsg);
                } else if (bForce || loadInfoCacheFile(pathInfo + ".cache") == false) {
                    if (!bForce) {
                        long tmpTime = System.currentTimeMillis();
                        long lapTime = tmpTime - startTime;
                        if (Logger.canLog)
                            Logger.writeLog(Logger.TAG_RES, "Check Info Cache Time : " + lapTime + "ms");

                        // Moves startTime past the cache check, so the later "Action Loaded" time
                        // covers only zip parsing. For example, a start at 1000 ms and a check
                        // ending at 1030 ms gives a lap of 30 ms and a new start of 1030.
                        startTime += lapTime;
                    }

                    // errMsg is set before each step that can throw, so the outer catch reports
                    // the step that failed.
                    errMsg = "Load Info Zip Error : " + pathInfo;
                    infoZipFile = new ZipFile(pathInfo);
                    try {
                        parseInfoFile(infoZipFile);
                    } catch (Throwable err) {
                        errMsg = String.format("Parse Info Error : %s(%s)", err.toString(), pathInfo);
                        // Closes the info archive before rethrowing, because the outer catch only
                        // releases the media archive.
                        FileUtils.safeCloseZipFile(infoZipFile);
                        throw err;
                    }

                    long endTime = System.currentTimeMillis();
                    long lapTime = endTime - startTime;
                    // Closing happens after the lap time is taken, so the logged time covers
                    // parsing only.
                    infoZipFile.close();

                    // ObjInfo, ObjAction array를 Bundle로 저장
                    errMsg = "Save Info Cache Error : " + pathInfo;
                    // Written after a successful parse so the next load can use the Bundle. If
                    // saving throws, the whole load fails with this message.
                    saveInfoCache(pathInfo + ".cache");

                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Action Loaded : " + lapTime + "ms");
                    // Resets the timer so the scenario timings below start from here.
                    startTime = endTime;
                }
            }

            if (pathScenario == null) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Skip Load Info Resource : " + pathScenario);
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Load Scenario Resource : " + pathScenario);

                if (!FileUtils.fileExists(pathScenario)) {
                    errMsg = "No Scenario File : " + pathScenario;
                    throw new Exception(errMsg);
                } else if (bForce || loadScenarioCacheFile(pathScenario + ".cache") == false) {
                    if (!bForce) {
                        long tmpTime = System.currentTimeMillis();
                        long lapTime = tmpTime - startTime;
                        if (Logger.canLog)
                            Logger.writeLog(Logger.TAG_RES, "Check Scenario Cache Time : " + lapTime + "ms");
                        startTime += lapTime;
                    }

                    errMsg = "Load Scenario Zip Error : " + pathScenario;
                    ZipFile sZipFile = new ZipFile(pathScenario);
                    try {
                        parseScenarioFile(sZipFile);
                    } catch (Throwable err) {
                        errMsg = String.format("Parse Scenario Error : %s(%s)", err.toString(), pathScenario);
                        // The scenario archive is closed here on failure and after timing on
                        // success; only the media archive stays open.
                        FileUtils.safeCloseZipFile(sZipFile);
                        throw err;
                    }
                    long endTime = System.currentTimeMillis();
                    long lapTime = endTime - startTime;
                    sZipFile.close();

                    // Scenario array를 Bundle로 저장
                    errMsg = "Save Scenario Cache Error : " + pathScenario;
                    saveScenarioCache(pathScenario + ".cache");

                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Scenario Loaded : " + lapTime + "ms");
                    startTime = endTime;
                }
            }

            // With bForce the call only rebuilds the caches and never touches mediaZipFile.
            if (!bForce && pathImage != null) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Load Media Resource : " + pathInfo);
                mediaZipFile = new ZipFile(pathImage);
                long endTime = System.currentTimeMillis();
                long lapTime = endTime - startTime;
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Resource Files Opened : " + lapTime + "ms");

            }
            bRet = true;
        } catch (Throwable error) {
            error.printStackTrace();
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_RES, "Resource Load Failed!! : " + PetIconLoader.getInstance().getLastError());
            // Failure closes the media archive, but objInfo, actions and scenarios from steps that
            // succeeded stay set.
            release();
            bRet = false;
            setLastError(errMsg);
        }

        // A load can finish without an exception and still have no objInfo, for example when
        // pathInfo is null and no earlier load set it; that case is reported as a failure too.
        if (bRet && getObjInfo() == null) {
            bRet = false;
            setLastError("Invalid Info File!!");
        }
        return bRet;
    }

    /**
     * Loads from one archive that holds info.json, scenario.json and the images, with separate
     * "_i.cache" and "_s.cache" files beside it. The archive is opened first, even with bForce,
     * and kept as mediaZipFile for both parsing and later image reads.
     */
    public boolean loadSingleResource(String zipFileName, boolean bForce) {
        this.mediaPath = zipFileName;
        String infoCacheFile = zipFileName + "_i.cache";
        String scCacheFile = zipFileName + "_s.cache";
        boolean bRet = true;

        String errMsg = null;
        try {
            long startTime = System.currentTimeMillis();
            long endTime;

            // Set before opening, so a failure to open the archive is reported as an info zip
            // error.
            errMsg = "Load Info Zip Error : " + zipFileName;
            AppState.getInstance().getContext();
            mediaZipFile = new ZipFile(zipFileName);
            if (bForce || loadInfoCacheFile(infoCacheFile) == false) {
                if (!bForce) {
                    endTime = System.currentTimeMillis();
                    long lapTime = endTime - startTime;
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Check Info Cache Time : " + lapTime + "ms");
                    startTime += lapTime;
                }

                try {
                    // Parses from the media archive itself, which stays open afterwards because
                    // images are read from it.
                    parseInfoFile(mediaZipFile);
                } catch (Throwable err) {
                    errMsg = String.format("Parse Info Error : %s(%s)", err.toString(), zipFileName);
                    throw err;
                }

                endTime = System.currentTimeMillis();
                long lapTime = endTime - startTime;

                // ObjInfo, ObjAction array를 Bundle로 저장
                errMsg = "Save Info Cache Error : " + zipFileName;
                saveInfoCache(infoCacheFile);

                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Action Loaded : " + lapTime + "ms");
                startTime = endTime;
            }

            // Runs whether the info part came from the cache or the zip, so each part hits or
            // misses its cache on its own.
            if (bForce || loadScenarioCacheFile(scCacheFile) == false) {
                if (!bForce) {
                    long tmpTime = System.currentTimeMillis();
                    long lapTime = tmpTime - startTime;
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Check Scenario Cache Time : " + lapTime + "ms");
                    startTime += lapTime;
                }

                try {
                    parseScenarioFile(mediaZipFile);
                } catch (Throwable err) {
                    // the parse error fails the load
                    errMsg = String.format("Parse Scenario Error : %s(%s)", err.toString(), zipFileName);
                    throw err;
                }
                endTime = System.currentTimeMillis();
                long lapTime = endTime - startTime;

                // Scenario array를 Bundle로 저장
                errMsg = "Save Scenario Cache Error : " + zipFileName;
                saveScenarioCache(scCacheFile);

                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Scenario Loaded : " + lapTime + "ms");
                startTime = endTime;
            }

        } catch (Throwable error) {
            error.printStackTrace();
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_RES, "Resource Load Failed!! : " + PetIconLoader.getInstance().getLastError());
            // Closes the shared archive on any failure, so a failed call leaves no open media
            // file.
            release();
            bRet = false;
            setLastError(errMsg);
        }

        // Catches a successful run that still produced no objInfo, such as a resType other than
        // "pet" or "item".
        if (bRet && getObjInfo() == null) {
            bRet = false;
            setLastError("Invalid Info File!!");
        }
        return bRet;
    }

    /**
     * Restores scenarios from a Bundle written by saveScenarioCache and rebuilds scenariosById and
     * the double-tap flag as it goes. Every false return makes the caller reparse scenario.json
     * and rewrite the cache.
     */
    boolean loadScenarioFromBytes(byte[] scData, String cacheFileName) {
        Parcel parcel = Parcel.obtain();
        Bundle bundle = null;

        try {
            bundle = FileUtils.readBundleFromMemory(this.getClass().getClassLoader(), parcel, scData);
        } catch (Throwable err) {
            err.printStackTrace();
        }
        // Recycled right after reading, as in loadInfoFromBytes.
        if (parcel != null)
            parcel.recycle();

        if (bundle == null)
            return false;

        try {
            // 버전이 맞지 않으면 다시 Load 해야 함
            if (bundle.getInt("ve") != 10) {
                Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Invalid Version " + cacheFileName );
                return false;
            }

            int sCount = bundle.getInt("sc_c");
            // Zero scenarios counts as a miss, which is also what saveScenarioCache writes for a
            // null array.
            if (sCount == 0)
                return false;
            scenariosById.clear();
            doubleTapScenario = false;
            scenarios = new Scenario[sCount];
            Scenario bundleScenario;

            for (int i = 0; i < sCount; i++) {
                bundleScenario = bundle.getParcelable("sc_" + i);
                if (bundleScenario == null)
                    return false;
                scenarios[i] = bundleScenario;
                scenariosById.put(bundleScenario.getScenarioId(), bundleScenario);

                if (doubleTapScenario == false && bundleScenario.canApplyEvent("doubleTap")) {
                    doubleTapScenario = true;
                }
            }

            // The cache is rejected unless it has at least one "start" scenario and, for pets, at
            // least one "myroom" scenario. The thrown exception is caught below and turned into a
            // false return.
            if (getScenariosByEvents("start", false).size() == 0)
                throw new Exception("No Start Scenario");
            if ("pet".equals(resType)) {
                if (getScenariosByEvents("myroom", false).size() == 0)
                    throw new Exception("No Myroom Scenario");
            }
        } catch (Throwable err) {
            Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Failed " + cacheFileName );
            return false;
        }

        Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Succeeded " + cacheFileName );
        return true;
    }

    /**
     * Writes the version, objInfo under "oi", the action count under "oa_c" and each action under
     * "oa_0", "oa_1" and so on. These keys and the version must match what loadInfoFromBytes
     * reads.
     */
    void saveInfoCache(String infoCacheFile) {
        Bundle bundle = new Bundle();

        // 버전 정보 - 항목이 추가될 때, 버전도 + 필요
        bundle.putInt("ve", 10);

        bundle.putParcelable("oi", objInfo);
        int aSize = actions == null ? 0 : actions.length;
        bundle.putInt("oa_c", aSize);
        for (int i = 0; i < aSize; i++) {
            ObjAction oAction = actions[i];
            bundle.putParcelable("oa_" + i, oAction);
        }
        FileUtils.saveBundleToFile(bundle, infoCacheFile);
    }

    /**
     * Writes the version, the scenario count under "sc_c" and each scenario under "sc_0", "sc_1"
     * and so on, matching the keys loadScenarioFromBytes reads.
     */
    void saveScenarioCache(String scenarioCacheFile) {
        Bundle bundle = new Bundle();

        // 버전 정보 - 항목이 추가될 때, 버전도 + 필요
        bundle.putInt("ve", 10);

        int sCount = scenarios == null ? 0 : scenarios.length;
        bundle.putInt("sc_c", sCount);
        for (int i = 0; i < sCount; i++) {
            Scenario scenario = scenarios[i];
            bundle.putParcelable("sc_" + i, scenario);
        }
        FileUtils.saveBundleToFile(bundle, scenarioCacheFile);
    }

    /**
     * Closes only the media archive. Loaded info and scenarios stay in memory, but images cannot
     * be read again until another load opens the archive.
     */
    public void release() {
        FileUtils.safeCloseZipFile(mediaZipFile);
        mediaZipFile = null;
    }

    /**
     * Same event match as getScenariosByEvents with no constraint filter, returned as an array in
     * load order.
     */
    public Scenario[] searchScenario(String event) {
        ArrayList<Scenario> res = new ArrayList<>();

        for (Scenario s : scenarios) {
            if (s.canApplyEvent(event))
                res.add(s);
        }
        return res.toArray(new Scenario[0]);
    }

    public synchronized void setLastError(String errMsg) {
        lastError = errMsg;
    }
}
