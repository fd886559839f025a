/*
 * Dialog button handler for ProFileActivity that just cancels the dialog and changes nothing in
 * the activity.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;

class ProFileCancelClickListener implements DialogInterface.OnClickListener {
    final ProFileActivity activity;

    ProFileCancelClickListener(ProFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
