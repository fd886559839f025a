/*
 * attach gives each of the dialog's six colour views and three size views its own listener, with
 * colorFlag true for colour and false for size. A click passes the view's id to
 * RemoteMainActivity: first to setPenOption with the flag, then to setPenColor or setPenSize.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Dialog;
import android.view.View;

import com.jcast.client.R;

/** Joins the pen dialog's colour and size views to the screen's pen setters. */
class PenSetClickListener implements View.OnClickListener {
    static final int[] COLOR_IDS = {R.id.bcb_back_color_11, R.id.bcb_back_color_12, R.id.bcb_back_color_13,
            R.id.bcb_back_color_14, R.id.bcb_back_color_15, R.id.bcb_back_color_16};
    static final int[] SIZE_IDS = {R.id.bsb_back_size_01, R.id.bsb_back_size_02, R.id.bsb_back_size_03};

    final RemoteMainActivity activity;
    /**
     * True for colour views, false for size views.
     */
    final boolean colorFlag;

    PenSetClickListener(RemoteMainActivity activity, boolean colorFlag) {
        this.activity = activity;
        this.colorFlag = colorFlag;
    }

    static void attach(RemoteMainActivity activity, Dialog dialog) {
        for (int id : COLOR_IDS)
            dialog.findViewById(id).setOnClickListener(new PenSetClickListener(activity, true));
        for (int id : SIZE_IDS)
            dialog.findViewById(id).setOnClickListener(new PenSetClickListener(activity, false));
    }

    @Override
    public void onClick(View v) {
        // setPenOption runs on every click, before the colour or size setter.
        activity.setPenOption(v.getId(), colorFlag);
        if (colorFlag)
            activity.setPenColor(v.getId());
        else
            activity.setPenSize(v.getId());
    }
}
