/*
 * Holds the user's pets as an array of UserPetInfo and keeps it in step with a persistent bundle,
 * an older Android Bundle and server JSON. Both bundle loaders end in checkDuplicated, which drops
 * repeated objIds and saves again only when something was dropped. JSON loading either replaces
 * the whole list or merges into it by objId, then hands the received array to HeartManager.
 * Whether a pet is at home is kept in preferences keyed by objId, not in the array, so most
 * queries combine status and roomNo with those preference reads.
 */
package com.qualavik.mylittlepet.data.profile

import android.os.Bundle
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.DailyNewsMngr
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.NewsCountMngr
import com.qualavik.mylittlepet.global.RawData
import org.json.JSONArray
import org.json.JSONObject

class MPPets: MPDataBase() {
    /**
     * Every loader and checkDuplicated assign a new array here rather than changing elements, so
     * callers holding an old array keep the old contents.
     */
    var userPetInfos:Array<UserPetInfo> = arrayOf()

    override fun saveToBundle(bundle: PersistentBundle) {
        bundle.putPersistentArray("userPetInfos", userPetInfos)
    }

    override fun loadFromBundle(bundle: PersistentBundle?) {
        if (bundle == null) {
            userPetInfos = arrayOf()
        } else {
            val parray = bundle.getPersistentArray("userPetInfos")
            val cnt = parray?.size ?: 0
            val list = ArrayList<UserPetInfo>()
            for (i in 0 until cnt) {
                // An element that is not a UserPetInfo makes this cast throw; parray cannot be
                // null here because cnt is 0 whenever it is.
                list.add(parray!![i] as UserPetInfo)
            }
            userPetInfos = list.toTypedArray()
            // Must run after the assignment above, since checkDuplicated reads and may rewrite
            // userPetInfos.
            checkDuplicated()
        }
    }

    override fun loadFromOldBundle(bundle: Bundle?) {
        if (bundle == null)
            userPetInfos = arrayOf()
        else {
            // Same copy as loadFromBundle, but reading parcelables from a plain Bundle.
            val parray = bundle.getParcelableArray("userPetInfos")
            val cnt = parray?.size ?: 0
            val list = ArrayList<UserPetInfo>()
            for (i in 0 until cnt) {
                list.add(parray!![i] as UserPetInfo)
            }
            userPetInfos = list.toTypedArray()
            checkDuplicated()
        }
    }

    override fun loadFromJSON(jsonData: JSONObject, init: Boolean) {
        // Without a "data" array the method returns early, leaving both the list and the heart
        // info unchanged.
        val mypet = JSONUtil.getJsonArray(jsonData, "data") ?: return
        // Only the exact string "N" selects the merge path; any other value takes the replacement
        // path.
        val isAll = "N" != JSONUtil.getJsonString(jsonData, "isAll")
        val cnt = mypet.length()

        if (isAll) {
            // isAll 이 "N" 이 아닌 경우 기존데이터를 모두 무시하고 지금 받은 것으로 교체한다
            val list = ArrayList<UserPetInfo>()

            for(i in 0 until cnt) {
                // The !! throws if an element of "data" is not a JSON object.
                val jo = JSONUtil.getJsonObject(mypet, i)!!
                list.add(UserPetInfo(jo))
            }
            userPetInfos = list.toTypedArray()

        } else {
            // isAll 이 "N" 인 경우는 기존 데이터를 유지하면서 받은 것을 추가/업데이트 한다

            // 기존 데이터를 새 배열에 복사(추가) 한다 (업데이트를 하기 위해서)
            val list = ArrayList<UserPetInfo>()
            for(info in userPetInfos)
                list.add(info)


            // 데이터 추가/업데이트
            for(i in 0 until cnt) {
                val jo = JSONUtil.getJsonObject(mypet, i)!!
                val ui = UserPetInfo(jo)
                // Merge example: existing [A, B] plus incoming [B', C] gives [A, B', C]. A
                // matching objId is replaced in its old position and a new one is appended. A
                // repeated objId within the incoming array overwrites the earlier copy.
                val idx = indexOfUserPetInfo(list, ui.objId)
                if (idx == -1) list.add(ui)
                else list[idx] = ui
            }

            userPetInfos = list.toTypedArray()
        }

        // Gets the received array on both paths, not the merged list.
        HeartManager.updatePetHeartInfo(mypet)
    }

