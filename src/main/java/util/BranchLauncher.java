package util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class BranchLauncher
{
    private static String	appName = "Branch", packageName = "com.qualavik.branch",
    						playStoreUrl = "https://play.google.com/store/apps/details?id=com.qualavik.branch";
    private static String	branchHost = "stories.example/Page/story/",
    						qaHost		= "stories-qa.example/Page/story/",
    						storyUrlPrefix = "branch://story?storyUid=";

    private static String getStoryUid(String url)
    {
    	if(url == null || url.length() == 0) return "";
    	String[] arr = url.split("/");
    	return arr[arr.length-1];
    }

    private static boolean isBranchUrl(String url)
    {
    	// Plain substring test, so a URL matches whether or not it has a scheme.
    	return(url.contains(branchHost) || url.contains(qaHost)) ? true : false;
    }

    private static void showInstallDialog(final BaseActivity activity)
	{
    	String msg = String.format(activity.getString(R.string.myroom_alert_need_install_app), appName);
		Dialogs.showAlertOK(activity, msg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Tapping OK opens the store listing for the package.
				UrlUtil.executeUrl(activity, playStoreUrl);
			}
		});
	}
    
	/**
	 * Returns true only when the launch call does not throw. A non-Branch URL, a missing app or a
	 * failed launch all return false, and on the URL path they fail silently. With a null or empty
	 * URL the context must be a BaseActivity, because the install and failure dialogs are shown
	 * through a cast to it.
	 */
	public static boolean openBranchApplication(Context context, String url)
	{
		boolean isUrlAvailable = (url == null || url.length() == 0) ? false : true;

		if(isUrlAvailable == true && isBranchUrl(url) == false) return false;

		if(UrlUtil.isAppInstalled(context, packageName) == false)
		{
			if(isUrlAvailable == false)
				showInstallDialog((BaseActivity)context);
			return false;
		}
		
		try
		{
			if(isUrlAvailable == true)
			{
				String storyUid = getStoryUid(url);
				UrlUtil.executeUrl(context, storyUrlPrefix + storyUid);
			}
			else
			{
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				context.startActivity(launchIntent);
			}
			return true;
		}
		catch(Throwable e)
		{
			if(isUrlAvailable == false)
			{
				Dialogs.showAlertOK((BaseActivity)context, "Failed To execute " + appName + ".");
			}
			return false;
		}
	}
}
