/*
 * Exercises the messaging paths: HomeActivity's auto-message and new-message threads, the inbox
 * list, the chat screen, and the upgrade gate for users who haven't purchased. Server state is
 * seeded through messageFrom and checked through the cloud helpers.
 * ParseTestSupport.failingFunction makes a chosen cloud call fail, to show that a failure leaves
 * state unchanged and that work resumes afterwards.
 */
package com.pelriren.pop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseTestSupport;
import com.pelriren.pop.app.activity.HomeActivity;
import com.pelriren.pop.app.activity.InboxActivity;
import com.pelriren.pop.app.activity.MessageActivity;
import com.pelriren.pop.app.activity.UpgradeActivity;
import com.pelriren.pop.app.base.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class ChatTest extends AppTestBase {

    private HomeActivity home() throws Exception {
        // The city is set before Home opens, because the auto message fills it into its text.
        Global.UserInfo[Global.USER_CITY] = "Springfield";
        return open(HomeActivity.class);
    }

    /** A signed user who has read the one message from profile 3. */
    private void knownPartner() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        messageFrom("3", "Hey :)");
        ParseObject partner = partnersOnServer().get(0);
        // The partner is added to Global with its server id and profile 3; the local copy of the
        // message below makes that message count as already read.
        Global.addPartner(partner.getObjectId(), "3", 1, false);
        Global.ChatPartners.get(0).addChatContent("1", "Hey :)", 1);
    }

    /**
     * Gives background threads about a second to work while the main looper keeps running their
     * posts.
     */
    private static void runForASecond() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void autoMessageComesFromAProfileWithTheCity() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        // Type 0 makes an auto message due, replacing the none-due value that resetApp sets.
        Global.AMType = 0;
        // Only "Are you in {user_city} ..." is left unused.
        java.util.Arrays.fill(Global.DEFAULT_MESSAGE_USED, true);
        Global.DEFAULT_MESSAGE_USED[4] = false;
        // The first send fails on purpose, to check that a failed upload neither counts a message
        // nor uses up its text.
        ParseTestSupport.failingFunction = "upload_chat_contents";
        home();
        // The thread may have looked before the profiles were listed: its 30 s wait is cut short.
        homeThread("mAutoMessageThread").interrupt();
        runForASecond();
        assertEquals(0, Global.MessageCount);
        // Index 4 stays unused, so the same text is offered again.
        assertFalse(Global.DEFAULT_MESSAGE_USED[4]);

        ParseTestSupport.failingFunction = null;
        // Interrupted again to end its wait early instead of waiting out the full interval.
        homeThread("mAutoMessageThread").interrupt();
        waitFor("the auto message", () -> Global.MessageCount == 1);

        assertTrue(Global.DEFAULT_MESSAGE_USED[4]);
        assertEquals(0, Global.AMType);
        assertTrue(Global.AMLastTime > 0);
        List<ParseObject> partners = partnersOnServer();
        assertEquals(1, partners.size());
        // Partner ids are 1-based rows of USERS_DB. Column 1 holding "1", the value GENDER_FEMALE
        // stores per AccountTest, shows the sender matches what the user seeks.
        assertEquals("1", Global.USERS_DB[Integer.parseInt(partners.get(0).getString("partnerId")) - 1][1]);
        List<ParseObject> contents = contentsOnServer(partners.get(0).getObjectId());
        assertEquals(1, contents.size());
        assertEquals("1", contents.get(0).getString("owner"));
        // The stored text has the template's city placeholder replaced with Springfield.
        assertEquals("Are you in Springfield we should hook up sometime", contents.get(0).getString("contents"));
    }

    @Test
    public void aNewPartnerMarksTheInbox() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        messageFrom("3", "Hey :)");
        HomeActivity home = home();
        // The message predates Home, so its partner is unknown to the app and the first check
        // marks the inbox.
        waitFor("the new-message icon", () -> inboxIcon(home) == R.drawable.icon_message_new);
    }

    @Test
    public void newContentForAKnownPartnerMarksTheInbox() throws Exception {
        knownPartner();
        HomeActivity home = home();
        // After 300 ms of checks, the plain icon shows the already-read message wasn't treated as
        // new.
        Thread.sleep(300);
        idle();
        assertEquals(R.drawable.icon_message, inboxIcon(home));

        messageFrom("3", "Are you there?");
        waitFor("the new-message icon", () -> inboxIcon(home) == R.drawable.icon_message_new);
        // The flag is set on the partner too, not only on the icon.
        assertTrue(Global.ChatPartners.get(0).HasNewMessage);
    }

    @Test
    public void aFailedCheckDoesNotStopTheChecks() throws Exception {
        knownPartner();
        // Partner checks fail for the first second; the new-message icon later shows the checking
        // thread carried on after those failures.
        ParseTestSupport.failingFunction = "get_chat_partner";
        HomeActivity home = home();
        runForASecond();
        ParseTestSupport.failingFunction = null;

        messageFrom("3", "Are you there?");
        waitFor("the new-message icon", () -> inboxIcon(home) == R.drawable.icon_message_new);
    }

    @Test
    public void inboxListsPartnersAndOpensTheirChat() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        // Two partners, from profiles 3 and 5, stored in that order on the server.
        messageFrom("3", "Hi");
        messageFrom("5", "Hello");
        HomeActivity home = home();
        click(home, R.id.button_inbox);
        InboxActivity inbox = open(started(InboxActivity.class));

        ViewGroup rows = inbox.findViewById(R.id.layout_main);
        waitFor("two partners", () -> rows.getChildCount() == 2);
        // 0xFFFF0000 is opaque red, the colour the second row's name turns to for its unread
        // message.
        waitFor("unread in red", () -> ((TextView) rows.getChildAt(1).findViewById(R.id.user_profile)).getCurrentTextColor() == 0xFFFF0000);
        assertEquals("AquaFoxy", text(rows.getChildAt(0), R.id.user_profile));
        assertEquals("MelissaM5", text(rows.getChildAt(1), R.id.user_profile));

        rows.getChildAt(1).findViewById(R.id.button_view).performClick();
        // The chat screen gets the row's index into ChatPartners as a string, not the profile id.
        assertEquals("1", started(MessageActivity.class).getStringExtra("partner_id"));
        click(inbox, R.id.txt_header);
        // The header returns to Home with exactly FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(HomeActivity.class).getFlags());

        // Back on the inbox asks for confirmation instead of closing at once.
        inbox.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to exit?", shadowOf(ask).getMessage().toString());
    }

    private MessageActivity chatWith(String profileId) throws Exception {
        messageFrom(profileId, "Hi there");
        ParseObject partner = partnersOnServer().get(0);
        // resetApp emptied ChatPartners, so addPartner puts this partner at index 0, which is why
        // the chat opens with partner_id "0".
        Global.addPartner(partner.getObjectId(), profileId, partner.getInt("autoIndex"), true);
        Intent intent = new Intent(app, MessageActivity.class).putExtra("partner_id", "0");
        MessageActivity chat = open(intent);
        ViewGroup rows = chat.findViewById(R.id.layout_main);
        // The chat screen loads its history from the server; one row means the seeded message
        // arrived.
        waitFor("the history", () -> rows.getChildCount() == 1);
        assertEquals("Hi there", text(rows.getChildAt(0), R.id.user_message));
        return chat;
    }

    @Test
    public void anUpgradedUserChats() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        Global.IsPurchased = true;
        MessageActivity chat = chatWith("7");
        ViewGroup rows = chat.findViewById(R.id.layout_main);
        TextView field = chat.findViewById(R.id.txt_chat);

        // Sending with the field still empty adds no row, as the later count of two rows shows.
        click(chat, R.id.button_send);
        field.setText("Hello Courtney");
        ParseTestSupport.failingFunction = "upload_chat_contents";
        click(chat, R.id.button_send);
        // A failed send re-enables the field and keeps the text, so it can be sent again.
        waitFor("the failed send", field::isEnabled);
        assertEquals("Hello Courtney", field.getText().toString());

        ParseTestSupport.failingFunction = null;
        click(chat, R.id.button_send);
        waitFor("the sent text", () -> rows.getChildCount() == 2);
        assertEquals("Hello Courtney", text(rows.getChildAt(1), R.id.user_message));
        // A successful send clears the field, and the server then holds the profile's message plus
        // the user's own, with owner "0".
        assertEquals("", field.getText().toString());
        List<ParseObject> contents = contentsOnServer(Global.ChatPartners.get(0).ObjectID);
        assertEquals(2, contents.size());
        assertEquals("0", contents.get(1).getString("owner"));
    }

    @Test
    public void aUserNotUpgradedIsSentToUpgrade() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        MessageActivity chat = chatWith("7");
        ((TextView) chat.findViewById(R.id.txt_chat)).setText("Hello");
        click(chat, R.id.button_send);
        // The upgrade screen gets the profile id as an int, here 7, unlike the chat screen's
        // string index.
        assertEquals(7, started(UpgradeActivity.class).getIntExtra("partner_id", -1));
        Thread.sleep(300);
        // After 300 ms the server still holds only the seeded message, so nothing was sent.
        assertEquals(1, contentsOnServer(Global.ChatPartners.get(0).ObjectID).size());
    }

    @Test
    public void anUpgradedUserMessagesTheShownCard() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        Global.IsPurchased = true;
        HomeActivity home = home();
        // Child 2 of the main layout is the card on show; its text begins with column 3 of the
        // profile's USERS_DB row, then a comma.
        String shown = text(((ViewGroup) home.findViewById(R.id.layout_main)).getChildAt(2), R.id.user_profile);
        click(home, R.id.layout_send);
        // Sending from the card creates partner 0 for that profile, both locally and on the
        // server.
        assertEquals("0", started(MessageActivity.class).getStringExtra("partner_id"));
        assertTrue(shown.startsWith(Global.USERS_DB[Integer.parseInt(Global.ChatPartners.get(0).ID) - 1][3] + ", "));
        assertEquals(Global.ChatPartners.get(0).ObjectID, partnersOnServer().get(0).getObjectId());
    }

    @Test
    public void aCardOfAUserNotUpgradedOpensUpgrade() throws Exception {
        // A female user seeking males, with no purchase.
        signedUser(Global.GENDER_FEMALE, Global.GENDER_MALE);
        HomeActivity home = home();
        String shown = text(((ViewGroup) home.findViewById(R.id.layout_main)).getChildAt(2), R.id.user_profile);
        click(home, R.id.layout_send);
        UpgradeActivity upgrade = open(started(UpgradeActivity.class));
        String info = text(upgrade.getWindow().getDecorView(), R.id.user_info);
        // The card text must start with the upgrade screen's info followed by " Looking"; the
        // message shows both texts if it doesn't.
        assertTrue(shown + " / " + info, shown.startsWith(info + " Looking"));
    }
}
