/*
 * Renders a doctor's chat history offscreen into an image file, then closes with the saved Uris.
 * createView starts feedNext, which adds chats to the adapter one at a time, starting from the end
 * of chatList. delayedCheck and checkFeed poll every 10 ms until the list height changes, then
 * feed the next chat. After the last chat is laid out, the list is drawn into a bitmap that a
 * background command saves, and handleSaveBitmapCommand collects the result.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.global.Constants

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class ChatCapturePopupView(context: Context, controller: LightPopupViewController, val doctor: Doctor,
                           val chatList: List<Chat>, private var writeToExternal: Boolean) : LightPopupView(context, controller) {
    private var adapter: DoctorChatListAdapter? = null
    /**
     * Set once a save fails. It stops feeding, polling and any further result handling.
     */
    private var isFailed = false
    /**
     * Last list height seen by checkFeed. Resetting it to 0 makes the next nonzero height count as
     * a change.
     */
    private var lastHeight = 0

    @SetViewId(R.id.listView)
    lateinit var listView: RecyclerView

    var savedUris = ArrayList<Uri>()

    /**
     * Pending delay and save commands. Each entry removes itself in its listener, so an empty list
     * means nothing is outstanding. A failure cancels every entry.
     */
    private val commands = ArrayList<Command>()

    /**
     * Number of chats fed so far. It also becomes the sequence tag of the captured image.
     */
    private var nextItem = 0
    private val startTime = SystemClock.elapsedRealtime()

    override fun createView(): View {
        val rootView = LayoutInflater.from(context).inflate(R.layout.popup_chat_capture, this, false)
        // This must run before listView is used, since it fills that lateinit field from the
        // inflated layout.
        AnnotationUtil.connectViewIds(this, rootView)

        // connect adapter
        adapter = DoctorChatListAdapter(doctor, true, false).apply {
            isCapturing = true
        }

        listView.setBackgroundColor(doctor.pastelColor)
        listView.adapter = adapter

        feedNext(false)
        return rootView
    }

    /**
     * Chats are taken counting back from the end: with five chats, the first call adds index 4 and
     * the next adds index 3. When clear is set, earlier rows are dropped first.
     */
    private fun feedNext(clear: Boolean) {
        val adapter = this.adapter ?: return

        if (nextItem < chatList.size && !isFailed) {
            val chat = chatList[chatList.size - 1 - nextItem++]
            if (clear) adapter.items.clear()
            adapter.items.add(chat)
            adapter.notifyDataSetChanged()

            delayedCheck()
        }
    }

    private fun delayedCheck() {
        commands.add(DelayCommand(10).listener {
            commands.remove(it)
            if (isPopupUnavail()) return@listener
            checkFeed()
        }.execute())
    }

    /**
     * A zero height means there is no layout yet. An unchanged height means the new row is not
     * measured yet. In both cases the check polls again.
     */
    private fun checkFeed() {
        if (isFailed) return
        val height = listView.height
        if ((height != 0) && (lastHeight != height)) {
            lastHeight = height
            // layout changed
            if (nextItem >= chatList.size) {
                // handle bitmap
                val bitmap = Bitmap.createBitmap(listView.width / 1, height / 1, Bitmap.Config.RGB_565)
                if (Logger.canLog) Logger.writeLog("TEMP", "checkFeed : $nextItem, height : $height")
                // The complete list is drawn into the bitmap and saved. lastHeight is then reset
                // so that the next feed registers as a change.
                val canvas = Canvas(bitmap)
                listView.draw(canvas)
                handleBitmap(bitmap, nextItem)
                lastHeight = 0
                feedNext(true)
            } else {
                feedNext(false)
            }
        } else {
            delayedCheck()
        }
    }

    private fun handleBitmap(bitmap: Bitmap, seq: Int) {
        // The save runs in handleCommandProc. Setting errorCode to -1 marks failure, which the
        // listener reads through isSucceeded.
        commands.add(object : ThreadCommand() {
            override suspend fun handleCommandProc() {
                super.handleCommandProc()
                if (!saveBitmap(data as Bitmap, this)) {
                    errorCode = -1
                    if (Logger.canLog) Logger.writeLog("TEMP", "Save Error : $seq")
                }
            }
        }.listener {
            commands.remove(it)
            if (isFailed || isPopupUnavail()) return@listener
            handleSaveBitmapCommand(it as ThreadCommand, it.tag)
        }.data(bitmap).tag(seq).execute())
    }

    /**
     * Writes a JPEG at quality 90 into the base photo directory; for example, tag 7 gives
     * ScreenShot_0007.dat. On success, the command's data becomes the file Uri, which
     * handleSaveBitmapCommand reads back.
     */
    fun saveBitmap(bitmap: Bitmap, command: Command): Boolean {
        val baseDir = Constants.getBasePhotoDir(writeToExternal)
        FileUtil.makeDirectory(baseDir)
        val fileName = baseDir + String.format("/ScreenShot_%04d.dat", command.tag)
        if (Logger.canLog) Logger.writeLog("Saving : $fileName, ${bitmap.width}x${bitmap.height}")
        if (ImageUtil.saveBitmapToJpg(bitmap, fileName, 90)) {
            command.data(Uri.fromFile(File(fileName)))
            return true
        }
        return false
    }

    private fun handleSaveBitmapCommand(command: ThreadCommand, seq: Int) {
        // On failure, all pending commands are cancelled and the popup closes from the error
        // message's callback.
        if (!command.isSucceeded) {
            isFailed = true
            clearCommands()
            baseActivity?.showMessage(getString(R.string.image_error)) {
                closePopupView()
            }
            return
        }

        val uri = command.data as Uri
        savedUris.add(uri)
        if (Logger.canLog) Logger.writeLog("Captured : $uri")
        // Completion needs every chat fed and no command pending. The zero-padded file names make
        // path order match sequence order.
        if (nextItem >= chatList.size && commands.size == 0) {
            closeResult = 1
            savedUris.sortWith { uri1, uri2 -> uri1.path!!.compareTo(uri2.path!!) }
            delayedClose()
        }
    }

    private fun clearCommands() {
        commands.forEach { it.cancel() }
        commands.clear()
    }

    /**
     * Keeps the popup open at least 1000 ms after creation. For example, after 300 ms it closes
     * 700 ms later, and after 1200 ms it closes at once.
     */
    private fun delayedClose() {
        val elapsedTime = SystemClock.elapsedRealtime() - startTime
        val delay = 1000 - elapsedTime
        if (delay < 0) {
            hideLoadingPopupView()
            closePopupView()
        } else {
            baseActivity?.addManagedTimer(delay, 0, null) {
                if (isPopupUnavail()) return@addManagedTimer
                hideLoadingPopupView()
                closePopupView()
            }
        }
    }

    /**
     * The result holds the last chat, plus the one before it when the last has msgType 1 or a
     * message shorter than the adjusted limit. chatList must not be empty, because the index read
     * sits outside the try. Any JSON error returns an empty string.
     */
    fun getJsonData(): String {
        val list = ArrayList<Chat>()

        val lastChat = chatList[chatList.size - 1]

        list.add(lastChat)

        if (chatList.size >= 2) {
            val textWrapLimit = Constants.getAdjustedTextLength(doctor.selectedLangAnswer, 50)
            if ((lastChat.msgType == 1) || (lastChat.message.length < textWrapLimit)) {
                list.add(chatList[chatList.size - 2])
            }
        }

        return try {
            val jsonObj = JSONObject()
            val jsonArr = JSONArray()

            list.forEach {
                jsonArr.put(it.toJSONObject(doctor))
            }
            jsonObj.put("chats", jsonArr)
            val rawColor: String? = doctor.getRawColor()
            jsonObj.put("color", rawColor ?: "")
            jsonObj.put("name", doctor.nickname)
            jsonObj.put("id", doctor.id)

            jsonObj.toString()
        } catch (th: Throwable) {
            th.printStackTrace()
            ""
        }
    }
}
