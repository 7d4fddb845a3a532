/*
 * Runs one timed match-puzzle level. The countdown advances in 100 ms ticks, the board's listener
 * callbacks add score and collected red pieces, and fever, ice, poison and question obstacles are
 * driven from elapsed time or finished turns. A bitmask, pauseFlags, gates everything: addFlags
 * pauses the board and the timer when the mask leaves zero, and clearFlags resumes them when it
 * returns to zero. The game counters are folded into stateHash after every change and rechecked
 * before scoring and ending; a mismatch finishes the activity. Server requests start a mission,
 * submit a signed result, buy and use items and reload game data.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.ads.AdColonyAd;
import com.qualavik.mylittlepet.ads.AdNetwork;
import com.qualavik.mylittlepet.ads.FacebookAd;
import com.qualavik.mylittlepet.ads.TapjoyAd;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.GameItemInfo;
import com.qualavik.mylittlepet.data.GameMission;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.GameConfig;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.SizeCheckFrameLayout;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.facebook.appevents.AppEventsLogger;

import util.BitmapUtils;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.Logger;
import util.StringHelper;
import util.UrlUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the board listener, the tick callback, the popup command sink, the video ad listener,
 * the event observer for item popups and the root layout's size listener. pauseFlags starts at 3
 * (bits 1 and 2). onResume clears bit 1, startLevel swaps bit 2 for bit 16 on a real start, and
 * resumeTimer clears bit 16, which is what first lets the clock run.
 */
