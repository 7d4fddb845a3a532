/*
 * Takes views out of the layout in two stages: each view is hidden and pushed off-screen at once,
 * then detached from its parent in one batch when a shared DelayedCommand of 100 completes. Each
 * new addition cancels the pending command and starts a fresh one, so a burst of additions is
 * flushed together.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.view.View;
import android.view.ViewGroup;

import app.command.Command;
import app.command.DelayedCommand;

import java.util.ArrayList;

public class GarbageViewRemover implements Command.CommandListener {
    static GarbageViewRemover instance;
    public static GarbageViewRemover getInstance() {
        if (instance == null)
            instance = new GarbageViewRemover();
        return instance;
    }

    DelayedCommand pendingTask;
    ArrayList<View> garbageViews = new ArrayList<View>();
    public void addGarbageView(View view) {
        view.clearAnimation();
        view.setX(-1000);
        view.setAlpha(0);
        view.setVisibility(View.GONE);
        garbageViews.add(view);

        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = new DelayedCommand(100);
        pendingTask.setOnCommandResult(this);
        pendingTask.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        pendingTask = null;
        for (View garbage : garbageViews) {
            garbage.clearAnimation();
            ViewGroup parent = (ViewGroup)garbage.getParent();
            // A view that was already detached has no parent and is simply skipped.
            if (parent == null)
                continue;
            parent.removeView(garbage);
        }
        garbageViews.clear();
    }
}
