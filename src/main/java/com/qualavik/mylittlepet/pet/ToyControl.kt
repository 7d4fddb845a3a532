package com.qualavik.mylittlepet.pet

import android.content.Context
import android.os.SystemClock
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.mylittlepet.data.PlayingToy

class ToyControl(context: Context, isDesktopMode: Boolean, var playingToy: PlayingToy):
        ObjDecoControl(context, isDesktopMode) {

    /**
     * Derived from the toy's item id once, at construction.
     */
    var toyType: ToyType
    private var lastTapTime = 0L

    init {
        toyType = ItemInfo.getToyTypeFromItemId(playingToy.itemId)
        petDirection = PetDirection.Left
    }

    override fun onObjResourceResult(resource: ObjResource?) {
        super.onObjResourceResult(resource)

        // Listens for event 52 only after the resource result arrives; clearAll removes the
        // listener.
        EventDispatcher.registerObserver(52, this)
    }

    override fun handleSingleTapScenario() {
        val nowTime = SystemClock.elapsedRealtime()
        // Taps within 1000 ms of the last handled tap are ignored. The timestamp moves only when a
        // tap is handled, so rapid taps do not extend the block.
        if (nowTime - lastTapTime < 1000)
            return

        super.handleSingleTapScenario()
        lastTapTime = nowTime
    }

    override fun clearAll(needDetachSubView: Boolean) {
        super.clearAll(needDetachSubView)

        EventDispatcher.unregisterObserver(52, this)
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        // Reacts only to events for this control's own toy instance, and still forwards every
        // event to the parent.
        if (eventId == 52 && param == playingToy)
            updatePlayTime()

        super.onEventDispatched(eventId, param)
    }

    private fun updatePlayTime() {
        // Opacity rises linearly from 0.3 at no remaining time and is capped at 1. For example, a
        // remainTime of 5000 gives 0.65, and 10000 or more gives 1.
        val f: Float = 0.3f + playingToy.remainTime * 0.7f/10000f
        alpha = if (f > 1f) 1f else f
    }
}
