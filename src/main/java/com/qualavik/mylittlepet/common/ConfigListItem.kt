/*
 * Describes one row of a settings list: either a header that carries only a title, or a keyed item
 * (List, MultiList, CheckBox, Button, Custom) with a title, a description, a value and resource
 * ids. The constructor overloads differ only in which fields they accept, and each one assigns
 * every field, using null or false for the fields it does not take. Overloads that take Int ids
 * look up the text with AppInstance.getString, and an id of 0 gives an empty string. For a
 * MultiList row the value is a comma-joined string, and valueHashMap is only built when
 * updateHashMap is called, so it must be called again after value changes.
 */
package com.qualavik.mylittlepet.common

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.StringUtil

class ConfigListItem {
    // 설정항목타입(구분선, List, MultiList, CheckBox, Button, Custom)
    var itemType: ConfigItemType
    // 설정항목키
    var key: String?
    // 설정항목타이틀
    var title: String
    // 설정항목설명
    var description: String?

    // 설정항목값(MultiList일 경우 ","로 연결된 item list)
    var value: String?
    // MultiList일 경우 value값을 hash로 변환해서 가지고 있음
    var valueHashMap: HashMap<String, Boolean>?

    // 리소스id
    var resId: String?
    // resId로 로드한 리소스들 중 value에 해당하는 리소스id
    var resValueId: String?

    // 설정항목값이 Preference에 있는지 여부
    var isPref: Boolean
    // 초기화할 key
    var clearKey: String?
    var useMaskView: Boolean

    // 다른 항목과 구분되는 타이틀
    constructor(headerTitle: String) {
        // A header row has only a title, so every other field is cleared and code that reads key
        // or value on a header gets null.
        itemType = ConfigItemType.Header
        title = headerTitle
        key = null
        description = null
        value = null
        valueHashMap = null
        resId = null
        resValueId = null
        isPref = false
        clearKey = null
        useMaskView = false
    }

    /**
     * This builds the same header row as the String overload, but takes its title from a string
     * resource id.
     */
    constructor(titleId: Int) {
        itemType = ConfigItemType.Header
        // An id of 0 means there is no title, so it yields an empty string instead of a resource
        // lookup.
        title = if (titleId != 0) AppInstance.getString(titleId) else ""
        key = null
        description = null
        value = null
        valueHashMap = null
        resId = null
        resValueId = null
        isPref = false
        clearKey = null
        useMaskView = false
    }

    // List, MultiList, CheckBox, Button item
    constructor(itemType: ConfigItemType, key: String?, title: String, desc: String?, value: String?) {
        this.itemType = itemType
        this.key = key
        this.title = title
        description = desc
        this.value = value
        valueHashMap = null
        resId = null
        resValueId = null
        isPref = false
        clearKey = null
        useMaskView = false
    }

    // List, MultiList, CheckBox, Button item
    constructor(itemType: ConfigItemType, key: String?, titleId: Int, descId: Int, value: String?) {
        this.itemType = itemType
        this.key = key
        title = if (titleId != 0) AppInstance.getString(titleId) else ""
        // With descId 0 the description becomes an empty string, while the String overloads keep a
        // null desc as null, so the description can be null or empty depending on which
        // constructor was used.
        description = if (descId != 0) AppInstance.getString(descId) else ""
        this.value = value
        valueHashMap = null
        resId = null
        resValueId = null
        isPref = false
        clearKey = null
        useMaskView = false
    }

    // List, MultiList, CheckBox, Button item
    constructor(itemType: ConfigItemType, key: String?, title: String, desc: String?, value: String?, resId: String?,
                resValueId: String?) {
        this.itemType = itemType
        this.key = key
        this.title = title
        description = desc
        this.value = value
        this.resId = resId
        this.resValueId = resValueId
        valueHashMap = null
        isPref = false
        clearKey = null
        useMaskView = false
    }

    // List, MultiList, CheckBox, Button item
    constructor(itemType: ConfigItemType, key: String?, title: String, desc: String?, value: String?,
                resId: String?, resValueId: String?, isPref: Boolean) {
        this.itemType = itemType
        this.key = key
        this.title = title
        description = desc
        this.value = value
        this.resId = resId
        this.resValueId = resValueId
        this.isPref = isPref
        valueHashMap = null
        clearKey = null
        useMaskView = false
    }

    // List, MultiList, CheckBox, Button item
    constructor(itemType: ConfigItemType, key: String?, titleId: Int, descId: Int, value: String?,
                resId: String?, resValueId: String?, isPref: Boolean) {
        this.itemType = itemType
        this.key = key
        title = if (titleId != 0) AppInstance.getString(titleId) else ""
        description = if (descId != 0) AppInstance.getString(descId) else ""
        this.value = value
        this.resId = resId
        this.resValueId = resValueId
        this.isPref = isPref
        valueHashMap = null
        clearKey = null
        useMaskView = false
    }

    /**
     * This is the only overload that sets useMaskView, and it always leaves clearKey null.
     */
    constructor(itemType: ConfigItemType, key: String?, titleId: Int, descId: Int, value: String?,
                resId: String?, resValueId: String?, isPref: Boolean, useMaskView: Boolean) {
        this.itemType = itemType
        this.key = key
        title = if (titleId != 0) AppInstance.getString(titleId) else ""
        description = if (descId != 0) AppInstance.getString(descId) else ""
        this.value = value
        this.resId = resId
        this.resValueId = resValueId
        this.isPref = isPref
        this.useMaskView = useMaskView
        valueHashMap = null
        clearKey = null
    }

    // List, MultiList, CheckBox, Button item
    constructor(itemType: ConfigItemType, key: String?, title: String, desc: String?, value: String?,
                resId: String?, resValueId: String?, isPref: Boolean, clearKey: String?) {
        // This is the only overload that takes clearKey, and it always leaves useMaskView false.
        this.itemType = itemType
        this.key = key
        this.title = title
        description = desc
        this.value = value
        this.resId = resId
        this.resValueId = resValueId
        this.isPref = isPref
        this.clearKey = clearKey
        valueHashMap = null
        useMaskView = false
    }

    /**
     * Rebuilds valueHashMap from the comma-joined value; for example "a,b,a" gives {a=true,
     * b=true}. Duplicates collapse into one key and unselected items are absent rather than false.
     * Parts are not trimmed, so "a, b" stores the key " b", and a trailing comma in "a," adds an
     * empty-string key.
     */
    fun updateHashMap() {
        // A new map replaces the old one, so keys from an earlier value do not survive, and an
        // empty value leaves an empty map rather than null.
        valueHashMap = HashMap()
        if (!StringUtil.isEmpty(value)) {
            val list = value!!.split(",").toTypedArray()
            for (i in list.indices) {
                valueHashMap!![list[i]] = true
            }
        }
    }
}
