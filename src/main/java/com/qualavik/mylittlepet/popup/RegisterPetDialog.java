/*
 * Asks the user to name a new pet, with the message formatted around the pet type. OK trims the
 * input and hands a non-empty name to the RegisterListener, or shows an error when it is empty.
 * Cancel hides the keyboard and closes. dismiss is overridden so every close first goes through
 * cancelAndClose.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;

public class RegisterPetDialog extends BasePopup implements View.OnClickListener {
    String petType;
    String defaultName;
    Button okButton;
    Button cancelButton;
    EditText nameInput;
    RegisterListener listener;
    /**
     * Stays false until cancelAndClose sets it, and then stays true.
     */
    boolean canDismiss;


    public RegisterPetDialog(Context context, PopupHost host, String petType, String defaultName, RegisterListener listener) {
        super(context, host);
        this.petType = petType;
        this.defaultName = defaultName;
        this.listener = listener;
        this.cancellable = true;
    }

    /**
     * The first dismiss call is rerouted through cancelAndClose, which hides the keyboard, sets
     * canDismiss and calls dismiss again, which then reaches super.dismiss.
     */
    @Override
    public void dismiss() {
        if (canDismiss)
            super.dismiss();
        else
            cancelAndClose();
    }

    @Override
    protected View getContentView() {

        View v = inflateLayout(R.layout.popup_register_dialog);
        okButton = (Button)v.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button)v.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        TextView msgText = (TextView)v.findViewById(R.id.text_message);
        String msgFormat = PetUtils.getResString(R.string.popup_ui_need_name_for_pet);

        msgText.setText(Html.fromHtml(String.format(msgFormat, petType)));

        nameInput = (EditText)v.findViewById(R.id.edit_input);

        return v;
    }

    void cancelAndClose()
    {
        hideKeyboard(nameInput);
        canDismiss = true;
        dismiss();
    }
    void onSubmit()
    {
        hideKeyboard(nameInput);
        // With no listener, OK only hides the keyboard.
        if (this.listener != null) {
            String petName = nameInput.getText().toString().trim();
            // Whitespace-only input counts as empty after trim.
            if (petName.length() == 0) {
                setRegisterError(PetUtils.getResString(R.string.popup_ui_input_pet_name));
            }
            else {
                // After the name is handed over the dialog stays open and stops being cancellable;
                // setRegisterError makes it cancellable again.
                listener.onRegisterReady(petName);
                this.cancellable = false;
            }
        }
    }

    void hideKeyboard(EditText editText)
    {
        InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_ok:
                onSubmit();
                break;
            case R.id.btn_cancel:
                cancelAndClose();
                break;
        }
    }

    public void setRegisterError(String msg)
    {
        TextView tvStatus = (TextView)contentView.findViewById(R.id.text_status);
        tvStatus.setText(msg);
        tvStatus.setVisibility(View.VISIBLE);
        this.cancellable = true;
    }

    /**
     * Receives the trimmed, non-empty name from onSubmit.
     */
    public interface RegisterListener
    {
        public void onRegisterReady(String petName);
    }
}
