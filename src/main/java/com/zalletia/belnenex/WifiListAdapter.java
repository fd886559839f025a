/*
 * Renders Wi-Fi list rows from the activity's networkList. On top of SimpleAdapter's binding it
 * sets the signal icon's level, an encrypted or empty lock state, and a click listener that
 * carries the row's position.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.jcast.client.R;

import java.util.HashMap;
import java.util.List;

class WifiListAdapter extends SimpleAdapter {
    final AutoConnectWifiActivity activity;

    WifiListAdapter(AutoConnectWifiActivity activity, Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only a missing row is inflated.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem, null);
        }
        ImageView signalIcon = (ImageView) convertView.findViewById(R.id.connect);
        ImageView lockImage = (ImageView) convertView.findViewById(R.id.lock);
        // "level" is parsed from its string form and mapped by the activity's toSignalLevel before
        // it is set as the icon's image level.
        int level = Integer.parseInt(this.activity.networkList.get(position).get("level").toString());
        String capabilities = this.activity.networkList.get(position).get("capabilites").toString();
        signalIcon.setImageLevel(this.activity.toSignalLevel(level));
        signalIcon.setImageResource(R.drawable.wifi_signal_open);
        lockImage.setImageResource(R.drawable.wifi_signal);
        // Rows whose capabilities text contains WEP or WPA (WPA also matches WPA2) get the
        // encrypted state.
        lockImage.setImageState(capabilities.contains("WEP") || capabilities.contains("WPA") ? AutoConnectWifiActivity.STATE_ENCRYPTED : AutoConnectWifiActivity.EMPTY_STATE, true);
        convertView.setOnClickListener(new NetworkItemClickListener(this, position));
        // The prepared view is passed as convertView, so SimpleAdapter binds the mapped fields
        // onto it instead of creating a new row.
        return super.getView(position, convertView, parent);
    }
}
