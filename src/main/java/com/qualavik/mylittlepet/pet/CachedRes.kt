/*
 * Loads one object's resource files in the background and reports the result to waiting listeners.
 * start() first copies the object's files out of the assets, then builds the Info, Scenario and
 * Media paths and fills a new ObjResource on the IO dispatcher. It hands the resource to the
 * completion callback only if loading succeeds. The callback records the result and drops a failed
 * entry from ObjResManager.cacheMap. It then notifies each listener not yet fired.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.ZipResType
import kotlinx.coroutines.Dispatchers

class CachedRes(var objId:String, var resType:String, listener:ListenerItem?) {
    var isFinshed:Boolean = false
    var resource:ObjResource? = null
    val listeners = ArrayList<ListenerItem>()

    init {
        listener?.let { listeners.add(listener) }
    }

    fun start(context: Context) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_RES, "Cache Start : $objId")
        ThreadCommand().threadProc { cmd ->
            ObjResManager.copyObjFilesFromAssets(context, resType, objId)
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_RES, "Try to load latest res files")
            val localPaths = arrayOf(
                Constants.getObjResFilename(context, resType, objId, ZipResType.Info, true),
                Constants.getObjResFilename(context, resType, objId, ZipResType.Scenario, true),
                Constants.getObjResFilename(context, resType, objId, ZipResType.Media, true)
            )
            val newResource = ObjResource(resType, objId)
            // The first argument is true only when resType is exactly "pet". On failure no data is
            // set, so the callback sees null.
            if (ObjResManager.loadObjResource("pet" == resType, newResource, localPaths, false)) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Load Succeeded : $objId")
                (cmd as ThreadCommand).data(newResource)
            }
        }.dispatcher(Dispatchers.IO).listener { cmd ->
            resource = cmd.data as ObjResource?
            isFinshed = true
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "Load Resource Result : ${resource ?: "null"}")
            // The map key is resType + "_" + objId, e.g. "pet_cat01", so a later request can retry
            // the load.
            if (resource == null)
                synchronized(ObjResManager) { ObjResManager.cacheMap.remove(resType + "_" +objId) }   // load에 실패한 데이터는 map에서 삭제한다.

            // isFired makes sure a listener item is called at most once, even if the same item is
            // reached again.
            for (i in 0 until listeners.size) {
                val item = listeners.get(i)
                if (item.isFired == false) {
                    item.isFired = true
                    item.listener.onObjResourceResult(resource)
                }
            }
        }.execute()
    }
}
