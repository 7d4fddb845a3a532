/*
 * Runs the gift-box reward screen. On launch it shows the home pet's icon, picks the middle box
 * and asks the server for a reward. A box loading animation stays up for at least two seconds,
 * then the box-open animation plays, and after that the whole layout is replaced by a popup that
 * matches the reward type. The fields rewardData and selectedId carry the state between these
 * steps, and both are kept across recreation, so a restored screen with a reward skips the
 * request. The loading flag pairs showLoading with hideLoading and blocks Back while waiting.
 */
package com.qualavik.mylittlepet.ui.noti;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.Command.CommandListener;
import app.command.DelayedCommand;
import util.DisplayUtil;
import util.Dialogs;
import util.JsonUtil;
import util.StringHelper;

import org.json.JSONObject;

public class ReceiveGiftActivity extends BaseActivity {

	/**
	 * Uptime from elapsedRealtime, taken when each request starts; used to work out how much of
	 * the two-second loading time is left.
	 */
	long startTime;
	/**
	 * View id of the chosen box button. With 0, no switch case matches, so the box views keep
	 * whatever drawable they already have.
	 */
	int selectedId = 0;
	/**
	 * loading is true between showLoading and hideLoading. destroyed2 is set in onDestroy so that
	 * a delayed showRewardByType does nothing after the activity is gone.
	 */
	boolean loading, destroyed2;
	/**
	 * The "reward" object from the server response. It stays null until a response arrives or
	 * saved state restores it.
	 */
	JSONObject rewardData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This first layout holds the box selection layer, the loading and box-open image views
		// and the pet balloon. Each reward popup later replaces it through setContentView, so
		// later findViewById calls only see the popup's views.
		setContentView(R.layout.activity_receive_gift);
		
		// Saved state restores the box id and reward JSON. loadPetIcon below shows a restored
		// reward without asking the server again.
		if (savedInstanceState != null) {
			selectedId = savedInstanceState.getInt("selectedId", 0);
			
			// The reward was saved in its string form by onSaveInstanceState and is parsed back
			// here.
			rewardData = JsonUtil.parseJSONString(savedInstanceState.getString("rewardData"));
		}
		
		loadPetIcon();
		
		// 홈 화면 펫 숨기기 요청
		PetService.startService(this, "pet.action.try.hide");
	
