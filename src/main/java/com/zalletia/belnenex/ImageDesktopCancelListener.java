/*
 * A dialog button listener that cancels the dialog it was clicked in, whichever button was
 * pressed.
 */
package com.zalletia.belnenex;

import android.content.DialogInterface;

/**
 * 
 *取消对话框的监听器
 */
class ImageDesktopCancelListener implements DialogInterface.OnClickListener {
    final ImageControl control;

    ImageDesktopCancelListener(ImageControl control) {
        this.control = control;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();

    }
}
