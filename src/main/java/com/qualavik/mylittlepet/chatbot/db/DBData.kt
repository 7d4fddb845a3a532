/*
 * Maps a subclass's @Data-annotated fields to table columns by reflection. It does this both ways:
 * contentValues builds insert and update values from the fields, and readData fills the fields
 * from a cursor row. In both directions the column name is the annotation's value, or the field's
 * own name when that value is empty. Only fields declared on the concrete subclass are looked at,
 * because getDeclaredFields does not return inherited fields.
 */
package com.qualavik.mylittlepet.chatbot.db

import android.content.ContentValues
import android.database.Cursor

import com.qualavik.appframework.annotation.Data

import java.lang.reflect.Field
import java.lang.reflect.Method

abstract class DBData {
    val contentValues: ContentValues
        get() {
            val cv: ContentValues = ContentValues()
            val clazz: Class<*> = javaClass
            val declaredFields: Array<Field?> = clazz.getDeclaredFields()
            for (field in declaredFields) {
                val annData: Data? = field!!.getAnnotation(Data::class.java)
                // Fields whose annotation defValue is "id" are left out, so an insert lets the
                // database assign that column.
                if ((annData == null) || ("id" == annData.defValue)) {
                    continue
                }
                var keyName = annData.value
                if (keyName.length == 0) {
                    keyName = field.getName()
                }
                keyName = convertFieldName(keyName)
                field.setAccessible(true)
                try {
                    val obj: Any? = field.get(this)
                    if (obj != null) {
                        // Every value is put as a String, such as the Long 1000 as "1000";
                        // SQLite's column affinity turns numeric text back into numbers in INTEGER
                        // columns. Null fields are left out, so an update keeps the old column
                        // value.
                        val value = obj.toString()
                        cv.put(keyName, value)
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            }
            return cv
        }

    protected fun convertFieldName(name: String): String {
        return name
    }

    protected fun readData(c: Cursor) {
        val clazz: Class<*> = javaClass
        val declaredFields: Array<Field?> = clazz.getDeclaredFields()
        for (field in declaredFields) {
            val annData: Data? = field!!.getAnnotation(Data::class.java)
            handleDataAnnotation(field, annData, c)
        }
    }

    protected fun handleDataAnnotation(field: Field, annData: Data?, c: Cursor) {
        if (annData == null) return
        var keyName = annData.value
        if (keyName.length == 0) {
            keyName = field.getName()
        }
        keyName = convertFieldName(keyName)
        // A column missing from the query result leaves the field at its current value instead of
        // failing.
        val keyIndex = c.getColumnIndex(keyName)
        if (keyIndex == -1) return

        val fieldClass: Class<*>? = field.getType()

        field.setAccessible(true)
        try {
            if (fieldClass === Boolean::class.java || fieldClass === kotlin.Boolean::class.java) {
                // A column counts as true only when it holds "Y", "1" or "true"; any other text,
                // or null, gives false.
                val value: Boolean = (c.getString(keyIndex) == "Y") || ("1" == c.getString(keyIndex)) || ("true" == c.getString(keyIndex))
                field.setBoolean(this, value)
            } else if (fieldClass === Int::class.java || fieldClass === kotlin.Int::class.java) {
                val scale: Double = annData.scale
                // A scale other than 1.0 multiplies the stored value and then truncates; for
                // example, scale 0.5 and a stored 7 give 3.
                if (scale == 1.0) field.setInt(this, c.getInt(keyIndex))
                else field.setInt(this, (scale * c.getInt(keyIndex)).toInt())
            } else if (fieldClass === Float::class.java || fieldClass === kotlin.Float::class.java) {
                val scale: Double = annData.scale
                if (scale == 1.0) field.setFloat(this, c.getFloat(keyIndex))
                else field.setFloat(this, (scale * c.getFloat(keyIndex)).toFloat())
            } else if (fieldClass === Double::class.java || fieldClass === kotlin.Double::class.java) {
                val scale: Double = annData.scale
                if (scale == 1.0) field.setDouble(this, c.getDouble(keyIndex))
                else field.setDouble(this, scale * c.getDouble(keyIndex))
            } else if (fieldClass === Long::class.java || fieldClass === kotlin.Long::class.java) {
                val scale: Double = annData.scale
                if (scale == 1.0) field.setLong(this, c.getLong(keyIndex))
                else field.setLong(this, (scale * c.getLong(keyIndex)).toLong())
            } else if (fieldClass === String::class.java) {
                // Copied as is, so a NULL column sets the field to null.
                val pTemp = c.getString(keyIndex)
                field.set(this, pTemp)
            } else if (fieldClass!!.isEnum) {
                // enum: use a static factory method taking a String
                val methods = fieldClass.getMethods() as Array<Method?>
                // Uses the first public method that returns the enum type and takes one String,
                // calling it with the column text; an enum with no such method leaves the field
                // unchanged.
                for (m in methods) {
                    val rType = m!!.getReturnType()
                    if (rType === fieldClass) {
                        val paramTypes = m.getParameterTypes()
                        if ((paramTypes.size == 1) && (paramTypes[0] === String::class.java)) {
                            field.set(this, m.invoke(this, c.getString(keyIndex)))
                            break
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure while reading one field is printed and swallowed, and the remaining
            // fields are still read.
            e.printStackTrace()
        }
    }
}
