/*
 * Tracks pets visiting from elsewhere in three persisted lists: received greetings, pets waiting
 * to play, and pets currently playing. addVisitedPet appends to the received list,
 * removeReceivedHello moves an entry to waiting, getPlayablePets promotes waiting pets to playing
 * and prunes playing ones, and removePlayingPet drops one. Changes are saved as one Bundle to
 * visit.dat in the app's files directory, and a cached empty flag lets the getters return early.
 * init needs AppState.init to have run, since file paths use its context.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.data.VisitingPetInfo;

import java.util.ArrayList;

import app.command.EventDispatcher;
import util.FileUtils;

// 방문 펫 관리
public class VisitingPetManager {
	/**
	 * Three minutes in milliseconds (3 × 60 × 1000 = 180,000), set as the in-date of each pet
	 * promoted to playing.
	 */
	public static long PET_EXPIRE_TIME = 60 * 3 * 1000;

	static VisitingPetManager instance = null;
	public static VisitingPetManager getInstance() {
		if (instance == null)
			instance = new VisitingPetManager();
		return instance;
	}

	ArrayList<VisitingPetInfo> receivedPets = new ArrayList<VisitingPetInfo>();	// 받은 hello
	ArrayList<VisitingPetInfo> waitingPets = new ArrayList<VisitingPetInfo>();
	ArrayList<VisitingPetInfo> playingPets = new ArrayList<VisitingPetInfo>();
	/**
	 * Cached result of "all three lists are empty", kept in step as the lists change.
	 */
	boolean empty = true;

	void updateEmptyState() {
		empty = (receivedPets.size() == 0 && waitingPets.size() == 0 && playingPets.size() == 0);
	}

	public void addVisitedPet(VisitingPetInfo petInfo) {
		String uniqueId = petInfo.getPetId();
		Context context = AppState.getInstance().getContext();
		// Visits whose pet resources cannot be loaded are ignored, so they never enter a list or
		// fire event 21.
		if (ObjResourceManager.getInstance().loadObjResource(context, "pet", uniqueId) == null) 
			return;

		receivedPets.add(petInfo);
		saveVisits();
		empty = false;
		EventDispatcher.getInstance().dispatchEvent(21, petInfo);
	}

	String getVisitFilePath(Context context) {
		return context.getFilesDir() + "/" + "visit.dat";
	}

	/**
	 * check if the list has a pet with the same object id.
	 * 
	 * @param petInfo VisitingPetInfo
	 * @return boolean true or false
	 */
	boolean hasSameObjId(VisitingPetInfo petInfo, ArrayList<VisitingPetInfo> list) {
		// An entry with a null or empty object id never counts as a match.
		String objId = petInfo.getObjId();
		if (objId == null || objId.length() == 0)
			return false;

		for (VisitingPetInfo _petInfo : list) {
			String _objId = _petInfo.getObjId();
			if (_objId == null || _objId.length() == 0)
				continue;

			if (_objId.equals(objId))
				return true;
		}

		return false;
	}

	void loadVisits() {
		receivedPets.clear();
		waitingPets.clear();
		playingPets.clear();

		Context context = AppState.getInstance().getContext();
		String visitFilePath = getVisitFilePath(context);
		// The context's class loader is passed so the saved VisitingPetInfo objects can be
		// unparcelled; with no readable file, all three lists stay empty.
		Bundle bundle = FileUtils.readBundleFromFile(context.getClassLoader(), visitFilePath);
		if (bundle != null) {
			try {
				receivedPets = bundle.getParcelableArrayList("received");
				waitingPets = bundle.getParcelableArrayList("waiting");
				playingPets = bundle.getParcelableArrayList("playing");
			} catch (Throwable e) {
			}
		} 
		updateEmptyState();
	}

	void saveVisits() {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("received", receivedPets);
		bundle.putParcelableArrayList("waiting", waitingPets);
		bundle.putParcelableArrayList("playing", playingPets);
		Context context = AppState.getInstance().getContext();
		FileUtils.saveBundleToFile(bundle, this.getVisitFilePath(context));
	}

	/**
	 * Gets last visited pet info.
	 * 
	 * @return VisitingPetInfo
	 */
	public VisitingPetInfo getLastVisitedPetInfo() {
		// Checks received first, then waiting, then playing, returning the newest (last) entry of
		// the first non-empty list.
		if (empty)
			return null;

		int nCnt = receivedPets.size();
		if (nCnt > 0) {
			return receivedPets.get(nCnt - 1);
		}
		nCnt = waitingPets.size();
		if (nCnt > 0) {
			return waitingPets.get(nCnt - 1);
		}
		nCnt = playingPets.size();
		if (nCnt > 0) {
			return playingPets.get(nCnt - 1);
		}

		return null;
	}


	/**
	 * Gets currently playable pets
	 * 
	 * 유효기간이 지났거나 만료된 펫 정리, waitingPet의 상태 변환등을 담당
	 * 언제 이 함수가 호출되는지에 따라서 놀고 있을 펫들이 정해짐
	 * 
	 * @return VisitingPetInfo[]
	 */
	public VisitingPetInfo[] getPlayablePets() {
		if (empty)
			return null;

		// state 업데이트가 필요한지 확인
		boolean bUpdateState = false;
		// Drops playing pets from the front while their in-date is not positive, stopping at the
		// first positive one, so any entries behind it are kept.
		while (playingPets.size() > 0) {
			VisitingPetInfo playingPet = playingPets.get(0);
			if (playingPet.getInDate() > 0)
				break;

			bUpdateState = true;
			playingPets.remove(0);
		}

		// wait -> playing
		if (waitingPets.size() > 0) {
			for (VisitingPetInfo waitingPet : waitingPets) {
				// check if same pet is playing.
				if (hasSameObjId(waitingPet, playingPets)) {
					continue;
				}

				waitingPet.setInDate(PET_EXPIRE_TIME);
				playingPets.add(waitingPet);

			}
			waitingPets.clear();
			bUpdateState = true;
		}

		// The lists are saved only when something changed.
		if (bUpdateState) {
			saveVisits();
			updateEmptyState();
		}

		// empty is checked again because pruning may have emptied every list.
		if (empty)
			return null;

		return playingPets.toArray(new VisitingPetInfo[0]);
	}

	public VisitingPetInfo getRemainReceivedHello() {
		if (receivedPets.size() == 0)
			return null;
		// Returns the oldest received greeting, unlike getLastVisitedPetInfo, which returns the
		// newest.
		return receivedPets.get(0);
	}

	public void init() {
		this.loadVisits();
	}

	public void removePlayingPet(VisitingPetInfo petInfo) {
		playingPets.remove(petInfo);
		saveVisits();
		updateEmptyState();
	}

	public void removeReceivedHello(VisitingPetInfo petInfo) {
		for (VisitingPetInfo receivedPet : receivedPets) {
			if (receivedPet.isSameInfo(petInfo)) {
				// The loop exits right after removing, so the for-each iterator never continues
				// over the changed list; the empty flag needs no update since the entry only moves
				// between lists.
				receivedPets.remove(receivedPet);
				waitingPets.add(receivedPet);
				saveVisits();
				break;
			}
		}
	}

}
