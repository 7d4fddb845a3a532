/*
 * Runs the screen for writing a new pet-cafe post, or editing one when an ArticleData parcelable
 * arrives in the intent. The body text lives in etContent. Attachments are child views of
 * mediaContainer, and each child's tag type says what it holds: ArticleMediaData for existing
 * media, PhotoStateData for newly loaded photos, or a String for a web link. Counting, change
 * detection, state saving and request building all walk these children and branch on the tag.
 * preOnCreate reads the intent or saved state first, then initContentView builds the controls and
 * restores media. Sending builds a multipart JSONCommand whose result returns through
 * onCommandCompleted, which dispatches events and finishes the activity.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.singleClick
import com.qualavik.multiphotoselector.MultiPhotoSelector
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.chatbot.ui.ChatContainerView
import com.qualavik.mylittlepet.commands.LoadPhotoCommand
import com.qualavik.mylittlepet.data.PhotoStateData
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.WordManager
import org.json.JSONObject
import java.util.Locale

class WriteArticleActivity : BaseAppActivity(), OnCommandCompletedListener {
    companion object {
        /**
         * Set as the command tag in sendWriteArticleRequest and compared in onCommandCompleted to
         * route the result; only CID_WRITE_ARTICLE triggers the new-post analytics event.
         */
        private const val CID_WRITE_ARTICLE = 1
        private const val CID_EDIT_ARTICLE = 2
        /**
         * Photos counted by getCurrentPhotoCount are capped here, and the picker is asked only for
         * the remaining slots: with 2 attached it may return at most 3. With a link cap of 1, once
         * a link row exists, linkEnabled turns false and pasted URLs stay as plain text.
         */
        private const val MAX_PHOTO_COUNT = 5
        private const val MAX_LINK_COUNT = 1
    }

    @SetViewId(R.id.iv_add_photo) private lateinit var ivAddPhoto : ImageView
    @SetViewId(R.id.et_content) private lateinit var etContent : EditText
    @SetViewId(R.id.scrollView) private lateinit var scrollView : ScrollView
    @SetViewId(R.id.tv_open_mode) private lateinit var tvOpenMode : TextView
    @SetViewId(R.id.layer_media_container) private lateinit var mediaContainer : LinearLayout
    @SetViewId(R.id.btn_send) private lateinit var sendButton : View

    /**
     * Non-null means edit mode. Existing media are saved across recreation as indices into this
     * object's mediaData list.
     */
    private var articleData: ArticleData? = null
    /**
     * Set by a row's delete button to the row view, two parents above the button;
     * deleteSelectedMedia consumes and clears it.
     */
    private var selectedView: View? = null
    /**
     * Recomputed by updateButtonEnable; the text watcher turns pasted URLs into link rows only
     * while this is true.
     */
    private var linkEnabled : Boolean = false
    private var isPublic = true
    /**
     * Seconds since the epoch at first creation, kept in the saved bundle so recreation sends the
     * same value with the request.
     */
    private var tseq = 0
    /**
     * Photos waiting for LoadPhotoCommand; cleared in its completion callback.
     */
    private var loadingPhotos: Array<PhotoStateData>? = null
    /**
     * Chat JSON for a new chat episode, read from the intent on a fresh start and from the saved
     * bundle after recreation.
     */
    private var jsonData : String? = null

    private val isEditMode: Boolean
        get() = articleData != null

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        this.tseq = if (savedInstanceState == null) (System.currentTimeMillis()/1000).toInt() else savedInstanceState.getInt("tseq")
        this.articleData = intent.getParcelableExtra("articleData")
        this.jsonData = if (savedInstanceState==null) intent.getStringExtra("jsonData") else savedInstanceState.getString("jsonData")
        // Only publicType "F" means private; no article or any other value gives public, which
        // matches the "A"/"F" sent in the request.
        this.isPublic = articleData?.let { it.publicType != "F" } ?: true
    }

    override fun initContentView() {
        connectViewIds()
        initControls(onCreateBundle)
        updatePublicSetting()
        // Text is prefilled and the keyboard raised only on a fresh start or after a not-ready
        // save, where no restored text exists. Focus, cursor and keyboard are set later from a
        // managed timer rather than inline.
        if (onCreateBundle==null || onCreateBundle!!.getBoolean("notReady", false)) {
            intent.getStringExtra("text")?.let { etContent.setText(it) }
            addManagedTimer(50, 0, null) {
                val text = etContent.text.toString()
                // Places the cursor at the end of any prefilled text.
                etContent.setSelection(text.length, text.length)
                etContent.requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(etContent, 0)
            }
        }
        // Runs after initControls, so attached images come after restored media and the chat
        // container.
        checkAttachedImages()
    }

    override fun getContentLayoutId(): Int  = R.layout.activity_write_article

    override fun getScreenName(): String = "펫카페 글쓰기"

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Views can't be read before the content view is ready, so only the notReady marker is
        // stored. initContentView then treats the next start like a fresh one, and initControls
        // skips media restore.
        if (!isContentViewReady) {
            outState.putBoolean("notReady", true)
            return
        }
        outState.putInt("tseq", tseq)
        // Trimmed text; initControls puts it back into etContent on restore.
        outState.putString("etContent", getEditingText())
        // save existing data
        val oldMedia = ArrayList<Int>()
        val photoList = ArrayList<PhotoStateData>()
        val linkList = ArrayList<String>()

        // collect current media
        for (i in 0 until mediaContainer.childCount) {
            val childView = mediaContainer.getChildAt(i)
            val media = childView.tag
            if (media is ArticleMediaData)
                oldMedia.add(indexOfArticleMediaData(media))
            else if (media is PhotoStateData)
                photoList.add(media)
            else if (media is String)
                linkList.add(media)
        }

        outState.putIntegerArrayList("oldMedia", oldMedia)
        outState.putParcelableArrayList("photoList", photoList)
        outState.putStringArrayList("urlList", linkList)
        outState.putString("jsonData", jsonData)
    }

    private fun updatePublicSetting() {
        val title = if (isPublic) getString(R.string.petcafe_ui_open_mode_public) else getString(R.string.petcafe_ui_open_mode_private)
        tvOpenMode.text = title
    }

    override fun onBackPressed() {
        if (tryDismissPopupView())
            return
        if (checkModifiedAndClose())
            return
        super.onBackPressed()
    }

    /**
     * Edit mode checks the article's own chat JSON, and new mode checks the jsonData passed in.
     * When true, photo rows are hidden and adding photos is disabled.
     */
    private val isChatEpisode: Boolean
        get() =  if (isEditMode) (articleData?.jsonData!=null) else jsonData!=null

    /**
     * In edit mode this is a change in trimmed text, any original media whose row is gone, any
     * caption differing after trim, or any other tagged child (a new photo or link). In new mode,
     * any text or any child view counts.
     */
    private val isModified: Boolean
        get() {
            val text = getEditingText()
            // edited article
            articleData?.let { article ->
                if (text != article.text)
                    return true
                for (media in article.mediaData) {
                    if (isDeletedMedia(media))
                        return true
                }
                // check contents
                for (i in 0 until mediaContainer.childCount) {
                    val view = mediaContainer.getChildAt(i)
                    val media = view.tag
                    if (media is ArticleMediaData) {
                        // Rows with no caption field are left out of the caption comparison.
                        val editText = view.findViewById<EditText>(R.id.et_photo_comment)
                        if (editText != null) {
                            val newCaption = editText.text.toString().trim()
                            if (newCaption != media.mediaCaption)
                                return true
                        }
                    } else if (media != null) {
                        return true // photo or link added
                    }
                }
                return false
            }

            if (text.isEmpty() && mediaContainer.childCount<=0)
                return false
            return true
        }

    private fun initControls(savedState: Bundle?) {
        if (savedState != null)
            etContent.setText(savedState.getString("etContent"))
        etContent.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (count==0 || !linkEnabled)
                    return
                val body = s.subSequence(start, start + count).toString()
                if (body.startsWith("http://") || body.startsWith("https://")) {
                    addWebMedia(body)
                    // remove body from editText
                    etContent.text?.replace(start, start + count, "")
                }
            }

            override fun afterTextChanged(s: Editable) {
                // Re-evaluates the send button after every edit.
                updateControlEnable()
            }
        })

        // Restores only from a full save; the !! calls rely on onSaveInstanceState having written
        // all three lists.
        if (savedState != null && !savedState.getBoolean("notReady", false)) {
            if (Logger.canLog) Logger.writeLog("Restore Saved Media")
            // restore media
            val oldMedia = savedState.getIntegerArrayList("oldMedia")!!
            val photoList = savedState.getParcelableArrayList<PhotoStateData>("photoList")!!
            val urlList = savedState.getStringArrayList("urlList")!!

            for (mediaIdx in oldMedia) {
                // Indices resolve against articleData, which preOnCreate reads from the intent
                // again.
                val media = articleData!!.mediaData[mediaIdx]
                addMediaData(media)
                if (Logger.canLog) Logger.writeLog("Restore Old Media : " + media.mediaUid)
            }

            // Photos decode asynchronously, so they are appended after the links restored below,
            // once LoadPhotoCommand completes.
            if (photoList.size>0) {
                loadingPhotos = photoList.toTypedArray()
                if (Logger.canLog) Logger.writeLog("Restore Photo : " + loadingPhotos!!.size)
                handleLoadingPhotos()
            }
            for (url in urlList) {
                addWebMedia(url)
                if (Logger.canLog) Logger.writeLog("Restore URL Link : $url")
            }
        } else if (this.articleData != null) {
            etContent.setText(articleData!!.text)
            for (media in articleData!!.mediaData)
                addMediaData(media)
        }
        // add chat container if applicable
        addChatContainer()
        // Applies the photo and link limits to whatever was restored.
        updateButtonEnable()
    }

    @OnClick(R.id.scrollView)
    fun onEditContainerClick() {
        etContent.requestFocus()
    }

    @OnClick(R.id.btn_send)
    fun onSendCilck(v: View) {
        sendWriteArticleRequest()
    }

    @OnClick(R.id.iv_add_photo)
    fun onAddPhotoClick() {
        selectPhotoMethod()
    }

    @OnClick(R.id.btn_add_tag)
    fun onAddTagClick() {
        inputNewTag()
    }

    @OnClick(R.id.tv_open_mode)
    fun onOpenModeClick() {
        selectOpenMode()
    }

    private fun selectOpenMode() {
        val itemList = arrayOf<CharSequence>(getString(R.string.petcafe_ui_open_mode_public), getString(R.string.petcafe_ui_open_mode_private))
        val builder = AlertDialog.Builder(this)
        builder.setItems(itemList) { _, which ->
            isPublic = which == 0
            updatePublicSetting()
        }
        builder.show()
    }

    private fun inputNewTag() {
        val s = Math.max(etContent.selectionStart, 0)
        val e = Math.max(etContent.selectionEnd, 0)
        // Replaces the selection with "#", or inserts it at the cursor when the selection is
        // collapsed. Negative selection indices are clamped to 0, and min/max handles a selection
        // made backwards.
        etContent.text.replace(Math.min(s, e), Math.max(s, e), "#", 0, 1)
    }

    private fun indexOfArticleMediaData(media: ArticleMediaData): Int {
        // Returns -1 when not editing or when no item equals the given media.
        val article = articleData ?: return -1
        var i = 0
        for (m in article.mediaData) {
            if (m == media)
                return i
            i++
        }
        return -1
    }

    private fun selectPhotoMethod() {
        val photoFileName = Constants.getNewPhotoFilename(true)
        // The remaining photo slots are passed as the limit. The result handler consumes request
        // id 3, the same value passed first here.
        val selector = MultiPhotoSelector(3, 28, MAX_PHOTO_COUNT-getCurrentPhotoCount(), false)
        selectPhotoFromCamera(selector, photoFileName)
    }

    override fun handleOnSelectPhotoResult(selector: PhotoSelector, reqId: Int, isSucceeded: Boolean, photoUries: Array<Uri>?): Boolean {
        if (reqId == 3) {
            // A null or empty result is still consumed by returning true, but nothing is loaded.
            if (photoUries!=null && photoUries.isNotEmpty()) {
                loadingPhotos = photoUries.map { uri -> PhotoStateData(uri.toString()) }.toTypedArray()
                handleLoadingPhotos()
            }
            return true
        }

        return super.handleOnSelectPhotoResult(selector, reqId, isSucceeded, photoUries)
    }

    private fun handleLoadingPhotos() {
        if (Logger.canLog) Logger.writeLog("handleLoadingPhotos")
        if (loadingPhotos == null)
            return
        if (Logger.canLog) Logger.writeLog("LoadPhotoCommand Execute")
        // The loading popup stays up until the command's callback runs.
        showLoadingPopupView()
        LoadPhotoCommand(loadingPhotos!!, 1024, 652, 542, true).listener { command ->
            hideLoadingPopupView()
            loadingPhotos = null

            val photoList = (command as LoadPhotoCommand).photoList
            if (Logger.canLog) Logger.writeLog("LoadPhotoCommand Result : " + photoList.size)
            // Only photos whose bitmap decoded become rows; failures are just logged.
            for (stateData in photoList) {
                if (stateData.bitmap != null)
                    addPhotoMedia(stateData)
                else {
                    if (Logger.canLog) Logger.writeLog("Loading Bitmap Failed ; " + stateData.uri)
                }
            }
        }.execute()
    }

    private fun checkModifiedAndClose(): Boolean {
        // Returns true when closing is left to the confirm dialog, so onBackPressed stops there.
        // When nothing changed, finish() runs and false is returned, so super.onBackPressed still
        // runs after it.
        val modified = isModified
        if (!modified)
            finish()
        else showConfirmMessage(getString(R.string.petcafe_alert_confirm_close), { finish() }, null)
        return modified
    }

    // return trimmed editing text
    private fun getEditingText(): String {
        // Strips characters at or below a space (spaces and control characters) from both ends.
        // For " ␣ab␣\n", startIdx moves to 2, then endIdx moves from 5 back to 3, giving "ab".
        // All-blank or empty text yields "".
        val text = etContent.text.toString()
        var changed = false
        var startIdx = 0
        var endIdx = text.length - 1
        while (startIdx <= endIdx) {
            val ch = if (changed) text[endIdx] else text[startIdx]
            val fInvalid = ch <= ' '
            if (changed) {
                if (!fInvalid)
                    break
                endIdx--
            } else {
                if (fInvalid)
                    startIdx++
                else changed = true
            }
        }
        return text.substring(startIdx, endIdx + 1)
    }

    private fun isEmpty(): Boolean = getEditingText().isEmpty()

    private fun updateControlEnable() {
        val textEmpty = isEmpty()
        val mediaEmpty = mediaContainer.childCount == 0
        // Any child view, whatever its tag, is enough to enable sending without text.
        sendButton.isEnabled = !(textEmpty && mediaEmpty)
    }

    private fun sendWriteArticleRequest() {
        // check bad words
        val text = getEditingText()
        val badWord = WordManager.checkBadWords(text)
        // A non-empty result is shown as the message and the request is never sent.
        if (badWord.isNotEmpty()) {
            showMessage(badWord)
            return
        }

        showLoadingPopupView()

        val command = JSONCommand(AppInstance.getAPIUrl("WriteArticle"))
        // check edit mode or not
        if (isEditMode) {
            // edit mode
            command.param("articleUid", articleData!!.articleUid)
                .tag(CID_EDIT_ARTICLE)
            // delete media
            var deletedUids : String? = null
            for (media in articleData!!.mediaData) {
                if (isDeletedMedia(media)) {
                    // Removed originals are joined with commas: uids 10 and 12 give "10,12".
                    // Nothing is sent when nothing was removed.
                    deletedUids = if (deletedUids==null) media.mediaUid else "$deletedUids,${media.mediaUid}"
                }
            }
            if (deletedUids != null)
                command.param("deletedUids", deletedUids)
            // The chat JSON is sent again in edit mode, or taken from the intent data for a new
            // episode.
            articleData?.jsonData?.let { jsonData -> command.param("chatData", jsonData) }
        } else {
            // new mode
            jsonData?.let { value -> command.param("chatData", value) }
            command.tag(CID_WRITE_ARTICLE)
        }

        // Each counter advances only when a parameter is added, so the indices for each kind run
        // from 0 without gaps. Unchanged captions of existing media are not sent.
        var oriMediaCount = 0
        var photoCount = 0
        var webLinkCount = 0
        for (i in 0 until mediaContainer.childCount) {
            val childView = mediaContainer.getChildAt(i)
            val tag = childView.tag
            if (tag is ArticleMediaData) {
                val media = tag
                val oriCaption = media.mediaCaption
                // Existing rows without a caption field are skipped.
                val etCaption = childView.findViewById<EditText>(R.id.et_photo_comment) ?: continue
                val newCaption = etCaption.text.toString().trim()
                if (newCaption != oriCaption) { // newCaption is changed
                    command.param("updatedUid[$oriMediaCount]", media.mediaUid)
                    command.param("updatedCaption[$oriMediaCount]", newCaption)
                    oriMediaCount++
                }
            } else if (tag is String) {
                command.param("linkUrl[$webLinkCount]", tag)
                webLinkCount++
            } else if (tag is PhotoStateData) {
                val stateData = tag
                // Sends both the full bitmap and the thumbnail that LoadPhotoCommand produced for
                // the row.
                command.param("image[$photoCount]", "img.jpg", stateData.bitmap!!, false, 90)
                command.param("thumb[$photoCount]", "tmb.jpg", stateData.thumbnail!!, false, 85)
                command.param("caption[$photoCount]", childView.findViewById<EditText>(R.id.et_photo_comment).text.toString().trim())
                photoCount++
            }
        }
        command.param("text", text)
            .param("tseq", "" + tseq)
            .param("publicType", if (isPublic) "A" else "F")
            .listener(this)
            .execute()
    }

    /**
     * An original media counts as deleted when no child's tag equals it.
     */
    private fun isDeletedMedia(media: ArticleMediaData): Boolean {
        var i = 0
        while (i < mediaContainer.childCount) {
            val v = mediaContainer.getChildAt(i)
            if (v.tag == media)
                return false
            i++
        }
        return true
    }

    override fun onCommandCompleted(command: Command) {
        // Results arriving after destruction are dropped without touching views.
        if (isActivityDestroyed)
            return
        hideLoadingPopupView()

        val cid = command.tag
        if (cid==CID_WRITE_ARTICLE || cid==CID_EDIT_ARTICLE) {
            handleWriteArticleCommand(command as JSONCommand)
        }
    }

    private fun handleWriteArticleCommand(command: JSONCommand) {
        if (command.isFailed) {
            // The activity stays open on failure, so the draft is kept.
            showMessage(command.errorMsg)
            return
        }

        if (command.tag == CID_WRITE_ARTICLE) {
            // report new post event
            AnalyticsManager.reportEvent("pet_cafe_post")
        }
        EventDispatcher.dispatchEvent(64, null)
        // The second event is dispatched only in edit mode and carries the edited article's uid.
        articleData?.let { article -> EventDispatcher.dispatchEvent(69, article.articleUid) }
        finish()
    }

    private fun loadImage(iv: ImageView, url: String) {
        // The bitmap is fetched on a worker thread and applied in the listener. If data isn't a
        // Bitmap, or the activity is gone, the view is left untouched.
        ThreadCommand()
            .threadProc { it.data(ImageUtil.loadImageFromUrl(url)) }
            .listener { command ->
                if (isActivityDestroyed)
                    return@listener
                val bitmap = command.data as? Bitmap ?: return@listener
                iv.setImageBitmap(bitmap)
                updateLayoutParams(iv, bitmap.width, bitmap.height)
            }
            .execute()
    }

    private fun addMediaData(mediaData: ArticleMediaData) {
        val mediaView : LinearLayout?
        if (mediaData.mediaType == MediaType.Photo) {
            mediaView = safeInflate(R.layout.view_media_photo_edit) as LinearLayout
            mediaView.findViewById<View>(R.id.btn_delete).singleClick { v ->
                selectedView = v.parent.parent as View
                confirmDeleteMedia(true)
            }
            //find image view
            val ivPhoto = mediaView.findViewById<View>(R.id.iv_old_photo)
            loadImage(ivPhoto as ImageView, mediaData.url)
            // Hidden rows in a chat episode are still counted, saved and checked for deletion.
            mediaView.visibility = if (isChatEpisode) View.GONE else View.VISIBLE
            mediaView.tag = mediaData
            // set caption
            (mediaView.findViewById<View>(R.id.et_photo_comment) as EditText).setText(mediaData.mediaCaption)
        } else {
            mediaView = safeInflate(R.layout.view_media_web_edit) as LinearLayout
            mediaView.findViewById<View>(R.id.btn_delete).singleClick { v ->
                selectedView = v.parent.parent as View
                confirmDeleteMedia(false)
            }
            //init web view
            (mediaView.findViewById<View>(R.id.web_view) as WebLinkPreviewView).url = mediaData.url
            mediaView.tag = mediaData
        }
        mediaContainer.addView(mediaView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        updateContentMinHeight()
    }

    private fun updateLayoutParams(view: View, imageWidth: Int, imageHeight: Int) {
        // Fits the image to the display width minus 15dp on each side while keeping its aspect
        // ratio. Example: a 990 px available width and a 4000x3000 image give 990*3000/4000 = 742
        // (integer division).
        val viewWidth = DisplayUtil.getDisplayWidth(false) - (getDp2px(15f) *2)
        val viewHeight = (viewWidth * imageHeight) / imageWidth
        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, viewHeight)
    }

    private fun addPhotoMedia(photoStateData: PhotoStateData) {
        val mediaView = safeInflate(R.layout.view_media_photo_edit) as LinearLayout
        mediaView.findViewById<View>(R.id.btn_delete).singleClick { v ->
            selectedView = v.parent.parent as View
            confirmDeleteMedia(true)
        }
        //find image view
        val bitmap = photoStateData.bitmap!!
        val ivPhoto = mediaView.findViewById<View>(R.id.iv_photo) as ImageView
        ivPhoto.setImageBitmap(bitmap)
        updateLayoutParams(ivPhoto, bitmap.width, bitmap.height)

        mediaView.tag = photoStateData
        mediaView.visibility = if (isChatEpisode) View.GONE else View.VISIBLE
        mediaContainer.addView(mediaView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        updateButtonEnable()
    }

    private fun addWebMedia(url: String) {
        val body = if (!url.lowercase(Locale.getDefault()).startsWith("http")) "http://$url" else url
        val mediaView = safeInflate(R.layout.view_media_web_edit) as LinearLayout
        mediaView.findViewById<View>(R.id.btn_delete).singleClick { v ->
            selectedView = v.parent.parent as View
            confirmDeleteMedia(false)
        }
        //init web view
        (mediaView.findViewById<View>(R.id.web_view) as WebLinkPreviewView).url = body
        // The normalized string becomes the tag, and that tag is what gets saved and sent as
        // linkUrl.
        mediaView.tag = body
        mediaContainer.addView(mediaView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        updateButtonEnable()
    }

    private fun confirmDeleteMedia(isPhoto: Boolean) {
        // remove view
        deleteSelectedMedia()
    }

    private fun deleteSelectedMedia() {
        // Does nothing when no row was recorded.
        val deletedView = selectedView ?: return
        mediaContainer.removeView(deletedView)
        selectedView = null
        updateButtonEnable()
    }

    private fun updateButtonEnable() {
        val photoCount = getCurrentPhotoCount()
        val linkCount = getCurrentWebLinkCount()

        val isFriendChat = isChatEpisode
        // In a chat episode the photo button is always disabled; otherwise it turns off once the
        // limit is reached, dimmed to half alpha. Removing the only link row turns URL detection
        // back on.
        val photoEnabled = if (isFriendChat) false else photoCount < MAX_PHOTO_COUNT
        linkEnabled = linkCount < MAX_LINK_COUNT
        ivAddPhoto.isEnabled = photoEnabled
        ivAddPhoto.alpha = if (photoEnabled) 1f else 0.5f
        updateControlEnable()
    }

    private fun getCurrentPhotoCount(): Int {
        var photoCount = 0
        for (i in 0 until mediaContainer.childCount) {
            val view = mediaContainer.getChildAt(i)
            val tag = view.tag
            // Counts existing media of any type other than WebLink, plus every other child whose
            // tag is not a String, including one with a null tag.
            if (if (tag is ArticleMediaData) tag.mediaType != MediaType.WebLink else tag !is String)
                photoCount++
        }
        return photoCount
    }

    private fun getCurrentWebLinkCount(): Int {
        var linkCount = 0
        for (i in 0 until mediaContainer.childCount) {
            val view = mediaContainer.getChildAt(i)
            val tag = view.tag
            if (if (tag is ArticleMediaData) tag.mediaType == MediaType.WebLink else tag is String)
                linkCount++
        }

        return linkCount
    }

    // check and add chat container view.
    //  In case of "normal article"      : articleData.jsonData == null
    //  In case of "edit chat episode"   : articleData.jsonData != null
    //  In case of "new chat episode"    : jsonData != null
    private fun addChatContainer() {
        if (articleData?.jsonData!=null || jsonData!=null) {
            // add container view to show existing chat data.
            val chatContainer = ChatContainerView(this)
            // The container only displays the chat data.
            chatContainer.isEnabled = false
            if (isEditMode) // edit mode
                chatContainer.articleData = articleData
            else {
                // new chat episode
                val ad = ArticleData(JSONObject())
                ad.jsonData = jsonData
                chatContainer.articleData = ad
            }
            mediaContainer.addView(chatContainer, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            updateContentMinHeight()
        }
    }

    private val editingJsonData : String?
        get() = if (isEditMode) articleData?.jsonData else jsonData

    private fun updateContentMinHeight() {
        // With any child, the text box shrinks to 45dp; when empty, it fills the scroll view's
        // current height minus 30dp.
        val itemHeight = getDp2px(45f)
        val totalHeight = scrollView.height
        if (mediaContainer.childCount > 0)
            etContent.minimumHeight = itemHeight
        else
            etContent.minimumHeight = totalHeight - getDp2px(30f)
    }

    private fun checkAttachedImages() {
        // Proceeds only when onCreateBundle exists and holds notReady set to false. A missing key
        // counts as not ready, because the default here is true.
        if (onCreateBundle==null || onCreateBundle!!.getBoolean("notReady", true))
            return

        // check attached images in onCreateBundle
        val images = onCreateBundle!!.getParcelableArrayList<Uri>("images")
        if (images == null)
            return

        // Attached images go through the same LoadPhotoCommand path as photos from the picker.
        loadingPhotos = images.map { uri -> PhotoStateData(uri.toString()) }.toTypedArray()
        handleLoadingPhotos()
    }
}
