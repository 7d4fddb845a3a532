/*
 * Holds an event name, optional params, a user-action flag, the source pet and an optional
 * command.
 */
package com.qualavik.mylittlepet.pet

import com.qualavik.appframework.pattern.Command

class DelayedEvent(var eventName:String, var params:Array<String>?, var isUserAction:Boolean, var srcPet:ObjControl?) {
    var command: Command? = null
}
