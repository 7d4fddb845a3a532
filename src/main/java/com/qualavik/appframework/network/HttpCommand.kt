/*
 * Sends one HTTP request through a shared OkHttp client and turns the response into a typed
 * result, running on the IO dispatcher of ThreadCommand. Callers chain header() and
 * param()/zipParam() to collect headers and post fields, then call execute(), which logs the URL
 * and hands off to handleCommandProc. That method builds the request, encodes the body as a form
 * or multipart body, runs the call, and records statusCode, errorCode and errorMsg before
 * parseResponseBody fills result according to resultType. The field call is shared with cancelJob,
 * which can run on another thread, so both lock on this.
 */
package com.qualavik.appframework.network

import android.graphics.Bitmap
import android.net.Uri
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * resultType decides which Kotlin type parseResponseBody stores in result, and so which get*Result
 * accessor can read it without a cast failure.
 */
open class HttpCommand(val url: String, private val resultType: ResultType): ThreadCommand() {

    /**
     * Stays null until the first param call, so a command with no params sends no body and OkHttp
     * keeps its default GET.
     */
    private var postParams: ArrayList<PostParam>? = null
    private var headers: HashMap<String,String>? = null
    /**
     * Written in handleCommandProc and read by cancelJob under the same lock, so a cancel can
     * reach the in-flight call.
     */
    private var call: Call? = null

    var result: Any? = null
        protected set
    /**
     * Starts at 200 and only changes once a response arrives, so a failure before any response
     * leaves it at 200.
     */
    var statusCode: Int = 200
        protected set

    init {
        this._dispatcher = Dispatchers.IO
    }
    /**
     * Repeating a key replaces its earlier value, because the map holds one value per key.
     */
    fun header(key: String, value: String): HttpCommand {
        if (headers == null) {
            headers = HashMap<String, String>()
        }
        headers?.put(key, value)
        return this
    }

    override fun execute(): Command {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Execute Url : $url")

        return super.execute()
    }

    override fun cancelJob() {
        // 다른 thread 에서 실행될 수 있으므로 Synchronized 를 걸어준다
        synchronized(this) {
            try {
                // Cancelling makes the blocking execute() in handleCommandProc throw; that
                // exception is then ignored there because isCancelled is checked.
                call?.cancel()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Lazily creates postParams so every param overload can append without a null check.
     */
    private val postParamList: ArrayList<PostParam>
        get() {
            if (postParams == null) {
                postParams = ArrayList<PostParam>()
            }
            return postParams!!
        }

    fun param(name: String, value: String): HttpCommand {
        postParamList.add(PostParam(name, PostParamType.String, value, "text/plain"))

        if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "param - $name : $value")
        return this
    }

    /**
     * quality goes to Bitmap.compress; the Android PNG encoder ignores it, so it only matters when
     * toPng is false and JPEG is used.
     */
    fun param(name: String, filename: String, bitmap: Bitmap, toPng: Boolean, quality: Int = 85): HttpCommand {
        val listParam = postParamList

        // The bitmap is kept as is and compressed only when the multipart body is built in
        // addParams.
        listParam.add(PostParam(name, PostParamType.Bitmap, bitmap, if (toPng) "image/png" else "image/jpeg", filename, quality))

        if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "param - $name : Bitmap")
        return this
    }

    fun param(name: String, filename: String, file: File, mimeType: String = "application/octet-stream"): HttpCommand {
        postParamList.add(PostParam(name, PostParamType.File, file, mimeType, filename))

        if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "param - $name : File($filename)")
        return this
    }

