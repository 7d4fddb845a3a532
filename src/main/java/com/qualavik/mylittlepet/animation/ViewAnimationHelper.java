/*
 * Static helpers that run view animations and set up Android views. Fades, blinks, slide-and-fade
 * moves and a swinging rotation are built as view Animation objects, with listeners attached to
 * the last step. Callers get notice of the end through ViewAnimationEndListener. The Tagged*
 * listener bases hold that callback, or a view, in a tag field so that anonymous subclasses can
 * reach it. The rest fills text views, image views and SimpleDraweeView photos by resource, bitmap
 * or URL, builds overlay window layout params, and retries inflation after clearing BitmapCache.
 */
package com.qualavik.mylittlepet.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.BitmapCache;
import com.qualavik.appframework.util.GarbageViewManager;
import com.facebook.drawee.view.SimpleDraweeView;

import util.BitmapUtils;
import util.DisplayUtil;
import util.StringHelper;

public class ViewAnimationHelper {
    /**
     * animation
     */
    public interface ViewAnimationEndListener
    {
        /**
         * Called once, when the animation that carries the wrapping listener has ended.
         */
        void onViewAnimationEnd();
    }

    /**
     * Holds an arbitrary tag that onViewAnimationEnd can read. The subclass has to implement the
     * end callback.
     */
    public abstract static class TaggedViewAnimationEndListener implements ViewAnimationEndListener
    {
        protected Object tag;

        public TaggedViewAnimationEndListener(Object _tag)
        {
            tag = _tag;
        }

        @Override
        public abstract void onViewAnimationEnd();
    }

    /**
     * Base for every end callback built in this class: tag holds the caller's
     * ViewAnimationEndListener or a view, and anonymous subclasses cast it back. Start and repeat
     * are no-ops, so a subclass only writes onAnimationEnd.
     */
    public abstract static class TaggedAnimationListener extends Object implements Animation.AnimationListener
    {
        protected Object tag;

        public TaggedAnimationListener()
        {
        }

        public TaggedAnimationListener(Object _tag)
        {
            tag = _tag;
        }


        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Keeps a tag for value-animator update callbacks. The subclass supplies onAnimationUpdate.
     */
    public abstract static class TaggedAnimatorUpdateListener extends Object implements ValueAnimator.AnimatorUpdateListener
    {
        protected Object tag;

        public TaggedAnimatorUpdateListener(Object _tag)
        {
            tag = _tag;
        }
    }

    /**
     * Base for Animator callbacks with a tag. Start, repeat and cancel are no-ops, and
     * onAnimationEnd is left for the subclass.
     */
    public abstract static class TaggedAnimatorListener extends Object implements Animator.AnimatorListener
    {
        protected Object tag;

        public TaggedAnimatorListener(Object _tag)
        {
            tag = _tag;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    }

    public static class RemoveViewAnimationListener implements Animation.AnimationListener {
        View view;

        public RemoveViewAnimationListener(View _view)
        {
            view = _view;
        }
        @Override
        public void onAnimationStart(Animation animation) {

        }

        /**
         * The view is handed to GarbageViewManager rather than removed here. The reference is
         * dropped so the listener does not keep the view alive.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            GarbageViewManager.INSTANCE.addGarbageView(view);
            view = null;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * At the end of the animation, stops it and hides the view while keeping its layout space
     * (INVISIBLE, not GONE).
     */
    static class HideViewAnimationListener extends Object implements Animation.AnimationListener
    {
        View view;

        public HideViewAnimationListener(View _view)
        {
            view = _view;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Because the view is nulled after the first run, a repeated end callback does nothing
            // and the listener stops holding the view.
            if (view != null) {
                // clearAnimation comes before the visibility change so that the finished
                // animation's transformation no longer applies to the hidden view.
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
                view = null;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    public static HideViewAnimationListener createHideAnimationListener(View view)
    {
        return new HideViewAnimationListener(view);
    }

    /**
     * Starts from alpha 0.2, not 0, so the view never fully vanishes at the start. Example:
     * duration 300 goes from 0.2 to 1 over 300 ms with no delay and no end callback.
     */
    public static void fadeInView(View view, long duration)
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1);
        alphaAnimation.setDuration(duration);

        view.startAnimation(alphaAnimation);
    }

