/*
 * Shows the splash layout and records the screen width and height in Global. After SPLASH_TIME_OUT
 * milliseconds it loads the saved preferences to choose the next screen: a signed-in state leads
 * to HomeActivity, and any other state leads to SignupActivity. The splash then finishes, so it is
 * not kept on the back stack.
 */
package com.pelriren.pop.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.Global;

public class SplashActivity extends BaseActivity {

	// Splash screen timer
	private static int SPLASH_TIME_OUT = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The screen size is stored once here so that other screens can read it from Global.
		Global.ScreenWidth = mDisplayMetrics.widthPixels;
		Global.ScreenHeight = mDisplayMetrics.heightPixels;

        final Activity activity = this;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
                Global.loadPreferences(activity);
                if( Global.IsSigned ) {
                    Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                    activity.startActivity(i);
                }
                else {
                    // send to Sign Up activity screen
                    Intent i = new Intent(SplashActivity.this, SignupActivity.class );
                    startActivity(i);
                }

                finish();
			}
		}, SPLASH_TIME_OUT);
	}

}