		SoundManager.getInstance().playSound(null, "[gift_show.ogg]", 0L); // [sound], 선물상자 등장
	}

	@Override
	protected String getTrackingName() {
		return "선물받기";	// ReceiveGiftActivity
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Set after super.onDestroy. The 600 ms delayed command in playBoxOpenAnimation can still
		// fire after this and reach showRewardByType, which checks this flag.
		destroyed2 = true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only saved once a response has arrived. If the screen is recreated while the request is
		// still out, rewardData comes back null and loadPetIcon makes the request again.
		if (rewardData != null) outState.putString("rewardData", rewardData.toString());
		outState.putInt("selectedId", selectedId);
	}
	
	/**
	 * Chooses the pet: first the "petInfo" intent extra, then the first home pet, then the first
	 * of the user's pets. If the user has no pets, petId stays null and Java string joining makes
	 * the file name "pet_large_null.png".
	 */
	protected void loadPetIcon() {
        UserPetInfo homePet = getIntent().getParcelableExtra("petInfo");
        if (homePet == null) {
            UserPetInfo[] pets = MyProfile.getPets().getMyPetInfos();
	    	   
        	if (pets != null && pets.length > 0) {
    	        homePet = MyProfile.getPets().getMyFirstHomePet();
        		if (homePet == null) homePet = pets[0];
        	}
        }
	    
	    String petId = null;
	    if (homePet != null) petId = homePet.getPetId();
		Bitmap bmp = ObjResourceManager.getInstance().loadPetIconBitmap(petId, "pet_large_" + petId + ".png", R.drawable.pet_large_default);
		
		ImageView iv = (ImageView)findViewById(R.id.iv_gift_balloon_pet);
		iv.setImageBitmap(bmp);
		
		// Without a restored reward, the launch goes straight to the middle box and starts the
		// reward request. This also replaces a selectedId restored in onCreate.
		if (rewardData != null) showRewardByType();
		else selectGift(findViewById(R.id.btn_gift_2));
	}
	
	/**
	 * Records the box before the request starts, because showLoading and playBoxOpenAnimation pick
	 * their drawables from selectedId.
	 */
	void selectGift(View selected) {
		selectedId = selected.getId();
		
		findViewById(R.id.layer_step_select).setVisibility(View.GONE);
		
		requestGiftReward();
	}
	
	/**
	 * Also called by the Retry buttons. Each call resets startTime, and showLoading runs again
	 * because every failure path calls hideLoading before it shows its dialog.
	 */
	void requestGiftReward() {
		startTime = SystemClock.elapsedRealtime();
		
		showLoading(); //	로딩 표시		
		
		final ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("GetHeartReward")); // GetHeartReward
		MyProfile.getInstance().addUserDataSerial(request, 191, false);
		
		request.setOnCommandResult(new CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				long loadingTime = 0;
				
				// On success there are two outcomes: a null body gets the invalid-format alert,
				// and a parsed body becomes the reward. Any other error code shows the server's
				// message with the same Retry and Cancel choices.
				if (cmd.getErrorCode() == 0) {
					JSONObject rslt = ((ApiRequest)cmd).getBody();
					if (rslt == null) {
						hideLoading(); // 로딩 숨김
						// Retry starts a new request; Cancel finishes the activity.
						Dialogs.showAlertConfirm(ReceiveGiftActivity.this, true, getString(R.string.json_err_invalid_format), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestGiftReward();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					} else {
						// rewardData is set before the delay starts, so showRewardByType finds it
						// when the box-open animation ends.
						rewardData = JsonUtil.getJsonObject(rslt, "reward");
						MyProfile.getInstance().setLoginData(rslt, false);
						
						// Example: a reply after 500 ms gives a wait of 1500 ms, and a reply after
						// 3000 ms gives 1 ms. Either way the popup runs from the delayed command's
						// callback.
						long requestTime = SystemClock.elapsedRealtime() - startTime;
						if (requestTime <= 2000) {
							loadingTime = 2000 - requestTime;
						} else loadingTime = 1;
						
						// 로딩 시간 2초 대기 (서버의 응답이 빠르면)
						DelayedCommand delayed = new DelayedCommand(loadingTime);
						
						delayed.setOnCommandResult(new CommandListener() {
							@Override
							public void onCommandCompleted(Command cmd) {
								hideLoading(); // 로딩 숨김
								
								playBoxOpenAnimation();
							}
						});
						
						delayed.execute();
					}
				} else {
					hideLoading(); // 로딩 숨김
					
					Dialogs.showAlertConfirm(ReceiveGiftActivity.this, true, ((ApiRequest)cmd).getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestGiftReward();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
			}
		});
		
		request.execute();
		
		// The opening sound starts when the request is sent, so it plays along with the loading
		// animation.
		SoundManager.getInstance().playSound(null, "[gift_open.ogg]", 0L); // [sound], 선물상자 열기
	}

	/**
	 * Starts the frame animation for the chosen box and, after 600 ms, shows the reward popup.
	 * Meanwhile ViewAnimationHelper fades the box-open view out and hides it.
	 */
	void playBoxOpenAnimation() {
		ImageView vAnim = (ImageView)findViewById(R.id.iv_box_open);
		if (vAnim == null) return;
		
		vAnim.setVisibility(View.VISIBLE);
		
		switch (selectedId) {
		case R.id.btn_gift_1:
			vAnim.setImageResource(R.drawable.box_1_anim);;
			break;
		case R.id.btn_gift_2:
			vAnim.setImageResource(R.drawable.box_2_anim);;
			break;
		case R.id.btn_gift_3:
			vAnim.setImageResource(R.drawable.box_3_anim);;
			break;
		}
		
		// The cast expects each box_N_anim drawable to be an AnimationDrawable.
		AnimationDrawable frameAnimation =  (AnimationDrawable)vAnim.getDrawable();
		if (frameAnimation != null) frameAnimation.start();
		
		DelayedCommand delay = new DelayedCommand(600);

		delay.setOnCommandResult(new CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				// showRewardByType calls setContentView, so at this point the box-open view is
				// part of the layout being thrown away.
				showRewardByType();
			}
		});

		delay.execute();
		
		// 서서히 사라짐
		ViewAnimationHelper.fadeOutView(findViewById(R.id.iv_box_open), 200, 200, new ViewAnimationHelper.ViewAnimationEndListener() {
			@Override
			public void onViewAnimationEnd() {
				View v = findViewById(R.id.iv_box_open);
				v.clearAnimation();
				v.setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * Does nothing without a reward or after onDestroy. A missing "type" counts as "1", the action
	 * gift. "2" shows the cookie count, "4" and "5" a single cookie chance, "6" a double chance,
	 * "I" or "T" an item, "P" a pet, and any other value the purchase popup. The popup sound plays
	 * after whichever popup was chosen.
	 */
	void showRewardByType() {
		if (rewardData == null || destroyed2) return;
		
		String type = JsonUtil.getJsonString(rewardData, "type", "1");

		if ("1".equals(type)) {
			showActionGift();
		} else if ("2".equals(type)) {
			showCookieGift(JsonUtil.getJsonInt(rewardData, "cookie", 0));
		} else if ("4".equals(type) || "5".equals(type)) {
			showCookieChance(false);
		} else if ("6".equals(type)) {
			showCookieChance(true);
		} else if ("I".equals(type) || "T".equals(type)) {
			showItemGift();
		} else if ("P".equals(type)) {
			showPetGift();
		} else {
			showPurchaseGift();
		}
		
		SoundManager.getInstance().playSound(null, "[gift_popup.ogg]", 0L); // [sound], 보상 팝업이 등장 	
	}
	
	/**
	 * Popup for any unrecognised reward type. The close button and the background both finish the
	 * activity.
	 */
	void showPurchaseGift() {
		setContentView(R.layout.activity_receive_gift_purchase);
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The lookup is scoped to popup_bg, and here btn_pet_park opens the cookie store section.
		findViewById(R.id.popup_bg).findViewById(R.id.btn_pet_park).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goCookieStore();
			}
		});
		
		animateRewardView(findViewById(R.id.layer_reward_container_purchase));
	}
	
	/**
	 * Opens the main menu at its "cookie" section; this activity does not call finish.
	 */
	void goCookieStore() {
		MainActivity.startMainMenu(this, "cookie");
	}
	
	/**
	 * The guard stops a second call from restarting the animation. The box's frame animation runs
	 * while the view scales from 20% to full size around its centre over 400 ms.
	 */
	void showLoading() {
		if (loading) return;
		loading = true;
		
		ImageView vAnim = (ImageView)findViewById(R.id.iv_loading);
		vAnim.setVisibility(View.VISIBLE);
		
		switch (selectedId) {
		case R.id.btn_gift_1:
			vAnim.setImageResource(R.drawable.box_1_loading_anim);
			break;
		case R.id.btn_gift_2:
			vAnim.setImageResource(R.drawable.box_2_loading_anim);
			break;
		case R.id.btn_gift_3:
			vAnim.setImageResource(R.drawable.box_3_loading_anim);
			break;
		}
		
		AnimationDrawable frameAnimation =  (AnimationDrawable)vAnim.getDrawable();
		if (frameAnimation != null) frameAnimation.start();
		
		ScaleAnimation anim = new ScaleAnimation(0.2f, 1, 0.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(400);
		vAnim.startAnimation(anim);
	}
	
	/**
	 * The flag is cleared before the view null check, so Back works again even when the loading
	 * view is missing.
	 */
	void hideLoading() {
		if (!loading) return;
		loading = false;
		
		ImageView vAnim = (ImageView)findViewById(R.id.iv_loading);
		if (vAnim == null) return;
		
		vAnim.setVisibility(View.GONE);
	}
	
	/**
	 * 보상 화면이 작게 시작해 커지면서 서서히 나타나도록 설정
	 */
	void animateRewardView(View target) {
		// The scale pivot x is half the display width and pivot y is half the target's height. For
		// example, a 1080-wide display and an 800-tall container give a pivot of (540, 400).
		// AnimationSet(true) gives scale and fade the same 500 ms decelerating curve.
		Point sz = DisplayUtil.getViewSize(target);
		
        AnimationSet animSet = new AnimationSet(true);
        animSet.setDuration(500);
        animSet.setInterpolator(new DecelerateInterpolator(3.0f));
		animSet.addAnimation(new ScaleAnimation(0.2f, 1, 0.2f, 1, DisplayUtil.getDisplayWidth(false) / 2, sz.y / 2));
        animSet.addAnimation(new AlphaAnimation(0.2f, 1.0f));
        target.startAnimation(animSet);
	}
	
	/**
	 * Shows the pet doing the rewarded action. If the pet resource loads, the PetControl is fixed
	 * in place, cannot be touched and keeps playing actionId.
	 */
	void showActionGift() {
		setContentView(R.layout.activity_receive_gift_action);
		
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_pet_park).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPetPark();
			}
		});
		
		int actionId = JsonUtil.getJsonInt(rewardData, "actionId", 0);
		String petId = JsonUtil.getJsonString(rewardData, "petId", null);
		
        ObjResource res = ObjResourceManager.getInstance().loadObjResource(this, "pet", petId);

        String petName = "...";
        String actionName = "...";
        // actionNo is the action's 1-based position among the pet's General actions. A match at
        // index 2 shows 3. With no match it stays 0 and the name stays "...".
        int actionNo = 0;
        
        if (res != null) {
        	PetControl pet = (PetControl)findViewById(R.id.pet_control);
        	
        	pet.setTouchable(false);
        	pet.setCanMove(false);
        	pet.setFixedPosition(true);
        	pet.setFixedActionId(actionId);
        	pet.setIgnoreFrameScale(true);
        	pet.setResInfo("pet", petId);
        	
        	petName = ((PetInfo)res.getObjInfo()).getName();
			
        	ObjAction[] actions = res.getActionsByType(ObjAction.ActionType.General);
	        for (int i=0; i < actions.length; i++) {
	        	ObjAction action = actions[i];
	        	if (action.getActionId() == actionId) {
	        		actionNo = i + 1;
	        		actionName = action.getName();
	        		break;
	        	}
	        }
		}
        
		((TextView)findViewById(R.id.tv_pet_action_no)).setText(String.format(getString(R.string.noti_ui_gift_action_no),
				petName, actionNo, actionName));
		
		animateRewardView(findViewById(R.id.layer_reward_container_action));
	}
	
	/**
	 * Opens the main menu at "myroom"; the item and pet popups use it.
	 */
	void goMyRoom() {
		MainActivity.startMainMenu(this, "myroom");
	}
	
	void goPetPark() {
		MainActivity.startMainMenu(this, "petpark");
	}
	
	/**
	 * Shows the rewarded item in preview mode, fixed and not touchable, with the "preview" reset
	 * event. If its resource does not load, the name stays "...".
	 */
	void showItemGift() {
		setContentView(R.layout.activity_receive_gift_item);
		
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_myroom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMyRoom();
			}
		});
		
		String itemId = JsonUtil.getJsonString(rewardData, "itemId", null);
		
        ObjResource res = ObjResourceManager.getInstance().loadObjResource(this, "item", itemId);

        String itemName = "...";
        if (res != null) {
        	ItemControl item = (ItemControl)findViewById(R.id.item_control);
        	
        	item.setTouchable(false);
        	item.setCanMove(false);
        	item.setFixedPosition(true);
        	item.setIgnoreFrameScale(true);
        	item.setIsPreview(true);
        	item.setResetEvent("preview");
        	
        	item.setResInfo("item", itemId);
        	itemName = ((ItemInfo)res.getObjInfo()).getName();
		}
		
		((TextView)findViewById(R.id.tv_gift_name)).setText(String.format(getString(R.string.noti_ui_gift_item), itemName));
		
		animateRewardView(findViewById(R.id.layer_reward_container_item));
	}
	
	/**
	 * count comes from the reward's "cookie" value, 0 if missing. The current total is read from
	 * the profile when the popup is built.
	 */
	void showCookieGift(int count) {
		setContentView(R.layout.activity_receive_gift_cookie);

		ViewAnimationHelper.setTextView(this, R.id.tv_cookie_reward_count, String.format(getString(R.string.notice_ui_gift_cookie), 
				StringHelper.getCommaNumber(count)));

		int cookies = MyProfile.getProfile().getCookieCount();
		ViewAnimationHelper.setTextView(this, R.id.tv_cookie_current_count, String.format(getString(R.string.noti_ui_current_cookie), 
				StringHelper.getCommaNumber(cookies)));

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Despite its id, btn_cookie_store opens the offerwall, not the cookie menu.
		findViewById(R.id.popup_bg).findViewById(R.id.btn_cookie_store).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goOfferwall();
			}
		});
		
		animateRewardView(findViewById(R.id.layer_reward_container_cookie));
	}
	
	/**
	 * doubleChance is true only for type "6". Types "4" and "5" share the single-chance art and
	 * text.
	 */
	void showCookieChance(boolean doubleChance) {
		setContentView(R.layout.activity_receive_gift_cookie_chance);
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.popup_bg).findViewById(R.id.btn_show_offerwall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goOfferwall();
			}
		});
		
		TextView tv = (TextView)findViewById(R.id.tv_cookie_chance);
		
		if (doubleChance) {
			tv.setBackgroundResource(R.drawable.img_cookie_chance_double);
			tv.setText(getString(R.string.noti_ui_cookie_chance_double));
			
			ViewAnimationHelper.setTextView(this, R.id.tv_reward_cookie_chance_desc, getString(R.string.noti_ui_cookie_chance_double_desc));
		} else {
			tv.setBackgroundResource(R.drawable.img_cookie_chance);
			tv.setText(getString(R.string.noti_ui_cookie_chance_plus));
			
			ViewAnimationHelper.setTextView(this, R.id.tv_reward_cookie_chance_desc, getString(R.string.noti_ui_chance_reward_desc));
		}
		
		animateRewardView(findViewById(R.id.layer_reward_container_ad));
	}
	
	void goOfferwall() {
		MainActivity.startMainMenu(this, "offerwall");
	}
	
	/**
	 * Shows the rewarded pet, fixed and not touchable, and fills its name into the same
	 * noti_ui_gift_item string that the item popup uses.
	 */
	void showPetGift() {
		setContentView(R.layout.activity_receive_gift_pet);
		
		findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_myroom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMyRoom();
			}
		});
		
		String petId = JsonUtil.getJsonString(rewardData, "petId", null);
		String petName = "...";
		
        ObjResource res = ObjResourceManager.getInstance().loadObjResource(this, "pet", petId);
        if (res != null) {
        	PetControl pet = (PetControl)findViewById(R.id.pet_control);
        	
        	pet.setTouchable(false);
        	pet.setCanMove(false);
        	pet.setFixedPosition(true);
        	pet.setIgnoreFrameScale(true);
        	pet.setResInfo("pet", petId);

        	petName = ((PetInfo)res.getObjInfo()).getName();
        }
        
        ((TextView)findViewById(R.id.tv_gift_name)).setText(String.format(getString(R.string.noti_ui_gift_item), petName));
        
        animateRewardView(findViewById(R.id.layer_reward_container_pet));
	}
	
	/**
	 * Back is ignored while the loading animation shows, so the screen cannot be left during a
	 * request or the minimum wait. Once hideLoading runs, Back works normally.
	 */
	@Override
	public void onBackPressed() {
		if (loading) return;
		
		super.onBackPressed();
	}
}
