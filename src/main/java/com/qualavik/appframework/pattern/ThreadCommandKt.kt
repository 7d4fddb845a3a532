/*
 * Declares an empty class with no members.
 */
package com.qualavik.appframework.pattern

class ThreadCommandKt {

}
