/*
 * Opens whatever intent launchToNext() returns, so the printed name is the screen the launch
 * really led to; nothing is asserted.
 */
package com.pelriren.pop.app;

import android.content.Intent;

import org.junit.Test;

/**
 * The app's start in its host, not one of the tests: README's start command runs it alone. The
 * launcher activity starts the way Android starts it and the screen it reaches is printed.
 */
public class Launch extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent next = launchToNext();
        open(next);
        System.out.println("The app started and reached " + next.getComponent().getShortClassName());
    }
}
