package com.qualavik.mylittlepet.pet

/**
 * Receives the resource asked for through ObjResManager.requestObjResource; null when loading failed.
 */
fun interface ObjResRequestListener {
    fun onObjResourceResult(resource: ObjResource?)
}
