/*
 * Shows one pet's detail screen: a list header with the pet's animated figure, description and
 * sale notes; a control panel of adopt and gift buttons that moves with scrolling; and a grid of
 * the pet's actions, three per row, optionally led by a rewarded-video slot. On each resume
 * refreshPetPark walks a staged load: sale info from the server, then the store price, then user
 * data and a rotating touch hint on unowned actions. Adoption runs through CheckServer, then
 * either a direct SyncPurchaseInfo request or a store purchase whose result arrives as dispatcher
 * event 3, then consumption (event 4), then a naming dialog. Server replies come back through
 * onCommandCompleted and are routed by the TAG_ constants, while popup choices arrive through
 * onUICommand. Fields such as pendingGift, orderTime and pendingErrorMessage carry state between
 * these asynchronous steps.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.ads.AdNetwork;
import com.qualavik.mylittlepet.ads.TapjoyAd;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.billing.InAppBilling;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.IdObject;
import com.qualavik.mylittlepet.data.PetGiftInfo;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.FriendSelectPopup;
import com.qualavik.mylittlepet.popup.HeartPetPopup;
import com.qualavik.mylittlepet.popup.NewPetBadgePopup;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.PopupMessageDialog;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.facebook.appevents.AppEventsLogger;

import app.command.ApiRequest;
import app.command.Command;
import app.command.Command.CommandListener;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.command.EventDispatcher.EventObserver;

import util.DateTimeUtils;
import util.Dialogs;
import util.Dialogs.AlertEditListener;
import util.DisplayUtil;
import util.JsonUtil;
import util.Logger;
import util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Acts as its own listener for API replies, popup commands, button clicks, dispatcher events, list
 * scrolling and video ad results, so each callback below is reached through one of these
 * interfaces.
 */
public class PetDetailActivity extends TapjoyVideoActivity implements CommandListener, UICommandListener, OnClickListener, EventObserver, OnScrollListener, AdNetwork.VideoAdListener {
	/**
	 * Tags set on ApiRequest objects and read back in onCommandCompleted to pick the reply
	 * handler; each request here sets exactly one.
	 */
	final int TAG_PURCHASE = 1;
	final int TAG_ITEM_PRICE = 2;
	final int TAG_SET_NAME = 3;
	final int TAG_PET_INFO = 4;
	final int TAG_BUY_ACTION = 5;

	/**
	 * Given to InAppBilling.init and close, so the billing session opened here can be closed again
	 * before each new attempt and in onDestroy.
	 */
	final int billingRequestCode = 1257531743;

	LinearLayout controlPanel;
	LinearLayout headerLayout;
	/**
	 * Header height measured with the panel placeholder collapsed; onScroll uses it to decide how
	 * far down the control panel sits.
	 */
	int headerHeight;
	int totalHeight;
	ListView listView;
	/**
	 * One params object reused on every scroll callback; only its top margin changes.
	 */
	FrameLayout.LayoutParams headerMargins = new FrameLayout.LayoutParams(-1, -2);

	String petId;
	/**
	 * Count of this pet's actions the user does not own; rewritten by updateActionProgress and
	 * getAvailableActionCount each time either runs.
	 */
	int missingActionCount;

	RawDataPet petData;
	PetInfo petInfo;
	ObjResource petResource;
	ObjControl petObjControl;
	ObjAction[] petActions;
	/**
	 * Every PetControl the adapter has bound, kept without duplicates so
	 * pickRandomAvailableControl can choose among them; recycled rows reuse the same controls.
	 */
	ArrayList<PetControl> actionControls = new ArrayList<PetControl>();

	ArrayAdapter<ObjAction> actionAdapter;

	/**
	 * The inflated first row holding the video slot; null while no video row exists, and the
	 * cooldown display only updates while it is set.
	 */
	View adActionView;

	PetActionPopup actionPurchaseDialog;
	/**
	 * The action the purchase popup was opened for; purchaseActionWithCookie sends its id and
	 * onActionBought names it in the result message.
	 */
	ObjAction purchaseAction;

	DelayedCommand actionTimer;
	/**
	 * The control showing the touch hint and its action; bindActionView compares against
	 * selectedAction so a recycled row keeps or drops the hint correctly.
	 */
	PetControl selectedControl;
	ObjAction selectedAction;

	/**
	 * True when the pet has an ad count above zero and the user still lacks at least one action;
	 * it shifts every action one slot to the right in the grid.
	 */
	boolean showAdRow;
	/**
	 * Makes the heart pet popup appear at most once per activity instance, even though
	 * updateControlPanel runs on every refresh.
	 */
	boolean heartAlertShown;
	/**
	 * Set once GetPetInfo succeeds; until then refreshPetPark keeps requesting sale info instead
	 * of moving on.
	 */
	boolean priceLoaded;
	/**
	 * Set when the pet resource cannot load; refreshPetPark and onPause then do nothing because
	 * the views were never set up.
	 */
	boolean loadFailed;
	/**
	 * Copied from startAdopt's argument; when true, startInAppPurchase goes to the store even if
	 * the pet could be adopted for free.
	 */
	boolean isGift;
	AdNetwork videoAdController;
	DelayedCommand videoCooldownTimer;
	/**
	 * True whenever no video is in progress, so closeVideoAd only closes an ad that was actually
	 * started.
	 */
	boolean videoAdClosed;

	/**
	 * Recipient and message of a gift purchase, carried from friend selection to the store payload
	 * and the final sent message.
	 */
	PetGiftInfo pendingGift;
	/**
	 * The unnamed pet found after adoption; naming, badge display and home placement all act on
	 * it.
	 */
	UserPetInfo adoptingPet;
	/**
	 * Server time captured for the first purchase attempt and reused as orderId on retries until
	 * showAdoptResult resets it to 0.
	 */
	long orderTime;
	/**
	 * Last name sent to SetPetName, kept so the retry button can resend it.
	 */
	String pendingPetName;
	/**
	 * A server message held back until the store item is consumed, then shown in place of the
	 * success result.
	 */
	String pendingErrorMessage;


	@Override
	protected void onUserDataLoaded(boolean first) {
		super.onUserDataLoaded(first);

		// Skipped before setupViews has built the adapter; after a user data fetch the owned
		// actions may have changed, so the video row and the progress bar are recalculated.
		if( actionAdapter != null ) {
			showAdRow = (petData.getAdCnt() > 0) && (hasAllPetActions() == false);
			actionAdapter.notifyDataSetChanged();
			updateActionProgress();
		}
	}

