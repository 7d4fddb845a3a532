/*
 * Shows a short-lived speech bubble in a system overlay window near the top of the screen, reading
 * either the start-voice or the finish-voice message. The bubble fades in, holds, fades out and
 * then removes its windows. A single static instance is kept while its windows are attached: show
 * builds them on first use and otherwise only refreshes the text and restarts the fade. A separate
 * touchable overlay square sits beside the bubble and is visible in start mode; tapping it opens
 * the voice command guide popup.
 */
package com.qualavik.mylittlepet.ui.home;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;

import android.widget.TextView;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.util.AnimUtil;
import com.qualavik.appframework.util.AppUtil;
import com.qualavik.appframework.util.ControlUtil;
import com.qualavik.appframework.util.DisplayUtilKt;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.popups.VoiceCommandPopupDialog;

public class SpeechNotiView {
    View bubbleView;
    View touchView;
    boolean startMode;

    Animation.AnimationListener animationListener;

    /**
     * Non-null only while the overlay windows are attached; the fade-out end handler resets it to
     * null.
     */
    static SpeechNotiView instance;

    public static void show(boolean startMode) {
        if (!AppUtil.INSTANCE.checkCanDrawOverlays(AppInstance.INSTANCE.getContext()))
            return;   // No permission to draw overlay view.

        if (instance == null) {
            instance = new SpeechNotiView();
        }

        instance.update(startMode);
    }

    /**
     * Timeline: the bubble fades in from 0 to 200 ms, and the fade-out starts at 1500 ms, or 2500
     * ms in start mode, and lasts 200 ms, so the bubble is gone at 1700 or 2700 ms.
     */
    AnimationSet createAnimationSet() {
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(200);
        alpha.setFillAfter(true);
        set.addAnimation(alpha);

        alpha = new AlphaAnimation(1, 0);
        int offset = 1500;
        if (startMode)
            offset += 1000;
        alpha.setStartOffset(offset);
        alpha.setDuration(200);
        alpha.setFillAfter(true);
        set.addAnimation(alpha);

        return set;
    }

    void createWindows() {
        instance = this;

        Context ctx = AppInstance.INSTANCE.getContext();
        bubbleView = ControlUtil.INSTANCE.safeInflate(ctx, R.layout.view_speech_noti, null);
        int width = DisplayUtilKt.dp2pxOf(320f);
        int gap = DisplayUtilKt.dp2pxOf(65f);

        // The bubble window is not touchable, so touches pass through it; taps are caught only by
        // the separate touch window added below.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                ControlUtil.INSTANCE.getLayoutFlag(true), flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.x = 0;
        params.y = gap;

        WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        manager.addView(bubbleView, params);

        touchView = new View(ctx);
        int size = DisplayUtilKt.dp2pxOf(65f);
        // With center-horizontal gravity, x is an offset from the center. For a 320 dp bubble and
        // a 65 dp square, x is about 127.5 dp, so the square spans 95 to 160 dp right of center
        // and its right edge meets the bubble's right edge.
        int touchX = (width - size) / 2;

        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        params = new WindowManager.LayoutParams(size, size,
                ControlUtil.INSTANCE.getLayoutFlag(true), flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.x = touchX;
        params.y = gap;

        manager.addView(touchView, params);
        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoiceGuide();
            }
        });

        // Runs only after both windows exist, because refreshText sets touchView's visibility.
        refreshText();
    }

    void showVoiceGuide() {
        VoiceCommandPopupDialog popup = new VoiceCommandPopupDialog(AppInstance.INSTANCE.getContext());
        popup.show();
    }

    void update(boolean startMode) {
        // Stored first because refreshText and createAnimationSet both read it.
        this.startMode = startMode;
        if (bubbleView == null) {
            createWindows();
        }
        else {
            refreshText();
        }
        startAnimation();
    }

    void refreshText() {
        if (startMode) {
            ((TextView) bubbleView.findViewById(R.id.text_message)).setText(R.string.home_ui_start_voice);
        }
        else {
            ((TextView) bubbleView.findViewById(R.id.text_message)).setText(R.string.home_ui_finish_voice);
        }

        bubbleView.findViewById(R.id.btn_voice_guide).setVisibility(startMode ? View.VISIBLE : View.GONE);

        touchView.setVisibility(startMode ? View.VISIBLE : View.INVISIBLE);
    }

    public void startAnimation() {
        FrameLayout layout = (FrameLayout) bubbleView;
        View view = layout.getChildAt(0);
        view.clearAnimation();

        // A fresh listener is made for each start; the identity check below lets an end callback
        // from a replaced animation return without removing the windows.
        animationListener = new AnimUtil.SimpleAnimListener(null) {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (animationListener != this)
                    return;     // a new animation has started while finishing previous animation

                WindowManager manager = (WindowManager) bubbleView.getContext().getSystemService(Context.WINDOW_SERVICE);
                // Removal failures are swallowed so the fields below are still cleared.
                try {
                    manager.removeView(bubbleView);
                    manager.removeView(touchView);
                } catch (Throwable ex) {
                }
                bubbleView = null;
                touchView = null;
                // With instance null, the next show call builds new windows.
                instance = null;
            }
        };

        AnimationSet anim = createAnimationSet();
        anim.setAnimationListener(animationListener);
        view.startAnimation(anim);
    }
}
