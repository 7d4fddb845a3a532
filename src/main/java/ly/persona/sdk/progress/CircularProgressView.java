/*
 * A View that draws one stroked arc inside a square area, in either a determinate or an
 * indeterminate mode. In determinate mode the arc covers progress/maxProgress of a full turn: one
 * animator spins startAngle around once while another eases animatedProgress toward progress. In
 * indeterminate mode a chain of swoop animations grows and shrinks sweepAngle while moving
 * startAngle and rotationOffset, and the chain restarts itself when it ends. Animators write these
 * shared fields and call invalidate, and onDraw reads them, while onMeasure and onSizeChanged fix
 * the square size that updateArcBounds turns into the drawing rectangle. Animations start on
 * attach when autostart is set, on becoming visible, on start() and on a mode change, and stop on
 * detach, when hidden, and on stop().
 */
package ly.persona.sdk.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.BoolResources;
import ly.persona.sdk.ColorResources;
import ly.persona.sdk.DimenResources;
import ly.persona.sdk.IntegerResources;
import ly.persona.sdk.StyleableResources;

public final class CircularProgressView extends View {

    /**
     * Shortest arc, in degrees, in indeterminate mode; every swoop grows from this length and
     * shrinks back to it.
     */
    private static final float DEFAULT_INITIAL_SWEEP = 15f;
    /**
     * In Android canvas angles 0 is three o'clock and angles increase clockwise, so -90 is the top
     * of the circle; this is where the first swoop begins.
     */
    private static final int DEFAULT_START_ANGLE = -90;

    //Current propData
    private float progress;
    private int color;
    /**
     * onDraw divides by this, so it must be nonzero.
     */
    private float maxProgress;
    /**
     * Used both as the stroke width in pixels and as the inset of the arc from the padding.
     */
    private int thickness;
    private boolean indeterminate;
    private boolean animAutostart;
    /**
     * Overwritten by the running animators; initialStartAngle keeps the configured value.
     */
    private float startAngle;
    private int animDuration;
    /**
     * Length of the single decelerating turn in determinate mode.
     */
    private int swoopDuration;
    /**
     * Length of each determinate progress animation.
     */
    private int syncDuration;
    /**
     * Swoops per indeterminate cycle; animDuration and full turns are divided by this value.
     */
    private int swoopSteps;

    /**
     * Side of the square the arc fits in; see onMeasure and onSizeChanged for how it is derived.
     */
    private int size = 0;
    private Paint paint;
    private RectF arcBounds;
    /**
     * Drawn only in indeterminate mode; determinate mode computes its sweep inside onDraw.
     */
    private float sweepAngle;
    /**
     * Extra rotation added to startAngle in indeterminate mode only.
     */
    private float rotationOffset;

    //Animation objects and propData
    private float initialStartAngle;
    /**
     * The progress actually drawn in determinate mode; it trails progress while an animation runs.
     */
    private float animatedProgress;
    private ValueAnimator progressAnimator;
    private ValueAnimator spinAnimator;
    private AnimatorSet indeterminateAnimator;
    private List<ProgressListener> listeners;

    /**
     * Passes null attributes and no default style, so the values come from the fallbacks in
     * readAttributes.
     */
    public CircularProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    //Reads the styled attributes
    private void readAttributes(AttributeSet attrs, int defStyle) {
        //Obtain a typed array of attribuites
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableResources.CircularProgressView, defStyle, 0);

        // Every attribute below falls back to a value from the library's own resources when it is
        // not set.
        Resources res = this.getResources();

