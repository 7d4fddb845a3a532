/*
 * Reward categories; HeartReward persists their ordinals, so order matters.
 */
package com.qualavik.mylittlepet.data

enum class HeartRewardType { Cookie, Pet, Item, Action }
