/*
 * Shows a grid of the pet's General actions and sends one of them, with a message, as a UI
 * command. Each grid cell holds a non-touchable PetControl fixed to one action. Only the cell at
 * selectedIndex is fully opaque and animating; the others are dimmed and stopped. Tapping a cell
 * moves selectedIndex, redraws the grid and puts the action name into the message hint. The send
 * button passes the typed text, or that hint when nothing is typed, to sendCommand and closes the
 * popup.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetControl;
import util.DisplayUtil;
import util.StringHelper;

public class PetActionPopup extends BasePopup implements AdapterView.OnItemClickListener {
	GridView actionGrid;

	ArrayAdapter<ObjAction> actionAdapter;
	/**
	 * Index into actionAdapter shared by getView, onItemClick and the send button; it stays 0 when
	 * the adapter is empty, which the send guard relies on.
	 */
	int selectedIndex = 0;
	EditText messageEdit;
	Button sendButton;

    UserPetInfo petInfo;

	public PetActionPopup(Context context, PopupHost host, UICommandListener uiListener, UserPetInfo petInfo) {
		super(context, host);
		setCancellable(true);
		this.uiListener = uiListener;
        this.petInfo = petInfo;
	}

	@Override
	protected View getContentView() {
        AppState.getInstance().trackScreenView("보낼 동작 선택");

		contentView = inflateLayout(R.layout.popup_send_pet_action);

        actionGrid = contentView.findViewById(R.id.grid_view);

		// 56dp in pixels, used only for the horizontal pet position; at 3x density on a
		// 1080px-wide display, w is 168 and the x offset is (1080 - 168) / 6 = 152.
		int w = DisplayUtil.PixelFromDP(56);

		// Resource id 0 is never inflated by the adapter because getView below builds each row
		// itself.
		actionAdapter = new ArrayAdapter<ObjAction>(getContext(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null) {
					convertView = inflateLayoutInGroup(R.layout.row_pet_action2, parent);
				}

				ObjAction action = actionAdapter.getItem(position);

				boolean isSelected = selectedIndex==position;

				PetControl control = convertView.findViewById(R.id.row_pet_control);
				// Rows are recycled, so the control is fully reset and reconfigured for the
				// current action rather than keeping the previous row's pet and action.
				control.clearAll(true);
				control.setTouchable(false);
				control.setIgnoreFrameScale(true);
				control.moveObjPosition(new Point((DisplayUtil.getDisplayWidth(false) - w ) / 6, DisplayUtil.PixelFromDP(61)), true);
				control.setCanMove(false);
				control.setIgnorePositionOffset(true);
				control.setFixedActionId(action.getActionId());
				control.setNeedCache(false);
				control.setResInfo("pet", petInfo.getPetId());

				// 현재 선택되지 않은 이모티콘은 alpha 를 낮춰줌
				((ViewGroup)convertView).getChildAt(0).setAlpha(isSelected ? 1f : 0.5f);
				convertView.setBackgroundResource(isSelected ? R.drawable.bg_round_white_box : R.drawable.bg_round_gray_box);

				// Only the selected cell animates, so at most one pet plays at a time.
				if(isSelected==false)
					control.stopPlay();
				else
					control.startPlay();

				ViewAnimationHelper.setTextView(convertView, R.id.tv_row_title, action.getName().toString());

				convertView.setTag(action);
				return convertView;
			}
		};
        // A null resource leaves the adapter empty: the grid shows nothing, no initial selection
        // is made and the send button returns early.
        ObjResource objResource = ObjResourceManager.getInstance().loadObjResource(getContext(), "pet", petInfo.getPetId());
		if (objResource != null) actionAdapter.addAll(objResource.getActionsByType(ObjAction.ActionType.General));
        actionGrid.setAdapter(actionAdapter);
        actionGrid.setOnItemClickListener(this);

		sendButton = contentView.findViewById(R.id.btn_send_action);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards the empty grid, where selectedIndex 0 is not below a count of 0.
				if (selectedIndex >= actionAdapter.getCount()) return;
				String inputText = messageEdit.getText().toString();
				// An empty message falls back to the hint, which onItemClick set to the selected
				// action's name.
				if(StringHelper.isEmpty(inputText))
					inputText = messageEdit.getHint().toString();

				ObjAction selectedAction = actionAdapter.getItem(selectedIndex);
				// commandArg is set before sendCommand so the command is sent with it.
				commandArg = 1;	// send
				sendCommand(5, inputText, selectedAction.getActionId());
				dismiss();
			}
		});
		// messageEdit is looked up before the initial onItemClick call below and before any send
		// click can read it.
		messageEdit = contentView.findViewById(R.id.et_message);
		messageEdit.requestFocus();

		// Selects index 0 up front so the first row is highlighted and the hint is set, when there
		// is at least one General action.
		if (actionAdapter.getCount() > 0) onItemClick(actionGrid, null, selectedIndex, 0);

		return contentView;
	}

	@Override
	protected void onDetachedFromWindow() {
        // Detaching the adapter lets the grid stop asking the anonymous adapter for rows once the
        // popup is gone.
        actionGrid.setAdapter(null);
		actionAdapter = null;

		super.onDetachedFromWindow();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectedIndex = position;
		// Redraws every visible row so the old selection dims and stops while the new one
		// brightens and plays.
		actionAdapter.notifyDataSetChanged();

		ObjAction action = actionAdapter.getItem(selectedIndex);
		EditText et = contentView.findViewById(R.id.et_message);
		et.setHint(action.getName().toString());

	}

}