        //Retrieve our attributes, using the supplied default values if they are not defined
        progress = typedArray.getFloat(StyleableResources.CircularProgressView_cpv_progress,
                res.getInteger(IntegerResources.cpv_default_progress));
        maxProgress = typedArray.getFloat(StyleableResources.CircularProgressView_cpv_maxProgress,
                res.getInteger(IntegerResources.cpv_default_max_progress));
        thickness = typedArray.getDimensionPixelSize(StyleableResources.CircularProgressView_cpv_thickness,
                res.getDimensionPixelSize(DimenResources.cpv_default_thickness));
        indeterminate = typedArray.getBoolean(StyleableResources.CircularProgressView_cpv_indeterminate,
                res.getBoolean(BoolResources.cpv_default_is_indeterminate));
        animAutostart = typedArray.getBoolean(StyleableResources.CircularProgressView_cpv_animAutostart,
                res.getBoolean(BoolResources.cpv_default_anim_autostart));
        startAngle = typedArray.getFloat(StyleableResources.CircularProgressView_cpv_startAngle,
                res.getInteger(IntegerResources.cpv_default_start_angle));
        // Kept so startAnimations can return startAngle to its configured value after the
        // animators have moved it.
        initialStartAngle = startAngle;
        // Looks up an app-defined "colorAccent" attribute by name; the lookup gives 0 when no such
        // attribute exists.
        int colorIdentifier = getContext().getResources().getIdentifier("colorAccent", "attr", getContext().getPackageName());
        // Color comes from the first available of: the explicit attribute, the app theme's
        // colorAccent, the platform colorAccent on API 21 and later, and the library default.
        if (typedArray.hasValue(StyleableResources.CircularProgressView_cpv_color)) {
            color = typedArray.getColor(StyleableResources.CircularProgressView_cpv_color,
                    res.getColor(ColorResources.cpv_default_color));
        } else {
            if (colorIdentifier != 0) {
                TypedValue colorAttr = new TypedValue();
                // The final true resolves references, so data ends up holding the color value
                // itself.
                getContext().getTheme().resolveAttribute(colorIdentifier, colorAttr, true);
                color = colorAttr.data;
            } else if (Build.VERSION.SDK_INT >= 21) {
                TypedArray androidColorAttr = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
                color = androidColorAttr.getColor(0, res.getColor(ColorResources.cpv_default_color));
                androidColorAttr.recycle();
            } else {
                color = res.getColor(ColorResources.cpv_default_color);
            }
        }

        animDuration = typedArray.getInteger(StyleableResources.CircularProgressView_cpv_animDuration,
                res.getInteger(IntegerResources.cpv_default_anim_duration));
        swoopDuration = typedArray.getInteger(StyleableResources.CircularProgressView_cpv_animSwoopDuration,
                res.getInteger(IntegerResources.cpv_default_anim_swoop_duration));
        syncDuration = typedArray.getInteger(StyleableResources.CircularProgressView_cpv_animSyncDuration,
                res.getInteger(IntegerResources.cpv_default_anim_sync_duration));
        swoopSteps = typedArray.getInteger(StyleableResources.CircularProgressView_cpv_animSteps,
                res.getInteger(IntegerResources.cpv_default_anim_steps));

