/*
 * Shows a speech balloon with a food picture, set up and to the left of the pet control's top-left
 * corner; it ignores clicks and touches. The drawable is looked up once, at construction, by the
 * name "g_" plus the food tag. buildView inflates the layout a single time and records its size,
 * which calcDecoViewBounds and onMeasure then rely on.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavik.mylittlepet.R;
import util.DisplayUtil;

public class FoodBalloon extends DecoView {
	FrameLayout balloonView;
	Point size;
	int foodImageRes;
	int offsetX = DisplayUtil.PixelFromDP( 24);
	int offsetY = DisplayUtil.PixelFromDP( 40);
	
	public FoodBalloon( Context ctx, boolean isWindowMode, DecoHost host, String foodTag) {
		super( ctx, isWindowMode, host);

		// getIdentifier returns 0 when no drawable of that name exists in the package.
		foodImageRes = ctx.getResources().getIdentifier( "g_" + foodTag, "drawable", ctx.getPackageName());
	}

	@Override
	public Rect calcDecoViewBounds( int parentWidth, int parentHeight) {
        Rect rc = this.host.getDecoControlBounds();
        // E.g. control left 100 and top 300, with offsets of 48 px and 80 px (24 dp and 40 dp at
        // density 2), gives a top-left of (52, 220).
        int x = rc.left - this.offsetX;
        int y = rc.top - this.offsetY;
        this.bounds.set( x, y, x + size.x, y + size.y);
        return this.bounds;
	}
	
	@Override
	protected boolean buildView() {
		// The null check makes repeated builds reuse the inflated balloon instead of adding a
		// second copy.
		if (balloonView == null) {
			balloonView = (FrameLayout)inflateView( R.layout.view_hungry_balloon);
			addView( balloonView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			ImageView iv = (ImageView)balloonView.findViewById( R.id.iv_pet_food);
			iv.setImageResource( foodImageRes);

			size = DisplayUtil.getViewSize( balloonView);
		}
        return true;
	}

	@Override
	public View getContentView() {
		return balloonView;
	}

	@Override
	public boolean isClickable() { return false; }

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.SpeechOn;
	}

	@Override
	public boolean isTouchable() {
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension( size.x, size.y);
	}
}
