/*
 * Shows a short on-screen notice in a system window: a pet image, or a default icon, next to a
 * message. Each notice fades in over 1 s, stays visible, and fades out by about 5 s. It is then
 * hidden and removed from the WindowManager after a further 100 ms. Up to ten notices can be on
 * screen at once, tracked in the static notiSlots array. A slot is taken before the view is added
 * and freed on dismiss or if adding fails. When all slots are full, a new notice is dropped
 * without any message.
 */
package com.qualavik.mylittlepet.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;

import app.command.DelayedCommand;
import app.command.Command;
import util.DisplayUtil;

/**
 * 친구/알림/쪽지 안내를 알림
 */
public class NotiMessageView extends FrameLayout {
    /**
     * The inflated layout, which is the view the fade animations run on.
     */
    View contentView;
    /**
     * This view's position in notiSlots, which dismiss clears.
     */
    int slotIndex;
    /**
     * Shared by all instances; a null entry marks a free slot.
     */
    static NotiMessageView notiSlots[] = new NotiMessageView[10];

    public NotiMessageView(Context context) {
        super(context);
        contentView = ViewAnimationHelper.safeInflate(context, R.layout.view_friend_noti, null);
        // Fixed 280 dp width, with the height wrapping the content.
        int width = DisplayUtil.PixelFromDP(280);
        addView(contentView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns the lowest free slot, or -1 when all ten are in use.
     */
    static int getAvailableIndex() {
        for (int ii = 0; ii < 10; ii++)
            if (notiSlots[ii] == null)
                return ii;

        return -1;
    }

    public static void showNotiMessage(Context context, String profileIcon, String message) {
        AppState.getInstance().trackScreenView("온 스크린 알림");

        int index = getAvailableIndex();
        // With no free slot the notice is discarded silently.
        if ( index == -1 )
            return;

        NotiMessageView view = new NotiMessageView(context);
        // bindContent also starts the animation, so the fade begins before the view is attached.
        view.bindContent(profileIcon, message);
        // The slot is reserved before addView, and the catch below releases it if the window
        // cannot be added.
        notiSlots[index] = view;
        view.slotIndex = index;

        // Placed 65 dp from the top and centred horizontally.
        WindowManager.LayoutParams lp = ViewAnimationHelper.getSystemWindowLayoutParams(0, DisplayUtil.PixelFromDP(65), true, true);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        WindowManager wm = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
        try {
            wm.addView(view, lp);
        } catch (Throwable ex) {
            // Any failure to add the window frees the slot, so a failed notice does not hold a
            // place.
            notiSlots[index] = null;
        }
    }

    void dismiss() {
        WindowManager wm = (WindowManager)getContext().getSystemService(getContext().WINDOW_SERVICE);
        try {
            // Removal errors are ignored, so the slot below is always freed.
            wm.removeView(this);
        } catch (Throwable ex) {
        }
        notiSlots[slotIndex] = null;
    }

    void bindContent(String profileIcon, String message) {
        Bitmap bmp = null;

        // profileIcon is looked up as a pet resource, and its "stand" image is used.
        if ( profileIcon != null ) {
            ObjResManager loader = ObjResManager.INSTANCE;
            ObjResource res = loader.loadObjResource(getContext(), "pet", profileIcon);
            if ( res != null )
                bmp = loader.loadPetImage(getContext(), res, "stand", false);
        }

        if ( bmp == null ) {
            // The default icon is used when no name is given or the pet image cannot be loaded.
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_noti_pet);
        }

        ImageView iv = (ImageView)findViewById(R.id.pet_control);
        iv.setImageBitmap(bmp);

        ViewAnimationHelper.setTextView(this, R.id.text_message, message);

        start();
    }

    public void start() {
        // Timing: fade in from 0 to 1000 ms, full opacity held until 4000 ms, then fade out until
        // 5000 ms. Both fills are kept, so the view stays transparent after the fade out.
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setDuration(1000);
        aa.setFillAfter(true);
        as.addAnimation(aa);

        aa = new AlphaAnimation(1, 0);
        long startOffset = 4000L;
        aa.setStartOffset(startOffset);
        aa.setDuration(1000);
        aa.setFillAfter(true);
        as.addAnimation(aa);

        // The listener is on the fade-out animation, which ends last, so teardown starts after the
        // view is fully transparent.
        aa.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                contentView.clearAnimation();
                // The view is hidden right after the animation is cleared, so it does not show
                // again at full opacity before removal.
                setVisibility(View.INVISIBLE);

                // Removal from the window is deferred by 100 ms, so it runs outside the animation
                // callback.
                DelayedCommand command = new DelayedCommand(100);
                command.setOnCommandResult(new Command.CommandListener() {
                    @Override
                    public void onCommandCompleted(Command command) {
                        dismiss();
                    }
                });
                command.execute();
            }
        });

        contentView.startAnimation(as);
    }

    // 온 스크린 알림 보여주기 (텍스트만 지정됨)
    public static void showNotiMessage(Context context, String str) {
        // Same flow as the icon overload, but always uses the default icon.
        AppState.getInstance().trackScreenView("온 스크린 알림");

        int index = getAvailableIndex();
        if ( index == -1 )
            return;

        NotiMessageView view = new NotiMessageView(context);
        // A null icon makes bindContent use the default pet icon.
        view.bindContent(null, str);
        notiSlots[index] = view;
        view.slotIndex = index;

        WindowManager.LayoutParams lp = ViewAnimationHelper.getSystemWindowLayoutParams(0, DisplayUtil.PixelFromDP(65), true, true);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        WindowManager wm = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
        try {
            wm.addView(view, lp);
        } catch (Throwable ex) {
            notiSlots[index] = null;
        }
    }

}
