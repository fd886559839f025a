/*
 * Orders Wi-Fi list rows by their "level" entry, highest first. For levels -40 and -70, compare
 * returns -70 - (-40) = -30, so the -40 row sorts ahead.
 */
package com.zalletia.belnenex;

import java.util.Comparator;
import java.util.HashMap;

class SignalLevelComparator implements Comparator<HashMap<String, Object>> {
    final AutoConnectWifiActivity activity;

    SignalLevelComparator(AutoConnectWifiActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(HashMap<String, Object> h1, HashMap<String, Object> h2) {
        return ((Integer) h2.get("level")).intValue() - ((Integer) h1.get("level")).intValue();
    }
}
