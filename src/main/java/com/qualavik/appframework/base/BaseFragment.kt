/*
 * Fragment base that forwards loading-popup calls to its host BaseActivity, skipping them while no
 * activity is attached.
 */
package com.qualavik.appframework.base

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    val baseActivity: BaseActivity? get() = activity as BaseActivity?

    fun showLoadingPopupView() {
        baseActivity?.showLoadingPopupView()
    }

    fun hideLoadingPopupView() {
        baseActivity?.hideLoadingPopupView()
    }
}
