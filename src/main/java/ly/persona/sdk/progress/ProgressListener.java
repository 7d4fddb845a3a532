package ly.persona.sdk.progress;

/**
 * Callbacks from CircularProgressView. onStart fires only in indeterminate mode. onProgressChanged
 * precedes onAnimatedProgress, and only determinate mode sends the latter.
 */
interface ProgressListener {

    /**
     * Called when the indeterminate animation starts.
     */
    void onStart();

    /**
     * Called when the progress indicator changes between indeterminate and determinate mode.
     * @param isIndeterminate True if the progress indicator is now indeterminate; false otherwise
     */
    void onIndeterminateChanged(boolean isIndeterminate);

    /**
     * Called when the progress indicator is setup with a new progress.
     * @param newProgress The new progress value. The change in progress may not have occured yet.
     */
    void onProgressChanged(float newProgress);

    /**
     * Called when the progress indicator has finished animating to a new progress value.
     * @param newProgress The new progress value.
     */
    void onAnimatedProgress(float newProgress);

}
