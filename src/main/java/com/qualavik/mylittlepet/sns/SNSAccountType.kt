/*
 * Sign-in providers; connectSNS ignores None.
 */
package com.qualavik.mylittlepet.sns

enum class SNSAccountType {
        None,
        Google,
        Facebook
}
