/*
 * Holds a title, description and image URL for a link, all required and changeable in place.
 */
package com.qualavik.mylittlepet.ui.petcafe

class LinkCache {
    var title: String
    var desc: String
    var imageUrl: String

    constructor(title: String, desc: String, imageUrl: String) {
        this.title = title
        this.desc = desc
        this.imageUrl = imageUrl
    }

    override fun toString(): String {
        // Formats as "title-…, desc-…, imageUrl-…".
        return String.format("title-%s, desc-%s, imageUrl-%s",
                title, desc, imageUrl)
    }
}
