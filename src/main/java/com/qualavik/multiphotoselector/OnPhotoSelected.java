/*
 * Callback passed the PhotoSelectorView whose photo selection has changed.
 */
package com.qualavik.multiphotoselector;

public interface OnPhotoSelected {
    void onPhotoSelectChanged(PhotoSelectorView photoSelectorView);
}
