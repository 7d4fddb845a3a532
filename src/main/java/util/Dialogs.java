/*
 * Static helpers that build and show the app's popups and return them to the caller. In-activity
 * alerts, confirms, edit boxes and the loading indicator are created against the activity's
 * popupController. The loading indicator is looked up through getLoadingPopupView, so show and
 * hide work on the same one. The system variants build PetPopupDialogs from a Context, pass their
 * text and listeners through setData and read them back in createContentView and in each button's
 * click handler. A separate ProgressDialog is kept in a static field so these helpers show only
 * one at a time.
 */
package util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.controls.CustomFontButton;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.LoadingDialog;
import com.qualavik.mylittlepet.ui.common.PetPopupDialog;
import com.qualavik.mylittlepet.ui.common.PopupMessageDialog;

import java.util.HashMap;

public class Dialogs {
    /**
     * Set by showSystemProgress and cleared by hideSystemProgress; while non-null, further show
     * calls return it unchanged.
     */
    static ProgressDialog systemProgress;

    public static void hideProgress(BaseActivity activity) {
        // Nothing is cleared here; whether the next showProgress creates a new dialog depends only
        // on what getLoadingPopupView returns.
        LoadingDialog dlg = (LoadingDialog) activity.getLoadingPopupView();

        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Hide Progress : " + activity.toString());
        }

