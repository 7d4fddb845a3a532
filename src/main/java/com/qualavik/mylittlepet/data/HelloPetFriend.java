/*
 * Describes a friend: identity, profile image, a list of FriendPet entries, heart total, owned
 * room numbers, default room and master grade. It is built either from JSON, with fallback keys
 * and two pet-list formats, or from a UserPetInfo with empty defaults. It round-trips through a
 * Parcel that starts with a format number. Badge counting treats repeated pet ids in the list as
 * badges, consults RawDataCache for pets that have a heart count, and sums four grouped ids. The
 * name helpers prefer the nickname and otherwise fall back to the first pet through PetUtils.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;

import util.JsonUtil;
import util.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelloPetFriend extends TaggedData implements Parcelable {
    String memberUid;
    String nickname;
    String profileImage;
    FriendPet[] pets;

    long    heart;
    String  rooms;
    int     defaultRoom;
    int masterGrade = 0;

    /**
     * Counts the entries in pets whose id equals findPetId, which must be non-null. With
     * bCheckBlingUrl true, the grouped ids add the others' counts, each computed with the flag
     * false so the recursion stops after one level. Example: "2011" appears once and "2012" twice,
     * and no pet has a heart count; countBadges("2011", true) gives 1 + 2 + 0 = 3. For "2010" the
     * sum holds only the other three ids' counts.
     */
    protected int countBadges(String findPetId, boolean bCheckBlingUrl) {
        int count = 0;
        if(pets == null) return 0;
        for(FriendPet info : pets) {
            if(findPetId.equals(info.getPetId()))
                count++;
        }

        // 하트 수가 있는 펫은 배지 5개를 모두 채운 것으로 판단
        if(count > 0) {
            RawDataBase petData = RawDataCache.getInstance().findPetData(findPetId);
            if(petData != null && petData.getHeartCnt() > 0) {
                count = 5;
            }
        }
        if(!bCheckBlingUrl) return count;

        // 2010 ~ 2013 은 서로의 배지를 합산함
        if("2010".equals(findPetId)) {
            return countBadges("2011", false) +
                    countBadges("2012", false) +
                    countBadges("2013", false);
        } else if("2011".equals(findPetId)) {
            return count +
                    countBadges("2012", false) +
                    countBadges("2013", false);
        } else if ("2012".equals(findPetId)) {
            return count +
                    countBadges("2011", false) +
                    countBadges("2013", false);
        } else if ("2013".equals(findPetId)) {
            return count +
                    countBadges("2011", false) +
                    countBadges("2012", false);
        }

        return count;
    }


    public String getHeartCountString() {
        return PetUtils.getHeartCountString(heart);
    }

    public String getLargetImageUrl() {
        return PetUtils.getLargePhotoUrl(profileImage);
    }

    public String getImageUrl() {
        return PetUtils.getPhotoUrl(profileImage);
    }

    public int getBadgeCountWithPetId(String findPetId) {
        return countBadges(findPetId, true);
    }

    /**
     * Scans from the end, and for each entry counts how often its id occurs at that position and
     * earlier. It returns the first entry whose count is 5 or less. Example: six entries all with
     * id A; index 5 counts 6 and is skipped, and index 4 counts 5 and is returned. Returns null
     * when pets is null or empty.
     */
    public FriendPet getLastBadgeInfo() {
        FriendPet hellPetInfo = null;
        if(pets == null) return null;
        for(int i = pets.length-1; i >= 0; i--) {
            FriendPet info = pets[i];
            String petId = info.getPetId();
            int nCount = 1;
            for(int j = i-1; j >= 0; j--) {
                if(petId.equals(pets[j].getPetId())) {
                    nCount++;
                }
            }
            if(nCount > 5) {
                if(hellPetInfo == null) hellPetInfo = info;
            } else {
                return info;
            }
        }

        return hellPetInfo;
    }

    /**
     * Joins at most the first two pet names with a comma. With more than two pets, the joined
     * names and the count left over go into a resource template; pets A, B and C give "A,B" and 1.
     * pets must be non-null here.
     */
    public String getPetNames() {
        if(pets.length == 0) return "";
        String petNames = null;
        int count = pets.length;
        for(int i=0; i<count; i++) {
            if(i == 0)
                petNames = pets[i].getPetName();
            else if(i == 2)
                break;
            else
                petNames += "," + pets[i].getPetName();
        }
        if(count > 2) {
            petNames = String.format(PetUtils.getResString(R.string.etc_ui_pet_list), petNames, count-2);
        }
        return petNames;
    }

    /**
     * rooms is a comma list and defaultRoom is a 1-based position into it, so it must be at least
     * 1. Example: rooms "3,7,9" with defaultRoom 2 compares roomNo with 7, while defaultRoom 4
     * returns false.
     */
    public boolean isRoomDefault(int roomNo) {
        if(StringHelper.isEmpty(rooms)) return false;
        String [] roomNos = rooms.split(",");
        if(defaultRoom > roomNos.length) return false;
        return roomNo == Integer.valueOf(roomNos[defaultRoom-1]) ? true : false;
    }

    public boolean hasRoomColor(int roomNo) {
        if(StringHelper.isEmpty(rooms)) return false;
        return StringHelper.containsString(rooms, "" + roomNo, 0);
    }

    /**
     * Returns the nickname when it is non-empty. Otherwise it passes the first pet's id and name,
     * or two nulls when there are no pets, to getPetParentName with the HTML flag false.
     */
    public String getName() {
        String petId = null;
        String petName = null;
        if(nickname != null && nickname.length() > 0)
            return nickname;
        else if(pets != null && pets.length > 0) {
            petId = pets[0].petId;
            petName = pets[0].petName;
        }

        return PetUtils.getPetParentName(petId, petName, false);
    }

    /**
     * Uses the same selection as getName, but wraps the nickname in an entity-escaped colored font
     * tag and asks getPetParentName for its HTML form.
     */
    public String getNameHtml() {
        String petId = null;
        String petName = null;
        if(nickname != null && nickname.length() > 0)
            return String.format("&lt;font color=\\'#ffce55\\'&gt;%1$s&lt;/font&gt;", nickname);
        else if(pets != null && pets.length > 0) {
            petId = pets[0].petId;
            petName = pets[0].petName;
        }

        return PetUtils.getPetParentName(petId, petName, true);
    }

    /**
     * memberUid tries "memberUid", then "regUid", then "friendUid". nickname and profileImage each
     * have one fallback key.
     */
    public HelloPetFriend(JSONObject jsObj) {
        memberUid = JsonUtil.getJsonString(jsObj, "memberUid");
        if(memberUid == null)
            memberUid = JsonUtil.getJsonString(jsObj, "regUid");
        if(memberUid == null)
            memberUid = JsonUtil.getJsonString(jsObj, "friendUid");
        nickname = JsonUtil.getJsonString(jsObj, "nickname");
        if(nickname == null)
            nickname = JsonUtil.getJsonString(jsObj, "friendName");
        profileImage = JsonUtil.getJsonString(jsObj, "profileImage");
        if(profileImage == null)
            profileImage = JsonUtil.getJsonString(jsObj, "imageUrl");
        String petIds = JsonUtil.getJsonString(jsObj, "petIds");
        String petNames = JsonUtil.getJsonString(jsObj, "petNames");
        heart = JsonUtil.getJsonInt(jsObj, "heart", 0);

        // "petIds" and "petNames" are parallel comma lists paired up to the shorter length, so
        // "1,2,3" with "A,B" yields two pets; "petNames" must be present when "petIds" is
        // non-empty. Otherwise a "pets" array of objects is read, and when that is absent too the
        // list is empty rather than null.
        if(petIds != null && petIds.length() > 0) {
            String [] petIdTokens = petIds.split(",");
            String [] petNameTokens = petNames.split(",");
            int count = Math.min(petIdTokens.length, petNameTokens.length);
            pets = new FriendPet[count];

            for(int i=0; i<count; i++) {
                pets[i] = new FriendPet(petIdTokens[i], petNameTokens[i]);
            }
        } else {
            JSONArray jsArray = JsonUtil.getJsonArray(jsObj, "pets");
            if(jsArray != null) {
                int count = jsArray.length();
                pets = new FriendPet[count];
                for(int i=0; i<count; i++) {
                    JSONObject petObj = JsonUtil.getJsonObject(jsArray, i);
                    pets[i] = new FriendPet(
                            JsonUtil.getJsonString(petObj, "petId"),
                            JsonUtil.getJsonString(petObj, "name")
                    );
                }
            } else {
                pets = new FriendPet[0];
            }
        }

        this.rooms = JsonUtil.getJsonString(jsObj, "rooms");
        // Defaults to 1 because isRoomDefault treats it as a 1-based position.
        this.defaultRoom = JsonUtil.getJsonInt(jsObj, "defaultRoom", 1);

        this.masterGrade = JsonUtil.getJsonInt(jsObj, "masterGrade", 0);
    }

    /**
     * Only the uid and name are copied, plus the image when info is a VisitingPetInfo. Everything
     * else gets the same defaults the JSON constructor uses when keys are missing, with an empty
     * pet list.
     */
    public HelloPetFriend(UserPetInfo info) {
        this.memberUid = info.getFriendUid();
        this.nickname = info.getFriendName();
        if(info instanceof VisitingPetInfo) {
            this.profileImage = ((VisitingPetInfo)info).getImageUrl();
        }
        this.heart = 0;
        this.pets = new FriendPet[0];
        this.rooms = null;
        this.defaultRoom = 1;
        this.masterGrade = 0;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public FriendPet [] getPets() {
        return pets;
    }

    public int getDefaultRoom() {
        return defaultRoom;
    }

    public int getMasterGrade() {
        return masterGrade;
    }

    /**
     * The format number written by writeToParcel comes first. Fields after the pet array are read
     * only when present: heart from format 2, rooms and defaultRoom from 3, masterGrade from 4.
     * Older data leaves heart 0, rooms null, defaultRoom 0 and masterGrade 0.
     */
    protected void readFromParcel(Parcel in) {
        int version = in.readInt();
        memberUid = in.readString();
        nickname = in.readString();
        profileImage = in.readString();

        int count = in.readInt();
        // The length is written separately so readTypedArray gets an array of the right size to
        // fill.
        pets = new FriendPet[count];
        in.readTypedArray(pets, FriendPet.CREATOR);

        if(version >= 2) {
            heart = in.readLong();
            if(version >= 3) {
                rooms = in.readString();
                defaultRoom = in.readInt();
                if(version >= 4) {
                    masterGrade = in.readInt();
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Always writes format 4 with every field. Any field added later needs a higher number
        // here and a matching version check in readFromParcel.
        dest.writeInt(4);
        dest.writeString(memberUid);
        dest.writeString(nickname);
        dest.writeString(profileImage);

        dest.writeInt(pets.length);
        dest.writeTypedArray(pets, 0);

        dest.writeLong(heart);
        dest.writeString(rooms);
        dest.writeInt(defaultRoom);
        dest.writeInt(masterGrade);
    }

    public HelloPetFriend(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HelloPetFriend createFromParcel(Parcel source) {
            return new HelloPetFriend((source));
        }

        @Override
        public HelloPetFriend[] newArray(int size) {
            return new HelloPetFriend[size];
        }
    };
}
