/*
 * Collects the device, app and user details that ad requests carry. init fills the screen size,
 * package name, advertising id, version name and version code from a Context. Each loader catches
 * its own errors, so a failed lookup leaves that field at its default, and the completion callback
 * runs even after an exception. The public setters check their input, quietly ignore what they
 * reject and return the builder for chaining. getUserId supplies an id on demand, loading it from
 * SDK preferences or generating and saving a random UUID.
 */
package ly.persona.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public final class RequestBuilder {
    /**
     * Both setDateOfBirth forms use this pattern, so a stored date looks like "1990/05/17".
     */
    private final String dateFormat = "yyyy/MM/dd";
    private int screenWidth;
    private int screenHeight;
    private String packageName;
    private Integer age;
    private String gender;
    private String dateOfBirth;
    private String userId;
    private String appId;
    /**
     * These start as "" and 0, so the getters return them when init has not run or the lookup
     * failed.
     */
    private String advertisingId = "";
    private String versionName = "";
    private int versionCode = 0;

    public RequestBuilder() {
    }

    private void loadPackageName(Context context) {
        try {
            packageName = context.getPackageName();
        } catch (Throwable t) {
            PersonaLogger.logException(t);
        }
    }

    private RequestBuilder loadAdvertisingId(Context context) {
        try {
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and throws IllegalStateException on
            // the main thread, so init must run off it for an id to be found; on failure
            // advertisingId stays "".
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            advertisingId = info.getId();
            Log.w("TEST_MODE_ID", "Add TEST_MODE_ID: " + advertisingId + " to admin panel in order to use TEST_MODE");
        } catch (Throwable t) {
            PersonaLogger.logExceptionTagged("retrieveAdvertising", t);
        }

        return this;
    }

    private void loadScreenSize(Context context) {
        try {
            // Index 0 of the returned array is taken as the width and index 1 as the height.
            int[] size = Clock.getScreenSize(context);
            screenWidth = size[0];
            screenHeight = size[1];
        } catch (Throwable t) {
            PersonaLogger.logException(t);
        }
    }

    private void loadVersionName(Context context) {
        try {
            // Version name and code are fetched by separate calls, so a failure in one leaves the
            // other unaffected.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Throwable e) {
            PersonaLogger.logExceptionTagged("No package info: ", e);
        }
    }

    private void loadVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Throwable e) {
            PersonaLogger.logExceptionTagged("No package info: ", e);
        }
    }

    String getAdvertisingId() {
        return advertisingId;
    }

    String getVersionName() {
        return versionName;
    }

    public Integer getAge() {
        return age;
    }

    public String getAppId() {
        return appId;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getUserId() {

        // Order of precedence: a value from setUserId, then the one stored under "userId" in SDK
        // preferences, then a new random UUID saved there so later runs reuse it; if reading
        // preferences throws, userId stays null and the next call tries again.
        if (userId == null) {
            try {
                userId = SdkCore.getInstance().getPreferences().getString("userId", null);
                if (TextUtils.isEmpty(userId)) {
                    userId = UUID.randomUUID().toString();
                    SdkCore.getInstance().getPreferences().putString("userId", userId);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return userId;
    }

    String getGender() {
        return gender;
    }

    String getPackageName() {
        return packageName;
    }

    int getScreenHeight() {
        return screenHeight;
    }

    int getScreenWidth() {
        return screenWidth;
    }

    RequestBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * The loaders run in order on the calling thread, and completion runs in finally, so each call
     * fires it once whether or not a step throws; a null completion throws from there.
     */
    void init(final Context context, final Runnable completion) {
        try {
            loadScreenSize(context);
            loadPackageName(context);
            loadAdvertisingId(context);
            loadVersionName(context);
            loadVersionCode(context);
        } catch (Throwable t) {
            PersonaLogger.logExceptionTagged("builder setup: ", t);
        } finally {
            completion.run();
        }
    }

    public final RequestBuilder setAge(int age) {
        // Accepts 1 through 199; zero, negative values and 200 or more are ignored, e.g.
        // setAge(250) keeps any age set earlier.
        if (age > 0 && age < 200) {
            this.age = age;
        }

        return this;
    }

    public final RequestBuilder setDateOfBirth(String dateOfBirth) {
        if (!TextUtils.isEmpty(dateOfBirth)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
                // The string is stored as given, not reformatted; SimpleDateFormat is lenient by
                // default, so a value such as "1990/13/01" also parses and is kept.
                formatter.parse(dateOfBirth);  //will throw if the input date is malformed
                this.dateOfBirth = dateOfBirth;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return this;
    }

    //only accepts values "male" or "female"
    public RequestBuilder setGender(String gender) {
        // The caller's casing is kept, e.g. "MALE" is stored as "MALE"; any other value leaves
        // gender unchanged.
        if (!TextUtils.isEmpty(gender) &&
                (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female"))) {
            this.gender = gender;
        }

        return this;
    }

    public RequestBuilder setUserId(String userId) {
        // Null or empty ids are ignored, which leaves getUserId to load or generate one.
        if (!TextUtils.isEmpty(userId)) {
            this.userId = userId;
        }

        return this;
    }

    public RequestBuilder setDateOfBirth(int year, int month, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            // Calendar counts months from 0, so setDateOfBirth(1990, 4, 17) stores "1990/05/17".
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
            this.dateOfBirth = formatter.format(calendar.getTime());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return this;
    }
}
