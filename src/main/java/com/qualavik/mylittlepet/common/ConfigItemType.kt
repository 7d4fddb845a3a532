package com.qualavik.mylittlepet.common

enum class ConfigItemType {
    // 구분타이틀
    Header,
    // List 형
    List,
    // MultiList 형
    MultiList,
    // CheckBox
    CheckBox,
    // 버튼형
    Button,
    /**
     * Any ConfigListItem constructor accepts Custom; no overload is specific to it.
     */
    Custom,
}
