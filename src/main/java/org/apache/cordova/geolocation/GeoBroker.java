/*
 * Turns one location request into a city. execute first checks the action and provider. It then
 * answers at once from a recent enough last fix, or registers a Request that waits for one update
 * or a time-out, whichever comes first. A fix goes to a background thread that reverse-geocodes it
 * into Global.UserInfo, and every dead end, from a disabled provider to an address without a
 * locality, ends in failed(). Pending Requests are listed in mRequests so onDestroy can cancel
 * them.
 */
package org.apache.cordova.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelriren.pop.app.base.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the user's city: each getLocation call asks one provider for a fix, reverse-geocodes it
 * into Global.UserInfo (city and postal code), or adds one to Global.FailedGPSCount.
 */
public class GeoBroker {
    /**
     * Maps the caller's provider names to platform providers; any other name makes execute count a
     * failure at once.
     */
    private static final Map<String, String> PROVIDERS = new HashMap<>();
    static {
        PROVIDERS.put("gps", LocationManager.GPS_PROVIDER);
        PROVIDERS.put("wifi", LocationManager.NETWORK_PROVIDER);
        PROVIDERS.put("gls", LocationManager.FUSED_PROVIDER);
    }

    /**
     * Time-outs and cached answers are posted here, to the main thread, which is also where
     * location updates are delivered, so a Request's callbacks never run at the same time as each
     * other.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the Requests still waiting for a fix; every access is locked on the list because
     * onDestroy copies it.
     */
    private final List<Request> mRequests = new ArrayList<>();

    private class Request implements LocationListener, Runnable {
        final Context mContext;
        final LocationManager mManager;

        Request(Context context) {
            mContext = context;
            mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Stopping first unregisters the listener and cancels the time-out, so a single fix
            // ends the request and the time-out can no longer count a failure after it.
            stop();
            geocode(mContext, location);
        }

        // The time-out.
        @Override
        public void run() {
            stop();
            failed();
        }

        /**
         * Called on every path out of a Request, including the SecurityException path, where the
         * Request may not yet be registered or listed.
         */
        void stop() {
            mManager.removeUpdates(this);
            mHandler.removeCallbacks(this);
            synchronized (mRequests) {
                mRequests.remove(this);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public void execute(Context context, String action, boolean enableHighAccuracy, int maximumAge, int timeout, String provider) {
        final Request request = new Request(context);
        String name = PROVIDERS.get(provider);
        try {
            // An unknown action, an unmapped provider name or a disabled provider each end in a
            // failure without registering anything.
            if (!"getLocation".equals(action) || name == null || !request.mManager.isProviderEnabled(name)) {
                failed();
                return;
            }
            final Location last = request.mManager.getLastKnownLocation(name);
            // maximumAge is in milliseconds, like the fix time: with maximumAge 60000, a fix taken
            // 30 s ago is reused and one taken 90 s ago is not.
            if (last != null && System.currentTimeMillis() - last.getTime() <= maximumAge) {
                // Answered after the caller's own set-up, as a fresh fix would be.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.onLocationChanged(last);
                    }
                });
                return;
            }
            synchronized (mRequests) {
                mRequests.add(request);
            }
            // A minimum time and distance of 0 ask for the first fix as soon as there is one;
            // updates arrive on the main looper.
            request.mManager.requestLocationUpdates(name, 0, 0, request, Looper.getMainLooper());
            // The Request itself is the time-out runnable: if no fix comes within timeout ms,
            // run() stops it and counts a failure.
            mHandler.postDelayed(request, timeout);
        } catch (SecurityException e) {
            request.stop();
            failed();
        }
    }

    /** Stops the requests that are still waiting for a fix. */
    public void onDestroy() {
        List<Request> pending;
        synchronized (mRequests) {
            // A copy is taken because stop() removes each Request from mRequests, which would
            // break iteration over the list itself.
            pending = new ArrayList<>(mRequests);
        }
        for (Request request : pending) {
            request.stop();
        }
    }

    private static void geocode(final Context context, final Location location) {
        // Geocoder can block on the network, so it runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // Only a result with a locality counts; the postal code may still be null and
                    // is stored as it is.
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                        Global.UserInfo[Global.USER_ZIPCODE] = addresses.get(0).getPostalCode();
                        Global.UserInfo[Global.USER_CITY] = addresses.get(0).getLocality();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after an exception, or when no address with a locality came back.
                failed();
            }
        }.start();
    }

    /**
     * Synchronized on the class because failures are counted from both the main thread and the
     * geocoding threads.
     */
    private static synchronized void failed() {
        Global.FailedGPSCount++;
    }
}
