package com.qualavik.mylittlepet.global

// zip 리소스 종류
enum class ZipResType {
    /**
     * Declaration order fixes the ordinals: Info is 0, Icon is 3.
     */
    Info, Scenario, Media, Icon
}
