/*
 * Shows a popup telling the player how many cookies a pet still needs when some of its general
 * actions are missing, with buttons for the cookie store, the offerwall and cancel. getContentView
 * counts the pet's general actions that the profile already owns, discounts the pet's cookie cost
 * by that share, and formats the message from those numbers. Every close path goes through the
 * closing flag. A dismiss() from outside is first routed to closeDialog, which sets the flag and
 * calls dismiss again so the base class does the actual close.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.ItemDataBase;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;

import util.StringHelper;

public class NoActionDialog extends BasePopup implements View.OnClickListener {
    /**
     * Set just before a real close; while it is false, dismiss() redirects to closeDialog instead
     * of closing.
     */
    boolean closing;
    ObjResource pet;
    public NoActionDialog(Context context, PopupHost popupHost, ObjResource pet, UICommandListener commandListener) {
        super(context, popupHost);
        this.pet = pet;
        setUiCommandListener(commandListener);
    }

    @Override
    public void dismiss() {
        if (closing)
            super.dismiss();
        else
            closeDialog();
    }

    @Override
    protected View getContentView() {
        View v = inflateLayout(R.layout.popup_no_action_dialog);
        PetInfo petInfo = (PetInfo)pet.getObjInfo();
        ItemDataBase rdb = RawDataCache.getInstance().findPetData(petInfo.getObjId());
        ObjAction[] actions = pet.getActionsByType(ObjAction.ActionType.General);
        int totalCount = actions.length;
        int cnt = 0;
        for (ObjAction action : actions) {
            if (MyProfile.getActions().hasPetAction(petInfo.getObjId(), action.getActionId()))
                cnt++;
        }
        int rawCookie = rdb.getCookieCost();
        // The cost is scaled by the share of general actions not yet owned, and the multiplication
        // comes first so integer division truncates only once: cost 100, 4 actions and 1 owned
        // give 100*3/4 = 75 needed and 25 borrowed.
        int needCookie = rawCookie * (totalCount - cnt) / totalCount;
        int borrowCookie = rawCookie - needCookie;
        // Cookies still missing beyond the profile's current balance.
        int needMore = needCookie - MyProfile.getProfile().getCookieCount();

        String s1 = StringHelper.getCommaNumber(cnt);
        String s2 = StringHelper.getCommaNumber(borrowCookie);
        String s3 = StringHelper.getCommaNumber(needMore);

        String msg;
        // Zero borrowed, for example when none of the actions are owned, selects the shorter
        // message that only shows the missing amount.
        if (borrowCookie == 0) {
            msg = String.format(getContext().getString(R.string.pet_alert_no_action_empty), s3);
        } else {
            msg = String.format(getContext().getString(R.string.pet_alert_no_action),
                    s1, s2, s3);
        }
        // Html.fromHtml collapses plain newlines, so they are turned into <BR/> to keep the line
        // breaks of the string resource.
        msg = msg.replace("\n", "<BR/>");

        ((TextView)v.findViewById(R.id.text_message)).setText(Html.fromHtml(msg));

        v.findViewById(R.id.btn_cookie_store).setOnClickListener(this);
        v.findViewById(R.id.btn_show_offerwall).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return v;
    }

    void closeDialog()
    {
        closing = true;
        dismiss();
    }

    void openCookieStore()
    {
        // The command reaches the listener given in the constructor before the popup closes; the
        // flag is set so dismiss() closes directly.
        sendCommand(18);
        closing = true;
        dismiss();
    }

    void openOfferwallFromDialog()
    {
        sendCommand(12);
        closing = true;
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_cookie_store:
                openCookieStore();
                break;

            case R.id.btn_show_offerwall:
                openOfferwallFromDialog();
                break;

            case R.id.btn_cancel:
                closeDialog();
                break;
        }
    }
}
