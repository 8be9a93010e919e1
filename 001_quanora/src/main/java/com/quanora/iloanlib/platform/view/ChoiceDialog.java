/*
 * Shows a centred dialog, built from a fixed layout, with a title and two buttons, and can replace
 * the layout's default title and button text. Callers build it, register a listener that sends
 * right and left button clicks to separate callbacks, then call show. Calling cancel closes the
 * dialog and drops its reference. Back-key and outside-touch dismissal can also be set.
 */
package com.quanora.iloanlib.platform.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.utils.CommonUtil;

/**
 * 带标题和左右两个按钮的选择对话框，文案可更改
 */
public class ChoiceDialog{

    private Dialog dialog;
    public ChoiceDialog(Activity mActivity){
        this(mActivity, null, null, null);
    }
    /**
     * A null or empty string keeps the layout's own text, so the one-argument constructor shows
     * the layout defaults unchanged.
     */
    public ChoiceDialog(Activity mActivity,String title,String leftbtn , String rightbtn) {
        dialog = CommonUtil.createDialog(R.layout.iloan_safe_exit_dialog, mActivity, "center");

        if (!TextUtils.isEmpty(title)) {
            ((TextView) dialog.findViewById(R.id.dialog_title))
                    .setText(title);
        }
        if (!TextUtils.isEmpty(leftbtn)) {
            ((Button) dialog.findViewById(R.id.bt_normal_dialog_cancle))
                    .setText(leftbtn);
        }

        if (!TextUtils.isEmpty(rightbtn)) {
            ((Button) dialog.findViewById(R.id.bt_normal_dialog_ok))
                    .setText(rightbtn);
        }

    }
    
    /**
     * A null listener leaves any earlier click handlers in place. The ok button id maps to the
     * right callback and the cancel id to the left. Neither handler closes the dialog; the caller
     * must call cancel.
     */
    public void setOnDialogButtonClickedListener(final OnDialogButtonClickedListener onDialogButtonClicked) {
    	if(onDialogButtonClicked!=null){
	    	dialog.findViewById(R.id.bt_normal_dialog_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDialogButtonClicked.onRightBtnClicked(v);
				}
			});
	    	dialog.findViewById(R.id.bt_normal_dialog_cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDialogButtonClicked.onLeftBtnClicked(v);
				}
			});
    	}
    }

    public interface OnDialogButtonClickedListener{
    	void onRightBtnClicked(View view);
    	void onLeftBtnClicked(View view);
    }
    public void show() {
        // Skipping when already showing keeps repeated calls from showing the dialog twice.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Cancels only a showing dialog. It then clears the reference, so a later show call does
     * nothing.
     */
    public void cancel() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
    }

    public void setCanceledOnTouchOutside(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    /**
     * Returning true consumes the back key, so passing false stops back from dismissing the
     * dialog. Other keys return false and get default handling. This replaces any key listener set
     * earlier.
     */
    public void setCanceledOnKeyBack(final boolean cancelable) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return !cancelable;
                }
                return false;
            }
        });
    }

}
