/*
 * Holds one pet's chatbot settings as mutable fields, each tagged with a Data key matching its
 * property name. The four identity strings start empty, while the descriptive and style fields
 * stay null until set.
 */
package com.qualavik.mylittlepet.chatbot.data

import com.qualavik.appframework.annotation.Data

class HelloPet {
    @field:Data("id")
    var id = ""

    @field:Data("petId")
    var petId = ""

    @field:Data("name")
    var name = ""

    @field:Data("userName")
    var userName = ""

    @field:Data("profile")
    var profile: String? = null

    @field:Data("rules")
    var rules: String? = null

    @field:Data("questions")
    var questions: String? = null

    @field:Data("episode")
    var episode: String? = null

    @field:Data("intro")
    var intro: String? = null

    @field:Data("copy")
    var copy: String? = null

    @field:Data("langAnswer")
    var langAnswer: String? = null

    @field:Data("chatLinkId")
    var chatLinkId: String? = null

    @field:Data("color")
    var color: String? = null

    @field:Data("imageUrl")
    var imageUrl: String? = null

    @field:Data("tone")
    var tone: String? = null

    @field:Data("resStyle")
    var resStyle: String? = null

    @field:Data("resLength")
    var resLength: String? = null

    /**
     * Builds a new Doctor from this object on every read; nothing is cached here.
     */
    val doctor: Doctor
        get() = Doctor(this)
}
