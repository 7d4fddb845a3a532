package com.qualavik.appframework.pattern

/** UI에 전달하는 명령 (명령 id와 부가 파라미터) */
class UICommand(val commandId: Int, val objParam: Any? = null, val intParam1: Int = 0, val intParam2: Int = 0) {
}
