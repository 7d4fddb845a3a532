/*
 * Converts between pixels and dp and reads screen, status-bar and view sizes, using a static
 * context and window manager that init must set before the density, size and status-bar calls. The
 * cached width and height ignore orientation: width keeps the shorter side and height the longer,
 * so a 1920x1080 landscape reading caches 1080 and 1920. Passing forceUpdate true skips the cache,
 * returns the size in the current orientation and leaves the cache unchanged.
 */
package util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class DisplayUtil
{
	static Context 		appContext;
	static WindowManager windowManager;
	static int			cachedWidth, cachedHeight;

	public static float DPFromPixel(int pixelSize)
	{
		float screenDensity = appContext.getResources().getDisplayMetrics().density;
		// With density 2.0, 300 px gives 150.0 dp.
		return (float)pixelSize / screenDensity;
		
	}
	
	public static int PixelFromDP(float dpSize)
	{
		float screenDensity = appContext.getResources().getDisplayMetrics().density;
		// The cast truncates: 10.7 dp at density 1.5 is 16.05, returned as 16.
		return (int)(dpSize * screenDensity);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static int getDisplayHeight(boolean forceUpdate)
	{
		// A zero cache means no non-forced call has filled it yet.
		if(! forceUpdate && cachedHeight != 0)
			return cachedHeight;

		Point pt = new Point();
		Display display = windowManager.getDefaultDisplay();

		try
		{
			display.getSize(pt);
		}
		catch (Throwable e)
		{
			// fall back to the deprecated getters
			pt.x = display.getWidth();
			pt.y = display.getHeight();
		}
		
		if(forceUpdate == false)
		{
			// On a landscape reading the longer side, x, is cached and returned as the height.
			if(pt.x > pt.y)
			{
				cachedHeight = pt.x;
				return pt.x;
			}
			cachedHeight = pt.y;
		}

		return pt.y;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static Point getDisplaySize(boolean forceUpdate)
	{
		Point pt = new Point();
		if(forceUpdate == false)
		{
			// Both values must be present, because getDisplayHeight and getDisplayWidth each fill
			// only one of them.
			if(cachedWidth != 0 && cachedHeight != 0)
			{
				pt.x = cachedWidth;
				pt.y = cachedHeight;
				return pt;
			}
		}

		Display display = windowManager.getDefaultDisplay();
		try
		{
			display.getSize(pt);
		}
		catch (Throwable e)
		{
			pt.x = display.getWidth();
			pt.y = display.getHeight();
		}

		if(forceUpdate == false)
		{
			// Swaps a landscape reading so that the returned and cached point are both in portrait
			// order.
			if(pt.x > pt.y)
			{
				int val = pt.x;
				pt.x = pt.y;
				pt.y = val;
			}
			cachedWidth = pt.x;
			cachedHeight = pt.y;
		}

		return pt;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static void getDisplaySize(Point out)
	{
		// Never reads or writes the cache; it writes the current-orientation size into the
		// caller's point.
		Display display = windowManager.getDefaultDisplay();
		try
		{
			display.getSize(out);
		}
		catch (Throwable e)
		{
			out.x = display.getWidth();
			out.y = display.getHeight();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static int getDisplayWidth(boolean forceUpdate)
	{
		if(forceUpdate == false)
		{
			if(cachedWidth != 0)
				return cachedWidth;
		}

		Display display = windowManager.getDefaultDisplay();
		Point pt = new Point();
		try
		{
			display.getSize(pt);
		}
		catch (Throwable e)
		{
			pt.x = display.getWidth();
			pt.y = display.getHeight();
		}

		if(forceUpdate == false)
		{
			// Mirrors getDisplayHeight: the shorter side is cached and returned as the width.
			if(pt.x > pt.y)
			{
				cachedWidth = pt.y;
				return pt.y;
			}
			cachedWidth = pt.x;
		}

		return pt.x;
	}

	public static int getPopupThemePaddingTop()
	{
		// Below API 19 popups get no top offset; from 19 on, this returns the status bar height.
		if(Build.VERSION.SDK_INT < 19) return 0;
		
		// An identifier of 0 means the platform dimension was not found, which gives 0.
		int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return((resourceId > 0) ? appContext.getResources().getDimensionPixelSize(resourceId) : 0);
	}

	public static int getStatusBarHeight()
	{
		int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return((resourceId > 0) ? appContext.getResources().getDimensionPixelSize(resourceId) : 0);
	}

	public static Point getViewSize(View view)
	{
		// An AT_MOST bound of 100000 in both directions lets the view report its natural wrapped
		// size, without a parent's limits.
		final int highSpec = View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST);
		view.measure(highSpec, highSpec);
		return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
	}
	
	public static void init(Context context)
	{
		appContext = context;
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public static boolean isAboveKikat()
	{
		if(Build.VERSION.SDK_INT >= 19)
			return true;
		else
			return false;
	}
	
	/**
	 * The parameter shadows the static appContext, so this works without init; it compares the
	 * current language code with Korean's "ko".
	 */
	public static boolean isKorean(Context appContext)
	{
		String locKor = Locale.KOREAN.toString();
		String locLang = appContext.getResources().getConfiguration().locale.getLanguage();
		return(locKor.equals(locLang));
	}
}
