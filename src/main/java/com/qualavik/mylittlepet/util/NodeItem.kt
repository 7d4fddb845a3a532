package com.qualavik.mylittlepet.util

/**
 * Linked-list의 Node item
 */
open class NodeItem {
    /**
     * MyLinkedList sets these links. One pair of links means a node fits in one list at a time.
     */
    var next: NodeItem? = null
    var prev: NodeItem? = null
}
