/*
 * Log tag for SNS lines: Logger.appName followed by "_SNS".
 */
@file:JvmName("SNSAccountActivityKt")

package com.qualavik.mylittlepet.sns

import com.qualavik.appframework.util.Logger

val Logger.TAG_SNS : String
    get() {
        return Logger.appName + "_SNS"
    }