	@Override
	protected void refreshView() {
		TextView cookieTextView = (TextView)findViewById(R.id.tv_cookie_count);
		cookieTextView.setText(StringHelper.getCommaNumber(MyProfile.getProfile().getCookieCount()));

		// Tapping the cookie balance opens the cookie screen; the listener is set again on each
		// refresh.
		cookieTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMyCookie();
			}
		});
	}
	
	/**
	 * Reads the cached store price for this pet's product id and puts the same string on both the
	 * paid adoption and the gift price labels; handleInventoryResult calls it again after the
	 * store inventory has been queried.
	 */
	void updatePriceText() {
		String itemId = PetUtils.getProductId(petData.getObjId());
		String priceString = InAppBilling.getInstance().getItemPrice(itemId);
		ViewAnimationHelper.setTextView(this, R.id.tv_paid_price, priceString);
		ViewAnimationHelper.setTextView(this, R.id.tv_gift_price, priceString);
	}

	@Override
	protected String getTrackingName() {
		return "펫 상세";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_pet_detail;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if( headerLayout == null )
			return;

		View v = listView.getChildAt(0);
		// Approximates scroll distance from the first child's offset plus the first visible
		// position times the list's height; while the header is the first child, this is how far
		// the header has moved up.
		int scrollY = (v == null) ? 0 : (-v.getTop()) + listView.getFirstVisiblePosition() * view.getHeight();
		int bottomMargin;
		// Keeps the control panel right below the visible part of the header until it reaches the
		// top: with headerHeight 400 and scrollY 150 the panel's top margin is 250, and from
		// scrollY 400 on it stays pinned at 0.
		if( scrollY < headerHeight )
			bottomMargin = headerHeight - scrollY;
		else
			bottomMargin = 0;
		headerMargins.setMargins(0, bottomMargin, 0, 0);

		controlPanel.setLayoutParams(headerMargins);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Events 5, 25 and 82 are observed for the whole life of the screen and unregistered in
		// onDestroy; events 3 and 4 are registered only while a purchase or consumption is
		// pending.
		EventDispatcher.getInstance().registerObserver(5, this);
		EventDispatcher.getInstance().registerObserver(25, this);
		EventDispatcher.getInstance().registerObserver(82, this);

		petId = getIntent().getStringExtra("petId");
		// The cached sale data for the id passed in the intent; most display and adoption
		// decisions below read it.
		petData = RawDataCache.getInstance().findPetData(petId);

		initVideoAdController();
	}

	void initVideoAdController() {
		videoAdController = new TapjoyAd("PetActionVideo");
		videoAdController.init(this, petId);
		// Nothing is playing yet, so the first closeVideoAd call does nothing.
		videoAdClosed = true;
	}

	void cancelVideoCooldown() {
		if( videoCooldownTimer != null ) {
			videoCooldownTimer.cancel();
			videoCooldownTimer = null;
		}
	}

	/**
	 * Schedules one updateVideoAdButton call 200 ms later; that method re-arms the timer while a
	 * cooldown remains, giving a polling loop that ends once the cooldown is 0 or the screen is
	 * destroyed. Cancelling first keeps at most one timer alive.
	 */
	void startVideoCooldownTimer() {
		cancelVideoCooldown();
		videoCooldownTimer = new DelayedCommand(200);
		videoCooldownTimer.setOnCommandResult(new CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				updateVideoAdButton();
			}
		});
		videoCooldownTimer.execute();
	}

	void closeVideoAd() {
		if( videoAdClosed == false ) {
			videoAdController.close();
			videoAdClosed = true;
		}
	}

	/**
	 * Closes any earlier ad, shows a progress dialog that onVideoAdResult hides, and marks the ad
	 * open so onDestroy will close it.
	 */
	void showVideoAd() {
		closeVideoAd();

		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-showVideoAd");
		}
		Dialogs.showProgress(this);

		videoAdClosed = false;
		videoAdController.start(this, this, petId);
	}

	void updateVideoAdButton() {
		if( destroyed || (adActionView == null) )
			return;

		long now = System.currentTimeMillis();
		// A value of 0 means a video can be played now; otherwise the value minus now is taken as
		// the remaining time in milliseconds.
		long coolTime = MyProfile.getUserActionData().getVideoAdCoolTime(now);
		if( coolTime == 0 ) {
			ViewAnimationHelper.setTextView(adActionView, R.id.tv_action_play_video, getString(R.string.spin_ui_play_video));
			adActionView.findViewById(R.id.pet_action_1).setEnabled(true);
		}
		else {
			// 남은 대기시간을 분/초로 표시한다.
			int remainSec = (int)((coolTime - now) / 1000L);
			// Example: 125000 ms remaining gives remainSec 125, minutes 2 and seconds 5; below one
			// minute the seconds-only string is used.
			int minutes = remainSec / 60;
			int seconds = remainSec - minutes * 60;
			String coolTimeText;
			if( minutes == 0 )
				coolTimeText = String.format(getString(R.string.mycookie_ui_petspin_video_cooltime_2), seconds);
			else
				coolTimeText = String.format(getString(R.string.mycookie_ui_petspin_video_cooltime), minutes, seconds);
			((TextView)adActionView.findViewById(R.id.tv_action_play_video)).setText(coolTimeText);
			adActionView.findViewById(R.id.pet_action_1).setEnabled(false);

			// Re-checks in 200 ms, so the countdown keeps ticking and the button is enabled again
			// when the cooldown ends.
			startVideoCooldownTimer();
		}
	}

	@Override
	protected void setupViews() {
		// If the pet's resources cannot be loaded, the screen only shows an alert that finishes
		// the activity, and loadFailed keeps later refreshes away from the uninitialized fields.
		petResource = ObjResourceManager.getInstance().loadObjResource(this, "pet", petId);
		if( petResource == null ) {
			loadFailed = true;
			Dialogs.showAlertOK(this, getString(R.string.pet_alert_res_load_failed), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}
		// Only General actions appear in the grid and count toward progress, ownership checks and
		// adoption discounts.
		petActions = petResource.getActionsByType(ObjAction.ActionType.General);
		petInfo = (PetInfo)petResource.getObjInfo();

		// The adapter is created with no backing items; getCount and getView read petActions
		// directly, and each list row holds three action slots.
		actionAdapter = new ArrayAdapter<ObjAction>(this, 0) {
			@Override
			public int getViewTypeCount() {
				// Type 1 is the video row, kept separate so a recycled normal row is never handed
				// to position 0 while the video slot is shown.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				if( showAdRow && (position == 0) )
					return 1;
				return 0;
			}

			@Override
			public int getCount() {
				// Rows needed for all actions plus the optional video slot, rounded up: 7 actions
				// with the video row give (7 + 1 + 2) / 3 = 3 rows.
				return (petActions.length + (showAdRow ? 1 : 0) + 2) / 3;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				boolean needVideo = showAdRow && (position == 0);

				// The video row is inflated once and then reused through adActionView, so its
				// countdown display stays attached to one view.
				if( convertView == null ) {
					if( needVideo ) {
						if( adActionView == null )
							view = adActionView = inflateView(R.layout.row_pet_action_line_first);
						else
							view = adActionView;
					}
					else
						view = inflateView(R.layout.row_pet_action_line);
				}
				else {
					// When the video row has just been removed because every action is owned, the
					// recycled view at position 0 may still be the video layout, so it is dropped
					// and a normal row is inflated.
					if( (showAdRow == false) && (adActionView != null) && (position == 0) ) {
						adActionView = null;
						view = inflateView(R.layout.row_pet_action_line);
					}
					else
						view = convertView;
				}

				// Index of the row's first action, one less when the video takes slot 0: with the
				// video row, row 0 starts at -1 and steps past the video slot to actions 0 and 1,
				// while row 1 starts at 2 and shows actions 2, 3 and 4.
				int info_index = position * 3 - (showAdRow ? 1 : 0);
				ObjAction action = null;
				View actionPanel = view.findViewById(R.id.pet_action_1);

				// Video광고칸
				if( needVideo ) {
					bindActionView(actionPanel, null, true);
					info_index++;
				}
				else
					bindActionView(actionPanel, petActions[info_index++], false);

				// Slots past the end of petActions get null, which bindActionView hides with
				// INVISIBLE so the row keeps its three-column spacing.
				action = null;
				if( info_index < petActions.length )
					action = petActions[info_index++];
				View actionPanel2 = view.findViewById(R.id.pet_action_2);
				bindActionView(actionPanel2, action, false);

				action = null;
				if( info_index < petActions.length )
					action = petActions[info_index++];
				View actionPanel3 = view.findViewById(R.id.pet_action_3);
				bindActionView(actionPanel3, action, false);

				return view;
			}
		};

		// The control panel is filled before measureHeaderLayout reads its height, and the header
		// is bound before it is measured, so the measured height reflects the pet's text.
		updateControlPanel();
		headerLayout = (LinearLayout)inflateView(R.layout.activity_pet_detail_pet_info);
		bindPetInfo(petResource);
		measureHeaderLayout();

		// Must be set before setAdapter so the first getCount already counts the video slot.
		showAdRow = (petData.getAdCnt() > 0) && (hasAllPetActions() == false);
		listView = (ListView)findViewById(R.id.list_view);
		// The header scrolls with the list as its first item; onScroll follows it to place the
		// overlaid control panel.
		listView.addHeaderView(headerLayout);
		listView.setAdapter(actionAdapter);
		listView.setOnScrollListener(this);

		updateActionProgress();
		findViewById(R.id.btn_close).setOnClickListener(this);
		refreshView();
		updatePriceText();
	}

	void bindPetInfo(ObjResource objRes) {
		String petName = petInfo.getName();
		String gender = petInfo.getGender();

		TextView tv = (TextView)headerLayout.findViewById(R.id.text_pet_name);
		tv.setText(petName);

		int genderRes = 0;

		// An empty gender leaves genderRes at 0; any value other than M, in any letter case, gets
		// the female icon.
		if( StringHelper.isEmpty(gender) == false ) {
			if( "M".equalsIgnoreCase(gender) )
				genderRes = R.drawable.icon_male;
			else
				genderRes = R.drawable.icon_female;
		}
		
		ViewAnimationHelper.setTextViewDrawable(this, tv, genderRes, false);

		tv = (TextView)headerLayout.findViewById(R.id.tv_pet_name_facebook);
		tv.setText(petInfo.getName());

		tv = (TextView)headerLayout.findViewById(R.id.text_pet_desc);
		// Descriptions store line breaks as a backslash followed by n; these are turned into real
		// newlines.
		tv.setText(petInfo.getDesc().replace("\\n", "\n"));

		boolean isHeartPet = (petData.getHeartCnt() > 0);
		ImageView iv_heart_pet = (ImageView)headerLayout.findViewById(R.id.iv_heart_pet);
		iv_heart_pet.setVisibility(isHeartPet ? View.VISIBLE : View.GONE);
		// The heart icon's drawable is cast to AnimationDrawable and started only when the pet has
		// a heart count.
		if( isHeartPet ) {
			AnimationDrawable anim = (AnimationDrawable)iv_heart_pet.getDrawable();
			anim.start();
		}

		boolean isLimit = petData.isLimit();
		headerLayout.findViewById(R.id.ll_limit_info).setVisibility(isLimit ? View.VISIBLE : View.GONE);

		boolean holdMode = false;
		if( petData.isLimit() ) {
			// A limited pet counts as on sale only while isInSale is true and getLimitRest is
			// non-zero; otherwise holdMode is set.
			boolean hasReserve = petData.isInSale() && (petData.getLimitRest() != 0);
			if( hasReserve == false ) {
				holdMode = true;
			}

			String reserveMsg = null;
			if( isLimit ) {
				// In hold mode the message depends on server time: before the limit begin date it
				// announces the coming sale with that date and the remaining count, and afterward
				// it says the pet is not on sale. On sale, it shows the end date and the remaining
				// count instead.
				if( holdMode ) {
					long limitDate = petData.getLimitBeginDate();
					long now = ServerTimeUtil.getCurrentServerTime();
					if( now < limitDate ) {
						String limitDateString = DateTimeUtils.getEngTimeFormat(limitDate, false);
						reserveMsg = String.format(getString(R.string.pet_ui_limit_info_will_sale), petName, StringHelper.getBottomLetterEunNun(petName), limitDateString, "" + petData.getLimitRest());
					}
					else {
						reserveMsg = getString(R.string.pet_ui_limit_info_no_sale);
					}
				}
				else {
					String limitDateString = DateTimeUtils.getEngTimeFormat(petData.getLimitEndDate(), false);
					reserveMsg = String.format(getString(R.string.pet_ui_limit_info_in_sale), petName, StringHelper.getBottomLetterEunNun(petName), limitDateString, "" + petData.getLimitRest());
				}
				((TextView)headerLayout.findViewById(R.id.tv_limit_info)).setText(Html.fromHtml(reserveMsg));
			}
		}

		// The link button and the line under it share one rule: both are shown only when the pet
		// has a non-empty link URL.
		boolean hasLink = (StringHelper.isEmpty(petData.getLinkUrl()) == false);
		View btnLink = headerLayout.findViewById(R.id.btn_link_facebook);
		btnLink.setVisibility(hasLink ? View.VISIBLE : View.GONE);
		btnLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(petData.getLinkUrl());
			}
		});

		headerLayout.findViewById(R.id.view_blue_line).setVisibility(hasLink ? View.VISIBLE : View.GONE);
		
		// bindPetObject reads the pet control from headerLayout, so it runs after the header text
		// is bound.
		bindPetObject(objRes);
	}

	void updateActionProgress() {
		if( actionAdapter != null ) {
			showAdRow = (petData.getAdCnt() > 0) && (hasAllPetActions() == false);
			actionAdapter.notifyDataSetChanged();
		}

		// Counts unowned actions against MyProfile's action list; the result also stays in
		// missingActionCount.
		missingActionCount = 0;
		int totalActionCount = petActions.length;
		for( int i = 0; i < totalActionCount; i++ ) {
			if( MyProfile.getActions().hasPetAction(petId, petActions[i].getActionId()) == false )
				missingActionCount++;
		}

		int acquired = totalActionCount - missingActionCount;
		// Progress is a whole percent that drives two layout weights: 7 of 10 owned gives weights
		// 70 and 30; with no actions the weights are 0 and 100.
		int myPercent = (totalActionCount > 0) ? (acquired * 100 / totalActionCount) : 0;
		if( myPercent > 100 )
			myPercent = 100;

		// A new LayoutParams object is built for each bar, so the two bars never share one.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
		View progressLeftView = findViewById(R.id.view_action_progress_left);
		param.weight = myPercent;
		progressLeftView.setLayoutParams(param);

		progressLeftView = findViewById(R.id.view_action_progress_right);
		param = new LinearLayout.LayoutParams(0, 0);
		param.weight = 100 - myPercent;
		progressLeftView.setLayoutParams(param);

		((TextView)findViewById(R.id.tv_my_action_count)).setText("" + acquired);
		((TextView)findViewById(R.id.tv_total_action_count)).setText("" + totalActionCount);
	}

	void bindActionView(View view, final ObjAction action, boolean needVideo) {
		// A null action is either the video slot, filled by showVideoAdRow, or an empty trailing
		// slot, hidden with INVISIBLE so the other slots keep their places.
		if( action == null ) {
			if( needVideo )
				showVideoAdRow(view);
			else
				view.setVisibility(View.INVISIBLE);
			return;
		}

		view.setVisibility(View.VISIBLE);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionClicked(v);
			}
		});

		int id = R.id.row_pet_control;
		PetControl control = (PetControl)view.findViewById(id);
		// Rows are recycled, so the control is reset and set up each time to loop only this action
		// in place, with no touch or movement.
		control.clearAll(true);
		control.setTouchable(false);
		control.setIgnoreFrameScale(true);
		control.setFixedPosition(true);
		control.setCanMove(false);
		control.setIgnorePositionOffset(true);
		control.setFixedActionId(action.getActionId());
		control.setNeedCache(true);
		control.setResInfo("pet", petInfo.getObjId());
		// The action is stored on both the control and the panel: pickRandomAvailableControl reads
		// the control's tag and onActionClicked reads the panel's.
		control.setTag(action);
		// indexOf keeps actionControls free of duplicates when a recycled row is bound again.
		if( actionControls.indexOf(control) == -1 )
			actionControls.add(control);

		boolean hasAction = MyProfile.getActions().hasPetAction(petId, action.getActionId());

		ViewGroup vg = (ViewGroup)view;
		View childView = vg.getChildAt(0);

		// Unowned actions are drawn at half opacity and in the selected state; owned ones at full
		// opacity.
		childView.setAlpha(hasAction ? 1.0f : 0.5f);
		view.setSelected(hasAction ? false : true);
		ViewAnimationHelper.setTextView(view, R.id.tv_row_title, action.getName());
		view.setTag(action);

		ImageView ivTouchAnim = (ImageView)view.findViewById(R.id.iv_touch_anim);
		// Shows the touch hint only on the slot whose action is selectedAction, since a recycled
		// view may still carry a hint from another action.
		if( selectedAction == action )
			ivTouchAnim.setVisibility(View.VISIBLE);
		else
			ivTouchAnim.setVisibility(View.INVISIBLE);
	}

	void showVideoAdRow(View adRowView) {

		int adCount = petData.getAdCnt();
		String adCountString = StringHelper.getCommaNumber(adCount);
		// The guide text shows the pet's ad count; tapping anywhere on the row starts a video.
		String adActionGuide = String.format(getString(R.string.pet_ui_action_video_desc), adCountString);
		ViewAnimationHelper.setTextView(adRowView, R.id.tv_action_video_desc, adActionGuide);

		adRowView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showVideoAd();
			}
		});

		updateVideoAdProgress();
	}

	void updateVideoAdProgress() {
		// Does nothing until the video row has been inflated.
		if( adActionView == null )
			return;

		int adCount = petData.getAdCnt();
		int adProc = MyProfile.getProfile().getAdProc(petId);
		// Shows watched videos against the pet's ad count, such as 2/5, then refreshes the play
		// button's cooldown state.
		String procString = String.format("%d/%d", adProc, adCount);

		ViewAnimationHelper.setTextView(adActionView, R.id.tv_action_video_progress, procString);

		updateVideoAdButton();
	}

	void bindPetObject(ObjResource objRes) {
		petObjControl = (ObjControl)headerLayout.findViewById(R.id.pet_control);
		petObjControl.setTouchable(false);

		// The stand image is loaded only to place the figure; without it, the control centers the
		// pet on its own.
		Bitmap image = ObjResourceManager.getInstance().loadPetImage(this, objRes, "stand", true);
		if( image == null )
			petObjControl.setInitialCenter(true);
		else {
			// Vertical position is the 155 mark minus a quarter of the converted image height; the
			// horizontal one centers a 162-wide box on the display: with a converted width of 486
			// on a 1080-pixel display, x is 297.
			int yPos = DisplayUtil.PixelFromDP(155.0f) - (DisplayUtil.PixelFromDP(image.getHeight()) / 4);
			int xPos = (DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(162.0f));
			xPos /= 2;

			Point pt = new Point(xPos, yPos);
			petObjControl.moveObjPosition(pt, true);
		}

		petObjControl.setCanMove(false);
		petObjControl.setIgnorePositionOffset(false);
		petObjControl.setNeedCache(true);
		petObjControl.setResInfo("pet", petId);
		// Starts the figure's petpark scenario once its resource and movement flags are set.
		petObjControl.playNewScenarioByEvent("petpark", true);
	}

	PetControl pickRandomAvailableControl() {
		ArrayList<PetControl> controls = new ArrayList<PetControl>();
		int count = actionControls.size();
		// The first pass prefers controls whose action is unowned, still playing and not already
		// highlighted, so the hint moves to a different slot.
		for( int i = 0; i < count; i++ ) {
			PetControl control = actionControls.get(i);
			ObjAction action = (ObjAction)control.getTag();
			if( MyProfile.getActions().hasPetAction(petId, action.getActionId()) )
				continue;
			if( control.isPlayStopped() )
				continue;
			if( control == selectedControl )
				continue;
			controls.add(control);
		}

		// If nothing qualifies, any control with an unowned action is allowed, including the
		// current one; only when every bound action is owned does this return null.
		if( controls.size() == 0 ) {
			for( int i = 0; i < count; i++ ) {
				PetControl control = actionControls.get(i);
				ObjAction action = (ObjAction)control.getTag();
				if( MyProfile.getActions().hasPetAction(petId, action.getActionId()) == false )
					controls.add(control);
			}
		}

		count = controls.size();
		if( count == 0 )
			return null;		// 이 펫의 모든 액션을 산상황

		// The candidate count is passed to PetUtils.getRandomInt, and its result indexes the
		// candidate list.
		return controls.get(PetUtils.getRandomInt(count));
	}

	void cancelActionTimer() {
		if( actionTimer != null ) {
			actionTimer.cancel();
			actionTimer = null;
		}
	}

	void playRandomTouchAnimation() {
		cancelActionTimer();

		PetControl randomControl = pickRandomAvailableControl();
		// With no unowned action left the loop stops here, because no new timer is armed.
		if( randomControl == null ) {
			// 모든 동작을 구매했을 때 터치동작 현시를 중지한다.
			if( selectedControl != null ) {
				// The hint image lives in the action panel two levels above the PetControl.
				View pan = (View)selectedControl.getParent().getParent();
				ImageView ivTouchAnim = (ImageView)pan.findViewById(R.id.iv_touch_anim);
				ivTouchAnim.setVisibility(View.INVISIBLE);
				selectedControl = null;
				selectedAction = null;
			}
			return;
		}

		showTouchAnimation(randomControl);

		// Runs again every 5400 ms to move the hint; onPause cancels the chain, and refreshPetPark
		// starts it again.
		actionTimer = new DelayedCommand(5400L);
		actionTimer.setOnCommandResult(new CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				playRandomTouchAnimation();
			}
		});
		actionTimer.execute();
	}

	void showTouchAnimation(PetControl control) {
		// Selecting the same control again leaves the running hint alone.
		if( selectedControl == control )
			return;

		if( selectedControl != null ) {
			View pan = (View)selectedControl.getParent().getParent();
			ImageView ivTouchAnim = (ImageView)pan.findViewById(R.id.iv_touch_anim);
			ivTouchAnim.setVisibility(View.INVISIBLE);
		}

		selectedControl = control;
		selectedAction = (ObjAction)control.getTag();

		if( selectedControl == null )
			return;

		View pan = (View)selectedControl.getParent().getParent();
		ImageView ivTouchAnim = (ImageView)pan.findViewById(R.id.iv_touch_anim);

		// Any Throwable from setting the drawable is swallowed; the animation is started only if a
		// drawable is present.
		try {
			ivTouchAnim.setImageResource(R.drawable.touch_action_anim);
		} catch( Throwable e ) {
			;
		}

		AnimationDrawable anim = (AnimationDrawable)ivTouchAnim.getDrawable();
		if( anim != null )
			anim.start();
		ivTouchAnim.setVisibility(View.VISIBLE);
	}

	void onActionClicked(View view) {
		ObjAction action = (ObjAction)view.getTag();

		// 선택을 취소한다. (이미 획득한것은 다시 선택할수 없다는 설정)
		ImageView ivTouchAnim = (ImageView)view.findViewById(R.id.iv_touch_anim);
		if( ivTouchAnim != null )
			ivTouchAnim.setVisibility(View.INVISIBLE);

		// Owned actions cannot be bought again, so for them only the hint is cleared.
		if( MyProfile.getActions().hasPetAction(petId, action.getActionId()) )
			return;

		showActionPurchaseDialog(petId, action);
	}

	void showActionPurchaseDialog(String petId, ObjAction action) {
		// The popup gets this activity as its listener, so its choices come back through
		// onUICommand; purchaseAction is kept for that reply.
		purchaseAction = action;
		actionPurchaseDialog = new PetActionPopup(this, popupController, petId, action, this);
		actionPurchaseDialog.show();
	}

	public boolean hasAllPetActions() {
		// Compares MyProfile's stored action count for this pet with the number of General
		// actions; returns false before petActions is loaded.
		if( petActions == null )
			return false;
		return MyProfile.getActions().getPetActionCount(petId) >= petActions.length;
	}

	void dismissActionPopup() {
		if( actionPurchaseDialog != null ) {
			// Any error from dismissing is ignored, and the reference is always cleared afterward.
			try {
				actionPurchaseDialog.dismiss();
			} catch( Throwable e ) {
				;
			}
			actionPurchaseDialog = null;
		}
	}

	void confirmAdoptPaid(boolean first) {
		// Paid adoption: after the pending-transaction check, an unnamed owned pet stops a first
		// attempt with an offer to visit the room, and a limited pet that is not on sale stops
		// here; otherwise startAdopt(true) forces the store flow.
		if( checkIncompleteTransaction() == false )
			return;

		// Clearing pendingGift keeps a gift chosen earlier from being attached to this ordinary
		// purchase.
		pendingGift = null;

		if( first && (MyProfile.getPets().getUnnamedPetInfo() != null) ) {
			String msg = getString(R.string.pet_alert_has_no_name_pet);
			Dialogs.showAlertConfirm(this, true, msg, R.string.pet_button_check_my_room, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openMyRoom(null);
				}
			}, null);
			return;
		}
		if( checkPetLimit() == false )
			return;

		startAdopt(true);
	}

	boolean checkIncompleteTransaction() {
		// Shows an alert offering to finish a pending store purchase from the main menu when
		// InAppBilling still holds purchase data; it returns true in every path, so callers
		// continue to their next check either way.
		JSONObject dataObj = InAppBilling.getInstance().getPurchaseData();
		if( dataObj != null ) {
			// Purchase가 진행중 혹은 완료된 항목이 있다.
			String msg = getString(R.string.park_alert_has_incomplete_transaction);
			Dialogs.showAlertConfirm(this, true, msg, R.string.common_button_complete, R.string.common_button_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openMainMenu();
				}
			}, null);
		}
		return true;
	}

	void onAdoptClick(boolean showwPromotionAlert, boolean first) {
		if( checkPetLimit() == false )
			return;

		pendingGift = null;

		if( first && (MyProfile.getPets().getUnnamedPetInfo() != null) ) {
			String msg = getString(R.string.pet_alert_has_no_name_pet);
			Dialogs.showAlertConfirm(this, true, msg, R.string.pet_button_check_my_room, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openMyRoom(null);
				}
			}, null);
			return;
		}

		// When the pet cannot be adopted for free, a pet with no social point requirement gets the
		// NoActionDialog and a social pet gets a need-more-points alert.
		if( (showwPromotionAlert == false) && (canAdoptWithoutPurchase() == false) ) {
			if( petData.getSocialPoint() == 0 ) {
				NoActionDialog dlg = new NoActionDialog(this, popupController, petResource, this);
				dlg.show();
			}
			else {
				String msg = getString(R.string.pet_alert_need_more_social_point);
				Dialogs.showAlertOK(this, msg);
			}
			return;
		}

		// Social pets confirm with a message naming the pet, its gender when known, and the points
		// required.
		int socialPoint = petData.getSocialPoint();
		if( socialPoint > 0 ) {
			String gender = petInfo.getGender();
			String msg;
			if( StringHelper.isEmpty(gender) ) {
				msg = String.format(getString(R.string.pet_alert_confirm_social_adopt), petInfo.getName(), StringHelper.getBottomLetterEulRul(petInfo.getName()), socialPoint);
			}
			else {
				String genderToString;
				if( "M".equalsIgnoreCase(gender) )
					genderToString = getString(R.string.common_ui_male);
				else
					genderToString = getString(R.string.common_ui_female);
				msg = String.format(getString(R.string.pet_alert_confirm_social_adopt_2), petInfo.getName(), genderToString, StringHelper.getBottomLetterEulRul(genderToString), socialPoint);
			}
			Dialogs.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startAdopt(false);
				}
			}, null);
		}
		else {
			if( getCookieShortfall() > 0 ) {
				// 구입할수 없다 : 쿠키가 부족하다. 쿠키 구입안내를 보여준다. 
				NoActionDialog dlg = new NoActionDialog(this, popupController, petResource, this);
				dlg.show();
			}
			else {
				// 조건이 충족되여 구매가 가능한 상태 : 컨펌창을 띄운다.
				int discount = getAvailableActionCount(true);
				String discountString = StringHelper.getCommaNumber(getCookieDiscount());
				// payCookie equals getFinalCookieCost: a cost of 1000 with 3 of 10 actions owned
				// gives a discount of 300 and payCookie 700.
				int payCookie = petData.getCookieCost() - getCookieDiscount();
				String payCookieString = StringHelper.getCommaNumber(payCookie);

				String msg;
				// Message choice: a zero price gets the full-discount text, an already owned pet
				// gets the mine text, no owned actions gets the plain price text, and otherwise
				// the text shows the discount count, discount amount and price.
				if( payCookie == 0 ) {
					msg = getString(R.string.pet_alert_confirm_buy_with_cookie_full);
				}
				else {
					if( MyProfile.getPets().hasPetId(petId) ) {
						String petName = petInfo.getName();
						msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_mine), petName, StringHelper.getBottomLetterEunNun(petName), payCookieString);
					}
					else {
						if( discount == 0 )
							msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_empty), payCookieString);
						else
							msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie), discount, discountString, payCookieString);
					}
				}

				Dialogs.showAlertConfirm(this, true, msg, R.string.common_button_ok, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startAdopt(false);
					}
				}, null);
			}
		}
	}

	void startAdopt(boolean postCheckServer) {
		// Every adoption through this method starts with the server check; the flag waits in
		// isGift for startInAppPurchase.
		isGift = postCheckServer;
		checkServer();
	}

	void checkServer() {
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-checkServer");
		}
		Dialogs.showProgress(this);

		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("CheckServer"));
		req.setOnCommandResult(new CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				if( Logger.canLog ) {
					Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-checkServer");
				}
				Dialogs.hideProgress(PetDetailActivity.this);

				ApiRequest req = (ApiRequest)cmd;
				// handleApiError may take over the reply first; a non-zero server error code is
				// then shown as is, and only success moves on to startInAppPurchase.
				if( handleApiError(req) )
					return;

				if( cmd.getErrorCode() != 0 ) {
					Dialogs.showAlertOK(PetDetailActivity.this, req.getErrorMsg());
				}
				else {
					startInAppPurchase();
				}
			}
		});
		req.execute();
	}

	void startInAppPurchase() {
		if( canAdoptWithoutPurchase() && (isGift == false) ) {
			// 무료로 입양(카드입양, 쿠키입양)인 경우에는 결제창을 띄우지 않는다.
			sendBuyPetRequest(null);
			return;
		}
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-callInAppRequest");
		}
		Dialogs.showProgress(this);

		// Event 3 carries the store purchase result to handlePurchaseResult, which unregisters it.
		EventDispatcher.getInstance().registerObserver(3, this);

		// Closing first discards any billing session left from an earlier attempt, so init below
		// starts fresh.
		InAppBilling.getInstance().close(billingRequestCode);

		// Waits on event 2 for billing setup: while the state is Opening it keeps waiting, on
		// Opened it requests the purchase, and any other state hides the progress and shows a
		// billing error.
		EventObserver observer = new EventObserver() {
			@Override
			public void onEventDispatched(int what, Object param) {
				InAppBilling.State state = InAppBilling.getInstance().getState();
				if( state == InAppBilling.State.Opening ) {
					// retry를 기다린다.
					return;
				}
				EventDispatcher.getInstance().unregisterObserver(2, this);
				if( state == InAppBilling.State.Opened ) {
					String payload = null;
					// A gift sends the friend's uid and the message, joined by a comma, as the
					// purchase payload.
					if( pendingGift != null )
						payload = pendingGift.getFriendUid() + "," + pendingGift.getGiftMessage();
					InAppBilling.getInstance().requestPurchase(PetDetailActivity.this, PetUtils.getProductId(petId), payload, 4);
				}
				else {
					if( Logger.canLog ) {
						Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-callInAppRequest");
					}
					Dialogs.hideProgress(PetDetailActivity.this);
					InAppBilling.getInstance().close(billingRequestCode);
					Dialogs.showAlertOK(PetDetailActivity.this, getString(R.string.pet_alert_error_billing_module));
				}
			}
		};

		// Registered before init, so a setup event dispatched during init still reaches it.
		EventDispatcher.getInstance().registerObserver(2, observer);
		InAppBilling.getInstance().init(this, InAppBilling.Store.Google, billingRequestCode);
	}

	void queryItemPrice() {
		// Uses the same billing setup as startInAppPurchase, but on Opened it queries the
		// inventory for this pet's product, with the result arriving as event 5 in
		// handleInventoryResult; on failure it hands control back to refreshPetPark.
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-queryItemPrice");
		}
		Dialogs.showProgress(this);

		InAppBilling.getInstance().close(billingRequestCode);

		EventObserver observer = new EventObserver() {
			@Override
			public void onEventDispatched(int what, Object param) {
				InAppBilling.State state = InAppBilling.getInstance().getState();
				if( state == InAppBilling.State.Opening ) {
					// retry를 기다린다.
					return;
				}
				EventDispatcher.getInstance().unregisterObserver(2, this);
				if( state == InAppBilling.State.Opened ) {
					ArrayList<String> moreSkus = new ArrayList<String>();
					moreSkus.add(PetUtils.getProductId(petId));
					InAppBilling.getInstance().queryInventory(moreSkus);
				}
				else {
					if( Logger.canLog ) {
						Logger.writeLog(Logger.TAG_LIFECYCLE, "hide-queryItemPrice");
					}
					Dialogs.hideProgress(PetDetailActivity.this);
					InAppBilling.getInstance().close(billingRequestCode);
					refreshPetPark();
				}
			}
		};

		EventDispatcher.getInstance().registerObserver(2, observer);
		InAppBilling.getInstance().init(this, InAppBilling.Store.Google, billingRequestCode);
	}

	String getDefaultGiftMessage() {
		String petName = petInfo.getName();
		return String.format(getString(R.string.park_ui_default_gift_message_josa), petName, StringHelper.getBottomLetterEulRul(petName));
	}

	void showGiftFriendDialog() {
		FriendSelectPopup popup = new FriendSelectPopup(this, popupController, this, getString(R.string.pet_alert_select_gift_friend));
		popup.show();
	}

	void sendBuyPetRequest(JSONObject purchaseData) {
		// Set once per adoption and reset only in showAdoptResult, so retries of the same purchase
		// send the same orderId.
		if( orderTime == 0 )
			orderTime = ServerTimeUtil.getCurrentServerTime();

		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-sendBuyPetRequest");
		}
		Dialogs.showProgress(this);

		pendingErrorMessage = null;
		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("SyncPurchaseInfo"));
		MyProfile.getInstance().addUserDataSerial(req, 0, false);

		// Without store data the adoption type follows the pet: a heart count above 0 wins over
		// social points, and cookie is the fallback.
		if( purchaseData == null ) {
			// type : (C, H, S) 쿠키, 하트, 소셜. 기본값은 C
			if( petData.getHeartCnt() > 0 ) {
				req.addPostBodyVariable("type", "H");
			}
			else if( petData.getSocialPoint() > 0 ) {
				req.addPostBodyVariable("type", "S");
			}
			else {
				req.addPostBodyVariable("type", "C");
				// Only cookie adoptions attach the amount paid as request data; onBuyPetResponse
				// tracks a cookie event only when it finds that data.
				req.setData(petData.getCookieCost() - getCookieDiscount());
			}
		}

		req.addPostBodyVariable("petId", petInfo.getObjId());

		boolean orderIdHandled = false;
		// Every field of the store purchase data is posted; if it contains its own orderId, that
		// replaces the orderTime fallback.
		if( purchaseData != null ) {
			Iterator<String> keyIte = purchaseData.keys();
			while( keyIte.hasNext() ) {
				String key = keyIte.next();
				if( "orderId".equals(key) )
					orderIdHandled = true;
				req.addPostBodyVariable(key, JsonUtil.getJsonString(purchaseData, key));
			}
		}

		if( orderIdHandled == false )
			req.addPostBodyVariable("orderId", "" + orderTime);

		req.setTag(TAG_PURCHASE);
		req.setOnCommandResult(this);
		req.execute();
	}

	void openMyCookie() {
		Intent intent = new Intent(this, MyCookieActivity.class);
		startActivity(intent);
	}

	void openMainMenu() {
		Intent intent = MainActivity.getMainMenuIntent(this, "petpark");
		intent.putExtra("complete", true);
		startActivity(intent);
	}

	void openMyRoom(String petUid) {
		Intent intent = MainActivity.getMainMenuIntent(this, "myroom");
		// A non-null petUid is passed on as newPetUid.
		if (petUid != null)
			intent.putExtra("newPetUid", petUid);
		startActivity(intent);
	}

	@Override
	public void onVideoAdResult(boolean success, boolean videoNotReady) {
		if( destroyed )
			return;

		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-showVideoAd");
		}
		Dialogs.hideProgress(this);

		// A failed video gets the no-video alert when the ad was not ready and the server error
		// alert otherwise; success shows nothing here.
		if( success == false ) {
			String msg = getString(videoNotReady ? R.string.mycookie_alert_no_video_ad : R.string.json_err_server_error);
			Dialogs.showAlertOK(this, msg);
		}
	}

	@Override
	public void onUICommand(int cmd, Object param, int p1, int p2) {
		// Commands from the popups this screen opens: 4 is a chosen friend, 3 a message to show,
		// 12 the offerwall, 18 the cookie screen and 19 a cookie purchase of purchaseAction; other
		// values are ignored.
		switch( cmd ) {
		case 4 :
			onFriendSelected((HelloPetFriend)param);
			break;
		case 3 :
			Dialogs.showAlertOK(this, (String)param);
			break;
		case 12 :
			openOfferwall();
			break;
		case 18 :
			openMyCookie();
			break;
		case 19 :
			purchaseActionWithCookie();
			break;
		}
	}

	void purchaseActionWithCookie() {
		// Reads the sale data from the cache again instead of using the petData field.
		RawDataPet petData = RawDataCache.getInstance().findPetData(petId);
		int cookie = MyProfile.getProfile().getCookieCount();
		// When the action costs more cookies than the user owns, a confirm dialog offers the
		// cookie screen instead.
		if( petData.getCostForAction() > cookie ) {
			// 쿠키가 부족합니다.
			PopupMessageDialog.temporaryCenterAlignment = true;
			Dialogs.showAlertConfirm(this, getString(R.string.pet_alert_need_more_cookie), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openMyCookie();
				}
			}, null);
		}
		else {
			if( Logger.canLog ) {
				Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-SyncPurchaseInfo");
			}
			Dialogs.showProgress(this);

			ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("SyncPurchaseInfo"));
			req.addPostBodyVariable("petId", petId);
			req.addPostBodyVariable("actionId", "" + purchaseAction.getActionId());
			// The current server time serves as the orderId for an action purchase.
			req.addPostBodyVariable("orderId", "" + ServerTimeUtil.getCurrentServerTime());
			MyProfile.getInstance().addUserDataSerial(req, 0, false);

			req.setTag(TAG_BUY_ACTION);
			req.setOnCommandResult(this);
			req.execute();
		}
	}

	int getCookieCost() {
		return petData.getCookieCost();
	}

	int getCookieShortfall() {
		// Cookies still needed for the discounted price, never negative: owning 500 against a
		// final cost of 700 gives 200.
		int requiredCookie = getFinalCookieCost();
		int ownedCookie = MyProfile.getProfile().getCookieCount();
		if( ownedCookie >= requiredCookie )
			return 0;
		return requiredCookie - ownedCookie;
	}

	int getOwnedCookieDiscount() {
		// Returns the cost scaled by the share of required actions not yet owned: cost 1000, 10
		// required and 3 owned give 1000 × 7 / 10 = 700, with integer division truncating.
		int cookieCost = getCookieCost();
		int totalActionCount = getRequiredActionCount();
		int myActionCount = getAvailableActionCount(true);
		int leftActionCount = totalActionCount - myActionCount;
		int cookieDiscount = (cookieCost * leftActionCount) / totalActionCount;
		return cookieDiscount;
	}

	int getCookieDiscount() {
		// The discount is the cost minus that payable part, 300 in the example above, so
		// getFinalCookieCost returns 700.
		return getCookieCost() - getOwnedCookieDiscount();
	}

	int getRequiredActionCount() {
		// Social pets require their social point value; other pets require every General action.
		int requiredSocialPoint = petData.getSocialPoint();
		if( requiredSocialPoint > 0 )
			return requiredSocialPoint;
		return petActions.length;
	}

	int getAvailableActionCount(boolean countSaleVideo) {
		int myActionCount;

		// For social pets the owned count is the profile's social points; otherwise unowned
		// actions are counted again, which also rewrites missingActionCount.
		if( petData.getSocialPoint() > 0 ) {
			myActionCount = MyProfile.getProfile().getSocialPoint();
		}
		else {
			missingActionCount = 0;
			for( int i = 0; i < petActions.length; i++ ) {
				if( MyProfile.getActions().hasPetAction(petId, petActions[i].getActionId()) == false )
					missingActionCount++;
			}
			myActionCount = petActions.length - missingActionCount;
		}

		return myActionCount;
	}

	int getFinalCookieCost() {
		return getCookieCost() - getCookieDiscount();
	}

	boolean canAdoptWithoutPurchase() {
		// Paid pets always need the store, social pets need enough points, and other pets need
		// enough cookies for the discounted price.
		if( petData.isPaid() )
			return false;
		else if( petData.getSocialPoint() > 0 ) {
			int myActionCount = getAvailableActionCount(true);
			int totalActionCount = getRequiredActionCount();
			return myActionCount >= totalActionCount;
		}
		else {
			int cookieShortfall = getCookieShortfall();
			return cookieShortfall == 0;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		EventDispatcher.getInstance().unregisterObserver(5, this);
		EventDispatcher.getInstance().unregisterObserver(25, this);
		EventDispatcher.getInstance().unregisterObserver(82, this);
		// Closes any billing session and video that an unfinished flow left open.
		InAppBilling.getInstance().close(billingRequestCode);
		closeVideoAd();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that InAppBilling handles are not passed on to the superclass.
		if( InAppBilling.getInstance().handleActivityResult(resultCode, requestCode, data) == true )
			return;

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped after a failed load; otherwise stops the touch hint loop and pauses the video
		// controller.
		if( loadFailed )
			return;

		cancelActionTimer();
		if( videoAdController != null )
			videoAdController.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if( videoAdController != null )
			videoAdController.onResume();

		// Each resume runs the staged refresh again, which also restarts the touch hint loop.
		refreshPetPark();
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.btn_send_gift :
			onGiftClicked();
			break;
		case R.id.btn_adopt_with_heart :
			// Heart adoption skips the server check and the store: sendBuyPetRequest sends type H
			// directly because this button is wired only for heart pets.
			sendBuyPetRequest(null);
			break;
		case R.id.btn_buy_free_cookie :
		// The cookie and recommend buttons share the free adoption path.
		case R.id.btn_buy_free_recommend :
			onAdoptClick(false, true);
			break;
		case R.id.btn_adopt_paid :
			confirmAdoptPaid(true);
			break;
		case R.id.btn_close :
			finish();
			break;
		}
	}
	
	void onGiftClicked() {
		// Limited pets that are not on sale cannot be gifted; otherwise a friend picker opens, and
		// the chosen friend reaches onFriendSelected through onUICommand command 4.
		if( checkPetLimit() == false )
			return;

		showGiftFriendDialog();
	}
	
	void onFriendSelected(HelloPetFriend friend) {
		pendingGift = new PetGiftInfo(friend.getMemberUid(), friend.getName());
		showGiftMessageDialog();
	}
	
	void showGiftMessageDialog() {
		String msg = String.format(getString(R.string.pet_alert_input_gift_message), pendingGift.getFriendName());
		// Gift messages are limited to 20 characters and may be left empty; after trimming, a
		// blank entry falls back to the default message.
		EditTextDialog.setMaxTextLength(20);
		String defaultMsg = getDefaultGiftMessage();
		EditTextDialog.setCanEmpty(true);
		Dialogs.showAlertEdit(this, getString(R.string.pet_alert_give_gift), msg, "", defaultMsg, new AlertEditListener() {
			@Override
			public void onAlertEditResult(int id, Object param, String str) {
				String message = str.trim();
				if( message.length() == 0 )
					message = getDefaultGiftMessage();
				pendingGift.setGiftMessage(message);
				// Gift purchases always go through the store, hence true.
				startAdopt(true);
			}

			@Override
			public void onAlertEditCancelled(int id, Object param) {
				// Cancelling drops the gift, so a later adoption is not sent as one.
				pendingGift = null;
			}
		});
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-commandCompleted");
		}
		// Every request routed here showed a progress dialog, so it is hidden first;
		// handleApiError may take the reply before tag dispatch.
		Dialogs.hideProgress(this);

		ApiRequest req = (ApiRequest)cmd;
		if( handleApiError(req) )
			return;

		int tag = cmd.getTag();
		switch( tag ) {
		case TAG_SET_NAME : 
			onRenameResponse((ApiRequest)cmd);
			break;
		case TAG_PURCHASE : 
			onBuyPetResponse((ApiRequest)cmd);
			break;
		case TAG_BUY_ACTION : 
			onActionBought((ApiRequest)cmd);
			break;
		case TAG_PET_INFO : 
			onSaleInfoLoaded((ApiRequest)cmd);
			break;
		case TAG_ITEM_PRICE :
			onReservedResponse((ApiRequest)cmd);
			break;
		}
	}

	void onSaleInfoLoaded(ApiRequest req) {
		// Without sale info the screen cannot continue, so dismissing the alert closes it.
		if( req.getErrorCode() != 0 ) {
			Dialogs.showAlertOK(this, req.getErrorMsg(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}
		priceLoaded = true;

		// Stores the new sale data in RawDataCache and re-enters the refresh, which now moves on
		// to the price stage.
		RawDataCache.getInstance().updateSaleInfo(req.getBody());

		refreshPetPark();
	}

	void refreshPetPark() {
		// Each call advances one stage, and that stage's reply calls back here: without sale info
		// it requests GetPetInfo, without a cached store price it queries the inventory, and with
		// both it fetches user data and starts the touch hint loop. Nothing runs after a failed
		// load or while Dialogs reports a dialog showing.
		if( (loadFailed == false) && (Dialogs.isShowing(this) == false) ) {
			if( priceLoaded == false ) {
				requestPetInfo();
			}
			else {
				InAppBilling iab = InAppBilling.getInstance();
				boolean hasPrice = iab.hasItemPrice(PetUtils.getProductId(petId));

				if(hasPrice == false) {
					queryItemPrice();
				}
				else {
					fetchUserData(true, 191);
					
					playRandomTouchAnimation();
				}
			}
		}
	}

	void requestPetInfo() {
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-requestPetInfo");
		}
		Dialogs.showProgress(this);
		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("GetPetInfo"));
		// Sends the date of the cache's raw pet data as updateDate.
		req.addPostBodyVariable("updateDate", "" + RawDataCache.getInstance().getRawDataPetsDate());

		req.setTag(TAG_PET_INFO);
		req.setOnCommandResult(this);
		req.execute();
	}

	@Override
	public void onEventDispatched(int what, Object param) {
		// Cases 3 and 4 arrive only while startInAppPurchase or consumePurchase2 has registered
		// for them; 25 redraws the screen and 82 fetches user data again.
		switch( what ) {
		case 3 :
			handlePurchaseResult((Boolean)param);
			break;
		case 4 :
			handleConsumeResult((Boolean)param);
			break;
		case 25 :
			refreshViews();
			break;
		case 5 :
			handleInventoryResult((Boolean)param);
			break;
		case 82 :
			fetchUserData(true, 191);
			break;
		}
	}

	void handlePurchaseResult(boolean success) {
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-handleInAppPurchaseResult");
		}
		Dialogs.hideProgress(this);
		// Unregisters event 3 whatever the outcome; a failed purchase just ends with the progress
		// hidden, while success copies the store orderId to any gift and sends the purchase data
		// to the server.
		EventDispatcher.getInstance().unregisterObserver(3, this);

		if( success ) {
			JSONObject purchaseData = InAppBilling.getInstance().getPurchaseData();
			if( purchaseData == null )
				return;

			String orderId = JsonUtil.getJsonString(purchaseData, "orderId");
			if( pendingGift != null )
				pendingGift.setOrderId(orderId);

			sendBuyPetRequest(purchaseData);
		}
	}

	void handleConsumeResult(boolean success) {
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_IAB, "handleInAppConsumeResult");
		}
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-consumePurchaseItem");
		}
		Dialogs.hideProgress(this);
		EventDispatcher.getInstance().unregisterObserver(4, this);

		if( success ) {
			showAdoptResult();
		}
		else {
			// If consumption fails, the user can retry it with the same held error message or
			// leave the screen.
			Dialogs.showAlertConfirm(this, true, getString(R.string.common_alert_error_userinfo),
					R.string.common_button_retry, R.string.common_button_exit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					consumePurchase2(pendingErrorMessage);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}

	void handleInventoryResult(boolean success) {
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-handleInventoryResult");
		}
		Dialogs.hideProgress(this);

		if( success ) {
			updatePriceText();

			// Reports a content view with the store price and currency to the app-events logger;
			// any failure is ignored so the refresh below still runs.
			try {
				String productId = PetUtils.getProductId(petData.getObjId());
				Bundle params = new Bundle();
				params.putString("fb_content_type", "product");
				params.putString("fb_content_id", petId);
				params.putString("fb_currency", InAppBilling.getInstance().getItemPriceCurrency(productId));
				AppEventsLogger.newLogger(this).logEvent("fb_mobile_content_view", InAppBilling.getInstance().getItemPriceDouble(productId), params);
			} catch( Throwable e ) {
				;
			}
		}

		// Back to refreshPetPark, which moves on to user data once the price is cached.
		refreshPetPark();
	}

	void refreshViews() {
		// Redraws everything that depends on the profile; runs on event 25.
		refreshView();

		updateControlPanel();
		measureHeaderLayout();
		updateActionProgress();
		updateVideoAdProgress();
	}

	void measureHeaderLayout() {
		View marginView = headerLayout.findViewById(R.id.view_control_panel_margin);
		// The placeholder is collapsed first, so the header's measured height excludes the
		// previous panel height.
		marginView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

		int fullWidth = DisplayUtil.getDisplayWidth(false);

		int spec = View.MeasureSpec.AT_MOST;
		// The same AT_MOST spec, bounded by the display width, is used for both dimensions of both
		// measurements.
		int widthMode = View.MeasureSpec.makeMeasureSpec(fullWidth, spec);

		controlPanel = (LinearLayout)findViewById(R.id.layer_control_panel);
		controlPanel.measure(widthMode, widthMode);
		int controlHeight = controlPanel.getMeasuredHeight();

		headerLayout.measure(widthMode, widthMode);
		headerHeight = headerLayout.getMeasuredHeight();
		totalHeight = headerHeight + controlHeight;

		// 빈 view를 보여준다.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, controlHeight);
		// The placeholder at the header's bottom is as tall as the control panel, so the action
		// rows start below the overlaid panel.
		marginView.setLayoutParams(param);
	}

	void updateControlPanel() {
		controlPanel = (LinearLayout)findViewById(R.id.layer_control_panel);
		// Event pets show the event end time.
		boolean eventPet = petData.isEvent();
		controlPanel.findViewById(R.id.ll_event_info).setVisibility(eventPet ? View.VISIBLE : View.GONE);
		if( eventPet ) {

			long eventEndDate = petData.getEventEndDate();

			((TextView)controlPanel.findViewById(R.id.tv_event_name)).setText(String.format(getString(R.string.pet_ui_event_end_time),
					DateTimeUtils.getEngTimeFormat(eventEndDate, false)));
		}

		boolean isSocialPet = (petData.getSocialPoint() > 0);
		boolean canBuyFreeByCookie = (isSocialPet == false) && (petData.isPaid() == false);
		boolean isHeartPet = (petData.getHeartCnt() > 0);

		// Button rules: gift for any non-heart pet, paid adoption for non-heart pets that are
		// social or paid, the recommend button for non-heart social pets, and the cookie button
		// for non-heart pets that are neither social nor paid.
		boolean canExhibitGift = (isHeartPet == false);
		boolean canExhibitPaid = canBuyFreeByCookie ? false : (isHeartPet == false);

		View btnControl = controlPanel.findViewById(R.id.btn_buy_free_recommend);
		if( (isHeartPet == false) && isSocialPet ) {
			btnControl.setOnClickListener(this);
			btnControl.setVisibility(View.VISIBLE);

			TextView tv = (TextView)btnControl.findViewById(R.id.tv_recommend_count);
			int availableActionCount = getAvailableActionCount(true);
			int requiredActionCount = getRequiredActionCount();
			// Shows owned points or actions against the requirement, such as ( 3 / 10 ).
			tv.setText(String.format("( %d / %d )", availableActionCount, requiredActionCount));
		}
		else
			btnControl.setVisibility(View.GONE);

		btnControl = controlPanel.findViewById(R.id.btn_buy_free_cookie);
		if( (isHeartPet == true) || (canBuyFreeByCookie == false) ) {
			btnControl.setVisibility(View.GONE);
		}
		else {
			btnControl.setOnClickListener(this);
			btnControl.setVisibility(View.VISIBLE);

			// The pre-discount price appears only when at least one action is owned; its container
			// is sized to the measured text width plus one.
			if( getAvailableActionCount(true) == 0 )
				btnControl.findViewById(R.id.layout_cookie_discount).setVisibility(View.GONE);
			else {
				btnControl.findViewById(R.id.layout_cookie_discount).setVisibility(View.VISIBLE);

				// compute the width of tv_cookie_count
				TextView tv = (TextView)btnControl.findViewById(R.id.tv_cookie_count_before_sale);
				String cookieCount = String.format(getString(R.string.store_ui_cookie_count), StringHelper.getCommaNumber(getCookieCost()));
				tv.setText(cookieCount);
				tv.setVisibility(View.VISIBLE);

				Point viewSize = DisplayUtil.getViewSize(tv);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewSize.x + 1, LinearLayout.LayoutParams.WRAP_CONTENT);
				controlPanel.findViewById(R.id.layout_cookie_discount).setLayoutParams(lp);
			}

			// The after-sale label always shows getFinalCookieCost, which equals the full cost
			// when nothing is owned.
			TextView tv = (TextView)btnControl.findViewById(R.id.tv_cookie_count_after_sale);
			String cookieCount = String.format(getString(R.string.store_ui_cookie_count), StringHelper.getCommaNumber(getFinalCookieCost()));
			tv.setText(cookieCount);
		}

		controlPanel.findViewById(R.id.btn_adopt_paid).setOnClickListener(this);
		controlPanel.findViewById(R.id.btn_adopt_paid).setVisibility(canExhibitPaid ? View.VISIBLE : View.GONE);

		controlPanel.findViewById(R.id.btn_send_gift).setOnClickListener(this);
		controlPanel.findViewById(R.id.btn_send_gift).setVisibility(canExhibitGift ? View.VISIBLE : View.GONE);

		if( isHeartPet == false ) {
			controlPanel.findViewById(R.id.layer_adopt_with_heart).setVisibility(View.GONE);
			controlPanel.findViewById(R.id.layer_heart_adopted).setVisibility(View.GONE);
			controlPanel.findViewById(R.id.layer_need_more_heart).setVisibility(View.GONE);
			controlPanel.findViewById(R.id.tv_vat_desc).setVisibility(View.VISIBLE);
			controlPanel.findViewById(R.id.layer_action_count).setVisibility(View.VISIBLE);
			controlPanel.findViewById(R.id.tv_action_free_desc).setVisibility(View.VISIBLE);
		}
		else {
			// For heart pets, owning the pet already shows the adopted note, missing hearts shows
			// the shortfall (500 required with 320 owned gives 180), and enough hearts shows the
			// heart adoption button.
			if( MyProfile.getPets().hasHeartPet(petId) ) {
				controlPanel.findViewById(R.id.layer_adopt_with_heart).setVisibility(View.GONE);
				controlPanel.findViewById(R.id.layer_heart_adopted).setVisibility(View.VISIBLE);
				controlPanel.findViewById(R.id.layer_need_more_heart).setVisibility(View.GONE);

				TextView tv = (TextView)(controlPanel.findViewById(R.id.tv_heart_adopted_desc));
				String heart = StringHelper.getCommaNumber(petData.getHeartCnt());
				String desc = petInfo.getName();
				String josa = StringHelper.getBottomLetterEulRul(desc);

				tv.setText(Html.fromHtml(String.format(getString(R.string.pet_ui_heart_adopted_desc), heart, desc, josa)));
			}
			else {
				long userHeart = MyProfile.getProfile().getHeart();
				long shortHeart = petData.getHeartCnt() - userHeart;
				if( shortHeart > 0 ) {
					controlPanel.findViewById(R.id.layer_adopt_with_heart).setVisibility(View.GONE);
					controlPanel.findViewById(R.id.layer_heart_adopted).setVisibility(View.GONE);
					controlPanel.findViewById(R.id.layer_need_more_heart).setVisibility(View.VISIBLE);

					TextView tv = (TextView)(controlPanel.findViewById(R.id.tv_more_heart_desc_1));
					String heart = StringHelper.getCommaNumber(petData.getHeartCnt());
					tv.setText(Html.fromHtml(String.format(getString(R.string.pet_ui_more_heart_desc_1), heart)));

					tv = (TextView)(controlPanel.findViewById(R.id.tv_more_heart_desc_2));
					heart = StringHelper.getCommaNumber(shortHeart);
					tv.setText(String.format(getString(R.string.pet_ui_more_heart_desc_2), heart));
				}
				else {
					controlPanel.findViewById(R.id.layer_adopt_with_heart).setVisibility(View.VISIBLE);
					controlPanel.findViewById(R.id.layer_heart_adopted).setVisibility(View.GONE);
					controlPanel.findViewById(R.id.layer_need_more_heart).setVisibility(View.GONE);

					controlPanel.findViewById(R.id.btn_adopt_with_heart).setOnClickListener(this);
					// 하트펫 안내는 1회만 보여주자.
					if( heartAlertShown == false ) {
						heartAlertShown = true;
						HeartPetPopup dlg = new HeartPetPopup(this, popupController, petData.getHeartCnt(), petInfo.getName());
						dlg.show();
					}
				}
			}
			// These rows are hidden for every heart pet, but the statement after this block sets
			// tv_action_free_desc again from canBuyFreeByCookie for every pet.
			controlPanel.findViewById(R.id.tv_vat_desc).setVisibility(View.GONE);
			controlPanel.findViewById(R.id.layer_action_count).setVisibility(View.GONE);
			controlPanel.findViewById(R.id.tv_action_free_desc).setVisibility(View.GONE);
		}

		((TextView)controlPanel.findViewById(R.id.tv_action_free_desc)).setVisibility(canBuyFreeByCookie ? View.GONE : View.VISIBLE);
	}

	boolean checkPetLimit() {
		// Returns true for unlimited pets and for limited pets on sale with a non-zero remaining
		// count; otherwise it shows the reserve message and returns false.
		if( petData.isLimit() == false ) {
			return true;
		}
		else if( petData.isInSale() && (petData.getLimitRest() != 0) ) {
		}
		else {
			showReserveConfirm();
			return false;
		}
		return true;
	}

	void onBuyPetResponse(ApiRequest req) {
		if( req.getErrorCode() != 0 ) {
			// Error 211 still goes through consumption, holding the server message to show
			// afterward; other errors offer a resend with the current store purchase data, which
			// is null for non-store adoptions and so rebuilds the cookie, heart or social request.
			if( req.getErrorCode() == 211 ) {
				consumePurchase2(req.getErrorMsg());
			}
			else {
				Dialogs.showAlertConfirm(PetDetailActivity.this, true, req.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendBuyPetRequest(InAppBilling.getInstance().getPurchaseData());
					}
				}, null);
			}
			return;
		}

		// The reply's login data is applied before consumption, so showAdoptResult and
		// promptNewPetName read the updated profile.
		applyLoginData(req.getBody());

		consumePurchase2(null);

		// Only cookie adoptions set request data, so only they are tracked here.
		Integer cost = (Integer)req.getData();
		if( cost != null )
			AppState.getInstance().trackCookieEvent("pet", cost);
	}

	void onActionBought(ApiRequest req) {
		if( req.getErrorCode() != 0 ) {
			Dialogs.showAlertOK(this, req.getErrorMsg(), null);
			return;
		}

		// On success the popup closes, the profile is updated from the reply, a sound plays, and
		// the cost and action name are shown.
		dismissActionPopup();
		applyLoginData(req.getBody());

		SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0L);

		int actionCost = petData.getCostForAction();
		String actionName = purchaseAction.getName();
		String msg = String.format(getString(R.string.pet_alert_received_action_by_cookie), actionCost, actionName);
		Dialogs.showAlertOK(this, msg);

		AppState.getInstance().trackCookieEvent("action", actionCost);
	}

	void applyLoginData(JSONObject loginData) {
		MyProfile.getInstance().setLoginData(loginData, false);
	}

	void onReservedResponse(ApiRequest req) {
		// Reply to a TAG_ITEM_PRICE request: an error message, or a reservation notice whose text
		// depends on whether the pet has a gender.
		if( req.getErrorCode() != 0 ) {
			Dialogs.showAlertOK(PetDetailActivity.this, req.getErrorMsg());
		}
		else {
			String petName = petInfo.getName();
			String gender = petInfo.getGender();
			if( StringHelper.isEmpty(gender) == false )
				Dialogs.showAlertOK(this, String.format(getString(R.string.pet_alert_reserved_noti_2), petName));
			else
				Dialogs.showAlertOK(this, String.format(getString(R.string.pet_alert_reserved_noti), petName));
		}
	}

	void showReserveConfirm() {
		String msg = String.format(getString(R.string.pet_alert_confirm_reserve), petInfo.getName());
		Dialogs.showAlertOK(this, msg);
	}

	void consumePurchase2(String errorMsg) {
		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_IAB, "consumePurchaseItem Called : " + errorMsg);
		}
		// Holds errorMsg for showAdoptResult, then consumes the store purchase if InAppBilling
		// still has one, with event 4 bringing the result to handleConsumeResult; with no purchase
		// data, as in cookie, heart or social adoption, it goes straight to the result.
		pendingErrorMessage = errorMsg;

		JSONObject dataObj = InAppBilling.getInstance().getPurchaseData();
		if( dataObj == null ) {
			if( Logger.canLog ) {
				Logger.writeLog(Logger.TAG_IAB, "No consume info");
			}
			showAdoptResult();
			return;
		}

		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-consumePurchaseItem");
		}
		Dialogs.showProgress(this);

		EventDispatcher.getInstance().registerObserver(4, this);
		InAppBilling.getInstance().consumePurchase(this);
	}

	void showAdoptResult() {
		// Clearing orderTime gives the next adoption a fresh orderId.
		orderTime = 0;

		// A held error message takes priority over success and also discards any pending gift; a
		// gift shows the sent message, and a plain adoption goes on to naming.
		if( pendingErrorMessage != null ) {
			Dialogs.showAlertOK(this, pendingErrorMessage);
			pendingErrorMessage = null;

			if( pendingGift != null ) {
				pendingGift = null;
			}
		}
		else {
			if( pendingGift != null ) {
				// 펫을 선물했습니다.
				String petName = petInfo.getName();
				Dialogs.showAlertOK(this, String.format(getString(R.string.pet_alert_sent_gift_josa), petName, StringHelper.getBottomLetterEulRul(petName), pendingGift.getFriendName()));
				pendingGift = null;
			}
			else {
				promptNewPetName();
			}
		}
	}

	void promptNewPetName() {
		// Naming starts only when the profile has an unnamed pet, with an 8-character limit;
		// cancelling leaves it unnamed, which makes the next first adoption attempt offer the room
		// instead.
		adoptingPet = MyProfile.getPets().getUnnamedPetInfo();
		if( adoptingPet == null )
			return;		// 이름붙이기를 진행하지 않겠다.

		EditTextDialog.setMaxTextLength(8);
		Dialogs.showAlertEdit(this, getString(R.string.pet_alert_name_new_pet), "", "", getString(R.string.myroom_ui_pet_name), new AlertEditListener() {
			@Override
			public void onAlertEditCancelled(int id, Object param) {
			}
			@Override
			public void onAlertEditResult(int id, Object param, String str) {
				requestSetPetName(str);
			}
		});
	}

	void requestSetPetName(String name) {
		// The name is kept in pendingPetName for retries and attached as request data, so
		// onRenameResponse can apply it locally.
		pendingPetName = name;

		if( Logger.canLog ) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-sendSetPetNameRequest");
		}
		Dialogs.showProgress(this);
		ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("SetPetName"));

		MyProfile.getInstance().addUserDataSerial(req, 1, false);
		req.addPostBodyVariable("petUid", adoptingPet.getObjId());
		req.addPostBodyVariable("name", name);

		req.setTag(TAG_SET_NAME);
		req.setData(name);
		req.setOnCommandResult(this);
		req.execute();
	}

	void onRenameResponse(ApiRequest req) {
		if( req.getErrorCode() != 0 ) {
			Dialogs.showAlertConfirm(this, true, req.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestSetPetName(pendingPetName);
				}
			}, null);
		}
		else {
			// When the reply carries a pets object, the full login data is applied; otherwise the
			// name is set on the local object and the pet list is saved to file.
			boolean needApplyLoginData;
			JSONObject body = req.getBody();
			if( body == null )
				needApplyLoginData = false;
			else if( JsonUtil.getJsonObject(body, "pets") != null )
				needApplyLoginData = true;
			else
				needApplyLoginData = false;

			if( needApplyLoginData ) {
				applyLoginData(req.getBody());
				// 이전객체가 참조되는 문제
				adoptingPet = MyProfile.getPets().findMyPetInfoFromPetUid(adoptingPet.getObjId());
			}
			else {
				adoptingPet.renamePet((String)req.getData());
				MyProfile.getPets().saveToFile(this, true);
			}

			onAdoptSuccess();
		}
	}

	void onAdoptSuccess() {
		markNewAdopted();

		// With five or fewer badges for this pet kind, a badge popup is shown; beyond that, an
		// alert names the default room and offers to open it with the new pet.
		if( MyProfile.getPets().getMyBadgeCount(adoptingPet.getPetId()) <= 5 ) {
			new NewPetBadgePopup(this, popupController, adoptingPet.getPetId(), adoptingPet.getObjId(), false).show();
		}
		else {
			String text = String.format(getString(R.string.pet_alert_adopt_finished), MyProfile.getRooms().getDefaultRoomInfo().getRoomName());
			Dialogs.showAlertOK(this, true, text, getString(R.string.popup_ui_goto_see), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openMyRoom(adoptingPet.getObjId());
				}
			});
		}
	}

	void markNewAdopted() {
		if( adoptingPet == null )
			return;

		adoptingPet.setNewAdopted(true);
		// Keeps the home count from growing past three: with three at home, the first pet returned
		// by getFirstHomePetInfo is moved out before the new pet is placed, leaving three.
		if( MyProfile.getPets().getHomePetCount() >= 3 ) {
			IdObject firstHomePet = MyProfile.getPets().getFirstHomePetInfo(true);
			if( firstHomePet != null )
				MyProfile.getPets().setIsPetAtHome(firstHomePet.getObjId(), false);
		}
		MyProfile.getPets().setIsPetAtHome(adoptingPet.getObjId(), true);
	}
}
