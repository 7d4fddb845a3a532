/*
 * Loads pet and item resource packs from zip files and caches them. Bundled asset zips are copied
 * into the resource paths unless a downloaded file with a later name exists. init indexes the
 * asset zips by a key taken from each file name, then starts a pet-name reload. loadObjResource
 * loads synchronously under the lock; requestObjResource shares one CacheEntry per key, whose
 * AsyncTask loads on a worker and notifies each waiting listener once. Later requests for an entry
 * that is already loaded are answered through a zero-delay DelayedCommand that calls back into
 * onCommandCompleted. getUpdateNeededFiles checks expected downloaded file names against the same
 * asset index, and name lookups are memoized in nameCache.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.data.ItemDataBase;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.RawDataCache.ResourceType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.ThreadCommand;
import util.FileUtils;
import util.JsonUtil;
import util.Logger;
import util.PrefStore;
import util.UrlUtil;

import org.json.JSONArray;

/**
 * Shared through getInstance. It is the CommandListener for the delivery commands built in
 * deliverEntry, so their completion comes back to onCommandCompleted.
 */
public class ObjResourceManager implements Command.CommandListener {
    static ObjResourceManager instance;

    /**
     * Written and read only through setLastError and getLastError in this class.
     */
    String lastError;

    /**
     * Holds entries for loads still running as well as finished ones. A key present with a null
     * resource means a load is in flight. The name reload thread changes it too, so it is used
     * only under this object's lock.
     */
    HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
    /**
     * Maps a key built from a bundled zip's name to the full asset file name. Example:
     * "pet_7_3.zip" splits into three parts and is stored under "7", while "icon_7_3.zip" is
     * stored under "7c". getAssetResName and needUpdateObjResFile build the same keys to look
     * files up.
     */
    HashMap<String, String> assetNames = new HashMap<String, String>();
    /**
     * Holds memoized display names keyed by pet or item id, in one map for both kinds. It is
     * filled by getPetName, getItemName and the reload task's Fire.
     */
    HashMap<String, String> nameCache = new HashMap<String, String>();
    /**
     * Non-null while a name reload task is pending, which stops reloadPetNames from starting a
     * second one. Fire sets it back to null.
     */
    ThreadCommand nameTask;

    /**
     * Receives the loaded pack, or null when a background load failed.
     */
    public interface ObjResultListener {
        void onObjResourceResult(ObjResource result);
    }

