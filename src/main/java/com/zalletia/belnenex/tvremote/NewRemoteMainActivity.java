/*
 * onCreate wires the pads, buttons and app panel, reads the two quick-launch packages from this
 * activity's preferences, and starts a ListenerSocket on 12305 whose DeviceMessageListener
 * receives the box's messages. onDestroy stops that socket and the app loader. Every button goes
 * through onClick: a quick-launch button with a saved package sends STARTAPPEVNET through
 * controller, and one without acts as its pick button, which opens the panel. The package-private
 * fields are within reach of the listener classes built here.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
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
    RemoteController controller;
    /** Primary and secondary touch pads. */
    View primaryPad;
    View secondaryPad;
    /** Posts the keyboard task to the UI thread. */
    View rootView;
    /** The pick button whose panel is open; clicked again after an uninstall. */
    View pickButton;

    /** The box's apps for the panel. */
    AppsInfoManager appsInfo;
    /**
     * Adapter over appsInfo whose items are AppsInfoManager.AppInfo, as onItemLongClick casts
     * them.
     */
    AppListAdapter appListAdapter;
    /** App panel, its loading view, and whether the list is still loading. */
    Dialog appPanel;
    View appsLoadingView;
    /**
     * Set true by showAppPanel before a load; it decides whether the loading view shows.
     */
    boolean appsLoading;

    /** True while the panel chooses the first quick-launch app, false for the second. */
    boolean pickingFirstApp;
    /** Packages of the two quick-launch apps, and their labels. */
    String firstAppPackage;
    String secondAppPackage;
    TextView firstAppLabel;
    TextView secondAppLabel;
    /**
     * Private to this activity: user_key0 and user_key1 hold the packages, APP_NAME0 and APP_NAME1
     * their labels.
     */
    SharedPreferences quickLaunchPrefs;

    private ImageView primaryArrow;
    private ImageView secondaryArrow;
    private ImageView launchImage;
    private ListenerSocket keyBoardListener;
    /**
     * True after the first load request, so reopening the panel does not fetch the list again.
     */
    private boolean appsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_remote_main);

        controller = new RemoteController((ContextApp) getApplication());
        // Mode 0, relative: the pads move the box's cursor.
        controller.setMouseMode(0);
        // Phone movement is multiplied by 1.5 and then by the box/phone size ratio once the box's
        // size is known.
        controller.setScale(1.5F, 1.5F);

        primaryPad = findViewById(R.id.new_remote_pad0);
        secondaryPad = findViewById(R.id.new_remote_pad1);
        primaryPad.setOnTouchListener(new TouchPadTouchListener(this));
        secondaryPad.setOnTouchListener(new TouchPadSecondaryTouchListener(this));
        primaryArrow = (ImageView) findViewById(R.id.new_remote_arrow0);
        secondaryArrow = (ImageView) findViewById(R.id.new_remote_arrow1);
        launchImage = (ImageView) findViewById(R.id.new_remote_launch);
        rootView = findViewById(R.id.new_remote_root);

        quickLaunchPrefs = getPreferences(MODE_PRIVATE);
        // An empty string means no app is chosen; the length checks below and in onClick rely on
        // it.
        firstAppPackage = quickLaunchPrefs.getString("user_key0", "");
        secondAppPackage = quickLaunchPrefs.getString("user_key1", "");
        firstAppLabel = (TextView) findViewById(R.id.new_remote_app0);
        secondAppLabel = (TextView) findViewById(R.id.new_remote_app1);
        // The label falls back to the package name when no name was saved.
        if (firstAppPackage.length() > 0)
            firstAppLabel.setText(quickLaunchPrefs.getString("APP_NAME0", firstAppPackage));
        if (secondAppPackage.length() > 0)
            secondAppLabel.setText(quickLaunchPrefs.getString("APP_NAME1", secondAppPackage));

        int[] clickable = {R.id.new_remote_app0, R.id.new_remote_app1, R.id.new_remote_pick0,
                R.id.new_remote_pick1, R.id.new_remote_home, R.id.new_remote_back,
                R.id.new_remote_keyboard, R.id.new_remote_apps};
        // All eight views share onClick, which dispatches on the view id.
        for (int id : clickable)
            findViewById(id).setOnClickListener(this);

        appsInfo = new AppsInfoManager();
        // The callback is set before any load can start.
        appsInfo.setListener(new AppsLoadedCallback(this));
        appListAdapter = new AppListAdapter(appsInfo, this);
        appPanel = new Dialog(this, R.style.Dialog);
        appPanel.setContentView(R.layout.new_remote_app_panel);
        appsLoadingView = appPanel.findViewById(R.id.new_remote_app_loading);
        GridView grid = (GridView) appPanel.findViewById(R.id.new_remote_app_grid);
        grid.setAdapter(appListAdapter);
        grid.setOnItemClickListener(new AppSelectListener(this));
        grid.setOnItemLongClickListener(this);
        appPanel.findViewById(R.id.new_remote_app_close).setOnClickListener(new DismissDialogListener(this));

        // The socket stays open for the activity's life and is stopped in onDestroy.
        keyBoardListener = new ListenerSocket(12305, "keyBoardListenerSocket");
        keyBoardListener.setListener(new DeviceMessageListener(this));
        keyBoardListener.start();
    }

    @Override
    protected void onDestroy() {
        // Stopped first, so box messages stop arriving before the rest is torn down.
        keyBoardListener.stop();
        appsInfo.stop();
        // Dismissing an open panel keeps its window from outliving the activity.
        if (appPanel.isShowing())
            appPanel.dismiss();
        super.onDestroy();
    }

    protected void openActivity(Class<?> pClass) {
        Intent intent = new Intent(this, pClass);
        // An instance already in the task is brought forward and the activities above it are
        // closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /** The first touch on a pad fades its arrow out. */
    void onPrimaryPadTouch(MotionEvent event) {
        // The fade starts only on a finger down while the arrow is still visible.
        if (event.getAction() == MotionEvent.ACTION_DOWN && primaryArrow.getVisibility() == View.VISIBLE) {
            Animation fade = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
            fade.setAnimationListener(new ImageHideAnimationListener(this, primaryArrow));
            primaryArrow.startAnimation(fade);
        }
    }

    void onSecondaryPadTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && secondaryArrow.getVisibility() == View.VISIBLE) {
            Animation fade = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
            fade.setAnimationListener(new SecondaryPadArrowHideListener(this, secondaryArrow));
            secondaryArrow.startAnimation(fade);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_remote_app0:
                // The break is inside the if: with no saved package, control goes on to the pick
                // handling below.
                if (firstAppPackage.length() > 0) {
                    startApp(firstAppPackage);
                    break;
                }
                // Handing the pick view to onClick sets pickingFirstApp and pickButton exactly as
                // a real tap would.
                onClick(findViewById(R.id.new_remote_pick0));
                break;
            case R.id.new_remote_app1:
                if (secondAppPackage.length() > 0) {
                    startApp(secondAppPackage);
                    break;
                }
                onClick(findViewById(R.id.new_remote_pick1));
                break;
            case R.id.new_remote_pick0:
            case R.id.new_remote_pick1:
                // One case serves both pick buttons; the id decides which quick-launch slot the
                // choice fills.
                pickingFirstApp = v.getId() == R.id.new_remote_pick0;
                pickButton = v;
                showAppPanel();
                break;
            case R.id.new_remote_home:
                controller.sendKey(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.new_remote_back:
                controller.sendKey(KeyEvent.KEYCODE_BACK);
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
        // Only the first opening sends a request; a later opening with an empty list shows the
        // loading view again without a new request.
        if (!appsRequested) {
            appsRequested = true;
            appsLoading = true;
            appsInfo.loadAppsInfo(this, true);
        } else if (appsInfo.apps.isEmpty()) {
            appsLoading = true;
        }
        appsLoadingView.setVisibility(appsLoading ? View.VISIBLE : View.GONE);
        appPanel.show();
    }

    private void startApp(String packageName) {
        // The package goes as the body; the launch image then shows and fades out.
        controller.sendCommand("STARTAPPEVNET", packageName);
        launchImage.setVisibility(View.VISIBLE);
        Animation fade = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
        fade.setAnimationListener(new ViewHideClearAnimationListener(this, launchImage));
        launchImage.startAnimation(fade);
    }

    /** A long press on a user app of the panel offers to uninstall it. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AppsInfoManager.AppInfo app = (AppsInfoManager.AppInfo) appListAdapter.getItem(position);
        // Only type 0 apps get the uninstall dialog; for any other app the long press is still
        // consumed.
        if (app.type == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(app.label)
                    .setMessage(String.format(getString(R.string.uninstall_tip), app.label))
                    .setPositiveButton(R.string.yes, new DialogConfirmListener(this,
                            "uninstallApp\r\n" + app.packageName + "\r\n\r\n"))
                    .setNegativeButton(R.string.cancel, new DialogCancelListener(this))
                    .show();
        }
        // Returning true consumes the long press, so the grid's item click does not also fire.
        return true;
    }
}
