/*
 * Holds one message in several country variants and picks the variant for the current country when
 * it is printed. Variants are stored by suffix, with the empty key as the default.
 * updateCurrentLocale sets the static countryCode that toString looks up, and toString falls back
 * to the default text. Every returned text passes through getGenderText. Gender, locale flag and
 * country code are static, so all instances share them and they should be set before messages are
 * shown.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;

import util.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

// 국가별 메세지 처리용

public class MString implements Parcelable {
    public enum Gender {
        Male,
        Female
    }

    /**
     * Maps a country code to its text; the empty-string key holds the default text used when no
     * variant matches.
     */
    HashMap<String, String> textsByLocale;

    static Gender userGender = Gender.Female;
	static boolean englishLocale = true;
	static String countryCode = "";

    /**
     * The text goes in only as the default, so toString returns it for any country code after
     * gender selection.
     */
    public MString(String text) {
        textsByLocale = new HashMap<>();
        textsByLocale.put("", text);
    }

    public MString(JSONObject json, String key) {
		textsByLocale = new HashMap<>();

        // With null JSON the map stays empty and toString returns null.
        if (json == null)
            return;

		// For key "title", the entry "title" becomes the default and "title_br" is stored under
		// "br"; other entries are ignored, and everything after the prefix is kept, so "title_a_b"
		// is stored under "a_b".
		String prefix = key + "_";
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String name = iter.next();
			if (name.equals(key)) {
				String text = JsonUtil.getJsonString(json, name);
				textsByLocale.put("", text);
			} else if (name.startsWith(prefix)) {
				String[] parts = name.split("_");
				String text = JsonUtil.getJsonString(json, name);
				textsByLocale.put(name.substring(prefix.length()), text);
			}
		}
	}

    protected MString(Parcel in) {
        textsByLocale = new HashMap<>();
        int numberOfLocale = in.readInt();
        for (int i = 0; i < numberOfLocale; i++) {
            String key = in.readString();
            String value = in.readString();
            textsByLocale.put(key, value);
        }
    }

    public static String getCountryCode() {
		return countryCode;
	}

    /**
     * For "M:he came F:she came", a male user gets "he came" and anyone else gets "she came". Text
     * without an M: prefix, or without an F: marker, is returned unchanged.
     */
    public static String getGenderText(String str) {
        if (str == null || str.length() == 0) {
            return str;
        } else if (str.startsWith("M:") || str.startsWith("m:")) {
            int idxF = str.indexOf("F:");
            if (idxF == -1)
                idxF = str.indexOf("f:");
            if (idxF == -1)
                return str;

            if (userGender == MString.Gender.Male) {
                return str.substring(2, idxF).trim();
            } else {
                return str.substring(idxF + 2).trim();
            }
        } else {
            return str;
        }
    }

    public static Gender getUserGender() {
        return userGender;
    }

    public static boolean isEnglishLocale() {
		return englishLocale;
	}

    public static boolean needGender() {
        return AppState.getInstance().getContext().getResources().getBoolean(R.bool.need_gender);
    }

    public static void setUserGender(Gender gender) {
        userGender = gender;
    }

    /**
     * Unsupported languages use the "us" entries. Portuguese maps to "br" whatever the device
     * country, and other languages map to the lowercased device country, e.g. KR becomes "kr".
     */
    public static void updateCurrentLocale(Context context)
    {
        englishLocale = ! context.getResources().getBoolean(R.bool.is_supported_language);
        if (englishLocale) {
            countryCode = "us";
        } else {
            if (Locale.getDefault().getLanguage().startsWith("pt"))
                countryCode = "br";
            else
                countryCode = Locale.getDefault().getCountry().toLowerCase();
        }
    }

	@Override
    public String toString() {
        // With countryCode "br" and only a default stored, the lookup misses and the default is
        // returned; when countryCode is empty the lookup already hits the default entry.
        String text = textsByLocale.get(countryCode);
        if (text == null && !"".equals(countryCode)) {
            return getGenderText(textsByLocale.get(""));
        }
        return getGenderText(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(textsByLocale.size());
		for (String localeCode : textsByLocale.keySet()) {
			String message = textsByLocale.get(localeCode);
			dest.writeString(localeCode);
			dest.writeString(message);
		}
    }

    public static final Creator<MString> CREATOR = new Creator<MString>() {
		@Override
        public MString createFromParcel(Parcel in) {
            return new MString(in);
        }

		@Override
        public MString[] newArray(int size) {
            return new MString[size];
        }
    };

}