    /**
     * Linear scan that returns the position of the first match, or -1.
     */
    fun indexOfUserPetInfo(list: ArrayList<UserPetInfo>, petUid: String): Int {
        var index = 0
        list.forEach {
            if (it.objId == petUid) return index
            index++
        }
        return -1
    }

    /**
     * Status is not checked; any entry with this petId and adopt "H" counts.
     */
    fun hasHeartPet(petId: String): Boolean{
        userPetInfos.forEach {
            if (it.petId == petId && it.adopt == "H")
                return true
        }
        return false
    }

    /**
     * Returns the first match in array order.
     */
    fun getFriendGiftPet(): UserPetInfo? {
        userPetInfos.forEach {
            if (it.status == 2 && it.friendUid.isNotEmpty()) {
                return it
            }
        }
        return null
    }
    fun getMyPetInfos() = userPetInfos

    // 내 애완동물중 homePet 을 선택해서 반환한다. 홈에 있다고 표시된 애완동물을 우선하고, atHomeOnly 이 false 인 경우 status 1 인 애완동물도 후보가 된다
    // 후보가 없으면 첫번째 애완동물을 반환한다
    fun getFirstHomePetInfo(atHomeOnly:Boolean): UserPetInfo? {
        if (userPetInfos.isEmpty()) return null

        userPetInfos.forEach {
            if (it.status == 1 && isPetAtHome(it.objId)) {
                return it
            }
        }

        if (!atHomeOnly) {
            userPetInfos.forEach {
                if (it.status == 1) {
                    return it
                }
            }
        }

        // Fallback when no status-1 pet qualifies: the first element, whatever its status or home
        // flag.
        return if(userPetInfos.isNotEmpty()) userPetInfos.first() else null
    }

    fun getInteractiveHomePet(): UserPetInfo? {
        val total = userPetInfos.size
        if (total == 0) return null

        // Random start for a circular scan. With 4 pets and first = 2, indices 2, 3, 0, 1 are
        // checked, so each qualifying pet can be the one picked.
        val first =  if (userPetInfos.size < 2) 0 else AppInstance.getRandomInt(userPetInfos.size)
        for(n in 0 until total) {
            val i = (n + first) % total
            val pi = userPetInfos[i]
            // Pets with petId "1021" are never returned here.
            if (pi.status == 1 && isPetAtHome(pi.objId) && "1021" != pi.petId) {
                return pi
            }
        }

        return null
    }

    fun findMyPetInfoFromPetUid(petUid: String): UserPetInfo? {
        userPetInfos.forEach {
            if (it.objId == petUid) return it
        }
        return null
    }

    /**
     * Only the first element's status is looked at, not the rest of the list.
     */
    fun hasMyPet() = userPetInfos.isNotEmpty() && userPetInfos[0].status == 1

    fun hasPetId(petId: String) : Boolean {
        if (userPetInfos.isEmpty()) return false
        userPetInfos.forEach {
            if (it.petId == petId) {
                return true
            }
        }
        return false
    }

    /**
     * Filters on roomNo alone; status is ignored, unlike getVisiblePetInfos(roomNo).
     */
    fun getRoomPetInfos(roomNo: Int):Array<UserPetInfo> {
        val piList = userPetInfos
        val list = ArrayList<UserPetInfo>()
        piList.forEach {
            if (it.roomNo == roomNo)
                list.add(it)
        }
        return list.toTypedArray()
    }
    /**
     * Unlike getFirstHomePetInfo, status is ignored; only the home flag matters.
     */
    fun getMyFirstHomePet(): UserPetInfo? {
        if (userPetInfos.isEmpty()) return null

        userPetInfos.forEach {
            if (isPetAtHome(it.objId)) {
                return it
            }
        }
        return null
    }

    fun getVisiblePetInfos(): Array<UserPetInfo> {
        val piList = userPetInfos
        val list = ArrayList<UserPetInfo>()
        piList.forEach {
            if (it.status == 1)
                list.add(it)
        }
        return list.toTypedArray()
    }