        //TypedArray objects are shared and must be recycled
        typedArray.recycle();
    }

    //Update the dimensions of the view to reflect the arc's bounding box
    private void updateArcBounds() {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        // The rectangle is inset by padding plus thickness on every side, reusing left and top
        // padding for right and bottom. For example, size 100, padding 10 and thickness 4 give
        // (14, 14, 86, 86).
        arcBounds.set(paddingLeft + thickness, paddingTop + thickness, size - paddingLeft - thickness, size - paddingTop - thickness);
    }

    //Update the view's paint to reflect the arc's color, style, and thickness
    private void updatePaint() {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    //Set up and start the set of animations for the view
    public void startAnimations() {
        //Cancel any existing animations
        if (spinAnimator != null && spinAnimator.isRunning()) {
            spinAnimator.cancel();
        }
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        if (indeterminateAnimator != null && indeterminateAnimator.isRunning()) {
            indeterminateAnimator.cancel();
        }

        //Create a new animation group
        if (!indeterminate) {
            // Each determinate start spins from the configured angle, for example -90 to 270 over
            // swoopDuration.
            startAngle = initialStartAngle;
            spinAnimator = ValueAnimator.ofFloat(startAngle, startAngle + 360);
            spinAnimator.setDuration(swoopDuration);
            spinAnimator.setInterpolator(new DecelerateInterpolator(2));
            spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    startAngle = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            spinAnimator.start();

            //Animate the progress independent of the spin
            animatedProgress = 0;
            progressAnimator = ValueAnimator.ofFloat(0, progress);
            progressAnimator.setDuration(syncDuration);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedProgress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            progressAnimator.start();

        } else {
            // Resets the sweep to its minimum so the first swoop starts from a short arc.
            sweepAngle = DEFAULT_INITIAL_SWEEP;
            indeterminateAnimator = new AnimatorSet();
            AnimatorSet prevSet = null, nextSet;

            // Each swoop plays after the previous one, and k is its position, so each begins where
            // the last ended; if swoopSteps is zero the set stays empty.
            for (int k = 0; k < swoopSteps; k++) {
                nextSet = createSwoopAnimator(k);
                AnimatorSet.Builder builder = indeterminateAnimator.play(nextSet);
                if (prevSet != null) {
                    builder.after(prevSet);
                }
                prevSet = nextSet;
            }
            //Restart the swoop cycle when it ends unless it was cancelled
            indeterminateAnimator.addListener(new AnimatorListenerAdapter() {
                // cancel() fires onAnimationCancel and then onAnimationEnd, so this flag stops a
                // cancelled cycle from restarting itself.
                private boolean isCanceled = false;

                public void onAnimationCancel(Animator animation) {
                    isCanceled = true;
                }

                public void onAnimationEnd(Animator animation) {
                    if (!isCanceled) {
                        // Builds a fresh animator set, which also resets sweepAngle for the next
                        // cycle.
                        startAnimations();
                    }
                }
            });
            indeterminateAnimator.start();

            // onStart is sent only for the indeterminate mode.
            for (ProgressListener listener : listeners) {
                listener.onStart();
            }
        }
    }

    /**
     * Listeners are created before anything can notify them, and the paint is set up after
     * readAttributes because updatePaint reads color and thickness. arcBounds is filled in later
     * by onSizeChanged or setThickness.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        //Create an array to hold our listeners
        listeners = new ArrayList<>();

        //Load the styled attributes and set their properties
        readAttributes(attrs, defStyle);

        //Set up the paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        updatePaint();

        //Setup the bounding for our arc
        arcBounds = new RectF();
    }

    @SuppressWarnings("unused")
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        updatePaint();

        //Redraw with the new color
        invalidate();
    }

    @SuppressWarnings("unused")
    public float getMaxProgress() {
        return maxProgress;
    }

    @SuppressWarnings("unused")
    public void setMaxProgress(float maxProgress) {
        // Takes effect at the next draw, with no animation.
        this.maxProgress = maxProgress;

        //Redraw with the updated maximum
        invalidate();
    }

    @SuppressWarnings("unused")
    public float getProgress() {
        return progress;
    }

    /**
     * In determinate mode the new animation runs from the currently drawn value, so a
     * mid-animation call continues smoothly; for example, with 30 drawn and a target of 80, it
     * animates from 30 to 80 over syncDuration. In indeterminate mode the value is only stored.
     * onProgressChanged fires at once in both modes.
     */
    public void setProgress(final float progress) {
        this.progress = progress;

        //Start a new progress animation, if we're not spinning
        if (!indeterminate) {
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }

            progressAnimator = ValueAnimator.ofFloat(animatedProgress, progress);
            progressAnimator.setDuration(syncDuration);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedProgress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });

            // onAnimationEnd also runs when this animator is cancelled by a later setProgress or
            // by stop, so listeners can get onAnimatedProgress for a value that was never fully
            // drawn.
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    for (ProgressListener listener : listeners) {
                        listener.onAnimatedProgress(progress);
                    }
                }
            });
            progressAnimator.start();
        }

        invalidate();
        for (ProgressListener listener : listeners) {
            listener.onProgressChanged(progress);
        }
    }

    @SuppressWarnings("unused")
    public int getThickness() {
        return thickness;
    }

    /**
     * Thickness affects both the stroke width and the arc inset, so both must be rebuilt.
     */
    public void setThickness(int thickness) {
        this.thickness = thickness;
        updatePaint();
        updateArcBounds();

        //Redraw with the updated thickness
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //Start the animations if auto-starting is enabled
        if (animAutostart) {
            startAnimations();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animators so they no longer invalidate a view that has been removed.
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In layout preview the animators do not run, so the target progress is drawn directly.
        float progress = isInEditMode() ? this.progress : this.animatedProgress;
        // For example, progress 25 with maxProgress 100 gives a 90 degree sweep.
        float sweepAngle = (progress / maxProgress) * 360;

        if (!indeterminate) {
            //In indeterminate mode, we let the animation define the sweep; in determinate mode
            //it is a function of the current progress percentage
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        } else {
            canvas.drawArc(arcBounds, startAngle + rotationOffset, this.sweepAngle, false, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Get the padding around our view
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // Measured size minus padding gives the space available for the circle.
        int width = this.getMeasuredWidth() - paddingWidth;
        int height = this.getMeasuredHeight() - paddingHeight;

        //We want to be a perfect circle, so our size is defined by the smallest dimension.
        size = width < height ? width : height;

        //Update our measured dimension to reflect this
        this.setMeasuredDimension(size + paddingWidth, size + paddingHeight);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        //We want to be a perfect circle, so our size is defined by the smallest dimension.
        this.size = width < height ? width : height;

        //Update our arc to reflect our current thickness
        updateArcBounds();
    }

    /**
     * Animations restart and listeners are told only when the mode actually changes; calling it
     * with the current mode does nothing.
     */
    public void setIndeterminate(boolean indeterminate) {
        //Update the rendering mode
        boolean wasSameMode = this.indeterminate == indeterminate;
        boolean isChanged = this.indeterminate != indeterminate;
        this.indeterminate = indeterminate;

        //Start the animations
        if (isChanged) {
            this.startAnimations();
        }
        if (isChanged) {
            for (ProgressListener listener : listeners) {
                listener.onIndeterminateChanged(indeterminate);
            }
        }
    }

    @Override
    public void setVisibility(int newVisibility) {
        // The old visibility is read before super changes it, so a real change can be detected.
        int visibility = getVisibility();
        super.setVisibility(newVisibility);

        //Handle visibility change
        if (newVisibility != visibility) {
            if (newVisibility == VISIBLE) {
                startAnimations();
            } else if (newVisibility == GONE || newVisibility == INVISIBLE) {
                stop();
            }
        }
    }

    public void start() {
        this.startAnimations();
    }

    /**
     * Nulling the animators makes the isRunning checks in startAnimations and setProgress see them
     * as absent. The angles are left as they are, and startAnimations resets them.
     */
    public void stop(){
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if (indeterminateAnimator != null) {
            indeterminateAnimator.cancel();
            indeterminateAnimator = null;
        }
    }

    /**
     * For n steps, endSweep = 15 + (n-1)*360/n, and each step's rotationBase moves by that growth
     * times position; with n = 3 that gives endSweep 255 and rotationBase -90, 150 and 390. In
     * phase one the sweep grows from 15 to 255 while the offset goes from 2*360*p/n to
     * 2*360*(p+0.5)/n, which is 0 to 120 for p = 0. In phase two startAngle moves forward by 240
     * while the sweep shrinks back to 15, and the offset goes on to 240.
     */
    private AnimatorSet createSwoopAnimator(float position) {
        final float endSweep = DEFAULT_INITIAL_SWEEP + (swoopSteps - 1) * 360f / swoopSteps;
        final float rotationBase = DEFAULT_START_ANGLE + (endSweep - DEFAULT_INITIAL_SWEEP) * position;

        //Animate the sweep
        ValueAnimator sweepAnimator = ValueAnimator.ofFloat(DEFAULT_INITIAL_SWEEP, endSweep);
        // Integer division: for example, animDuration 4000 and 3 steps give 4000/3 = 1333, then
        // 666 ms for each phase.
        sweepAnimator.setDuration(this.animDuration / swoopSteps / 2);
        sweepAnimator.setInterpolator(new DecelerateInterpolator(1));
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        //Animate the offset across a series of rotations before settling on the final one
        float firstRotation = 2 * 360f * position / swoopSteps;
        float finalRotation = 2 * 360f * (position + 0.5f) / swoopSteps;
        ValueAnimator offsetAnimator = ValueAnimator.ofFloat(firstRotation, finalRotation);
        offsetAnimator.setDuration(this.animDuration / swoopSteps / 2);
        offsetAnimator.setInterpolator(new LinearInterpolator());
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // There is no invalidate here, because the paired sweep animator runs over the
                // same span and redraws every frame.
                rotationOffset = (Float) animation.getAnimatedValue();
            }
        });

        //Move the start angle forward while shrinking the sweep
        ValueAnimator sweepAnimator2 = ValueAnimator.ofFloat(rotationBase,
                rotationBase + endSweep - DEFAULT_INITIAL_SWEEP);
        sweepAnimator2.setDuration(this.animDuration / swoopSteps / 2);
        sweepAnimator2.setInterpolator(new DecelerateInterpolator(1));
        sweepAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (Float) animation.getAnimatedValue();
                // Holding startAngle + sweepAngle fixed at rotationBase + endSweep keeps the arc's
                // far end still while its near end catches up.
                sweepAngle = endSweep - startAngle + rotationBase;
                invalidate();
            }
        });

        ValueAnimator offsetAnimator2 = ValueAnimator.ofFloat(finalRotation,
                2 * 360f * (position + 1) / swoopSteps);
        offsetAnimator2.setDuration(this.animDuration / swoopSteps / 2);
        offsetAnimator2.setInterpolator(new LinearInterpolator());
        offsetAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                rotationOffset = (Float) animation.getAnimatedValue();
            }
        });

        AnimatorSet swoopAnimatorSet = new AnimatorSet();

        AnimatorSet.Builder sweepBuilder = swoopAnimatorSet.play(sweepAnimator);
        sweepBuilder.with(offsetAnimator);

        AnimatorSet.Builder swoopBuilder = swoopAnimatorSet.play(sweepAnimator2);
        swoopBuilder.with(offsetAnimator2);
        // Phase two starts when phase one's offset animator ends; both phase-one animators have
        // the same duration.
        swoopBuilder.after(offsetAnimator);

        return swoopAnimatorSet;
    }

}