        if (dlg == null) {
            return;
        }
        // Dismiss failures are caught and printed, so they never reach the caller.
        try {
            dlg.dismiss();
        } catch (Throwable e) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress - error : " + e);
            }
            e.printStackTrace();
        }
    }

    public static void hideSystemProgress() {
        ProgressDialog dlg = systemProgress;
        if (dlg == null)
            return;
        // The field is cleared even when the dialog already closed, so the next showSystemProgress
        // builds a fresh one.
        if (dlg.isShowing())
            dlg.dismiss();
        systemProgress = null;
    }

    public static boolean isShowing(BaseActivity activity) {
        LoadingDialog dlg = (LoadingDialog) activity.getLoadingPopupView();

        // Reports only whether the activity returns a loading view.
        return (dlg != null);
    }

    public static PopupMessageDialog showAlertConfirm(BaseActivity activity, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Passes true for hasBackKey and null labels for both buttons.
        return showAlertConfirm(activity, true, message, null, null, okListener, cancelListener);
    }

    public static ViewGroup showAlertEdit(BaseActivity activity, String title, String btnOk, String initialText,
                                          String btnOkText, AlertEditListener resultListener) {
        // Fills the extra arguments with defaults: dataId 0, no data object, and null for the
        // second initial text and button text; the EditTextDialog is returned typed as a
        // ViewGroup.
        return showAlertEdit(activity, title, btnOk, initialText, btnOkText, resultListener, 0, null, null, null);
    }

    public static PopupMessageDialog showAlertOK(BaseActivity activity, String message) {
        // Uses true for the animated flag, a null OK label and no listener.
        return showAlertOK(activity, true, message, null, null);
    }

    public static LoadingDialog showProgress(BaseActivity activity) {
        return showProgress(activity, null);
    }

    public static Dialog showSystemAlert(Context context, String title) {
        final PetPopupDialog dialog = new PetPopupDialog(context, null) {
            @Override
            protected View createContentView() {
                // The message arrives as the dialog's data, set as a plain String before show.
                String message = (String) getData();

                View contentView = ViewAnimationHelper.safeInflate(getContext(), R.layout.popup_custom_dialog, null);
                ViewAnimationHelper.setTextView(contentView, R.id.text_message, message);
                // The cancel button is made INVISIBLE rather than GONE, so it still takes its
                // space in the layout, and its click sound is turned off.
                contentView.findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.btn_cancel).setSoundEffectsEnabled(false);

                View btnOk = contentView.findViewById(R.id.btn_ok);
                btnOk.setTag(this);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

                return contentView;
            }
        };

        dialog.setData(title);
        dialog.show();

        return dialog;
    }

    public static Dialog showSystemConfirm(Context context, String title, String ok, String cancel,
                                           final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {

        // Labels and listeners travel through the dialog's data map under these keys;
        // createContentView and both click handlers read them back by the same names, so a renamed
        // key must change in all places.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("message", title);
        data.put("okString", ok);
        data.put("cancelString", cancel);
        data.put("okListener", okListener);
        data.put("cancelListener", cancelListener);

        final PetPopupDialog dialog = new PetPopupDialog(context, null) {
            @Override
            protected View createContentView() {
                HashMap<String, Object> data = (HashMap<String, Object>) getData();
                View contentView = ViewAnimationHelper.safeInflate(getContext(), R.layout.popup_custom_dialog, null);
                ViewAnimationHelper.setTextView(contentView, R.id.text_message, (String) data.get("message"));

                CustomFontButton btnOk = (CustomFontButton) contentView.findViewById(R.id.btn_ok);
                btnOk.setText((String) data.get("okString"));
                btnOk.setTag(this);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the listener runs, and the listener
                        // receives a null dialog and a which value of 0.
                        dismiss();
                        HashMap<String, Object> data = (HashMap<String, Object>) getData();
                        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) data.get("okListener");
                        if (listener != null)
                            listener.onClick(null, 0);
                    }
                });

                CustomFontButton btnCancel = (CustomFontButton) contentView.findViewById(R.id.btn_cancel);
                btnCancel.setText((String) data.get("cancelString"));
                btnCancel.setTag(this);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same order as OK: dismiss first, then the optional cancel listener.
                        dismiss();
                        HashMap<String, Object> data = (HashMap<String, Object>) getData();
                        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) data.get("cancelListener");
                        if (listener != null)
                            listener.onClick(null, 0);
                    }
                });
                return contentView;
            }
        };

        dialog.setData(data);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog showSystemProgress(Context context, String title, String message) {
        // An existing progress dialog is returned as is; the new title and message are ignored
        // until hideSystemProgress clears the field.
        if (systemProgress != null)
            return systemProgress;

        ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(title);
        progress.setMessage(message);
        // Not cancelable, so it stays up until hideSystemProgress dismisses it.
        progress.setCancelable(false);
        // The window type is set before show, because a window's type applies when it is added.
        progress.getWindow().setType(ViewAnimationHelper.getAlertFlag());
        progress.show();
        systemProgress = progress;
        return progress;
    }

    public static PopupMessageDialog showAlertConfirm(BaseActivity activity, boolean hasBackKey, String message, String ok, String cancel,
                                                      DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // The boolean goes to the dialog constructor as hasBackKey; the text is not centered here,
        // unlike showAlertOK.
        PopupMessageDialog dialog = new PopupMessageDialog(activity, activity.popupController, hasBackKey, message);
        dialog.setOKButton(ok, okListener);
        dialog.setCancelButton(cancel, cancelListener);
        dialog.setCenterAlignment(false);
        dialog.show();
        return dialog;
    }

    public static EditTextDialog showAlertEdit(BaseActivity activity, String title, String btnOk, String initialText,
                                               String btnOkText, AlertEditListener resultListener,
                                               int dataId, Object dataObj, String initialText2, String btnOkText2) {

        // dataId and dataObj go to setAdditionalInfo; AlertEditListener's callbacks have matching
        // dataId and dataObj parameters.
        EditTextDialog dialog = new EditTextDialog(activity, activity.popupController, true, title);
        dialog.setEditInfo(btnOk, initialText, btnOkText, resultListener, initialText2, btnOkText2);
        dialog.setAdditionalInfo(dataId, dataObj);
        dialog.show();
        return dialog;
    }

    public static PopupMessageDialog showAlertOK(BaseActivity activity, String message, DialogInterface.OnClickListener okListener) {
        return showAlertOK(activity, true, message, null, okListener);
    }

    public static LoadingDialog showProgress(BaseActivity activity, String message) {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Show Progress : " + activity.toString());
        }

        // Reuses the activity's current loading view; in that case the message argument is not
        // applied.
        LoadingDialog dlg = (LoadingDialog) activity.getLoadingPopupView();
        if (dlg != null) {
            return dlg;
        }

        // A null message picks the constructor without text, leaving any default to LoadingDialog.
        if (message == null) {
            dlg = new LoadingDialog(activity, activity.popupController, false);
        } else {
            dlg = new LoadingDialog(activity, activity.popupController, false, message);
        }
        dlg.show();
        return dlg;
    }

    public static PopupMessageDialog showAlertOK(BaseActivity activity, boolean animated, String message, String ok, DialogInterface.OnClickListener listener) {
        // Same as the confirm builder but with a single OK button and centered text.
        PopupMessageDialog dialog = new PopupMessageDialog(activity, activity.popupController, animated, message);
        dialog.setOKButton(ok, listener);
        dialog.setCenterAlignment(true);
        dialog.show();
        return dialog;
    }

    public static Dialog showSystemAlert(Context context, String title, final DialogInterface.OnClickListener listener) {
        // The OK label comes from the common_button_ok string resource.
        return showSystemAlert(context, title, PetUtils.getResString(R.string.common_button_ok), listener);
    }

    public static Dialog showSystemAlert(Context context, String title, String ok, final DialogInterface.OnClickListener listener) {

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("message", title);
        data.put("okListener", listener);
        data.put("okString", ok);

        final PetPopupDialog dialog = new PetPopupDialog(context, null) {
            @Override
            protected View createContentView() {
                HashMap<String, Object> data = (HashMap<String, Object>) getData();
                View contentView = ViewAnimationHelper.safeInflate(getContext(), R.layout.popup_custom_dialog, null);
                ViewAnimationHelper.setTextView(contentView, R.id.text_message, (String) data.get("message"));

                CustomFontButton btnOk = (CustomFontButton) contentView.findViewById(R.id.btn_ok);
                btnOk.setText((String) data.get("okString"));
                btnOk.setTag(this);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        HashMap<String, Object> data = (HashMap<String, Object>) getData();
                        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) data.get("okListener");
                        if (listener != null)
                            listener.onClick(null, 0);
                    }
                });

                CustomFontButton btnCancel = (CustomFontButton) contentView.findViewById(R.id.btn_cancel);
                // This variant removes the cancel button with GONE, so it takes no space, unlike
                // the invisible one in the two-argument showSystemAlert.
                btnCancel.setVisibility(View.GONE);

                return contentView;
            }
        };

        dialog.setData(data);
        dialog.show();

        return dialog;
    }

    /**
     * Receives an edit dialog's outcome: onAlertEditResult with the new text or
     * onAlertEditCancelled, both with a dataId and data object.
     */
    public interface AlertEditListener {
        void onAlertEditResult(int dataId, Object dataObj, String newText);
        void onAlertEditCancelled(int dataId, Object dataObj);
    }

    public static PopupMessageDialog showAlertConfirm(BaseActivity activity, boolean hasBackKey, String message, int btnOk, int btnCancel,
                                                      DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Resolves both label resource ids to strings with PetUtils.getResString, then delegates
        // to the String overload.
        return showAlertConfirm(activity, hasBackKey, message, PetUtils.getResString(btnOk), PetUtils.getResString(btnCancel), okListener, cancelListener);
    }

    public static PopupMessageDialog showAlertOK(BaseActivity activity, boolean animated, String message, int btnOk, DialogInterface.OnClickListener listener) {
        // Repeats the String showAlertOK body rather than delegating, after resolving the label
        // resource id.
        PopupMessageDialog dialog = new PopupMessageDialog(activity, activity.popupController, animated, message);
        dialog.setOKButton(PetUtils.getResString(btnOk), listener);
        dialog.setCenterAlignment(true);
        dialog.show();
        return dialog;
    }


}
