/*
 * Test hooks on the Parse SDK. reset tears down a running Parse setup so the next Application can
 * initialise it again. interceptFunctions adds a REST interceptor that makes calls to one named
 * cloud function fail while the rest reach the server.
 */
package com.parse;

import com.parse.http.ParseHttpResponse;

import java.io.ByteArrayInputStream;

/** Lets each test's Application initialise Parse again in Robolectric's reused sandbox. */
public class ParseTestSupport {
    /** Calls of this cloud function fail, as with no network, while it is set. */
    public static volatile String failingFunction;

    public static void reset() {
        if (Parse.isInitialized()) {
            Parse.eventuallyQueue = null;
            Parse.destroy();
        }
    }

    public static void interceptFunctions() {
        ParsePlugins.get().restClient().addExternalInterceptor(chain -> {
            // Matches on the end of the URL, so only the function named in failingFunction fails;
            // a null name lets every call through.
            if (failingFunction != null && chain.getRequest().getUrl().endsWith("/functions/" + failingFunction)) {
                byte[] error = "{\"code\":100,\"error\":\"The network is down.\"}".getBytes();
                // A 400 response with a Parse error body is returned without the request reaching
                // the server.
                return new ParseHttpResponse.Builder().setStatusCode(400).setTotalSize(error.length)
                        .setContent(new ByteArrayInputStream(error)).build();
            }
            return chain.proceed(chain.getRequest());
        });
    }
}
