/*
 * Receives a requested pet resource and, unless the activity is destroyed or the resource is null,
 * fills the info view with it. The holder's articleData is read when the result arrives.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.view.View

import com.qualavik.mylittlepet.pet.ObjResRequestListener
import com.qualavik.mylittlepet.pet.ObjResource

class PetInfoBindDataListener(val activity: ArticleListActivity, val infoView: View, val holder: ArticleListActivity.PetInfoViewHolder): ObjResRequestListener {
    override fun onObjResourceResult(resource: ObjResource?) {
        if (activity.isActivityDestroyed) return
        resource?.let {
            activity.updatePetInfoItemView(infoView, holder.articleData, it)
        }
    }
}
