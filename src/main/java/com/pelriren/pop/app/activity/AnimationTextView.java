/*
 * A TextView that fades in and out without stopping. A background thread, started when the view is
 * built, works out an opacity from elapsed time every 50 ms and posts it to the UI thread through
 * the hosting Activity. The view is its own attach-state listener, so detaching it from the window
 * ends the thread's loop; attaching does nothing.
 */
package com.pelriren.pop.app.activity;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class AnimationTextView extends TextView implements View.OnAttachStateChangeListener {
    public class AnimationThread extends Thread {
        private boolean mIsRunning = false;
        private long mStartTime = 0;
        /**
         * Must be an Activity, since doAnimation casts it to reach runOnUiThread.
         */
        private Context mContext = null;

        public void setContext(Context context)  {
            mContext = context;
        }

        public void run() {
            mIsRunning = true;
            while (mIsRunning) {
                try {
                    doAnimation();
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void doAnimation() {
            // The first frame sets the time origin, so the cycle starts fully transparent.
            if (mStartTime == 0) {
                mStartTime = System.currentTimeMillis();
            }

            long curTime = System.currentTimeMillis();
            // Elapsed milliseconds divided by 3 and wrapped to 0..509, giving one full cycle every
            // 1530 ms; after 900 ms the value is 300.
            final int alpha = (int)((curTime - mStartTime) / 3) % 510;

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Values 0..255 raise opacity to 1.0 and 256..509 lower it again; 300 gives
                    // 210/255, about 0.82.
                    setAlpha(alpha < 256 ? alpha / 255.0f : (510 - alpha) / 255.0f);
                }
            });
        }

        /**
         * The thread is not interrupted, so the loop ends only after its current 50 ms sleep.
         */
        public void exit() {
            mIsRunning = false;
            Log.d("", "Animation thread exit");
        }
    }

    private AnimationThread mThread = null;

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AnimationTextView(Context context) {
        super(context);

        init(context);
    }

    public void onViewAttachedToWindow(View v) {
    }

    public void onViewDetachedFromWindow(View v) {
        if (mThread != null) {
            mThread.exit();
        }
    }

    /**
     * Both constructors call this, so every instance starts its own thread at once, before it is
     * attached to a window.
     */
    private void init(Context context) {
        mThread = new AnimationThread();
        mThread.setContext(context);
        mThread.start();
        addOnAttachStateChangeListener(this);
    }
}
