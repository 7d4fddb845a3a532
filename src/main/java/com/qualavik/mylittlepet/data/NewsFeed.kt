/*
 * Keeps one Atom-style feed per key: it fetches the feed URL over HTTP, parses the entries on a
 * background thread, stores the items with the update time, and cycles through them for display.
 * startRequest starts a chain of commands: the HTTP command leads to handleHttpCommand, which
 * starts a ThreadCommand parse, which leads to handleParseCommand. A failure at either stage goes
 * to retryRequest, whose DelayCommand calls startRequest again. feedCommand holds whichever
 * command in the chain is pending, and each listener clears it, so canRequest sees null only when
 * nothing is running.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import com.qualavik.appframework.network.HttpCommand
import com.qualavik.appframework.network.ResultType
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.global.NewsManager

class NewsFeed(
    var key: String,
    var url: String)
{
    var lastUpdateDate: Long = 0  // 마지막 업데이트 시간
    var currentIndex: Int = 0   // 현재 표시 인덱스
    var feedItems: ArrayList<FeedItem>? = null
    var feedCommand: Command? = null
    var retryCount = 0

    /**
     * Reads the older Bundle format, whose keys have no feed-key suffix and whose index was stored
     * as a long.
     */
    fun loadFromOldBundle(bundle: Bundle) {
        lastUpdateDate = bundle.getLong("lud")
        currentIndex = bundle.getLong("ci").toInt()
        feedItems = bundle.getParcelableArrayList("fi")
    }

    /**
     * Keys are suffixed with key so that several feeds can share one bundle; for example, key
     * "pet" reads "lud_pet", "ci_pet" and "fi_pet". saveToBundle writes the same names, so the two
     * methods must change together.
     */
    fun loadFromBundle(bundle: PersistentBundle) {
        lastUpdateDate = bundle.getLong("lud_" + key)
        currentIndex = bundle.getLong("ci_" + key).toInt()
        feedItems = bundle.getPersistentArrayList("fi_" + key) as ArrayList<FeedItem>?
    }

    fun saveToBundle(bundle: PersistentBundle) {
        bundle.putLong("lud_" + key, lastUpdateDate)
        bundle.putLong("ci_" + key, currentIndex.toLong())
        bundle.putPersistentArrayList("fi_" + key, feedItems)
    }

    /**
     * Example: with items present, a last update at 1,000,000 ms and now at 10,000,000 ms, elapsed
     * is 9,000,000, which is under 14,400,000, so this returns false.
     */
    fun canRequest(now: Long): Boolean {
        if (feedCommand != null)        // 이미 요청 중이면 false
            return false

        val elapsed = now - lastUpdateDate
        // item이 하나도 없으면 즉시 요청... 아니면 요청 간격 초과시만 요청
        return (feedItems == null || feedItems!!.size == 0 || elapsed >= REQ_INTERVAL)
    }

    /**
     * Advances before reading, so with 3 items and index 0 the calls return items 1, 2, 0 and so
     * on. The list must be non-null and non-empty.
     */
    fun getNext(): FeedItem {
        ++currentIndex
        currentIndex %= feedItems!!.size
        return feedItems!![currentIndex]
    }

    // HTTP를 통해 현재 RSS 내용을 요청함
    fun startRequest() {
        // Cancelling first means feedCommand tracks at most one pending command.
        stopRequest()   // 요청 중이면 우선 중단
        if (Logger.canLog)
            Logger.writeLog("NewsFeed StartRequest : $key")

        // The listener clears feedCommand before handling, so the handler can store the next
        // command in the chain.
        feedCommand = HttpCommand(url, ResultType.String).listener { command->
            feedCommand = null
            handleHttpCommand(command as HttpCommand)
        }.execute()
    }

    /**
     * Copies the field and clears it before calling cancel(), leaving feedCommand null afterward.
     */
    private fun stopRequest() {
        if (feedCommand != null) {
            val command = feedCommand
            feedCommand = null
            command!!.cancel()
            if (Logger.canLog)
                Logger.writeLog("NewsFeed CancelRequest : $key")
        }
    }

    private fun handleHttpCommand(command: HttpCommand) {
        if (!command.isSucceeded) {
            // 에러 발생시 단계적으로 60sec, 120sec, ... retry
            retryRequest()
            return
        }
        if (Logger.canLog)
            Logger.writeLog("NewsFeed ParseRequest : $key")

        // The HTTP result is read on the calling thread; only the parsing runs inside threadProc.
        val stringResult = command.getStringResult()
        // 파싱은 thread에서 처리
        feedCommand = ThreadCommand().threadProc { c ->
            parseFeed(stringResult)?.let {
                // A null result from parseFeed becomes error code -1, which handleParseCommand
                // treats as a failure and retries.
                c.data(it)
            } ?: c.errorCode(-1).errorMsg("Parse Error")
        }.listener { c->
            feedCommand = null
            handleParseCommand(c)
        }.execute()
    }

    private fun retryRequest() {
        ++retryCount
        if (Logger.canLog)
            Logger.writeLog("NewsFeed RetryRequest : $key($retryCount)")
        // The delay grows linearly with each retry: 60,000 ms, then 120,000 ms, then 180,000 ms.
        feedCommand = DelayCommand(retryCount * 60000L).listener { c->
            feedCommand = null
            startRequest()
        }.execute()
    }

    private fun handleParseCommand(command: Command) {
        if (!command.isSucceeded) {
            if (Logger.canLog)
                Logger.writeLog("NewsFeed Parse Error : $key")
            retryRequest()
            return
        }

        feedCommand = null
        // Replaces the whole list but keeps currentIndex; the modulo in getNext brings the index
        // back into range.
        feedItems = command.data as ArrayList<FeedItem>?
        if (Logger.canLog) {
            feedItems!!.forEachIndexed { index, it ->
                Logger.writeLog("Feed Item($index) : $it")
            }
        }

        // Set only after a successful parse, so the 4-hour interval in canRequest counts from the
        // last good result.
        lastUpdateDate = System.currentTimeMillis()
        NewsManager.saveToFile(false)
    }

    /**
     * Scans the text instead of parsing the XML. It stops at the first entry with no closing tag,
     * skips entries without a title or an updated value, and uses "" when the link is missing.
     */
    private fun parseFeed(feedContent: String): ArrayList<FeedItem>? {
        val feedItems = ArrayList<FeedItem>()
        var pos = 0
        while (true) {
            val entryStart = feedContent.indexOf(ENTRY_START_TAG, pos)
            if (entryStart == -1)
                break       // no more entries

            val entryEnd = feedContent.indexOf(ENTRY_END_TAG, entryStart + ENTRY_START_TAG.length)
            if (entryEnd == -1)
                break
            val entry = feedContent.substring(entryStart + ENTRY_START_TAG.length, entryEnd)
            val title = this.getXMLValue(entry, "<title")
            val updated = this.getXMLValue(entry, "<updated")
            val link = this.getXMLAttrValue(entry, "<link", "href=\"") ?: ""

            if (title != null && updated != null) {
                feedItems.add(FeedItem(title, updated, link))
            }
            // Moves past the end tag so the next search starts after this entry.
            pos = entryEnd + ENTRY_END_TAG.length
        }

        return if (feedItems.size == 0) null else feedItems
    }

    // <link href="https://feed.example/atom.xml"/>에서 https://feed.example/atom.xml를 획득
    private fun getXMLAttrValue(str: String, key: String, attr: String): String? {
        // Uses the first match of key, then the first attr after it, up to the next quote. For
        // example, href="a&amp;b" gives a&b.
        val start = str.indexOf(key, 0)
        if (start == -1)
            return null

        val start2 = str.indexOf(attr, start + key.length)
        if (start2 == -1)
            return null

        val valueStart = start2 + attr.length
        val valueEnd = str.indexOf('"', valueStart)
        if (valueEnd == -1)
            return null

        val result = str.substring(valueStart, valueEnd)
        return decodeXML(result.trim { it <= ' ' })
    }

    // <updated>2021-03-27T09:56:11+09:00</updated> 이런 형식으로부터 2021-03-27T09:56:11+09:00을 get 해 오기 위한 함수
    private fun getXMLValue(str: String, key: String): String? {
        // Because key has no '>', attributes such as <title type="text"> still match. The value
        // stops at the first '<', so nested markup cuts it short.
        val start = str.indexOf(key, 0)
        if (start == -1)
            return null

        val valueStart = str.indexOf('>', start + key.length)
        if (valueStart == -1)
            return null

        val contentStart = valueStart + 1
        val valueEnd = str.indexOf('<', contentStart)
        if (valueEnd == -1)
            return null

        val result = str.substring(contentStart, valueEnd)
        return decodeXML(result.trim { it <= ' ' })
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun decodeXML(xmlValue: String): String {
        // 몇가지 XML Escape Code를 Decoding
        return xmlValue.replace("&apos;", "'").replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<")
            .replace("&nbsp;", " ").replace("&amp;", "&")
    }

    companion object {
        private const val ENTRY_START_TAG = "<entry"
        private const val ENTRY_END_TAG = "</entry"
        /**
         * 4 hours is 14,400,000 ms.
         */
        private const val REQ_INTERVAL = 60 * 60 * 1000 * 4L // 4시간
    }
}
