/*
 * Starts the app from its launcher, or from a push-open broadcast, and checks which screen comes
 * next and what state is restored from saved preferences.
 */
package com.pelriren.pop.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelriren.pop.app.activity.HomeActivity;
import com.pelriren.pop.app.activity.InboxActivity;
import com.pelriren.pop.app.activity.SignupActivity;
import com.pelriren.pop.app.base.Global;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void newUserReachesSignUp() throws Exception {
        launchToNext();
        // Opening the started intent checks that the sign-up screen can also set itself up.
        open(started(SignupActivity.class));
    }

    @Test
    public void signedUserReachesHome() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        // The city is saved to preferences, then wiped from memory together with the signed flag,
        // so only the app's reload at launch can bring it back.
        Global.savePreferences(app);
        Global.UserInfo = new String[Global.USER_INFO_COUNT];
        Global.IsSigned = false;

        launchToNext();
        open(started(HomeActivity.class));
        assertEquals("Springfield", Global.UserInfo[Global.USER_CITY]);
    }

    @Test
    public void pushOpenShowsInbox() throws Exception {
        String data = "{\"alert\":\"New message\"}";
        // The explicit package delivers the broadcast to the app's own receiver, which has to pass
        // the push payload on in the same extra.
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        assertEquals(data, started(InboxActivity.class).getStringExtra("com.parse.Data"));
    }
}