    fun param(name: String, filename: String, fileUri: Uri, mimeType: String = "application/octet-stream"): HttpCommand {
        postParamList.add(PostParam(name, PostParamType.FileUri, fileUri, mimeType, filename))

        if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "param - $name : Uri($fileUri)")
        return this
    }

    fun param(name: String, filename: String, bytes: ByteArray, mimeType: String = "application/octet-stream"): HttpCommand {
        postParamList.add(PostParam(name, PostParamType.Bytes, bytes, mimeType, filename))

        if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "param - $name : Bytes(${bytes.size})")
        return this
    }

    /**
     * The bytes are stored raw and gzip-compressed only in addParams, so the log shows the size
     * before compression.
     */
    fun zipParam(name: String, filename: String, bytes: ByteArray, mimeType: String = "application/octet-stream"): HttpCommand {
        postParamList.add(PostParam(name, PostParamType.GZip, bytes, mimeType, filename))

        if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "param - $name : ZipBytes(${bytes.size})")
        return this
    }

    private fun gzipBytes(bytes: ByteArray): ByteArray {
        var oss0: ByteArrayOutputStream? = null
        var oss1 : ByteArrayOutputStream? = null
        var zipStream: GZIPOutputStream
        val result: ByteArray

        try {
            oss0 = ByteArrayOutputStream(bytes.size)
            zipStream = GZIPOutputStream(oss0)
            zipStream.write(bytes)
            // The GZIP stream must be closed before toByteArray so the deflate data and trailer
            // are flushed into oss0.
            zipStream.close()
            result = oss0.toByteArray()
        }
        catch(e: IOException) {
            e.printStackTrace()
            // Rethrown so that initPostBody fails and handleCommandProc reports errorCode 105.
            throw e
        }
        FileUtil.safeCloseOutputStream(oss1)
        FileUtil.safeCloseOutputStream(oss0)
        return result
    }

    /**
     * An empty list returns true, so a command whose params were all dropped by a protocol handler
     * still posts an empty FormBody.
     */
    protected open fun hasOnlyStringPostParam(params: ArrayList<PostParam>): Boolean {
        for (param in params) {
            if (param.paramType != PostParamType.String) {
                return false
            }
        }
        return true
    }

    private fun initHeader(request: Request.Builder) {
        if (headers != null) {
            // Each stored header is added once, with addHeader, in the order of the map's keys.
            for (key in headers!!.keys) {
                val value = headers!!.get(key)
                if (value != null) {
                    request.addHeader(key, value)
                }
            }
        }
    }

    private fun bitmapToBytes(bitmap: Bitmap, mimeType: String, quality: Int): ByteArray {
        val oss = ByteArrayOutputStream()
        // Only the exact string "image/png" selects PNG; any other mime type is compressed as
        // JPEG.
        when (mimeType) {
            "image/png" -> {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, oss)
            }
            else -> {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, oss)
            }
        }
        val result = oss.toByteArray()
        oss.close()
        return result
    }

    private fun initPostBody(request: Request.Builder) {
        val handler = AppInstance.protocolHandler
        // A registered protocol handler may rewrite, add or remove params before encoding; its
        // return value fully replaces postParams.
        val params = if (handler != null) handler.processParams(postParams) else postParams

        // Body 부분을 결정
        if (params != null) {
            // Only all-string params give a urlencoded form; one file, bytes or bitmap param
            // switches every field, strings included, to multipart/form-data.
            if(hasOnlyStringPostParam(params)) {
                val bodyBuilder = FormBody.Builder()
                for (param in params) {
                    // Safe cast only because hasOnlyStringPostParam confirmed every param is a
                    // String type.
                    bodyBuilder.add(param.name, param.data as String)
                }
                request.post(bodyBuilder.build())
            }
            else {
                val bodyBuilder = MultipartBody.Builder()
                bodyBuilder.setType(MultipartBody.FORM)
                for (param in params) {
                    addParams(param, bodyBuilder)
                }
                request.post(bodyBuilder.build())
            }
        }
    }

    /**
     * Each branch casts data to the type its paramType promises; a mismatch throws here and
     * becomes errorCode 105.
     */
    private fun addParams(param: PostParam, builder: MultipartBody.Builder) {
        when(param.paramType) {
            PostParamType.String -> {
                builder.addFormDataPart(param.name, param.data as String)
            }
            PostParamType.Bytes -> {
                val body = RequestBody.create(param.mimeType.toMediaTypeOrNull(), param.data as ByteArray)
                builder.addFormDataPart(param.name, param.filename, body)
            }
            PostParamType.File -> {
                val body = RequestBody.create(param.mimeType.toMediaTypeOrNull(), param.data as File)
                builder.addFormDataPart(param.name, param.filename, body)
            }
            PostParamType.GZip -> {
                val body = RequestBody.create(param.mimeType.toMediaTypeOrNull(), gzipBytes(param.data as ByteArray))
                builder.addFormDataPart(param.name, param.filename, body)
            }
            PostParamType.Bitmap -> {
                val body = RequestBody.create(param.mimeType.toMediaTypeOrNull(), bitmapToBytes(param.data as Bitmap, param.mimeType, param.quality) )
                builder.addFormDataPart(param.name, param.filename, body)
            }
            PostParamType.FileUri -> {
                // A null read from the Uri fails the force-unwrap, so an unreadable Uri ends as
                // errorCode 105 rather than an empty part.
                val body = RequestBody.create(param.mimeType.toMediaTypeOrNull(), FileUtil.readFromUri(param.data as Uri)!! )
                builder.addFormDataPart(param.name, param.filename, body)
            }
        }
    }

    /**
     * Three outcomes set the error fields: body build failure gives 105, a non-success status
     * gives 3, and a thrown call or parse gives 104.
     */
    override suspend fun handleCommandProc() {
        var response: Response? = null
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        initHeader(requestBuilder)
        try {
            initPostBody(requestBuilder)
        }
        catch(e: Throwable) {
            e.printStackTrace()
            errorCode = 105
            errorMsg = getExceptionMessage(e)
            // Returns before any call is created, so cancelJob has nothing to cancel and
            // statusCode stays 200.
            return
        }

        // 다른 thread 에서 실행될 수 있으므로 Synchronized 를 걸어준다
        synchronized(this) {
            // Created under the lock so a concurrent cancelJob sees either no call or the complete
            // one.
            call = getHttpClient().newCall(requestBuilder.build())
        }

        try {
            response = call?.execute()
            response?.apply {
                statusCode = code
                // isSuccessful covers status codes 200 to 299; for example a 404 sets statusCode
                // 404 and errorCode 3 and skips parsing.
                if (!isSuccessful) {
                    errorCode = 3
                    errorMsg = getNetworkErrorMsg(code)

                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_COMM, errorMsg!!)
                    }
                } else {
                    try {
                        parseResponseBody(this)
                    }
                    catch (e: Throwable) {
                        if (Logger.canLog) {
                            Logger.writeLog(Logger.TAG_COMM, e.stackTraceToString())
                        }
                        errorCode = 104
                        errorMsg = getExceptionMessage(e)
                    }
                }
            }
        }
        catch (e: Throwable) {
            // 취소로 인한 예외는 에러로 처리하지 않는다
            if (!isCancelled) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_COMM, e.stackTraceToString())
                }
                errorCode = 104
                errorMsg = getExceptionMessage(e)
            }
        }
        finally {
            // Closing the response frees the connection in both the success and failure paths,
            // even if the body was not read.
            response?.close()
        }
    }

    protected open fun parseResponseBody(response: Response) {
        // A cancel that lands after the response arrives leaves result untouched.
        if(isCancelled) return

        result = when(resultType) {
            ResultType.String -> preProcessResponseBodyString(response.body!!.string())
            ResultType.Bytes -> preProcessResponseBodyBytes(response.body!!.bytes())
            ResultType.JSONObject -> JSONObject(preProcessResponseBodyString(response.body!!.string()))
            ResultType.JSONArray -> JSONArray(preProcessResponseBodyString(response.body!!.string()))
            else -> null
        }

        if (Logger.canLog && result != null) Logger.writeLog(Logger.TAG_COMM, result.toString())
    }

    /**
     * Each accessor casts result directly and throws if result is null or was produced for a
     * different resultType.
     */
    fun getStringResult(): String {
        return result as String
    }

    fun getJSONObjectResult(): JSONObject {
        return result as JSONObject
    }

    fun getJSONArrayResult(): JSONArray {
        return result as JSONArray
    }

    fun getBytesResult(): ByteArray {
        return result as ByteArray
    }

    companion object {
        private var httpClient: OkHttpClient? = null
        private var connectTimeout = 20000L
        private var readTimeout = 30000L
        private var networkErrorMsg: String = "Network Error([CODE])"

        /**
         * @desc    http request 를 보내기 위한 Okhttp Client 객체를 create 한다.
         *          얘를 create 하면 내부적으로 쓰레드와 메모리를 점유하므로 한번 생성한 것은 계속 쓰는 것이 좋다
         */
        @Synchronized
        fun getHttpClient(timeout: Long = readTimeout): OkHttpClient {
            // The client is built once; the timeout argument only takes effect on the very first
            // call, and later calls return the same client whatever timeout they pass.
            if (httpClient == null) {
                httpClient = OkHttpClient.Builder()
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(timeout, TimeUnit.MILLISECONDS)
                        .addInterceptor(GZipInterceptor())
                        .build()
            }
            return httpClient!!
        }

        fun getNetworkErrorMsg(code: Int): String {
            var msg = AppInstance.getAppResString(2)
            // The [CODE] template is only used when the resource string is missing, e.g. code 503
            // gives "Network Error(503)"; otherwise the resource text is returned without the
            // code.
            return if (msg == null) networkErrorMsg.replace("[CODE]", code.toString()) else msg
        }

        fun getExceptionMessage(e: Throwable): String {
            // Only UnknownHostException gets its own message; every other throwable shares one
            // generic text, and a missing resource string throws here.
            if (e is UnknownHostException) {
                return AppInstance.getAppResString(1)!!
            }
            else {
                return AppInstance.getAppResString(2)!!
            }
        }
    }

    /**
     * Pre-Arranged String 전처리 루틴
     * 서버로부터 받은 응답메시지를 Json String으로 paring하기 전에 사전에 처리한다
     * @param body string 응답메시지
     * @return 전처리된 응답메시지
     */
    protected open fun preProcessResponseBodyString(body: String): String {
        // The default returns the body unchanged; subclasses can override it to reshape text
        // before the JSONObject or JSONArray constructor parses it.
        return body
    }

    /**
     * Pre-Arranged String 전처리 루틴
     * 서버로부터 byte[] 형 응답메시지를 받는 경우 사전에 처리할 때
     * @param body bytes 응답메시지
     * @return 전처리된 응답메시지
     */
    protected open fun preProcessResponseBodyBytes(body: ByteArray) : ByteArray {
        // The default returns the same array; subclasses can override it to change the bytes
        // before they are stored in result.
        return body
    }
}
