/*
 * Chooses between list and detail presentation of an article.
 */
package com.qualavik.mylittlepet.ui.petcafe

enum class ArticleViewType {
    List, Detail,
}
