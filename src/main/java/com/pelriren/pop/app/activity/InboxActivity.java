/*
 * Lists the user's chat partners and checks for more every 5 seconds. onCreate builds one row for
 * each entry already in Global.ChatPartners and starts UpdatePartnerThread, whose loop calls
 * loadPartners. loadPartners calls the get_chat_partner cloud function with the user id and
 * Global.LastPartnerIndex, then adds each returned partner to Global and appends a row for it. It
 * then colours each row's name red or black by that partner's HasNewMessage flag. A row's button
 * opens MessageActivity for that partner; the header and the home button go back to HomeActivity.
 */
package com.pelriren.pop.app.activity;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.UITouchButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

public class InboxActivity extends BaseActivity {
    private LinearLayout mMessageLayout;
    private LayoutInflater mLayoutInflater = null;
    /**
     * Rows in the order they were added; there can be fewer rows than partners, since a partner
     * with no user info gets no row.
     */
    private ArrayList<View> mMessageViews = null;
    /**
     * Set while a cloud request is waiting for its answer, so a 5-second check that comes in that
     * time is skipped and no second request is sent.
     */
    private boolean mIsLoading = false;
    private UpdatePartnerThread mUpdatePartnerThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // to hide keyboard

        mMessageLayout = (LinearLayout)findViewById(R.id.layout_main);
        mLayoutInflater = LayoutInflater.from(this);

        View txtHeader = findViewById(R.id.txt_header);
        // The header acts just like the home button: it returns to HomeActivity, closing the
        // activities above it if it is already in the task, and closes this screen.
        UITouchButton.applyEffect(txtHeader, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                Intent ii = new Intent(InboxActivity.this, HomeActivity.class);
                Bundle slideAnim = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(ii, slideAnim);
                finish();
            }
        });

        View btnHome = findViewById(R.id.button_home);
        UITouchButton.applyEffect(btnHome, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                Intent ii = new Intent(InboxActivity.this, HomeActivity.class);
                ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle slideAnim = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                startActivity(ii, slideAnim);
                finish();
            }
        });

        // Rows are rebuilt from the partners Global already holds before polling starts; later
        // fetches append rows only for the partners they return.
        mMessageLayout.removeAllViews();
        mMessageViews = new ArrayList<View>();

        if (Global.ChatPartners != null)
        {
            for (int i = 0; i < Global.ChatPartners.size(); i++)
                addPartnerToList(i);
        }

        // The first fetch runs as soon as the thread starts, then every 5 seconds until exit.
        mUpdatePartnerThread = new UpdatePartnerThread();
        mUpdatePartnerThread.start();
    }

    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only Yes closes the screen; No just dismisses the dialog.
        builder.setMessage("Do you really want to exit?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag stops the loop at its next check, at most one 5-second sleep later;
        // the thread is not interrupted.
        if (mUpdatePartnerThread != null)
            mUpdatePartnerThread.exit();

        super.onDestroy();
    }

    private void loadPartners() {
        if (!mIsLoading) {
            mIsLoading = true;

            HashMap<String, Object> request = new HashMap<String, Object>();
            request.put("type", "all");
            request.put("userId", Global.UserInfo[Global.USER_ID]);
            // Each returned object supplies objectId, partnerId and autoIndex for
            // Global.addPartner.
            request.put("lastIndex", Global.LastPartnerIndex);
            ParseCloud.callFunctionInBackground("get_chat_partner", request, new FunctionCallback<ArrayList>() {
                public void done(ArrayList result, ParseException e) {
                    if (e == null) {
                        for (int i = 0; i < result.size(); i++) {
                            ParseObject obj = (ParseObject) result.get(i);

                            Global.addPartner(obj.getObjectId(), obj.getString("partnerId"), obj.getInt("autoIndex"), true);
                            // Passes the list's last position, so this relies on addPartner
                            // storing the new partner at the end of Global.ChatPartners.
                            addPartnerToList(Global.ChatPartners.size() - 1);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each row's tag holds its partner's index; the size check covers
                                // the shorter row list.
                                if (Global.ChatPartners != null) {
                                    for (int i = 0; i < Global.ChatPartners.size(); i++) {
                                        if (i < mMessageViews.size()) {
                                            TextView txtView = (TextView) mMessageViews.get(i).findViewById(R.id.user_profile);

                                            if (Global.ChatPartners.get((Integer) mMessageViews.get(i).getTag()).HasNewMessage)
                                                txtView.setTextColor(Color.RED);
                                            else
                                                txtView.setTextColor(Color.BLACK);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        Log.d("", e.getMessage());
                    }

                    // Cleared on both success and failure, so the next check can send a new
                    // request.
                    mIsLoading = false;
                }
            });
        }
    }

    private void addPartnerToList(int idx) {
        // The photo size scales with screen width through BaseActivity's scaledDensity: on a
        // 1080-pixel-wide screen it is (int)(50 * 2.25) = 112 pixels.
        int dimen = (int)(50 * mDisplayMetrics.scaledDensity);
        String []userInfo = Global.getUserInfoFromID(Global.ChatPartners.get(idx).ID);

        // A partner with no user info keeps its place in Global.ChatPartners but gets no row,
        // which is why each row carries its partner index as a tag.
        if (userInfo != null) {
            final int partnerIndex = idx;
            View view = mLayoutInflater.inflate(R.layout.view_inbox, null);
            view.setTag(Integer.valueOf(idx));

            ImageView imgView = (ImageView) view.findViewById(R.id.user_photo);
            imgView.setImageBitmap(Global.loadBitmapFromAsset(this, userInfo[Global.USER_PHOTO], dimen));

            String strContent = userInfo[Global.USER_NAME];

            TextView txtView = (TextView) view.findViewById(R.id.user_profile);
            txtView.setText(strContent);

            View btnView = view.findViewById(R.id.button_view);
            UITouchButton.applyEffect(btnView, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
                @Override
                public void run() {
                    Intent ii = new Intent(InboxActivity.this, MessageActivity.class);
                    // Sent as the partner's index in Global.ChatPartners written as a string, for
                    // example "3", not as a partner id.
                    ii.putExtra("partner_id", "" + partnerIndex);
                    Bundle slideAnim = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                    startActivity(ii, slideAnim);
                }
            });

            mMessageLayout.addView(view);
            mMessageViews.add(view);
            view.setVisibility(View.VISIBLE);
        }
    }

    public class UpdatePartnerThread extends Thread {
        /**
         * Volatile because exit writes it from the UI thread while run reads it on this thread.
         */
        private volatile boolean mIsRunning = true;

        public void run() {
            while (mIsRunning) {
                loadPartners();

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void exit() {
            mIsRunning = false;
        }
    }
}
