/*
 * Holds puzzle-game tuning values in public fields with built-in defaults. init overwrites them
 * from a saved bundle file, updateConfig(Bundle, boolean) from a Bundle, and
 * updateConfig(JSONObject, int) from server JSON. Values are stored as strings and parsed back by
 * the readInt, readLong and readFloat helpers. crcValue records an XOR checksum of most fields
 * after each load or update, and checkCRC compares it with a freshly computed one, so a mismatch
 * shows a covered field changed since the last recompute. getConfigBundle exports values with
 * type-and-label descriptors, and getObstacleSpan derives per-stage obstacle spans from the
 * fields.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.mylittlepet.ui.puzzle.PuzzleState;
import util.FileUtils;
import util.JsonUtil;

import org.json.JSONObject;

public class GameConfig {
    static GameConfig instance;
    public static GameConfig getInstance()
    {
        if (instance == null)
            instance = new GameConfig();
        return instance;
    }

    /**
     * Defaults stay in effect until a saved or received configuration overwrites them; time values
     * are in milliseconds.
     */
    public long maxFailBonusTime = 10000L;
    public long maxRemainTime = 99000L;
    public long firstRedAlertTime = 5000L;
    public long redAlertGap = 1000L;

    /**
     * Compared with the server's update date so the same JSON update is applied only once.
     */
    public int configUpdateDate;
    public int iceTurn = 10, iceTurnLevelSpan = 20;
    public float iceStartTimePos = 0.75f;
    public long iceMinTime = 9000L;
    public int minPoisonTurn = 5, maxPoisonTurn = 10, poisonTurnLevelSpan = 20;
    public long minQuestionTime = 5000L, maxQuestionTime = 10000L;
    public int questionTimeLevelSpan = 20;
    public int obstacleGap = 5;
    public long feverTime = 7000L;

    /**
     * Set from getCRC at each load and update; checkCRC compares against it.
     */
    public int crcValue;
    /**
     * Only set from a Bundle update; saveConfig does not write it and getCRC does not include it.
     */
    public boolean isFeverTest;

    /**
     * A missing key yields 0; a present but non-numeric string throws NumberFormatException, which
     * updateConfig(Bundle, boolean) catches.
     */
    float readFloat(Bundle bundle, String name)
    {
        if (!bundle.containsKey(name))
            return 0f;

        return Float.valueOf(bundle.getString(name));
    }

    int readInt(Bundle bundle, String name)
    {
        if (!bundle.containsKey(name))
            return 0;

        return Integer.valueOf(bundle.getString(name));
    }

    long readLong(Bundle bundle, String name)
    {
        if (!bundle.containsKey(name))
            return 0;

        return Long.valueOf(bundle.getString(name));
    }

    /**
     * Compares only the XOR value, so changes whose bits cancel each other still return true.
     */
    public boolean checkCRC()
    {
        return this.crcValue == getCRC();
    }

    String getConfigFilePath(Context context)
    {
        return context.getFilesDir() + "/GameConf_2.dat";
    }

    /**
     * Writes every field except isFeverTest and crcValue as a string; init reads this file back.
     */
    void saveConfig()
    {
        Context context = AppState.getInstance().getContext();
        Bundle bundle = new Bundle();
        bundle.putString("configUpdateDate", "" + this.configUpdateDate);
        bundle.putString("maxFailBonusTime", "" + this.maxFailBonusTime);
        bundle.putString("maxRemainTime", "" + this.maxRemainTime);
        bundle.putString("firstRedAlertTime", "" + this.firstRedAlertTime);
        bundle.putString("redAlertGap", "" + this.redAlertGap);
        bundle.putString("iceTurn", "" + this.iceTurn);
        bundle.putString("iceTurnLevelSpan", "" + this.iceTurnLevelSpan);
        bundle.putString("iceStartTimePos", "" + this.iceStartTimePos);
        bundle.putString("iceMinTime", "" + this.iceMinTime);
        bundle.putString("minPoisonTurn", "" + this.minPoisonTurn);
        bundle.putString("maxPoisonTurn", "" + this.maxPoisonTurn);
        bundle.putString("poisonTurnLevelSpan", "" + this.poisonTurnLevelSpan);
        bundle.putString("minQuestionTime", "" + this.minQuestionTime);
        bundle.putString("maxQuestionTime", "" + this.maxQuestionTime);
        bundle.putString("questionTimeLevelSpan", "" + this.questionTimeLevelSpan);
        bundle.putString("obstacleGap", "" + this.obstacleGap);
        bundle.putString("feverTime", "" + this.feverTime);
        FileUtils.saveBundleToFile(bundle, getConfigFilePath(context));
    }

    /**
     * Each covered field is XORed in, longs cut to their low 32 bits and iceStartTimePos scaled by
     * 1000 (0.75 contributes 750); configUpdateDate, firstRedAlertTime, redAlertGap and
     * isFeverTest are left out.
     */
    public int getCRC()
    {
        int crc = 0;
        crc ^= (int)this.maxFailBonusTime;
        crc ^= (int)this.maxRemainTime;
        crc ^= this.iceTurn;
        crc ^= this.iceTurnLevelSpan;
        crc ^= (int)(long)(this.iceStartTimePos * 1000);
        crc ^= (int)this.iceMinTime;
        crc ^= this.minPoisonTurn;
        crc ^= this.maxPoisonTurn;
        crc ^= this.poisonTurnLevelSpan;
        crc ^= (int)this.minQuestionTime;
        crc ^= (int)this.maxQuestionTime;
        crc ^= this.questionTimeLevelSpan;
        crc ^= this.obstacleGap;
        crc ^= (int)this.feverTime;
        return crc;
    }

    /**
     * Each value key is paired with an underscore key whose text is a type letter (l, i, f or e),
     * a slash and a label; the e entry adds choices split by "|". "keys" lists the value keys in
     * order, comma separated.
     */
    public Bundle getConfigBundle()
    {
        Bundle result = new Bundle();
        StringBuffer keyBuf = new StringBuffer();
        result.putString("maxFailBonusTime", "" + this.maxFailBonusTime);
        result.putString("_maxFailBonusTime", "l/최대 실패 보너스 시간(ms)");
        keyBuf.append("maxFailBonusTime");
        result.putString("maxRemainTime", "" + this.maxRemainTime);
        result.putString("_maxRemainTime", "l/최대 게임 시간(ms)");
        keyBuf.append(",maxRemainTime");
        result.putString("firstRedAlertTime", "" + this.firstRedAlertTime);
        result.putString("_firstRedAlertTime", "l/경고 시작 시간(ms)");
        keyBuf.append(",firstRedAlertTime");
        result.putString("redAlertGap", "" + this.redAlertGap);
        result.putString("_redAlertGap", "l/경고 간격(ms)");
        keyBuf.append(",redAlertGap");
        result.putString("iceTurn", "" + this.iceTurn);
        result.putString("_iceTurn", "i/얼음 턴 수");
        keyBuf.append(",iceTurn");
        result.putString("iceTurnLevelSpan", "" + this.iceTurnLevelSpan);
        result.putString("_iceTurnLevelSpan", "i/얼음 턴 감소 레벨 간격");
        keyBuf.append(",iceTurnLevelSpan");
        result.putString("iceStartTimePos", "" + this.iceStartTimePos);
        result.putString("_iceStartTimePos", "f/얼음 시작 시점(0~1)");
        keyBuf.append(",iceStartTimePos");
        result.putString("iceMinTime", "" + this.iceMinTime);
        result.putString("_iceMinTime", "i/얼음 스테이지 최소 시간");
        keyBuf.append(",iceMinTime");
        result.putString("minPoisonTurn", "" + this.minPoisonTurn);
        result.putString("_minPoisonTurn", "i/최소 독 턴 수");
        keyBuf.append(",minPoisonTurn");
        result.putString("maxPoisonTurn", "" + this.maxPoisonTurn);
        result.putString("_maxPoisonTurn", "i/최대 독 턴 수");
        keyBuf.append(",maxPoisonTurn");
        result.putString("poisonTurnLevelSpan", "" + this.poisonTurnLevelSpan);
        result.putString("_poisonTurnLevelSpan", "i/독 턴 감소 레벨 간격");
        keyBuf.append(",poisonTurnLevelSpan");
        result.putString("minQuestionTime", "" + this.minQuestionTime);
        result.putString("_minQuestionTime", "l/최소 물음표 시간(ms)");
        keyBuf.append(",minQuestionTime");
        result.putString("maxQuestionTime", "" + this.maxQuestionTime);
        result.putString("_maxQuestionTime", "l/최대 물음표 시간(ms)");
        keyBuf.append(",maxQuestionTime");
        result.putString("questionTimeLevelSpan", "" + this.questionTimeLevelSpan);
        result.putString("_questionTimeLevelSpan", "i/물음표 시간 감소 레벨 간격");
        keyBuf.append(",questionTimeLevelSpan");
        result.putString("obstacleGap", "" + this.obstacleGap);
        result.putString("_obstacleGap", "i/장애물 스테이지 간격");
        keyBuf.append(",obstacleGap");
        result.putString("feverTime", "" + this.feverTime);
        result.putString("_feverTime", "l/피버 모드 시간");
        keyBuf.append(",feverTime");
        result.putString("isFeverTest", (this.isFeverTest ? "1" : "0"));
        result.putString("_isFeverTest", "e/피버 테스트/Off|On");
        keyBuf.append(",isFeverTest");
        result.putString("keys", keyBuf.toString());
        return result;
    }

    /**
     * Ice is a fixed turn count. Poison1 drops by one per poisonTurnLevelSpan stages, and Question
     * drops 1000 ms per questionTimeLevelSpan stages, both floored at their minimum. Other states
     * give 0, and a span of 0 throws ArithmeticException. Example with defaults at stage 45:
     * Poison1 10 - 2 = 8 turns, Question 10000 - 2000 = 8000 ms; at stage 100 Question reaches
     * 5000 ms, the minimum.
     */
    public long getObstacleSpan(PuzzleState type, int stage)
    {
        long result = 0;
        switch(type)
        {
            case Ice:
                result = this.iceTurn;    // 항상 일정한 턴 규칙을 가진다.
                break;

            case Poison1:
                result = this.maxPoisonTurn - stage / this.poisonTurnLevelSpan;
                if (result < this.minPoisonTurn)
                    result = this.minPoisonTurn;
                break;

            case Question:
                // 최대 10초 -> 최소 5초
                result = this.maxQuestionTime - (stage / this.questionTimeLevelSpan) * 1000L;
                if (result < this.minQuestionTime)
                    result = this.minQuestionTime;
                break;
        }
        return result;
    }

    public int getUpdateDate()
    {
        return this.configUpdateDate;
    }

    public void init(Context context)
    {
        // If the file is missing or lacks maxRemainTime, updateConfig leaves the defaults, and the
        // checksum is still taken here.
        Bundle bundle = FileUtils.readBundleFromFile(GameConfig.class.getClassLoader(), getConfigFilePath(context));
        updateConfig(bundle, false);
        this.crcValue = getCRC();
    }

    /**
     * maxRemainTime acts as the marker that the bundle holds a configuration. Apart from
     * configUpdateDate, a missing key sets its field to 0 instead of keeping the current value. A
     * parse error stops the assignments partway and is swallowed, leaving earlier fields updated
     * and crcValue from before.
     */
    public void updateConfig(Bundle bundle, boolean saveFlag)
    {
        try {
            if (bundle == null || (!bundle.containsKey("maxRemainTime")))
                return;
            if (bundle.containsKey("configUpdateDate"))
                this.configUpdateDate = readInt(bundle, "configUpdateDate");
            this.maxFailBonusTime = readLong(bundle, "maxFailBonusTime");
            this.maxRemainTime = readLong(bundle, "maxRemainTime");
            this.firstRedAlertTime = readLong(bundle, "firstRedAlertTime");
            this.redAlertGap = readLong(bundle, "redAlertGap");
            this.iceTurn = readInt(bundle, "iceTurn");
            this.iceTurnLevelSpan = readInt(bundle, "iceTurnLevelSpan");
            this.iceStartTimePos = readFloat(bundle, "iceStartTimePos");
            this.iceMinTime = readLong(bundle, "iceMinTime");
            this.minPoisonTurn = readInt(bundle, "minPoisonTurn");
            this.maxPoisonTurn = readInt(bundle, "maxPoisonTurn");
            this.poisonTurnLevelSpan = readInt(bundle, "poisonTurnLevelSpan");
            this.minQuestionTime = readLong(bundle, "minQuestionTime");
            this.maxQuestionTime = readLong(bundle, "maxQuestionTime");
            this.questionTimeLevelSpan = readInt(bundle, "questionTimeLevelSpan");
            this.obstacleGap = readInt(bundle, "obstacleGap");
            this.feverTime = readLong(bundle, "feverTime");
            // Taken before isFeverTest is read, which the checksum ignores anyway.
            this.crcValue = getCRC();
            this.isFeverTest = (readInt(bundle, "isFeverTest") == 1) ? true : false;
            if (saveFlag)
                saveConfig();
        }catch(Throwable e)
        {}
    }

    public void updateConfig(JSONObject json, int updateDate)
    {
        // An equal date means this update was already applied, so nothing changes and nothing is
        // saved.
        if (this.configUpdateDate == updateDate)
            return;  // 이미 update 됨

        // Only keys present in the JSON replace fields; the others keep their current values. A
        // null json still records the date and saves.
        if (json != null) {
            if (json.has("maxFailBonusTime"))
                this.maxFailBonusTime = JsonUtil.getJsonLong(json, "maxFailBonusTime", this.maxFailBonusTime);
            if (json.has("maxRemainTime"))
                this.maxRemainTime = JsonUtil.getJsonLong(json, "maxRemainTime", this.maxRemainTime);
            if (json.has("firstRedAlertTime"))
                this.firstRedAlertTime = JsonUtil.getJsonLong(json, "firstRedAlertTime", this.firstRedAlertTime);
            if (json.has("redAlertGap"))
                this.redAlertGap = JsonUtil.getJsonLong(json, "redAlertGap", this.redAlertGap);
            if (json.has("iceTurn"))
                this.iceTurn = JsonUtil.getJsonInt(json, "iceTurn", this.iceTurn);
            if (json.has("iceTurnLevelSpan"))
                this.iceTurnLevelSpan = JsonUtil.getJsonInt(json, "iceTurnLevelSpan", this.iceTurnLevelSpan);
            if (json.has("iceStartTimePos"))
                this.iceStartTimePos = JsonUtil.getJsonFloat(json, "iceStartTimePos", this.iceStartTimePos);
            if (json.has("iceMinTime"))
                this.iceMinTime = JsonUtil.getJsonLong(json, "iceMinTime", this.iceMinTime);
            if (json.has("minPoisonTurn"))
                this.minPoisonTurn = JsonUtil.getJsonInt(json, "minPoisonTurn", this.minPoisonTurn);
            if (json.has("minPoisonTurn"))
                this.minPoisonTurn = JsonUtil.getJsonInt(json, "minPoisonTurn", this.minPoisonTurn);
            if (json.has("maxPoisonTurn"))
                this.maxPoisonTurn = JsonUtil.getJsonInt(json, "maxPoisonTurn", this.maxPoisonTurn);
            if (json.has("poisonTurnLevelSpan"))
                this.poisonTurnLevelSpan = JsonUtil.getJsonInt(json, "poisonTurnLevelSpan", this.poisonTurnLevelSpan);
            if (json.has("minQuestionTime"))
                this.minQuestionTime = JsonUtil.getJsonLong(json, "minQuestionTime", this.minQuestionTime);
            if (json.has("maxQuestionTime"))
                this.maxQuestionTime = JsonUtil.getJsonLong(json, "maxQuestionTime", this.maxQuestionTime);
            if (json.has("questionTimeLevelSpan"))
                this.questionTimeLevelSpan = JsonUtil.getJsonInt(json, "questionTimeLevelSpan", this.questionTimeLevelSpan);
            if (json.has("obstacleGap"))
                this.obstacleGap = JsonUtil.getJsonInt(json, "obstacleGap", this.obstacleGap);
            if (json.has("feverTime"))
                this.feverTime = JsonUtil.getJsonLong(json, "feverTime", this.feverTime);
            this.crcValue = getCRC();
        }

        // Recorded after the fields so a repeated call with the same date becomes a no-op;
        // saveConfig then writes the date along with the fields.
        this.configUpdateDate = updateDate;
        saveConfig();
    }
}
