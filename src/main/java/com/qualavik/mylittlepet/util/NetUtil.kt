/*
 * Answers connectivity questions through ConnectivityManager's NetworkInfo calls.
 * isNetworkConnected checks one network type and backs is3GConnected and hasNoWifi, while
 * isInternetConnected checks only the active network. If a lookup throws, the stack trace is
 * printed and the method returns true.
 */
package com.qualavik.mylittlepet.util

import android.content.Context
import android.net.ConnectivityManager

object NetUtil {
    fun isNetworkConnected(context: Context, netType: Int): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A type the device has no NetworkInfo for counts as not connected.
            val networkInfo = connectivityManager.getNetworkInfo(netType) ?: return false
            return (networkInfo.isConnectedOrConnecting)
        } catch (error: Throwable) {
            error.printStackTrace()
        }
        return true
    }

    fun isInternetConnected(pContext: Context) : Boolean {
        try {
            val connectivityManager = pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.run {
                activeNetworkInfo?.isConnected ?: false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return true
    }

    fun is3GConnected(pContext: Context) : Boolean {
        if (this.isNetworkConnected(pContext, ConnectivityManager.TYPE_MOBILE))
            return true
        // WiMAX is checked only when mobile is neither connected nor connecting.
        return this.isNetworkConnected(pContext, ConnectivityManager.TYPE_WIMAX)
    }

    fun hasNoWifi(pContext: Context) : Boolean {
        return !this.isNetworkConnected(pContext, ConnectivityManager.TYPE_WIFI)
    }
}
