/*
 * Shared harness for the app tests. resetApp rebuilds every static of Global and HomeActivity that
 * tests touch, because those statics outlive a single test. stopApp destroys the activities that
 * start() recorded and ends the three HomeActivity threads. Tests drive the app with open and
 * click, wait for asynchronous work with waitFor and started, and seed or read server state
 * directly through signedUser and the cloud helpers.
 */
package com.pelriren.pop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;
import com.pelriren.pop.app.activity.HomeActivity;
import com.pelriren.pop.app.base.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the app in Robolectric against the local Parse server: the app's static state is reset
 * before each test, and the activities and threads it started are stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    /**
     * Holds every activity built through start(), in order, so stopApp can destroy them all.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ParseTestSupport.failingFunction = null;
        Global.Preferences = null;
        Global.IsSigned = false;
        Global.IsPurchased = false;
        Global.MessageCount = 0;
        // No auto message is due unless a test asks for one.
        Global.AMType = 2;
        Global.AMLastTime = System.currentTimeMillis();
        Global.FailedGPSCount = 0;
        Global.UserInfo = new String[Global.USER_INFO_COUNT];
        Global.UserList = null;
        Global.HasNewMessage = false;
        Global.LastPartnerIndex = 0;
        Global.ChatPartners = null;
        // A fresh all-false array, sized to the message list, marks every default message unused.
        Global.DEFAULT_MESSAGE_USED = new boolean[Global.DEFAULT_MESSAGES.length];
        Global.CropFileName = "";
        // The screen size comes from Robolectric's configured display.
        Global.ScreenWidth = app.getResources().getDisplayMetrics().widthPixels;
        Global.ScreenHeight = app.getResources().getDisplayMetrics().heightPixels;
        HomeActivity.IsInitialized = false;
        // HomeActivity's index and counter statics are reached by reflection through homeStatic
        // and zeroed.
        for (String name : new String[] {"mStartIndex", "mCurrentIndex", "mPhotoLoadedCount"}) {
            homeStatic(name).set(null, 0);
        }
    }

    @After
    public void stopApp() throws Exception {
        // Each controller is paused, stopped and destroyed; one whose activity is already gone
        // throws and is skipped.
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        // Each thread is told to end through its own exit() method, found by reflection, then
        // interrupted to wake any sleep; clearing the field leaves no thread for the next test to
        // find.
        for (String name : new String[] {"mAutoMessageThread", "mGPSThread", "mNewMessageThread"}) {
            Field field = homeStatic(name);
            Thread thread = (Thread) field.get(null);
            if (thread != null) {
                thread.getClass().getMethod("exit").invoke(thread);
                thread.interrupt();
                field.set(null, null);
            }
        }
        // Logging out keeps one test's Parse session from carrying into the next.
        ParseUser.logOut();
    }

    private static Field homeStatic(String name) throws NoSuchFieldException {
        // getDeclaredField finds non-public statics, and setAccessible lets them be read and
        // written.
        Field field = HomeActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** One of HomeActivity's threads: mAutoMessageThread, mGPSThread or mNewMessageThread. */
    protected static Thread homeThread(String name) throws ReflectiveOperationException {
        return (Thread) homeStatic(name).get(null);
    }

    /** Starts the activity that an intent names, as the system would; it is stopped after the test. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        // The activity class comes from the intent's component, so the intent must be explicit; an
        // implicit one has no component and fails here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        // setup() takes the activity through create, start and resume, like a normal launch.
        return controller.setup();
    }

    protected <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The explicit type argument carries the caller's expected activity class through the
        // unchecked cast in start.
        return this.<T>start(intent).get();
    }

    protected <T extends Activity> T open(Class<T> type) throws ClassNotFoundException {
        return open(new Intent(app, type));
    }

    /** Starts the launcher activity that the manifest names. */
    protected Activity launch() throws ClassNotFoundException {
        // The launch intent comes from the manifest's launcher entry.
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the app from its launcher and lets the splash screen's second pass. */
    protected Intent launchToNext() throws ClassNotFoundException {
        launch();
        // Running the main looper one simulated second ahead lets delayed posts fire. peek leaves
        // the started intent queued for started() to take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).peekNextStartedActivity();
    }

    /** Waits, running the main looper, until the app starts an activity of the given class. */
    protected Intent started(Class<? extends Activity> type) throws Exception {
        // Only waits for some activity to have started; the class check below then fails if an
        // earlier start that was never taken is next in the queue.
        waitFor("start of " + type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // performClick runs the click listener; idling afterwards runs whatever it posted to the
        // main thread.
        view.performClick();
        idle();
    }

    protected static void idle() {
        // Runs only the tasks that are due now; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A condition that may ask the server. */
    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static int inboxIcon(Activity activity) {
        // Gives the resource id the inbox button's drawable was made from, so tests can tell the
        // plain icon from the new-message one.
        return shadowOf(((ImageView) activity.findViewById(R.id.button_inbox)).getDrawable()).getCreatedFromResId();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void waitFor(String what, Condition condition) throws Exception {
        // The 20 s deadline covers round trips to the server. Each round idles the main looper
        // before testing, so results posted there are seen.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.holds()) {
                return;
            }
            // The condition is still tested once after the deadline passes, and fail then throws.
            // With 50 ms sleeps between rounds, a condition that first holds on the third round
            // returns after about 100 ms.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Signs a new user up on the server and holds it in Global as a signed-in app would. */
    protected ParseUser signedUser(String gender, String seeking) throws ParseException {
        ParseUser user = new ParseUser();
        // nanoTime makes each address, and so each username, unique.
        String email = "user" + System.nanoTime() + "@pop.test";
        user.setUsername(email);
        user.setPassword("secret");
        user.setEmail(email);
        // The display name is derived from the address by the app's own rule, so it matches what
        // sign-up would store.
        user.put("displayName", Global.getUserNameFromEmail(email));
        user.put("gender", gender);
        user.put("seeking", seeking);
        user.put("age", 25);
        // signUp blocks until the server answers and leaves this user as Parse's current user.
        user.signUp();
        Global.IsSigned = true;
        // UserInfo is filled field by field as sign-in would fill it, with an empty photo and the
        // plain password.
        Global.UserInfo[Global.USER_ID] = user.getObjectId();
        Global.UserInfo[Global.USER_GENDER] = gender;
        Global.UserInfo[Global.USER_SEEKING] = seeking;
        Global.UserInfo[Global.USER_NAME] = user.getString("displayName");
        Global.UserInfo[Global.USER_AGE] = "25";
        Global.UserInfo[Global.USER_PHOTO] = "";
        Global.UserInfo[Global.USER_EMAIL] = email;
        Global.UserInfo[Global.USER_PASSWORD] = "secret";
        return user;
    }

    /** Calls one of the server's cloud functions with key/value pairs. */
    protected static <T> T cloud(String function, Object... keysAndValues) throws ParseException {
        HashMap<String, Object> params = new HashMap<>();
        // Keys sit at even indexes with their values at the following odd ones; an odd-length list
        // throws ArrayIndexOutOfBoundsException on its last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The result is cast, unchecked, to whatever type the caller assigns it to.
        return ParseCloud.callFunction(function, params);
    }

    /** Stores a message from a profile to the signed user, as the auto messages do. */
    protected static String messageFrom(String profileId, String contents) throws ParseException {
        // Owner "1" marks a message as written by the profile; the user's own messages carry "0",
        // as ChatTest checks.
        return cloud("upload_chat_contents", "userId", Global.UserInfo[Global.USER_ID],
                "partnerId", profileId, "owner", "1", "contents", contents);
    }

    protected static List<ParseObject> partnersOnServer() throws ParseException {
        // Type "all" from index 0 asks for the signed user's whole partner list.
        return cloud("get_chat_partner", "type", "all", "userId", Global.UserInfo[Global.USER_ID], "lastIndex", 0);
    }

    protected static List<ParseObject> contentsOnServer(String chatPartnerId) throws ParseException {
        return cloud("get_chat_contents", "type", "all", "partnerId", chatPartnerId, "lastIndex", 0);
    }

    protected static ParseUser userOnServer() throws ParseException {
        // Fetches the user from the server, so tests see what the app saved.
        return ParseUser.getQuery().get(Global.UserInfo[Global.USER_ID]);
    }
}
