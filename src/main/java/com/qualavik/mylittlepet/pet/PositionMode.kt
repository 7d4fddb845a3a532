package com.qualavik.mylittlepet.pet

/**
 * 위치 결정 방식
 */
enum class PositionMode {
    /**
     * Declaration order fixes ordinals, so new modes belong at the end to keep existing ordinals.
     */
    ObjBase,        // 기준 Obj 기준
    ScreenBase,     // 화면 기준
    Random,         // 무작위
    ScreenEdge,     // 화면 모서리
    Side,           // 화면 좌, 우 중 하나
    Near,           // 드래그 포인트 근처
    Top,            // 화면 위쪽
    Bottom,         // 화면 아래쪽
    Left,           // 화면 왼쪽
    Right,          // 화면 오른쪽
    Inner,          // 화면 내부
    Event,          // 이벤트 drawable 범위
    ScreenEdgePlus, // ScreenEdge + Near
    SwipePoint,     // Swipe 경로 위 한 점
    NearEdge        // 드래그 포인트 위/아래
}
