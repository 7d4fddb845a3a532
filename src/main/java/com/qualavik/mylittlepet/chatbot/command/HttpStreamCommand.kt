/*
 * Runs an HTTP request with OkHttp on a background ThreadCommand and streams the response body
 * into a growing byte buffer. After each chunk the whole buffer so far is decoded as UTF-8 and
 * handed to handleReceivingMessage. Once the stream ends without cancellation, parseOutputBuffer
 * runs. Subclasses override these two hooks to consume partial and final text. Headers, the post
 * body and timeout must be set before execution, because initCommand reads them. Completion of the
 * inner command fires this command, with any failure stored in errorCode, errorMsg and errorType.
 */
package com.qualavik.mylittlepet.chatbot.command

import android.os.SystemClock
import android.util.Pair

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.HttpCommand
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.Logger

import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Locale

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

open class HttpStreamCommand(protected var url : String) : Command() {

    protected var headers : ArrayList<Pair<String,String>>? = null

    var postParams : HashMap<String,String>? = null
    protected var postString : String? = null
    protected var postContentType : String? = null

    protected var outputBuffer : ByteArray? = null
    protected var outputSize = 0

    var errorType = JSONCommand.RequestErrorType.Etc
    protected var innerCommand : ThreadCommand? = null
    /**
     * Timeout in milliseconds, 120000 by default, passed to HttpCommand.getHttpClient when the
     * request starts.
     */
    var timeout:Long = 120*1000

    fun addHeader(key : String, value: String) {

        if(headers == null)
            headers = ArrayList()
        headers!!.add(Pair(key,value))
    }
    fun setPostString(str: String? , contentType: String?) {
        postString = str
        postContentType = contentType
    }

    override fun initCommand() {

        val builder = Request.Builder()
        builder.url(url)

        if(headers != null) {
            for(pair in headers!!) {
                builder.addHeader(pair.first , pair.second)
            }
        }

        // The request body follows a fixed priority. A raw postString wins, then postParams as a
        // multipart form, and with neither set the request is a GET.
        if(postString != null) {
            builder.post(postString!!.toRequestBody(postContentType?.toMediaTypeOrNull()))
        } else if(postParams != null) {
            val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            for(key in postParams!!.keys) {
                val value = postParams!![key]
                if(Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "$key : $value")
                // Map lookups return a nullable type, so a key with no value adds no form part.
                if(value != null) mb.addFormDataPart(key , value)
            }
            builder.post(mb.build())
        } else
            builder.get()

        val command: ThreadCommand = object : ThreadCommand() {
            override suspend fun handleCommandProc() {

                var call : Call
                val atime = SystemClock.elapsedRealtime()
                val client = HttpCommand.getHttpClient(timeout)

                // The Call is stored in data under the inner command's lock. This lets cancelJob
                // on another thread reach and cancel the blocking request.
                synchronized(this) {
                    val inCall = client.newCall(builder.build())
                    call = inCall
                    data = call
                }

                var ret : Response? = null
                try {
                    // Collection starts with a 100000-byte buffer, which is enlarged below as
                    // needed.
                    outputBuffer = ByteArray(100000)
                    ret = call.execute()
                    if (!ret.isSuccessful)
                        throw Exception("HTTP ${ret.code}")
                    val body = ret.body!!
                    val stream = body.byteStream()

                    val inBuffer = ByteArray(1000)
                    while (!isCancelled) {
                        val size = stream.read(inBuffer)
                        if (size == -1) {
                            if(Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "HttpStreamCommand read done")
                            // Reaching end of stream with no bytes collected counts as a failure.
                            // The message includes the elapsed whole seconds since the request
                            // began.
                            if (outputSize == 0)
                                throw Exception("No Data : ${(SystemClock.elapsedRealtime() - atime) / 1000}sec")
                            break
                        }

                        // The buffer doubles until the new chunk fits. For example, with 99500
                        // bytes held and a 1000-byte chunk, 100000 grows to 200000.
                        while(outputSize + size > outputBuffer!!.size) {
                            val newBuffer = ByteArray(outputBuffer!!.size * 2)
                            System.arraycopy(outputBuffer , 0, newBuffer , 0 , outputSize)
                            outputBuffer = newBuffer
                        }

                        System.arraycopy(inBuffer , 0 , outputBuffer!!, outputSize, size)
                        outputSize += size
                        // Each notification carries the entire text received so far, not just the
                        // new chunk, so handlers see cumulative output.
                        tryNotifyString(outputBuffer, outputSize)
                    }
                    stream.close()
                    ret.close()

                    // A cancelled stream ends the loop without final parsing; only a completed
                    // read reaches parseOutputBuffer.
                    if (!isCancelled) parseOutputBuffer()

                } catch (e : Throwable) {

                    if(Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "HttpStreamCommand Error :$e" )

                    val errString = e.toString()
                    var type : JSONCommand.RequestErrorType
                    // The error kind is chosen by whether the exception text contains "timeout"
                    // (case-insensitive), then by UnknownHostException, and otherwise falls back
                    // to Etc.
                    type = when {
                        errString.lowercase(Locale.getDefault()).contains("timeout") -> JSONCommand.RequestErrorType.Timeout
                        e is UnknownHostException -> JSONCommand.RequestErrorType.UnknownHost
                        else -> JSONCommand.RequestErrorType.Etc
                    }

                    setError(103, AppInstance.getAppResString(2), type)
                } finally {
                    ret?.close()
                }
            }
            // Cancelling the OkHttp call makes a blocked execute or read throw, so the worker ends
            // through the catch block instead of waiting for the server.
            override fun cancelJob() {
                super.cancelJob()
                var retCall : Call? = null

                synchronized(this)  {
                    if(data != null) {
                        retCall = data as Call?
                    }
                }
                retCall?.cancel()
            }
        }
        innerCommand = command
        // When the worker ends, for success or error, the reference is dropped and the outer
        // command fires so its listeners see the result.
        command.listener {
            innerCommand = null
            fire()
        }
        command.execute()
    }

    private fun setError(code : Int , msg : String , type: JSONCommand.RequestErrorType) {
        errorCode = code
        errorMsg = msg
        errorType = type
    }

    /**
     * The reference is cleared before cancelling the inner command.
     */
    override fun cancelJob() {
        super.cancelJob()
        innerCommand?.let {
            innerCommand = null
            it.cancel()
        }
    }

    /**
     * Decoding failures are swallowed and empty text is skipped. Delivery goes through a
     * zero-delay DelayCommand instead of calling the handler directly from the read loop.
     */
    fun tryNotifyString(outBuffer : ByteArray?, outSize: Int) {

        try {
            val utf8charset = Charset.forName("utf-8")
            val outputString = String(outBuffer!!, 0, outSize, utf8charset)
            if(outputString.length > 0) {
                val cmd = DelayCommand(0)
                cmd.data(outputString).listener {
                    val str = it.data as String
                    handleReceivingMessage(str)
                }.execute()
            }
        } catch (e: Throwable) {
        }
    }
    protected open fun handleReceivingMessage(str : String) {}
    protected open fun parseOutputBuffer() {}
}
