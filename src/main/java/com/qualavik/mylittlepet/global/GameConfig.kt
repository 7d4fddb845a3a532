/*
 * Holds the puzzle game's tuning values as mutable singleton fields and moves them between storage
 * forms. init must run first: it migrates values from GameConf_2.dat into GameConf_3.dat when the
 * older file exists, and otherwise loads GameConf_3.dat. updateConfig merges JSON overrides keyed
 * by an update date and saves them asynchronously. getConfigBundle exports every value together
 * with type and label entries. Every load and update path recomputes crcValue, so checkCRC reports
 * whether checksummed fields changed afterwards.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import android.os.Bundle
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.ui.puzzle.PuzzleState
import org.json.JSONObject

/**
 * 게임 설정값 목록
 *
 */
object GameConfig {

    var maxFailBonusTime : Long = 10 * 1000     // 최대 실패 보너스 시간(ms)
    var maxRemainTime : Long = 99 * 1000        // 최대 게임 시간(ms)
    var firstRedAlertTime : Long = 5 * 1000     // 빨간색 경고 시작 시간(ms)
    var redAlertGap : Long = 1 * 1000           // 빨간색 경고 간격
    var iceTurn = 10                            // 초기 얼음 턴수
    var iceTurnLevelSpan = 20                   // 레벨 증가 시 얼음 턴수 감소 주기
    var iceStartTimePos = 0.75f                 // 얼음 시작 시점 퍼센트 (0~1)
    var iceMinTime : Long = 9 * 1000                // 최소 얼음 시간(ms)
    var minPoisonTurn = 5                       // 최소 독 턴수
    var maxPoisonTurn = 10                      // 최대 독 턴수
    var poisonTurnLevelSpan = 20                // 레벨 증가 시 독 턴수 감소 주기
    var minQuestionTime : Long = 5000           // 최소 물음표 타임
    var maxQuestionTime : Long = 10000          // 최대 물음표 타임
    var questionTimeLevelSpan = 20              // 레벨 증가 시 물음표 타임 감소 주기
    var obstacleGap = 5                         // 장애물 출현 간격
    var feverTime : Long = 7000                 // 피버 타임

    /**
     * Date stamp of the last applied JSON update, persisted as configUpdateDate; updateConfig
     * skips any call that carries the same value.
     */
    var updateDate = 0
    /**
     * Snapshot of getCRC() taken on each load or update; checkCRC compares it against a fresh
     * computation.
     */
    var crcValue = 0
    var isFeverTest = false             // 피버 테스트 모드

    /**
     * Reads GameConf_2.dat as a plain Bundle when it exists, and falls back to GameConf_3.dat when
     * that file is unusable or absent.
     */
    fun init(context: Context) {
        val newFilename = getFilename(context, true)
        if(FileUtil.fileExists(newFilename)) {
            val bundle = FileUtil.readBundleFromFile(GameConfig::class.java.classLoader!!, newFilename)
            // Only when the old file parsed and held maxRemainTime are its values written
            // synchronously to GameConf_3.dat, so the migrated data is on disk before the old file
            // is removed below.
            if(bundle != null && loadConfigFromBundle(bundle))
                saveToFile(true)
            else
                loadConfigFromBundle( PersistentMngr.readFromFile(getFilename(context, false)), false)

            // Runs whether or not migration succeeded, so an unusable old file is dropped too.
            FileUtil.deleteFileWthBackup(newFilename)
        } else {
            loadConfigFromBundle( PersistentMngr.readFromFile(getFilename(context, false)), false)
        }
        // Taken after either branch, so the checksum matches whatever was loaded, including the
        // defaults when no file had usable data.
        crcValue = getCRC()
    }

    /**
     * XORs the checksummed fields, each truncated to Int. firstRedAlertTime, redAlertGap,
     * isFeverTest and updateDate are not included. iceStartTimePos enters as thousandths, so 0.75
     * contributes 750.
     */
    fun getCRC(): Int {
        return maxFailBonusTime.toInt() xor
                maxRemainTime.toInt() xor
                iceTurn.toInt() xor
                iceTurnLevelSpan xor
                (iceStartTimePos * 1000).toLong().toInt() xor
                iceMinTime.toInt() xor
                minPoisonTurn.toInt() xor
                maxPoisonTurn xor
                poisonTurnLevelSpan xor
                minQuestionTime.toInt() xor
                maxQuestionTime.toInt() xor
                questionTimeLevelSpan xor
                obstacleGap xor
                feverTime.toInt()
    }

