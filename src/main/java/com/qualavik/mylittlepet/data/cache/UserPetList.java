/*
 * Keeps the user's pets as an array that is filled from a saved Bundle or from server JSON, and
 * answers lookups over it. JSON whose isAll is anything but "N" replaces the whole list; "N"
 * merges entries by object id. Whether a pet is at home is not stored in the array but in one
 * boolean preference per object id, and changing it dispatches an event. Restoring drops repeated
 * object ids and rewrites the file when any were dropped. Most lookups filter on status and return
 * the first match in array order, so the order of the array decides the result.
 */
package com.qualavik.mylittlepet.data.cache;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.Time;

import com.qualavik.mylittlepet.data.ItemDataBase;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.NewsExpressionLimiter;
import com.qualavik.mylittlepet.manager.NewsManager;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;

import app.command.EventDispatcher;
import util.JsonUtil;
import util.PrefStore;
import util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPetList extends FileBackedCache {
	UserPetInfo[] pets;

	
	@Override
	protected void restoreState(Bundle state) throws Throwable {
		Parcelable[] items = state.getParcelableArray("userPetInfos");
		// A missing array becomes an empty list rather than null.
		int count = (items == null) ? 0 : items.length;
		pets = new UserPetInfo[count];
		
		for (int i=0; i<count; i++) {
			pets[i] = (UserPetInfo)items[i];
		}
		// Runs after every restore, so a saved file that holds repeated ids is cut down and saved
		// again on load.
		checkDuplicated();
	}
	
	@Override
	protected void applyJson(JSONObject json, boolean saveToFile) {
		JSONArray ja = JsonUtil.getJsonArray(json, "data");
		if (ja == null)
			return;
		
		// Only the exact string "N" selects merging; a missing isAll counts as a full replacement.
		boolean isAll = !"N".equals(JsonUtil.getJsonString(json, "isAll"));
		int count = ja.length();
		try {
		if (isAll) {
			// Built in a local array and assigned only after every entry has parsed, which is what
			// lets the catch leave pets unchanged.
			UserPetInfo[] list = new UserPetInfo[count];
			for (int i=0; i<count; i++) {
				list[i] = new UserPetInfo(JsonUtil.getJsonObject(ja, i));
			}
			pets = list;
		} else {
			ArrayList<UserPetInfo> arr = new ArrayList<UserPetInfo>();
			for (UserPetInfo p : pets) {
				arr.add(p);
			}
			for (int i=0; i<count; i++) {
				UserPetInfo p = new UserPetInfo(JsonUtil.getJsonObject(ja, i));
				// Example: existing [A, B] and incoming [B', C] give [A, B', C]; a replaced entry
				// keeps its position and new ids go to the end.
				int idx = indexOfPet(arr, p.getObjId());
				
				if (idx == -1) {
					arr.add(p);
				} else {
					arr.remove(idx);
					arr.add(idx, p);
				}
			}
			pets = arr.toArray(new UserPetInfo[0]);
		}
		} catch (JSONException e) {	// an entry without its id: the list stays as it was
			e.printStackTrace();
			return;
		}
		// Reached only after a successful parse, because the catch returns first; it gets the raw
		// JSON array, not the built objects.
		HeartManager.getInstance().updatePetHeartInfo(ja);
	}

	/**
	 * Keeps the first entry for each object id and keeps their order, so [A, B, A'] becomes [A,
	 * B]; the file is written only when something was removed.
	 */
	public void checkDuplicated() {
		if (pets != null && pets.length != 0) {
			HashMap<String, Boolean> checkMap = new HashMap<String, Boolean>();
			ArrayList<UserPetInfo> arr = new ArrayList<UserPetInfo>();
			for (UserPetInfo p : pets) {
				String petUid = p.getObjId();
				if (!checkMap.containsKey(petUid)) {
					arr.add(p);
					checkMap.put(petUid,  true);
				}
			}
			// 중복된 데이터가 발견되었다...
			if (arr.size() != pets.length) {
				pets = arr.toArray(new UserPetInfo[0]);
				
				saveToFile(AppState.getInstance().getContext());
			}
		}
	}
	// 데이터로는 정상적으로 애완동물이 설치되어 있는데, 하나도 방에 배치되지 않은 경우 => 첫번째 애완동물을 초기 배치
	public void checkNoHomePetsState() {
		// Counts at-home flags for pets of any status, but flags only the first status-1 pet, and
		// only when no pet at all is flagged.
		if (pets == null) return;
		int count = pets.length;
		int homeCount = 0;
		for (int i=0; i<count; i++) {
			if (isPetAtHome(pets[i].getObjId())) {
				homeCount++;
			}
		}
		if (homeCount == 0) {
			for (int i=0; i<count; i++) {
				if (pets[i].getStatus() == 1) {
					setIsPetAtHome(pets[i].getObjId(), true);
					break;
				}
			}
		}
	}
	
	@Override
	protected void saveState(Bundle state) {
		// Uses the same key that restoreState reads.
		state.putParcelableArray("userPetInfos", pets);
	}
	

	@Override
	public String getSectionKey() {
		return "pets";
	}

	/**
	 * Counts status-1 entries with this pet id. If there are any and the pet's data has a heart
	 * count above zero, the count becomes a flat 5. With isMainCount, ids 2010 to 2013 add the
	 * counts of the others in that group; the inner calls pass false, so the recursion goes only
	 * one level deep.
	 */
	protected int countPetBadges(String petId, boolean isMainCount) {
		if (pets == null) return 0;
		int count = 0;
		for (UserPetInfo p : pets) {
			if (p.getStatus() == 1 && petId.equals(p.getPetId())) {
				count++;
			}
		}
		if (count > 0) {
			ItemDataBase petInfo = RawDataCache.getInstance().findPetData(petId);
			// 하트가 있는 애완동물은 배지 수를 5로 센다.
			if (petInfo != null && petInfo.getHeartCnt() > 0) {
				count = 5;
			}
		}
		if (!isMainCount) return count;
		
		// For 2010 its own count is replaced, not added to. Example: 2011 with 2 of its own, 1 of
		// 2012 and 0 of 2013 gives 3, while 2010 gives only the sum for 2011 to 2013.
		if ("2010".equals(petId)) {
			count = countPetBadges("2011", false);
			count += countPetBadges("2012", false);
			count += countPetBadges("2013", false);
		} else if ("2011".equals(petId)) {
			count += countPetBadges("2012", false);
			count += countPetBadges("2013", false);
		} else if ("2012".equals(petId)) {
			count += countPetBadges("2011", false);
			count += countPetBadges("2013", false);
		} else if ("2013".equals(petId)) {
			count += countPetBadges("2011", false);
			count += countPetBadges("2012", false);
		}
		return count;
	}
	
	/**
	 * Linear scan by object id; returns -1 when the id is absent.
	 */
	int indexOfPet(ArrayList<UserPetInfo> arr, String uid) {
		int count = arr.size();
		for (int i=0; i<count; i++) {
			if (uid.equals(arr.get(i).getObjId()))
				return i;
		}
		return -1;
	}
	
	
	/**
	 * Returns the first entry whose object id matches, or null.
	 */
	public UserPetInfo findMyPetInfoFromPetUid(String petUid) {
		int count = pets.length;
		for (int i=0; i<count; i++) {
			UserPetInfo p = pets[i];
			if (p.getObjId().equals(petUid))
				return p;
		}
		return null;
	}

	// 현재 집에 있는 애완동물 중에서 가장 처음으로 발견되는 정보
	public UserPetInfo getFirstHomePetInfo(boolean justHomePet) {
		if (pets == null)
			return null;
		int count = pets.length;

		int i;
		// 집에 배치한 것 중에서 처음으로 발견되는 것
		for (i=0; i<count; i++) {
			UserPetInfo info = pets[i];
			if (info.getStatus() == 1 && isPetAtHome(info.getObjId())) {
				return info;
			}
		}
		// With justHomePet set, the search stops after the at-home pass; otherwise it falls back
		// to any status-1 pet, then to the first entry whatever its status.
		if (!justHomePet) {
			// 집에 배치되지 않았더라도 처음으로 발견되는 애완동물
			for (i=0; i<count; i++) {
				UserPetInfo info = pets[i];
				if (info.getStatus() == 1) {
					return info;
				}
			}

			// 그 외에는 가장 첫번째 애완동물
			if (pets.length > 0) {
				return pets[0];
			}
		}
		return null;
	}
	
	// 상대방으로부터 깜짝 선물을 받은 애완동물
	public UserPetInfo getFriendGiftPet() {
		int count = pets.length;
		for (int i=0; i<count; i++) {
			UserPetInfo petInfo = pets[i];
			if (petInfo.getStatus() == 2 && !StringHelper.isEmpty(petInfo.getFriendUid())) {
				return petInfo;
			}
		}
		return null;
	}

	// 집에 배치되어 있는 애완동물 수
	public int getHomePetCount() {
		if (pets == null)
			return 0;
		int cnt = 0;
		for (int i=0; i<pets.length; i++) {
			// Both status 1 and the at-home preference are needed for a pet to count.
			if (pets[i].getStatus() == 1 && isPetAtHome(pets[i].getObjId())) {
				cnt++;
			}
		}
		return cnt;
	}
	public UserPetInfo getInteractiveHomePet() {
		if (pets == null)
			return null;
		int count = pets.length;
		// Starts at a random index and wraps around. Example: with count 4 and start 2, entries
		// are visited in the order 2, 3, 0, 1.
		int start = (count < 2) ? 0 : PetUtils.getRandomInt(count);
		for (int k=0; k<count; k++) {
			int i = (k + start) % count;
			UserPetInfo petInfo = pets[i];
			if (petInfo.getStatus() == 1 && MyProfile.getPets().isPetAtHome(petInfo.getObjId())) {
				// 1021 애완동물은 제외
				if (!"1021".equals(petInfo.getPetId())) {
					return petInfo;
				}
			}
		}
		return null;
	}
	
	/**
	 * Walks from the end. For each status-1 entry it counts the entries at or before it with the
	 * same pet id, whatever their status, and returns the first one whose count is 5 or less. If
	 * none qualifies it returns the last status-1 entry, and null when there is none. Example: six
	 * status-1 entries of one pet id are skipped at the last entry (count 6) and the fifth is
	 * returned.
	 */
	public UserPetInfo getLastBadgeInfo() {
		if (pets == null) return null;

		UserPetInfo firstInfo = null;
		
		for (int i=pets.length-1; i>=0; i--) {
			UserPetInfo info = pets[i];
			
			if (info.getStatus() == 1) {
				if (firstInfo == null) {
					firstInfo = info;
				}
				int petCount = 1;
				for (int j=i-1; j>=0; j--) {
					if (info.getPetId().equals(pets[j].getPetId())) {
						petCount++;
					}
				}
				if (petCount <= 5) {
					return info;
				}
			}
		}
		return firstInfo;
	}
	// 배지가 몇개 표시되어 있는지 파악한다.
	public int getMyBadgeCount(String petId) {
		return countPetBadges(petId, true);
	}
	
	/**
	 * Unlike getFirstHomePetInfo, this ignores status and checks only the at-home flag.
	 */
	public UserPetInfo getMyFirstHomePet() {
		if (pets == null) return null;
		
		for (UserPetInfo p : pets) {
			if (isPetAtHome(p.getObjId())) {
				return p;
			}
		}
		return null;
	}
	public UserPetInfo[] getMyPetInfos() {
		// Returns the field itself, so a caller sees later replacements only by calling again.
		return pets;
	}
	/**
	 * Starting at a random index, it walks every news entry in a cycle. It returns the first text
	 * that has no beginDate, or whose date window holds today, and that passes the expression
	 * limiter.
	 */
	public String getRandomAvailablePetInfo(String newsType) {
		JSONArray news = NewsManager.getInstance().getNewsList(newsType);
		if (news == null)
			return null;
		
		int count = news.length();
		if (count == 0) 
			return null;
		
		Time time = new Time();
		time.setToNow();
		// Time.month counts from zero, hence the +1. The eight-digit year-month-day form makes
		// string comparison follow date order when beginDate and endDate use the same form.
		String today = String.format("%04d%02d%02d", time.year, time.month+1, time.monthDay);
		int start = (count == 1) ? 0 : PetUtils.getRandomInt(count);
		
		for (int i=0; i<count; i++) {
			JSONObject jo = JsonUtil.getJsonObject(news, ((start + i) % count));
			
			String beginDate = JsonUtil.getJsonString(jo, "beginDate");
			if (StringHelper.isEmpty(beginDate)) {
				// 기간이 명시되지 않은 문장
				String text = JsonUtil.getJsonString(jo, "text");
				if (NewsExpressionLimiter.getInstance().checkNewsExpression(text))
					return JsonUtil.getJsonString(jo, "text");
			} else {
				if (today.compareTo(beginDate) >= 0) {
					String endDate = JsonUtil.getJsonString(jo, "endDate");
					// A missing endDate leaves the window open-ended.
					if (endDate != null) {
						if (today.compareTo(endDate) > 0) {
							continue;
						}
					}
					String text = JsonUtil.getJsonString(jo, "text");
					if (NewsExpressionLimiter.getInstance().checkNewsExpression(text))
						return JsonUtil.getJsonString(jo, "text");
				}
			}
		}
		return null;
	}

	/**
	 * Picks one entry at random with no date or limiter checks; it returns null only when the list
	 * is missing or empty, or the chosen entry has no text.
	 */
	public String getRandomPetInfo(String newsType) {
		JSONArray news = NewsManager.getInstance().getNewsList(newsType);
		if (news == null)
			return null;
		
		int count = news.length();
		if (count == 0) 
			return null;
		
		// 무작위로 하나를 고른다.
		int idx = (count == 1) ? 0 : PetUtils.getRandomInt(count);
		JSONObject jo = JsonUtil.getJsonObject(news, idx);
		
		return JsonUtil.getJsonString(jo, "text");
	}

	/**
	 * Filters by room number only, whatever the status.
	 */
	public UserPetInfo[] getRoomPetInfos(int roomNo) {
		ArrayList<UserPetInfo> arr = new ArrayList<UserPetInfo>();
		for (UserPetInfo p : pets) {
			if (p.getRoomNo() == roomNo) {
				arr.add(p);
			}
		}
		return arr.toArray(new UserPetInfo[0]);
	}
	// 아직 이름을 짓지 않은 애완동물이 있는지 여부.
	public UserPetInfo getUnnamedPetInfo() {
		// Searches from the end, so the entry latest in the array wins.
		for (int i=pets.length-1; i>=0; i--) {
			UserPetInfo info = pets[i];
			if (info.getStatus() == 3) {
				return info;
			}
		}
		return null;
	}

	public UserPetInfo[] getVisiblePetInfos() {
		ArrayList<UserPetInfo> arr = new ArrayList<UserPetInfo>(); 
		for (UserPetInfo p : pets) {
			if (p.getStatus() == 1) {
				arr.add(p);
			}
		}
		return arr.toArray(new UserPetInfo[0]);
	}
	
	public boolean hasHeartPet(String petId) {
		for (UserPetInfo p : pets) {
			// Matches on pet id together with an adopt value of "H".
			if (petId.equals(p.getPetId()) && "H".equals(p.getAdopt())) {
				return true;
			}
		}
		return false;
	}

	public boolean hasMyPet() {
		if (pets == null) return false;
		if (pets.length == 0) {
			return false;
		} else {
			// Looks only at the first entry's status.
			return pets[0].getStatus() == 1;
		}
	}
	public boolean hasPetId(String petId) {
		if (pets == null) return false;
		for (UserPetInfo p : pets) {
			if (petId.equals(p.getPetId()))
				return true;
		}
		return false;
	}
	
	public boolean isPetAtHome(String petUid) {
		// One preference per object id, shared with setIsPetAtHome; an unset key reads as false.
		String key = String.format("mypet.%s.at_home", petUid);
		return PrefStore.getConfigBool(AppState.getInstance().getContext(), key, false);
	}
	public void setIsPetAtHome(String petUid, boolean isAtHome) {
		String key = String.format("mypet.%s.at_home", petUid);
		PrefStore.setConfigBool(AppState.getInstance().getContext(), key, isAtHome);
		// 업데이트 되었다고 알린다.
		EventDispatcher.getInstance().dispatchEvent(isAtHome ? 80 : 81, petUid);
	}

	public UserPetInfo[] getVisiblePetInfos(int roomNo) {
		ArrayList<UserPetInfo> arr = new ArrayList<UserPetInfo>(); 
		for (UserPetInfo p : pets) {
			// Like the one-argument version, but also filtered by room number.
			if (p.getStatus() == 1 && p.getRoomNo() == roomNo) {
				arr.add(p);
			}
		}
		return arr.toArray(new UserPetInfo[0]);
	}

}
