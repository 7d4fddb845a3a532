/*
 * Base for road pages; it gives subclasses the host activity cast to BaseAppActivity, or null when
 * none is attached.
 */
package com.qualavik.mylittlepet.ui.masterroad

import androidx.fragment.app.Fragment

import com.qualavik.mylittlepet.base.BaseAppActivity

open class RoadBaseFragment: Fragment() {

    protected fun getBaseActivity(): BaseAppActivity? {
        return activity as BaseAppActivity?
    }

}
