/*
 * Lets the user pick one of their pet's General actions from a grid, type an optional message, and
 * send both to a friend through the VisitFriend API. selectedIndex drives the highlight and live
 * animation in the grid, the message hint and the action that is sent. With no friend given in the
 * intent, Send first opens a friend picker, whose choice (command 4) sets the friend and sends.
 * The request's result returns through onCommandCompleted under tag 1; on success an alert closes
 * the screen and dispatches event 49 with the sending pet.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.FriendSelectPopup;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;

public class SendHelloActivity extends BaseActivity implements AdapterView.OnItemClickListener, Command.CommandListener, UICommandListener {
	UserPetInfo userPetInfo;
	HelloPetFriend friendInfo;
	GridView gridView;
	FrameLayout previewLayer;
	ArrayAdapter<ObjAction> actionAdapter;
	final int selectMode = 1;
	/**
	 * Starts at 0 and changes only through selectAction.
	 */
	int selectedIndex = 0;

	@Override
	protected String getTrackingName() {
		return "헬로";
	}

	@Override
	public void onBackPressed() {
		// While the preview layer shows, Back hides it instead of leaving.
		if(previewLayer.getVisibility() == View.VISIBLE) {
			hidePreview();
		}
		else
			super.onBackPressed();
	}

	void hidePreview() {
		// Removing the views frees the preview's content rather than only hiding it.
		previewLayer.removeAllViews();
		previewLayer.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCommandCompleted(Command command) {
		// The progress dialog is hidden for every completed command, before the tag is checked.
		Dialogs.hideProgress(this);
		if (command.getTag() == 1) {
			onSendResult((ApiRequest)command);
		}
	}

	void onSendResult(ApiRequest apiRequest) {
		// A non-zero code shows the server's message and keeps the screen open, so the user can
		// send again.
		if (apiRequest.getErrorCode() != 0) {
			Dialogs.showAlertOK(this, apiRequest.getErrorMsg());
			return;
		}
		String petName = friendInfo.getName();
		Dialogs.showAlertOK(this, String.format(getString(R.string.hello_alert_message_sent), petName), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The event goes out after finish, carrying the pet that sent the greeting.
				finish();
				EventDispatcher.getInstance().dispatchEvent(49, userPetInfo);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_hello);

		Intent intent = getIntent();
		userPetInfo = intent.getParcelableExtra("petInfo");
		// May be absent, which leaves friendInfo null and makes Send open the friend picker.
		friendInfo = intent.getParcelableExtra("friendInfo");

		setupViews();
	}

	void setupViews() {
		gridView = (GridView) findViewById(R.id.grid_view);

		actionAdapter = new ArrayAdapter<ObjAction>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells keep their old PetControl state, so every setting below is
				// applied again on each call.
				if (convertView == null) {
					convertView = inflateView(R.layout.row_pet_action2, parent);
				}
				ObjAction action = actionAdapter.getItem(position);
				boolean isSelected = selectedIndex == position;

				PetControl petControl = (PetControl) convertView.findViewById(R.id.row_pet_control);
				petControl.clearAll(true);
				petControl.setTouchable(false);
				petControl.setIgnoreFrameScale(true);
				// x is (display width - 56 dp) / 6, e.g. 1080 px with 56 dp = 168 px gives 152.
				petControl.moveObjPosition(new Point((DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(56f)) / 6, DisplayUtil.PixelFromDP(61f)), true);
				petControl.setCanMove(false);
				petControl.setIgnorePositionOffset(true);
				petControl.setFixedActionId(action.getActionId());
				petControl.setNeedCache(false);
				petControl.setResInfo("pet", userPetInfo.getPetId());

				// Dim the unselected actions
				ViewGroup layer = (ViewGroup) convertView;
				// The cell's first child is dimmed to half alpha when it is not selected.
				layer.getChildAt(0).setAlpha(isSelected ? 1f : 0.5f);

				convertView.setBackgroundResource(isSelected ? R.drawable.bg_round_white_box : R.drawable.bg_round_gray_box);
				// Only the selected cell animates; the others are stopped.
				if (!isSelected)
					petControl.stopPlay();
				else
					petControl.startPlay();

				ViewAnimationHelper.setTextView(convertView, R.id.tv_row_title, action.getName());
				convertView.setTag(action);

				return convertView;
			}
		};
		ObjResource objResource = ObjResourceManager.getInstance().loadObjResource(this, "pet", userPetInfo.getPetId());
		// Only General-type actions are offered.
		actionAdapter.addAll(objResource.getActionsByType(ObjAction.ActionType.General));
		gridView.setAdapter(actionAdapter);
		gridView.setOnItemClickListener(this);

		findViewById(R.id.btn_send_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSendClicked();
			}
		});
		findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		previewLayer = (FrameLayout)findViewById(R.id.layer_preview_action);
		previewLayer.setVisibility(View.INVISIBLE);

		// Expects at least one action; with none, getItem(0) fails.
		selectAction(0);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		selectAction(position);
	}

	@Override
	public void onUICommand(int commandId, Object target, int param1, int param2) {
		switch (commandId) {
			case 4:
				friendInfo = (HelloPetFriend)target;
				sendHello();
				break;
		}
	}

	void selectAction(int index) {
		selectedIndex = index;
		// Redraws every visible cell so the highlight and playback follow the new index.
		actionAdapter.notifyDataSetChanged();

		ObjAction action = actionAdapter.getItem(index);
		EditText edit_text = (EditText)findViewById(R.id.et_message);
		// The hint shows the action's name and is also the message sent when the field is left
		// empty.
		edit_text.setHint(action.getName());
	}

	void onSendClicked() {
		if(friendInfo == null) {
			// This activity is the popup's listener, so the chosen friend arrives as command 4.
			new FriendSelectPopup(this, popupController, this, getString(R.string.hello_ui_select_message_target)).show();
		}
		else
			sendHello();
	}

	void sendHello() {
		ObjAction action = actionAdapter.getItem(selectedIndex);
		EditText edit_text = (EditText)findViewById(R.id.et_message);
		// Fall back to the action name shown as hint when no message was typed
		String message = edit_text.getText().toString().trim();
		// A message of only spaces trims to empty and is replaced by the hint.
		if(message.length() == 0)
			message = edit_text.getHint().toString();

		Dialogs.showProgress(this);
		ApiRequest apiRequest = new ApiRequest(this, PetUtils.getAPIUrl("VisitFriend"));
		apiRequest.addPostBodyVariable("petUid", userPetInfo.getObjId());
		apiRequest.addPostBodyVariable("friendUid", friendInfo.getMemberUid());
		apiRequest.addPostBodyVariable("actionId", ""+action.getActionId());
		apiRequest.addPostBodyVariable("petMessage", message);
		// Tag 1 is what onCommandCompleted checks to route the reply to onSendResult.
		apiRequest.setTag(1);
		apiRequest.setOnCommandResult(this);
		apiRequest.execute();

		// The screen view is tracked when the request starts, whatever its result.
		AppState.getInstance().trackScreenView("헬로 전송");
	}
}
