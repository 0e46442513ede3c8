/*
 * Gives any view press feedback and a click action. A touch listener only changes the view's
 * alpha, and a separate click listener runs the action, so the two never compete for the event.
 */
package com.pelriren.pop.app.base;

import android.view.MotionEvent;
import android.view.View;

/**
 * Makes any view a button: it dims to the pressed alpha while touched and runs the action on a
 * click. Alphas are in percent; 0 leaves the view's alpha alone.
 */
public class UITouchButton {

    public static void applyEffect(View view, int effect, final int normalAlpha, final int focusAlpha, final Runnable action) {
        setAlpha(view, normalAlpha);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setAlpha(v, focusAlpha);
                        break;
                    case MotionEvent.ACTION_UP:
                    // A cancelled touch, such as one taken over by a scrolling parent, restores
                    // the normal alpha too, so the view never stays dimmed.
                    case MotionEvent.ACTION_CANCEL:
                        setAlpha(v, normalAlpha);
                        break;
                }
                // Returning false leaves the touch unconsumed, so the view's own handling still
                // turns it into the click below; returning true would keep the action from ever
                // running.
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }

    /**
     * For checkable views: their own click toggles them before the action runs.
     */
    public static void applyEffectAsToggle(View view, int effect, int normalAlpha, int focusAlpha, Runnable action) {
        applyEffect(view, effect, normalAlpha, focusAlpha, action);
    }

    private static void setAlpha(View view, int alpha) {
        if (alpha > 0) {
            // Converts percent to the 0 to 1 alpha range: 60 gives 0.6f.
            view.setAlpha(alpha / 100.0f);
        }
    }
}
