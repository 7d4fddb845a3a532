/*
 * Shows a full-screen, dimmed overlay that absorbs clicks, with a centered logo image that rocks
 * back and forth until dismissed; its caption defaults to "Loading...". getContentView builds the
 * views and starts rotateForward. rotateForward and rotateBackward each run one 500 ms swing and
 * start the other when it ends, so the swing repeats. dismiss clears the animation and nulls
 * loadingView, which both rotate methods check before starting another swing.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;

import com.qualavik.mylittlepet.ui.controls.CustomFontTextView;
import util.DisplayUtil;

public class LoadingDialog extends BasePopup {
    String message = "Loading...";
    View loadingView;


    public LoadingDialog(Context context, PopupHost popupHost, boolean cancellable) {
        super(context, popupHost);
        setCancellable(cancellable);
    }

    public LoadingDialog(Context context, PopupHost popupHost, boolean cancellable, String message) {
        super(context, popupHost);
        setCancellable(cancellable);
        this.message = message;
    }

    @Override
    public void dismiss() {
        // loadingView is null until getContentView runs and after an earlier dismiss, hence the
        // check.
        if (loadingView != null) {
            loadingView.clearAnimation();
            loadingView = null;
        }

        super.dismiss();
    }

    @Override
    protected View getContentView() {
        FrameLayout layout = new FrameLayout(getContext());
        // Alpha 0x66 gives a partly transparent black backdrop; making it clickable lets it
        // consume taps so the views underneath do not receive them.
        layout.setBackgroundColor(Color.argb(0x66, 0x00, 0x00, 0x00));
        layout.setClickable(true);

        TextView loadingChar = new CustomFontTextView(getContext());
        loadingChar.setText(message);

        try {
            loadingChar.setBackgroundResource(R.drawable.bg_menu_logo);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            loadingChar.setBackgroundResource(R.drawable.bg_menu_logo);
        }

        loadingChar.setTextColor(Color.parseColor("#ffffff"));
        loadingChar.setTextSize(9);
        // Bottom gravity plus the 12 dp bottom padding places the caption near the lower edge of
        // the logo background.
        loadingChar.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        loadingChar.setPadding(0, 0, 0, DisplayUtil.PixelFromDP(12));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.addView(loadingChar, params);

        loadingView = loadingChar;

        rotateForward(loadingChar);

        return layout;
    }

    void rotateForward(View view) {
        if (loadingView == null)
            return;

        // Swings from -10 to 10 degrees about the view's center over 500 ms; rotateBackward runs
        // the reverse, giving a one-second back-and-forth cycle.
        RotateAnimation animation = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(view) {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener carries the animated view as its tag, so the chain keeps targeting
                // the same view.
                View v = (View)tag;
                rotateBackward(v);
            }
        });

        view.startAnimation(animation);
    }

    void rotateBackward(View view) {
        if (loadingView == null)
            return;

        RotateAnimation animation = new RotateAnimation(10, -10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(view) {
            @Override
            public void onAnimationEnd(Animation animation) {
                View v = (View)tag;
                rotateForward(v);
            }
        });

        view.startAnimation(animation);
    }

    @Override
    protected void hideKeyboard() {
        // ignore
    }
}
