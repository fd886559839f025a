package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jcast.client.R;
import com.zalletia.belnenex.ContextApp;

import remote.control.protocol.ListenerSocket;

/**
 * Remote control: two touch pads, home, back, the keyboard screen, the box's apps, and two
 * quick-launch buttons for apps of the box chosen from a panel. The box opens the keyboard screen
 * with message code 1536 on port 12305.
 */
public class NewRemoteMainActivity extends Activity
        implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /** Volume bar start value, read by AirMouseActivity. */
    public static int volumeProgress;

    /** The inputs to the box. */
    RemoteController homeButton;
    /** Primary and secondary touch pads. */
    View deviceIp;
    View keyThread;
    /** Posts the keyboard task to the UI thread. */
    View hiddenEditText;
    /** The pick button whose panel is open; clicked again after an uninstall. */
    View udpSocket;

    /** The box's apps for the panel. */
    AppsInfoManager floatingWindowHelper;
    AppListAdapter getOutButton;
    /** App panel, its loading view, and whether the list is still loading. */
    Dialog rightPanel;
    View hideAnimation;
    boolean uiHandler;

    /** True while the panel chooses the first quick-launch app, false for the second. */
    boolean paintView;
    /** Packages of the two quick-launch apps, and their labels. */
    String penMode;
    String penDialog;
    TextView accelerometerSensor;
    TextView gyroSensor;
    SharedPreferences floatingLayoutParams;

    private ImageView primaryArrow;
    private ImageView secondaryArrow;
    private ImageView launchImage;
    private ListenerSocket keyBoardListener;
    private boolean appsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_remote_main);

        homeButton = new RemoteController((ContextApp) getApplication());
        homeButton.setMouseMode(0);
        homeButton.setScale(1.5F, 1.5F);

        deviceIp = findViewById(R.id.new_remote_pad0);
        keyThread = findViewById(R.id.new_remote_pad1);
        deviceIp.setOnTouchListener(new TouchPadTouchListener(this));
        keyThread.setOnTouchListener(new TouchPadSecondaryTouchListener(this));
        primaryArrow = (ImageView) findViewById(R.id.new_remote_arrow0);
        secondaryArrow = (ImageView) findViewById(R.id.new_remote_arrow1);
        launchImage = (ImageView) findViewById(R.id.new_remote_launch);
        hiddenEditText = findViewById(R.id.new_remote_root);

        floatingLayoutParams = getPreferences(0);
        penMode = floatingLayoutParams.getString("user_key0", "");
        penDialog = floatingLayoutParams.getString("user_key1", "");
        accelerometerSensor = (TextView) findViewById(R.id.new_remote_app0);
        gyroSensor = (TextView) findViewById(R.id.new_remote_app1);
        if (penMode.length() > 0)
            accelerometerSensor.setText(floatingLayoutParams.getString("APP_NAME0", penMode));
        if (penDialog.length() > 0)
            gyroSensor.setText(floatingLayoutParams.getString("APP_NAME1", penDialog));

        int[] clickable = {R.id.new_remote_app0, R.id.new_remote_app1, R.id.new_remote_pick0,
                R.id.new_remote_pick1, R.id.new_remote_home, R.id.new_remote_back,
                R.id.new_remote_keyboard, R.id.new_remote_apps};
        for (int id : clickable)
            findViewById(id).setOnClickListener(this);

        floatingWindowHelper = new AppsInfoManager();
        floatingWindowHelper.setListener(new AppsLoadedCallback(this));
        getOutButton = new AppListAdapter(floatingWindowHelper, this);
        rightPanel = new Dialog(this, R.style.Dialog);
        rightPanel.setContentView(R.layout.new_remote_app_panel);
        hideAnimation = rightPanel.findViewById(R.id.new_remote_app_loading);
        GridView grid = (GridView) rightPanel.findViewById(R.id.new_remote_app_grid);
        grid.setAdapter(getOutButton);
        grid.setOnItemClickListener(new AppSelectListener(this));
        grid.setOnItemLongClickListener(this);
        rightPanel.findViewById(R.id.new_remote_app_close).setOnClickListener(new DismissDialogListener(this));

        keyBoardListener = new ListenerSocket(12305, "keyBoardListenerSocket");
        keyBoardListener.setListener(new DeviceMessageListener(this));
        keyBoardListener.start();
    }

    @Override
    protected void onDestroy() {
        keyBoardListener.stop();
        floatingWindowHelper.stop();
        if (rightPanel.isShowing())
            rightPanel.dismiss();
        super.onDestroy();
    }

    protected void openActivity(Class<?> pClass) {
        Intent intent = new Intent(this, pClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /** The first touch on a pad fades its arrow out. */
    void onPrimaryPadTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && primaryArrow.getVisibility() == View.VISIBLE) {
            Animation fade = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
            fade.setAnimationListener(new ImageHideAnimationListener(this, primaryArrow));
            primaryArrow.startAnimation(fade);
        }
    }

    void onSecondaryPadTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && secondaryArrow.getVisibility() == View.VISIBLE) {
            Animation fade = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
            fade.setAnimationListener(new ImageHideAnimationListener2(this, secondaryArrow));
            secondaryArrow.startAnimation(fade);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_remote_app0:
                if (penMode.length() > 0) {
                    startApp(penMode);
                    break;
                }
                onClick(findViewById(R.id.new_remote_pick0));
                break;
            case R.id.new_remote_app1:
                if (penDialog.length() > 0) {
                    startApp(penDialog);
                    break;
                }
                onClick(findViewById(R.id.new_remote_pick1));
                break;
            case R.id.new_remote_pick0:
            case R.id.new_remote_pick1:
                paintView = v.getId() == R.id.new_remote_pick0;
                udpSocket = v;
                showAppPanel();
                break;
            case R.id.new_remote_home:
                homeButton.sendKey(3);
                break;
            case R.id.new_remote_back:
                homeButton.sendKey(4);
                break;
            case R.id.new_remote_keyboard:
                openActivity(KeyboardActivity.class);
                break;
            case R.id.new_remote_apps:
                openActivity(AppsHelperActivity.class);
                break;
        }
    }

    /** Shows the panel; the list is fetched when it is first opened, and again after an uninstall. */
    private void showAppPanel() {
        if (!appsRequested) {
            appsRequested = true;
            uiHandler = true;
            floatingWindowHelper.loadAppsInfo(this, true);
        } else if (floatingWindowHelper.apps.isEmpty()) {
            uiHandler = true;
        }
        hideAnimation.setVisibility(uiHandler ? View.VISIBLE : View.GONE);
        rightPanel.show();
    }

    private void startApp(String packageName) {
        homeButton.sendCommand("STARTAPPEVNET", packageName);
        launchImage.setVisibility(View.VISIBLE);
        Animation fade = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
        fade.setAnimationListener(new ViewHideClearAnimationListener(this, launchImage));
        launchImage.startAnimation(fade);
    }

    /** A long press on a user app of the panel offers to uninstall it. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AppsInfoManager.AppInfo app = (AppsInfoManager.AppInfo) getOutButton.getItem(position);
        if (app.type == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(app.label)
                    .setMessage(String.format(getString(R.string.uninstall_tip), app.label))
                    .setPositiveButton(R.string.yes, new DialogConfirmListener(this,
                            "uninstallApp\r\n" + app.packageName + "\r\n\r\n"))
                    .setNegativeButton(R.string.cancel, new DialogCancelListener(this))
                    .show();
        }
        return true;
    }
}
