package com.qualavik.mylittlepet.pet

/**
 * 위치 설정시 사용하는 타입
 */
enum class PositionType {
    /**
     * Code that branches on this type must handle both states.
     */
    Dragging,       // Drag & Drop 등 사용자에 의해 이동
    Move            // 이동 상태
}