    fun getVisiblePetInfos(roomNo: Int): Array<UserPetInfo> {
        val piList = userPetInfos
        val list = ArrayList<UserPetInfo>()
        piList.forEach {
            if (it.status == 1 && it.roomNo == roomNo)
                list.add(it)
        }
        return list.toTypedArray()
    }

    fun getRandomPetInfo(category:String): String? {
        val jarray = DailyNewsMngr.getNewsList(category) ?: return null

        val cnt = jarray.length()
        if (cnt == 0) return null

        val index = if (cnt == 1) 0 else AppInstance.getRandomInt(cnt)
        // Returns null when the chosen entry is not an object or has no "text".
        val jo = JSONUtil.getJsonObject(jarray, index) ?: return null
        return JSONUtil.getJsonString(jo, "text")
    }

    fun getRandomAvailablePetInfo(category:String): String? {
        val jarray = DailyNewsMngr.getNewsList(category) ?: return null

        val cnt = jarray.length()
        if (cnt == 0) return null

        val now = MyTime().setToNow()
        // Zero-padded eight-digit date, so the plain string comparisons below order correctly when
        // beginDate and endDate use the same form.
        val date = String.format("%04d%02d%02d", now.year, now.month+1, now.monthDay)
        val offset = if (cnt == 1) 0 else AppInstance.getRandomInt(cnt)

        // Starts at a random offset and wraps around, so each entry is tried at most once and the
        // first one that passes is returned.
        for (t in 0 until cnt) {
            val jo = JSONUtil.getJsonObject(jarray, (offset + t) % cnt)!!

            // A missing beginDate becomes "", which means the entry has no date window.
            val bdate = JSONUtil.getJsonString(jo, "beginDate", "")!!
            if (bdate.isEmpty()) {
                // date 가 지정되지 않은 경우
                val text = JSONUtil.getJsonString(jo, "text") ?: ""
                if (NewsCountMngr.checkNewsExpression(text)) {
                    return text
                }
            } else if (date >= bdate) {
                // date 가 지정되고 현재 날짜가 범위 안에 있는경우
                val edate = JSONUtil.getJsonString(jo, "endDate")
                // endDate is inclusive, and a missing endDate leaves the window open-ended.
                if (edate == null || date <= edate) {
                    val text = JSONUtil.getJsonString(jo, "text") ?: ""
                    if (NewsCountMngr.checkNewsExpression(text)) {
                        return text
                    }
                }
            }
        }

        return null
    }

    fun getHomePetCount(): Int {
        // 유효한 pet 이 없는 경우
        if (userPetInfos.isEmpty()) return 0

        // 홈에 배치된 애완동물 수를 반환한다
        var count = 0
        userPetInfos.forEach {
            // Needs both status 1 and the home flag, so the result can be lower than the number of
            // pets flagged at home.
            if (it.status == 1 && isPetAtHome(it.objId)) count += 1
        }
        return count
    }

    // status = 3 인 애완동물을 가져온다
    fun getUnnamedPetInfo(): UserPetInfo? {
        userPetInfos.forEach {
            if (it.status == 3) {
                return it
            }
        }
        return null
    }

    fun isPetAtHome(petUid: String): Boolean {
        // Pets that were never placed read as not at home.
        return PrefUtil.getConfigBool("mypet.$petUid.at_home", false)
    }

    fun setIsPetAtHome(petUid: String, atHome: Boolean) {
        PrefUtil.setConfigBool("mypet.$petUid.at_home", atHome)

        // 배치/배치해제 이벤트 호출
        EventDispatcher.dispatchEvent(if(atHome) 80 else 81, petUid)
    }

    fun checkNoHomePetsState() {
        var atHomeCount = 0
        userPetInfos.forEach {
            // Counts home flags regardless of status.
            if (isPetAtHome(it.objId)) atHomeCount++
        }

        if (atHomeCount != 0) return

        // 홈에 배치된 애완동물이 없는 경우 내 애완동물중 하나만 홈에 배치시킨다
        userPetInfos.forEach {
            // Places only the first status-1 pet; if none has status 1, no pet is placed.
            if (it.status == 1) {
                setIsPetAtHome(it.objId, true)
                return
            }
        }
    }

