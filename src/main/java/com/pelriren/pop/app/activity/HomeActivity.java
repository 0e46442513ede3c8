/*
 * Runs the home screen, which shows a stack of three profile cards drawn from the bundled user
 * list, keeping only profiles whose gender matches the user's seeking value. Swiping the top card
 * far enough sends it to the back and advances the rotation, and the send button opens either the
 * upgrade screen or a chat with the profile on the front card. onCreate registers the device with
 * the user id, syncs the purchase flag through Parse, and starts worker threads held in static
 * fields so a recreated screen reuses them. One thread posts canned messages from random partners
 * while the user has not purchased, and another polls Parse cloud functions to switch the inbox
 * icon. A third waits for a location result before the cards are built. Static indexes keep the
 * rotation position across instances, and the threads stop when the newest instance is destroyed
 * or the user confirms exit.
 */
package com.pelriren.pop.app.activity;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.ChatPartnerInfo;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.PictureGalleryView;
import com.pelriren.pop.app.base.UITouchButton;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.geolocation.GeoBroker;

/**
 * Static fields outlive any one instance, so a recreated screen continues the same rotation and
 * the same background threads.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Random offset into Global.UserList, picked once when the list is built; every lookup adds it
     * and wraps by the list size, so the rotation starts at a random profile but still visits each
     * one once per lap.
     */
    private static int mStartIndex = 0;
    /**
     * Number of cards swiped away, wrapped by the list size; added to mStartIndex it gives the
     * profile on the front card, which is the one sendMessage targets.
     */
    private static int mCurrentIndex = 0;
    /**
     * Position, before adding mStartIndex, of the next profile whose photo getBitmapFromUserList
     * loads; onCreate resets it to mCurrentIndex so a rebuilt stack starts with the current front
     * profile.
     */
    private static int mPhotoLoadedCount = 0;
    /**
     * A null slot means no thread of that kind is running; onCreate starts one only then, so
     * recreating the screen never adds a second copy.
     */
    private static AutoMessageThread mAutoMessageThread = null;
    private static GPSThread mGPSThread = null;
    private static NewMessageThread mNewMessageThread = null;
    /**
     * Becomes true at the end of the first onCreate; later instances skip the installation and
     * purchase sync and build cards at once instead of waiting for a location.
     */
    public static boolean IsInitialized = false;
    /**
     * Newest instance, used as the Context for location requests, the progress overlay and saving
     * preferences, and compared in onDestroy to decide whether the threads belong to the screen
     * being destroyed.
     */
    public static Context Self = null;

    private final int MAX_PHOTO_COUNT = 3;
    /**
     * Raw screen coordinates of the latest touch event; mOldPosX and mOldPosY hold the ACTION_DOWN
     * point, so the difference is the drag distance.
     */
    private int mPosX, mPosY;
    private int mOldPosX, mOldPosY;
    /**
     * Set on every move: 0 while the drag is within a sixth of the screen width, 1 past it to the
     * left, 2 past it to the right. On release any nonzero value advances the stack the same way.
     */
    private int mLikeState;
    /**
     * The three card views in fixed array order; only their size, position and z-order change, and
     * each view's tag holds its array index.
     */
    private View[] mUserViews = null;
    private RelativeLayout mUserLayout = null;
    private LayoutInflater mLayoutInflater = null;
    private View mBtnSend = null;
    private GeoBroker mGeoBroker;
    private ImageView mBtnInbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Self = this;

        if (!IsInitialized) {
            // Stores the user id on the current Parse installation and saves it in the background;
            // skipped when no user id is stored.
            if (!Global.isEmptyString(Global.UserInfo[Global.USER_ID])) {
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put("userId", Global.UserInfo[Global.USER_ID]);
                installation.saveInBackground();
            }
            // When the local flag says purchased, the update_user cloud function is told first,
            // and only if it succeeds is the flag re-read from the server; if it fails, the error
            // is logged and the local flag is left unchanged.
            if (Global.IsPurchased) {
                HashMap<String, Object> request = new HashMap<>();
                request.put("type", "update_purchased");
                request.put("userId", Global.UserInfo[0]);
                request.put("isPurchased", true);
                ParseCloud.callFunctionInBackground("update_user", request, new FunctionCallback<String>() {
                    @Override
                    public void done(String result, ParseException e) {
                        if (e == null) {
                            updatePurchaseStatus();
                        } else {
                            Log.d("", e.getMessage());
                        }
                    }
                });
            } else {
                updatePurchaseStatus();
            }
        }

        // The auto-message thread is started only when the user is unpurchased at creation, and it
        // also checks the flag on every pass.
        if (!Global.IsPurchased) {
            if (mAutoMessageThread == null) {
                mAutoMessageThread = new AutoMessageThread();
                mAutoMessageThread.start();
            }
        }
        // Inbox polling runs whether or not the user has purchased.
        if (mNewMessageThread == null) {
            mNewMessageThread = new NewMessageThread();
            mNewMessageThread.start();
        }

        View btnSettings = findViewById(R.id.button_settings);
        // Settings, inbox and send share the same touch effect; the first two open their screens
        // with the slide animation.
        UITouchButton.applyEffect(btnSettings, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                Intent ii = new Intent(HomeActivity.this, SettingsActivity.class);
                Bundle slideAnim = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                startActivity(ii, slideAnim);
            }
        });
        mBtnInbox = (ImageView) findViewById(R.id.button_inbox);
        UITouchButton.applyEffect(mBtnInbox, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                Intent ii = new Intent(HomeActivity.this, InboxActivity.class);
                Bundle slideAnim = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                startActivity(ii, slideAnim);
            }
        });
        mBtnSend = findViewById(R.id.layout_send);
        UITouchButton.applyEffect(mBtnSend, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                sendMessage();
            }
        });
        // Stays hidden until createPhotoViews shows it, so sendMessage cannot run before any cards
        // exist.
        mBtnSend.setVisibility(View.INVISIBLE);

        mUserLayout = (RelativeLayout) findViewById(R.id.layout_main);
        mLayoutInflater = LayoutInflater.from(this);

        // Built only once per process. It keeps the bundled profiles whose gender equals the
        // user's seeking value, and the random start is chosen at that moment. For example, with
        // 40 matches and a random draw of 7321, mStartIndex is 7321 % 40 = 1.
        if (Global.UserList == null) {
            Global.UserList = new ArrayList<>();
            for (int i = 0; i < Global.USERS_DB.length; i++) {
                if (Global.USERS_DB[i][Global.USER_GENDER].equals(Global.UserInfo[Global.USER_SEEKING])) {
                    Global.UserList.add(Global.USERS_DB[i]);
                }
            }
            if (Global.UserList.size() > 0) {
                // Math.random() * 10000 truncates to 0 through 9999, so any start can be reached
                // for lists shorter than 10000.
                mStartIndex = (int) (Math.random() * 10000) % Global.UserList.size();
            }
        }
        // Makes the first card built show the profile currently at the front of the rotation.
        mPhotoLoadedCount = mCurrentIndex;

        // With a known city, or on any run after the first, cards are built right away behind the
        // progress overlay. Otherwise location requests start and GPSThread builds the cards once
        // its wait ends.
        if (!Global.isEmptyString(Global.UserInfo[Global.USER_CITY]) || IsInitialized) {
            Global.showLoadingProgress(this);
            createPhotoViews();
            Global.hideLoadingProgress();
        } else {
            // GPSThread stops waiting when this count reaches 3, so it must start from zero before
            // the requests are fired.
            Global.FailedGPSCount = 0;
            mGeoBroker = new GeoBroker();
            // Three location requests are fired with Self as the context, one for each provider
            // name, each with its own timing arguments.
            mGeoBroker.execute(Self, "getLocation", true, 10000, 20000, "gps");
            mGeoBroker.execute(Self, "getLocation", true, 10000, 5000, "wifi");
            mGeoBroker.execute(Self, "getLocation", true, 10000, 20000, "gls");
            // Sets the city to an empty string, which updateUserProfile and the auto messages
            // treat as an unknown city.
            Global.UserInfo[Global.USER_CITY] = "";
            if (mGPSThread == null) {
                mGPSThread = new GPSThread();
                mGPSThread.start();
            }
        }
        // Set only after the branch above, so the first run sees false at the city check.
        IsInitialized = true;
    }

    @Override
    protected void onDestroy() {
        // Preferences are saved on every destroy, including the purchase and auto-message state
        // held in Global.
        Global.savePreferences(this);
        // Stops this instance's pending location requests.
        if (mGeoBroker != null) {
            mGeoBroker.onDestroy();
            mGeoBroker = null;
        }
        // The threads update this screen, so they end with it unless a newer one has started.
        if (Self == this) {
            exitThreads();
        }
        super.onDestroy();
    }

    /**
     * Each thread is asked to stop and its static slot is cleared, so the next onCreate starts a
     * fresh one. exit only clears a loop flag, so a thread finishes after its current sleep (up to
     * 30 s for auto messages) and may briefly overlap a newly started one.
     */
    private void exitThreads() {
        if (mAutoMessageThread != null) {
            mAutoMessageThread.exit();
            mAutoMessageThread = null;
        }
        if (mGPSThread != null) {
            mGPSThread.exit();
            mGPSThread = null;
        }
        if (mNewMessageThread != null) {
            mNewMessageThread.exit();
            mNewMessageThread = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Yes stops the threads before finishing. When onDestroy runs afterwards, exitThreads
        // finds the slots already null and does nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        exitThreads();
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you really want to exit FlirtPop?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // Create Photos
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    private void updatePurchaseStatus() {
        // Runs only when stored entry 7 is nonempty. It logs in with entries 7 and 8 as the login
        // name and password that the Parse call takes. The server's isPurchased replaces the local
        // flag, and preferences are saved only when the value changes; a failed login is just
        // logged.
        if (Global.UserInfo != null && Global.UserInfo[7] != null && !Global.UserInfo[7].equals("")) {
            ParseUser.logInInBackground(Global.UserInfo[7], Global.UserInfo[8], new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (user != null) {
                        Boolean isPurchased = user.getBoolean("isPurchased");
                        if (Global.IsPurchased != isPurchased) {
                            Global.IsPurchased = isPurchased;
                            Global.savePreferences(Self);
                        }
                    } else {
                        Log.d("", e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Loads the photo of the profile at (mPhotoLoadedCount + mStartIndex) mod size, then advances
     * the counter with wraparound. For example, with size 5, start 3 and count 4, it loads profile
     * 2 and the count becomes 0. It returns null when the list is missing or the photo name is
     * empty, and the counter still advances for an empty name. It is also called from a background
     * thread after a swipe.
     */
    private Bitmap getBitmapFromUserList() {
        Bitmap bmp = null;
        // The counter is always wrapped below the size, and onCreate sets it from the already
        // wrapped mCurrentIndex, so this check fails only when the list is missing or empty.
        if (Global.UserList != null && mPhotoLoadedCount < Global.UserList.size()) {
            String fileName = Global.UserList.get((mPhotoLoadedCount + mStartIndex) % Global.UserList.size())[Global.USER_PHOTO];
            if (!fileName.equals("")) {
                bmp = Global.loadBitmapFromAsset(this, fileName, 0);
            }
            mPhotoLoadedCount = (mPhotoLoadedCount + 1) % Global.UserList.size();
        }
        return bmp;
    }

    private void createPhotoViews() {
        mBtnSend.setVisibility(View.VISIBLE);

        int screen_width = getWindowManager().getDefaultDisplay().getWidth();
        // Sizes are in scaled pixels, and the card is centred horizontally. For example, on a
        // screen 1080 wide with scaledDensity 2, the card is 816 wide at x 132 and the layer step
        // is 20. Card 1 is then 776 wide at (152, 60) and card 2 is 736 wide at (172, 80).
        int view_width = (int) (408 * mDisplayMetrics.scaledDensity);
        int view_height = (int) (488 * mDisplayMetrics.scaledDensity);
        int photo_x = (screen_width - view_width) / 2;
        int photo_y = (int) (20 * mDisplayMetrics.scaledDensity);
        int photo_off = (int) (10 * mDisplayMetrics.scaledDensity);
        mUserViews = new View[MAX_PHOTO_COUNT];
        // Captured before the loop because each photo load advances mPhotoLoadedCount; card i then
        // shows the text of profile i + stIndex, which is the same profile whose photo was loaded
        // for it.
        final int stIndex = mPhotoLoadedCount;
        for (int i = 0; i < MAX_PHOTO_COUNT; i++) {
            View view = mLayoutInflater.inflate(R.layout.view_user, null);
            mUserViews[i] = view;
            // Each deeper card is narrower by two steps and shifted by one step, so its edges peek
            // out from behind the card in front.
            view.setLayoutParams(new RelativeLayout.LayoutParams(view_width - i * 2 * photo_off, view_height));
            view.setX(i * photo_off + photo_x);
            view.setY(i * photo_off + photo_y);
            // The array index, read back on release to know which card was swiped.
            view.setTag(i);
            // A hardware layer keeps dragging and rotating the card smooth.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            PictureGalleryView imgView = (PictureGalleryView) mUserViews[i].findViewById(R.id.user_photo);
            imgView.setImageBitmap(getBitmapFromUserList());
            imgView.setShapeType(PictureGalleryView.ShapeType.top_round);
            imgView.setRoundRadius(8 * mDisplayMetrics.scaledDensity);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, MotionEvent event) {
                    // Raw screen coordinates are used because the card itself moves under the
                    // finger, which would shift view-relative coordinates.
                    mPosX = (int) event.getRawX();
                    mPosY = (int) event.getRawY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mOldPosX = mPosX;
                            mOldPosY = mPosY;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // The card follows the finger from the base position of the front
                            // card, not from where the touched card was placed.
                            view.setX(photo_x + mPosX - mOldPosX);
                            view.setY(photo_y + mPosY - mOldPosY);

                            // The like threshold is a sixth of the screen width, for example 180
                            // px on a 1080 px screen.
                            int offset = screen_width / 6;
                            // Rotation in degrees grows with horizontal drag; a drag of 64 px
                            // tilts the card about 3.14 degrees.
                            view.setRotation((float) ((mPosX - mOldPosX) * Math.PI / 64));
                            if (mPosX >= (mOldPosX + offset)) {
                                mLikeState = 2;
                            } else if (mPosX <= (mOldPosX - offset)) {
                                mLikeState = 1;
                            } else {
                                mLikeState = 0;
                            }
                            break;

                        // The card is hidden and put back at the base position; if the drag never
                        // passed the threshold, it simply reappears.
                        case MotionEvent.ACTION_UP:
                            final int cur_idx = (Integer) view.getTag();
                            view.setVisibility(View.INVISIBLE);
                            view.setX(photo_x);
                            view.setY(photo_y);
                            view.setRotation(0);

                            if (mLikeState == 0) {
                                view.setVisibility(View.VISIBLE);
                                break;
                            }

                            // The guard avoids a modulo by zero when the list is empty.
                            if (Global.UserList.size() == 0) {
                                mCurrentIndex = 0;
                            } else {
                                mCurrentIndex = (mCurrentIndex + 1) % Global.UserList.size();
                            }
                            // Restacks the other two cards. When card 0 is swiped, the first pass
                            // moves card 2 to layer 1 and the second pass moves card 1 to layer 0,
                            // full width at the base, bringing it to the front last so it ends on
                            // top. The swiped card 0 stays lowest in the z-order.
                            for (int j = 0; j < (MAX_PHOTO_COUNT - 1); j++) {
                                int idx = (cur_idx - 1 - j + MAX_PHOTO_COUNT) % MAX_PHOTO_COUNT;
                                mUserLayout.bringChildToFront(mUserViews[idx]);

                                int i = (idx - cur_idx - 1 + MAX_PHOTO_COUNT) % MAX_PHOTO_COUNT;
                                mUserViews[idx].setLayoutParams(new RelativeLayout.LayoutParams(view_width - i * 2 * photo_off, view_height));
                                mUserViews[idx].setX(photo_x + photo_off * i);
                                mUserViews[idx].setY(photo_y + photo_off * i);
                            }

                            // The next photo is decoded off the UI thread and applied on it.
                            // user_idx is read before the load advances the counter, so the text
                            // matches the photo.
                            new Thread() {
                                @Override
                                public void run() {
                                    final int user_idx = mPhotoLoadedCount;
                                    final Bitmap newBmp = getBitmapFromUserList();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            PictureGalleryView imgView = (PictureGalleryView) mUserViews[cur_idx].findViewById(R.id.user_photo);
                                            imgView.setImageBitmap(newBmp);
                                            updateUserProfile(cur_idx, user_idx);

                                            // The swiped card takes the back layer (two steps in,
                                            // four steps narrower) and becomes visible again with
                                            // its new profile.
                                            mUserViews[cur_idx].setLayoutParams(new RelativeLayout.LayoutParams(view_width - photo_off * 4, view_height));
                                            mUserViews[cur_idx].setX(photo_x + photo_off * 2);
                                            mUserViews[cur_idx].setY(photo_y + photo_off * 2);
                                            mUserViews[cur_idx].setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }.start();
                            break;
                    }

                    // Every event is consumed, so the card receives the whole gesture.
                    return true;
                }
            });
            updateUserProfile(i, i + stIndex);
            mUserLayout.addView(view);
        }

        // Cards are raised from last to first, so card 0, the full-size card at the base position,
        // ends on top.
        for (int i = MAX_PHOTO_COUNT - 1; i >= 0; i--) {
            mUserLayout.bringChildToFront(mUserViews[i]);
        }
    }

    /**
     * Sets the text of card idx from profile (mStartIndex + user_idx) mod size, where user_idx is
     * the same unshifted counter used for photos. Nothing changes when user_idx is negative or the
     * list is empty. An empty city reads as "you", and the seeking phrase is chosen by the user's
     * own gender parsed as an index.
     */
    private void updateUserProfile(int idx, int user_idx) {
        if (user_idx >= 0 && Global.UserList.size() > 0) {
            String[] userProfile = Global.UserList.get((mStartIndex + user_idx) % Global.UserList.size());
            String city = Global.UserInfo[Global.USER_CITY];
            if (city == null || city.equals("")) {
                city = "you";
            }

            String strContents = "<b>" + userProfile[Global.USER_NAME] + "</b>, " + userProfile[Global.USER_AGE] + " Looking to hook up with " +
                    Global.SEEKING_VALUES[Global.parseInt(Global.UserInfo[Global.USER_GENDER])] + " " + userProfile[Global.USER_DISTANCE] +
                    " miles away from " + city;

            TextView txtView = (TextView) mUserViews[idx].findViewById(R.id.user_profile);
            // Parsed as HTML so the name shows in bold.
            txtView.setText(Html.fromHtml(strContents));
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // Send Messages
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    private void sendMessage() {
        // Picks the front card's profile. For example, with size 10, start 7 and 5 swipes, the
        // target is (5 + 7) % 10 = 2.
        int userIndex = 0;
        if (Global.UserList.size() > 0) {
            userIndex = (mCurrentIndex + mStartIndex) % Global.UserList.size();
        }

        // Unpurchased users go to the upgrade screen, which receives the target's id parsed as an
        // int.
        if (!Global.IsPurchased) {
            Intent ii = new Intent(HomeActivity.this, UpgradeActivity.class);
            Bundle slideAnim = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
            ii.putExtra("partner_id", Global.parseInt(Global.UserList.get(userIndex)[Global.USER_ID]));
            HomeActivity.this.startActivity(ii, slideAnim);
        } else {
            // Purchased users get the chat partner record from get_chat_partner for the pair of
            // ids. It is added to Global.ChatPartners unless an entry with the same object id
            // exists, and then the chat opens. The progress overlay is hidden on success and on
            // failure.
            Global.showLoadingProgress(HomeActivity.this);
            HashMap<String, Object> request = new HashMap<>();
            request.put("userId", Global.UserInfo[Global.USER_ID]);
            request.put("partnerId", Global.UserList.get(userIndex)[Global.USER_ID]);

            ParseCloud.callFunctionInBackground("get_chat_partner", request, new FunctionCallback<ParseObject>() {
                @Override
                public void done(ParseObject result, ParseException e) {
                    if (e == null) {
                        // i ends at the matching entry's position, or at the list size when no
                        // entry matches; that number, as a string, is what MessageActivity
                        // receives.
                        int i = 0;
                        if (Global.ChatPartners != null) {
                            for (i = 0; i < Global.ChatPartners.size(); i++) {
                                if (Global.ChatPartners.get(i).ObjectID.equals(result.getObjectId())) {
                                    break;
                                }
                            }
                            if (i >= Global.ChatPartners.size()) {
                                Global.addPartner(result.getObjectId(), result.getString("partnerId"),
                                        result.getInt("autoIndex"), false);
                            }
                        } else {
                            Global.addPartner(result.getObjectId(), result.getString("partnerId"),
                                    result.getInt("autoIndex"), false);
                        }
                        Log.d("", "Partner Id = " + result.getObjectId());

                        Intent ii = new Intent(HomeActivity.this, MessageActivity.class);
                        ii.putExtra("partner_id", i + "");
                        Bundle slideAnim = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                        HomeActivity.this.startActivity(ii, slideAnim);
                    } else {
                        Log.d("", e.getMessage());
                    }
                    Global.hideLoadingProgress();
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // Auto Message Thread
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    public class AutoMessageThread extends Thread {
        /**
         * Cleared by exit; the loop checks it only between 30-second sleeps.
         */
        private boolean mIsRunning = false;
        /**
         * True while an upload is outstanding, so later passes do not start another; the upload
         * callback clears it.
         */
        private boolean mIsSending = false;
        /**
         * One minute, the base unit for the send intervals below.
         */
        private final int MESSAGE_PERIOD = 60000; // MS
        /**
         * Kept across passes; a follow-up at AMType 0 reuses the partner chosen for the first
         * message.
         */
        private String mPartnerID = "";

        public AutoMessageThread() {

        }

        @Override
        public void run() {
            // A pass runs every 30 s. Because each pass rereads IsPurchased, a purchase stops new
            // messages without stopping the thread.
            mIsRunning = true;
            while (mIsRunning) {
                try {
                    if (!mIsSending && !Global.IsPurchased) {
                        uploadAutoMessage();
                    }
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * AMType 0 sends at once when MessageCount is 0, otherwise after 1 minute. AMType 1 waits
         * 5 minutes, and AMType 2 waits 24 * 60 minutes, or one day, each measured from
         * AMLastTime. Any other type never sends, and nothing happens while the user list is
         * empty.
         */
        private void uploadAutoMessage() {
            if (Global.UserList == null || Global.UserList.size() <= 0) {
                return;
            }

            boolean isNeedMessage = false;
            long curTime = System.currentTimeMillis();
            switch (Global.AMType) {
                case 0:
                    if (Global.MessageCount == 0) {
                        isNeedMessage = true;
                    } else if ((curTime - Global.AMLastTime) >= MESSAGE_PERIOD) {
                        isNeedMessage = true;
                    }
                    break;
                case 1:
                    if ((curTime - Global.AMLastTime) >= 5 * MESSAGE_PERIOD) {
                        isNeedMessage = true;
                    }
                    break;
                case 2:
                    if ((curTime - Global.AMLastTime) >= 24 * 60 * MESSAGE_PERIOD) {
                        isNeedMessage = true;
                    }
                    break;
            }
            if (isNeedMessage) {
                mIsSending = true;
                int idx = 0;
                // A fresh random partner is chosen and the count reset when a series starts: at
                // AMType 0 with no messages yet, and on every send at AMType 1 or 2.
                if ((Global.AMType == 0 && Global.MessageCount == 0) || (Global.AMType > 0)) {
                    Global.MessageCount = 0;
                    idx = (int) (Math.random() * 10000) % Global.UserList.size();
                    mPartnerID = Global.UserList.get(idx)[Global.USER_ID];
                }

                // DEFAULT_MESSAGES holds the seeking-female messages first,
                // DEFAULT_MESSAGES_GIRL_COUNT of them, and the rest after; only the matching
                // segment is used.
                int count;
                if (Global.UserInfo[Global.USER_SEEKING].equals(Global.GENDER_FEMALE)) {
                    count = Global.DEFAULT_MESSAGES_GIRL_COUNT;
                } else {
                    count = Global.DEFAULT_MESSAGES.length - Global.DEFAULT_MESSAGES_GIRL_COUNT;
                }
                // The segment is scanned from a random start for the first unused message. For
                // example, with count 6 and start 4, it checks 4, 5, 0, 1, 2, 3, shifted into the
                // second segment when needed.
                int stIndex = (int) (Math.random() * 10000) % count;
                int i;
                for (i = 0; i < count; i++) {
                    idx = (i + stIndex) % count;
                    if (!Global.UserInfo[Global.USER_SEEKING].equals(Global.GENDER_FEMALE)) {
                        idx += Global.DEFAULT_MESSAGES_GIRL_COUNT;
                    }
                    if (!Global.DEFAULT_MESSAGE_USED[idx]) {
                        break;
                    }
                }
                // Once every message in the segment has been used, all flags in both segments are
                // cleared and the segment's first message is sent.
                if (i >= count) {
                    for (i = 0; i < Global.DEFAULT_MESSAGE_USED.length; i++) {
                        Global.DEFAULT_MESSAGE_USED[i] = false;
                    }
                    idx = 0;
                    if (!Global.UserInfo[Global.USER_SEEKING].equals(Global.GENDER_FEMALE)) {
                        idx += Global.DEFAULT_MESSAGES_GIRL_COUNT;
                    }
                }

                String contents = Global.DEFAULT_MESSAGES[idx];
                final String placeMark = "{user_city}";
                // The city placeholder is replaced with the user's city, or removed when no city
                // is known.
                if (contents.contains(placeMark)) {
                    if (Global.UserInfo[Global.USER_CITY] != "" && Global.UserInfo[Global.USER_CITY] != null) {
                        contents = contents.replace(placeMark, Global.UserInfo[Global.USER_CITY]);
                    } else {
                        contents = contents.replace(placeMark, "");
                    }
                }
                // Copied to a final so the callback can mark this message as used.
                final int message_id = idx;

                Log.d(mPartnerID, contents);
                // Uploaded as written by the partner (OWNER_PARTNER) to the chosen partner id.
                Global.uploadMessage(null, mPartnerID, ChatPartnerInfo.OWNER_PARTNER, contents, new Global.onUploadDelegate() {
                    @Override
                    public void onUploadFinished(String result) {
                        if (result.equals("Failed")) {
                            // Nothing was sent, so a later pass tries again.
                            mIsSending = false;
                            return;
                        }
                        // After a success, AMType 0 becomes 1 once two messages are counted, and 1
                        // becomes 2 after one message. So the sequence is an immediate message,
                        // another a minute later, a third 5 minutes after that, then one a day.
                        Global.MessageCount++;
                        mIsSending = false;

                        Global.DEFAULT_MESSAGE_USED[message_id] = true;
                        if (Global.AMType == 0 && Global.MessageCount >= 2) {
                            Global.AMType = 1;
                        } else if (Global.AMType == 1) {
                            Global.AMType = 2;
                        }
                        // The interval is measured from the time the upload finished, not from
                        // when the pass started.
                        Global.AMLastTime = System.currentTimeMillis();
                    }
                });
            }
        }

        public void exit() {
            mIsRunning = false;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // New Message Thread
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    public class NewMessageThread extends Thread {
        /**
         * Cleared by exit; the loop sees it only between 5-second sleeps.
         */
        private boolean mIsRunning = false;
        /**
         * True while a polling round is in flight; a round ends when every partner query has
         * reported back.
         */
        private boolean mIsChecking = false;
        /**
         * Latest partner index reported by the server in the last round.
         */
        private int mLastPartnerIndex = 0;
        /**
         * Number of partners queried in the current round, and the number of callbacks that must
         * arrive before the round counts as finished.
         */
        private int mPartnerCount = 0;
        private int mCheckedPartnerCount = 0;

        public NewMessageThread() {

        }

        @Override
        public void run() {
            mIsRunning = true;
            // Every 5 s the thread ends a finished round, sets the icon from the partners' flags
            // when appropriate, and starts the next round.
            while (mIsRunning) {
                try {
                    if (mIsChecking) {
                        if (mCheckedPartnerCount >= mPartnerCount) {
                            mIsChecking = false;
                        }
                    }
                    if (!mIsChecking) {
                        if (Global.ChatPartners != null && Global.ChatPartners.size() > 0 &&
                                mLastPartnerIndex <= Global.LastPartnerIndex && mCheckedPartnerCount >= mPartnerCount) {
                            int i;
                            for (i = 0; i < Global.ChatPartners.size(); i++) {
                                if (Global.ChatPartners.get(i).HasNewMessage) {
                                    break;
                                }
                            }
                            if (i >= Global.ChatPartners.size()) {
                                setMessageState(false);
                            } else {
                                setMessageState(true);
                            }
                        }

                        checkNewMessage();
                    }

                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Takes a snapshot of the partner count and zeroes the callback counter, then asks
         * get_chat_partner for the latest partner index. When that succeeds, each partner's latest
         * content index comes from get_chat_contents. With no partners, the count is 0, so the
         * next tick already sees the round as complete.
         */
        private void checkNewMessage() {
            mIsChecking = true;
            if (Global.ChatPartners != null) {
                mPartnerCount = Global.ChatPartners.size();
            } else {
                mPartnerCount = 0;
            }
            mCheckedPartnerCount = 0;

            HashMap<String, Object> request = new HashMap<>();
            request.put("type", "latest");
            request.put("userId", Global.UserInfo[Global.USER_ID]);
            request.put("lastIndex", Global.LastPartnerIndex);
            ParseCloud.callFunctionInBackground("get_chat_partner", request, new FunctionCallback<String>() {
                @Override
                public void done(String result, ParseException e) {
                    if (e == null) {
                        // For example, a server result of 12 with a local LastPartnerIndex of 10
                        // means a new partner exists, so the icon turns on.
                        mLastPartnerIndex = Global.parseInt(result);
                        if (mLastPartnerIndex > Global.LastPartnerIndex) {
                            setMessageState(true);
                        }

                        if (Global.ChatPartners != null && Global.ChatPartners.size() > 0) {
                            for (int i = 0; i < Global.ChatPartners.size(); i++) {
                                HashMap<String, Object> request = new HashMap<>();
                                request.put("type", "latest");
                                request.put("partnerId", Global.ChatPartners.get(i).ObjectID);
                                request.put("lastIndex", Global.ChatPartners.get(i).LastContentIndex);

                                // Copied to a final so the callback flags the partner it queried.
                                final int idx = i;
                                ParseCloud.callFunctionInBackground("get_chat_contents", request, new FunctionCallback<String>() {
                                    @Override
                                    public void done(String result, ParseException e) {
                                        if (e == null) {
                                            int latestIndex = Global.parseInt(result);
                                            if (latestIndex > Global.ChatPartners.get(idx).LastContentIndex) {
                                                // new messages
                                                Global.ChatPartners.get(idx).HasNewMessage = true;
                                                setMessageState(true);
                                            }
                                        }
                                        // Counted outside the success branch, so failed queries
                                        // still let the round complete.
                                        mCheckedPartnerCount++;
                                    }
                                });
                            }
                        }
                    } else {
                        Log.d("", e.getMessage());
                        // A failed first query ends the round at once, so the next tick retries.
                        mIsChecking = false;
                    }
                }
            });
        }

        /**
         * Sets the shared flag, then posts the icon change to the UI thread. The posted code
         * rereads Global.HasNewMessage when it runs, so if several updates are queued the latest
         * value wins.
         */
        private void setMessageState(boolean isNewMessage) {
            Global.HasNewMessage = isNewMessage;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Global.HasNewMessage) {
                        mBtnInbox.setImageResource(R.drawable.icon_message_new);
                    } else {
                        mBtnInbox.setImageResource(R.drawable.icon_message);
                    }
                }
            });
        }

        public void exit() {
            mIsRunning = false;
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // GPS Thread
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    public class GPSThread extends Thread {
        private boolean mIsRunning = false;
        /**
         * Milliseconds slept so far; it counts only the sleeps, so the real wait is slightly
         * longer.
         */
        private int mElapsedTime = 0;

        @Override
        public void run() {
            // The progress overlay is shown on the UI thread because this code runs off it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Global.showLoadingProgress(Self);
                }
            });

            mIsRunning = true;
            while (mIsRunning) {
                try {
                    // The wait ends when a city appears, when FailedGPSCount reaches 3, or after
                    // 30 one-second sleeps.
                    if (!Global.isEmptyString(Global.UserInfo[Global.USER_CITY]) || Global.FailedGPSCount >= 3) {
                        break;
                    }
                    Thread.sleep(1000);
                    mElapsedTime += 1000;
                    if (mElapsedTime >= 30000) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Stops the location requests of the instance that created this thread once the wait
            // is over.
            if (mGeoBroker != null) {
                mGeoBroker.onDestroy();
                mGeoBroker = null;
            }
            // Cards are built whether or not a city was found; without one the profile text says
            // "you".
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createPhotoViews();
                    Global.hideLoadingProgress();
                }
            });
        }

        /**
         * Clearing the flag ends the wait early, after which run still stops location updates and
         * posts the card build.
         */
        public void exit() {
            mIsRunning = false;
        }
    }
}
