// Stand-in for the AdColony SDK: user metadata sent with the app options.
package com.adcolony.sdk;

public class AdColonyUserMetadata {
    private int userAge;

    public AdColonyUserMetadata setUserAge(int age) {
        userAge = age;
        return this;
    }
}
