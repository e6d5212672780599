/*
 * Common contract for the app's dialog wrappers: show, lazy initialize, hide and a showing check.
 * It also gives a default Close listener.
 */
package com.solvoto.free_retrieve_prod_2547.dialogs;

import android.content.DialogInterface;

public interface DialogHelper {

    public void show();

    public void initialize();

    public void hide();

    public boolean isShowing();

    /**
     * Dismisses the dialog that was clicked, which also runs any dismiss listener the helper set
     * on it.
     */
    public static final DialogInterface.OnClickListener DEFAULT_ONCLICK_LISTENER
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i) {
            dialog.dismiss();
        }
    };
}
