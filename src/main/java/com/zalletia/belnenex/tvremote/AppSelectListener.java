package com.zalletia.belnenex.tvremote;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.zalletia.escreen.util.AppLog;

/**
 * 快捷应用选择监听器。
 *
 * <p>用户在应用列表中点击一项后：</p>
 * <ol>
 *   <li>从 {@code appsInfo.apps} 按 position 取出该项的包名和显示名。</li>
 *   <li>根据 {@code pickingFirstApp} 决定写入第一个还是第二个快捷按钮：
 *       <ul>
 *         <li>pickingFirstApp=true：写入 {@code firstAppPackage}，更新 {@code firstAppLabel} 文字，
 *             持久化到 SharedPreferences key "user_key0" / "APP_NAME0"。</li>
 *         <li>pickingFirstApp=false：写入 {@code secondAppPackage}，更新 {@code secondAppLabel} 文字，
 *             持久化到 "user_key1" / "APP_NAME1"。</li>
 *       </ul>
 *   </li>
 *   <li>{@code appPanel.dismiss()} 关闭面板。</li>
 * </ol>
 */
class AppSelectListener implements AdapterView.OnItemClickListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    AppSelectListener(NewRemoteMainActivity activity) {
        this.activity = activity;
    }

    /* ──────────────────────────── 接口实现 ──────────────────────────── */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position must index appsInfo.apps in the list's order. A position outside
        // the list throws here.
        AppLog.log("onItemClick " + activity.appsInfo.apps.get(position).packageName);

        // 获取用户选中的应用包名和显示名
        String pkgName = activity.appsInfo.apps.get(position).packageName;
        String appName = activity.appsInfo.apps.get(position).label;

        SharedPreferences.Editor editor;
        // pickingFirstApp picks the slot: true is the first quick button, false is the second.
        if (activity.pickingFirstApp) {
            // 第一个快捷按钮
            activity.firstAppPackage = pkgName;
            activity.firstAppLabel.setText(appName);
            AppLog.log("mUserKey0 " + activity.firstAppPackage);
            editor = activity.quickLaunchPrefs.edit();
            // The key names are paired per slot: user_key0/APP_NAME0 for the first,
            // user_key1/APP_NAME1 for the second.
            editor.putString("user_key0", pkgName);
            editor.putString("APP_NAME0", appName);
            // commit writes synchronously on the UI thread. Its boolean result is ignored.
            editor.commit();
        } else {
            // 第二个快捷按钮
            activity.secondAppPackage = pkgName;
            activity.secondAppLabel.setText(appName);
            AppLog.log("mUserKey1 " + activity.secondAppPackage);
            editor = activity.quickLaunchPrefs.edit();
            // This slot uses the suffix 1, so the two saved choices never overwrite each other.
            editor.putString("user_key1", pkgName);
            editor.putString("APP_NAME1", appName);
            editor.commit();
        }
        // The panel closes only after the choice is stored.
        activity.appPanel.dismiss();
    }
}
