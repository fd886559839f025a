package com.zalletia.remotedebug;

import android.app.Application;

/** The application base that ContextApp extends. */
public class BaseApplication extends Application {
}
