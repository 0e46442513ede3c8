/*
 * Drives the sign-up, sign-in and settings screens through their views, then checks both Global
 * and the user stored on the Parse server. Server replies arrive asynchronously and are reported
 * through alert dialogs or by starting the next activity, so each test waits for them with waitFor
 * or started rather than asserting at once.
 */
package com.pelriren.pop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;
import com.pelriren.pop.app.activity.HomeActivity;
import com.pelriren.pop.app.activity.SettingsActivity;
import com.pelriren.pop.app.activity.SigninActivity;
import com.pelriren.pop.app.activity.SignupActivity;
import com.pelriren.pop.app.base.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

public class AccountTest extends AppTestBase {

    private static String alertMessage() {
        // Reads only the newest dialog, so a test that waits on it must match text that an earlier
        // dialog doesn't contain.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Walks the sign-up pages up to the e-mail page: female, the default seeking choice, and age
     * spinner index 5, which the sign-up test checks is stored as age 23.
     */
    private SignupActivity signUpUpToEmail() throws Exception {
        SignupActivity signup = open(SignupActivity.class);
        click(signup, R.id.gender_text_female);
        click(signup, R.id.button_gender_next);
        click(signup, R.id.button_seeking_next);
        ((Spinner) signup.findViewById(R.id.age_spinner)).setSelection(5);
        click(signup, R.id.button_age_next);
        return signup;
    }

    private void finishSignUp(Activity signup, String email) {
        ((TextView) signup.findViewById(R.id.email_text_contents)).setText(email);
        ((TextView) signup.findViewById(R.id.password_text_contents)).setText("secret");
        click(signup, R.id.button_email_finish);
    }

    @Test
    public void signUpCreatesTheUserAndOpensSettings() throws Exception {
        // nanoTime keeps the address unique, so repeated runs against the same server don't hit an
        // address already taken.
        String email = "newcomer" + System.nanoTime() + "@pop.test";
        finishSignUp(signUpUpToEmail(), email);
        started(SettingsActivity.class);

        ParseUser user = userOnServer();
        assertEquals(email, user.getEmail());
        // The display name is the first ten characters of the address, here "newcomer" followed by
        // the start of the nanoTime digits.
        assertEquals(email.substring(0, 10), user.getString("displayName"));
        // Gender "1" and seeking "0" are what the female and default seeking choices store; the
        // preference string begins with the object id followed by these same two values.
        assertEquals("1", user.getString("gender"));
        assertEquals("0", user.getString("seeking"));
        assertEquals(23, user.getInt("age"));
        assertTrue(Global.Preferences.getString(Global.PREF_USERINFO, "").startsWith(user.getObjectId() + "#1#0#"));
        assertTrue(Global.Preferences.getBoolean(Global.PREF_ISSIGNED, false));
    }

    @Test
    public void signUpRefusesAnEmptyOrTakenEmail() throws Exception {
        SignupActivity signup = signUpUpToEmail();
        finishSignUp(signup, "");
        assertEquals("Please input the e-mail address.", alertMessage());

        // A second user takes an address on the server. Logging out and clearing USER_ID let the
        // final check show that the refused sign-up filled nothing in.
        String taken = signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE).getEmail();
        ParseUser.logOut();
        Global.UserInfo[Global.USER_ID] = null;
        finishSignUp(signup, taken);
        // The empty-address dialog stays the latest until the server's reply replaces it, so the
        // wait matches on a word only the refusal holds.
        waitFor("the server's refusal", () -> alertMessage().contains("already"));
        assertNull(Global.UserInfo[Global.USER_ID]);
    }

    @Test
    public void signInFillsTheUserAndOpensHome() throws Exception {
        ParseUser user = signedUser(Global.GENDER_FEMALE, Global.GENDER_MALE);
        byte[] photo;
        // The photo is stored on the server as a ParseFile, so sign-in has to download it and keep
        // it as Base64 text.
        try (InputStream in = app.getAssets().open("girls_2.jpg")) {
            photo = in.readAllBytes();
        }
        ParseFile file = new ParseFile("photo.jpg", photo);
        file.save();
        user.put("photo", file);
        user.save();
        // Logging out and emptying UserInfo make every later assert depend on what sign-in loads.
        ParseUser.logOut();
        Global.UserInfo = new String[Global.USER_INFO_COUNT];

        // Sign-in is reached through the sign-up screen's login button, so that path is checked
        // too.
        click(open(SignupActivity.class), R.id.button_login);
        Activity signin = open(started(SigninActivity.class));
        ((TextView) signin.findViewById(R.id.email_text_contents)).setText(user.getEmail());
        ((TextView) signin.findViewById(R.id.password_text_contents)).setText("secret");
        click(signin, R.id.layout_signin);
        started(HomeActivity.class);

        assertEquals(user.getObjectId(), Global.UserInfo[Global.USER_ID]);
        assertEquals(user.getString("displayName"), Global.UserInfo[Global.USER_NAME]);
        assertEquals("1", Global.UserInfo[Global.USER_GENDER]);
        assertEquals("0", Global.UserInfo[Global.USER_SEEKING]);
        assertEquals("25", Global.UserInfo[Global.USER_AGE]);
        // Compared as Base64.DEFAULT text, so the line breaks that encoding inserts must match as
        // well.
        assertEquals(Base64.encodeToString(photo, Base64.DEFAULT), Global.UserInfo[Global.USER_PHOTO]);
    }

    @Test
    public void signInRefusesAnEmptyEmailOrWrongPassword() throws Exception {
        String email = signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE).getEmail();
        ParseUser.logOut();
        SigninActivity signin = open(SigninActivity.class);
        click(signin, R.id.layout_signin);
        // An empty address is refused before any server call.
        assertEquals("Please input the e-mail address.", alertMessage());

        ((TextView) signin.findViewById(R.id.email_text_contents)).setText(email);
        ((TextView) signin.findViewById(R.id.password_text_contents)).setText("wrong");
        click(signin, R.id.layout_signin);
        waitFor("the server's refusal", () -> alertMessage().contains("Invalid"));
        // A refused sign-in leaves the screen open.
        assertFalse(signin.isFinishing());
    }

    @Test
    public void settingsSavesTheNameAndWarnsWithoutPhoto() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        SettingsActivity settings = open(SettingsActivity.class);
        // signedUser stores an empty photo, so the no-picture warning shows.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.warning_picture).getVisibility());
        // The first poll finds nothing to send; a later one sends the typed name.
        Thread.sleep(300);
        ((TextView) settings.findViewById(R.id.username_text_contents)).setText("Polled");
        waitFor("the polled name", () -> "Polled".equals(userOnServer().getString("displayName")));

        ((TextView) settings.findViewById(R.id.username_text_contents)).setText("Renamed");
        // Saving sends the name, opens Home, and rewrites the preference string with the name
        // between # separators.
        click(settings, R.id.layout_save);
        started(HomeActivity.class);
        waitFor("the saved name", () -> "Renamed".equals(Global.UserInfo[Global.USER_NAME]));
        assertEquals("Renamed", userOnServer().getString("displayName"));
        assertTrue(Global.Preferences.getString(Global.PREF_USERINFO, "").contains("#Renamed#"));
    }
}
