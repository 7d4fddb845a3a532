// Stand-in for Facebook's FacebookException, for the build and tests here.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
