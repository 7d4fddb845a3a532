/*
 * Tracks visiting pets as they move through three lists (received, waiting, playing) and saves all
 * three to storage after each change. addVisitedPet accepts a pet only if its resource loads,
 * appends it to received and notifies listeners. removeReceivedHello moves a matching entry to
 * waiting. getPlayablePets drops expired playing entries, promotes waiting entries into playing
 * and returns the playing list. init must run first so loadData fills the lists and sets isEmpty.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.pet.ObjResManager

/*
  방문 펫 정보를 관리한다.
  펫은 다음 3가지 버퍼를 이동한다.
  받은 Pet(RECEIVED) : 처음 받았을 때
  대기중 Pet(WAITING) : getPlayablePets 호출 시 이 버퍼에 있는 펫을 게임 중 버퍼로 이관
  게임 중 Pet(PLAYING) : 일정시간 (기본 180초) 지나면 소멸
 */
object VisitingPetManager {
    /**
     * 180 seconds in milliseconds, 180000; promoted pets get this as their inDate.
     */
    const val PET_EXPIRE_TIME = 180*1000L
    var receivedInfos = ArrayList<VisitingPetInfo>()
    var waitingInfos = ArrayList<VisitingPetInfo>()
    var playingInfos = ArrayList<VisitingPetInfo>()

    /**
     * Starts true, so getPlayablePets and getLastVisitedPetInfo return nothing until loadData or
     * addVisitedPet changes it.
     */
    var isEmpty: Boolean = true

    fun init() {
        loadData()
    }

    fun addVisitedPet(petInfo: VisitingPetInfo) {
        // 리소스를 읽을 수 없는 펫은 받지 않는다.
        val petId = petInfo.petId
        val context = AppInstance.context
        // A pet whose resource cannot be loaded is dropped with nothing saved and no event sent.
        if (ObjResManager.loadObjResource(context, "pet", petId) == null) return

        receivedInfos.add(petInfo)
        saveData()

        isEmpty = false

        EventDispatcher.dispatchEvent(21, petInfo)
    }

    fun removePlayingPet(petInfo: VisitingPetInfo) {
        playingInfos.remove(petInfo)
        saveData()

        // Recomputed because removing from playing may have emptied every list.
        checkEmpty()
    }

    /**
     * Returns the oldest received entry, index 0, or null when none remain.
     */
    fun getRemainReceivedHello(): VisitingPetInfo? {
        if (receivedInfos.size == 0) return null
        return receivedInfos[0]
    }

    fun removeReceivedHello(hello: VisitingPetInfo) {
        for(info in receivedInfos) {
            // Matches by isSameInfo, not by reference, and moves only the first match; the break
            // also stops the loop right after the list is modified.
            if (info.isSameInfo(hello)) {
                receivedInfos.remove(info)
                waitingInfos.add(info)
                saveData()
                break
            }
        }
    }

    /**
     * Checks received, then waiting, then playing, and returns the last element of the first
     * non-empty list.
     */
    fun getLastVisitedPetInfo(): VisitingPetInfo? {  // 가장 최근에 받은 방문펫 정보
        if (isEmpty) return null

        if (receivedInfos.size>0) return receivedInfos[receivedInfos.size-1]
        if (waitingInfos.size>0) return waitingInfos[waitingInfos.size-1]
        if (playingInfos.size>0) return playingInfos[playingInfos.size-1]

        return null
    }

    // 재생 가능한 펫들을 리턴한다. 대기중 펫은 게임 중 버퍼로 이관된다.
    fun getPlayablePets(): Array<VisitingPetInfo> {
        if (isEmpty) return arrayOf()

        var bChanged = false

        // 게임중 펫 정비
        while(playingInfos.size > 0) {
            val expireTime = playingInfos[0].inDate
            // Only leading entries are pruned: with playing [a (inDate 0), b (inDate 5000)], a is
            // removed and the loop stops at b.
            if (expireTime > 0) break  // 유효기간이 지나지 않았으면 break

            // 유효기간 지난 펫 삭제
            playingInfos.removeAt(0)
            bChanged = true
        }
        // 대기중 펫 새로운 게임으로 업그레이드
        if (waitingInfos.size > 0) {
            for(waitingInfo in waitingInfos) {
                // A waiting pet whose objId is already in playing is discarded, because waiting is
                // cleared afterwards anyway.
                if (isDuplicate(waitingInfo, playingInfos) == false) {
                    waitingInfo.inDate = PET_EXPIRE_TIME

                    playingInfos.add(waitingInfo)
                }
            }
            waitingInfos.clear()
            bChanged = true
        }

        // Saves and rechecks emptiness only when a list actually changed.
        if (bChanged) {
            saveData()
            checkEmpty()
        }

        // 게임 중 펫들 리턴
        if (isEmpty) return arrayOf()
        else return playingInfos.toTypedArray()
    }


    fun checkEmpty() {
        isEmpty = (receivedInfos.size == 0) && (waitingInfos.size == 0) && (playingInfos.size == 0)
    }

    fun isDuplicate(petInfo: VisitingPetInfo, list: ArrayList<VisitingPetInfo>): Boolean {
        val objId = petInfo.objId
        // An empty objId never counts as a duplicate, so such pets are always promoted.
        if (objId.isEmpty()) return false

        for(info in list) {
            if (info.objId.isEmpty() == false && info.objId == objId) return true
        }
        return false
    }

    fun saveData() {
        val bundle = PersistentBundle()
        bundle.putPersistentArrayList("received", receivedInfos)
        bundle.putPersistentArrayList("waiting", waitingInfos)
        bundle.putPersistentArrayList("playing", playingInfos)

        // Always writes the new-format file.
        WriteBundleCommand(bundle, getFilename(AppInstance.context, false)).execute()
    }

    fun loadData() {
        receivedInfos.clear()
        waitingInfos.clear()
        playingInfos.clear()

        val context = AppInstance.context
        val filename = getFilename(context, true)
        // If an old-format file exists, its lists are converted and saved in the new format, and
        // the old file is deleted even if reading fails.
        if (FileUtil.fileExists(filename)) {
            // 시작할 때 한번만 읽은 후 이전포맷에서 변환해서 저장한 후 기존 파일은 지운다.
            val bundle = FileUtil.readBundleFromFile(VisitingPetInfo::class.java.classLoader, filename)
            bundle?.run {
                try {
                    receivedInfos = getParcelableArrayList("received")!!
                    waitingInfos = getParcelableArrayList("waiting")!!
                    playingInfos = getParcelableArrayList("playing")!!
                    saveData()
                }
                catch(ex: Throwable) {}
            }
            FileUtil.deleteFileWthBackup(filename)
        }
        else {
            // With no old file, the new file is read; if it is missing or unreadable, the lists
            // stay empty.
            val bundle = PersistentMngr.readFromFile(getFilename(context, false))
            bundle?.run {
                try {
                    receivedInfos = getPersistentArrayList("received") as ArrayList<VisitingPetInfo>
                    waitingInfos = getPersistentArrayList("waiting") as ArrayList<VisitingPetInfo>
                    playingInfos = getPersistentArrayList("playing") as ArrayList<VisitingPetInfo>
                }
                catch(ex: Throwable) {}
            }
        }
        checkEmpty()
    }

    fun getFilename(context: Context, isOld: Boolean) : String {
        // The old format is filesDir/visit.dat and the new one is filesDir/visit2.dat.
        return "${context.filesDir}" + (if (isOld) "/visit.dat" else "/visit2.dat")
    }
}
