/*
 * Holds a chatbot info response whose chatbotInfos text is a JSON array. parse reads each element
 * as a HelloPet and appends its doctor to infos, so calling it twice duplicates entries.
 */
package com.qualavik.mylittlepet.chatbot.data

import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONArray
import org.json.JSONException

class GetChatbotInfoResult {
    @Data("vk")
    var vk:String? = null

    @Data("callGPTUrl")
    var callGPTUrl: String? = null

    @Data("chatVersion")
    var chatVersion:String? = null

    @Data("chatbotInfos")
    var chatbotInfos:String? = null

    var infos:ArrayList<Doctor> = ArrayList()

    @Throws(JSONException::class)
    fun parse() {
        val arr = JSONArray(chatbotInfos)
        for (i in 0 until arr.length()) {
            val item = arr.get(i)
            val data = JSONUtil.parseDataObject(HelloPet::class.java, item) as HelloPet
            infos.add(data.doctor)
        }
    }
}
