/*
 * Holds one instance of each offerwall adapter class, keyed by its getName, and passes the host
 * activity's lifecycle events to all of them. init must run before the other calls, because they
 * only reach adapters already in adapterMap. getAdapter returns null for a name that was never
 * registered.
 */
package com.qualavik.mylittlepet.ui.offerwall

import android.content.Context
import android.content.Intent
import com.qualavik.mylittlepet.base.BaseAppActivity

object OfferwallManager {
    /**
     * Each class is instantiated by reflection in init, so it needs a public no-argument
     * constructor.
     */
    var adapters: Array<Class<*>> = arrayOf(
        TapjoyAdapter::class.java,
        SupersonicAdapter::class.java,
        FyberAdapter::class.java,
        PersonalyAdapter::class.java
    )

    private val adapterMap = HashMap<String, OfferwallAdapter>()

    fun init(ctx: Context?) {
        for (cls in adapters) {
            try {
                val adapter = (cls.newInstance() as OfferwallAdapter).apply {
                    initApplication(ctx!!)
                }
                // A repeated name, or a second init call, replaces the earlier instance.
                adapterMap[adapter.getName()] = adapter
            } catch(t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun getAdapter(name: String) : OfferwallAdapter? {
        return adapterMap[name]
    }

    fun handleOnCreate(activity: BaseAppActivity) {
        // Every adapter gets the same activity; HashMap iteration order, not the order of
        // adapters, decides which one is called first.
        adapterMap.values.forEach { adapter -> adapter.onCreate(activity) }
    }

    fun handleOnDestroy() {
        adapterMap.values.forEach { adapter -> adapter.onDestroy() }
    }

    fun handleOnResume() {
        adapterMap.values.forEach { adapter -> adapter.onResume() }
    }

    fun handleOnPause() {
        adapterMap.values.forEach { adapter -> adapter.onPause() }
    }

    fun handleOnStart() {
        adapterMap.values.forEach { adapter -> adapter.onStart() }
    }

    fun handleOnStop() {
        adapterMap.values.forEach { adapter -> adapter.onStop() }
    }

    fun handleOnActivityResult(requestCode: Int, result: Int, data: Intent?) : Boolean {
        for(adapter in adapterMap.values) {
            if(adapter.onActivityResult(requestCode, result, data)) return true
        }
        return false
    }

    fun needEmbed(className: String?) : Boolean {
        for(adapter in adapterMap.values) {
            // True as soon as any adapter claims the class name.
            if(adapter.needEmbed(className!!)) return true
        }
        return false
    }
}
