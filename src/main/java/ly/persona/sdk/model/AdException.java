/*
 * An exception that carries an integer error code alongside a message, a cause, or both. All three
 * constructors are private, so instances come only from the static create overloads. The string
 * constants are message texts for callers to pass as the message argument.
 */
package ly.persona.sdk.model;

/**
 * {@code AdException} class with error messages describes what has happened
 */
public final class AdException extends Exception {
    public static final String NO_INIT = "You should initialize sdk first.";
    public static final String GOOGLE_PLAY_ERROR = "Can't open Google Play";
    public static final String NO_TOKEN = "Token is empty";
    public static final String NO_NETWORK = "No network";
    public static final String WHILE_LOADING = "Error while loading";
    public static final String AD_IS_SHOWING = "Advertise already has been showed";
    public static final String AD_IS_INITIALIZED = "Advertise already has been initialized";
    public static final String AD_IS_LOADING = "This ad is loading now, please wait some while";
    public static final String AD_IS_NOT_SHOWING = "Please show an cached ad in order to load more";
    public static final String POPULATING_NATIVE_VIEW_ERROR = "Error on populating native view with data set";
    public static final String NO_APP_ID = "You need to setAppId() first";
    public static final String USE_LOAD_AD = "Use load() first before show()";
    public static final String NO_ADVERTISE = "No ads available now";
    public static final String NO_PLACEMENT_ID = "placementId should not be empty.";
    public static final String NO_OFFERS_APP_ID = "appId should not be empty.";
    /**
     * Set once by whichever constructor runs; no setter exists, so the code stays fixed for the
     * exception's life.
     */
    private int errorCode;

    private AdException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * With only a cause, Exception uses cause.toString() as the message, or null when the cause is
     * null.
     */
    private AdException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    private AdException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Each create overload forwards unchanged to the private constructor with the same parameters.
     */
    public static AdException create(int errorCode, String message) {
        return new AdException(errorCode, message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static AdException create(int errorCode, Throwable cause) {
        return new AdException(errorCode, cause);
    }

    public static AdException create(int errorCode, String message, Throwable cause) {
        return new AdException(errorCode, message, cause);
    }

}
