/*
 * Receives a requested pet resource and, unless the activity is already destroyed or the resource
 * is null, passes it to the activity to fill the recommendation view.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.view.View

import com.qualavik.mylittlepet.pet.ObjResRequestListener
import com.qualavik.mylittlepet.pet.ObjResource

class PetRecommendBindDataListener(val activity: ArticleListActivity, val recommendView: View): ObjResRequestListener {
    override fun onObjResourceResult(resource: ObjResource?) {
        if (activity.isActivityDestroyed) return
        resource?.let {
            activity.updatePetRecommendItemView(recommendView, it)
        }
    }
}
