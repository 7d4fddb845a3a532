package com.qualavik.appframework.util

import android.graphics.Point
import android.graphics.PointF
import com.qualavik.appframework.annotation.Data
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JSONUtil {
    /**
     * Parse JSONObject From Zip File
     *
     * @param zipFilePath : Zip File
     * @param entryName : Entry Name in Zip File
     * @return JSONObject
     */
    fun parseJSONStringFromZipFile(zipFilePath: String, entryName: String): JSONObject? {
        var zipFile: ZipFile? = null
        var result: JSONObject? = null
        try {
            zipFile = ZipFile(zipFilePath)
            result = parseJSONStringFromZipFile(zipFile, entryName)
        } catch (t: Throwable) {
            t.printStackTrace(); result = null
        }
        // Closed on both success and failure. A missing file or entry, or bad JSON, returns null.
        if (zipFile != null) try {
            zipFile.close()
        } catch (t: Throwable) {
        }
    return result
    }

    /**
     * Parse JSONObject From Zip File
     *
     * @param zipFile : Zip File
     * @param entryName : Entry Name in Zip File
     * @return JSONObject
     */
    fun parseJSONStringFromZipFile(zipFile: ZipFile, entryName: String): JSONObject? {
        var zis: InputStream? = null
        var result: JSONObject? = null
        try {
            // A missing entry is reported like a bad file and ends as null.
            val zipEntry: ZipEntry = zipFile.getEntry(entryName) ?: throw IOException("Invalid Zip File Format")
            zis = zipFile.getInputStream(zipEntry)
            val jsonString: String = FileUtil.getStringFromInputStream(zis) ?: throw IOException("Invalid Zip File Format")
            result = JSONObject(jsonString)
        } catch (t: Throwable) {
            t.printStackTrace(); result = null
        } finally {
            FileUtil.safeCloseInputStream(zis)
        }
        return result
    }

    /**
     * Insert Specified JSON Object with index into JSONArray
     *
     * @param array : JSONArray
     * @param value : JSONObject
     * @param index : Index to insert
     */
    fun insertJSONObjectToArray(array: JSONArray, value: JSONObject?, index: Int) {
        var index = index
        val length: Int = array.length()
        // An index past the end appends.
        if (index > length) index = length
        try {
            // Shifts from the end so no element is overwritten before it is copied, e.g. length 3
            // and index 1 moves 2→3, then 1→2, then puts value at 1. index must not be negative.
            var i: Int = length - 1
            while (i >= index) {
                array.put(i + 1, array.get(i))
                i--
            }
            array.put(index, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Parse JSONString to JSONObject
     *
     * @param jsonString : JSON Format String
     * @return JSONObject
     */
    fun parseJSONString(jsonString: String?): JSONObject? {
        // Null, empty or malformed text all return null.
        if (jsonString == null || jsonString.length == 0) return null
        try {
            return JSONObject(jsonString)
        } catch (e: JSONException) {
        }
        return null
    }

    /**
     * Get long value from JSONObject or return default value
     *
     * @param json      : JSONObject
     * @param key       : JSON Key
     * @param def       : Default Value
     * @return long value
     */
    fun getJsonLong(json: JSONObject, key: String, def: Long): Long {
        var `val` = def
        // isNull is true for both a missing key and JSON null. Either case, or a value that cannot
        // be converted, returns def.
        if (!json.isNull(key)) {
            try {
                `val` = json.getLong(key)
            } catch (e: JSONException) {
            }
        }
        return `val`
    }

    /**
     * Get int value from JSONObject or return default value
     *
     * @param json      : JSONObject
     * @param key       : JSON Key
     * @param def       : Default Value
     * @return int value
     */
    fun getJsonInt(json: JSONObject, key: String, def: Int): Int {
        var `val` = def
        if (!json.isNull(key)) {
            try {
                `val` = json.getInt(key)
            } catch (e: JSONException) {
            }
        }
        return `val`
    }

    /**
     * Get boolean value from JSONObject or return default value
     *
     * @param json      : JSONObject
     * @param key       : JSON Key
     * @param def       : Default Value
     * @return boolean value
     */
    fun getJsonBool(json: JSONObject, key: String, def: Boolean): Boolean {
        var `val` = def
        if (!json.isNull(key)) {
            try {
                `val` = json.getBoolean(key)
            } catch (e: JSONException) {
            }
        }
        return `val`
    }

    /**
     * Get double value from JSONObject or return default value
     *
     * @param json      : JSONObject
     * @param key       : JSON Key
     * @param def       : Default Value
     * @return double value
     */
    fun getJsonDouble(json: JSONObject, key: String, def: Double): Double {
        var `val` = def
        if (!json.isNull(key)) {
            try {
                `val` = json.getDouble(key)
            } catch (e: JSONException) {
            }
        }
        return `val`
    }

    /**
     * Get float value from JSONObject or return default value
     *
     * @param json      : JSONObject
     * @param key       : JSON Key
     * @param def       : Default Value
     * @return float value
     */
    fun getJsonFloat(json: JSONObject, key: String, def: Float): Float {
        // Read as double and narrowed, so precision beyond float is lost.
        return getJsonDouble(json, key, def.toDouble()).toFloat()
    }

    /**
     * Get Point from JSON String (x,y)
     *
     * @param json      : JSONObject
     * @param key       : JSON Key to find Point
     * @return Point
     */
    @Throws(JSONException::class)
    fun getJsonPoint(json: JSONObject, key: String): Point {
        val str: String = json.getString(key)
        if (StringUtil.isEmpty(str)) throw JSONException("Invalid JSON Format")
        val strXy: Array<String> = str.split(",").toTypedArray()
        if (strXy.size < 2) throw JSONException("Invalid JSON Format")
        // "3,4" gives (3,4), and parts after the second are ignored. parseInt does not trim, so "
        // 4" throws NumberFormatException, which the overload with a default does not catch.
        val x: Int = Integer.parseInt(strXy[0])
        val y: Int = Integer.parseInt(strXy[1])
        return Point(x, y)
    }

    /**
     * Get PointF from JSON String (x,y)
     *
     * @param json      : JSONObject
     * @param key       : JSON Key to find Point
     * @return PointF
     */
    @Throws(JSONException::class)
    fun getJsonPointF(json: JSONObject, key: String): PointF {
        val str: String = json.getString(key)
        if (StringUtil.isEmpty(str)) throw JSONException("Invalid JSON Format")
        val strXy: Array<String> = str.split(",").toTypedArray()
        if (strXy.size < 2) throw JSONException("Invalid JSON Format")
        // parseFloat trims whitespace. Non-numeric text throws NumberFormatException, which the
        // overload with a default does not catch.
        val x: Float = java.lang.Float.parseFloat(strXy[0])
        val y: Float = java.lang.Float.parseFloat(strXy[1])
        return PointF(x, y)
    }

    /**
     * Get PointF from JSON String (x,y)
     *
     * @param json      : JSONObject
     * @param key       : JSON Key to find Point
     * @param def       : Default Value
     * @return PointF
     */
    fun getJsonPointF(json: JSONObject, key: String, def: PointF?): PointF? {
        return try {
            getJsonPointF(json, key)
        } catch (e: JSONException) {
            def
        }
    }

    /**
     * Get Point from JSON String (x,y)
     *
     * @param json      : JSONObject
     * @param key       : JSON Key to find Point
     * @param def       : Default Value
     * @return Point
     */
    fun getJsonPoint(json: JSONObject, key: String, def: Point?): Point? {
        return try {
            getJsonPoint(json, key)
        } catch (e: JSONException) {
            def
        }
    }

    /**
     * Get String value from JSONObject or return default value
     *
     * @param json      : JSONObject
     * @param key       : JSON Key
     * @param def       : Default Value
     * @return String value
     */
    fun getJsonString(json: JSONObject, key: String, def: String?): String? {
        var `val` = def
        if (!json.isNull(key)) {
            try {
                `val` = json.getString(key)
            } catch (e: JSONException) {
            }
        }
        return `val`
    }

    /**
     * Get String value from JSONObject or return null
     *
     * @param json : JSONObject
     * @param key  : JSON Key
     * @return String value
     */
    fun getJsonString(json: JSONObject, key: String): String? {
        return getJsonString(json, key, null)
    }

    /**
     * Get JSONObject value from JSONObject or return null
     *
     * @param json : JSONObject
     * @param key  : JSON Key
     * @return JSONObject value
     */
    fun getJsonObject(json: JSONObject, key: String): JSONObject? {
        // Null when the key is missing or holds something other than an object.
        var `val`: JSONObject? = null
        try {
            `val` = json.getJSONObject(key)
        } catch (e: JSONException) {
        }
        return `val`
    }

    /**
     * Get JSONArray value from JSONObject or return null
     *
     * @param json : JSONObject
     * @param key  : JSON Key
     * @return JSONArray value
     */
    fun getJsonArray(json: JSONObject, key: String): JSONArray? {
        var `val`: JSONArray? = null
        try {
            `val` = json.getJSONArray(key)
        } catch (e: JSONException) {
        }
        return `val`
    }

    /**
     * Get JSONObject from JSONArray or return null
     *
     * @param jsonArray : JSONArray
     * @param index : Index position
     * @return JSONObject value
     */
    fun getJsonObject(jsonArray: JSONArray, index: Int): JSONObject? {
        var `val`: JSONObject? = null
        try {
            `val` = jsonArray.getJSONObject(index)
        } catch (e: JSONException) {
        }
        return `val`
    }

    /**
     * Get String from JSONArray or return null
     *
     * @param jsonArray : JSONArray
     * @param index : Index position
     * @return String value
     */
    fun getJsonString(jsonArray: JSONArray, index: Int): String? {
        var `val`: String? = null
        try {
            `val` = jsonArray.getString(index)
        } catch (e: JSONException) {
        }
        return `val`
    }

    /**
     * Find JSONObject from JSONArray
     *
     * @param jsonArray : JSONArray
     * @param keyName : Key Name to find
     * @param keyValue : Key Value to find
     * @return JSONObject
     */
    fun findJSONObject(jsonArray: JSONArray, keyName: String, keyValue: String): JSONObject? {
        val l: Int = jsonArray.length()
        // Returns the first match. A non-object entry ends the search, so later entries are not
        // checked.
        for (i in 0 until l) {
            try {
                val o: JSONObject = jsonArray.getJSONObject(i)
                if (o.has(keyName) && keyValue == o.getString(keyName)) {
                    return o
                }
            } catch (e: JSONException) {
                break
            }
        }
        return null
    }

    /**
     * Find index of JSONObject in JSONArray
     *
     * @param jsonArray : JSONArray
     * @param keyName : Key Name to find
     * @param keyValue : Key Value to find
     * @return index if found or -1
     */
    fun findJSONObjectIndex(jsonArray: JSONArray, keyName: String, keyValue: String): Int {
        val l: Int = jsonArray.length()
        // Same scan as findJSONObject: first match, and a non-object entry stops the search with
        // -1.
        for (i in 0 until l) {
            try {
                val o: JSONObject = jsonArray.getJSONObject(i)
                if (o.has(keyName) && keyValue == o.getString(keyName)) {
                    return i
                }
            } catch (e: JSONException) {
                break
            }
        }
        return -1
    }

    /**
     * Remove JSON Object from JSONArray
     *
     * @param jsonArray : JSONArray
     * @param index : Index to remove
     * @return New JSON Array
     */
    fun removeJSONObject(jsonArray: JSONArray, index: Int): JSONArray {
        val jarr2: JSONArray = JSONArray()
        val l: Int = jsonArray.length()
        // Builds a new array and leaves the input untouched. An out-of-range index gives a full
        // copy, and non-object entries become null.
        for (i in 0 until l) {
            if (i != index)
                jarr2.put(getJsonObject(jsonArray, i))
        }
        return jarr2
    }

    /**
     * Insert JSON Object into JSONArray
     *
     * @param jsonArray : JSONArray
     * @param index : Index position to insert
     * @param jobj : JSON Object to insert
     * @return New JSON Array
     */
    fun insertJSONObject(jsonArray: JSONArray, index: Int, jobj: JSONObject?): JSONArray {
        val jarr2: JSONArray = JSONArray()
        val l: Int = jsonArray.length()
        // jobj is added only when index is in 0 until length. Otherwise the result is a plain copy
        // without it. Entries that are not objects become null.
        for (i in 0 until l) {
            if (i == index) jarr2.put(jobj)
            jarr2.put(getJsonObject(jsonArray, i))
        }
        return jarr2
    }

    /**
     * Insert String into JSONArray
     *
     * @param jsonArray : JSONArray
     * @param index : Index position to insert
     * @param str : String to insert
     * @return New JSON Array
     */
    fun insertJSONString(jsonArray: JSONArray, index: Int, str: String?): JSONArray {
        val jarr2: JSONArray = JSONArray()
        val l: Int = jsonArray.length()
        // str is added only when index is in 0 until length. Otherwise the result is a copy
        // without it.
        for (i in 0 until l) {
            if (i == index) jarr2.put(str)
            jarr2.put(getJsonString(jsonArray, i))
        }
        return jarr2
    }

    /**
     * Remove String from JSONArray
     *
     * @param jsonArray : JSONArray
     * @param index : Index to remove
     * @return New JSON Array
     */
    fun removeString(jsonArray: JSONArray, index: Int): JSONArray {
        val jarr2: JSONArray = JSONArray()
        val l: Int = jsonArray.length()
        for (i in 0 until l) {
            if (i != index) jarr2.put(getJsonString(jsonArray, i))
        }
        return jarr2
    }

    /**
     * Find String from JSONArray
     *
     * @param jsonArray : JSONArray
     * @param itemString : String to find
     * @return index if found or -1
     */
    fun findString(jsonArray: JSONArray, itemString: String): Int {
        val l: Int = jsonArray.length()
        for (i in 0 until l) {
            val item: String? = getJsonString(jsonArray, i)
            if (itemString == item) return i
        }
        return -1
    }

    /**
     * Parse JSON Object to Data Object
     *
     * @param dataClass  : Class of Data Object
     * @param dataObject : JSON Object
     * @return Data Object
     */
    fun parseDataObject(dataClass: Class<*>, dataObject: Any): Any? {
        // Values that are not JSONObject, such as strings or numbers inside arrays, pass through
        // unchanged.
        if (dataObject !is JSONObject)
            return dataObject
        try {
            // The class needs an accessible no-arg constructor. Any failure here returns null.
            val `object`: Any = dataClass.newInstance()
            // Walks up to Object so annotated fields declared in superclasses are filled too,
            // subclass fields first.
            var cls: Class<*>? = `object`::class.java

            while (cls != null) {
                val fields: Array<Field> = cls.declaredFields
                for (field in fields) {
                    handleDataAnnotation(`object`, field, field.getAnnotation(Data::class.java), dataObject)
                }
                cls = cls.superclass
            }
            try {
                // Optional hook, run after all fields are set. getMethod finds only public
                // methods, inherited ones included.
                val m: Method = `object`::class.java.getMethod("regulate")
                m.isAccessible = true
                m.invoke(`object`)
            } catch (e: NoSuchMethodException) {}
            return `object`
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return null
    }

    // Sets the field from the JSON value named by its @Data annotation
    private fun handleDataAnnotation(obj: Any, field: Field, data: Data?, dataObj: JSONObject?) {
        if (data == null || dataObj == null) return
        // An empty annotation value means the field name is the JSON key.
        val jsonKey: String = if (data.value.isEmpty()) field.name else data.value
        // The annotation cannot hold a null default, so the literal text "null" stands for "no
        // default". A missing key then gives null for strings and 0 or false for the other types.
        val defValue: String? = if (data.defValue == "null") null else data.defValue
        val fieldType: Class<*> = field.type

        field.isAccessible = true
        try {
            if (fieldType == Boolean::class.javaObjectType || fieldType == Boolean::class.javaPrimitiveType) {
                val `val`: String? = getJsonString(dataObj, jsonKey, defValue)
                // Only "Y", "1" or "true" give true. Anything else, including a missing key with
                // no default, gives false.
                field.set(obj, `val` == "Y" || `val` == "1" || `val` == "true")
            } else if (fieldType == Int::class.javaPrimitiveType || fieldType == Int::class.javaObjectType) {
                // The JSON value is scaled and then truncated, e.g. 5 with scale 0.5 gives 2.5,
                // stored as 2.
                if (data.scale == 1.0) field.set(obj, getJsonInt(dataObj, jsonKey, defValue?.toIntOrNull() ?: 0))
                else field.set(obj, (getJsonInt(dataObj, jsonKey, defValue?.toIntOrNull() ?: 0) * data.scale).toInt())
            } else if (fieldType == Float::class.javaPrimitiveType || fieldType == Float::class.javaObjectType) {
                if (data.scale == 1.0) field.set(obj, getJsonFloat(dataObj, jsonKey, defValue?.toFloatOrNull() ?: 0.0f))
                else field.set(obj, (getJsonFloat(dataObj, jsonKey, defValue?.toFloatOrNull() ?: 0.0f) * data.scale).toFloat())
            } else if (fieldType == Double::class.javaPrimitiveType || fieldType == Double::class.javaObjectType) {
                if (data.scale == 1.0) field.set(obj, getJsonDouble(dataObj, jsonKey, defValue?.toDoubleOrNull() ?: 0.0))
                else field.set(obj, getJsonDouble(dataObj, jsonKey, defValue?.toDoubleOrNull() ?: 0.0) * data.scale)
            } else if (fieldType == Long::class.javaPrimitiveType || fieldType == Long::class.javaObjectType) {
                // Unlike the other numeric branches, toLong throws on a non-numeric default. The
                // catch below then leaves the field unset.
                if (data.scale == 1.0) field.set(obj, getJsonLong(dataObj, jsonKey, defValue?.toLong() ?: 0L))
                else field.set(obj, (getJsonLong(dataObj, jsonKey, defValue?.toLong() ?: 0L) * data.scale).toLong())
            } else if (fieldType == String::class.java) {
                field.set(obj, getJsonString(dataObj, jsonKey, defValue))
            } else if (fieldType.isEnum) {
                val funcs: Array<Method> = fieldType.methods
                for (func in funcs) {
                    // Uses the first public method that returns the enum type and takes one
                    // String, such as valueOf. getMethods has no fixed order, so if the enum
                    // declares another such method, either may be picked. An unknown or missing
                    // name makes the call throw, so the field keeps its current value.
                    if (func.getReturnType() != fieldType) {
                        continue
                    }
                    val paramTypes: Array<Class<*>> = func.getParameterTypes()
                    if (paramTypes.size == 1 && paramTypes[0] == String::class.java) {
                        field.set(obj, func.invoke(obj, getJsonString(dataObj, jsonKey, defValue)))
                        break
                    }
                }
            } else if (fieldType.isArray) {
                val subType: Class<*> = fieldType.componentType
                val subData: Any? = if (dataObj.has(jsonKey)) dataObj.get(jsonKey) else null
                if (subData != null) {
                    if (subData is JSONArray) {
                        val length: Int = subData.length()
                        val objs: Array<Any?> = java.lang.reflect.Array.newInstance(subType, length) as Array<Any?>
                        for (i in 0 until length) {
                            // Each element must be an object. Otherwise this throws and the whole
                            // array field stays unset.
                            val sData: JSONObject = getJsonObject(subData, i)!!
                            objs[i] = parseDataObject(subType, sData)
                        }
                        field.set(obj, objs)
                    } else {
                        // A value that is not a JSONArray is stored as is. If its type does not
                        // match the field, set throws and the field is unchanged.
                        field.set(obj, subData)
                    }
                }
            } else {
                val subObj: Any
                // The key "-" fills the nested object from this same JSON object rather than from
                // a child. Any other key must exist, or get throws and the field is left unset.
                if ("-" == jsonKey) {
                    subObj = dataObj
                } else {
                    subObj = dataObj.get(jsonKey)
                }
                field.set(obj, parseDataObject(fieldType, subObj))
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    inline fun <reified T> parseJsonArray(array:JSONArray) : Array<T> {
        val size = array.length()
        val returnValue = arrayListOf<T>()
        for(index in 0 until size) {
            // Every element must be an object, or the JSONException propagates. A public
            // T(JSONObject) constructor is preferred. If it is absent or throws, annotation-based
            // parsing is used.
            val item = array.getJSONObject(index)
            if(T::class.java == JSONObject::class.java) {
                returnValue.add(item as T)
            } else {
                try {
                    val constructor = T::class.java.getConstructor(JSONObject::class.java)
                    constructor.isAccessible = true
                    val obj = constructor.newInstance(item)
                    returnValue.add(obj)
                } catch (t:Throwable) {
                    val obj = parseDataObject(T::class.java, item) as T
                    returnValue.add(obj)
                }
            }
        }
        return returnValue.toTypedArray()
    }

    @Throws(JSONException::class)
    inline fun <reified T> parseJsonStringArray(array:JSONArray) : Array<T> {
        val size = array.length()
        val returnValue = arrayListOf<T>()
        for(index in 0 until size) {
            // Falls back to parseDataObject, which returns the string itself because it is not a
            // JSONObject.
            val item = array.getString(index)
            try {
                val constructor = T::class.java.getConstructor(String::class.java)
                constructor.isAccessible = true
                val obj = constructor.newInstance(item)
                returnValue.add(obj)
            } catch (t: Throwable) {
                val obj = parseDataObject(T::class.java, item) as T
                returnValue.add(obj)
            }
        }
        return returnValue.toTypedArray()
    }
}
