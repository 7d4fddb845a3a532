package com.qualavik.mylittlepet.pet

/**
 * Each deco view subclass reports one of these kinds from getDecoViewType().
 */
enum class DecoViewType {
    Balloon,            // 일반 말풍선
    InfoBalloon,        // 채굴 정보
    TodayGift,          // 일일 보상
    InDate,             // 등장 시간
    Heart,              // 우정 포인트 변경
    Sticker,            // 스티커 최초 획득
    SmallGift,          // 혹 선물상자
    SpeechOn,           // 텍스트로 말하기 ON
    SpeechPlay,         // 텍스트로 말하기 재생
    SpeechError,        // 텍스트로 말하기 에러
    Exclamation         // 느낌표 표시
}
