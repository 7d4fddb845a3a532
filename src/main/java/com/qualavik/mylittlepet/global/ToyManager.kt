/*
 * Keeps the user's playing toys in memory and in a file, and ticks them once a second. Adding a
 * toy, or loading a non-empty list, arms a one-second DelayCommand. Each tick runs checkExpired,
 * which lowers every toy's remaining time and dispatches event 53 and saves when
 * decreaseRemainTime returns true, or event 52 otherwise. The timer is re-armed while any toy
 * remains.
 */
package com.qualavik.mylittlepet.global

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.mylittlepet.data.PlayingToy

object ToyManager {
    private var toyList = ArrayList<PlayingToy>()
    /**
     * The pending tick, or null when none is armed.
     */
    private var timer: Command? = null

    fun init() {
        toyList.clear()

        loadFromFile()
    }

    fun logout() {
        cancelTimer()

        toyList.clear()
        // Only the new-format file is deleted.
        FileUtil.deleteFileWthBackup(getFilename(false))
    }

    fun addToyItem(playingToy: PlayingToy) {
        toyList.add(playingToy)
        saveToFile()

        checkStart()
    }

    fun getPlayingToyItems(memberUid: String): Array<PlayingToy>
        = toyList.filter {
            // An empty uid matches only toys with an empty memberUid, not every toy.
            if (memberUid.isEmpty()) it.memberUid.isEmpty() else memberUid == it.memberUid
        }.toTypedArray()

    fun removeToyItem(item: PlayingToy) {
        toyList.remove(item)
        saveToFile()
    }

    fun getFilename(isOld: Boolean): String {
        return AppInstance.context.filesDir.toString() + if (isOld) "/PlayingToy.dat" else "/PlayingToy2.dat"
    }

    /**
     * An old file is appended to the list, rewritten in the new format and deleted. Otherwise the
     * saved list replaces toyList. Either way, the timer starts if any toys exist.
     */
    private fun loadFromFile() {
        val filename: String = getFilename(true)
        if (FileUtil.fileExists(filename)) {
            val bundle = FileUtil.readBundleFromFile(PlayingToy::class.java.classLoader!!, filename)
            if (bundle != null) {
                try {
                    // A missing key or wrong item type throws and is swallowed, so items added
                    // before the failure stay in memory unsaved, and the old file is still
                    // deleted.
                    val tmpArray = bundle.getParcelableArray("toyList")!!
                    for (item in tmpArray) {
                        toyList.add(item as PlayingToy)
                    }
                    saveToFile()
                } catch (ignore: Throwable) {
                }
            }
            FileUtil.deleteFileWthBackup(filename)
        }
        else {
            val bundle = PersistentMngr.readFromFile(getFilename(false))
            if (bundle != null) {
                val tmpArray: ArrayList<PlayingToy>? = bundle.getPersistentArrayList("toyList") as ArrayList<PlayingToy>?
                if (tmpArray != null) {
                    toyList = tmpArray
                }
            }
        }
        checkStart()
    }

    fun saveToFile() {
        val bundle = PersistentBundle()
        bundle.putPersistentArrayList("toyList", toyList)
        PersistentMngr.writeToFile(getFilename(false), bundle)
    }

    private fun checkStart() {
        if (toyList.size == 0) return;
        startTimer();
    }

    private fun startTimer() {
        cancelTimer()
        // Clearing timer first keeps checkStart's cancelTimer from cancelling the command that
        // just fired.
        timer = DelayCommand(1000).listener {
            timer = null
            checkExpired()
        }.execute()
    }

    private fun cancelTimer() {
        val timer = this.timer
        if (timer != null) {
            this.timer = null
            timer.cancel()
        }
    }

    private fun checkExpired() {
        // Iterates a copy so event listeners can change toyList during dispatch without breaking
        // the loop.
        val toyList = this.toyList.toTypedArray()
        for (item in toyList) {
            if (item.decreaseRemainTime(1000)) {
                EventDispatcher.dispatchEvent(53, item)
                saveToFile()
            } else {
                EventDispatcher.dispatchEvent(52, item)
            }
        }

        checkStart()
    }
}
