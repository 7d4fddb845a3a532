package com.qualavik.applepiebase

import com.qualavik.appframework.base.BaseApplication
import com.qualavik.appframework.popup.CommonPopupHandler

abstract class HellopetApplication : BaseApplication() {
    /** 디버깅 가능 상태 구현 */
    override val isDebuggable: Boolean get() = false

    /** 다이얼로그 팝업 핸들러 리턴 */
    override val commonPopupHandler: CommonPopupHandler get() = HellopetPopupHandler()

    /**
     * App Resource 에 등록된 문자열 알아내기
     * @param appStrConstant 문자열 정수 상수
     * @return 문자열. 지원하지 않는 상수이면 빈 문자열
     */
    override fun getAppResString(appStrConstant: Int): String {
        // Constants 1 to 3 map to the no-connection, server-error and invalid-format messages;
        // GetRawDataCommand uses 3 for parse failures. Any other value returns an empty string.
        return when (appStrConstant) {
            1 -> getString(R.string.json_err_no_connection)
            2 -> getString(R.string.json_err_server_error)
            3 -> getString(R.string.json_err_invalid_format)
            else -> ""
        }
    }
}
