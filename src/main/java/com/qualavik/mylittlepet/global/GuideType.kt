/*
 * Lists seven guide kinds, SingleTap through DoubleTap, as plain constants.
 */
package com.qualavik.mylittlepet.global

enum class GuideType {
    SingleTap,
    Petting,
    Dragging,
    MainMenu,
    Speech,
    NoPet,
    DoubleTap
}
