/*
 * Shows a greeting that a friend's visiting pet left: a title with the friend's name, their
 * profile image, a speech balloon built from the pet's message, the pet's icon and name, and then
 * that pet playing the chosen action. The pet resource loads 100 ms after the views are set up,
 * and the pet's size and position are checked 100 ms after the resource reports ready. Any failure
 * is kept in the problem field and written to ProblemStore when the activity is destroyed. Reply
 * opens a pet picker, and the picked pet (command 14) starts SendHelloActivity with the same
 * friend.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.manager.VisitingPetManager;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetBalloonView;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.SelectPetDialog;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.pet.ObjControlBase.ObjResourceListener;
import com.qualavik.mylittlepet.pet.ObjResource;
import app.command.Command;
import app.command.DelayedCommand;
import util.DisplayUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class PlayHelloActivity extends BaseActivity implements UICommandListener, ObjResourceListener, PetBalloonView.BalloonTagDecoder {
	/**
	 * Set in onCreate and cleared in onDestroy, so isShowing is true only while an instance lives
	 * between those calls.
	 */
	static PlayHelloActivity instance = null;
	public static boolean isShowing() { return instance != null; }

	PetControl petControl;
	VisitingPetInfo petInfo;
	/**
	 * Holds the last recorded failure, or null if none; it is replaced at each stage and saved
	 * only once, in onDestroy.
	 */
	Problem problem;

	/**
	 * Records a size error if either side is under 10 px; otherwise records a position error if
	 * the pet's box lies wholly outside the container, e.g. left -200 with width 150 gives a right
	 * edge of -50 <= 0. If both checks pass it clears problem, which also drops the load-failure
	 * record set earlier.
	 */
	void validatePetPosition() {
		petControl = (PetControl)findViewById(R.id.pet_control);
		int objWidth = petControl.getWidth();
		int objHeight = petControl.getHeight();
		int objX = petControl.getLeft();
		int objY = petControl.getTop();
		View view = findViewById(com.google.android.material.R.id.container);
		int screenWidth = view.getWidth();
		int screenHeight = view.getHeight();

		String msg = null;
		if(objWidth < 10 || objHeight < 10) {
			msg = "Size Error : "+objWidth+","+objHeight;
		}
		else if(objX+objWidth <= 0 || objY+objHeight <= 0 || objX >= screenWidth || objY >= screenHeight) {
			msg = "Pos Error : "+objX+","+objY+"("+objWidth+","+objHeight+")";
		}

		if(msg != null) {
			problem = new Problem("HELLO", msg);
		}
		else
			problem = null;
	}
	void initViews() {
		// The extra must be present, because the next line reads from it without a null check.
		petInfo = getIntent().getParcelableExtra("petInfo");

		// Collapse a doubled honorific suffix produced by the title format
		((TextView)findViewById(R.id.tv_title)).setText(String.format(getString(R.string.hello_ui_title), petInfo.getFriendName()).replace("님님","님"));
		SimpleDraweeView imageView = findViewById(R.id.iv_profile);
		String imgUrl = petInfo.getImageUrl();
		// A null or empty URL leaves the view's default image.
		if(imgUrl != null && imgUrl.length() > 0)
			imageView.setImageURI(Uri.parse(imgUrl));

		// The dimension is read in pixels and converted to DP for the balloon.
		float txtSize = DisplayUtil.DPFromPixel(getResources().getDimensionPixelSize(R.dimen.hello_text_size));
		FrameLayout layerBalloon = (FrameLayout) findViewById(R.id.layer_balloon_container);
		PetBalloonView balloon = new PetBalloonView(this, true, DisplayUtil.PixelFromDP(98f), txtSize, 0xff000000);
		// Passing this as the decoder means tags are kept unchanged (see decodeBalloonTag).
		balloon.parsePetBalloonText(petInfo.getPetMessage(), this);
		layerBalloon.addView(balloon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		View btnReply = findViewById(R.id.btn_reply);
		// INVISIBLE keeps the button's layout space for street pets but hides it and blocks taps.
		btnReply.setVisibility(petInfo.isStreetPet()? View.INVISIBLE : View.VISIBLE);
		btnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSelectPetDialog();
			}
		});

		ViewAnimationHelper.setTextView(this, R.id.tv_pet_name, petInfo.getName());
		ImageView petFace = (ImageView) findViewById(R.id.iv_pet_face);
		String petId = petInfo.getPetId();
		petFace.setImageBitmap(ObjResourceManager.getInstance().loadPetIconBitmap(petId, "pet_small_"+petId+".png", R.drawable.pet_small_default));

		// Load the pet resource shortly after the layout is set up
		DelayedCommand delayed = new DelayedCommand(100L);
		delayed.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				loadPetResource();
			}
		});
		delayed.execute();

		// The greeting is removed from the manager's received list as soon as it is shown.
		VisitingPetManager.getInstance().removeReceivedHello(petInfo);
	}

	/**
	 * Each early return below leaves the load-failure problem in place.
	 */
	void loadPetResource() {
		// Stays recorded unless the position check later clears it
		problem = new Problem("HELLO", "Load Res Failed : "+petInfo.getPetId());

		ObjResource objResource = ObjResourceManager.getInstance().loadObjResource(this, "pet", petInfo.getPetId());
		if(objResource == null)
			return;
		// The action id is stored as text; a non-numeric value makes Integer.valueOf throw.
		ObjAction action = objResource.getObjActionById(Integer.valueOf(petInfo.getActionId()));
		if(action == null)
			return;

		View view = findViewById(com.google.android.material.R.id.container);
		Point screenSize = DisplayUtil.getDisplaySize(false);
		int screenHeight = view.getHeight();

		petControl = (PetControl) findViewById(R.id.pet_control);
		petControl.setUserPetInfo(petInfo);
		petControl.setTouchable(false);
		petControl.setCanMove(false);
		petControl.setIgnorePositionOffset(true);
		// Event actions sit at the bottom centre and are scaled by container height × 1.35 /
		// display height, e.g. base 1.0 with 1600 and 2000 px gives 1.08.
		if(action.isCategory("event")) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
			petControl.setLayoutParams(params);

			float scale = petControl.getBaseImageScale();
			scale = scale * screenHeight * 1.35f / screenSize.y;
			petControl.changeBaseImageScale(scale);
		}
		petControl.setFixedActionId(Integer.valueOf(petInfo.getActionId()));
		// x is half of the display width minus 71.5 dp, and y is half of 190 dp.
		petControl.moveObjPosition(new Point((screenSize.x-DisplayUtil.PixelFromDP(71.5f)) / 2, DisplayUtil.PixelFromDP(190f) / 2), false);
		petControl.setResInfo("pet", petInfo.getPetId());
		// With this activity as listener, onObjResourceReady starts the position check.
		petControl.setObjResourceEvent(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_play_hello);
		// Set before initViews so isShowing is already true while the views load.
		instance = this;

		initViews();
	}

	@Override
	protected String getTrackingName() {
		return "헬로 Play";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;

		// Saves whichever problem the last stage left: load failure, size or position error.
		if(problem != null) {
			ProblemStore.getInstance().writeProblem(problem);
		}
	}

	@Override
	public void onObjResourceReady(ObjControlBase object) {
		// The check reads the view's bounds 100 ms after the ready callback, not within it.
		DelayedCommand delayed = new DelayedCommand(100L);
		delayed.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				validatePetPosition();
			}
		});
		delayed.execute();
	}

	/**
	 * Nothing is done here, so the load-failure problem stays and is saved on destroy.
	 */
	@Override
	public void onObjResourceFailed(ObjControlBase object) {
	}

	@Override
	public void onUICommand(int commandId, Object target, int param1, int param2) {
		switch (commandId) {
			// The pet picker sends command 14 with the chosen UserPetInfo; the local variable
			// hides the field of the same name.
			case 14:
				UserPetInfo petInfo = (UserPetInfo) target;
				sendHello(petInfo);
				break;
		}
	}

	@Override
	public String decodeBalloonTag(String tag) {
		return tag;
	}

	void showSelectPetDialog() {
		String title = getString(R.string.hello_alert_select_pet);
		HelloPetFriend friend = petInfo.getFriendInfo();
		// This activity is the picker's listener, so a choice comes back through onUICommand.
		new SelectPetDialog(this, popupController, this, friend, MyProfile.getPets().getVisiblePetInfos(), title).show();
	}

	void sendHello(UserPetInfo petInfo) {
		// A banned profile sees a message and no send screen opens.
		if(MyProfile.getProfile().showBannedMessage(this))
			return;

		Intent intent = new Intent(this, SendHelloActivity.class);
		intent.putExtra("petInfo", petInfo);
		// The reply goes to the friend who sent this greeting.
		intent.putExtra("friendInfo", this.petInfo.getFriendInfo());
		startActivity(intent);
	}
}
