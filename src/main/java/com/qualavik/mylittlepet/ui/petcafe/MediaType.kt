/*
 * Lists media kinds: unknown, photo or web link.
 */
package com.qualavik.mylittlepet.ui.petcafe

enum class MediaType {
    Unknown,
    Photo,
    WebLink
}
