/*
 * Signs an existing user in with the e-mail and password typed on screen, or switches to
 * SignupActivity. A tap on the sign-in button checks only that the e-mail is non-empty; doLogin
 * then shows a loading indicator and logs in with Parse in the background. On success the user's
 * fields are copied into the shared Global.UserInfo array, and the profile photo, if any, is
 * fetched and stored as Base64. The preferences are then saved and HomeActivity replaces this
 * screen. On failure the server's message is shown in an alert.
 */
package com.pelriren.pop.app.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.UITouchButton;
import com.parse.GetDataCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseUser;

public class SigninActivity extends BaseActivity {

    private TextView mTextEmail;
    private TextView mTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        // Keeps the keyboard hidden when the window gains focus, so it appears only once a text
        // field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mTextEmail = (TextView) findViewById(R.id.email_text_contents);
        mTextPassword = (TextView) findViewById(R.id.password_text_contents);

        final SigninActivity activity = this;
        View btnSignin = findViewById(R.id.layout_signin);
        UITouchButton.applyEffect( btnSignin, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                String strEmail = mTextEmail.getText().toString();
                String strPassword = mTextPassword.getText().toString();

                // Only the e-mail is checked here; an empty password is not checked and goes to
                // doLogin as is.
                if( strEmail.equals("") ) {
                    Global.popupAlert(activity, "Error", "Please input the e-mail address.");
                }
                else {
                    doLogin( strEmail, strPassword );
                }
            }
        });

        View btnSignup = findViewById(R.id.button_signup);
        UITouchButton.applyEffect( btnSignup, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() {
            @Override
            public void run() {
                // Signup opens with a slide animation and this activity is finished, so it is not
                // left on the back stack.
                Intent intent = new Intent(SigninActivity.this, SignupActivity.class);
                Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                startActivity(intent,bndlAnimation);

                finish();
            }
        });
    }

    private void doLogin( String email, final String password ) {
        // The loading indicator shown here is hidden on every path of the callback below: after
        // the photo download, in the no-photo branch, and after a failed login.
        Global.showLoadingProgress(this);

        final SigninActivity activity = this;
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user != null) {
                    Global.IsSigned = true;
                    // Copies the server-side profile into Global.UserInfo slots; the numeric
                    // fields age and am_status become strings by appending "", so an age of 30 is
                    // stored as "30".
                    Global.IsPurchased = user.getBoolean("isPurchased");
                    Global.UserInfo[Global.USER_ID] = user.getObjectId();
                    // The password stored here comes from the typed text, not from the user
                    // object.
                    Global.UserInfo[Global.USER_PASSWORD] = password;
                    Global.UserInfo[Global.USER_GENDER] = user.getString("gender");
                    Global.UserInfo[Global.USER_SEEKING] = user.getString("seeking");
                    Global.UserInfo[Global.USER_NAME] = user.getString("displayName");
                    Global.UserInfo[Global.USER_AGE] = user.getInt("age") + "";
                    Global.UserInfo[Global.USER_EMAIL] = user.getString("email");
                    Global.UserInfo[Global.USER_ZIPCODE] = user.getString("zipcode");
                    Global.UserInfo[Global.USER_CITY] = user.getString("city");
                    Global.UserInfo[Global.USER_AM_STATUS] = user.getInt("am_status") + "";

                    ParseFile pFile = user.getParseFile("photo");
                    // Cleared first so that a photo left from an earlier session is not kept when
                    // this user has no photo or the download returns no data.
                    Global.UserInfo[Global.USER_PHOTO] = "";
                    if( pFile != null ) {
                        // The ParseImageView serves only as a loader: loadInBackground hands the
                        // file bytes to the callback, which saves them as a Base64 string.
                        ParseImageView thumbImageView = new ParseImageView(activity);
                        thumbImageView.setParseFile(pFile);
                        thumbImageView.loadInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if( data != null ) {
                                    Global.UserInfo[Global.USER_PHOTO] = Base64.encodeToString(data, Base64.DEFAULT);
                                }

                                // Saving and leaving run inside the download callback so the photo
                                // is in UserInfo before the preferences are written; even when
                                // data is null the user is still sent to HomeActivity.
                                Global.savePreferences(activity);

                                Intent intent = new Intent(SigninActivity.this, HomeActivity.class);
                                startActivity(intent);

                                finish();

                                Global.hideLoadingProgress();
                            }
                        });
                    }
                    else {
                        // Same closing steps as the photo branch, run at once when the user has no
                        // photo.
                        Global.savePreferences(activity);

                        Intent intent = new Intent(SigninActivity.this, HomeActivity.class);
                        startActivity(intent);

                        finish();

                        Global.hideLoadingProgress();
                    }
                } else {
                    Log.d("", e.getMessage());
                    Global.popupAlert(activity, "Error", e.getMessage());
                    Global.hideLoadingProgress();
                }
            }
        });
    }

}
