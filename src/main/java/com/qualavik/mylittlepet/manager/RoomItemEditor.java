/*
 * Tracks an in-progress edit of one room's items. editingItems holds everything currently placed
 * during the edit, while addedItems, removedItems and modifiedItems record changes against the
 * room's saved contents. startEdit must run first to load the room and the stored cost mode.
 * addItem, removeItem and modifyItem maintain the lists, checkAddedItems assigns owned object ids
 * to new placements, and the get...String methods join each change list with commas. getNeededCost
 * prices only placements that have no owned object id.
 */
package com.qualavik.mylittlepet.manager;

import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.pet.ItemCategory;
import com.qualavik.mylittlepet.pet.ItemInfo;

import java.util.ArrayList;

import app.command.EventDispatcher;
import util.PrefStore;
import util.StringHelper;

public class RoomItemEditor {
	public enum CostMode
	{
		Heart,
		Cookie
	};
	
	static RoomItemEditor instance;
	public static RoomItemEditor getInstance() {
		if (instance == null)
			instance = new RoomItemEditor();
		return instance;
	}
	
	int roomNo;

	ArrayList<RoomItemInfo> editingItems = new ArrayList<RoomItemInfo>();
	ArrayList<RoomItemInfo> addedItems = new ArrayList<RoomItemInfo>();
	ArrayList<RoomItemInfo> removedItems = new ArrayList<RoomItemInfo>();
	ArrayList<RoomItemInfo> modifiedItems = new ArrayList<RoomItemInfo>();
	
	CostMode costMode = CostMode.Cookie;
	
	RoomItemEditor() {
	}
	
	void removeFromRemovedItems(RoomItemInfo ri) {
		for (RoomItemInfo removedItem : removedItems) {
			// Matches by object id and removes the first match; the break stops the loop before
			// the next iteration would throw ConcurrentModificationException after the removal.
			if (ri.getObjId().equals(removedItem.getObjId())) {
				removedItems.remove(removedItem);
				break;
			}
		}
	}
	
	public void addItem(RoomItemInfo ri) {
		// A new placement goes into both the change list and the working set, tagged with the
		// edited room number.
		addedItems.add(ri);
		editingItems.add(ri);
		ri.setRoomNo(roomNo);
	}
	
	// addedItems 중 이 방에 이미 있는 보유 아이템을 쓰게 된 항목은 modifiedItems로 이동함
	public void checkAddedItems() {
		ArrayList<RoomItemInfo> tempList = new ArrayList<RoomItemInfo>();
		
		for (RoomItemInfo added : addedItems) {
			if (added.getObjId() != null)
				continue;
			
			// Gives each new placement without an object id the first free owned copy, or null. If
			// that copy is already in this room's saved items, the placement is a re-placement of
			// an existing item: it is collected and later moved to modifiedItems and dropped from
			// removedItems, so it is reported as a modification rather than a removal plus an
			// addition.
			String uid = getAvailableItemUid(added.getItemId());
			added.setObjId(uid);
			if (uid != null && MyProfile.getRooms().findMyRoomByNo(roomNo).hasItemInfo(uid)) {
				tempList.add(added);
			}
		}

		// Moving happens in a second loop because removing from addedItems while iterating it
		// would throw ConcurrentModificationException.
		for (RoomItemInfo temp : tempList) {
			addedItems.remove(temp);
			modifiedItems.add(temp);

			removeFromRemovedItems(temp);
		}
	}
	
	public void clear() {
		editingItems.clear();
		addedItems.clear();
		removedItems.clear();
		modifiedItems.clear();
	}
	
	public RoomItemInfo[] getAddedItems() { return addedItems.toArray(new RoomItemInfo[0]); }
	public String getAddedItemsString(ArrayList<RoomItemInfo> myRoomList) {
		// Returns null rather than an empty string when nothing was added; two items give "a,b".
		if (addedItems.size() == 0)
			return null;
		
		StringBuffer buffer = new StringBuffer();
		for (RoomItemInfo item : addedItems) {
			if (buffer.length() > 0)
				buffer.append(',');
			item.writeToStringBuffer(buffer, false, myRoomList);
		}
		
		return buffer.toString();
	}
	
	public String getAvailableItemUid(String itemId) {
		// Example: owned copies A, B, C of one item; the edit already uses A and another room uses
		// B, so C is returned.
		ArrayList<String> idList = new ArrayList<String>();
		for (MyItemInfo item : MyProfile.getItems().getMyItemInfos()) {
			if (item.getItemId().equals(itemId)) {
				idList.add(item.getObjId());
			}
		}
		
		// editingItems 제거
		for (RoomItemInfo ri : editingItems) {
			String uid = ri.getObjId();
			if (itemId.equals(ri.getItemId()) && uid != null) {
				// remove(Object) drops one occurrence of that id.
				idList.remove(uid);
			}
		}
		
		// 사용중인 objId 제거
		for (String objId : idList.toArray(new String[0])) {
			// Iterates an array copy because idList is modified inside the loop.
			if (MyProfile.getRooms().isInUseRoomItem(objId, roomNo)) {
				idList.remove(objId);
			}
		}
		
		if (idList.isEmpty())
			return null;
		
		return idList.get(0);
	}
	
