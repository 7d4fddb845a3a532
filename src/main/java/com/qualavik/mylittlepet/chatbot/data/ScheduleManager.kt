/*
 * Keeps one Schedules object per doctor id in memory and persists all of them to Schedules.dat in
 * the app's files directory. init() registers for dispatched event 1025 and loads the saved map.
 * Any dispatch to this listener rewrites the file on a background thread.
 */
package com.qualavik.mylittlepet.chatbot.data

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.Logger

object ScheduleManager : OnEventDispatchedListener {
    val filename = AppInstance.context.filesDir.toString() + "/Schedules.dat"
    var scheduleMap:HashMap<String, Schedules> = HashMap<String, Schedules>()

    fun init() {
        // Load errors are printed and swallowed, so the map stays as loaded so far.
        EventDispatcher.registerObserver(1025, this)
        try {
            loadFromFile()
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    private fun loadFromFile() {
        // A missing or unreadable file yields null and leaves the map empty.
        val persist = PersistentMngr.readFromFile(filename) ?: return
        val array = persist.getPersistentArray("items")?.map { it as Schedules }?.toTypedArray()
        array?.forEach { schedules ->
            scheduleMap[schedules.doctorId] = schedules
        }
    }

    private fun saveToFile() {
        val persist = PersistentBundle()
        val array:Array<Persistent?> = scheduleMap.values.toTypedArray()
        persist.putPersistentArray("items", array)
        PersistentMngr.writeToFileOnThread(filename, persist)
    }

    /**
     * Creates and caches an entry on first request; it reaches disk only at the next dispatched
     * event.
     */
    fun getSchedules(doctor: Doctor):Schedules {
        var item = scheduleMap[doctor.id]
        if (item != null) return item

        item = Schedules(doctor.id)
        scheduleMap[doctor.id] = item
        return item
    }

    fun makePlan(doctor:Doctor) {
        if( Logger.canLog ) Logger.writeLog(Logger.TAG_DOCTOR, "try makePlan")
        getSchedules(doctor).makePlan()
    }

    override fun onEventDispatched(eventId: Int?, param: Any?) {
        // Saves regardless of eventId or param.
        saveToFile()
    }
}
