/*
 * Fetches a feed over HTTP, parses its entry elements into FeedItem lists with plain string
 * searches, and cycles through the stored items. Each step is a command that reports back to
 * onCommandCompleted by tag: 1 for the HTTP fetch, 2 for the background parse and 3 for a retry
 * delay. A failed fetch, or a parse that yields no items, schedules a delay that grows by one
 * minute per retry, and then the fetch starts again. currentRequest holds the command in flight,
 * so canRequest refuses while it is set. A successful parse stores the items, stamps the update
 * time and asks NewsFeedManager to save.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;

import com.qualavik.mylittlepet.manager.NewsFeedManager;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.SimpleHttp;
import app.command.ThreadCommand;

import util.Logger;

import java.util.ArrayList;

public class NewsFeedLoader implements Command.CommandListener {
	public ArrayList<FeedItem> feedItems;
	public long lastUpdateDate = 0L;
	public int currentIndex = 0;
	public String key;
	public String url;

	Command currentRequest;
	int retryCount;
	
	public NewsFeedLoader(String key, String url) {
		this.key = key;
		this.url = url;
		this.retryCount = 0;
	}
	
	String unescapeHtml(String text) {
		// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" rather than "<".
		return text.replace("&apos;", "'").replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&nbsp;", " ").replace("&amp;", "&");
	}
	
	/**
	 * Finds the first startTag, then the first attrName after it, and returns the trimmed,
	 * unescaped text up to the next double quote, or null if any search fails; attrName must
	 * include its opening quote, as in href=".
	 */
	String extractAttribute(String src, String startTag, String attrName) {
		int idx0 = src.indexOf(startTag);
		if (idx0 == -1)
			return null;
		idx0 = src.indexOf(attrName, idx0 + startTag.length());
		if (idx0 == -1)
			return null;
		idx0 = idx0 + attrName.length();
		int idx1 = src.indexOf('"', idx0);
		if (idx1 == -1)
			return null;
		
		return unescapeHtml(src.substring(idx0, idx1).trim());
	}
	
	/**
	 * Returns the trimmed, unescaped text between the first '>' after startTag and the next '<',
	 * or null if any search fails; inner markup cuts the text short at its first tag.
	 */
	String extractTagText(String src, String startTag) {
		int idx0 = src.indexOf(startTag);
		if (idx0 == -1)
			return null;
		idx0 = src.indexOf('>',  idx0 + startTag.length());
		if (idx0 == -1)
			return null;
		idx0++;
		int idx1 = src.indexOf('<', idx0);
		if (idx1 == -1)
			return null;
		
		return unescapeHtml(src.substring(idx0, idx1).trim());
	}
	
	/**
	 * Allows a fetch only when no command is in flight and the list is missing, empty, or at least
	 * four hours (14,400,000 ms) old.
	 */
	public boolean canRequest(long currentTime) {
		if (currentRequest != null)
			return false;
		
		long delta = currentTime - lastUpdateDate;
		return (feedItems == null || feedItems.size() == 0 || delta >= (1000L * 60 * 60 * 4));
	}
	
	/**
	 * A nonzero fetch error goes straight to the delayed retry; otherwise the response body is
	 * handed to a background parse tagged 2.
	 */
	void onFetchCompleted(SimpleHttp req) {
		if (req.getErrorCode() != 0) {
			retryRequest();
			return;
		}
		
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed ParseRequest : " + key);
		FeedParseTask task = new FeedParseTask(req.getResult());
		currentRequest = task;
		task.setTag(2);
		task.setOnCommandResult(this);
		task.execute();
	}
	
	void onParseCompleted(FeedParseTask task) {
		if (task.getErrorCode() != 0) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed Parse Error : " + key);
			retryRequest();
			return;
		}
		
		// Clearing currentRequest lets canRequest allow the next refresh once four hours pass.
		currentRequest = null;
		feedItems = task.getResult();

		if (Logger.canLog) {
			for (int i = 0; i < feedItems.size(); i++) {
				FeedItem item = feedItems.get(i);
				Logger.writeLog(Logger.TAG_LIFECYCLE, String.format("Feed Item(%d) : %s", i, item.toString()));
			}
		}
		
		lastUpdateDate = System.currentTimeMillis();
		NewsFeedManager.getInstance().saveToFile();
	}
	
	/**
	 * Runs parseFeedItems as a ThreadCommand; a null result, meaning no usable entries, is
	 * reported as error code 1, which triggers a retry.
	 */
	class FeedParseTask extends ThreadCommand {
		String xmlText;
		ArrayList<FeedItem> parsedItems;
		
		public FeedParseTask(String src) {
			xmlText = src;
		}
		
		public ArrayList<FeedItem> getResult() {
			return parsedItems;
		}
		
		@Override
		public void handleCommand() {
			parsedItems = parseFeedItems(xmlText);
			if (parsedItems == null)
				errorCode = 1;
			else
				errorCode = 0;
		}
	}
	
	/**
	 * Walks each "<entry" to "</entry" span, stepping past the 6-character and 7-character
	 * markers; entries lacking title or updated are dropped, link may be null, and an empty result
	 * returns null so the caller treats it as a failure.
	 */
	ArrayList<FeedItem> parseFeedItems(String src) {
		ArrayList<FeedItem> items = new ArrayList<FeedItem>();
		int idx0 = 0;
		while (true) {
			idx0 = src.indexOf("<entry", idx0);
			if (idx0 == -1)
				break;
			idx0 += 6;
			int idx1 = src.indexOf("</entry", idx0);
			if (idx1 == -1)
				break;
			
			String t = src.substring(idx0, idx1);
			String title = extractTagText(t, "<title");
			String updated = extractTagText(t, "<updated");
			String link = extractAttribute(t, "<link", "href=\"");
			
			if (title != null && updated != null) {
				items.add(new FeedItem(title, updated, link));
			}
			
			idx0 = idx1 + 7;
		}
		
		if (items.size() == 0) {
			return null;
		}
		
		return items;
	}
	
	/**
	 * The delay is retryCount minutes, so the first retry waits 60000 ms and the third 180000 ms;
	 * tag 3 sends its completion back to startReqeust.
	 */
	void retryRequest() {
		retryCount++;
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed RetryRequest : " + key + "(" + retryCount + ")");
		DelayedCommand dc = new DelayedCommand(retryCount * 60000L);
		currentRequest = dc;
		dc.setTag(3);
		dc.setOnCommandResult(this);
		dc.execute();
	}
	
	/**
	 * Advances before reading, so starting from index 0 with three items the calls return indices
	 * 1, 2, 0; an empty list would make the modulo divide by zero.
	 */
	public FeedItem getNext() {
		currentIndex = (currentIndex + 1) % feedItems.size();
		return feedItems.get(currentIndex);
	}
	
	/**
	 * Keys lud, ci and fi must match saveToBundle; currentIndex is stored as a long and narrowed
	 * back to int.
	 */
	public void loadFromBundle(Bundle bd) {
		lastUpdateDate = bd.getLong("lud");
		currentIndex = (int)bd.getLong("ci");
		feedItems = bd.getParcelableArrayList("fi");
	}
	
	/**
	 * Dispatches on the tag that each command was given when it was started.
	 */
	@Override
	public void onCommandCompleted(Command cmd) {
		switch (cmd.getTag()) {
		case 1:
			onFetchCompleted((SimpleHttp)cmd);
			break;
		case 2:
			onParseCompleted((FeedParseTask)cmd);
			break;
		case 3:
			startReqeust();
			break;
		}
	}

	public void saveToBundle(Bundle bd) {
		bd.putLong("lud", lastUpdateDate);
		bd.putLong("ci", currentIndex);
		bd.putParcelableArrayList("fi", feedItems);
	}
	
	public void startReqeust() {
		// Cancelling first means only one fetch, parse or delay is tracked at a time.
		stopRequest();
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed StartRequest : " + key);
		SimpleHttp req = new SimpleHttp(url);
		currentRequest = req;
		req.setTag(1);
		req.setOnCommandResult(this);
		req.execute();
	}
	
	public void stopRequest() {
		if (currentRequest != null) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "NewsFeed CancelRequest : " + key);
			currentRequest.cancel();
			currentRequest = null;
		}
	}
}