    /**
     * Full fade from 0 to 1, begun after offset milliseconds. During the delay the animation's
     * start alpha may already apply, so the view can look blank until it starts.
     */
    public static void fadeInView(View view, long duration, long offset)
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(offset);

        view.startAnimation(alphaAnimation);
    }

    public static void fadeInView(View view, long duration, long offset, final ViewAnimationEndListener listener)
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(offset);
        // The caller's listener goes into the tag. A null listener is allowed: the end callback
        // checks the tag and skips it.
        alphaAnimation.setAnimationListener(new TaggedAnimationListener((Object)listener){

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tag != null)
                ((ViewAnimationEndListener)tag).onViewAnimationEnd();
            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Fades from fully opaque to transparent with no delay. Only the end callback is run, so the
     * view keeps its visibility and layout.
     */
    public static void fadeOutView(View view, long duration, final ViewAnimationEndListener listener)
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new TaggedAnimationListener((Object)listener){

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tag != null)
                    ((ViewAnimationEndListener)tag).onViewAnimationEnd();
            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Same as the fade-out above, but it waits offset milliseconds before it starts. Example:
     * offset 200 and duration 300 end about 500 ms after the call.
     */
    public static void fadeOutView(View view, long duration, long offset, final ViewAnimationEndListener listener)
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setStartOffset(offset);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new TaggedAnimationListener((Object)listener){

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tag != null)
                    ((ViewAnimationEndListener)tag).onViewAnimationEnd();
            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Defaults to 500 ms for each half and alpha 0, so the view blinks fully out and back in over
     * about 1000 ms.
     */
    public static void blinkView(View view, ViewAnimationEndListener listener)
    {
        blinkView(view, 500, 0f, listener);
    }

    /**
     * After the fade, HideViewAnimationListener sets the view to INVISIBLE, so it stays hidden
     * once the animation is over instead of snapping back to opaque.
     */
    public static void fadeOutAndHideView(View view, long duration, long startOffset)
    {
        HideViewAnimationListener listener = new HideViewAnimationListener(view);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(startOffset);
        alphaAnimation.setAnimationListener(listener);
        view.startAnimation(alphaAnimation);
    }

    /**
     * After the fade, the view is queued on GarbageViewManager instead of just being hidden.
     */
    public static void fadeOutAndRemoveView(View view, long duration, long startOffset)
    {
        RemoveViewAnimationListener listener = new RemoveViewAnimationListener(view);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(startOffset);
        alphaAnimation.setAnimationListener(listener);
        view.startAnimation(alphaAnimation);
    }

    /**
     * Two alpha steps run one after the other inside one set: opaque down to alphaLow, then back
     * up. The second step's start offset equals duration, so the total time is twice the duration.
     */
    public static void blinkView(View view, long duration, float alphaLow, final ViewAnimationEndListener listener)
    {
        long startOffset = 0;
        AnimationSet animSet = new AnimationSet(true);

        AlphaAnimation disappear = new AlphaAnimation(1, alphaLow);
        disappear.setDuration(duration);
        disappear.setStartOffset(startOffset);
        animSet.addAnimation(disappear);

        AlphaAnimation appear = new AlphaAnimation(alphaLow, 1);
        appear.setDuration(duration);
        // Moving the offset forward by one duration makes the appear step start exactly when
        // disappear ends. Example: duration 500 gives disappear 0–500 ms and appear 500–1000 ms.
        startOffset += duration;
        appear.setStartOffset(startOffset);
        animSet.addAnimation(appear);

        // The callback is attached to the appear step, not to the set, so it is tied to the end of
        // the return to full opacity.
        appear.setAnimationListener(new TaggedAnimationListener((Object)listener){

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tag != null)
                    ((ViewAnimationEndListener)tag).onViewAnimationEnd();
            }
        });