    /**
     * Loads from the persisted file and does nothing for a null bundle or one that lacks
     * maxRemainTime. Keys missing from the bundle become 0 rather than keeping their current
     * values. A parse failure is swallowed: fields assigned before it stay changed, and the rest,
     * including crcValue, stay untouched.
     */
    fun loadConfigFromBundle(bundle: PersistentBundle?, save: Boolean) {
        try {
            if (bundle != null && bundle.containsKey("maxRemainTime")) {
                // updateDate keeps its current value when the key is missing.
                if(bundle.containsKey("configUpdateDate"))
                    updateDate = getBundleIntValue(bundle, "configUpdateDate")
                maxFailBonusTime = getBundleLongValue(bundle, "maxFailBonusTime")
                maxRemainTime = getBundleLongValue(bundle, "maxRemainTime")
                firstRedAlertTime = getBundleLongValue(bundle, "firstRedAlertTime")
                redAlertGap = getBundleLongValue(bundle, "redAlertGap")
                iceTurn = getBundleIntValue(bundle, "iceTurn")
                iceTurnLevelSpan = getBundleIntValue(bundle, "iceTurnLevelSpan")
                iceStartTimePos = getBundleFloatValue(bundle, "iceStartTimePos")
                iceMinTime = getBundleLongValue(bundle, "iceMinTime")
                minPoisonTurn = getBundleIntValue(bundle, "minPoisonTurn")
                maxPoisonTurn = getBundleIntValue(bundle, "maxPoisonTurn")
                poisonTurnLevelSpan = getBundleIntValue(bundle, "poisonTurnLevelSpan")
                minQuestionTime = getBundleLongValue(bundle, "minQuestionTime")
                maxQuestionTime = getBundleLongValue(bundle, "maxQuestionTime")
                questionTimeLevelSpan = getBundleIntValue(bundle, "questionTimeLevelSpan")
                obstacleGap = getBundleIntValue(bundle, "obstacleGap")
                feverTime = getBundleLongValue(bundle, "feverTime")
                // isFeverTest is read after this, which does not affect the checksum because it is
                // excluded from it.
                crcValue = getCRC()
                // saveToFile never writes isFeverTest, so after a reload from GameConf_3.dat this
                // resolves to false.
                isFeverTest = getBundleIntValue(bundle, "isFeverTest") == 1
                // init passes false, so the file that was just read is not rewritten.
                if (save)
                    saveToFile(false)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Same key mapping for a plain Bundle, as used during migration in init, but it reports the
     * outcome. It returns true only when maxRemainTime was present and every value parsed.
     * Otherwise it returns false, and any fields set before the failing key stay changed.
     */
    fun loadConfigFromBundle(bundle: Bundle) : Boolean{
        try {
            if (bundle.containsKey("maxRemainTime")) {
                if(bundle.containsKey("configUpdateDate"))
                    updateDate = getBundleIntValue(bundle, "configUpdateDate")
                maxFailBonusTime = getBundleLongValue(bundle, "maxFailBonusTime")
                maxRemainTime = getBundleLongValue(bundle, "maxRemainTime")
                firstRedAlertTime = getBundleLongValue(bundle, "firstRedAlertTime")
                redAlertGap = getBundleLongValue(bundle, "redAlertGap")
                iceTurn = getBundleIntValue(bundle, "iceTurn")
                iceTurnLevelSpan = getBundleIntValue(bundle, "iceTurnLevelSpan")
                iceStartTimePos = getBundleFloatValue(bundle, "iceStartTimePos")
                iceMinTime = getBundleLongValue(bundle, "iceMinTime")
                minPoisonTurn = getBundleIntValue(bundle, "minPoisonTurn")
                maxPoisonTurn = getBundleIntValue(bundle, "maxPoisonTurn")
                poisonTurnLevelSpan = getBundleIntValue(bundle, "poisonTurnLevelSpan")
                minQuestionTime = getBundleLongValue(bundle, "minQuestionTime")
                maxQuestionTime = getBundleLongValue(bundle, "maxQuestionTime")
                questionTimeLevelSpan = getBundleIntValue(bundle, "questionTimeLevelSpan")
                obstacleGap = getBundleIntValue(bundle, "obstacleGap")
                feverTime = getBundleLongValue(bundle, "feverTime")
                crcValue = getCRC()
                // The string "1" turns fever test on; getConfigBundle writes this key as "1" or
                // "0".
                isFeverTest = getBundleIntValue(bundle, "isFeverTest") == 1
                return true
            }
            return false
        } catch (e: Throwable) {
            return false
        }
    }

    /**
     * Writes every checksummed field, plus firstRedAlertTime, redAlertGap and updateDate, as
     * strings into GameConf_3.dat, which the PersistentBundle loader parses back. Sync mode writes
     * immediately through PersistentMngr; otherwise the write is handed to a WriteBundleCommand.
     */
    fun saveToFile(isSyncMode: Boolean) {
        // Uses the app-wide context rather than a parameter, so AppInstance.context must already
        // be set when this runs.
        val context = AppInstance.context
        val bundle = PersistentBundle()
        bundle.putString("configUpdateDate", ""+updateDate)
        bundle.putString("maxFailBonusTime", ""+ maxFailBonusTime)
        bundle.putString("maxRemainTime", ""+ maxRemainTime)
        bundle.putString("firstRedAlertTime", ""+ firstRedAlertTime)
        bundle.putString("redAlertGap", ""+ redAlertGap)
        bundle.putString("iceTurn", ""+ iceTurn)
        bundle.putString("iceTurnLevelSpan", ""+ iceTurnLevelSpan)
        bundle.putString("iceStartTimePos", ""+ iceStartTimePos)
        bundle.putString("iceMinTime", ""+ iceMinTime)
        bundle.putString("minPoisonTurn", ""+ minPoisonTurn)
        bundle.putString("maxPoisonTurn", ""+ maxPoisonTurn)
        bundle.putString("poisonTurnLevelSpan", ""+ poisonTurnLevelSpan)
        bundle.putString("minQuestionTime", ""+ minQuestionTime)
        bundle.putString("maxQuestionTime", ""+ maxQuestionTime)
        bundle.putString("questionTimeLevelSpan", ""+ questionTimeLevelSpan)
        bundle.putString("obstacleGap", ""+ obstacleGap)
        bundle.putString("feverTime", ""+ feverTime)
        val filename = getFilename(context, false)
        if(isSyncMode)
            PersistentMngr.writeToFile(filename, bundle)
        else
            WriteBundleCommand(bundle, filename).execute()
    }

    /**
     * Applies JSON overrides only for keys present, with each helper falling back to the current
     * value. A call carrying the stored updateDate returns without touching anything. Otherwise
     * the new date is recorded and saved asynchronously, even when config is null.
     */
    fun updateConfig(config: JSONObject?, updateDate: Int) {
        if(this.updateDate == updateDate)
            return
        if (config != null) {
            if (config.has("maxFailBonusTime"))
                maxFailBonusTime = JSONUtil.getJsonLong(config, "maxFailBonusTime", maxFailBonusTime)
            if (config.has("maxRemainTime"))
                maxRemainTime = JSONUtil.getJsonLong(config, "maxRemainTime", maxRemainTime)
            if (config.has("firstRedAlertTime"))
                firstRedAlertTime = JSONUtil.getJsonLong(config, "firstRedAlertTime", firstRedAlertTime)
            if (config.has("redAlertGap"))
                redAlertGap = JSONUtil.getJsonLong(config, "redAlertGap", redAlertGap)
            if (config.has("iceTurn"))
                iceTurn = JSONUtil.getJsonInt(config, "iceTurn", iceTurn)
            if (config.has("iceTurnLevelSpan"))
                iceTurnLevelSpan = JSONUtil.getJsonInt(config, "iceTurnLevelSpan", iceTurnLevelSpan)
            if (config.has("iceStartTimePos"))
                iceStartTimePos = JSONUtil.getJsonFloat(config, "iceStartTimePos", iceStartTimePos)
            if (config.has("iceMinTime"))
                iceMinTime = JSONUtil.getJsonLong(config, "iceMinTime", iceMinTime)
            if (config.has("minPoisonTurn"))
                minPoisonTurn = JSONUtil.getJsonInt(config, "minPoisonTurn", minPoisonTurn)
            if (config.has("minPoisonTurn"))
                minPoisonTurn = JSONUtil.getJsonInt(config, "minPoisonTurn", minPoisonTurn)
            if (config.has("maxPoisonTurn"))
                maxPoisonTurn = JSONUtil.getJsonInt(config, "maxPoisonTurn", maxPoisonTurn)
            if (config.has("poisonTurnLevelSpan"))
                poisonTurnLevelSpan = JSONUtil.getJsonInt(config, "poisonTurnLevelSpan", poisonTurnLevelSpan)
            if (config.has("minQuestionTime"))
                minQuestionTime = JSONUtil.getJsonLong(config, "minQuestionTime", minQuestionTime)
            if (config.has("maxQuestionTime"))
                maxQuestionTime = JSONUtil.getJsonLong(config, "maxQuestionTime", maxQuestionTime)
            if (config.has("questionTimeLevelSpan"))
                questionTimeLevelSpan = JSONUtil.getJsonInt(config, "questionTimeLevelSpan", questionTimeLevelSpan)
            if (config.has("obstacleGap"))
                obstacleGap = JSONUtil.getJsonInt(config, "obstacleGap", obstacleGap)
            if (config.has("feverTime"))
                feverTime = JSONUtil.getJsonLong(config, "feverTime", feverTime)
            // Refreshed only when config is non-null, since no checksummed field changes
            // otherwise.
            crcValue = getCRC()
        }
        this.updateDate = updateDate
        saveToFile(false)
    }

    /**
     * Values are stored as strings. A missing key gives 0, and a non-numeric string throws
     * NumberFormatException, which the loadConfigFromBundle callers catch.
     */
    private fun getBundleIntValue(bundle: PersistentBundle, key: String): Int {
        val value = bundle.getString(key)
        return if(value != null) value.toInt() else 0
    }

    private fun getBundleLongValue(bundle: PersistentBundle, key: String): Long {
        val value = bundle.getString(key)
        return if(value != null) value.toLong() else 0
    }

    private fun getBundleFloatValue(bundle: PersistentBundle, key: String): Float {
        val value = bundle.getString(key)
        return if(value != null) value.toFloat() else 0F
    }
    /**
     * Same parsing as the PersistentBundle versions, applied to the plain Bundle read during
     * migration.
     */
    private fun getBundleIntValue(bundle: Bundle, key: String): Int {
        val value = bundle.getString(key)
        return if(value != null) value.toInt() else 0
    }

    private fun getBundleLongValue(bundle: Bundle, key: String): Long {
        val value = bundle.getString(key)
        return if(value != null) value.toLong() else 0
    }

    private fun getBundleFloatValue(bundle: Bundle, key: String): Float {
        val value = bundle.getString(key)
        return if(value != null) value.toFloat() else 0F
    }

    // CRC 값이 일치하는지 체크
    fun checkCRC() : Boolean {
        return crcValue == getCRC()
    }

    /**
     * isOld selects GameConf_2.dat, the file init migrates from and deletes; otherwise it selects
     * GameConf_3.dat, the file saveToFile writes.
     */
    fun getFilename(context: Context, isOld: Boolean) : String {
        return context.filesDir.toString() + if(isOld) "/GameConf_2.dat" else "/GameConf_3.dat"
    }

    /**
     * Each value is stored under its own key as a string. A companion key prefixed with an
     * underscore holds a type letter, a slash and a Korean label, and the e entry adds
     * bar-separated choices. The keys entry gives the order. The value keys match what
     * loadConfigFromBundle(Bundle) reads, but configUpdateDate is absent, so loading this bundle
     * back leaves updateDate unchanged.
     */
    fun getConfigBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("maxFailBonusTime", ""+ maxFailBonusTime)
        bundle.putString("_maxFailBonusTime", "l/최대 실패 보너스 시간(ms)")
        bundle.putString("maxRemainTime", ""+ maxRemainTime)
        bundle.putString("_maxRemainTime", "l/최대 게임 시간(ms)")
        bundle.putString("firstRedAlertTime", ""+ firstRedAlertTime)
        bundle.putString("_firstRedAlertTime", "l/경고 시작 시간(ms)")
        bundle.putString("redAlertGap", ""+ redAlertGap)
        bundle.putString("_redAlertGap", "l/경고 간격(ms)")
        bundle.putString("iceTurn", ""+ iceTurn)
        bundle.putString("_iceTurn", "i/얼음 턴 수")
        bundle.putString("iceTurnLevelSpan", ""+ iceTurnLevelSpan)
        bundle.putString("_iceTurnLevelSpan", "i/얼음 턴 감소 레벨 간격")
        bundle.putString("iceStartTimePos", ""+ iceStartTimePos)
        bundle.putString("_iceStartTimePos", "f/얼음 시작 시점(0~1)")
        bundle.putString("iceMinTime", ""+ iceMinTime)
        bundle.putString("_iceMinTime", "i/얼음 스테이지 최소 시간")
        bundle.putString("minPoisonTurn", ""+ minPoisonTurn)
        bundle.putString("_minPoisonTurn", "i/최소 독 턴 수")
        bundle.putString("maxPoisonTurn", ""+ maxPoisonTurn)
        bundle.putString("_maxPoisonTurn", "i/최대 독 턴 수")
        bundle.putString("poisonTurnLevelSpan", ""+ poisonTurnLevelSpan)
        bundle.putString("_poisonTurnLevelSpan", "i/독 턴 감소 레벨 간격")
        bundle.putString("minQuestionTime", ""+ minQuestionTime)
        bundle.putString("_minQuestionTime", "l/최소 물음표 시간(ms)")
        bundle.putString("maxQuestionTime", ""+ maxQuestionTime)
        bundle.putString("_maxQuestionTime", "l/최대 물음표 시간(ms)")
        bundle.putString("questionTimeLevelSpan", ""+ questionTimeLevelSpan)
        bundle.putString("_questionTimeLevelSpan", "i/물음표 시간 감소 레벨 간격")
        bundle.putString("obstacleGap", ""+ obstacleGap)
        bundle.putString("_obstacleGap", "i/장애물 스테이지 간격")
        bundle.putString("feverTime", ""+ feverTime)
        bundle.putString("_feverTime", "l/피버 모드 시간")
        bundle.putString("isFeverTest", if(isFeverTest) "1" else "0")
        bundle.putString("_isFeverTest", "e/피버 테스트/Off|On")
        bundle.putString("keys", "maxFailBonusTime,maxRemainTime,firstRedAlertTime,redAlertGap,iceTurn,iceTurnLevelSpan,iceStartTimePos,iceMinTime,minPoisonTurn,maxPoisonTurn,poisonTurnLevelSpan,minQuestionTime,maxQuestionTime,questionTimeLevelSpan,obstacleGap,feverTime,isFeverTest")
        return bundle
    }

    /**
     * Returns a duration or turn count for an obstacle at a given level. Ice ignores the level and
     * returns iceTurn. Question loses 1000 ms per full questionTimeLevelSpan levels, and Poison1
     * loses one turn per full poisonTurnLevelSpan levels, each floored at its minimum. With the
     * defaults, level 45 gives 8000 ms and 8 turns, while level 120 gives 4000, raised to 5000,
     * and 4, raised to 5. Any other state, or null, gives 0. A level span of 0 throws
     * ArithmeticException.
     */
    fun getObstacleSpan(obstacle: PuzzleState?, level: Int): Long {
        if(obstacle == PuzzleState.Ice)
            return iceTurn.toLong()
        val span = when(obstacle) {
            PuzzleState.Question ->
                maxQuestionTime - (level/ questionTimeLevelSpan) * 1000L to minQuestionTime
            PuzzleState.Poison1 ->
                (maxPoisonTurn - (level/ poisonTurnLevelSpan)).toLong() to minPoisonTurn.toLong()
            else ->
                0L to 0L
        }
        // Returns the larger of the computed value and the minimum; for the else branch both are
        // 0.
        return if(span.first < span.second) span.second else span.first

    }
}
