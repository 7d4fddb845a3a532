/*
 * Lists three popup button kinds: OK, Cancel and Middle.
 */
package com.qualavik.appframework.popup

enum class PopupButtonType {
    OK,
    Cancel,
    Middle
}
