/*
 * Resets ParseTestSupport before the app's own onCreate runs, and turns on function interception
 * only after it returns.
 */
package com.pelriren.pop.app;

import com.parse.ParseTestSupport;

/** The app's own Application, started afresh for each test. */
public class TestPopApplication extends PopApplication {

    @Override
    public void onCreate() {
        ParseTestSupport.reset();
        super.onCreate();
        ParseTestSupport.interceptFunctions();
    }
}
