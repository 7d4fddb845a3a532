/*
 * Pairs a pet and a scenario with a time value.
 */
package com.qualavik.mylittlepet.data

import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.pet.Scenario

class ScenarioHistory(var petInfo: PetInfo, var scenario: Scenario, var time: Long)
