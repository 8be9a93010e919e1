/*
 * Keeps at most one app-wide progress dialog in a static field, showing and dismissing it on the
 * activity's UI thread. showDialog dismisses any dialog already showing first, so a second call
 * replaces the dialog rather than stacking it. Both methods return at once when the activity is
 * null or finishing.
 */
package com.quanora.framework.pahybrid.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.quanora.framework.pahybrid.PAHappy;

public class GlobalDialog {
    /**
     * Both methods here read and write it only inside runOnUiThread runnables.
     */
    public static ProgressDialog mGlobalDialog = null;

    public static void closeDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mGlobalDialog != null && mGlobalDialog.isShowing()) {
                        mGlobalDialog.dismiss();
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    // Clearing in finally drops the reference even when dismiss throws, so the
                    // next showDialog starts from null.
                    mGlobalDialog = null;
                }
            }
        });
    }

    public static void showDialog(final Activity activity, final String title, final String msg) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mGlobalDialog != null && mGlobalDialog.isShowing()) {
                        mGlobalDialog.dismiss();
                    }
                } catch (Exception e) {
                } finally {
                    mGlobalDialog = null;
                }
                mGlobalDialog = ProgressDialog.show(activity, title, msg);
                mGlobalDialog.setCanceledOnTouchOutside(false);
                mGlobalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // While resources are flagged as modified, returning true for the back key
                        // consumes it, so the dialog cannot be backed out of. Otherwise every key
                        // passes through.
                        if (PAHappy.getInstance().isResourceModified()) {
                            return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
                        }
                        return false;
                    }
                });
            }
        });
    }
}
