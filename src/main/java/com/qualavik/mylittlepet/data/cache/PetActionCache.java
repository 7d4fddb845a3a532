/*
 * Tracks, for each pet id, the comma-separated action ids the user has for that pet, held as
 * UserPetActions rows in a map. The map is persisted in the "actions" section file as numbered
 * bundle entries plus a count. A server update either rebuilds the whole map or merges per pet,
 * appending only action ids not yet recorded. hasPetAction and getPetActionCount read the same
 * comma-separated string that the merge extends.
 */
package com.qualavik.mylittlepet.data.cache;

import android.os.Bundle;

import com.qualavik.mylittlepet.data.UserPetActions;

import util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtil;

public class PetActionCache  extends FileBackedCache {
    HashMap<String, UserPetActions> petActions;

    @Override
    protected void restoreState(Bundle bundle) throws Throwable {
        // Entries PAL_0 through PAL_{n-1} are read back. Each row is keyed again by its own pet
        // id, so the order written by saveState does not matter.
        int n = bundle.getInt("PAL_Cnt");
        petActions = new HashMap<>();
        for(int i=0; i<n; i++) {
            UserPetActions row = bundle.getParcelable("PAL_"+i);
            petActions.put(row.getPetId(), row);
        }
    }

    @Override
    protected void applyJson(JSONObject data, boolean bLogin) {
        JSONArray array = JsonUtil.getJsonArray(data, "data");
        if(array == null)
            return;
        int n = array.length();
        // Any isAll value other than exactly "N", including a missing one, rebuilds the map from
        // scratch.
        boolean bAll = (!"N".equals(JsonUtil.getJsonString(data, "isAll")));
        if(bAll) {
            petActions = new HashMap<>();
            for(int i=0; i<n; i++) {
                JSONObject jVal = JsonUtil.getJsonObject(array, i);
                UserPetActions row = new UserPetActions(jVal);
                petActions.put(row.getPetId(), row);
            }
        }
        else {
            if(petActions == null)
                petActions = new HashMap<>();
            for(int i=0; i<n; i++) {
                JSONObject jVal = JsonUtil.getJsonObject(array, i);
                String petId = JsonUtil.getJsonString(jVal, "petId");
                UserPetActions row = petActions.get(petId);
                // A pet not yet in the map takes the server row as it is; for a known pet, only
                // its action id string is changed.
                if(row == null) {
                    petActions.put(petId, new UserPetActions(jVal));
                }
                else {
                    String newActions = JsonUtil.getJsonString(jVal, "actionIds");
                    // An empty action list from the server clears the stored actions for that pet.
                    if(StringHelper.isEmpty(newActions)) {
                        row.setActionIds(null);
                    }
                    else {
                        // 아직 모르는 action 있는지 체크
                        ArrayList<String> arr = new ArrayList<>();
                        for(String s : newActions.split(",")) {
                            // Only ids the pet does not already have are collected. For example,
                            // stored "3,5" with incoming "5,7" appends just 7, giving "3,5,7".
                            if(!hasPetAction(petId, Integer.valueOf(s))) {
                                arr.add(s);
                            }
                        }
                        if(arr.size() > 0) {
                            // A separating comma is added only once the buffer holds something, so
                            // a pet with no stored ids gets no leading comma.
                            StringBuffer sb = new StringBuffer();
                            String cur = row.getActionIds();
                            if(cur != null) {
                                sb.append(cur);
                            }
                            for(String s : arr) {
                                if(sb.length() > 0)
                                    sb.append(',');
                                sb.append(s);
                            }
                            row.setActionIds(sb.toString());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void saveState(Bundle bundle) {
        int cnt = 0;
        // Rows are numbered in the map's iteration order, and the final count tells restoreState
        // how many to read.
        for (String petId : petActions.keySet()) {
            UserPetActions row = petActions.get(petId);
            bundle.putParcelable("PAL_" + cnt, row);
            ++cnt;
        }
        bundle.putInt("PAL_Cnt", cnt);
    }

    public int getPetActionCount(String petId) {
        if(petActions == null)
            return 0;
        UserPetActions row = petActions.get(petId);
        if(row == null)
            return 0;
        String s = row.getActionIds();
        if(s == null || s.length() == 0)
            return 0;

        // The count is the number of comma-separated entries, so "3,5,7" gives 3.
        String[] arr = s.split(",");
        return arr.length;
    }

    public boolean hasPetAction(String petId, int actionId) {
        if(petActions == null)
            return false;
        UserPetActions row = petActions.get(petId);
        if(row == null)
            return false;
        // Wrapping both strings in commas makes the match whole-id only. For example, ",3,12,"
        // does not contain ",1,". A null action list becomes ",null,", which matches no number.
        String actionIds = "," + row.getActionIds() + ",";
        String s = ","+actionId+",";
        int idx = actionIds.indexOf(s);
        return (idx != -1 );
    }

    @Override
    public String getSectionKey() {
        return "actions";
    }
}
