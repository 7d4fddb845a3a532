/*
 * A process-wide cache of particle definitions and bitmap fonts, indexed by the PARTICLE_* and
 * BMFONT_* constants. Each getter builds its entry on first request with the application context
 * from AppInstance and stores it. Later calls return that same object until clearAll empties both
 * arrays. loadAll requests every index to build everything ahead of use.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import com.qualavik.appframework.base.AppInstance;

// 게임에서 사용되는 그래픽 리소스들(파티클, bmp font)을 캐시해 둔다.
public class PuzzleResourceCache {
    /**
     * Created on the first getInstance call and kept in a static field from then on.
     */
    static PuzzleResourceCache instance;

    /**
     * The order must match the PARTICLE_* indices. The third value is the count passed to
     * ParticleInfo. pg_fast_snow reuses the slow-snow bitmap.
     */
    ParticleSpec particleSpecs[] = {
            new ParticleSpec("rising_star", "rising_star_bmp", 1),
            new ParticleSpec("pg_firework", "pg_firework_bmp", 4),
            new ParticleSpec("pg_portion", "pg_portion_bmp", 1),
            new ParticleSpec("pg_slow_snow", "pg_slow_snow_bmp", 1),
            new ParticleSpec("pg_fast_snow", "pg_slow_snow_bmp", 1),
            new ParticleSpec("pg_smog", "pg_smog_bmp", 1),
    };

    public static final int PARTICLE_FEVER = 0;
    public static final int PARTICLE_FIREWORK = 1;
    public static final int PARTICLE_PORTION = 2;
    public static final int PARTICLE_SLOW_SNOW = 3;
    public static final int PARTICLE_FAST_SNOW = 4;
    public static final int PARTICLE_SMOG = 5;
    public static final int PARTICLE_COUNT = 6;


    /**
     * The order must match the BMFONT_* indices; for example, BMFONT_NORMAL_SCORE (1) loads
     * score_font38.
     */
    String[] bmFontNames = {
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
            "fnt_match_fever",
    };

    public static final int BMFONT_RESULT_HEART = 0;
    public static final int BMFONT_NORMAL_SCORE = 1;
    public static final int BMFONT_SMALL_SCORE = 2;
    public static final int BMFONT_MATCH = 3;
    public static final int BMFONT_COMBO = 4;
    public static final int BMFONT_CROSS = 5;
    public static final int BMFONT_ADD_TIME = 6;
    public static final int BMFONT_ITEM_TIMER = 7;
    public static final int BMFONT_ITEM_CROSS = 8;
    public static final int BMFONT_ITEM_COMBO = 9;
    public static final int BMFONT_MATCH_FEVER = 10;
    public static final int BMFONT_COUNT = 11;

    /**
     * Filled on demand, and a null slot means the entry has not been built yet.
     */
    ParticleInfo particleInfos[] = new ParticleInfo[PARTICLE_COUNT];
    BMFontInfo bmFontInfos[] = new BMFontInfo[BMFONT_COUNT];

    protected PuzzleResourceCache() {
        // New arrays already hold nulls, so this call only states the empty starting state
        // outright.
        clearAll();
    }

    public static PuzzleResourceCache getInstance() {
        if ( instance == null) {
            instance = new PuzzleResourceCache();
        }
        return instance;
    }

    /**
     * Drops every cached entry, and the next getter call rebuilds it from its name or spec.
     */
    public void clearAll() {
        for ( int i = 0; i < PARTICLE_COUNT; i++) {
            particleInfos[i] = null;
        }
        for ( int i = 0; i < BMFONT_COUNT; i++) {
            bmFontInfos[i] = null;
        }
    }

    /**
     * bmFontId must lie between 0 and BMFONT_COUNT - 1, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public BMFontInfo getBMFontInfo(int bmFontId) {
        BMFontInfo fontInfo = bmFontInfos[bmFontId];
        if (fontInfo != null) {
            return fontInfo;
        }
        String name = bmFontNames[bmFontId];
        // Built with the context from AppInstance, not a caller's context.
        fontInfo = new BMFontInfo(AppInstance.INSTANCE.getContext(), name);
        bmFontInfos[bmFontId] = fontInfo;
        return fontInfo;
    }

    /**
     * particleId must lie between 0 and PARTICLE_COUNT - 1. For example, PARTICLE_FIREWORK (1)
     * builds pg_firework with pg_firework_bmp and a count of 4.
     */
    public ParticleInfo getParticleInfo(int particleId) {
        ParticleInfo particleInfo = particleInfos[particleId];
        if ( particleInfo != null) {
            return particleInfo;
        }

        ParticleSpec spec = particleSpecs[particleId];
        particleInfo = new ParticleInfo(AppInstance.INSTANCE.getContext(),
                spec.name, spec.bmpName, spec.count);
        particleInfos[particleId] = particleInfo;

        return particleInfo;
    }

    // 리소스를 미리 불러서 준비해 둔다.
    public void loadAll() {
        for ( int i = 0; i <PARTICLE_COUNT; i++) {
            // Each getter builds and stores its entry when missing, so calling them is enough to
            // preload the cache.
            getParticleInfo(i);
        }
        for ( int i = 0; i < BMFONT_COUNT; i++) {
            getBMFontInfo(i);
        }
    }

    /**
     * A non-static inner class that pairs a particle name with its bitmap name and count.
     */
    class ParticleSpec {
        String name, bmpName;
        int count;

        public ParticleSpec(String aName, String aBmpName, int aCount) {
            name = aName; bmpName = aBmpName; count = aCount;
        }
    }
}
