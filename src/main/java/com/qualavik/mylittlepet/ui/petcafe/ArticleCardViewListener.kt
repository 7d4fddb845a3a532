/*
 * Callbacks an ArticleCardView raises for like, delete, block and more-menu actions on itself.
 */
package com.qualavik.mylittlepet.ui.petcafe

interface ArticleCardViewListener {
    fun toggleLikeArticle(cardView: ArticleCardView)
    fun confirmDeleteCard(cardView: ArticleCardView)
    fun confirmBlockUser(cardView: ArticleCardView)
    fun showMorePopup(cardView: ArticleCardView)
}
