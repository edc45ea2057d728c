/*
 * Application subclass that starts XLog logging at launch and holds the selected box number.
 */
package com.app.devlib.app;

import android.app.Application;

import com.elvishew.xlog.XLog;

public class App extends Application {

    public static String selectBoxDeviceNo;

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.init();
    }
}
