/*
 * Shows a popup that lets the user browse 14 colored room slots, buy a room for an empty color,
 * rename a room, make a room the default, and move to a room or send command 23. Slot clicks
 * change selectedColor, and refreshRoomViews redraws both the slot strip and the panel below from
 * the rooms held by MyProfile. Buy, default and rename actions confirm with a dialog, then send an
 * ApiRequest tagged 1, 2 or 3. onCommandCompleted sends each result to its handler, which updates
 * MyProfile and redraws. show and dismiss register and unregister this popup for event 59, which
 * also triggers a redraw.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import com.qualavik.appframework.util.SimpleTextWatcher;
import util.StringHelper;

import org.json.JSONObject;

public class SelectMyRoomPopup extends BasePopup implements View.OnClickListener, Command.CommandListener,
        EventDispatcher.EventObserver {
    final int stateNaming = 1;
    final int stateControl = 2;
    final int stateSelect = 3;

    /**
     * Kept from getContentView so updateAddButton can enable or disable it without looking it up
     * again.
     */
    View addRoomButton;
    /**
     * currentColor is the color passed in by the caller, and it changes when the user moves rooms.
     * selectedColor is the slot that is highlighted; getContentView starts it equal to
     * currentColor.
     */
    int currentColor = 1;
    int selectedColor = 1;

    /**
     * The uiListener field is not declared here, so it comes from BasePopup.
     */
    public SelectMyRoomPopup(Context context, PopupHost host, UICommandListener uiListener, int currentColor) {
        super(context, host);
        this.uiListener = uiListener;
        this.currentColor = currentColor;
    }

    // Repeatedly scrolls the room strip to its end until it stays there or the count runs out
    void animateRoomScroll(long msec, int count) {
        // Each retry passes count - 1, so a start of 50 allows at most 50 attempts, 10 ms apart,
        // before giving up.
        if (count == 0) return;
        DelayedCommand dc = new DelayedCommand(msec);
        dc.setTag(count);
        dc.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // The delayed callback can fire after the popup is gone, so it must not touch
                // contentView then.
                if (!attached) return;
                HorizontalScrollView scrollView = (HorizontalScrollView)contentView.findViewById(R.id.scroll_view);
                float currScroll = scrollView.getScrollX();
                // The strip is 14 slots of 36dp each. If PixelFromDP(36) returns 72 and the view
                // is 600 px wide, then 72 * 14 - 600 = 408 is the furthest scroll. Once scrollX
                // reaches 408 the retries stop.
                float maxValue = DisplayUtil.PixelFromDP(36) * 14 - scrollView.getWidth();
                if (currScroll >= maxValue) return;
                scrollView.scrollTo((int)maxValue, 0);

                // Scrolling again repeats until the scroll position holds, which covers the case
                // where layout has not yet given the strip its full width.
                animateRoomScroll(10, cmd.getTag() - 1);
            }
        });
        dc.execute();
    }

    void selectRoom(int color) {
        selectedColor = color;
        refreshRoomViews();
    }

    void openCookieStore() {
        Intent intent = new Intent(getContext(), MyCookieActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * A name that is empty after trimming disables Add and dims it to half opacity. For example, "
     * " counts as empty, while " a " enables the button.
     */
    void updateAddButton() {
        if (contentView == null) return;
        final EditText editText = (EditText)contentView.findViewById(R.id.et_room_name);
        if (editText == null) return;
        boolean isDisabled = editText.getText().toString().trim().length() == 0;
        addRoomButton.setEnabled(!isDisabled);
        addRoomButton.setAlpha(isDisabled ? 0.5f : 1.0f);
    }

    /**
     * Both the panel and the slot strip are rebuilt from MyProfile and selectedColor, so every
     * action that changes rooms or selection ends by calling this.
     */
    void refreshRoomViews() {
        if (contentView == null) return;
        boolean isCurrentSelected = (selectedColor == currentColor);
        boolean isNewRoom = (MyProfile.getRooms().findMyRoomByColor(selectedColor) == null);
        int defaultColor = MyProfile.getRooms().getDefaultRoomInfo().getColor();
        // A color with no room shows only the naming panel and clears the name field. This is why
        // selecting a slot again would lose the text the user typed.
        if (isNewRoom) {
            contentView.findViewById(R.id.layer_naming_panel).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.layer_control_panel).setVisibility(View.GONE);
            contentView.findViewById(R.id.layer_other_room_select).setVisibility(View.GONE);
            contentView.findViewById(R.id.layer_default_room_select).setVisibility(View.GONE);
            final EditText editText = (EditText)contentView.findViewById(R.id.et_room_name);
            editText.setText("");
        } else {
            contentView.findViewById(R.id.layer_naming_panel).setVisibility(View.GONE);
            contentView.findViewById(R.id.layer_control_panel).setVisibility(View.VISIBLE);

            // With fewer than two rooms, both default-selection layers stay hidden. Otherwise
            // exactly one shows, depending on whether the selected room is the default.
            boolean isOnlyOne = MyProfile.getRooms().getMyRoomCount() < 2;
            boolean isDefault = defaultColor == selectedColor;
            contentView.findViewById(R.id.layer_other_room_select).setVisibility(isOnlyOne == false && isDefault == false ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.layer_default_room_select).setVisibility(isOnlyOne == false && isDefault == true ? View.VISIBLE : View.GONE);
            UserRoomInfo roomInfo = MyProfile.getRooms().findMyRoomByColor(selectedColor);
            ((TextView)contentView.findViewById(R.id.tv_room_name)).setText(roomInfo.getRoomName());
            ((TextView)contentView.findViewById(R.id.tv_room_pet_count)).setText("" + MyProfile.getPets().getRoomPetInfos(roomInfo.getRoomNo()).length);

            // Each pairing of the two flags shows its own buttons. Default and current shows
            // btn_call_pet_default. Not default and current shows btn_call_pet and
            // btn_select_default. Not default and not current shows btn_move_room. Default and not
            // current shows btn_move_room_default.
            contentView.findViewById(R.id.btn_call_pet).setVisibility(isDefault == false && isCurrentSelected == true ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.btn_call_pet_default).setVisibility(isDefault == true && isCurrentSelected == true ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.btn_select_default).setVisibility(isDefault == false && isCurrentSelected == true ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.btn_move_room).setVisibility(isDefault == false && isCurrentSelected == false ? View.VISIBLE: View.GONE);
            contentView.findViewById(R.id.btn_move_room_default).setVisibility(isDefault == true && isCurrentSelected == false ? View.VISIBLE: View.GONE);
            // An alterName of 0 disables rename. showRenameDialog checks the same value again.
            boolean canRename = roomInfo.getAlterName() != 0;
            contentView.findViewById(R.id.btn_edit_room_name).setEnabled(canRename);
            contentView.findViewById(R.id.btn_edit_room_name).setAlpha(canRename ? 1.0f : 0.5f);
        }

        ViewGroup groupView = ((ViewGroup)contentView.findViewById(R.id.layer_container));
        // This reads children 0 to 13 and casts each tag to Integer, so all 14 slots from
        // addRoomSlot must already be added.
        for (int i = 0; i < 14; i++) {
            View view = groupView.getChildAt(i);
            int color = (Integer)view.getTag();
            boolean isCreated = MyProfile.getRooms().findMyRoomByColor(color) != null;
            boolean isSelected = selectedColor == color;
            view.findViewById(R.id.iv_room).setSelected(isCreated && isSelected);
            boolean isDefault = defaultColor == color;
            view.findViewById(R.id.tv_default).setVisibility(isDefault ? View.VISIBLE : View.INVISIBLE);
            // A slot with a room is fully opaque. An empty slot is at 0.5 when selected and 0.15
            // otherwise.
            view.setAlpha(isCreated ? 1.0f : isSelected ? 0.5f : 0.15f);
            view.findViewById(R.id.iv_plus).setVisibility(isCreated ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // This pairs with the registration in show, so the popup stops redrawing on event 59 once
        // it is closed.
        EventDispatcher.getInstance().unregisterObserver(59, this);
    }

    @Override
    protected View getContentView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        contentView = ViewAnimationHelper.safeInflate(inflater, R.layout.popup_select_my_room, null);
        contentView.findViewById(R.id.btn_back_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        contentView.findViewById(R.id.btn_call_pet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand(23);
            }
        });
        contentView.findViewById(R.id.btn_call_pet_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCommand(23);
            }
        });
        contentView.findViewById(R.id.btn_select_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSetDefault();
            }
        });
        // Must be assigned before the updateAddButton call below, which uses it.
        addRoomButton = contentView.findViewById(R.id.btn_add_room);
        addRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryBuyRoom();
            }
        });
        contentView.findViewById(R.id.btn_move_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting currentColor and redrawing before sending command 22 with the room
                // number keeps the popup's state in step with the move until dismiss runs.
                currentColor = selectedColor;
                refreshRoomViews();
                int roomNo = MyProfile.getRooms().findMyRoomByColor(selectedColor).getRoomNo();
                sendCommand(22, roomNo);
                dismiss();
            }
        });
        // Does the same as btn_move_room; only one of the two is visible, depending on whether the
        // room is the default.
        contentView.findViewById(R.id.btn_move_room_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentColor = selectedColor;
                refreshRoomViews();
                int roomNo = MyProfile.getRooms().findMyRoomByColor(selectedColor).getRoomNo();
                sendCommand(22, roomNo);
                dismiss();
            }
        });
        contentView.findViewById(R.id.btn_edit_room_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRenameDialog();
            }
        });
        // Sets the button state once for the field's starting text, because the watcher only runs
        // on later edits.
        updateAddButton();
        ((EditText)contentView.findViewById(R.id.et_room_name)).addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateAddButton();
            }
        });


        // The popup opens on the caller's current room. selectRoom below needs all the slots in
        // place, so the slots are added first.
        selectedColor = currentColor;

        LinearLayout roomGroup = (LinearLayout)contentView.findViewById(R.id.layer_container);
        for (int color = 1; color <= 14; color++) {
            addRoomSlot(inflater, roomGroup, color);
        }

        selectRoom(selectedColor);
        // Colors 9 through 14 start an automatic scroll to the end of the strip.
        if (selectedColor > 8) {
            animateRoomScroll(10, 50);
        }

        return contentView;
    }

    @Override
    public void onClick(View view) {
        // Every slot view shares this listener, and its tag holds its color.
        int color = (Integer)view.getTag();
        // Clicking the slot that is already selected does nothing, so a half-typed room name is
        // not cleared.
        if (color == selectedColor) return;
        selectRoom(color);
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        // Results that arrive after dismissal are dropped. Otherwise this undoes the
        // non-cancellable state and the progress dialog that each request sets up.
        if (dismissed) return;
        setCancellable(true);
        Dialogs.hideProgress((BaseActivity) host.getActivity());
        int tag = cmd.getTag();
        // The tags match the ones set in requestBuyRoom (1), requestSetDefaultRoom (2) and
        // requestRenameRoom (3).
        switch (tag) {
        case 1: onBuyRoomResult((ApiRequest)cmd); break;
        case 2: onSetDefaultResult((ApiRequest)cmd); break;
        case 3: onSetRoomNameResult((ApiRequest)cmd); break;
        }
    }

    @Override
    public void onEventDispatched(int eventType, Object data) {
        refreshRoomViews();
    }

    /**
     * Each slot is 36dp wide and is tagged with its color for onClick and refreshRoomViews. Its
     * starting opacity and plus icon depend only on whether a room exists for that color;
     * refreshRoomViews then adjusts them for the selection.
     */
    void addRoomSlot(LayoutInflater inflater, LinearLayout group, int color) {
        View roomView = ViewAnimationHelper.safeInflate(inflater, R.layout.view_friend_room, null);
        roomView.setTag(color);
        ((ImageView)roomView.findViewById(R.id.iv_room)).setImageResource(Constants.INSTANCE.getRoomImageRes(color));
        group.addView(roomView, new LinearLayout.LayoutParams(DisplayUtil.PixelFromDP(36), ViewGroup.LayoutParams.MATCH_PARENT));
        roomView.setOnClickListener(this);
        UserRoomInfo roomInfo = MyProfile.getRooms().findMyRoomByColor(color);
        boolean isDefined = roomInfo != null;
        roomView.setAlpha(isDefined ? 1.0f : 0.15f);
        roomView.findViewById(R.id.iv_plus).setVisibility(isDefined ? View.GONE : View.VISIBLE);
    }

    void confirmSetDefault() {
        BaseActivity act =(BaseActivity)host.getActivity();
        // Assumes the selected color already has a room, which holds because btn_select_default
        // only shows in the control panel.
        final String roomName = MyProfile.getRooms().findMyRoomByColor(selectedColor).getRoomName();
        Dialogs.showAlertConfirm(act, true,
                String.format(act.getString(R.string.myroom_alert_confirm_default), roomName, StringHelper.getBottomLetterEulRul(roomName)),
                R.string.myroom_button_default, R.string.common_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestSetDefaultRoom();
                    }
                }, null);
    }

    /**
     * On success, the response body reloads MyProfile before the new room is looked up. Without
     * that reload, findMyRoomByColor would still return null for the bought color.
     */
    void onBuyRoomResult(ApiRequest request) {
        BaseActivity act = (BaseActivity)host.getActivity();
        if (act == null) return;
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(act, request.getErrorMsg());
            return;
        }

        MyProfile.getInstance().setLoginData(request.getBody(), false);
        refreshRoomViews();
        UserRoomInfo info = MyProfile.getRooms().findMyRoomByColor(selectedColor);
        Dialogs.showAlertOK(act, String.format(act.getString(R.string.myroom_alert_multiroom_buy_complete),
                info.getRoomName(), StringHelper.getBottomLetterIGA(info.getRoomName())));
        // After the alert, the popup dispatches event 60 and records a cookie event of 100 for
        // "room".
        EventDispatcher.getInstance().dispatchEvent(60, null);
        AppState.getInstance().trackCookieEvent("room", 100);
    }

    void onSetDefaultResult(ApiRequest request) {
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK((BaseActivity) host.getActivity(), request.getErrorMsg());
            return;
        }
        JSONObject body = request.getBody();
        // If the response has no "rooms" object, the default flag moves locally from the old
        // default to the selected room and is saved. Otherwise the rooms are reloaded from the
        // body.
        if (body == null || JsonUtil.getJsonObject(body, "rooms") == null) {
            UserRoomInfo oldInfo = MyProfile.getRooms().getDefaultRoomInfo();
            UserRoomInfo newInfo = MyProfile.getRooms().findMyRoomByColor(selectedColor);
            oldInfo.setDefault(false);
            newInfo.setDefault(true);
            MyProfile.getRooms().saveToFile(getContext(), true);
        } else {
            MyProfile.getInstance().setLoginData(body, false);
        }
        refreshRoomViews();
    }

    @Override
    public void show() {
        super.show();
        // This pairs with the removal in dismiss. While the popup is shown, each event 59 calls
        // refreshRoomViews.
        EventDispatcher.getInstance().registerObserver(59, this);
    }

    void onSetRoomNameResult(ApiRequest request) {
        BaseActivity act = (BaseActivity)host.getActivity();
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(act, request.getErrorMsg());
            return;
        }

        JSONObject body = request.getBody();
        if (body == null || JsonUtil.getJsonObject(body, "rooms") == null) {
            // The new name comes from the data attached in requestRenameRoom. The local update
            // applies only when the response has no "rooms" object.
            String newName = (String)request.getData();
            UserRoomInfo info = MyProfile.getRooms().findMyRoomByColor(selectedColor);
            info.setRoomName(newName);
            MyProfile.getRooms().saveToFile(getContext(), true);
        } else {
            MyProfile.getInstance().setLoginData(request.getBody(), false);
        }
        refreshRoomViews();
        // After any successful rename, the popup also sends command 27.
        sendCommand(27);
    }

    void hideKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // You should call this function after user clicks "Add room" button.
    void tryBuyRoom() {
        EditText et = (EditText)contentView.findViewById(R.id.et_room_name);
        hideKeyboard(et);
        BaseActivity act = (BaseActivity)host.getActivity();
        // Buying costs 100 cookies. With 30 cookies, the shortage dialog formats 100 - 30 = 70 and
        // offers the cookie store instead of the purchase.
        int currentCookie = MyProfile.getProfile().getCookieCount();

        if (currentCookie < 100) {
            Dialogs.showAlertConfirm(act, true,
                    String.format(act.getString(R.string.myroom_alert_multiroom_more_cookie), StringHelper.getCommaNumber(100 - currentCookie)),
                    act.getString(R.string.menu_ui_cookie_store), act.getString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openCookieStore();
                        }
                    }, null);
        } else {
            final EditText editText = (EditText)contentView.findViewById(R.id.et_room_name);
            // This name appears only in the confirm text. requestBuyRoom reads the field again
            // when the user confirms.
            final String name = editText.getText().toString().trim();

            Dialogs.showAlertConfirm(act,
                    String.format(act.getString(R.string.myroom_alert_multiroom_buy_confirm), name, StringHelper.getCommaNumber(100)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestBuyRoom();
                        }
                    }, null);

        }
    }

    void showRenameDialog() {
        BaseActivity act = (BaseActivity)host.getActivity();
        UserRoomInfo info = MyProfile.getRooms().findMyRoomByColor(selectedColor);
        // A room with alterName 0 cannot be renamed, so the user sees an alert instead of the edit
        // dialog.
        if (info.getAlterName() == 0) {
            Dialogs.showAlertOK(act, act.getString(R.string.myroom_already_renamed));
            return;
        }
        // The dialog starts empty, and the entered text goes straight to requestRenameRoom without
        // a check here.
        Dialogs.showAlertEdit(act, String.format(act.getString(R.string.myroom_alert_edit_room_name), info.getRoomName()),
                null, "", act.getString(R.string.myroom_ui_hint_name_room),
                new Dialogs.AlertEditListener() {
                    @Override
                    public void onAlertEditCancelled(int requestCode, Object tag) {
                    }

                    @Override
                    public void onAlertEditResult(int requestCode, Object tag, String text) {
                        requestRenameRoom(text);
                    }
                });
    }

    void requestBuyRoom() {
        final BaseActivity act = (BaseActivity)host.getActivity();
        EditText et = (EditText)contentView.findViewById(R.id.et_room_name);
        final String name = et.getText().toString().trim();
        // Progress is shown and cancelling is blocked until onCommandCompleted restores both.
        Dialogs.showProgress(act);
        setCancellable(false);
        ApiRequest request = new ApiRequest(act, PetUtils.getAPIUrl("BuyRoom"));
        // User data is attached with code 191 before the color and the trimmed name are added.
        MyProfile.getInstance().addUserDataSerial(request, 191, false);
        request.addPostBodyVariable("color", "" + selectedColor);
        request.addPostBodyVariable("roomName", name);
        request.setTag(1);
        request.setOnCommandResult(this);
        request.execute();
    }

    void requestSetDefaultRoom() {
        final BaseActivity act =(BaseActivity)host.getActivity();
        Dialogs.showProgress(act);
        setCancellable(false);
        ApiRequest request = new ApiRequest(act, PetUtils.getAPIUrl("SetRoomDefault"));
        // The request sends the selected room's number rather than its color.
        UserRoomInfo info = MyProfile.getRooms().findMyRoomByColor(selectedColor);
        request.addPostBodyVariable("roomNo", "" + info.getRoomNo());
        request.setTag(2);
        request.setOnCommandResult(this);
        request.execute();
    }

    void requestRenameRoom(final String newName) {
        final BaseActivity act =(BaseActivity)host.getActivity();
        Dialogs.showProgress(act);
        setCancellable(false);
        ApiRequest request = new ApiRequest(act, PetUtils.getAPIUrl("SetRoomName"));
        // Uses code 32 where requestBuyRoom uses 191.
        MyProfile.getInstance().addUserDataSerial(request, 32, false);

        UserRoomInfo info = MyProfile.getRooms().findMyRoomByColor(selectedColor);
        request.addPostBodyVariable("roomNo", "" + info.getRoomNo());
        request.addPostBodyVariable("roomName", newName);
        request.setTag(3);
        // Attached so onSetRoomNameResult can apply the name locally when the response has no room
        // data.
        request.setData(newName);
        request.setOnCommandResult(this);
        request.execute();
    }
}
