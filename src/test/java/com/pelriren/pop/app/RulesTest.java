/*
 * Robolectric tests of rules kept in Global and GeoBroker. They cover how old a location fix may
 * be and when a request times out, how the auto-message thread paces its messages, what
 * savePreferences and loadPreferences keep, and how partner and chat indexes are tracked. Most
 * tests set Global's static fields directly and read them back. The auto-message test wakes its
 * thread by interrupting it and moves Global.AMLastTime back to stand for elapsed minutes.
 */
package com.pelriren.pop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pelriren.pop.app.activity.HomeActivity;
import com.pelriren.pop.app.base.ChatPartnerInfo;
import com.pelriren.pop.app.base.Global;

import org.apache.cordova.geolocation.GeoBroker;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

public class RulesTest extends AppTestBase {

    @Test
    @Config(shadows = HomeTest.SpringfieldGeocoder.class)
    public void onlyAFreshLastFixCountsAndATimeOutFails() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The only fix is a last known one, a minute old; after 600 ms of main-looper time, past
        // the 500 passed to execute, it has counted as one failure and no city is set.
        fix.setTime(System.currentTimeMillis() - 60000);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        GeoBroker broker = new GeoBroker();
        broker.execute(app, "getLocation", true, 10000, 500, "gps");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, Global.FailedGPSCount);
        assertNull(Global.UserInfo[Global.USER_CITY]);

        // With the fix's time moved to now, the same request yields the shadowed city and adds no
        // failure.
        fix.setTime(System.currentTimeMillis());
        broker.execute(app, "getLocation", true, 10000, 500, "gps");
        waitFor("the city", () -> "Springfield".equals(Global.UserInfo[Global.USER_CITY]));
        assertEquals(1, Global.FailedGPSCount);
    }

    @Test
    public void autoMessagesSlowDownAfterTheFirstTwo() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        open(HomeActivity.class);
        Thread thread = homeThread("mAutoMessageThread");
        long minute = 60000;

        // From AMType 0, the first message comes as soon as the thread wakes and the second once
        // AMLastTime is a minute back; both go to one partner on the server, and AMType becomes 1.
        Global.AMType = 0;
        thread.interrupt();
        waitFor("the first message", () -> Global.MessageCount == 1);
        Global.AMLastTime -= minute;
        thread.interrupt();
        waitFor("the second message", () -> Global.MessageCount == 2);
        assertEquals(1, Global.AMType);
        assertEquals(1, partnersOnServer().size());
        assertEquals(2, contentsOnServer(partnersOnServer().get(0).getObjectId()).size());

        // At AMType 1, a gap of 4 minutes sends nothing within 500 ms, but a gap of 5 minutes
        // does; the third message moves AMType to 2 and MessageCount back to 1.
        Global.AMLastTime = System.currentTimeMillis() - 4 * minute;
        thread.interrupt();
        Thread.sleep(500);
        idle();
        assertEquals(2, Global.MessageCount);

        Global.AMLastTime = System.currentTimeMillis() - 5 * minute;
        thread.interrupt();
        waitFor("the third message", () -> Global.AMType == 2);
        assertEquals(1, Global.MessageCount);
    }

    @Test
    public void preferencesKeepTheUserAndUsedMessages() {
        Global.UserInfo[Global.USER_ID] = "abc";
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        // The password holds % and #, which must come back unchanged.
        Global.UserInfo[Global.USER_PASSWORD] = "50%#off";
        Global.IsSigned = true;
        Global.AMType = 1;
        Global.DEFAULT_MESSAGE_USED[7] = true;
        Global.savePreferences(app);

        // A fresh array, so every value read afterwards must come from the preferences; exactly
        // one DEFAULT_MESSAGE_USED entry is true after loading.
        Global.UserInfo = new String[Global.USER_INFO_COUNT];
        Global.IsSigned = false;
        Global.AMType = 0;
        Global.loadPreferences(app);
        assertTrue(Global.IsSigned);
        assertEquals(1, Global.AMType);
        assertEquals("Springfield", Global.UserInfo[Global.USER_CITY]);
        assertEquals("abc", Global.UserInfo[Global.USER_ID]);
        assertEquals("50%#off", Global.UserInfo[Global.USER_PASSWORD]);
        assertTrue(Global.DEFAULT_MESSAGE_USED[7]);
        assertEquals(1, java.util.stream.IntStream.range(0, Global.DEFAULT_MESSAGE_USED.length)
                .filter(i -> Global.DEFAULT_MESSAGE_USED[i]).count());
    }

    @Test
    public void lastIndexesKeepTheHighest() {
        // Partners are added with indexes 2 then 1, and LastPartnerIndex keeps the higher.
        // Contents added as 2 then 1 stay in call order, so "first" sits at list position 1.
        Global.addPartner("b", "5", 2, false);
        Global.addPartner("a", "3", 1, false);
        assertEquals(2, Global.LastPartnerIndex);
        assertEquals(1, Global.getPartnerIndexFromID("a"));

        ChatPartnerInfo partner = Global.ChatPartners.get(0);
        partner.addChatContent(ChatPartnerInfo.OWNER_PARTNER, "second", 2);
        partner.addChatContent(ChatPartnerInfo.OWNER_MINE, "first", 1);
        assertEquals(2, partner.LastContentIndex);
        assertEquals("first", partner.ChatContents.get(1)[ChatPartnerInfo.CHAT_CONTENTS]);
    }
}
