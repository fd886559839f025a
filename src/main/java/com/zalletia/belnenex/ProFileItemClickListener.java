/*
 * When an item is tapped, sends a start-app event for the package at the same position in
 * remoteData.apps and then finishes the activity. The adapter's positions must therefore match
 * that list.
 */
package com.zalletia.belnenex;

import android.view.View;
import android.widget.AdapterView;

class ProFileItemClickListener implements AdapterView.OnItemClickListener {
    final ProFileActivity activity;

    ProFileItemClickListener(ProFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.activity.sendStartAppEvent(this.activity.remoteData.apps.get(position).packageName);
        this.activity.finish();
    }
}
