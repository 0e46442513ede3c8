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

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mTextEmail = (TextView) findViewById(R.id.email_text_contents);
        mTextPassword = (TextView) findViewById(R.id.password_text_contents);

        final SigninActivity activity = this;
        View btnSignin = findViewById(R.id.layout_signin);
        UITouchButton.applyEffect( btnSignin, 3, 100, 50, new Runnable() {
            @Override
            public void run() {
                String strEmail = mTextEmail.getText().toString();
                String strPassword = mTextPassword.getText().toString();

                if( strEmail.equals("") ) {
                    Global.popupAlert(activity, "Error", "Please input the e-mail address.");
                }
                else {
                    doLogin( strEmail, strPassword );
                }
            }
        });

        View btnSignup = findViewById(R.id.button_signup);
        UITouchButton.applyEffect( btnSignup, 3, 100, 50, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SigninActivity.this, SignupActivity.class);
                Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
                startActivity(intent,bndlAnimation);

                finish();
            }
        });
    }

    private void doLogin( String email, final String password ) {
        Global.showLoadingProgress(this);

        final SigninActivity activity = this;
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user != null) {
                    Global.IsSigned = true;
                    Global.IsPurchased = user.getBoolean("isPurchased");
                    Global.UserInfo[0] = user.getObjectId();
                    Global.UserInfo[8] = password;
                    Global.UserInfo[1] = user.getString("gender");
                    Global.UserInfo[2] = user.getString("seeking");
                    Global.UserInfo[3] = user.getString("displayName");
                    Global.UserInfo[4] = user.getInt("age") + "";
                    Global.UserInfo[7] = user.getString("email");
                    Global.UserInfo[9] = user.getString("zipcode");
                    Global.UserInfo[10] = user.getString("city");
                    Global.UserInfo[11] = user.getInt("am_status") + "";

                    ParseFile pFile = user.getParseFile("photo");
                    Global.UserInfo[6] = "";
                    if( pFile != null ) {
                        ParseImageView thumbImageView = new ParseImageView(activity);
                        thumbImageView.setParseFile(pFile);
                        thumbImageView.loadInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if( data != null ) {
                                    Global.UserInfo[6] = Base64.encodeToString(data, Base64.DEFAULT);
                                }

                                Global.savePreferences(activity);

                                Intent intent = new Intent(SigninActivity.this, HomeActivity.class);
                                startActivity(intent);

                                finish();

                                Global.hideLoadingProgress();
                            }
                        });
                    }
                    else {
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