    /**
     * Keeps the first entry for each objId and preserves order; the file is written only when an
     * entry was removed.
     */
    fun checkDuplicated() {
        if (userPetInfos.isEmpty()) return

        val map = HashMap<String, Boolean>()
        val list = ArrayList<UserPetInfo>()

        userPetInfos.forEach {
            if (!map.containsKey(it.objId)) {
                list.add(it)
                map[it.objId] = true
            }
        }

        // 중복된 데이터가 포함되어있었으면 unique 만 남겨서 다시 저장함
        if (list.size != userPetInfos.size) {
            userPetInfos = list.toTypedArray()
            saveToFile()
        }
    }


    fun getMyBadgeCount(petId: String?): Int {
        if (petId == null) return 0

        // Callers of this overload always get the set totals.
        return getMyBadgeCount(petId, true)
    }

    /**
     * The base count is the number of status-1 entries with this petId. If that is above zero and
     * RawData lists heartCnt > 0 for the petId, the count becomes 5. Calls with includeSet false
     * stop before the set branch, so the mutual calls below cannot recurse endlessly.
     */
    private fun getMyBadgeCount(petId: String, includeSet: Boolean): Int {
        if (userPetInfos.isEmpty()) return 0

        var count = 0
        userPetInfos.forEach { if (it.status == 1 && petId == it.petId) count += 1 }

        if (count > 0) {
            // 해당펫을 기르고 있고 이 종류에 hearts 가 있으면 5를 사용한다
            val rp = RawData.current.findPetData(petId)
            if (rp != null && rp.heartCnt > 0)
                count = 5
        }


        // 세트에 속한 petId 를 합산할 때는 재귀 재진입을 하지 않는다
        if (!includeSet) {
            return count
        }

        if ("2010" == petId) {
            // For "2010" its own count is overwritten by the sum of the other three. Example: 2011
            // has 1 pet, 2012 has 2 and 2013 has 0, none with hearts, gives 3.
            count = getMyBadgeCount("2011", false)
            count += getMyBadgeCount("2012", false)
            count += getMyBadgeCount("2013", false)
        } else if ("2011" == petId) {
            // For members of the set the other two are added to their own count, so 2011 in the
            // example above also gives 1 + 2 + 0 = 3.
            count += getMyBadgeCount("2012", false)
            count += getMyBadgeCount("2013", false)
        } else if ("2012" == petId) {
            count += getMyBadgeCount("2011", false)
            count += getMyBadgeCount("2013", false)
        } else if ("2013" == petId) {
            count += getMyBadgeCount("2011", false)
            count += getMyBadgeCount("2012", false)
        }
        return count
    }
    fun getLastBadgeInfo(): UserPetInfo? {
        if (userPetInfos.isEmpty()) return null

        // 마지막에서 거꾸로 보면서 같은 petId 의 수가 5개 이하인 첫 항목을 반환한다
        // 그런 항목이 없으면 거꾸로 탐색 중 처음 나온 항목을 반환한다

        // 거꾸로 탐색 중 처음 나온 status 1 PetInfo
        var topPetInfo: UserPetInfo? = null
        val last = userPetInfos.size - 1

        // 마지막부터 거꾸로 탐색
        for (i in last downTo 0) {
            val pi = userPetInfos[i]
            if (pi.status == 1) {
                if (topPetInfo == null) {
                    topPetInfo = pi
                }

                // 현재의 petInfo 와 같은 petId 가 앞쪽 항목들에 몇개나 있는지 검사
                var count = 1
                // Counts all earlier entries with the same petId, whatever their status, plus the
                // current one.
                var j = i - 1
                while (j >= 0) {
                    val pi2 = userPetInfos[j]
                    if (pi.petId == pi2.petId)
                        count++
                    j--
                }

                // 현재의 petInfo 의 수가 5개 이하인 경우 현재의 pet 를 반환하고 탐색 종료
                if (count <= 5) {
                    return pi
                }
            }
        }
        // Reached only if no status-1 entry passed; returns the last status-1 entry, or null if
        // there is none.
        return topPetInfo
    }
    override val sectionKey: String get() {
        return "pets"
    }
}
