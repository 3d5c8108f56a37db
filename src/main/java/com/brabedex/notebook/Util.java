/*
 * Static helpers: one shows a short toast from any thread, the other closes a shared dialog.
 */
package com.brabedex.notebook;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

public class Util {
    private static Dialog mDialog;

    /**
     * runOnUiThread runs the toast at once on the main thread, otherwise queues it there.
     */
    public static void toastMessage(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
