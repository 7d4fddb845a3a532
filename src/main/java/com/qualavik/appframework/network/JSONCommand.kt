/*
 * Runs one HTTP request that expects JSON, or skips the network and uses test data given directly
 * or loaded from an asset. It then turns that JSON into a ProtocolResult through
 * AppInstance.protocolHandler, or wraps it unchanged when no handler is set. handleCommandProc
 * drives the flow: it loads the test asset, parses the test data or runs the request (whose
 * parseResponseBody parses on success), runs the inherited callback, then refreshes raw data. The
 * builder setters must be called before handleCommandProc, and getBody or getBodyArray are read
 * after it.
 */
package com.qualavik.appframework.network

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class JSONCommand(url: String) : HttpCommand(url, ResultType.JSONObject)
{
    /**
     * Set by parseJSONResult or copyResult; stays null before parsing, or when the handler's
     * parseProtocol returns null.
     */
    var protocolResult: ProtocolResult? = null
        protected set

    /**
     * Runs at construction, so handler defaults and headers exist before callers chain more
     * settings; User-Agent is added only when the handler supplies one.
     */
    init {
        // 프로토콜에 정의된 기본값을 넣어준다.
        AppInstance.protocolHandler?.initDefaultJSONCommandParams(this)
        AppInstance.protocolHandler?.userAgent?.let {
            header("User-Agent", it)
       }
        header("Accept", "text/html, */*");
        header("Accept-Encoding", "gzip")
    }

    fun getBody() : JSONObject {
        // Gives an empty JSONObject when nothing was parsed or the body is not an object, for
        // example a JSONArray.
        return protocolResult?.bodyData as? JSONObject ?: JSONObject()
    }

    fun getBodyArray() : JSONArray {
        // Unlike getBody, throws when protocolResult is still null; a body that is not an array
        // gives an empty JSONArray.
        return protocolResult!!.bodyData as? JSONArray ?: JSONArray()
    }

    fun getResultData() : Any {
        return result!!
    }

    /**
     * When set, parseJSONResult replaces result with JSONUtil.parseDataObject of the body, and a
     * null conversion raises JSONException.
     */
    fun resultClass(value: Class<*>) : JSONCommand {
        this._resultClass = value
        return this
    }

    /**
     * Data set here bypasses the network and also stops the test asset from being read.
     */
    fun testResultData(resultData: JSONObject) : JSONCommand {
        this._testResponseData = resultData
        return this
    }

    fun testResult(assetName: String?) : JSONCommand {
        _testAssetName = assetName
        return this
    }

    /**
     * Copies only the parsed result and status fields, not result or the test settings.
     */
    fun copyResult(srcCommand: JSONCommand) {
        this.protocolResult = srcCommand.protocolResult
        this.errorCode = srcCommand.errorCode
        this.errorMsg = srcCommand.errorMsg
        this.statusCode = srcCommand.statusCode
    }

    enum class RequestErrorType {
        UnknownHost,
        Timeout,
        PacketError,
        Etc,
        RawDataError
    }

    private var _resultClass: Class<*>? = null
    private var _testAssetName: String? = null
    private var _testResponseData: JSONObject? = null

    /**
     * Reads the asset at most once and only if no test data was set; on an IOException or invalid
     * JSON the data stays null, so the real request runs instead.
     */
    private fun loadTestAsset() {
        if ( _testAssetName != null && _testResponseData == null) {
            val assets = AppInstance.context.resources.assets
            var data: JSONObject? = null
            var istm: InputStream? = null

            try {
                istm = assets.open(_testAssetName!!)
                val strData = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val n = istm.read(buffer)
                    if (n == -1) break
                    strData.write(buffer, 0, n)
                }

                try {
                    // Kotlin's String(ByteArray) decodes as UTF-8.
                    data = JSONObject(String(strData.toByteArray()))
                } catch (e: JSONException) {
                }

                _testResponseData = data
            } catch (e: IOException) {
                e.printStackTrace()
            }

            FileUtil.safeCloseInputStream(istm)
        }
    }

    override suspend fun handleCommandProc() {
        // 테스트 asset이 지정되어 있으면 읽어들인다.
        loadTestAsset()

        // 테스트 결과가 있으면 요청으로 넘어가지 않고 바로 success처리
        if (_testResponseData != null) {
            // Assigning result directly lets parseJSONResult treat test data like a network reply.
            result = _testResponseData!!
            parseJSONResult()
        }
        else {
            super.handleCommandProc()
        }

        if (isSucceeded)
            // The callback runs after parsing, so it can read protocolResult and the converted
            // result.
            _threadProc?.let { it(this) }

        // 프로토콜 핸들러가 필요로 하면 raw data를 갱신한다.
        AppInstance.protocolHandler?.let { handler->
            protocolResult?.let {
                // The update runs only with a handler and a parsed protocolResult;
                // handleCommandProc stays suspended until updateRawData returns.
                if ( handler.needUpdateRawData(this) )
                    handler.updateRawData(this)
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    override fun parseResponseBody(response: Response) {
        super.parseResponseBody(response)
        // JSON parsing is skipped when the inherited parsing did not succeed, so that error state
        // stays as it is.
        if (isSucceeded) {
            parseJSONResult()
        }
    }

    private fun parseJSONResult() {
        if ( AppInstance.protocolHandler != null ){
            // parseProtocol may throw JSONException; the handler's errorCode and errorMsg then
            // overwrite the HTTP-level ones.
            protocolResult = AppInstance.protocolHandler?.parseProtocol(url, result as JSONObject)
            protocolResult?.let {
                this.errorCode = it.errorCode
                this.errorMsg = it.errorMsg
                // data 처리
                _resultClass?.let { resultClass->
                    result = JSONUtil.parseDataObject(resultClass, it.bodyData!!)
                    if (this.result == null)
                        throw JSONException("Parse Error!!")
                }
            }
        }
        else {
            // Without a handler, the whole object is both response and body, with code 0 and "OK".
            protocolResult = ProtocolResult( 0, "OK", result as JSONObject,
                result as JSONObject )
        }
    }

    override fun preProcessResponseBodyString(body: String): String {
        // 서버 응답 파일 내용의 특수 처리가 필요한 경우 프로토콜에 따라 처리
        return AppInstance.protocolHandler?.preProcessResponseBodyString(body) ?: body
    }
}
