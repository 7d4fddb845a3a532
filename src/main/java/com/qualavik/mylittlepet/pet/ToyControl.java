/*
 * A view for one PlayingToy whose opacity falls toward 0.3 as the toy's remaining time drops. It
 * listens for event 52 only after its object resource has loaded, and it unregisters in clearAll.
 * Taps reach the base handler at most once per second.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.data.PlayingToy;

import app.command.EventDispatcher;

public class ToyControl extends ObjDecoControl {
    /**
     * Time of the last tap that was passed on, taken from SystemClock.elapsedRealtime.
     */
    protected long lastUpdateTime;
    protected PlayingToy playingToy;
    protected ItemInfo.ToyType toyType;

    public ToyControl(Context context, boolean isDesktop, PlayingToy toy) {
        super(context, isDesktop);
        this.playingToy = toy;
        this.toyType = ItemInfo.getToyTypeFromItemId(toy.itemId);
        this.petDirection = ObjControlBase.Direction.Left;
    }

    /**
     * This constructor leaves playingToy and toyType null.
     */
    public ToyControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.petDirection = ObjControlBase.Direction.Left;
    }

    void updateAlpha() {
        // A remainTime of 10000 or more gives full opacity, 5000 gives 0.3 + 0.35 = 0.65, and 0
        // leaves 0.3; results above 1 are capped.
        float a = 0.3f + 0.7f * playingToy.remainTime / 10000;
        setAlpha( a > 1.0f ? 1.0f : a);
    }

    @Override
    public void clearAll(boolean isExiting) {
        super.clearAll(isExiting);

        EventDispatcher.getInstance().unregisterObserver(52, this);
    }

    public PlayingToy getPlayingInfo() { return playingToy; }
    public ItemInfo.ToyType getToyType() {return toyType;}

    @Override
    public void onEventDispatched(int eventID, Object arg2) {
        // 52: playing toy updated
        if ( eventID == 52) {
            // This is an identity check, so only this view's own PlayingToy instance triggers an
            // update.
            if (arg2 == playingToy) {
                updateAlpha();
            }

        }

        super.onEventDispatched(eventID, arg2);
    }

    @Override
    public void onObjResourceResult(ObjResource result) {
        super.onObjResourceResult(result);

        EventDispatcher.getInstance().registerObserver(52, this);
    }

    @Override
    protected void onSingleTapped() {
        long now = SystemClock.elapsedRealtime();
        // Taps within 1000 ms of the last accepted one are dropped; lastUpdateTime is set only
        // after the base handler has run.
        if ( now - lastUpdateTime < 1000 )
            return;

        super.onSingleTapped();

        lastUpdateTime = now;
    }
}
