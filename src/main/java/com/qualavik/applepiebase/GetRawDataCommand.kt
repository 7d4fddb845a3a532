package com.qualavik.applepiebase

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand

/**
 * RawData 생성을 위해 서버로부터 데이터를 받아오는 command 클래스 <br>
 * Command 실행이 성공하고 나면 ProtocolResult 를 통해 RawData 객체를 생성한다.
 * @param url 요청 URL
 * @param orgCommand 원래의 command 객체
 * @param parseFunc 서버에서 넘어오는 ProtocolResult 를 이용하여 RawData 를 생성해 주는 method.
 */
class GetRawDataCommand(url: String, val orgCommand: JSONCommand, val parseFunc: (HelloPetProtocolResult) -> RawDataBase?) : JSONCommand(url) {
    /**
     * parseFunc 를 이용해 파싱된 RawData 객체.
     */
    var newRawData: RawDataBase? = null
        private set

    /**
     * 네트워크 처리가 완료되었을 때 호출된다.
     * ProtocolResult 를 통해 RawData 객체를 생성하고, 생성에 실패하면 에러 코드와 메시지를 설정한다.
     */
    override suspend fun handlePostCommandProc() {
        // The cast requires this command's result to be a HelloPetProtocolResult; any other type
        // throws ClassCastException.
        val protoResult = protocolResult as HelloPetProtocolResult
        newRawData = parseFunc(protoResult)
        // A null parse result becomes error 104, with resource string 3 (the invalid-format
        // message) as its text.
        if (newRawData == null) {
            errorCode = 104
            errorMsg = AppInstance.getAppResString(3)
        }
    }
}