        view.startAnimation(animSet);
    }

    /**
     * Picks the window type for an overlay window. From API 26 onward every path returns
     * TYPE_APPLICATION_OVERLAY, because the older system window types are not allowed for apps
     * there. showInputMethod only matters below 26.
     */
    public static int getLayoutFlag(boolean showInputMethod)
    {
        if (Build.VERSION.SDK_INT >= 26)
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        if (showInputMethod)
            return WindowManager.LayoutParams.TYPE_PHONE;
        else
            return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

    }

    /**
     * Window type for alert-style overlays: TYPE_APPLICATION_OVERLAY on API 26 and up, otherwise
     * TYPE_SYSTEM_ALERT.
     */
    public static int getAlertFlag()
    {
        if (Build.VERSION.SDK_INT >= 26)
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

    }

    /**
     * Builds a wrap-content overlay window positioned by x and y. showInputMethod picks both the
     * window type (through getLayoutFlag) and the touch behaviour.
     */
    public static WindowManager.LayoutParams getSystemWindowLayoutParams(int x, int y, boolean touchable, boolean showInputMethod)
    {
        // NOT_FOCUSABLE keeps the overlay from taking key focus. LAYOUT_NO_LIMITS lets the window
        // extend past the screen edges.
        int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // As written, the window ignores touches unless touchable is false and showInputMethod is
        // true. Example: touchable=false with showInputMethod=false still adds FLAG_NOT_TOUCHABLE.
        if (touchable || !showInputMethod)
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getLayoutFlag(showInputMethod),
                flags,
                PixelFormat.TRANSLUCENT);

        // With LEFT|TOP gravity, x and y are pixel offsets from the screen's top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = x;
        params.y = y;
        return params;
    }

    /**
     * Same as the overload above, but with an explicit width and height. standalone plays the role
     * of showInputMethod for both the window type and the touch flag.
     */
    public static WindowManager.LayoutParams getSystemWindowLayoutParams(int x, int y, int width, int height, boolean touch, boolean standalone)
    {
        int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        if (touch || !standalone)
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                getLayoutFlag(standalone),
                flags,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = x;
        params.y = y;
        return params;
    }

    /**
     * Slides the view and fades it at the same time. Deltas are fractions of the view's own size
     * (RELATIVE_TO_SELF): with show, it moves from the delta to its own place, otherwise from its
     * place to the delta. The parameter order here is duration then startOffset.
     */
    public static void moveAndHideView(boolean show, View view, float XFromDelta, float YFromDelta, long duration, long startOffset, ViewAnimationEndListener listener)
    {
        AnimationSet animSet = new AnimationSet(true);

        // With show the alpha goes 0→1, otherwise 1→0. fillAfter false means the view's normal
        // alpha comes back once the set ends.
        AlphaAnimation alpha = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
        alpha.setDuration(duration);
        alpha.setFillAfter(false);
        alpha.setStartOffset(startOffset);
        animSet.addAnimation(alpha);

        TranslateAnimation anim;
        Interpolator  interpolator;
        if (show)
        {
            // Made visible before the animation starts so the slide-in can be seen. The hide path
            // here never changes visibility, so what happens after a hide is up to the caller's
            // listener.
            view.setVisibility(View.VISIBLE);
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, XFromDelta, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, YFromDelta, Animation.RELATIVE_TO_SELF, 0);
            interpolator = new AccelerateInterpolator();
        }
        else
        {
            // Example: YFromDelta 1 moves the view down by one full height of itself while it
            // fades out.
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, XFromDelta, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, YFromDelta);
            interpolator = new DecelerateInterpolator();
        }

