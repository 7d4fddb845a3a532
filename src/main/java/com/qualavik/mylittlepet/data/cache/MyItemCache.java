/*
 * Holds the items the user owns as an array of MyItemInfo, persisted in the "items" section file.
 * A server update either replaces the whole array or merges entries by object id, depending on the
 * "isAll" flag. A restore from the bundle is followed by checkDuplicated, which keeps the first
 * entry for each object id and saves the file if it dropped any. Lookups are linear scans over the
 * current array.
 */
package com.qualavik.mylittlepet.data.cache;

import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.manager.AppState;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtil;

public class MyItemCache extends FileBackedCache {
    MyItemInfo[] items;

    @Override
    protected void restoreState(Bundle bundle) throws Throwable {
        Parcelable[] rows = bundle.getParcelableArray("myItems");
        if(rows == null) {
            items = new MyItemInfo[0] ;
            return;
        }

        items = new MyItemInfo[rows.length];
        for(int i=0; i<rows.length; i++) {
            items[i] = (MyItemInfo) rows[i];
        }
        checkDuplicated();
    }

    @Override
    protected void applyJson(JSONObject data, boolean bLogin) {
        JSONArray array = JsonUtil.getJsonArray(data, "data");
        if(array == null)
            return;
        int n = array.length();
        // Any isAll value other than exactly "N", including a missing one, is treated as a full
        // replacement.
        boolean bAll = (!"N".equals(JsonUtil.getJsonString(data, "isAll")));
        try {
        if(bAll) {
            MyItemInfo[] all = new MyItemInfo[n] ;
            for(int i=0; i<n; i++) {
                JSONObject jVal = JsonUtil.getJsonObject(array, i);
                all[i] = new MyItemInfo(jVal);
            }
            items = all;
        }
        else {
            // In merge mode, an entry whose object id is already present replaces the old one in
            // place, and an unknown entry is appended. For example, [A, B] merged with [B', C]
            // gives [A, B', C].
            ArrayList<MyItemInfo> list = new ArrayList<MyItemInfo>();
            for(MyItemInfo info : items) {
                list.add(info);
            }
            for(int i=0; i<n; i++) {
                JSONObject jVal = JsonUtil.getJsonObject(array, i);
                MyItemInfo info = new MyItemInfo(jVal);
                int idx = indexOfItem(list, info.getObjId());
                if(idx == -1 ) {
                    list.add(info);
                }
                else {
                    // Removing and then inserting at the same index keeps the entry's original
                    // position in the list.
                    list.remove(idx);
                    list.add(idx, info);
                }
            }
            items = list.toArray(new MyItemInfo[0]);
        }
        } catch (JSONException e) {   // an entry without its id: the items stay as they were
            e.printStackTrace();
        }
    }

    public void checkDuplicated() {
        // 중복 데이터가 있으면 제거하고 파일에 저장한다
        if(items == null || items.length == 0)
            return;

        HashMap<String, Boolean> checkMap = new HashMap<>();
        ArrayList<MyItemInfo> arr = new ArrayList<>();
        for(MyItemInfo row : items) {
            // Rows are not null-checked here, unlike the blocked-user list. The first row seen for
            // each object id wins.
            if(! checkMap.containsKey(row.getObjId()) ) {
                arr.add(row);
                checkMap.put(row.getObjId(), true);
            }
        }

        if(arr.size() != items.length) {
            items = arr.toArray(new MyItemInfo[0]);
            saveToFile(AppState.getInstance().getContext());
        }
    }

    @Override
    protected void saveState(Bundle bundle) {
        bundle.putParcelableArray("myItems", items );
    }

    /**
     * Returns the list position of the first entry with that object id, or -1 when there is none.
     */
    int indexOfItem(ArrayList<MyItemInfo> list, String itemSid) {
        int n = list.size();
        for(int i = 0; i<n; i++) {
            MyItemInfo info = list.get(i);
            if(itemSid.equals(info.getObjId()))
                return i;
        }
        return -1;
    }

    /**
     * This matches on getItemId rather than the object id, so several owned entries can share one
     * item id and all of them are returned.
     */
    public MyItemInfo[] findMyItemInfos(String itemId) {
        ArrayList<MyItemInfo> list = new ArrayList<>();
        for(MyItemInfo info : items) {
            if(info.getItemId().equals(itemId))
                list.add(info);
        }
        return list.toArray(new MyItemInfo[0]);
    }

    public MyItemInfo[] getMyItemInfos() {
        // Returns the current array itself. Updates assign a new array, so a reference obtained
        // earlier keeps the old contents.
        return items;
    }
    @Override
    public String getSectionKey() {
        return "items";
    }
}
