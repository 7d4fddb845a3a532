/*
 * Plain record holding a time value, a scenario and pet info, all in public fields.
 */
package com.qualavik.mylittlepet.data;

import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.Scenario;

public class HistoryItem {
	public long time;
	public Scenario scenario;
	public PetInfo petInfo;
	
	public HistoryItem() {
	}
}
