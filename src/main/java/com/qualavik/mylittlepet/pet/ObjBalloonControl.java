/*
 * Chooses, shows and hides speech balloons over the pet as its scenario actions play.
 * playActionSound leads into showRandomBalloon, which narrows the action's balloons by action id,
 * mode and hour, draws one at random and shows it with its configured chance. showBalloon then
 * handles an optional delay, a shared display lock, view creation and a hide timer whose
 * completion calls hideBalloon. In desktop mode the static activeBalloonControl lets one control
 * hold a balloon at a time, and a notification balloon from an Intent blocks ordinary balloons
 * until it is hidden. decodeBalloonTag supplies values for placeholder tags inside balloon text.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.c.Contact;
import com.qualavik.mylittlepet.c.ContactLookupTask;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.SpeechSessionManager;
import com.qualavik.mylittlepet.manager.TimeStateManager;
import com.qualavik.mylittlepet.manager.VisitingPetManager;
import com.qualavik.mylittlepet.ui.receivers.BatteryReceiver;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import util.Logger;
import util.StringHelper;

import java.util.ArrayList;

abstract public class ObjBalloonControl	extends ObjSpeechControl implements PetBalloonView.BalloonTagDecoder {
    /**
     * The balloon being shown or waiting for the pet resource; cleared in hideBalloon.
     */
    protected PetBalloon currentBalloon;
	protected AbstractBalloonDeco balloonView;
	/**
	 * Multiplier on each balloon's chance in showRandomBalloon; for example, 0.5 halves it.
	 */
	protected float balloonPossibilityScale = 1.f;
    /**
     * A delayed show waiting out a balloon's delay; there is at most one, since showBalloon
     * cancels it before scheduling another.
     */
    protected DelayedCommand pendingBalloonCommand;
	protected DelayedCommand balloonTimerCommand;
	/**
	 * True while this control holds the display slot; showBalloon skips acquiring again while it
	 * is set.
	 */
	protected boolean balloonAcquired;
	/**
	 * Set while an Intent-driven notification balloon is shown; it blocks other balloons and the
	 * desktop lock.
	 */
	protected boolean notificationShowing;
	/**
	 * Weekday names from a comma-separated resource, indexed by Time.weekDay, where 0 is Sunday.
	 */
	String[] weekdayNames = PetUtils.getResString(R.string.pet_ui_weekdays).split(",");
	/**
	 * Shared by every instance: the desktop-mode control that currently owns the single balloon
	 * slot, or null.
	 */
	static ObjBalloonControl activeBalloonControl;

	public ObjBalloonControl(Context context, boolean desktopMode) {
        super(context, desktopMode);
	}
	
	@Override
	protected void playActionSound(ScenarioAction action, ObjAction obj) {
	    // Each played action triggers both its sound and a chance of a balloon.
	    super.playActionSound(action, obj);
		showRandomBalloon(action, obj);
	}
	
	/**
	 * A null balloon cancels any pending delayed show; otherwise only the show pending for that
	 * balloon is cancelled.
	 */
	protected void cancelPendingCommand(PetBalloon balloon) {
		if (pendingBalloonCommand != null) {
			if (balloon == null || balloon == pendingBalloonCommand.getData()) {
				pendingBalloonCommand.cancel();
				pendingBalloonCommand = null;
			}
		}
	}
	
	/**
	 * Keeps balloons that accept the mode. If none do, it falls back to those marked as default
	 * for modes, and if there are none of those either, it returns the empty list so nothing is
	 * shown.
	 */
	ArrayList<PetBalloon> filterByMode(ArrayList<PetBalloon> balloons, String mode) {
		ArrayList<PetBalloon> result = new ArrayList<>();
		ArrayList<PetBalloon> defAll = new ArrayList<>();
		
		for (PetBalloon b : balloons) {
			if (b.canApplyMode(mode)) {
				result.add(b);
    			if (Logger.canLog)
    				Logger.writeLog(Logger.TAG_PET, "Select by Mode " + mode + " - balloon : " + b.toString());
    			
			}
			else if (b.isDefaultApplyModes())
				defAll.add(b);
		}
		
		if (result.size() == 0) {
			if (defAll.size() == 0) {
	            if (Logger.canLog)
	                Logger.writeLog(Logger.TAG_PET, "No Default Balloon");
			}
			else {
	            if (Logger.canLog)
	                Logger.writeLog(Logger.TAG_PET, "Apply Default Balloon");
				result = defAll;
			}
		}
		return result;
	}
	
	/**
	 * Same rule as filterByMode, applied to the hour of day.
	 */
	ArrayList<PetBalloon> filterByTimeRanges(ArrayList<PetBalloon> balloons, int hour) {
		ArrayList<PetBalloon> result = new ArrayList<>();
		ArrayList<PetBalloon> defAll = new ArrayList<>();
		
		for (PetBalloon b : balloons) {
			if (b.canApplyTimeRanges(hour)) {
				result.add(b);
				if (Logger.canLog)
					Logger.writeLog(Logger.TAG_PET, "Select by timeRanges " + hour + " - balloon : " + b.toString());
			}
			else if (b.isDefaultApplyTimeRanges())
				defAll.add(b);
		}
		
		if (result.size() == 0) {
			if (defAll.size() == 0) {
	            if (Logger.canLog)
	                Logger.writeLog(Logger.TAG_PET, "No Default Balloon");
			}
			else {
	            if (Logger.canLog)
	                Logger.writeLog(Logger.TAG_PET, "Apply Default Balloon");
				result = defAll;
			}
		}
		return result;
	}
	protected void showRandomBalloon(ScenarioAction action, ObjAction obj) {
		PetBalloon[] allBalloons = action.getBalloons();
		if (allBalloons == null)
			return;
		
		ArrayList<PetBalloon> balloons = new ArrayList<>();
		String actionId = obj.getActionId() + "";
		boolean checkModeBalloons = false;
		boolean checkTimeRangesBallons = false;
		// Candidates are balloons with an empty action id list or one containing this action's id;
		// a list of "-1" is replaced by placeholderActionId before the check.
		for (PetBalloon b : allBalloons) {
			String idStr = b.getActionIds();
			if ("-1".equals(idStr))
				idStr = placeholderActionId;
			if (StringHelper.isEmpty(idStr) || StringHelper.containsString(idStr, actionId, 0)) {
				balloons.add(b);
				if (!checkModeBalloons && b.hasModesConstraints())
					checkModeBalloons = true;
				if (!checkTimeRangesBallons && b.hasTimeRangesConstraints())
					checkTimeRangesBallons = true;
			}
		}
		// The mode and hour filters run only when at least one candidate declares such
		// constraints.
		if (checkModeBalloons)
			balloons = filterByMode(balloons, PetUtils.getModeString(moveMode, canMove));
		if (checkTimeRangesBallons)
			balloons = filterByTimeRanges(balloons, AppState.getInstance().getCurrentHourTime().hour);
		
		int count = balloons.size();
		if (count == 0)
			return;
		
		int idx = PetUtils.getRandomInt(count);
		PetBalloon b = balloons.get(idx);
	    if (Logger.canLog)
	        Logger.writeLog(Logger.TAG_PET, "Selected Balloon : " + allBalloons.toString());
		
		// getPercent is scaled to parts of 10000 and compared with a random draw bounded by 10000.
		// Example: a percent of 25 with scale 0.5 gives 1250, so draws below 1250 show the
		// balloon.
		int percent = (int)(b.getPercent() * 100 * balloonPossibilityScale);
		int val = PetUtils.getRandomInt(10000);
		if (val < percent) {
			showBalloon(b, scenarioFromUser);
		}
	}

	/**
	 * Clears the shared slot only if this control owns it, so releasing never frees another
	 * control's claim.
	 */
	protected void releaseBalloonLock() {
        balloonAcquired = false;
		if (activeBalloonControl != this)
			return;
		activeBalloonControl = null;
	}
	
	/**
	 * Outside desktop mode the lock always succeeds. In desktop mode it fails while a notification
	 * is showing; otherwise it succeeds when the slot is free, or when data is true, which lets a
	 * data balloon take the slot from its current owner.
	 */
	protected boolean acquireBalloonLock(boolean data) {
        if (!desktopMode) {
        	balloonAcquired = true;
        	return true;
        }
	    
		if (!notificationShowing && ( activeBalloonControl == null || data )) {
			activeBalloonControl = this;
			balloonAcquired = true;
			return true;
		}
		return false;
	}
	
	void startBalloonTimer(PetBalloon balloon) {
        // 일정시간 후 말풍선 숨김.
        cancelBalloonTimer();
        balloonTimerCommand = new DelayedCommand(balloon.getDuration());
        balloonTimerCommand.setOnCommandResult(this);
        balloonTimerCommand.setData(balloon);
        balloonTimerCommand.execute();
	}
    
    void cancelBalloonTimer() {
        if (balloonTimerCommand == null)
            return;
        balloonTimerCommand.cancel();
        balloonTimerCommand = null;
    }
	
	@Override
	public void clearAll(boolean desktopMode) {
		super.clearAll(desktopMode);
		releaseBalloonLock();
		balloonView = null;
	}
	
	// 말풍선 내의 변수 처리...
	@Override
	public String decodeBalloonTag(String name)
	{
		// Each known tag name returns its value; unknown tags and missing sources return null.
		if ("sms_name".equals(name)) {
			Contact contact = ContactLookupTask.getLastSMSContact();
			if (contact == null)
				return null;
			return contact.displayName;
		}
		if ("call_name".equals(name)) {
			Contact contact = ContactLookupTask.getLastCallContact();
			if (contact == null)
				return null;
			return contact.displayName;
		}
		if (name.equals("pet_message")) {
		    return petMessage;
		}
		// Covers friend_pet and friend_name from the last visiting pet; any other friend_ name
		// gives null.
		if (name.startsWith("friend_")) {
			// friend_name, friend_pet
			VisitingPetInfo visitInfo = VisitingPetManager.getInstance().getLastVisitedPetInfo();
			if (visitInfo == null)
				return null;
			String petName = visitInfo.getName();
			if (name.equals("friend_pet"))
				return petName;
			String userName = visitInfo.getFriendName();
			if (name.equals("friend_name"))
				return userName;
			return null;
		}
		if (name.equals("contact")) {
		    return currentContactName;
		}
		if (name.equals("battery")) {
		    return BatteryReceiver.currentLevel + "%";
		}
		if (name.equals("speech")) {
			SpeechSessionManager manager = SpeechSessionManager.getInstance();
		    String[] strs = manager.getLastRecognizedTexts();
		    return (strs == null || strs.length == 0) ? null : strs[0];
		}
		if (name.equals("date")) {
			Time t = new Time();
			t.set(ServerTimeUtil.getCurrentServerTime());
			return String.format(PetUtils.getResString(R.string.pet_ui_date_format),
			    StringHelper.getMonthStr(t.month), ""+t.monthDay);
		}
		if (name.equals("time")) {
            Time t = new Time();
            t.set(ServerTimeUtil.getCurrentServerTime());
            
            // 12-hour clock: hour 0 becomes 12, 13 becomes 1, and 12 stays 12 because the modulo
            // gives 0.
            int hour = t.hour%12;
            if (hour==0) hour = 12;
            return String.format(PetUtils.getResString(R.string.pet_ui_time_format),
                hour, t.minute);
		}
		if (name.equals("weekday")) {
            Time t = new Time();
            t.set(ServerTimeUtil.getCurrentServerTime());
            return weekdayNames[t.weekDay];
		}
		return null;
	}

	public PetBalloon getCurrentBalloon() {
		return currentBalloon;
	}
	
	public DecoView getCurrentBalloonDecoView() {
	    return balloonView;
	}

	public boolean hasBalloonView() {
		return balloonView != null;
	}
	public void hideBalloon(PetBalloon balloon, boolean checkState) {
	    // The matching pending show is cancelled even when no view is on screen.
	    cancelPendingCommand(balloon);
		if (balloonView == null)
			return;
		if (notificationShowing) {
			setObjState("newNoti", false);
			notificationShowing = false;
		}
		// With checkState in free movement, the scenario states recorded on the view are applied
		// to the time states before hiding.
		if (checkState && moveMode == MoveMode.Free) {
			String[] states = balloonView.getScenarioStates();
			if (states != null)
				TimeStateManager.getInstance().updateTimeStates(getContext(), states, AppState.getInstance().getCurrentHourTime());
		}
		balloonView.hide();
		
		cancelBalloonTimer();
		releaseBalloonLock();
		if (currentBalloon != null)
			currentBalloon.setHideTime(ServerTimeUtil.getCurrentServerTime());
		EventDispatcher.getInstance().dispatchEvent(8, this);
		currentBalloon = null;
	}
	
    @Override
    protected void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Notification balloons survive visibility changes; other balloons are hidden without
        // state updates.
        if (balloonView !=null && !notificationShowing) {
            hideBalloon(null, false);
        }
    }
	
	@Override
	public void notifyEventDecoView(DecoView view, String cmdName, int param) {
		super.notifyEventDecoView(view, cmdName, param);
		// A deco view can request its own hide; checkState true applies its scenario states.
		if ("hideBalloon".equals(cmdName))
			hideBalloon(currentBalloon, true);
	}
	
	@Override
	public void notifyRemoveDecoView(DecoView deco) {
		super.notifyRemoveDecoView(deco);
		// Drops the reference only if the removed view is the current balloon.
		if (balloonView == deco) {
			balloonView = null;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (desktopMode) {
			EventDispatcher dispatcher = EventDispatcher.getInstance();
			// Desktop controls observe event 39, the same event showBalloon dispatches after a
			// data balloon appears.
			dispatcher.registerObserver(39, this);
		}
	}
	
	@Override
	public void onCommandCompleted(Command command) {
	    if (balloonTimerCommand == command) {
	        PetBalloon b = (PetBalloon)balloonTimerCommand.getData();
	        // A timer for a balloon that has since been replaced does nothing.
	        if (currentBalloon == b)
	            hideBalloon(b, true);
	    }
	    else
	        super.onCommandCompleted(command);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (desktopMode) {
			EventDispatcher dispatcher = EventDispatcher.getInstance();
			dispatcher.unregisterObserver(39, this);
		}
		// A temporary detach keeps the balloon; a real detach hides it.
		if (temporaryDetach)
			return;
		hideBalloon(null, false);
	}
	
	@Override
	public void onObjResourceResult(ObjResource objResource) {
		super.onObjResourceResult(objResource);
		if (objResource != null && currentBalloon != null) {
		    // Retries the balloon that showBalloon stored while the pet resource was still null,
		    // this time without delay.
		    showBalloon(currentBalloon, false, false);
		}
	}
	
	public void setExtBalloonPossibility(float possibility) {
		balloonPossibilityScale = possibility;
	}
	
    /**
     * The delayed show passes allowDelay false so it is not delayed again, and checkState false so
     * it yields to a balloon already on screen unless it is a data balloon.
     */
    protected void setPendingBallon(final PetBalloon b) {
        pendingBalloonCommand = new DelayedCommand(b.getDelay());
        pendingBalloonCommand.setData(b);
        pendingBalloonCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                pendingBalloonCommand = null;
                showBalloon((PetBalloon)command.getData(), false, false);
            }
        });
        pendingBalloonCommand.execute();
    }
    
    public void showBalloon(PetBalloon balloon, boolean checkState) {
        showBalloon(balloon, checkState, true);
    }
    
    @Override
    protected void onSingleTapped() {
        super.onSingleTapped();
        if (hasBalloonView()) {
            getCurrentBalloonDecoView().handlePetClick();
        }
    }

    /**
     * Steps run in order: cancel any pending show and defer if the balloon has a delay. It then
     * returns early on a notification, on an on-screen balloon when this is a plain balloon
     * without checkState, on a failed lock when none is held yet, or on a hidden pet.
     */
    public void showBalloon(PetBalloon balloon, boolean checkState, boolean allowDelay) {
	    cancelPendingCommand(null);
        if (allowDelay) {
            if (balloon.getDelay() > 0) {
                setPendingBallon(balloon);
                return;
            }
        }
		if (notificationShowing)
			return;
		
		boolean isSpeech = balloon.isDataBalloon();  
		if (!checkState && balloonView != null && !isSpeech) {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_PET, "Balloon Ignored(2) : " + balloon.toString());
		    return;
		}
		
		if (!balloonAcquired) {
			if (!acquireBalloonLock(isSpeech))
				return;
		}
		
		if (imageView.getVisibility() != VISIBLE)
			return;
			
		// Stored before the resource check so onObjResourceResult can show it once the resource
		// arrives.
		currentBalloon = balloon;
		if (objResource == null) {
	        if (Logger.canLog)
	            Logger.writeLog(Logger.TAG_PET, "Pending " + balloon.toString());
		    return;
		}
		
		if (balloonView != null)
			balloonView.hide();

		// A data balloon whose view cannot be built is dropped; the old view has already been
		// hidden.
		if (balloon.isDataBalloon()) {
		    try {
                balloonView = new InfoBalloonView(getContext(), desktopMode, this, balloon, this);
                if (currentScenario != null)
                    balloonView.setScenarioStates(currentScenario.getStates());
		    } catch (Throwable t) {
	            if (Logger.canLog)
	                Logger.writeLog(Logger.TAG_PET, "Invalid DataBalloon : " + balloon.toString());
	            return;
		    }
		}
		else {
			balloonView = new BalloonDecoView(getContext(), desktopMode, this, balloon, this);
		}
		balloonView.show(getBGWidth(), getBGHeight());
		// A view that reports itself invalid is discarded, and no timer starts.
		if (!balloonView.isValidBaloon()) {
		    balloonView = null;
		    return;
		}
		
		startBalloonTimer(balloon);
		balloon.setShowTime(ServerTimeUtil.getCurrentServerTime());
		EventDispatcher.getInstance().dispatchEvent(7, this);
		
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_PET, balloon.toString());
		
		// 말풍선 알림용으로 사용.
		if (isSpeech) {
            EventDispatcher.getInstance().dispatchEvent(39, this);
		}
	}
	
	public ObjBalloonControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows a notification balloon built from the Intent after hiding the current one. No hide
	 * timer is started, so it stays until hideBalloon runs, and while it is up ordinary balloons
	 * are refused.
	 */
	public void showBalloon(Intent intent) {
		hideBalloon(null, false);
		balloonView = new InfoBalloonView(getContext(), desktopMode, this, intent, this);
		balloonView.show(getBGWidth(), getBGHeight());
		if (!balloonView.isValidBaloon()) {
		    balloonView = null;
		    return;
		}
		// notificationShowing is set only after the view proves valid; the newNoti state and
		// scenario follow.
		notificationShowing = true;
		setObjState("newNoti", true);
		this.playNewScenarioByEvent("newNoti", true, null);
	}
	
	/**
	 * Looks up a balloon by zero-based positions in the loaded resource. Positions at or past the
	 * array end return quietly, and checkState true lets it replace a plain balloon already shown.
	 */
	public void showBalloon(String scenarioId, int actionPos, int balloonPos) {
	    Scenario s = objResource.getScenarioById(scenarioId);
	    if (s == null)
	        return;
	    ScenarioAction[] actions = s.getActions();
	    if (actionPos >= actions.length)
	        return;
	    ScenarioAction action = actions[actionPos];
	    PetBalloon[] balloons = action.getBalloons();
	    if (balloonPos >= balloons.length)
	        return;
	    PetBalloon b = balloons[balloonPos];
	    showBalloon(b, true);
	}
}
