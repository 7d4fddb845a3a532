/*
 * Describes a ban: a period plus begin and end times, which arrive from JSON in seconds and are
 * kept in milliseconds. It checks whether the current server time lies inside that span and builds
 * a localized banned message from resource strings. Equality and hashing use all three values, and
 * all three go through Parcels.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppContext;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;

import util.DateTimeUtils;
import util.JsonUtil;

import org.json.JSONObject;

public class BanInfo implements Parcelable {
    int banPeriod;
    long banBeginDate;
    long banEndDate;

    public BanInfo(JSONObject node) {
        banPeriod = JsonUtil.getJsonInt(node, "banPeriod", 0);
        // Seconds from the server become milliseconds for comparison with server time, e.g. 60
        // becomes 60000. A missing key gives 0.
        banBeginDate = JsonUtil.getJsonLong(node, "banBeginDate", 0L) * 1000L;
        banEndDate = JsonUtil.getJsonLong(node, "banEndDate", 0L) * 1000L;
    }

    @Override
    public boolean equals(Object o) {
        if ( o == null )
            return false;

        BanInfo other = (BanInfo) o;
        // Equal only when period, begin and end all match. hashCode mixes the same three fields,
        // so equal objects hash alike.
        return (other.banPeriod == banPeriod && other.banBeginDate == banBeginDate && other.banEndDate == banEndDate);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * banPeriod + Long.hashCode(banBeginDate)) + Long.hashCode(banEndDate);
    }

    public long getBanBeginDate() {
        return banBeginDate;
    }

    public long getBanEndDate() {
        return banEndDate;
    }

    public int getBanPeriod() {
        return banPeriod;
    }

    public String getBannedMessage() {
        Context context = AppContext.getInstance().getContext();

        String day;
        // Any negative period shows the forever text. Otherwise the period is formatted into the
        // day string, followed by the end time from DateTimeUtils inside " [~ ...]".
        if ( banPeriod < 0 )
            day = context.getString(R.string.petcafe_ui_ban_forever);   // forever
        else {
            String banEndDate2 = DateTimeUtils.getEngTimeFormat(banEndDate, true);
            String banEndDate = String.format(" [~ %1$s]", banEndDate2);
            day = String.format(context.getString(R.string.petcafe_ui_ban_day), banPeriod) + banEndDate;
        }

        return String.format(context.getString(R.string.petcafe_alert_banned), day);
    }

    public boolean isBanForever() {
        // Only -1 or a period above 1000 counts as forever here. For example, 1001 counts while
        // 1000 and -2 do not.
        return banPeriod == -1 || banPeriod > 1000;
    }

    public boolean isBanPeriod() {
        long currentDate = ServerTimeUtil.getCurrentServerTime();
        // Both bounds are inclusive, in milliseconds, and compared with server time rather than
        // the device clock.
        return currentDate >= banBeginDate && currentDate <= banEndDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(banPeriod);
        dest.writeLong(banBeginDate);
        dest.writeLong(banEndDate);
    }

    public static final Creator<BanInfo> CREATOR = new Creator<BanInfo>() {
        @Override
        public BanInfo createFromParcel(Parcel in) {
            return new BanInfo(in);
        }

        @Override
        public BanInfo[] newArray(int size) {
            return new BanInfo[size];
        }
    };

    protected BanInfo(Parcel in) {
        banPeriod = in.readInt();
        banBeginDate = in.readLong();
        banEndDate = in.readLong();
    }
}