public class PuzzleGameActivity extends BaseActivity implements PuzzleLayerView.PuzzleLayerListener, Command.CommandListener, UICommandListener,
		AdNetwork.VideoAdListener, EventDispatcher.EventObserver, SizeCheckFrameLayout.SizeCheckListener
{
	int score;						// 현재 스코어
	int goalScore;					// 목표 스코어
	long totalTimeMs;				// 총 제한시간 (ms단위)
	/**
	 * May go negative, because tick subtracts the whole elapsed time. updateRemainText shows 0 in
	 * that case, and the time score rounds up whatever is left.
	 */
	long remainMs;					// 남은시간 (1/1000초부위)
	int moveCount;					// 움직인 횟수
	long lastTickTime;				// tick시각 보관
	boolean masterMode;				// 마스터 아이템
	/**
	 * Bonus seconds from the timer item. resumeTimer adds them as a flying +N popup worth
	 * timerEffect*1000 ms, and they also lengthen the base used for the ice start.
	 */
	float timerEffect;				// 시간연장 아이템
	/**
	 * Multiplier from the combo item. onPuzzleCalcScore adds score*(comboEffect-1) on combos above
	 * 1; 0 means the item is not owned.
	 */
	float comboEffect;				// 콤보 아이템
	/**
	 * Multiplier from the cross item, applied like comboEffect but only when more than one match
	 * is found in a step.
	 */
	float crossEffect;				// 크로스 아이템
	int collectedCount;				// 수집된 퍼즐개수
	long feverRemainMs;				// 피버타임 남은시간
	/**
	 * XOR of the counters listed in computeStateHash. Every write to one of those fields must be
	 * followed by updateStateHash, or the next isSessionValid call finishes the activity.
	 */
	int stateHash;					// 해쉬값

	/**
	 * False from onPuzzleTurnStarted until onPuzzleTurnEnded. tick only judges a time-out while it
	 * is true, so a running turn always completes before the level can fail.
	 */
	boolean turnReady;
	/**
	 * Set when resumeTimer is called while the activity is paused; onResume replays resumeTimer
	 * and clears it.
	 */
	boolean pendingResume;
	/**
	 * Ensures fever starts at most once per level, even though collectedCount keeps rising past
	 * the goal.
	 */
	boolean feverStarted;
	/**
	 * Set by UI command 37 while the activity is paused; onResume then reloads game data without
	 * the popup.
	 */
	boolean needRefresh;
	PuzzleLevel currentLevel;
	
	GameDataManager.ItemType itemType;
	AdNetwork adController;
	boolean adActive;
	/**
	 * Milliseconds until the next red flash. It is reset to 0 whenever time is above the alert
	 * threshold, so the first flash fires on the very tick that crosses it.
	 */
	long redAlertTimer;
	Bitmap feverLeftBitmap, feverRightBitmap;
	PuzzleCell.PuzzleState obstacleType;
	/**
	 * For Poison1 this counts turns until the next poison. For Question it holds a remainMs
	 * threshold below which the board is asked for a question piece.
	 */
	long obstacleTimer;
	/**
	 * iceTimer counts down milliseconds until the ice appears and stays at 0 afterwards.
	 * iceCountdown then counts turns until the next ice obstacle.
	 */
	long iceTimer, iceCountdown;
	GameConfig puzzleConfig;
	/**
	 * Target of every flying time bonus and the centre of the +N text shown when one lands;
	 * initViews sets it to 318 dp by 65 dp.
	 */
	Point comboPoint = new Point();
	/**
	 * Number of time-bonus flights still in the air. Flag 4 is only cleared at the end of a turn
	 * or flight when this is 0, so the clock keeps waiting until every bonus has landed.
	 */
	int pendingAnimationCount;
	GarbageViewRemover garbageManager;
	Bitmap plusBitmap;
	int feverBarMargin;

	public PuzzleGameActivity()
	{
	}

	/**
	 * Stored as a floating view's tag: the start point of the flight and the bonus in milliseconds
	 * that is added to remainMs when the view arrives.
	 */
	class FloatingScore
	{
		long bonusMs;
		int x;
		int y;

		public FloatingScore(long _bonusMs, int _x, int _y)
		{
			bonusMs = _bonusMs;
			x = _x;
			y = _y;
		}
	}

	@Override
	protected String getTrackingName()
	{
		return "퍼즐판";
	}

	/**
	 * Body of the successful CompleteMission response, kept so showScoreUp can hand it to
	 * onGameCompleted once the pet animation moves on.
	 */
	JSONObject successResult;
	PetControl petControl;
	FrameLayout effectsLayer;
	View feverBackView;

	// 1: 일시정지, 2: 레벨 미진행, 4: 애니메이션, 8: 팝업, 16: 시작 대기
	int pauseFlags = 3;			// 기본적으로 pause상태
	PuzzleLayerView puzzleLayerView;
	TextView levelText, collectedText;
	View progressBar1, progressBar2;
	BMFontTextView scoreText, goalScoreText, remainText;
	GameItemView masterItemView;
	GameItemView timerItemView;
	GameItemView crossItemView;
	GameItemView comboItemView;
	View magicPortionButton;
	View pigButton;
	ImageView startImage;
	View redAlertView;

	/**
	 * The single pending 100 ms tick. It is replaced on every tick and cancelled on pause, so at
	 * most one tick loop runs.
	 */
	DelayedCommand timerCommand;

	/**
	 * Shared by the start-image animation and the flight time of each time bonus.
	 */
	final long animDuration = 400L;

	/**
	 * Plays the magic potion particles and tells the board to apply the potion. The "portion" tag
	 * lets onPuzzleEffectEnded stop the particles when the board reports that its effect is over.
	 */
	void showPortionEffect()
	{
		ParticleView pv = new ParticleView(this);
		pv.load(this, PuzzleResourceCache.getInstance().getParticleInfo(2));
		effectsLayer.addView(pv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The y argument is the view height minus the board centre Y, the same flip that
		// showSmogEffect applies to a cell position.
		pv.start(puzzleLayerView.getWidth()/2, puzzleLayerView.getHeight() - puzzleLayerView.getPuzzleBoardCenterY());
		pv.setTag("portion");

		puzzleLayerView.applyMagicPortion();

		SoundManager.getInstance().playSound("pg_portion_particle", 0, 0);
		SoundManager.getInstance().playSound("pg_portion_effect", 0, 700);
	}

	/**
	 * Starts the actual countdown about 2 s after the start animation begins. remainMs is reset to
	 * totalTimeMs here, so time spent on the start image is never charged.
	 */
	void resumeTimer()
	{
		// While the activity is paused, the start is deferred and onResume calls this again.
		if(paused)
		{
			pendingResume = true;
			return;
		}
		if(!isSessionValid())
			return;
		remainMs = totalTimeMs;
		long initTimeMs = currentLevel.getTime();

		// ice 걸리면 최소 timeleft 계산
		boolean iceEnabled = (long)(initTimeMs * puzzleConfig.iceStartTimePos) + puzzleConfig.iceMinTime <= initTimeMs;
		long iceBaseMs = totalTimeMs + (long)(1000.0f*timerEffect);		// 시간 +아이템효과
		// Ice is allowed only if its start point plus iceMinTime still fits in the level time.
		// Example: level 60000 ms, start position 0.5, minimum 10000 gives 30000+10000 <= 60000,
		// so iceTimer = 0.5*(60000+5000) = 32500 ms with a 5 s timer item.
		if(iceEnabled)
			iceTimer = (long)(puzzleConfig.iceStartTimePos * iceBaseMs);
		else
			iceTimer = 31536000000L;		// 1년, 사실상 빙결 없음

		updateStateHash();

		// Start 애니메이션 실행
		ViewAnimationHelper.moveAndHideView(false, startImage, 5.0f, 0, 0, 200);
		// Flag 4 holds the clock while the timer item's +N flies from 99 dp, 577 dp to comboPoint;
		// the flight's end clears it once the turn is ready.
		if(timerEffect > 0.0f)
		{
			addFlags(4);
			int offsetX = DisplayUtil.PixelFromDP(99);
			int offsetY = DisplayUtil.PixelFromDP(585 - 8);
			showScorePopup((int)timerEffect, offsetX, offsetY);
			timerItemView.setApplied("");
		}
		// Cleared last, so gameplay resumes only after the hash, the ice timer and the item popup
		// are set up, and only if no other flag remains.
		clearFlags(16);
	}

	/**
	 * Flag 4 keeps the clock and the buttons disabled while the board crashes pieces, until a
	 * later clearFlags(4) such as from onPuzzleEffectEnded or onPuzzleTurnEnded.
	 */
	void triggerPigEffect()
	{
		addFlags(4);
		puzzleLayerView.crashRandomPuzzleType();
		SoundManager.getInstance().playSound("pg_effect_pig", 0, 500);
	}

	/**
	 * One link of the clock loop. The delayed command calls onCommandCompleted, which ticks and
	 * schedules the next link only while the game is interactive.
	 */
	void startTimerCommand()
	{
		cancelTimerCommand();
		timerCommand = new DelayedCommand(100);
		timerCommand.setOnCommandResult(this);
		timerCommand.execute();
	}

	/**
	 * Covers the board with ice and starts two snow emitters tagged "snow"; checkLevelEnd stops
	 * them when the level ends.
	 */
	void showIceEffect()
	{
		puzzleLayerView.addBoardDecoView(R.drawable.img_board_ice);

		ParticleView snow1 = new ParticleView(this);
		snow1.load(this, PuzzleResourceCache.getInstance().getParticleInfo(3));
		effectsLayer.addView(snow1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		snow1.start(DisplayUtil.getDisplayWidth(false)*2/3, DisplayUtil.getDisplayHeight(false));
		snow1.setTag("snow");

		ParticleView snow2 = new ParticleView(this);
		snow2.load(this, PuzzleResourceCache.getInstance().getParticleInfo(4));
		effectsLayer.addView(snow2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		snow2.start(DisplayUtil.getDisplayWidth(false), DisplayUtil.getDisplayHeight(false));
		snow2.setTag("snow");

		SoundManager.getInstance().playSound("pg_snow", 0, 0);
	}

	/**
	 * adActive is set false to mark an ad as open, so a later closeAd, including the one in
	 * onDestroy, will close it.
	 */
	void showVideoAd()
	{
		closeAd();
		Dialogs.showProgress(this);
		adActive = false;
		adController.start(this, this);
	}

	/**
	 * Combines the hash check and the config CRC check. Either failure finishes the activity and
	 * makes callers abort.
	 */
	boolean isStateValid()
	{
		if(!isSessionValid() || !checkIntegrity())
		{
			finish();
			return false;
		}
		return true;
	}

	/**
	 * feverRemainMs is zeroed first because updateCollectedPuzzleCount does nothing during fever
	 * and the side-image drift loops stop once it reads 0.
	 */
	void endFever()
	{
		feverRemainMs = 0;
		updateStateHash();
		feverBackView.setVisibility(View.GONE);
		progressBar1.setBackgroundResource(R.drawable.bg_game_progress);
		updateCollectedPuzzleCount();

		// 이펙트들 없애기
		removeEffectsByTag("fever");

		SoundManager.getInstance().stopSound("pg_sound_fever");
	}

	/**
	 * Finishes the activity when GameConfig's own CRC check fails.
	 */
	boolean checkIntegrity()
	{
		if (!GameConfig.getInstance().checkCRC())
		{
			finish();
			return false;
		}
		return true;
	}

	void cancelTimerCommand()
	{
		if(timerCommand == null)
			return;
		timerCommand.cancel();
		timerCommand = null;
	}

	/**
	 * Recomputes the hash from the current counters and finishes the activity when it differs from
	 * the stored stateHash.
	 */
	boolean isSessionValid()
	{
		if (stateHash != computeStateHash())
		{
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Item buttons work only when no pause bit is set and no turn is running, so items are never
	 * used mid-turn.
	 */
	void updateButtonStates()
	{
		boolean enabled = pauseFlags == 0 && turnReady;
        magicPortionButton.setEnabled(enabled);
        pigButton.setEnabled(enabled);
	}

	/**
	 * Returns true once the goal score is reached, even if checkLevelEnd fails and the activity is
	 * finishing, so onPuzzleTurnEnded skips the obstacle steps. The mission is submitted only
	 * after checkLevelEnd has stopped the level.
	 */
	boolean tryCompleteLevel()
	{
        if (score < goalScore)
            return false;
        if (!checkLevelEnd())
            return true;
        submitMission();
        return true;
	}


    /**
     * Reuses the collection bar as the fever gauge. Example: feverTime 10000 ms with 2500 ms left
     * gives weights 0.25 and 0.75; a remainder above feverTime is clamped to a full bar.
     */
    void updateFeverGauge()
    {
        float ratio = (float) feverRemainMs / puzzleConfig.feverTime;
        if (ratio > 1.0f)
            ratio = 1.0f;

        LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) progressBar1.getLayoutParams();
        param1.weight = ratio;
        progressBar1.setLayoutParams(param1);

        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) progressBar2.getLayoutParams();
        param2.weight = 1.0f - ratio;
        progressBar2.setLayoutParams(param2);
    }

	/**
	 * Particle views whose tag matches (or every particle view when tag is null) only stop
	 * emitting and stay in the layer. Other views with a matching tag go to the garbage remover;
	 * with a null tag, non-particle views are left alone.
	 */
	void removeEffectsByTag(String tag)
	{
		int iCount = effectsLayer.getChildCount();
		for(int i = 0; i < iCount; i++)
		{
			View v = effectsLayer.getChildAt(i);
			if(v instanceof ParticleView)
			{
				if(tag == null || tag.equals(v.getTag()))
				{
					((ParticleView)v).stopGenerate();
				}
			}
			else if(tag != null && tag.equals(v.getTag()))
			{
				garbageManager.addGarbageView(v);
			}
		}
	}

	void updateStateHash()
	{
		stateHash = computeStateHash();
	}

	/**
	 * Closes the ad only when one was marked open by showVideoAd, then marks nothing open.
	 */
	void closeAd()
	{
		if(!adActive)
		{
			adController.close();
			adActive = true;
		}
	}

	void updateScoreTexts()
	{
		scoreText.setText(String.format("%d", score));
		goalScoreText.setText("/" + goalScore);
	}

	/**
	 * The type is kept in the itemType field because confirmPurchase and onBuyResult read it
	 * later.
	 */
	void purchaseItem(final GameDataManager.ItemType itemType)
	{
		GameItemInfo itemInfo = GameDataManager.getInstance().getItemInfo(itemType);
		if(itemInfo == null)
			return;

		this.itemType = itemType;
		int level = GameDataManager.getInstance().getMyItemLevel(this.itemType);
		// The price is that of the next level of the item, so upgradable items get dearer as their
		// level rises.
		int price = itemInfo.getCost(level+1);
		if(price > MyProfile.getProfile().getCookieCount())
		{
			Dialogs.showAlertConfirm(this, getString(R.string.menu_alert_no_cookie), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openCookieShop();
				}
			}, null);
		}
		else
		{
			String confirmMsg = null;

			switch(itemType)
			{
			case Cross:
			case Combo:
			case Timer:
				confirmMsg = String.format(getString(R.string.game_ui_confirm_buy_upgrade_item), StringHelper.getCommaNumber(price));
				break;

			case Pig:
			case MagicPortion:
				confirmMsg = String.format(getString(R.string.game_ui_confirm_buy_ingame_item), StringHelper.getCommaNumber(price));
				break;
			}

			// Types outside the switch, such as Unlimited from command 32, are bought without a
			// confirmation prompt.
			if(confirmMsg == null)
				confirmPurchase();
			else
			{
				Dialogs.showAlertConfirm(this, true, confirmMsg, null, getString(R.string.common_button_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						confirmPurchase();
					}
				}, null);
			}
		}
	}

	/**
	 * Shows whole seconds rounded up: 1 ms and 1000 ms both show 1, 1001 ms shows 2, and 0 or less
	 * shows 0.
	 */
	void updateRemainText()
	{
		if(remainMs < 0)
			remainText.setText("0");

		else
			remainText.setText(""+((remainMs+999)/1000));
	}

	/**
	 * Flag 8 pauses the game while the popup is open; onPopupResult clears it. With none owned,
	 * the description/purchase popup opens instead of the use popup.
	 */
	void showItemPopup(GameDataManager.ItemType itemType)
	{
		addFlags(8);
		int count = GameDataManager.getInstance().getMyItemCount(itemType);
		if(count <= 0)
			new PuzzleItemDescPopup(this, popupController, itemType, this).show();
		else
			new PuzzleItemUsePopup(this, popupController, itemType, this).show();
	}

	/**
	 * The panel's X scale follows the width ratio alone, and its Y scale is the smaller of the two
	 * ratios. At density 2 the base is 720x1280 px, so a 720x1600 view gives the panel 1.0 by 1.0
	 * and the background 1.0 by 1.25.
	 */
	void scaleLayers(float width, float height)
	{
		// 게임 기본 세로크기 640을 유지하자
		// 가로 360을 기준으로 스케일 한다.
		int baseWidth = DisplayUtil.PixelFromDP(360);
		int baseHeight = DisplayUtil.PixelFromDP(640);

		float xRatio = width / baseWidth;
		float yRatio = height / baseHeight;
		float scaleRatio = yRatio > xRatio ? xRatio : yRatio;

		View gamePanelLayer = findViewById(R.id.layer_game_panel);
		gamePanelLayer.setScaleX(xRatio);
		gamePanelLayer.setScaleY(scaleRatio);

		xRatio = width / DisplayUtil.PixelFromDP(360);
		yRatio = height / DisplayUtil.PixelFromDP(640);
		View bgLayer = findViewById(R.id.layer_bg);
		bgLayer.setScaleX(xRatio);
		bgLayer.setScaleY(yRatio);
	}

	/**
	 * Zero heights during layout are ignored.
	 */
	@Override
	public void onViewSizeChanged(SizeCheckFrameLayout view, int newWidth, int newHeight, int oldWidth, int oldHeight)
	{
		if (newHeight > 0)
		{
			scaleLayers(newWidth, newHeight);
		}
	}

	/**
	 * One clock step, driven by onCommandCompleted about every 100 ms. The elapsed real time since
	 * the last tick is subtracted, so late ticks do not slow the clock. The same difference
	 * advances fever, ice, red alerts and the question deadline.
	 */
	void tick()
	{
		long cur = SystemClock.elapsedRealtime();
		long diff = cur - lastTickTime;

		remainMs -= diff;
		lastTickTime = cur;
		updateStateHash();

		long feverDiff = feverRemainMs;
		if(feverDiff > 0)
		{
			feverRemainMs -= diff;
			updateStateHash();
			if(feverRemainMs <= 0)
			{
				endFever();
			}
			else
			{
				updateFeverGauge();
			}
		}

		// Once iceTimer reaches 0 it stays 0, which stops this branch and lets onPuzzleTurnEnded
		// count iceCountdown instead.
		if(iceTimer > 0)
		{
			iceTimer -= diff;
			if(iceTimer <= 0)
			{
				iceTimer = 0;
				showIceEffect();
				puzzleLayerView.makeObstaclePuzzle(PuzzleCell.PuzzleState.Ice, true);
			}
		}
		// Below firstRedAlertTime, a flash occurs every redAlertGap ms. Above it, the timer resets
		// so the first flash comes at once when the threshold is crossed again.
		if(remainMs < puzzleConfig.firstRedAlertTime)
		{
			redAlertTimer -= diff;
			if(redAlertTimer <= 0)
			{
				redAlertTimer = puzzleConfig.redAlertGap;
				showRedAlert();
			}
		}
		else
			redAlertTimer = 0;

		// obstacleTimer here is a remainMs deadline set in onPuzzleObstacleAdded; the flag stays
		// requested until the board acts on it.
		if(obstacleType == PuzzleCell.PuzzleState.Question)
		{
			if(remainMs < obstacleTimer)
			{
				puzzleLayerView.setNeedQuestion(true);
			}
		}

		// The level fails only between turns. checkLevelEnd returns false only when validation has
		// already finished the activity.
		if(turnReady && remainMs <= 0)
		{
			if(!checkLevelEnd())
				return;
			onLevelFailed();
		}
	}

	/**
	 * The delayed command here is a local, not the timerCommand field, so pausing does not cancel
	 * it; resumeTimer guards the paused case itself.
	 */
	void showStartAnimation()
	{
		startImage.setVisibility(View.VISIBLE);
		ViewAnimationHelper.moveAndHideView(true, startImage, -5.0f, 0, animDuration, 200);

		DelayedCommand timerCommand = new DelayedCommand(2000);
		timerCommand.setOnCommandResult(new Command.CommandListener()
		{
			@Override
			public void onCommandCompleted(Command command)
			{
				resumeTimer();
			}
		});
		timerCommand.execute();
		SoundManager.getInstance().playSound("pg_level_start", 0, 500);
	}

	/**
	 * Ends the running level: stops snow and fever and sets bit 2, which pauses the board and the
	 * clock. When bit 2 is already set it returns true without repeating the cleanup.
	 */
	boolean checkLevelEnd()
	{
		if(!isStateValid())
			return false;

		if(isShieldActive())
			return true;

		removeEffectsByTag("snow");
		endFever();
		addFlags(2);
		return true;
	}

	/**
	 * fillAfter keeps the final alpha after the animation. The end listener travels as the
	 * listener's tag and is called only when it is not null.
	 */
	void fadeView(View v, boolean in, long duration, ViewAnimationHelper.ViewAnimationEndListener listener)
	{
		AlphaAnimation aa = new AlphaAnimation(in ? 0 : 1, in ? 1 : 0);
		aa.setDuration(duration);
		aa.setFillAfter(true);
		aa.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(listener)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(tag != null)
					((ViewAnimationHelper.ViewAnimationEndListener)tag).onViewAnimationEnd();
			}
		});
		v.startAnimation(aa);
	}

	/**
	 * A 200 ms fade-in followed by an 800 ms fade-out, after which the view is hidden again; tick
	 * spaces these by redAlertGap.
	 */
	void showRedAlert()
	{
        redAlertView.setVisibility(View.VISIBLE);
        fadeView(redAlertView, true, 200, new ViewAnimationHelper.ViewAnimationEndListener()
		{
			@Override
			public void onViewAnimationEnd()
			{
				redAlertView.clearAnimation();
				fadeView(redAlertView, false, 800, new ViewAnimationHelper.ViewAnimationEndListener()
				{
					@Override
					public void onViewAnimationEnd()
					{
						redAlertView.clearAnimation();
						redAlertView.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
		SoundManager.getInstance().playSound("pg_warning", 0, 0);
	}

	/**
	 * Second half of the right image's loop: it slides back from +50% of its own width to its
	 * place, then driftRightOut starts again. Each step returns at once when fever is over, which
	 * ends the loop.
	 */
	void driftLeftReturn(final View view)
	{
		if(feverRemainMs == 0)
			return;
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(500);
		animation.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(view)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				driftRightOut((View) tag);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Slides the right fever image out by half its own width in 500 ms and hands over to
	 * driftLeftReturn.
	 */
	void driftRightOut(final View view)
	{
		if(feverRemainMs == 0)
			return;
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(500);
		animation.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(view)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				driftLeftReturn((View) tag);
			}
		});
		view.startAnimation(animation);
	}


	/**
	 * Second half of the left image's loop: it slides from -50% back to its place, then
	 * driftLeftEffect starts again.
	 */
	void driftRightEffect(final View view)
	{
		if(feverRemainMs == 0)
			return;
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(500);
		animation.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(view)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				driftLeftEffect((View) tag);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Slides the left fever image out to the left by half its width in 500 ms and hands over to
	 * driftRightEffect; it runs only while feverRemainMs is nonzero.
	 */
	void driftLeftEffect(final View view)
	{
		if(feverRemainMs == 0)
			return;
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(500);
		animation.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(view)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				driftRightEffect((View) tag);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * After a 500 ms offset, moves the fever text from -3.8 to -8.2 of its height in 200 ms, then
	 * queues the view for removal.
	 */
	void shakeView(View view)
	{
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new AccelerateInterpolator());
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -3.8f, Animation.RELATIVE_TO_SELF, -8.2f);
		anim.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(view)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				GarbageViewRemover.getInstance().addGarbageView((View)tag);
			}
		});
		anim.setStartOffset(500);
		anim.setDuration(200);
		set.addAnimation(anim);
		view.startAnimation(set);
	}

	/**
	 * 콤보포인트까지 이동하는 뷰를 띄운다.
	 * @param score  걸린 점수
	 */
	void showScorePopup(int score, int offsetX, int offsetY)
	{
		// score is a number of seconds. The bonus is stored in milliseconds, so a 3-match popup
		// carries 3000 ms added to remainMs when it lands.
		FloatingScore fscore = new FloatingScore(score*1000, offsetX, offsetY);
		BMFontTextView cv = new BMFontTextView(this);
		cv.setFontInfo(PuzzleResourceCache.getInstance().getBMFontInfo(6));
		cv.setText("+"+score);
		cv.setTag(fscore);
		effectsLayer.addView(cv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		playPlusTimeEffect(cv);
	}


	/**
	 * Centres the +N text on comboPoint using its measured size, lifts it by its own height while
	 * fading it out over 2 s, then queues it for removal.
	 */
	void showTimeBonus(long bonusMillis)
	{
		BMFontTextView cv = new BMFontTextView(this);
		cv.setFontInfo(PuzzleResourceCache.getInstance().getBMFontInfo(6));
		cv.setText("+"+(int)(bonusMillis/1000));
		Point size = DisplayUtil.getViewSize(cv);
		int x = comboPoint.x - size.x/2;
		int y = comboPoint.y - size.y/2;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(x, y, 0, 0);
		effectsLayer.addView(cv, params);

		AnimationSet as = new AnimationSet(true);
		as.setDuration(2000);
		Animation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f);
		as.addAnimation(ta);
		ta = new AlphaAnimation(1, 0);
		ta.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(cv)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				View _this = (View)tag;
				garbageManager.addGarbageView(_this);
			}
		});
		as.addAnimation(ta);

		cv.startAnimation(as);
	}

	/**
	 * v가 도착점으로 이동하는 애니메이션을 시작한다.
	 */
	void playPlusTimeEffect(View v)
	{
		// Counted before the flight starts, so the end of a turn cannot clear flag 4 while this
		// bonus is still in the air.
		pendingAnimationCount++;
		// FlyTo 애니메이션 실행
		Point viewSize = DisplayUtil.getViewSize(v);
		FloatingScore fscore = (FloatingScore)v.getTag();
		v.setPivotX(viewSize.x/2);
		v.setPivotY(viewSize.y/2);
		v.setX(fscore.x - viewSize.x/2);
		v.setY(fscore.y - viewSize.y/2);

		ValueAnimator animator = new ValueAnimator();
		// X follows the accelerated value while Y follows linear play time, so the path curves and
		// the scale shrinks from 2 to 1. Example: from (100,500) to (636,130) at half time, the
		// value is 0.25 and the rate 0.5, placing the centre at (234,315) with scale 1.75.
		animator.addUpdateListener(new ViewAnimationHelper.TaggedAnimatorUpdateListener(v)
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				View _this = (View)tag;
				int width = _this.getWidth();
				int height = _this.getHeight();
				int _x = comboPoint.x;
				int _y = comboPoint.y;
				FloatingScore fscore = (FloatingScore)_this.getTag();
				float value = (Float)animation.getAnimatedValue();
				float playTime = animation.getCurrentPlayTime();
				float rate = playTime / (float)animDuration;
				_this.setX(fscore.x + (_x-fscore.x)*value - width/2);
				_this.setY(fscore.y + (_y-fscore.y)*rate - height/2);
				float scale = 2.0f - value;
				_this.setScaleX(scale);
				_this.setScaleY(scale);
			}
		});
		// On arrival the bonus is added to remainMs and rehashed, the view is removed, and the +N
		// text is shown at the target.
		animator.addListener(new ViewAnimationHelper.TaggedAnimatorListener(v)
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				View _this = (View)tag;
				pendingAnimationCount--;
				remainMs += ((FloatingScore)_this.getTag()).bonusMs;
				updateStateHash();
				garbageManager.addGarbageView(_this);
				updateRemainText();
				// Only the last landing flight releases the clock, and only when no turn is
				// running.
				if(turnReady && pendingAnimationCount == 0)
					clearFlags(4);
				showTimeBonus(((FloatingScore)_this.getTag()).bonusMs);
			}
		});
		animator.setTarget(v);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.setDuration(animDuration);
		animator.setFloatValues(0f, 1f);
		animator.start();
		SoundManager.getInstance().playSound("pg_plus_time", 0, 0);
	}

    /**
     * feverRemainMs is set before the side-image drift loops start, because every drift step stops
     * at once when it reads 0. The "fever" tag on the side images and particles lets endFever
     * remove them.
     */
    void startFever()
    {
        // feverStarted is set here, so the check in onPuzzleFindMatches starts fever at most once
        // per level.
        feverRemainMs = GameConfig.getInstance().feverTime;
        updateStateHash();
        feverStarted = true;
		feverBackView.setVisibility(View.VISIBLE);
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.txt_fever);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		remainText.setPadding(0, 0, DisplayUtil.PixelFromDP(20), 0);

		param.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		effectsLayer.addView(iv, param);
		animateFeverText(iv);

		iv = new ImageView(this);
		iv.setImageBitmap(feverLeftBitmap);
		iv.setScaleType(ImageView.ScaleType.  CENTER_CROP);

        param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		iv.setTag("fever");
		effectsLayer.addView(iv, param);
		// The left image drifts between -50% and 0, and the right image between 0 and +50%, each
		// in a ping-pong of 500 ms legs.
		driftLeftEffect(iv);

		iv = new ImageView(this);
		iv.setImageBitmap(feverRightBitmap);
		iv.setScaleType(ImageView.ScaleType.  CENTER_CROP);

		param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		param.gravity = Gravity.RIGHT;
		iv.setTag("fever");
		effectsLayer.addView(iv, param);
		driftRightOut(iv);

		ParticleConfig config = PuzzleResourceCache.getInstance().getParticleInfo(0);
		ParticleView pv = new ParticleView(this);
		pv.load(this, config);
		effectsLayer.addView(pv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		pv.start(DisplayUtil.PixelFromDP(20), DisplayUtil.PixelFromDP(0));
		pv.setTag("fever");

		pv = new ParticleView(this);
		pv.load(this, config);
		effectsLayer.addView(pv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		pv.start(DisplayUtil.PixelFromDP(340), DisplayUtil.PixelFromDP(0));
		pv.setTag("fever");

        // The bar turns red and switches to the fever gauge; updateCollectedPuzzleCount stays out
        // of it until endFever.
        progressBar1.setBackgroundResource(R.drawable.bg_game_progress_red);

        updateFeverGauge();

        SoundManager.getInstance().playSound("pg_sound_fever", 100, 0);
        petControl.playNewScenarioByEvent("startFever", true);
    }

    /**
     * Hides the board behind the ready popup, from which the next level is started.
     */
    void showPausePopup()
    {
		findViewById(R.id.layer_game_board).setVisibility(View.INVISIBLE);
        new PuzzleReadyPopup(this, popupController, this).show();
    }

	/**
	 * Slides the fever text up to -3.8 of its height in 200 ms, then shakeView takes over and
	 * removes it.
	 */
	void animateFeverText(final View view)
	{
		AnimationSet as = new AnimationSet(true);
		as.setDuration(200);
		as.setInterpolator(new DecelerateInterpolator());

		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -3.8f);
		anim.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(view)
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				shakeView((View)tag);
			}
		});
		as.addAnimation(anim);

		view.startAnimation(as);
		SoundManager.getInstance().playSound("pg_fever_voice", 0, 0);
	}

	/**
	 * Starts the smog particles at the poisoned cell. As in showPortionEffect, Y is flipped to
	 * layer height minus the cell's Y.
	 */
	void showSmogEffect(PuzzleCell cell)
	{
		Point cellPoint = new Point();
		puzzleLayerView.getPuzzleCellCenterPos(cell, cellPoint);

		ParticleView pv = new ParticleView(this);
		pv.load(this, PuzzleResourceCache.getInstance().getParticleInfo(5));
		effectsLayer.addView(pv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		pv.start(cellPoint.x, effectsLayer.getHeight()-cellPoint.y);
		pv.setTag("smog");

		SoundManager.getInstance().playSound("pg_new_poison", 0, 0);
	}

	/**
	 * A null result shows the failure pose with no follow-up. A body shows the pet's event action,
	 * and the listener moves on to the score-up stage.
	 */
	void showSuccessPet(JSONObject result)
	{
		SoundManager.getInstance().playSound("pg_level_clear", 0, 0);
		successResult = result;
		boolean success = result != null;

		FrameLayout container = (FrameLayout)findViewById(R.id.layer_success_pet_container);
		container.setVisibility(View.VISIBLE);
		PetControl pet = new PetControl(this, false);
		container.addView(pet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		pet.setTouchable(false);
		pet.setCanMove(false);
		pet.setDraggable(false);
		pet.setNeedCache(false);
		if(success)
			pet.setFixedActionId(petControl.getObjResource().getObjActionByCategory("event").getActionId());
		else
			pet.setResetEvent("puzzle_fail");

		// 아직 레이아웃되지 않았으면 화면 크기로 계산
		int height = container.getHeight();
		if(height == 0)
			height = DisplayUtil.getDisplayHeight(false) - DisplayUtil.getStatusBarHeight();
		// The pet is scaled so that a 1230 px tall container gives scale 1.0. When the container
		// is not laid out yet, the screen height minus the status bar is used.
		pet.changeBaseImageScale(height / 1230.0f);
		pet.moveObjPosition(new Point(DisplayUtil.getDisplayWidth(false)/2, height/2), true);
		// The first new action is the one set above. The next one means it has finished, so the
		// pet is cleared and the time bonus is counted into the score.
		pet.setObjScenarioEvent(new ObjControl.ObjScenarioEventListener()
		{
			boolean firstAction = true;

			@Override
			public void onObjPlayNewAction(ObjControl control, ObjAction action)
			{
				if(successResult == null)
					return;
				// 첫 액션이 끝나고 다음 액션이 시작되면 점수 정산으로 넘어간다.
				if(firstAction)
					firstAction = false;
				else
				{
					clearSuccessPets();
					showScoreUp();
				}
			}

			@Override
			public void onObjHasNoScenario(ObjControl control, String event)
			{
			}

			@Override
			public void onObjPlayNewScenario(ObjControl control, Scenario scenario)
			{
			}
		});
		pet.setResInfo("pet", petControl.getObjId());
	}

	/**
	 * Destroys every pet before removing the views; every child is cast to PetControl.
	 */
	void clearSuccessPets()
	{
		ViewGroup container = (ViewGroup)findViewById(R.id.layer_success_pet_container);
		int count = container.getChildCount();
		for(int i = 0; i < count; i++)
		{
			((PetControl)container.getChildAt(i)).destroy();
		}
		container.removeAllViews();
		container.setVisibility(View.GONE);
	}


	/**
	 * Rank and high score are read before and after applying the server result, to derive the rank
	 * gain and whether a new best was set.
	 */
	void onGameCompleted(JSONObject object)
	{
		int oldRank = GameDataManager.getInstance().getMyRank();
		int oldHighScore = GameDataManager.getInstance().getMyHighScore();
		GameDataManager.getInstance().applyCompleteResult(object, true);

		int rankUpValue = GameDataManager.getInstance().getMyRank() - oldRank;
		boolean highscore = GameDataManager.getInstance().getMyHighScore() > oldHighScore;

		// Each started second left is worth 100 points: 12345 ms left rounds up to 13 s, giving
		// 1300.
		int timeScore = (int)(((remainMs+999)/1000)*100);
		try
		{
			object.put("score", score + timeScore);
			object.put("collected", collectedCount);
			object.put("mammaSusccess", collectedCount >= currentLevel.getGoalPuzzle() ? "Y" : "N");
			if(rankUpValue > 0)
				object.put("rankup", ""+rankUpValue);
			if(highscore)
				object.put("highscore", "Y");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		showResultPopup(object);

		if(highscore)
		{
			Bundle params = new Bundle();
			params.putString("fb_description", "" + (score + timeScore));
			AppEventsLogger.newLogger(this).logEvent("fb_mobile_achievement_unlocked", params);
		}
	}

	void showResultPopup(JSONObject object)
	{
		findViewById(R.id.layer_game_board).setVisibility(View.INVISIBLE);
		new SuccessPopup(this, popupController, currentLevel.getLevel(), object, this).show();
	}

	/**
	 * The item use popup always releases flag 8. The description popup keeps it set when closed
	 * with the positive button.
	 */
	void onPopupResult(BasePopup popup, int resultCode)
	{
		if(popup instanceof PuzzleItemUsePopup)
			clearFlags(8);
		else if(popup instanceof PuzzleItemDescPopup)
		{
			if(resultCode == DialogInterface.BUTTON_POSITIVE)
				return;
			clearFlags(8);
		}
	}

	/**
	 * On failure, shows the error and dispatches event 89. On success, the level number stored as
	 * the request tag is started immediately (resume false, startNow true).
	 */
	void onStartMissionResult(ApiRequest req)
	{
		if(req.getErrorCode() != 0)
		{
			Dialogs.showAlertOK(this, req.getErrorMsg());
			EventDispatcher.getInstance().dispatchEvent(89, null);
			return;
		}
		GameDataManager.getInstance().updateStartMissionResult(req.getBody());

		startLevel(req.getTag(), false, true);
		AppState.getInstance().trackScreenView("GameStart");
	}

	// destroy상태가 아닐 때 만 호출된다.
	void onMissionResult(ApiRequest req)
	{
		// Called only while the activity lives. A failure offers a retry, which resubmits the same
		// counters, or leaves the game. Success starts the pet celebration that leads to the
		// score-up and result popup.
		if(req.getErrorCode() != 0)
		{
			Dialogs.showAlertConfirm(this, true, req.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					submitMission();
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			return;
		}

		showSuccessPet(req.getBody());

		Bundle params = new Bundle();
        params.putString("fb_level", "" + MyProfile.getProfile().getGameLevel() );
        AppEventsLogger.newLogger(this).logEvent("fb_mobile_level_achieved", params);
	}

	/**
	 * The item type rides on the request's data so onUseItemResult knows which effect to play.
	 */
	void useItem(final GameDataManager.ItemType itemType)
	{
		Dialogs.showProgress(this);
		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("UseGameItem"));
		req.setOnCommandResult(new Command.CommandListener()
		{
			@Override
			public void onCommandCompleted(Command command)
			{
				if(destroyed)
					return;
				Dialogs.hideProgress(PuzzleGameActivity.this);
				onUseItemResult((ApiRequest) command);
			}
		});
		req.addPostBodyVariable("itemId", GameDataManager.getInstance().getItemId(itemType));
		req.setData(itemType);
		req.execute();
	}

	/**
	 * Refreshes owned items and dispatches event 87 before playing the effect. Only Pig and
	 * MagicPortion have an in-game effect here.
	 */
	void onUseItemResult(ApiRequest req)
	{
		if(req.getErrorCode() != 0)
		{
			Dialogs.showAlertOK(this, req.getErrorMsg());
			return;
		}

		String itemStr = JsonUtil.getJsonString(req.getBody(), "items");
		GameDataManager.getInstance().updateMyItems(itemStr, true);
		EventDispatcher.getInstance().dispatchEvent(87, null);

		GameDataManager.ItemType itemType = (GameDataManager.ItemType)req.getData();
		switch(itemType)
		{
		case Pig:
			triggerPigEffect();
			break;
		case MagicPortion:
			showPortionEffect();
			break;
		}
		AppState.getInstance().trackScreenView("GameUseItem_"+itemType.toString());
	}

	/**
	 * The tag records whether a successful load should open the ready popup (1) or stay silent
	 * (0); onGameDataResult also ignores errors for tag 0.
	 */
	void loadGameData(boolean showPopup)
	{
		Dialogs.showProgress(this);
		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("GetGameData"));
		req.setTag(showPopup ? 1 : 0);
		req.addPostBodyVariable("updateDate", ""+GameDataManager.getInstance().getUpdateDate());
		req.addPostBodyVariable("lastRankDate", ""+GameDataManager.getInstance().getLastRankDate());
		req.setOnCommandResult(new Command.CommandListener()
		{
			@Override
			public void onCommandCompleted(Command command)
			{
				if(destroyed)
					return;
				Dialogs.hideProgress(PuzzleGameActivity.this);
				onGameDataResult((ApiRequest) command);
			}
		});
		req.execute();
	}

	/**
	 * The success message is built before sending and carried as the request data, using the
	 * itemType stored by purchaseItem.
	 */
	void confirmPurchase()
	{
		GameItemInfo itemInfo = GameDataManager.getInstance().getItemInfo(itemType);
		final String msg = buildPurchaseMessage(itemType);
		Dialogs.showProgress(this);
		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("BuyGameItem"));
		req.setOnCommandResult(new Command.CommandListener()
		{
			@Override
			public void onCommandCompleted(Command command)
			{
				if(destroyed)
					return;
				Dialogs.hideProgress(PuzzleGameActivity.this);
				onBuyResult((ApiRequest) command);
			}
		});
		req.addPostBodyVariable("itemId", itemInfo.getItemId());
		req.setData(msg);
		req.execute();
	}

	// activity가 살아있지 않을 때는 호출되지 않는다.
	void onBuyResult(ApiRequest req)
	{
		// Called only while the activity lives. itemType is read from the field, so it reflects
		// the most recent purchaseItem call.
		if(req.getErrorCode() != 0)
		{
			Dialogs.showAlertOK(this, req.getErrorMsg());
			return;
		}

		GameDataManager.getInstance().updateMyItems(JsonUtil.getJsonString(req.getBody(), "items"), true);
		// The cookie balance changes only when the body includes it, falling back to the current
		// count if it cannot be read.
		if(req.getBody().has("cookie"))
			MyProfile.getProfile().setCookieCount(JsonUtil.getJsonInt(req.getBody(), "cookie", MyProfile.getProfile().getCookieCount()));
		if(itemType == GameDataManager.ItemType.Unlimited)
		{
			GameDataManager.getInstance().addUnlimitedItem(req.getBody());
		}
		Dialogs.showAlertOK(this, (String)req.getData());

		// Tracking runs inside a catch-all, so its failure cannot undo a completed purchase.
		try
		{
			AppState.getInstance().trackScreenView("GameBuyItem_"+itemType.toString());
			GameItemInfo itemInfo = GameDataManager.getInstance().getItemInfo(itemType);
			int itemLevel = GameDataManager.getInstance().getMyItemLevel(itemType);
			AppState.getInstance().trackCookieEvent("game_item_" + itemType.toString(), itemInfo.getCost(itemLevel));
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Unlimited reports its effect value at index 1 as a number of days. The other types fill the
	 * item name into the generic purchased message, with a blank name for unlisted types.
	 */
	String buildPurchaseMessage(GameDataManager.ItemType itemType)
	{
		String itemName;

		switch(itemType)
		{
		case Unlimited:
		{
			GameItemInfo iteminfo = GameDataManager.getInstance().getItemInfo(itemType);
			int nDays = (int)iteminfo.getEffect(1);
			return String.format(getString(R.string.game_ui_game_recharged), nDays);
		}
		case Cross:
			itemName = getString(R.string.game_ui_item_name_cross);
			break;
		case Combo:
			itemName = getString(R.string.game_ui_item_name_combo);
			break;
		case Timer:
			itemName = getString(R.string.game_ui_item_name_timer);
			break;
		case MagicPortion:
			itemName = getString(R.string.game_ui_item_name_magic_portion);
			break;
		case Pig:
			itemName = getString(R.string.game_ui_item_name_pig);
			break;
		default:
			itemName = " ";
			break;
		}
		return String.format(getString(R.string.game_ui_item_purchased), itemName, StringHelper.getBottomLetterEulRul(itemName));
	}

	/**
	 * Sets up the board once it has a size and then prepares the next level.
	 */
	void loadPuzzleImages()
	{
		int layoutWidth = puzzleLayerView.getWidth();
		int layoutHeight = puzzleLayerView.getHeight();
		// Retries on a 1 ms delayed command until the board view has been laid out.
		if(layoutWidth == 0 || layoutHeight == 0)
		{
			// 아직 레이아웃되지 않음
			DelayedCommand dc = new DelayedCommand(1);
			dc.setOnCommandResult(new Command.CommandListener()
			{
				@Override
				public void onCommandCompleted(Command commandBase)
				{
					loadPuzzleImages();
				}
			});
			dc.execute();
			return;
		}

		String[] imgResIds = GameDataManager.getInstance().getPuzzleImageList();
		Resources res = getResources();
		Bitmap[] bitmaps = {
				BitmapUtils.loadBitmapFromResource(this, imgResIds[0]),
				BitmapUtils.loadBitmapFromResource(this, imgResIds[1]),
				BitmapUtils.loadBitmapFromResource(this, imgResIds[2]),
				BitmapUtils.loadBitmapFromResource(this, imgResIds[3]),
				BitmapUtils.loadBitmapFromResource(this, imgResIds[4])
		};
		Bitmap selectedBmp = BitmapFactory.decodeResource(res, R.drawable.img_cell_selected);
		Rect puzzleAreaRect = new Rect(DisplayUtil.PixelFromDP((float)47.5),
				DisplayUtil.PixelFromDP(166),
				DisplayUtil.PixelFromDP((float)47.5),
				DisplayUtil.PixelFromDP((float)77));
		Rect cellPadding = new Rect(DisplayUtil.PixelFromDP(2), DisplayUtil.PixelFromDP(1), DisplayUtil.PixelFromDP(2), DisplayUtil.PixelFromDP(3));
		// Five piece bitmaps, so the image list must have at least five entries. The insets and
		// padding are given in dp and converted to pixels.
		puzzleLayerView.initControls(layoutWidth, layoutHeight, 5, 7, bitmaps, selectedBmp, puzzleAreaRect, cellPadding);
		puzzleLayerView.setListener(this);
		// Bit 2 is set so startLevel with resume true prepares the board without starting it. The
		// game data load then opens the ready popup, which starts the level.
		addFlags(2);

		startLevel(MyProfile.getProfile().getNextGameLevel(), true, false);
		loadGameData(true);
	}

	/**
	 * Counts the remaining-time score into the score display over 500 ms, then opens the result.
	 * With no time score, it goes straight to the result.
	 */
	void showScoreUp()
	{
		int timeScore = (int)(((remainMs+999)/1000)*100);
		if(timeScore > 0)
		{
			SoundManager.getInstance().playSound("pg_score_up", 0, 0);
			scoreText.setAnimatedScore(score+timeScore, 0, 500, new ViewAnimationHelper.ViewAnimationEndListener()
			{
				@Override
				public void onViewAnimationEnd()
				{
					onGameCompleted(successResult);
				}
			});

			remainText.setAnimatedScore(0, 0, 500, null);
		}
		else
		{
			remainText.setText("0");
			onGameCompleted(successResult);
		}
	}

	/**
	 * Records a failed result, hides the board and shows the failure popup.
	 */
	void onLevelFailed()
	{
		GameDataManager.getInstance().applyCompleteResult(null, false);
		findViewById(R.id.layer_game_board).setVisibility(View.INVISIBLE);
		SoundManager.getInstance().playSound("pg_level_failed", 0, 0);
		new PuzzleFailPopup(this, popupController, currentLevel.getLevel(), this).show();
	}


	@Override
	public boolean isFeverMode()
	{
		return feverRemainMs > 0;
	}

	/**
	 * Bit 2 means no level is running: turn ends skip completion and obstacles, and poison skips
	 * its smog.
	 */
	boolean isShieldActive()
	{
		return (pauseFlags & 2) != 0;
	}

	/**
	 * Back is ignored while bit 16 holds the start of the level.
	 */
	boolean isBackBlocked()
	{
		return (pauseFlags & 16) != 0;
	}

	/**
	 * Turn animations (bit 4 alone) still count as playing time; any other bit stops ticks.
	 * Example: 4 gives true, 6 gives false.
	 */
	boolean isInteractive()
	{
		return pauseFlags == 0 || pauseFlags == 4;
	}

	/**
	 * Resumes only on the change to 0, and does nothing when already 0, so resumeGameplay never
	 * runs twice. Example: 20 (16|4) cleared by 16 gives 4 and stays paused.
	 */
	void clearFlags(int flags)
	{
		if(pauseFlags == 0)
			return;
		pauseFlags = pauseFlags & (~flags);
		if(pauseFlags == 0)
		{
			resumeGameplay();
		}
	}

	/**
	 * Pauses only on the change from 0, so adding further bits to an already paused game does
	 * nothing more.
	 */
	void addFlags(int flags)
	{
		boolean interactive = pauseFlags == 0;
		pauseFlags |= flags;
		if(interactive)
			pauseGameplay();
	}

	/**
	 * Resets every per-level counter and visual effect. resume true only prepares the board, while
	 * startNow decides whether the board is visible.
	 */
	void startLevel(int level, boolean resume, boolean startNow)
	{
		GameDataManager.getInstance().resetDayChanged();
		if(!resume)
		{
			// 16 is added before 2 is cleared, so the mask never passes through 0 and gameplay
			// cannot resume before the start animation ends.
			addFlags(16);
			clearFlags(2);
		}

		// Particles stop emitting first, then every effect view, particles included, is dropped
		// from the layer.
		removeEffectsByTag(null);
		effectsLayer.removeAllViews();
		redAlertView.setVisibility(View.INVISIBLE);
		findViewById(R.id.layer_success_pet_container).setVisibility(View.GONE);

		currentLevel = PuzzleLevelProvider.getInstance().getPuzzleLevel(level);
		obstacleType = currentLevel.getObstacle();
		pendingAnimationCount = 0;
		turnReady = true;
		feverStarted = false;
        score = 0;
        moveCount = 0;
        collectedCount = 0;
        feverRemainMs = 0;
        goalScore = currentLevel.getGoalScore();
		masterMode = MyProfile.getProfile().getMasterGrade() > 0;
		timerEffect = GameDataManager.getInstance().getMyItemEffect(GameDataManager.ItemType.Timer);
		crossEffect = GameDataManager.getInstance().getMyItemEffect(GameDataManager.ItemType.Cross);
		comboEffect = GameDataManager.getInstance().getMyItemEffect(GameDataManager.ItemType.Combo);

		// Level time plus one second per successive failure, capped by maxRemainTime when that is
		// nonzero. Example: 60000 ms plus 3 failures gives 63000, cut to 62000 under a 62000 cap.
		totalTimeMs = currentLevel.getTime();
		long failBonusTime = getFailBonusTime();
		if(failBonusTime > 0)
		{
			totalTimeMs += failBonusTime;
			if(Logger.canLog)
				Logger.writeLog(Logger.TAG_GAME, "Fail Bonus Time : " + failBonusTime+"ms");
		}
		if(puzzleConfig.maxRemainTime != 0 && totalTimeMs > puzzleConfig.maxRemainTime)
			totalTimeMs = puzzleConfig.maxRemainTime;

		remainMs = totalTimeMs;

        lastTickTime = SystemClock.elapsedRealtime();
		updateStateHash();

        levelText.setText(""+currentLevel.getLevel());
        updateScoreTexts();
        updateRemainText();
        masterItemView.setSelected(masterMode);
        timerItemView.setSelected(timerEffect > 0);
        crossItemView.setSelected(crossEffect > 0);
        comboItemView.setSelected(comboEffect > 0);

        // The board is started and paused at once; resumeGameplay restarts it when the mask
        // clears.
        puzzleLayerView.startGame((int)(System.currentTimeMillis()));
        puzzleLayerView.pauseGame();		// 일단 paused상태로 뒀다가 필요하면 다시 시작한다.

        ((ImageView)findViewById(R.id.iv_goal_puzzle)).setImageBitmap(puzzleLayerView.getPuzzleBitmaps()[0]);

        petControl.setResetEvent("puzzle_ready");
        petControl.setResInfo("pet", GameDataManager.getInstance().getTodayPetId());

        collectedText.setText(collectedCount+"/"+currentLevel.getGoalPuzzle());

		// Poison and question levels place their obstacle at the start; ice comes later from
		// iceTimer.
		switch(obstacleType)
		{
		case Poison1:
			puzzleLayerView.addBoardDecoView(R.drawable.img_board_poison);
			puzzleLayerView.makeObstaclePuzzle(PuzzleCell.PuzzleState.Poison1, false);
			break;
		case Question:
			puzzleLayerView.addBoardDecoView(R.drawable.img_board_question);
			puzzleLayerView.makeObstaclePuzzle(PuzzleCell.PuzzleState.Question, false);
			break;
		}

		updateCollectedPuzzleCount();

		findViewById(R.id.layer_game_board).setVisibility(startNow ? View.VISIBLE : View.INVISIBLE);
		// Only a real start shows the tutorial or start animation; a closed tutorial popup
		// (command 7) triggers the animation.
		if(!resume)
		{
			EventDispatcher.getInstance().dispatchEvent(86, 0);

			ExclamationManager.getInstance().resetExclamation(ExclamationData.ExclamationType.Game);
			if(TutorialPopup.needShowPopup(level))
			{
				new TutorialPopup(this, popupController, currentLevel.getLevel(), new UICommandListener()
				{
					@Override
					public void onUICommand(int msg, Object data, int arg1, int arg2)
					{
						if(msg == 7)
							showStartAnimation();

					}
				}).show();
			}
			else
				showStartAnimation();

			GameDataManager.getInstance().setLastPlayedLevel(currentLevel.getLevel(), true);
		}
	}

	/**
	 * Stops the tick loop and the board, and disables the item buttons.
	 */
	void pauseGameplay()
	{
        cancelTimerCommand();
		puzzleLayerView.pauseGame();
		updateButtonStates();

	}

	/**
	 * The hash check comes first, so a changed counter finishes the activity instead of resuming.
	 */
	void resumeGameplay()
	{
		if(!isSessionValid())
			return;
		// Resets the tick base so the paused time is not charged at the next tick; the rehash
		// follows because lastTickTime is part of the hash.
		lastTickTime = SystemClock.elapsedRealtime();
		updateStateHash();
		startTimerCommand();
		puzzleLayerView.resumeGame();
		updateButtonStates();
	}

	/**
	 * Binds the views and loads shared resources. The next level is loaded early so currentLevel
	 * and obstacleType are set before the first startLevel, and loadPuzzleImages runs last.
	 */
	void initViews()
	{
		ViewGroup rootView = (ViewGroup)findViewById(R.id.root_view);
		((SizeCheckFrameLayout)rootView). setOnViewSizeListener(this);

		garbageManager = GarbageViewRemover.getInstance();

		PuzzleResourceCache.getInstance().loadAll();
		int width = DisplayUtil.PixelFromDP(318);
		int height = DisplayUtil.PixelFromDP(65);
		// comboPoint is in effects-layer pixels, shared by every time-bonus flight.
		comboPoint.set(width, height);

		plusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pg_time_plus);
		feverBarMargin = DisplayUtil.PixelFromDP(7);
        puzzleConfig = GameConfig.getInstance();
        currentLevel = PuzzleLevelProvider.getInstance().getPuzzleLevel(MyProfile.getProfile().getNextGameLevel());
        obstacleType = currentLevel.getObstacle();

		feverLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_fever_side_l);
		feverRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_fever_side_r);

		effectsLayer = (FrameLayout)findViewById(R.id.layer_effects);
		feverBackView = (View)findViewById(R.id.layer_ferver_back);

        levelText = (TextView)findViewById(R.id.tv_game_level);
        scoreText = (BMFontTextView)findViewById(R.id.tv_my_score);
        scoreText.setFontInfo(PuzzleResourceCache.getInstance().getBMFontInfo(1));
		goalScoreText = (BMFontTextView)findViewById(R.id.tv_goal_score);
		goalScoreText.setFontInfo(PuzzleResourceCache.getInstance().getBMFontInfo(2));
        remainText = (BMFontTextView)findViewById(R.id.tv_remain_spirit);
		remainText.setFontInfo(PuzzleResourceCache.getInstance().getBMFontInfo(1));
        puzzleLayerView = (PuzzleLayerView) findViewById(R.id.view_puzzle_board);
        progressBar1 = findViewById(R.id.view_mamma_progress);
        progressBar2 = findViewById(R.id.view_mamma_progress_2);
        collectedText = (TextView) findViewById(R.id.tv_goal_puzzle_count);
        startImage = (ImageView)findViewById(R.id.tv_start_game);
        startImage.setVisibility(View.INVISIBLE);
        redAlertView = findViewById(R.id.iv_red_alert);
        redAlertView.setVisibility(View.INVISIBLE);

        BitmapFont bmf = PuzzleResourceCache.getInstance().getBMFontInfo(1);
		masterItemView = (GameItemView) findViewById(R.id.giv_master);
		masterItemView.init(this, GameDataManager.ItemType.Master, bmf);
        timerItemView = (GameItemView) findViewById(R.id.giv_timer);
        timerItemView.init(this, GameDataManager.ItemType.Timer, bmf);
        crossItemView = (GameItemView) findViewById(R.id.giv_cross);
        crossItemView.init(this, GameDataManager.ItemType.Cross, bmf);
        comboItemView = (GameItemView) findViewById(R.id.giv_combo);
        comboItemView.init(this, GameDataManager.ItemType.Combo, bmf);

        petControl = (PetControl) findViewById(R.id.game_pet_control);
        petControl.setCanMove(false);
		petControl.setTouchable(false);
		petControl.setDraggable(false);
		petControl.setViewScale(0.7f);
        petControl.setNeedCache(true);
        petControl.moveObjPosition(new Point(DisplayUtil.PixelFromDP(100), DisplayUtil.PixelFromDP(100)), true);

        magicPortionButton = findViewById(R.id.btn_magic_portion);
        magicPortionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showItemPopup(GameDataManager.ItemType.MagicPortion);
			}
		});
        magicPortionButton.setEnabled(false);

        pigButton = findViewById(R.id.btn_pig);
        pigButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showItemPopup(GameDataManager.ItemType.Pig);
			}
		});
        pigButton.setEnabled(false);

		loadPuzzleImages();
	}

    /**
     * Handed to SoundManager.init in onCreate. The names built at run time rely on the numbered
     * entries: pg_cross_2 to 9 and pg_combo_1 to 6.
     */
    final String[] soundNames = {
		"pg_passive",
		"pg_fanfare",
		"pg_score_up",			// 최종점수 올라가는 소리
		"pg_new_poison",		// 신규오염
		"pg_plus_time",			// 시간 올라가는 소리 (시간 +효과)
		"pg_portion_particle",		// 매직포션 파티클
		"pg_portion_effect",		// 매직포션 효과
		"pg_effect_pig",			// 피그 실행시 소리
		"pg_snow",				// 눈출현 소리 (빙결시)
		"pg_level_clear",		// 레벨성공
		"pg_level_start",		// 게임시작
		"pg_cross_2",			// 2개 연결시
		"pg_success_popup",		//레벨클리어 팝업
		"pg_cross_3",			// 3개 연결시
		"pg_cross_4",			// 4개 연결시
		"pg_cross_5",			// 5개 연결시
		"pg_cross_6",			// 6개 연결시
		"pg_cross_7",			// 7개 연결시
		"pg_cross_8",			// 8개 연결시
		"pg_cross_9",			// 9개 연결시
		"pg_combo_minus",
		"pg_combo_1",			// 콤보 1
		"pg_combo_2",
		"pg_combo_3",
		"pg_combo_4",
		"pg_combo_5",
		"pg_combo_6",
		"pg_drop",				// 퍼즐 무너지는 소리
		"pg_level_failed",		// 레벨실패
		"pg_warning",			// 경고창
		"pg_sound_fever",		// 피버모드 소리
		"pg_fever_voice",		// 피버모드 보이스
		"pg_ice",				// 빙결 소리
		"pg_no_select",			// 퍼즐 선택 불가 소리
		"pg_select",
		"pg_swap",				// 퍼즐 이동소리
		"pg_game_dog",
		"pg_game_cat"
	};

	/**
	 * A config string picks the video ad network, with the last class as the default. adActive
	 * starts true, meaning no ad is open to close.
	 */
	void initAd()
	{
		String gameAds = RawDataCache.getInstance().getGameAd();

		if("adcolony".equals(gameAds))
			adController = new AdColonyAd("YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
		else if("tapjoy".equals(gameAds))
			adController = new TapjoyAd("GameVideo");
		else
			adController = new FacebookAd("YOUR_FACEBOOK_PLACEMENT_ID");

		adController.init(this, null);
		adActive = true;
	}

	/**
	 * Sounds are registered before the views, since the view setup goes on to start the board.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_mode);

		SoundManager.getInstance().init(soundNames);

		initViews();

		initAd();

        // Event 88 opens the item popup for the dispatched item type; onDestroy unregisters it.
        EventDispatcher.getInstance().registerObserver(88, this);
		checkIntegrity();
	}

	/**
	 * Releases the board, the observer, any open ad, the cached puzzle resources and the sounds.
	 */
	@Override
	protected void onDestroy()
	{
		puzzleLayerView.destroy();
		super.onDestroy();
		EventDispatcher.getInstance().unregisterObserver(88, this);
        closeAd();
		PuzzleResourceCache.getInstance().clearAll();
		SoundManager.getInstance().close();
	}

    /**
     * Does nothing during fever, because the bar then shows the fever gauge. Example: goal 20 with
     * 5 collected gives weights 0.25 and 0.75.
     */
    public void updateCollectedPuzzleCount()
    {
		if(feverRemainMs != 0)
			return;
        float progress = (float) collectedCount / currentLevel.getGoalPuzzle();
        if (progress > 1.0f)
            progress = 1.0f;

        LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) progressBar1.getLayoutParams();
        param1.weight = progress;
        progressBar1.setLayoutParams(param1);

        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) progressBar2.getLayoutParams();
        param2.weight = 1.0f - progress;
        progressBar2.setLayoutParams(param2);

        collectedText.setText(collectedCount+"/"+currentLevel.getGoalPuzzle());
    }

	@Override
	public void onBackPressed()
	{
		if(popupController.hasPopupView())
		{
			super.onBackPressed();
			return;
		}

		// During play, back asks to quit instead of leaving. Confirming ends the level as failed
		// and shows the ready popup; the activity stays open.
		if(isInteractive())
		{
			// With the fever test switch set, back only starts fever.
			if(GameConfig.getInstance().isFeverTest)
			{
				startFever();
				return;
			}

			addFlags(8);
			Dialogs.showAlertConfirm(this, true, getString(R.string.game_ui_exit_confirm),
					getString(R.string.common_button_exit),
					getString(R.string.common_button_cancel),
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Ends the level first so bit 2 is set before bit 8 is cleared, which keeps
					// the game from resuming.
					checkLevelEnd();
					GameDataManager.getInstance().applyCompleteResult(null, false);
					clearFlags(8);
					showPausePopup();
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					clearFlags(8);
				}
			});
			return;
		}
		else if(isBackBlocked())
			return;
		super.onBackPressed();
	}


	/**
	 * Runs the turn-end steps: completion check, obstacle counters and release of the clock.
	 */
	@Override
	public void onPuzzleTurnEnded(int combo)
	{
		if(combo > 1)
			SoundManager.getInstance().playSound(PetUtils.getRandomInt(2) == 0 ? "pg_game_cat" : "pg_game_dog", 0, 0);
		turnReady = true;
		boolean levelCompleted = false;

		// After the level has ended (bit 2), turns neither complete the level again nor advance
		// obstacles.
		if(!isShieldActive())
		{
			levelCompleted = tryCompleteLevel();

			if(!levelCompleted)
			{
				// 오염시킬 때가 되었나?
				switch(obstacleType)
				{
				// A new poison is requested only when the turn counter hits exactly 0; existing
				// poison spreads on every turn.
				case Poison1:
					obstacleTimer--;
					if(obstacleTimer == 0)
						puzzleLayerView.setNeedPoison(true);

					puzzleLayerView.makeRotten();
					break;
				}

				// Ice turns count only after the timed ice has appeared. onPuzzleObstacleAdded
				// resets the countdown from config each time ice is added.
				if(iceTimer == 0)
				{
					iceCountdown--;
					if(iceCountdown == 0)
					{
						puzzleLayerView.makeObstaclePuzzle(PuzzleCell.PuzzleState.Ice, true);
					}
				}
			}
		}

        // With flights still in the air, the last landing clears flag 4 instead.
        if (pendingAnimationCount == 0)
            clearFlags(4);
	}

	/**
	 * Blocks time-outs, counts the move into the hash and holds the item buttons with flag 4 until
	 * the turn ends.
	 */
	@Override
	public void onPuzzleTurnStarted()
	{
		turnReady = false;
		moveCount++;
		updateStateHash();
		addFlags(4);
	}

	/**
	 * Bit 1 pauses the clock while the activity is hidden, and the fever loop sound is stopped;
	 * onResume restores both.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		AppState.getInstance().setResumeImportantActivity(false);
        addFlags(1);
		if(adController != null)
			adController.onPause();
		if(puzzleLayerView != null)
			puzzleLayerView.stopBGM();
		SoundManager.getInstance().stopSound("pg_sound_fever");
	}

	/**
	 * Clearing bit 1 resumes play only if no other bit is set.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		AppState.getInstance().setResumeImportantActivity(true);
        clearFlags(1);
		if(adController != null)
			adController.onResume();
        if(pendingResume)
        {
            pendingResume = false;
            resumeTimer();
        }
		if(puzzleLayerView != null)
			puzzleLayerView.startBGM();
		if(needRefresh)
            loadGameData(false);
        if(isFeverMode())
            SoundManager.getInstance().playSound("pg_sound_fever", 100, 0);
	}

	/**
	 * Event 88 carries an item type to open its popup.
	 */
	@Override
	public void onEventDispatched(int evt, Object data)
	{
		if(evt == 88)
		{
			showItemPopup((GameDataManager.ItemType)data);
		}
	}

    /**
     * Tick callback: the text is refreshed every time, but the loop only continues while
     * interactive. When it stops, resumeGameplay starts it again.
     */
    @Override
    public void onCommandCompleted(Command cmd)
    {
        updateRemainText();
        if(isInteractive())
        {
            tick();
            startTimerCommand();
        }
    }

	/**
	 * Numeric commands from the popups: 7 popup closed, 29 start a level, 30/32 buy, 35 use an
	 * item, 33 video ad, 34 ticket popup, 36 ready popup, 37 reload data, 31 quit.
	 */
	@Override
	public void onUICommand(int msg, Object data, int arg1, int arg2)
	{
		switch(msg)
		{
		case 7:
			onPopupResult((BasePopup)data, arg1);
			break;

		case 30:
			purchaseItem((GameDataManager.ItemType)data);
			break;
		case 35:
			useItem((GameDataManager.ItemType)data);
			break;
		case 33:
			showVideoAd();
			break;
        case 36:
            showPausePopup();
            break;
        case 32:
            purchaseItem(GameDataManager.ItemType.Unlimited);
            break;
        case 34:
            new UnlimitedTicketPopup(this, popupController, this).show();
            break;
        case 37:
            if(paused)
                needRefresh = true;
            else
                loadGameData(false);
            break;
        case 29:
            startMissionRequest(arg1);
            break;
        case 31:
            finish();
            break;
		}
	}

	/**
	 * The level rides on the request tag so onStartMissionResult knows which level to start.
	 */
	void startMissionRequest(int level)
	{
		Dialogs.showProgress(this);
		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("StartMission"));
		req.setTag(level);
		req.addPostBodyVariable("today", ""+GameDataManager.getInstance().getToday());
		req.setOnCommandResult(new Command.CommandListener()
		{
			@Override
			public void onCommandCompleted(Command command)
			{
				if(destroyed)
					return;
				Dialogs.hideProgress(PuzzleGameActivity.this);
				onStartMissionResult((ApiRequest)command);
			}
		});
		req.execute();
	}

	void openCookieShop()
	{
		Intent intent = new Intent(this, MyCookieActivity.class);
		startActivity(intent);
	}

	/**
	 * Sends the final result once the goal is reached; does nothing when no mission exists for the
	 * level.
	 */
	void submitMission()
	{
		GameMission mission = GameDataManager.getInstance().getGameMission(currentLevel.getLevel());
		if(mission == null)
			return;

		// Both CRC checks must pass, or the activity finishes without sending.
		if(!mission.checkCRC() || !currentLevel.checkCRC())
		{
			finish();
			return;
		}

		Dialogs.showProgress(this);
		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("CompleteMission"));
		req.setOnCommandResult(new Command.CommandListener()
		{
			@Override
			public void onCommandCompleted(Command command)
			{
				if(destroyed)
					return;
				Dialogs.hideProgress(PuzzleGameActivity.this);
				onMissionResult((ApiRequest)command);
			}
		});

		// Same round-up as onGameCompleted: 100 points per started second left.
		int timeScore = (int)(((remainMs+999)/1000)*100);
		int finalScore = score + timeScore;
		String memberUid = MyProfile.getProfile().getMemberUid();
		String missionNo = ""+mission.getMissionNo();
		String scoreText = ""+finalScore;
		String collected = ""+collectedCount;
		// Seconds played: 60000 ms total with 12345 ms left gives 47.
		String second = ""+(int)((totalTimeMs-remainMs)/1000);
		String move = ""+moveCount;
		String useItem = getUsedItemIds();
		String grade = ""+MyProfile.getProfile().getMasterGrade();
		String time = ""+System.currentTimeMillis()/1000;
		String salt = "YOUR_SIGNATURE_SALT";
		// The signature is the MD5 of the posted values joined in exactly this order plus the
		// salt, so adding or reordering a field must change both.
		String md5 = memberUid+missionNo+scoreText+collected+second+move+useItem+grade+time+salt;
		md5 = UrlUtil.getMD5String(md5);
		// Compared with the stored best before the server applies the result.
		boolean highscore = finalScore > GameDataManager.getInstance().getMyHighScore();

		req.addPostBodyVariable("missionNo", missionNo);
		req.addPostBodyVariable("score", scoreText);
		req.addPostBodyVariable("target", collected);
		req.addPostBodyVariable("second", second);
		req.addPostBodyVariable("move", move);
		req.addPostBodyVariable("item", useItem);
		req.addPostBodyVariable("grade", grade);
		req.addPostBodyVariable("time", time);
		req.addPostBodyVariable("signature", md5);
		req.addPostBodyVariable("isBest", highscore ? "Y" : "N");
		req.execute();
	}

	/**
	 * Comma-separated ids of the owned Timer, Cross and Combo items in that order; the result is
	 * empty when none are owned.
	 */
	String getUsedItemIds()
	{
		StringBuffer buff = new StringBuffer();
		if(timerEffect > 0)
		{
			if(buff.length() > 0)
				buff.append(",");
			buff.append(GameDataManager.getInstance().getItemId(GameDataManager.ItemType.Timer));
		}
		if(crossEffect > 0)
		{
			if(buff.length() > 0)
				buff.append(",");
			buff.append(GameDataManager.getInstance().getItemId(GameDataManager.ItemType.Cross));
		}
		if(comboEffect > 0)
		{
			if(buff.length() > 0)
				buff.append(",");
			buff.append(GameDataManager.getInstance().getItemId(GameDataManager.ItemType.Combo));
		}
		return buff.toString();
	}

	// AdNetwork.VideoAdListener
	@Override
	public void onVideoAdResult(boolean result, boolean noAdAvailable)
	{
		// Only failures show a message, telling apart no available ad from other errors.
		if(destroyed)
			return;
		Dialogs.hideProgress(this);
		if(!result)
		{
			int msgId = noAdAvailable ? R.string.mycookie_alert_no_video_ad : R.string.json_err_server_error;
			Dialogs.showAlertOK(PuzzleGameActivity.this, getString(msgId));
		}
	}

	/**
	 * A tag 1 error offers a retry or leaving. On success, the data is stored and tag 1 opens the
	 * ready popup.
	 */
	void onGameDataResult(ApiRequest req)
	{
		if(req.getErrorCode() != 0)
		{
            if(req.getTag() == 0)       // tag == 0인 요청의 오류는 처리하지 않는다.
                return;
			Dialogs.showAlertConfirm(this, true, req.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					loadGameData(true);
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			return;
		}

		GameDataManager.getInstance().updateData(req.getBody());

        if(req.getTag() == 1)
            showPausePopup();
	}

	/**
	 * Board effects hold the clock through flag 4.
	 */
	@Override
	public void onPuzzleEffectStarted()
	{
		addFlags(4);
	}

	@Override
	public void onPuzzleEffectEnded()
	{
		clearFlags(4);
		removeEffectsByTag("portion");
	}

	/**
	 * Starts the next cycle for the obstacle that was just added.
	 */
	@Override
	public void onPuzzleObstacleAdded(PuzzleCell.PuzzleState obstacleType, PuzzleCell cell)
	{
		switch (obstacleType)
		{
		case Poison1:
			obstacleTimer = puzzleConfig.getObstacleSpan(obstacleType, currentLevel.getLevel());

			// 스위치 걸려있는지 확인해서 걸려있으면 효과 없다.
			if(!isShieldActive())
			{
				showSmogEffect(cell);
			}
			break;
		case Question:
			// Turns a span into a deadline: 40000 ms left with a 10000 ms span asks for the next
			// question once less than 30000 ms is left.
			obstacleTimer = remainMs - puzzleConfig.getObstacleSpan(obstacleType, currentLevel.getLevel());
			break;
		case Ice:
			iceCountdown = puzzleConfig.getObstacleSpan(PuzzleCell.PuzzleState.Ice, currentLevel.getLevel());
			break;
		}

	}

	// 콤보, 크로스 아이템 효과를 점수에 더한다.
	@Override
	public int onPuzzleCalcScore(int combo, ArrayList<PuzzleMatch> matches, int score, int collectCount)
	{
		// Bonuses are added separately on the base score. Example: 100 with combo 2 under a 1.5
		// combo effect adds 50, and with 2 matches under a 1.25 cross effect adds 25, giving 175.
		return score
				+ (comboEffect > 0 && combo > 1 ? (int)(score * (comboEffect - 1.0f)) : 0)
				+ (crossEffect > 0 && matches.size() > 1 ? (int)(score * (crossEffect - 1.0f)) : 0);
	}

	// 1 포인트당 1초를 준다.
	@Override
	public void onPuzzleFindMatches(int combo, ArrayList<PuzzleMatch> matches, int score, int collectCount, PuzzleCell.PuzzleColor collectColor, boolean needSwap, int pointX, int pointY)
	{
		// Applies a scored step: each match beyond one flies its count in seconds to the clock,
		// red pieces add to collection, and sounds, pet reactions and tracking follow.
		if(!isSessionValid())
			return;

        this.score += score;
		updateStateHash();
        updateScoreTexts();

		int matchCount = matches.size();
        // Only multi-match steps give time: 3 matches give +3 s.
        if (matchCount > 1)
        {
			showScorePopup(matchCount, pointX, pointY);
        }

        // Only red pieces count toward the goal, and reaching the goal starts fever once.
        if (collectColor == PuzzleCell.PuzzleColor.Red)
        {
            collectedCount += collectCount;
			updateStateHash();
            updateCollectedPuzzleCount();
            // start fever time
            if (!feverStarted && collectedCount >= currentLevel.getGoalPuzzle())
            {
                startFever();
            }
        }

		if(matchCount > 1)
		{
			if(crossEffect > 0)
				crossItemView.setApplied(String.format("x%.1f", crossEffect));

			// The cross sound is capped at 9 and the combo sound at 6, matching the numbered sound
			// names.
			int crossIndex = matchCount;
			if(crossIndex > 9)
				crossIndex = 9;
			SoundManager.getInstance().playSound("pg_cross_" + crossIndex, 0, 0);
		}

		if(combo > 1)
		{
			if(comboEffect > 0)
				comboItemView.setApplied(String.format("x%.1f", comboEffect*combo));
		}

		// A negative single-step score plays the minus sound instead of a combo sound.
		if(score < 0 && combo == 1)
			SoundManager.getInstance().playSound("pg_combo_minus", 0, 0);
		else
		{
			int comboIndex = combo;
			if(comboIndex > 6)
				comboIndex = 6;
			SoundManager.getInstance().playSound("pg_combo_" + comboIndex, 0, 0);
		}

		// The pet reacts by score band: up to 400, up to 1200, above that.
		if(score <= 400)
			petControl.playNewScenarioByEvent("puzzle_l_score", true);
		else if(score <= 1200)
			petControl.playNewScenarioByEvent("puzzle_m_score", true);
		else
			petControl.playNewScenarioByEvent("puzzle_h_score", true);

		SoundManager.getInstance().playSound("pg_drop", 0, 600);

		// Tracks combos of 7 or more and steps with 8 or more matches.
		String comboAction;
		if(combo >= 7)
		{
			comboAction = "GameCombo"+combo;
			AppState.getInstance().trackScreenView(comboAction);
		}
		if(matchCount >= 8)
		{
			comboAction = "GameCross"+matchCount;
			AppState.getInstance().trackScreenView(comboAction);
		}
	}

	/**
	 * One second per successive failure, capped: 12 failures under a 10000 ms cap give 10000.
	 */
	long getFailBonusTime()
	{
		long bonusTimeMs = GameDataManager.getInstance().getSuccesiveFailCount()*1000L;
		if(bonusTimeMs > puzzleConfig.maxFailBonusTime)
			bonusTimeMs = puzzleConfig.maxFailBonusTime;
		return bonusTimeMs;
	}

	/**
	 * Longs and floats are cut to int, with floats scaled by 10 first, so a 1.5 effect contributes
	 * 15.
	 */
	int computeStateHash()
	{
		int hash = 0;
		hash ^= goalScore;
		hash ^= score;
		hash ^= (int)totalTimeMs;
		hash ^= (int)remainMs;
		hash ^= moveCount;
		hash ^= (int)lastTickTime;
		hash ^= masterMode ? 1 : 0;
		hash ^= (int)(timerEffect*10.0f);
		hash ^= (int)(crossEffect*10.0f);
		hash ^= (int)(comboEffect*10.0f);
		hash ^= collectedCount;
		hash ^= (int)feverRemainMs;
		return hash;
	}
}
