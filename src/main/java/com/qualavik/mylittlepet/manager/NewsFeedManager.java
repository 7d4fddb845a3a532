/*
 * Keeps a fixed set of seven news feed loaders, each keyed by a name such as NEWS_TREND and bound
 * to its own source address. All loaders share one bundle file. init hands the loaded bundle to
 * each loader in turn, and saveToFile collects each loader's state into a fresh bundle before
 * writing it.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.mylittlepet.data.NewsFeedLoader;
import com.qualavik.mylittlepet.data.Problem;
import util.FileUtils;

public class NewsFeedManager 
{
	static NewsFeedManager instance;
	
	NewsFeedLoader[] feeds = new NewsFeedLoader[] {
		new NewsFeedLoader("NEWS_TREND", "http://1boon.kakao.com/feed-trending.atom"),
		new NewsFeedLoader("NEWS_ISSUE", "http://1boon.kakao.com/feed-issue.atom"),
		new NewsFeedLoader("NEWS_ENTER", "http://1boon.kakao.com/feed-enter.atom"),
		new NewsFeedLoader("NEWS_LIBRARY", "http://1boon.kakao.com/feed-library.atom"),
		new NewsFeedLoader("NEWS_SPORTS", "http://1boon.kakao.com/feed-sports.atom"),
		new NewsFeedLoader("NEWS_QUIZ", "http://1boon.kakao.com/feed-quiz.atom"),
		new NewsFeedLoader("NEWS_ESPORTS", "http://1boon.kakao.com/feed-esports.atom"),
	};
	
	public static NewsFeedManager getInstance() 
	{
		if (instance == null) 
		{
			instance = new NewsFeedManager();
		}
		return instance;
	}
	
	String getFeedFilename (Context context) 
	{
		return context.getFilesDir() + "/NewsData.dat";
	}

	public NewsFeedLoader getNewsFeed (String key) 
	{
		for (int i = 0; i < feeds.length; i++) 
		{
			NewsFeedLoader feed = feeds[i];
			// The match ignores case and the first one wins: "news_quiz" finds NEWS_QUIZ. An
			// unknown key returns null.
			if (feed.key.compareToIgnoreCase(key) == 0) return feed;
		}
		return null;
	}
	
	public void init (Context context) 
	{
		String strFname = getFeedFilename(context);
		Bundle pItem = FileUtils.readBundleFromFile(context.getClassLoader(), strFname);
		// With no saved file, each loader keeps the state it was constructed with.
		if (pItem != null) 
		{
			for (int i = 0; i < feeds.length; i++) 
			{
				feeds[i].loadFromBundle(pItem);
			}
		}
		checkReload(false);
	}
	
	public Problem getLastProblem () 
	{
		return null;
	}
	
	public void saveToFile () 
	{
		Context context = AppState.getInstance().getContext();
		Bundle pItem = new Bundle();
		for (int i = 0; i < feeds.length; i++) 
		{
			feeds[i].saveToBundle(pItem);
		}
		FileUtils.saveBundleToFile(pItem, getFeedFilename(context));
	}

	public void checkReload (boolean bForce) 
	{
	}
}
