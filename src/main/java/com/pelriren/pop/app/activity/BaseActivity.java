/*
 * Activity base that sets scaledDensity to screen width over 480 before inflating any layout, so
 * sp sizes scale with width: a 1080-pixel-wide screen gives 2.25.
 */
package com.pelriren.pop.app.activity;

import android.app.Activity;
import android.util.DisplayMetrics;

public class BaseActivity extends Activity {
    /**
     * Null until setContentView runs; InboxActivity reads it to size images.
     */
    public DisplayMetrics mDisplayMetrics = null;

    @Override
    public void setContentView(int layoutResID) {
        mDisplayMetrics = getResources().getDisplayMetrics();
        mDisplayMetrics.scaledDensity = mDisplayMetrics.widthPixels / 480.0f;
        super.setContentView(layoutResID);
    }
}
