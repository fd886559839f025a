package com.zalletia.belnenex;

import android.content.DialogInterface;

/**
 * Cancelling, rather than dismissing, also fires any cancel listener the dialog has.
 */
class CancelClickListener4 implements DialogInterface.OnClickListener {
    final ProFileActivity activity;

    CancelClickListener4(ProFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
