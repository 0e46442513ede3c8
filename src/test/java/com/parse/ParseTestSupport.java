package com.parse;

/** Lets each test's Application initialise Parse again in Robolectric's reused sandbox. */
public class ParseTestSupport {

    public static void reset() {
        if (Parse.isInitialized()) {
            Parse.eventuallyQueue = null;
            Parse.destroy();
        }
    }
}
