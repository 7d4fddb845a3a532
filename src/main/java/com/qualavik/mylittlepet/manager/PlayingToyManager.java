/*
 * Tracks toys that are counting down and persists them to PlayingToy.dat. A one-second
 * DelayedCommand drives tick through onCommandCompleted, and each tick lowers every toy's
 * remaining time by 1000. A toy that reports completion gets event 53 and a save; any other toy
 * gets event 52. The timer is then re-armed while the list is non-empty.
 */
package com.qualavik.mylittlepet.manager;

import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.PlayingToy;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.FileUtils;

import java.util.ArrayList;

public class PlayingToyManager implements Command.CommandListener
{
	static PlayingToyManager instance;

	ArrayList<PlayingToy> toyList = new ArrayList<PlayingToy>();
	DelayedCommand timer;
	
	public static PlayingToyManager getInstance()
	{
		if (instance == null) instance = new PlayingToyManager();
		return instance;
	}
	
	void cancelTimer()
	{
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public void addToyItem(PlayingToy item)
	{
		toyList.add(item);
		saveToFile();
		startTimerIfNeeded();
	}
	
	void tick()
	{
		EventDispatcher ed = EventDispatcher.getInstance();
		// Iterates over a copy so changes to toyList made by event handlers during dispatch do not
		// disturb the loop.
		PlayingToy[] items = toyList.toArray(new PlayingToy[0]);
		for (PlayingToy toy : items) {
			boolean completed = toy.decreaseRemainTime(1000);
			if (completed) {
				EventDispatcher.getInstance().dispatchEvent(53, toy);
				saveToFile();
			}
			else {
				ed.dispatchEvent(52, toy);
			}
		}
		// With an empty list no new timer is started, which ends the tick chain.
		startTimerIfNeeded();
	}
	
	void startTimerIfNeeded()
	{
		if (toyList.size() == 0) return;
		
		startTimer();
	}
	
	String getFilePath()
	{
		return AppState.getInstance().getContext().getFilesDir() + "/PlayingToy.dat";
	}
	
	void loadFromFile()
	{
		String filePath = getFilePath();
		Bundle data = FileUtils.readBundleFromFile(PlayingToy.class.getClassLoader(), filePath);
		if (data == null) return;
		
		try {
			Parcelable[] items = data.getParcelableArray("toyList");
			// Load errors are swallowed, and toys added before the failure stay in the list.
			for (Parcelable item: items) {
				toyList.add((PlayingToy)item);
			}
		}
		catch (Throwable e) {}
		
		
		startTimerIfNeeded();
	}
	
	void startTimer()
	{
		// Cancelling first keeps a single timer, so adding a toy restarts the one-second wait.
		cancelTimer();
		timer = new DelayedCommand(1000);
		timer.setOnCommandResult(this);
		timer.execute();
	}
	
	public PlayingToy[] getPlayingToyItems(String friendUid)
	{
		ArrayList<PlayingToy> result = new ArrayList<PlayingToy>();
		for (PlayingToy toy : toyList) {
			// A null friendUid selects toys whose member uid is null; otherwise only toys with an
			// equal member uid are returned.
			if (friendUid == null) {
				if (toy.getMemberUid() == null) result.add(toy);
			}
			else if (friendUid.equals(toy.getMemberUid())) {
				result.add(toy);
			}
		}
		return result.toArray(new PlayingToy[0]);
	}
	
	public void init()
	{
		toyList.clear();
		
		loadFromFile();
	}
	
	public void logout()
	{
		cancelTimer();
		toyList.clear();
		
		String filePath = getFilePath();
		FileUtils.deleteFile(filePath);
		// Also removes the companion file with a trailing underscore.
		FileUtils.deleteFile(filePath+"_");
	}
	
	@Override
	public void onCommandCompleted(Command cmd)
	{
		tick();
	}

	public void removeToyItem(PlayingToy item)
	{
		toyList.remove(item);
		saveToFile();
	}
	
	public void saveToFile()
	{
		String filePath = getFilePath();
		Bundle data = new Bundle();
		
		data.putParcelableArray("toyList", toyList.toArray(new PlayingToy[0]));
		FileUtils.saveBundleToFile(data, filePath);
		
	}
}
