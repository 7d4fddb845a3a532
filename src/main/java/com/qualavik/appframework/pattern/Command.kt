/*
 * Base for one-shot background operations that report their outcome to a completion listener.
 * execute() adds the command to the shared _executedCommands list and then calls the subclass's
 * initCommand. The command ends through fire(), which notifies the listener, or through cancel(),
 * which stops the work. Both remove the command from the list and call finalizeResources. The
 * outcome is held in errorCode (0 means success), errorMsg and data, which are set through chained
 * setters that return the command.
 */
package com.qualavik.appframework.pattern

abstract class Command {
    companion object {
        /**
         * Keeps every executed command referenced until fire or cancel removes it; all access to
         * it synchronizes on the list itself.
         */
        var _executedCommands = ArrayList<Command>()
    }

    var errorCode: Int = 0
        protected set
    open var errorMsg: String? = null
        protected set
    var data: Any? = null
        protected set
    var tag: Int = 0
        protected set
    var listener: OnCommandCompletedListener? = null
        protected set
    @Volatile var isCancelled: Boolean = false
        protected set
    var isFired: Boolean = false
        protected set

    val isSucceeded: Boolean
        get() = errorCode == 0

    val isFailed: Boolean
        get() = errorCode != 0

    fun errorCode(value: Int) = apply { this.errorCode = value }
    fun errorMsg(value: String?) = apply { this.errorMsg = value }
    fun data(value: Any?) = apply { this.data = value }
    fun tag(value: Int) = apply { this.tag = value }
    fun listener(value: OnCommandCompletedListener?) = apply { this.listener = value }

    abstract fun initCommand()

    open fun execute() = apply {
        synchronized(_executedCommands) {
            _executedCommands.add(this)
        }
        initCommand()
    }

    open fun cancel(): Boolean {
        // The check and set under this lock let only the first cancel call do the cleanup; any
        // later call returns false.
        synchronized(this) {
            if (isCancelled) return false
            isCancelled = true
        }

        synchronized(_executedCommands) {
            _executedCommands.remove(this)
        }
        cancelJob()
        finalizeResources()
        return true
    }

    open fun fire(): Boolean {
        // Same once-only guard as cancel, so a second fire returns false and the listener is not
        // notified twice.
        synchronized(this) {
            if (isFired) return false
            isFired = true
        }

        doFire()

        synchronized(_executedCommands) {
            _executedCommands.remove(this)
        }

        finalizeResources()
        return true
    }

    open fun doFire() {
        listener?.onCommandCompleted(this)
        // Dropping the listener after notifying means it is called at most once and is not kept
        // referenced.
        listener = null
    }

    open fun cancelJob() {
        // The base class only drops the listener, so a fire that happens after cancel notifies
        // nobody.
        listener = null
    }

    open fun finalizeResources() {
    }
}