	public CostMode getCostMode() { return costMode; }
	public int getEditingItemCount(String itemID) {
		int ret = 0;
		for (RoomItemInfo info : editingItems) {
			if (itemID.equals(info.getItemId()))
				ret++;
		}
		// Placements in the working set plus what MyProfile.getRooms reports for this item and
		// room.
		ret += MyProfile.getRooms().getMyItemCount(itemID, roomNo);
		return ret;
	}
	
	public RoomItemInfo[] getModifiedItems() { return modifiedItems.toArray(new RoomItemInfo[0]); }
	public String getModifiedItemsString(ArrayList<RoomItemInfo> myRoomList) {
		if (modifiedItems.size() == 0)
			return null;
		
		StringBuffer buffer = new StringBuffer();
		for (RoomItemInfo item : modifiedItems) {
			if (buffer.length() > 0)
				buffer.append(',');
			item.writeToStringBuffer(buffer, false, myRoomList);
		}
		
		return buffer.toString();
	}
	
	public int getMyItemCount(String itemID) {
		MyItemInfo[] infos = MyProfile.getItems().getMyItemInfos();
		int ret = 0;
		for (MyItemInfo myInfo : infos) {
			if (myInfo.getItemId().equals(itemID)) {
				ret++;
			}
		}
		return ret;
	}
	
	public int getNeededCost() {
		int ret = 0;
		for (RoomItemInfo info : editingItems) {
			String itemID = info.getItemId();
			
			// Placements with an owned object id cost nothing; each other placement adds its
			// cookie or heart cost, for example two new items at 10 and 20 cookies give 30.
			if (!StringHelper.isEmpty(info.getObjId()))
				continue;
			
			RawDataItem temp = RawDataCache.getInstance().findItemData(itemID);
			ret += (costMode == CostMode.Cookie) ? temp.getCookieCost() : temp.getHeartCost();
		}
		return ret;
	}
	
	public RoomItemInfo[] getRemovedItems() { return removedItems.toArray(new RoomItemInfo[0]); }
	public String getRemovedItemsString() {
		if (removedItems.size() == 0)
			return null;
		
		StringBuffer buffer = new StringBuffer();
		for (RoomItemInfo item : removedItems) {
			if (buffer.length() > 0)
				buffer.append(',');
			
			item.writeToStringBuffer(buffer, true, null);
		}
		
		return buffer.toString();
	}
	
	public boolean hasItemCategory(ItemCategory cat) {
		boolean removed = true;
		for (RoomItemInfo removedItem : removedItems) {
			// Returns true if any added item has the category; otherwise false if any removed item
			// has it, and true when neither list mentions it.
			ItemCategory itemCat = ItemInfo.CREATOR.getItemCategoryFromUid(removedItem.getItemId());
			if (cat == itemCat) {
				removed = false;
				break;
			}
		}
		
		for (RoomItemInfo info : addedItems) {
			ItemCategory itemCat = ItemInfo.CREATOR.getItemCategoryFromUid(info.getItemId());
			if (cat == itemCat) {
				return true;
			}
		}
		
		return removed;
	}
	
	public boolean isModified() {
		return addedItems.size() > 0 || modifiedItems.size() > 0 || removedItems.size() > 0;
	}
	
	public void modifyItem(RoomItemInfo modItem) {
		// Items still in addedItems are already sent in full, so they are not tracked as modified;
		// remove-then-add keeps a single entry, moved to the end.
		if (addedItems.indexOf(modItem) == -1) {
			modifiedItems.remove(modItem);
			modifiedItems.add(modItem);
		}
	}
	
	public void removeItem(RoomItemInfo delItem) {
		// A saved item becomes a removal and leaves the modified list; an item added during this
		// edit simply leaves addedItems, so nothing is recorded for it.
		if (addedItems.indexOf(delItem) == -1) {
			removedItems.add(delItem);
			modifiedItems.remove(delItem);	// 기존 모디파이 목록에서 지우기
		} else { // 추가후 취소
			addedItems.remove(delItem);
		}
		
		editingItems.remove(delItem);
		delItem.setRoomNo(0);
	}
	
	public void setCostMode(CostMode mode) {
		costMode = mode;
		// Stored by ordinal, which startEdit reads back; reordering CostMode would change the
		// meaning of stored values.
		PrefStore.setConfigLong(AppState.getInstance().getContext(), "CostMode", mode.ordinal());
		EventDispatcher.getInstance().dispatchEvent(90, mode);
	}
	
	public void startEdit(UserRoomInfo info) {
		clear();
		
		// The default 1 is the ordinal of Cookie.
		int nTemp = (int)PrefStore.getConfigLong(AppState.getInstance().getContext(), "CostMode", 1);
		costMode = CostMode.values()[nTemp];
		roomNo = info.getRoomNo();
		RoomItemInfo[] lst = info.getItemInfos();
		// Adds the array's element references, so setRoomNo in addItem and removeItem acts on
		// those same objects.
		for (RoomItemInfo item : lst) {
			editingItems.add(item);
		}
	}
}
