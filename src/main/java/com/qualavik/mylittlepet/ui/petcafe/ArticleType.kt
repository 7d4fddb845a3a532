package com.qualavik.mylittlepet.ui.petcafe

/**
 * Stored by ordinal and used for the local uids "-3" to "-6", so reordering values breaks saved
 * data.
 */
enum class ArticleType {
    Article,           // 유저 글, 이벤트/공지(로컬)
    PetInfo,           // 펫백과
    PetRecommend,      // 펫 추천
    CookieChance,      // 쿠키기회 펫 안내(로컬)
    Event,             // 이벤트(로컬)
    Info,              // 정보, 업데이트 안내(로컬)
    Ad,                // 외부 광고(로컬)
    NativeAd,          // 네이티브 광고(로컬)
    PetChance2,        // 소환기회 2개 이상
    Package,           // 패키지 안내(로컬)
}
