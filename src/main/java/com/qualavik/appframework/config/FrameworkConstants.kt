/*
 * Holds shared constants for the framework: UI command ids, message ids, error codes, app string
 * ids, preference keys and event ids, all as compile-time values.
 */
package com.qualavik.appframework.config

object FrameworkConstants {

    const val UICMD_USER_BASE = 0
    /**
     * Common commands are numbered from 10000, e.g. UICMD_CLOSE_POPUP = 10000 + 1 = 10001, well
     * above UICMD_USER_BASE of 0.
     */
    const val UICMD_COMMON_BASE = 10000
    const val UICMD_CLOSE_POPUP = UICMD_COMMON_BASE + 1

    const val MSG_ID_PHOTO_RESULT = 1000
    const val MSG_ID_PHOTO_ALBUM_RESULT = 1001

    /**
     * ERR_SUCCESS is 0 and every failure code is in the 100 range.
     */
    const val ERR_SUCCESS = 0
    const val ERR_READ_FILE = 100
    const val ERR_WRITE_FILE = 101
    const val ERR_CONVERT_STRING = 102
    const val ERR_HTTP_ERROR = 103
    const val ERR_PACKET_ERROR = 104
    const val ERR_PARAM_ERROR = 105

    const val APP_STR_NO_CONNECTION = 1
    const val APP_STR_SERVER_ERROR = 2
    const val APP_STR_PACKET_ERROR = 3

    const val PREF_LATEST_APP_VERSION = "latestAppVersion2"
    const val PREF_FCM_TOKEN = "FCMToken"
    const val PREF_CAN_LOG = "canLog"



    const val EVT_ID_PRE_LOGOUT = 10000
    const val EVT_ID_POST_LOGOUT = 10001
    const val EVT_ID_FCM_TOKEN = 10002
    const val EVT_ID_CLOSE_ALL_ACTIVITY = 10003
    const val EVT_ID_APP_STATE_CHANGED = 10004
}
