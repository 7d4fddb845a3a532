/*
 * A chainable extension that adds user-data serial and type parameters to a JSONCommand, then
 * returns that same command.
 */
@file:JvmName("MyProfileKt")

package com.qualavik.mylittlepet.global

import com.qualavik.appframework.network.JSONCommand

fun JSONCommand.addUserDataSerial(flags: Int, withType: Boolean): JSONCommand {
    MyProfile.addUserDataSerial(this, flags, withType)
    return this
}
