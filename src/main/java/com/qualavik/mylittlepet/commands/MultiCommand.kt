/*
 * Waits for listener callbacks from every wrapped command, then fires once. The first failure's
 * errorCode and errorMsg are kept.
 */
package com.qualavik.mylittlepet.commands

import com.qualavik.appframework.pattern.Command

class MultiCommand(val commands : Array<Command>) : Command() {
    private var retCount = 0
    override fun initCommand() {
        for (cmd in commands) {
            cmd.listener {
                // The errorCode == 0 check keeps only the first failure; later failures are
                // ignored.
                if (it.isFailed && errorCode == 0) {
                    errorCode = it.errorCode
                    errorMsg = it.errorMsg
                }
                retCount += 1

                // fire() runs once, when the count reaches commands.size.
                if (retCount == commands.size) {
                    fire()
                }
            }
        }
    }
}
