/*
 * Limits how many times each news text may be shown. Remaining counts per text are kept in two
 * structures that must hold the same entries: an insertion-ordered list used for eviction, capped
 * at 100 with the oldest dropped first, and a map used for lookup. Every change is written to
 * NewCount.dat; init reloads that file, and logout deletes it along with its "_" companion.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.mylittlepet.data.NewsCountInfo;
import util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsExpressionLimiter 
{
	static NewsExpressionLimiter instance;
	final int defaultCount = 3;
	
	final int maxEntries = 100;	

	ArrayList<NewsCountInfo> logs;
	HashMap<String, NewsCountInfo> logsByText;
	
	public NewsExpressionLimiter()
	{
		logs = new ArrayList<NewsCountInfo>();
		logsByText = new HashMap<String, NewsCountInfo>();
	}
	
	public static NewsExpressionLimiter getInstance () 
	{
		if (instance == null) 
		{
			instance = new NewsExpressionLimiter();
		}
		return instance;
	}
	
	void saveLogs () 
	{
		Bundle obj = new Bundle();
		obj.putParcelableArrayList("logs", logs);
		FileUtils.saveBundleToFile(obj, getFilename(AppState.getInstance().getContext()));		
	}
	
	public void blockNewsExpression (String txt) 
	{
		// Sets the count to 0, so checkNewsExpression returns false for this text from then on. An
		// unseen text is added with count 0 and may evict the oldest entry.
		NewsCountInfo pItem = logsByText.get(txt);
		if (pItem == null) 
		{
			pItem = new NewsCountInfo(txt, 0);
			logs.add(pItem);
			logsByText.put(txt, pItem);
			while (logs.size() > maxEntries) 
			{
				NewsCountInfo obj = logs.remove(0);
				logsByText.remove(obj.getText());
			}
		}
		else 
		{
			pItem.setCount(0);
		}
		saveLogs();
	}
	
	public boolean checkNewsExpression (String txt) 
	{
		// A first sighting stores defaultCount-1. With a default of 3, calls return true (2 left),
		// true (1), true (0), then false. A text that was evicted starts over.
		NewsCountInfo pItem = logsByText.get(txt);
		if (pItem == null) 
		{
			pItem = new NewsCountInfo(txt, defaultCount-1);
			logs.add(pItem);
			logsByText.put(txt, pItem);
			while (logs.size() > maxEntries) 
			{
				NewsCountInfo obj = logs.remove(0);
				logsByText.remove(obj.getText());
			}
			saveLogs();
			return true;
		}
		else if (pItem.getCount() > 0) 
		{
			pItem.setCount(pItem.getCount() - 1);
			saveLogs();
			return true;
		}
		return false;
	}
	
	public String getFilename (Context context) 
	{
		return context.getFilesDir() + "/NewCount.dat";
	}
	
	@SuppressWarnings("unchecked")
	public void init (Context context) 
	{
		String strFname = getFilename(context);
		Bundle loadedObj = FileUtils.readBundleFromFile(NewsCountInfo.class.getClassLoader(), strFname);
		if (loadedObj != null)
		{
			try {
				logs = loadedObj.getParcelableArrayList("logs");
				for (NewsCountInfo data : logs) 
				{
					logsByText.put(data.getText(), data);
				}
			} 
			catch (Throwable t) 
			{
			}
		}
	}
	
	public void logout (Context context) 
	{
		FileUtils.deleteFile(getFilename(context));
		FileUtils.deleteFile(getFilename(context)+"_");
		logs.clear();
		logsByText.clear();
	}
}
