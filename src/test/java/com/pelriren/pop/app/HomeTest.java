/*
 * Robolectric tests of the home screen. Each test signs in a user through AppTestBase and sets
 * Global's static fields, such as a preset city or IsPurchased, before opening HomeActivity. It
 * then reads the card stack in R.id.layout_main and matches each card's text back to a row of
 * Global.USERS_DB by its name prefix. Location is either shadowed (a fixed Geocoder, granted
 * permissions and a simulated GPS fix) or switched off. Later work is awaited with waitFor and
 * idle, and background threads are fetched by name with homeThread so a test can interrupt them
 * and check that they end.
 */
package com.pelriren.pop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.pelriren.pop.app.activity.AnimationTextView;
import com.pelriren.pop.app.activity.HomeActivity;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.PictureGalleryView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HomeTest extends AppTestBase {

    /** The device's geocoder: every place is in Springfield. */
    @Implements(Geocoder.class)
    public static class SpringfieldGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns one address, so any fix
         * resolves to the city and postal code that the location tests expect in USER_CITY and
         * USER_ZIPCODE.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Springfield");
            address.setPostalCode("49001");
            return Collections.singletonList(address);
        }
    }

    private static String card(HomeActivity home, int index) {
        // Reads the profile text of the card at this index in layout_main; the tests treat index
        // 2, the last child, as the front card and index 0 as the back.
        return text(((ViewGroup) home.findViewById(R.id.layout_main)).getChildAt(index), R.id.user_profile);
    }

    private static void drag(View card, float dx) {
        // Sends down, one move and up, all stamped with the same time and starting at (100, 100);
        // the whole horizontal shift dx arrives in the single move, with no steps between.
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
    }

    private static String[] profileOf(String cardText) {
        // Matches on field 3 followed by ", ", the way the card text begins; the first matching
        // row wins, and a text that matches no row fails the test with that text in the message.
        for (String[] profile : Global.USERS_DB) {
            if (cardText.startsWith(profile[3] + ", ")) {
                return profile;
            }
        }
        throw new AssertionError("no profile for " + cardText);
    }

    @Test
    public void cardsShowProfilesAndAFarDragBringsTheNext() throws Exception {
        // A male user wanting females, with the city preset so no location fix is needed and the
        // cards end in "from Springfield".
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        HomeActivity home = open(HomeActivity.class);

        ViewGroup cards = home.findViewById(R.id.layout_main);
        assertEquals(3, cards.getChildCount());
        for (int i = 0; i < 3; i++) {
            String[] profile = profileOf(card(home, i));
            assertEquals("1", profile[1]);
            // The full card text is field 3, field 4, the hook-up phrase and field 5 as miles from
            // the city; the phrase says "guys" for this user and "girls" for the female user in
            // withoutLocationTheCardsSayYou.
            assertEquals(profile[3] + ", " + profile[4] + " Looking to hook up with guys " + profile[5]
                    + " miles away from Springfield", card(home, i));
            assertNotNull(((PictureGalleryView) cards.getChildAt(i).findViewById(R.id.user_photo)).getImageBitmap());
        }
        // Handing the view the bitmap it already shows must not recycle that bitmap, since drawing
        // a recycled bitmap throws.
        PictureGalleryView photo = cards.getChildAt(2).findViewById(R.id.user_photo);
        Bitmap held = photo.getImageBitmap();
        photo.setImageBitmap(held);
        assertFalse(held.isRecycled());
        View front = cards.getChildAt(2);
        String shown = text(front, R.id.user_profile);
        // The swipe threshold is a sixth of the screen width, and the two drags miss it by 5 px
        // either way; on a 600 px screen, a 95 px drag leaves the card in place and a 105 px drag
        // swipes it.
        int width = home.getResources().getDisplayMetrics().widthPixels;

        float x = front.getX();
        drag(front, width / 6f - 5);
        // After the short drag, the card stays in front at its old x with the same profile.
        assertEquals(front, cards.getChildAt(2));
        assertEquals(x, front.getX(), 0);
        assertEquals(shown, text(front, R.id.user_profile));

        // The far drag goes to the left; the same View is then reused, gets a new profile and
        // moves to index 0, the back of the stack.
        drag(front, -(width / 6f + 5));
        waitFor("the next profile", () -> !shown.equals(text(front, R.id.user_profile)));
        assertEquals(front, cards.getChildAt(0));
        // Three cards are out, so the recycled card takes the profile three places further on in
        // Global.UserList, wrapping round; with 10 profiles and the shown one at 8, (8 + 3) % 10 =
        // 1.
        int next = (Global.UserList.indexOf(profileOf(shown)) + 3) % Global.UserList.size();
        assertEquals(Global.UserList.get(next), profileOf(text(front, R.id.user_profile)));

        // The installation is saved later, so the test waits for its object id before checking
        // that it carries the signed user's id under "userId".
        waitFor("the saved installation", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        assertEquals(Global.UserInfo[Global.USER_ID], ParseInstallation.getCurrentInstallation().getString("userId"));
    }

    @Test
    @Config(shadows = SpringfieldGeocoder.class)
    public void aLocationFixGivesTheCityOnTheCards() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        // Both location permissions are granted and GPS is enabled so the activity asks for a fix;
        // no city is preset, so the cards wait for the fix and the geocoder.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = open(HomeActivity.class);

        // SpringfieldGeocoder ignores these coordinates; the time is set to now because, as
        // RulesTest shows, a fix a minute old is not used.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.2);
        fix.setLongitude(-85.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        ViewGroup cards = home.findViewById(R.id.layout_main);
        waitFor("the cards", () -> cards.getChildCount() == 3);
        assertEquals("Springfield", Global.UserInfo[Global.USER_CITY]);
        assertEquals("49001", Global.UserInfo[Global.USER_ZIPCODE]);
        assertTrue(card(home, 0).endsWith(" miles away from Springfield"));
    }

    @Test
    public void withoutLocationTheCardsSayYou() throws Exception {
        signedUser(Global.GENDER_FEMALE, Global.GENDER_MALE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is disabled, so no fix can arrive; the cards must still appear, by then
        // Global.FailedGPSCount has reached 3, and the text says "from you" instead of a city.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        HomeActivity home = open(HomeActivity.class);

        ViewGroup cards = home.findViewById(R.id.layout_main);
        waitFor("the cards", () -> cards.getChildCount() == 3);
        assertEquals(3, Global.FailedGPSCount);
        assertTrue(card(home, 0).endsWith(" Looking to hook up with girls " + profileOf(card(home, 0))[5] + " miles away from you"));
    }

    @Test
    public void anUpgradedUserIsSentToTheServer() throws Exception {
        // An IsPurchased set on the device before opening must be copied to the user on the
        // server.
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        Global.IsPurchased = true;
        open(HomeActivity.class);
        waitFor("the server's isPurchased", () -> userOnServer().getBoolean("isPurchased"));
    }

    @Test
    public void theServersPurchaseIsKept() throws Exception {
        // The reverse direction: a purchase saved on the server reaches Global.IsPurchased and is
        // written to the preferences.
        ParseUser user = signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        user.put("isPurchased", true);
        user.save();
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        open(HomeActivity.class);
        waitFor("the purchase from the server", () -> Global.IsPurchased);
        assertTrue(Global.Preferences.getBoolean(Global.PREF_ISPURCHASED, false));
    }

    @Test
    public void loadingPulsesUntilHiddenAndBackAsksBeforeClosing() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        HomeActivity home = open(HomeActivity.class);

        Global.showLoadingProgress(home);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog's text view is the first child of the first child of the window
        // content.
        AnimationTextView text = (AnimationTextView) ((ViewGroup) ((ViewGroup) loading.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        float first = text.getAlpha();
        // The alpha must change on its own while the dialog shows. After hiding, 150 ms lets steps
        // already under way settle, and the alpha must then stay unchanged over a further 300 ms,
        // so the pulse has stopped.
        waitFor("a pulse", () -> text.getAlpha() != first);
        Global.hideLoadingProgress();
        Thread.sleep(150);
        idle();
        float last = text.getAlpha();
        Thread.sleep(300);
        idle();
        assertEquals(last, text.getAlpha(), 0);

        home.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to exit FlirtPop?", shadowOf(ask).getMessage().toString());
        // The thread is looked up before the exit is confirmed; once the activity finishes, the
        // test interrupts it and expects it gone within 2 s.
        Thread thread = homeThread("mNewMessageThread");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
        thread.interrupt();
        thread.join(2000);
        assertFalse(thread.isAlive());

        // Opened again in the same process, the app checks for messages again.
        open(HomeActivity.class);
        assertTrue(homeThread("mNewMessageThread").isAlive());
    }

    @Test
    public void aRecreatedHomeShowsNewMessages() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        // recreate() replaces the activity. The old instance's message thread is interrupted and
        // must end, and home.get() then returns the new instance, which must still switch the
        // inbox icon when a message from partner "3" arrives.
        ActivityController<HomeActivity> home = start(new Intent(app, HomeActivity.class));
        Thread thread = homeThread("mNewMessageThread");
        home.recreate();
        thread.interrupt();
        thread.join(2000);
        assertFalse(thread.isAlive());

        messageFrom("3", "Hey :)");
        waitFor("the new-message icon", () -> inboxIcon(home.get()) == R.drawable.icon_message_new);
    }
}
