/*
 * Sets up the Parse client once per process, before any activity is created, using the app id,
 * client key and server address held in Global.
 */
package com.pelriren.pop.app;

import android.app.Application;

import com.parse.Parse;
import com.pelriren.pop.app.base.Global;

/**
 * The app's start: connects Parse to the server that Global names before any screen runs.
 */
public class PopApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Global.PARSE_APP_ID)
                .clientKey(Global.PARSE_CLIENT_KEY)
                .server(Global.PARSE_SERVER_URL)
                .build());
    }
}
