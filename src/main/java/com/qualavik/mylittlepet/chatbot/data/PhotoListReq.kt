/*
 * Pairs the view that a photo list request comes from with the article it is about.
 */
package com.qualavik.mylittlepet.chatbot.data

import android.view.View

import com.qualavik.mylittlepet.ui.petcafe.ArticleData

class PhotoListReq(val fromView: View, val articleData: ArticleData)
