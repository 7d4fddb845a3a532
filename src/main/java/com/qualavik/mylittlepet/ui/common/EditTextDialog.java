/*
 * Shows a popup with an HTML-formatted message, an optional description, a single-line text field
 * and OK/Cancel buttons, then reports either the entered text or a cancellation to a
 * Dialogs.AlertEditListener. Callers set the static input options before the dialog is built.
 * getContentView applies them once and resets most of them, so each setting affects only the next
 * dialog. The buttons and a background tap all end in cancelEdit or confirmEdit. Both raise the
 * cancelled flag before dismissing, so dismiss passes straight through to the base popup, and only
 * then call the listener.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;

import util.Dialogs;
import com.qualavik.appframework.util.SimpleTextWatcher;
import util.StringHelper;

public class EditTextDialog extends BasePopup implements View.OnClickListener {
    // for additional info
    int extraInt;
    Object extraObject;

    // text info
    String message;
    String desc;

    // state info
    boolean cancelled;

    // input info
    static EditText editText;
    static int inputType;
    static InputFilter editInputFilter;
    static int maxTextLength;
    static TextWatcher textWatcher;
    /**
     * Unlike the other static options it is never reset here, so a true value keeps OK enabled on
     * empty text for every later dialog until it is set back.
     */
    static boolean canEmpty;
    String text;
    String hint;

    // buttons
    Button okButton;
    Button cancelButton;
    String okLabel;
    String cancelLabel;

    // listener
    Dialogs.AlertEditListener listener;

    // static
    public static EditText getEditText() {
        return editText;
    }
    public static void setCanEmpty(boolean empty) {
        canEmpty = empty;
    }
    public static void setInputType(int type) {
        inputType = type;
    }
    public static void setEditInputFilter(InputFilter filter) {
        editInputFilter = filter;
    }
    public static void setMaxTextLength(int value) {
        maxTextLength = value;
    }
    public static void setTextWatcher(TextWatcher watcher) {
        textWatcher = watcher;
    }

    public EditTextDialog(Context context, PopupHost popupHost, boolean cancellable, String message) {
        super(context, popupHost);
        setCancellable(cancellable);
        this.message = message;
    }

    public void setAdditionalInfo(int extraInt, Object extraObject) {
        this.extraInt = extraInt;
        this.extraObject = extraObject;
    }

    public void setEditInfo(String desc, String text, String hint, Dialogs.AlertEditListener listener,
                            String okLabel, String cancelLabel) {
        this.desc = desc;
        this.text = text;
        this.hint = hint;
        this.listener = listener;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
    }

    @Override
    public void dismiss() {
        if (cancelled)
            super.dismiss();
        else
            cancelEdit();
    }

    @Override
    protected View getContentView() {
        View layout = inflateLayout(R.layout.popup_custom_edit_dialog);
        TextView messageTextView = layout.findViewById(R.id.text_message);
        // Newlines become <BR/> because Html.fromHtml collapses plain line breaks into spaces.
        messageTextView.setText(Html.fromHtml(message.replace("\n", "<BR/>")));

        // A null or empty description hides its view entirely instead of leaving a blank gap.
        if (desc == null || desc.length() == 0) {
            layout.findViewById(R.id.text_desc).setVisibility(View.GONE);
        }
        else {
            TextView descTextView = layout.findViewById(R.id.text_desc);
            descTextView.setText(Html.fromHtml(desc.replace("\n", "<BR/>")));
        }

        okButton = layout.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        if (okLabel != null)
            okButton.setText(okLabel);

        cancelButton = layout.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        if (cancelLabel != null)
            cancelButton.setText(cancelLabel);

        editText = layout.findViewById(R.id.edit_input);
        editText.setSingleLine();
        editText.setText(text);
        if (!StringHelper.isEmpty(text)) {
            // Selects the whole initial text so the first keystroke replaces it.
            editText.setSelection(0, text.length());
        }

        editText.setHint(hint);
        if (inputType != 0) {
            editText.setInputType(inputType);
            // Reset after use so the next dialog falls back to the layout's own input type.
            inputType = 0;
        }

        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable str) {
                String text = str.toString();

                // 앞의 공백 한 글자 제거
                if (text.startsWith(" ")) {
                    editText.setText(text.substring(1));
                }

                updateOkButton();
            }
        });

        InputFilter[] filters = new InputFilter[editInputFilter != null ? 2 : 1];
        // A zero maxTextLength means the max_name_length resource is used instead; for example,
        // setMaxTextLength(20) caps only this dialog at 20 characters, and the reset below returns
        // later dialogs to the resource value.
        filters[0] = new InputFilter.LengthFilter(maxTextLength == 0 ? getContext().getResources().getInteger(R.integer.max_name_length) : maxTextLength);
        maxTextLength = 0;

        if (editInputFilter != null) {
            filters[1] = editInputFilter;
            editInputFilter = null;
        }
        // setFilters replaces any filters declared in the layout with this array, so the length
        // filter always comes first.
        editText.setFilters(filters);

        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
            textWatcher = null;
        }

        updateOkButton();

        return layout;
    }

    @Override
    public void show() {
        super.show();

        // The field is given focus so that showSoftInput has a focused view to open the keyboard
        // for.
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void handleBackgroundCancel() {
        // A background tap on a non-cancellable dialog is ignored.
        if (!cancellable)
            return;

        cancelEdit();
    }

    void cancelEdit() {
        cancelled = true;
        hideKeyboard(editText);
        // Dismissal comes before the callback, so the popup is already closing when the listener
        // runs.
        dismiss();
        if (listener != null)
            listener.onAlertEditCancelled(extraInt, extraObject);
    }

    void confirmEdit() {
        cancelled = true;
        hideKeyboard(editText);
        dismiss();
        if (listener != null)
            listener.onAlertEditResult(extraInt, extraObject, editText.getText().toString());
    }

    void hideKeyboard(EditText focus) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 2);
    }

    void updateOkButton() {
        // Called from the text watcher and once at build time, so the button state follows every
        // edit.
        boolean enable = canEmpty || (editText.getText().length() > 0);
        okButton.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            confirmEdit();
            break;
        case R.id.btn_cancel:
            cancelEdit();
            break;
        }
    }
}
