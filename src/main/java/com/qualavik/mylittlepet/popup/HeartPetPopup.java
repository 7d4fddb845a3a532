/*
 * Congratulation popup that shows how many hearts a pet received and closes when its OK button is
 * tapped.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import util.StringHelper;

public class HeartPetPopup extends BasePopup {
    int amount;
    String petName;
    public HeartPetPopup(Context context, PopupHost parentView, int amount, String petName) {
        super(context, parentView);
        this.amount = amount;
        this.petName = petName;
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_heart_pet_congraturation);
        TextView msg = (TextView)contentView.findViewById(R.id.tv_message);
        String format = getContext().getString(R.string.pet_alert_heart_pet_congraturations);
        String letter = StringHelper.getBottomLetterEulRul(petName);
        // Format arguments in order: the amount as formatted by StringHelper.getCommaNumber, the
        // pet name, and the suffix that StringHelper.getBottomLetterEulRul returns for that name;
        // the string resource decides where each one appears.
        msg.setText(String.format(format, StringHelper.getCommaNumber(amount), petName, letter));

        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return contentView;
    }
}
