package com.qualavik.mylittlepet.pet

/**
 * Pairs an ObjResRequestListener with a flag recording whether it has fired.
 */
class ListenerItem(var listener: ObjResRequestListener) {
    var isFired:Boolean = false
}