    ObjResourceManager()
    {
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static ObjResourceManager getInstance()
    {
        if(instance == null)
            instance = new ObjResourceManager();

        return instance;
    }

    /**
     * Must run before asset lookups, because getAssetResName and needUpdateObjResFile read the
     * assetNames index filled here. Only ".zip" entries at the asset root whose names start with
     * pet, item or icon are indexed; all others are ignored.
     */
    public void init(Context context)
    {
        String assetFileList[] = null;
        AssetManager am = context.getAssets();
        try {
            assetFileList = am.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for(String filename : assetFileList)
        {
            if(filename.endsWith(".zip") == false)
                continue;

            String parts[];
            // Pet zips split into three parts are keyed by the id alone. Longer names also append
            // the third part, so "pet_7_i_3.zip" becomes "7i", the key getAssetResName looks up
            // for Info.
            if(filename.startsWith("pet")) {
                parts = filename.split("_");
                if(parts.length == 3)
                    assetNames.put(parts[1], filename);
                else
                    assetNames.put(parts[1] + parts[2], filename);
            } else if(filename.startsWith("item"))
            {
                parts = filename.split("_");
                assetNames.put(parts[1], filename);
            }
            else if(filename.startsWith("icon"))
            {
                parts = filename.split("_");
                // The "c" suffix matches the Icon key built by getAssetResName and the icon branch
                // of needUpdateObjResFile.
                assetNames.put(parts[1] + "c", filename);
            }
        }
        // Stores the current app version in preferences under "appVersion".
        PrefStore.setConfigString(context, "appVersion", UrlUtil.getAppVersion(context));

        // This returns without doing anything when RawDataCache has no pet data yet.
        reloadPetNames();
    }

    /**
     * Returns a cached pack only when its entry has finished loading and holds a resource. An
     * entry still in flight is not waited on: the files are loaded again here, and on success the
     * entry under the key is replaced. Runs under the manager lock, so it blocks on any concurrent
     * loadResourceFiles call.
     */
    public synchronized ObjResource loadObjResource(Context context, String resType, String objId)
    {
        Logger.writeLog(Logger.TAG_RES, "loadObjResource : " + objId);

        // Keys combine type and id, for example "pet_12", the same format requestObjResource and
        // clearCaches use.
        String resKey = resType + "_" + objId;
        CacheEntry entry = cache.get(resKey);
        if(entry != null && entry.loaded && entry.resource != null)
        {
            Logger.writeLog(Logger.TAG_RES, "Cache Applied : " + objId);
            return entry.resource;
        }

        ObjResource respack = new ObjResource(resType, objId);

        // Refreshes local copies from the bundled assets first, so the paths built below point at
        // current files when an asset exists.
        copyAssetObjFiles(AppState.getInstance().getContext(), resType, objId);

        // Index order matters: 0 is Info, 1 is Scenario and 2 is Media. loadResourceFiles reads
        // all three for pets and only index 2 for anything else.
        String paths[] = new String[3];
        paths[0] = PetUtils.getObjResFilename(context, resType, objId, ResourceType.Info, true);
        paths[1] = PetUtils.getObjResFilename(context, resType, objId, ResourceType.Scenario, true);
        paths[2] = PetUtils.getObjResFilename(context, resType, objId, ResourceType.Media, true);

        boolean isPet = "pet".equals(resType);
        // On failure the files that were used are deleted, along with the ".cache" companions of a
        // pet's Info and Scenario files, so a later call does not reuse the same files.
        if(loadResourceFiles(isPet, respack, paths, false) == false)
        {
            if(isPet) {
                FileUtils.deleteFile(paths[0]);
                FileUtils.deleteFile(paths[1]);
                FileUtils.deleteFile(paths[2]);
                FileUtils.deleteFile(paths[0] + ".cache");
                FileUtils.deleteFile(paths[1] + ".cache");
            }
            else
                FileUtils.deleteFile(paths[2]);
            return null;
        }

        Logger.writeLog(Logger.TAG_RES, "Add to Cache : " + objId + ", " + respack);
        cacheLoadedResource(resKey, respack);
        return respack;
    }

    /**
     * Returns the first frame of the action matching the category, or null when the pack has no
     * such action.
     */
    public Bitmap loadPetImage(Context context, ObjResource respack, String category, boolean highquality) {
        ObjAction oa = respack.getObjActionByCategory(category);
        if(oa == null)
            return null;

        return respack.getBitmapForFrame(oa.getFrames()[0], highquality);
    }

    /**
     * Reads a JSON array of balloon texts from the pet's Icon zip and passes each one through
     * getGenderText. Returns null for a null id, a missing entry, or a failure before the array is
     * allocated.
     */
    public String[] loadPetInteractiveBalloons(String petId) {
        AppState app = AppState.getInstance();
        Context context = app.getContext();
        if(petId == null) {
            return null;
        }

        ZipFile file = null;
        String retBalloon[] = null;
        String resFileName = PetUtils.getObjResFilename(context, "pet", petId, ResourceType.Icon, true);
        // The Icon zip is copied from assets only when no local file exists yet.
        if(!FileUtils.fileExists(resFileName))
            copyObjFileFromAsset(context, context.getAssets(), "pet", petId, ResourceType.Icon);

        try {
            file = new ZipFile(resFileName);
            ZipEntry interactiveEntry = findInteractiveEntry(file, petId);
            if(interactiveEntry != null) {
                byte data[] = FileUtils.extractZipEntryDataFromZip(file, interactiveEntry);
                String str = new String(data, "utf-8");
                JSONArray iciJson = new JSONArray(str);
                retBalloon = new String[iciJson.length()];
                for(int i = 0; i < retBalloon.length; i ++) {
                    String balloon = JsonUtil.getJsonString(iciJson, i);
                    retBalloon[i] = MString.CREATOR.getGenderText(balloon);
                }
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        // Runs on every path because all errors are caught above.
        FileUtils.safeCloseZipFile(file);

        return retBalloon;
    }

    /**
     * key names an entry inside the pet's Icon zip. nullDrawable is a resource id decoded as a
     * fallback when nothing was decoded; 0 means no fallback, so null can be returned.
     */
    public Bitmap loadPetIconBitmap(String petId, String key, int nullDrawable) {
        AppState app = AppState.getInstance();
        Context context = app.getContext();

        ZipFile file = null;

        Bitmap bitmap = null;

        if(petId != null) {
            String resFileName = PetUtils.getObjResFilename(context, "pet", petId, ResourceType.Icon, true);
            if(!FileUtils.fileExists(resFileName))
                copyObjFileFromAsset(context, context.getAssets(), "pet", petId, ResourceType.Icon);

            try {
                file = new ZipFile(resFileName);
                ZipEntry imageEntry = file.getEntry(key);
                if(imageEntry != null) {
                    byte data[] = FileUtils.extractZipEntryDataFromZip(file, imageEntry);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Records the image as 320 dpi so the bitmap carries that density and is
                    // scaled against the screen density when drawn.
                    options.inDensity = 320;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
            FileUtils.safeCloseZipFile(file);
        }
        if(bitmap == null && nullDrawable != 0)
            bitmap = BitmapFactory.decodeResource(context.getResources(), nullDrawable);

        return bitmap;
    }

    /**
     * On non-English locales the country-specific entry "interactive_<id>_<country>.json" is tried
     * first. It falls back to "interactive_<id>.json", and null means neither exists.
     */
    ZipEntry findInteractiveEntry(ZipFile file, String petId) {
        ZipEntry entry = null;
        if(MString.CREATOR.isEnglishLocale() == false) {
            entry = file.getEntry("interactive_" + petId + "_" + MString.CREATOR.getCountryCode() + ".json");
        }
        if(entry == null) {
            entry = file.getEntry("interactive_" + petId + ".json");
        }
        return entry;
    }

    /**
     * Synchronized on the manager, so background loads from CacheEntry and synchronous loads run
     * one at a time. Pets need Info, Scenario and Media, while other types load only the Media
     * file at index 2.
     */
    synchronized boolean loadResourceFiles(boolean isPet, ObjResource respack, String filenames[], boolean isInternal)
    {
        if(isPet)
            return respack.loadResource(filenames[0], filenames[1], filenames[2], isInternal);
        return respack.loadSingleResource(filenames[2], isInternal);
    }

    /**
     * Goes through the synchronous loader, so a miss parses the files on the calling thread. The
     * cast assumes a pet pack holds a PetInfo.
     */
    public PetInfo loadPetInfo(Context context, String petId) {
        ObjResource respack = loadObjResource(context, "pet", petId);
        if(respack == null)
            return null;

        return (PetInfo) respack.getObjInfo();
    }

    /**
     * Same as loadPetInfo, but for the "item" type and ItemInfo.
     */
    public ItemInfo loadItemInfo(Context context, String itemId) {
        ObjResource respack = loadObjResource(context, "item", itemId);
        if(respack == null)
            return null;

        return (ItemInfo) respack.getObjInfo();
    }

    /**
     * Removes only the first waiter whose listener is this exact object, compared by identity. The
     * entry and its loaded resource stay in the cache.
     */
    public synchronized void releaseObjResource(String resType, String objId, ObjResultListener listener)
    {
        String resKey = resType + "_" + objId;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "releaseObjResource : " + resKey);

        CacheEntry entry = cache.get(resKey);
        if(entry == null)
            return;

        int size = entry.waiters.size();
        for(int i = 0; i < size; i ++)
        {
            ResultWaiter waiter = entry.waiters.get(i);
            if(listener == waiter.listener)
            {
                entry.waiters.remove(i);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Cache Listener Removed : " + resKey);
                break;
            }
        }
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * The caller must hold the manager lock, as loadObjResource does. The entry is created already
     * loaded and with no waiters.
     */
    void cacheLoadedResource(String resKey, ObjResource respack) {
        CacheEntry entry = new CacheEntry(respack.getObjInfo().getObjId(), respack.getResType(), null);
        entry.resource = respack;
        entry.loaded = true;

        cache.put(resKey, entry);
    }

    /**
     * Tries all four resource types. When a copy succeeds, clearLastResFiles is called for that
     * type.
     */
    void copyAssetObjFiles(Context context, String resType, String objId) {
        AssetManager assetManager = context.getAssets();
        if(copyObjFileFromAsset(context, assetManager, resType, objId, ResourceType.Info))
            PetUtils.clearLastResFiles(context, resType, objId, ResourceType.Info);
        if(copyObjFileFromAsset(context, assetManager, resType, objId, ResourceType.Scenario))
            PetUtils.clearLastResFiles(context, resType, objId, ResourceType.Scenario);
        if(copyObjFileFromAsset(context, assetManager, resType, objId, ResourceType.Media))
            PetUtils.clearLastResFiles(context, resType, objId, ResourceType.Media);
        if(copyObjFileFromAsset(context, assetManager, resType, objId, ResourceType.Icon))
            PetUtils.clearLastResFiles(context, resType, objId, ResourceType.Icon);

    }

    /**
     * Drops the entries so the next request loads from disk again. nameCache is left as it is.
     */
    public synchronized void clearCaches(ArrayList<ItemDataBase> list) {
        for(ItemDataBase raw : list) {
            cache.remove(raw.getResType() + "_" + raw.getObjId());
        }
    }

    /**
     * The first request for a key creates the entry and starts its background load. Later requests
     * join its waiters. If the resource is already present, deliverEntry schedules delivery; if it
     * is still loading, the new waiter is notified by onPostExecute.
     */
    public synchronized void requestObjResource(Context context, String resType, String objId, ObjResultListener listener)
    {
        String resKey = resType + "_" + objId;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "requestObjResource : " + resKey);

        CacheEntry entry = cache.get(resKey);
        if(entry == null) {

            if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Resource cache hit failed");
            ResultWaiter rw = new ResultWaiter(listener);
            entry = new CacheEntry(objId, resType, rw);
            cache.put(resKey, entry);

            entry.start(context);
        }
        else
        {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Resource cache hit!!");
            ResultWaiter rw = new ResultWaiter(listener);
            entry.waiters.add(rw);
            rw.notified = false;

            deliverEntry(entry);
        }
    }

    /**
     * Returns false without copying when there is no bundled asset, no target path, or a
     * downloaded file whose name sorts after the asset name, compared as strings. Example: with
     * asset "pet_7_2.zip" and download "pet_7_3.zip", the asset is skipped. The copy is written
     * next to the target path under the asset's own file name.
     */
    public synchronized boolean copyObjFileFromAsset(Context context, AssetManager assetManager, String resType, String objId, ResourceType rt) {
        String assetResName = getAssetResName(objId, rt);
        if(assetResName == null)
            return false;

        String assetObjFile = PetUtils.getObjResFilename(context, resType, objId, rt, true);
        if(assetObjFile == null)
            return false;

        String lastDownloadFile = PetUtils.getObjResDownloadedFilename(context, resType, objId, rt);
        if(lastDownloadFile != null) {
            String lastFileName = FileUtils.extractFileName(lastDownloadFile);
            if (assetResName.compareTo(lastFileName) < 0)
                return false;
        }

        boolean success = false;
        String objPath = FileUtils.extractFilePath(assetObjFile);
        String objPath2 = objPath + "/" + assetResName;

        FileOutputStream fos = null;
        InputStream is = null;

        try {
            FileUtils.makeDirectory(objPath);
            is = assetManager.open(assetResName);
            fos = new FileOutputStream(objPath2);

            int nLen = 0;
            // The loop copies in 8 KB chunks and stops when read returns 0 or -1 at end of stream.
            byte[] buffer = new byte[8 * 1024];
            do {
                nLen = is.read(buffer);
                if(nLen > 0)
                    fos.write(buffer, 0, nLen);
            } while (nLen > 0);
            // Set only after the whole stream has been copied without an IOException.
            success = true;
        }
        catch(IOException e) {
            e.printStackTrace();
        }

        FileUtils.safeCloseInputStream(is);
        FileUtils.safeCloseOutputStream(fos);
        return success;
    }

    /**
     * Appends the suffix used by the assetNames keys: "i" for Info, "s" for Scenario and "c" for
     * Icon, with none for Media. Example: id "7" with Info looks up "7i".
     */
    public String getAssetResName(String objId, ResourceType rt) {
        if(rt == ResourceType.Info)
            objId += "i";
        else if(rt == ResourceType.Scenario)
            objId += "s";
        else if(rt == ResourceType.Icon)
            objId += "c";

        return assetNames.get(objId);
    }

    /**
     * Lists pets first, then items, adding each raw entry at most once, at its first failed check.
     */
    public ArrayList<ItemDataBase> getUpdateNeededFiles() {
        Context context = AppState.getInstance().getContext();
        ArrayList<ItemDataBase> updateNeeded = new ArrayList<ItemDataBase>();
        RawDataPet petArray[] = RawDataCache.getInstance().getPetRawData();
        for(RawDataPet petRaw : petArray) {
            if(needsUpdate(context, petRaw))
                updateNeeded.add(petRaw);
        }

        RawDataItem itemArray[] = RawDataCache.getInstance().getItemRawData();
        for(RawDataItem itemRaw : itemArray) {
            if(needsUpdate(context, itemRaw))
                updateNeeded.add(itemRaw);
        }
        return updateNeeded;
    }

    /**
     * Media is checked for every type, and items stop there. Pets also check Info, Scenario and,
     * when it has a path, Icon, and the first missing one makes the answer true.
     */
    boolean needsUpdate(Context context, ItemDataBase raw) {
        String resType = raw.getResType();
        String objId = raw.getObjId();
        if(needUpdateObjResFile(PetUtils.getObjResFilename(context, resType, objId, ResourceType.Media, false)))
            return true;

        if("item".equals(raw.getResType()))
            return false;
        if(needUpdateObjResFile(PetUtils.getObjResFilename(context, resType, objId, ResourceType.Info, false)))
            return true;
        if(needUpdateObjResFile(PetUtils.getObjResFilename(context, resType, objId, ResourceType.Scenario, false)))
            return true;
        String iconFileName = PetUtils.getObjResFilename(context, resType, objId, ResourceType.Icon, false);
        if(iconFileName != null && needUpdateObjResFile(iconFileName))
            return true;

        return false;
    }

    /**
     * An existing file never needs an update. Otherwise the asset key is rebuilt from the file
     * name as init does, so "item_5_2.zip" gives "5". The update is needed unless a bundled asset
     * sorts at or after the expected name.
     */
    public boolean needUpdateObjResFile(String downloadedFileName) {
        if(FileUtils.fileExists(downloadedFileName))
            return false;

        String downloadedFileTitle = FileUtils.extractFileName(downloadedFileName);
        String parts[] = downloadedFileTitle.split("_");
        String petId = null;

        if("icon".equals(parts[0]))
            petId = parts[1] + "c";
        else if("item".equals(parts[0]))
            petId = parts[1];
        else if (parts.length == 3)
            petId = parts[1];
        else
            petId = parts[1] + parts[2];

        String assetFileName = assetNames.get(petId);
        if(assetFileName == null)   // not among the bundled assets, so an update is always needed
            return true;

        // Equal names give false, because the bundled asset is the same version.
        return (assetFileName.compareTo(downloadedFileTitle) < 0);
    }

    /**
     * Called when a command from deliverEntry completes. The size is read once, so waiters added
     * during the callbacks are not visited here. Each flag is set before its callback, so a
     * listener is not called twice for this entry.
     */
    @Override
    public void onCommandCompleted(Command command) {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "fireDelayed onCommandCompleted");

        CacheEntry entry = (CacheEntry) command.getData();
        int size = entry.waiters.size();
        for(int i = 0; i < size; i ++)
        {
            ResultWaiter rw = entry.waiters.get(i);
            if(rw.notified)
                continue;
            rw.notified = true;
            rw.listener.onObjResourceResult(entry.resource);
        }
    }

    /**
     * Returns without scheduling anything while the load is still running; those waiters are
     * reached by onPostExecute instead. A zero-delay command moves delivery out of
     * requestObjResource.
     */
    void deliverEntry(CacheEntry entry) {
        if(entry.resource == null) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "fireDelayed No Resource");
            return;
        }

        DelayedCommand command = new DelayedCommand(0L);
        command.setData(entry);
        command.setOnCommandResult(this);
        command.execute();
        if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "fireDelayed executed");
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * notified marks a waiter that has already received a result, so the delivery loops skip it.
     */
    class ResultWaiter {
        ObjResultListener listener;
        boolean notified;

        public ResultWaiter(ObjResultListener listener) {
            this.listener = listener;
            this.notified = false;
        }
    }

    /**
     * Shared by all requests for one key. loaded becomes true when the background load finishes,
     * even on failure, and failed entries are then removed from the cache.
     */
    class CacheEntry {
        String objId;
        String resType;
        ObjResource resource;
        boolean loaded;
        ArrayList<ResultWaiter> waiters;

        public CacheEntry(String objId, String resType, ResultWaiter waiter) {
            this.objId = objId;
            this.resType = resType;
            this.resource = null;
            waiters = new ArrayList<ResultWaiter>();
            if(waiter != null)
                waiters.add(waiter);
        }

        /**
         * doInBackground runs on an AsyncTask worker and takes the manager lock through
         * loadResourceFiles. onPostExecute runs on the main thread, where it stores the result and
         * notifies the waiters.
         */
        public void start(Context context) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Cache Start : " + objId);
            new AsyncTask<Context, Void, ObjResource>() {

                @Override
                protected ObjResource doInBackground(Context... params) {
                    Context context = params[0];

                    getOwner().copyAssetObjFiles(context, resType, objId);

                    ObjResource respack = null;
                    boolean loaded = false;
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Try to load latest res files");
                    String filenames[] = new String[3];
                    filenames[0] = PetUtils.getObjResFilename(params[0], resType, objId, ResourceType.Info, true);
                    filenames[1] = PetUtils.getObjResFilename(params[0], resType, objId, ResourceType.Scenario, true);
                    filenames[2] = PetUtils.getObjResFilename(params[0], resType, objId, ResourceType.Media, true);
                    boolean isPet = "pet".equals(resType);
                    respack = new ObjResource(resType, objId);
                    loaded = getOwner().loadResourceFiles(isPet, respack, filenames, false);
                    if(loaded == false)
                        respack = null;
                    else {
                        // A successful load clears the problem recorded under "LD_RES" plus the
                        // id.
                        ProblemStore.getInstance().removeProblem("LD_RES" + objId);
                        if(Logger.canLog) Logger.writeLog(Logger.TAG_RES, "Load Succeeded : " + objId);
                    }

                    return respack;
                }

                @Override
                protected void onPostExecute(ObjResource result) {
                    resource = result;
                    loaded = true;

                    if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Load Resource Result : " + result);
                    // The entry is removed before the waiters are told, and each of them receives
                    // null.
                    if(resource == null) {
                        synchronized (getOwner()) { cache.remove(resType + "_" + objId); } // 다시 시도하게 하기 위해 캐시에서 제거.
                    }
                    int size = waiters.size();
                    for (int i = 0; i < size; i++) {
                        ResultWaiter rw = waiters.get(i);
                        if (rw.notified)
                            continue;
                        rw.notified = true;
                        rw.listener.onObjResourceResult(result);
                    }
                }
            }.execute(context);
        }

        /**
         * Needed because inside the anonymous AsyncTask, "this" refers to the task rather than the
         * manager.
         */
        final ObjResourceManager getOwner() {
            return ObjResourceManager.this;
        }
    }

    /**
     * On a miss the pet pack is loaded synchronously. A failed load returns the generic pet label
     * without memoizing it, so the next call tries again.
     */
    public String getPetName(String petId) {
        String petName = nameCache.get(petId);
        if(petName != null)
            return petName;

        AppState app = AppState.getInstance();
        Context context = app.getContext();
        ObjInfo objInfo = loadPetInfo(context, petId);
        if(objInfo == null)
            return context.getString(R.string.common_ui_pet);

        petName = objInfo.getName();
        nameCache.put(petId, petName);
        return petName;
    }

    /**
     * Same as getPetName, but for items, with the generic reward-item label as the fallback.
     */
    public String getItemName(String itemId) {
        String itemName = nameCache.get(itemId);
        if(itemName != null)
            return itemName;

        AppState app = AppState.getInstance();
        Context context = app.getContext();
        ObjInfo objInfo = loadItemInfo(context, itemId);
        if(objInfo == null)
            return context.getString(R.string.achievement_reward_item);

        itemName = objInfo.getName();
        nameCache.put(itemId, itemName);
        return itemName;
    }

    /**
     * Joins names for comma-separated ids with ", ", so "3,7" gives "<name of 3>, <name of 7>".
     * Ids are not trimmed after splitting.
     */
    public String getPetNames(String petIds) {
        if(petIds == null)
            return null;

        String petArray[] = petIds.split(",");
        String petNames = "";
        for(String petId : petArray) {
            petNames += petNames.equals("") ? getPetName(petId) : ", " + getPetName(petId);
        }
        return petNames;
    }

    /**
     * Only pets with no memoized name are queued. Nothing starts when a task is already pending,
     * when pet data is absent, or when every name is known.
     */
    public void reloadPetNames() {
        if(nameTask != null)
            return;

        ArrayList<String> allPetIds = new ArrayList<String>();
        RawDataPet allPets[] = RawDataCache.getInstance().getPetRawData();
        if(allPets == null)
            return;
        for (RawDataPet petRaw : allPets) {
            if (nameCache.get(petRaw.getObjId()) == null) {
                allPetIds.add(petRaw.getObjId());
            }
        }
        if(allPetIds.size() == 0)
            return;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Reload PetNames : " + allPetIds.size());

        // handleCommand collects the names into loadedNames, which Fire then copies into
        // nameCache. Pets that fail to load are skipped. nameTask is cleared at the end of Fire,
        // which allows a later reload.
        ThreadCommand task = new ThreadCommand() {
            HashMap<String, String> loadedNames = new HashMap<String, String>();
            @Override
            public void Fire() {
                if(Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Reload PetNames Finished");
                for(String petId : loadedNames.keySet()) {
                    nameCache.put(petId, loadedNames.get(petId));
                }
                super.Fire();
                nameTask = null;
            }

            @Override
            public void handleCommand() {
                Context context = AppState.getInstance().getContext();
                ArrayList<String> petIds = (ArrayList<String>)getData();
                for(String petId : petIds) {
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Load PetName Info : " + petId);
                    // Load pet resource
                    ObjResource petRes = loadObjResource(context, "pet", petId);
                    if (petRes == null) {
                        if(Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Load PetName Failed");
                        continue;
                    }
                    PetInfo petInfo = (PetInfo) petRes.getObjInfo();
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_CACHE, "Load PetName Result : " + petInfo.getName());
                    loadedNames.put(petId, petInfo.getName());
                }
            }
        };
        // handleCommand reads this list back through getData.
        task.setData(allPetIds);
        nameTask = task;

        task.execute();
    }
}
