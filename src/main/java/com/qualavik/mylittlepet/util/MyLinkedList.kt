/*
 * Keeps a doubly linked list whose links live in the NodeItem objects themselves, so add appends
 * at the tail and remove unlinks a node by rewiring its neighbours' next and prev. The firstItem,
 * lastItem and count fields are shared state that add, remove and clear keep in step.
 */
package com.qualavik.mylittlepet.util

class MyLinkedList<T: NodeItem> {
    protected var firstItem: NodeItem? = null
    protected var lastItem: NodeItem? = null
    protected var count = 0

    fun clear() {
        this.firstItem = null
        this.lastItem = null
        this.count = 0
    }

    /**
     * Only the neighbours' links and the list ends are updated, and the removed item keeps its own
     * prev and next.
     */
    fun remove(item: NodeItem) {
        if (item.prev == null)
            this.firstItem = item.next
        else
            item.prev?.next = item.next
        if (item.next == null)
            this.lastItem = item.prev
        else
            item.next?.prev = item.prev
        this.count--
    }

    fun add(item: NodeItem) {
        if (this.firstItem == null) {
            this.firstItem = item
            this.lastItem = item
            item.prev = null
            item.next = null
        } else {
            this.lastItem!!.next = item
            item.prev = this.lastItem
            item.next = null
            this.lastItem = item
        }
        this.count++
    }

    fun size(): Int {
        return this.count
    }

    fun isEmpty(): Boolean {
        return (this.firstItem == null)
    }

    fun getFirst(): T? = firstItem as T?
    fun getLast(): T? = lastItem as T?
}
