/*
 * Lazy, process-wide cache of bitmap fonts and particle definitions, looked up by the integer
 * constants. Each constant indexes both a resource-name array and a cache array of the same
 * length. A get call builds the object on first request and returns the cached one after that.
 * loadAll warms every slot, and clearAll empties them so the next get reloads from resources.
 */
package com.qualavik.mylittlepet.ui.puzzle

import com.qualavik.appframework.base.AppInstance

object GameResManager {
    /**
     * Indices into bmfontResInfos and bmFontInfos; BMFONT_COUNT (11) must match the length of both
     * arrays.
     */
    const val BMFONT_RESULT_HEART = 0
    const val BMFONT_NORMAL_SCORE = 1
    const val BMFONT_SMALL_SCORE = 2
    const val BMFONT_MATCH = 3
    const val BMFONT_COMBO = 4
    const val BMFONT_CROSS = 5
    const val BMFONT_ADD_TIME = 6
    const val BMFONT_ITEM_TIMER = 7
    const val BMFONT_ITEM_CROSS = 8
    const val BMFONT_ITEM_COMBO = 9
    const val BMFONT_MATCH_FEVER = 10
    const val BMFONT_COUNT = 11

    /**
     * Holds the particle definition name, the bitmap name and the frame count passed to
     * ParticleInfo.
     */
    class ParticleResInfo(var info: String, var bmp: String, var frame: Int)

    /**
     * Indices into paritcleResInfos and particleInfos; PARTICLE_COUNT (6) must match their length.
     */
    const val PARTICLE_FEVER = 0
    const val PARTICLE_FIREWORK = 1
    const val PARTICLE_PORTION = 2
    const val PARTICLE_SLOW_SNOW = 3
    const val PARTICLE_FAST_SNOW = 4
    const val PARTICLE_SMOG = 5
    const val PARTICLE_COUNT = 6

    /**
     * The fast-snow entry reuses the slow-snow bitmap.
     */
    var paritcleResInfos = arrayOf(
        ParticleResInfo("rising_star", "rising_star_bmp", 1),
        ParticleResInfo("pg_firework", "pg_firework_bmp", 4),
        ParticleResInfo("pg_portion", "pg_portion_bmp", 1),
        ParticleResInfo("pg_slow_snow", "pg_slow_snow_bmp", 1),
        ParticleResInfo("pg_fast_snow", "pg_slow_snow_bmp", 1),
        ParticleResInfo("pg_smog", "pg_smog_bmp", 1)
    )

    var bmfontResInfos = arrayOf(
        "score_font56",
        "score_font38",
        "score_font26",
        "fnt_match",
        "fnt_combo",
        "fnt_cross",
        "fnt_add_time",
        "fnt_item_timer",
        "fnt_item_cross",
        "fnt_item_combo",
        "fnt_match_fever"
    )

    /**
     * A null slot means that resource has not been loaded yet, or was cleared.
     */
    var particleInfos = arrayOfNulls<ParticleInfo>( PARTICLE_COUNT )
    var bmFontInfos = arrayOfNulls<BMFontInfo>( BMFONT_COUNT )

    fun loadAll() {
        for ( i in 0 until PARTICLE_COUNT)
            getParticleInfo( i )
        for ( i in 0 until BMFONT_COUNT )
            getBMFontInfo( i )
    }

    fun getParticleInfo( resId: Int) : ParticleInfo {
        // On a cache hit, the return inside apply leaves getParticleInfo itself, so nothing is
        // reloaded.
        particleInfos[resId]?.apply { return this }

        // An id outside 0 to 5 throws ArrayIndexOutOfBoundsException here.
        val resInfo = paritcleResInfos[resId]
        val ret = ParticleInfo(AppInstance.context, resInfo.info, resInfo.bmp, resInfo.frame)
        particleInfos[resId] = ret
        return ret
    }

    fun getBMFontInfo( resId: Int) : BMFontInfo {
        bmFontInfos[resId]?.apply { return this }
        val ret = BMFontInfo(AppInstance.context, bmfontResInfos[resId] )
        bmFontInfos[resId] = ret
        return ret
    }

    /**
     * Drops the references only; callers that already hold a font or particle object keep using
     * it.
     */
    fun clearAll() {
        for ( i in 0 until PARTICLE_COUNT)
            particleInfos[i] = null
        for ( i in 0 until BMFONT_COUNT )
            bmFontInfos[i] = null
    }

    /**
     * Runs on first access to the object; the slots are null already, so this only restates the
     * empty state.
     */
    init {
        clearAll()
    }
}
