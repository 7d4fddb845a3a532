/*
 * Describes a pet visiting from another user, extending UserPetInfo with an action id, a message,
 * an image URL and a street-pet flag. It is built either from a JSON object or from Intent extras.
 * Both constructors fill the same fields and default a missing uid to "-1", the action id to "1"
 * and the message to "Hello!!". As a Parcelable, writeToParcel and readFromParcel must handle its
 * extra fields in the same order after the parent's fields.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.manager.PetUtils;

import org.json.JSONObject;

import util.JsonUtil;
import util.StringHelper;

public class VisitingPetInfo extends UserPetInfo {
    protected String actionId;
    protected String petMessage;
    protected String imageUrl;
    protected boolean streetPet;

    public VisitingPetInfo(JSONObject jsonObj) {
        String petUid = JsonUtil.getJsonString(jsonObj, "petUid");
        if (StringHelper.isEmpty(petUid))
            petUid = "-1";      // dummy objId item

        this.objId = petUid;
        this.userName = JsonUtil.getJsonString(jsonObj, "petName");
        this.petId = JsonUtil.getJsonString(jsonObj, "petId");
        // Visitors start with zero point and day and status 1, the same in both constructors.
        this.point = 0;
        this.day = 0;
        this.status = 1;
        // From JSON, only type "SC" marks a street pet; a missing type means not a street pet.
        this.streetPet = "SC".equals(JsonUtil.getJsonString(jsonObj, "type"));

        this.friendUid = JsonUtil.getJsonString(jsonObj, "friendUid");
        this.friendName = JsonUtil.getJsonString(jsonObj, "friendName");
        this.actionId = JsonUtil.getJsonString(jsonObj, "actionId");
        if (StringHelper.isEmpty(this.actionId))
            actionId = "1";

        this.petMessage = JsonUtil.getJsonString(jsonObj, "petMessage");
        if (StringHelper.isEmpty(this.petMessage))
            petMessage = "Hello!!";

        this.imageUrl = JsonUtil.getJsonString(jsonObj, "imageUrl");
    }

    /**
     * Lets Android recreate instances from a Parcel through the Parcel constructor; newArray
     * allocates VisitingPetInfo arrays.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {

        @Override
        public Object[] newArray(int size) {
            return new VisitingPetInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return new VisitingPetInfo(parcel);
        }
    };

    public VisitingPetInfo(Parcel src) {
        super(src);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        this.actionId = parcel.readString();
        this.petMessage = parcel.readString();
        // versionTag, inherited from the parent, selects the parcel layout. Without it, only
        // actionId and petMessage are read. With it, the image URL and an unused string follow.
        // The street flag is read only when the tag compares as a string at or after "v4"; for
        // example, "v3" gives false and "v4" reads the int.
        if (versionTag != null) {
            this.imageUrl = parcel.readString();
            parcel.readString();
            if (versionTag.compareTo("v4") >= 0)
                this.streetPet = (parcel.readInt() == 1);
            else
                this.streetPet = false;
        }
    }

    public VisitingPetInfo(Intent data) {
        String petUid = data.getStringExtra("petUid");
        if (StringHelper.isEmpty(petUid))
            petUid = "-1";      // dummy objId item

        this.objId = petUid;
        this.userName = data.getStringExtra("petName");
        this.petId = data.getStringExtra("petId");
        this.point = 0;
        this.day = 0;
        this.status = 1;
        // From an Intent the rule is reversed: anything but "FC", including a missing type, marks
        // a street pet.
        this.streetPet = !"FC".equals(data.getStringExtra("type"));

        this.friendUid = data.getStringExtra("friendUid");
        this.friendName = data.getStringExtra("friendName");
        this.actionId = data.getStringExtra("actionId");
        if (StringHelper.isEmpty(this.actionId))
            actionId = "1";

        this.petMessage = data.getStringExtra("petMessage");
        if (StringHelper.isEmpty(this.petMessage))
            petMessage = "Hello!!";

        this.imageUrl = data.getStringExtra("imageUrl");
    }

    public String getActionId() {
        return this.actionId;
    }

    @Override
    public String getFriendName() {
        if (!StringHelper.isEmpty(this.friendName))
            return friendName;

        // Without a stored friend name, a name is derived from the pet id and the pet name by
        // PetUtils.
        return PetUtils.getPetParentName(this.petId, this.userName, false);
    }

    public String getImageUrl() {
        return this.imageUrl != null ? this.imageUrl : null;
    }

    public String getPetMessage() {
        return this.petMessage;
    }

    /**
     * Equal when the uid, pet id and message match. The emptiness check makes an empty and a
     * non-empty message differ before equals is reached.
     */
    public boolean isSameInfo(VisitingPetInfo other) {
        if (!this.objId.equals(other.getObjId()))
            return false;

        if (!this.petId.equals(other.getPetId()))
            return false;

        if (StringHelper.isEmpty(this.petMessage) != StringHelper.isEmpty(other.getPetMessage()))
            return false;

        if (!this.petMessage.equals(other.getPetMessage()))
            return false;

        return true;
    }

    public boolean isStreetPet() {
        return this.streetPet;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.actionId);
        dest.writeString(this.petMessage);
        dest.writeString(this.imageUrl);
        // A null placeholder fills the slot that readFromParcel skips with its discarded
        // readString. The street flag goes last, as 1 or 0.
        dest.writeString(null);
        dest.writeInt(streetPet ? 1 : 0);
    }
}