        // The end callback goes on the translate step. With a null listener nothing is attached.
        if (listener != null)
            anim.setAnimationListener(new TaggedAnimationListener((Object)listener){

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tag != null)
                    ((ViewAnimationEndListener)tag).onViewAnimationEnd();
            }
        });

        anim.setDuration(duration);
        anim.setStartOffset(startOffset);
        anim.setInterpolator(interpolator);

        animSet.addAnimation(anim);

        view.startAnimation(animSet);
    }

    /**
     * Here startOffset comes before duration, unlike the seven-argument overload. Calls must match
     * the order of this signature, because both are plain longs and the compiler will not catch a
     * swap.
     */
    public static void moveAndHideView(boolean show, View view, float XFromDelta, float YFromDelta, long startOffset, long duration)
    {
        AnimationSet animSet = new AnimationSet(true);

        AlphaAnimation alpha = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
        alpha.setDuration(duration);
        alpha.setStartOffset(startOffset);
        animSet.addAnimation(alpha);

        TranslateAnimation anim;
        Interpolator  interpolator;
        if (show)
        {
            view.setVisibility(View.VISIBLE);
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, XFromDelta, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, YFromDelta, Animation.RELATIVE_TO_SELF, 0);
            interpolator = new AccelerateInterpolator();
        }
        else
        {
            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, XFromDelta, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, YFromDelta);
            interpolator = new DecelerateInterpolator();

            // Only the hide path attaches HideViewAnimationListener, so the view ends INVISIBLE.
            // The show path has no end callback.
            anim.setAnimationListener(createHideAnimationListener(view));
        }

        anim.setDuration(duration);
        anim.setStartOffset(startOffset);
        anim.setInterpolator(interpolator);
        animSet.addAnimation(anim);


        view.startAnimation(animSet);
    }

    /**
     * Default duration 400 ms. Hiding here ends with the view INVISIBLE.
     */
    public static void moveAndHideView(final boolean show, final View view, final float XFromDelta, final float YFromDelta, long startOffset)
    {
        moveAndHideView(show, view, XFromDelta, YFromDelta, startOffset, 400);
    }

    /**
     * No delay and 400 ms, with the view hidden at the end when show is false.
     */
    public static void moveAndHideView(final boolean show, final View view, final float XFromDelta, final float YFromDelta)
    {
        moveAndHideView(show, view, XFromDelta, YFromDelta, 0L);
    }

    /**
     * Routes to the listener variant with 400 ms and no delay. Here visibility is not changed
     * after a hide.
     */
    public static void moveAndHideView(final boolean show, final View view, final float XFromDelta, final float YFromDelta, ViewAnimationEndListener listener)
    {
        moveAndHideView(show, view, XFromDelta, YFromDelta, 400, listener);
    }

    /**
     * Starts at once (offset 0). The call passes duration before startOffset to the seven-argument
     * overload.
     */
    public static void moveAndHideView(boolean show, View view, float XFromDelta, float YFromDelta, long duration, ViewAnimationEndListener listener)
    {
        moveAndHideView(show, view, XFromDelta, YFromDelta, duration, 0, listener);
    }


    /**
     * ui
     */

    public static View safeInflate(Context context, int resId, ViewGroup root)
    {
        try
        {
            // Inflates without attaching to root, which is used only for layout params. Any
            // Throwable, not only memory errors, leads to a single retry.
            return LayoutInflater.from(context).inflate(resId, root, false);
        }
        catch (Throwable t)
        {
            // OutOfmemory!!!! -- clear cache
            BitmapCache.getInstance().clearCache();
            // After the bitmap cache is cleared and a collection is requested, the second
            // attempt's failure goes to the caller uncaught.
            System.gc();
            return LayoutInflater.from(context).inflate(resId, root, false);
        }
    }

    /**
     * Same clear-and-retry-once rule as the Context overload, using a given inflater.
     */
    public static View safeInflate(LayoutInflater inflater, int resId, ViewGroup root)
    {
        try
        {
            return inflater.inflate(resId, root, false);
        }
        catch (Throwable t)
        {
            // OutOfmemory!!!! -- clear cache
            BitmapCache.getInstance().clearCache();
            System.gc();
            return inflater.inflate(resId, root, false);
        }
    }

    /**
     * A zero resource id clears all four compound drawables. Otherwise the icon goes above or
     * below the text, and the other three slots are cleared.
     */
    static public void setTextViewVerticalDrawable(Context context, TextView textView, int iconResId, boolean isUpper)
    {
        if (iconResId == 0) {
            textView.setCompoundDrawables(null, null, null, null);
        }
        else
        {
            Drawable iconDrawable = BitmapUtils.getDrawable(context, iconResId);
            int drawableSize = iconDrawable.getIntrinsicHeight();
            // setCompoundDrawables uses the drawable's current bounds, so the bounds are set to
            // its intrinsic size first. Without bounds the icon would not be drawn.
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), drawableSize);
            if (isUpper == true) {
                textView.setCompoundDrawables(null, iconDrawable, null, null);
            } else {
                textView.setCompoundDrawables(null, null, null, iconDrawable);
            }
        }
    }

    /**
     * Does nothing if controlId does not resolve under parent. The result must be a TextView or
     * the cast fails.
     */
    static public void setTextViewDrawable(Context context, View parent, int controlId, int iconResId, boolean isLeft)
    {
        TextView tv = (TextView) parent.findViewById(controlId);
        if (tv == null)
            return;

        setTextViewDrawable(context, tv, iconResId, isLeft);
    }

    /**
     * Puts the icon on the left or the right. A zero resource id clears every compound drawable,
     * including top and bottom.
     */
    static public void setTextViewDrawable(Context context, TextView textView, int iconResId, boolean isLeft)
    {
        if (iconResId == 0) {
            textView.setCompoundDrawables(null, null, null, null);
        }
        else
        {
            Drawable iconDrawable = BitmapUtils.getDrawable(context, iconResId);
            int drawableSize = iconDrawable.getIntrinsicHeight();
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), drawableSize);
            if (isLeft == true) {
                textView.setCompoundDrawables(iconDrawable, null, null, null);
            } else {
                textView.setCompoundDrawables(null, null, iconDrawable, null);
            }
        }
    }

    /**
     * Same as the resource variant, but the caller's drawable is used and its bounds are changed
     * here. A null drawable clears all four slots.
     */
    static public void setTextViewDrawable(Context context, TextView textView, Drawable iconDrawable, boolean isLeft)
    {
        if (iconDrawable == null) {
            textView.setCompoundDrawables(null, null, null, null);
        }
        else
        {
            int drawableSize = iconDrawable.getIntrinsicHeight();
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), drawableSize);
            if (isLeft == true) {
                textView.setCompoundDrawables(iconDrawable, null, null, null);
            } else {
                textView.setCompoundDrawables(null, null, iconDrawable, null);
            }
        }
    }


    /**
     * controlId must resolve to a TextView in the activity, because the result is used without a
     * null check.
     */
    public static void setTextView(Activity activity, int controlId, String text)
    {
        TextView textView = (TextView)activity.findViewById(controlId);

        // Whatever StringHelper.isEmpty treats as empty is shown as an empty string.
        if (StringHelper.isEmpty(text))
            textView.setText("");
        else
            textView.setText(text);
    }

    /**
     * Same rule for a view subtree: the control must exist under parentView.
     */
    public static void setTextView(View parentView, int controlId, String text)
    {
        TextView textView = (TextView)parentView.findViewById(controlId);

        if (StringHelper.isEmpty(text))
            textView.setText("");
        else
            textView.setText(text);
    }

    /**
     * A missing control is skipped quietly. The found view must be an ImageView.
     */
    public static void setImageView(Activity activity, int controlId, int resId)
    {
        ImageView imgView = (ImageView)activity.findViewById(controlId);
        if (imgView != null)
            imgView.setImageResource(resId);
    }

    public static void setImageView(View parentView, int controlId, int resId)
    {
        ImageView imgView = (ImageView)parentView.findViewById(controlId);
        if (imgView != null)
            imgView.setImageResource(resId);
    }

    /**
     * Sets a bitmap on the found ImageView. A missing control is skipped.
     */
    public static void setImageView(View parentView, int controlId, Bitmap bmp)
    {
        ImageView imgView = (ImageView)parentView.findViewById(controlId);
        if (imgView != null)
            imgView.setImageBitmap(bmp);
    }

    /**
     * Any Throwable from loading the resource is swallowed, so the view keeps whatever image it
     * had before.
     */
    public static void setImageView(ImageView imgView, int resId)
    {
        if (imgView != null)
            try{
                imgView.setImageResource(resId);
            } catch (Throwable t){
            } // out of memory 방지!

    }

    /**
     * Swings the view between -angle and +angle around its centre. Each end starts a new rotation
     * with the angle negated, so the swing keeps going until the view's animation is replaced or
     * cleared.
     */
    public static void setRepeatingRotateAnim(View view, final float angle, final long animTime, long startTime)
    {
        Point size = DisplayUtil.getViewSize(view);

        // The pivot is half of the size reported by DisplayUtil.getViewSize. Example: a 100×60
        // view pivots at (50, 30).
        RotateAnimation rotAnim = new RotateAnimation(-angle, angle, size.x / 2, size.y / 2);
        rotAnim.setDuration(animTime);
        rotAnim.setStartTime(startTime);

        rotAnim.setAnimationListener(new TaggedAnimationListener(view){

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each restart passes 0 as the start time, and the view is read back from the tag
                // because this anonymous class cannot reach the parameter.
                setRepeatingRotateAnim((View)tag, -angle, animTime, 0);
            }
        });

        view.startAnimation(rotAnim);
    }



    /**
     * Grades 1 to 5 each pick a star drawable and show the view. Any other grade, for example 0 or
     * 6, sets GONE and leaves the old image in place.
     */
    public static void setMasterGrade(ImageView imgMasterGrade, int grade)
    {
        if (imgMasterGrade == null)
            return;

        switch (grade)
        {
            case 1:
                imgMasterGrade.setImageResource(R.drawable.img_profile_star_1);
                break;
            case 2:
                imgMasterGrade.setImageResource(R.drawable.img_profile_star_2);
                break;
            case 3:
                imgMasterGrade.setImageResource(R.drawable.img_profile_star_3);
                break;
            case 4:
                imgMasterGrade.setImageResource(R.drawable.img_profile_star_4);
                break;
            case 5:
                imgMasterGrade.setImageResource(R.drawable.img_profile_star_5);
                break;

        }

        imgMasterGrade.setVisibility(grade >= 1 && grade <= 5 ? View.VISIBLE : View.GONE);
    }




    /**
     * simpleDraweeView
     */

    public static void setPhotoImageView(View parentView, int controlId, String url)
    {
        // Does nothing if no SimpleDraweeView matches controlId.
        SimpleDraweeView imgView = (SimpleDraweeView) parentView.findViewById(controlId);
        if (imgView == null)
            return;

        setPhotoImageView(imgView, url);
    }

    /**
     * An empty URL falls back to info's image URL. If info is null too, the photo is cleared.
     */
    public static void setPhotoImageView(View parentView, int controlId, String url, HelloPetFriend info)
    {
        // null 이나 empty 가 넘어오면 ... profile 이미지로 대체하자...
        if (StringHelper.isEmpty(url))
            url = info == null ? null : info.getImageUrl();

        setPhotoImageView(parentView, controlId, url);
    }


    /**
     * An empty URL clears the drawee's image by setting a null Uri. Otherwise the string is parsed
     * as-is.
     */
    public static void setPhotoImageView(SimpleDraweeView imgView, String url)
    {
        if (StringHelper.isEmpty(url)) {
            imgView.setImageURI((Uri) null);
        }
        else {
            imgView.setImageURI(Uri.parse(url));
        }
    }

    /**
     * Same fallback as the parent-view variant, but used directly on a given SimpleDraweeView.
     */
    public static void setPhotoImageView(SimpleDraweeView imgView, String url, HelloPetFriend info)
    {
        if (StringHelper.isEmpty(url))
            url = info == null ? null : info.getImageUrl();

        setPhotoImageView(imgView, url);
    }

}
