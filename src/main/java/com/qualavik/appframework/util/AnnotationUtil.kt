package com.qualavik.appframework.util

import android.app.Activity
import android.view.View
import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.data.ObservableData
import com.qualavik.appframework.data.SimpleDataProvider
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Connects the annotated members of an object by reflection:
 * - @SetViewId fields get the view with that id,
 * - @OnClick functions are called on clicks of the views with value/ids (isSingle ignores quick
 *   double clicks, as SimpleOnClickListener does),
 * - @Data fields that hold ObservableData are added to a data provider under the annotation's name
 *   (DataTextView then finds them through DataBroker).
 * Members declared in superclasses are connected too. A member that can't be connected is left as
 * it is; between startDebug and stopDebug every step is written to a trace.
 */
object AnnotationUtil {
    private var _debugLog: StringBuilder? = null

    /**
     * Starts a new trace of the connections that follow.
     */
    fun startDebug() {
        _debugLog = StringBuilder()
    }

    /**
     * Ends the trace and returns it (empty when startDebug was not called).
     */
    fun stopDebug(): String {
        val log = _debugLog?.toString() ?: ""
        _debugLog = null
        return log
    }

    /**
     * Views are looked up in the activity's content view.
     */
    fun connectViewIds(activity: Activity) {
        connectViewIds(activity) { id -> activity.findViewById(id) }
    }

    /**
     * Views are looked up in the given view, e.g. a popup's or a list cell's layout.
     */
    fun connectViewIds(target: Any, view: View) {
        connectViewIds(target) { id -> view.findViewById(id) }
    }

    fun connectDataBinds(target: Any, provider: SimpleDataProvider?) {
        if (provider == null) return
        forEachClass(target) { cls ->
            for (field in cls.declaredFields) {
                val data = field.getAnnotation(Data::class.java) ?: continue
                // An empty name means the field name.
                val name = if (data.value.isEmpty()) field.name else data.value
                try {
                    field.isAccessible = true
                    val value = field.get(target)
                    if (value is ObservableData) {
                        provider.addData(name, value)
                        debug("${cls.simpleName}.${field.name} : data '$name'")
                    } else {
                        debug("${cls.simpleName}.${field.name} : '$name' is not ObservableData")
                    }
                } catch (t: Throwable) {
                    fail("${cls.simpleName}.${field.name} : data '$name'", t)
                }
            }
        }
    }

    private fun connectViewIds(target: Any, findView: (Int) -> View?) {
        debug("connectViewIds ${target.javaClass.name}")
        forEachClass(target) { cls ->
            for (field in cls.declaredFields) {
                val setViewId = field.getAnnotation(SetViewId::class.java) ?: continue
                try {
                    val view = findView(setViewId.value)
                    if (view == null) {
                        debug("${cls.simpleName}.${field.name} : no view 0x${Integer.toHexString(setViewId.value)}")
                        continue
                    }
                    field.isAccessible = true
                    field.set(target, view)
                    debug("${cls.simpleName}.${field.name} : ${view.javaClass.simpleName}")
                } catch (t: Throwable) {
                    fail("${cls.simpleName}.${field.name}", t)
                }
            }
            for (method in cls.declaredMethods) {
                val onClick = method.getAnnotation(OnClick::class.java) ?: continue
                val ids = if (onClick.value != 0) intArrayOf(onClick.value) + onClick.ids else onClick.ids
                for (id in ids) {
                    try {
                        val view = findView(id)
                        if (view == null) {
                            debug("${cls.simpleName}.${method.name}() : no view 0x${Integer.toHexString(id)}")
                            continue
                        }
                        method.isAccessible = true
                        if (onClick.isSingle) {
                            view.setOnClickListener(object : SimpleOnClickListener() {
                                override fun handleOnClick(view: View) {
                                    invokeOnClick(target, method, view)
                                }
                            })
                        } else {
                            view.setOnClickListener { v -> invokeOnClick(target, method, v) }
                        }
                        debug("${cls.simpleName}.${method.name}() : click of ${view.javaClass.simpleName}")
                    } catch (t: Throwable) {
                        fail("${cls.simpleName}.${method.name}()", t)
                    }
                }
            }
        }
    }

    /**
     * The function takes the clicked view or nothing.
     */
    private fun invokeOnClick(target: Any, method: Method, view: View) {
        try {
            if (method.parameterTypes.size == 1) {
                method.invoke(target, view)
            } else {
                method.invoke(target)
            }
        } catch (e: InvocationTargetException) {
            // The function's own exception, not the reflection wrapper.
            throw e.targetException
        }
    }

    /**
     * From the object's class up to the first Android or Java class.
     */
    private inline fun forEachClass(target: Any, block: (Class<*>) -> Unit) {
        var cls: Class<*>? = target.javaClass
        while (cls != null && !cls.name.startsWith("android") && !cls.name.startsWith("java")) {
            block(cls)
            cls = cls.superclass
        }
    }

    private fun debug(msg: String) {
        _debugLog?.append(msg)?.append('\n')
    }

    private fun fail(msg: String, t: Throwable) {
        debug("$msg : $t")
        if (Logger.canLog) Logger.writeLog(Logger.TAG_CONTROL, "$msg : $t")
    }
}
