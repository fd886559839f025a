// Stand-in for the outside Wi-Fi helper library wifi.connector.util.WifiConnector (no registry serves it): the members AutoConnectWifiActivity uses, done through WifiManager.
package wifi.connector.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiConnector {

    /** The security of a network as one word: OPEN, WEP, PSK or EAP. */
    public static class WifiSecurity {
        public static final String OPEN = "OPEN";
        public static final String WEP = "WEP";
        public static final String PSK = "PSK";
        public static final String EAP = "EAP";

        public static String getSecurity(ScanResult result) {
            String c = result.capabilities == null ? "" : result.capabilities;
            if (c.contains("WEP")) {
                return WEP;
            } else if (c.contains("EAP")) {
                return EAP;
            } else if (c.contains("PSK") || c.contains("WPA") || c.contains("SAE")) {
                return PSK;
            }
            return OPEN;
        }

        public static boolean isOpen(String security) {
            return OPEN.equals(security);
        }

        static String getSecurity(WifiConfiguration config) {
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                return PSK;
            }
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                    || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                return EAP;
            }
            return config.wepKeys != null && config.wepKeys[0] != null ? WEP : OPEN;
        }
    }

    private static String quoted(String s) {
        return "\"" + s + "\"";
    }

    /** The phone's saved configuration for this network and security, or null. */
    public static WifiConfiguration findConfiguration(WifiManager wm, ScanResult result, String security) {
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        String ssid = quoted(result.SSID);
        for (WifiConfiguration config : configs) {
            if ((ssid.equals(config.SSID) || result.SSID.equals(config.SSID))
                    && security.equals(WifiSecurity.getSecurity(config))) {
                return config;
            }
        }
        return null;
    }

    /**
     * Saves a configuration for the network (password null for an open one), keeping at most
     * numOpenNetworksKept open networks, and joins it. False if the phone refused it.
     */
    public static boolean connectWifi(Context context, WifiManager wm, ScanResult result, String password,
            int numOpenNetworksKept) {
        String security = WifiSecurity.getSecurity(result);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(result.SSID);
        config.BSSID = result.BSSID;
        if (WifiSecurity.isOpen(security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            trimOpenNetworks(wm, numOpenNetworksKept - 1);
        } else if (WifiSecurity.WEP.equals(security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            int n = password == null ? 0 : password.length();
            boolean hex = (n == 10 || n == 26 || n == 58) && password.matches("[0-9A-Fa-f]*");
            config.wepKeys[0] = hex ? password : quoted(password);
            config.wepTxKeyIndex = 0;
        } else {
            config.allowedKeyManagement.set(WifiSecurity.EAP.equals(security)
                    ? WifiConfiguration.KeyMgmt.WPA_EAP : WifiConfiguration.KeyMgmt.WPA_PSK);
            boolean hex = password != null && password.length() == 64 && password.matches("[0-9A-Fa-f]*");
            config.preSharedKey = hex ? password : quoted(password);
        }
        int id = wm.addNetwork(config);
        if (id == -1) {
            return false;
        }
        boolean ok = wm.enableNetwork(id, true);
        wm.saveConfiguration();
        wm.reconnect();
        return ok;
    }

    private static void trimOpenNetworks(WifiManager wm, int keep) {
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        List<WifiConfiguration> open = new ArrayList<WifiConfiguration>();
        for (WifiConfiguration config : configs) {
            if (WifiSecurity.OPEN.equals(WifiSecurity.getSecurity(config))) {
                open.add(config);
            }
        }
        for (int i = 0; i < open.size() - Math.max(keep, 0); i++) {
            wm.removeNetwork(open.get(i).networkId);
        }
    }
}
