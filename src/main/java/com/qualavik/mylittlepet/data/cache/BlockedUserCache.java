/*
 * Keeps the set of blocked member uids as an array of BlockedUser rows and persists it through the
 * base file cache under the "blocks" section. Rows come from the saved bundle on load, from a
 * comma-separated "blockList" string on a server update, or one at a time through addBlockUser.
 * addBlockUser also saves the file and dispatches event 71 with the uid. After a restore, null
 * slots and rows with a repeated object id are pruned by checkDuplicated.
 */
package com.qualavik.mylittlepet.data.cache;

import android.os.Bundle;
import android.os.Parcelable;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.data.BlockedUser;
import com.qualavik.mylittlepet.manager.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

import util.JsonUtil;

public class BlockedUserCache extends FileBackedCache {
    BlockedUser[] blockedUsers;

    /**
     * A uid already in the list returns here, before any save or event. Otherwise the array is
     * rebuilt with one extra row, so each add copies the whole list.
     */
    public void addBlockUser(String memberUid) {
        if( isBlockedUser(memberUid) ) {
            // 이미 등록된 멤버
            return;
        }

        ArrayList<BlockedUser> users;
        if(blockedUsers == null || blockedUsers.length == 0) {
            users = new ArrayList<>();
        }
        else {
            users = new ArrayList<>(Arrays.asList(blockedUsers));
        }
        BlockedUser row = new BlockedUser(memberUid);
        users.add(row);
        blockedUsers = users.toArray(new BlockedUser[0]);

        // The file is written before the event goes out, so listeners run after the new row is
        // already persisted.
        saveToFile(AppState.getInstance().getContext() );
        EventDispatcher.getInstance().dispatchEvent(71, memberUid);
    }


    @Override
    protected void restoreState(Bundle bundle) throws Throwable {
        // A null bundle is accepted and yields an empty list. The base class relies on this when
        // it falls back to restoreState(null) after a failed load.
        Parcelable[] rows = bundle == null ? null : bundle.getParcelableArray("myBlocks");
        if(rows == null) {
            blockedUsers = new BlockedUser[0] ;
            return;
        }

        blockedUsers = new BlockedUser[rows.length];
        for(int i=0; i<rows.length; i++) {
            BlockedUser b = (BlockedUser) rows[i];
            blockedUsers[i] = b;
        }
        checkDuplicated();
    }

    @Override
    protected void applyJson(JSONObject data, boolean bLogin) {
        // The server list replaces the previous one wholesale. For example, "a,,b" splits into
        // three slots, and the empty middle slot stays null in the array; the lookup methods skip
        // null slots.
        String strBlockIDs = JsonUtil.getJsonString(data, "blockList", "" );
        if(strBlockIDs == null)
            return;
        String[] arrBlocks = strBlockIDs.split(",");
        int cnt = arrBlocks.length;
        blockedUsers = new BlockedUser[cnt] ;
        for(int i=0; i<cnt; i++) {
            if(arrBlocks[i].length() > 0 ) {
                BlockedUser b = new BlockedUser(arrBlocks[i]);
                blockedUsers[i] = b;
            }
        }

    }

    public void checkDuplicated() {
        // 중복 데이터가 있으면 제거하고 파일에 저장한다
        if(blockedUsers == null || blockedUsers.length == 0)
            return;

        HashMap<String, Boolean> checkMap = new HashMap<>();
        ArrayList<BlockedUser> arr = new ArrayList<>();
        for(BlockedUser row : blockedUsers) {
            // Rows are deduplicated by getObjId, while isBlockedUser matches on getMemberUid. The
            // first row with each object id is kept.
            if(row != null && ! checkMap.containsKey(row.getObjId()) ) {
                arr.add(row);
                checkMap.put(row.getObjId(), true);
            }
        }

        // The file is rewritten only when something was dropped, so a clean restore causes no
        // extra write.
        if(arr.size() != blockedUsers.length) {
            blockedUsers = arr.toArray(new BlockedUser[0]);
            saveToFile(AppState.getInstance().getContext());
        }
    }

    @Override
    protected void saveState(Bundle bundle) {
        bundle.putParcelableArray("myBlocks", blockedUsers );
    }

    public boolean isBlockedUser(String memberUid) {
        if(memberUid == null || memberUid.length() == 0 )
            return false;
        if(blockedUsers == null || blockedUsers.length == 0)
            return false;

        for( BlockedUser b : blockedUsers ) {
            if( b != null && b.getMemberUid() != null && b.getMemberUid().equals(memberUid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getSectionKey() {
        return "blocks";
    }
}
